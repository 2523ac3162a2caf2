/*
 * Decodes an incoming compressed video stream with FFmpeg, turns each decoded picture into an
 * Android Bitmap and re-encodes it, together with G.711 μ-law audio, into an MP4 file. initAV
 * opens the decoder and allocates the frame buffers, createRecorder opens the output file and
 * encoder, UpdateFrame and setAudioDate feed video packets and audio bytes, and stopDown finishes
 * the file and frees the native objects. The decoder context c, the frames and the scaler context
 * are shared by these methods, and UpdateFrame does nothing until initAV has created c. Video goes
 * from YUV420P through the scaler to an RGB byte array, then an ARGB Bitmap, then a javacv Frame
 * for the recorder.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.util.Log;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.Util;

import java.io.File;
import java.nio.ShortBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

public class DownLoadToH265 {
	private Activity activity;
	
    /**
     * Native decoder state created by initAV; c also carries the current picture size that the
     * scaler and the bitmap conversion read.
     */
    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;
    PointerPointer pic = null;
    PointerPointer   apic = null;
    PointerPointer point2 = null;
    avcodec.AVCodec codec = null;

    /**
     * Size the scaler was last built for; UpdateFrame compares the decoder's size with these to
     * decide when to rebuild it.
     */
    private int outputWidth;
    private int outputHeight;
    private String saveFileNameLead = null;
    private FFmpegFrameRecorder recorder = null;
    avcodec.AVPicture avPicture = null;
    swscale.SwsContext img_convert_ctx = null;

    private AudioRecord audioRecord;
    private int framerate = 23;
    /**
     * Passed to the recorder as the audio sample rate, not as a bit rate.
     */
    private int bitrate = 8000;
    /**
     * Zero-based channel index; the file name shows it plus one, so the default -1 yields "_ch0".
     */
    private int mCH = -1;
    private boolean isH265 = false;


    private G711UCodec g711u = null;

	private String file_path = "";
	public DownLoadToH265(String fname, Activity act) {
		saveFileNameLead = fname;
		activity = act;
    }
	public void setCH(int p) {mCH = p;}
	public void setFramerate(int p) {framerate = p;}
	public void setBitrate(int p) {bitrate = p;}
	
	 /**
	  * Opens the MP4 output; if any step throws, it releases a half-built recorder and returns
	  * false. When initAV has already run, it also resizes the decoder context and rebuilds the
	  * scaler to the target size.
	  */
	 public boolean createRecorder(int targetWidth, int targetHeight, int fps, boolean bH265) {
		 try {
			 setAvCodecContextWH(targetWidth, targetHeight);
			
			 // Out-of-range rates are replaced, not clamped: 60 becomes 25 and 3 becomes 15.
			 if(fps > 30) fps = 25;
			 if(fps < 5) fps = 15;
			 
			 String sdpath = Util.getMP4_FilePath(activity);
			 Log.i("DOWNLOAD", "Download_P2P createRecorder 001:" + sdpath);
			 
			 // With fname "cam" and mCH 1 the path becomes <mp4 dir>/cam_ch2_D.mp4.
			 String strFname = saveFileNameLead + "_ch"+String.valueOf(mCH+1)+"_D";
			 File file02 = new File(sdpath);
			 if (!file02.exists())file02.mkdirs();
		     file_path = sdpath + "/" + strFname +".mp4";
		        
			 File file = new File(file_path);
			 recorder = new FFmpegFrameRecorder(file, targetWidth,targetHeight);
			 
			 Log.i("TAG03", "Download_P2P createRecorder 001:" +fps+","+ file_path);
			 // initAV picks its decoder with the same flag and the same id pair.
			 if(bH265) {
				 recorder.setVideoCodec(174);
			 } else {
				 recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
			 }
			 recorder.setFormat("mp4"); 
			 recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
			 recorder.setFrameRate(fps);
			 // The fastest preset trades file size for encoding speed on each frame.
			 recorder.setVideoOption("preset", "ultrafast");
			 recorder.setAudioChannels(1);
			 // Audio is mono, at the rate set by setBitrate (8000 by default).
			 recorder.setSampleRate(bitrate);
			 recorder.setAudioCodec(86018);

			 recorder.start();
			 
			 return true;
		 } catch (Exception e){
			 if (recorder != null) {
				 try { recorder.release(); } catch (Exception re) {}
				 recorder = null;
			 }
			 return false;	 
		 }
	 }
	 
	 /**
	  * Finds and opens the decoder and allocates the frame that receives decoded pictures; returns
	  * false at the first step that fails and keeps whatever was allocated before it.
	  */
	 public boolean initAV(boolean bH265) {
		avcodec.avcodec_register_all();
		
		if(bH265) {
        	codec = avcodec.avcodec_find_decoder(174);
		} else {
        	codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
		}
		
        if (codec == null)return false;

        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null)return false;
        
        // Lets the decoder accept input that ends mid-frame, so a buffer that splits a frame can
        // still be fed in.
        if ((codec.capabilities() & avcodec.CODEC_CAP_TRUNCATED) != 0) {
            c.flags(c.flags() | avcodec.CODEC_FLAG_TRUNCATED);
        }
        
        if (avcodec.avcodec_open2(c, codec, point2) < 0)return false;

        c.pix_fmt(avutil.AV_PIX_FMT_YUV420P);
        
        // A placeholder size; outputWidth and outputHeight are still zero here, so createRecorder
        // or the first decoded frame triggers a scaler rebuild.
        c.width(352);
        c.height(288);
        
        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();

        
        if (picture == null)
            return false;
        // Wraps the frame and the RGB picture as pointer arrays for the source and destination
        // planes that sws_scale takes.
        pic = new PointerPointer<avcodec.AVPicture>(picture);		
        apic = new PointerPointer<avcodec.AVPicture>(avPicture);	
        return true;
    }
    
	/**
	 * Does nothing until initAV has created c; any exception here is swallowed.
	 */
	void setAvCodecContextWH(int width, int height) {
        try {
            if (c != null) {
                c.width(width);
                c.height(height);
                outputWidth = c.width();
                outputHeight = c.height();
                setupScaler();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Frees the previous RGB buffer and scaler before allocating new ones. Source and destination
     * sizes both come from c, which was just set to the output size, so the scaler changes pixel
     * format but not size.
     */
    private void setupScaler() {
    	if (avPicture != null) avcodec.avpicture_free(avPicture);
        if (img_convert_ctx != null) swscale.sws_freeContext(img_convert_ctx);
        avcodec.avpicture_alloc(avPicture, 2, outputWidth, outputHeight); //RGB24
        
        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight, 2, 1, (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null); //RGB24
    }

    /**
     * Decodes one buffer of compressed video, possibly in several passes, and records a frame if a
     * picture completed; len, not the array length, limits the bytes read.
     */
    public void UpdateFrame(byte[] videoBuffer, int len) {
    	if (c == null) return;
    	BytePointer p = new BytePointer(videoBuffer);
        avcodec.AVPacket packet = new avcodec.AVPacket();
        avcodec.av_init_packet(packet); 
        packet.data(p);
        packet.size(len);

        int[] videoFrameStarted = new int[1];
        videoFrameStarted[0] = 0;
        
        int totalBytesConsumed = 0;
        int pktBytesConsumed;
        boolean gotPicture = false;
        
        // Each pass moves the packet past the bytes the decoder used: with len 1000 and 600
        // consumed, the next pass sees 400 bytes starting at offset 600. A result of zero or less
        // ends the loop and drops the rest.
        while (packet.size() > 0) {
        	pktBytesConsumed = avcodec.avcodec_decode_video2(c, picture, videoFrameStarted, packet);
            
            if (pktBytesConsumed <= 0) {
                break;
            }
            if (videoFrameStarted[0] != 0) gotPicture = true;
            
            // A size change in the stream rebuilds the scaler before the picture is converted.
            if ((c.width() != outputWidth) || (c.height() != outputHeight)) 
            	setAvCodecContextWH(c.width(), c.height());

            totalBytesConsumed += pktBytesConsumed;
            packet.size(packet.size() - pktBytesConsumed);
            packet.data(p.position(totalBytesConsumed));
        }
        
        // Only the last picture completed in this buffer is converted, because each pass
        // overwrites picture.
        Bitmap bt = gotPicture ? convertFrameToRGBBitmap() : null;
        if(bt != null) {
	        try {
				Frame fff = new AndroidFrameConverter().convert(bt);
				// Any conversion or recording exception is swallowed, so that frame is left out of
				// the file.
				recorder.record(fff);  
	        } catch (Exception e) {} 
        }
    }
 
	private class MyBitmap {
		 public Bitmap createMyBitmap(byte[] bytesToParse, int W, int H){
		    	int[] colors = convertByteToColor(bytesToParse);
		    	if(colors == null){
		    		return null;
		    	}
		    	
		    	Bitmap bitmap = null;
		    	
		    	try{
		    		bitmap = Bitmap.createBitmap(colors, 0, W, W, H, Bitmap.Config.ARGB_8888);
		    	} catch(Exception e){
		    		Log.e("TAG", e.getMessage());
		    	}
		    	return bitmap;
		 }
		 

		 
		 /**
		  * Packs every three bytes as R, G, B into an opaque ARGB int. When the length is not a
		  * multiple of three, the trailing bytes are dropped and one opaque black pixel is
		  * appended: 7 bytes give 3 pixels, the third being 0xff000000. Empty input returns null.
		  */
		 public int[] convertByteToColor(byte[] bI){
			 int len = bI.length;
			 if(len == 0) return null;
			 boolean flg = (len % 3) != 0;
			 int newLen = len/3 + ((flg == true)?1:0);
			 int returnV[] = new int[newLen];
			 int I23=0;
			 
			 if(flg == true){
				 for(int i=0;i<newLen-1;i++){
					 I23 = i*3;
					 returnV[i] = 
						 (convertByteToInt(bI[0+I23]) << 16) |
						 (convertByteToInt(bI[1+I23]) << 8)  |
						 (convertByteToInt(bI[2+I23])) |
						 0xff000000;	 
				 }
				 returnV[newLen-1] = 0xff000000;	 
			 } else {
				 for(int i=0;i<newLen;i++){
					 I23 = i*3;
					 returnV[i] = 
						 (convertByteToInt(bI[0+I23]) << 16) |
						 (convertByteToInt(bI[1+I23]) << 8)  |
						 (convertByteToInt(bI[2+I23])) |
						 0xff000000;	 
				 }
			 }
			 return returnV;
		 }
		 
		 /**
		  * For b = -1, (i >> 4) & 0x0F is 15 and i & 0x0F is 15, giving 15*16+15 = 255.
		  */
		 public int convertByteToInt(byte b){
			int i = (int) b;
			return (((i >> 4) & 0x0F) * 16) +
					(i&0x0F); // unsigned value of b (0..255)
		 }		
	}
 
    /**
     * Scales the decoded YUV picture into the RGB buffer, copies linesize(0) * height bytes out of
     * native memory and builds a Bitmap with width as its row stride; returns null on any failure.
     */
    private Bitmap convertFrameToRGBBitmap() {
        Bitmap bt = null;

        try {  			
            int width = c.width();
            int height = c.height();
            
            swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, height, apic, avPicture.linesize());
            
            int size = avPicture.linesize(0) * height;
            byte[] byteI = new byte[size];
            avPicture.data(0).get(byteI, 0, size);
            
            MyBitmap my = new MyBitmap();
            bt = my.createMyBitmap(byteI, width, height);
            
        } catch (Exception e) {Log.e("TAG", "convertFrameToRGBBitmap failed", e);}
        
        return bt;
    }
    
    /**
     * Decodes len μ-law bytes into a buffer of len 16-bit samples and records them. The codec is
     * created on first use, and nothing is recorded while no recorder exists; a failing chunk is
     * logged and dropped.
     */
    public void setAudioDate(byte[] ByteAudio, int len)  {
    	if(g711u == null) g711u = new G711UCodec();

        if(g711u == null || recorder == null) return;
         try { 
        	 short[] bff = new short[len];
        	 g711u.decode(bff, ByteAudio, len, 0);
        	 recorder.recordSamples(ShortBuffer.wrap(bff, 0,  len));
         } catch (Exception fe) {
        	 Log.d("TAG", " H265 G711U.decode Err");
         }
    }
    
    /**
     * Stops and releases the recorder first, then frees the scaler, RGB buffer, frame and decoder
     * context, nulling each native object so that a repeated call does not free it twice; the
     * result is always true.
     */
    public boolean stopDown() {
    	 
    	if(g711u != null)g711u = null;

   	 	if(recorder != null) {
           try{
   	 		recorder.stop();
   	 		recorder.release();
           }catch(Exception ee){
          	 Log.d("TAG", " H265 recorder.stop()/release() Err");  
           }
   	 	}
   	 	if (img_convert_ctx != null) { swscale.sws_freeContext(img_convert_ctx); img_convert_ctx = null; }
   	 	if (avPicture != null) { avcodec.avpicture_free(avPicture); avPicture = null; }
   	 	if (picture != null) { avutil.av_frame_free(picture); picture = null; }
   	 	if (c != null) { avcodec.avcodec_close(c); avutil.av_free(c); c = null; }
   	 return true;
    }
    
    /**
     * Empty until createRecorder has built the output path.
     */
    public String getFile_path() {return file_path;}
}
