/*
 * Decodes a stream of H.264 or HEVC video frames with FFmpeg through JavaCPP and hands each
 * decoded picture to a device list view or to a live or playback activity as an Android Bitmap.
 * Callers queue encoded frames with setFreamDate. Its first call starts one background thread,
 * which drains the queue, decodes each frame in UpdateFrame, converts it from YUV420P to RGB24
 * with a scaler and paces output by the frame rate. The decoder context, frame, RGB picture and
 * scaler are shared native state: initAV creates them, setupScaler rebuilds the RGB side whenever
 * the decoded size changes, and FreeAV releases them. initAV must run, and m_running must be true,
 * before frames are queued, because the thread loops only while m_running holds and calls FreeAV
 * when it stops.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;

public class AV_CtrlList {

    /**
     * View slot index passed back to the activity's refreshImage so it knows which tile to draw.
     */
    int mViewIdx;

    private avformat.AVFormatContext avFormatContext = null;
    private avcodec.AVCodecContext codecContext = null;
    private avutil.AVFrame picture = null;
    private avcodec.AVPicture avPicture = null;
    private swscale.SwsContext img_convert_ctx = null;
    private avcodec.AVCodec codec = null;
    ImageView videoView;
    int channel = -1;
    PointerPointer pic = null;
    PointerPointer apic = null;
    PointerPointer point2 = null;
    /**
     * Size of the RGB output currently allocated; FreeAV resets it to 0, which forces UpdateFrame
     * to rebuild the scaler on the next decoded frame.
     */
    int outputWidth;
    int outputHeight;
    int HW_w = 0, HW_h = 0;


    Bitmap m_Bitmap = null;
    Activity m_MainActivity = null;
    /**
     * Set when the consumer thread is started; nothing in this class clears it, so each instance
     * starts at most one decoding thread.
     */
    boolean isStart = false;
    Thread thread;
    G711UCodec g711u = null;
    nativefaadAudio aacd = null;

    /**
     * Each entry holds the frame bytes, the valid length as an Integer and the String[] play
     * dates, in that order, and the thread reads them back by index.
     */
    LinkedBlockingQueue<ArrayList<Object>> basket = new LinkedBlockingQueue<>();
    ArrayList<Object> getList = new ArrayList<>();

    /**
     * Frames per second; while it is 0 the consumer thread sends no handler messages and does not
     * pace.
     */
    int framerate = 0;

    /**
     * Running difference in milliseconds between the target frame interval and the real time
     * between frames; a positive value means the thread is ahead and should sleep.
     */
    long tmpDelayTime = 0;
    long frameUpdateLastTime = 0;

    private Handler handler = null;

    DeviceListView deviceListView;
    boolean isHomePlay = false;
    boolean isRelay = false;
    DeviceManagement deviceManagement;
    /**
     * Raised while setDeviceListView swaps the list view so that UpdateFrame skips pushing a
     * bitmap during the swap.
     */
    boolean stopUpData = false;
    boolean isLiveVideo = true;
    boolean isPlayVideoDelay = true;


    public AV_CtrlList(Activity activity) {
        m_MainActivity = activity;
    }

    public AV_CtrlList(Activity activity, boolean isRelay, DeviceManagement deviceManagement, boolean isLiveVideo) {
        this.m_MainActivity = activity;
        this.isRelay = isRelay;
        this.deviceManagement = deviceManagement;
        this.isLiveVideo = isLiveVideo;
    }

    public AV_CtrlList(DeviceListView deviceListView, boolean isHomePlay, boolean isRelay, DeviceManagement deviceManagement) {
        this.deviceListView = deviceListView;
        this.isHomePlay = isHomePlay;
        this.isRelay = isRelay;
        this.deviceManagement = deviceManagement;
    }

    public void setDeviceListView(DeviceListView deviceListView) {
        stopUpData = true;
        this.deviceListView = deviceListView;
        stopUpData = false;
    }

    /**
     * Controls both the consumer thread loop and the decode loop; volatile so a change made on
     * another thread is seen by the decoding thread, and clearing it makes the thread exit and
     * call FreeAV.
     */
    private volatile boolean m_running = false;

    public boolean isM_running() {
        return m_running;
    }

    public void setM_running(boolean m_running) {
        this.m_running = m_running;
    }

    public int getmViewIdx() {
        return mViewIdx;
    }

    public void setmViewIdx(int mViewIdx) {
        this.mViewIdx = mViewIdx;
    }

    public avformat.AVFormatContext getAvFormatContext() {
        return avFormatContext;
    }

    public void setAvFormatContext(avformat.AVFormatContext avFormatContext) {
        this.avFormatContext = avFormatContext;
    }

    public avcodec.AVCodecContext getC() {
        return codecContext;
    }

    public void setC(avcodec.AVCodecContext c) {
        this.codecContext = c;
    }

    public avutil.AVFrame getPicture() {
        return picture;
    }

    public void setPicture(avutil.AVFrame picture) {
        this.picture = picture;
    }

    public avcodec.AVPicture getAvPicture() {
        return avPicture;
    }

    public void setAvPicture(avcodec.AVPicture avPicture) {
        this.avPicture = avPicture;
    }

    public swscale.SwsContext getImg_convert_ctx() {
        return img_convert_ctx;
    }

    public void setImg_convert_ctx(swscale.SwsContext img_convert_ctx) {
        this.img_convert_ctx = img_convert_ctx;
    }

    public avcodec.AVCodec getCodec() {
        return codec;
    }

    public void setCodec(avcodec.AVCodec codec) {
        this.codec = codec;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public PointerPointer getPic() {
        return pic;
    }

    public void setPic(PointerPointer pic) {
        this.pic = pic;
    }

    public PointerPointer getApic() {
        return apic;
    }

    public void setApic(PointerPointer apic) {
        this.apic = apic;
    }

    public PointerPointer getPoint2() {
        return point2;
    }

    public void setPoint2(PointerPointer point2) {
        this.point2 = point2;
    }

    /**
     * Prepares an H.264 decoder, or HEVC when video_265 is true, and allocates the YUV frame and
     * the RGB picture holder; returns false if the codec, context, open or frame step fails. The
     * scaler is not built here but on the first decoded frame.
     */
    public boolean initAV(boolean video_265) {

        try {
            avcodec.avcodec_register_all();
            if (video_265) {
                // HEVC decoder id
                codec = avcodec.avcodec_find_decoder(174);
            } else {
                codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
            }
            if (codec == null) {
                return false; // Codec not found
            }
            codecContext = avcodec.avcodec_alloc_context3(codec);
            if (codecContext == null) {
                return false; //codecContext
            }
            // Truncated mode lets the decoder accept packets that do not end on a frame boundary,
            // which suits the arbitrary chunks UpdateFrame feeds it.
            if ((codec.capabilities() & avcodec.CODEC_CAP_TRUNCATED) != 0) {
                codecContext.flags(codecContext.flags() | avcodec.CODEC_FLAG_TRUNCATED);
            }
            if (avcodec.avcodec_open2(codecContext, codec, point2) < 0) {
                return false;
            }

            // These are starting values set after the codec is opened; decoding updates width and
            // height from the stream, and because outputWidth is still 0 the first decoded frame
            // triggers setAvCodecContextWH.
            codecContext.pix_fmt(avutil.AV_PIX_FMT_YUV420P);

            codecContext.width(352);
            codecContext.height(288);

            picture = avutil.av_frame_alloc();
            avPicture = new avcodec.AVPicture();
            if (picture == null) {
                return false;
            }
            // The PointerPointer wrappers let sws_scale read the frame's plane pointers and write
            // into the RGB picture's planes in convertFrameToRGBBitmap.
            pic = new PointerPointer(picture);
            apic = new PointerPointer(avPicture);

        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Frees native state only when no consumer thread has been started; once one has started, the
     * thread calls FreeAV itself when m_running goes false.
     */
    public void setFreeAV() {
        if (!isStart) {
            Log.d("TAG\u00a020200423", "setFreeAV FreeAV");
            FreeAV();
        }
    }

    /**
     * Releases the decoder, frame, RGB buffer and scaler, nulls each so that a repeated call skips
     * it, and drops queued frames. Afterwards avPicture is null, so initAV must run again before
     * any frame is decoded.
     */
    public void FreeAV() {
        try {
            if (codecContext != null) {
                avcodec.avcodec_close(codecContext);
                avutil.av_free(codecContext);
                codecContext = null;
            }
            if (picture != null) {
                avutil.av_free(picture);
                picture = null;
            }


            if (avPicture != null) {
                avcodec.avpicture_free(avPicture);
                avPicture = null;
            }
            if (img_convert_ctx != null) {
                swscale.sws_freeContext(img_convert_ctx);
                img_convert_ctx = null;
            }
            // Resetting the output size guarantees a mismatch with the next decoded size, so the
            // scaler is rebuilt after re-initialisation.
            outputWidth = 0;
            outputHeight = 0;

            if (pic != null) {
                pic = null;
            }
            if (apic != null) {
                apic = null;
            }

        } catch (Exception e) {
        }
        try {
            basket.clear();
        } catch (Exception se) {
        }
    }

    /**
     * Switches to the HEVC decoder by tearing down all native state and running initAV(true);
     * being synchronized with UpdateFrame, it cannot replace the context in the middle of a
     * decode.
     */
    public synchronized boolean changeAV_265() {
        boolean b = false;
        try {
            FreeAV();
            b = initAV(true);
        } catch (Exception eee) {
            b = false;
        }
        return b;
    }


    /**
     * Called from UpdateFrame, which already holds this monitor. The output size is copied from
     * the input size, so the scaler only converts the pixel format and does not resize.
     */
    public synchronized void setAvCodecContextWH(int in_w, int in_h) {
        HW_w = in_w;
        HW_h = in_h;

        codecContext.width(in_w);
        codecContext.height(in_h);

        outputWidth = codecContext.width();
        outputHeight = codecContext.height();

        setupScaler();
    }

    /**
     * Frees the previous RGB buffer and scaler before allocating new ones; avPicture must be
     * non-null here, which holds between initAV and FreeAV.
     */
    private void setupScaler() {

        try {
            if (avPicture != null)
                avcodec.avpicture_free(avPicture);
            if (img_convert_ctx != null)
                swscale.sws_freeContext(img_convert_ctx);

            // RGB24 takes 3 bytes per pixel, so for example 1280x720 needs at least 2,764,800
            // bytes in plane 0.
            avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);


            img_convert_ctx = swscale.sws_getContext(codecContext.width(), codecContext.height(),
                    avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight,
                    avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR,
                    null, null, (double[]) null);
        } catch (Exception eeee) {
        }
    }


    /**
     * The queue is unbounded, so put does not wait; only the first call creates and starts the
     * consumer thread.
     */
    public void setFreamDate(byte[] frame, int length , String[] playDate) {
        try {
            ArrayList<Object> listObject = new ArrayList<>();
            listObject.add(frame);
            listObject.add(length);
            listObject.add(playDate);
            basket.put(listObject);

            if (!isStart) {
                isStart = true;

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (m_running) {
                            try {
                                // poll does not wait, so while the queue is empty the loop spins
                                // until a frame arrives or m_running is cleared.
                                getList = basket.poll();

                                if (getList == null) continue;

                                if (m_running)
                                    UpdateFrame((byte[]) getList.get(0), (int) getList.get(1));
                                if (m_running) {
                                    if (framerate > 0) {
                                        if (handler != null) {

                                            // playDate[0] and playDate[1] go to Util.isPlayEnd;
                                            // when it returns true message 5 is sent, otherwise
                                            // message 8 carries the dates.
                                            String[] dateToStamp = ((String[]) getList.get(2));
                                            Message m = new Message();
                                            if (Util.isPlayEnd(dateToStamp[0], dateToStamp[1], false)) {
                                                Message message = new Message();
                                                message.what = 5;
                                                handler.sendMessage(message);
                                            } else {
                                                m.what = 8;
                                                m.obj = dateToStamp;
                                                handler.sendMessage(m);

                                            }

                                        }


                                        // 按帧率控制播放节奏
                                        if (frameUpdateLastTime > 0 && framerate > 0) {
                                            // Example: at framerate 25 the target is 40 ms; if 30
                                            // ms passed since the last frame, 10 is added and the
                                            // thread sleeps 10 ms. 1000 / framerate is integer
                                            // division, so 30 fps gives 33 ms.
                                            tmpDelayTime += Math.round(1000 / framerate) - ((new Date().getTime()) - (frameUpdateLastTime));
                                            if (tmpDelayTime > 0) {
                                                Thread.sleep(tmpDelayTime);
                                                tmpDelayTime = 0;
                                            } else if (tmpDelayTime < -1000) {
                                                tmpDelayTime = 0;
                                            }
                                        }
                                        frameUpdateLastTime = (new Date().getTime());
                                    }
                                }
                            } catch (Exception ee) {

                            }

                        }
                        Log.d("TAG\u00a020200423", "FreeAV");
                        Log.i("TAG", "AV_CtrlList setFreamDate~");

                        // Reached only after m_running goes false, so native resources are
                        // released on the decoding thread after its last use of them.
                        FreeAV();
                    }
                });
                thread.start();
            }

        } catch (Exception eey) {
            Log.d("TAGQueue", "thread set err" + " ch =" + channel);
        }

    }


    /**
     * Decodes one encoded chunk and, when a whole picture results, converts it and hands the
     * Bitmap to the home list view or the owning activity.
     */
    public synchronized void UpdateFrame(byte[] frame, int length) {

        try {
            BytePointer bytePointer = new BytePointer(frame);
            avcodec.AVPacket avPacket = new avcodec.AVPacket();
            avcodec.av_init_packet(avPacket);
            avPacket.data(bytePointer);
            avPacket.size(length);

            int[] frameFinished = {0};
            int bytesDecoded = 0;
            int offset = 0;

            // The decoder may consume only part of the packet per call, so the data pointer is
            // advanced by the bytes used. Example: with 5000 bytes, if the first call uses 3000,
            // size becomes 2000 and data points at offset 3000.
            while (avPacket.size() > 0 && m_running) {

                bytesDecoded = avcodec.avcodec_decode_video2(codecContext, picture, frameFinished, avPacket);

                // A return of zero or less means an error or nothing consumed; breaking keeps the
                // loop from spinning on the same bytes.
                if (bytesDecoded<=0 || !m_running)break;

                // Any change in stream resolution, including the first frame after init when
                // outputWidth is 0, rebuilds the RGB buffer and scaler before conversion.
                if (codecContext.width() != outputWidth || codecContext.height() != outputHeight) {
                    setAvCodecContextWH(codecContext.width(), codecContext.height());
                }

                offset += bytesDecoded;
                avPacket.size(avPacket.size() - bytesDecoded);
                avPacket.data(bytePointer.position(offset));
            }

            // frameFinished holds the result of the last decode call only.
            if (frameFinished[0] > 0 && m_running) {
                Bitmap b = convertFrameToRGBBitmap();
                if (m_running) {
                    if (m_running && !stopUpData) {
                        if (isHomePlay) {
                            // Home list tiles are addressed by channel for P2P connections that
                            // are not relayed, and by channel + 1 otherwise.
                            if (deviceManagement.getIs_P2P().equals("Y") && !isRelay) {
                                deviceListView.refreshImage(b, channel);
                            } else {
                                deviceListView.refreshImage(b, channel + 1);
                            }

                        } else {
                            // m_MainActivity must be a DeviceControlActivity when isLiveVideo is
                            // true and a PlayBackVideoActivity otherwise; otherwise the cast
                            // throws and the catch below logs it.
                            if (isLiveVideo)
                                ((DeviceControlActivity) m_MainActivity).refreshImage(mViewIdx, b);
                            else
                                ((PlayBackVideoActivity) m_MainActivity).refreshImage(mViewIdx, b);
                        }
                    }
                }
            } else {
                Log.d("TAG", "GG ~~~~~ frameFinished[0]  = " + frameFinished[0]);

            }
            System.gc();
        } catch (Exception e) {
            Log.d("TAG", "UpdateFrame err");
        } catch (OutOfMemoryError exx) {
            Log.d("TAG", "UpdateFrame errout OfMemoryError ");
        }

    }

    /**
     * Builds an ARGB_8888 Bitmap in Java from packed RGB24 bytes.
     */
    private class MyBitmap {
        public Bitmap createMyBitmap(byte[] rgbData, int w, int h) {
            int[] colors = convertByteToColor(rgbData);
            if (colors == null) {
                return null;
            }
            Bitmap bmp = null;
            try {
                // With stride w, colors must hold at least w * h entries; a shorter array makes
                // createBitmap throw, which is caught and yields null.
                bmp = Bitmap.createBitmap(colors, 0, w, w, h, Bitmap.Config.ARGB_8888);
            } catch (Exception xxx) {
            }

            return bmp;
        }

        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }

            // 理论上data的长度应该是3的倍数，这里做个兼容
            int remainder = size % 3;
            // Example: 10 bytes give remainder 1 and 4 colors, three full pixels plus a trailing
            // opaque black one.
            size = remainder == 0 ? size / 3 : size / 3 + 1;
            int[] color = new int[size];
            int red, green, blue;

            if (remainder != 0) {
                for (int i = 0; i < size - 1; i++) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    // Packs the pixel as 0xAARRGGBB with alpha forced to 255, so bytes 0x12, 0x34,
                    // 0x56 become 0xFF123456.
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                color[size - 1] = 0xFF000000;
            } else {
                for (int i = 0; i < size; i++) {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
            }
            return color;
        }

        /**
         * Returns the byte as an unsigned value from 0 to 255; for example, byte -1 gives high
         * nibble 15 and low nibble 15, which is 255.
         */
        public int convertByteToInt(byte data) {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);
            return heightBit * 16 + lowBit;
        }
    }

    /**
     * Converts the decoded YUV frame into avPicture's RGB buffer, copies linesize(0) * height
     * bytes into Java and builds the Bitmap; returns null if any step throws.
     */
    Bitmap convertFrameToRGBBitmap() {
        Bitmap b = null;
        byte[] buffer;

        try {
            int width = codecContext.width();
            int height = codecContext.height();

            swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, height, apic, avPicture.linesize());

            // linesize(0) is the row length in bytes, which FFmpeg may pad beyond width * 3.
            int scanline = avPicture.linesize(0);
            int outputBufferSize = scanline * height;

            buffer = new byte[outputBufferSize];

            BytePointer pp = avPicture.data(0);
            pp.get(buffer, 0, outputBufferSize);


            b = new MyBitmap().createMyBitmap(buffer, width, height);
        } catch (Exception eeddds) {
            System.gc();
            eeddds.getStackTrace();
        }
        return b;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    /**
     * Messages 5 and 8 are sent to this handler from the consumer thread.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Picks which activity class UpdateFrame casts to when it calls refreshImage.
     */
    public void setIsLiveVideo(boolean isLiveVideo) {
        this.isLiveVideo = isLiveVideo;
    }
}
