package com.jalviria.vacroncam3.connect.ip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.tool.Util;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Plays back recorded video from a camera, either as an HTTP stream or from a file on its SD card.
 */
public class GetVideoThread_WiFi_Simple_Connect_PB01 {
    static String DeviceId = "";
    /**
     * Text field sizes; bAPP_CtrlItem_deviceid uses the large size, so a device id can hold at
     * most 63 bytes, because getrelayDeviceId needs a terminating zero within the 64.
     */
    final static int APP_LARGE_TXTSIZ = 64;
    final static int APP_SMALL_TXTSIZ = 32;
    final static String APP_PACKET_TAG = "3GAP";
    final static String APP_PACKET_VERSION = "V105";
    final static int APP_Start_VideoStream = 1;
    final static int APP_Client_Auth = 28;
    final static int APP_Client_Stop = 29;
    final static int APP_Client_Relay_Auth = 30;
    final static int APP_Client_PB_List = 31;
    final static int APP_Client_PB_RecordSummary = 32;
    final static int APP_Client_QueryOnlineDeviceInfo = 130;
    final static int APP_Client_ControlDevice = 134;
    final static int APP_DevInfoInte = 284;
    /**
     * APP_Server_ReplyResult is 0x8001.
     */
    final static int APP_Server_ReplyResult = 32769;

    private Map<String, String[]> vGpsMAp = null;
    private Map<String, String[]> vGetGPS = null;
    /**
     * Must be true for runVDVR_PB to hand a video frame to gt.
     */
    private boolean m_running = true;
    /**
     * Connection shared by getTimeZone and runVDVR_PB; CloseConnection nulls it, and a null socket
     * is the signal the playback loop uses to open a new connection.
     */
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private List<Map<String, String>> vDvrList = null;
    /**
     * Current state of runVDVR_PB's reader; every new connection resets it to
     * FIND_NVR_BOUNDARY_STR.
     */
    int state = 0;

    final int FIND_HEADER = 201;
    /**
     * RECONNECT is not a case of runVDVR_PB's switch, so assigning it sends the next pass to the
     * default branch, which closes the socket.
     */
    final int RECONNECT = 100;
    final int FIND_DATA = 202;
    boolean mFlag = false;

    // inner variable define
    String ipaddress = "";
    String port = "";
    String account = "";
    String password = "";
    String device_account = "";
    String device_password = "";
    String DeviceID = "";
    String VehicleID = "";
    String Remote = "";
    boolean bGetDeviceListEnd = false;

    /**
     * Static, so the value last computed by getrelayHost, or by getrelayPort for the port, is seen
     * by every instance.
     */
    static String relayHost = "";
    static int relayPort = 8900;
    /**
     * Zero-terminated device id read by getrelayDeviceId.
     */
    byte[] bAPP_CtrlItem_deviceid = new byte[APP_LARGE_TXTSIZ];
    /**
     * Four bytes read either as a dotted IPv4 address or, through Util.toInt2, as a code; the
     * codes 401 and 404 mark them as not holding a host.
     */
    byte[] bAPP_CtrlItem_ip = new byte[4];
    /**
     * Port and token bytes are turned into ints by Util.toInt2 in getrelayPort and getTokenID.
     */
    byte[] bAPP_CtrlItem_port = new byte[4];
    byte[] bAPP_CtrlItem_tokenid = new byte[4];
    boolean isRelay = false;
    protected byte[] m_out_bytes;
    String timestamp;

    final int FIND_IPCAM_BOUNDARY_STR = 301;
    final int FIND_IPCAM_BOUNDARY = 302;
    final int FIND_IPCAM_FRAME_SIZE = 303;
    final int FIND_IPCAM_FRAME = 304;

    /**
     * States of runVDVR_PB's reader: status line, content-type line, video header block and video
     * body. The values 401 and 404 are also the codes isGetRelayHost and getrelayHost check.
     */
    final int FIND_NVR_BOUNDARY_STR = 401;
    final int FIND_NVR_BOUNDARY = 402;
    final int FIND_NVR_FRAME_SIZE = 403;
    final int FIND_NVR_FRAME = 404;

    /**
     * States for an audio part's header block and its body.
     */
    final int FIND_NVR_AUDIO_FRAME_SIZE = 405;
    final int FIND_NVR_AUDIO_FRAME = 406;

    private final int FIND_00dcH264_01dcH264 = 2;
    private final int FIND_FRAME_LEN = 101;

    /**
     * Controller read by both run methods for the playback window, handlers, and running, pause,
     * audio and push flags; it also receives every video frame. Both run methods call it before
     * anything else, so it must be set.
     */
    private GetVideoThread_WiFi_Simple_Connect gt = null;
    private boolean isH265 = false;

    //TX Service for Viewer
    private final static int TXService_Type_AppLogin = 2;
    private final static int TXVideo_H264_FULLIVOP = 0x00000001;
    private final static int TXVideo_H265_FULLIVOP = 0x00000010;
    private final static int TXVideo_H264_PVOP = 0x00000003;
    private final static int TXVideo_H265_PVOP = 0x00000012;
    private final static int TXAudio = 0x00000020;
    private final static int TXSERVICE_LARGE_TXTSIZ = 64;
    private final static int TXSERVICE_SMALL_TXTSIZ = 32;
    private final static String TXSERVICE_TAG = "3GTX";
    private final static String TXSERVICE_VERSION = "V100";
    //TX Service for Viewer

    byte[] bAPP_CtrlItem_List_Count = new byte[4];
    byte[] bAPP_CtrlItem_List_Length = new byte[4];
    boolean isGetPBList = false;
    /**
     * Chosen again at the start of each run: gt's download handler when downloading, otherwise its
     * normal handler.
     */
    private Handler handler = null;
    boolean isLiveVideo = true;

    /**
     * Prefix for names built by createFile; empty by default, which gives names such as
     * _ch1_D.h264.
     */
    private String saveFileNameLead = "";
    boolean isDownloadFinish = false;
    /**
     * Raw H.264 output shared by createFile, wirteToFile and saveToMP4; while it is null, writes
     * are skipped.
     */
    FileOutputStream fos = null;
    FileOutputStream fos_Audio = null;
    /**
     * Base name without extension; saveToMP4 adds .h264 to find its input and .mp4 for its output.
     */
    String fileName = "";
    String audioFileName = "";
    /**
     * Frame rate last used by saveToMP4, which overwrites it on every call.
     */
    int iVideoFrameRate = 25;

    boolean isRunPTZ = true;
    boolean isGetGPS = true;
    private int framerate = 23;

    public List<Map<String, String>> getvDvrList() {
        return vDvrList;
    }

    // constructor with parameters for other class to call
    public GetVideoThread_WiFi_Simple_Connect_PB01(String ipAddr, String sPort, String sAccount, String sPwd, String deviceAccount, String deviceAccountPassword, boolean IsRelay, GetVideoThread_WiFi_Simple_Connect gt_) {
        ipaddress = ipAddr;
        port = sPort;
        account = sAccount;
        password = sPwd;
        device_account = deviceAccount;
        device_password = deviceAccountPassword;
        isRelay = IsRelay;
        gt = gt_;

    }

    /**
     * Packs an int into four bytes, least significant first: each step takes the current top byte
     * and then shifts left, filling from index 3 down to 0. For example, 0x01020304 gives {0x04,
     * 0x03, 0x02, 0x01}.
     */
    private byte[] toByteArray2(int iSource) {
        byte[] bLocalArr = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bLocalArr[i] = Integer.valueOf(iSource >>> 24).byteValue();
            iSource <<= 8;                  //每次移8位
        }

