/*
 * Streams one device's live or playback video, its audio or its GPS data, choosing in run()
 * between a P2P session, a relay session and a direct HTTP multipart connection. Decoded frames go
 * either to a hardware MediaDecoder drawing on a SurfaceView or to AV_CtrlList software decoders
 * kept in ctrlList. The constructors fix the mode flags (isDK_P2P, isDK_Relay, bisPlayAudio,
 * isGetGPS, isLiveVideo) and build ctrlList, and run() reads those flags once to pick a runner.
 * This instance is passed into its session objects, and it receives frames through the public
 * UpdatFrame_DK_P2P and UpdatFrame_IPCAM_P2P methods. Other threads steer a running session
 * through SetRunning, changeCH_P2P and changSub_P2P, which set m_running, isChangeCH and the
 * stream quality. The static builders lay out request packets for several device protocols and
 * share one transaction counter.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
 * Runs as a TimerTask, so an instance can be scheduled on a Timer only once; a fresh instance is
 * needed for each run.
 *
 * Holds the decoder state and one AV_CtrlList per channel, keyed by channel or view slot, and
 * builds the binary request packets sent to the device.
 *
 * Builds fixed-size request packets for the device types named in each method. Every builder
 * returns a new zero-filled buffer with fields at fixed offsets.
 *
 * Timer task that streams one device's video, audio or GPS. It chooses between P2P, relay and
 * direct (DK) paths, and it always releases the decoder and AV controls when run() returns.
 *
 * P2P video worker. Among other things it reads lines from sockets, closes
 * the connections, frees codec and scaler resources, takes in frames for
 * hardware or software decoding, and records H.264 to file and MP4.
 */
public class GetVideoThread_P2P extends TimerTask {
    /**
     * Message.what posted by changSub_P2P. The other *_Handler codes below are posted as literal
     * numbers (200, 202, 204, 210, 211, 3, 4) by the runners and frame methods, so changing one of
     * these constants does not change what is sent.
     */
    public final static int CHANGE_SUB_Handler = 203;

    /**
     * Codes the screen's handler receives: 211 ends a hardware P2P session, 202 comes before a
     * channel-change rebuild, 204 carries the GPS reply, and 210 is posted with 4 on each hardware
     * I-frame shown on the control screen.
     */
    public static final int STOP_P2P_Handler = 211;
    public static final int SET_BITMAP_Handler = 202;
    public static final int GET_GPS_Handler = 204;
    public static final int STOP_RELAY_Handler = 210;



    private final static int TRANS_VIDEO_FRAME = 1;

    /**
     * The builders write these tags and versions as literal strings instead of reading these
     * constants, so a protocol change must update both places.
     */
    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION = "V104";

    static final String TXSERVICE_TAG = "3GTX";
    static final String TXSERVICE_VERSION = "V100";

    static final String TXSTREAM_TAG = "3GTS";
    static final String TXSTREAM_VERSION = "V100";

    /**
     * The widths 32, 64 and 128 match the slots the 3GTX builders step over: 32-byte id, password
     * and serial, a 64-byte maker field and 128-byte gaps. Those builders use literals, not these
     * names.
     */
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

    /**
     * These codes show up as literals in the 3GAP builders: 112 in GetWinNVRServerInfo, 83 in
     * GetWinNVRList, 134 in GetRelaySrvAddr and PTZ, 130 in GetDeviceList, 284 in several data
     * sections, and 22 in the PTZ packet.
     */
    static final int APP_Client_QueryServerMainInfo = 112;
    static final int APP_Client_QueryAllRecInfoEx = 83;
    static final int APP_Client_ControlDevice = 134;
    static final int APP_Client_QueryOnlineDeviceInfo = 130;

    static final int APP_DevInfoInte = 284;

    // returned result from server
    static final int APP_Server_ReplyResult = 0x8001;

    /**
     * Null until one of the initCtrlList variants runs. Only the playback/control constructor
     * (when not GPS-only), the home-list video constructor and the settings constructor with
     * window types build it, and setDeviceListView throws NullPointerException on the others.
     */
    public HashMap<Integer, AV_CtrlList> ctrlList;
    static String relayHost = "";
    static int relayPort = 8900;
    private static final int ProtocolVersion = 1;
    private static final int CMD_START_REALSTREAM_REQ = 1;
    private static final int CMD_STOP_REALSTREAM_REQ = 2;
    /**
     * Shared across all instances, not kept per connection.
     *
     * Shared by every instance and every request builder. Each builder stamps the current value
     * and then adds one, and the value wraps to negative after Integer.MAX_VALUE.
     *
     * Starts at 0 and advances once per InitRequest call.
     */
    private static int TransactionNo = 0;

    Handler handPB;

    String mIP;
    int mPort;
    String mUserName;
    String mPasswd;

    protected boolean m_keep_running;
    /**
     * Audio body buffer. runDK and runDKAudio allocate 1024 bytes at start and replace it with a
     * larger array when a part's Content-Length exceeds its size.
     */
    protected byte[] m_out_bytes;
    protected int m_out_buf_size;

    protected AudioRecord m_out_red;
    protected int recBufSize;
    /**
     * Created on demand by playAudioNVR at the first sample rate seen. stopAudio releases it and
     * sets it to null, and only then can a later playAudioNVR build a track at a new rate.
     */
    protected AudioTrack m_out_trk;
    /**
     * UDP socket for the P2P session. runP2P opens it, SetRunning(false) may close it from the
     * calling thread while the session still uses it, and runP2P closes it again on exit or on
     * error.
     */
    DatagramSocket ds = null;
    /**
     * Filled from the "D:" record in runP2P. Each entry holds Address, Port, a 1-based Index and
     * LinkType "0", and getAddressList hands out this same list.
     */
    ArrayList<HashMap<String, String>> lAddressList = new ArrayList<HashMap<String, String>>();

    int streamType = 2;
    public static boolean settingNVRTI = false;
    /**
     * Scaler output size. setAvCodecContextWH sets it from the codec context, and UpdateFrame
     * compares it with the decoded size so it can rebuild the scaler when the stream changes size.
     */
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

    /**
     * Volatile because SetRunning and the runners' own stop paths write it while the run loops
     * poll it. Every constructor sets it to true, so a new instance is ready to run.
     */
    private volatile boolean m_running = false;//程式執行狀態

    private FFmpegFrameRecorder recorder;

    Bitmap m_Bitmap = null;

    Activity m_MainActivity = null;

    private String m_vehicleId = "";

    boolean isPBCall = false;
    /**
     * Step numbers. runDK uses 401-405 and 100 as bare numbers, which equal the FIND_NVR_* values
     * and RECONNECT. runDKAudio uses the same values in hex (0x191-0x195, 0x64).
     */
    final int FIND_00dcH264 = 1;
    final int FIND_00dcH264_01dcH264 = 2;
    final int FIND_I_FRAME_LEN = 3;
    final int FIND_P_FRAME_LEN = 4;
    final int FIND_AUDIO_FRAME_LEN = 5;
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;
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
     * UpdatFrame_DK_P2P compares against the same two hex strings written out again, not against
     * these fields.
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


    /**
     * Latch for AvCodecContextWH: after one resolution header has been parsed, later X-Resolution
     * lines are ignored. runDK and runDKAudio clear it only in their reset paths.
     */
    boolean bSetWH = false;

    boolean mFlag = false;

    /**
     * Current step of the runDK and runDKAudio state machines. 100, or any value that matches no
     * step, closes the socket and waits before reconnecting. It starts at 2, but both loops set it
     * as soon as they open a socket. runRelay also sets 100 when a GPS request gets no host.
     */
    int state = 2;

    /**
     * Direct connection for runDK and runDKAudio. A null clientSocket is their signal to connect
     * again, and CloseConnection sets it back to null.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    Socket clientSocketXMStreaming = null;
    InputStream isXMStreaming = null;
    OutputStream osXMStreaming = null;
    private boolean bNVR = false;


    /**
     * Result of the last initAV call. The settings constructor sets it, and so do the H.265 switch
     * in runDK and changeAV_265.
     */
    boolean initAV = false;
    private avformat.AVFormatContext avFormatContext = null;
    /**
     * Turned on by startRecordingToFile. From then on, hardware-decoded H.264 payloads are
     * appended to fos, starting at the first IDR slice.
     */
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

    /**
     * Switched by runP2P and changSub_P2P. While it is true, UpdatFrame_DK_P2P drops frames for
     * every channel except windotype1 and decodes through mDecoder instead of the controls.
     */
    public boolean HWDecoder = false;  // H/W Decode or S/W Decode
    /**
     * Hardware decoder. UpdatFrame_DK_P2P creates it on an I-frame for DeviceControlActivity, and
     * setMediaCodecRelease releases it. runDK and UpdatFrame_IPCAM_P2P only call methods on it, so
     * it must already exist whenever HWDecoder is true on those paths.
     */
    private MediaDecoder mDecoder = null;
    private FileOutputStream fos = null;
    private SurfaceView mSurfaceView = null;
    private String h264FileName = "";

    /**
     * Recording gate: frames are written only from the first IDR slice on. Nothing in this class
     * clears it once set.
     */
    boolean haveIFrame = false;

    /**
     * Last stream size parsed by any path. getSingleHighResolution returns it, and
     * setAvCodecContextWH also writes it.
     */
    int HW_w = 0;
    int HW_h = 0;


    Handler handler = null;

    /**
     * Milliseconds the decoding thread sleeps after creating a hardware decoder and before it
     * feeds the first frame.
     */
    int HWDecoderInitDelayTime = 1500;

    G711UCodec G711Decoder = null;

    boolean bIsFocusView = false;

    boolean bIsNVRAudioOpen = false; //判斷NVR聲音是否開啟

    boolean isIPCAM_P2P = true; //IP Camera 開啟P2P ?


    /**
     * This instance's own software decoder, separate from each AV_CtrlList's decoder. c is the
     * codec context, picture the decoded frame and avPicture the RGB target; pic and apic wrap
     * them for sws_scale. initAV allocates these, setupScaler rebuilds the RGB side, and FreeAV
     * releases them. point2 is never assigned, so avcodec_open2 gets null options.
     */
    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;
    PointerPointer pic= null;
    PointerPointer apic= null;
    PointerPointer point2= null;
    avcodec.AVCodec codec = null;

    avcodec.AVPicture avPicture = null;
    swscale.SwsContext img_convert_ctx = null;
    /**
     * When true, run() takes runP2P instead of the relay runners, and afterwards frees ctrlList
     * rather than this instance's own decoder.
     */
    boolean isDK_P2P = false;   //切換P2P/Relay

    /**
     * First channel key of the page in initCtrlList(chType, view). For 4 views chType 401-404
     * gives 0, 4, 8 or 12; for 9 views 91 or 92 gives 0 or 9. Any other chType keeps the previous
     * value.
     */
    int offsetCH = 0;

    /**
     * False for the 16-view layout. It is passed to the session runners, and runDK reads it: when
     * false, runDK decodes only parts whose first five bytes match sps_head or pps_head.
     */
    boolean isDecoderP = true;

    /**
     * 0 asks for the main stream and 1 for the sub stream. runP2P turns it into the byte 0x02 or
     * 0x01, and runDK passes it as the stage of InitRequest_NVRTI, where 1 picks the videocif path
     * and 0 the plain video path.
     */
    int streamQuilaty = 1;

    boolean isLiveVideo = true; // true: live  ; false: PB

    String playBack_StartTime = "";
    String playBack_EndTime = "";


    boolean isDK_Relay = false;

    boolean isDownload = false;
    boolean isPushVideo = false;


    private boolean isChangeCH = false;//是否點選不同CH

    /**
     * P2P session, created in runP2P and set back to null when runP2P ends. changeAudio, reSetCall
     * and sendCallData forward to it only while it is set.
     */
    fuho_p2p1 p2p1 = null;

    /**
     * True only for the home-list video constructor. It skips the display measurement in runP2P
     * and picks the single-channel initCtrlList on channel changes.
     */
    boolean isHomePlay = false;

    /**
     * run() replaces this before connecting when the device type is 1.
     */
    String serverIP = "session.vendor.example";//server 網路位址。

    boolean isGetGPS = false;//是否取得Gps資訊

    /**
     * Decides how runP2P ends. False is set when the single HD view picks hardware decoding, and
     * leads to message 211 (stop). True leads to 200, so the screen falls back to relay. Each
     * hardware I-frame on the control screen sets it back to true.
     */
    boolean isErrRunRealy = true;
    /**
     * Once changSub_P2P has run this stays true, so later changeCH_P2P calls keep the sub stream.
     */
    boolean ischangSub_P2P=false;

    private int frames = 0;
    /**
     * Position in mViewIdxAry for relay layouts. The playback/control constructor stores its
     * cTime_type argument here.
     */
    int mViewIdx;
    /**
     * Holds either a one-bit-per-channel mask (P2P path, see chToP2PchLong) or a 0-based channel
     * number (relay and direct paths, which subtract one or take it as given). The same field is
     * read both ways, so its meaning depends on the mode flags.
     */
    long mLCH = 0;//指定播放畫面，用CH BIT表示。
    SettingsInfo settingsInfo;
    /**
     * windotype2 is the number of controls each initCtrlList variant builds (cases 4, 9 and 16 are
     * special). windotype1 is compared with id+1 in UpdatFrame_DK_P2P and returned minus one by
     * getIsPlaymCH. The settings constructor passes it as the page code chType.
     */
    int windotype1 = 0, windotype2 = 0;
    DeviceManagement deviceManagement = null;

    /**
     * Maps a view position to its ctrlList key. It needs at least windotype2 entries for
     * initCtrlList_P2P, and an entry at mViewIdx for initCtrlList_Relay.
     */
    int[] mViewIdxAry = null;
    Handler handDownload;
    String deviceName;
    DeviceListView deviceListView;

	/**
	 * Audio-only form for the control screen. bisPlayAudio makes run() choose runRelayAudio for
	 * P2P-flagged devices and runDKAudio otherwise, and mLCH keeps the 0-based channel LCH-1. No
	 * controls are built, so run() ends with FreeAV.
	 */
	public GetVideoThread_P2P(Activity m_MainActivity, long LCH, DeviceManagement deviceManagement){
		isDK_P2P = false;
		this.m_MainActivity= m_MainActivity;
		m_running      = true;
		this.bisPlayAudio=true;
		mLCH=LCH-1;
		this.deviceManagement=deviceManagement;
	}

	/**
	 * Control or playback screen form. isDK_Relay picks the path: false means P2P with one control
	 * per view from initCtrlList_P2P, and true means relay with one control for view mViewIdx.
	 * When isGetGPS is true no controls are built at all.
	 */
	public GetVideoThread_P2P(Activity m_MainActivity, int[] mViewIdxAry, long mLCH, DeviceManagement deviceManagement, 
			Handler h, int windotype1, int windotype2, boolean isLiveVideo, String playBack_StartTime,
			String playBack_EndTime, boolean isDK_Relay,
			int cTime_type, boolean isDownload, boolean isGetGPS){
		this.windotype1 = windotype1;
		this.windotype2 = windotype2;
		this.bisPlayAudio=false;
		this.bisPlayAudioPB=false;
		bIsNVRAudioOpen=false;
		this.m_MainActivity= m_MainActivity;
		isHomePlay=false;
		this.isLiveVideo=isLiveVideo;
		this.deviceManagement=deviceManagement;
		this.isDownload=isDownload;
		this.isDK_Relay=isDK_Relay;
		this.isGetGPS=isGetGPS;
		
		if(!isDK_Relay)
			isDK_P2P=true;
		else isDK_P2P = false;
		
		this.m_MainActivity= m_MainActivity;
		m_running      = true;
		this.mViewIdxAry=mViewIdxAry;
		this.mViewIdx=cTime_type;
		this.mLCH=mLCH;
		
		// Live video leaves both playback times empty, and runRelay then asks only for the live
		// address.
		if(!isLiveVideo) {
			this.playBack_StartTime=playBack_StartTime;
			this.playBack_EndTime=playBack_EndTime;
		}
		this.handler=h;
		// A download reads its handler from the activity, so m_MainActivity must be a
		// PlayBackVideoActivity here, or the cast throws ClassCastException.
		if(isDownload){
			handDownload = ((PlayBackVideoActivity)m_MainActivity).getHandDownload();
			deviceName=this.deviceManagement.getName();
		}

		if(!isGetGPS) {
			if(isDK_P2P)
				initCtrlList_P2P(this.windotype2);
			else initCtrlList_Relay(this.windotype2);
		}
	}


