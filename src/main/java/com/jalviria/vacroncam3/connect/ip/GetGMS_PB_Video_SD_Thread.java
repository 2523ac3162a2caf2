/*
 * Plays back one recorded channel of a remote device. It first asks a login server over a binary
 * TCP protocol for a relay address, then opens a WebSocket to that relay asking for playback from
 * a start time, and renders what arrives. Text WebSocket messages carry per-frame metadata, and
 * the binary message that follows carries H.264/H.265 video, G711U or AAC audio, or a GPS
 * sentence. Video goes either to a MediaDecoder on a SurfaceView or through FFmpeg and swscale
 * into a Bitmap for PlayBackVideoActivity.refreshImage, while playback time, end of range and GPS
 * positions are posted to the Handler. run(), the socket loops and the WebSocket callbacks share
 * m_running, isPause, relayHost, the socket fields and the codec objects; callers construct (which
 * prepares the decoder), start, optionally setPause/setReplay, then stop with setRunning(false).
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.java_websocket.handshake.ServerHandshake;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.json.JSONObject;

public class GetGMS_PB_Video_SD_Thread extends Thread {
    /**
     * Master stop flag, volatile because run(), the blocking socket loops and the WebSocket
     * callback thread all poll it; the constructor sets it true and setRunning(false) clears it.
     */
    private volatile boolean m_running =false;
    Bitmap m_Bitmap = null;
    PlayBackVideoActivity m_MainActivity =null;
    private String m_vehicleId="";
    /**
     * Parser states for the TCP readers: the relay lookup walks FIND_HEADER -> FIND_DATA, and any
     * value other than a known state (RECONNECT here) makes the loop close the socket and
     * reconnect. The stream readers use local START = 2 and FRAME_LEN = 101, the same numbers as
     * the first and fifth constants.
     */
    final int FIND_00dcH264_01dcH264 =2;
    final int FIND_I_FRAME_LEN =3;
    final int FIND_P_FRAME_LEN =4;
    final int RECONNECT =100;
    final int FIND_FRAME_LEN =101;
    final int FIND_HEADER =201;
    final int FIND_DATA =202;

    /**
     * Protocol tags and versions: APP_PACKET_TAG + APP_PACKET_VERSION ("3GAPV104") starts each
     * request and is one of the accepted reply headers, and TXSTREAM_TAG + TXSTREAM_VERSION
     * ("3GTSV100") marks each frame header in the TCP media stream.
     */
    final int TXSERVICE_DOUBLELARGE_TXTSIZ       =128;
    final int TXSERVICE_SMALL_TXTSIZ             =32;
    final int TXSERVICE_LARGE_TXTSIZ             =64;
    final String TXSERVICE_TAG                   ="3GTX";
    final String TXSERVICE_VERSION               ="V100";
    final String TXSTREAM_TAG                    ="3GTS";
    final String TXSTREAM_VERSION                ="V100";
    final String APP_PACKET_TAG                  ="3GAP";
    final String APP_PACKET_VERSION              ="V104";

    final int APP_SMALL_TXTSIZ                   =32;
    final int APP_LARGE_TXTSIZ                   =64;
    final int TXService_Type_Unknown             =0;
    final int TXService_Type_DevLogin            =1;
    final int TXService_Type_AppLogin            =2;
    final int TXVideo_H264_PVOP                  =3;
    /**
     * Command codes of the app protocol; the request builders below write the same values as
     * literals (0x86 = 134, 0x82, 0x011c, 0x16 = 22), and APP_Server_ReplyResult is the command a
     * relay-address reply must carry.
     */
    final int APP_Client_QueryServerMainInfo     =0x70;
    final int APP_Client_QueryOnlineDeviceInfo   =0x82;
    final int APP_Client_ControlDevice           =0x86;
    final int APP_Server_ReplyResult             =0x8001;
    final int APP_Start_VideoStream              =0x1;
    final int APP_Set_P_Action                   =0x16;
    final int APP_DevInfoInte                    =0x011c;
    final int APP_Client_QueryAllRecInfoEx       =0x53;

    /**
     * Size of the swscale output and of avPicture's buffer; setAvCodecContextWH keeps them equal
     * to the decoder size, so the scaler converts pixel format without resizing.
     */
    int outputWidth;
    int outputHeight;
    boolean bSetWH =false;

    /**
     * Shared by runVDVR_GetRelaySrvAddr and the stream readers; each sets it to its first state
     * right after opening a new socket.
     */
    int state=FIND_00dcH264_01dcH264;
    /**
     * A null clientSocket means "not connected": every socket loop opens a new connection and
     * sends its request whenever it finds this null, and CloseConnection puts it back to null.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    boolean initAV =false;
    /**
     * An empty relayHost means the relay is not yet known, and run() calls the lookup only in that
     * case; 8900 is the port kept when the lookup falls back to the login server.
     */
    String relayHost="";
    int relayPort=8900;

    /**
     * True only when the constructor built a MediaDecoder; it selects MediaDecoder.doDecode over
     * UpdateFrame for each video frame.
     */
    boolean HWDecoder =false;
    private MediaDecoder mDecoder =null;
    public static boolean settingNVRTI;
    private FileOutputStream fos = null;
    boolean haveIFrame=false;
    /**
     * Last known stream size, set from a parsed SPS or by setAvCodecContextWH and returned by
     * getSingleHighResolution.
     */
    int HW_w=0;
    int HW_h=0;

    Handler handler = null;
    /**
     * Milliseconds to wait after creating the hardware decoder before the first frame is fed to
     * it.
     */
    int HWDecoderInitDelayTime =1500;

    private String IP_Address ="";
    private String port= "";
    private String Account ="";
    private String Password ="";
    /**
     * Playback times in "yyyy-MM-dd+HH:mm:ss", the form both the SimpleDateFormat pattern and the
     * login request expect.
     */
    private String PBStartTime ="";
    private String PBCurrTime ="";
    private String PBEndTime ="";
    /**
     * Volatile pause flag: run() only sleeps while it is set, and the TCP stream loops exit when
     * they see it.
     */
    private volatile boolean isPause =false;
    private boolean isAudio =false;

    /**
     * FFmpeg state for software decoding: c is the decoder context and picture the decoded frame;
     * pic and apic wrap picture and avPicture as the pointer arrays sws_scale takes, and point2 is
     * passed as the options argument of avcodec_open2.
     */
    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;

    PointerPointer pic = null;
    PointerPointer apic = null;

    PointerPointer point2 = null;
    avcodec.AVCodec codec = null;
    avcodec.AVPicture avPicture =null;
    swscale.SwsContext img_convert_ctx = null;
    /**
     * run() opens the WebSocket only when this equals "N", compared without regard to case.
     */
    String ISGK_LOCAL = "N";
    String Device_TimeZone = "420";

    /**
     * The callbacks of webSocketClient raise and clear webSocketClient_running, and run() opens a
     * new client whenever it reads false; volatile because those callbacks run on the client's own
     * thread.
     */
    JWebSocketClient webSocketClient = null;
    volatile boolean webSocketClient_running =false;
    /**
     * Latest device timestamp seen in a "T:" message; reaching PBETime_unix_time triggers the
     * end-of-range message.
     */
    int PBCurrTime_unix_time = 0;
    int duration =0;
    int isMain =0;
    int PBSTime_unix_time =0;
    int PBETime_unix_time =0;
    /**
     * sGPS holds the last GPS sentence; gpsTime and gpsLastTime throttle GPS updates to one per 5
     * s.
     */
    String sGPS ="";
    long gpsTime = 0;
    long gpsLastTime = 0;
    /**
     * Set when the first video frame matches an H.265 start code, which switches the software
     * decoder to H.265; cleared each time a WebSocket is opened.
     */
    boolean isH265 = false;

    public GetGMS_PB_Video_SD_Thread(PlayBackVideoActivity m_MainActivity, String IP_Address, String port,
                                     String User, String Password, String CH,
                                     String PBC_time, String PBE_Time,
                                     Handler h,
                                     String PBS_Time,
                                     boolean HWDecoder,
                                     String m_vehicleId,
                                     boolean isAudio,
                                     String ISGK_LOCAL,
                                     String tt,
                                     String pbs, String pbe,
                                     int duration,
                                     int isMain, SurfaceView sfView) {
        // pbs and pbe are the playback range as Unix seconds; Integer.valueOf throws
        // NumberFormatException on non-numeric text, so construction fails. pbs goes into the
        // WebSocket URL and pbe is the end threshold.
        PBSTime_unix_time = Integer.valueOf(pbs);
        PBETime_unix_time = Integer.valueOf(pbe);
        this.m_MainActivity = m_MainActivity;
        m_running =true;
        this.IP_Address = IP_Address;
        this.port = port;
        this.Account = User;
        this.Password =Password;
        // Each time string needs at least 19 characters: the character at index 10 is replaced by
        // '+' and anything after index 18 is dropped, so "yyyy-MM-dd HH:mm:ss" becomes
        // "yyyy-MM-dd+HH:mm:ss".
        this.PBStartTime = PBS_Time.substring(0, 10) + "+" + PBS_Time.substring(11, 19);
        this.PBCurrTime  = PBC_time.substring(0, 10) + "+" + PBC_time.substring(11, 19);
        this.PBEndTime   = PBE_Time.substring(0, 10) + "+" + PBE_Time.substring(11, 19);
        Log.i("TAG", "PBCurrTime:" + PBCurrTime + "," + PBStartTime + "," + mCH);
        // Zero-based channel index; the requests send mCH + 1 and the WebSocket URL encodes it as
        // a bit mask.
        mCH = Integer.valueOf(CH);
        this.m_vehicleId = m_vehicleId;
        this.handler = h;
        this.isAudio = isAudio;
        this.duration = duration;
        this.isMain = isMain;

        // The hardware path is chosen only when the stream is the main stream (isMain == 1),
        // hardware decoding was requested and a SurfaceView exists; every other case uses FFmpeg.
        this.HWDecoder = false;
        this.ISGK_LOCAL = ISGK_LOCAL;
        this.Device_TimeZone = tt;

         if(isMain == 1 && HWDecoder && sfView!=null) {
             if(sfView!=null) {
                 sfView.setBackground(null);  // clean snapshot
                 this.HWDecoder =true;
                 // The 100x100 size is only the initial one; the real decoder is created by
                 // createDecoder or createDecoderH265 once the first video frame yields the stream
                 // size.
                 mDecoder = new com.jalviria.vacroncam3.tool.MediaDecoder(sfView.getHolder(),100,100);
             }
         }
         else{
             // The software path always starts as H.264; changeAV_265 rebuilds it if the stream
             // turns out to be H.265. A failed init only leaves initAV false.
             initAV =initAV(false);
         }
    }

    /**
     * Only raises the flag; run() then sleeps instead of reconnecting, and the TCP stream loops
     * return on their next pass.
     */
    public void setPause() {
        isPause =true;
    }

    /**
     * pbc is stored as given, so it must already be in "yyyy-MM-dd+HH:mm:ss" form, since the
     * timestamp handlers parse PBCurrTime with that pattern to compute the displayed playback
     * time.
     */
    public void setReplay(String pbc) {
        this.PBCurrTime  = pbc;
        isPause =false;
    }

    @Override
    public void run() {
        String sss="";
        try {
            for(int i = 0; i<6; i++) {
                sss += String.valueOf((int) (Math.random() * 10));
            }
            // While not paused, each pass resolves the relay (done once, as the lookup always
            // leaves relayHost non-empty unless IP_Address is empty). It then opens a new
            // WebSocket whenever the callbacks report the previous one is not running;
            // closeWebSocket first discards any old client.
            while (m_running ) {
                if (isPause) {
                    sleep(500);
                } else {
                    if(relayHost.equals("")) {
                        runVDVR_GetRelaySrvAddr();
                    }

                    if(!relayHost.equals("") && ISGK_LOCAL.equalsIgnoreCase("N") && !webSocketClient_running)
                    {
                        closeWebSocket();
                        runVDVR_WebSocket01();
                    }
                }
                // After setRunning(false) the loop waits 3 s once, and then the while test ends
                // the thread.
                if (!m_running) {
                    sleep(3000);
                }
            }
        } catch (Exception ex)
        {
            // Any exception, including an interrupt during sleep, ends the thread here without
            // closing the socket or the WebSocket.
            Log.i("Tag","run error");
        }
    }

    public boolean isSingleHighResolution() {
        return HWDecoder;
    }

    public int[] getSingleHighResolution() {
        return new int[]{HW_w, HW_h};
    }

    /**
     * Returns null on the software path, where no MediaDecoder exists.
     */
    public byte[] getMediaCodecImageData() {
        if (mDecoder != null) {
            return mDecoder.captureImage();
        } else {
            return null;
        }
    }

    /**
     * Releases the hardware decoder and nulls the field; later frames would still call into
     * mDecoder when HWDecoder is true.
     */
    public void setMediaCodecRelease() {
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
    }

    /**
     * Called from the WebSocket callback when the first frame is H.265: frees the H.264 context
     * and its buffers, then builds an H.265 one. On failure c stays null.
     */
    public void changeAV_265()
    {
        FreeAV();

        initAV = initAV(true);
        if( !initAV )
        {
            Log.d("TAG", "initAV err");
        }
    }

    /**
     * Sets up the FFmpeg decoder in a fixed order: register codecs, find the decoder, allocate a
     * context, enable truncated input if supported, open it, then set format and a default 352x288
     * size. It returns false at the first failed step and leaves anything already allocated in the
     * fields for FreeAV to free.
     */
    private boolean initAV( boolean is265)
    {
        boolean init =true;
        avcodec.avcodec_register_all();
        if (is265 )
        {
            codec = avcodec.avcodec_find_decoder(174); // H.265
        }
        else
        {
            codec = avcodec.avcodec_find_decoder(28); // H.264
        }

        if(codec == null) {
            return false;
        }
        c = avcodec.avcodec_alloc_context3(codec);
        if(c == null) {
            return false;
        }
        // decoder supports truncated bitstreams
        if((codec.capabilities() & 8)!=0) {
            c.flags(c.flags() | 0x10000);
        }
        if(avcodec.avcodec_open2(c, codec,point2) <0) {
            return false;
        }
        // Format and size are written after avcodec_open2; the real size comes later from
        // setAvCodecContextWH, which also rebuilds the scaler.
        c.pix_fmt(0); // YUV420P
        c.width(352);
        c.height(288);

        // avPicture is only an empty struct here; its pixel buffer is allocated by setupScaler
        // once the output size is known.
        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();
        if(picture == null) {
            return false;
        }

        // sws_scale takes plane-pointer arrays, so the frame and picture structs are wrapped once
        // and reused for every conversion.
        pic = new PointerPointer(picture);
        apic = new PointerPointer(avPicture);
        return init;
    }

    /**
     * Stopping also closes the WebSocket so its callbacks stop feeding frames; the socket loops
     * notice the flag on their next pass.
     */
    public void setRunning(boolean running) {
        m_running = running;
        if(!running){
            closeWebSocket();
        }
    }

    /**
     * Clears the field even when close() throws, so run() can create a fresh client on its next
     * pass.
     */
    public void closeWebSocket(){
        if(webSocketClient != null) {
            Log.e("TAG", "setRunning:" + m_running);
            try {
                if (webSocketClient != null)
                    webSocketClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                webSocketClient = null;
            }
        }
    }

    public boolean getRunning() {
        return m_running;
    }

    /**
     * Writes the int little-endian: each step takes the current top byte and shifts left, filling
     * the array from index 3 down to 0. Example: 164 gives {0xA4, 0, 0, 0}, and 0x011c gives
     * {0x1C, 0x01, 0, 0}.
     */
    private byte[] toByteArray2(int iSource) {
        int iLen = 4;
        byte[] bLocalArr = new byte[iLen];
        for (int i=(iLen-1); i>=0; i--) {
            bLocalArr[i] = Integer.valueOf(iSource >>> 24).byteValue();
            iSource <<= 8;
        }
        return bLocalArr;
    }

    /**
     * Reads bb[0..3] as a little-endian int, the reverse of toByteArray2; bb must have at least 4
     * bytes. Example: {0x01, 0x80, 0, 0} gives 0x8001.
     */
    public int toInt2(byte[] bb) {
        int iOutcome = 0;
        byte bLoop;
        for (int i=3; i>=0; i--) {
            bLoop = bb[i];
            iOutcome <<= 8;
            iOutcome |= (bLoop & 0xff);
        }
        return iOutcome;
    }

    /**
     * Parses pairs of hex digits in order; an odd trailing character is ignored, since the length
     * is chars.length / 2. Example: "0aff" gives {0x0A, (byte)0xFF}.
     */
    public byte[] hexToBytes(String str) {
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int b = Character.digit(chars[(i * 2)], 16) << 4 | Character.digit(chars[(i * 2) + 1],
                    16);
            if (b > 127) {
                b -= 256;
            }
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    /**
     * Same parsing as hexToBytes but stores the bytes in reverse order. Example: "0aff" gives
     * {(byte)0xFF, 0x0A}.
     */
    public byte[] hexToBytes2(String str) {
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int b = Character.digit(chars[(i * 2)], 16) << 4 | Character.digit(chars[(i * 2) + 1],
                    16);
            if (b > 127) {
                b -= 256;
            }
            bytes[bytes.length - 1 - i] = (byte) b;
        }
        return bytes;
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first. Example: {0x0A, (byte)0xFF}
     * gives "0aff".
     */
    public String getHexString(byte[] b) {
        try {
            char[] data = new char[b.length * 2];
            int j = 0;
            for (int i = 0; i < b.length; i++) {
                int v = b[i] & 0xFF;
                data[j++] = Character.forDigit((v >>> 4), 16);
                data[j++] = Character.forDigit((v & 0x0F), 16);
            }
            return new String(data);
        } catch (Exception e) {
            e.getMessage();
            return "";
        }
    }

    /**
     * Same result as hexToBytes for valid even-length input; each pair becomes one byte.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns null instead of throwing when the text is not a valid JSON object.
     */
    JSONObject getJosnFormat(String info) {
        JSONObject json;
        try {
            json = new JSONObject(info);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Builds the 180-byte playback login for the TCP stream: "3GTX" at 0, "V100" at 4, command 2
     * at 8 and subcommand 164 at 12 (both little-endian), then 32-byte slots for user (16),
     * password (48), session (80) and device (112). The time goes at 144, '_' at 163 and strPW2 at
     * 164, followed by the channel bytes at 176..179; unused bytes stay zero.
     */
    public byte [] InitRequest_VDVR(int iCH, String strUserID, String strPassword, String strDeviceID,
                                    String strSessionID, String strTime,String strPW2, boolean isReverse){

        String strSysLabel = "3GTX";
        String strSysVersion = "V100";
        int iCommand = 2;
        int iSubCommand = 164;
        byte [] bRet = new byte[180];
        for(int i=0;i<180;i++)
            bRet[i] = 0;

        System.arraycopy(strSysLabel.getBytes(), 0, bRet, 0, strSysLabel.getBytes().length);
        System.arraycopy(strSysVersion.getBytes(), 0,
                bRet, strSysLabel.getBytes().length, strSysVersion.getBytes().length);
        System.arraycopy(toByteArray2(iCommand), 0, bRet,
                strSysLabel.getBytes().length + strSysVersion.getBytes().length, 4);
        System.arraycopy(toByteArray2(iSubCommand), 0, bRet,
                strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4, 4);
        int iPos = strSysLabel.getBytes().length + strSysVersion.getBytes().length;

        // Each string is copied at full length into its 32-byte slot; a longer value runs into the
        // next slot, and one that runs past byte 180 throws ArrayIndexOutOfBoundsException.
        System.arraycopy(strUserID.getBytes(), 0, bRet, iPos+8, strUserID.getBytes().length);
        System.arraycopy(strPassword.getBytes(), 0, bRet, iPos+8+32, strPassword.getBytes().length);
        System.arraycopy(strSessionID.getBytes(), 0, bRet, iPos+8+32*2, strSessionID.getBytes().length);
        System.arraycopy(strDeviceID.getBytes(), 0, bRet, iPos+8+32*3, strDeviceID.getBytes().length);

        // time is "yyyy-MM-dd+HH:mm:ss" (19 bytes) followed by "_"
        System.arraycopy(strTime.getBytes(), 0, bRet, iPos+8+32*4, strTime.getBytes().length);
        // The '_' is placed at a fixed 19 bytes after the time, so a time string of any other
        // length either leaves a zero gap or is partly overwritten.
        System.arraycopy("_".getBytes(), 0, bRet, iPos+8+32*4+19, 1);

        System.arraycopy(strPW2.getBytes(), 0, bRet,iPos+8+32*4+19+1, strPW2.getBytes().length);

        // The two steps always land on 176 (164 + len - len + 12), giving strPW2 a 12-byte slot
        // whatever its length.
        iPos = iPos+8+32*4+19+1+strPW2.getBytes().length;
        iPos = iPos + (12-strPW2.getBytes().length);

        // Bytes 176..179: a constant 2, then 2 or 1 depending on isReverse, then the one-based
        // channel, then 0.
        int iStartChannel = 2;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) iStartChannel).array(), 0, bRet, iPos, 1);

        if(isReverse) {
            iStartChannel = 2;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) iStartChannel).array(), 0, bRet, iPos + 1, 1);
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (iCH + 1)).array(), 0, bRet, iPos + 1 + 1, 1);
        } else {
            iStartChannel = 1;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) iStartChannel).array(), 0, bRet, iPos + 1, 1);
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (iCH + 1)).array(), 0, bRet, iPos + 1 + 1, 1);
        }
        System.arraycopy(ByteBuffer.allocate(1).put((byte)0).array(), 0, bRet, iPos + 1 + 1 + 1, 1);
        return  bRet;
    }

    /**
     * Builds the 204-byte relay-address query: "3GAPV104" at 0, command 1 at 8, subcommand 0x86 at
     * 12 and stream type 84 at 16 (little-endian), user at 20, password at 52 and the session
     * string at 84. Then session type at 116, stream type at 120, vendor at 124, the 64-byte
     * device ID at 128, the one-based channel at 192 and eight zero bytes at 196..203.
     */
    public byte [] InitRequest_VDVR_GetRelaySrvAddr(int iCH, String strUserID, String strPassword, String strDeviceID,
                                                    String strTime){
        String strSysLabel = APP_PACKET_TAG;
        String strSysVersion = APP_PACKET_VERSION;
        int iCommand = 1;
        int iSubCommand = 134; //0x86
        int iChannel = iCH;
        int iStreamType = 84;
        int iSessionType = 1;
        int iVendorID = 1;
        byte [] bRet = new byte[62+85+56+1];
        for(int i=0;i<204;i++)
            bRet[i] = 0;

        System.arraycopy(strSysLabel.getBytes(), 0, bRet, 0, strSysLabel.getBytes().length); //TAG  4byte
        System.arraycopy(strSysVersion.getBytes(), 0,
                bRet, strSysLabel.getBytes().length, strSysVersion.getBytes().length); //VER 4byte
        System.arraycopy(toByteArray2(iCommand), 0, bRet, //CMD  4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length, 4);
        System.arraycopy(toByteArray2(iSubCommand), 0, bRet,  //SUBCMD 4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4, 4);
        System.arraycopy(toByteArray2(iStreamType), 0, bRet,  //Streamtype 4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length+ 4+ 4, 4);

        int iPos = strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4+ 4+ 4;

        System.arraycopy(strUserID.getBytes(), 0, bRet, iPos, strUserID.getBytes().length);   // userid 32byte
        System.arraycopy(strPassword.getBytes(), 0, bRet, iPos + 32, strPassword.getBytes().length); //Password 32byte
        // strTime fills the 32-byte session slot; the caller passes the "Account-seconds" session
        // ID here.
        System.arraycopy(strTime.getBytes(), 0, bRet,iPos + 32*2, strTime.getBytes().length); //sessionID 32byte
        iPos = iPos+32*2 + 32;

        System.arraycopy(toByteArray2(iSessionType), 0, bRet,iPos,4); //session 4byte
        System.arraycopy(toByteArray2(iStreamType), 0, bRet, iPos+4, 4); //streamtype 4byte
        System.arraycopy(toByteArray2(iVendorID), 0, bRet, iPos+4+4, 4); //VendorID 4byte

        System.arraycopy(strDeviceID.getBytes(), 0, bRet,iPos+4+4+4,strDeviceID.getBytes().length); //DeviceID 64byte

        // The wire channel is one-based, so channel index 0 is sent as 1.
        iChannel=iChannel+1;
        System.arraycopy(toByteArray2(iChannel), 0, bRet,iPos+4+4+4+64,4); //Channel ID  4byte

        byte [] bReserved = new byte[4];
        bReserved[0] = 0;
        bReserved[1] = 0;
        bReserved[2] = 0;
        bReserved[3] = 0;
        System.arraycopy(toByteArray2(0), 0, bRet,iPos+4+4+4+64+4,4);
        System.arraycopy(bReserved, 0, bRet,iPos+4+4+4+64+4+4,bReserved.length);
        return  bRet;
    }

    int mCH=0;
    /**
     * Builds a 500-byte device-control request with the same 116-byte prefix as the relay query,
     * followed by vendor at 116, stream type at 120, action 22 at 124, device ID at 128 and
     * channel + 1 at 192. The four control bytes (iCmd, 0xFF, 17, 0) go at 196 and zeros at 200.
     */
    public byte [] InitRequest_VDVR_PTZ(int iCH, String strUserID, String strPassword, String strDeviceID,
                                        String strSessionID, int iCmd){
        String strSysLabel = APP_PACKET_TAG;
        String strSysVersion = APP_PACKET_VERSION;
        int iStreamType =84;
        int iCommand = 1;
        int iSubCommand = 134; //0x86
        int iActionID = 22; //0x16
        int iVendorID = 1;
        int iChannel = iCH;

        // Control payload copied at offset 196; iCmd is truncated to its low 8 bits by the cast.
        byte [] bPtz = new byte[4];
        bPtz[0] = (byte)iCmd;
        bPtz[1] = (byte)0xFF;
        bPtz[2] = (byte)17;
        bPtz[3] = 0;

        byte [] bRet = new byte[500];
        for(int i=0;i<500;i++)
            bRet[i] = 0;

        System.arraycopy(strSysLabel.getBytes(), 0, bRet, 0, strSysLabel.getBytes().length);
        System.arraycopy(strSysVersion.getBytes(), 0,  bRet, strSysLabel.getBytes().length, strSysVersion.getBytes().length);
        System.arraycopy(toByteArray2(iCommand), 0, bRet, //CMD  4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length, 4);
        System.arraycopy(toByteArray2(iSubCommand), 0, bRet,  //SUBCMD 4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4, 4);
        System.arraycopy(toByteArray2(iStreamType), 0, bRet,  //Streamtype 4byte
                strSysLabel.getBytes().length + strSysVersion.getBytes().length+ 4+ 4, 4);

        int iPos = strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4+ 4+ 4;

        System.arraycopy(strUserID.getBytes(), 0, bRet, iPos, strUserID.getBytes().length);   // userid 32byte
        System.arraycopy(strPassword.getBytes(), 0, bRet, iPos + 32, strPassword.getBytes().length); //Password 32byte
        System.arraycopy(strSessionID.getBytes(), 0, bRet,iPos + 32*2, strSessionID.getBytes().length); //sessionID 32byte

        iPos = iPos+32*2 + 32;
        System.arraycopy(toByteArray2(iVendorID), 0, bRet,iPos,4);
        System.arraycopy(toByteArray2(iStreamType), 0, bRet,iPos+4,4);
        System.arraycopy(toByteArray2(iActionID), 0, bRet,iPos+4+4,4);
        System.arraycopy(strDeviceID.getBytes(), 0, bRet, iPos+4+4+4, strDeviceID.getBytes().length); //DeviceID 64byte

        iChannel=iChannel+1;
        System.arraycopy(toByteArray2(iChannel), 0, bRet,iPos+4+4+4+64,4); //Channel ID

        System.arraycopy(bPtz, 0, bRet,iPos+4+4+4+64+4,bPtz.length);

        byte [] bReserved = new byte[4];
        bPtz[0] = (byte)0;
        bPtz[1] = (byte)0;
        bPtz[2] = (byte)0;
        bPtz[3] = (byte)1;

        System.arraycopy(bReserved, 0, bRet,iPos+4+4+4+64+4+4,bReserved.length);

        return  bRet;
    }

    /**
     * Builds a 500-byte device-list query: "3GAPV104", command 1 at 8, subcommand 0x82 at 12, flag
     * 0x011c at 16, then user at 20, password at 52, device ID at 84 and a zero int at 116.
     * Everything after byte 119 stays zero.
     */
    public byte [] InitRequest_VDVR_GetDeviceList(String strUserID, String strPassword,String strDeviceID){
        String strSysLabel = APP_PACKET_TAG;
        String strSysVersion = APP_PACKET_VERSION;
        int iCommand = 1;
        int iSubCommand = 0x82;
        int iFlag = 0x011c;
        byte [] bRet = new byte[500];
        for(int i=0;i<500;i++)
            bRet[i] = 0;

        System.arraycopy(strSysLabel.getBytes(), 0, bRet, 0, strSysLabel.getBytes().length);
        System.arraycopy(strSysVersion.getBytes(), 0,
                bRet, strSysLabel.getBytes().length, strSysVersion.getBytes().length);
        System.arraycopy(toByteArray2(iCommand), 0, bRet,
                strSysLabel.getBytes().length + strSysVersion.getBytes().length, 4);
        System.arraycopy(toByteArray2(iSubCommand), 0, bRet,
                strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4, 4);
        System.arraycopy(toByteArray2(iFlag), 0, bRet,
                strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4+4, 4);

        int iPos = strSysLabel.getBytes().length + strSysVersion.getBytes().length + 4+4+4;

        System.arraycopy(strUserID.getBytes(), 0, bRet, iPos, strUserID.getBytes().length);
        System.arraycopy(strPassword.getBytes(), 0, bRet, iPos+32, strPassword.getBytes().length);
        System.arraycopy(strDeviceID.getBytes(), 0, bRet, iPos+32*2, strDeviceID.getBytes().length);
        iPos = iPos+32*2 + 32;
        System.arraycopy(toByteArray2(0), 0, bRet,iPos,4);
        return  bRet;
    }

    /**
     * Asks the login server at IP_Address:port for the relay to stream from and stores it in
     * relayHost/relayPort. It returns true on a parsed reply or after three counted failures, in
     * which case it falls back to IP_Address:8900. It returns false only when m_running is
     * cleared, after closing the socket and freeing the decoder.
     */
    boolean runVDVR_GetRelaySrvAddr(){
        byte[] ack_header=new byte[8];
        byte [] buffer1 = new byte[1];
        byte [] buffer = new byte[4];
        byte [] data=new byte[200];
        // The fallback is written first, so relayHost is non-empty on every return path and run()
        // does not repeat the lookup.
        relayHost=IP_Address;
        relayPort=8900;

        // Only SocketTimeoutException, ConnectException and other SocketExceptions raise the
        // count; unknown hosts, other exceptions and malformed replies retry without limit while
        // m_running holds.
        int iRetryCount=0;
        int dataSize =0;
        while(m_running)
        {
            try
            {
                if(clientSocket == null )
                {
                    // give up after three failed attempts and use the login server as relay
                    if(iRetryCount >=3)
                    {
                        relayHost=IP_Address;
                        relayPort=8900;
                        CloseConnection();
                        return true;
                    }
                    state = FIND_HEADER;
                    Log.i("TAG","001 runVDVR_GetRelaySrvAddr:" + IP_Address + "," + port );
                    clientSocket = new Socket();
                    clientSocket.connect( new InetSocketAddress(IP_Address,Integer.valueOf(port)), 30000 );
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    // Session ID is the account plus the last 8 digits of the current Unix time in
                    // seconds, joined by '-', so it changes every second.
                    String s_sqID = String.valueOf(System.currentTimeMillis()/(long)1000);
                    if(s_sqID.length() > 8 )
                        s_sqID = s_sqID.substring(s_sqID.length() - 8);
                    s_sqID = Account+"-"+s_sqID;

                    Log.i("TAG","002 runVDVR_GetRelaySrvAddr:" +  IP_Address + "," + port );
                    Log.i("TAG","003 runVDVR_GetRelaySrvAddr:" +  m_vehicleId + "," + Account + "," + mCH );

                    byte [] byRequest = InitRequest_VDVR_GetRelaySrvAddr(mCH, Account, Password, m_vehicleId, s_sqID);
                    os.write( byRequest );
                }

                if(state == FIND_HEADER)//Find Header
                {
                    // The header is found one byte at a time, so any bytes before a valid tag are
                    // skipped rather than treated as an error.
                    int count = is.read(buffer1, 0, 1);

                    if(count == 1)
                    {
                        // Sliding 8-byte window: every byte read shifts the window left by one and
                        // appends the new byte, so the header matches wherever it starts in the
                        // stream.
                        for (int i = 0; i < 7; i++) {
                            ack_header[i] = ack_header[i + 1];
                        }
                        ack_header[7] = buffer1[0];
                        boolean bV100=false;
                        boolean bEV100=false;
                        boolean bV101=false;

                        // Three reply versions are accepted: "3GAPV104" (the request version),
                        // "3GAPV105" and "3GAPV103"; the rest of the reply is read the same way
                        // for all three.
                        if (Arrays.equals(ack_header, (APP_PACKET_TAG + APP_PACKET_VERSION).getBytes())) {
                            bV100=true;
                        }
                        else if (Arrays.equals(ack_header, "3GAPV105".getBytes())){
                            bEV100=true;
                        }
                        else if (Arrays.equals(ack_header, "3GAPV103".getBytes())){
                            bV101=true;
                        }

                        if( bV101 ||  bV100 || bEV100 )
                        {
                            // The four bytes after the tag are read into data and not interpreted.
                            count = is.read(data, 0, 4);
                            // Single read() calls are used, so a reply split across TCP segments
                            // counts as short and leads to a reconnect.
                            if( count < 4 ) {
                                state = RECONNECT;
                            }
                            else
                            {
                                count = is.read(buffer, 0, 4);
                                if( count < 4 ) {
                                    state = RECONNECT;
                                }
                                else
                                {
                                    // The command must be 0x8001 (bytes 01 80 00 00); any other
                                    // command leads to a reconnect.
                                    int iCommand = toInt2(buffer);

                                    if( iCommand == APP_Server_ReplyResult )
                                    {
                                        count = is.read(buffer, 0, 4);
                                        if( count < 4 ) {
                                            state = RECONNECT;
                                        }
                                        else
                                        {
                                            dataSize = toInt2(buffer);
                                            // dataSize covers at least 8 bytes that are not part
                                            // of the remainder read in FIND_DATA; below 8 the
                                            // reply is rejected.
                                            if(dataSize<8)
                                                state = RECONNECT;
                                            else
                                            {
                                                // A fixed 104-byte block follows the size field and
                                                // is skipped before the variable part.
                                                count = is.read(data, 0, 104);
                                                if( count < 104 ) {
                                                    state = RECONNECT;
                                                }else
                                                {
                                                    state = FIND_DATA;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        state = RECONNECT;
                                    }
                                }
                            }
                        }
                    }else if(count < 0 ) //EOF
                    {
                        state = RECONNECT;
                    }
                }else if(state == FIND_DATA)
                {
                    // Skips dataSize - 8 further bytes; data holds 200 bytes, so this only works
                    // while dataSize - 8 is at most 200.
                    int count = is.read(data, 0,dataSize-8);

                    if( count < dataSize-8) {
                        state = RECONNECT;
                    }else
                    {
                        int ip1=0;
                        int ip2=0;
                        int ip3=0;
                        int ip4=0;
                        boolean OK =true;
                        // The relay IPv4 address follows as four single bytes, each read as
                        // unsigned so octets above 127 are not negative.
                        for(int i=0;i<4;i++)
                        {
                            int n = is.read(buffer1, 0, 1);
                            if(n<1) {
                                state = RECONNECT;
                                OK =false;
                                break;
                            }
                            else
                            {
                                if(i==0)
                                    ip1 = (unsignedToBytes(buffer1[0]));
                                else if(i==1)
                                    ip2 = (unsignedToBytes(buffer1[0]));
                                else if(i==2)
                                    ip3 =(unsignedToBytes(buffer1[0]));
                                else if(i==3)
                                    ip4=(unsignedToBytes(buffer1[0]));
                            }
                        }

                        if(OK)
                        {
                            relayHost= String.format("%d.%d.%d.%d",ip1,ip2,ip3,ip4);
                            count = is.read(buffer, 0, 4);
                            if(count <0) {
                                state = RECONNECT;
                            }
                            else
                            {
                                // The port is a little-endian int: bytes {0xC4, 0x22, 0, 0} give
                                // 0x22C4 = 8900.
                                int iPort = toInt2(buffer);
                                relayPort = iPort;
                                // CloseConnection2 closes the socket even if its output side was
                                // already shut down.
                                CloseConnection2();
                                return true;
                            }
                        }
                    }
                }
                else
                {
                    // Reached in RECONNECT state: the socket is closed so the next pass reconnects
                    // and resends the query; this path does not raise iRetryCount.
                    CloseConnection();
                    try {
                        if(m_running )Thread.sleep(1000);else Thread.sleep(3000);
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
            catch(SocketTimeoutException ste){
                ++iRetryCount;
                CloseConnection();
                try{
                    if(m_running )Thread.sleep(1000);else Thread.sleep(3000);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }catch(ConnectException ce){
                ++iRetryCount;
                CloseConnection();
                try{
                    if(m_running )Thread.sleep(2000);else Thread.sleep(3000);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }catch(UnknownHostException uhe){
                // An unresolvable host is retried every 2 s without limit and never reaches the
                // fallback.
                uhe.printStackTrace();
                CloseConnection();
                try{
                    if(m_running )Thread.sleep(2000);else Thread.sleep(3000);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }catch(SocketException se){
                ++iRetryCount;

                CloseConnection();
                try{
                    if(m_running )Thread.sleep(2000);else Thread.sleep(3000);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                CloseConnection();
                try{
                    if(m_running )Thread.sleep(2000);else Thread.sleep(3000);
                }catch(Exception exx){
                    exx.printStackTrace();
                }
            }
        }
        // Only reached when m_running was cleared; freeing the decoder here means no frames can be
        // decoded afterwards.
        CloseConnection();
        FreeAV();
        return false;
    }

    /**
     * Opens the playback WebSocket to the relay and installs the callbacks that decode everything
     * it sends; it returns once the connection attempt finishes, and the callbacks then run on the
     * client's thread. Failures leave webSocketClient_running false, so run() tries again on its
     * next pass.
     */
    private void runVDVR_WebSocket01() {
        //--H.265--//
        byte[] I_Header265 = new byte[]{ 0, 0, 0, 1, 0x40 };
        byte[] P_Header265 = new byte[]{ 0, 0, 0, 1, 0x02 };

        // Holds the first 5 bytes of the first video frame for comparison with the two H.265 start
        // sequences above.
        byte[] I_H = new byte[5];

        isH265 = false;

        Log.i("TAG","runVDVR_WebSocket01 001:" + relayHost + "," + relayPort);

        SimpleDateFormat sdf= new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd+HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        gpsTime = 0;
        gpsLastTime = 0;

        try {
            // Channel selection as a binary mask string with bit mCH set: mCH 0 gives "0b1" and
            // mCH 4 gives "0b10000"; any index outside 0..15 stays "0b1".
            String chs="0b1";
            if( mCH ==0  ){chs="0b1";}
            else if( mCH ==1  ){chs="0b10";}
            else if( mCH ==2  ){chs="0b100";}
            else if( mCH ==3  ){chs="0b1000";}
            else if( mCH ==4  ){chs="0b10000";}
            else if( mCH ==5  ){chs="0b100000";}
            else if( mCH ==6  ){chs="0b1000000";}
            else if( mCH ==7  ){chs="0b10000000";}
            else if( mCH ==8  ){chs="0b100000000";}
            else if( mCH ==9  ){chs="0b1000000000";}
            else if( mCH ==10  ){chs="0b10000000000";}
            else if( mCH ==11  ){chs="0b100000000000";}
            else if( mCH ==12  ){chs="0b1000000000000";}
            else if( mCH ==13  ){chs="0b10000000000000";}
            else if( mCH ==14  ){chs="0b100000000000000";}
            else if( mCH ==15  ){chs="0b1000000000000000";}

            String strPW1="";
            try {

                // The password is sent as its SHA-256 digest in 64 uppercase hex digits; %064x
                // keeps leading zeros. If hashing throws, strPW1 stays empty.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.reset();
                md.update((Password.trim()).getBytes("utf8"));
                strPW1 = (String.format("%064x",
                        new BigInteger(1,
                                md.digest())))
                        .toUpperCase();
            } catch (Exception e1) {
            }
            // The query asks for remote playback of the masked channel from PBSTime_unix_time for
            // duration, main or sub stream per isMain, at speed 1.
            String strurl = "ws://" + relayHost + ":" + relayPort + "/web.cgi?type=remoteplayback&deviceid="+ m_vehicleId + "&chs="+chs+"&user="+Account+"&password="+strPW1+"&spbtime="+String.valueOf(PBSTime_unix_time)+"&duration="+String.valueOf(duration)+"&main="+ String.valueOf(isMain) +"&speed=1";

            Log.i("TAG","runVDVR_WebSocket01 002:" + relayHost + ":" + relayPort + "," + m_vehicleId );
            URI uri = URI.create(strurl);
            webSocketClient = new JWebSocketClient(uri) {
                // Text messages hold several "X:value" lines separated by '\n'; this split string
                // is used to separate them.
                byte[] VCP_SPLIT_CHAR = new byte[]{(byte)'\n'};
                String ss = new String(VCP_SPLIT_CHAR);
                int frame_rate =0;
                String Audio_type = "";
                int frame_size = 0;
                int frameRate = 0;
                String ch="";
                boolean isSetWH = false;
                int w=0;
                int h=0;
                boolean isFristDecode = true;
                // fristgmttime is the first positive device timestamp of this connection, used as
                // the zero point for progress.
                int currgmttime=0;
                int fristgmttime = 0;
                SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
                // The audio objects are created on the first audio frame and released in onClose.
                AudioTrack audio_track=null;
                int audio_track_size=0;
                G711UCodec g711u =null;
                int sampleRate=8000;
                nativefaadAudio aacd=null;
                int type=0;

                @Override
                public void onMessage(String strMsg) {
                    // The GPS throttle in the binary handler compares against this time, so it
                    // reflects when the last text message arrived.
                    gpsTime = new Date().getTime();
                    String [] str= strMsg.split(ss);
                    if(str!=null && str.length>0) {
                        for (int i = 0; i < str.length; i++) {
                            if(str[i].startsWith("A:"))
                            {
                                // A non-numeric value throws NumberFormatException out of the
                                // callback, leaving frame_size unchanged.
                                frame_size = Integer.valueOf(str[i].substring(2, str[i].length()));
                            }else if(str[i].startsWith("M:"))
                            {
                                if(str[i].indexOf("VID")>=0)
                                    type=1;
                                else if(str[i].indexOf("AUD")>=0)
                                    type=2;
                                else if(str[i].indexOf("GPS")>=0)
                                    type=3;
                            }else if(str[i].startsWith("C:"))
                            {
                                ch = str[i].substring(2, str[i].length());
                            }else if(str[i].startsWith("O:"))
                            {
                                Audio_type = str[i].substring(2, str[i].length());
                            }else if(str[i].startsWith("T:"))
                            {
                                currgmttime = Integer.valueOf(str[i].substring(2, str[i].length()));
                                if(fristgmttime ==0  && currgmttime>0) {
                                    fristgmttime = currgmttime;
                                }
                                if ( currgmttime > 0 && fristgmttime>0) {
                                    // dj is seconds since the first frame of this connection.
                                    // Example: dj = 90 gives a displayed time 1 min 30 s after
                                    // PBCurrTime. Parsing and formatting use the same formatter
                                    // and zone, so the offset is carried over unchanged.
                                    int dj = currgmttime-fristgmttime;
                                    if(dj>0) {
                                        try {
                                            Date curDate = sdf.parse(PBCurrTime);
                                            Date newDate = new Date(curDate.getTime() + dj*1000);

                                            // Message payload for the activity: current, end and
                                            // start times, each with the '+' separator turned back
                                            // into a space.
                                            String[] dt = {sdf.format(newDate).substring(0, 10) + " " + sdf.format(newDate).substring(11, 19),
                                                    PBEndTime.substring(0, 10) + " " + PBEndTime.substring(11, 19),
                                                    PBStartTime.substring(0, 10) + " " + PBStartTime.substring(11, 19)};
                                            Message msg = new Message();
                                            msg.what = 2;//REFRESH;
                                            msg.obj = dt;
                                            handler.sendMessage(msg);

                                            PBCurrTime_unix_time = currgmttime;

                                            // The end message is sent on every timestamp at or
                                            // past the end, not just the first; both use the same
                                            // dt payload.
                                            if(PBCurrTime_unix_time >= PBETime_unix_time) {
                                                Message msg2 = new Message();
                                                msg2.what = 5;//REFRESH_END;
                                                msg2.obj = dt;
                                                handler.sendMessage(msg2);

                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                            }else if(str[i].startsWith("F:"))
                            {
                                frameRate = Integer.valueOf(str[i].substring(2, str[i].length()));
                            }
                        }
                    }

                    // Closes the client from inside the callback once the thread has been stopped,
                    // so the relay stops sending.
                    if (!m_running) {
                        closeWebSocket();
                    }
                }

                @Override
                public void onMessage(ByteBuffer bb) {
                    int len  = bb.remaining();
                    byte[] frame = new byte[len];
                    bb.get(frame, 0, len);
                    if (frame_size == len && type == 1 && m_running) {
                        // Stream setup runs on video frames until a size is found; frames before
                        // that are not decoded.
                        if (!isSetWH) {

                            // Assumes the frame has at least 5 bytes.
                            for (int i = 0; i < 5; i++) {
                                I_H[i] = frame[i];
                            }

                            // A P-frame header match always selects H.265, and an I-frame header
                            // match does so only once; changeAV_265 replaces the FFmpeg context,
                            // and 352x288 serves until the hardware or software decoder reports
                            // otherwise.
                            if (Arrays.equals(P_Header265, I_H) || (Arrays.equals(I_Header265, I_H) && !isH265)) { //h265
                                isH265 = true;
                                w = 352;
                                h = 288;
                                changeAV_265();
                            } else {
                                // For H.264 the size comes from the sequence parameter set (NAL
                                // type 7), which must be the first NAL unit of the frame; other
                                // first units leave w and h at 0 and the next frame is tried.
                                ByteBuffer byteBuffer = H264Utils.nextNALUnit(ByteBuffer.wrap(frame));
                                if (byteBuffer != null) {
                                    NALUnit nal = NALUnit.read(byteBuffer);
                                    if (nal.type.getValue() == 7) {
                                        SeqParameterSet ps = SeqParameterSet.read(byteBuffer);
                                        // Sizes are in 16-pixel macroblocks:
                                        // pic_width_in_mbs_minus1 = 119 gives 1920 and
                                        // pic_height_in_map_units_minus1 = 67 gives 1088; cropping
                                        // is not applied.
                                        w = (ps.pic_width_in_mbs_minus1 + 1) << 4;
                                        h = (ps.pic_height_in_map_units_minus1 + 1) << 4;
                                    }
                                }
                            }

                            if (w > 0 || h > 0) {
                                Log.i("TAG", "width:" + w + ",Height:" + h);
                                HW_w = w;
                                HW_h = h;
                                // The hardware decoder is created for the matching codec, and the
                                // thread blocks for HWDecoderInitDelayTime before decoding, which
                                // also holds up the WebSocket callback thread.
                                if (HWDecoder) {
                                    if (isH265) {
                                        mDecoder.createDecoderH265(w, h);
                                    } else {
                                        mDecoder.createDecoder(w, h);
                                    }
                                    try {
                                        Thread.sleep(HWDecoderInitDelayTime);

                                    } catch (Exception e) {
                                    }
                                } else {
                                    // The software path resizes the FFmpeg context and rebuilds
                                    // the scaler to the new size.
                                    setAvCodecContextWH(w, h);
                                }
                                isSetWH = true;
                                // Marks the next decode as the first, which gets the retry loop
                                // below.
                                isFristDecode = true;
                            }
                        }
                        if (isSetWH && m_running) {
                            if (HWDecoder) {
                                if (isFristDecode) {
                                    // The first frame is offered up to 10000 times until doDecode
                                    // accepts it, because a just-created decoder may not take
                                    // input yet; later frames get one attempt each.
                                    for (int i = 0; i < 10000; i++) {
                                        if (mDecoder.doDecode(frame, frame_size))
                                            break;
                                    }
                                    isFristDecode = false;
                                } else
                                    mDecoder.doDecode(frame, frame_size);
                            } else
                                UpdateFrame(frame, frame_size);

                        }
                    }else if (frame_size == len && type == 2 && m_running) {
                        // Audio is decoded only while the activity reports audio playback on;
                        // otherwise audio frames are discarded.
                        if (m_MainActivity.getIsPlayAudio()) {

                            if(Audio_type.equalsIgnoreCase("G711U")){
                                if(g711u == null)
                                    g711u = new G711UCodec();

                                if(audio_track == null) {
                                    // G711U output is 8 kHz mono 16-bit PCM with a buffer twice
                                    // the platform minimum.
                                    audio_track_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                            audio_track_size * 2, AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(4.0f, 4.0f);
                                    audio_track.play();
                                    Log.i("TAG", "onMessage(ByteBuffer) G711U 002:" + audio_track_size);
                                }
                                if(g711u!=null) {
                                    // G711U decodes one 16-bit sample per input byte, so len bytes
                                    // become len shorts.
                                    short[] bits = new short[len];
                                    g711u.decode(bits, frame, len, 0);
                                    audio_track.write(bits, 0, len);
                                }
                            }else   if(Audio_type.equalsIgnoreCase("AAC"))
                            {

                                if(audio_track == null) {
                                    // AAC output is opened at 16 kHz (sampleRate * 2) stereo with
                                    // a buffer five times the minimum.
                                    audio_track_size = AudioTrack.getMinBufferSize(sampleRate*2,
                                            AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                            AudioFormat.ENCODING_PCM_16BIT);

                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            sampleRate*2,
                                            AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            audio_track_size * 5,
                                            AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(4.0f, 4.0f);
                                    audio_track.play();
                                    Log.i("TAG", "onMessage(ByteBuffer) AAC 003:" + audio_track_size);
                                }

                                // The AAC decoder is set up from the first frame it sees; if set
                                // up fails it is closed and set up is tried again with the next
                                // frame.
                                if(aacd==null) {
                                    aacd = new nativefaadAudio();
                                    int ret = aacd.nativeAACInit(frame, len);
                                    if (ret < 0) {
                                        aacd.nativeAACClose();
                                        aacd = null;
                                    }
                                }
                                if(aacd!=null) {
                                    byte[] pcm = aacd.nativeAACDecode(frame, len);
                                    if(pcm!=null && pcm.length>0)
                                        audio_track.write(pcm, 0, pcm.length);
                                }
                            }
                        }
                    }else if (frame_size == len && type == 3 && m_running) {
                        // The GPS payload is text handled as an NMEA RMC sentence; every parse
                        // error inside is swallowed.
                        String sGps = "";
                        try {
                            sGps = new String(frame);
                            sGPS = sGps.trim();

                            // send the GPS position to the handler at most every 5 sec
                            if (gpsTime >= gpsLastTime + (5*1000)) {
                                if (m_running && sGPS != null) {
                                    if (sGPS != null && true == (!sGPS.equals(""))) {
                                        String[] spData = sGPS.split(",");

                                        float latitude = 0, longitude = 0, speed = 0;

                                        // NMEA RMC: valid fix, ddmm.mmmm / dddmm.mmmm
                                        if (spData.length > 10 && spData[2].equals("A")) {

                                            // Latitude is ddmm.mmmm, so the first 2 characters are
                                            // degrees; longitude is dddmm.mmmm, so the first 3
                                            // are.
                                            String latitude_value = spData[3].substring(0,2);
                                            String longitude_value = spData[5].substring(0,3);
                                            String lati = spData[3].substring (2,spData[3].length());
                                            String longi = spData[5].substring (3,spData[5].length());
                                            String north_south = spData[4];
                                            String east_west = spData[6];

                                            // Minutes are divided by 60: "2530.5000" gives 25 +
                                            // 30.5 / 60 = 25.5083, and "12130.0000" gives 121.5; S
                                            // and W make the value negative.
                                            latitude = Float.parseFloat(latitude_value) + (Float.parseFloat(lati) / 60);
                                            if (north_south.equals("S")) {
                                                latitude *= (-1);
                                            }

                                            longitude = Float.parseFloat(longitude_value) + (Float.parseFloat(longi) / 60);
                                            if (east_west.equals("W")) {
                                                longitude *= (-1);
                                            }
                                            try {
                                                // Field 8 is taken as the speed; if it does not
                                                // parse, speed stays 0 while the position is still
                                                // sent.
                                                speed = Float.parseFloat(spData[8]);
                                            } catch (Exception e) {
                                            }
                                        }

                                        // Sent as [latitude, longitude, speed]; a sentence without
                                        // an 'A' status still sends zeros.
                                        float[] gpsXY = new float[]{0,0,0,};
                                        gpsXY[0] = latitude;
                                        gpsXY[1] = longitude;
                                        gpsXY[2] = speed;
                                        Message msg = new Message();
                                        msg.what =3;//REFRESH_GPS;
                                        msg.obj = gpsXY;
                                        handler.sendMessage(msg);
                                    }

                                    // Resets the 5 s window whether or not a sentence was sent.
                                    gpsTime = new Date().getTime();
                                    gpsLastTime = gpsTime;
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.e("TAG", "onOpen()");
                    webSocketClient_running =true;
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    Log.e("TAG", "onClose()");
                    webSocketClient_running =false;
                    if (audio_track != null) {
                        audio_track.stop();
                        audio_track.release();
                        audio_track = null;
                    }
                    if (aacd != null) {
                        aacd.nativeAACClose();
                        aacd = null;
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("TAG", "onError():"+e.getMessage());
                    webSocketClient_running =false;
                }
            };
            // connectBlocking waits for the handshake; on failure the 2 s sleep keeps run() from
            // retrying at once.
            if (!webSocketClient.connectBlocking()) {
                webSocketClient_running = false;
                Thread.sleep(2000);
            }
        }catch (Exception ex)
        {
        }
        return;
    }

    /**
     * Plays a TCP media stream from the relay: after sending the InitRequest_VDVR login, it
     * repeatedly finds a "3GTSV100" tag, reads a fixed frame header and then frame_size payload
     * bytes, and routes 'A' frames to audio and 'V' frames to video. It runs until stopped or
     * paused, reconnecting on EOF, malformed input or socket errors, then frees the decoder and
     * audio output.
     */
    private void runVDVR_WebSocket(String UserID) {
        byte[] header = new byte[8];
        byte [] buffer1 = new byte[1];
        byte [] buffer = new byte[4];
        byte [] info = new byte[50];
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        byte [] type = new byte[1];

        int START = 2;
        int FRAME_LEN = 101;

        Log.i("TAG","runVDVR_WebSocket PB Start," + relayHost + ","+ relayPort );

        AudioTrack audio_track=null;
        nativefaadAudio aacd=null;
        G711UCodec g711u =null;
        long lastTime=0;
        long timeJump=0;
        int fristgmstime = 0;
        int audio_av =0;
        int spsFind = 0;
        int width = 0;
        int height = 0;
        boolean isFristDecode = true;
        int fps = 10;

        while( m_running && !isPause )
        {
            try
            {
                // Every reconnect starts size detection over and rebuilds the scaler from the
                // current context.
                if( clientSocket == null )
                {
                    spsFind = 0;
                    setupScaler();

                    state = START;
                    clientSocket = new Socket();
                    clientSocket.connect( new InetSocketAddress(relayHost,relayPort), 30000 );
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    String s_sqID = String.valueOf(System.currentTimeMillis()/(long)1000);
                    if(s_sqID.length() > 8 )
                        s_sqID = s_sqID.substring(s_sqID.length() - 8);
                    s_sqID = Account+"-"+s_sqID;

                    // UserID fills the strPW2 slot of the login, and PBCurrTime sets where
                    // playback starts.
                    byte [] byRequest = InitRequest_VDVR(mCH, Account, Password, m_vehicleId, s_sqID, PBCurrTime, UserID, false);
                    os.write( byRequest );
                }

                if(state == START)//Find Header
                {
                    int i = is.read(buffer1, 0, 1);

                    if(i==1)
                    {
                        for (int j = 0; j < 7; j++) {
                            header[j] = header[j + 1];
                        }
                        header[7] = buffer1[0];

                        // The same sliding-window search as in the relay lookup; bytes before the
                        // tag are skipped.
                        if (Arrays.equals(header, (TXSTREAM_TAG + TXSTREAM_VERSION).getBytes())) {
                            state = FRAME_LEN;
                        }
                    }
                    else if( i < 0 ){ // EOF
                        state = RECONNECT;
                    }
                }
                else if(state == FRAME_LEN)
                {
                    // Frame header after the tag: a 4-byte field that is read and not used, a
                    // 4-byte device timestamp, a 4-byte payload size and a 16-byte info block.
                    if( is.read(buffer, 0, 4)< 0) {
                        state = RECONNECT;
                        continue;
                    }
                    toInt2(buffer);

                    if( is.read(info, 0, 4)<0 ) { //timestamp
                        state = RECONNECT;
                        continue;
                    }
                    int gmstime = toInt2(info);
                    if(fristgmstime ==0  && gmstime>0) {
                        fristgmstime = gmstime;
                    }

                    if( is.read(buffer, 0, 4)<0 ) { //frame size
                        state = RECONNECT;
                        continue;
                    }
                    int frame_size = toInt2(buffer);

                    int count = is.read(info, 0, 16);
                    if (count < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    // info[4] is the media type ('V' or 'A') and, for video, info[6] is the frame
                    // rate as an unsigned byte.
                    type[0] = info[4];

                    byte[] info2 = new byte[4];
                    info2[0] = info[6];
                    info2[1] = 0;
                    info2[2] = 0;
                    info2[3] = 0;
                    if (type[0] == 'V') {
                        fps = toInt2(info2);
                    }

                    if (frame_size < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    // The buffer starts at up to 64 KiB and grows only as bytes arrive. Example:
                    // frame_size 200000 fills 65536, grows to 131072, then to min(200000, 262144)
                    // = 200000. A size of 0 reads nothing and the frame is skipped.
                    byte[] data = new byte[Math.min(frame_size, 65536)];
                    int dataLen = frame_size;
                    int offset = 0;
                    while (dataLen > 0 && count >= 0) {
                        data = growFrameBuffer(data, offset, frame_size);
                        count = is.read(data, offset, Math.min(dataLen, data.length - offset));
                        dataLen -= count;
                        offset += count;
                    }
                    if (count < 0) {
                        state = RECONNECT;
                        continue;
                    }

                    // Any type other than 'V' or 'A' is read and discarded.
                    if (type[0] != 'V') {
                        if (type[0] == 'A') {
                            byte[] audioFrame = new byte[frame_size];
                            System.arraycopy(data, 0, audioFrame, 0, frame_size);

                            // Once a frame is found to be AAC, audio_av stays 1 and later frames
                            // skip detection.
                            if (audio_av != 0) {
                                if (aacd == null) {
                                    aacd = new nativefaadAudio();
                                    if (aacd.nativeAACInit(audioFrame, frame_size) < 0) {
                                        aacd.nativeAACClose();
                                        aacd = null;
                                        audio_av = 0;
                                    }
                                }
                                if (aacd != null) {
                                    byte head0 = audioFrame[0];
                                    byte head1 = audioFrame[1];
                                    new Date();
                                    byte[] pcm = aacd.nativeAACDecode(audioFrame, frame_size);
                                    if (pcm != null && pcm.length > 0)
                                        audio_track.write(pcm, 0, pcm.length);
                                }
                            } else {
                                // ADTS sync word marks AAC, otherwise G711U
                                for (int a2 = 0; a2 < frame_size; a2++) {
                                    if (audioFrame[a2] == -1 && (audioFrame[a2 + 1] & 0xF0) == 240)
                                    {
                                        audio_av = 1;
                                        break;
                                    }
                                }

                                if (audio_av != 0) {
                                    // AAC output is 16 kHz stereo 16-bit with five times the
                                    // minimum buffer.
                                    if (audio_track == null) {
                                        int audio_track_size = AudioTrack.getMinBufferSize(16000,
                                                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                16000,
                                                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                audio_track_size * 5,
                                                AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(4.0f, 4.0f);
                                        audio_track.play();
                                        Log.i("TAG", "0040 AAC audio_track_size:" + audio_track_size);
                                    }

                                    if (aacd == null) {
                                        aacd = new nativefaadAudio();
                                        if (aacd.nativeAACInit(audioFrame, frame_size) < 0) {
                                            aacd.nativeAACClose();
                                            aacd = null;
                                            audio_av = 0;
                                        }
                                    }
                                    if (aacd != null) {
                                        byte[] pcm = aacd.nativeAACDecode(audioFrame, frame_size);
                                        if (pcm != null && pcm.length > 0)
                                            audio_track.write(pcm, 0, pcm.length);
                                    }
                                } else {
                                    if (g711u == null)
                                        g711u = new G711UCodec();

                                    // G711U output is 8 kHz mono 16-bit, one sample per input
                                    // byte.
                                    if (audio_track == null) {
                                        int audio_track_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                                audio_track_size * 2, AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(4.0f, 4.0f);
                                        audio_track.play();
                                        Log.i("TAG", "0041 G711 audio_track_size:" + audio_track_size);
                                    }

                                    if (g711u != null) {
                                        short[] bits = new short[frame_size];
                                        g711u.decode(bits, audioFrame, frame_size, 0);
                                        audio_track.write(bits, 0, frame_size);
                                    }
                                }
                            }
                        }
                    } else if (offset > 0 && offset == frame_size) {
                        // Progress is the frame's timestamp minus the first one of this
                        // connection, added to PBCurrTime and posted as message 2.
                        if (gmstime > 0 && fristgmstime > 0) {
                            int dj = gmstime - fristgmstime;
                            if (dj > 0) {
                                Date curDate = sdf.parse(PBCurrTime);
                                Date newDate = new Date(curDate.getTime() + dj * 1000);

                                String[] dt = {sdf.format(newDate).substring(0, 10) + " " + sdf.format(newDate).substring(11, 19),
                                        PBEndTime.substring(0, 10) + " " + PBEndTime.substring(11, 19),
                                        PBStartTime.substring(0, 10) + " " + PBStartTime.substring(11, 19)};
                                Message msg = new Message();
                                msg.what = 2;//REFRESH;
                                msg.obj = dt;
                                handler.sendMessage(msg);
                            }
                        }

                        // Size detection expects an SPS (NAL type 7) as the first unit of a frame;
                        // until one is found, video frames are not decoded.
                        if (spsFind == 0) {
                            ByteBuffer byteBuffer = H264Utils.nextNALUnit(ByteBuffer.wrap(data));
                            if (byteBuffer != null && NALUnit.read(byteBuffer).type.getValue() == 7) {
                                SeqParameterSet ps = SeqParameterSet.read(byteBuffer);
                                width = (ps.pic_width_in_mbs_minus1 + 1) << 4;
                                height = (ps.pic_height_in_map_units_minus1 + 1) << 4;
                            }

                            if (width > 0 || height > 0) {
                                Log.i("TAG", "width:" + width + ",Height:" + height);
                                HW_w =width;
                                HW_h =height;
                                if (HWDecoder) {
                                    // This path always creates an H.264 hardware decoder.
                                    mDecoder.createDecoder(width, height);
                                    Thread.sleep(HWDecoderInitDelayTime);
                                } else
                                    setAvCodecContextWH(width, height);
                                spsFind = 1;
                                isFristDecode =true;
                            }
                        }

                        if (spsFind != 0) {
                            if (HWDecoder) {
                                if (isFristDecode) {
                                    for (int i2 = 0; i2 < 10000; i2++) {
                                        if (mDecoder.doDecode(data, offset))
                                            break;
                                    }
                                    isFristDecode = false;
                                } else {
                                    mDecoder.doDecode(data, offset);
                                    // pace the output to the stream frame rate
                                    if (lastTime > 0 && fps > 0) {
                                        // The target interval is 1000 / fps in whole ms (fps 25
                                        // gives 40). If 15 ms passed since the last frame,
                                        // timeJump is 25 and the thread sleeps 25 ms; a slow frame
                                        // leaves a negative debt that shortens later sleeps, and a
                                        // debt beyond -1000 ms is dropped.
                                        timeJump = timeJump + Math.round(1000 / fps) - (new Date().getTime() - lastTime);
                                        if (timeJump > 0) {
                                            Thread.sleep(timeJump);
                                            timeJump = 0;
                                        } else if (timeJump < -1000) {
                                            timeJump = 0;
                                        }
                                    }
                                    lastTime = new Date().getTime();
                                }
                            } else
                                UpdateFrame(data, offset);
                        }
                    }

                    // Back to tag search for the next frame, whatever was done with this one.
                    state = START;
                }
                else
                {
                    // RECONNECT state: closing the socket makes the next pass reconnect and resend
                    // the login.
                    CloseConnection();
                }
            }
            catch(SocketTimeoutException ste){
                // Socket errors only close the connection; the loop reconnects at once with no
                // delay.
                CloseConnection();
            }catch(ConnectException ce){
                CloseConnection();
            }catch(UnknownHostException uhe){
                uhe.printStackTrace();
                CloseConnection();
            }catch(SocketException se){
                CloseConnection();
            }
            catch(Exception ex){
                ex.printStackTrace();
                CloseConnection();
            }
        }
        // Reached when stopped or paused; FreeAV sets c to null, so the FFmpeg decoder must be
        // rebuilt with initAV before software decoding can resume.
        CloseConnection();
        FreeAV();

        if(audio_track!=null)
        {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
    }

    /**
     * Reads the same TCP frame stream with the same steps as runVDVR_WebSocket; only the start log
     * text differs, so a change to one must be made in both.
     */
    private void runVDVR(String UserID) {
        byte[] header = new byte[8];
        byte [] buffer1 = new byte[1];
        byte [] buffer = new byte[4];
        byte [] info = new byte[50];
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        byte [] type = new byte[1];

        int START = 2;
        int FRAME_LEN = 101;

        Log.i("TAG","GK PB Start," + relayHost + ","+ relayPort );

        AudioTrack audio_track=null;
        nativefaadAudio aacd=null;
        G711UCodec g711u =null;
        long lastTime=0;
        long timeJump=0;
        int fristgmstime = 0;
        int audio_av =0;
        int spsFind = 0;
        int width = 0;
        int height = 0;
        boolean isFristDecode = true;
        int fps = 10;

        while( m_running && !isPause )
        {
            try
            {
                if( clientSocket == null )
                {
                    spsFind = 0;
                    // setupScaler reads c.width() and c.height(), so a software context must exist
                    // when this runs.
                    setupScaler();

                    state = START;
                    clientSocket = new Socket();
                    clientSocket.connect( new InetSocketAddress(relayHost,relayPort), 30000 );
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    String s_sqID = String.valueOf(System.currentTimeMillis()/(long)1000);
                    if(s_sqID.length() > 8 )
                        s_sqID = s_sqID.substring(s_sqID.length() - 8);
                    s_sqID = Account+"-"+s_sqID;

                    // The login carries PBCurrTime, so after setReplay a reconnect resumes from
                    // the new time.
                    byte [] byRequest = InitRequest_VDVR(mCH, Account, Password, m_vehicleId, s_sqID, PBCurrTime, UserID, false);
                    os.write( byRequest );
                }

                if(state == START)//Find Header
                {
                    int i = is.read(buffer1, 0, 1);

                    if(i==1)
                    {
                        for (int j = 0; j < 7; j++) {
                            header[j] = header[j + 1];
                        }
                        header[7] = buffer1[0];

                        // Frames are found only by this 8-byte tag; a payload byte sequence equal
                        // to it would not be mistaken for a header because the tag search is idle
                        // while a payload is being read.
                        if (Arrays.equals(header, (TXSTREAM_TAG + TXSTREAM_VERSION).getBytes())) {
                            state = FRAME_LEN;
                        }
                    }
                    else if( i < 0 ){ // EOF
                        state = RECONNECT;
                    }
                }
                else if(state == FRAME_LEN)
                {
                    if( is.read(buffer, 0, 4)< 0) {
                        state = RECONNECT;
                        continue;
                    }
                    toInt2(buffer);

                    if( is.read(info, 0, 4)<0 ) { //timestamp
                        state = RECONNECT;
                        continue;
                    }
                    int gmstime = toInt2(info);
                    if(fristgmstime ==0  && gmstime>0) {
                        fristgmstime = gmstime;
                    }

                    if( is.read(buffer, 0, 4)<0 ) { //frame size
                        state = RECONNECT;
                        continue;
                    }
                    int frame_size = toInt2(buffer);

                    // The 16-byte info block must arrive in one read; a short read is not
                    // detected, only EOF.
                    int count = is.read(info, 0, 16);
                    if (count < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    type[0] = info[4];

                    byte[] info2 = new byte[4];
                    info2[0] = info[6];
                    info2[1] = 0;
                    info2[2] = 0;
                    info2[3] = 0;
                    if (type[0] == 'V') {
                        fps = toInt2(info2);
                    }

                    if (frame_size < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    // See runVDVR_WebSocket: the buffer grows by doubling up to frame_size as
                    // bytes arrive.
                    byte[] data = new byte[Math.min(frame_size, 65536)];
                    int dataLen = frame_size;
                    int offset = 0;
                    while (dataLen > 0 && count >= 0) {
                        data = growFrameBuffer(data, offset, frame_size);
                        count = is.read(data, offset, Math.min(dataLen, data.length - offset));
                        dataLen -= count;
                        offset += count;
                    }
                    if (count < 0) {
                        state = RECONNECT;
                        continue;
                    }

                    if (type[0] != 'V') {
                        if (type[0] == 'A') {
                            byte[] audioFrame = new byte[frame_size];
                            System.arraycopy(data, 0, audioFrame, 0, frame_size);

                            if (audio_av != 0) {
                                if (aacd == null) {
                                    aacd = new nativefaadAudio();
                                    if (aacd.nativeAACInit(audioFrame, frame_size) < 0) {
                                        aacd.nativeAACClose();
                                        aacd = null;
                                        audio_av = 0;
                                    }
                                }
                                if (aacd != null) {
                                    byte head0 = audioFrame[0];
                                    byte head1 = audioFrame[1];
                                    new Date();
                                    byte[] pcm = aacd.nativeAACDecode(audioFrame, frame_size);
                                    if (pcm != null && pcm.length > 0)
                                        audio_track.write(pcm, 0, pcm.length);
                                }
                            } else {
                                // ADTS sync word marks AAC, otherwise G711U
                                for (int a2 = 0; a2 < frame_size; a2++) {
                                    // ADTS sync test: 0xFF (-1 as a byte) followed by a byte whose
                                    // top nibble is 0xF.
                                    if (audioFrame[a2] == -1 && (audioFrame[a2 + 1] & 0xF0) == 240)
                                    {
                                        audio_av = 1;
                                        break;
                                    }
                                }

                                if (audio_av != 0) {
                                    if (audio_track == null) {
                                        int audio_track_size = AudioTrack.getMinBufferSize(16000,
                                                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                                16000,
                                                AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                audio_track_size * 5,
                                                AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(4.0f, 4.0f);
                                        audio_track.play();
                                        Log.i("TAG", "0040 AAC audio_track_size:" + audio_track_size);
                                    }

                                    if (aacd == null) {
                                        aacd = new nativefaadAudio();
                                        if (aacd.nativeAACInit(audioFrame, frame_size) < 0) {
                                            aacd.nativeAACClose();
                                            aacd = null;
                                            audio_av = 0;
                                        }
                                    }
                                    if (aacd != null) {
                                        byte[] pcm = aacd.nativeAACDecode(audioFrame, frame_size);
                                        if (pcm != null && pcm.length > 0)
                                            audio_track.write(pcm, 0, pcm.length);
                                    }
                                } else {
                                    if (g711u == null)
                                        g711u = new G711UCodec();

                                    if (audio_track == null) {
                                        int audio_track_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                                audio_track_size * 2, AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(4.0f, 4.0f);
                                        audio_track.play();
                                        Log.i("TAG", "0041 G711 audio_track_size:" + audio_track_size);
                                    }

                                    if (g711u != null) {
                                        short[] bits = new short[frame_size];
                                        g711u.decode(bits, audioFrame, frame_size, 0);
                                        audio_track.write(bits, 0, frame_size);
                                    }
                                }
                            }
                        }
                    } else if (offset > 0 && offset == frame_size) {
                        if (gmstime > 0 && fristgmstime > 0) {
                            int dj = gmstime - fristgmstime;
                            if (dj > 0) {
                                // The current playback time is PBCurrTime plus the seconds since
                                // the first timestamp of this connection.
                                Date curDate = sdf.parse(PBCurrTime);
                                Date newDate = new Date(curDate.getTime() + dj * 1000);

                                String[] dt = {sdf.format(newDate).substring(0, 10) + " " + sdf.format(newDate).substring(11, 19),
                                        PBEndTime.substring(0, 10) + " " + PBEndTime.substring(11, 19),
                                        PBStartTime.substring(0, 10) + " " + PBStartTime.substring(11, 19)};
                                Message msg = new Message();
                                msg.what = 2;//REFRESH;
                                msg.obj = dt;
                                handler.sendMessage(msg);
                            }
                        }

                        if (spsFind == 0) {
                            ByteBuffer byteBuffer = H264Utils.nextNALUnit(ByteBuffer.wrap(data));
                            if (byteBuffer != null && NALUnit.read(byteBuffer).type.getValue() == 7) {
                                SeqParameterSet ps = SeqParameterSet.read(byteBuffer);
                                width = (ps.pic_width_in_mbs_minus1 + 1) << 4;
                                height = (ps.pic_height_in_map_units_minus1 + 1) << 4;
                            }

                            if (width > 0 || height > 0) {
                                Log.i("TAG", "width:" + width + ",Height:" + height);
                                HW_w =width;
                                HW_h =height;
                                if (HWDecoder) {
                                    // Blocks the reader for HWDecoderInitDelayTime; incoming data
                                    // waits in the socket buffer meanwhile.
                                    mDecoder.createDecoder(width, height);
                                    Thread.sleep(HWDecoderInitDelayTime);
                                } else
                                    setAvCodecContextWH(width, height);
                                spsFind = 1;
                                isFristDecode =true;
                            }
                        }

                        if (spsFind != 0) {
                            if (HWDecoder) {
                                if (isFristDecode) {
                                    for (int i2 = 0; i2 < 10000; i2++) {
                                        if (mDecoder.doDecode(data, offset))
                                            break;
                                    }
                                    isFristDecode = false;
                                } else {
                                    mDecoder.doDecode(data, offset);
                                    // pace the output to the stream frame rate
                                    if (lastTime > 0 && fps > 0) {
                                        // Same pacing as runVDVR_WebSocket: at fps 10 each frame
                                        // is held to about 100 ms.
                                        timeJump = timeJump + Math.round(1000 / fps) - (new Date().getTime() - lastTime);
                                        if (timeJump > 0) {
                                            Thread.sleep(timeJump);
                                            timeJump = 0;
                                        } else if (timeJump < -1000) {
                                            timeJump = 0;
                                        }
                                    }
                                    lastTime = new Date().getTime();
                                }
                            } else
                                UpdateFrame(data, offset);
                        }
                    }

                    state = START;
                }
                else
                {
                    CloseConnection();
                }
            }
            catch(SocketTimeoutException ste){
                CloseConnection();
            }catch(ConnectException ce){
                CloseConnection();
            }catch(UnknownHostException uhe){
                uhe.printStackTrace();
                CloseConnection();
            }catch(SocketException se){
                CloseConnection();
            }
            catch(Exception ex){
                ex.printStackTrace();
                CloseConnection();
            }
        }
        // Releases the decoder and the audio output created during this run.
        CloseConnection();
        FreeAV();

        if(audio_track!=null)
        {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
    }

    /**
     * Closes the socket unless its output is shut down or it is already closed, and clears
     * clientSocket so every loop reconnects on its next pass. os keeps its old stream until the
     * next connect replaces it. If closing throws, CloseConnection2 tries again.
     */
    private void CloseConnection() {
        try {
            if( clientSocket != null) {
                if( !clientSocket.isOutputShutdown() && !clientSocket.isClosed() ) {
                    clientSocket.close();
                }
                is = null;
                clientSocket = null;
            }
        }
        catch(Exception e) {
            CloseConnection2();
            e.printStackTrace();
        }
    }
    /**
     * Closes whenever the socket is still open, regardless of its output state, and clears
     * clientSocket.
     */
    void CloseConnection2() {
        try {
            if( clientSocket != null) {
                if( !clientSocket.isClosed() ) {
                    clientSocket.close();
                }
                is = null;
                clientSocket = null;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the decoder context, decoded frame and picture buffer and drops the pointer wrappers;
     * each step is guarded by a null test, so calling it twice is harmless.
     */
    private void FreeAV()
    {
        if (c != null)
        {
            avcodec.avcodec_close(c);
            avutil.av_free(c);
            c = null;
        }

        if (picture != null)
        {
            avutil.av_free(picture);
            picture = null;
        }

        if (avPicture != null)
        {
            avcodec.avpicture_free(avPicture);
            avPicture = null;
        }

        if( pic != null )
            pic = null;
        if( apic != null )
            apic = null;

    }

    /**
     * Replaces the picture buffer and scaler for the current size: the old ones are freed first,
     * then a buffer of outputWidth x outputHeight is allocated and a scaler is set up from the
     * context's size and format 0 to that size. The output is later read as three bytes per pixel
     * by MyBitmap.
     */
    private void setupScaler(){
        if(avPicture != null)
            avcodec.avpicture_free(avPicture);
        if(img_convert_ctx != null)
            swscale.sws_freeContext(img_convert_ctx);
        avcodec.avpicture_alloc(avPicture, 2, outputWidth, outputHeight); // allocate the output picture
        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), 0, outputWidth, outputHeight, 2, 1, null, null, (double[])null);
    }

    /**
     * Removes H.264 emulation-prevention bytes: each 00 00 03 becomes 00 00. Example: {00, 00, 03,
     * 01, 7F} gives {00, 00, 01}; the result stream covers only the c bytes written.
     */
    private ByteArrayInputStream cleanBuffer(byte[] buffer){
        int i=0;
        byte b[] = new byte[buffer.length];
        int c=0;

        // drop emulation prevention bytes (00 00 03 -> 00 00)
        while (i<buffer.length-2) {
            if (buffer[i]== (byte)0x00 && buffer[i+1]== (byte)0x00 && buffer[i+2]== (byte)0x03)
            {
                b[c] = (byte)0x00;
                b[c+1] = (byte)0x00;
                c = c + 2;
                i = i + 3;
            }
            else
            {
                b[c] = buffer[i];
                c = c + 1;
                i++;
            }
        }
        return new ByteArrayInputStream(b, 0, c);
    }

    /**
     * Decodes one compressed frame with FFmpeg: the packet is advanced by the bytes each call
     * consumes until it is empty, decoding fails or the thread stops. The bitmap is then built
     * from picture and handed to the activity.
     */
    private void UpdateFrame(byte[] b, int avPktSize) {
        int gotPicture[] = {0};
        BytePointer bp = new BytePointer(b);
        avcodec.AVPacket pkt = new avcodec.AVPacket();
        avcodec.av_init_packet(pkt);
        pkt.data(bp);
        pkt.size(avPktSize);

        int offset=0;
        while(pkt.size() > 0 && m_running )
        {
            int ret = avcodec.avcodec_decode_video2(c, picture, gotPicture, pkt);
            if(ret <= 0)
            {
                break;
            }
            // If the decoder reports a size that differs from the scaler's, the output size and
            // scaler are rebuilt before the next conversion.
            if(c.width()!=outputWidth || c.height()!=outputHeight)
                setAvCodecContextWH(c.width(), c.height());
            offset = offset + ret;
            pkt.size(pkt.size() - ret);
            // Moves the packet's data pointer past the consumed bytes; offset is cumulative from
            // the start of b.
            bp = bp.position(offset);
            pkt.data(bp);
        }

        Bitmap bitmap = convertFrameToRGBBitmap();
        if( m_running )
            m_MainActivity.refreshImage(0,bitmap);
    }

    /**
     * Converts the decoded frame through sws_scale into avPicture, copies plane 0 (linesize(0) x
     * height bytes) and turns it into an ARGB Bitmap. Any exception yields null after a
     * garbage-collection request.
     */
    Bitmap convertFrameToRGBBitmap() {
        Bitmap b = null;
        try {
            int width = c.width();
            int height = c.height();

            swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, height, apic, avPicture.linesize());
            // linesize(0) may exceed width x 3 by padding; the copy takes every row with its
            // padding.
            int size = avPicture.linesize(0) * height;
            byte[] yuv = new byte[size];
            avPicture.data(0).get(yuv, 0, size);

            b = (new MyBitmap()).createMyBitmap(yuv, width, height);
        } catch (Exception ex) {
            System.gc();
            ex.getStackTrace();
        }
        return b;
    }

    /**
     * Returns 0 when no software context exists (hardware path or after FreeAV).
     */
    public int getRecorderFrameWidth()
    {
        if(c!=null)
            return c.width();
        return 0;
    }

    public int getRecorderFrameHeight()
    {
        if(c!=null)
            return c.height();
        return 0;
    }

    /**
     * Maps a resolution code to a fixed frame size and applies it; unknown codes get 352x288, the
     * same as code 0. Exceptions (such as a null context) are logged and ignored.
     */
    void setAvCodecContextWHForVDVR(int resolutionMode)
    {
        try {
            switch (resolutionMode)
            {
                case 1:
                    setAvCodecContextWH(176,144);
                    break;
                case 0:
                    setAvCodecContextWH(352,288);
                    break;
                case 3:
                    setAvCodecContextWH(720,288);
                    break;
                case 4:
                    setAvCodecContextWH(720,576);
                    break;
                case 5:
                    setAvCodecContextWH(1280,720);
                    break;
                case 6:
                    setAvCodecContextWH(1920,1072);
                    break;
                case 7:
                    setAvCodecContextWH(704,480);
                    break;
                case 8:
                    setAvCodecContextWH(176,120);
                    break;
                case 32:
                    setAvCodecContextWH(320,240);
                    break;
                case 33:
                    setAvCodecContextWH(640,480);
                    break;
                case 34:
                    setAvCodecContextWH(1024,768);
                    break;
                case 35:
                    setAvCodecContextWH(1280,1024);
                    break;
                case 36:
                    setAvCodecContextWH(1600,1200);
                    break;
                default:
                    setAvCodecContextWH(352,288);
                    break;
            }
        }catch (Exception ex)
        {
            ex.getStackTrace();
            Log.i("Err","SetAvCodecContextWHForVDVR err");
        }
    }

    /**
     * Sets the decoder context, the output size and the reported size together, then rebuilds the
     * scaler; c must be non-null or a NullPointerException is thrown.
     */
    void setAvCodecContextWH(int width, int height)
    {
        HW_w =width;
        HW_h =height;
        c.width(width);
        c.height(height);

        outputWidth = c.width();
        outputHeight = c.height();

        setupScaler();
    }

    /**
     * Returns the byte as 0..255. Example: (byte)0xC0 gives 192, so IP octets above 127 print
     * correctly.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the same array while there is room at offset; when full, it copies into one twice as
     * large, capped at frameSize. The long math keeps the doubling from overflowing an int for
     * very large buffers.
     */
    private byte[] growFrameBuffer(byte[] data, int offset, int frameSize) {
        if (offset < data.length) {
            return data;
        }
        // Example: data.length 65536 with frameSize 100000 grows to 100000, not 131072.
        return Arrays.copyOf(data, (int) Math.min((long) frameSize, data.length * 2L));
    }

    public void SetParams(Activity mainActivity) {

    }

    /**
     * Turns the packed three-bytes-per-pixel plane from convertFrameToRGBBitmap into an ARGB_8888
     * Bitmap.
     */
    private class MyBitmap {
        public MyBitmap() {
        }

        /**
         * Bitmap.createBitmap needs at least w x h colors; if there are fewer, or any other error
         * occurs, the exception is caught and null is returned.
         */
        public Bitmap createMyBitmap(byte[] yuv, int w,int h) {
            int[] colors = convertByteToColor(yuv);
            if (colors == null) {
                return null;
            }
            Bitmap bmp = null;
            try {
                bmp = Bitmap.createBitmap(colors,0, w, w,
                        h, Bitmap.Config.ARGB_8888);
            }catch(Exception ex){}
            return bmp;
        }

        /**
         * Packs each group of 3 bytes as red, green, blue into an opaque int. Example: {0x10,
         * 0x20, 0x30} gives 0xFF102030. An empty buffer returns null.
         */
        public int[] convertByteToColor(byte[] buffer) {
            int size = buffer.length;
            if (size == 0) {
                return null;
            }

            boolean arg = false;
            // A length that is not a multiple of 3 gets one extra opaque black pixel for the
            // leftover 1 or 2 bytes. Example: 7 bytes give 3 colors, the last 0xFF000000.
            if (size % 3 != 0) {
                arg = true;
            }
            int red,green,blue;
            if (arg) {
                int[] color = new int[(size / 3) + 1];
                for (int i = 0; i < color.length - 1; i++) {
                    red = convertByteToInt(buffer[i*3]);
                    green = convertByteToInt(buffer[i*3 + 1]);
                    blue = convertByteToInt(buffer[i*3 + 2]);
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                color[color.length - 1] = 0xFF000000;

                return color;
            } else {
                int[] color = new int[size / 3];
                for (int i = 0; i < color.length; i++) {
                    red = convertByteToInt(buffer[i*3]);
                    green = convertByteToInt(buffer[i*3 + 1]);
                    blue = convertByteToInt(buffer[i*3 + 2]);
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }

                return color;
            }

        }

        /**
         * Rebuilds the unsigned value from its two nibbles. Example: (byte)0xF3 gives 15 x 16 + 3
         * = 243.
         */
        public int convertByteToInt(byte data) {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);

            return heightBit * 16 + lowBit;
        }
    }
}
