/*
 * Turns raw H.264/H.265 stream files into MP4 files in two ways. The first is pure-Java muxing
 * with mp4parser, in the saveToMP4 overloads and saveToMP4ForH265, which can add an AAC audio
 * track and return the video frame count. The second is remuxing through the JavaCPP FFmpeg
 * bindings, in processH264ToMP4 and processH265ToMP4, which rebuilds timestamps from the input
 * frame rate and returns success. The short saveToMP4 overloads delegate to the four-argument one.
 * When they pass a frame rate of 0, the rate is read from the source file name, split by
 * FILENAME_SP. No fields hold state: each call opens and closes its own files and native contexts.
 */
package com.jalviria.vacroncam3.tool;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.mp4parser.Container;
import org.mp4parser.muxer.DataSource;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

/**
 * Stateless converter. Every method can be called on any instance, in any order.
 */
public class h264ToMP4 {
    /**
     * Separator between fields of a recording's file name; the field after the first separator is
     * parsed as the frame rate. None of its characters is special in a regular expression, so
     * String.split matches it literally.
     */
    public static final String FILENAME_SP = "__!!@@__";

    /**
     * Adds the same-named .aac audio when it exists, and takes the frame rate from the file name
     * (frames_per_second 0).
     */
    public int saveToMP4(String src_path, String dest_path) {

        return saveToMP4(src_path, dest_path, true, 0);
    }

    /**
     * Same as the two-argument form but lets the caller turn audio off; the frame rate still comes
     * from the file name.
     */
    public int saveToMP4(String src_path, String dest_path, boolean isRecordAudio) {
        return saveToMP4(src_path, dest_path, isRecordAudio, 0);
    }

    /**
     * @param src_path          文件名由 FILENAME_SP 分隔成几段，第二段为帧率
     * @param dest_path         输出的 mp4 路径
     * @param isRecordAudio     是否加入同名的 .aac 音频
     * @param frames_per_second 大于 0 时作为帧率，否则从 src_path 中取
     * @return 视频帧数，失败返回 0
     */
    public int saveToMP4(String src_path, String dest_path, boolean isRecordAudio, int frames_per_second) {
        // These handles are declared outside the try so the finally block can close whatever the
        // success path has not already closed and set to null.
        DataSource DStmp = null;
        H264TrackImpl h264Track = null;
        AACTrackImpl aacTrack = null;
        File AACFile = null;

        FileOutputStream fos = null;
        FileChannel fc = null;
        int samplenum = 0;
        try {
            // split takes a regex, so "." matches any character. Example:
            // "cam__!!@@__25__!!@@__x.h264" splits into "cam__!!@@__25__!!@@__x" and "4". The
            // first part then splits into "cam", "25", "x", so name_parts[1] is "25".
            String[] name_parts = (src_path.split(".h26"))[0].split(FILENAME_SP);
            String dst_path = dest_path;

            //处理h.26x
            {
                String[] src_path_s = src_path.split(".h26");
                if (isRecordAudio) {
                    // Audio is attached only when the name has exactly one ".h26" match and a
                    // non-empty sibling exists. For example, "/r/a.h264" looks for "/r/a.aac".
                    if (src_path_s.length == 2 && (AACFile = new File(src_path_s[0] + ".aac")).exists() && AACFile.length() > 0) {
                        aacTrack = new AACTrackImpl(new FileDataSourceImpl(src_path_s[0] + ".aac"));
                        Log.i("TAG", "A101-1: add AAC to aacTrack!");
                    }
                }

                Movie movie = new Movie();

                DStmp = new FileDataSourceImpl(src_path);
                if (frames_per_second > 0) {
                    h264Track = new H264TrackImpl(DStmp, "eng", frames_per_second, 1);
                } else {
                    // With no explicit rate, the name field is parsed. A missing or non-numeric
                    // field throws, which lands in the catch and makes the method return 0.
                    h264Track = new H264TrackImpl(DStmp, "eng", Integer.valueOf(name_parts[1]), 1);
                }

                // One sample duration per video sample, so this count is the number of frames
                // returned to the caller.
                samplenum = h264Track.getSampleDurations().length;
                movie.addTrack(h264Track);
                if (aacTrack != null) {
                    movie.addTrack(aacTrack);
                    Log.i("TAG", "A101-2: add AAC to aacTrack!");
                }

                // Builds the whole MP4 box tree in memory from the tracks. The file is written
                // only after this succeeds, so a build failure creates no output file.
                Container mp4file = new DefaultMp4Builder().build(movie);

                fos = new FileOutputStream(new File(dst_path));
                fc = fos.getChannel();
                // Writes the container from the start of the freshly opened file.
                fc.position(0);
                mp4file.writeContainer(fc);
                // Each resource is nulled right after closing so the finally block does not close
                // it a second time.
                fc.close();
                fc = null;
                fos.close();
                fos = null;
                h264Track.close();
                h264Track = null;
                if (aacTrack != null) {
                    aacTrack.close();
                    aacTrack = null;
                }

                DStmp.close();
                DStmp = null;

                if (AACFile != null) {
                    AACFile.exists();
                }
                (new File(src_path)).exists();

                // Success path: returns the frame count. Any exception skips this and falls
                // through to return 0.
                return samplenum;
            }
        } catch (Exception e) {
            // Errors are only printed. The caller learns of the failure solely through the 0
            // result.
            e.printStackTrace();
        } finally {
            // 关闭尚未关闭的资源
            try {
                if (fc != null) fc.close();
                if (fos != null) fos.close();
                if (h264Track != null) h264Track.close();
                if (aacTrack != null) aacTrack.close();
                if (DStmp != null) DStmp.close();
            } catch (Exception ex) {
            }
        }
        // Reached only after an exception. The finally block has already released any handles that
        // were still open.
        return 0;
    }

