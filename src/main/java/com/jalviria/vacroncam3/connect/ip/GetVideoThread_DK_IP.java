/*
 * Streams live video and audio from a recorder or camera over a plain socket: it sends an HTTP GET
 * with Basic authentication, then parses the multipart reply with a small state machine. run()
 * picks one of two loops. runDK reads video parts, sets up either the FFmpeg software decoder
 * (initAV, setupScaler, UpdateFrame, MyBitmap) or the MediaDecoder hardware decoder, and pushes
 * each picture to the home list or to a control or playback activity. runDKAudio reads audio parts
 * and plays them through G711UCodec and an AudioTrack. Both loops share the socket fields, state
 * and m_running, which SetRunning clears from another thread; UpdatFrame_DK_P2P and
 * UpdatFrame_IPCAM_P2P decode frames handed in by other code.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.json.JSONObject;

/**
 * Extends TimerTask so it can be scheduled, but run() does not return per tick: it loops until
 * m_running is cleared. One instance serves the single channel held in mCH.
 */
public class GetVideoThread_DK_IP extends TimerTask{

    /**
     * Message.what codes sent to handler. runDK sends SET_HW_PARAMS_Handler,
     * STOP_IP_SUBSIDY_Handler and SHOW_HW_Handler; the P2P decode paths send the literal 2 instead
     * of a named code.
     */
    public static final int RUN_RELAY_Handler = 200;
    public static final int SET_BITMAP_Handler = 202;
    public static final int CHANGE_SUB_Handler = 203;
    public static final int GET_GPS_Handler = 204;
    public static final int SET_HW_PARAMS_Handler = 3;
    public static final int SHOW_HW_Handler = 4;
    public static final int STOP_IP_SUBSIDY_Handler = 212;

    private static final int ProtocolVersion = 1;
    private static final int TRANS_VIDEO_FRAME = 1;
    private static final int CMD_START_REALSTREAM_REQ = 1;
    private static final int CMD_STOP_REALSTREAM_REQ = 2;
    private static final int VMS_PREVIEW = 3;

    public static boolean settingNVRTI;

    private static int TransactionNo = 0;
    ArrayList<HashMap<String,String>> lAddressList = new ArrayList<HashMap<String,String>>();
    static final int TXVideo_H265_FULLIVOP = 16;
    static final int TXVideo_H265_PVOP = 18;

    /**
     * Parser state codes stored in state. The loops below switch only on the FIND_NVR_* values;
     * RECONNECT has no case, so it lands in default, which closes the socket so the next pass
     * reconnects.
     */
    final int FIND_00dcH264 = 1;
    final int FIND_00dcH264_01dcH264 = 2;
    final int FIND_I_FRAME_LEN = 3;
    final int FIND_P_FRAME_LEN = 4;
    final int FIND_AUDIO_FRAME_LEN = 5;
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;

    //XM
    int streamType = 2;
    final int FIND_HEADER = 201;
    final int FIND_DATA = 202;
    //IP CAM
    final int FIND_IPCAM_BOUNDARY_STR = 301;
    final int FIND_IPCAM_BOUNDARY = 302;
    final int FIND_IPCAM_FRAME_SIZE = 303;
    final int FIND_IPCAM_FRAME = 304;
    //NVR
    final int FIND_NVR_BOUNDARY_STR = 401;
    final int FIND_NVR_BOUNDARY = 402;
    final int FIND_NVR_FRAME_SIZE = 403;
    final int FIND_NVR_FRAME = 404;
    final int FIND_AUDIO_NVR_FRAME = 405;
    //Cloud
    final int FIND_CLOUD_BOUNDARY_STR = 501;
    final int FIND_CLOUD_BOUNDARY = 502;
    final int FIND_CLOUD_FRAME_SIZE =503;
    final int FIND_CLOUD_FRAME = 504;
    //PC200
    final int FIND_PC200_BOUNDARY_STR = 601;
    final int FIND_PC200_BOUNDARY = 602;
    final int FIND_PC200_FRAME_SIZE =603;
    final int FIND_PC200_FRAME = 604;

    boolean isMultiWindows = true;
    String DeviceID = "";
    String VehicleID = "";
    String Remote = "";

    List<Map<String, String>> vDvrList = null;
    List<Map<String, String[]>> vWinNVRList = null;
    Map<String, String[]> vGpsMAp = null;
    Map<String, String[]> vGetGPS = null;
    List<String> cloudList = null;
    boolean bGetDeviceList = false;
    boolean bGetDeviceListEnd = false;

    String isNowFWForWinNVR = "N";
    boolean bSetWH = false;
    boolean mFlag = false;
    private boolean bisPlayAudio = false;

    /**
     * Written by SetRunning from another thread and read by the run loops and UpdateFrame, hence
     * volatile; the loops also clear it on an HTTP 401 reply.
     */
    private volatile boolean m_running = false;
    /**
     * Overwritten with FIND_NVR_BOUNDARY_STR each time a new socket is opened, so the starting
     * value 2 is never parsed against.
     */
    int state = 2;

    private String m_vehicleId = "";
    boolean isPBCall = false;

    //connect
    Socket clientSocket = null;
    /**
     * Streams of clientSocket. CloseConnection drops only is, while CloseConnectionAll closes and
     * drops both.
     */
    InputStream is = null;
    OutputStream os = null;
    Socket clientSocketXMStreaming = null;
    InputStream isXMStreaming = null;
    OutputStream osXMStreaming = null;

    Bitmap m_Bitmap = null;

    protected int recBufSize;
    protected boolean m_keep_running;
    /**
     * Output track shared by playAudio, playAudioNVR and stopAudio; each creator does nothing
     * while it is non-null, so stopAudio must run first to change the sample rate.
     */
    protected AudioTrack m_out_trk;
    protected int m_out_buf_size;
    /**
     * Buffer for audio part bodies; growBuffer enlarges it per part and it is never shrunk, so
     * only the first nFrameLen bytes of a part are meaningful.
     */
    protected byte[] m_out_bytes;
    protected AudioRecord m_out_red;
    private boolean bNVR = false;
    private FFmpegFrameRecorder recorder;

    boolean initAV = false;
    //FFmpeg
    private org.bytedeco.javacpp.avformat.AVFormatContext avFormatContext = null;

    /**
     * Target size of the RGB scaler. setAvCodecContextWH sets both to the decoded size, so the
     * scaler converts colour without resizing.
     */
    int outputWidth =320;
    int outputHeight = 240;
    int mViewIdx;
    int mLCH;
    int mCH = 0;

    private boolean isRecording = false;
    /**
     * True selects MediaDecoder output on mSurfaceView instead of FFmpeg plus Bitmap; the second
     * constructor sets it only for live, multi-window, single-view streams.
     */
    public boolean HWDecoder = false;
    private MediaDecoder mDecoder = null;
    private FileOutputStream fos = null;
    private SurfaceView mSurfaceView = null;
    private String h264FileName = "";
    /**
     * Raw recording begins at the first frame that holds an IDR slice; this stays true after that
     * until stopRecordingToFile resets it.
     */
    boolean haveIFrame = false;
    /**
     * Last known picture size, set by setAvCodecContextWH and by hardware decoder setup, and
     * returned by getSingleHighResolution.
     */
    int HW_w = 0;
    int HW_h = 0;

    Handler handler = null;
    /**
     * Milliseconds the decoding thread sleeps after creating a hardware decoder, before the first
     * frame is fed to it.
     */
    int HWDecoderInitDelayTime = 1500;

    String mIP;
    int mPort ;
    String mUserName;
    String mPasswd;
    int windotype1;
    int windotype2;

    //G711
    G711UCodec G711Decoder = null;

    //Focus View
    boolean bIsFocusView = false;
    boolean bIsNVRAudioOpen = false;

    DeviceManagement deviceManagement;
    /**
     * FFmpeg decoder state. initAV creates c, codec, picture and the PointerPointers, setupScaler
     * fills avPicture and img_convert_ctx, and FreeAV releases them.
     */
    org.bytedeco.javacpp.avcodec.AVCodecContext c = null;
    org.bytedeco.javacpp.avutil.AVFrame picture = null;
    org.bytedeco.javacpp.PointerPointer pic = null;
    org.bytedeco.javacpp.PointerPointer apic = null;
    org.bytedeco.javacpp.PointerPointer point2 = null;
    org.bytedeco.javacpp.avcodec.AVCodec codec = null;
    org.bytedeco.javacpp.avcodec.AVPicture avPicture = null;
    org.bytedeco.javacpp.swscale.SwsContext img_convert_ctx = null;

    boolean isDK_P2P = false;
    DeviceListView deviceListView;
    /**
     * Per-channel decoder lists for the P2P path. initCtrlList and initCtrlList_Relay replace the
     * whole map with at most one entry.
     */
    public HashMap<Integer,AV_CtrlList> ctrlList = null;
    /**
     * Maps a window position (mViewIdx) to the key used in ctrlList by initCtrlList_Relay.
     */
    int[] mViewIdxAry;

    int offsetCH = 0;
    /**
     * Cleared only by the 16-window case of initCtrlList_Relay.
     */
    boolean isDecoderP = true;

    /**
     * 0 makes InitRequest_NVRTI ask for /video<ch>.m4v and 1 for /videocif<ch>.m4v; runDKAudio
     * passes it through, while runDK picks the stream from HWDecoder instead.
     */
    int streamQuilaty = 1;
    //Playback
    boolean isLiveVideo = true;
    String playBack_StartTime = "";
    String playBack_EndTime = "";

    boolean isDK_Relay = false;
    boolean isDownload = false;

    boolean isPushVideo = false;

    private boolean isChangeCH = false;

    boolean isHomePlay = false;
    Activity m_MainActivity = null;
    Activity activity = null;

    String TAG = "TAG";
    String recID = "";
    Handler handPB;
    Handler handDownload;

    nativefaadAudio aacd = null;
    String deviceName;

    boolean isFileType = false;
    volatile boolean isPause = false;
    int fsize = 0;

    HashMap<String, Object> playBackDataList = new HashMap<String, Object>();

    boolean isAudioThread = false;
    private int frames = 0;

