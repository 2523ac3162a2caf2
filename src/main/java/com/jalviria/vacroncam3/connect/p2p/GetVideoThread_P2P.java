package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.SurfaceView;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Runs as a TimerTask, so an instance can be scheduled on a Timer only once; a fresh instance is
 * needed for each run.
 */
public class GetVideoThread_P2P extends TimerTask {
    /**
     * Public message codes for the caller's Handler. Keep them distinct from each other, since
     * receivers tell messages apart only by this number.
     */
    public final static int CHANGE_SUB_Handler = 203;

    public static final int STOP_P2P_Handler = 211;
    public static final int SET_BITMAP_Handler = 202;
    public static final int GET_GPS_Handler = 204;
    public static final int STOP_RELAY_Handler = 210;



    private final static int TRANS_VIDEO_FRAME = 1;

    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION = "V104";

    static final String TXSERVICE_TAG = "3GTX";
    static final String TXSERVICE_VERSION = "V100";

    static final String TXSTREAM_TAG = "3GTS";
    static final String TXSTREAM_VERSION = "V100";

    static final int TXSERVICE_SMALL_TXTSIZ = 32;
    static final int TXSERVICE_LARGE_TXTSIZ = 64;
    static final int TXSERVICE_DOUBLELARGE_TXTSIZ = 128;

    static final int TXService_Type_Unknown = 0;
    static final int TXService_Type_DevLogin = 1;
    static final int TXService_Type_AppLogin = 2;
    static final int TXVideo_H264_PVOP = 3;

    static final int APP_SMALL_TXTSIZ = 32;
    static final int APP_LARGE_TXTSIZ = 64;

    static final int TIMEROUT_EXCEPTION = 1;
    static final int CONNECTION_EXCEPTION = 2;

    // Message head Condition
    static final int APP_Start_VideoStream = 1;
    static final int APP_Set_P_Action = 22;

    static final int APP_Client_QueryServerMainInfo = 112;
    static final int APP_Client_QueryAllRecInfoEx = 83;
    static final int APP_Client_ControlDevice = 134;
    static final int APP_Client_QueryOnlineDeviceInfo = 130;

    static final int APP_DevInfoInte = 284;

    // returned result from server
    static final int APP_Server_ReplyResult = 0x8001;

    public HashMap<Integer, AV_CtrlList> ctrlList;
    /**
     * These statics are shared by every instance, so a change made through one stream is seen by
     * all the others.
     */
    static String relayHost = "";
    static int relayPort = 8900;
    private static final int ProtocolVersion = 1;
    private static final int CMD_START_REALSTREAM_REQ = 1;
    private static final int CMD_STOP_REALSTREAM_REQ = 2;
    /**
     * Shared across all instances, not kept per connection.
     */
    private static int TransactionNo = 0;

    Handler handPB;

    String mIP;
    int mPort;
    String mUserName;
    String mPasswd;

    protected boolean m_keep_running;
    protected byte[] m_out_bytes;
    protected int m_out_buf_size;

    protected AudioRecord m_out_red;
    protected int recBufSize;
    protected AudioTrack m_out_trk;
    DatagramSocket ds = null;
    ArrayList<HashMap<String, String>> lAddressList = new ArrayList<HashMap<String, String>>();

    int streamType = 2;
    public static boolean settingNVRTI = false;
    int outputWidth;
    int outputHeight;

    boolean isMultiWindows = true;

    public static final int SET_HW_PARAMS_Handler = 3;
    public static final int SHOW_HW_Handler = 4;
    public static final int RUN_RELAY_Handler = 200;

    String isNowFWForWinNVR = "N";

    private static final int VMS_PREVIEW = 3;

    private boolean bisPlayAudio = false;
    private boolean bisPlayAudioPB = false;

    private boolean m_running = false;

    private FFmpegFrameRecorder recorder;

    Bitmap m_Bitmap = null;

    Activity m_MainActivity = null;

    private String m_vehicleId = "";