    /**
     * Variant with explicit paths. filePath1 supplies only the name-encoded frame rate, used when
     * mFPS is not positive. filepath2 is the video stream read with H264TrackImpl, filepath3 the
     * optional AAC file, and filepath4 the MP4 output. Returns the video frame count, or 0 on any
     * exception.
     */
    public int saveToMP4ForH265(String filePath1,String filepath2,String filepath3,String filepath4,boolean isRecordingPcm, int mFPS) {
        DataSource DStmp = null;
        H264TrackImpl h264Track = null;
        AACTrackImpl aacTrack = null;
        File AACFile = null;

        FileOutputStream fos = null;
        FileChannel fc = null;
        int samplenum = 0;
        try {
            // Same name parsing as saveToMP4, but done on filePath1 rather than on the stream
            // actually read.
            String[] name_parts = (filePath1.split(".h26"))[0].split(FILENAME_SP);
            String dst_path = filepath4;

            //处理h.26x
            {
                String[] src_path_s = filePath1.split(".h26");
                if (isRecordingPcm) {
                    // An empty filepath3 means no audio. Otherwise the file must exist and be
                    // non-empty before it becomes a track.
                    if (!filepath3.equals("")
                            && (AACFile = new File(filepath3)).exists()
                            && AACFile.length() > 0) {
                        aacTrack = new AACTrackImpl(new FileDataSourceImpl(filepath3));
                        Log.i("TAG", "TAG: add AAC to aacTrack!");
                    }
                }

                Movie movie = new Movie();
                // The video data comes from filepath2, independent of filePath1.
                DStmp = new FileDataSourceImpl(filepath2);
                if (mFPS > 0) {
                    h264Track = new H264TrackImpl(DStmp, "eng", mFPS, 1);
                } else {
                    // Without a positive mFPS, the rate field of filePath1 is parsed. A bad or
                    // missing field throws and makes the method return 0.
                    h264Track = new H264TrackImpl(DStmp, "eng", Integer.valueOf(name_parts[1]), 1);
                }
                samplenum = h264Track.getSampleDurations().length;
                movie.addTrack(h264Track);
                if (aacTrack != null) {
                    movie.addTrack(aacTrack);
                    Log.i("TAG", "A101-2: add AAC to aacTrack!");
                }
                Container mp4file = new DefaultMp4Builder().build(movie);
                fos = new FileOutputStream(new File(dst_path));
                fc = fos.getChannel();
                fc.position(0);
                mp4file.writeContainer(fc);
                fc.close();
                fc = null;
                fos.close();
                fos = null;
                h264Track.close();
                h264Track = null;
                if (aacTrack != null) {
                    aacTrack.close();
                    aacTrack = null;
                }
                DStmp.close();
                DStmp = null;
                if (AACFile != null) {
                    AACFile.exists();
                }
                (new File(filePath1)).exists();
                return samplenum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭尚未关闭的资源
            try {
                if (fc != null) fc.close();
                if (fos != null) fos.close();
                if (h264Track != null) h264Track.close();
                if (aacTrack != null) aacTrack.close();
                if (DStmp != null) DStmp.close();
            } catch (Exception ex) {
            }
        }
        return 0;
    }
    /**
     * Remuxes the video streams of an input FFmpeg can open into an MP4 at out_filename. Packet
     * timestamps are regenerated from each stream's r_frame_rate. Returns true only if every
     * packet was written and the trailer succeeded. Every early-failure branch closes what was
     * opened before it and returns false.
     */
    public boolean processH264ToMP4(String path,String out_filename){
        boolean ret = false;
        byte[] bytes = new byte[256];
        avcodec.AVPacket pkt = new avcodec.AVPacket();
        avformat.av_register_all();
        avformat.AVFormatContext inputContext = avformat.avformat_alloc_context();
        // Returns 0 on success. Otherwise av_strerror turns the code into text in the 256-byte
        // buffer, and trim drops the trailing zero bytes.
        int err_code = avformat.avformat_open_input(inputContext, path, null, null);
        if (err_code != 0) {
            avutil.av_strerror(err_code, bytes, 256L);
            Log.i("TAG", new String(bytes).trim());
            Log.i("TAG", "Call avformat_open_input function failed!\n");
            return false;
        }

        // A null dictionary means default options, both for probing here and for writing the
        // header later.
        avutil.AVDictionary options = (avutil.AVDictionary) null;
        err_code = avformat.avformat_find_stream_info(inputContext, options);
        if (err_code < 0) {
            Log.i("TAG", "Call av_find_stream_info function failed!\n");
            avformat.avformat_close_input(inputContext);
            return false;
        }

        avformat.av_dump_format(inputContext, 0, path, 0);

        avformat.AVFormatContext oc = avformat.avformat_alloc_context();
        if (oc == null) {
            Log.i("TAG", "Call av_guess_format function failed!\n");
            avformat.avformat_close_input(inputContext);
            return false;
        }
        // The "mp4" format name fixes the muxer regardless of the output file's extension.
        err_code = avformat.avformat_alloc_output_context2(oc, null, "mp4", out_filename);
        if (err_code < 0) {
            Log.i("TAG", "avformat_alloc_output_context2 error");
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        int videoindex_v = -1;
        // stream_map maps each input stream index to its output stream index, or -1 for non-video
        // streams, so packets from audio or data streams can be skipped cheaply.
        int[] stream_map = new int[inputContext.nb_streams()];
        for (int i = 0; i < inputContext.nb_streams(); i++) {
            avformat.AVStream in_stream = inputContext.streams(i);
            stream_map[i] = -1;
            if (inputContext.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                avformat.AVStream out_stream = avformat.avformat_new_stream(oc, in_stream.codec().codec());
                if (out_stream == null) {
                    System.out.println("out_stream == null");
                    avformat.avformat_close_input(inputContext);
                    avformat.avformat_free_context(oc);
                    return false;
                }
                videoindex_v = out_stream.index();
                stream_map[i] = videoindex_v;
                // Copies the codec parameters, including the SPS/PPS extradata, so the MP4 header
                // can describe the stream without re-encoding.
                err_code = avcodec.avcodec_copy_context(out_stream.codec(), in_stream.codec());
                // Clearing the tag lets the MP4 muxer choose its own codec tag instead of keeping
                // one that may not be valid in MP4.
                out_stream.codec().codec_tag(0);
                // Formats that need codec headers stored once in the container get the
                // global-header flag on the output codec context.
                if ((oc.oformat().flags() & avformat.AVFMT_GLOBALHEADER) != 0)
                    out_stream.codec().flags(out_stream.codec().flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
            }
        }

        avcodec.AVBitStreamFilterContext h264bzFilter = avcodec.av_bitstream_filter_init("h264_mp4toannexb");
        if (h264bzFilter == null) {
            Log.i("TAG", "av_bitstream_filter_init is null");
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        avcodec.av_bitstream_filter_close(h264bzFilter);

        avformat.av_dump_format(oc, 0, out_filename, 1);
        avformat.AVIOContext pb = new avformat.AVIOContext(null);
        // Opens the output file for writing. It must be attached to oc before
        // avformat_write_header, which writes through it.
        err_code = avformat.avio_open(pb, out_filename, avformat.AVIO_FLAG_WRITE);
        if (err_code < 0) {
            Log.i("TAG", "avio_open < 0");
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        oc.pb(pb);
        // Writing the header can adjust each output stream's time_base. The loop therefore reads
        // outputStream.time_base() afresh for every packet.
        err_code = avformat.avformat_write_header(oc, options);
        if (err_code < 0) {
            Log.i("TAG", "avformat_write_header < 0");
            avformat.avformat_close_input(inputContext);
            avformat.avio_close(oc.pb());
            avformat.avformat_free_context(oc);
            return false;
        }

        avcodec.av_init_packet(pkt);
        pkt.data(null);
        pkt.size(0);
        long frameIndex = 0L;
        double init_pts = 0;    //计算出的视频时长 (us)
        // Each iteration fills pkt with one packet and frees it after writing or skipping, so the
        // data does not pile up.
        while (avformat.av_read_frame(inputContext, pkt) >= 0) {
            // Packets from non-video input streams are dropped.
            if (stream_map[pkt.stream_index()] < 0) {
                avcodec.av_free_packet(pkt);
                continue;
            }
            avformat.AVStream inputStream = inputContext.streams(pkt.stream_index());
            avformat.AVStream outputStream = oc.streams(stream_map[pkt.stream_index()]);

            //使用计算公式写入帧率信息-start
            avutil.AVRational time_base1 = inputStream.time_base();
            //Duration between 2 frames (us)
            double calc_duration = (double) avutil.AV_TIME_BASE / avutil.av_q2d(inputStream.r_frame_rate());
            //计算帧率对应的时间戳
            pkt.pts((long) (init_pts / (avutil.av_q2d(time_base1) * 1000000)));  //pts:显示帧
            // The input's own timestamps are discarded. Frame N is timestamped N × calc_duration
            // microseconds, converted to the input time base. Example: at 25 fps with time base
            // 1/90000, calc_duration is 40000 µs. Frame 1 then gets pts = 40000 / (1/90000 × 1e6)
            // = 3600.
            pkt.dts(pkt.pts());                                                  //dts:解码帧
            // Duration uses the same conversion: 40000 µs is 3600 ticks of a 1/90000 time base.
            pkt.duration((int) (calc_duration / (avutil.av_q2d(time_base1) * 1000000))); //当前帧时长
            // Running total in microseconds. After the last frame it equals the computed video
            // length.
            init_pts += calc_duration;   //计算出的视频时长
            frameIndex++;
            //写入帧率信息-end

            //mp4时间基转换（将已知流的时间基转换为输出流的时间基）
            pkt.pts(avutil.av_rescale_q_rnd(pkt.pts(), inputStream.time_base(), outputStream.time_base(), avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX));
            pkt.dts(avutil.av_rescale_q_rnd(pkt.dts(), inputStream.time_base(), outputStream.time_base(), avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX));
            // pts, dts and duration are all rescaled from the input time base to the output one.
            // Nearest rounding is used, and the pass-min-max flag leaves sentinel values
            // unchanged.
            pkt.duration((int) avutil.av_rescale_q(pkt.duration(), inputStream.time_base(), outputStream.time_base()));
            // -1 marks the byte position as unknown, since the input offset means nothing in the
            // output file.
            pkt.pos(-1);
            // Each packet goes to the output stream made for its input video stream.
            pkt.stream_index(stream_map[pkt.stream_index()]);

            // On a write error the loop stops. err_code keeps the negative value, which later
            // forces a false result.
            err_code = avformat.av_write_frame(oc, pkt);
            if (err_code < 0) {
                Log.i("TAG", "av_write_frame < 0");
                break;
            }

            avcodec.av_free_packet(pkt);
        }

        // True only when the trailer is written and no packet write failed. If no packets were
        // read, err_code still holds the header result, which is non-negative.
        ret = avformat.av_write_trailer(oc) == 0 && err_code >= 0;

        avformat.avformat_close_input(inputContext);
        avformat.avio_close(oc.pb());
        avformat.avformat_free_context(oc);
        return ret;
    }

    /**
     * Like processH264ToMP4, but builds one HEVC output stream by hand instead of copying codec
     * parameters. Every video packet, from any input stream, goes to that single stream. Returns
     * false on any setup failure, write failure or trailer failure.
     */
    public boolean processH265ToMP4(String path, String out_filename) {
        boolean ret = false;
        byte[] bytes = new byte[256];
        avcodec.AVPacket pkt = new avcodec.AVPacket();
        avformat.av_register_all();
        avformat.AVFormatContext inputContext = avformat.avformat_alloc_context();
        int err_code = avformat.avformat_open_input(inputContext, path, null, null);
        if (err_code != 0) {
            avutil.av_strerror(err_code, bytes, 256L);
            Log.i("TAG", new String(bytes).trim());
            Log.i("TAG", "Call avformat_open_input function failed!\n");
            avcodec.av_free_packet(pkt);
            return false;
        }

        avutil.AVDictionary options = (avutil.AVDictionary) null;
        err_code = avformat.avformat_find_stream_info(inputContext, options);
        if (err_code < 0) {
            Log.i("TAG", "Call av_find_stream_info function failed!\n");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            return false;
        }

        avformat.av_dump_format(inputContext, 0, path, 0);

        avformat.AVFormatContext oc = avformat.avformat_alloc_context();
        if (oc == null) {
            Log.i("TAG", "Call av_guess_format function failed!\n");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            return false;
        }
        err_code = avformat.avformat_alloc_output_context2(oc, null, "mp4", out_filename);
        if (err_code < 0) {
            Log.i("TAG", "avformat_alloc_output_context2 error");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        // Sets the default video codec of the output format to HEVC before the stream is created.
        oc.oformat().video_codec(avcodec.AV_CODEC_ID_HEVC);
        avformat.AVStream out_stream = avformat.avformat_new_stream(oc, null);
        if (out_stream == null) {
            Log.i("TAG", "out_stream == null");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        // The output stream is declared as HEVC video with fixed 480×360 dimensions. Nothing is
        // copied from the input stream.
        out_stream.codecpar().codec_id(avcodec.AV_CODEC_ID_HEVC);
        out_stream.codecpar().codec_type(avutil.AVMEDIA_TYPE_VIDEO);
        out_stream.codecpar().width(480);
        out_stream.codecpar().height(360);
        //设置流的时间基
        out_stream.time_base().num(1);
        // Microsecond time base requested for the output stream. The muxer may replace it when the
        // header is written.
        out_stream.time_base().den(1000000);
        avformat.AVIOContext pb = new avformat.AVIOContext(null);
        err_code = avformat.avio_open(pb, out_filename, avformat.AVIO_FLAG_WRITE);
        if (err_code < 0) {
            Log.i("TAG", "avio_open < 0");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            avformat.avformat_free_context(oc);
            return false;
        }
        oc.pb(pb);//设置输出地址
        err_code = avformat.avformat_write_header(oc, options);
        if (err_code < 0) {
            Log.i("TAG", "avformat_write_header < 0");
            avcodec.av_free_packet(pkt);
            avformat.avformat_close_input(inputContext);
            avformat.avio_close(oc.pb());
            avformat.avformat_free_context(oc);
            return false;
        }

        avcodec.av_init_packet(pkt);
        pkt.data(null);
        pkt.size(0);
        double init_pts = 0;
        // Same timestamp rebuild as the H.264 path: frame N gets N × (1e6 / r_frame_rate)
        // microseconds in input ticks, then is rescaled to the output time base.
        while (avformat.av_read_frame(inputContext, pkt) >= 0) {

            avformat.AVStream inputStream = inputContext.streams(pkt.stream_index());
            // Only video packets are kept. With several video inputs, all of them would be merged
            // into out_stream.
            if (inputStream.codecpar().codec_type() != avutil.AVMEDIA_TYPE_VIDEO) {
                avcodec.av_free_packet(pkt);
                continue;
            }
            avformat.AVStream outputStream = out_stream;
            //使用计算公式写入帧率信息-start
            avutil.AVRational time_base1 = inputStream.time_base();
            //Duration between 2 frames (us)
            double calc_duration = (double) avutil.AV_TIME_BASE / avutil.av_q2d(inputStream.r_frame_rate());
            //计算帧率对应的时间戳
            pkt.pts((long) (init_pts / (avutil.av_q2d(time_base1) * 1000000)));  //pts:显示帧
            pkt.dts(pkt.pts());                                                  //dts:解码帧
            pkt.duration((int) (calc_duration / (avutil.av_q2d(time_base1) * 1000000))); //当前帧时长
            init_pts += calc_duration;   //计算出的视频时长

            //mp4时间基转换（将已知流的时间基转换为输出流的时间基）
            pkt.pts(avutil.av_rescale_q_rnd(pkt.pts(), inputStream.time_base(), outputStream.time_base(), avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX));
            pkt.dts(avutil.av_rescale_q_rnd(pkt.dts(), inputStream.time_base(), outputStream.time_base(), avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX));
            pkt.duration((int) avutil.av_rescale_q(pkt.duration(), inputStream.time_base(), outputStream.time_base()));
            pkt.pos(-1);
            // Every kept packet is redirected to the single output stream.
            pkt.stream_index(out_stream.index());
            err_code = avformat.av_write_frame(oc, pkt);
            if (err_code < 0) {
                Log.i("TAG", "av_write_frame < 0");
                break;
            }
            avcodec.av_free_packet(pkt);
        }
        // Success requires a clean trailer and a non-negative last write result.
        ret = avformat.av_write_trailer(oc) == 0 && err_code >= 0;

        avformat.avformat_close_input(inputContext);
        avformat.avio_close(oc.pb());
        avformat.avformat_free_context(oc);
        // Releases any data still held by the packet before returning.
        avcodec.av_free_packet(pkt);
        return ret;
    }
}
