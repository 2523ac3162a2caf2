/*
 * Runs one session with the Wi-Fi DVR as a TimerTask, and run() picks its path. The path is
 * runLive() for live view, GetWiFi_SimpleDownloadMP4File for a file download, or a
 * GetVideoThread_WiFi_Simple_Connect_PB01 player for playback and time-range download. Live frames
 * and the frames PB01 returns through this object go into UpdatFrame_DK_P2P. That method either
 * passes them to recordFrame for a download, or sets up and drives the MediaCodec or AV_CtrlList
 * decoder. m_running, cleared by SetRunning(false), ends the live loop. Once a path returns, run()
 * releases the decoders, stops audio and closes the live socket. If a time-range download was
 * begun and not finished, run() also saves it and reports the result.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.connect.p2p.DownLoad_P2P;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Video of the Wi-Fi "simple connect" car DVR (device type 9), scheduled once on a Timer: live view
 * on the home list or the control screen, playback by time or by SD-card file, and download of a
 * file or of a time range. Frames are drawn on the SurfaceView when one is given (MediaCodec; live
 * posts 3 before the first frame and 4 after it, as GetVideoThread_DK_IP), otherwise decoded by an
 * AV_CtrlList into the list row or the screen.
 *
 * Live: the DVR's own live protocol is not in the source. The DVR is read like a DK DVR in
 * GetVideoThread_DK_IP: GET /video<ch>.m4v (main stream, used with a SurfaceView) or
 * /videocif<ch>.m4v (sub stream) on the device ADDRESS:SPORT, <ch> 0-based, Basic
 * Util.WiFi_ACC:Util.WiFi_PWD, answered by a multipart stream: a line with boundary=, then per part
 * the boundary line, headers up to a blank line (Content-Type video/h264, video/h265 or audio,
 * X-Resolution: W*H for H.265, X-SampleRate for u-law audio, Content-Length) and the body. Video
 * parts are Annex-B frames; nothing is shown before the first one starting 00 00 00 01 67 (SPS) or
 * 00 00 00 01 40 (VPS). A stand-in for the DVR must serve that stream.
 *
 * Playback and downloads go through GetVideoThread_WiFi_Simple_Connect_PB01 (playback.m4v by
 * record ID, sdget.cgi by file name; channel 0-based as the screens hold it) and
 * GetWiFi_SimpleDownloadMP4File. File playback is paced here by the file's frame rate, and 5 is
 * posted when PB01 reaches the end of the file. PB01 reports its playback clock (8, 5) to getHandDownload()
 * during a download; the screen's download handler reads 8 as a failure, so that clock goes to a
 * handler of this class that ignores it, and UpdatFrame_DK_P2P records the frames and reports
 * 3 (progress, percent added as a String), 10 (saving), then 7 (saved) or 8 (failed) as
 * fuho_p2p1 does.
 */
public class GetVideoThread_WiFi_Simple_Connect extends TimerTask {

    public static final int SET_HW_PARAMS_Handler = 3;
    public static final int SHOW_HW_Handler = 4;

    /**
     * RECONNECT has no case in runLive's switch; its default branch closes the socket and waits 3
     * s, and the next pass reconnects.
     */
    final int RECONNECT = 100;
    final int FIND_NVR_BOUNDARY_STR = 401;
    final int FIND_NVR_BOUNDARY = 402;
    final int FIND_NVR_FRAME_SIZE = 403;
    final int FIND_NVR_FRAME = 404;
    final int FIND_AUDIO_NVR_FRAME = 405;

    String TAG = "TAG";
    /**
     * volatile so that a SetRunning call on another thread is seen by runLive's loop.
     */
    private volatile boolean m_running = false;
    /**
     * Live audio switch, set by the constructor and setAudio; once it is off, the next audio part
     * stops the track.
     */
    private boolean bisPlayAudio = false;
    volatile boolean isPause = false;
    int state = FIND_NVR_BOUNDARY_STR;

    //connect
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;

    String mIP;
    int mPort;
    String mUserName;
    String mPasswd;
    int mLCH;
    int mViewIdx;
    int windotype1;
    int windotype2;
    /**
     * 0 for the main stream and 1 for the sub stream, as reported by getIsMainStream; runLive
     * picks the requested stream from HWDecoder instead.
     */
    int streamQuilaty = 1;