    boolean isPBCall = false;
    final int FIND_00dcH264 = 1;
    final int FIND_00dcH264_01dcH264 = 2;
    final int FIND_I_FRAME_LEN = 3;
    final int FIND_P_FRAME_LEN = 4;
    final int FIND_AUDIO_FRAME_LEN = 5;
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;
    /**
     * Parser states for the state field. The hundreds digit groups them by source (2xx generic,
     * 3xx IPCAM, 4xx NVR, 5xx cloud, 6xx PC200), and every value must stay unique.
     */
    final int FIND_HEADER = 201;
    final int FIND_DATA = 202;
    final int FIND_IPCAM_BOUNDARY_STR = 301;
    final int FIND_IPCAM_BOUNDARY = 302;
    final int FIND_IPCAM_FRAME_SIZE = 303;
    final int FIND_IPCAM_FRAME = 304;

    final int FIND_NVR_BOUNDARY_STR = 401;
    final int FIND_NVR_BOUNDARY = 402;
    final int FIND_NVR_FRAME_SIZE = 403;
    final int FIND_NVR_FRAME = 404;
    final int FIND_AUDIO_NVR_FRAME = 405;

    final int FIND_CLOUD_BOUNDARY_STR = 501;
    final int FIND_CLOUD_BOUNDARY = 502;
    final int FIND_CLOUD_FRAME_SIZE = 503;
    final int FIND_CLOUD_FRAME = 504;

    final int FIND_PC200_BOUNDARY_STR = 601;
    final int FIND_PC200_BOUNDARY = 602;
    final int FIND_PC200_FRAME_SIZE = 603;
    final int FIND_PC200_FRAME = 604;

    /**
     * Hex text of a four-byte Annex B start code plus the first H.265 NAL header byte. In 0x40 the
     * type bits give 32 (VPS), and in 0x02 they give 1 (trailing picture). Matching works on the
     * hex-string form, not on raw bytes.
     */
    final String H265_HEAD_I ="0000000140";
    final String H265_HEAD_P ="0000000102";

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


    boolean bSetWH = false;

    boolean mFlag = false;

    /**
     * Starts at 2, the same value as FIND_00dcH264_01dcH264.
     */
    int state = 2;

    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    Socket clientSocketXMStreaming = null;
    InputStream isXMStreaming = null;
    OutputStream osXMStreaming = null;
    private boolean bNVR = false;


    boolean initAV = false;
    private avformat.AVFormatContext avFormatContext;
    private boolean isRecording = false;


    boolean XM_login = false;
    String XM_SessionID = "";
    boolean XM_isShowVideo = false;


    String sMacAddress = "";

    long frameCount = 0;
    Date d1 = null;
    Date d2 = null;
    long IFrame_DiffTime = 0;
    int Device_FPS = 0;

    long PFrameCount = 0;
    int PFrame_Gap = 2;
    boolean isCalFPS = false;
    long IFrameCount = 0;

    int frameResolution = 0;

    int widthForDxDVR = 352;
    int heightForDxDVR = 288;

    public boolean HWDecoder = false;
    private MediaDecoder mDecoder = null;
    private FileOutputStream fos = null;
    private SurfaceView mSurfaceView = null;
    private String h264FileName = "";

    boolean haveIFrame = false;

    int HW_w = 0;
    int HW_h = 0;


    Handler handler = null;

    int HWDecoderInitDelayTime = 1500;

    G711UCodec G711Decoder = null;

    boolean bIsFocusView = false;

    boolean bIsNVRAudioOpen = false; //判斷NVR聲音是否開啟

    boolean isIPCAM_P2P = true; //IP Camera 開啟P2P ?


    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;
    PointerPointer pic= null;
    PointerPointer apic= null;
    PointerPointer point2= null;
    avcodec.AVCodec codec = null;

    avcodec.AVPicture avPicture = null;
    swscale.SwsContext img_convert_ctx = null;
    boolean isDK_P2P = false;   //切換P2P/Relay

    int offsetCH = 0;

