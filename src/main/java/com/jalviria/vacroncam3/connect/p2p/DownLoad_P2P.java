/*
 * Turns a P2P download of H.264 or H.265 video packets and G.711 µ-law audio into an mp4 file.
 * Call initAV before createRecorder: initAV opens an FFmpeg decoder, and createRecorder then sizes
 * the decoder context, builds a YUV420P-to-RGB24 scaler and starts an FFmpegFrameRecorder. The
 * scaler is only built once the decoder context exists. Each UpdateFrame call decodes a packet,
 * converts the last decoded picture to RGB, wraps it in a Bitmap through MyBitmap and records it,
 * while setAudioDate decodes audio bytes to 16-bit samples for the same recorder. stopDown
 * finishes the file and frees the native decoder, frame, RGB buffer and scaler.
 */
package com.jalviria.vacroncam3.connect.p2p;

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

public class DownLoad_P2P {
    private AudioRecord audioRecord;

    /**
     * Decoder state shared by initAV, UpdateFrame, the scaler and stopDown. picture receives each
     * decoded YUV frame, avPicture holds its RGB24 copy, and pic and apic wrap them as the pointer
     * arrays sws_scale takes.
     */
    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;
    PointerPointer pic = null, apic = null, point2 = null;
    avcodec.AVCodec codec = null;
    avcodec.AVPicture avPicture = null;
    swscale.SwsContext img_convert_ctx = null;

    private int framerate = 23;
    /**
     * Passed to the recorder as its audio sample rate, so the default of 8000 matches the 8 kHz
     * rate of G.711 audio.
     */
    private int bitrate = 8000;
    /**
     * Zero-based channel index; createRecorder adds one for the file name, so the unset value -1
     * gives _ch0.
     */
    private int mCH = -1;

    private boolean isH265 = false;
    private FFmpegFrameRecorder recorder;

    private G711UCodec g711u = null;
    private Activity activity;

    private String file_path = "";
    private String saveFileNameLead;
    /**
     * Size the scaler currently converts to; UpdateFrame compares the decoder's size against it to
     * detect a resolution change.
     */
    private int outputWidth;
    private int outputHeight;

    public DownLoad_P2P(String saveFileNameLead, Activity mactivity) {
        this.saveFileNameLead = saveFileNameLead;
        this.activity = mactivity;
    }

    public void setCH(int cnum) {
         mCH = cnum;
    }

    public void setFramerate(int p_framerate) {
        framerate=p_framerate;
    }

    public void setBitrate(int p_bitrate) {
        bitrate=p_bitrate;
    }