    Activity activity = null;
    Activity m_MainActivity = null;
    DeviceListView deviceListView;
    DeviceManagement deviceManagement;
    boolean isHomePlay = false;

    Handler handler = null;
    /**
     * handDownload is the screen's download handler, which gets progress and the save result.
     * handPB is a plain main-looper Handler with no callback, so messages sent to it are dropped.
     */
    Handler handDownload = null;
    Handler handPB = null;

    //Playback
    boolean isLiveVideo = true;
    String playBack_StartTime = "";
    String playBack_EndTime = "";
    boolean isDownload = false;
    boolean isPushVideo = false;
    boolean isFileType = false;
    String recID = "";
    int fsize = 0;
    String deviceName = "";

    //Decoder
    public boolean HWDecoder = false;
    private MediaDecoder mDecoder = null;
    private SurfaceView mSurfaceView = null;
    int HWDecoderInitDelayTime = 1500;
    int HW_w = 0;
    int HW_h = 0;
    AV_CtrlList ctrlAV = null;
    /**
     * Pacing for file playback: frameUpdateLastTime is the wall time of the previous frame, and
     * tmpDelayTime the sleep still owed, negative when playback is behind.
     */
    long tmpDelayTime = 0;
    long frameUpdateLastTime = 0;

    //Audio
    protected AudioTrack m_out_trk;
    protected int m_out_buf_size;
    G711UCodec G711Decoder = null;

    //Download
    DownLoad_P2P downLoad_P2P = null;
    /**
     * haveIFrame turns true once the recorder exists and holds its first frame; isDownloadFinish
     * stops recordFrame and keeps run() from saving a second time.
     */
    boolean haveIFrame = false;
    boolean isDownloadFinish = false;
    /**
     * Last progress percent sent to handDownload; each report carries only the increase since the
     * previous one.
     */
    long push = 0;

    /**
     * Home row live view. A SurfaceView selects MediaCodec and the main stream; without one the
     * row gets software decoding of the sub stream.
     */
    public GetVideoThread_WiFi_Simple_Connect(Activity activity, DeviceListView deviceListView, int mViewIdx, DeviceManagement deviceManagement, Handler handler, SurfaceView surfaceView) {
        this.activity = activity;
        this.deviceListView = deviceListView;
        this.mViewIdx = mViewIdx;
        this.deviceManagement = deviceManagement;
        this.handler = handler;
        this.isHomePlay = true;
        this.isLiveVideo = true;
        this.windotype1 = 0;
        this.windotype2 = 0;
        // getPlayCH is 1-based text and mLCH is 0-based, so "1" gives 0; mLCH is the channel put
        // into the live request.
        this.mLCH = Integer.valueOf(deviceManagement.getPlayCH()) - 1;
        if (surfaceView != null) {
            this.mSurfaceView = surfaceView;
            this.mDecoder = new MediaDecoder(surfaceView.getHolder(), 0, 0);
            this.HWDecoder = true;
            this.streamQuilaty = 0;
        } else {
            this.streamQuilaty = 1;
        }
        this.mIP = deviceManagement.getIp();
        this.mPort = Integer.valueOf(deviceManagement.getPort());
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();
        this.m_running = true;
        this.TAG = "TAG03";
        Log.i(TAG, "GetVideoThread_WiFi_Simple_Connect mIP:" + mIP + ",mPort:" + mPort + ",CH:" + mLCH);
    }