    boolean isDecoderP = true;

    int streamQuilaty = 1;

    boolean isLiveVideo = true; // true: live  ; false: PB

    String playBack_StartTime = "";
    String playBack_EndTime = "";


    boolean isDK_Relay = false;

    boolean isDownload = false;
    boolean isPushVideo = false;


    private boolean isChangeCH = false;

    fuho_p2p1 p2p1 = null;

    boolean isHomePlay = false;

    String serverIP = "session.vendor.example";

    boolean isGetGPS = false;

    boolean isErrRunRealy = true;
    boolean ischangSub_P2P=false;

    private int frames = 0;
    int mViewIdx;
    long mLCH;
    SettingsInfo settingsInfo;
    int windotype1, windotype2;
    DeviceManagement deviceManagement;

    int[] mViewIdxAry;
    Handler handDownload;
    String deviceName;
    DeviceListView deviceListView;

    /**
     * Single-view form. It decodes through initAV and does not build the control list.
     */
    public GetVideoThread_P2P(Activity m_MainActivity, int mViewIdx, long mLCH, SettingsInfo settingsInfo, Handler handler) {
        this.m_MainActivity = m_MainActivity;
        m_running = true;
        bisPlayAudio = false;
        bisPlayAudioPB = false;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.settingsInfo = settingsInfo;
        // Type 4 marks an NVR. Comparing with an int literal unboxes the Integer, so this compares
        // values, not references.
        if (Integer.valueOf(settingsInfo.getType())==4)
            bNVR = true;
        else
            bNVR = false;

        // Audio starts on only for "play", in any letter case. A null or any other value leaves it
        // off; the null test must come first.
        if (settingsInfo.getIsClickAudio() != null && settingsInfo.getIsClickAudio().equalsIgnoreCase("play")){
            bIsNVRAudioOpen = true;
        }
        else{bIsNVRAudioOpen = false;}

        this.handler = handler;
        // Runs last, after the handler and flags are assigned. Its result is kept in the initAV
        // field, which stays false in the other constructors.
        initAV = initAV(false);

    }

    /**
     * Multi-window form. It takes the live or playback choice and the relay choice, and builds the
     * control list instead of calling initAV.
     */
    public GetVideoThread_P2P(Activity m_MainActivity, int mViewIdx, long mLCH, SettingsInfo settingsInfo, Handler handler,
                              int windotype1, int windotype2, boolean isLiveVideo, String DeviceID, String VehicleID, boolean isRelay) {
        this.windotype1 = windotype1;
        this.windotype2 = windotype2;
        bisPlayAudio = false;
        bisPlayAudioPB = false;
        this.m_MainActivity = m_MainActivity;
        this.isLiveVideo = isLiveVideo;

        // isDK_P2P is the inverse of isRelay: direct P2P when no relay is requested.
        if (!isRelay)
            this.isDK_P2P = true;
        else
            this.isDK_P2P = false;

        this.m_MainActivity = m_MainActivity;
        m_running = true;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.settingsInfo = settingsInfo;
        if (Integer.valueOf(settingsInfo.getType())==4)
            bNVR = true;
        else
            bNVR = false;

        if (settingsInfo.getIsClickAudio() != null && settingsInfo.getIsClickAudio().equalsIgnoreCase("play")){
            bIsNVRAudioOpen = true;
        }
        else{bIsNVRAudioOpen = false;}

        this.handler = handler;
        // Called once all settings, flags and the handler are assigned.
        initCtrlList(this.windotype1, this.windotype2);

    }

    /**
     * Minimal form. It starts with audio playback on and leaves the handler, view index, NVR and
     * NVR-audio flags at their field defaults.
     */
    public GetVideoThread_P2P(Activity m_MainActivity, long mLCH, SettingsInfo settingsInfo) {
        this.m_MainActivity = m_MainActivity;
        m_running = true;
        bisPlayAudio = true;
        this.mLCH = mLCH;
        this.settingsInfo = settingsInfo;

    }

}