        return bLocalArr;
    }

    /**
     * Also prints each byte to standard error. The result gives each byte's eight bits, most
     * significant first, followed by a space, so "A" (65) gives "01000001 ". Bytes come from the
     * platform default charset.
     */
    private static String toBinary(String str) {//转换成二进制字符串
        byte[] bytes = str.getBytes();
        System.err.println("byte[] bytes = ");
        for (byte b : bytes) {
            System.err.println(b);
        }
        StringBuilder st = new StringBuilder();
        for (byte b : bytes) {
            // val is the sign-extended byte, but only bit 7 is tested before each left shift, so a
            // negative byte still yields its own eight bits: -1 gives 11111111.
            int val = b;
            for (int i = 0; i < 8; i++) {
                st.append((val & 128) == 0 ? 0 : 1);
                val <<= 1;
            }
            st.append(' ');
        }
        return st.toString();
    }

    /**
     * Closes output, input and socket in that order and nulls each field. An exception is printed
     * and skips whatever closes remain.
     */
    private void CloseConnection() {
        try {
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
            if (clientSocket != null) {
                // Closing a socket stream in Java also closes the socket, so the isClosed check
                // avoids a second close.
                if (!clientSocket.isClosed())
                    clientSocket.close();
                clientSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isGetDeviceListEnd() {
        return bGetDeviceListEnd;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF", and an
     * empty array gives an empty string.
     */
    private String byteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps negative bytes into 0..255, so v >>> 4 and v & 0x0F both
            // index the table within 0..15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Clears isRunPTZ; setisRunPTZ can set it again.
     */
    public void stopRunPTZ() {
        isRunPTZ = false;
    }

    /**
     * False when the ip bytes, read as an int by Util.toInt2, equal 401 or 404 (the values of
     * FIND_NVR_BOUNDARY_STR and FIND_NVR_FRAME), which getrelayHost treats as a code rather than
     * an address.
     */
    public boolean isGetRelayHost() {
        if ((Util.toInt2(bAPP_CtrlItem_ip) == FIND_NVR_BOUNDARY_STR) || (Util.toInt2(bAPP_CtrlItem_ip) == FIND_NVR_FRAME))
            return false;
        return true;
    }

    /**
     * Returns the same int that isGetRelayHost and getrelayHost compare with 401 and 404; when the
     * bytes hold an address, this is that address read as an int.
     */
    public int getErrType() {
        return Util.toInt2(bAPP_CtrlItem_ip);
    }

    /**
     * Formats bAPP_CtrlItem_ip into the static relayHost: the code as decimal text when it is 401
     * or 404, otherwise a dotted address, so bytes C0 A8 01 0A give 192.168.1.10.
     */
    public String getrelayHost() {
        if ((Util.toInt2(bAPP_CtrlItem_ip) == FIND_NVR_BOUNDARY_STR) || (Util.toInt2(bAPP_CtrlItem_ip) == FIND_NVR_FRAME)) {
            relayHost = String.valueOf(Util.toInt2(bAPP_CtrlItem_ip));
        } else {
            int[] m_iRelayHost = new int[4];
            // Masking with & 0xFF turns each signed byte into 0..255, so octets above 127 are not
            // printed as negative numbers.
            m_iRelayHost[0] = bAPP_CtrlItem_ip[0] & 0xFF;
            m_iRelayHost[1] = bAPP_CtrlItem_ip[1] & 0xFF;
            m_iRelayHost[2] = bAPP_CtrlItem_ip[2] & 0xFF;
            m_iRelayHost[3] = bAPP_CtrlItem_ip[3] & 0xFF;
            relayHost = String.format("%d.%d.%d.%d", m_iRelayHost[0], m_iRelayHost[1], m_iRelayHost[2], m_iRelayHost[3]);
        }
        return relayHost;

    }

    /**
     * Also overwrites the static relayPort, replacing its initial 8900 for every instance.
     */
    public int getrelayPort() {
        relayPort = Util.toInt2(bAPP_CtrlItem_port);
        return relayPort;
    }

    public int getTokenID() {
        return Util.toInt2(bAPP_CtrlItem_tokenid);
    }

    /**
     * Returns the bytes before the first zero, so {'C','A','M',0,...} gives three bytes; the id is
     * also logged in hex.
     */
    public byte[] getrelayDeviceId() {
        int lenght = 0;
        while (lenght < bAPP_CtrlItem_deviceid.length) {
            if (bAPP_CtrlItem_deviceid[lenght] == 0)
                break;
            lenght++;
        }
        // no terminating zero found: the id is treated as empty
        if (lenght >= bAPP_CtrlItem_deviceid.length)
            lenght = 0;
        byte[] bReturnData = new byte[lenght];
        for (int i = 0; i < lenght; i++)
            bReturnData[i] = bAPP_CtrlItem_deviceid[i];
        Log.i("TAG", "id length:" + lenght + "," + Util.byteArrayToHexString(bReturnData));
        return bReturnData;
    }

    /**
     * Fetches the camera's time-zone text with one HTTP request and returns it with whitespace
     * removed, or "0" when nothing is read or anything fails. It uses the shared socket fields and
     * leaves them null when it returns, which lets runVDVR_PB open its own connection right after.
     */
    private String getTimeZone(String str_host, int str_port) {
        int len = 8192;
        byte[] tmpData = new byte[8192];
        String szReturn = "0";

        try {
            clientSocket = new Socket();
            // The connect waits at most 3000 ms; no read timeout is set on this socket.
            clientSocket.connect(new InetSocketAddress(str_host, str_port), 3000);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
            // Credentials come from Util.WiFi_ACC and Util.WiFi_PWD and are sent as HTTP Basic
            // authorization.
            String szUserPass = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
            String encoded = new String(Base64.encode(szUserPass.getBytes(), Base64.NO_WRAP));
            byte[] bAuth = InitTimeZoneRequest(str_host, encoded);

            os.write(bAuth);

            // The first two lines are skipped. The body is then taken from a single read after a
            // 500 ms pause, so only what has arrived by then, up to 8192 bytes, is returned.
            int iRet = SocketRecvLine(is, tmpData, len);
            if (iRet > 0) {
                iRet = SocketRecvLine(is, tmpData, len);
                if (iRet > 0) {
                    Thread.sleep(500);
                    // Math.max turns -1 at end of stream into 0, giving an empty array and leaving
                    // szReturn at "0".
                    iRet = Math.max(is.read(tmpData, 0, len), 0);
                    byte[] bytes = new byte[iRet];
                    System.arraycopy(tmpData, 0, bytes, 0, iRet);
                    if (iRet > 0) {

                        // Util.replaceBlank strips blanks, so the caller can split the text on "="
                        // directly.
                        szReturn = Util.replaceBlank(new String(bytes));
                    }
                }
            }
            // Called here and again in finally; the second call finds the fields null and does
            // nothing.
            CloseConnection();

        } catch (Exception e) {
            Log.d("TAG", e.getMessage());
        } finally {
            CloseConnection();
        }
        return szReturn;
    }

    /**
     * Builds the GET request for the time zone. It pads it with zeros to a fixed 500 bytes, and
     * all 500 are written. A longer request makes arraycopy throw IndexOutOfBoundsException, which
     * getTimeZone catches, returning "0".
     */
    private byte[] InitTimeZoneRequest(String str_Host, String str_Auth) {
        String szRequest = "GET /vb.htm?timezone HTTP/1.1\r\n"
                + "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n"
                + "User-Agent: VacronViewer for Android\r\n"
                + "Authorization: Basic " + str_Auth + "\r\n"
                + "Host: " + str_Host + "\r\n"
                + "Connection: Keep-Alive\r\n\r\n";

        byte[] m_pRequest = new byte[500];
        for (int i = 0; i < 500; i++)
            m_pRequest[i] = 0;
        System.arraycopy(szRequest.getBytes(), 0, m_pRequest, 0, szRequest.getBytes().length);
        return m_pRequest;
    }

    /**
     * Plays channel ch from the playback window given by gt until gt.getIsRunning() turns false,
     * or until a download with a known resolution loses its stream. type_mode becomes the
     * request's id parameter. Frames go to gt, audio goes to a local AudioTrack, and progress goes
     * to the handler.
     */
    public void runVDVR_PB(String str_host, int str_port, int ch, boolean isVideoType, String type_mode) {
        // Video bodies start in a 128 KiB buffer that growBuffer enlarges for bigger frames;
        // header lines are limited to 1024 bytes.
        final int DEFAULT_FRAME_LEN = 131072;
        final int DEFAULT_HEADER_LEN = 1024;

        byte[] mCurrentFrame_nvr = new byte[DEFAULT_FRAME_LEN];
        int newsize = DEFAULT_FRAME_LEN;

        is = null;
        os = null;
        isLiveVideo = gt.getIsLiveVideo();

        // Tdata[0] holds the latest frame time, Tdata[1] the playback end and Tdata[2] the start;
        // the same array goes to gt with every frame and to the handler with code 8.
        String[] Tdata = new String[3], PBTime_SE = new String[3];

        SimpleDateFormat sdf = new SimpleDateFormat();
        SimpleDateFormat sdfOld = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        sdfOld.applyPattern("yyyy-MM-dd+HH:mm:ss");
        byte[] returnBytes = new byte[DEFAULT_HEADER_LEN];

        boolean isPushVideo = false;
        boolean isDownload = false;

        String szReTimeZone;

        SimpleDateFormat sdfY = new SimpleDateFormat();
        sdfY.applyPattern("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfZ = new SimpleDateFormat();
        sdfZ.applyPattern("yyyy-MM-dd HH:mm:ss");
        sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdfOffet = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        sdfOffet.setTimeZone(TimeZone.getTimeZone("UTC"));

        long tmpDelayTime = 0;
        long timeTemp = 0;

        byte[] buffer = new byte[5];

        String szResolution = "320x240";
        G711UCodec code = null;

        // Width and height strings passed to gt; they are replaced once the first frame gives a
        // size.
        String[] zzWH = {"320", "240"};
        int nVideo_Width = 0, nVideo_Height = 0;

        String strVideoType = "";
        int XSample = 8000;
        int chunkContentLenght = 0;
        int nRet_nvr = -1;
        int audio_track_size = 0;
        int type_fr = 25;
        int iVideoType = 0;
        boolean bH265 = false;
        boolean bAAC = false;
        boolean isRun_P2P = true;
        boolean isGetResolution = false;
        AudioTrack audio_track = null;
        nativefaadAudio aacD = null;
        // Resume point: it starts at the requested start and moves forward with the frame times,
        // so each reconnect requests only the remaining range.
        String szLastDateTime = "0000-00-00+00:00:00";
        String szTZ = "";

        try {
            // PBTime_SE[0] is the start and PBTime_SE[1] the end, in the yyyy-MM-dd+HH:mm:ss form
            // used by the request and by sdfOffet.
            PBTime_SE = gt.getPBTime_SE();
            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();

            handler = gt.getHand();

            if (isDownload) handler = gt.getHandDownload();

            Tdata[0] = "0000-00-00+00:00:00";
            if (PBTime_SE != null) {
                Tdata[1] = PBTime_SE[1];
                Tdata[2] = PBTime_SE[0];
                szLastDateTime = PBTime_SE[0];
            } else {
                Tdata[1] = "0000-00-00+00:00:00";
                Tdata[2] = "0000-00-00+00:00:00";
                szLastDateTime = "0000-00-00+00:00:00";
            }

            // Any failure here is swallowed and leaves szTZ empty, so times are then used without
            // shifting.
            szReTimeZone = getTimeZone(str_host, str_port);
            // Only a reply containing OK is used; the text after the first "=" becomes the offset.
            // Later it is read with Integer.valueOf, so it must parse as an integer.
            if (szReTimeZone != null && szReTimeZone.indexOf("OK") >= 0)
                szTZ = szReTimeZone.split("=")[1];
        } catch (Exception e) {
        }
        // Each pass performs one step of the state machine. The case branches continue at once,
        // and only the default branch reaches the one-second sleep below.
        while (gt.getIsRunning()) {
            try {
                // A null socket means either the first pass or an earlier CloseConnection; a new
                // request is sent from szLastDateTime, and parsing restarts at the status line.
                if (clientSocket == null) {
                    state = FIND_NVR_BOUNDARY_STR;

                    clientSocket = new Socket(str_host, str_port);
                    // Reads block for at most 5 s. SocketRecvLine turns a timeout into -1, while a
                    // timeout inside a body read propagates to the generic catch, because
                    // SocketTimeoutException is not a SocketException.
                    clientSocket.setSoTimeout(5000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    byte[] tmp = (Util.WiFi_ACC + ":" + Util.WiFi_PWD).getBytes();

                    String encoded = new String(Base64.encode(tmp, Base64.NO_WRAP));
                    String startTime = new String(szLastDateTime);
                    String endTime = new String(Tdata[1]);

                    // Request times are shifted by the negated offset through
                    // Util.dateToDate_Add_TimeZone, and X-Time values are shifted by the positive
                    // offset when they are read.
                    if (!szTZ.equals("")) {
                        startTime = Util.dateToDate_Add_TimeZone(startTime, Integer.valueOf(szTZ) * -1);
                        endTime = Util.dateToDate_Add_TimeZone(endTime, Integer.valueOf(szTZ) * -1);
                    }
                    byte[] pPlayBackRequest = InitRequest_NVRTI(ch, str_host, encoded, startTime, endTime, type_mode);
                    os.write(pPlayBackRequest);
                    Log.i("TAG", "runVDVR_PB 011:" + startTime + "," + endTime + "," + type_mode + "," + ch);
                }

                switch (state) {
                    // An empty line (0) keeps this state and reads the next line; any status line
                    // without "200 OK" ends the connection.
                    case FIND_NVR_BOUNDARY_STR:
                        nRet_nvr = SocketRecvLine(is, returnBytes, DEFAULT_HEADER_LEN);
                        if (nRet_nvr > 0) {
                            String s = new String(returnBytes, 0, nRet_nvr);
                            if (s.indexOf("200 OK") >= 0) {
                                state = FIND_NVR_BOUNDARY;
                            } else state = RECONNECT;

                        } else if (nRet_nvr < 0) {
                            state = RECONNECT;
                        }
                        continue;
                    // Lines are skipped until one names a video or audio type. bH265 is set once
                    // seen and stays set for the rest of the call.
                    case FIND_NVR_BOUNDARY:
                        nRet_nvr = SocketRecvLine(is, returnBytes, DEFAULT_HEADER_LEN);
                        if (nRet_nvr > 0) {
                            String s = new String(returnBytes, 0, nRet_nvr);
                            int iH264 = s.indexOf("video/h264");
                            int iH265 = s.indexOf("video/h265");
                            if (iH264 < 0 && iH265 < 0) {
                                if (s.indexOf("audio") >= 0) state = FIND_NVR_AUDIO_FRAME_SIZE;
                            } else {
                                if (iH265 >= 0 && !bH265) bH265 = true;
                                state = FIND_NVR_FRAME_SIZE;
                            }
                        } else if (nRet_nvr < 0) {
                            state = RECONNECT;
                        }
                        continue;
                    // Header lines are read until the blank line that ends the block.
                    // SocketRecvLine returns 0 for that blank line and -1 on error; both leave the
                    // loop through the else branch.
                    case FIND_NVR_FRAME_SIZE:
                        chunkContentLenght = 0;
                        boolean findPTS = false;

                        while (true) {
                            nRet_nvr = SocketRecvLine(is, returnBytes, DEFAULT_HEADER_LEN);
                            if (nRet_nvr > 0) {
                                String s = new String(returnBytes, 0, nRet_nvr);
                                // Frame rate and resolution headers are used only until the first
                                // frame has given a size.
                                if (!isGetResolution) {
                                    if (s.indexOf("X-Framerate: ") >= 0) {
                                        type_fr = Integer.parseInt(s.substring(0, nRet_nvr).split(":")[1].trim());
                                    } else if (s.indexOf("X-Resolution: ") >= 0) {
                                        szResolution = s.substring(0, nRet_nvr).split(":")[1].trim();
                                    }
                                }
                                if (s.indexOf("X-PTS:") >= 0) {
                                    findPTS = true;
                                }
                                if (s.indexOf("X-Time:") >= 0) {
                                    // X-Time is in seconds; it is turned into milliseconds,
                                    // formatted in UTC and then shifted by the offset. X-Time 3600
                                    // with no offset gives 1970-01-01+01:00:00.
                                    long lTime = Long.parseLong(s.substring(0, nRet_nvr).split(":")[1].trim()) * 1000;
                                    Date date = new Date();
                                    date.setTime(lTime);
                                    Tdata[0] = Util.dateToDate_Add_TimeZone01(sdfOffet.format(date), szTZ.equals("") ? 0 : Integer.valueOf(szTZ));
                                    if (isGetResolution) {
                                        Util.dateToUTCDate(sdfY.format(date));
                                    }
                                }
                                String key = "Content-Length: ";
                                int pos = s.indexOf(key);
                                if (pos >= 0) {
                                    pos += key.length();
                                    String x = s.substring(pos, nRet_nvr);
                                    chunkContentLenght = Integer.parseInt(x.trim());
                                }
                                // The X-Tag value is parsed and discarded. A non-numeric value
                                // throws into the generic catch, which closes the connection and
                                // retries a second later.
                                if (s.indexOf("X-Tag:") >= 0) {
                                    String stmp[] = s.substring(0, nRet_nvr).split(":");
                                    Long.parseLong(stmp[1].trim());
                                }
                            } else {
                                // A video body is read only when both a positive Content-Length
                                // and an X-PTS header were seen; otherwise the reader goes back to
                                // searching for a content-type line.
                                if (chunkContentLenght > 0 && findPTS) state = FIND_NVR_FRAME;
                                else state = FIND_NVR_BOUNDARY;
                                break;
                            }
                        }
                        continue;
                    case FIND_NVR_FRAME:
                        // Reads exactly Content-Length bytes. is.read can return fewer bytes than
                        // asked, so the loop repeats; -1 at end of stream stops it with nRet_nvr
                        // negative, which leads to RECONNECT.
                        int iLeft = chunkContentLenght;
                        int readLen_NVR = 0;
                        while (iLeft > 0 && nRet_nvr >= 0) {
                            mCurrentFrame_nvr = growBuffer(mCurrentFrame_nvr, readLen_NVR, chunkContentLenght);
                            newsize = mCurrentFrame_nvr.length;
                            nRet_nvr = is.read(mCurrentFrame_nvr, readLen_NVR, Math.min(iLeft, mCurrentFrame_nvr.length - readLen_NVR));
                            iLeft = iLeft - nRet_nvr;
                            readLen_NVR = readLen_NVR + nRet_nvr;
                        }
                        for (int i = 0; i < 5; i++) {
                            buffer[i] = mCurrentFrame_nvr[i];
                        }
                        if (nRet_nvr >= 0) {
                            if (readLen_NVR > 0 && readLen_NVR == chunkContentLenght) {
                                if (!isGetResolution) {
                                    if (bH265) {
                                        try {
                                            String sTmp[];
                                            // The H.265 size comes from X-Resolution written as
                                            // width*height, for example 1920*1080. The default
                                            // 320x240, or any value without '*', makes sTmp[1]
                                            // throw and forces a reconnect.
                                            sTmp = szResolution.split("\\*");
                                            nVideo_Width = Integer.valueOf(sTmp[0]);
                                            nVideo_Height = Integer.valueOf(sTmp[1]);
                                        } catch (Exception e) {
                                            state = RECONNECT;
                                            continue;
                                        }
                                    } else {
                                        try {
                                            // The H.264 size is read only when the frame's first
                                            // NAL unit is an SPS: each dimension is (minus1 + 1) ×
                                            // 16, so 79 and 44 give 1280×720. Parse errors are
                                            // ignored, and the next frame is tried.
                                            ByteBuffer buf = H264Utils.nextNALUnit(ByteBuffer.wrap(mCurrentFrame_nvr));
                                            if (buf != null) {
                                                NALUnit nu = NALUnit.read(buf);
                                                // 7: sequence parameter set
                                                if (nu.type.getValue() == 7) {
                                                    SeqParameterSet sps = SeqParameterSet.read(buf);
                                                    nVideo_Width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                    nVideo_Height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                    if (nVideo_Width == 0 || nVideo_Height == 0) {
                                                        state = RECONNECT;
                                                        continue;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Until a size is known, frames are not passed on, so playback
                                    // starts at the first frame that yields one.
                                    if (nVideo_Width > 0 && nVideo_Height > 0) {
                                        Log.i("TAG03", "PB W:" + nVideo_Width + ", H:" + nVideo_Height);
                                        isGetResolution = true;
                                        zzWH[0] = String.valueOf(nVideo_Width);
                                        zzWH[1] = String.valueOf(nVideo_Height);
                                    }
                                }

                                if (isGetResolution && m_running) {
                                    // isRun_P2P is true only for the first frame handed to gt
                                    // during this call; reconnects don't reset it.
                                    gt.UpdatFrame_DK_P2P(mCurrentFrame_nvr, readLen_NVR, isRun_P2P, bH265, zzWH, -1, true, type_fr, Tdata);
                                    isRun_P2P = false;

                                    if (gt.getIsRunning()) {
                                        // The resume point moves to the frame time whenever
                                        // Util.compare accepts it, so a later reconnect requests
                                        // from there.
                                        if (Util.compare(Tdata[0], szLastDateTime)) {
                                            szLastDateTime = Tdata[0];
                                        }
                                    }
                                    // pace the frames according to the frame rate
                                    if ((timeTemp > 0) && (type_fr > 0)) {
                                        // 1000 / type_fr is integer division: 40 ms at 25 fps, 33
                                        // ms at 30 fps. At 25 fps with 15 ms since the previous
                                        // frame, the debt is 25, so the thread sleeps 25 ms. Debt
                                        // between -1000 and 0 carries over, so later frames sleep
                                        // less; a backlog beyond a second is dropped.
                                        tmpDelayTime = tmpDelayTime + Math.round((1000 / type_fr)) - (new Date().getTime() - timeTemp);
                                        if (tmpDelayTime > 0) {
                                            Log.i("TAG03", "tmpDelayTime:" + tmpDelayTime);
                                            Thread.sleep(tmpDelayTime);
                                            tmpDelayTime = 0;
                                        } else if (tmpDelayTime < -1000) {
                                            tmpDelayTime = 0;
                                        }
                                    }

                                    timeTemp = new Date().getTime();
                                    Message message = new Message();
                                    // Once Util.isPlayEnd judges the frame time past the end, code
                                    // 5 is sent in place of progress, and it is sent again for
                                    // every later frame while the loop keeps running.
                                    if (Util.isPlayEnd(Tdata[0], PBTime_SE[1], false)) {
                                        Message message2 = new Message();
                                        message2.what = 5;
                                        handler.sendMessage(message2);
                                    } else {

                                        if (gt.getIsRunning()) {
                                            message.what = 8;
                                            message.obj = Tdata;
                                            handler.sendMessage(message);
                                            Log.i("TAG", "runVDVR_PB Handler 8");
                                        }

                                        // Code 3 is sent at most once per call, only for H.264,
                                        // and only when gt reports push video; iVideoType records
                                        // that it was sent.
                                        if (isPushVideo && (iVideoType == 0) && (!bH265) && gt.getIsRunning()) {
                                            Message message2 = new Message();
                                            message2.what = 3;
                                            handler.sendMessage(message2);
                                            iVideoType = 1;
                                        }
                                    }
                                }
                            } else {
                                Log.i("TAG03", "Frame ...");
                            }
                            // After a body, parsing looks for the next part's content-type line.
                            state = FIND_NVR_BOUNDARY;
                        } else {
                            Log.i("TAG", "F003");
                            state = RECONNECT;
                        }
                        continue;
                    // The codec comes from a line mentioning PCM or U-LAW. When neither appears,
                    // strVideoType stays empty and the body is tested for AAC; the value carries
                    // over to later parts.
                    case FIND_NVR_AUDIO_FRAME_SIZE:
                        chunkContentLenght = 0;
                        while (true) {
                            nRet_nvr = SocketRecvLine(is, returnBytes, DEFAULT_HEADER_LEN);
                            if (nRet_nvr > 0) {
                                String s = new String(returnBytes).substring(0, nRet_nvr);
                                if (s.indexOf("PCM") >= 0) {
                                    strVideoType = "PCM";
                                } else if (s.indexOf("U-LAW") >= 0) {
                                    strVideoType = "G711U";
                                }

                                // SampleRate sets XSample for G.711 and AAC playback; PCM always
                                // plays at 8000 Hz.
                                if (s.indexOf("SampleRate: ") >= 0) {
                                    String word = "SampleRate: ";
                                    int pos = s.indexOf(word);
                                    if (pos >= 0) {
                                        pos += word.length();
                                        String x = s.substring(pos);
                                        XSample = Integer.parseInt(x.trim());
                                    }
                                }
                                String key = "Content-Length: ";
                                int pos = s.indexOf(key);
                                if (pos >= 0) {
                                    pos += key.length();
                                    String x = s.substring(pos, nRet_nvr);
                                    chunkContentLenght = Integer.parseInt(x.trim());
                                }
                                if (s.indexOf("X-Time:") >= 0) {
                                    s.substring(0, nRet_nvr).split(":");
                                }
                                if (s.indexOf("X-Tag:") >= 0) {
                                    String stmp[] = s.substring(0, nRet_nvr).split(":");
                                    Long.parseLong(stmp[1].trim());
                                }
                            } else {
                                // Only a positive length leads to a body read; a zero or missing
                                // length goes back to the content-type search.
                                if (chunkContentLenght > 0)
                                    state = FIND_NVR_AUDIO_FRAME;
                                else state = FIND_NVR_BOUNDARY;
                                break;
                            }
                        }
                        continue;
                    case FIND_NVR_AUDIO_FRAME:
                        // The buffer starts at the body size capped at 128 KiB and grows through
                        // growBuffer: a 200000-byte part starts at 131072 and grows once to
                        // 200000.
                        byte[] mCurrentAudioFrame = new byte[Math.min(chunkContentLenght, DEFAULT_FRAME_LEN)];
                        int iLen = chunkContentLenght;
                        int rSize = 0;
                        nRet_nvr = 0;

                        while ((iLen > 0) && (nRet_nvr >= 0)) {
                            mCurrentAudioFrame = growBuffer(mCurrentAudioFrame, rSize, chunkContentLenght);
                            nRet_nvr = is.read(mCurrentAudioFrame, rSize, Math.min(iLen, mCurrentAudioFrame.length - rSize));
                            iLen = iLen - nRet_nvr;
                            rSize = rSize + nRet_nvr;
                        }

                        if (nRet_nvr >= 0) {
                            // The body is always read, which keeps the stream aligned, but it is
                            // played only while gt.getAudio() is true.
                            if (gt.getAudio()) {
                                if (strVideoType.equals("PCM")) {
                                    // The AudioTrack is created for the first part played and kept
                                    // for the whole call, so that part fixes the rate and channel
                                    // count.
                                    if (audio_track == null) {
                                        XSample = 8000;
                                        audio_track_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 2, AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(3f, 3f); //set the volume
                                        audio_track.play();
                                    }
                                    Log.i("TAG", "004 PCM audio_track_size:" + audio_track_size);
                                    // The PCM bytes are written unchanged as 16-bit mono samples.
                                    audio_track.write(mCurrentAudioFrame, 0, chunkContentLenght);
                                } else {
                                    if (!bAAC && strVideoType.equals("")) {
                                        // an ADTS sync word marks the stream as AAC
                                        for (int i = 0; i < chunkContentLenght - 1; i++) {
                                            // An 0xFF byte followed by a byte whose bits under
                                            // mask 0xF6 equal 0xF0 is the 12-bit ADTS sync word
                                            // with layer 00; for example, both FF F1 and FF F9
                                            // match.
                                            if (mCurrentAudioFrame[i] == -1 && (mCurrentAudioFrame[i + 1] & 0xF6) == 0xF0) {
                                                bAAC = true;
                                                break;
                                            }
                                        }
                                        if (bAAC && audio_track == null) {
                                            // The AAC track runs in stereo at twice XSample, so an
                                            // 8000 Hz header gives 16000 Hz.
                                            int sampleRate = XSample * 2;
                                            audio_track_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 2, AudioTrack.MODE_STREAM);
                                            audio_track.setStereoVolume(3f, 3f);
                                            audio_track.play();
                                            Log.i("TAG", "004 AAC audio_track_size:" + audio_track_size);
                                        }
                                    }
                                    if (bAAC && strVideoType.equals("")) {
                                        if (aacD == null) {
                                            aacD = new nativefaadAudio();
                                            // The decoder is initialised from the first AAC part.
                                            // On failure it is closed and bAAC is cleared, so the
                                            // next part is scanned and initialisation is tried
                                            // again.
                                            if (aacD.nativeAACInit(mCurrentAudioFrame, chunkContentLenght) < 0) {
                                                aacD.nativeAACClose();
                                                aacD = null;
                                                bAAC = false;
                                            }
                                        }
                                        if (aacD != null) {
                                            byte[] pcmBuf = aacD.nativeAACDecode(mCurrentAudioFrame, chunkContentLenght);
                                            if (pcmBuf != null && pcmBuf.length > 0) {
                                                audio_track.write(pcmBuf, 0, pcmBuf.length);
                                            }
                                        }
                                    } else {
                                        // Parts named G711U, and unnamed parts without an ADTS
                                        // sync word, are decoded as μ-law: each byte becomes one
                                        // 16-bit sample, so a 320-byte part yields 320 samples.
                                        if (code == null) code = new G711UCodec();
                                        if (audio_track == null) {
                                            audio_track_size = AudioTrack.getMinBufferSize(XSample, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, XSample, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 4, AudioTrack.MODE_STREAM);
                                            audio_track.setStereoVolume(0.9f, 0.9f);
                                            audio_track.play();
                                            Log.i("TAG", "004-1 G711U audio_track_size:" + audio_track_size);
                                        }
                                        if (code != null) {
                                            short[] g711Buf = new short[chunkContentLenght];
                                            code.decode(g711Buf, mCurrentAudioFrame, chunkContentLenght, 0);
                                            audio_track.write(g711Buf, 0, chunkContentLenght);
                                        }
                                    }
                                }
                            }
                            state = FIND_NVR_BOUNDARY;
                        } else {
                            Log.i("TAG", "F0031");
                            state = RECONNECT;
                        }
                        continue;
                    default:
                        // Reached through RECONNECT. Closing nulls the socket, so the next pass
                        // reconnects from szLastDateTime after the one-second sleep below.
                        CloseConnection();
                        // a download whose stream ends before the end time is finished by the caller
                        if (isDownload && isGetResolution) return;
                        break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            } catch (SocketException se) {
                // A dropped connection during playback (not live and not a download) can mean the
                // stream reached its end. If a frame time was seen and Util.isPlayEnd, with its
                // third argument true, agrees, code 5 is sent. The loop then reconnects at once,
                // without sleeping.
                try {
                    if (!isLiveVideo) {
                        if (gt.getIsRunning()) {
                            if (!isDownload) {
                                if (!Tdata[0].equals("0000-00-00+00:00:00")) {
                                    if (Util.isPlayEnd(Tdata[0], PBTime_SE[1], true)) {
                                        Message message2 = new Message();
                                        message2.what = 5;
                                        handler.sendMessage(message2);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                se.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                // Other errors, including body-read timeouts and number parse failures, close the
                // socket and wait a second before reconnecting.
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
        }
        // Once gt stops the loop, this releases the connection, the audio track and the AAC
        // decoder.
        CloseConnection();
        if (audio_track != null) {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
        if (aacD != null) {
            aacD.nativeAACClose();
        }
        Log.i("TAG", "runVDVR_PB Close!");
    }


    /**
     * Builds the playback request: id from type_mode, the channel, the start and end times
     * inserted as given, and ismain=1. It is padded to 500 bytes like InitTimeZoneRequest; a
     * longer request throws, and the loop's generic catch retries a second later.
     */
    private byte[] InitRequest_NVRTI(int ch, String str_Host, String str_Auth, String startTime, String endTime, String type_mode) {
        String szRequest = "GET /playback.m4v?id=" + type_mode + "&channel=" + ch + "&starttime=" + startTime + "&endtime=" + endTime + "&ismain=1 HTTP/1.1\r\n"
                + "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n"
                + "User-Agent: VacronViewer for Android\r\n"
                + "Authorization: Basic " + str_Auth + "\r\n"
                + "Host: " + str_Host + "\r\n"
                + "Connection: Keep-Alive\r\n\r\n";

        byte[] m_pRequest = new byte[500];
        for (int i = 0; i < 500; i++) m_pRequest[i] = 0;
        System.arraycopy(szRequest.getBytes(), 0, m_pRequest, 0, szRequest.getBytes().length);
        return m_pRequest;
    }

    /**
     * Returns buf unchanged while there is room after filled; once it is full, it returns a copy
     * of twice the size, capped at total. A 300000-byte body grows from 131072 to 262144 and then
     * to 300000.
     */
    private byte[] growBuffer(byte[] buf, int filled, int total) {
        if (filled < buf.length) return buf;
        // The long arithmetic keeps buf.length * 2 from overflowing int, and the cap at total
        // means reads end exactly at the body's end.
        int grown = (int) Math.min((long) total, (long) buf.length * 2);
        return Arrays.copyOf(buf, grown);
    }

    /**
     * Reads one line into buffer and returns its length without the line ending: 0 for an empty
     * line, which ends a header block, and -1 at end of stream or on an exception.
     */
    private int SocketRecvLine(InputStream is, byte[] buffer, int max_len) {
        int ret = 0;
        int recv_len = 0;
        byte[] data;
        data = new byte[2];

        try {
            while (recv_len < max_len) {
                // Two bytes are read per step. A short read of one byte is completed with one
                // extra read; a read of no bytes is treated as end of stream.
                ret = is.read(data, 0, 2);
                if (ret == 1 && is.read(data, 1, 1) == 1) ret = 2;
                if (ret > 1) {
                    // A CR in the first byte ends the line, and its LF is data[1], already
                    // consumed. "AB\r\n" is read as "AB" and then "\r\n", returning 2. "ABC\r\n"
                    // is read as "AB" and then "C\r", plus the LF read below, returning 3.
                    if (data[0] == '\r') {
                        break;
                    } else {
                        buffer[recv_len++] = data[0];
                        if (data[1] == '\r') {
                            // consume the '\n' that follows
                            is.read(data, 0, 1);
                            break;
                        } else if (data[1] == '\n') {
                            break;
                        }
                        buffer[recv_len++] = data[1];
                    }
                } else {
                    recv_len = -1;
                    break;
                }
            }
        } catch (Exception ex) {
            recv_len = -1;
            ex.printStackTrace();
            Log.e("TAG", "SocketRecvLine:" + ex.getMessage());
        }
        return recv_len;
    }

    /**
     * Maps a numeric size code to width and height strings: 5 gives {"1280","720"}, and any
     * unlisted code gives {"320","240"}. The initial 352x288 is always replaced by the switch.
     */
    String[] getAvCodecContextWHForDK(int type) {
        String[] zzWH = {"352", "288"};
        try {
            switch (type) {
                case 1:
                    zzWH[0] = "352";
                    zzWH[1] = "240";
                    break;
                case 2:
                    zzWH[0] = "352";
                    zzWH[1] = "288";
                    break;
                case 3:
                    zzWH[0] = "640";
                    zzWH[1] = "480";
                    break;
                case 4:
                    zzWH[0] = "720";
                    zzWH[1] = "480";
                    break;
                case 5:
                    zzWH[0] = "1280";
                    zzWH[1] = "720";
                    break;
                case 13:
                    zzWH[0] = "480";
                    zzWH[1] = "270";
                    break;
                case 19:
                    zzWH[0] = "640";
                    zzWH[1] = "360";
                    break;
                default:
                    zzWH[0] = "320";
                    zzWH[1] = "240";
                    break;
            }
        } catch (Exception ex) {
            ex.getStackTrace();
            Log.i("Err", "SetAvCodecContextWHForVDVR err");
        }
        return zzWH;
    }

    /**
     * Opens a new raw H.264 file in a fixed video folder under external storage, after closing any
     * file already open, and records its base name in fileName for saveToMP4.
     */
    private void createFile(boolean isCreateFile, int iVideoType) {
        String ss = "/VacronLink/video";
        String s = Environment.getExternalStorageDirectory().getAbsolutePath();
        File path = new File(s + ss);
        // If the folder can't be made, opening the file fails; the error is printed and fos stays
        // null, so later writes are skipped.
        if (!path.exists()) {
            path.mkdirs();
        }

        try {
            if (fos != null) {
                fos.close();
                fos = null;
            }
        } catch (Exception e) {
        }
        // With an empty prefix and iVideoType 0, the name is _ch1_D, and the file is _ch1_D.h264.
        String VideoName = saveFileNameLead + "_ch" + (iVideoType + 1) + "_D";


        File videoFile = new File(path, VideoName + ".h264");

        if (fos == null) {
            fileName = VideoName;
            Log.i("TAG", "Create H264 File:" + fileName + ".h264 265");
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                // FileOutputStream truncates an existing file of the same name.
                fos = new FileOutputStream(videoFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the first size bytes of write and flushes on every call; a null fos makes it do
     * nothing, and write errors are only logged.
     */
    private void wirteToFile(byte[] write, int size) {
        try {

            if (fos != null) {
                fos.write(write, 0, size);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "wirteToFile:" + e.getMessage());
        }
    }

    /**
     * Closes the open outputs and muxes fileName.h264 into fileName.mp4 with mp4parser. It returns
     * true on success and false when the source is missing or muxing fails. The .h264 file is
     * deleted in either case.
     */
    private boolean saveToMP4(boolean bH264, int framerate) {

        String ss = "/VacronLink/video";
        String s = Environment.getExternalStorageDirectory().getAbsolutePath() + ss;
        File path = new File(s);
        File h264File = new File(path, fileName + ".h264");
        Log.i("TAG", "saveToMP4 002:" + fileName);
        Log.i("TAG", "saveToMP4 004:" + s);

        try {
            if (fos != null) {
                fos.flush();
                fos.close();
                fos = null;
            }
            if (fos_Audio != null) {
                fos_Audio.flush();
                fos_Audio.close();
                fos_Audio = null;
            }
            if (h264File.exists()) {
                FileDataSourceImpl h264 = new FileDataSourceImpl(h264File);
                Log.i("TAG", "iVideoFrameRate:" + iVideoFrameRate);

                // Rates below 5 fps are replaced by 15. The track timescale is rate × 1000 with
                // 1000 units per frame, so 25 fps gives timescale 25000 and frames of 40 ms.
                iVideoFrameRate = framerate;
                if (framerate < 5) iVideoFrameRate = 15;

                float dTmpA1 = ((float) iVideoFrameRate) * 1000;

                long dT = (long) dTmpA1;
                Log.i("TAG", "dTmpA1:" + dT);
                // This local fos hides the field, which has already been closed and set to null
                // above.
                FileOutputStream fos = null;
                try {
                    H264TrackImpl h264Track = new H264TrackImpl(h264, "eng", dT, 1000);

                    Log.i("TAG", "fileName:" + s + "/" + fileName + ".h264 265");

                    Movie movie = new Movie();

                    movie.addTrack(h264Track);

                    Container out = new DefaultMp4Builder().build(movie);

                    Log.i("TAG", "mp4FileName:" + s + "/" + fileName + ".mp4");

                    fos = new FileOutputStream(new File(s + "/" + fileName + ".mp4"));

                    out.writeContainer(fos.getChannel());
                } finally {
                    if (fos != null) fos.close();
                    h264.close();
                }
                // Deleted after a successful mux and again in finally, so the raw file is removed
                // whether or not the MP4 was written.
                h264File.delete();
                Log.i("TAG", "saveToMP4 Success!!");
                return true;
            } else {
                Log.i("TAG", "saveToMP4 filename:" + fileName + ".264 265 Not Found!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "saveToMP4:" + e.getMessage());
            // After an error, the method waits 500 ms before returning false.
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
        } finally {

            h264File.delete();
        }
        return false;
    }

    public void setisRunPTZ(boolean isRunPTZ_) {
        isRunPTZ = isRunPTZ_;
    }

    public void setIsGetGPS(boolean isGetGPS_) {
        isGetGPS = isGetGPS_;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Plays a recorded file from the camera through FFmpeg until the file ends, gt stops running,
     * or, on a sub stream, the end time is reached. Video packets become start-code H.264 frames
     * for gt, and AAC or μ-law audio plays on a local AudioTrack.
     */
    public void runVDVR_PB_File(String str_host, int str_port, boolean isVideoType, String pFileName) {

        is = null;
        os = null;
        isLiveVideo = gt.getIsLiveVideo();

        String[] Tdata = new String[3], PBTime_SE = new String[3];

        SimpleDateFormat sdf = new SimpleDateFormat();
        SimpleDateFormat sdfOld = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        sdfOld.applyPattern("yyyy-MM-dd+HH:mm:ss");

        boolean isPushVideo = false;
        boolean isDownload = false;

        SimpleDateFormat sdfY = new SimpleDateFormat();
        sdfY.applyPattern("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfZ = new SimpleDateFormat();
        sdfZ.applyPattern("yyyy-MM-dd HH:mm:ss");
        sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdfOffet = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        sdfOffet.setTimeZone(TimeZone.getTimeZone("UTC"));

        String[] zzWH = {"320", "240"};
        AudioTrack audio_track = null;
        String szLastDateTime = "0000-00-00+00:00:00";
        boolean iFF = false;

        try {
            PBTime_SE = gt.getPBTime_SE();

            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();

            handler = gt.getHand();

            if (isDownload) handler = gt.getHandDownload();

            Tdata[0] = "0000-00-00+00:00:00";

            if (PBTime_SE != null) {
                Tdata[1] = PBTime_SE[1];
                Tdata[2] = PBTime_SE[0];
                szLastDateTime = PBTime_SE[0];
            } else {
                Tdata[1] = "0000-00-00+00:00:00";
                Tdata[2] = "0000-00-00+00:00:00";
            }
            Log.i("TAG", "PBTime_SE[0]:" + PBTime_SE[0] + ",PBTime_SE[1]:" + PBTime_SE[1]);
            // szTZ is local to this block; frame times below are formatted with an offset of 0.
            String szTZ = "";
            szTZ = getTimeZone(str_host, str_port);
            if (szTZ != null && szTZ.indexOf("OK") >= 0)
                szTZ = szTZ.split("=")[1];
            else szTZ = "";
        } catch (Exception e) {
        }

        nativefaadAudio pAudio = null;
        G711UCodec code = null;

        try {
            // The file is fetched over HTTP with the credentials embedded in the URL and pFileName
            // appended to the mmc/dcim/ folder; FFmpeg's HTTP input makes the request.
            String sFilePath = "http://" + Util.WiFi_ACC + ":" + Util.WiFi_PWD + "@" + str_host + ":" + str_port + "/sdget.cgi?fn=mmc/dcim/" + pFileName;
            // h264_mp4toannexb rewrites length-prefixed H.264 from the container into start-code
            // form, which H264Utils.nextNALUnit searches for.
            avcodec.AVBitStreamFilterContext bsfc = avcodec.av_bitstream_filter_init("h264_mp4toannexb");
            avcodec.AVPacket pkt = new avcodec.AVPacket();
            avformat.AVFormatContext ifmt_ctx = avformat.avformat_alloc_context();

            avformat.av_register_all();

            /* open input file, and allocate format context */
            if (avformat.avformat_open_input(ifmt_ctx, sFilePath, null, (avutil.AVDictionary) null) != 0) {
                Log.i("TAG", "avformat_open_input error!");
                avcodec.av_bitstream_filter_close(bsfc);
                return;
            }
            // A failure to read stream info is only logged; reading still goes ahead.
            if (avformat.avformat_find_stream_info(ifmt_ctx, (avutil.AVDictionary) null) < 0) {
                Log.i("TAG", "avformat_find_stream_info error!");
            }

            avformat.av_dump_format(ifmt_ctx, 0, sFilePath, 0);

            int videoindex_v = -1, videoindex_a = -1;

            // When several streams share a type, the last one found is used.
            for (int i = 0; i < ifmt_ctx.nb_streams(); i++) {
                Log.i("TAG", "input_fmtctx.streams(i).codec().codec_type():" + ifmt_ctx.streams(i).codec().codec_type());
                if (ifmt_ctx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                    videoindex_v = i;
                } else if (ifmt_ctx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
                    videoindex_a = i;
                }
            }

            int type_fr = 25;

            avcodec.av_init_packet(pkt);
            pkt.data(null);    //packet data will be allocated by the encoder
            pkt.size(0);

            int w = 0;
            int h = 0;
            int ret = 0;
            int iVideoType = 0;
            boolean isRun_P2P = true;
            boolean bSupport = false;

            // Each outer pass normally handles one packet; the inner loop is left through continue
            // readLoop or break readLoop, and only the pause wait repeats inside it.
            readLoop:
            while (gt.getIsRunning()) {
                while (true) {
                    try {
                        // While gt reports pause, the thread polls every 500 ms without reading
                        // packets.
                        if (gt.getIsRunning() && gt.getIsPause()) {
                            Thread.sleep(500);
                            continue;
                        }
                        int readRet = avformat.av_read_frame(ifmt_ctx, pkt);
                        // A negative result means end of file or a read error, and it ends
                        // playback.
                        if (readRet < 0) {
                            Log.i("TAG", "av_read_frame < 0");
                            break readLoop;
                        }
                        avformat.AVStream in_stream = ifmt_ctx.streams(pkt.stream_index());
                        if (pkt.stream_index() == videoindex_v) {
                            pkt.pos(-1);
                            IntPointer IPointerSize = new IntPointer(1);
                            IPointerSize.put(pkt.size());
                            BytePointer pBufferNew = new BytePointer();
                            avcodec.AVCodecContext avctx = in_stream.codec();

                            // The filter's output replaces the packet data only when the result is
                            // positive; packets with a result of 0 or below fall through and are
                            // freed without being shown.
                            ret = avcodec.av_bitstream_filter_filter(bsfc, avctx, (BytePointer) null, pBufferNew, IPointerSize, pkt.data(), pkt.size(), pkt.flags() & 1);
                            if (ret > 0) {
                                pkt.size(IPointerSize.get());

                                pkt.data(pBufferNew);

                                BytePointer packetData = pkt.data();
                                byte[] b = new byte[pkt.size()];
                                packetData.get(b);

                                // The size is taken from the first packet whose leading NAL unit
                                // is an SPS; earlier packets are dropped.
                                if (!bSupport) {
                                    try {
                                        ByteBuffer buf = H264Utils.nextNALUnit(ByteBuffer.wrap(b));
                                        if (buf != null) {
                                            NALUnit nu = NALUnit.read(buf);
                                            // 7: sequence parameter set
                                            if (nu.type.getValue() == 7) {
                                                SeqParameterSet sps = SeqParameterSet.read(buf);
                                                w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                Log.i("TAG", "w:" + w + ",h:" + h);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (w > 0 && h > 0) {
                                        try {
                                            zzWH[0] = String.valueOf(w);
                                            zzWH[1] = String.valueOf(h);
                                        } catch (Exception e) {
                                        }
                                        bSupport = true;
                                    }
                                }

                                if (bSupport) {
                                    if (gt.getIsRunning()) {
                                        try {
                                            // Frame time is the playback start plus the whole
                                            // seconds of pts, less one once past the first second.
                                            // pts 270000 with time base 1/90000 is 3 s, which
                                            // gives index 2 and the start plus 2 s. A parse
                                            // failure leaves Tdata[0] unchanged.
                                            int index = (int) ((double) pkt.pts() * avutil.av_q2d(in_stream.time_base()));
                                            if (index >= 1) index -= 1;

                                            long TT = sdfOffet.parse(PBTime_SE[0]).getTime() + (1000 * (0 + index));

                                            Date dateOld = new Date();
                                            dateOld.setTime(TT);
                                            Tdata[0] = Util.dateToDate_Add_TimeZone01(sdfOffet.format(dateOld), 0);

                                            if (bSupport) {
                                                Util.dateToUTCDate(sdfY.format(dateOld));
                                            }
                                        } catch (Exception e) {
                                        }

                                        try {
                                            in_stream.avg_frame_rate();
                                            // r_frame_rate is truncated to an int, so 30000/1001
                                            // gives 29.
                                            type_fr = (int) avutil.av_q2d(in_stream.r_frame_rate());
                                        } catch (Exception e) {
                                        }
                                        // This path always passes false for H.265.
                                        gt.UpdatFrame_DK_P2P(b, b.length, isRun_P2P, false, zzWH, -1, true, type_fr, Tdata);
                                        isRun_P2P = false;

                                        if (Util.compare(Tdata[0], szLastDateTime)) {
                                            szLastDateTime = Tdata[0];
                                        }

                                        // Only the main stream reports to the handler; codes 5, 8
                                        // and 3 follow the same rules as in runVDVR_PB, except
                                        // that code 3 is not limited to H.264.
                                        if (gt.getIsMainStream()) {
                                            Message message = new Message();
                                            if (Util.isPlayEnd(Tdata[0], PBTime_SE[1], false)) {
                                                Message message2 = new Message();
                                                message2.what = 5;
                                                handler.sendMessage(message2);
                                            } else {

                                                if (gt.getIsRunning()) {
                                                    message.what = 8;
                                                    message.obj = Tdata;
                                                    handler.sendMessage(message);
                                                }

                                                if (isPushVideo && (iVideoType == 0) && gt.getIsRunning()) {
                                                    Message message2 = new Message();
                                                    message2.what = 3;
                                                    handler.sendMessage(message2);
                                                    iVideoType = 1;
                                                }
                                            }
                                        } else {
                                            // A sub stream sends no messages and stops reading
                                            // once Util.isPlayEnd2, given 1000, judges the end
                                            // reached.
                                            if (Util.isPlayEnd2(Tdata[0], PBTime_SE[1], 1000)) {
                                                Log.d("TAG", "isPlayEnd Tdata1[0] = " + Tdata[0]);
                                                break readLoop;
                                            }
                                        }
                                    }
                                }

                                if (readRet < 0) {
                                    Log.i("TAG", "av_write_frame < 0");
                                    break readLoop;
                                }
                            }
                        } else {
                            // Packets from streams other than the chosen audio one are freed and
                            // skipped.
                            if (pkt.stream_index() != videoindex_a) {
                                avcodec.av_free_packet(pkt);
                                continue readLoop;
                            }

                            pkt.pos(-1);
                            BytePointer packetData = pkt.data();
                            int iLen = pkt.size();
                            byte[] b = new byte[iLen];
                            packetData.get(b);

                            avformat.AVStream stream = ifmt_ctx.streams(videoindex_a);
                            // prepend a 7-byte ADTS header to the raw AAC frame
                            int sampleLen = iLen + 7;
                            byte[] nSA = new byte[sampleLen];
                            // 0xFF 0xF1 is the sync word with MPEG-4, layer 0 and no CRC, so the
                            // header is 7 bytes.
                            nSA[0] = (byte) 0xFF;
                            nSA[1] = (byte) 0xF1;
                            int channels = stream.codec().channels();
                            int sample_id = get_sr_index(stream.codec().sample_rate());
                            // Byte 2 packs the codec context's profile value into the two profile
                            // bits, then the index from get_sr_index and the top channel bit:
                            // profile 1, 44100 Hz (index 4) and 2 channels give 0x50.
                            nSA[2] = (byte) ((stream.codec().profile() << 6) + (sample_id << 2) + (channels >> 2));
                            // Bytes 3 to 5 split the 13-bit frame length, header included. A
                            // 200-byte payload gives sampleLen 207, so the bytes are 0x80 (2
                            // channels, top length bits 0), 25 and 0xFF. Together with 0xFC they
                            // set buffer fullness to 0x7FF and one raw data block.
                            nSA[3] = (byte) (((channels & 3) << 6) + (sampleLen >> 11));
                            nSA[4] = (byte) ((sampleLen & 0x7ff) >> 3);
                            nSA[5] = (byte) (((sampleLen & 7) << 5) + 0x1f);
                            nSA[6] = (byte) (0xFC);

                            System.arraycopy(b, 0, nSA, 7, iLen);
                            avcodec.avcodec_profile_name(stream.codec().codec_id(), stream.codec().profile()).getString();
                            String m_szCodecName = avcodec.avcodec_get_name(stream.codec().codec_id()).getString();
                            // With audio off, the packet is freed and skipped after the header has
                            // been built.
                            if (!gt.getAudio()) {
                                avcodec.av_free_packet(pkt);
                                continue readLoop;
                            }

                            // AAC is recognised by codec name; once it is, a 16 kHz stereo track
                            // is created, whatever sample rate the stream reports.
                            if (!iFF) {
                                if ((m_szCodecName.equals("aac"))) {
                                    iFF = true;
                                }
                                if (iFF && audio_track == null) {
                                    int audio_track_size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 4 * audio_track_size, AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(3f, 3f); //set the volume
                                    audio_track.play();

                                    Log.i("TAG", "004 PB ffmpeg_tsToh264 AAC audio_track_size:" + audio_track_size);
                                }
                            }
                            if (iFF) {
                                if (pAudio == null) {
                                    pAudio = new nativefaadAudio();
                                    // On an init failure, iFF is cleared, so the next packet
                                    // detects AAC again and retries.
                                    if (pAudio.nativeAACInit(nSA, sampleLen) < 0) {
                                        pAudio.nativeAACClose();
                                        pAudio = null;
                                        iFF = false;
                                    }
                                }
                                if (pAudio != null) {
                                    byte[] sBuf = pAudio.nativeAACDecode(nSA, sampleLen);
                                    if (sBuf != null && sBuf.length > 0) {
                                        audio_track.write(sBuf, 0, sBuf.length);
                                    }
                                }
                            } else {
                                // Any audio that is not AAC is decoded as μ-law from the raw
                                // packet bytes, one byte per 16-bit sample, at a fixed 8000 Hz.
                                if (code == null) code = new G711UCodec();
                                if (audio_track == null) {
                                    int audio_track_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 2, AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(1f, 1f);
                                    audio_track.play();
                                    Log.i("TAG", "0041 PB ffmpeg_tsToh264 G711 audio_track_size:" + audio_track_size);
                                }

                                if (code != null) {
                                    short[] g711Buf = new short[iLen];
                                    code.decode(g711Buf, b, iLen, 0);
                                    audio_track.write(g711Buf, 0, iLen);
                                }
                            }
                            avcodec.av_free_packet(pkt);
                            continue readLoop;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        avcodec.av_free_packet(pkt);
                    } catch (Exception e) {
                    }
                    continue readLoop;
                }
            }
            try {
                // Closes the input and the filter once the loop ends; the audio track and AAC
                // decoder are released after that.
                avformat.avformat_close_input(ifmt_ctx);
                avcodec.av_bitstream_filter_close(bsfc);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (audio_track != null) {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
        if (pAudio != null) {
            pAudio.nativeAACClose();
        }
        Log.i("TAG", "runVDVR_PB_File Close!");


    }

    /**
     * Maps a sample rate to the 4-bit MPEG-4 sampling frequency index used in ADTS headers: 48000
     * gives 3 and 8000 gives 11. Unlisted rates return 0, the same index as 96000.
     */
    int get_sr_index(int sampleRate) {
        switch (sampleRate) {
            case 96000:
                return 0;
            case 88200:
                return 1;
            case 64000:
                return 2;
            case 48000:
                return 3;
            case 44100:
                return 4;
            case 32000:
                return 5;
            case 24000:
                return 6;
            case 22050:
                return 7;
            case 16000:
                return 8;
            case 12000:
                return 9;
            case 11025:
                return 10;
            case 8000:
                return 11;
            case 7350:
                return 12;
        }
        return 0;

    }

}