    /**
     * Control or playback screen. windotype2 == 1 sets getIsMainStream, but the live request
     * follows HWDecoder, meaning whether a SurfaceView was given.
     */
    public GetVideoThread_WiFi_Simple_Connect(Activity activity, int[] mViewIdxAry, int mLCH, DeviceManagement deviceManagement, Handler handler, int windotype1, int windotype2, boolean isLiveVideo
            , String playBack_StartTime, String playBack_EndTime, int mViewIdx, boolean isDownload, boolean bisPlayAudio, String recID, boolean isFileType, int fsize
            , HashMap<String, Object> playBackdata, SurfaceView surfaceView) {
        this.m_MainActivity = activity;
        this.mLCH = mLCH;
        this.deviceManagement = deviceManagement;
        this.handler = handler;
        this.windotype1 = windotype1;
        this.windotype2 = windotype2;
        this.isLiveVideo = isLiveVideo;
        this.mViewIdx = mViewIdx;
        this.isDownload = isDownload;
        this.bisPlayAudio = bisPlayAudio;
        this.recID = recID;
        this.isFileType = isFileType;
        this.fsize = fsize;
        this.isHomePlay = false;
        this.streamQuilaty = (windotype2 == 1) ? 0 : 1;
        if (surfaceView != null) {
            this.mSurfaceView = surfaceView;
            this.mDecoder = new MediaDecoder(surfaceView.getHolder(), 0, 0);
            this.HWDecoder = true;
        }
        // Playback times are kept only when not live; live keeps the empty strings.
        if (!this.isLiveVideo) {
            this.playBack_StartTime = playBack_StartTime;
            this.playBack_EndTime = playBack_EndTime;
        }
        if (this.isDownload) {
            // A download needs a PlayBackVideoActivity; any other activity makes the cast throw
            // and the constructor fail.
            this.handDownload = ((PlayBackVideoActivity) activity).getHandDownload();
            this.deviceName = deviceManagement.getName();
            // PB01's playback clock during a time-range download (see the class comment)
            this.handPB = new Handler(Looper.getMainLooper());
        }
        this.mIP = deviceManagement.getIp();
        this.mPort = Integer.valueOf(deviceManagement.getPort());
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();
        this.m_running = true;
        this.TAG = "TAG01";
        Log.i(TAG, "GetVideoThread_WiFi_Simple_Connect 002 mIP:" + mIP + ",mPort:" + mPort + ",CH:" + mLCH + ",live:" + isLiveVideo);
    }

