/*
 * Converts a raw H.265/H.264 video file into an MP4 using JavaCV's FFmpeg grabber and recorder.
 * The main entry re-encodes the input into a temporary MP4 and extracts that MP4's video track as
 * an Annex B H.264 stream with a bitstream filter. It then passes that stream to
 * h264ToMP4.saveToMP4ForH265 to build the final file and deletes the scratch files. A Handler
 * given to the constructor receives per-frame progress during re-encoding. The static helpers mux
 * a video file with a separate audio file by copying video packets and then recording audio
 * samples, trimmed or looped to the video's length.
 */
package com.jalviria.vacroncam3.tool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class h265ToMP4 {
    /**
     * Optional progress receiver. It stays null with the no-argument constructor, and then no
     * progress messages are posted.
     */
    private Handler handler = null;
    public h265ToMP4() {
    }
    public h265ToMP4(Handler handler) {
        this.handler = handler;
    }
    
    //转MP4文件
    public static final String FILENAME_SP = "__!!@@__";
    /**
     * Returns 1 without converting when mp4FileUrl already exists, and 0 when mp4FileUrl is null
     * or empty. Otherwise it returns 0 if re-encoding recorded no frames, or the result of
     * saveToMP4ForH265.
     */
    public int ffmpegFrameGrabberConvertToMp4(String inputFileUrl,String outputFileUrl,String mp4FileUrl,int fps,boolean ifdel) {
        long st = new Date().getTime();
        Log.i("TAG","ffmpegFrameGrabberConvertToMp4 start : " + st + "," + fps);
        inputFileUrl.split("\\.h26");
        File file = new File(outputFileUrl);
        if(ifdel && file.exists()) {
        	if(file.length()>0) {
        	}
        }
		File f = new File(mp4FileUrl == null ? "" : mp4FileUrl);
		int ret = 1;
		if(f.exists()) {
			Log.i("TAG","ffmpegFrameGrabberConvertToMp4 have MP4 File!");
		}else if(mp4FileUrl!=null&&!mp4FileUrl.equals("")) {
			// Scratch names are the text before the first ".mp", then "___", a random number from
			// 1 to 1000 and an extension. For example, "/sd/a.mp4" with ruid 42 gives
			// "/sd/a___42.mp4" and "/sd/a___42.h264".
			String[] path = mp4FileUrl.split("\\.mp");
			int ruid = (int)(Math.random()*1000+1);
			String tmpMp4FileUrl = path[0] + "___" + ruid + ".mp4";
			String tmph264FileUrl = path[0] + "___" + ruid + ".h264";
			// Step 1 re-encodes the input into the scratch MP4. It returns the number of frames
			// recorded, or 0 when the input is missing or opening fails.
			ret = ffmpegFrameGrabberConvertToMp4New(inputFileUrl, tmpMp4FileUrl, fps);
			if(ret>0) {
				// Step 2 writes the scratch MP4's video track as a raw start-code H.264 file,
				// which step 3 reads.
				ffmpeg_MP4_to_H264(tmpMp4FileUrl, tmph264FileUrl);
				h264ToMP4 h2Mp4 = new h264ToMP4();
				// Step 3 gets the original input, the raw stream, outputFileUrl and mp4FileUrl,
				// and its return value becomes this method's result.
				ret = h2Mp4.saveToMP4ForH265(inputFileUrl, tmph264FileUrl, outputFileUrl, mp4FileUrl, true, fps);
			}
			// These deletions run whether or not the steps succeeded. Of the paths involved, only
			// mp4FileUrl is left, and outputFileUrl is removed as scratch too.
			new File(tmph264FileUrl).delete();
			new File(tmpMp4FileUrl).delete();
			new File(outputFileUrl).delete();
		}else {
			ret = 0;
		}
        Log.i("TAG","ffmpegFrameGrabberConvertToMp4 end : " + (new Date().getTime() - st));
		return ret;
    }
    /**
     * Re-encodes each video frame of inFile into an MP4 at outFile, at the given fps and the
     * input's size, without grabbing audio. Returns the count of frames recorded, or 0 if the file
     * is missing or an exception escapes before the return.
     */
    private int ffmpegFrameGrabberConvertToMp4New(String inFile,String outFile,int fps) {
    	int ret = 0;
    	FFmpegFrameGrabber grabber = null;
    	FFmpegFrameRecorder recorder = null;
		try {
			File in = new File(inFile);
			if(!in.exists()) {
				return 0;
			}
			grabber = new FFmpegFrameGrabber(in);
			// The grabber must be started before its width and height are read, because the
			// recorder is sized from them.
			grabber.start();
			recorder = new FFmpegFrameRecorder(outFile,grabber.getImageWidth(),grabber.getImageHeight());
			recorder.setInterleaved(true);
			recorder.setVideoCodec(28);
			recorder.setFormat("mp4");
			recorder.setSampleRate(grabber.getSampleRate());
			recorder.setFrameRate(fps);
			recorder.setVideoQuality(0);
			// These codec options are passed by name: crf 28, zerolatency tuning and the ultrafast
			// preset.
			recorder.setVideoOption("crf","28");
			recorder.setVideoOption("tune","zerolatency");
			recorder.setPixelFormat(0);
			recorder.setVideoOption("preset","ultrafast");
			recorder.start();
			Frame frame;
			// grabImage yields only video frames and returns null at the end of the stream, which
			// ends the loop.
			while (( frame  =grabber.grabImage()) != null){
				try {
					recorder.record(frame);
					ret ++;
					// Each recorded frame posts a message with what 101 and obj set to the running
					// count, so the handler sees 1, 2, 3 and so on.
					if(handler!=null) {
						Message msg = new Message();
	                    msg.what = 101;
	                    msg.obj = ret;
	                    handler.sendMessage(msg);
					}
					
				}catch (Exception e) {
					// A failed record stops the loop but keeps the frames already written. The
					// file is still finalized below, and the partial count is returned.
					e.printStackTrace();
					break;
				}
			}
            recorder.stop();
            recorder.close();
            recorder.release();
            // Nulling after a normal close makes the finally block skip a second stop and close.
            recorder = null;
            grabber.stop();
            grabber.close();
            grabber = null;
            return ret;
		} catch (Exception e1) {
			 e1.printStackTrace();
		} finally {
	        if(recorder != null) {
	            try {
	            	recorder.stop();
		            recorder.close();
		            recorder.release();
	            }catch (Exception e) {}
	        }
	        if(grabber != null) {
	            try {
	            	grabber.stop();
		            grabber.close();
	            }catch (Exception e) {}
	        }
		}
    	// Reached only after a caught exception, because the success path returns inside the try.
    	return 0;
    }
    /**
     * Encodes every grabbed frame of inFile into outFile. When useAudio is set and a sibling .aac
     * file exists, it appends that file's samples as audio. Returns the frames recorded from
     * inFile, or 0 when inFile is missing or an exception is caught.
     */
    public int ffmpegFrameGrabberConvertToMp4_OLD(String inFile,String outFile,int fps,boolean useAudio) {
        long st = new Date().getTime();
        Log.i("TAG03","ffmpegFrameGrabberConvertToMp4_OLD start:" + st);
    	FFmpegFrameGrabber grabber1 = null;
    	FFmpegFrameGrabber grabber2 = null;
    	FFmpegFrameRecorder recorder = null;
        int ret = 0;
		try {
	        File file = new File(inFile);
	    	String ifAac = "";
	        // For example, "/sd/cam__!!@@__25.h265" becomes "/sd/cam__!!@@__25" before ".h26" and
	        // splits into "/sd/cam" and "25". The second array gives the audio path
	        // "/sd/cam__!!@@__25.aac".
	        String[] folderAndFileName = inFile.split(".h26")[0].split("__!!@@__");
	        String[] folderAndFileName2 = inFile.split(".h26");
	        File aacFile = null;
	        // The .aac path is built only when the name splits into exactly two parts around
	        // ".h26".
	        if(folderAndFileName2.length==2) {
		        if(useAudio) {
		       	 ifAac = folderAndFileName2[0] + ".aac";
		       	 aacFile = new File(ifAac);
		        }
	        }
	        // fps 0 means the rate is read from the name. A name without the separator or a number
	        // throws here, and the catch turns that into a return of 0.
	        if(fps==0) {
	        	fps = Integer.valueOf(folderAndFileName[1]);
	        }
			if(file.exists()) {
				grabber1 = new FFmpegFrameGrabber(file);
				grabber2 = null;
		        grabber1.start();
		        if(aacFile==null||!aacFile.exists()) {
		        	recorder = new FFmpegFrameRecorder(outFile,grabber1.getImageWidth(),grabber1.getImageHeight());
		        }else {
		        	grabber2 = new FFmpegFrameGrabber(aacFile);
		         	grabber2.start();
		         	Log.i("TAG03","ffmpegFrameGrabberConvertToMp4_OLD have audio");
		        	// The fourth argument gives the recorder an audio channel count, so an audio
		        	// stream is set up for the .aac samples.
		        	recorder = new FFmpegFrameRecorder(outFile, grabber1.getImageWidth(), grabber1.getImageHeight(),1);
		        }
		        recorder.setInterleaved(true);
		        recorder.setVideoCodec(28);
		        recorder.setFormat("mp4");
		        recorder.setSampleRate(grabber1.getSampleRate());
		        Log.i("TAG03","ffmpegFrameGrabberConvertToMp4_OLD FPS:" + (double) fps);
		        recorder.setFrameRate(fps);
		        // This call replaces the rate taken from grabber1 above, so audio is recorded at
		        // 8000 Hz with two channels.
		        recorder.setSampleRate(8000);
		        recorder.setAudioChannels(2);
		        recorder.setAudioCodec(86018);
		        recorder.setVideoQuality(0);
		        recorder.setVideoOption("crf","28");
		        recorder.setVideoOption("tune","zerolatency");
		        recorder.setVideoOption("preset","ultrafast");
		        recorder.start();
		        Frame frame = null;
		        // All video frames are written first and the audio samples after them, leaving the
		        // ordering in the file to the interleaving recorder.
		        while (( frame  =grabber1.grabFrame()) != null){
		        	try {
		        		recorder.record(frame);
		        		ret ++;
		        	}catch (Exception e) {
		        		e.printStackTrace();
		        		break;
		        	}
		        }
		        if(grabber2!=null) {
			        // The audio pass runs only when the .aac file was found and opened.
			        while (( frame  =grabber2.grabSamples()) != null){
			        	try {
			        		recorder.record(frame);
			        	}catch (Exception e) {
			        		e.printStackTrace();
			        		break;
			        	}
			        }
		        }
		        recorder.stop();
		        recorder.close();
		        recorder.release();
		        recorder = null;
		        grabber1.stop();
		        grabber1.close();
		        grabber1 = null;
		        if(grabber2!=null) {
		        	grabber2.stop();
		        	grabber2.close();
		        	grabber2 = null;
		        }
		        
			}
		} catch (Exception e1) {
			 e1.printStackTrace();
			 ret = 0;
		} finally {
	        if(recorder != null) {
	            try {
	            	recorder.stop();
		            recorder.close();
		            recorder.release();
	            }catch (Exception e) {}
	        }
	        if(grabber1 != null) {
	            try {
	            	grabber1.stop();
		            grabber1.close();
	            }catch (Exception e) {}
	        }
	        if(grabber2 != null) {
	            try {
	            	grabber2.stop();
	            	grabber2.close();
	            }catch (Exception e) {}
	        }
		}
		Log.i("TAG03","ffmpegFrameGrabberConvertToMp4_OLD end:" + (new Date().getTime() - st));
		return ret;
    }
    /**
     * Copies inFile's packets into outFile without re-encoding, then records inFile2's audio
     * samples until their timestamp reaches inFile's length, cutting off longer audio. Exceptions
     * are printed, not thrown.
     */
    public static void testAudioMornThanVideo(String inFile,String inFile2,String outFile) {
    	FFmpegFrameGrabber grabber1 = null;
    	FFmpegFrameGrabber grabber2 = null;
    	FFmpegFrameRecorder recorder = null;
		try {
	        grabber1 = new FFmpegFrameGrabber(inFile);
	        grabber1.start();
	        grabber2 = new FFmpegFrameGrabber(inFile2);
	        grabber2.start();
	        recorder = new FFmpegFrameRecorder(outFile, grabber1.getImageWidth(), grabber1.getImageHeight(),1);
	        recorder.setInterleaved(true);
	        recorder.setVideoCodec(28);
	        recorder.setFormat("mp4");
	        avformat.AVFormatContext infc = grabber1.getFormatContext();
	        // Starting with the input's format context lets recordPacket copy compressed packets
	        // as they are.
	        recorder.start(infc);
	        // JavaCV reports both the length and grabber timestamps in microseconds, so they are
	        // compared directly below.
	        long mSecond = grabber1.getLengthInTime();
	        avcodec.AVPacket pkt = null;
	        while (( pkt = grabber1.grabPacket()) != null){
	            recorder.recordPacket(pkt);
	        }
	        Frame frame2 = null;
	        long timestamp = 0;
	        while (( frame2 = grabber2.grabSamples()) != null){
	        	recorder.record(frame2);
	        	timestamp = grabber2.getTimestamp();
	        	if(timestamp>=mSecond) {
	        		break;
	        	}
	        }
	        recorder.close();
	        recorder = null;
	        grabber2.close();
	        grabber2 = null;
	        grabber1.close();
	        grabber1 = null;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if(recorder != null) {
	            try {
	            	recorder.close();
	            }catch (Exception e) {}
	        }
	        if(grabber2 != null) {
	            try {
	            	grabber2.close();
	            }catch (Exception e) {}
	        }
	        if(grabber1 != null) {
	            try {
	            	grabber1.close();
	            }catch (Exception e) {}
	        }
	    }

    }
    /**
     * Like testAudioMornThanVideo, but a shorter audio file is replayed from its start until the
     * video length is covered. Grabber and recorder exceptions propagate to the caller after
     * cleanup.
     */
    public static void testVideoMornThanAudio(String inFile,String inFile2,String outFile) throws FrameRecorder.Exception, FrameGrabber.Exception {
    	FFmpegFrameGrabber grabber1 = null;
    	FFmpegFrameGrabber grabber2 = null;
    	FFmpegFrameRecorder recorder = null;
    	try {
    	grabber1 = new FFmpegFrameGrabber(inFile);
        grabber1.start();
        grabber2 = new FFmpegFrameGrabber(inFile2);
        grabber2.start();
        recorder = new FFmpegFrameRecorder(outFile, grabber1.getImageWidth(), grabber1.getImageHeight(),1);
        recorder.setInterleaved(true);
        recorder.setVideoCodec(28);
        recorder.setFormat("mp4");
        avformat.AVFormatContext infc = grabber1.getFormatContext();
        recorder.start(infc);
        long mSecond = grabber1.getLengthInTime();
        avcodec.AVPacket pkt = null;
        while (( pkt = grabber1.grabPacket()) != null){
            recorder.recordPacket(pkt);
        }
        Frame frame2 = null;
        long timestamp = 0;
        while (true) {
        	frame2 = grabber2.grabSamples();
            // Stop once the audio is exhausted and the target time is already reached.
            if(frame2==null&&timestamp>=mSecond) {
            	break;
            }
            //检测音频比较短重复录制
            if(frame2==null) {
        		// Timestamps restart at zero after restart, so the remaining target shrinks by
        		// what was played. For example, with 10 s of video and 4 s of audio, the target
        		// becomes 6 s, then 2 s, and the loop breaks 2 s into the third pass.
        		grabber2.restart();
        		frame2 = grabber2.grabSamples();
        		mSecond -= timestamp;
            }
        	recorder.record(frame2);
        	timestamp = grabber2.getTimestamp();
        	if(timestamp>=mSecond) {
        		break;
        	}

        }
        recorder.close();
        recorder = null;
        grabber2.close();
        grabber2 = null;
        grabber1.close();
        grabber1 = null;
    	} finally {
    		if(recorder != null) {
    			try {
    				recorder.close();
    			}catch (Exception e) {}
    		}
    		if(grabber2 != null) {
    			try {
    				grabber2.close();
    			}catch (Exception e) {}
    		}
    		if(grabber1 != null) {
    			try {
    				grabber1.close();
    			}catch (Exception e) {}
    		}
    	}

    }
	/**
	 * Writes the video track of an MP4 at inFile to outFile as a raw stream through the
	 * h264_mp4toannexb filter. Returns false if the input can't be opened, has no video stream, or
	 * an exception occurs; otherwise returns true. outFile is created before the input is opened.
	 */
	public static boolean ffmpeg_MP4_to_H264(String inFile,String outFile) {
    	avformat.AVFormatContext fmt_ctx = null;
    	avformat.AVStream in_stream = null;
    	BytePointer data =  null;
    	OutputStream ou = null;
    	avcodec.AVPacket pkt = null;
    	avcodec.AVBSFContext pbsf = null;
    	try {
    		Log.i("TAG03","ffmpeg_MP4_to_H264 Start");
    		avformat.av_register_all();
    		fmt_ctx = avformat.avformat_alloc_context();
    		File f = new File(outFile);
    		ou = new FileOutputStream(f);
    		if (avformat.avformat_open_input(fmt_ctx, inFile, null, null) != 0){
    			Log.i("TAG03","ffmpeg_MP4_to_H264 avformat_open_input error :" + inFile);
    			return false;
    		}
    		if (avformat.avformat_find_stream_info(fmt_ctx,(avutil.AVDictionary)null) < 0){
    			Log.i("TAG03","ffmpeg_MP4_to_H264 avformat_find_stream_info error!");
    		}
    		//扫描一下找到视频流的下标
    		int videoIndex = -1;
    		// If there are several video streams, the last one found is used.
    		for (int i = 0; i < fmt_ctx.nb_streams(); i++) {
    			if (fmt_ctx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
    				videoIndex = i;
    			}
    			fmt_ctx.streams(i).codec().codec_type();
    		}
    		if (videoIndex == -1) {
    			Log.i("TAG03","ffmpeg_MP4_to_H264 Didn‘t find a video stream.");
    			return false;
    		}
    		in_stream = fmt_ctx.streams(videoIndex);
    		avcodec.AVCodecContext pCodecCtx = in_stream.codec();
    		Log.i("TAG03","ffmpeg_MP4_to_H264 width:" + pCodecCtx.width() + ",height:" + pCodecCtx.height());
    		pkt =avcodec. av_packet_alloc();
    		// The packet gets a payload of width times height bytes before av_read_frame fills it.
    		avcodec.av_new_packet(pkt, pCodecCtx.width()*pCodecCtx.height());
    		pbsf = new avcodec.AVBSFContext(null);
    		// The filter turns length-prefixed MP4 NAL units into start-code form. It needs the
    		// stream's codec parameters, including extradata, copied in before init.
    		avcodec.av_bsf_alloc( avcodec.av_bsf_get_by_name("h264_mp4toannexb"), pbsf);
    		avcodec.avcodec_parameters_copy(pbsf.par_in(), fmt_ctx.streams(videoIndex).codecpar());//这里传入mp4的AVStream才能获取extradata
    		avcodec.av_bsf_init(pbsf);
    		while (avformat.av_read_frame(fmt_ctx, pkt) >= 0){
    			if (pkt.stream_index() == videoIndex){
    				//进行过滤
    				avcodec.av_bsf_send_packet(pbsf, pkt);//过滤
    				// One input packet can give zero or more filtered packets, so the loop drains
    				// them until receive stops returning 0.
    				while (avcodec.av_bsf_receive_packet(pbsf, pkt) == 0){
    					data = new BytePointer(pkt.data());
    					// Each filtered packet's native bytes, pkt.size() of them, are copied into
    					// a Java array and appended to the output.
    					byte[] dst = new byte[pkt.size()];
    					data.get(dst);
    					ou.write(dst);
    					ou.flush();
    					data.close();//中间进行释放data，不知道是否在下次需要就会被触发崩溃
    				}
    			}
    			// Unreferencing after each read releases its buffers before the next
    			// av_read_frame. Packets from non-video streams are dropped here.
    			avcodec.av_packet_unref(pkt);
    		}

    		avcodec.av_packet_free(pkt);
    		// Nulling after freeing keeps the finally block from freeing the packet and filter
    		// again.
    		pkt = null;
    		avcodec.av_bsf_free(pbsf);
    		pbsf = null;
    		ou.close();
    		Log.i("TAG03","ffmpeg_MP4_to_H264 end");
    	}catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	} finally {
    		try {
    			avformat.avformat_close_input(fmt_ctx);
    		}catch (Exception e) {}
    		try {
    			avutil.av_free(fmt_ctx);
    		}catch (Exception e) {}
    		if(pkt!=null) {
    			try {
    				avcodec.av_packet_free(pkt);
    			}catch (Exception e) {}
    		}
    		if(pbsf!=null) {
    			try {
    				avcodec.av_bsf_free(pbsf);
    			}catch (Exception e) {}
    		}
    		if(ou!=null) {
    			try {
    				ou.close();
    			}catch (Exception e) {}
    		}
    	}
    	return true;
	}
}
