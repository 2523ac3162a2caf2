/*
 * Plays live H.264 video and G.711 u-law audio from a type-1 IP camera over plain HTTP sockets, as
 * a TimerTask. run() builds the software decoder unless the constructor chose hardware decoding.
 * It then calls runIPCam(), which first queries the encoder setup once on a short connection
 * through getVideoCodec() to choose the sub or main stream. After that it drives a state machine
 * over one long-lived socket: boundary line, boundary, part headers, then a video or audio body.
 * The socket, its streams, the parser state and m_running are shared by the loop and
 * SetRunning(false), which clears the flag and closes the socket so a blocked read fails and the
 * loop ends. The MediaCodec decoder and the AV_CtrlList are released in run() after the loop
 * returns.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Live view of a type-1 IP camera reached directly by IP (no P2P), for a home row or the control
 * screen. Scheduled once on a Timer.
 *
 * It first asks the camera how its encoder is set up (GET /vb.htm?videocodec&videocodeccombo&
 * videocodecres, codes in IPCamPrmt). Software decoding then reads the H.264 sub stream
 * /ipcam/avccif.m4v when the camera has a second H.264 stream, else the main stream /video0.m4v;
 * hardware decoding (single window of the control screen) always reads the main stream. The reply
 * is a multipart stream as in GetVideoThread_DK_IP: frames are shown from the first one that
 * starts with an SPS, decoded by an AV_CtrlList (or MediaDecoder on the surface), and G.711 u-law
 * audio parts are played while the screen's audio is on.
 */
public class GetVideoThread_IPCam_IP extends TimerTask {

    /**
     * Message codes posted to handler in hardware mode: 3 just before the codec is created from
     * the first SPS, 4 once after the first frame is submitted.
     */
    public static final int SET_HW_PARAMS_Handler = 3;
    public static final int SHOW_HW_Handler = 4;

    /**
     * State codes for runIPCam's switch. RECONNECT has no case of its own, so it falls to default,
     * which closes the socket and waits 3 s; the next pass then reconnects because clientSocket is
     * null.
     */
    final int RECONNECT = 100;
    //IP CAM
    final int FIND_IPCAM_BOUNDARY_STR = 301;
    final int FIND_IPCAM_BOUNDARY = 302;
    final int FIND_IPCAM_FRAME_SIZE = 303;
    final int FIND_IPCAM_FRAME = 304;
    final int FIND_IPCAM_AUDIO_FRAME = 305;

    //InitRequest_IPCamTI stages
    final int STAGE_VIDEO_CODEC = 0;
    /**
     * Stage values go as the last argument to GetVideoThread_P2P.InitRequest_IPCamTI, which builds
     * the request for that stage.
     */
    final int STAGE_SUB_STREAM = 1;
    final int STAGE_MAIN_STREAM = 2;

    /**
     * volatile so that a SetRunning call on another thread is seen by the read loops; the loops
     * also clear it on a 401 reply.
     */
    private volatile boolean m_running = false;
    /**
     * Step of the multipart parser; it is reset to FIND_IPCAM_BOUNDARY_STR on every new
     * connection.
     */
    int state = FIND_IPCAM_BOUNDARY_STR;

    //connect
    Socket clientSocket = null;
    /**
     * Streams of clientSocket; CloseConnection nulls all three together, and a null clientSocket
     * is what makes runIPCam reconnect.
     */
    InputStream is = null;
    OutputStream os = null;

    String mIP;
    int mPort;
    String mUserName;
    String mPasswd;

    //vb.htm answer (IPCamPrmt codes), -1 = not reported
    int videoCodec = -1;
    /**
     * Each stays -1 when the answer lacks its key, which makes hasH264SubStream false and so
     * selects the main stream.
     */
    int videoCodecCombo = -1;
    int videoCodecRes = -1;

    //audio
    protected AudioTrack m_out_trk;
    protected int m_out_buf_size;
    /**
     * Audio body buffer; runIPCam starts it at 1 KB and growBuffer is given each part's length
     * before it is filled.
     */
    protected byte[] m_out_bytes;
    G711UCodec G711Decoder = null;

    int mViewIdx;
    int mLCH;
    int mCH = 0;
    int windotype2;
    int streamQuilaty = 1;