	/**
	 * Home-list video form: one control for the device's play channel. P2P keeps mLCH as a one-bit
	 * mask and relay keeps a 0-based number, but both key the control 0-based. Example: play
	 * channel "3" gives P2P mLCH 4 (binary 100) and relay mLCH 2, and the key is 2 in both cases.
	 */
	public GetVideoThread_P2P(DeviceListView deviceListView, int cType, DeviceManagement deviceManagement, Handler h, boolean isDK_Relay) {
		this.streamQuilaty=1;
		this.windotype1 = 0;
		this.windotype2 = 0;
		this.bisPlayAudio=false;
		this.bisPlayAudioPB=false;
		bIsNVRAudioOpen=false;
		isHomePlay=true;
		this.deviceListView=deviceListView;
		isLiveVideo=true;
		this.deviceManagement=deviceManagement;
		this.isDK_Relay=isDK_Relay;
		m_running      = true;
		this.mViewIdx=cType;
		this.handler=h;

		if(!isDK_Relay) {
			isDK_P2P=true;
			mLCH= chToP2PchLong(deviceManagement.getPlayCH());
			initCtrlList(Integer.valueOf(deviceManagement.getPlayCH()));
		} else {
			isDK_P2P = false;
			mLCH = Integer.valueOf(deviceManagement.getPlayCH())-1;
			initCtrlList((int) (mLCH));
		}
		
	}

	/**
	 * Home-list audio form. Like the first constructor, it stores the 0-based channel and builds
	 * no controls.
	 */
	public GetVideoThread_P2P(DeviceListView deviceListView, DeviceManagement deviceManagement) {
		this.isDK_P2P = false;
		this.deviceListView=deviceListView;
		m_running      = true;
		this.bisPlayAudio=true;
		mLCH=Integer.valueOf(deviceManagement.getPlayCH())-1;
		this.deviceManagement=deviceManagement;
	}

    /**
     * Builds this instance's own H.264 software decoder right away with initAV(false). Settings
     * type 4 sets bNVR, and NVR audio is on when IsClickAudio equals "play", ignoring case. No
     * controls are built.
     */
    public GetVideoThread_P2P(Activity m_MainActivity, int mViewIdx, long mLCH, SettingsInfo settingsInfo, Handler handler) {
        this.m_MainActivity = m_MainActivity;
        m_running = true;
        bisPlayAudio = false;
        bisPlayAudioPB = false;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.settingsInfo = settingsInfo;
        // Integer.valueOf throws NumberFormatException when the settings type is not a number, so
        // construction fails.
        if (Integer.valueOf(settingsInfo.getType())==4)
            bNVR = true;
        else
            bNVR = false;

        if (settingsInfo.getIsClickAudio() != null && settingsInfo.getIsClickAudio().equalsIgnoreCase("play")){
            bIsNVRAudioOpen = true;
        }
        else{bIsNVRAudioOpen = false;}

        this.handler = handler;
        initAV = initAV(false);

    }

    /**
     * Builds one control per view with initCtrlList(windotype1, windotype2), keyed by page offset.
     * isRelay false sets isDK_P2P. The DeviceID and VehicleID arguments are not stored.
     */
    public GetVideoThread_P2P(Activity m_MainActivity, int mViewIdx, long mLCH, SettingsInfo settingsInfo, Handler handler,
                              int windotype1, int windotype2, boolean isLiveVideo, String DeviceID, String VehicleID, boolean isRelay) {
        this.windotype1 = windotype1;
        this.windotype2 = windotype2;
        bisPlayAudio = false;
        bisPlayAudioPB = false;
        this.m_MainActivity = m_MainActivity;
        this.isLiveVideo = isLiveVideo;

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
        initCtrlList(this.windotype1, this.windotype2);

    }

    public GetVideoThread_P2P(Activity m_MainActivity, long mLCH, SettingsInfo settingsInfo) {
        this.m_MainActivity = m_MainActivity;
        m_running = true;
        bisPlayAudio = true;
        this.mLCH = mLCH;
        this.settingsInfo = settingsInfo;

    }

    /**
     * Passes the new list view to every existing control.
     */
    public void setDeviceListView(DeviceListView listView2) {
        this.deviceListView = listView2;

        for (Integer key2 : ctrlList.keySet()) {
            AV_CtrlList obj = ctrlList.get(key2);
            obj.setDeviceListView(deviceListView);
        }
    }


    /**
     * Home-list variant: one control for a single channel. On the P2P path the caller passes the
     * raw 1-based play channel, so the key drops by one; the relay caller already passes the
     * 0-based mLCH. If the control's decoder fails to initialise, the map stays empty and its
     * frames are dropped.
     */
    private void initCtrlList(int view){
        ctrlList = new HashMap<>();
        AV_CtrlList obj1 = new AV_CtrlList(deviceListView,isHomePlay,isDK_Relay,deviceManagement);
        if(obj1.initAV(false)){
            obj1.setmViewIdx(-1);
            obj1.setM_running(true);
            obj1.setChannel(view);
            int ch_ = view;
            if (isDK_P2P) ch_ -= 1;
            ctrlList.put(ch_, obj1);
        }
    }

