package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.jalviria.audio.G711;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.SettingsInfo;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetWiFi_Simple_Connect_PBList_Thread extends Thread {
    private static int TransactionNo = 0;
    private static final int ProtocolVersion = 0x0001;
    private static final int CMD_START_REALSTREAM_REQ = 0x0001;
    private static final int CMD_STOP_REALSTREAM_REQ = 0x0002;
    public static final int RUN_RELAY_Handler = 200;
    public static final int SET_BITMAP_Handler = 202;
    public static final int CHANGE_SUB_Handler = 203;
    public static final int GET_GPS_Handler = 204;
    public static boolean settingNVRTI = false;
    static String relayHost = "";
    static int relayPort = 8900;
    protected boolean m_keep_running;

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

    private static final int TRANS_VIDEO_FRAME = 0x0001;
    private static final int VMS_PREVIEW = 0x0003;

    protected AudioRecord m_out_red;
    protected AudioTrack m_out_trk;
    protected int recBufSize;
    protected int m_out_buf_size;
    protected byte[] m_out_bytes;

    ArrayList<HashMap<String, String>> lAddressList = new ArrayList<HashMap<String, String>>();

    int streamType = 2;
    boolean isMultiWindows = true;
    String isNowFWForWinNVR = "N";
    private boolean bisPlayAudio = false;
    private boolean m_running = false;
    Bitmap m_Bitmap = null;
    Activity m_MainActivity = null;
    private String m_vehicleId = "";
    int outputWidth, outputHeight;
    String DeviceID = "", VehicleID = "", Remote = "";
    List<Map<String, String>> vDvrList = null;
    List<Map<String, String[]>> vWinNVRList = null;
    Map<String, String[]> vGpsMAp = null;
    Map<String, String[]> vGetGPS = null;
    List<String> cloudList = null;
    String mIP, mUserName, mPasswd;
    boolean isPBCall = false;
    int mViewIdx;
    int mPort;
    int mViewIdxAry[];
    boolean bGetDeviceList = false;
    boolean bGetDeviceListEnd = false;
    boolean bSetWH = false;
    boolean mFlag = false;
    int state = STATE_DISCONNECTED;
    static final int STATE_DISCONNECTED = 2;
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    static final int TIMEROUT_EXCEPTION = 1;
    static final int CONNECTION_EXCEPTION = 2;
    private boolean bNVR = false;

    boolean initAV = false;
    private avformat.AVFormatContext avFormatContext = null;

    boolean XM_login = false;
    String XM_SessionID = "";
    boolean XM_isShowVideo = false;

    private boolean isRecording = false;
    private FFmpegFrameRecorder recorder;
    String sMacAddress = "";
    long frameCount = 0;
    Date d1 = null, d2 = null;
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

    int HW_w = 0, HW_h = 0;

    Handler handler = null;

    int HWDecoderInitDelayTime = 1500;

    G711UCodec G711Decoder = null;

    boolean bIsFocusView = false;
    boolean bIsNVRAudioOpen = false;
    boolean isIPCAM_P2P = true;

    volatile boolean isStop = false;
    avcodec.AVCodecContext codecContext;
    avutil.AVFrame picture;
    PointerPointer pic;
    PointerPointer apic;
    PointerPointer point2;
    avcodec.AVCodec codec;
    avcodec.AVPicture avPicture;
    swscale.SwsContext img_convert_ctx;

    private boolean initAV(boolean isH265) {
        avcodec.avcodec_register_all();

        // 174 = HEVC decoder
        if (isH265) {
            codec = avcodec.avcodec_find_decoder(174);
        } else {
            codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
        }

        if (codec == null)
            return false;

        if ((codecContext = avcodec.avcodec_alloc_context3(codec)) == null)
            return false;

        if ((codec.capabilities() & avcodec.CODEC_CAP_TRUNCATED) != 0)
            codecContext.flags(codecContext.flags() | avcodec.CODEC_FLAG_TRUNCATED);

        if (avcodec.avcodec_open2(codecContext, codec, point2) < 0)
            return false;

        codecContext.pix_fmt(avutil.AV_PIX_FMT_YUV420P);
        codecContext.width(352);
        codecContext.height(288);
        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();
        if (picture == null)
            return false;

        pic = new PointerPointer<>(picture);
        apic = new PointerPointer<>(avPicture);
        return true;
    }

    boolean isDK_P2P = false;
    int offsetCH = 0;

    boolean isDecoderP = true;

    int streamQuilaty = 1;//default

    boolean isLiveVideo = true;
    String playBack_StartTime = "";
    String playBack_EndTime = "";

    boolean isDK_Relay = false;

    boolean isDownload = false;
    boolean isPushVideo = false;
    private boolean isChangeCH = false;
    boolean isHomePlay = false;
    Activity activity = null;
    String TAG = "TAG";
    public HashMap<Integer, AV_CtrlList> ctrlList;
    DeviceManagement deviceManagement;
    SettingsInfo settingsInfo;
    String deviceName;
    Handler handDownload;
    Handler handPB;
    DeviceListView deviceListView;


    private void initCtrlList(int mLCH) {
        ctrlList = new HashMap<Integer, AV_CtrlList>();

        AV_CtrlList av_CtrlList = new AV_CtrlList(deviceListView, isHomePlay, isDK_Relay, deviceManagement);
        if (av_CtrlList.initAV(false) == true) {
            av_CtrlList.setmViewIdx(-1);
            av_CtrlList.setM_running(true);
            av_CtrlList.setChannel(mLCH);

            if (isDK_P2P) {
                ctrlList.put(mLCH - 1, av_CtrlList);
            } else {
                ctrlList.put(mLCH, av_CtrlList);
            }
        }
    }

    private void initCtrlList_Relay(int windows) {
        ctrlList = new HashMap<Integer, AV_CtrlList>();
        AV_CtrlList av_CtrlList = new AV_CtrlList(m_MainActivity, isDK_Relay, deviceManagement, isLiveVideo);
        if (av_CtrlList.initAV(false) == true) {
            switch (windows) {
                case 4:
                    if (mViewIdx == 2 || mViewIdx == 3) {
                        av_CtrlList.setmViewIdx(mViewIdx + 3);
                    } else {
                        av_CtrlList.setmViewIdx(mViewIdx + 1);
                    }
                    av_CtrlList.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], av_CtrlList);
                    break;
                case 9:
                    if (mViewIdx == 3 || mViewIdx == 4 || mViewIdx == 5) {
                        av_CtrlList.setmViewIdx(mViewIdx + 2);
                    } else if (mViewIdx == 6 || mViewIdx == 7 || mViewIdx == 8) {
                        av_CtrlList.setmViewIdx(mViewIdx + 3);
                    } else {
                        av_CtrlList.setmViewIdx(mViewIdx + 1);
                    }

                    av_CtrlList.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], av_CtrlList);
                    break;
                case 16:
                    av_CtrlList.setmViewIdx(mViewIdx + 1);
                    av_CtrlList.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], av_CtrlList);

                    //disable decoder
                    isDecoderP = false;
                    break;
                default:
                    av_CtrlList.setmViewIdx(-1);
                    av_CtrlList.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], av_CtrlList);
                    break;
            }

        }
    }

    private void initCtrlList_P2P(int windows) {
        ctrlList = new HashMap<Integer, AV_CtrlList>();
        for (int i = 0; i < windows; i++) {
            AV_CtrlList av_CtrlList = new AV_CtrlList(m_MainActivity, isDK_Relay, deviceManagement, isLiveVideo);
            if (av_CtrlList.initAV(false) == true) {
                switch (windows) {
                    case 4:
                        if (i == 2 || i == 3) {
                            av_CtrlList.setmViewIdx(i + 3);
                        } else {
                            av_CtrlList.setmViewIdx(i + 1);
                        }
                        av_CtrlList.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], av_CtrlList);
                        break;
                    case 9:
                        if (i == 3 || i == 4 || i == 5) {
                            av_CtrlList.setmViewIdx(i + 2);
                        } else if (i == 6 || i == 7 || i == 8) {
                            av_CtrlList.setmViewIdx(i + 3);
                        } else {
                            av_CtrlList.setmViewIdx(i + 1);
                        }

                        av_CtrlList.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], av_CtrlList);
                        break;
                    case 16:
                        av_CtrlList.setmViewIdx(i + 1);
                        av_CtrlList.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], av_CtrlList);

                        //disable decoder
                        isDecoderP = false;
                        break;
                    default:
                        av_CtrlList.setmViewIdx(-1);
                        av_CtrlList.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], av_CtrlList);
                        break;
                }
            }
        }
    }

    private void initCtrlList(int mLCH, int windows) {


        ctrlList = new HashMap<Integer, AV_CtrlList>();
        for (int i = 0; i < windows; i++) {

            AV_CtrlList av_CtrlList = new AV_CtrlList(m_MainActivity);
            if (av_CtrlList.initAV(false) == true) {
                switch (windows) {
                    case 4:
                        if (i == 2 || i == 3) {
                            av_CtrlList.setmViewIdx(i + 3);
                        } else {
                            av_CtrlList.setmViewIdx(i + 1);
                        }
                        av_CtrlList.setM_running(true);
                        if (mLCH == 401) {
                            offsetCH = 0;
                        } else if (mLCH == 402) {
                            offsetCH = 4;
                        } else if (mLCH == 403) {
                            offsetCH = 8;
                        } else if (mLCH == 404) {
                            offsetCH = 12;
                        }

                        ctrlList.put(offsetCH + i, av_CtrlList);
                        break;
                    case 9:
                        if (i == 3 || i == 4 || i == 5) {
                            av_CtrlList.setmViewIdx(i + 2);
                        } else if (i == 6 || i == 7 || i == 8) {
                            av_CtrlList.setmViewIdx(i + 3);
                        } else {
                            av_CtrlList.setmViewIdx(i + 1);
                        }

                        av_CtrlList.setM_running(true);

                        if (mLCH == 91) {
                            offsetCH = 0;
                        } else if (mLCH == 92) {
                            offsetCH = 9;
                        }
                        ctrlList.put(offsetCH + i, av_CtrlList);
                        break;
                    case 16:
                        av_CtrlList.setmViewIdx(i + 1);
                        av_CtrlList.setM_running(true);
                        ctrlList.put(i, av_CtrlList);

                        //disable decoder
                        isDecoderP = false;
                        break;
                    default:
                        av_CtrlList.setmViewIdx(-1);
                        av_CtrlList.setM_running(true);
                        ctrlList.put(mLCH - 1, av_CtrlList);
                        break;
                }

            }
        }
    }

    public boolean isSingleHighResolution() {
        return HWDecoder;
    }

    public int[] getSingleHighResolution() {
        return (new int[]{HW_w, HW_h});
    }

    public byte[] getMediaCodecImageData() {
        return ((mDecoder != null)) ? mDecoder.captureImage() : null;
    }

    public void setMediaCodecRelease() {
        try {
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }

        } catch (Exception e) {
            Log.d("TAG", "err setMediaCodecRelease");
        }
    }

    public void setIsFocusView(boolean isFocusView) {
        bIsFocusView = isFocusView;
    }

    public void SetParams(Activity activity) {
    }


    public GetWiFi_Simple_Connect_PBList_Thread(Activity activity, int mLCH, DeviceManagement deviceManagement, Handler handler, String strStartDateTime, String strEndDateTime, boolean isPB_List, boolean isPBVideo, boolean isRecoedSummary, boolean isChangeSerachDate) {

        this.activity = activity;

        streamQuilaty = 1; //  1=substream
        windotype1 = 0;
        windotype2 = 0;

        bisPlayAudio = false;
        bIsNVRAudioOpen = false;

        isHomePlay = true;
        isLiveVideo = false;

        this.isPB_List = isPB_List;
        this.isPBVideo = isPBVideo;

        this.isRecoedSummary = isRecoedSummary;
        this.deviceManagement = deviceManagement;

        isDK_Relay = false;

        m_running = true;
        this.handler = handler;
        this.isChangeSerachDate = isChangeSerachDate;


        this.mLCH = mLCH;
        this.strStartDateTime = strStartDateTime;
        this.strEndDateTime = strEndDateTime;

        TAG = "TAG";
    }


    public void SetRunning(boolean f) {
        m_running = f;
    }

    public boolean getRunning() {
        return m_running;
    }

    public boolean isP2PConnect() {
        if (deviceManagement == null) {
            return false;
        }

        if (deviceManagement.getIs_P2P().equals("Y") && !deviceManagement.getUid().equals("")) {
            return true;
        }
        return false;
    }

    // Finds needle in haystack (first occurrence, or last one when way != 0); returns its index or -1.
    private int findfrombuffer(byte haystack[], int haystack_len, byte needle[], int needle_len, int way) {
        int i, j;
        if (way == 0) {
            for (i = 0; i <= haystack_len - needle_len; i++) {
                for (j = 0; j < needle_len; j++) {
                    if (haystack[i + j] != needle[j])
                        break;

                    if (j == needle_len - 1)
                        return i;
                }
            }
        } else {
            for (i = haystack_len - needle_len; i >= 0; i--) {
                for (j = 0; j < needle_len; j++) {
                    if (haystack[i + j] != needle[j])
                        break;

                    if (j == needle_len - 1)
                        return i;
                }
            }
        }

        return -1;
    }

    private static byte[] toByteArray2(int iSource) {
        byte[] bLocalArr = new byte[4];
        for (int i = 3; (0 <= i); i--) {
            bLocalArr[i] = Integer.valueOf(iSource >>> 24).byteValue();
            iSource <<= 8;
        }
        return bLocalArr;
    }

    public static int toInt2(byte[] bRefArr) {
        int iOutcome = 0;
        for (int i = 3; (0 <= i); i--) {
            iOutcome = (iOutcome << 8) | (bRefArr[i] & 0xFF);
        }
        return iOutcome;
    }

    public static byte[] hexToBytes(String paramString) {
        char[] paramChars = paramString.toCharArray();

        int i = paramChars.length / 2;
        byte[] arrayOfByte = new byte[i];

        for (int j = 0; j < i; j++) {
            int value = (Character.digit(paramChars[(2 * j)], 16) << 4) | Character.digit(paramChars[(2 * j + 1)], 16);
            if (value > 127) {
                value = value - 256;
            }
            arrayOfByte[j] = (byte) value;
        }
        return arrayOfByte;
    }

    public static byte[] hexToBytes2(String paramString) {
        char[] paramChars = paramString.toCharArray();

        int i = paramChars.length / 2;
        byte[] arrayOfByte = new byte[i];

        for (int j = 0; j < i; j++) {
            int value = (Character.digit(paramChars[(2 * j)], 16) << 4) | Character.digit(paramChars[(2 * j + 1)], 16);
            if (value > 127) {
                value = value - 256;
            }
            arrayOfByte[(i - 1) - j] = (byte) value;
        }
        return arrayOfByte;
    }

    public static String getHexString(byte[] b) {
        try {
            char[] arrayOfChar = new char[b.length * 2];
            byte[] arrayOfByte = b;
            int i = b.length;
            int j = 0;
            int k = 0;

            while (j < i) {
                int m = arrayOfByte[j] & 0xFF;
                int n = k + 1;
                arrayOfChar[k] = Character.forDigit(m >>> 4, 16);
                k = n + 1;
                arrayOfChar[n] = Character.forDigit(m & 0xF, 16);
                ++j;
            }
            return new String(arrayOfChar);
        } catch (Exception e) {
            e.getMessage();
        }

        return "";
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    JSONObject getJosnFormat(String rltMsg) {
        JSONObject jsnObj = null;

        try {
            jsnObj = new JSONObject(rltMsg);
        } catch (Exception ex) {
        }

        return jsnObj;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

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

    public boolean getIsRunning() {
        return m_running;
    }

    int SocketRecvLine(InputStream is, byte[] line, int maxsize) {
        for (int i = 0; i < maxsize; i++) {
            line[i] = 0;
        }

        int count = 0;

        while (count < maxsize) {
            try {
                if (is.read(line, count, 1) <= 0) {
                    count = -1;
                    break;
                }

                if (line[count] == '\n') {
                    line[count] = 0;
                    return count;
                } else if (line[count] != '\r') {
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                count = -1;
                break;
            }
        }

        return count;
    }

    boolean isPB_List = false, isPBVideo = false, isRecoedSummary = true;
    int mLCH;
    HashMap<String, Object> aryPlayBackDataList = new HashMap<>();

    String strStartDateTime = "", strEndDateTime = "", timezone = "";
    boolean isChangeSerachDate = false;

    private int frames = 0;

    public void run() {
        try {
            if (isPB_List) {
                String rltMsg = getTimeZone();
                Log.i("TAG", "run 001:" + rltMsg);

                if (rltMsg != null && rltMsg.indexOf("OK") >= 0) {
                    timezone = rltMsg.split("=")[1];
                    Log.i("TAG", "rtnValue 101:" + timezone);
                } else {
                    timezone = "0";
                }

                if (isChangeSerachDate) {
                    strStartDateTime = dateAddDate01(strStartDateTime, String.valueOf(Integer.valueOf(timezone) * -1));
                    strEndDateTime = dateAddDate01(strEndDateTime, String.valueOf(Integer.valueOf(timezone) * -1));
                }
                getPB_List_Data();

                if (!isStop) {
                    Log.i("TAG", "run 102:" + aryPlayBackDataList.toString());
                    Log.i(TAG, "run 002:" + aryPlayBackDataList.size() + "," + isRecoedSummary);

                    Message msg = new Message();
                    if (isRecoedSummary) {
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }

                    msg.obj = aryPlayBackDataList;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 20;
                    handler.sendMessage(msg);
                }
            }

        } catch (Exception ex) {
            Log.i(TAG, "GetWiFi_Simple_Connect_PBList_Thread run error , " + ex.getMessage());
        }

        setMediaCodecRelease();
        FreeAV();
    }

    // Shifts a UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" time by the given number of minutes.
    private String dateAddDate01(String dateTime, String minutes) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(dateTime);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            calendar.add(Calendar.MINUTE, Integer.valueOf(minutes));
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(calendar.getTime());
        } catch (Exception e) {
            Log.e("TAG", "dateAddDate01 err :" + e.getMessage());
            return "";
        }
    }

    public void setAudio(boolean isPlayAudio) {
        bisPlayAudio = isPlayAudio;
    }

    public void setDeviceListView(DeviceListView deviceListView) {
        this.deviceListView = deviceListView;
        for (Integer key : ctrlList.keySet()) {
            ctrlList.get(key).setDeviceListView(this.deviceListView);
        }
    }

    private void setupScaler() {
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
        }
        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
        }
        avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);
        img_convert_ctx = swscale.sws_getContext(codecContext.width(), codecContext.height(), avutil.AV_PIX_FMT_YUV420P,
                outputWidth, outputHeight, avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR,
                (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null);
    }

    // Removes emulation prevention bytes (00 00 03 -> 00 00).
    private ByteArrayInputStream cleanBuffer(byte[] data) {
        byte[] cleaned = new byte[data.length];
        int src = 0;
        int dst = 0;
        while (src + 2 < data.length) {
            if (data[src] == 0 && data[src + 1] == 0 && data[src + 2] == 3) {
                cleaned[dst] = 0;
                cleaned[dst + 1] = 0;
                src += 3;
                dst += 2;
            } else {
                cleaned[dst] = data[src];
                src++;
                dst++;
            }
        }
        return new ByteArrayInputStream(cleaned, 0, dst);
    }

    public void changeAV_265() {
        FreeAV();
        initAV = initAV(true);
        if (!initAV) {
            Log.d(TAG, "initAV err");
        }
    }

    public void changeAV_265_P2P(int ch) {
        if (ctrlList.get(ch) != null) {
            ctrlList.get(ch).changeAV_265();
        }
    }

    Bitmap convertFrameToRGBBitmap() {
        Bitmap bitmap = null;
        try {
            int width = codecContext.width();
            int height = codecContext.height();
            swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, height, apic, avPicture.linesize());
            int size = avPicture.linesize(0) * height;
            byte[] rgbData = new byte[size];
            avPicture.data(0).get(rgbData, 0, size);
            bitmap = new MyBitmap().createMyBitmap(rgbData, width, height);
        } catch (Exception e) {
            System.gc();
            e.getStackTrace();
        }
        return bitmap;
    }

    private void UpdateFrame(byte[] frameData, int frameSize) {
        try {
            BytePointer framePointer = new BytePointer(frameData);
            avcodec.AVPacket packet = new avcodec.AVPacket();
            avcodec.av_init_packet(packet);
            packet.data(framePointer);
            packet.size(frameSize);
            int[] frameFinished = {0};
            int offset = 0;
            while (packet.size() > 0 && m_running) {
                int len = avcodec.avcodec_decode_video2(codecContext, picture, frameFinished, packet);
                if (len <= 0 && !m_running) {
                    break;
                }
                if (codecContext.width() != outputWidth || codecContext.height() != outputHeight) {
                    setAvCodecContextWH(codecContext.width(), codecContext.height());
                }
                offset += len;
                packet.size(packet.size() - len);
                packet.data(framePointer.position(offset));
            }
            if (frameFinished[0] > 0 && m_running) {
                Bitmap bitmap = convertFrameToRGBBitmap();
                if (m_running) {
                    if (isHomePlay) {
                        deviceListView.refreshImage(bitmap, mLCH + 1);
                    } else if (isLiveVideo) {
                        ((DeviceControlActivity) m_MainActivity).refreshImage(mViewIdx, bitmap);
                    } else {
                        ((PlayBackVideoActivity) m_MainActivity).refreshImage(mViewIdx, bitmap);
                    }
                }
            } else {
                Log.d(TAG, "GG ~~~~~ frameFinished[0]  = " + frameFinished[0]);
            }
            System.gc();
        } catch (Exception e) {
            Log.d(TAG, "UpdateFrame err");
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "UpdateFrame errout OfMemoryError ");
        }
    }

    private void createH264File(String fileName, File file) {
        if (fos == null) {
            h264FileName = fileName;
            Log.i("TAG", "Create H264 File:" + h264FileName + ".h264");
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                fos = new FileOutputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void wirteToH264File(byte[] data, int length) {
        try {
            if (fos != null) {
                fos.write(data, 0, length);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "wirteToH264File:" + e.getMessage());
        }
    }

    private void saveToMP4(String h264Name, String mp4Name) {
        try {
            if (fos != null) {
                fos.flush();
                fos.close();
                fos = null;
            }
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronViewer/videos";
            File dir = new File(path);
            File h264File = new File(dir, h264Name);
            File mp4File = new File(dir, mp4Name);
            if (h264File.exists()) {
                FileDataSourceImpl dataSource = new FileDataSourceImpl(h264File);
                FileOutputStream mp4Stream = null;
                try {
                    H264TrackImpl h264Track = new H264TrackImpl(dataSource);
                    Movie movie = new Movie();
                    movie.addTrack(h264Track);
                    Container container = new DefaultMp4Builder().build(movie);
                    mp4Stream = new FileOutputStream(mp4File);
                    container.writeContainer(mp4Stream.getChannel());
                } finally {
                    if (mp4Stream != null) {
                        mp4Stream.close();
                    }
                    dataSource.close();
                }
                h264File.delete();
                Log.i("TAG", "saveToMP4 Success!!");
            } else {
                Log.i("TAG", "saveToMP4 filename:" + h264Name + " Not Found!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "saveToMP4:" + e.getMessage());
        }
    }

    public boolean startRecordingToFile() {
        boolean success = true;
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronViewer/videos";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Calendar.getInstance();
            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
            recorder = null;
            success = false;
        }
        return success;
    }

    public void stopRecordingToFile() {
        try {
            if (HWDecoder) {
                saveToMP4(h264FileName + ".h264", h264FileName + ".mp4");
                haveIFrame = false;
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronViewer/videos";
                File dir = new File(path);
                new File(dir, h264FileName + ".h264").delete();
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

    public boolean isRecording() {
        return isRecording;
    }

    public FFmpegFrameRecorder getRecorder() {
        return recorder;
    }

    int[] AvCodecContextWH(String header) {
        int[] result = {0, 0, 0};
        try {
            if (!bSetWH) {
                int index = header.indexOf("X-Resolution: ");
                int deviceType = Integer.valueOf(deviceManagement.getType());
                if (deviceType == 2 || deviceType == 6 || deviceType == 10) {
                    String[] resolution;
                    int width;
                    int height;
                    if (index >= 0
                            && (resolution = header.substring(index + 14, 23).trim().split("\\u002A")).length >= 2) {
                        width = Integer.valueOf(resolution[0]);
                        height = Integer.valueOf(resolution[1]);
                        bSetWH = true;
                        result[0] = width;
                        result[1] = height;
                        result[2] = 1;
                    } else {
                        width = 352;
                        height = 288;
                    }
                    setAvCodecContextWH(width, height);
                    return result;
                }
                setupScaler();
            }
        } catch (Exception e) {
            e.getStackTrace();
            Log.i("Err", "AvCodecContextWH err");
        }
        return null;
    }

    void setAvCodecContextWH(int width, int height) {
        HW_w = width;
        HW_h = height;
        codecContext.width(width);
        codecContext.height(height);
        outputWidth = codecContext.width();
        outputHeight = codecContext.height();
        setupScaler();
    }

    private void playAudio(int sampleRate) {
        if (m_out_trk == null) {
            m_out_buf_size = AudioTrack.getMinBufferSize(sampleRate, 2, 2);
            m_out_trk = new AudioTrack(3, sampleRate, 2, 2, m_out_buf_size * 5, 1);
            m_out_trk.setStereoVolume(3.5F, 3.5F);
            m_out_trk.play();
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
        } catch (Exception e) {
            Log.e("audio err", e.getMessage());
            e.printStackTrace();
        }
    }

    public void playAudioNVR(int sampleRate, String audioFormat) {
        boolean isG711U;
        if (audioFormat.trim().equalsIgnoreCase("U-LAW") && G711Decoder == null) {
            G711Decoder = new G711UCodec();
            isG711U = true;
            Log.i(TAG, "playAudioNVR G711U");
        } else {
            isG711U = false;
        }
        Log.i(TAG, "sampleRate:" + sampleRate);
        if (isG711U) {
            stopAudio();
            if (m_out_trk == null) {
                m_out_buf_size = AudioTrack.getMinBufferSize(sampleRate, 2, 2);
                Log.i(TAG, "m_out_buf_size:" + m_out_buf_size);
                m_out_trk = new AudioTrack(3, sampleRate, 2, 2, m_out_buf_size * 6, 1);
                m_out_trk.setStereoVolume(0.9F, 0.9F);
                m_out_trk.play();
            }
        }
    }

    private void processAudioBuffer(byte[] data) {
        try {
            int length = data.length;
            short[] samples = new short[length];
            for (int i = 0; i < data.length; i++) {
                samples[i] = G711.aLawDecode[data[i] & 0xff];
            }
            m_out_trk.write(samples, 0, length);
            frames += data.length;
        } catch (Exception e) {
            Log.i(TAG, "Audio err: " + e.getMessage());
        }
    }

    private void processAudioBufferNVR(byte[] data, int length) {
        try {
            G711UCodec decoder = G711Decoder;
            if (decoder != null) {
                short[] samples = new short[length];
                decoder.decode(samples, data, length, 0);
                m_out_trk.write(samples, 0, length);
            }
        } catch (Exception e) {
            Log.i(TAG, "Audio err" + e.getMessage());
        }
    }

    public void isNumberChannel(boolean isMultiWindows) {
        this.isMultiWindows = isMultiWindows;
    }

    public boolean isH265AndHWDecoder() {
        return streamType == 3 && HWDecoder;
    }

    public boolean isDK_P2P() {
        return isDK_P2P;
    }

    public boolean getIsLiveVideo() {
        return isLiveVideo;
    }

    private boolean getPB_List_Data() {
        boolean rtnValue = false;

        byte[] line = new byte[1024 * 480];
        int length = 0;
        String response = "";

        String server_ip = deviceManagement.getIp();
        int local_port = Integer.valueOf("80");

        String str1 = strStartDateTime.substring(0, 10) + "+" + strStartDateTime.substring(11, 19);

        try {
            clientSocket = new Socket();
            clientSocket.connect(new InetSocketAddress(server_ip, local_port), 5000);// 建立连接
            clientSocket.setSoTimeout(120 * 1000);
            is = clientSocket.getInputStream(); // 得到流
            os = clientSocket.getOutputStream(); // 得到流

            String tmpStr = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
            String user_pass = new String(Base64.encode((tmpStr).getBytes(), 2));

            Log.i(TAG, "getPB_List_Data 001:" + strStartDateTime + "," + strEndDateTime);

            byte[] httpSendBuf = PB_List_InitRequest(server_ip, user_pass, strStartDateTime, strEndDateTime, "9999");
            os.write(httpSendBuf);

            length = SocketRecvLine(is, line, line.length); // status line
            if (length > 0) {
                response = new String(line);
                length = SocketRecvLine(is, line, line.length); // headerline
                if (length > 0) {
                    String response_1 = new String(line);
                    Thread.sleep(600);

                    int _bytes = 0;

                    final byte[] temp = readHttpBody(is, line, length);
                    _bytes = temp.length;

                    if (_bytes > 0) {
                        String source = Util.replaceBlank(new String(temp));
                        JSONObject object = new JSONObject(source);
                        JSONArray jsonArray = (JSONArray) object.getJSONArray("recordlist");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jb = jsonArray.getJSONObject(i);
                            Log.d("TAG", jb.toString());

                            ArrayList array = new ArrayList<>();
                            HashMap<String, String> mapRecord = new HashMap<>();
                            String start_utc = ((String) jb.get("start"));
                            String end_utc = ((String) jb.get("end"));

                            String[] sConvertStrings = {"", ""};
                            sConvertStrings = Util.dateAddDate2(start_utc, timezone);
                            String[] eConvertString = {"", ""};
                            eConvertString = Util.dateAddDate2(end_utc, timezone);

                            mapRecord.put("START_UTC", start_utc.replaceAll("T", "+").replaceAll("Z", ""));
                            mapRecord.put("END_UTC", end_utc.replaceAll("T", "+").replaceAll("Z", ""));
                            mapRecord.put("START", sConvertStrings[0].replaceAll("T", "+").replaceAll("Z", ""));
                            mapRecord.put("END", eConvertString[0].replaceAll("T", "+").replaceAll("Z", ""));

                            mapRecord.put("ID", ((String) jb.get("id")));

                            if (((String) jb.get("type")).equals("0")) {
                                mapRecord.put("TYPE", "0");
                            } else if (((String) jb.get("type")).equals("1")) {
                                mapRecord.put("TYPE", "M");
                            } else if (((String) jb.get("type")).equals("2")) {
                                mapRecord.put("TYPE", "A");
                            } else if (((String) jb.get("type")).equals("4")) {
                                mapRecord.put("TYPE", "A");
                            } else {
                                mapRecord.put("TYPE", "0");
                            }

                            mapRecord.put("TIMEZONE", timezone);

                            if ((aryPlayBackDataList.get(sConvertStrings[1]) == null) && (aryPlayBackDataList.get(eConvertString[1]) == null)) {
                                array.add(mapRecord);

                                Log.i(TAG, "getPB_List_Data 006:" + sConvertStrings[0] + "," + eConvertString[0] + "," + str1);
                                if (Util.compare(sConvertStrings[0], str1)) {
                                    aryPlayBackDataList.put(sConvertStrings[1], array);
                                } else if (Util.compare(eConvertString[0], str1)) {
                                    aryPlayBackDataList.put(eConvertString[1], array);
                                }

                            } else {
                                Object list = aryPlayBackDataList.get(sConvertStrings[1]);
                                array = (ArrayList) (list != null ? list : aryPlayBackDataList.get(eConvertString[1]));
                                array.add(mapRecord);
                            }
                        }
                        rtnValue = true;
                    }
                }
            }

            CloseConnection();
        } catch (Exception e) {
            Log.d("TAG", "GetWiFi_Simple_Connect_PBList_Thread error:" + e.getMessage());
            CloseConnection();
            return false;
        } finally {
            CloseConnection();
        }
        return rtnValue;
    }

    private byte[] PB_List_InitRequest(String sIP, String sPassword, String startTime, String endTime, String maxcount) {
        String request = "GET /recordlist.cgi?starttime=" + startTime + "&endtime=" + endTime + "&maxcount=" + maxcount + " HTTP/1.1\r\n" +
                "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n" +
                "User-Agent: VacronViewer for Android\r\n" +
                "Authorization: Basic " + sPassword + "\r\n" +
                "Host: " + sIP + "\r\n" +
                "Connection: Keep-Alive\r\n\r\n";

        byte[] response = new byte[500];
        for (int i = 0; i < response.length; i++) {
            response[i] = 0x0;
        }
        System.arraycopy(request.getBytes(), 0, response, 0, request.getBytes().length);
        return response;
    }


    public String[] getPBTime_SE() {
        return new String[]{playBack_StartTime, playBack_EndTime};
    }

    public Handler getHandPB() {
        return handPB;
    }


    public Handler getHand() {
        return handler;
    }


    public boolean getIsMainStream() {
        return (streamQuilaty == 0) ? true : false;
    }

    public boolean getIsDownload() {
        return isDownload;
    }

    public Handler getHandDownload() {
        return handDownload;
    }

    public boolean getIsPushVideo() {
        return isPushVideo;
    }

    public String getDevuceName() {
        return deviceName;
    }

    public boolean getIsOpenAudio() {
        if (m_MainActivity != null) {

            if (isDownload) {
                return true;
            }

            if (isLiveVideo) {
                return ((DeviceControlActivity) m_MainActivity).getIsPlayAudio();
            } else {
                return ((PlayBackVideoActivity) m_MainActivity).getIsPlayAudio();
            }
        } else if (deviceListView != null) {
            return deviceListView.getIsOpenAudio();
        } else {
            return false;
        }
    }

    public boolean getIsPlayAudio() {
        if (m_MainActivity != null) {

            if (isDownload) {
                return true;
            }

            if (isLiveVideo) {
                return ((DeviceControlActivity) m_MainActivity).getIsPlayAudio();
            } else {
                return ((PlayBackVideoActivity) m_MainActivity).getIsPlayAudio();
            }
        } else if (deviceListView != null) {
            return deviceListView.getIsOpenAudio();
        } else {
            return false;
        }
    }

    public int getAudioCH() {
        if (m_MainActivity != null) {
            if (isLiveVideo) {
                return ((DeviceControlActivity) m_MainActivity).audioCH();
            } else {
                return ((PlayBackVideoActivity) m_MainActivity).audioCH();
            }
        } else if (deviceListView != null) {
            return deviceListView.playVideoCH - 1;
        } else {
            return -1;
        }
    }

    public boolean getisChangeCH() {
        return isChangeCH;
    }

    public void setChangeCH() {
        isChangeCH = true;
    }

    public int getIsPlaymCH() {
        return windotype1 - 1;
    }

    public int getDeviceCH() {
        try {
            return Integer.valueOf(deviceManagement.getCh());
        } catch (Exception e) {
            return 16;
        }
    }

    public ArrayList<HashMap<String, String>> getAddressList() {
        return lAddressList;
    }

    public int chToP2Pch(String _p2pch) {
        int channel = 0;

        try {
            StringBuffer str = new StringBuffer("0000000000000000000000000000000000000000000000000000000000000000"); //64

            int ch = str.length() - Integer.valueOf(_p2pch);
            int ch_ch = str.length() - (Integer.valueOf(_p2pch) - 1);

            str.replace(ch, ch_ch, "1");
            channel = Integer.parseInt(str.toString(), 2);

        } catch (Exception e) {
        }
        return channel;
    }

    public long chToP2PchLong(String _p2pch) {
        long channel = 0, channel2 = 0;

        try {
            StringBuffer str = new StringBuffer("0000000000000000000000000000000000000000000000000000000000000000"); //64

            int ch = str.length() - Integer.valueOf(_p2pch);
            int ch_ch = str.length() - (Integer.valueOf(_p2pch) - 1);

            str.replace(ch, ch_ch, "1");

            String pch_str = str.toString();
            if (pch_str.charAt(0) == '1') {
                channel2 = Long.parseLong(pch_str.substring(1), 2);
                channel = 0x8000000000000000L | channel2;
            } else {
                channel = Long.parseLong(pch_str, 2);
            }
        } catch (Exception e) {
        }

        return channel;
    }

    public boolean getIsOpenVoice() {
        if (m_MainActivity != null) {
            return ((DeviceControlActivity) m_MainActivity).getIsOpenVoice();
        } else if (deviceListView != null) {
            return deviceListView.getIsOpenVoice();
        } else {
            return false;
        }
    }

    int windotype1 = 0, windotype2 = 0;

    private byte[] InitTimeZoneRequest(String sIP, String sPassword) {
        String request = "GET /vb.htm?timezone HTTP/1.1\r\n" +
                "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n" +
                "User-Agent: VacronViewer for Android\r\n" +
                "Authorization: Basic " + sPassword + "\r\n" +
                "Host: " + sIP + "\r\n" +
                "Connection: Keep-Alive\r\n\r\n";

        byte[] response = new byte[500];
        for (int i = 0; i < response.length; i++) {
            response[i] = 0x0;
        }
        System.arraycopy(request.getBytes(), 0, response, 0, request.getBytes().length);
        return response;
    }


    private String getTimeZone() {
        byte[] line = new byte[1024 * 8];
        int length = 0;
        String response = "";

        String server_ip = deviceManagement.getIp();
        int local_port = Integer.valueOf("80");
        int _bytes = 0;
        String timezone = "0";

        try {
            clientSocket = new Socket();
            clientSocket.connect(new InetSocketAddress(server_ip, local_port), 3000);// 建立连接
            clientSocket.setSoTimeout(5000);
            is = clientSocket.getInputStream(); // 得到流
            os = clientSocket.getOutputStream(); // 得到流

            String tmpStr = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
            String user_pass = new String(Base64.encode((tmpStr).getBytes(), 2));

            byte[] httpSendBuf = InitTimeZoneRequest(server_ip, user_pass);
            os.write(httpSendBuf);

            length = SocketRecvLine(is, line, line.length); // status line
            if (length > 0) {
                response = new String(line);
                length = SocketRecvLine(is, line, line.length); // headerline

                if (length > 0) {
                    Thread.sleep(500);
                    final byte[] temp = readHttpBody(is, line, length);
                    _bytes = temp.length;
                    if (_bytes > 0) {
                        timezone = Util.replaceBlank(new String(temp));
                    }
                }

            }
            CloseConnection();
        } catch (Exception e) {
            Log.d("TAG", e.getMessage());
        } finally {
            CloseConnection();
        }
        return timezone;
    }

    // Reads the remaining header lines (the current one is in line) and then the body, using Content-Length when present.
    private byte[] readHttpBody(InputStream is, byte[] line, int length) throws Exception {
        int contentLength = -1;
        while (length > 0) {
            String header = new String(line, 0, length).trim();
            if (header.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(header.substring(15).trim());
            }
            length = SocketRecvLine(is, line, line.length);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (contentLength < 0 || body.size() < contentLength) {
            int toRead = contentLength < 0 ? line.length : Math.min(line.length, contentLength - body.size());
            int _bytes;
            try {
                _bytes = is.read(line, 0, toRead);
            } catch (java.net.SocketTimeoutException e) {
                // a kept-alive reply without Content-Length ends with the read timeout
                if (contentLength >= 0) throw e;
                break;
            }
            if (_bytes <= 0) {
                break;
            }
            body.write(line, 0, _bytes);
        }
        return body.toByteArray();
    }

    private void CloseConnection() {
        try {
            if (is != null) {
                is.close();
                is = null;
            }
        } catch (Exception e1) {
        }
        try {
            if (os != null) {
                os.close();
                os = null;
            }
        } catch (Exception e1) {
        }
        try {
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception e1) {
        }
    }

    // MAC address from WifiManager connection info
    public String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        String[] sMacAddress = wifiInfo.getMacAddress().split(":");

        String sMacAddress2 = "";
        for (String sTemp : sMacAddress) {
            sMacAddress2 += sTemp;
        }

        return sMacAddress2;

    }




    void FreeAV_Rtsp(boolean isReConnect)
    {

        // Free the YUV frame
        swscale.sws_freeContext(img_convert_ctx);
        img_convert_ctx = null;
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }

        if (picture != null) {
            avutil.av_free(picture);
            picture = null;
        }

        // Close the codecs
        if (codecContext != null) {
            avcodec.avcodec_close(codecContext);
            avutil.av_free(codecContext);
            codecContext = null;
        }

        if (avFormatContext != null) {
            if (isReConnect){
                avformat.avformat_close_input(avFormatContext);
            }else{
                avutil.av_free(avFormatContext);
            }

            avFormatContext = null;
        }
    }

    private void FreeAV() {

        // Close the codecs
        if (codecContext != null) {
            avcodec.avcodec_close(codecContext);
            avutil.av_free(codecContext);
            codecContext = null;
        }

        // Free the YUV frame
        if (picture != null) {
            avutil.av_free(picture);
            picture = null;
        }

        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }

        if (pic != null) {
            pic = null;
        }

        if (apic != null) {
            apic = null;
        }
    }



    public void stopSearch() {
        isStop = true;
    }

    private boolean checkIsIPCAM_NK700_PC200() {
        return false;
    }

    private class MyBitmap {

        public Bitmap createMyBitmap(byte[] decodeBytes, int width, int hight) {
            Bitmap bmp = null;
            int[] colors = convertByteToColor(decodeBytes);
            if (colors == null) {
                return null;
            }

            try {
                bmp = Bitmap.createBitmap(colors, 0, width, width, hight,
                        Bitmap.Config.ARGB_8888);
            } catch (Exception localException1) {
            }

            return bmp;
        }

        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }

            int arraySize = size / 3;
            int odd = size % 3;
            if (odd != 0) {
                arraySize++;
            }

            int[] color = new int[arraySize];

            int R, G, B;
            int index = 0;
            if (odd != 0) {
                while (index < arraySize - 1) {
                    R = convertByteToInt(data[(index * 3 + 0)]) << 16;
                    G = convertByteToInt(data[(index * 3 + 1)]) << 8;
                    B = convertByteToInt(data[(index * 3 + 2)]);

                    color[index] = (0xFF000000 | R | G | B);
                    index++;
                }

                color[index] = -16777216;
            } else {
                while (index < arraySize) {
                    R = convertByteToInt(data[(index * 3 + 0)]) << 16;
                    G = convertByteToInt(data[(index * 3 + 1)]) << 8;
                    B = convertByteToInt(data[(index * 3 + 2)]);

                    color[index] = (0xFF000000 | R | G | B);
                    index++;
                }
            }

            return color;
        }

        public int convertByteToInt(byte data) {
            int heightBit1 = (data >> 4) & 0x0F;
            int lowBit = 0x0F & data;

            int total = heightBit1 * 16 + lowBit;

            return total;
        }
    }//end class- MyBitmap

}