    // 创建 mp4 剪接档
    public boolean createRecorder(int c_w, int c_h, int c_fps, boolean isH265) {
        boolean status=false;

        try {
            setAvCodecContextWH(c_w,c_h);

            // Out-of-range rates are replaced, not clamped: 60 becomes 25, 3 becomes 15 and 20
            // stays 20. This local value, not the framerate field, is what the recorder gets.
            int framerate = (c_fps>30)? 25 : (c_fps<5)?15:c_fps;// 限制帧率范围

            String tempFilePath = Util.getMP4_FilePath(activity);
            Log.i("DOWNLOAD", "Download_P2P createRecorder 001:" + tempFilePath);
            String camNum = "";
            camNum = "_ch"+String.valueOf(mCH+1);

            // With saveFileNameLead "cam" and channel 0, the file becomes cam_ch1_D.mp4 inside the
            // MP4 directory, which is created if it does not exist.
            String saveF = saveFileNameLead + camNum;
            saveF = saveF + "_D";
            File tempDir = new File(tempFilePath);
            if (!tempDir.exists())
                tempDir.mkdirs();
            file_path = tempFilePath+"/"+saveF+".mp4";
            File temp_mp4 = new File(file_path);
            recorder = new FFmpegFrameRecorder(temp_mp4, c_w, c_h);

            Log.i("TAG03", "Download_P2P createRecorder 001:"+framerate+","+file_path);
            if (isH265) {
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H265);
            }
            else
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFormat("mp4");
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);// YUV
            recorder.setFrameRate(framerate);
            recorder.setVideoOption("preset", "ultrafast");//編碼設定;
            recorder.setAudioChannels(1);
            recorder.setSampleRate(bitrate);//Sample帧率
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            // start opens the output, so a failure here or in any step above ends in the catch.
            // The catch releases the half-built recorder, clears the field and returns false.
            recorder.start();
            status = true;

        }catch (Exception e){
            status=false;
            if (recorder != null) {
                try { recorder.release(); } catch (Exception re) {}
                recorder = null;
            }
        }
        return  status;
    }


    // 初始化 影像 H264  / H265
    public boolean initAV(boolean isH265) {
        boolean isSuccess = false;
        avcodec.avcodec_register_all();

        if (isH265)
            codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H265);
        else
            codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);

        if (codec == null) {
            return false;
        }

        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null)
            return false;

        if ((codec.capabilities() & avcodec.CODEC_CAP_TRUNCATED) != 0) {
            c.flags(c.flags() | avcodec.CODEC_FLAG_TRUNCATED); // we do not send complete frames
        }

        if (avcodec.avcodec_open2(c, codec, point2) < 0)
            return false;

        // Init ffmpeg scale
        c.pix_fmt(avutil.AV_PIX_FMT_YUV420P);// YUV
        // 352x288 is only a starting size set after the decoder is open. The decoder replaces
        // width and height once it parses the stream, and UpdateFrame then rebuilds the scaler.
        c.width(352);
        c.height(288);

        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();
        if (picture == null)
            return false;

        // Both wrappers stay in use for every conversion until stopDown frees the frame and
        // picture they point at.
        pic = new PointerPointer(picture);
        apic = new PointerPointer(avPicture);
        return true;
    }


    /**
     * Sets the decoder's size and makes the output size equal to it, then rebuilds the scaler. It
     * does nothing before initAV, and any exception from the native calls is swallowed.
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
        }catch (Exception e){

        }
    }

    /**
     * Frees the previous RGB buffer and scaler before allocating new ones, so a rebuild on each
     * resolution change does not leak native memory. The scaler maps the decoder size in YUV420P
     * to the output size in RGB24 with fast bilinear filtering.
     */
    private void setupScaler() {
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
        }
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
        }
        avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);
        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight, avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR, (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null);
    }


    /**
     * Feeds one compressed packet of size bytes, which must not exceed data's length. Nothing
     * happens before initAV or after stopDown, because both leave c null.
     */
    public void UpdateFrame(byte[] data, int size) {
        if (c == null) return;
        BytePointer iptr = new BytePointer(data);
        avcodec.AVPacket packet = new avcodec.AVPacket();
        avcodec.av_init_packet(packet);
        packet.data(iptr);
        packet.size(size);
        int len = 0;
        int ppos = 0;
        int[] got = new int[1];
        got[0] = 0;
        boolean gotPicture = false;

        // A decode call may consume only part of the packet, so the pointer advances by the bytes
        // used and the loop repeats. With 1000 bytes and 600 consumed, the next call sees 400
        // bytes starting at offset 600. A zero or negative return ends the loop.
        while (packet.size() > 0) {
            len = avcodec.avcodec_decode_video2(c, picture, got, packet);
            if (len <= 0)
                break;
            if (got[0] != 0)
                gotPicture = true;

            // A changed stream resolution rebuilds the scaler before the conversion below, so the
            // RGB buffer is sized for the new frame.
            if ((c.width() != outputWidth) || (c.height() != outputHeight)) {
                setAvCodecContextWH(c.width(), c.height());
            }
            ppos += len;
            packet.size(packet.size() - len);
            packet.data(iptr.position(ppos));
        }
        // Only the last picture decoded from this packet is converted, so at most one frame is
        // recorded per call.
        if (!gotPicture || img_convert_ctx == null)
            return;
        Bitmap bMap = convertFrameToRGBBitmap();    // 轉成 bitmap
        if (bMap != null) {
            try {
                AndroidFrameConverter converter = new AndroidFrameConverter();
                Frame frame = converter.convert(bMap);
                // Recording errors are logged and the frame is dropped, including a call made
                // before createRecorder has succeeded.
                recorder.record(frame);          // call record
            } catch (Exception e) {
                Log.i("TAG03", "recorder err :");
            }
        }
    }


    private Bitmap convertFrameToRGBBitmap() {
        Bitmap bmp = null;
        try {
            int height = c.height();
            int width = c.width();
            swscale.sws_scale(
                    img_convert_ctx,
                    pic,
                    picture.linesize(),
                    0,
                    height,
                    apic,
                    avPicture.linesize());

            // Copies height rows of linesize(0) bytes each. At 352x288 RGB24 with a 1056-byte
            // stride that is 304128 bytes, three per pixel.
            int srcSize = height * avPicture.linesize(0);
            byte[] image = new byte[srcSize];
            avPicture.data(0).get(image, 0, srcSize);

            MyBitmap xBitmap  = new MyBitmap();
            bmp = xBitmap.createMyBitmap(image, width, height);
        } catch (Exception e) {
            Log.e("TAG", "convertFrameToRGBBitmap failed", e);
        }
        return bmp;
    }


    // G711u 解码
    public void setAudioDate(byte[] data, int size) {
        // The codec is created lazily on the first audio packet, and stopDown drops it.
        if (g711u == null)
            g711u = new G711UCodec();
        if ((g711u != null) && (recorder != null)){
            try {
                // µ-law stores one sample per byte, so size bytes decode to size 16-bit samples.
                // Without a recorder the audio is discarded.
                short[] audioData = new short[size];
                g711u.decode(audioData, data, size, 0);
                recorder.recordSamples(ShortBuffer.wrap(audioData, 0, size));
            }catch (Exception e){
                Log.d("TAG", " H265 G711U.decode Err");
            }
        }
    }


    /**
     * Stops and releases the recorder to finish the mp4, then frees the native scaler, RGB buffer,
     * frame and decoder context. Their fields are cleared, so a later UpdateFrame returns early.
     * It returns true even if the recorder fails to stop.
     */
    public boolean stopDown(){
        if (g711u!=null) {
            g711u = null;
        }
        if (recorder!=null) {
            try {
                recorder.stop();
                recorder.release();
            }catch (Exception e){
                Log.d("TAG", " H265 recorder.stop()/release() Err");
            }
        }
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
            img_convert_ctx = null;
        }
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }
        if (picture != null) {
            avutil.av_frame_free(picture);
            picture = null;
        }
        if (c != null) {
            avcodec.avcodec_free_context(c);
            c = null;
        }
        return true;
    }

    public String getFile_path() {
        return file_path;
    }

    /**
     * Builds an ARGB_8888 Bitmap from packed RGB24 bytes.
     */
    private class MyBitmap {
        public int convertByteToInt(byte data) {
            // Maps a signed byte to 0..255 through its two nibbles; the byte -1 gives 15*16+15 =
            // 255.
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);
            return heightBit * 16 + lowBit;
        }

        public int[] convertByteToColor(byte[] data) {

            int size = data.length;
            if (size == 0) {
                return null;
            }

            int arg = 0;

            // A length not divisible by three gets one extra pixel. 7 bytes give 7/3+1 = 3
            // colours: two built from bytes 0 to 5, and the last left opaque black, while byte 6
            // is ignored.
            if (size % 3 != 0) {
                arg = 1;
            }

            int color[] = new int[size / 3 + arg];
            int red, green, blue;

            if (arg == 0) {
                for (int i = 0; i < color.length; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    // Packs red, green and blue into one int with the alpha byte set fully opaque.
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
            } else {
                for (int i = 0; i < color.length - 1; ++i) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                color[color.length - 1] = 0xFF000000;
            }

            return color;
        }

        public Bitmap createMyBitmap(byte[] date, int w, int h) {
            Bitmap bitmap = null;
            int color[] = convertByteToColor(date);
            if (color == null) {
                return null;
            }
            try {
                // With a stride of w, the colour array must hold at least w*h entries. If
                // createBitmap throws, the message is logged and null is returned.
                bitmap = Bitmap.createBitmap(color, 0, w, w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                Log.e("TAG", e.getMessage());
            }
            return bitmap;
        }
    }

}