    /**
     * Relay variant: one control for the view at mViewIdx, keyed mViewIdxAry[mViewIdx]. The
     * control's view slot depends on the layout. With 4 views, positions 2 and 3 give 5 and 6 and
     * the rest add 1 (0→1, 1→2). With 9 views, positions 3-5 add 2, 6-8 add 3 and the rest add 1
     * (4→6, 7→10). With 16 views every position adds 1. Other layouts get -1.
     */
    private void initCtrlList_Relay(int view){
        ctrlList = new HashMap<>();
        AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity,isDK_Relay,deviceManagement,isLiveVideo);
        if(obj1.initAV(false)){
            switch (view){
                default:
                    obj1.setmViewIdx(-1);
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 4:
                    if(mViewIdx == 2|| mViewIdx == 3){
                        obj1.setmViewIdx(mViewIdx + 3);
                    }else{
                        obj1.setmViewIdx(mViewIdx + 1);
                    }
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 9:
                    if(mViewIdx == 3|| mViewIdx == 4 || mViewIdx == 5){
                        obj1.setmViewIdx(mViewIdx + 2);
                    }else if(mViewIdx == 6|| mViewIdx == 7 || mViewIdx == 8){
                        obj1.setmViewIdx(mViewIdx + 3);
                    }else{
                        obj1.setmViewIdx(mViewIdx + 1);
                    }
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 16:
                    obj1.setmViewIdx(mViewIdx + 1);
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    // Sixteen views turn isDecoderP off, and the session runners receive that
                    // value.
                    isDecoderP = false;
                    break;
            }
        }
    }

    /**
     * P2P variant: one control per view for i from 0 to view-1, keyed mViewIdxAry[i], with slot
     * numbers as in initCtrlList_Relay but taken from i. A control whose initAV fails is left out,
     * so the map may hold fewer than view entries.
     */
    private void initCtrlList_P2P(int view){
        ctrlList = new HashMap<>();

        for(int i=0; i <view ; i++){
            AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity,isDK_Relay,deviceManagement,isLiveVideo);
            if(obj1.initAV(false)){
                switch (view){
                    default:
                        obj1.setmViewIdx(-1);
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 4:
                        if(i == 2|| i == 3){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 9:
                        if(i == 3|| i == 4 || i == 5){
                            obj1.setmViewIdx(i + 2);
                        }else if(i == 6|| i == 7 || i == 8){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 16:

                        obj1.setmViewIdx(i + 1);
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        isDecoderP = false;
                        break;
                }
            }
        }

    }


    /**
     * Variant for the settings constructor, where chType names the page. Example: view 4 with
     * chType 402 sets offsetCH to 4, so the keys are 4 to 7. The 16-view case keys 0 to 15 with no
     * offset. In the default case every control is stored under chType-1, each one replacing the
     * last, so one entry remains.
     */
    private void initCtrlList(int chType, int view){
        ctrlList = new HashMap<>();

        for(int i=0; i <view ; i++){
            AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity);
            if(obj1.initAV(false)){
                switch (view){
                    default:
                        obj1.setmViewIdx(-1);
                        obj1.setM_running(true);
                        ctrlList.put(chType - 1, obj1);
                        break;
                    case 4:
                        if(i == 2|| i == 3){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        if(chType == 401){
                            offsetCH = 0;
                        }else if(chType == 402){
                            offsetCH = 4;
                        }else if(chType == 403){
                            offsetCH = 8;
                        }else if(chType == 404){
                            offsetCH = 12;
                        }
                        ctrlList.put(offsetCH+i, obj1);

                        break;
                    case 9:
                        if(i == 3|| i == 4 || i == 5){
                            obj1.setmViewIdx(i + 2);
                        }else if(i == 6|| i == 7 || i == 8){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        if(chType == 91){
                            offsetCH = 0;
                        }else if(chType == 92){
                            offsetCH = 9;
                        }
                        ctrlList.put(offsetCH+i, obj1);

                        break;
                    case 16:

                        obj1.setmViewIdx(i + 1);
                        obj1.setM_running(true);
                        ctrlList.put(i, obj1);
                        isDecoderP = false;
                        break;
                }
            }
        }

    }

    /**
     * True while hardware decoding is chosen; the size to use is then available from
     * getSingleHighResolution.
     */
    public boolean isSingleHighResolution() {
        return HWDecoder ;
    }
    /**
     * Returns a new {HW_w, HW_h} array; both values are 0 until some path has parsed a size.
     */
    public int[] getSingleHighResolution(){
        int resolution[] ;
        resolution = new int[2];
        resolution[0]= HW_w;
        resolution[1]= HW_h;
        return resolution ;
    }


    /**
     * Snapshot from the hardware decoder, or null when there is none.
     */
    public byte[] getMediaCodecImageData(){
        if(mDecoder != null){
            return mDecoder.captureImage();
        }else {
            return null ;
        }
    }
    /**
     * Can be called repeatedly. If release throws, the error is only logged and mDecoder keeps its
     * old reference.
     */
    public void setMediaCodecRelease(){

        try {
            if(mDecoder != null){
                mDecoder.release();
                mDecoder = null ;
            }
        }catch (Exception e){
            Log.d("TAG","err setMediaCodecRelease");
        }

    }

    public void setIsFocusView(boolean isFocusView){
        this.bIsFocusView = isFocusView;
    }


    /**
     * Builds this instance's FFmpeg decoder, with isX2 choosing which one. The steps stop at the
     * first failure and return false, leaving whatever was already allocated in the fields for
     * FreeAV to release. The context is opened before the pixel format and 352x288 size are set,
     * so those values only seed c and the first scaler until setAvCodecContextWH or the decoder
     * changes them.
     */
    private boolean initAV(boolean isX2){
        boolean isSuc = true ;
        avcodec.avcodec_register_all();

        if(isX2 == true ){
            // HEVC decoder
            codec = avcodec.avcodec_find_decoder(174);
        }else{
            codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
        }

        if(codec == null){
            return false;
        }

        c = avcodec.avcodec_alloc_context3(codec);

        if(c == null){
            return false;
        }

        // Where the codec supports it, truncated mode lets the decoder accept packets that do not
        // end on a frame boundary.
        if ((codec.capabilities() & avcodec.AV_CODEC_CAP_TRUNCATED) != 0){
            c.flags(c.flags() | avcodec.AV_CODEC_FLAG_TRUNCATED);
        }

        if(avcodec.avcodec_open2(c, codec, point2) < 0){
            return false;
        }

        c.pix_fmt(avutil.AV_PIX_FMT_YUV420P);

        c.width(352);
        c.height(288);
        // avPicture is only an empty holder here; setupScaler allocates its pixel buffer.
        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();
        if(picture == null){
            return false;
        }
        pic = new PointerPointer<>(picture);
        apic = new PointerPointer<>(avPicture);

        return isSuc;
    }

    /**
     * Stops or resumes from another thread. On the P2P and relay paths it copies the flag to every
     * control, and when stopping it also closes ds. Any exception, such as a null ctrlList, is
     * swallowed, and the ds close is then skipped.
     */
    public void SetRunning(boolean bRun){
        this.m_running = bRun;

        try {
            if (isDK_P2P || isDK_Relay) {
                Log.d("TAG20221219","SetRunning start "+m_running);
                //set "is running" in all CH Thread - main view
                for (Integer key2 : ctrlList.keySet()) {

                    AV_CtrlList obj = ctrlList.get(key2);
                    if(obj != null){
                        obj.setM_running(m_running);
                    }
                }
                Log.d("TAG20221219","SetRunning end");
            }
            if (m_running != true){
                if(ds != null){
                    ds.close();
                    ds.disconnect() ;
                    ds = null ;
                }
            }
        }catch (Exception e){

        }
    }
    public boolean getRunning(){
        return m_running;
    }

    /**
     * True when the device record is flagged P2P "Y" and has a non-empty UID; false when there is
     * no device record.
     */
    public boolean isP2PConnect(){
        boolean isp2pConnect = false ;
        if (deviceManagement != null && deviceManagement.getIs_P2P().equals("Y") && !deviceManagement.getUid().equals("")) {
            isp2pConnect = true ;
        }
        return isp2pConnect ;
    }

    /**
     * Searches obuf[0..obufLen) for the tbufLen-byte pattern. dir 0 returns the first match and
     * any other dir returns the last. Example: in {1,2,3,2,3}, looking for {2,3} gives 1 with dir
     * 0 and 3 with dir 1. The result is -1 when there is no match, when tbufLen exceeds obufLen,
     * or when tbufLen is 0, because the inner match check then never runs.
     */
    private int findfrombuffer(byte[] obuf, int obufLen, byte[] tbuf, int tbufLen, int dir)
    {
        int i, j;

        if (dir == 0)
        {
            for (i = 0; i <= obufLen - tbufLen; i++) {
                for (j = 0; j < tbufLen && obuf[i+j] == tbuf[j]; j++) {
                    if (j == tbufLen-1) {
                        return i;
                    }
                }
            }
        }
        else
        {
            for (i= obufLen-tbufLen; i >= 0; i--)
            {
                for (j = 0; j < tbufLen && obuf[i+j] == tbuf[j]; j++)
                    if (j == tbufLen-1)
                        return i;
            }
        }
        return -1;
    }
    /**
     * Little-endian: each step stores the current top byte and shifts left, filling from index 3
     * down to 0. Example: 0x01020304 becomes {04,03,02,01}. Copying only the first two bytes
     * therefore gives the low 16 bits, which is how the XM builders write their command codes.
     */
    private static byte[] toByteArray2(int value) {
        byte[] rtn = new byte[4];
        for (int b = 3 ; b >= 0; b--) {
            rtn[b] = Integer.valueOf(value >>> 24).byteValue();
            value <<= 8;
        }
        return rtn;
    }
    /**
     * Reads b[0..3] as little-endian; b[3] is shifted in first and ends up as the top byte.
     * toInt2(toByteArray2(x)) returns x, and b must hold at least four bytes.
     */
    public static int toInt2(byte[] b) {
        int rtn = 0;
        for (int i = 3; i >= 0; i--) {
            rtn <<= 8;
            rtn |= (b[i] & 0xFF);
        }
        return rtn;
    }

    /**
     * Builds the XM login packet: a 20-byte header and then a JSON body. Header offsets: 0 holds
     * 0xFF, 1 holds 0x01, 4-7 the session (zero here), 8-11 the transaction number, 14-15 the
     * command 1000 and 16-19 the body length, all little-endian. The body starts at 20 and must
     * fit in the remaining 480 bytes, or arraycopy throws. An empty user name or password falls
     * back to admin with an empty password.
     */
    public static byte[] InitRequestXM_Login(String username, String password){
        if ((username.equals("")) || (password.equals(""))){
            username = "admin";
            password = "";
        }

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        // ByteBuffer.allocate(4).put(b).array() is a four-byte array whose first byte is b, and
        // only that byte is copied.
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1000), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%s%s%s",
                "{",
                " \"EncryptType\" : \"None\",",
                " \"LoginType\" : \"DVRIP-Mobile\",",
                " \"PassWord\" : \"", password, "\",",
                " \"UserName\" : \"", username, "\"",
                "}"
        );
        // The length is counted in bytes of the platform default charset, the same encoding used
        // for the copy on the next step.
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    /**
     * Same layout as the login packet, with command 1020 and the session id at offset 4. The
     * session string may carry a 0x prefix. hexToBytes2 reverses the parsed bytes, so "0x00000012"
     * puts 0x12 at offset 4, little-endian like the other fields. The hex part must give at least
     * four bytes, or the copy throws.
     */
    public static byte[] InitRequest_SYSINFO_REQ(String sessionID){
        byte[] pDataBCP = new byte[500];
        String token = "SystemInfo";
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1020), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%s%s",
                "{",
                " \"SessionID\" : \"0x", strHex, "\",",
                " \"Name\" : \"", token, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    /**
     * Keep-alive packet: the same header with command 1006, and a body holding the name and the
     * session.
     */
    public static byte[] InitRequestXM_KeepAlive(String sessionID){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1006), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s",
                "{",
                " \"Name\" : \"KeepAlive\",",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    /**
     * Same header with command 1472; the body carries only the session id.
     */
    public static byte[] InitRequestXM_USERS_GET(String sessionID){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1472), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s",
                "{",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    /**
     * Logout packet: command 1001 with an empty Name in the body.
     */
    public static byte[] InitRequestXM_Logout(String sessionID){
        byte[] pDataBCP = new byte[500];

        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1001), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);
        String body2 = String.format("%s%s%s%s%s%s",
                "{",
                "\"Name\" : \"\",",
                "\"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    /**
     * OPMonitor Claim packet, command 1413. isHighNode picks StreamType Main, otherwise Extra; the
     * transport is TCP in both cases.
     */
    public static byte[] InitRequestXM_LiveStreamingClaim(int chNum, String sessionID, boolean isHighNode){
        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1413), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = "";
        if(isHighNode){
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Claim\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }else{
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Claim\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"StreamType\" : \"Extra\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }

        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    /**
     * OPMonitor Start packet, command 1410, with CombinMode NONE. The stream type follows
     * isHighNode as in the claim packet, so a caller sends the claim and then the start with the
     * same flag.
     */
    public static byte[] InitRequestXM_LiveStreamingStart(int chNum, String sessionID, boolean isHighNode){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1410), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = "";
        if(isHighNode){
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Start\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }else{
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Start\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"CombinMode\" : \"NONE\", \"StreamType\" : \"Extra\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }

        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    /**
     * OPMonitor Stop packet. It is stamped with 1410, like the start packet, and always names the
     * Sub stream type; the channel is formatted with %d.
     */
    public static byte[] InitRequestXM_LiveStreamingStop(int chNum, String sessionID){
        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1410), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%d%s%s%s%s%s%s%s%s%s%s",
                "{",
                " \"Name\" : \"OPMonitor\",",
                " \"OPMonitor\" : {",
                " \"Action\" : \"Stop\",",
                " \"Parameter\" : {",
                " \"Channel\" : ", chNum, ",",
                " \"CombinMode\" : \"NONE\",",
                " \"StreamType\" : \"Sub\",",
                " \"TransMode\" : \"TCP\"",
                "}",
                "},",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    /**
     * Two hex digits per byte, kept in order; an odd trailing digit is ignored. Example: "0aff"
     * gives {0x0a, -1}. The value>127 step matches what the byte cast already does. A non-hex
     * character yields digit -1, which spoils that byte.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length() / 2;

        int value;
        byte[] buffer = new byte[len];
        char[] charArr = str.toCharArray();
        for (int i = 0; i < len; i++) {
            value = (Character.digit(charArr[i * 2], 16) << 4) | Character.digit(charArr[i * 2 + 1], 16);
            if (value > 127){
                value = value - 256;
            }
            buffer[i] = (byte) value;
        }
        return buffer;
    }
    // Same as hexToBytes, but writes the bytes in reverse order
    public static byte[] hexToBytes2(String str){
        // Example: "0a0b" gives {0x0b, 0x0a}. The builders use this to store the session id in the
        // same little-endian order as their other fields.
        int len = str.length() / 2;
        int value;
        byte[] buffer = new byte[len];
        char[] charArr = str.toCharArray();
        for (int i = 0; i < len; i++) {
            value = (Character.digit(charArr[i * 2], 16) << 4) | Character.digit(charArr[i * 2 + 1], 16);
            if (value > 127){
                value = value - 256;
            }
            buffer[(len-1)-i] = (byte) value;
        }
        return buffer;
    }

    /**
     * Lower-case hex with two digits per byte. Adding 0x100 forces a leading 1 that substring(1)
     * then drops, so 0x05 becomes "05" rather than "5". Null input throws inside the try and
     * returns "".
     */
    public static String getHexString(final byte[] b) {
        try {
            final StringBuilder result = new StringBuilder();
            for (final byte element : b) {
                result.append(
                        Integer.toString((element & 0xFF) + 0x100, 16).substring(1));
            }
            return result.toString();
        } catch (final Exception e) {
            e.getMessage();
        }
        return "";
    }

    /**
     * Unlike hexToBytes, an odd-length string throws StringIndexOutOfBoundsException on the last
     * pair.
     */
    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(
                    s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null for any text that is not a JSON object.
     */
    JSONObject getJosnFormat(final String value) {
        try {
            JSONObject jsonobj = new JSONObject(value);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recognises upper-case digits only: 'a' returns -1.
     */
    private static byte charToByte(final char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Joins the arrays in list order into one new array; an empty list gives an empty array.
     */
    public static byte[] sysCopy(final List<byte[]> srcArrays) {
        int len = 0;
        for (final byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        final byte[] destArray = new byte[len];
        int destLen = 0;
        for (final byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Builds a 500-byte big-endian request, unlike the little-endian 3GAP and 3GTX builders. The
     * words at 0, 4, ..., 36 hold 1, 3, the transaction number, 0, 104, 1, 84, the channel bit, 1
     * and 0. The id starts at 40 and the password at 72.
     */
    public static byte[] InitRequest(final int channel, final String id,
                                     final String pw) {

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }

        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0x00000003).array(), 0,
                iPacketData, 4, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(TransactionNo).array(), 0,
                iPacketData, 8, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData,
                12, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(104).array(), 0,
                iPacketData, 16, 4);
        TransactionNo++;
        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                20, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(84).array(), 0, iPacketData,
                24, 4);
        // Channel 2 gives the mask 4 (1<<2). Java masks the shift count to five bits, so channel
        // 32 gives the same mask as channel 0.
        System.arraycopy(ByteBuffer.allocate(4).putInt(1 << channel).array(), 0,
                iPacketData, 28, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                32, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData,
                36, 4);
        // An id longer than 32 bytes runs into the password field at 72.
        System.arraycopy(id.getBytes(), 0, iPacketData, 40, id.getBytes().length);
        System.arraycopy(pw.getBytes(), 0, iPacketData, 72, pw.getBytes().length);
        return iPacketData;
    }

    /**
     * 76-byte login packet. Offset 0 holds big-endian 72, which is the packet length less this
     * four-byte word. Bytes 8-19 are fixed, the id starts at 20 (cut to 32 bytes), the password at
     * 52 (cut to 16), a zero word sits at 68, and the low byte of channel goes at 73.
     */
    private byte[] DVR1648InitRequest(final int channel, final String id, final String pw) {

        byte[] iPacketData = new byte[76];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }

        System.arraycopy(ByteBuffer.allocate(4).putInt(72).array(), 0,
                iPacketData, 0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0,
                iPacketData, 4, 4);
        iPacketData[8] = 0x28;
        iPacketData[9] = 0;
        iPacketData[10] = 0x04;
        iPacketData[11] = 0;
        iPacketData[12] = 0x05;
        iPacketData[13] = 0;
        iPacketData[14] = 0;
        iPacketData[15] = 0;

        iPacketData[16] = 0x29;
        iPacketData[17] = 0;
        iPacketData[18] = 0x38;
        iPacketData[19] = 0;

        // id is limited to 32 bytes, pw to 16 bytes
        if (id.getBytes().length > 32) {
            System.arraycopy(id.getBytes(), 0, iPacketData, 20, 32);
        } else {
            System.arraycopy(id.getBytes(), 0, iPacketData, 20, id.getBytes().length);
        }
        if (pw.getBytes().length > 16) {
            System.arraycopy(pw.getBytes(), 0, iPacketData, 52, 16);
        } else {
            System.arraycopy(pw.getBytes(), 0, iPacketData, 52, pw.getBytes().length);
        }
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData, 68, 4);

        iPacketData[72] = 0;
        iPacketData[73] = (byte) (channel & 0xff);
        iPacketData[74] = 0;
        iPacketData[75] = 0;

        return iPacketData;
    }

    /**
     * HTTP GET for /vb.htm with resol inserted as the resolution value. pw is sent as the Basic
     * credential, already encoded by the caller, and id as Host; channel and stage are not used.
     * The request must fit in 500 bytes, and the rest of the buffer stays zero.
     */
    public static byte[] InitRequest_IPCamSetPrmt(int channel, String id, String pw, int stage, String resol) {
        String query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                "GET /vb.htm?videocodec=1&videocodeccombo=2&videocodecres=", resol, "&framerate2=2&bitrate2=512&framerate1=0&t=1341462333 HTTP/1.1\r\n"
                , "User-Agent: VacronViewer for Android\r\n"
                , "Accept: */*\r\n"
                , "Authorization: Basic "
                , pw
                , "\r\n"
                , "Range: bytes=0-\r\n"
                , "Host: "
                , id
                , "\r\n"
                , "Connection: close\r\n"
                , "\r\n"
        );

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    /**
     * stage 0 queries /vb.htm, 1 asks for the avccif stream and 2 for the video0 stream. Any other
     * stage leaves the query empty and returns 500 zero bytes.
     */
    public static byte[] InitRequest_IPCamTI(final int channel, final String id, final String pw, int stage) {
        String query = "";

        if(stage==2){
            query = "GET /video0.m4v?t=1341462333 HTTP/1.1\r\n"
                    + "User-Agent: VacronViewer for Android\r\n" + "Accept: */*\r\n"
                    + "Authorization: Basic " + pw + "\r\n"
                    + "Range: bytes=0-\r\n" + "Host: " + id + "\r\n"
                    + "Connection: close\r\n" + "\r\n";
        }

        if(stage==1) {
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s", "GET /ipcam/avccif.m4v?t=1341462333 HTTP/1.1\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n"
            );
        }else if(stage==0){
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s", "GET /vb.htm?videocodec&videocodeccombo&videocodecres HTTP/1.1\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n"
            );
        }

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }


    /**
     * Only stage 1 builds a request (/videocif<channel>.m4v); any other stage returns all zeros.
     */
    public static byte[] InitRequest_Pc200(final int channel, final String id, final String pw,int stage) {
        String query = "";

        if(stage==1){
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /videocif", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        }

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    /**
     * stage 1 asks for /videocif<channel>.m4v and stage 0 for /video<channel>.m4v; other stages
     * return all zeros. runDK passes streamQuilaty as the stage and mLCH as the channel, so the
     * sub stream of channel 2 asks for /videocif2.m4v.
     */
    public static byte[] InitRequest_NVRTI(final int channel, final String id, final String pw, int stage) {
        String query = "";

        if (stage == 1) {
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /videocif", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");


        } else if (stage == 0) {
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /video", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        }


        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }


    /**
     * stage 1 asks for the stream of req_mac and stage 0 for the device list (command=getlist),
     * both tagged with app_mac; other stages return zeros. Three spaces separate the path from
     * HTTP/1.1.
     */
    public static byte[] InitRequest_Cloud(final String req_mac, final String id, final String pw, int stage, String app_mac) {
        String query = "";

        if (stage == 1) {
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /ipcam/avccif.m4v?app_mac=", app_mac, "&req_mac=", req_mac,
                    "   HTTP/1.1\r\n",
                    "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        } else if (stage == 0) {
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /ipcam/avccif.m4v?app_mac=", app_mac,
                    "&command=getlist   HTTP/1.1\r\n",
                    "Authorization: Basic ",
                    pw,
                    "\r\n",

                    "User-Agent: VacronViewer for Android\r\n",
                    "Accept: */*\r\n",
                    "Range: bytes=0-\r\n",
                    "Host: ",
                    id,
                    "\r\n",
                    "Connection: close\r\n",
                    "\r\n");
        }


        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    /**
     * 510-byte 3GTX packet: tag at 0, version at 4, then command 2 at 8 and length 490 at 12, both
     * little-endian. The data holds id at 16, password at 48, serial at 80, maker at 112 (64
     * bytes), then the bytes 2, 1 and channel+mode at 176-178. 260 zero bytes are skipped, then id
     * again at 439, password at 471 and 0x01 at 503.
     */
    public static byte[] InitRequest_WinNVR(final int channel, final String id, final String pw, final String manuf, final String sno, final int mode) {
        byte[] iPacketData = new byte[510];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GTX".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GTX".getBytes().length);
        int offset = 0 + "3GTX".getBytes().length;
        System.arraycopy(
                "V100".getBytes(), 0, //Version
                iPacketData, offset,
                "V100".getBytes().length);
        offset += "V100".getBytes().length;
        System.arraycopy(toByteArray2(2), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(490), 0,//Data Length
                iPacketData, offset, 4);


        offset += 4;

        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);
        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);
        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);
        offset += 32;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 1).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        // channel+mode is cast to a byte, so sums above 127 come out negative.
        System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + mode)).array(), 0, iPacketData,
                offset, 1);


        offset += 1;
        offset += 128;
        offset += 2;

        offset += 128;
        offset += 2;

        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);
        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);
        offset += 32;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 0x01).array(), 0, iPacketData,
                offset, 1);


        return iPacketData;
    }

    /**
     * 3GTX packet with data length 164, so the data runs from 16 to 180. id sits at 16, password
     * at 48, serial at 80 and maker at 112. Byte 176 is 2, byte 177 is 2 for the main stream or 1
     * for the sub stream, and byte 178 is channel+1, because the caller passes a 0-based channel
     * (0 gives 1).
     */
    public static byte[] InitRequest_VDVR(final int channel, final String id, final String pw, final String manuf, final String sno, boolean isMainStream) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GTX".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GTX".getBytes().length);
        int offset = 0 + "3GTX".getBytes().length;
        System.arraycopy(
                "V100".getBytes(), 0, //Version
                iPacketData, offset,
                "V100".getBytes().length);
        offset += "V100".getBytes().length;
        System.arraycopy(toByteArray2(2), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(164), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        if (isMainStream) {
            System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                    offset, 1);
            offset += 1;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + 1)).array(), 0, iPacketData,
                    offset, 1);
        } else {
            System.arraycopy(ByteBuffer.allocate(1).put((byte) 1).array(), 0, iPacketData,
                    offset, 1);
            offset += 1;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + 1)).array(), 0, iPacketData,
                    offset, 1);
        }

        offset += 1;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 0).array(), 0, iPacketData,
                offset, 1);


        return iPacketData;
    }

    /**
     * 3GAP V104 packet. After the tag and version come little-endian words 1, 134 and 84 at 8, 12
     * and 16. Then come id at 20, password at 52 and serial at 84, words 1, 84 and 1 at 116, 120
     * and 124, maker at 128 (64 bytes), channel+1 at 192 and zeros at 196 and 200.
     */
    public static byte[] InitRequest_VDVR_GetRelaySrvAddr(final int channel, final String id, final String pw, final String manuf, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(134), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(toByteArray2(84), 0, //Device Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(1), 0,//Result Code
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(84), 0,//Client Type
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(1), 0,//Stream Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(toByteArray2(channel + 1), 0,//Channel Index
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(toByteArray2(0), 0,//Client Socket
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(0), 0,//Address
                iPacketData, offset, 4);

        return iPacketData;
    }

    /**
     * Same layout as GetRelaySrvAddr, but with 22 in the word at 124 and four bytes at 196: ctrl
     * (low byte only), 0xFF, 0x11 and 0x00. The address word after them stays zero.
     */
    public static byte[] InitRequest_VDVR_PTZ(final int channel, final String id, final String pw, final String manuf, final String sno,final int ctrl) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(134), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(toByteArray2(84), 0, //Device Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(1), 0,//Result Code
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(84), 0,//Client Type
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(22), 0,
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(toByteArray2(channel + 1), 0,//Channel Index
                iPacketData, offset, 4);


        offset += 4;
        byte[] ctrl_byte ={(byte)ctrl,(byte)0xff,0x11,0x00};

        System.arraycopy(ctrl_byte, 0,//PTZ control
                iPacketData, offset, 4);

        offset += 4;
        byte[] address_byte = new byte[4];
        ctrl_byte[0] = 0x00;
        ctrl_byte[1] = 0x00;
        ctrl_byte[2] = 0x00;
        ctrl_byte[3] = 0x01;

        System.arraycopy(address_byte, 0,//Address
                iPacketData, offset, 4);

        return iPacketData;
    }


    /**
     * 3GAP packet with words 1, 130 and 284 at 8, 12 and 16, then id, password and serial at 20,
     * 52 and 84, and a zero word at 116.
     */
    public static byte[] InitRequest_VDVR_GetDeviceList(final String id, final String pw, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(130), 0,
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(toByteArray2(284), 0,
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(0), 0,//Result Code
                iPacketData, offset, 4);


        return iPacketData;
    }

    /**
     * Same layout as GetDeviceList, but the words at 8 and 12 are 5 and 112.
     */
    public static byte[] InitRequest_VDVR_GetWinNVRServerInfo(final String id, final String pw, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(5), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(112), 0,
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(toByteArray2(284), 0,
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(0), 0,//Result Code
                iPacketData, offset, 4);


        return iPacketData;
    }

    /**
     * Same layout again, with words 5, 83 and 284 at 8, 12 and 16. Each string must fit its
     * 32-byte slot, or it overwrites the next field, and a string past the end of the buffer makes
     * arraycopy throw.
     */
    public static byte[] InitRequest_VDVR_GetWinNVRList(String userAcc, String userPwd, String deviceUid)//取得nvr名稱功能
    {
        byte[] package_data = new byte[500];
        for (int i = 0; i < 500; i++)
            package_data[i] = (byte) 0;

        int startidx = 0;

        //header
        System.arraycopy("3GAP".getBytes(), 0, package_data, startidx, "3GAP".getBytes().length);
        startidx += "3GAP".getBytes().length;//Magic Number長度為4byte

        //protocl version
        String protocl_version = "V104";
        System.arraycopy(protocl_version.getBytes(), 0, package_data, startidx, protocl_version.getBytes().length);
        startidx += protocl_version.getBytes().length;


        //packageID
        int packageid = 83;

        System.arraycopy(toByteArray2(5), 0, package_data, startidx, 4);
        startidx += 4;
        System.arraycopy(toByteArray2(packageid), 0, package_data, startidx, 4);
        startidx += 4;

        //payload length
        int paylen = 284;

        System.arraycopy(toByteArray2(paylen), 0, package_data, startidx, 4);
        startidx += 4;

        //User Account
        System.arraycopy(userAcc.getBytes(), 0, package_data, startidx, userAcc.getBytes().length);
        startidx += 32;  //account   32byte

        //User Password
        System.arraycopy(userPwd.getBytes(), 0, package_data, startidx, userPwd.getBytes().length);
        startidx += 32;

        //User Device UID
        System.arraycopy(deviceUid.getBytes(), 0, package_data, startidx, deviceUid.getBytes().length);
        startidx += 32;

        //NVR ID
        System.arraycopy(toByteArray2(0), 0, package_data, startidx, 4);

        return package_data;
    }

    /**
     * Dispatch: devices flagged Is_P2P "Y" take runP2P when isDK_P2P is set, and otherwise a relay
     * runner (GPS, audio or video, in that order). Other devices connect directly with runDKAudio
     * or runDK. Any exception, including a non-numeric device type, is logged and falls through to
     * the release steps after it.
     */
    public void run() {

        try {

            // Device type 1 talks to a different session server; the rest of the run uses serverIP
            // as it stands after this step.
            if (Integer.valueOf(deviceManagement.getType()) == 1) {
                serverIP = "relay-server.example";
            }

            if (deviceManagement.getIs_P2P().equals("Y")) {

                if (isDK_P2P)
                    runP2P();//嘗試P2P傳輸
                else {

                    if (isGetGPS)//只取GPS資訊
                        runRelay();
                    else if (bisPlayAudio || bisPlayAudioPB) {//播放聲音
                        runRelayAudio();
                    } else {
                        runRelay();
                    }
                }

            } else {
                if (bisPlayAudio) {//只播放聲音
                    runDKAudio();
                } else
                    runDK();
            }

        } catch (Exception e) {
            Log.i("Tag", "run error");
        }

        setMediaCodecRelease();//停止解碼器

        //釋放P2P資源
        if (!isGetGPS)
            if (isDK_P2P || isDK_Relay)
                freeAV_P2P();
            else
                FreeAV();
    }

    //停止 AV_CtrlList
    public void freeAV_P2P() {
        // Stops and frees each control, ignoring failures of single controls, then empties the
        // map. Frames that arrive afterwards find no control and are dropped by the null checks in
        // UpdatFrame_DK_P2P.
        for (Object key : ctrlList.keySet()) {
            try {
                AV_CtrlList tCRL = ctrlList.get((Integer) key);
                if (tCRL != null) {
                    tCRL.setM_running(false);
                    tCRL.setFreeAV();
                }
            } catch (Exception e) {

            }
        }
        ctrlList.clear();
    }

    //1.將使用者輸入帳號密碼送往server要求NVR位址
    //2.取得NVR位址後，取得NVR address清單
    //3.再將tokenID送往NVR address取得影像
    private void runP2P() {
        // Only the control screen measures its display. On the home list metrics stays null, which
        // keeps hardware decoding off in both checks below.
        Display metrics;
        if (!isHomePlay && m_MainActivity != null)
            metrics = ((WindowManager) m_MainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        else//智慧家庭不處理寬動太
            metrics = null;

        try {

            // Flow: ask the session server for a host and token (live or playback), open a UDP
            // socket, run p2p0 to get address records, and for each "D:" record start p2p1 and
            // re-run it while channel changes arrive. Then tell the server to stop, and post 211
            // or 200 to the screen.
            fuho_p2p_fleetSrv fuho_p2p10;
            boolean isGetHost = false;
            String hostAddress = null;
            String DeviceId = null;
            int tokenID = 0;
            int port = 0;
            byte[] flag = new byte[1];
            fuho_p2p0 p2p0;

            // Clears any socket left in the field before a new one is opened.
            if (ds != null) {
                ds.close();
                ds.disconnect();
                ds = null;
            }

            // A single view on the control screen asks for the main stream. A display larger than
            // 485 pixels in both directions then turns on hardware decoding and sets isErrRunRealy
            // to false, so the run ends with 211 instead of the relay fallback.
            if (windotype2 == 1) {//單一畫面

                if (m_MainActivity != null && m_MainActivity.getClass().getSimpleName().equals("DeviceControlActivity")) {
                    streamQuilaty = 0;//主畫面

                    if (!isHomePlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && metrics != null && metrics.getWidth()  > 485 && metrics.getHeight() >485){
                        isErrRunRealy = false;//HD
                        HWDecoder = true;//使用硬體解碼
                    }else
                        HWDecoder = false;
                }
            }
            byte[] streamQuilaty2 = new byte[1];
            if (streamQuilaty == 0)//主畫面
                streamQuilaty2[0] = 0x02;//主畫面   解析度較高
            else
                streamQuilaty2[0] = 0x01;//次畫面


            flag[0] = (byte) 0x00;//種類
            // Session-server client on port 24680, linked back to this instance. runP2P passes
            // false in the seventh argument and the relay runners pass true.
            fuho_p2p10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), false, this);

            boolean isGetRelaySrvAddr;
            // Live video sends the channel mask, the quality byte and the flag; playback also
            // sends the start and end times.
            if (isLiveVideo)//即時影像
                isGetRelaySrvAddr = fuho_p2p10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, streamQuilaty2, flag);
            else//回放
                isGetRelaySrvAddr = fuho_p2p10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, streamQuilaty2, flag, playBack_StartTime, playBack_EndTime);

            // isGetRelaySrvAddr only reports that the request went through. isGetRelayHost says
            // whether a host came back, and without one no socket is opened and the stop request
            // is not sent.
            if (isGetRelaySrvAddr) {
                isGetHost = fuho_p2p10.isGetRelayHost();
                hostAddress = fuho_p2p10.getrelayHost();
                port = fuho_p2p10.getrelayPort();
                tokenID = fuho_p2p10.getTokenID();
                DeviceId = new String(fuho_p2p10.getrelayDeviceId());
                if (!isGetHost) {
                    Log.i("TAG", "VCP 010 isGetHost: " + isGetHost + "," + hostAddress);
                } else {
                    Log.i("TAG20210818", "run P2P~~~~~~~~~~~~~~");
                    NetworkInfo activeNetwork = null;

                    if (m_MainActivity != null || (deviceListView != null && deviceListView.getActivity() != null)) {

                        if (m_MainActivity != null)
                            activeNetwork = ((ConnectivityManager) m_MainActivity.getApplicationContext().
                                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        else if (deviceListView.getActivity() != null)
                            activeNetwork = ((ConnectivityManager) deviceListView.getActivity().getApplicationContext().
                                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();


                        // On Wi-Fi the socket is bound to the first Wi-Fi network found. Any
                        // failure, including a null m_MainActivity on the home list, leaves an
                        // unbound socket. Other connected networks and an offline device also get
                        // an unbound socket.
                        if (activeNetwork != null && activeNetwork.isConnected()) { // connected to the internet
                            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
                                ds = new DatagramSocket();
                            else {
                                boolean isBind = false;
                                try {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) m_MainActivity.getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                                    Network[] networks = connectivityManager.getAllNetworks();
                                    Network useNetwork = null;
                                    for (Network network : networks) {

                                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {//TYPE_MOBILE 是流量 TYPE_WIFI 是wifi  VPN 是VPN網路
                                            useNetwork = network;
                                            break;
                                        }
                                    }

                                    if (useNetwork != null) {
                                        ds = new DatagramSocket();
                                        useNetwork.bindSocket(ds);
                                    } else {
                                        ds = new DatagramSocket();
                                    }
                                    isBind = true;
                                } catch (Exception e) {

                                }

                                if (!isBind) {
                                    ds = new DatagramSocket();
                                }
                            }

                            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                                Log.d("TAG", "TYPE_MOBILE");
                        } else {
                            ds = new DatagramSocket();
                        }
                    }

                    // Covers the case where no activity was available and the block above was
                    // skipped.
                    if (ds == null)
                        ds = new DatagramSocket();
                    if (m_MainActivity != null)
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds, m_MainActivity);
                    else if (deviceListView != null && deviceListView.getActivity() != null)
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds, deviceListView.getActivity());
                    else
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds);

                    // process_p2p0 returns records joined by Util.VCP_SPLIT_CHAR. Null or empty
                    // means no address, and the code goes straight to the stop request.
                    String nowTime = p2p0.process_p2p0();
                    if (nowTime != null && !nowTime.equals("")) {
                        String[] addressRAW = nowTime.split(new String(Util.VCP_SPLIT_CHAR));

                        if (addressRAW.length > 0) {
                            for (int j = 0; j < addressRAW.length; j++) {
                                // For "D:hostA:5000,hostB:6000" the list gets two entries with
                                // Index 1 and 2, and p2p1 connects to the last pair, hostB:6000.
                                // An entry without a colon throws, and the outer catch ends runP2P
                                // with the relay fallback.
                                if (addressRAW[j].startsWith("D:")) {//addressRAW[i] = D:NVRaddress:NVRport,NVRaddress2:NVRPort2
                                    String[] pNew1 = addressRAW[j].substring(2, addressRAW[j].length()).split(",");
                                    //取得IP port
                                    lAddressList.clear();
                                    String NVRaddress = "0.0.0.0";
                                    String NVRport = "0";
                                    for (int k = 0; k < pNew1.length; k++) {
                                        String[] pNew2 = pNew1[k].split(":");
                                        HashMap<String, String> pNew2Map = new HashMap<String, String>();
                                        pNew2Map.put("Address", pNew2[0]);
                                        pNew2Map.put("Port", pNew2[1]);
                                        pNew2Map.put("Index", String.valueOf((k + 1)));
                                        pNew2Map.put("LinkType", "0");
                                        lAddressList.add(pNew2Map);

                                        NVRaddress = pNew2[0];
                                        NVRport = pNew2[1];
                                    }

                                    p2p1 = new fuho_p2p1(NVRaddress, NVRport, DeviceId, String.valueOf(tokenID), this, ds);

                                    // The loop below runs only if a channel change has been
                                    // flagged by the time process_p2p1 returns.
                                    String rtPNew = p2p1.process_p2p1(isDecoderP);

                                    // Repeats while channel changes keep arriving. isChangeCH is
                                    // cleared at the start of each pass, before the mask is read,
                                    // so a change made during the rebuild or stream starts another pass.
                                    while (m_running && isChangeCH) {
                                        try {
                                            isChangeCH = false;
                                            // Old controls and the hardware decoder are released
                                            // before message 202 reaches the screen and the new
                                            // mask is sent.
                                            freeAV_P2P();
                                            setMediaCodecRelease();

                                            Message message1 = new Message();
                                            message1.what = 202;
                                            handler.sendMessage(message1);

                                            // Example: mLCH 6 gives "110".
                                            String mLCHBinary = Long.toBinaryString(mLCH);

                                            //當畫面切換到次畫面時就將硬體解碼關閉
                                            if (streamQuilaty == 0) {
                                                Log.i("TAG20221216", "chang to Main ~~~~~~~~~~~~~~");

                                                if (!isHomePlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && metrics != null && metrics.getWidth() > 485 && metrics.getHeight() >485){
                                                    isErrRunRealy = false;//HD
                                                    HWDecoder = true;//使用硬體解碼
                                                    // For the main stream each '1' becomes '2', so the
                                                    // string marks a requested channel with 2 for main
                                                    // and 1 for sub. Example: mLCH 4 gives "100", which
                                                    // becomes "200".
                                                    mLCHBinary = mLCHBinary.replace('1', '2');

                                                    setMediaCodecRelease();
                                                }else {
                                                    isErrRunRealy = true;
                                                    HWDecoder = false;
                                                }
                                            }
                                            else {
                                                isErrRunRealy = true;
                                                HWDecoder = false;
                                            }

                                            // Reversed so that character n stands for channel n+1.
                                            // "200" becomes "002", and mLCH 6 ("110") becomes
                                            // "011".
                                            String CHBufV = new StringBuffer(mLCHBinary).reverse().toString();
                                            Log.d("TAG", "changeCH_V = " + CHBufV);

                                            String AudioBuf = "";
                                            // Audio mask: 64 characters with a single '1'.
                                            // audioIndex 2 sets position 61, and the reversal
                                            // moves it to position 2. With no audio channel (-1)
                                            // an empty string is sent.
                                            int audioIndex = getAudioCH();
                                            if (audioIndex >= 0) {
                                                String audio = "0000000000000000000000000000000000000000000000000000000000000000";
                                                StringBuilder sb = new StringBuilder(audio);
                                                sb.replace(audio.length() - (audioIndex + 1), audio.length() - audioIndex, "1");
                                                String changeCHB = sb.toString();
                                                AudioBuf = new StringBuffer(changeCHB).reverse().toString();
                                            }

                                            // Controls are rebuilt for the new layout before the
                                            // request goes out, so frames under the new mask find
                                            // their keys.
                                            if (isHomePlay) {//智慧家庭播放影像
                                                initCtrlList(Integer.valueOf(deviceManagement.getPlayCH()));
                                            } else {//P2P遠端觀看影像
                                                initCtrlList_P2P(windotype2);
                                            }

                                            if (windotype2 == 16)
                                                isDecoderP = false;
                                            else
                                                isDecoderP = true;
                                            // process_p2p3 replaces rtPNew, so a session that ends
                                            // during a channel change can also stop the address
                                            // loop with "999".
                                            rtPNew = p2p1.process_p2p3(isDecoderP, CHBufV, AudioBuf);
                                        } catch (Exception e) {
                                            Log.e("TAG", "changeCH err", e);
                                        }
                                    }

                                    // "999" 表示結束，不再處理其餘位址
                                    if (rtPNew != null && rtPNew.equals("999"))
                                        break;
                                }
                            }
                        }


                    }

                    Log.d("TAG", "runVDVR_SetP2PStopr");
                    // Sent only when a host was obtained; it names the same token and quality byte
                    // as the request.
                    fuho_p2p10.runVDVR_SetP2PStopr(deviceManagement.getUid(), tokenID, streamQuilaty2, flag);//告知server要停止p2p
                }
            }

            // Clearing p2p1 makes changeAudio and the call methods stop forwarding once the
            // session is over.
            if (p2p1 != null) {
                p2p1 = null;
            }
            if (ds != null) {
                ds.close();
                ds.disconnect();
                ds = null;
            }

            // 211 goes out only for the HD control-screen case. Otherwise 200 asks the screen to
            // fall back to relay, unless a stop has already been requested.
            if (!isErrRunRealy && m_MainActivity != null && m_MainActivity.getClass().getSimpleName().equals("DeviceControlActivity")) {
                Log.i("TAG20210818", "stop P2P~~~~~~~~~~~~~~");
                Message message1 = new Message();
                message1.what = 211;//停止
                handler.sendMessage(message1);

            } else {
                if (m_running) {//需先判斷是否有被停止執行
                    Log.i("TAG20210818", "run relay~~~~~~~~~~~~~~");
                    Message message1 = new Message();
                    message1.what = 200;//改用relay
                    handler.sendMessage(message1);
                }
            }

        } catch (Exception e) {
            // Any failure after the address lookup lands here. The socket is closed and, if still
            // running, the screen is told to switch to relay.
            Log.i("TAG", "runP2P err", e);
            if (ds != null) {
                ds.close();
                ds = null;
            }
            if (m_running) {
                Message message1 = new Message();
                message1.what = 200;//改用relay
                handler.sendMessage(message1);
            }
        }
    }

    /**
     * Asks the session server for a relay address until it answers or a stop is requested. With a
     * host, live audio plays through runVDVRAudio on channel (int) mLCH; in playback mode only the
     * address is fetched.
     */
    private void runRelayAudio() {

        boolean isGetWifiIP = false;
        byte[] flag = new byte[1];
        // These two bytes sit where runP2P passes its quality byte and its flag byte, so the relay
        // request asks for quality 1 with flag 1.
        flag[0] = (byte) 0x01;

        fuho_p2p_fleetSrv fuho_p2p_fleetSrv10;
        byte[] Channel = new byte[1];
        Channel[0] = (byte) 0x01;

        boolean isGetHost = false;
        String hostAddress = null;
        String DeviceId = null;
        int port = 0;
        int reTryCount = 0;

        fuho_p2p_fleetSrv10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), true, this);
        while (m_running && !isGetWifiIP) {
            if (bisPlayAudio) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, flag, Channel);
            }else if(bisPlayAudioPB){
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, flag, Channel,playBack_StartTime,playBack_EndTime);
            }

            if (reTryCount > 0) {
                Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
            }
            reTryCount++;
        }
        if (m_running && isGetWifiIP) {
            Log.i("TAG", "Relay isGetRelaySrvAddr01:" + isGetWifiIP);
            isGetHost = fuho_p2p_fleetSrv10.isGetRelayHost();
            hostAddress = fuho_p2p_fleetSrv10.getrelayHost();
            port = fuho_p2p_fleetSrv10.getrelayPort();
            fuho_p2p_fleetSrv10.getTokenID();
            DeviceId = new String(fuho_p2p_fleetSrv10.getrelayDeviceId());
            Log.i("TAG", "Relay 1 : CH = " + mLCH);
            if (isGetHost) {
                Log.i("TAG", "Relay 2 : CH = " + mLCH);
                if (isLiveVideo)//即時影像
                {
                    fuho_p2p_fleetSrv10.runVDVRAudio(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", (int) mLCH);//開始播放音訊
                }
            }
        }
    }

    /**
     * 進行影像傳送
     * 1.將使用者輸入帳號密碼送往server要求NVR位址
     * 2.取得NVR位址後，送往NVR，取得影像畫面
     */
    private void runRelay() {

        // Same address lookup as runRelayAudio, after which live mode streams video with runVDVR.
        // Playback mode either fetches GPS or plays back, so GPS is fetched only when isLiveVideo
        // is false. A GPS request that gets no host, or is stopped first, still posts 204 with a
        // null object and sets state to 100.
        boolean isGetWifiIP = false;
        byte[] flag = new byte[1];
        flag[0] = (byte) 0x01;

        fuho_p2p_fleetSrv fuho_p2p_fleetSrv10;
        byte[] Channel = new byte[1];
        Channel[0] = (byte) 0x01;

        boolean isGetHost = false;
        String hostAddress = null;
        String DeviceId = null;
        int port = 0;
        int reTryCount = 0;

        fuho_p2p_fleetSrv10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), true, this);

        if (isLiveVideo) {//即時影像
            while (m_running && !isGetWifiIP) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, flag, Channel);
                if (reTryCount > 0) {
                    Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
                }
                reTryCount++;
            }
        } else {//回放
            while (m_running && !isGetWifiIP) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, flag, Channel, playBack_StartTime, playBack_EndTime);
                if (reTryCount > 0) {
                    Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
                }
                reTryCount++;
            }
        }

        if (m_running && isGetWifiIP) {
            Log.i("TAG", "Relay isGetRelaySrvAddr01:" + isGetWifiIP);
            isGetHost = fuho_p2p_fleetSrv10.isGetRelayHost();//取得RelayHost位址
            hostAddress = fuho_p2p_fleetSrv10.getrelayHost();//取得RelayHost ip
            port = fuho_p2p_fleetSrv10.getrelayPort();//取得RelayHost port
            fuho_p2p_fleetSrv10.getTokenID();//取得RelayHost token
            DeviceId = new String(fuho_p2p_fleetSrv10.getrelayDeviceId());
            Log.i("TAG", "Relay 1 : CH = " + mLCH);
            if (isGetHost) {
                Log.i("TAG", "Relay 2 : CH = " + mLCH);
                if (isLiveVideo)//即時影像
                    fuho_p2p_fleetSrv10.runVDVR(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", (int) mLCH, isDecoderP);//傳送Video
                else {
                    if (isGetGPS)
                    {
                        fuho_p2p_fleetSrv10.runVDVR_GetGPS(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", mLCH, isDecoderP);//取得GPS
                    } else {
                        fuho_p2p_fleetSrv10.runVDVR_PB(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", mLCH, isDecoderP);//回放
                    }
                }
            } else {

                if (isGetGPS) {//只更新GPS
                    Message message = new Message();
                    message.what = 204;// 更新正在播放狀態
                    message.obj = null;
                    handler.sendMessage(message);
                    state = 100;
                }
            }
        } else {
            if (isGetGPS) {//只更新GPS
                Message message = new Message();
                message.what = 204;// 更新正在播放狀態
                message.obj = null;
                handler.sendMessage(message);
                state = 100;
            }
        }
    }

    public boolean getIsRunning() {
        return m_running;
    }

    /**
     * Direct HTTP client for devices without P2P. It sends one GET and parses the multipart reply
     * line by line. Step 401 reads the response header for boundary=, 402 skips to the next
     * boundary line, 403 reads part headers up to the blank line, 404 reads and decodes a video
     * body and 405 reads an audio body without playing it. Step 100 closes the socket and waits
     * before the loop reconnects.
     */
    private void runDK()
    {
        String                  boundary    = "";
        // Video body buffer, grown to the largest part seen so far and never shrunk.
        byte[]                  buffer      = new byte[262144];
        byte[]                  rec_head    = new byte[1024];
        // A part counts as a key frame when its first five bytes equal one of these. Until one has
        // been seen on the current connection (bKeyFrame), no part is decoded.
        byte[]                  sps_head    = {0, 0, 0, 1, 0x67};
        byte[]                  pps_head    = {0, 0, 0, 1, 0x40};
        byte[]                  cmp_head    = new byte[5];
        int                     size        = 0;
        int                     rec         = -1;
        boolean                 bList       = false;
        // {width, height, flag} from AvCodecContextWH. It gives the size of H.265 streams, whose
        // parameter sets are not parsed here.
        int[]                   WH = {0, 0, 0};
        // Set when the hardware decoder is created: the next frame is fed repeatedly until
        // doDecode accepts it.
        boolean                 bFirst      = true;
        // Message 2 is posted once per run, after the first hardware-decoded frame.
        boolean                 _back       = true;

        m_out_bytes = new byte[1024];
        int audio_size = 1024;
        // bReset asks for a 100 ms reconnect instead of the usual 3 s. bResetOnce limits that
        // quick retry to the first failed header read of the run.
        boolean bReset = false;
        boolean bResetOnce = false;
        boolean bInitWH = false;
        boolean bKeyFrame = false;
        // The reconnect for a stream wider than Util.VGA_W happens at most once per run.
        boolean bVgaReset = false;
        // The reconnect for a very large stream on the software path happens at most once. The
        // hardware request marks it as already done.
        boolean bHighResChecked = false;

        boolean isH265 = false;
        int videoW = 0;
        int videoH = 0;
        int buffer_size = buffer.length;

        while (m_running)
        {
            try
            {
                // A null socket means connect again. Per-connection flags are reset, the connect
                // times out after 5 s, and the whole 500-byte request buffer is written, so zero
                // bytes follow the HTTP header on the wire.
                if (clientSocket == null)
                {
                    this.state = 401;
                    boundary = "";
                    bInitWH = false;
                    bKeyFrame = false;
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(deviceManagement.getIp(), Integer.valueOf(deviceManagement.getPort())), 5000);
                    Log.i("clientSocket", deviceManagement.getIp()+"  "+Integer.valueOf(deviceManagement.getPort()));
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    // Basic credentials: "user:password" encoded in Base64 without line breaks.
                    String dev_D = deviceManagement.getAcc() + ":" + deviceManagement.getPwd();
                    dev_D = new String(Base64.encode(dev_D.getBytes(), Base64.NO_WRAP));
                    byte[] ReqA;
                    if(HWDecoder) {
                        ReqA = InitRequest_NVRTI(((int) mLCH), deviceManagement.getIp(), dev_D,streamQuilaty);
                        bHighResChecked = true;
                    }
                    else{
                        ReqA = InitRequest_NVRTI(((int) mLCH), deviceManagement.getIp(), dev_D,streamQuilaty);
                    }
                    os.write(ReqA);
                }

                // Reads header lines until one contains boundary=. An empty line keeps this step,
                // and a 401 reply ends the loop for good.
                if(state == 401) //first connection
                {
                    rec = this.SocketRecvLine(is, rec_head, 1024);
                    if (rec > 0)
                    {
                        String s = new String(rec_head);
                        int j = s.indexOf("boundary=");
                        if (s.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
                            this.state = 100;
                            m_running = false;
                            continue;
                        }
                        if (j >= 0)
                        {
                            // The boundary is the rest of the line after "boundary="; an empty
                            // remainder forces a reconnect.
                            boundary = s.substring(j + 9);
                            if (boundary.length() > 0)
                                this.state = 402;
                            else
                                this.state = 100;
                        }
                    }
                    else if (rec < 0)
                    {
                        // End of stream or a read error on the first header read of the run asks
                        // for the quick reconnect.
                        if (!bResetOnce) {
                            bResetOnce = true;
                            bReset = true;
                        }
                        this.state = 100;
                    }
                }
                else if (state == 402) { // wait for the next boundary line
                    rec = this.SocketRecvLine(this.is, rec_head, 1024);
                    if (rec > 0)
                    {
                        String s = new String(rec_head);
                        if (s.indexOf(boundary) >= 0)
                        {
                            this.state = 403;
                        }
                    }
                    else if (rec < 0)
                    {
                        this.state = 100;
                    }
                }
                else if (this.state == 403)
                {
                    // part headers up to the empty line
                    boolean b_audio_init = false;
                    // size is reset for each part. A part without Content-Length, or with 0, is
                    // skipped by going back to 402.
                    size = 0;
                    bList = false;
                    while (true)
                    {
                        rec = this.SocketRecvLine(this.is, rec_head, 1024);
                        if (rec > 0) {
                            String s = new String(rec_head);
                            if ((s.indexOf("Content-Type: ") >= 0) && ((s.indexOf("image") >= 0) || (s.indexOf("video") >= 0))) {
                                // The first H.265 content type seen before the size is known
                                // replaces this instance's decoder with the H.265 one, and isH265
                                // stays set for the rest of the run.
                                if ((s.indexOf("265") >= 0) && (!bInitWH)) {
                                    isH265 = true;
                                    FreeAV();
                                    initAV = (initAV(true));
                                    if(!initAV){
                                        Log.d("TAG","initAV err");
                                    }
                                    Log.d("TAG","h265");
                                }
                                bList = true;
                            }
                            else if(s.indexOf("audio") >=0){
                                b_audio_init = true;
                            }
                            else if ((s.indexOf("Bitrate:") < 0) && (s.indexOf("X-Resolution") >= 0)) {
                                // A line with X-Resolution but without Bitrate: gives the size;
                                // AvCodecContextWH may also resize the decoder context.
                                WH = AvCodecContextWH(s);
                            }
                            int j = s.indexOf("Content-Length: ");
                            if (j >= 0)
                                size = Integer.parseInt(s.substring(j + 16).trim());
                        }
                        else
                        {
                            // The blank line ends the headers. A pending bReset turns the part
                            // into a reconnect instead of a read.
                            if (bReset)
                            {
                                bSetWH = false;
                                state = 100;
                            }
                            else if (size <= 0) {
                                state = 402;
                            }
                            else if(b_audio_init){
                                this.state = 405;
                            }
                            else {
                                this.state = 404;
                            }
                            break;
                        }
                    }
                }
                else if (this.state == 404) { // now the Video data is comming
                    // A part larger than the buffer replaces it with one of exactly that size.
                    if (size > buffer_size)
                    { // buffer
                        buffer = null;
                        buffer = new byte[size];
                        buffer_size = size;
                    }
                    int ret_size = 0;
                    int read_size = size;

                    // Keeps reading until size bytes are in or the stream ends.
                    while ((read_size > 0) && (rec >= 0)) {
                        rec = this.is.read(buffer, ret_size, read_size);
                        read_size -= rec;
                        ret_size += rec;
                    }
                    for (int bi = 0; bi < 5; bi++) {
                        cmp_head[bi] = buffer[bi];
                    }
                    if (rec < 0) {
                        this.state = 100;
                        continue;
                    }
                    // Only complete parts are decoded; a short read leaves the part unused.
                    if (ret_size > 0 && ret_size == size) {
                        boolean isFrame = false;
                        if (Arrays.equals(sps_head, cmp_head) || Arrays.equals(pps_head, cmp_head)) {
                            isFrame = true;
                            bKeyFrame = true;
                        }
                        // The size comes from the first NAL unit when it is an SPS (type 7): width
                        // = (pic_width_in_mbs_minus1 + 1) * 16, so 79 gives 1280, and a height
                        // field of 44 gives 720. Cropping is not applied, so a 1080-line stream
                        // reads as 1088.
                        if (!bInitWH) { //get STREAM WIDTH AND HEIGHT
                            ByteBuffer pSrc = ByteBuffer.wrap(buffer);
                            ByteBuffer _in = pSrc.duplicate();
                            ByteBuffer _out = H264Utils.nextNALUnit(_in);
                            if (!isH265) {
                                if (_out != null && NALUnit.read(_out).type.getValue() == 0x07) {
                                    SeqParameterSet s = SeqParameterSet.read(_out);
                                    videoW = (s.pic_width_in_mbs_minus1 + 1) << 4;
                                    videoH = (s.pic_height_in_map_units_minus1 + 1) << 4;
                                    if (videoW == 0 || videoH == 0) {
                                        this.state = 100;
                                        continue;
                                    }
                                }
                            } else {
                                videoW = WH[0];
                                videoH = WH[1];
                            }

                            if (videoW > 0 && videoH > 0) {
                                Log.i("TAG", "W:" + videoW + ", H:" + videoH);
                                // Example: 2560x1440 on the software path reconnects once, and
                                // bHighResChecked prevents a second time.
                                if (!bHighResChecked && videoW > 2000 && videoH > 1100 && !HWDecoder) {
                                    // reconnect once for a large stream on the software decoder
                                    this.state = 100;
                                    bInitWH = false;
                                    bHighResChecked = true;
                                    continue;
                                }
                                if (!HWDecoder) {
                                    setAvCodecContextWH(videoW, videoH);
                                    // A stream wider than Util.VGA_W resizes the decoder, then
                                    // triggers one quick reconnect through bReset.
                                    if (videoW > Util.VGA_W && !bVgaReset) {
                                        bInitWH = false;
                                        bResetOnce = false;
                                        bReset = true;
                                        bVgaReset = true;
                                        continue;
                                    }
                                    bInitWH = true;
                                } else {
                                    HW_w = videoW;
                                    HW_h = videoH;
                                    if (isH265) {
                                        mDecoder.createDecoderH265(videoW, videoH);
                                    } else {
                                        mDecoder.createDecoder(videoW, videoH);
                                    }
                                    bFirst = true;
                                    bInitWH = true;
                                    Thread.sleep(HWDecoderInitDelayTime);
                                }
                            }
                        }

                        // Nothing is decoded before the first key frame, or for parts whose
                        // content type was not image or video (bList).
                        if (bList && bKeyFrame) {
                            if (HWDecoder) {
                                if(bInitWH){
                                    if (bFirst) {
                                        // The first frame after creating the decoder is retried up
                                        // to 10000 times, with no pause, until doDecode returns
                                        // true.
                                        for (int bi = 0; bi < 10000; bi++)
                                        {
                                            if (this.mDecoder.doDecode(buffer, ret_size)) {
                                                break;
                                            }
                                        }
                                        bFirst = false;
                                    } else {
                                        this.mDecoder.doDecode(buffer, ret_size);
                                    }
                                    if (_back) {
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handler.sendMessage(msg2);
                                        _back = false;
                                    }
                                    if(isRecording){
                                        // Recording starts at the first IDR slice, so the file
                                        // begins with a decodable frame.
                                        if(haveIFrame){
                                            wirteToH264File(buffer,ret_size);
                                        }
                                        else{
                                            ByteBuffer wrap = ByteBuffer.wrap(buffer);
                                            if(H264Utils.idrSlice(wrap)){
                                                wirteToH264File(buffer,ret_size);
                                                haveIFrame=true;
                                            }
                                        }
                                    }
                                }
                            } else if (isDecoderP || isFrame) {
                                UpdateFrame(buffer, ret_size);
                            }
                        }
                    }
                    this.state = 402;
                }

                else if (state == 405)
                {  // audio data come
                    // The audio buffer grows to the part size; its contents are read here but not
                    // played.
                    if(audio_size < size){
                        m_out_bytes = new byte[size];
                        audio_size = size;
                    }
                    int ret_size = 0;
                    int read_size = size;

                    while((read_size > 0)&&(rec >=0)) {
                        rec = this.is.read(m_out_bytes, ret_size, read_size);
                        read_size -= rec;
                        ret_size += rec;
                    }
                    if (rec < 0) {
                        this.state = 100;
                    }
                    else {
                        this.state = 402;
                    }
                }
                else {
                    // Reconnect step: a 100 ms pause after a reset request, otherwise 3 s split
                    // into two sleeps while running.
                    CloseConnection();
                    if (bReset) {

                        try
                        {
                            Thread.sleep(100L);
                            bReset = false;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            if(m_running) {
                                Thread.sleep(2000);
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(3000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                // Each network failure closes the socket, so the next pass reconnects, and then
                // waits 3 s; connect and host failures also call Util.haveInternet first.
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            catch (ConnectException e)
            {
                CloseConnection();
                try {
                    if(m_running) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            catch (UnknownHostException e){
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (SocketException se) {
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // After the loop ends, audio, the hardware decoder, the socket and this instance's FFmpeg
        // state are released.
        setMediaCodecRelease();
        if(m_out_trk!=null) {
            stopAudio();
        }
        if(G711Decoder!= null){
            G711Decoder =null;
        }
        CloseConnection();
        FreeAV();
    }

    /**
     * Same multipart client as runDK, with steps 0x191-0x195 (401-405) and 0x64 (100), but only
     * for audio. Non-audio parts are read and dropped, and audio parts are decoded by G711Decoder
     * and played. The AudioTrack is opened from the first X-SampleRate header seen.
     */
    private void runDKAudio() {
        int p;
        int c = -1;
        String data = "";
        String boundary = "";
        byte line_bytes[] = new byte[1024];
        byte recv_bytes[] = new byte[256*1024];
        int recv_SIZE_INPUT_BYTES = recv_bytes.length;

        m_out_bytes = new byte[1024];
        int out_SIZE_INPUT_BYTES = m_out_bytes.length;

        int first_loop_falg = 0;
        // need_wait_sec asks for one quick 100 ms reconnect after the first failed header read;
        // first_loop_falg keeps that to once per run.
        int need_wait_sec = 0;
        int length = 0;
        // Set when the track has been opened, so the sample rate is read only once per run and
        // bodies are played only afterwards.
        boolean audiostart = false;
        while(m_running) {

            try {
                if(clientSocket == null)
                {
                    state = 0x191;
                    boundary = "";

                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(deviceManagement.getIp(), Integer.valueOf(deviceManagement.getPort())), 5000);
                    Log.i("clientSocket", deviceManagement.getIp() + "  " + Integer.valueOf(deviceManagement.getPort()));
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String auth = deviceManagement.getAcc() + ":" + deviceManagement.getPwd();
                    auth = new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
                    byte[] request;
                    if(HWDecoder == true)
                    {
                        request = InitRequest_NVRTI((int)mLCH ,deviceManagement.getIp(), auth, streamQuilaty);
                        os.write(request);
                    }
                    else
                    {
                        request = InitRequest_NVRTI((int)mLCH ,deviceManagement.getIp(), auth, streamQuilaty);
                        os.write(request);
                    }
                }

                switch(state)
                {
                    case 0x191:
                    {
                        // HTTP response header: wait for the multipart boundary
                        c  = SocketRecvLine(is, line_bytes, line_bytes.length);
                        if (c > 0) {
                            String str = new String(line_bytes);
                            p = str.indexOf("boundary=");
                            if(str.indexOf("HTTP/1.1 401 Unauthorized") >=0){
                                state = 0x64;
                                m_running = false;
                            } else if (p >= 0) {
                                boundary = str.substring(p+9);
                                if(boundary.length() > 0) {
                                    state = 0x192;
                                } else {
                                    state = 0x64;
                                }
                            }
                        } else {
                            if (c<0) {
                                if(first_loop_falg == 0) {
                                    need_wait_sec = 1;
                                    first_loop_falg = 1;
                                }
                                state = 0x64;
                            }
                        }
                    }
                    break;

                    case 0x192:
                    {
                        // skip lines until the next boundary marker
                        c = SocketRecvLine(is, line_bytes, line_bytes.length);
                        if (c > 0) {
                            String str = new String(line_bytes);
                            p = str.indexOf(boundary);
                            if (p >= 0) {
                                state = 0x193;
                            }
                        } else if (c < 0) {
                            state = 0x64;
                        }
                    }
                    break;

                    case 0x193:
                    {
                        // part headers, up to the empty line
                        int bHave = 0;
                        length = 0;
                        do {
                            c = SocketRecvLine(is, line_bytes, line_bytes.length);
                            if (c > 0) {
                                String str = new String(line_bytes);
                                Log.d("TAG20200915", "data = " + str );
                                // A line containing "audio" marks the part as audio. X-SampleRate
                                // is read only from other lines, and only before playback has
                                // started.
                                p = str.indexOf("audio");
                                if(p >= 0){
                                    bHave = 1;
                                }else{
                                    p = str.indexOf("X-SampleRate: ");
                                    if ((p >= 0) && (audiostart==false)) {
                                        data = str.substring(p + "X-SampleRate: ".length()).trim();
                                        // A sample rate that is not a number throws, and the
                                        // general catch then reconnects.
                                        int m_AudioSampleRate = Integer.parseInt(data);
                                        playAudioNVR(m_AudioSampleRate);
                                        audiostart=true;
                                    }
                                }
                                p = str.indexOf("Content-Length: ");
                                if (p >= 0) {
                                    data = str.substring(p+"Content-Length: ".length()).trim();
                                    length = Integer.parseInt(data);
                                }
                            } else {
                                if (need_wait_sec != 0) {
                                    bSetWH = false;
                                    state = 0x64;
                                } else {
                                    if (length <= 0) {
                                        state = 0x192;
                                    } else {
                                        if(bHave == 1){
                                            state = 0x195;
                                        }else{
                                            state = 0x194;
                                        }
                                    }
                                }
                                break;
                            }
                        } while(c > 0);
                    }
                    break;

                    case 0x194:
                    {
                        // non-audio part: read the body and drop it
                        int n1 = length;

                        while((n1 > 0) && (c >= 0))
                        {
                            c = is.read(recv_bytes, 0, Math.min(n1, recv_SIZE_INPUT_BYTES));
                            if (c > 0) {
                                n1 = n1 - c;
                            }
                        }

                        if (c >= 0) {
                            state = 0x192;
                        } else {
                            state = 0x64;
                        }
                    }
                    break;

                    case 0x195:
                    {
                        int n1 = length;

                        // An audio part larger than 256 KiB is drained like a non-audio part.
                        if (n1 > recv_SIZE_INPUT_BYTES) {
                            // part larger than the receive buffer: read the body and drop it
                            state = 0x194;
                            break;
                        }

                        // m_out_bytes grows to the part size, and length stays equal to n1.
                        if (n1 > out_SIZE_INPUT_BYTES) {
                            m_out_bytes = new byte[n1];
                            length = m_out_bytes.length;
                            out_SIZE_INPUT_BYTES = length;
                        }

                        int off = 0;
                        while ((n1 > 0) && (c >= 0)) {
                            c = is.read( m_out_bytes, off, n1);
                            n1 = n1 - c;
                            off += c;
                        }
                        if (c < 0) {
                            state = 0x64;
                        } else {
                            // Plays only when the whole part arrived and the track exists; each
                            // body byte becomes one 16-bit sample.
                            if ((audiostart==true) && (off > 0) && (off == length)) {
                                if (m_out_trk != null) {
                                    processAudioBufferNVR(m_out_bytes, length);
                                }
                            }
                            state = 0x192;
                        }
                    }
                    break;

                    default:
                    {
                        // drop the connection and wait before reconnecting
                        CloseConnection();
                        if(need_wait_sec != 0){
                            try {
                                Thread.sleep(100);
                                need_wait_sec = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                if(m_running==true) {
                                    Thread.sleep(2000);
                                    Thread.sleep(1000);
                                }else{
                                    Thread.sleep(3000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }



            } catch (SocketTimeoutException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (ConnectException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running==true) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (SocketException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            }
        }
        setMediaCodecRelease();
        if (m_out_trk != null) {
            stopAudio();
        }
        if (G711Decoder!=null){
          G711Decoder = null;
        }
        CloseConnection();
        FreeAV();
    }

	/**
	 * Reads one byte at a time until a line feed, dropping carriage returns. Returns the line
	 * length (0 for an empty line, which ends a header block), or -1 at end of stream or on error.
	 * A line that fills the buffer returns bufsize, and its remainder comes back as the next line.
	 * The zero-filled buffer lets new String(buffer) hold the line followed by NUL characters.
	 */
	int SocketRecvLine(InputStream is, byte[] buffer, int bufsize)
	{
		int i = 0;
		for (i = 0; i < bufsize; i++) // fill buffer with zeros
			buffer[i] = 0;
		
		i = 0;
		while (i < bufsize)
		{
			try {
				if (is.read(buffer, i, 1) > 0) {
					if (buffer[i] == (char)10)// line feed ends the line
					{
						buffer[i] = 0;
						break;
					} else if(buffer[i] != (char)13) {
						// a carriage return is overwritten by the next byte
						i++;
					}
				} else {
					return -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return i;
	}
	
	/**
	 * Closes the direct socket and the XM socket and clears their stream fields, so the next loop
	 * pass reconnects. If anything throws, CloseConnection2 and CloseConnection3 retry each socket
	 * with a plain close.
	 */
	void CloseConnection(){
		try{
			if(clientSocket!=null){
				if(!clientSocket.isOutputShutdown() && !clientSocket.isClosed())
					clientSocket.close();
					
				is=null;
				clientSocket=null;
			}
			
			// The XM socket is shut down for output and input before it is closed.
			if(clientSocketXMStreaming!=null){
				if(!clientSocketXMStreaming.isOutputShutdown())
					clientSocketXMStreaming.shutdownOutput();
				if(!clientSocketXMStreaming.isInputShutdown())
					clientSocketXMStreaming.shutdownInput();
				if(!clientSocketXMStreaming.isClosed())
					clientSocketXMStreaming.close();
				
				isXMStreaming=null;
				clientSocketXMStreaming=null;
			}
		}catch(Exception e){	
			CloseConnection2();
			CloseConnection3();
			e.printStackTrace();
		}		
	}
	
	void CloseConnection2(){
		try{
			if(clientSocket!=null){
				if(!clientSocket.isClosed())
					clientSocket.close();
					
				is=null;
				clientSocket=null;
			}
		}catch(Exception e){	
			e.printStackTrace();
		}		
	}
	
	void CloseConnection3(){
		try{
			if(clientSocketXMStreaming!=null){
				if(!clientSocketXMStreaming.isClosed())
					clientSocketXMStreaming.close();
				
				isXMStreaming=null;
				clientSocketXMStreaming=null;
			}
		}catch(Exception e){	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Removes the colons from the Wi-Fi MAC string that WifiManager reports. A null string throws
	 * NullPointerException.
	 */
	public String getMacAddress(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifi.getConnectionInfo().getMacAddress();
		String tmp[] = macAddress.split(":");

		macAddress="";
		for (String str : tmp) {
			macAddress=macAddress+str;
		}
		return macAddress;
	}	

	/**
	 * Releases the scaler, frames and codec as FreeAV does, plus the format context: closed as an
	 * input when ifSaveVideo is set, otherwise only freed.
	 */
	void FreeAV_Rtsp(boolean ifSaveVideo) {
		swscale.sws_freeContext(img_convert_ctx);
		img_convert_ctx = null;
		if(avPicture!=null){
			// Free the dest picture
			avcodec.avpicture_free(avPicture);
			avPicture 		= null;
		}
		
		if(picture!=null){
			// Free the YUV frame
			avutil.av_free(picture);
			picture = null;
		}

		if(c!=null){
			// Close the codec
			avcodec.avcodec_close(c);
			avutil.av_free(c);
			c= null;
		}

		if(avFormatContext!=null){
			if(ifSaveVideo){
				avformat.avformat_close_input(avFormatContext);
			}else{
				avutil.av_free(avFormatContext);
			}
			avFormatContext = null;
	    }
	}

	/**
	 * Releases this instance's decoder state, checking and clearing each field so it can be called
	 * more than once. The scaler img_convert_ctx is not released here.
	 */
	private void FreeAV(){
		// Close the codec
		if(c!=null){
			avcodec.avcodec_close(c);
			avutil.av_free(c);
			c= null;
		}
		
		// Free the YUV frame
		if(picture!=null){
			avutil.av_free(picture);
			picture = null;
		}
		
		// Free the dest picture
		if(avPicture!=null){
			avcodec.avpicture_free(avPicture);
			avPicture 		= null;
		}
		
		if(pic!=null){
			pic = null;
		}
		
		if(apic!=null){
			apic = null;
		}
	}
	/**
	 * Rebuilds the YUV420P-to-RGB24 converter from the codec size to outputWidth x outputHeight,
	 * freeing the old buffer and context first. It relies on avPicture and c from initAV.
	 */
	private void setupScaler() {
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
        }
        if(img_convert_ctx!=null) {
            swscale.sws_freeContext(img_convert_ctx);
        }

        avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);

        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight,
                avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR, (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null);
    }
	
	// Removes emulation prevention bytes (00 00 03 -> 00 00)
	private ByteArrayInputStream cleanBuffer(byte[] bb) {
        byte newBuf[] = new byte[bb.length];
        int nCount = 0;
        int nNewCount = 0;
        for (nCount = 0; nCount < bb.length - 2; nCount++) {
            if (
                    (bb[nCount+0] == 0) & 
                    (bb[nCount+1] == 0) & 
                    (bb[nCount+2] == 3)
                   ) {
            	newBuf[nNewCount] = 0; nNewCount++;
            	newBuf[nNewCount] = 0; nNewCount++;
                nCount += 2;
            } else {
            	newBuf[nNewCount] = bb[nCount]; nNewCount++;
            }
        }
        return new ByteArrayInputStream(newBuf, 0, nNewCount);
    }
	
	/**
	 * Replaces this instance's decoder with the one initAV(true) builds. The scaler keeps its old
	 * size until setAvCodecContextWH runs again.
	 */
	public void changeAV_265(){
		FreeAV();
		initAV= initAV(true);
		if(!initAV){
			Log.d("TAG","initAV err");
		}		
	}
	
	/**
	 * The same switch for the control keyed id; unknown ids are ignored.
	 */
	public void changeAV_265_P2P(int id){
		if(ctrlList.get(id) != null){
			ctrlList.get(id).changeAV_265();
		}		
	}
	
	
	/**
	 * Entry point for frames from the P2P and relay sessions. It copies the frame and drops it
	 * when stopping or, in hardware mode, when it is not for channel windotype1. On I-frames it
	 * sizes the decoder, then hands the frame to mDecoder or to control id. istr gives a width and
	 * height as text, used when no SPS size is found. The first three entries of strArray go with
	 * the frame to the control.
	 */
	public void UpdatFrame_DK_P2P(byte[] frame_DK_P2P, int bytes_DK_P2P, boolean islFrame, boolean isH265, String[] istr, int id, boolean issps,int mFramerate, String[] strArray){
		// The decoder and control get this private copy, not the caller's array.
		byte[] bytes = new byte[bytes_DK_P2P];
		
		// strArray needs at least three entries. This step runs before the try, so a shorter array
		// throws to the caller.
		String data[] = {strArray[0],strArray[1],strArray[2]};
		try{	
			if(getIsRunning()==false || (HWDecoder && windotype1!=id+1)) {
				Log.i("TAG20221215","UpdatFrame_DK_P2P return ~~~~~~~~~~~~~~"+"ch = "+id);

				return;
			}
			System.arraycopy(frame_DK_P2P, 0, bytes, 0, bytes_DK_P2P);
			// Frames shorter than five bytes throw inside the try and are only logged.
			int vdStartLen =5;
			byte[] vd_head = new byte[vdStartLen];
			for(int i=0; i<vdStartLen; i++){
				vd_head[i] = bytes[i];
			}
			String vd_headStr =Util.byteArrayToHexString(vd_head);

			// On an H.264 stream, frames starting with the H265_HEAD_I or H265_HEAD_P bytes are
			// dropped.
			if(isH265 == false){
				if(vd_headStr.equals("0000000140") || vd_headStr.equals("0000000102") ){
					return;
				}
				
			}
			
			if(islFrame == true){		
				
				// Hardware on the control screen: each I-frame recreates MediaDecoder on the
				// current view's surface, asks the screen to set up the hardware view (message 3)
				// and waits 100 ms.
				if(HWDecoder){
					Activity activity = m_MainActivity;
					if(activity != null){
						String nowP = activity.getClass().getSimpleName();

						if(nowP.equals("DeviceControlActivity")){

							mSurfaceView = ((DeviceControlActivity)m_MainActivity).getCurrVideoView().getSurfaceView();


							setMediaCodecRelease();
							mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
							Log.i("TAG20221215", "SET mDecoder SET_HW_PARAMS_Handler~~~~~~~~~~~~~~");
							Message m = new Message();
							m.what = 3; // set hardware decoder parameters
							handler.sendMessage(m);
							Thread.sleep(100);
						}
					}

				}
				int width_DK_P2P = 0,height_DK_P2P = 0;
				// An H.264 SPS gives the size. If it does not, istr is used, and non-numeric istr
				// text here throws and drops the frame, while the H.265 branch catches that error.
				if(isH265 == false && issps){
					ByteBuffer buf = ByteBuffer.wrap(bytes);
					ByteBuffer segment = H264Utils.nextNALUnit(buf);
					// NAL unit type 7 is the sequence parameter set
					if(segment != null && NALUnit.read(segment).type.getValue() == 7){
						SeqParameterSet sps = SeqParameterSet.read(segment);
						int width_mbs = sps.pic_width_in_mbs_minus1 + 1;
                        int height_mbs = sps.pic_height_in_map_units_minus1 + 1;
						width_DK_P2P = width_mbs << 4;
						height_DK_P2P = height_mbs << 4;
					}

					if((width_DK_P2P == 0 || height_DK_P2P==0) &&
						 istr!=null && Integer.valueOf(istr[0]) >0 && Integer.valueOf(istr[1]) >0){
						width_DK_P2P = Integer.valueOf(istr[0]);
						height_DK_P2P = Integer.valueOf(istr[1]);
					}

				}else{
					try{
						if(istr!=null && Integer.valueOf(istr[0]) >0 && Integer.valueOf(istr[1]) >0){
							width_DK_P2P = Integer.valueOf(istr[0]);
							height_DK_P2P = Integer.valueOf(istr[1]);
						}

					}catch(Exception e){

					}

				}
				if(width_DK_P2P >0 || height_DK_P2P > 0){
					Log.i("TAG","width:"+width_DK_P2P+",Height:"+height_DK_P2P);
				}else{
					width_DK_P2P = 0;
					height_DK_P2P=0;
				}
									
				if(width_DK_P2P>0 || height_DK_P2P>0 ){
					HW_w=width_DK_P2P;
					HW_h=height_DK_P2P;
					
					// Hardware: the new decoder is configured for the size, and the thread sleeps
					// HWDecoderInitDelayTime. Software: the control for id receives the size,
					// frame rate and handler.
					if(HWDecoder){
						if(isH265){
							mDecoder.createDecoderH265(width_DK_P2P, height_DK_P2P);
						}else {
							mDecoder.createDecoder(width_DK_P2P, height_DK_P2P);
						}
	
						try {
							Thread.sleep(HWDecoderInitDelayTime);
						} catch (Exception e) {
						}
					}else{
						if(ctrlList.get(id) != null) {
							Log.d("TAGctrlList","ch = "+id+"   framerate ="+mFramerate);
							ctrlList.get(id).setAvCodecContextWH(width_DK_P2P, height_DK_P2P);
							ctrlList.get(id).setFramerate(mFramerate);
							ctrlList.get(id).setHandler(handler);
						}
					}
				}
			}
			
			if(HWDecoder){
				if(islFrame){
					// On the main stream the I-frame is retried up to 10000 times until doDecode
					// accepts it. On the sub stream the loop exits at once, so that I-frame is not
					// fed to the hardware decoder.
					for(int i=0; i<10000; i++) {
						if(HWDecoder && streamQuilaty==0){
							if(mDecoder.doDecode(bytes, bytes_DK_P2P)){
								break;
							}
						} else {
							break;
						}
					}

					if(m_MainActivity !=null){
						String nowP = m_MainActivity.getClass().getSimpleName();

						// Messages 4 and 210 go out on every hardware I-frame on the control
						// screen, not only the first, and each time isErrRunRealy returns to true.
						if(nowP.equals("DeviceControlActivity")) {
							Log.i("TAG20221215", "SHOW_HW_Handler~~~~~~~~~~~~~~");
							Message m = new Message();
							m.what = 4; // show hardware decoded video
							handler.sendMessage(m);

							Log.i("TAG20221215", "STOP_RELAY_Handler~~~~~~~~~~~~~~");
							m = new Message();
							m.what = 210; // stop relay
							handler.sendMessage(m);
							isErrRunRealy = true;
						}
					}
				}else {

					mDecoder.doDecode(bytes, bytes_DK_P2P);
				}
				if(islFrame) {
					Message m = new Message();
					m.what = 2; // notify the handler of a new I-frame
					handler.sendMessage(m);
				}
				// Recording writes this frame once haveIFrame is set, or starting with the first
				// IDR slice.
				if(isRecording)
				{
					if(haveIFrame)
					{
						wirteToH264File(bytes, bytes_DK_P2P);
					}
					else
					{
						if(H264Utils.idrSlice(ByteBuffer.wrap(bytes)) == true)
						{
							wirteToH264File(bytes, bytes_DK_P2P);
							haveIFrame = true;
						}
					}
				}
			}else {
									
				// Software path: the control for id decodes the frame itself; frames for ids
				// without a control are dropped.
				if(ctrlList.get(id) != null) {
					ctrlList.get(id).setFreamDate(bytes,bytes_DK_P2P,data);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.d("TAG","UpdatFrame_DK_P2P err");
		}
	}

	/**
	 * Maps a resolution code to {width, height} as strings. Unknown codes give 320x240, so the
	 * initial 352x288 is returned only for code 2.
	 */
	String[] getAvCodecContextWHForDK(int val_DK){
		String[] wandh = {"352","288"};
		Log.i("TAG","~~~~~~ val:" + val_DK);
		try {
			switch (val_DK) {
				case 1: // 352 * 240
					wandh[0] = "352";
					wandh[1] = "240";	                	
				break;
				
				case 2: // 352 * 288
					wandh[0] = "352";
					wandh[1] = "288";	                	
				break;
				
				case 3: // 640 * 480
					wandh[0] = "640";
					wandh[1] = "480";	                	
				break;
				
				case 4: // 720 * 480
					wandh[0] = "720";
					wandh[1] = "480";	                	
				break;
				
				case 5: // 1280 * 720
					wandh[0] = "1280";
					wandh[1] = "720";	                	
					break;
					
				case 13: // 480 * 270
					wandh[0] = "480";
					wandh[1] = "270";	                	
					break;
				case 19: // 640 * 360
					wandh[0] = "640";
					wandh[1] = "360";	                	
					break;
				default:
					wandh[0] = "320";
					wandh[1] = "240";	
		            break;
			}
		}catch (Exception e) {
			e.getStackTrace();
			Log.i("Err","SetAvCodecContextWHForVDVR err");
		} 
				
		return wandh;
	}

	/**
	 * Path for single-stream cameras. On an I-frame the SPS gives the size, and then the hardware
	 * decoder is recreated or this instance's software context is resized. Frames then go to
	 * mDecoder or to UpdateFrame. release and createDecoder are both called on the existing
	 * mDecoder, so hardware mode needs it set.
	 */
	public void UpdatFrame_IPCAM_P2P(byte[] data, int bytesize, boolean iFrame)
	{
		if(iFrame == true) {
			ByteBuffer buf = ByteBuffer.wrap(data);
			ByteBuffer segment = H264Utils.nextNALUnit(buf);
	
			int width_DK_P2P = 0,height_DK_P2P = 0;
			// NAL unit type 7 is the sequence parameter set
			if(segment != null && NALUnit.read(segment).type.getValue() == 7) {     
				SeqParameterSet sps = SeqParameterSet.read(segment);
				
				int width_mbs = sps.pic_width_in_mbs_minus1 + 1;
                int height_mbs = sps.pic_height_in_map_units_minus1 + 1;
                width_DK_P2P = width_mbs << 4;
                height_DK_P2P = height_mbs << 4;
				
			}
			if(width_DK_P2P >0 || height_DK_P2P > 0){
				Log.i("TAG","width:"+width_DK_P2P+",Height:"+height_DK_P2P);
			}else{
				width_DK_P2P = 0;
				height_DK_P2P=0;
			}
									
			if(width_DK_P2P>0 || height_DK_P2P>0 ){
				HW_w=width_DK_P2P;
				HW_h=height_DK_P2P;
				
				if(HWDecoder){
					mDecoder.release();
					mDecoder.createDecoder(width_DK_P2P, height_DK_P2P);
					try {
						Thread.sleep(HWDecoderInitDelayTime);
					} catch (Exception e) {
					}
				}else{
					setAvCodecContextWH(width_DK_P2P,height_DK_P2P);
				}
			}
		}
		if(HWDecoder){
			if(iFrame){
				for(int i=0; i<10000; i++) {	
					if(mDecoder.doDecode(data, bytesize)){
						break;
					}
				}
			}else {
				mDecoder.doDecode(data, bytesize);
			}
			if(iFrame)
			{
						
				Message m = new Message();
				m.what = 2; // notify the handler of a new I-frame
				handler.sendMessage(m);
			}
			if(isRecording)
			{
				if(haveIFrame)
				{
					wirteToH264File(data, bytesize);							
				}
				else 
				{			            		
					if(H264Utils.idrSlice(ByteBuffer.wrap(data)) == true)
					{
						wirteToH264File(data, bytesize);		            					
						haveIFrame = true;
					}
				}
			}
		}else { /****************S/W Decode				*************************************/	  								
			UpdateFrame(data, bytesize);
		}
	}
	
	
	/******************	S/W Decode	support NK-700 , PC-200			*************************************/		
	private void UpdateFrame(byte[] data, int bytesize) {    
		if(isCalFPS==false){
			d1 = new Date();
		}

		try{
			BytePointer bp = new BytePointer(data);		
			avcodec.AVPacket packet = new avcodec.AVPacket();

			avcodec.av_init_packet(packet);
			packet.data(bp);
			packet.size(bytesize);

			int gotFrame[] = {0};
			int offset = 0;

			// Each call reports the bytes it used, and the packet advances by that much. Example:
			// 5000 bytes with 3000 used leaves size 2000 at offset 3000. A return of 0 or a
			// negative error ends the loop.
			while (packet.size() > 0)
			{
				int status_NK = avcodec.avcodec_decode_video2(c, picture, gotFrame, packet);
				if(status_NK<=0){
					break;
				}
				int w = c.width(); 
				int h = c.height();

				if(w!=outputWidth||h!=outputHeight) {
					setAvCodecContextWH(w,h);
				}
				offset += status_NK;
				packet.size(packet.size() - status_NK);
				packet.data(bp.position(offset));
			}
			
			// checkIsIPCAM_NK700_PC200 returns false, so only the second branch runs.
			if(checkIsIPCAM_NK700_PC200()){
				Bitmap bitmap = convertFrameToRGBBitmap();
				if(bitmap!=null && isPBCall==true) 
				{
				}


				if(isCalFPS==false && H264Utils.idrSlice(ByteBuffer.wrap(data)) == true) {
					if(frameCount>0){
						d2 = new Date();					
						IFrame_DiffTime =d2.getTime()-d1.getTime();
						if(IFrame_DiffTime>1000){
							IFrame_DiffTime = 1000;
						}
						Device_FPS = Math.round((1000/IFrame_DiffTime));
						if(frameCount>Device_FPS){
							PFrame_Gap = Math.round((frameCount/Device_FPS));
						}else{
							PFrame_Gap = (int) frameCount;
						}
						isCalFPS = true;
					}
				}
				
				frameCount++;
				if(frameCount>1000){
					frameCount=0;
				}
			}
			else {// --------------------------- S/W PB
				// A bitmap is built only when the decoder produced a picture.
				if(gotFrame[0] > 0) {
					Bitmap bitmap = convertFrameToRGBBitmap();
					if(bitmap!=null && isPBCall ==true) {
					}
		        }else 
		        	Log.d("TAG","GG ~~~~~ frameFinished[0]  = " +gotFrame[0]);
			}
			
			System.gc();
		}catch(Exception e){
			Log.d("TAG","UpdateFrame err");
		}
		
	}
	/**
	 * Scales the decoded picture to RGB24 with the current scaler, copies linesize*height bytes of
	 * the first plane and builds an ARGB bitmap; any failure returns null. setAvCodecContextWH
	 * keeps the output size equal to the codec size read here.
	 */
	Bitmap convertFrameToRGBBitmap(){
		Bitmap bitmap =null;		
		try{
			int w = c.width(); 
			int h = c.height();
			swscale.sws_scale(img_convert_ctx, pic, picture.linesize(),0, h, apic, avPicture.linesize());
			
			int len = avPicture.linesize(0)*h;
			byte[] data = new byte[len];
			avPicture.data(0).get(data, 0, len);
			
			bitmap = new MyBitmap().createMyBitmap(data, w, h);
		}catch(Exception e){
			System.gc();
			Log.e("TAG", "convertFrameToRGBBitmap failed", e);
		}
		return bitmap;
	}
	
	/**
	 * Opens the raw H.264 file only when none is open. If opening fails, fos stays null and
	 * recording writes nothing.
	 */
	private void createH264File(String fileName,File H264File) {
    	if(fos==null) {
	    	h264FileName = fileName;
	    	Log.i("TAG", "Create H264 File:"+h264FileName+".h264");
	    	try {
                if(fos!=null)
                {
                    fos.close();
                    fos = null;
                }
	    		fos = new FileOutputStream(H264File);
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
    /**
     * Writes and flushes each frame. Errors are logged, not raised, and nothing is written while
     * fos is null.
     */
    private void wirteToH264File(byte[] data,int len) {
    	try {
	    	if(fos!=null) {
	    		fos.write(data, 0, len);
	    		fos.flush();
	    	}
    	} catch (Exception e ) {
			e.printStackTrace();
			Log.e("TAG", "wirteToH264File:"+e.getMessage());
    	}
    }
	/**
	 * Closes the H.264 file, wraps videos/filename under external storage into an MP4 at
	 * videos/filenameMp4, and deletes the raw file. A missing raw file is only logged. The local
	 * fos below is the MP4 output, not the field.
	 */
	private void saveToMP4(String filename,String filenameMp4) {
    	try {
	    	if(fos!=null) {
	    		fos.flush();
	    		fos.close();
	    		fos = null;
	    	}
	    	
			String dirFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
            File dir = new File(dirFile);
            File file = new File(dir,filename);	    	
            File fileMp4 = new File(dir,filenameMp4);
            if(file.exists()) {
		        H264TrackImpl h264Track = null;
		        FileDataSourceImpl fileDataSource = new FileDataSourceImpl(file);
		        h264Track = new H264TrackImpl(fileDataSource);
		        
		        Movie movie = new Movie();
				movie.addTrack(h264Track);
		        
				Container out = new DefaultMp4Builder().build(movie);		
				FileOutputStream fos = new FileOutputStream(fileMp4);
				WritableByteChannel fc = fos.getChannel();
				out.writeContainer(fc);
				fos.close();                
				fileDataSource.close();
				file.delete();
				Log.i("TAG", "saveToMP4 Success!!");
            } else {
            	Log.i("TAG", "saveToMP4 filename:"+filename+" Not Found!!");
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e("TAG", "saveToMP4:"+e.getMessage());
    	}
    }

    /**
     * Creates the videos folder and turns isRecording on; it returns true unless that throws. No
     * file is opened here, so frames are written only after createH264File has set fos.
     */
    public boolean startRecordingToFile() {
		boolean success = false;
		try {
	    	String dirFile;
	        dirFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
	        File dir = new File(dirFile);
	        if(!dir.exists()) {
	        	dir.mkdirs();
	        }
	        
	    	Calendar c = Calendar.getInstance();
	        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			
			isRecording = true;
			success = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			recorder = null;
		} 
		return success;
    }

    public Handler getHand(){
        return handler;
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

    public boolean getIsPushVideo(){
        return this.isPushVideo;
    }

    public boolean getIsDownload(){
        return this.isDownload;
    }

    public Handler getHandDownload() {
        return handDownload;
    }

    public String getDevuceName(){
        return this.deviceName;
    }

    public Handler getHandPB(){
        return handPB;
    }

    public ArrayList<HashMap<String, String>> getAddressList() {
        return lAddressList;
    }

    public boolean getisChangeCH() {
        return this.isChangeCH;
    }

    /**
     * streamQuilaty 0 is the main stream.
     */
    public boolean getIsMainStream() {
        return this.streamQuilaty == 0 ? true : false;
    }

    /**
     * The device's ch value as an int; 16 when there is no device record or the value is not a
     * number.
     */
    public int getDeviceCH() {
        int mCH = 16;
        try {
            mCH = Integer.valueOf(deviceManagement.getCh());
        } catch (Exception ex) {
        }
        return mCH;
    }

    /**
     * windotype1 less one; for example 1 gives 0.
     */
    public int getIsPlaymCH() {
        return windotype1 - 1;
    }

    /**
     * Live control screen, playback screen (a download always counts as open) or home row, in that
     * order.
     */
    public boolean getIsOpenAudio() {
        boolean isOpen = false;
        if (m_MainActivity != null) {
            if (this.isDownload)
                isOpen = true;
            else
                isOpen = isLiveVideo ? ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio() : ((PlayBackVideoActivity) this.m_MainActivity).getIsPlayAudio();
        }
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    /**
     * Same decision as getIsOpenAudio: a download counts as open, and otherwise the live or
     * playback screen is asked, or the home list.
     */
    public boolean getIsPlayAudio() {
        boolean isOpen = false;
        if (m_MainActivity != null) {
            if (this.isDownload)
                isOpen = true;
            else
                isOpen = isLiveVideo ? ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio() : ((PlayBackVideoActivity) this.m_MainActivity).getIsPlayAudio();
        }
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    /**
     * 0-based channel whose audio is wanted; -1 when there is no screen to ask.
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

    /**
     * When an activity is set it is cast to DeviceControlActivity, so this is valid only on the
     * control screen or the home list.
     */
    public boolean getIsOpenVoice() {
        boolean bOpenVoice = false;
        if (m_MainActivity != null)
            bOpenVoice = ((DeviceControlActivity) this.m_MainActivity).getIsOpenVoice();
        else if (deviceListView != null)
            bOpenVoice = deviceListView.getIsOpenVoice();

        return bOpenVoice;
    }

    /**
     * 1-based channel to a 64-bit mask with only that channel's bit set ("3" gives 4). Channel 64
     * lands on the sign bit.
     */
    public long chToP2PchLong(String parameter) {
        long chstr = 0;
        try {
            StringBuilder sbch = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
            // Replacing position 64-n sets bit n-1, counted from the right. Values above 64,
            // negative values and non-numbers throw inside the try and return 0.
            sbch.replace(sbch.length() - Integer.valueOf(parameter), sbch.length() - (Integer.valueOf(parameter) - 1), "1");
            String sValue = sbch.toString();
            // Long.parseLong overflows on a 64-digit binary value that starts with 1, so the top
            // bit is parsed off and ORed back in.
            if (sValue.charAt(0) == '1')
                chstr = Long.parseLong((sValue.substring(1)), 2) | 0x8000000000000000L;
            else
                chstr = Long.parseLong(sValue, 2);
        } catch (Exception ex) {
        }
        return chstr;
    }

    /**
     * Called by fuho_p2p1 when the main stream brought no I-frame for a while. The P2P session is
     * asked again on the sub stream with software decoding (runP2P's channel-change loop), and the
     * screen is told through CHANGE_SUB_Handler.
     */
    public void changSub_P2P() {
        streamQuilaty = 1;
        HWDecoder = false;
        ischangSub_P2P = true;
        isChangeCH = true;

        Message message = new Message();
        message.what = CHANGE_SUB_Handler;
        handler.sendMessage(message);
    }

    /**
     * Control screen: new channel mask, layout and page for the running P2P session; runP2P's
     * channel-change loop rebuilds the controls and sends them. As at the start of runP2P, a single
     * window of DeviceControlActivity asks for the main stream, unless changSub_P2P already fell
     * back to the sub stream.
     */
    public void changeCH_P2P(long ch, int windotype2, int[] mViewIdxAry, int windotype1) {
        this.mLCH = ch;
        this.windotype2 = windotype2;
        this.mViewIdxAry = mViewIdxAry;
        this.windotype1 = windotype1;
        if (windotype2 == 1 && !ischangSub_P2P && m_MainActivity != null && m_MainActivity.getClass().getSimpleName().equals("DeviceControlActivity"))
            streamQuilaty = 0;
        else
            streamQuilaty = 1;
        isChangeCH = true;
    }

    /**
     * Home row: ch is the 1-based channel. The home screen keeps its single view, so the other
     * values are not used.
     */
    public void changeCH_P2P(int ch, int windotype2, int mViewIdx, int windotype1) {
        this.mLCH = chToP2PchLong(String.valueOf(ch));
        isChangeCH = true;
    }

    /**
     * Sends the audio channel of the screen to the running P2P session as a 64-character mask,
     * character n standing for channel n (the same mask runP2P sends on a channel change).
     */
    public void changeAudio() {
        String AudioBuf = "";
        int audioIndex = getAudioCH();
        if (audioIndex >= 0) {
            String audio = "0000000000000000000000000000000000000000000000000000000000000000";
            StringBuilder sb = new StringBuilder(audio);
            sb.replace(audio.length() - (audioIndex + 1), audio.length() - audioIndex, "1");
            String changeCHB = sb.toString();
            AudioBuf = new StringBuffer(changeCHB).reverse().toString();
        }
        if (p2p1 != null)
            p2p1.changeAudio(AudioBuf);
    }

    /**
     * Forwarded only while a P2P session exists; otherwise ignored.
     */
    public void reSetCall(int ch) {
        if (p2p1 != null)
            p2p1.reSetCall(ch);
    }

    /**
     * Forwarded only while a P2P session exists; otherwise the data is dropped.
     */
    public void sendCallData(byte[] tmpData, boolean isPlayTwoWayVideo) {
        if (p2p1 != null)
            p2p1.sendCallData(tmpData, isPlayTwoWayVideo);
    }

    /**
     * Reads "X-Resolution: W*H" for types 2, 6 and 10 and returns {w, h, 1}; otherwise
     * {352, 288, 0}. Only the first header line counts (bSetWH).
     */
    int[] AvCodecContextWH(String lineStr){
        int nWidth = 352;
        int nHeight = 288;
        int i = 0;
        int[] result = {352, 288, 0};

        try {

            if (!bSetWH) {
                i = lineStr.indexOf("X-Resolution: ");
                int nType = Integer.valueOf(deviceManagement.getType());
                if ((nType == 2) || (nType == 6) || (nType == 10)) {

                    if (i >= 0) {
                        // The size is read from i+14 up to the fixed index 23, so the header must
                        // start within the first nine characters. For "X-Resolution: 1280*720" at
                        // index 0 this gives "1280*720". A later start makes substring throw, and
                        // the catch keeps the default.
                        String sWidthHeight = new String(lineStr.substring(i + 14, 23));
                        sWidthHeight = sWidthHeight.trim();
                        String WH_Array[] = sWidthHeight.split("\\*");
                        if (WH_Array.length >= 2) {
                            String sW = WH_Array[0];
                            String sH = WH_Array[1];

                            nWidth = (int) Integer.valueOf(sW);
                            nHeight = (int) Integer.valueOf(sH);
                            bSetWH = true;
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
                    // Types 2, 6 and 10 resize even when no size was found (352x288). Other types
                    // only rebuild the scaler at the current size.
                    setAvCodecContextWH(nWidth, nHeight);
                }else{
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
     * Sets the decoder and output size together and rebuilds the scaler, so output equals input
     * and the scaler only converts format. It needs c from initAV.
     */
    void setAvCodecContextWH(int w ,int h){
        HW_w = w;
        HW_h = h;
        this.c.width(w);
        this.c.height(h);
        this.outputWidth = this.c.width();
        this.outputHeight = this.c.height();
        setupScaler();
    }

    /**
     * Flushes, stops and releases the track, then clears it so playAudioNVR can build a new one.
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

    /**
     * Creates the decoder and a mono 16-bit streaming AudioTrack at _sr once. Later calls keep the
     * existing track, even with a different rate. The track buffer is six times the platform
     * minimum.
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
            m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, sr, m_out_trk_CHs, m_out_trk_enc, 6 * m_out_buf_size, AudioTrack.MODE_STREAM);
            m_out_trk.setStereoVolume(3f, 3f);
            m_out_trk.play();
        }
    }

    /**
     * Decodes size bytes into size 16-bit samples and writes them to m_out_trk, which the caller
     * checks for null. Failures are only logged.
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
     * Returns false in every case, so UpdateFrame never takes its first branch.
     */
    private boolean checkIsIPCAM_NK700_PC200() {
        return false;
    }

    /**
     * RGB24 bytes (rows as the scaler wrote them) to an ARGB_8888 bitmap; a trailing partial pixel
     * becomes black.
     */
    private class MyBitmap
    {

        /**
         * colors must hold at least width*height entries. createBitmap throws otherwise, and null
         * is returned.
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
         * Packs each RGB triple as 0xFFRRGGBB. Example: bytes 0x10, 0x20, 0x30 give 0xFF102030.
         * Empty input returns null.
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

            // A length not divisible by three adds one extra pixel for the leftover bytes.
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

        public int convertByteToInt(byte data)
        {
            // The same as data & 0xFF: -1 (0xFF) gives 15*16+15 = 255.
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);

            return heightBit * 16 + lowBit;
        }
    }
}