    /**
     * True only when the control-screen constructor sees isMultiWindows with a single window; then
     * frames go to mDecoder on the surface and no AV_CtrlList is made.
     */
    public boolean HWDecoder = false;
    private MediaDecoder mDecoder = null;
    private SurfaceView mSurfaceView = null;
    int HW_w = 0;
    int HW_h = 0;
    /**
     * Milliseconds the read thread sleeps after createDecoder before the first frame is decoded.
     */
    int HWDecoderInitDelayTime = 1500;

    Handler handler = null;
    DeviceManagement deviceManagement;
    DeviceListView deviceListView;
    /**
     * Set by the constructor used: true for the home row, false for the control screen; initCtrlAV
     * picks its AV_CtrlList target from it.
     */
    boolean isHomePlay = false;
    Activity m_MainActivity = null;
    AV_CtrlList ctrlAV = null;

    String TAG = "TAG";

    /**
     * Home row. The camera has one stream for audio and video, so isAudioThread is not used.
     */
    public GetVideoThread_IPCam_IP(Activity activity, DeviceListView deviceListView, int mViewIdx, DeviceManagement deviceManagement ,Handler handler
                            ,String mIP ,String mPort, int mCH,boolean isAudioThread) {
        this.streamQuilaty = 1;
        this.windotype2 = 0;
        this.isHomePlay = true;
        this.deviceListView = deviceListView;
        this.deviceManagement = deviceManagement;
        this.m_running = true;
        this.mViewIdx = mViewIdx;
        this.handler = handler;
        // getPlayCH is 1-based text and mLCH is 0-based, so "2" gives 1; non-numeric text makes
        // Integer.valueOf throw and the constructor fails.
        this.mLCH = Integer.valueOf(this.deviceManagement.getPlayCH()) - 1 ;
        this.TAG = "TAG03";

        // The channel sent in every request is mCH as given, not mLCH.
        this.mCH = mCH;
        this.mIP = mIP;
        // The port arrives as text; a non-numeric value throws here.
        this.mPort = Integer.valueOf(mPort);
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();
        Log.i(TAG, "GetVideoThread_IPCam_IP mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);
    }

    /**
     * Control screen (live only). A single window with isMultiWindows decodes the main stream in
     * hardware on the current view's surface. The playback, download and audio-thread arguments of
     * the shared signature are not used.
     */
    public GetVideoThread_IPCam_IP(Activity activity, int[] mViewIdxAry, int mLCH, DeviceManagement deviceManagement ,Handler handler, int windotype1, int windotype2, boolean isLiveVideo
            , String playBack_StartTime, String playBack_EndTime, int mViewIdx, boolean isDownload, boolean bisPlayAudio, String recID, boolean isFileType , int fsize
            ,HashMap<String, Object> playBackdata ,boolean isAudioThread , boolean isMultiWindows) {

        this.windotype2 = windotype2;
        // Only this combination uses the main stream and MediaCodec; every other layout or a
        // multi-window flag off stays on software decoding of the sub stream.
        if(isMultiWindows&&windotype2==1) {
            this.streamQuilaty = 0;
            this.HWDecoder = true;
        }else {
            this.streamQuilaty = 1;
            this.HWDecoder = false;
        }
        this.isHomePlay = false;
        this.deviceManagement = deviceManagement;
        this.m_MainActivity = activity;
        this.m_running = true;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.TAG ="TAG01";

        if (this.HWDecoder) {
            // The surface is taken from the control screen's current video view at construction,
            // so the activity must be a DeviceControlActivity with that view in place; the decoder
            // is created later at the SPS size.
            this.mSurfaceView = ((DeviceControlActivity)activity).getCurrVideoView().getSurfaceView();
            this.mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
        }

        this.handler = handler;
        //connect
        this.mCH = this.mLCH;
        this.mIP = deviceManagement.getIp();
        this.mPort = Integer.valueOf(deviceManagement.getPort());
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();
        Log.i(TAG, "GetVideoThread_IPCam_IP 002 mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);
    }

    /**
     * Lets the home list swap its view while running; an existing software decoder is pointed at
     * the new view too.
     */
    public void setDeviceListView(DeviceListView deviceListView) {
        this.deviceListView = deviceListView;
        if (ctrlAV != null)
            ctrlAV.setDeviceListView(this.deviceListView);
    }

    /**
     * Stopping also stops the software decoder and closes the streams and socket, which makes a
     * blocked read in runIPCam throw; the loop then sees m_running false and exits. Starting only
     * sets the flag.
     */
    public void SetRunning(boolean bRun)
    {
        m_running = bRun;
        Log.i("TAG", "SetRunning IPCam:" + bRun);
        if(!bRun) {
            if (ctrlAV != null)
                ctrlAV.setM_running(false);
            CloseConnectionAll();
        }
    }

    /**
     * Cleanup below runs whether runIPCam returned or threw, since any exception is caught here;
     * runIPCam itself stops audio and closes the connection.
     */
    @Override
    public void run() {

        try {
            if (!HWDecoder)
                initCtrlAV();
            runIPCam();
        } catch (Exception ex) {
            Log.i(TAG, "run error");
        }

        // The hardware decoder is released before the software one; ctrlAV is nulled so a later
        // setDeviceListView does not reach the freed decoder.
        setMediaCodecRelease();
        if (ctrlAV != null) {
            ctrlAV.setM_running(false);
            ctrlAV.setFreeAV();
            ctrlAV = null;
        }
    }

    /**
     * Software decoder; its frames go to the home row (channel mLCH + 1) or to the window of the
     * control screen picked as in GetVideoThread_DK_IP.
     */
    private void initCtrlAV() {
        AV_CtrlList _ACtrlLlist;
        if (isHomePlay) {
            _ACtrlLlist = new AV_CtrlList(deviceListView, true, false, this.deviceManagement);
            _ACtrlLlist.setChannel(mLCH);
        } else {
            _ACtrlLlist = new AV_CtrlList(m_MainActivity, false, this.deviceManagement, true);
            // Default target is mViewIdx + 1, and the layout cases remap it: with 4 windows views
            // 2 and 3 become 5 and 6; with 9 windows views 3 to 5 become 5 to 7 and views 6 to 8
            // become 9 to 11; a single window uses -1.
            int idx = mViewIdx + 1;
            switch (windotype2) {
                case 1:
                    idx = -1;
                    break;
                case 4:
                    if (mViewIdx == 2 || mViewIdx == 3)
                        idx = mViewIdx + 3;
                    break;
                case 9:
                    if (mViewIdx == 3 ||mViewIdx == 4 || mViewIdx == 5)
                        idx = mViewIdx + 2;
                    else if (mViewIdx == 6||mViewIdx == 7 ||mViewIdx == 8)
                        idx = mViewIdx + 3;
                    break;
            }
            _ACtrlLlist.setmViewIdx(idx);
        }
        // If initAV fails, ctrlAV stays null: video parts are still read but not shown, and audio
        // still plays.
        if (_ACtrlLlist.initAV(false)) {
            _ACtrlLlist.setM_running(true);
            ctrlAV = _ACtrlLlist;
        }
    }

    /**
     * Basic credentials, Base64 of "user:password"; NO_WRAP keeps the encoding free of line breaks
     * so it fits on one header line.
     */
    private String getAuthorization() {
        String usernameAndPass = mUserName + ":" + mPasswd;
        return new String(Base64.encode(usernameAndPass.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Reads the "videocodec=", "videocodeccombo=" and "videocodecres=" values of the vb.htm answer
     * (e.g. "OK videocodec=1"). The camera closes the connection after the answer; a silent one
     * ends the read after 5 s with what was found.
     */
    private void getVideoCodec() throws Exception {
        byte[] sCmdBuff = new byte[1024];
        int iLenC;

        // A connection separate from the stream; it is closed at the end, so runIPCam opens a
        // fresh one for video.
        clientSocket = new Socket();
        clientSocket.connect(new InetSocketAddress(mIP, mPort), 5000);
        // Only this connection gets a read timeout; the stream sockets opened in runIPCam block on
        // reads without one.
        clientSocket.setSoTimeout(5000);
        is = clientSocket.getInputStream();
        os = clientSocket.getOutputStream();
        os.write(GetVideoThread_P2P.InitRequest_IPCamTI(mCH, mIP, getAuthorization(), STAGE_VIDEO_CODEC));

        // Every line is checked for all three keys, so they may share a line or come on separate
        // ones, and a later match overrides an earlier one. The loop ends at end of stream or when
        // m_running drops.
        while (m_running && (iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length)) >= 0) {
            String sLine = new String(sCmdBuff, 0, iLenC);
            // A 401 stops the whole task: with m_running false, runIPCam leaves its loop right
            // after this returns.
            if (sLine.indexOf("HTTP/1.1 401 Unauthorized") >= 0)
                m_running = false;
            videoCodec = getCodecValue(sLine, "videocodec=", videoCodec);
            videoCodecCombo = getCodecValue(sLine, "videocodeccombo=", videoCodecCombo);
            videoCodecRes = getCodecValue(sLine, "videocodecres=", videoCodecRes);
        }
        Log.i(TAG, "IPCam videocodec:" + videoCodec + ",combo:" + videoCodecCombo + ",res:" + videoCodecRes);
        CloseConnection();
    }

    /**
     * Takes the digits right after the first occurrence of the key, e.g. "videocodec=2&x" with key
     * "videocodec=" gives 2. A missing key or no digits keeps iDefault. A digit run too long for
     * int makes parseInt throw, and runIPCam's catch retries the whole query after 3 s.
     */
    private int getCodecValue(String sLine, String sKey, int iDefault) {
        int idx = sLine.indexOf(sKey);
        if (idx < 0)
            return iDefault;
        int iStart = idx + sKey.length();
        int iEnd = iStart;
        while (iEnd < sLine.length() && Character.isDigit(sLine.charAt(iEnd)))
            iEnd++;
        if (iEnd == iStart)
            return iDefault;
        return Integer.parseInt(sLine.substring(iStart, iEnd));
    }

    /**
     * Dual stream with two H.264 encoders, or triple stream H.264 + JPEG + H.264: the second
     * H.264 stream is served as /ipcam/avccif.m4v.
     */
    private boolean hasH264SubStream() {
        return (videoCodec == IPCamPrmt.DUAL_STREAM && videoCodecCombo == IPCamPrmt.DUAL_H264)
                || (videoCodec == IPCamPrmt.TRIPLE_STREAM && videoCodecCombo == IPCamPrmt.TRIPLE_DUAL_H264_JPG);
    }

    /**
     * bCodecRead makes the codec query run once per task; after it, each pass of the loop performs
     * one parser step. Any exception closes the socket and, while running, waits 3 s before the
     * next pass reconnects.
     */
    private void runIPCam() {
        // The 256 KB video buffer is passed through growBuffer with each part's length before the
        // body is read.
        byte[] sByteBuff = new byte[256*1024];
        byte[] sCmdBuff = new byte[1024];
        m_out_bytes = new byte[1024];

        String sData = "";
        int nFrameLen = 0;
        int iLenC = -1;
        int audioSampleRate = 8000;
        int nStage = STAGE_MAIN_STREAM;
        boolean bCodecRead = false;
        boolean bVideo = false;
        boolean bAudio = false;
        // bDecoderReady is reset on every reconnect, so each new connection waits for a new SPS
        // frame. bShowHW is never reset, so 4 is posted only once per task.
        boolean bDecoderReady = false;
        boolean bShowHW = true;
        boolean bFirstDecode = true;

        while (m_running) {
            try {
                if (!bCodecRead) {
                    getVideoCodec();
                    bCodecRead = true;
                    // Hardware decoding always takes the main stream; software decoding takes the
                    // sub stream only when the reported setup has a second H.264 encoder.
                    if (!HWDecoder && hasH264SubStream())
                        nStage = STAGE_SUB_STREAM;
                    else
                        nStage = STAGE_MAIN_STREAM;
                    // continue rechecks m_running, which a 401 during the codec query has cleared.
                    continue;
                }

                // Connect to server
                if (clientSocket == null) {
                    // Parser state, boundary text and decoder readiness restart with every
                    // connection.
                    state = FIND_IPCAM_BOUNDARY_STR;
                    sData = "";
                    bDecoderReady = false;
                    clientSocket = new Socket();
                    // 5 s connect timeout; a failure throws into the catch below, which waits 3 s
                    // before trying again.
                    clientSocket.connect(new InetSocketAddress(mIP, mPort), 5000);
                    Log.i(TAG, "IPCam:" + mIP + "  " + mPort + " stage:" + nStage);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    os.write(GetVideoThread_P2P.InitRequest_IPCamTI(mCH, mIP, getAuthorization(), nStage));
                }

                switch (state){
                    case FIND_IPCAM_BOUNDARY_STR: {
                        iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        // Lines without boundary= are skipped, such as the status line and other
                        // headers; a zero-length line just loops.
                        if (iLenC > 0) {
                            String sLine = new String(sCmdBuff, 0, iLenC);
                            // For "...;boundary=abc", sData is "abc"; 9 is the length of
                            // "boundary=". The text is used untrimmed.
                            int idx = sLine.indexOf("boundary=");
                            if (sLine.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
                                state = RECONNECT;
                                m_running = false;
                            } else if (idx >= 0) {
                                sData = sLine.substring(idx + 9);
                                if (sData.length() > 0)
                                    state = FIND_IPCAM_BOUNDARY;
                                else
                                    state = RECONNECT;
                            }
                        } else if (iLenC < 0) {
                            // no stream behind the sub-stream address: use the main stream
                            if (nStage == STAGE_SUB_STREAM)
                                nStage = STAGE_MAIN_STREAM;
                            state = RECONNECT;
                        }
                    }
                    break;

                    case FIND_IPCAM_BOUNDARY: {
                        iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String lineStr = new String(sCmdBuff, 0, iLenC);
                            // Lines are skipped until one contains the boundary text, so bytes
                            // between parts are ignored.
                            if (lineStr.indexOf(sData) >= 0)
                                state = FIND_IPCAM_FRAME_SIZE;
                        } else if (iLenC < 0) {
                            state = RECONNECT;
                        }
                    }
                    break;

                    case FIND_IPCAM_FRAME_SIZE: {
                        // Length and type flags are reset per part; audioSampleRate carries over
                        // between parts.
                        nFrameLen = 0;
                        bVideo = false;
                        bAudio = false;
                        while ((iLenC = GetVideoThread_DK_IP.SocketRecvLine(is, sCmdBuff, sCmdBuff.length)) > 0) {
                            String lineStr = new String(sCmdBuff, 0, iLenC);
                            // A video part needs "Content-Type: " together with "image" or
                            // "video"; any other line containing "audio" marks the part as audio.
                            if ((lineStr.indexOf("Content-Type: ") >= 0) && ((lineStr.indexOf("image") >= 0) || (lineStr.indexOf("video") >= 0))) {
                                bVideo = true;
                            } else if (lineStr.indexOf("audio") >= 0) {
                                bAudio = true;
                            } else if (lineStr.indexOf("X-SampleRate: ") >= 0) {
                                // 14 is the length of "X-SampleRate: ". A rate change, e.g. 8000
                                // to 16000, stops the current track so that playAudioNVR builds a
                                // new one at the new rate.
                                int audioSampleRate01 = Integer.parseInt(lineStr.substring(lineStr.indexOf("X-SampleRate: ") + 14).trim());
                                if (audioSampleRate != audioSampleRate01) {
                                    stopAudio();
                                    audioSampleRate = audioSampleRate01;
                                }
                            }
                            // 16 is the length of "Content-Length: "; a non-numeric value throws,
                            // and the catch reconnects.
                            int idx = lineStr.indexOf("Content-Length: ");
                            if (idx >= 0)
                                nFrameLen = Integer.parseInt(lineStr.substring(idx + 16).trim());
                        }
                        // End of stream reconnects. A part without a positive length goes back to
                        // the boundary search, whose line scan then passes over its body.
                        if (iLenC < 0)
                            state = RECONNECT;
                        else if (nFrameLen <= 0)
                            state = FIND_IPCAM_BOUNDARY;
                        else if (bAudio)
                            state = FIND_IPCAM_AUDIO_FRAME;
                        else
                            state = FIND_IPCAM_FRAME;
                    }
                    break;

                    case FIND_IPCAM_FRAME: {
                        // Reads exactly nFrameLen bytes in as many reads as the socket needs; a -1
                        // read ends the loop and leads to a reconnect.
                        int nSize = nFrameLen;
                        int fOffset = 0;
                        while ((nSize > 0) && (iLenC >= 0)) {
                            sByteBuff = GetVideoThread_DK_IP.growBuffer(sByteBuff, fOffset, nFrameLen);
                            iLenC = is.read(sByteBuff, fOffset, Math.min(nSize, sByteBuff.length - fOffset));
                            nSize -= iLenC;
                            fOffset += iLenC;
                        }
                        if (iLenC < 0) {
                            state = RECONNECT;
                            break;
                        }

                        // Parts marked neither video nor audio are read completely here and then
                        // dropped.
                        if (bVideo && (fOffset > 0) && (fOffset == nFrameLen)) {
                            // nothing is shown before a frame that starts with an SPS
                            if (!bDecoderReady) {
                                int nw = 0;
                                int nh = 0;
                                // Only the first NAL unit of the frame is examined; type 7 is an
                                // SPS. Size is the macroblock count times 16, so width minus-one
                                // 79 and height minus-one 44 give 1280x720, and 1080-line video
                                // gives 1088.
                                ByteBuffer byteBuff = H264Utils.nextNALUnit(ByteBuffer.wrap(sByteBuff, 0, fOffset));
                                if (byteBuff != null && NALUnit.read(byteBuff).type.getValue() == 7) {
                                    SeqParameterSet sps = SeqParameterSet.read(byteBuff);
                                    nw = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                                    nh = ((sps.pic_height_in_map_units_minus1 + 1) << 4);
                                }
                                if ((nw > 0) && (nh > 0)) {
                                    Log.i(TAG, "W:" + nw + ", H:" + nh);
                                    HW_w = nw;
                                    HW_h = nh;
                                    // In hardware mode the screen gets 3, then after 100 ms the
                                    // codec is created at the SPS size and the thread sleeps 1500
                                    // ms. Socket data queues during that pause.
                                    if (HWDecoder) {
                                        Message msge = new Message();
                                        msge.what = SET_HW_PARAMS_Handler;
                                        handler.sendMessage(msge);
                                        Thread.sleep(100L);
                                        mDecoder.createDecoder(nw, nh);
                                        Thread.sleep(HWDecoderInitDelayTime);
                                        bFirstDecode = true;
                                    } else if (ctrlAV != null) {
                                        ctrlAV.setAvCodecContextWH(nw, nh);
                                    }
                                    bDecoderReady = true;
                                }
                            }

                            if (bDecoderReady) {
                                if (!HWDecoder) {
                                    if (ctrlAV != null)
                                        ctrlAV.UpdateFrame(sByteBuff, fOffset);
                                } else {
                                    // The first frame after codec creation is offered up to 10000
                                    // times until doDecode accepts it; later frames get a single
                                    // try each.
                                    if (bFirstDecode) {
                                        for (int i = 0; i < 10000; i++) {
                                            if (mDecoder.doDecode(sByteBuff, fOffset)) break;
                                        }
                                        bFirstDecode = false;
                                    } else {
                                        mDecoder.doDecode(sByteBuff, fOffset);
                                    }

                                    // 4 goes to the screen once for the life of the task, after
                                    // the first hardware frame is submitted.
                                    if (bShowHW) {
                                        Message msge = new Message();
                                        msge.what = SHOW_HW_Handler;
                                        handler.sendMessage(msge);
                                        bShowHW = false;
                                    }
                                }
                            }
                        }
                        state = FIND_IPCAM_BOUNDARY;
                    }
                    break;

                    case FIND_IPCAM_AUDIO_FRAME: {
                        int nSize = nFrameLen;
                        int fOffset = 0;
                        while ((nSize > 0) && (iLenC >= 0)) {
                            m_out_bytes = GetVideoThread_DK_IP.growBuffer(m_out_bytes, fOffset, nFrameLen);
                            iLenC = is.read(m_out_bytes, fOffset, Math.min(nSize, m_out_bytes.length - fOffset));
                            nSize -= iLenC;
                            fOffset += iLenC;
                        }
                        if (iLenC < 0){
                            state = RECONNECT;
                            break;
                        }
                        // Audio plays only while the screen's switch is on; when it is off, the
                        // body is read and dropped and an already open AudioTrack is left open.
                        if ((fOffset > 0) && (fOffset == nFrameLen) && getIsPlayAudio()) {
                            playAudioNVR(audioSampleRate);
                            processAudioBufferNVR(m_out_bytes, nFrameLen);
                        }
                        state = FIND_IPCAM_BOUNDARY;
                    }
                    break;

                    // Reached by RECONNECT.
                    default:
                        CloseConnection();
                        Thread.sleep(3000);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CloseConnection();
                try {
                    if (m_running)
                        Thread.sleep(3000);
                } catch (Exception localException) {
                }
            }
        }

        // Final cleanup of audio and the connection; run() releases the decoders afterwards.
        stopAudio();
        G711Decoder = null;
        CloseConnectionAll();
    }

    /**
     * Audio follows the screen: the control screen's audio button, or the home row's.
     */
    private boolean getIsPlayAudio() {
        // m_MainActivity is set only by the control-screen constructor, so its presence means a
        // DeviceControlActivity; home play reads the list view's switch, and with neither present
        // audio stays off.
        boolean isOpen = false;
        if (m_MainActivity != null)
            isOpen = ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio();
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    /**
     * Creates the u-law decoder and a mono 16-bit AudioTrack on first use. While a track exists
     * the rate argument is ignored, which is why a header rate change stops the track first. The
     * buffer is six times the platform minimum.
     */
    private void playAudioNVR(int _sr) {
        if (G711Decoder == null) {
            G711Decoder = new G711UCodec();
        }
        if (m_out_trk == null) {
            int sr = _sr;
            int m_out_trk_CHs = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int m_out_trk_enc = AudioFormat.ENCODING_PCM_16BIT;
            m_out_buf_size = AudioTrack.getMinBufferSize(sr, m_out_trk_CHs, m_out_trk_enc);
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, sr, m_out_trk_CHs, m_out_trk_enc, 6 * m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_trk.setStereoVolume(3f, 3f);
            m_out_trk.play();
        }
    }

    /**
     * Each u-law byte becomes one 16-bit sample, so size bytes give size samples. Errors,
     * including a missing track, are only logged.
     */
    private void processAudioBufferNVR(byte[] byteFrame,int size) {
        try {
            if(this.G711Decoder != null) {
                short sbuf[] = new short[size];
                this.G711Decoder.decode(sbuf, byteFrame, size, 0);
                m_out_trk.write(sbuf, 0, size);
            }
        }catch (Exception ex) {
            Log.i("TAG", "Audio err" + ex.getMessage());
        }
    }

    /**
     * Does nothing without a track; nulling the field lets playAudioNVR build a new one.
     */
    private void stopAudio(){
        try {
            if (m_out_trk != null) {
                m_out_trk.flush();
                m_out_trk.stop();
                m_out_trk.release();
                m_out_trk = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Release errors are logged and swallowed so the rest of run()'s cleanup still executes.
     */
    private void setMediaCodecRelease(){
        try {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        }catch (Exception e){
            Log.d("TAG" , "err setMediaCodecRelease");
        }
    }

    /**
     * Closes the socket, which also closes its streams, and nulls all three fields; the null
     * socket makes runIPCam reconnect on its next pass.
     */
    void CloseConnection() {
        try {
            if (clientSocket != null) {
                if (!clientSocket.isClosed())
                    clientSocket.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        is = null;
        os = null;
        clientSocket = null;
    }

    /**
     * Closes the streams, then the socket, ignoring each error; SetRunning(false) uses it to break
     * a blocked read, and runIPCam uses it at the end of the loop.
     */
    private void CloseConnectionAll() {
        try {
            if(is!=null)
                is.close();
        }catch(Exception ex){}
        is = null;

        try {
            if (os != null) {
                os.close();
            }
        }catch(Exception ex){}
        os = null;

        try {
            if (clientSocket != null)
                clientSocket.close();
        }catch(Exception ex){}
        clientSocket = null;
    }
}