    @Override
    public void run() {
        try {
            if (isLiveVideo) {
                runLive();
            } else if (isDownload && isFileType) {
                // File download is left entirely to GetWiFi_SimpleDownloadMP4File, which receives
                // the screen's download handler, the file size and this task.
                new GetWiFi_SimpleDownloadMP4File(mIP, String.valueOf(mPort), recID, m_MainActivity, handDownload, fsize, mLCH, m_MainActivity, this).getfmp4File();
            } else {
                // No AV_CtrlList is built for downloads, since frames go to the recorder, or when
                // a SurfaceView is used.
                if (!HWDecoder && !isDownload)
                    initCtrlList();
                GetVideoThread_WiFi_Simple_Connect_PB01 pb = new GetVideoThread_WiFi_Simple_Connect_PB01(mIP, String.valueOf(mPort), mUserName, mPasswd, mUserName, mPasswd, false, this);
                if (isFileType) {
                    pb.runVDVR_PB_File(mIP, mPort, true, recID);
                    // PB01 returns at the end of the file without telling the screen
                    if (m_running) {
                        Message msg = new Message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                    }
                } else {
                    // The recorder must exist before PB01 delivers frames; otherwise recordFrame
                    // drops them.
                    if (isDownload)
                        initDownload();
                    pb.runVDVR_PB(mIP, mPort, mLCH, true, recID);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "run error");
        }

        // Cleanup runs after every path, including after an exception, which is only logged.
        setMediaCodecRelease();
        if (ctrlAV != null) {
            ctrlAV.setM_running(false);
            ctrlAV.setFreeAV();
        }
        // Finishes a time-range download that ended before recordFrame saw the end time, for
        // example when PB01 returned early. It posts 10, saves only if recording started with a
        // sized frame, then posts 7 or 8. After SetRunning(false) the recorder is only stopped and
        // nothing is reported.
        if (downLoad_P2P != null && !isDownloadFinish) {
            if (m_running && handDownload != null) {
                try {
                    Message msg = new Message();
                    msg.what = 10;
                    handDownload.sendMessage(msg);
                    boolean re = false;
                    if (downLoad_P2P.stopDown() && haveIFrame)
                        re = ((PlayBackVideoActivity) m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                    Message msg2 = new Message();
                    msg2.what = re ? 7 : 8;
                    handDownload.sendMessage(msg2);
                } catch (Exception ex) {
                    Log.d(TAG, "download end err");
                }
                isDownloadFinish = true;
            } else {
                downLoad_P2P.stopDown();
            }
        }
        stopAudio();
        CloseConnection();
    }

    /**
     * Clearing the flag closes the live socket, so a blocked read throws and runLive exits. Audio
     * and decoders are left for run() to release on its way out.
     */
    public void SetRunning(boolean bRun) {
        m_running = bRun;
        Log.i(TAG, "SetRunning WiFi:" + bRun);
        if (!bRun) {
            CloseConnection();
        }
    }

    public boolean getRunning() {
        return m_running;
    }

    public boolean getIsRunning() {
        return m_running;
    }

    public void setAudio(boolean isAudio) {
        this.bisPlayAudio = isAudio;
    }

    public boolean getAudio() {
        return this.bisPlayAudio;
    }

    public boolean getIsPause() {
        return this.isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }

    public void setDeviceListView(DeviceListView deviceListView) {
        this.deviceListView = deviceListView;
        if (ctrlAV != null)
            ctrlAV.setDeviceListView(this.deviceListView);
    }

    public boolean getIsLiveVideo() {
        return isLiveVideo;
    }

    public String[] getPBTime_SE() {
        String[] sStartEndTimes = new String[2];
        sStartEndTimes[0] = this.playBack_StartTime;
        sStartEndTimes[1] = this.playBack_EndTime;
        return sStartEndTimes;
    }

    public boolean getIsPushVideo() {
        return this.isPushVideo;
    }

    public boolean getIsDownload() {
        return this.isDownload;
    }

    public Handler getHand() {
        return handler;
    }

    /**
     * Only PB01 asks for it, in a time-range download: the handler that takes its playback clock.
     */
    public Handler getHandDownload() {
        return handPB;
    }

    public boolean getIsMainStream() {
        return this.streamQuilaty == 0 ? true : false;
    }

    /**
     * Builds the software decoder for the home row or for a screen. If initAV fails, the index,
     * channel and running flag are not set on it.
     */
    private void initCtrlList() {
        if (isHomePlay)
            ctrlAV = new AV_CtrlList(deviceListView, true, false, deviceManagement);
        else
            ctrlAV = new AV_CtrlList(m_MainActivity, false, deviceManagement, isLiveVideo);
        if (ctrlAV.initAV(false)) {
            int idx = mViewIdx + 1;
            if (isLiveVideo) {
                switch (windotype2) {
                    case 1:
                        idx = -1;
                        break;
                    case 4:
                        if (mViewIdx == 2 || mViewIdx == 3)
                            idx = mViewIdx + 3;
                        break;
                    case 9:
                        if (mViewIdx == 3 || mViewIdx == 4 || mViewIdx == 5)
                            idx = mViewIdx + 2;
                        else if (mViewIdx == 6 || mViewIdx == 7 || mViewIdx == 8)
                            idx = mViewIdx + 3;
                        break;
                }
            }
            // Live windows are remapped as in the IP-camera task, e.g. with 9 windows view 7 gives
            // 7 + 3 = 10. Playback always uses mViewIdx + 1.
            ctrlAV.setmViewIdx(idx);
            ctrlAV.setChannel(mLCH);
            ctrlAV.setM_running(true);
        }
    }

    /**
     * The file name stem is the device name, "_", then the start time with '+' turned into '_' and
     * ':' into '-'. Any failure is swallowed and leaves downLoad_P2P null, so no frames are
     * recorded.
     */
    private void initDownload() {
        try {
            String saveFileNameLead = deviceName + "_" + playBack_StartTime.replace("+", "_");
            saveFileNameLead = saveFileNameLead.replace(":", "-");
            downLoad_P2P = new DownLoad_P2P(saveFileNameLead, m_MainActivity);
        } catch (Exception ex) {
        }
    }

    /**
     * One frame from PB01 (ch is -1 there) or from the live stream. isImage marks the first frame,
     * whose size (from its SPS, else from wh) sets up the decoder; times = {cur, end, start}.
     */
    public void UpdatFrame_DK_P2P(byte[] sByteBuff, int len, boolean isImage, boolean isH265, String[] sData, int ch, boolean is1080p, int v_framerate, String[] otherData) {
        byte[] temp = new byte[len];
        // otherData must hold at least three entries; the copy runs outside the try, so a shorter
        // array throws to the caller. The frame is copied because runLive refills its buffer for
        // the next part.
        String[] t_OtherData = new String[3];
        t_OtherData[0] = otherData[0];
        t_OtherData[1] = otherData[1];
        t_OtherData[2] = otherData[2];
        try {
            System.arraycopy(sByteBuff, 0, temp, 0, len);

            int nw = 0;
            int nh = 0;
            if (isImage) {
                // The SPS is parsed only for H.264 with is1080p set. Otherwise, or when the first
                // NAL unit is not an SPS, the size comes from sData, e.g. {"1920","1080"}.
                // Non-numeric or non-positive values leave 0x0.
                if (!isH265 && is1080p) {
                    ByteBuffer byteBuff = H264Utils.nextNALUnit(ByteBuffer.wrap(temp));
                    if (byteBuff != null && NALUnit.read(byteBuff).type.getValue() == 7) {
                        SeqParameterSet sps = SeqParameterSet.read(byteBuff);
                        nw = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                        nh = ((sps.pic_height_in_map_units_minus1 + 1) << 4);
                    }
                }
                if ((nw == 0) || (nh == 0)) {
                    try {
                        if (sData != null && Integer.valueOf(sData[0]) > 0 && Integer.valueOf(sData[1]) > 0) {
                            nw = Integer.valueOf(sData[0]);
                            nh = Integer.valueOf(sData[1]);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // Downloads end here: frames are recorded, never decoded or shown.
            if (isDownload) {
                recordFrame(temp, len, isImage, isH265, nw, nh, v_framerate, t_OtherData);
                return;
            }

            // A sized first frame rebuilds the decoder. MediaCodec is released and recreated for
            // H.264 or H.265, then the thread sleeps 1500 ms. The software decoder switches to
            // H.265 when needed and takes the size, frame rate and handler. A first frame without
            // a size is decoded with the existing setup.
            if (isImage && (nw > 0) && (nh > 0)) {
                Log.i(TAG, "width:" + nw + ",Height:" + nh);
                HW_w = nw;
                HW_h = nh;
                if (HWDecoder) {
                    mDecoder.release();
                    if (isH265)
                        mDecoder.createDecoderH265(nw, nh);
                    else
                        mDecoder.createDecoder(nw, nh);
                    try {
                        Thread.sleep(HWDecoderInitDelayTime);
                    } catch (Exception localException1) {
                    }
                } else if (ctrlAV != null && m_running) {
                    if (isH265)
                        ctrlAV.changeAV_265();
                    ctrlAV.setAvCodecContextWH(nw, nh);
                    ctrlAV.setFramerate(v_framerate);
                    ctrlAV.setHandler(handler);
                }
            }

            if (HWDecoder) {
                // The first frame is offered up to 10000 times until MediaCodec accepts it, and
                // then 2 is posted to the handler; later frames get one try each.
                if (isImage) {
                    for (int i = 0; i < 10000; i++) {
                        if (mDecoder.doDecode(temp, len)) break;
                    }
                    Message msge = new Message();
                    msge.what = 2;
                    handler.sendMessage(msge);
                } else {
                    mDecoder.doDecode(temp, len);
                }
            } else if (ctrlAV != null) {
                ctrlAV.setFreamDate(temp, len, t_OtherData);
            }
            // runVDVR_PB_File reads the file as fast as FFmpeg delivers it: pace it by its frame rate
            if (isFileType && v_framerate > 0) {
                if (frameUpdateLastTime > 0) {
                    // Each frame adds its nominal interval minus the real gap since the previous
                    // frame. At 25 fps the interval is 1000/25 = 40 ms, so if 10 ms passed the
                    // thread sleeps 30. The division is integer, so 30 fps gives 33. Lateness
                    // builds up as a negative value that faster frames pay back, and it is dropped
                    // below -1000 ms so a long stall causes no burst.
                    tmpDelayTime += Math.round(1000 / v_framerate) - ((new Date().getTime()) - frameUpdateLastTime);
                    if (tmpDelayTime > 0) {
                        Thread.sleep(tmpDelayTime);
                        tmpDelayTime = 0;
                    } else if (tmpDelayTime < -1000) {
                        tmpDelayTime = 0;
                    }
                }
                frameUpdateLastTime = new Date().getTime();
            }
        } catch (Exception ex) {
            Log.d(TAG, "UpdatFrame_DK_P2P err");
        }
    }

    // time-range download: the recorder starts on the first frame (an I-frame), as fuho_p2p1 does
    private void recordFrame(byte[] frame, int len, boolean isImage, boolean isH265, int nw, int nh, int fps, String[] times) {
        // Progress is the percent of the range reached by the frame's current time. For a range
        // 10:00:00 to 10:10:00, a frame at 10:02:30 gives 25. Only the increase over push is sent,
        // and an all-zero time is skipped.
        if (downLoad_P2P == null || isDownloadFinish)
            return;
        try {
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            if (!times[0].equals("0000-00-00+00:00:00")) {
                long startTime = sdf2.parse(playBack_StartTime).getTime();
                double iDiff = sdf2.parse(playBack_EndTime).getTime() - startTime;
                long iDiff2 = Math.round((sdf2.parse(times[0]).getTime() - startTime) / iDiff * 100.0);
                if (push < iDiff2) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = String.valueOf(iDiff2 - push);
                    handDownload.sendMessage(msg);
                    push = iDiff2;
                }
            }

            // Recording starts on the first isImage frame that has a size, and frames before it
            // are dropped. If createRecorder fails, haveIFrame stays false, so a later sized
            // isImage frame tries again.
            if (haveIFrame) {
                downLoad_P2P.UpdateFrame(frame, len);
            } else if (isImage && nw > 0 && nh > 0) {
                downLoad_P2P.initAV(isH265);
                downLoad_P2P.setCH(mLCH);
                if (downLoad_P2P.createRecorder(nw, nh, fps, isH265)) {
                    downLoad_P2P.UpdateFrame(frame, len);
                    haveIFrame = true;
                }
            }

            // Reaching the end time finishes the download here: it posts 10, stops, saves, then
            // posts 7 or 8. isDownloadFinish keeps run() from repeating the save.
            if (Util.isPlayEnd(times[0], playBack_EndTime, false)) {
                Message msg = new Message();
                msg.what = 10;
                handDownload.sendMessage(msg);
                boolean re = false;
                if (downLoad_P2P.stopDown())
                    re = ((PlayBackVideoActivity) m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                Message msg2 = new Message();
                msg2.what = re ? 7 : 8;
                handDownload.sendMessage(msg2);
                isDownloadFinish = true;
            }
        } catch (Exception ex) {
            Log.d(TAG, "recordFrame err");
        }
    }

    /**
     * Each pass of the loop performs one parser step on the live socket; errors close the socket
     * and retry after 3 s while the task is running.
     */
    private void runLive() {
        byte[] sByteBuff = new byte[256 * 1024];
        byte[] sCmdBuff = new byte[1024];
        byte[] sVideoJpegHeader = new byte[]{0, 0, 0, 1, 103};
        byte[] sVideoJpegHeader1 = new byte[]{0, 0, 0, 1, 64};
        byte[] sVideoJepg = new byte[5];
        byte[] m_out_bytes = new byte[1024];
        // Size from X-Resolution, kept across parts and reconnects and passed as sData, so H.265
        // frames that have no SPS parse still get a size.
        String[] zzWH = {"0", "0"};
        String sData = "";
        int nFrameLen = 0;
        int iLenC = -1;
        int audioSampleRate = 8000;
        boolean bAudio = false;
        // bH265 is never cleared in this call, so once a part mentions 265, every later frame is
        // treated as H.265.
        boolean bH265 = false;
        boolean bGotIFrame = false;
        boolean bShowHW = true;

        // The software decoder is built once, before the first connection, and kept across
        // reconnects.
        if (!HWDecoder)
            initCtrlList();

        while (m_running) {
            try {
                if (clientSocket == null) {
                    state = FIND_NVR_BOUNDARY_STR;
                    sData = "";
                    // A new connection waits again for a key frame, so the first frame shown on
                    // each connection is passed as isImage and rebuilds the decoder.
                    bGotIFrame = false;
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(mIP, mPort), 5000);
                    Log.i(TAG, "WiFi live:" + mIP + "  " + mPort + "," + mLCH);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String usernameAndPass = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
                    String usernameAndPassenc = new String(Base64.encode(usernameAndPass.getBytes(), Base64.NO_WRAP));
                    // Stream 0 (main) with a SurfaceView, 1 (sub) without; the credentials are the
                    // fixed Util.WiFi_ACC/Util.WiFi_PWD pair, not the device account.
                    os.write(GetVideoThread_DK_IP.InitRequest_NVRTI(mLCH, mIP, usernameAndPassenc, HWDecoder ? 0 : 1));
                }

                switch (state) {
                    case FIND_NVR_BOUNDARY_STR: {
                        iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String sLine = new String(sCmdBuff, 0, iLenC);
                            int idx = sLine.indexOf("boundary=");
                            if (sLine.indexOf("401 Unauthorized") >= 0) {
                                m_running = false;
                            } else if (idx >= 0) {
                                // Unlike the boundary line of the IP-camera task, the boundary
                                // text is trimmed here before it is matched against later lines.
                                sData = sLine.substring(idx + 9).trim();
                                state = (sData.length() > 0) ? FIND_NVR_BOUNDARY : RECONNECT;
                            }
                        } else if (iLenC < 0) {
                            state = RECONNECT;
                        }
                    }
                    break;

                    case FIND_NVR_BOUNDARY: {
                        iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            if (new String(sCmdBuff, 0, iLenC).indexOf(sData) >= 0)
                                state = FIND_NVR_FRAME_SIZE;
                        } else if (iLenC < 0) {
                            state = RECONNECT;
                        }
                    }
                    break;

                    case FIND_NVR_FRAME_SIZE: {
                        nFrameLen = 0;
                        bAudio = false;
                        while ((iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length)) > 0) {
                            String lineStr = new String(sCmdBuff, 0, iLenC);
                            if (lineStr.indexOf("Content-Type: ") >= 0) {
                                if (lineStr.indexOf("audio") >= 0)
                                    bAudio = true;
                                else if (lineStr.indexOf("265") >= 0)
                                    bH265 = true;
                            } else if (lineStr.indexOf("X-Resolution: ") >= 0) {
                                // 14 is the length of "X-Resolution: "; "1920*1080" splits into
                                // 1920 and 1080, and a value without '*' leaves the previous size.
                                String[] wh = lineStr.substring(lineStr.indexOf("X-Resolution: ") + 14).trim().split("\\*");
                                if (wh.length >= 2) {
                                    zzWH[0] = wh[0].trim();
                                    zzWH[1] = wh[1].trim();
                                }
                            } else if (lineStr.indexOf("X-SampleRate: ") >= 0) {
                                // The rate is only recorded here; playAudioNVR compares it with
                                // the open track and rebuilds the track on a change.
                                audioSampleRate = Integer.parseInt(lineStr.substring(lineStr.indexOf("X-SampleRate: ") + 14).trim());
                            }
                            // 16 is the length of "Content-Length: "; a non-numeric value throws,
                            // and the catch reconnects.
                            int idx = lineStr.indexOf("Content-Length: ");
                            if (idx >= 0)
                                nFrameLen = Integer.parseInt(lineStr.substring(idx + 16).trim());
                        }
                        if (iLenC < 0)
                            state = RECONNECT;
                        else if (nFrameLen <= 0)
                            state = FIND_NVR_BOUNDARY;
                        else if (bAudio)
                            state = FIND_AUDIO_NVR_FRAME;
                        else
                            state = FIND_NVR_FRAME;
                    }
                    break;

                    case FIND_NVR_FRAME: {
                        // The part is read in full or the connection is dropped; growBuffer
                        // replaces the buffer only when a part is larger than it.
                        sByteBuff = growBuffer(sByteBuff, nFrameLen);
                        if (!readFully(is, sByteBuff, nFrameLen)) {
                            state = RECONNECT;
                            break;
                        }
                        // Frames before the first part that starts with an SPS or VPS start code
                        // are read and dropped.
                        System.arraycopy(sByteBuff, 0, sVideoJepg, 0, 5);
                        boolean bIFrame = Arrays.equals(sVideoJpegHeader, sVideoJepg) || Arrays.equals(sVideoJpegHeader1, sVideoJepg);
                        if (bGotIFrame || bIFrame) {
                            // isImage is true only for the first shown frame of a connection; in
                            // hardware mode that frame also posts 3 before decoder setup.
                            boolean isImage = !bGotIFrame;
                            if (isImage && HWDecoder) {
                                Message msge = new Message();
                                msge.what = SET_HW_PARAMS_Handler;
                                handler.sendMessage(msge);
                            }
                            // Frame rate 0 and isFileType false mean no pacing, so live frames are
                            // shown as fast as they arrive.
                            UpdatFrame_DK_P2P(sByteBuff, nFrameLen, isImage, bH265, zzWH, -1, true, 0, new String[3]);
                            bGotIFrame = true;
                            if (HWDecoder && bShowHW) {
                                Message msge = new Message();
                                msge.what = SHOW_HW_Handler;
                                handler.sendMessage(msge);
                                bShowHW = false;
                            }
                        }
                        state = FIND_NVR_BOUNDARY;
                    }
                    break;

                    case FIND_AUDIO_NVR_FRAME: {
                        m_out_bytes = growBuffer(m_out_bytes, nFrameLen);
                        if (!readFully(is, m_out_bytes, nFrameLen)) {
                            state = RECONNECT;
                            break;
                        }
                        // Turning audio off stops the track on the next audio part; audio parts
                        // are still read so the stream stays in step.
                        if (bisPlayAudio) {
                            playAudioNVR(audioSampleRate);
                            processAudioBufferNVR(m_out_bytes, nFrameLen);
                        } else if (m_out_trk != null) {
                            stopAudio();
                        }
                        state = FIND_NVR_BOUNDARY;
                    }
                    break;

                    default:
                        CloseConnection();
                        Thread.sleep(3000);
                        break;
                }
            } catch (Exception ex) {
                CloseConnection();
                try {
                    if (m_running)
                        Thread.sleep(3000);
                } catch (Exception localException) {
                }
            }
        }
    }

    /**
     * Reuses the track while its rate matches; a different rate, e.g. 8000 to 16000, stops it and
     * builds a new one. The buffer is six times the platform minimum.
     */
    public void playAudioNVR(int sr) {
        if (G711Decoder == null) {
            G711Decoder = new G711UCodec();
        }
        if (m_out_trk != null && m_out_trk.getSampleRate() != sr)
            stopAudio();
        if (m_out_trk == null) {
            int m_out_trk_CHs = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int m_out_trk_enc = AudioFormat.ENCODING_PCM_16BIT;
            m_out_buf_size = AudioTrack.getMinBufferSize(sr, m_out_trk_CHs, m_out_trk_enc);
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, sr, m_out_trk_CHs, m_out_trk_enc, 6 * m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_trk.setStereoVolume(3f, 3f);
            m_out_trk.play();
        }
    }

    /**
     * One 16-bit sample per u-law byte; a missing decoder or track throws, and the error is only
     * logged.
     */
    private void processAudioBufferNVR(byte[] byteFrame, int size) {
        try {
            short sbuf[] = new short[size];
            G711Decoder.decode(sbuf, byteFrame, size, 0);
            m_out_trk.write(sbuf, 0, size);
        } catch (Exception ex) {
            Log.i(TAG, "Audio err" + ex.getMessage());
        }
    }

    public void stopAudio() {
        try {
            if (m_out_trk != null) {
                m_out_trk.flush();
                m_out_trk.stop();
                m_out_trk.release();
                m_out_trk = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "audio err " + ex.getMessage());
        }
    }

    public void setMediaCodecRelease() {
        try {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "err setMediaCodecRelease");
        }
    }

    /**
     * Returns buf when it is large enough, else a new array of exactly total bytes with nothing
     * copied; both callers read each part from offset 0.
     */
    private static byte[] growBuffer(byte[] buf, int total) {
        if (total <= buf.length)
            return buf;
        return new byte[total];
    }

    /**
     * Loops until len bytes have arrived, e.g. 100 then 300 bytes for a 400-byte part. Returns
     * false on end of stream before that; a socket error throws instead.
     */
    private static boolean readFully(InputStream in, byte[] buf, int len) throws Exception {
        int pos = 0;
        while (pos < len) {
            int n = in.read(buf, pos, len - pos);
            if (n < 0)
                return false;
            pos += n;
        }
        return true;
    }

    /**
     * Closes the streams, then the socket, ignoring errors, and nulls all three; the null socket
     * makes runLive reconnect, and SetRunning(false) uses this to break a blocked read.
     */
    void CloseConnection() {
        try {
            if (is != null)
                is.close();
        } catch (Exception ex) {
        }
        is = null;
        try {
            if (os != null)
                os.close();
        } catch (Exception ex) {
        }
        os = null;
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (Exception ex) {
        }
        clientSocket = null;
    }
}