    /**
     * Constructor for the home device list. isHomePlay routes decoded pictures to deviceListView,
     * hardware decoding stays off, and host and port come from the arguments rather than from
     * deviceManagement.
     */
    public GetVideoThread_DK_IP(Activity activity, DeviceListView deviceListView, int mViewIdx, DeviceManagement deviceManagement ,Handler handler
                            ,String mIP ,String mPort, int mCH,boolean isAudioThread) {
        this.activity = activity;
        this.streamQuilaty = 1;
        this.windotype1 = 0;
        this.windotype2 = 0;
        this.bisPlayAudio = false;
        this.bIsNVRAudioOpen = false;
        this.isHomePlay = true;
        this.deviceListView = deviceListView;
        this.isLiveVideo = true;
        this.deviceManagement = deviceManagement;
        this.isDK_Relay = false;
        this.m_running = true;
        this.mViewIdx = mViewIdx;
        this.handler = handler;
        this.isDK_P2P = false;
        // getPlayCH is one-based and mLCH zero-based; a non-numeric value throws
        // NumberFormatException out of the constructor.
        this.mLCH = Integer.valueOf(this.deviceManagement.getPlayCH()) - 1 ;
        this.TAG = "TAG03";
        this.DeviceID = deviceManagement.getDeviceid();

        this.mCH = mCH;
        this.mIP = mIP;
        this.mPort = Integer.valueOf(mPort);
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();

        this.isAudioThread = isAudioThread;
        Log.i(TAG, "GetVideoThread_DK_IP mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);

    }

    /**
     * Constructor for the control and playback screens. activity must be a DeviceControlActivity
     * when hardware decoding is chosen for live video, and a PlayBackVideoActivity when isDownload
     * is true, because both are cast below.
     */
    public GetVideoThread_DK_IP(Activity activity, int[] mViewIdxAry, int mLCH, DeviceManagement deviceManagement ,Handler handler, int windotype1, int windotype2, boolean isLiveVideo
            , String playBack_StartTime, String playBack_EndTime, int mViewIdx, boolean isDownload, boolean bisPlayAudio, String recID, boolean isFileType , int fsize
            ,HashMap<String, Object> playBackdata ,boolean isAudioThread , boolean isMultiWindows) {

        this.windotype1 = windotype1;
        this.windotype2 = windotype2;
        // Only a multi-window layout showing one window (windotype2 == 1) asks for the main
        // stream; hardware decoding is then on for live video only. The parameter shadows the
        // isMultiWindows field, which is left unchanged.
        if(isMultiWindows&&windotype2==1) {
            this.streamQuilaty = 0;
            this.HWDecoder = isLiveVideo;
        }else {
            this.streamQuilaty = 1;
            this.HWDecoder = false;
        }
        this.bisPlayAudio = false;
        this.bIsNVRAudioOpen = false;
        this.isHomePlay = false;
        this.isLiveVideo = isLiveVideo;
        this.deviceManagement = deviceManagement;
        this.isDownload = isDownload;
        this.fsize = fsize;
        this.m_MainActivity = activity;
        this.m_running = true;
        this.mViewIdxAry = mViewIdxAry;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.isFileType = isFileType;
        this.TAG ="TAG01";
        this.recID = recID;

        // The decoder draws straight onto the current view's surface; width and height are 0 until
        // runDK reads them from the stream.
        if (this.HWDecoder && this.isLiveVideo) {
            this.mSurfaceView = ((DeviceControlActivity)activity).getCurrVideoView().getSurfaceView();
            this.mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
        }
        if (!this.isLiveVideo) {
            this.playBack_StartTime = playBack_StartTime;
            this.playBack_EndTime = playBack_EndTime;
        }

        this.handler = handler;
        if (this.isDownload) {
            this.handDownload = ((PlayBackVideoActivity)activity).getHandDownload();
            this.deviceName = this.deviceManagement.getName();
        }

        this.playBackDataList = playBackdata;
        //connect
        this.DeviceID = deviceManagement.getDeviceid();
        // The requested channel is the local channel index, and host, port and credentials all
        // come from deviceManagement.
        this.mCH = this.mLCH;
        this.mIP = deviceManagement.getIp();
        this.mPort = Integer.valueOf(deviceManagement.getPort());
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();

        this.isAudioThread = isAudioThread;
        Log.i(TAG, "GetVideoThread_DK_IP 002 mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);
    }

    public boolean getIsPause() {
        return this.isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }

    public void setAudio(boolean isAudio){
        this.bisPlayAudio = isAudio;
    }

    public boolean getAudio(){
        return this.bisPlayAudio;
    }

    /**
     * Pushes the new list view into every decoder entry already in ctrlList, so frames decoded
     * afterwards reach the new view.
     */
    public void setDeviceListView(DeviceListView deviceListView) {
        this.deviceListView = deviceListView;
        if(ctrlList!=null&&ctrlList.size()>0) {
            for (Integer key: ctrlList.keySet()) {
                ctrlList.get(key).setDeviceListView(this.deviceListView);
            }
        }

    }

    /**
     * Replaces ctrlList with a new map. The entry is added only when its decoder initialises; on
     * failure the map stays empty and the P2P frame path skips the channel.
     */
    private void initCtrlList(int ch) {
        ctrlList = new HashMap<Integer, AV_CtrlList>();
        AV_CtrlList _ACtrlLlist = new AV_CtrlList(deviceListView, this.isHomePlay, this.isDK_Relay, this.deviceManagement);
        if (_ACtrlLlist.initAV(false)) {
            _ACtrlLlist.setmViewIdx(-1);
            _ACtrlLlist.setM_running(true);
            _ACtrlLlist.setChannel(ch);
            int idx;
            // P2P channels are one-based, so they are stored one lower; other channels are stored
            // unchanged.
            if (isDK_P2P)
                idx = ch - 1;
            else
                idx = ch;
            ctrlList.put(idx, _ACtrlLlist);
        }
    }

    /**
     * Builds the single decoder entry for a relayed stream, keyed by mViewIdxAry[mViewIdx]. The
     * view index given to the entry follows the same layout mapping that UpdateFrame uses for
     * software frames.
     */
    private void initCtrlList_Relay(int ch){
        ctrlList = new HashMap<Integer, AV_CtrlList>();
        AV_CtrlList _ACtrlLlist = new AV_CtrlList(this.m_MainActivity, this.isDK_Relay, this.deviceManagement, this.isLiveVideo);
        if (_ACtrlLlist.initAV(false)) {
            // Examples: with 4 windows, mViewIdx 0..3 give 1, 2, 5, 6; with 9 windows, 0..2 give
            // 1..3, 3..5 give 5..7 and 6..8 give 9..11.
            switch (ch) {
                case 4: {
                    if (mViewIdx == 2 || mViewIdx == 3)
                        _ACtrlLlist.setmViewIdx(mViewIdx + 3);
                    else
                        _ACtrlLlist.setmViewIdx(mViewIdx + 1);
                    _ACtrlLlist.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], _ACtrlLlist);
                }
                break;
                case 9: {
                    if (mViewIdx == 3 ||mViewIdx == 4 || mViewIdx == 5)
                        _ACtrlLlist.setmViewIdx(mViewIdx + 2);
                    else if (mViewIdx == 6||mViewIdx == 7 ||mViewIdx == 8)
                        _ACtrlLlist.setmViewIdx(mViewIdx + 3);
                    else
                        _ACtrlLlist.setmViewIdx(mViewIdx + 1);
                    _ACtrlLlist.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], _ACtrlLlist);
                }
                break;
                case 16: {
                    // 16 windows map each position to mViewIdx + 1 and also clear isDecoderP.
                    _ACtrlLlist.setmViewIdx(mViewIdx + 1);
                    _ACtrlLlist.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], _ACtrlLlist);
                    isDecoderP = false;
                }
                break;
                // Any other layout gives the entry view index -1.
                default: {
                    _ACtrlLlist.setmViewIdx(-1);
                    _ACtrlLlist.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], _ACtrlLlist);
                }
                break;
            }
        }
    }


    public boolean isSingleHighResolution(){
        return this.HWDecoder;
    }

    /**
     * Returns {HW_w, HW_h}, which is {0, 0} until a size has been set.
     */
    public int[] getSingleHighResolution(){
        int[] temp = new int[2];
        temp[0] = this.HW_w;
        temp[1] = this.HW_h;
        return temp;
    }

    /**
     * Returns null when no hardware decoder exists, otherwise the decoder's captured picture.
     */
    public byte[] getMediaCodecImageData(){
        byte[] data = null;

        if (mDecoder!=null) {
            data = mDecoder.captureImage();
        }

        return data;
    }

    /**
     * Nulls mDecoder after release, so calling this again (run() and both loops call it) does
     * nothing.
     */
    public void setMediaCodecRelease(){
        try {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
        }catch (Exception e){
            Log.d("TAG" , "err setMediaCodecRelease");
        }
    }

    public void setIsFocusView(boolean isFocusView) {
        this.bIsFocusView = isFocusView;
    }

    /**
     * Prepares the FFmpeg decoder: registers codecs, opens a decoder for H.264 or, with isH265,
     * HEVC, then allocates the frame and picture holders. It returns false at the first failing
     * step and leaves whatever it already allocated for FreeAV to release.
     */
    private boolean initAV(boolean isH265) {

        avcodec.avcodec_register_all();
        if (isH265)
            this.codec = avcodec.avcodec_find_decoder(174); // HEVC
        else
            this.codec = avcodec.avcodec_find_decoder(28); // H.264

        if (this.codec == null)
            return false;

        this.c =  avcodec.avcodec_alloc_context3(this.codec);

        if(this.c == null)
            return false;

        // CODEC_CAP_TRUNCATED -> CODEC_FLAG_TRUNCATED
        if((this.codec.capabilities() & 8) != 0)
            this.c.flags(this.c.flags() | 0x10000);

        // A failed open returns false with c still allocated.
        if(avcodec.avcodec_open2(this.c,this.codec,this.point2) < 0)
            return false;

        // Width and height are set after opening as starting values; setupScaler reads them, and
        // UpdateFrame replaces them once a real frame is decoded.
        this.c.pix_fmt(0); // AV_PIX_FMT_YUV420P
        this.c.width(352);
        this.c.height(288);

        this.picture = avutil.av_frame_alloc();
        // avPicture is only an empty holder here; setupScaler allocates its pixel buffer.
        avPicture = new avcodec.AVPicture();
        if (this.picture == null)
            return false;

        // sws_scale takes the data arrays through these pointer wrappers, so they must be rebuilt
        // whenever picture or avPicture are replaced.
        this.pic = new PointerPointer<>(this.picture);
        this.apic = new PointerPointer<>(this.avPicture);

        return true;
    }

    /**
     * Clearing the flag also closes the socket and its streams, which makes a read blocked in a
     * run loop fail so that the loop can see m_running is false and exit.
     */
    public void SetRunning(boolean bRun)
    {
        m_running = bRun;
        Log.i("TAG", "SetRunning ABC001:" + bRun);
        if(!bRun) {
            CloseConnectionAll();
        }
    }
    public boolean getRunning()
    {
        return m_running;
    }

    /**
     * Writes the int least significant byte first, e.g. 0x12345678 becomes {0x78, 0x56, 0x34,
     * 0x12}.
     */
    private static byte[] toByteArray2(int iSource) {
        byte[] bLocalArr = new byte[4];

        for( int i = bLocalArr.length -1 ; i >=0 ; i--)
        {
            Integer iTemp = iSource>>>24;
            bLocalArr[i] = iTemp.byteValue();
            iSource<<=8;
        }

        return bLocalArr;
    }

    /**
     * Reverse of toByteArray2: reads bytes 0..3 least significant first, so {0x78, 0x56, 0x34,
     * 0x12} gives 0x12345678. The array needs at least four bytes.
     */
    public static int toInt2(byte[] bRefArr)
    {
        int iOutcome = 0;
        byte bLoop;

        for(int i=3;i>=0;i--)
        {
            bLoop = bRefArr[i];
            iOutcome = iOutcome << 8 | bLoop & 0xFF;
        }

        return iOutcome;
    }

    /**
     * Two hex digits per byte in string order; an odd final digit is ignored. For example "0AFF"
     * gives {10, -1}, since 0xFF goes above 127 and becomes -1.
     */
    public static byte[] hexToBytes(String hex){
        char[] hexChars = hex.toCharArray();
        int nLen = hexChars.length / 2;
        byte[] bytes = new byte[nLen];
        int nHigh = 0;
        int nLow = 0;
        int nVal = 0;
        for (int i = 0; i < nLen; i++) {
            nHigh = Character.digit(hexChars[i*2], 16);
            nLow = Character.digit(hexChars[i*2+1], 16);
            nVal = (nHigh << 4) | nLow;
            if (nVal > 127)
                nVal = nVal - 256;

            bytes[i] = (byte)nVal;
        }
        return bytes;
    }

    /**
     * Same decoding as hexToBytes but fills the array from the end, so "0AFF" gives {-1, 10}.
     */
    public static byte[] hexToBytes2(String hex){

        char[] hexChars = hex.toCharArray();
        int nLen = hexChars.length / 2;
        byte[] bytes = new byte[nLen];
        int nHigh = 0;
        int nLow = 0;
        int nVal = 0;
        for (int i = 0; i < nLen; i++) {
            nHigh = Character.digit(hexChars[i*2], 16);
            nLow = Character.digit(hexChars[i*2+1], 16);

            nVal = (nHigh << 4) | nLow;
            if (nVal > 127)
                nVal = nVal - 256;

            bytes[nLen-1-i] = (byte)nVal;
        }
        return bytes;
    }

    /**
     * Writes two lowercase hex digits per byte, so {10, -1} gives "0aff"; a null array throws
     * inside the try and returns "".
     */
    public static String getHexString(byte[] nSrc) {
        try {
            char[] hexChars = new char[nSrc.length * 2];
            int nVal = 0;
            int nCount = 0;
            for(byte byByte : nSrc) {
                nVal = (int)byByte & 0xFF;
                hexChars[nCount++] = Character.forDigit(nVal >>> 4, 16);
                hexChars[nCount++] = Character.forDigit(nVal & 0x0F, 16);
            }
            return new String(hexChars);

        }catch(Exception ex) {
            ex.getMessage();
            return "";
        }
    }

    /**
     * Decodes pairs of hex digits in order. An odd length throws StringIndexOutOfBoundsException
     * on the missing second digit, which is not caught here.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns null instead of throwing when msg is not a JSON object.
     */
    JSONObject getJosnFormat(String msg) {
        try {
            return new JSONObject(msg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks the char up in an uppercase-only digit string, so lowercase letters and other chars
     * give -1.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Concatenates the arrays in list order into one new array; an empty list gives a zero-length
     * array.
     */
    public static byte[] sysCopy(List<byte[]> srcArrays) {
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Builds the streaming request: a GET for /video<ch>.m4v (quality 0) or /videocif<ch>.m4v
     * (quality 1) with Basic authorization and Connection: close. It is copied into a zero-filled
     * 500-byte buffer, and the whole buffer, padding included, is what the callers send.
     */
    public static byte[] InitRequest_NVRTI(int mCH, String ip, String usernameAndPassenc , int quality){

        String sData = "";

        // Any other quality leaves sData empty, so the buffer sent is all zeros.
        if (quality == 1)
            sData = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s", "GET /videocif", mCH, ".m4v?t=1341462333 HTTP/1.1\r\n", "Authorization: Basic ", usernameAndPassenc, "\r\n", "User-Agent: VacronViewer for Android\r\n", "Accept: */*\r\n", "Range: bytes=0-\r\n", "Host: ", ip, "\r\n", "Connection: close\r\n", "\r\n");
        else if (quality == 0)
            sData = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s", "GET /video", mCH, ".m4v?t=1341462333 HTTP/1.1\r\n", "Authorization: Basic ", usernameAndPassenc, "\r\n", "User-Agent: VacronViewer for Android\r\n", "Accept: */*\r\n", "Range: bytes=0-\r\n", "Host: ", ip, "\r\n", "Connection: close\r\n", "\r\n");

        // A request longer than 500 bytes, for example from a long password, makes the arraycopy
        // below throw.
        byte[] byLoginBuf = new byte[500];
        for(int i = 0; i<byLoginBuf.length; i++){byLoginBuf[i]=0;}

        byte[] ttt = sData.getBytes();
        System.arraycopy(ttt, 0, byLoginBuf, 0, ttt.length);
        return byLoginBuf;
    }

    /**
     * Runs the audio loop or the video loop until m_running is false, then frees the hardware and
     * FFmpeg decoders. Both cleanup calls guard against null, so repeating them after the loop's
     * own cleanup is harmless.
     */
    @Override
    public void run() {

        try {
            if(this.isAudioThread)
                runDKAudio();
            else
                runDK();

        } catch (Exception ex) {
            Log.i(TAG, "run error");
        }

        setMediaCodecRelease();
        FreeAV();
    }

    /**
     * Creates the G.711 decoder and a mono 16-bit streaming AudioTrack at the given rate, but only
     * if none exists yet, so repeated calls per audio part cost nothing.
     */
    public void playAudioNVR(int _sr) {
        if (G711Decoder == null) {
            G711Decoder = new G711UCodec();
        }
        if (m_out_trk == null) {
            int sr = _sr;
            int m_out_trk_CHs = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int m_out_trk_enc = AudioFormat.ENCODING_PCM_16BIT;
            m_out_buf_size = AudioTrack.getMinBufferSize(sr, m_out_trk_CHs, m_out_trk_enc);
            Log.i("TAG", "m_out_buf_size:" + m_out_buf_size);
            // The track buffer is six times the platform minimum, to absorb gaps between network
            // audio parts.
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, sr, m_out_trk_CHs, m_out_trk_enc, 6 * m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_trk.setStereoVolume(3f, 3f);
            m_out_trk.play();
        }
    }

    /**
     * Decodes size input bytes into size 16-bit samples, one per byte, and queues them on the
     * track. A null track throws here, and the error is only logged.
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

    //NVR
    private void runDKAudio(){
        // Audio-only loop. It connects, reads the multipart reply line by line, reads each part
        // body into m_out_bytes and plays complete audio parts; video parts are read and dropped.
        // Failures close the socket, and the next pass reconnects.
        byte[] sByteBuff = new byte[256*1024];
        byte[] sCmdBuff = new byte[1024];
        m_out_bytes = new byte[1024];
        String sData = "";
        int nBuffSize = 256*1024;
        int iLenC = -1;
        int audioSampleRate = 8000;
        int nFrameLen = 0;
        boolean bFirstFail = false;
        boolean bQuickRetry = false;
        int size = 1024;
        boolean bAudioInit = false;

        // Each pass does at most one parser step, so m_running is checked between steps.
        while (m_running) {
            try {
                // Connect to server
                if (clientSocket == null) {
                    // A null socket means a first run or a closed connection, so the parser
                    // restarts at the response header with an empty boundary.
                    state = FIND_NVR_BOUNDARY_STR;
                    sData = "";
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(mIP, mPort), 5000);
                    Log.i("clientSocket", mIP + "  " + mPort);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String usernameAndPass = mUserName + ":" + mPasswd;
                    String usernameAndPassenc = new String(Base64.encode(usernameAndPass.getBytes(), Base64.NO_WRAP));
                    // Uses streamQuilaty to choose the stream, unlike runDK, which chooses by
                    // HWDecoder.
                    byte[] byLoginBuf = InitRequest_NVRTI(mCH, mIP, usernameAndPassenc, streamQuilaty);
                    os.write(byLoginBuf);
                    sData = "";
                }
                switch (state){
                    // Reads response header lines until one carries the multipart boundary; a
                    // zero-length line stays in this state.
                    case FIND_NVR_BOUNDARY_STR: {
                        iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String sLine = new String(sCmdBuff);
                            int idx = sLine.indexOf("boundary=");
                            // Wrong credentials stop the thread for good: m_running is cleared,
                            // and default closes the socket.
                            if (sLine.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
                                state = RECONNECT;
                                m_running = false;
                            } else if (idx >= 0) {
                                // The substring runs to the end of the 1024-char buffer, so it
                                // keeps the zero padding that SocketRecvLine leaves after the
                                // text.
                                sData = sLine.substring(idx + 9);
                                if (sData.length() > 0)
                                    state = FIND_NVR_BOUNDARY;
                                else
                                    state = RECONNECT;
                            }
                        } else if (iLenC < 0) {
                            // first failure: retry quickly once
                            if (!bFirstFail) {
                                // Only the first read failure in this thread gets the 100 ms quick
                                // retry; later failures wait 3 s in default.
                                bFirstFail = true;
                                bQuickRetry = true;
                            }
                            state = RECONNECT;
                        }
                    }
                    break;

                    // Skips lines until one contains the boundary text, which marks the start of a
                    // part.
                    case FIND_NVR_BOUNDARY: {
                        iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String lineStr = new String(sCmdBuff);
                            if (lineStr.indexOf(sData) >= 0)
                                state = FIND_NVR_FRAME_SIZE;
                        } else if (iLenC < 0) {
                            state = RECONNECT;
                        }
                    }
                    break;

                    // Reads part header lines up to the blank line that ends them, noting the
                    // media type and Content-Length.
                    case FIND_NVR_FRAME_SIZE: {
                        nFrameLen = 0;
                        boolean bAudio = false;
                        // SocketRecvLine returns 0 for an empty line, which ends the header block,
                        // and -1 when the stream fails.
                        while ((iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length)) > 0) {
                            String lineStr = new String(sCmdBuff);
                            // An audio part creates the track at the current rate the first time
                            // and marks audio as ready for playback.
                            if (lineStr.indexOf("audio") >= 0) {
                                playAudioNVR(audioSampleRate);
                                bAudio = true;
                                bAudioInit = true;
                            } else if ((lineStr.indexOf("X-SampleRate: ") >= 0)) {
                                // A rate change, e.g. from 8000 to 16000, stops the old track and
                                // opens a new one at 16000; later parts at 16000 change nothing.
                                int audioSampleRate01 = Integer.parseInt(lineStr.substring(lineStr.indexOf("X-SampleRate: ") + 14).trim());
                                if (audioSampleRate != audioSampleRate01) {
                                    stopAudio();
                                    playAudioNVR(audioSampleRate01);
                                    audioSampleRate=audioSampleRate01;
                                }
                            }
                            // trim() also removes the trailing zero padding, since NUL sorts below
                            // space, so Integer.parseInt sees only the digits.
                            int idx = lineStr.indexOf("Content-Length: ");
                            if (idx >= 0)
                                nFrameLen = Integer.parseInt(lineStr.substring(idx + 16).trim());
                        }
                        // A pending quick retry drops this part and reconnects; a part with no
                        // Content-Length goes back to boundary search.
                        if (bQuickRetry) {
                            bSetWH = false;
                            state = RECONNECT;
                        } else if (nFrameLen <= 0)
                            state = FIND_NVR_BOUNDARY;
                        else if (bAudio)
                            state = FIND_AUDIO_NVR_FRAME;
                        else
                            state = FIND_NVR_FRAME;
                    }
                    break;

                    // Video bodies are read in full only so that the parser stays aligned with the
                    // next boundary.
                    case FIND_NVR_FRAME: {
                        int nSize = nFrameLen;
                        int iCurrPos = 0;
                        while ((nSize > 0) && (iLenC >= 0)) {
                            // The buffer doubles when full, up to the part length: for a 3000-byte
                            // part in a 1024-byte buffer it grows to 2048 and then to 3000.
                            sByteBuff = growBuffer(sByteBuff, iCurrPos, nFrameLen);
                            nBuffSize = sByteBuff.length;
                            iLenC = is.read(sByteBuff, iCurrPos, Math.min(nSize, sByteBuff.length - iCurrPos));
                            nSize -= iLenC;
                            iCurrPos += iLenC;
                        }
                        if (iLenC < 0)
                            state = RECONNECT;
                        else
                            state = FIND_NVR_BOUNDARY;
                    }
                    break;

                    // Reads the audio body into m_out_bytes, growing it the same way as the video
                    // buffer.
                    case FIND_AUDIO_NVR_FRAME: {
                        int nSize = nFrameLen;
                        int fOffset = 0;
                        while ((nSize > 0) && (iLenC >= 0)) {
                            m_out_bytes = growBuffer(m_out_bytes, fOffset, nFrameLen);
                            size = m_out_bytes.length;
                            iLenC = is.read(m_out_bytes, fOffset, Math.min(nSize, m_out_bytes.length - fOffset));
                            nSize -= iLenC;
                            fOffset += iLenC;
                        }
                        if (iLenC < 0){
                            state = RECONNECT;
                            break;
                        }
                        // Plays only when the whole part arrived and the track was set up by an
                        // audio header.
                        if (bAudioInit && (fOffset > 0) && (fOffset == nFrameLen)) {
                            if (m_out_trk != null)
                                processAudioBufferNVR(m_out_bytes, nFrameLen);
                        }
                        state = FIND_NVR_BOUNDARY;
                    }
                    break;

                    // Covers RECONNECT: closes the socket, so the next pass opens a new one, and
                    // waits 100 ms for a quick retry or 3 s otherwise.
                    default:
                        CloseConnection();
                        if (bQuickRetry) {
                            try {
                                Thread.sleep(100);
                                bQuickRetry = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } catch (SocketTimeoutException e) {
                // Each exception type below gets the same handling: close the socket and wait 3 s;
                // the next pass reconnects because clientSocket is now null.
                CloseConnection();
                try {
                    Thread.sleep(3000);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } catch (ConnectException e) {
                CloseConnection();
                try {
                    Thread.sleep(3000);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(3000);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } catch (SocketException e) {
                CloseConnection();
                try {
                    Thread.sleep(3000);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(3000);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }
        // Reached once m_running is false: releases the decoder, stops the track, and drops the
        // G.711 decoder and the socket.
        setMediaCodecRelease();
        if (m_out_trk != null) stopAudio();
        if (G711Decoder != null) {
            G711Decoder = null;
        }
        CloseConnection();
        FreeAV();
    }

    /**
     * Video loop. It starts an H.264 software decoder, connects, parses the multipart reply, sets
     * up a decoder from the first header-bearing frame and then decodes each frame. Reconnects are
     * also used on purpose to change resolution handling.
     */
    private void runDK(){
        byte[] sByteBuff = new byte[256*1024];
        byte[] sCmdBuff = new byte[1024];
        // Frames whose first five bytes match one of these two patterns, a four-byte start code
        // plus a header byte, mark a decodable start.
        byte[] sVideoJpegHeader = new byte[] { 0, 0, 0, 1, 103 };
        byte[] sVideoJpegHeader1 = new byte[] { 0, 0, 0, 1, 64 };
        byte[] sVideoJepg = new byte[5];
        m_out_bytes = new byte[1024];
        int[] nResolution = {0, 0, 0};
        // Always begins with an H.264 software decoder; a Content-Type mentioning 265 replaces it
        // with HEVC before the decoder is ready.
        FreeAV();
        initAV(false);

        String sData = "";
        int nFrameLen = 0;
        int size = 1024;
        int iLenC = -1;
        boolean bDecoderReady = false;
        int nw = 0;
        int nh = 0;
        boolean bVideo = false;
        boolean bGotIFrame = false;
        boolean bFirstFail = false;
        boolean bQuickRetry = false;
        boolean bShowHW = true;
        boolean bFirstDecode = true;
        boolean bVGAChecked = false;
        boolean bAllowHighRes = false;
        boolean bH265 = false;
        int nBuffSize = 256*1024;

        // Each pass runs one parser step; the catch at the bottom closes the socket, and the next
        // pass reconnects immediately, without a wait.
        while (m_running) {
            try {
                // Connect to server
                if (clientSocket == null) {
                    // Every new connection must find a header-bearing frame again and redo decoder
                    // setup before anything is shown.
                    state = FIND_NVR_BOUNDARY_STR;
                    sData = "";
                    bDecoderReady = false;
                    bGotIFrame = false;
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(mIP, mPort), 5000);
                    Log.i("TAG03", "DK:" + mIP + "  " + mPort);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String usernameAndPass = mUserName + ":" + mPasswd;
                    String usernameAndPassenc = new String(Base64.encode(usernameAndPass.getBytes(), Base64.NO_WRAP));
                    byte[] byLoginBuf;
                    // Hardware decoding asks for the main stream and allows large resolutions at
                    // once; software decoding asks for the smaller stream.
                    if (HWDecoder) {
                        byLoginBuf = InitRequest_NVRTI(mCH, mIP, usernameAndPassenc, 0);
                        bAllowHighRes = true;
                    } else {
                        byLoginBuf = InitRequest_NVRTI(mCH, mIP, usernameAndPassenc, 1);
                    }
                    os.write(byLoginBuf);
                }

                switch (state){
                    // Closes the socket for RECONNECT. Only a quick retry sleeps, 100 ms;
                    // otherwise reconnection follows at once.
                    default:
                        CloseConnection();
                        if (bQuickRetry) {
                            try {
                                Thread.sleep(100);
                                bQuickRetry = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Same header handling as runDKAudio: a 401 reply stops the thread, and a
                    // boundary moves on to part parsing.
                    case FIND_NVR_BOUNDARY_STR: {
                        iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String sLine = new String(sCmdBuff);
                            int idx = sLine.indexOf("boundary=");
                            if (sLine.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
                                state = RECONNECT;
                                m_running = false;
                            } else if (idx >= 0) {
                                sData = sLine.substring(idx + 9);
                                if (sData.length() > 0)
                                    state = FIND_NVR_BOUNDARY;
                                else
                                    state = RECONNECT;
                            }
                        } else if (iLenC < 0) {
                            // first failure: retry quickly once
                            if (!bFirstFail) {
                                bFirstFail = true;
                                bQuickRetry = true;
                            }
                            state = RECONNECT;
                        }
                    }
                    break;

                    case FIND_NVR_BOUNDARY: {
                        iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length);
                        if (iLenC > 0) {
                            String lineStr = new String(sCmdBuff);
                            if (lineStr.indexOf(sData) >= 0)
                                state = FIND_NVR_FRAME_SIZE;
                        } else if (iLenC < 0) {
                            state = RECONNECT;
                        }
                    }
                    break;

                    // Reads one part's header lines, noting whether it is video or audio, its
                    // length and, for HEVC, the size from X-Resolution.
                    case FIND_NVR_FRAME_SIZE: {
                        String lineStr;
                        nFrameLen = 0;
                        bVideo = false;
                        boolean bAudio = false;
                        while ((iLenC = SocketRecvLine(is, sCmdBuff, sCmdBuff.length)) > 0) {
                            lineStr = new String(sCmdBuff);
                            if ((lineStr.indexOf("Content-Type: ") >= 0) && ((lineStr.indexOf("image") >= 0) || (lineStr.indexOf("video") >= 0))) {
                                // Switches to HEVC only before decoder setup, so the decoder is
                                // not rebuilt in the middle of a stream; bH265 then stays set for
                                // this thread.
                                if ((lineStr.indexOf("Content-Type: ") >= 0) && (lineStr.indexOf("265") >= 0) && !bDecoderReady) {
                                    FreeAV();
                                    initAV = initAV(true);
                                    if (!initAV)
                                        Log.d("TAG", "initAV err");

                                    Log.d("TAG", "h265");
                                    bH265 = true;
                                }
                                bVideo = true;
                            } else if ((lineStr.indexOf("audio") >= 0)) {
                                bAudio = true;
                            } else if ((lineStr.indexOf("Bitrate:") < 0) && (lineStr.indexOf("X-Resolution") >= 0)) {
                                // Headers carrying Bitrate are skipped. After the first successful
                                // parse AvCodecContextWH returns the default {352, 288, 0},
                                // because bSetWH is then set.
                                nResolution = AvCodecContextWH(lineStr);
                            }
                            int idx = lineStr.indexOf("Content-Length: ");
                            if (idx >= 0)
                                nFrameLen = Integer.parseInt(lineStr.substring(idx + 16).trim());
                        }

                        if (bQuickRetry) {
                            bSetWH = false;
                            state = RECONNECT;
                        } else if (nFrameLen <= 0)
                            state = FIND_NVR_BOUNDARY;
                        else if (bAudio)
                            state = FIND_AUDIO_NVR_FRAME;
                        else
                            state = FIND_NVR_FRAME;
                    }
                    break;

                    // Reads the whole body into sByteBuff, then checks for a start frame, sets up
                    // the decoder once, and decodes.
                    case FIND_NVR_FRAME: {
                        int nSize = nFrameLen;
                        int fOffset = 0;
                        while ((nSize > 0) && (iLenC >= 0)) {
                            sByteBuff = growBuffer(sByteBuff, fOffset, nFrameLen);
                            nBuffSize = sByteBuff.length;
                            iLenC = is.read(sByteBuff, fOffset, Math.min(nSize, sByteBuff.length - fOffset));
                            nSize -= iLenC;
                            fOffset += iLenC;
                        }

                        // Copied before the failure check; if the read failed, the result is not
                        // used.
                        for (int n = 0; n < 5; n++) sVideoJepg[n] = sByteBuff[n];

                        if (iLenC < 0) {
                            state = RECONNECT;
                            break;
                        }

                        // Frames shorter than Content-Length, or empty, are dropped without
                        // decoding.
                        if ((fOffset > 0) && (fOffset == nFrameLen)) {
                            if (Arrays.equals(sVideoJpegHeader, sVideoJepg) || Arrays.equals(sVideoJpegHeader1, sVideoJepg)) {
                                // On the first header-bearing frame with hardware decoding, the UI
                                // is told to prepare, then given 100 ms before decoding begins.
                                if (HWDecoder && !bGotIFrame) {
                                    Message msge = new Message();
                                    msge.what = SET_HW_PARAMS_Handler;
                                    handler.sendMessage(msge);
                                    Message msg11 = new Message();
                                    msg11.what = STOP_IP_SUBSIDY_Handler;
                                    handler.sendMessage(msg11);
                                    Thread.sleep(100L);
                                }
                                bGotIFrame = true;
                            }

                            // Decoder setup runs until bDecoderReady is set; it is cleared again
                            // by each reconnect and by the size checks below.
                            if (!bDecoderReady) {
                                // Positions a buffer at the first NAL unit so its type can be
                                // read.
                                ByteBuffer byteBuff = H264Utils.nextNALUnit(ByteBuffer.wrap(sByteBuff));
                                // HEVC size comes from the X-Resolution header, defaulting to 352
                                // by 288 when that header was not parsed.
                                if (bH265) {
                                    nw = nResolution[0];
                                    nh = nResolution[1];
                                } else if (byteBuff != null && NALUnit.read(byteBuff).type.getValue() == 7) {
                                    // Width and height are macroblock counts times 16, e.g. 119
                                    // and 67 give (119+1)*16 = 1920 by (67+1)*16 = 1088.
                                    SeqParameterSet sps = SeqParameterSet.read(byteBuff);
                                    nw = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                                    nh = ((sps.pic_height_in_map_units_minus1 + 1) << 4);
                                    if ((nw == 0) || (nh == 0)) {
                                        state = RECONNECT;
                                        break;
                                    }
                                }

                                // nw and nh keep their values across frames and reconnects, so a
                                // later frame without an SPS is set up with the last known size.
                                if ((nw > 0) && (nh > 0)) {
                                    Log.i("TAG", "W:" + nw + ", H:" + nh);
                                    // Only a software-decoded stream over 2000 wide and over 1100
                                    // high is refused the first time, e.g. 2560 by 1440; that sets
                                    // bAllowHighRes and reconnects, and the next attempt accepts
                                    // it.
                                    if (bAllowHighRes || nw <= 2000 || nh <= 1100 || HWDecoder) {
                                        if (HWDecoder) {
                                            HW_w = nw;
                                            HW_h = nh;
                                            if (bH265)
                                                mDecoder.createDecoderH265(nw, nh);
                                            else
                                                mDecoder.createDecoder(nw, nh);
                                            Thread.sleep(HWDecoderInitDelayTime);
                                            bDecoderReady = true;
                                            bFirstDecode = true;
                                        } else {
                                            // Resizes the FFmpeg context and rebuilds the scaler
                                            // for the new size.
                                            setAvCodecContextWH(nw, nh);
                                            // wider than VGA: force one reconnect
                                            if (nw > Util.VGA_W && !bVGAChecked) {
                                                // The first stream wider than Util.VGA_W forces one
                                                // quick reconnect; bVGAChecked keeps it from
                                                // repeating, so the next setup proceeds.
                                                bDecoderReady = false;
                                                bFirstFail = false;
                                                bQuickRetry = true;
                                                bVGAChecked = true;
                                                state = RECONNECT;
                                                break;
                                            }
                                            bDecoderReady = true;
                                        }
                                    } else {
                                        // large stream for software decoding: reconnect and accept it next time
                                        bAllowHighRes = true;
                                        // bAllowHighRes survives the reconnect, so the same size
                                        // passes the check next time.
                                        state = RECONNECT;
                                        bDecoderReady = false;
                                        break;
                                    }
                                }
                            }

                            // Nothing is decoded until a header-bearing frame has been seen on
                            // this connection; audio parts never reach this point.
                            if (bVideo && bGotIFrame) {
                                if (!HWDecoder) {
                                    UpdateFrame(sByteBuff, fOffset);
                                } else if (bDecoderReady) {
                                    if (bFirstDecode) {
                                        // The first hardware frame is retried, up to 10000 times,
                                        // until the decoder accepts it, because a decoder that was
                                        // just created may refuse input.
                                        for (int i = 0; i < 10000; i++) {
                                            if (mDecoder.doDecode(sByteBuff, fOffset)) break;
                                        }
                                        bFirstDecode = false;
                                    } else {
                                        mDecoder.doDecode(sByteBuff, fOffset);
                                    }

                                    // The surface is shown once per thread, after the first
                                    // hardware-decoded frame.
                                    if (bShowHW) {
                                        Message msge = new Message();
                                        msge.what = SHOW_HW_Handler;
                                        handler.sendMessage(msge);
                                        bShowHW = false;
                                    }

                                    // Copies raw frames to the open H.264 file only from the first
                                    // IDR slice on, so the file can be played from its start.
                                    if (isRecording) {
                                        if (haveIFrame) {
                                            wirteToH264File(sByteBuff, fOffset);
                                        } else {
                                            ByteBuffer byteBuff = ByteBuffer.wrap(sByteBuff);
                                            if (H264Utils.idrSlice(byteBuff)) {
                                                wirteToH264File(sByteBuff, fOffset);
                                                haveIFrame = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        state = FIND_NVR_BOUNDARY;
                    }
                    break;

                    // Audio in the video loop is read and discarded so the parser stays aligned;
                    // runDKAudio plays audio on its own connection.
                    case FIND_AUDIO_NVR_FRAME: {
                        int n = nFrameLen;
                        int idx2 = 0;
                        while ((n > 0) && (iLenC >= 0)) {
                            m_out_bytes = growBuffer(m_out_bytes, idx2, nFrameLen);
                            size = m_out_bytes.length;
                            iLenC = is.read(m_out_bytes, idx2, Math.min(n, m_out_bytes.length - idx2));
                            n -= iLenC;
                            idx2 += iLenC;
                        }
                        if (iLenC < 0)
                            state = RECONNECT;
                        else
                            state = FIND_NVR_BOUNDARY;
                    }
                    break;
                }
            } catch (Exception ex) {
                // Any error closes the socket; the next pass reconnects without a delay.
                try {
                    ex.printStackTrace();
                    CloseConnection();
                } catch (Exception localException) {
                }
            }
        }

        // Reached once m_running is false; closes every stream and frees both decoders.
        setMediaCodecRelease();
        if (m_out_trk != null) stopAudio();
        if (G711Decoder != null) {
            G711Decoder = null;
        }
        CloseConnection();
        CloseConnectionAll();
        FreeAV();
    }

    public boolean getIsRunning() {
        return m_running;
    }

    /**
     * Returns buf unchanged while pos is inside it; otherwise it returns a copy at double size,
     * capped at total. A zero-length buffer grows to 2.
     */
    static byte[] growBuffer(byte[] buf, int pos, int total) {
        if (pos < buf.length)
            return buf;
        return Arrays.copyOf(buf, (int) Math.min((long) total, 2L * Math.max(buf.length, 1)));
    }

    /**
     * Reads one line a byte at a time into a zero-filled buffer and returns its length without CR
     * or LF: 0 for a blank line, -1 on end of stream or error. A line that fills the buffer is
     * returned with length nBuffSize, and the rest continues as the next line.
     */
    static int SocketRecvLine(InputStream is, byte[] sCmdBuff, int nBuffSize) {
        int i;
        for(i=0 ;i<nBuffSize ; i++)
            sCmdBuff[i] = 0;

        i = 0;
        while (i < nBuffSize) {
            try {
                if ((is.read(sCmdBuff, i, 1)) <= 0)
                    return -1;
                // The LF is replaced by a zero so the returned buffer holds only the line text.
                if (sCmdBuff[i] == '\n') {
                    sCmdBuff[i] = 0;
                    return i;
                }
                // a carriage return is overwritten by the next byte
                if (sCmdBuff[i] != '\r')
                    i++;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return i;
    }

    /**
     * Closes clientSocket and the streaming socket and nulls them, so the run loop reconnects on
     * its next pass; os is left set until the next connect replaces it.
     */
    void CloseConnection() {
        try {
            if (clientSocket != null) {
                // The main socket is closed only while its output is not shut down; it is nulled
                // either way.
                if (!clientSocket.isOutputShutdown())
                    if (!clientSocket.isClosed())
                        clientSocket.close();

                is = null;
                clientSocket = null;
            }
            if (clientSocketXMStreaming != null) {
                if (!clientSocketXMStreaming.isOutputShutdown()) {
                    clientSocketXMStreaming.shutdownOutput();
                }
                if (!clientSocketXMStreaming.isInputShutdown()) {
                    clientSocketXMStreaming.shutdownInput();
                }
                if (!clientSocketXMStreaming.isClosed())
                    clientSocketXMStreaming.close();
                isXMStreaming = null;
                clientSocketXMStreaming = null;
            }
        } catch (Exception ex) {
            // If a close throws, these fallbacks close and null each socket without the shutdown
            // checks.
            CloseConnection2();
            CloseConnection3();
            ex.printStackTrace();
        }
    }
    /**
     * Closes and nulls clientSocket and is, swallowing errors.
     */
    void CloseConnection2() {
        try {
        if (clientSocket != null) {
            if (!clientSocket.isClosed())
                clientSocket.close();

            is = null;
            clientSocket = null;
        }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and nulls the streaming socket and its input stream.
     */
    void CloseConnection3() {
        try {
            if (clientSocketXMStreaming != null) {
                if (!clientSocketXMStreaming.isClosed())
                    clientSocketXMStreaming.close();
                isXMStreaming = null;
                clientSocketXMStreaming = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the scaler, RGB buffer, frame, codec context and format context. isOpen chooses
     * avformat_close_input for an opened input and av_free for one that was only allocated.
     */
    void FreeAV_Rtsp(boolean isOpen) {

        swscale.sws_freeContext(img_convert_ctx);
        img_convert_ctx = null;

        if(avPicture != null) {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }

        if(picture != null) {
            avutil.av_free(picture);
            picture = null;
        }

        if (c != null) {
            avcodec.avcodec_close(c);
            avutil.av_free(c);
            c = null;
        }

        if(avFormatContext != null) {
            if(isOpen)
                avformat.avformat_close_input(avFormatContext);
            else
                avutil.av_free(avFormatContext);

            avFormatContext = null;
        }


    }

    /**
     * Frees the codec context, frame and RGB buffer and nulls the pointer wrappers; it leaves
     * img_convert_ctx, which setupScaler frees before building a new one. Fields are nulled, so
     * repeated calls are harmless.
     */
    private void FreeAV()
    {
        if (c != null) {
            avcodec.avcodec_close(c);
            avutil.av_free(c);
            c = null;
        }

        if (picture != null) {
            avutil.av_free(picture);
            picture = null;
        }

        if (avPicture != null)
        {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }

        if(pic!=null){
            pic = null;
        }

        if(apic!=null) {
            apic = null;
        }
    }

    /**
     * Rebuilds the colour converter for the current c size: it frees the old RGB buffer and
     * context, allocates an RGB buffer of outputWidth by outputHeight, and creates a YUV to RGB
     * context. It needs c and avPicture, so initAV must have succeeded.
     */
    private void setupScaler()
    {
        if(avPicture != null)
            avcodec.avpicture_free(avPicture);

        org.bytedeco.javacpp.swscale.SwsContext localSwsContext = this.img_convert_ctx;
        if (localSwsContext != null)
            swscale.sws_freeContext(localSwsContext);

        // For 640 by 360 this holds at least 640*3 bytes per row for 360 rows.
        avcodec.avpicture_alloc(this.avPicture, 2, this.outputWidth, this.outputHeight);

        this.img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), 0/*AV_PIX_FMT_YUV420P*/, this.outputWidth, this.outputHeight,
                2/*AV_PIX_FMT_RGB24*/, 1/*SWS_FAST_BILINEAR*/, (swscale.SwsFilter) null, (swscale.SwsFilter) null, ((double[])null));
    }

    /**
     * Drops the 0x03 of every 00 00 03 sequence, the H.264 emulation-prevention byte, e.g.
     * {0,0,3,1,9,9} becomes {0,0,1}. Only bytes with at least two bytes after them are examined,
     * so the final two input bytes are not copied.
     */
    private ByteArrayInputStream cleanBuffer(byte[] data) {
        byte[] result = new byte[data.length];
        int compact = 0;
        int p = 0;
        while (p + 2 < data.length) {
            if (data[p] == 0 && data[p + 1] == 0 && data[p + 2] == 3) {
                result[compact++] = 0;
                result[compact++] = 0;
                p += 3;
            } else {
                result[compact++] = data[p++];
            }
        }
        return new ByteArrayInputStream(result, 0, compact);
    }

    /**
     * Replaces the software decoder with an HEVC one, and records in initAV whether that worked.
     */
    public void changeAV_265()
    {
        FreeAV();
        initAV = initAV(true);
        if (!initAV)
            Log.d(TAG, "initAV err");
    }

    /**
     * Switches the channel's own decoder to HEVC; channels without an entry in ctrlList are
     * ignored.
     */
    public void changeAV_265_P2P(int ch) {

        AV_CtrlList ctrlAvCode = ctrlList.get(ch);
        if (ctrlAvCode != null)
            ctrlAvCode.changeAV_265();
    }

    /**
     * Decodes a frame delivered by the P2P path. Key frames (isImage) first set the size, from the
     * SPS or from sData, then each frame goes to the hardware decoder or to the channel's entry in
     * ctrlList. otherData needs three entries, and these copies run outside the try.
     */
    public void UpdatFrame_DK_P2P(byte[] sByteBuff, int len ,boolean isImage ,boolean isH265 ,String[] sData ,int ch ,boolean is1080p ,int v_framerate ,String[] otherData)
    {
        // Works on a private copy so the caller may reuse sByteBuff once this returns.
        byte[] temp = new byte[len];
        String[] t_OtherData = new String[3];
        t_OtherData[0] = otherData[0];
        t_OtherData[1] = otherData[1];
        t_OtherData[2] = otherData[2];
        try {
            System.arraycopy(sByteBuff, 0, temp, 0, len);

            if (isImage) {
                int nw = 0;
                int nh = 0;
                // Only H.264 frames flagged 1080p read the SPS; if that gives no size, sData holds
                // width and height as decimal strings.
                if (!isH265&&is1080p) {
                    ByteBuffer byteBuff = ByteBuffer.wrap(temp);
                    byteBuff = H264Utils.nextNALUnit(byteBuff);
                    if (byteBuff != null && NALUnit.read(byteBuff).type.getValue() == 7) {
                        SeqParameterSet sps = SeqParameterSet.read(byteBuff);
                        nw = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                        nh = ((sps.pic_height_in_map_units_minus1 + 1) << 4);
                    }
                    if ((nw == 0) || (nh == 0)) {
                        if (sData != null) {
                            // A non-numeric sData here throws to the outer catch, which drops the
                            // whole frame; the else branch below catches it locally and keeps size
                            // 0.
                            if((Integer.valueOf(sData[0]))>0&&(Integer.valueOf(sData[1]))>0) {
                                nw = Integer.valueOf(sData[0]);
                                nh = Integer.valueOf(sData[1]);
                            }
                        }
                    }
                } else {
                    try {
                        if (sData != null) {
                            if((Integer.valueOf(sData[0]))>0&&(Integer.valueOf(sData[1]))>0) {
                                nw = Integer.valueOf(sData[0]);
                                nh = Integer.valueOf(sData[1]);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // Either dimension above zero is enough to rebuild the decoder or resize the
                // channel entry.
                if ((nw > 0) || (nh > 0)) {
                    Log.i(TAG, "width:" + nw + ",Height:" + nh);
                    HW_w = nw;
                    HW_h = nh;
                    if (HWDecoder) {
                        if (isH265)
                            mDecoder.createDecoderH265(nw, nh);
                        else
                            mDecoder.createDecoder(nw, nh);
                        try {
                            Thread.sleep(HWDecoderInitDelayTime);
                        } catch (Exception localException1) {
                        }
                    } else {
                        // The channel entry gets the size, frame rate and handler, but only while
                        // the thread is still running.
                        if (ctrlList.get(ch)!= null) {
                            if (m_running)
                            {
                                Log.d("TAG", "ch = " + ch + "   framerate =" + v_framerate);
                                ctrlList.get(ch).setAvCodecContextWH(nw, nh);
                                ctrlList.get(ch).setFramerate(v_framerate);
                                ctrlList.get(ch).setHandler(handler);
                            }
                        }
                    }
                }
            }

            if (HWDecoder)
            {
                // Key frames are retried on the hardware decoder, up to 10000 times, until
                // accepted; other frames get one attempt.
                if (isImage) {
                    for (int i = 0; i < 10000; i++) {
                        if (mDecoder.doDecode(temp, len)) break;
                    }
                } else {
                    mDecoder.doDecode(temp, len);
                }


                // Tells the handler with code 2 that a key frame was decoded.
                if(isImage){
                    Message msge = new Message();
                    msge.what = 2;
                    handler.sendMessage(msge);
                }

                if(isRecording) {
                    if (haveIFrame) {
                        wirteToH264File(temp, len);
                    } else {
                        ByteBuffer byteBuff = ByteBuffer.wrap(temp);
                        if (H264Utils.idrSlice(byteBuff)) {
                            wirteToH264File(temp, len);
                            haveIFrame = true;
                        }
                    }
                }
            } else {
                // Software frames go to the channel's own decoder entry with the extra data.
                if (ctrlList.get(ch)!= null) {
                    ctrlList.get(ch).setFreamDate(temp, len, t_OtherData);
                }
            }
        } catch (Exception ex) {
            Log.d("TAG", "UpdatFrame_DK_P2P err");
        }
    }


    /**
     * Maps a size code to width and height strings; unlisted codes give 320 by 240, e.g. 5 gives
     * "1280" and "720".
     */
    String[] getAvCodecContextWHForDK(int ChVal)
    {
        String[] WH = new String[2];
        WH[0] = "352";
        WH[1] = "288";

        Log.i("TAG","~~~~~~ val:"+ChVal);
        try {

            switch(ChVal) {
                case 1:
                    WH[0] = "352";
                    WH[1] = "240";
                    break;
                case 2:
                    WH[0] = "352";
                    WH[1] = "288";
                    break;
                case 3:
                    WH[0] = "640";
                    WH[1] = "480";
                    break;
                case 4:
                    WH[0] = "720";
                    WH[1] = "480";
                    break;
                case 5:
                    WH[0] = "1280";
                    WH[1] = "720";
                    break;
                case 13:
                    WH[0] = "480";
                    WH[1] = "270";
                    break;
                case 19:
                    WH[0] = "640";
                    WH[1] = "360";
                    break;
                default:
                    WH[0] = "320";
                    WH[1] = "240";
            }

        }catch (Exception ex){
            ex.getStackTrace();
            Log.i("Err", "SetAvCodecContextWHForVDVR err");
        }
        return WH;
    }

    /**
     * Decodes a camera frame delivered by the P2P path. With is1080p the SPS resets the size
     * (hardware: decoder recreated; software: context resized) and the frame is retried until the
     * hardware decoder accepts it.
     */
    public void UpdatFrame_IPCAM_P2P(byte[] sByteBuff, int len ,boolean is1080p)
    {

        if (is1080p) {
            ByteBuffer byteBuff = ByteBuffer.wrap(sByteBuff);
            byteBuff = H264Utils.nextNALUnit(byteBuff);
            int nw = 0;
            int nh = 0;
            if (byteBuff != null) {
                if (NALUnit.read(byteBuff).type.getValue() == 7) {
                    SeqParameterSet sps = SeqParameterSet.read(byteBuff);
                    nw = ((sps.pic_width_in_mbs_minus1 + 1) << 4);
                    nh = ((sps.pic_height_in_map_units_minus1 + 1) << 4);
                }
            }

            if ((nw > 0) || (nh > 0)) {
                Log.i("TAG", "width:" + nw + ",Height:" + nh);

                HW_w = nw;
                HW_h = nh;
                if (HWDecoder) {
                    // The hardware decoder is released and created again at the new size, then
                    // given the setup delay before any frame is decoded.
                    mDecoder.release();
                    mDecoder.createDecoder(nw, nh);
                    try {
                        Thread.sleep(HWDecoderInitDelayTime);
                    } catch (Exception localException1) {
                    }

                } else {
                    setAvCodecContextWH(nw,nh);
                }

            }
        }


        if (HWDecoder) {
            if (is1080p) {
                for (int i = 0; i < 10000; i++) {
                    if (mDecoder.doDecode(sByteBuff, len)) break;
                }
            } else {
                mDecoder.doDecode(sByteBuff, len);
            }
            if(is1080p){
                Message msge = new Message();
                msge.what = 2;
                handler.sendMessage(msge);
            }
            if(isRecording) {
                if (haveIFrame) {
                    wirteToH264File(sByteBuff, len);
                } else {
                    ByteBuffer byteBuff = ByteBuffer.wrap(sByteBuff);
                    if (H264Utils.idrSlice(byteBuff)) {
                        wirteToH264File(sByteBuff, len);
                        haveIFrame = true;
                    }
                }
            }
        } else {
            UpdateFrame(sByteBuff,len);
        }
    }

    /**
     * Converts the last decoded frame to RGB with the prepared scaler and wraps it in a Bitmap. It
     * returns null on any failure, for example when setupScaler has not yet run.
     */
    Bitmap convertFrameToRGBBitmap()
    {

        Bitmap bMap = null;
        try {
            int w = this.c.width();
            int h = this.c.height();
            swscale.sws_scale(this.img_convert_ctx, this.pic, this.picture.linesize(), 0,
                    h, this.apic, this.avPicture.linesize());
            // Copies whole rows, including any row padding, from the RGB buffer; MyBitmap then
            // reads width*height pixels from the start.
            int size = this.avPicture.linesize(0) * h;
            byte[] bytes = new byte[size];
            this.avPicture.data(0).get(bytes, 0, size);
            MyBitmap myBit = new MyBitmap();
            bMap = myBit.createMyBitmap(bytes, w, h);
        }catch(Exception ex){
            System.gc();
            ex.getStackTrace();
        }
        return bMap;

    }

    /**
     * Feeds one frame to the FFmpeg decoder in a loop, since one call may consume only part of the
     * packet, and shows the result on whichever screen owns this thread.
     */
    private void UpdateFrame(byte[] sByteBuff, int len)
    {
        try {
            int nSize = len;
            // The pointer covers the whole Java array, while the packet size limits decoding to
            // len bytes.
            BytePointer endP = new BytePointer(sByteBuff);
            avcodec.AVPacket avPkt = new avcodec.AVPacket();
            avcodec.av_init_packet(avPkt);
            avPkt.data(endP);
            avPkt.size(nSize);

            int len1 = 0;
            int[] got_frame = {0};
            int offset = 0;

            // Stops when all bytes are used, the decoder reports an error or consumes nothing, or
            // the thread is stopped.
            while (avPkt.size() > 0 && m_running) {

                len1 = avcodec.avcodec_decode_video2(this.c, picture, got_frame, avPkt);

                // error or nothing consumed
                if (len1 <= 0)
                    break;

                // A stream whose size differs from the scaler's output triggers a resize and
                // scaler rebuild before conversion.
                if (((this.c.width() != outputWidth) || (this.c.height() != outputHeight))) {
                    setAvCodecContextWH(this.c.width(), this.c.height());
                }

                // For a 5000-byte packet where the first call consumes 3000, the next call starts
                // at offset 3000 with size 2000.
                offset += len1;
                avPkt.size(avPkt.size() - len1);
                avPkt.data(endP.position(offset));
            }

            // Only the flag from the last decode call counts; if no picture came out, the frame is
            // only logged.
            if (got_frame[0] > 0 && m_running ) {

                Bitmap bmp = convertFrameToRGBBitmap();
                if(m_running) {
                    if (isHomePlay)
                        deviceListView.refreshImage(bmp, mLCH + 1);
                    else {
                        if (isLiveVideo) {
                            int idx = mViewIdx + 1;
                            // The window number shown follows the layout: one window gives -1, 4
                            // windows give 1, 2, 5, 6, and 9 windows give 1..3, 5..7, 9..11.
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
                            ((DeviceControlActivity)m_MainActivity).refreshImage(idx, bmp);
                        } else
                            ((PlayBackVideoActivity) m_MainActivity).refreshImage(mViewIdx + 1, bmp);
                    }
                }

            }else{
                Log.d(TAG,"GG ~~~~~ frameFinished[0]  = "+got_frame[0]);
            }

            // Frees the native packet and pointer at once, rather than waiting for garbage
            // collection.
            endP.close();
            avPkt.close();
            System.gc();

        } catch (Exception ex) {
            Log.d(TAG, "UpdateFrame err");
        }catch (OutOfMemoryError error){
            Log.d(TAG, "UpdateFrame errout OfMemoryError ");
        }
    }

    /**
     * Opens the raw H.264 output only when none is open, and stores the name that
     * stopRecordingToFile later turns into .h264 and .mp4 names.
     */
    private void createH264File(String fileName , File file)
    {
        if (this.fos == null) {
            h264FileName = fileName;
            Log.i("TAG", "Create H264 File:" + h264FileName + ".h264");
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                this.fos = new FileOutputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes nothing while fos is null, so frames are copied only after createH264File has opened
     * a file; each write is flushed.
     */
    private void wirteToH264File(byte[] sByteBuff , int nFrameLen)
    {
        try {
            if(fos != null) {
                fos.write(sByteBuff, 0, nFrameLen);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "wirteToH264File:"+e.getMessage());
        }
    }

    /**
     * Closes the raw file, wraps it in an MP4 container with mp4parser and deletes the raw file. A
     * missing raw file is only logged.
     */
    private void saveToMP4(String h264File,String mp4File)
    {
        try{
            if(fos != null)
            {
                fos.flush();
                fos.close();
                fos = null;
            }
            // Both files are looked up in the videos folder under external storage.
            String sSaveFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"VacronViewer"+File.separator+"videos";
            File fFolder = new File(sSaveFolder);
            File fh264 = new File(fFolder,h264File);
            File fMp4 = new File(fFolder,mp4File);
            if (fh264.exists()) {
                FileDataSourceImpl file = new FileDataSourceImpl(fh264);
                FileOutputStream fos = null;
                try {
                    // Parses the raw H.264 stream into a track, builds the MP4 in memory, then
                    // writes it through the file channel.
                    H264TrackImpl h264Track = new H264TrackImpl(file);
                    //build MP4 file
                    Movie movie = new Movie();
                    movie.addTrack(h264Track);
                    Container mp4file = new DefaultMp4Builder().build(movie);
                    //write build info
                    fos = new FileOutputStream(fMp4);
                    mp4file.writeContainer(fos.getChannel());
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    file.close();
                }
                // The raw file is deleted only after the MP4 was written; an exception skips this.
                fh264.delete();

                Log.i("TAG", "saveToMP4 Success!!");
            }
            else
                Log.i("TAG", "saveToMP4 filename:"+h264File+" Not Found!!");
        }catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("TAG","saveToMP4:"+ex.getMessage());
        }
    }

    /**
     * Makes sure the videos folder exists and sets isRecording; frames are written only once a
     * file is open.
     */
    public boolean startRecordingToFile()
    {
        boolean bRe = true;
        try {
            String sSaveFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
            File fFolder = new File(sSaveFolder);
            if (!fFolder.exists())
                fFolder.mkdirs();

            Calendar.getInstance();
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            isRecording = true;
        }catch (Exception e){
            e.printStackTrace();
            recorder = null;
            bRe = false;
        }
        return bRe;
    }

    /**
     * With hardware decoding it converts the raw file to MP4 and deletes the raw file; otherwise
     * it stops the FFmpeg recorder. Recording flags are reset even when that fails.
     */
    public void stopRecordingToFile()
    {
        try {
            if (this.HWDecoder) {
                String filenameH264 = h264FileName + ".h264";
                String filenameMP4 = h264FileName + ".mp4";
                saveToMP4(filenameH264, filenameMP4);
                haveIFrame = false;
                String sSaveFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
                File fFolder = new File(sSaveFolder);
                File fh264 = new File(fFolder,filenameH264);
                fh264.delete();
            } else {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder = null;
        isRecording = false;
        haveIFrame = false;
    }

    public boolean isRecording()
    {
        return isRecording;
    }

    public FFmpegFrameRecorder getRecorder()
    {
        return recorder;
    }

    /**
     * Reads "W*H" from an X-Resolution line for device types 2, 6 and 10 and applies it to the
     * decoder. It returns {width, height, 1} when parsed; otherwise it returns {352, 288, 0}.
     */
    int[] AvCodecContextWH(String lineStr){
        int nWidth = 352;
        int nHeight = 288;
        int i = 0;
        int[] result = {352, 288, 0};

        try {

            // Parses only once per thread; later calls return the defaults without touching the
            // decoder.
            if (!bSetWH) {
                i = lineStr.indexOf("X-Resolution: ");
                int nType = Integer.valueOf(deviceManagement.getType());
                if ((nType == 2) || (nType == 6) || (nType == 10)) {

                    if (i >= 0) {
                        // The end index is fixed at 23, so this reads characters 14 to 22, right
                        // after the label, when the line starts with it, e.g. "X-Resolution:
                        // 1280*720" gives "1280*720".
                        String sWidthHeight = new String(lineStr.substring(i + 14, 23));
                        sWidthHeight = sWidthHeight.trim();
                        String WH_Array[] = sWidthHeight.split("\\*");
                        if (WH_Array.length >= 2) {
                            String sW = WH_Array[0];
                            String sH = WH_Array[1];

                            nWidth = (int) Integer.valueOf(sW);
                            nHeight = (int) Integer.valueOf(sH);
                            bSetWH =true;
                            // Non-positive values fall back to 352 by 288, but the result is still
                            // marked as parsed.
                            if ((nWidth <= 0) || (nHeight <= 0))
                            {
                                nWidth = 352;
                                nHeight = 288;
                            }
                            result[2] = 1;
                            result[0] = nWidth;
                            result[1] = nHeight;
                        }
                    }
                    setAvCodecContextWH(nWidth,nHeight);
                }else{
                    // Other device types keep the current size and only rebuild the scaler.
                    setupScaler();
                }

            }
        }catch(Exception ex){
            ex.getStackTrace();
            Log.i("Err", "AvCodecContextWH err");
        }
        return result;

    }

    /**
     * Maps a size code straight to setAvCodecContextWH; unlisted codes use 352 by 288.
     */
    void setAvCodecContextWHForVDVR(int ChVal) {

        try {

            switch (ChVal) {
                case 1:

                    setAvCodecContextWH(176, 144);
                    break;
                case 3:

                    setAvCodecContextWH(720, 288);
                    break;
                case 4:

                    setAvCodecContextWH(720, 576);
                    break;
                case 5:

                    setAvCodecContextWH(1280, 720);
                    break;


                case 6:
                    setAvCodecContextWH(1920, 1072);

                    break;
                case 7://D1
                    setAvCodecContextWH(704, 480);
                    break;
                case 8://QCIF
                    setAvCodecContextWH(176, 120);
                    break;
                case 13:
                    setAvCodecContextWH(480, 270);
                    break;
                case 19:

                    setAvCodecContextWH(640, 360);
                    break;
                case 32:

                    setAvCodecContextWH(320, 240);
                    break;
                case 33:

                    setAvCodecContextWH(640, 480);
                    break;
                case 34:

                    setAvCodecContextWH(1024, 768);
                    break;
                case 35:

                    setAvCodecContextWH(1280, 1024);
                    break;
                case 36:

                    setAvCodecContextWH(1600, 1200);
                    break;
                default:
                        setAvCodecContextWH(352, 288);
            }
        } catch (Exception ex) {
            ex.getStackTrace();
            Log.i("Err", "SetAvCodecContextWHForVDVR err");
        }

    }

    /**
     * Sets the decoder and scaler to w by h and records it in HW_w and HW_h. It needs c from a
     * successful initAV, otherwise it throws.
     */
    void setAvCodecContextWH(int w ,int h){
        HW_w = w;
        HW_h = h;
        this.c.width(w);
        this.c.height(h);
        this.outputWidth = this.c.width();
        this.outputHeight= this.c.height();
        setupScaler();
    }

    /**
     * Creates a mono 16-bit track with five times the minimum buffer, only when none exists.
     */
    private void playAudio(int SR) {
        int sr = SR;
        int m_out_trk_CHs = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int m_out_trk_enc = AudioFormat.ENCODING_PCM_16BIT;

        if (m_out_trk == null) {
            m_out_buf_size = AudioTrack.getMinBufferSize(sr, m_out_trk_CHs, m_out_trk_enc);
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, sr, m_out_trk_CHs, m_out_trk_enc, 5 * m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_trk.setStereoVolume(3.5f, 3.5f);
            m_out_trk.play();
        }
    }

    /**
     * Flushes, stops and releases the track, then nulls it, so the next play call builds a new
     * one.
     */
    public void stopAudio(){
        try {
            if (m_out_trk != null) {
                m_out_trk.flush();
                m_out_trk.stop();
                m_out_trk.release();
                m_out_trk = null;
            }
        }catch (Exception ex){
            Log.e("audio err" ,ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void isNumberChannel(boolean isNum){
        this.isMultiWindows = isNum;
    }

    /**
     * True only when streamType is 3 and hardware decoding is on.
     */
    public boolean isH265AndHWDecoder() {
        boolean isH265 = false;

        if (this.streamType == 3 && this.HWDecoder)
            isH265 = true;

        return isH265;
    }

    public boolean isDK_P2P() {
        return isDK_P2P;
    }

    public boolean getIsLiveVideo(){
        return isLiveVideo;
    }

    public String[] getPBTime_SE(){
        String[] sStartEndTimes = new String[2];
        sStartEndTimes[0] = this.playBack_StartTime;
        sStartEndTimes[1] = this.playBack_EndTime;
        return sStartEndTimes;
    }

    public Handler getHandPB(){
        return handPB;
    }

    public Handler getHand(){
        return handler;
    }

    /**
     * streamQuilaty 0 is the main stream.
     */
    public boolean getIsMainStream() {
        return this.streamQuilaty == 0 ? true : false;
    }

    public boolean getIsDownload(){
        return this.isDownload;
    }

    public Handler getHandDownload() {
        return handDownload;
    }

    public boolean getIsPushVideo(){
        return this.isPushVideo;
    }

    public String getDevuceName(){
        return this.deviceName;
    }

    /**
     * A download counts as open; otherwise it asks the owning activity, or on the home list
     * deviceListView. The activity cast follows isLiveVideo.
     */
    public boolean getIsOpenAudio() {
        boolean isOpen =  false;
        if (m_MainActivity != null) {
            if(this.isDownload)
                isOpen = true;
            else
                isOpen = isLiveVideo ? ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio() : ((PlayBackVideoActivity) this.m_MainActivity).getIsPlayAudio();
        }
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    public boolean getIsPlayAudio() {
        boolean isOpen =  false;
        if (m_MainActivity != null) {
            if(this.isDownload)
                isOpen = true;
            else
                isOpen = isLiveVideo ? ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio() : ((PlayBackVideoActivity) this.m_MainActivity).getIsPlayAudio();
        }
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    /**
     * Returns the audio channel from the activity, or playVideoCH - 1 on the home list; -1 when
     * neither exists.
     */
    public int getAudioCH() {
        int idx = -1;
        if (m_MainActivity != null) {
            idx = isLiveVideo ? ((DeviceControlActivity) this.m_MainActivity).audioCH() : ((PlayBackVideoActivity) this.m_MainActivity).audioCH();
        }
        else if (deviceListView != null)
            idx = deviceListView.playVideoCH - 1;
        return idx;
    }

    public boolean getisChangeCH() {
        return this.isChangeCH;
    }

    public void setChangeCH(){
        this.isChangeCH = true;
    }

    /**
     * windotype1 is one-based, so this is the zero-based channel.
     */
    public int getIsPlaymCH() {
        return windotype1 - 1;
    }

    /**
     * Falls back to 16 when the device's channel count is not a number.
     */
    public int getDeviceCH() {
        int mCH = 16;
        try {
            mCH = Integer.valueOf(deviceManagement.getCh());
        } catch (Exception ex) {
        }
        return mCH;
    }

    public ArrayList<HashMap<String, String>> getAddressList()
    {
        return lAddressList;
    }

    /**
     * Sets bit n-1 for channel n, e.g. "1" gives 1 and "3" gives 4. Channel 32 or more overflows
     * int, and like a non-numeric value it returns 0.
     */
    public int chToP2Pch(String parameter) {
        int chstr = 0;
        try {
            StringBuilder sbch = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
            sbch.replace(sbch.length() - Integer.valueOf(parameter), sbch.length() - (Integer.valueOf(parameter) - 1), "1");
            chstr = Integer.parseInt(sbch.toString(), 2);
        } catch (Exception ex) {
        }
        return chstr;
    }

    /**
     * Long version of chToP2Pch that covers channels 1 to 64, e.g. "40" gives 1L << 39.
     */
    public long chToP2PchLong(String parameter) {
        long chstr = 0;
        try {
            StringBuilder sbch = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
            sbch.replace(sbch.length() - Integer.valueOf(parameter), sbch.length() - (Integer.valueOf(parameter) - 1), "1");
            String sValue = sbch.toString();
            // A leading 1 means channel 64, which Long.parseLong cannot read, so the top bit is
            // ORed in, giving 0x8000000000000000.
            if (sValue.charAt(0) == '1')
                chstr = Long.parseLong((sValue.substring(1)), 2) | 0x8000000000000000L;
            else
                chstr = Long.parseLong(sValue, 2);
        } catch (Exception ex) {
        }
        return chstr;
    }

    /**
     * The activity is cast to DeviceControlActivity whenever one is set, whatever isLiveVideo
     * says.
     */
    public boolean getIsOpenVoice() {
        boolean bOpenVoice = false;
        if (m_MainActivity != null)
            bOpenVoice =  ((DeviceControlActivity) this.m_MainActivity).getIsOpenVoice();
        else if (deviceListView != null)
            bOpenVoice = deviceListView.getIsOpenVoice();

        return bOpenVoice;
    }

    /**
     * Same size table as getAvCodecContextWHForDK, without the log line.
     */
    String[] getAvCodecContextWH(int ChVal)
    {
        String[] WH = new String[2];
        WH[0] = "352";
        WH[1] = "288";
        try {

            switch(ChVal) {
                case 1:
                    WH[0] = "352";
                    WH[1] = "240";
                    break;
                case 2:
                    WH[0] = "352";
                    WH[1] = "288";
                    break;
                case 3:
                    WH[0] = "640";
                    WH[1] = "480";
                    break;
                case 4:
                    WH[0] = "720";
                    WH[1] = "480";
                    break;
                case 5:
                    WH[0] = "1280";
                    WH[1] = "720";
                    break;
                case 13:
                    WH[0] = "480";
                    WH[1] = "270";
                    break;
                case 19:
                    WH[0] = "640";
                    WH[1] = "360";
                    break;
                default:
                    WH[0] = "320";
                    WH[1] = "240";
            }

        }catch (Exception ex){
            ex.getStackTrace();
            Log.i("Err", "SetAvCodecContextWHForVDVR err");
        }
        return WH;
    }

    /**
     * Closes the input stream, output stream and socket one by one, ignoring errors, and nulls
     * each so the loops reconnect or stop.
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

    public void SetParams(Activity activity)
    {
    }


    /**
     * Turns a packed RGB byte array into an ARGB Bitmap.
     */
    private class MyBitmap
    {

        /**
         * Returns null for empty data or when the Bitmap cannot be created, e.g. when there are
         * fewer pixels than width*height.
         */
        public Bitmap createMyBitmap(byte[] data, int width, int height)
        {
            int[] colors = convertByteToColor(data);
            if (colors == null) {
                return null;
            }
            Bitmap bmp = null;
            try {
                bmp = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
            }catch(Exception ex){}
            return bmp;
        }

        /**
         * Packs each three bytes, read as red, green, blue, into one opaque pixel; e.g. {255, 0,
         * 0} gives 0xFFFF0000.
         */
        public int[] convertByteToColor(byte[] data)
        {
            int size = data.length;
            if (size == 0) {
                return null;
            }

            boolean arg = false;
            if (size % 3 != 0) {
                arg = true;
            }

            int[] color = new int[size / 3 + (arg ? 1 : 0)];

            int red, green, blue;
            int colorLen = color.length;
            if (arg)
            {
                for (int i = 0; i < colorLen - 1; ++i)
                {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (red << 16) | (green << 8) | (blue) | 0xFF000000;
                }

                // A leftover of one or two bytes becomes a final opaque black pixel, so 7 bytes
                // give three pixels.
                color[colorLen - 1] = 0xFF000000;
            }
            else
            {
                for (int i = 0; i < colorLen; ++i)
                {
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    color[i] = (red << 16) | (green << 8) | (blue) | 0xFF000000;
                }
            }


            return color;
        }

        /**
         * Returns the byte as unsigned, e.g. -1 gives 15*16+15 = 255.
         */
        public int convertByteToInt(byte data)
        {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);

            return heightBit * 16 + lowBit;
        }
    }
}
