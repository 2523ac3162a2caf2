/*
 * Plays back recorded video and audio for one channel of a remote device on a worker thread,
 * drawing decoded frames through EventListView and posting progress to a Handler. run first asks
 * the configured server for a relay address with a 500-byte 3GAP request. It then opens the relay,
 * sends a 180-byte 3GTX login that carries the playback start time, and parses the 3GTS frame
 * stream. Video payloads are decoded with FFmpeg through JavaCPP, scaled to RGB24 and turned into
 * a Bitmap, while audio payloads go to AudioTrack after AAC or G.711 decoding. Both connection
 * loops share the socket, stream and parser state fields, and setPause, setReplay and Stop steer
 * those loops from another thread.
 */
package com.jalviria.vacroncam3.ui.event;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.json.JSONObject;

/**
 * Runs one playback session; the constructor stores all settings and marks the thread running, so
 * start() begins the relay lookup at once.
 */
public class GetGKPlayBackThread extends Thread {
    public static boolean settingNVRTI;

    /**
     * State in which runVDVR scans the stream one byte at a time for the 8-byte 3GTS tag plus
     * version.
     */
    final int FIND_00dcH264_01dcH264 = 2;
    final int FIND_I_FRAME_LEN = 3;
    final int FIND_P_FRAME_LEN = 4;

    /**
     * RECONNECT makes either loop close the socket so the next pass opens a new one;
     * FIND_FRAME_LEN reads one frame; FIND_HEADER and FIND_DATA are the two reply stages of
     * runVDVR_GetRelaySrvAddr.
     */
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;
    final int FIND_HEADER = 201;
    final int FIND_DATA = 202;

    /**
     * Wire tags and versions: 3GTX/V100 opens the relay login, 3GTS/V100 precedes each stream
     * frame, and 3GAP/V104 opens the relay address query. APP_SMALL_TXTSIZ (32) is the width of
     * each text field, which is cut to fit and zero padded.
     */
    final int TXSERVICE_DOUBLELARGE_TXTSIZ = (128);
    final int TXSERVICE_SMALL_TXTSIZ = (32);
    final int TXSERVICE_LARGE_TXTSIZ = (64);
    final String TXSERVICE_TAG = "3GTX";
    final String TXSERVICE_VERSION = "V100";
    final String TXSTREAM_TAG = "3GTS";
    final String TXSTREAM_VERSION = "V100";
    final String APP_PACKET_TAG = "3GAP";
    final String APP_PACKET_VERSION = "V104";
    final int APP_SMALL_TXTSIZ = (32);
    final int APP_LARGE_TXTSIZ = (64);
    final int TXService_Type_Unknown = 0;
    final int TXService_Type_DevLogin = 1;
    final int TXService_Type_AppLogin = 2;
    final int TXVideo_H264_PVOP = 3;

    /**
     * Packet type codes, written as 4-byte little-endian ints: 134 asks for the relay address, 130
     * is used by the device list query, and 32769 is the only reply type the relay lookup accepts.
     */
    final int APP_Client_QueryServerMainInfo = 112; // 查询服务器信息
    final int APP_Client_QueryOnlineDeviceInfo = 130; // 查询在线设备信息
    final int APP_Client_ControlDevice = 134;
    final int APP_Server_ReplyResult = 32769;
    final int APP_Start_VideoStream = 1;

    final int APP_Set_P_Action = 22;
    /**
     * Written as the body length of the device list query.
     */
    final int APP_DevInfoInte = 284;
    final int APP_Client_QueryAllRecInfoEx = 83;

    /**
     * Video size taken from the stream's SPS and reported by getSingleHighResolution; zero until
     * the first SPS is parsed.
     */
    int HW_w;
    int HW_h;
    /**
     * Checked by the loops in run, runVDVR_GetRelaySrvAddr and runVDVR; cleared by Stop,
     * setRunning(false), or runVDVR once playback passes PBEndTime. Being volatile, a change made
     * on another thread is seen by the worker.
     */
    private volatile boolean m_running = false;
    Bitmap m_Bitmap = null;
    private String m_vehicleId = "";

    /**
     * Receives each decoded Bitmap through refreshImage, called on this worker thread.
     */
    EventListView m_MainActivity = null;

    /**
     * Current parser state, shared by both connection loops; each loop sets it again whenever it
     * opens a socket.
     */
    int state = FIND_00dcH264_01dcH264;
    /**
     * Shared by both loops; CloseConnection sets clientSocket to null, and a null socket is what
     * tells a loop to connect again on its next pass.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    boolean initAV = false;
    /**
     * Relay address; empty means not resolved yet, so run calls runVDVR_GetRelaySrvAddr only then,
     * and a resume after a pause reuses the address found earlier.
     */
    String relayHost = "";
    int relayPort = 8900;
    /**
     * Gets message 201 with the current, end and start times as a String[3], and 202 when playback
     * passes the end time.
     */
    Handler handler = null;

    /**
     * Each time string needs at least 19 characters in the form yyyy-MM-dd HH:mm:ss; keeping
     * characters 0 to 9 and 11 to 18 stores it as yyyy-MM-dd+HH:mm:ss, and a shorter string makes
     * substring throw. ClientId must parse as an int, which becomes the channel mCH. m_running is
     * set true here, so run starts working as soon as the thread starts.
     */
    public GetGKPlayBackThread(EventListView Main, String ip, String port,
                               String account, String password, String ClientId, String PBCurrTime, String PBEndTime, Handler hand,
                               String PBStartTime, String vehicleId, boolean bAudio, int videoSecond) {
        m_MainActivity = Main;
        m_running = true;
        this.IP_Address = ip;
        this.port = port;
        this.Account = account;
        this.Password = password;
        this.PBStartTime = PBStartTime.substring(0, 10) + "+" + PBStartTime.substring(11, 19);
        this.PBCurrTime = PBCurrTime.substring(0, 10) + "+" + PBCurrTime.substring(11, 19);
        this.PBEndTime = PBEndTime.substring(0, 10) + "+" + PBEndTime.substring(11, 19);
        mCH = Integer.valueOf(ClientId);
        this.m_vehicleId = vehicleId;
        play_second = videoSecond;
        handler = hand;
        isAudio = bAudio;
    }

    /**
     * Only sets the flag; the runVDVR loop sees it on its next pass, after the read in progress
     * returns, and then closes the connection.
     */
    public void setPause() {
        isPause = true;
    }

    /**
     * Stores a new start time in the same + form as the constructor and clears the pause, so the
     * next runVDVR login asks the relay for playback from that time.
     */
    public void setReplay(String PBCurrTime) {
        this.PBCurrTime = PBCurrTime.substring(0, 10) + "+" + PBCurrTime.substring(11, 19);
        isPause = false;
    }

    /**
     * Loops until m_running is false. Each pass that is not paused makes a new random client id,
     * resolves the relay address when none is known, then blocks in runVDVR until playback stops
     * or pauses. Any exception, including an interrupt during sleep, ends the thread with only a
     * log line.
     */
    @Override
    public void run() {
        try {
            Log.i("TAG", "PBCurrTime:" + PBCurrTime);
            Log.i("TAG", "PBStartTime:" + PBStartTime);
            Log.i("TAG", "PBEndTime:" + PBEndTime);
            Log.i("TAG", "GK clientid:" + "");
            Log.i("TAG", "Stream Port:" + port);

            while (m_running) {
                if (isPause) {
                    Thread.sleep(500);
                } else {
                    String GK_clientid = "";
                    // i runs from 0 to 5, giving six random decimal digits such as 042917; the id
                    // fills the 12-byte UserId field of the login packet.
                    for (int i = 0; i <= 5; i++) {
                        GK_clientid = GK_clientid + (String.valueOf((int) (Math.random() * 10)));
                    }
                    // runVDVR_GetRelaySrvAddr sets relayHost to IP_Address before anything else,
                    // so after it returns relayHost holds at least IP_Address and runVDVR runs
                    // even when no relay reply arrived.
                    if (relayHost.equals("")) {
                        runVDVR_GetRelaySrvAddr();
                    }
                    if (!relayHost.equals("")) {
                        runVDVR(GK_clientid);
                    }
                }
                // Waits after every pass so that a paused, stopped or refused session does not
                // spin.
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            Log.i("Tag", "run error");
        }
    }

    boolean bSetWH = false;

    public boolean isSingleHighResolution() {
        return HWDecoder;
    }

    /**
     * The 64 start values are always overwritten, so the result is {0, 0} until an SPS has been
     * parsed.
     */
    public int[] getSingleHighResolution() {
        int[] iRetHW = {64, 64};
        iRetHW[0] = HW_w;
        iRetHW[1] = HW_h;

        return iRetHW;
    }

    /**
     * FFmpeg state created by initAV and released by FreeAV: c is the decoder context, picture
     * receives decoded YUV420P frames, avPicture holds the RGB24 result, and pic and apic are the
     * pointer arrays passed to sws_scale as source and destination. point2 stays null and is
     * passed as the options argument of avcodec_open2.
     */
    avcodec.AVCodecContext c = null;
    avutil.AVFrame picture = null;
    PointerPointer pic = null;
    PointerPointer apic = null;
    PointerPointer point2 = null;
    avcodec.AVCodec codec = null;


    avcodec.AVPicture avPicture = null;


    /**
     * Returns false at the first step that fails, leaving anything already allocated for FreeAV.
     * The 352x288 size is only a start value set after the codec is opened; setAvCodecContextWH
     * replaces it once an SPS gives the real size. It must run before setupScaler, which uses c
     * and avPicture.
     */
    private boolean initAV() {
        avcodec.avcodec_register_all();
        codec = avcodec.avcodec_find_decoder(28); // H.264
        if (codec == null) {
            return false;
        }
        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null) {
            return false;
        }
        // decoder accepts truncated bitstreams
        if ((codec.capabilities() & 0x0008) != 0) {
            c.flags(c.flags() | 0x00010000);
        }
        if (avcodec.avcodec_open2(c, codec, point2) < 0) {
            return false;
        }

        c.pix_fmt(0); // YUV420P
        c.width(352);
        c.height(288);

        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();

        if (picture == null) {
            return false;
        }
        pic = new PointerPointer(picture);
        apic = new PointerPointer(avPicture);
        return true;
    }

    /**
     * Setting false ends the loops at their next check but, unlike Stop, leaves a blocked read
     * waiting for data.
     */
    public void setRunning(boolean running) {
        this.m_running = running;
    }

    public boolean getRunning() {
        return m_running;
    }

    /**
     * Writes value as 4 little-endian bytes by taking the top byte on each pass and filling the
     * array from the end: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}. Every int field of the
     * outgoing packets goes through it.
     */
    private byte[] toByteArray2(int value) {
        byte[] b = new byte[4];
        for (int i = b.length - 1; i >= 0; --i) {
            b[i] = ((Integer) (value >>> 24)).byteValue();
            value <<= 8;
        }
        return b;
    }

    // reads the first four bytes as a little-endian int
    public int toInt2(byte[] b) {
        // Worked case: {0x01, 0x80, 0x00, 0x00} gives 0x8001, which is 32769, the accepted reply
        // type. Only the first four bytes are read, so a longer buffer is fine and a shorter one
        // throws.
        int value = 0;
        for (int i = 3; i >= 0; --i) {
            value <<= 8;
            int b1 = b[i] & 0xFF;
            value |= b1;
        }
        return value;
    }

    /**
     * Turns each pair of hex characters into one byte, in order; an odd last character is dropped.
     * The > 0x7F step maps into the signed byte range, so "ff" becomes 255 and then -1.
     */
    public byte[] hexToBytes(String hex) {
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0, j = 0; i < bytes.length; i++, j += 2) {
            int tmpInt = (Character.digit(chars[j], 16) << 4) | Character.digit(chars[j + 1], 16);
            if (tmpInt > 0x7F)
                tmpInt -= 0x100;
            bytes[i] = (byte) tmpInt;
        }
        return bytes;
    }

    /**
     * Same parsing as hexToBytes but fills the array from the end, so byte order is reversed:
     * "0102" gives {0x02, 0x01}, the little-endian layout that toInt2 reads.
     */
    public byte[] hexToBytes2(String hex) {
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[chars.length / 2];

        for (int i = 0, j = 0; i < bytes.length; i++, j += 2) {
            int tmpInt = (Character.digit(chars[j], 16) << 4) | Character.digit(chars[j + 1], 16);
            if (tmpInt > 0x7F)
                tmpInt -= 0x100;
            bytes[bytes.length - 1 - i] = (byte) tmpInt;
        }
        return bytes;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, so {0x0A, (byte) 0xFF} gives
     * "0aff"; any exception, such as a null array, yields an empty string.
     */
    public String getHexString(byte[] b) {
        try {
            char[] aa = new char[b.length * 2];
            int i = 0;
            for (byte bTmp : b) {
                int v = bTmp & 0xFF;
                aa[i++] = Character.forDigit(v >>> 4, 16);
                aa[i++] = Character.forDigit(v & 0xF, 16);

            }
            return new String(aa);
        } catch (Exception ex) {
            ex.getMessage();
        }
        return "";
    }

    /**
     * Needs an even length: with an odd one, charAt(i + 1) throws on the last pair. The sum wraps
     * through the byte cast, so "ff" gives -1.
     */
    public byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null instead of throwing when jsonStr is not a valid JSON object.
     */
    JSONObject getJosnFormat(String jsonStr) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonStr);
            return jsonObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the 180-byte relay login. Offsets: 0 tag, 4 version, 8 type 2, 12 length 164 (4 + 64
     * + 3 * 32), 16 Account, 48 Password, 80 SessionId and 112 ClientId (each cut to 32 bytes),
     * 144 the 19-character PBCurrTime, 163 an underscore, 164 UserId padded to 12 bytes, 176 the
     * value 2, 177 the stream flag, 178 the channel and 179 a zero. runVDVR passes the vehicle id
     * as ClientId and the random client id as UserId.
     */
    public byte[] InitRequest_VDVR(
            int iCH, String Account, String Password, String ClientId, String SessionId, String PBCurrTime, String UserId, boolean bAudio) {
        byte[] bAppPack = new byte[180];
        for (int i = 0; i < bAppPack.length; i++) {
            bAppPack[i] = 0;
        }

        int curr = 0;
        System.arraycopy(this.TXSERVICE_TAG.getBytes(), 0, bAppPack, curr,
                this.TXSERVICE_TAG.getBytes().length);
        curr += this.TXSERVICE_TAG.getBytes().length;

        System.arraycopy(this.TXSERVICE_VERSION.getBytes(), 0, bAppPack,
                curr, this.TXSERVICE_VERSION.getBytes().length);
        curr += this.TXSERVICE_VERSION.getBytes().length;

        int APP_Type = TXService_Type_AppLogin;
        byte[] appbyte = toByteArray2(APP_Type);
        System.arraycopy(appbyte, 0, bAppPack, curr, 4);
        curr += 4;

        int Session_Len = 4 + APP_LARGE_TXTSIZ + (APP_SMALL_TXTSIZ * 3);
        byte[] sessionbyte = toByteArray2(Session_Len);
        System.arraycopy(sessionbyte, 0, bAppPack, curr, 4);
        curr += 4;

        System.arraycopy(Account.getBytes(), 0, bAppPack, curr, Math.min(Account.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(Password.getBytes(), 0, bAppPack, curr, Math.min(Password.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(SessionId.getBytes(), 0, bAppPack, curr, Math.min(SessionId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(ClientId.getBytes(), 0, bAppPack, curr, Math.min(ClientId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        // Copied at full length into a 19-byte slot, so PBCurrTime must be exactly
        // yyyy-MM-dd+HH:mm:ss for the following fields to keep their offsets.
        System.arraycopy(PBCurrTime.getBytes(), 0, bAppPack, curr, PBCurrTime.getBytes().length);
        curr += 19;

        System.arraycopy("_".getBytes(), 0, bAppPack, curr, 1);
        curr += 1;

        System.arraycopy(UserId.getBytes(), 0, bAppPack, curr, UserId.getBytes().length);
        curr += UserId.getBytes().length;

        // Pads UserId to a 12-byte field so the flags land at 176; with the 6-digit id from run,
        // 164 + 6 + 6 = 176. UserId must be at most 12 bytes.
        curr += (12 - UserId.getBytes().length);

        ByteBuffer bbuff = ByteBuffer.allocate(1);
        bbuff.put((byte) 2);
        System.arraycopy(bbuff.array(), 0, bAppPack, curr, 1);
        curr += 1;

        // The stream flag is 2 when audio is wanted and 1 for video only; the channel follows as
        // mCH + 1, so channel 0 goes out as 1.
        if(bAudio) {
            ByteBuffer bbuff1 = ByteBuffer.allocate(1);
            bbuff1.put((byte) 2);
            System.arraycopy(bbuff1.array(), 0, bAppPack, curr, 1);
            curr += 1;

            bbuff1 = ByteBuffer.allocate(1);
            bbuff1.put((byte) (iCH + 1));
            System.arraycopy(bbuff1.array(), 0, bAppPack, curr, 1);
            curr += 1;
        } else {
            ByteBuffer bbuff1 = ByteBuffer.allocate(1);
            bbuff1.put((byte) 1);
            System.arraycopy(bbuff1.array(), 0, bAppPack, curr, 1);
            curr += 1;

            bbuff1 = ByteBuffer.allocate(1);
            bbuff1.put((byte) (iCH + 1));
            System.arraycopy(bbuff1.array(), 0, bAppPack, curr, 1);
            curr += 1;
        }

        // This last byte is written without advancing curr; it lands at index 179, the final slot.
        bbuff = ByteBuffer.allocate(1);
        bbuff.put((byte) 0);
        System.arraycopy(bbuff.array(), 0, bAppPack, curr, 1);

        return bAppPack;
    }

    /**
     * Builds the relay address query as a 500-byte packet that is sent whole, trailing zeros
     * included. Offsets: 0 tag 3GAP, 4 version V104, 8 the value 1, 12 type 134, 16 body length
     * 84, 20 Account, 52 Password, 84 SessionId (each cut to 32 bytes), then 116 the value 1, 120
     * length 84 again, 124 the value 1, 128 the 64-byte Deviceid, 192 the channel mCH + 1, and
     * zeros at 196 and 200.
     */
    public byte[] InitRequest_VDVR_GetRelaySrvAddr(
            int iCH, String Account, String Password, String Deviceid, String SessionId) {
        byte[] bAppPack = new byte[1000 / 2];
        for (int i = 0; i < 1000 / 2; i++) {
            bAppPack[i] = 0;
        }

        int curr = 0;
        System.arraycopy(this.APP_PACKET_TAG.getBytes(), 0, bAppPack, curr, this.APP_PACKET_TAG.getBytes().length);
        curr += this.APP_PACKET_TAG.getBytes().length;

        System.arraycopy(this.APP_PACKET_VERSION.getBytes(), 0, bAppPack, curr, this.APP_PACKET_VERSION.getBytes().length);
        curr += this.APP_PACKET_VERSION.getBytes().length;

        byte[] appbyte4 = toByteArray2(1);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(APP_Client_ControlDevice);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        int Pack_BodyLen = 84;

        appbyte4 = toByteArray2(Pack_BodyLen);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        System.arraycopy(Account.getBytes(), 0, bAppPack, curr, Math.min(Account.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(Password.getBytes(), 0, bAppPack, curr, Math.min(Password.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(SessionId.getBytes(), 0, bAppPack, curr, Math.min(SessionId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        appbyte4 = toByteArray2(1);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(Pack_BodyLen);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(1);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        // Deviceid is copied at full length, so it must fit in 64 bytes to leave the channel at
        // offset 192.
        System.arraycopy(Deviceid.getBytes(), 0, bAppPack, curr, Deviceid.getBytes().length);
        curr += 64;

        appbyte4 = toByteArray2(iCH + 1);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(0);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(0);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;
        return bAppPack;
    }

    /**
     * Builds a device list query with the same 116-byte header layout as the relay query but type
     * 130 and body length 284, then a zero int at 116 that does not advance curr.
     */
    public byte[] InitRequest_VDVR_GetDeviceList(
            String Account, String Password, String SessionId) {
        byte[] bAppPack = new byte[1000 / 2];
        for (int i = 0; i < 1000 / 2; i++) {
            bAppPack[i] = 0;
        }

        int curr = 0;
        System.arraycopy(this.APP_PACKET_TAG.getBytes(), 0, bAppPack, curr, this.APP_PACKET_TAG.getBytes().length);
        curr += this.APP_PACKET_TAG.getBytes().length;

        System.arraycopy(this.APP_PACKET_VERSION.getBytes(), 0, bAppPack, curr, this.APP_PACKET_VERSION.getBytes().length);
        curr += this.APP_PACKET_VERSION.getBytes().length;

        byte[] appbyte4 = toByteArray2(1);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        appbyte4 = toByteArray2(APP_Client_QueryOnlineDeviceInfo);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        int Pack_BodyLen = APP_DevInfoInte;

        appbyte4 = toByteArray2(Pack_BodyLen);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);
        curr += 4;

        System.arraycopy(Account.getBytes(), 0, bAppPack, curr, Math.min(Account.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;


        System.arraycopy(Password.getBytes(), 0, bAppPack, curr, Math.min(Password.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;


        System.arraycopy(SessionId.getBytes(), 0, bAppPack, curr, Math.min(SessionId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        appbyte4 = toByteArray2(0);
        System.arraycopy(appbyte4, 0, bAppPack, curr, 4);

        return bAppPack;
    }

    boolean HWDecoder = false;
    private FileOutputStream fos = null;

    /**
     * Asks the server at IP_Address:port for the relay address and stores it in relayHost and
     * relayPort. Both start as IP_Address and 8900, and that default is what remains once three
     * counted connection failures pass. Returns true when an address was read or the retries ran
     * out, and false only when m_running turned false. The reply is found by sliding an 8-byte
     * window over the input, one byte per pass, until it matches 3GAP followed by V104, V105 or
     * V103.
     */
    boolean runVDVR_GetRelaySrvAddr() {
        byte[] szTemp = new byte[4 * 2];
        byte[] szTemp1 = new byte[1];
        byte[] rxRxBuff4 = new byte[4];
        byte[] rxRxBuff = new byte[200];
        relayHost = IP_Address;
        relayPort = 8900;

        int retrytimes = 0;
        int server_len = 0;
        while (m_running) {
            try {
                if (clientSocket == null) {
                    // retrytimes grows only in the SocketTimeout, Connect and Socket exception
                    // handlers; RECONNECT passes and UnknownHostException do not count, so those
                    // keep retrying until stopped.
                    if (retrytimes >= 3) {
                        relayHost = IP_Address;
                        relayPort = 8900;
                        CloseConnection();
                        return true;
                    }

                    state = FIND_HEADER;

                    Log.i("TAG", "001 runVDVR_GetRelaySrvAddr:" + IP_Address + "," + port);
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(IP_Address, Integer.valueOf(port).intValue()), 30*1000);

                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    // The session id is the account, a dash and the last 8 digits of the Unix time
                    // in seconds; 1234567890 keeps 34567890.
                    String GK_SessionID = String.valueOf(System.currentTimeMillis() / 1000);
                    if (GK_SessionID.length() > 8) {
                        GK_SessionID = GK_SessionID.substring(GK_SessionID.length() - 8);
                    }

                    GK_SessionID = Account + "-" + GK_SessionID;

                    Log.i("TAG", "002 runVDVR_GetRelaySrvAddr:" + IP_Address + "," + port);
                    Log.i("TAG", "003 runVDVR_GetRelaySrvAddr:" + m_vehicleId + "," + Account + "," + String.valueOf(mCH));

                    byte[] initrequest = InitRequest_VDVR_GetRelaySrvAddr(mCH, Account, Password, m_vehicleId, GK_SessionID);
                    os.write(initrequest);
                }

                // Each pass shifts one new byte into the window; nothing else happens until the
                // window matches a tag.
                if (state == FIND_HEADER) {
                    byte[] rxBuffs = szTemp1;
                    int a = is.read(rxBuffs, 0, 1);
                    if (a == 1) {
                        for (int i = 0; i < 8 - 1; i++) {
                            szTemp[i] = szTemp[i + 1];
                        }
                        szTemp[8 - 1] = rxBuffs[0];

                        // After the tag come 4 ignored bytes, the 4-byte type, which must be
                        // 32769, and the 4-byte total length, which must be at least 8; then 104
                        // more bytes are skipped. Each read must return its full count in one
                        // call, otherwise the state turns to RECONNECT. The V105 and V103 branches
                        // repeat these steps unchanged.
                        if (Arrays.equals(szTemp, (APP_PACKET_TAG + "V104").getBytes())) {
                            if (is.read(rxRxBuff, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            int packet_type = toInt2(rxRxBuff4);
                            if (packet_type != APP_Server_ReplyResult) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            server_len = toInt2(rxRxBuff4);
                            if (server_len < 8) {
                                state = RECONNECT;
                            } else {
                                if (is.read(rxRxBuff, 0, 104) < 104) {
                                    state = RECONNECT;
                                } else {
                                    state = FIND_DATA;
                                }
                            }
                        } else if (Arrays.equals(szTemp, (APP_PACKET_TAG + "V105").getBytes())) {
                            if (is.read(rxRxBuff, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            int packet_type = toInt2(rxRxBuff4);
                            if (packet_type != APP_Server_ReplyResult) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            server_len = toInt2(rxRxBuff4);
                            if (server_len < 8) {
                                state = RECONNECT;
                            } else {
                                if (is.read(rxRxBuff, 0, 104) < 104) {
                                    state = RECONNECT;
                                } else {
                                    state = FIND_DATA;
                                }
                            }
                        } else if (Arrays.equals(szTemp, (APP_PACKET_TAG + "V103").getBytes())) {
                            if (is.read(rxRxBuff, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            int packet_type = toInt2(rxRxBuff4);
                            if (packet_type != APP_Server_ReplyResult) {
                                state = RECONNECT;
                                continue;
                            }
                            if (is.read(rxRxBuff4, 0, 4) < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            server_len = toInt2(rxRxBuff4);
                            if (server_len < 8) {
                                state = RECONNECT;
                            } else {
                                if (is.read(rxRxBuff, 0, 104) < 104) {
                                    state = RECONNECT;
                                } else {
                                    state = FIND_DATA;
                                }
                            }
                        }
                    } else if (a < 0) {
                        // -1 means the server closed the stream.
                        state = RECONNECT;
                    }
                } else if (state == FIND_DATA) {
                    // Skips server_len - 8 further bytes, so a length of 8 reads nothing here.
                    // They go into the 200-byte rxRxBuff, so server_len - 8 must not exceed 200.
                    if (is.read(rxRxBuff, 0, (server_len - 8)) < (server_len - 8)) {
                        state = RECONNECT;
                        continue;
                    }

                    // relay server address: four IPv4 bytes followed by the port
                    int[] addr = new int[4];
                    boolean error = false;
                    for (int i = 0; i < 4; i++) {
                        if (is.read(szTemp1, 0, 1) < 1) {
                            error = true;
                            state = RECONNECT;
                            break;
                        }
                        addr[i] = szTemp1[0] & 0xff;
                    }
                    if (error) {
                        state = RECONNECT;
                        continue;
                    } else {
                        // Each byte is masked with 0xff so that values above 127 print correctly;
                        // byte -64 prints as 192.
                        relayHost = String.format("%d.%d.%d.%d", addr[0], addr[1], addr[2], addr[3]);
                    }
                    if (!readFully(is, rxRxBuff4, 4)) {
                        state = RECONNECT;
                        continue;
                    } else {
                        // The port is a little-endian int: bytes {0x10, 0x27, 0, 0} give 10000.
                        // CloseConnection2 then drops the query socket, so runVDVR opens a new one
                        // to the relay.
                        relayPort = toInt2(rxRxBuff4);
                        CloseConnection2();
                        return true;
                    }
                } else {
                    // Any other state, here RECONNECT, closes the socket and waits a second; the
                    // null socket makes the next pass connect and send the query again.
                    CloseConnection();
                    try {
                        if (m_running == true) {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(3000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (SocketTimeoutException ste) {
                // Timeouts, refused connections and other socket errors count as retries and wait
                // 1 or 2 seconds before connecting again.
                CloseConnection();
                retrytimes++;
                try {
                    if (m_running == true) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (ConnectException ce) {
                CloseConnection();
                retrytimes++;
                try {
                    if (m_running == true) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (UnknownHostException e) {
                // An unresolved host is logged and retried after 2 seconds without counting, so an
                // unresolvable IP_Address loops until Stop.
                e.printStackTrace();
                CloseConnection();
                try {
                    if (m_running == true) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (SocketException ex) {
                CloseConnection();
                retrytimes++;
                try {
                    if (m_running == true) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            } catch (Exception ex) {
                // Anything else, such as a port string that is not a number, closes the socket and
                // retries without counting.
                try {
                    ex.printStackTrace();
                    CloseConnection();
                    try {
                        if (m_running == true) {
                            Thread.sleep(2000);
                        } else {
                            Thread.sleep(3000);
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }

                } catch (Exception ex2) {
                }
            }
        }
        // Reached only when m_running turns false.
        CloseConnection();
        FreeAV();
        return false;
    }

    /**
     * Clears m_running and closes the socket from the calling thread; closing makes a read blocked
     * in the worker throw, so the worker sees the flag without waiting for more data.
     */
    public void Stop() {
        m_running = false;
        try {
            CloseConnection();
        } catch (Exception ex) {
        }

    }

    /**
     * Plays from the relay until stopped or paused. It connects to relayHost:relayPort, sends the
     * login from InitRequest_VDVR, then alternates between scanning for the 3GTS tag and reading
     * one frame. A frame header holds three little-endian ints and 16 info bytes, whose byte 4
     * gives the type: 0x56 goes to the H.264 decoder, 0x41 to audio, and other types are read and
     * dropped. An error or RECONNECT closes the socket, and the next pass logs in again with the
     * same PBCurrTime.
     */
    private void runVDVR(String GK_clientid) {
        byte[] szTemp = new byte[4 * 2];
        byte[] szTemp1 = new byte[1];
        byte[] rxRxBuff4 = new byte[4];
        byte[] rxRxBuff = new byte[50];
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        final byte[] szFrameType = new byte[1];
        SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        state = FIND_00dcH264_01dcH264;

        Log.i("TAG", "GK PB Start,"+relayHost+","+relayPort+","+mCH+","+Account+","+m_vehicleId+"," + PBCurrTime);

        // Codec objects are created per call and freed by FreeAV at the end, so each resume after
        // a pause starts with a fresh decoder.
        initAV = initAV();

        // Audio state lives only for this call: audio_track is made by whichever audio path first
        // needs it and reused after that, and isAacAudio stays true once an ADTS header is seen
        // unless AAC setup fails.
        AudioTrack audio_track = null;
        nativefaadAudio m_aacDecoder = null;
        G711UCodec m_G711Codec = null;
        // firstFrameTime is the first positive frame time of this call and anchors the progress
        // sums; screen_on stays false until a frame size is known, while Width and Height keep
        // their values across reconnects within this call.
        int firstFrameTime = 0;
        boolean isAacAudio = false;
        int lastFrameTime = 0;
        boolean screen_on = false;
        int Width = 0;
        int Height = 0;

        // isPause ends the session too, after the current read returns; run then waits for
        // setReplay.
        while (m_running && !isPause) {
            try {
                if (clientSocket == null) {
                    // A new connection hides video until a size is known again, and setupScaler
                    // rebuilds the RGB buffer and scaler for the current output size.
                    screen_on = false;
                    setupScaler();
                    state = FIND_00dcH264_01dcH264;
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(relayHost, relayPort), 30000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    String GK_SessionID = String.valueOf(System.currentTimeMillis() / 1000);
                    if (GK_SessionID.length() > 8) {
                        GK_SessionID = GK_SessionID.substring(GK_SessionID.length() - 8);

                    }
                    GK_SessionID = Account + "-" + GK_SessionID;

                    // The vehicle id fills the ClientId field and the random GK_clientid fills
                    // UserId.
                    byte[] initrequest = InitRequest_VDVR(mCH, Account, Password,
                            m_vehicleId, GK_SessionID, PBCurrTime, GK_clientid, isAudio);
                    os.write(initrequest);
                }

                // Same sliding 8-byte window as in the relay query, here matching 3GTS followed by
                // V100.
                if (state == FIND_00dcH264_01dcH264) {
                    int a = is.read(szTemp1, 0, 1);
                    if (a == 1) {
                        for (int i = 0; i < 8 - 1; i++) {
                            szTemp[i] = szTemp[i + 1];
                        }
                        szTemp[8 - 1] = szTemp1[0];
                        if (Arrays.equals(szTemp, (TXSTREAM_TAG + TXSTREAM_VERSION).getBytes())) {
                            state = FIND_FRAME_LEN;
                        }
                    } else if (a < 0) {
                        state = RECONNECT;
                    }

                } else if (state == FIND_FRAME_LEN) {
                    // frame header: message id, time in seconds, frame length, 16 info bytes
                    if (!readFully(is, rxRxBuff4, 4)) {
                        state = RECONNECT;
                        continue;
                    }
                    // msgid is read so that the following fields stay aligned.
                    int msgid = toInt2(rxRxBuff4);
                    if (!readFully(is, rxRxBuff, 4)) {
                        state = RECONNECT;
                        continue;
                    }
                    // Frame time in seconds from the header; the first positive value becomes
                    // firstFrameTime.
                    int frameTime = toInt2(rxRxBuff);

                    if (firstFrameTime == 0 && frameTime > 0) {
                        firstFrameTime = frameTime;
                    }

                    if (!readFully(is, rxRxBuff4, 4)) {
                        state = RECONNECT;
                        continue;
                    }
                    int FrameLen = toInt2(rxRxBuff4);

                    boolean read = readFully(is, rxRxBuff, 16);
                    if (!read) {
                        state = RECONNECT;
                        continue;
                    }

                    // Byte 4 of the 16 info bytes selects the payload type.
                    szFrameType[0] = rxRxBuff[4];
                    byte[] szTimeStamp = new byte[4];
                    szTimeStamp[0] = rxRxBuff[6];
                    szTimeStamp[1] = 0;
                    szTimeStamp[2] = 0;
                    szTimeStamp[3] = 0;

                    if (szFrameType[0] == 0x56) {
                        toInt2(szTimeStamp);
                    }

                    // A negative length forces a reconnect; a zero length reads an empty frame,
                    // which the video branch skips because index must be above zero.
                    if (FrameLen < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    // readFrameData returns exactly FrameLen bytes or null at end of stream, so
                    // index equals FrameLen whenever a frame arrives.
                    byte[] Frame = readFrameData(is, FrameLen);
                    if (Frame == null) {
                        state = RECONNECT;
                        continue;
                    }
                    int index = Frame.length;


                    if (szFrameType[0] == 0x56) {

                        if (index > 0 && index == FrameLen) {

                            // report the current playback time and stop past the end time
                            if (frameTime > 0 && firstFrameTime > 0) {
                                // Progress is PBCurrTime plus the seconds since the first frame:
                                // with PBCurrTime at 10:00:00 and frameTime 5 above
                                // firstFrameTime, the current time is 10:00:05. It is sent only
                                // when that difference is positive and the frame time has changed,
                                // so at most once per distinct frame time.
                                int playedSeconds = frameTime - firstFrameTime;
                                if (playedSeconds > 0 && lastFrameTime != frameTime) {
                                    lastFrameTime = frameTime;
                                    // Parsing and formatting both use sdf2 and its default time
                                    // zone, so the added seconds are not shifted by any offset.
                                    long currMillis = sdf2.parse(PBCurrTime).getTime() + playedSeconds * 1000;
                                    Date currDate = new Date(currMillis);
                                    String[] times = new String[3];
                                    times[0] = sdf2.format(currDate).substring(0, 10) + " "
                                            + sdf2.format(currDate).substring(11, 19);
                                    times[1] = PBEndTime.substring(0, 10) + " " + PBEndTime.substring(11, 19);
                                    times[2] = PBStartTime.substring(0, 10) + " " + PBStartTime.substring(11, 19);
                                    Message msg = new Message();
                                    msg.what = 201;
                                    msg.obj = times;
                                    handler.sendMessage(msg);
                                    // Stripping '-', ':' and spaces turns yyyy-MM-dd HH:mm:ss into
                                    // a 14-digit yyyyMMddHHmmss number, so comparing the longs
                                    // follows time order; the '+' in PBEndTime was already
                                    // replaced by a space in times[1].
                                    String szCurr = times[0].replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
                                    String szEnd = times[1].replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
                                    if (Long.valueOf(szCurr) > Long.valueOf(szEnd)) {
                                        // Clearing the flag ends this loop and the loop in run;
                                        // message 202 tells the UI that playback reached the end.
                                        m_running = false;
                                        Log.i("TAG", "\u7d50\u675f\u64ad\u653e01");
                                        Message msgEnd = new Message();
                                        msgEnd.what = 202;
                                        handler.sendMessage(msgEnd);
                                    }
                                }
                            }

                            // Until screen_on, the first NAL unit of each video frame is checked
                            // for an SPS (type 7). Its sizes count 16-pixel macroblocks:
                            // pic_width_in_mbs_minus1 = 21 gives (21 + 1) << 4 = 352, and a height
                            // value of 17 gives 288.
                            if (!screen_on) {
                                ByteBuffer spsNAL = H264Utils.nextNALUnit(ByteBuffer.wrap(Frame));
                                if (spsNAL != null) {
                                    NALUnit nu = NALUnit.read(spsNAL);
                                    if (nu.type.getValue() == 0x7) {
                                        SeqParameterSet sps = SeqParameterSet.read(spsNAL);
                                        Width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                        Height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                    }
                                }
                                // Width and Height survive reconnects, so after a reconnect the
                                // next video frame turns the picture back on with the old size
                                // even without a new SPS.
                                if (Width > 0 || Height > 0) {
                                    Log.i("TAG", "width:" + Width + ",Height:" + Height);
                                    HW_w = Width;
                                    HW_h = Height;
                                    setAvCodecContextWH(Width, Height);
                                    screen_on = true;
                                }
                            }

                            // Frames that arrive before a size is known are dropped.
                            if (screen_on) {
                                UpdateFrame(Frame, index);
                            }
                        }
                    }
                    else if (szFrameType[0] == 0x41) {
                        // check_flag is a FrameLen-byte copy of the payload that both decoders
                        // read.
                        byte check_flag[] = new byte[FrameLen];
                        System.arraycopy(Frame, 0, check_flag, 0, FrameLen);

                        // On this path AAC was detected on an earlier frame, so audio_track
                        // already exists; a failed decoder init switches back to detection on the
                        // next frame.
                        if (isAacAudio) {
                            if (m_aacDecoder == null) {
                                m_aacDecoder = new nativefaadAudio();
                                if (m_aacDecoder.nativeAACInit(check_flag, FrameLen) < 0) {
                                    m_aacDecoder.nativeAACClose();
                                    m_aacDecoder = null;
                                    isAacAudio = false;
                                }
                            }
                            if (m_aacDecoder != null) {
                                byte audioLen_H = check_flag[0];
                                byte audioLen_L = check_flag[1];
                                Date now = new Date();
                                byte[] audioData = m_aacDecoder.nativeAACDecode(check_flag, FrameLen);
                                if (audioData != null && audioData.length > 0) {
                                    audio_track.write(audioData, 0, audioData.length);
                                }
                            }
                        } else {
                            // an ADTS sync word marks AAC audio, otherwise G.711
                            for (int i = 0; i + 1 < FrameLen; i++) {
                                // The test matches 0xFF followed by a byte whose masked bits read
                                // 0xF0, such as 0xF1 or 0xF9; once found, isAacAudio stays set.
                                if (check_flag[i] == -1 && (check_flag[i + 1] & 0xf6) == 0xf0) {
                                    isAacAudio = true;
                                    break;
                                }
                            }
                            if (isAacAudio) {
                                if (audio_track == null) {
                                    // AAC output plays as 16 kHz stereo 16-bit PCM with a buffer
                                    // five times the minimum.
                                    int minBufferSize = AudioTrack.getMinBufferSize(16000,
                                            AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                                            AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                            minBufferSize * 5, AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(4.0F, 4.0F);
                                    audio_track.play();
                                    Log.i("TAG", "0040 AAC audio_track_size:" + minBufferSize);
                                }
                                if (m_aacDecoder == null) {
                                    m_aacDecoder = new nativefaadAudio();
                                    if (m_aacDecoder.nativeAACInit(check_flag, FrameLen) < 0) {
                                        m_aacDecoder.nativeAACClose();
                                        m_aacDecoder = null;
                                        isAacAudio = false;
                                    }
                                }
                                if (m_aacDecoder != null) {
                                    byte[] audioData = m_aacDecoder.nativeAACDecode(check_flag, FrameLen);
                                    if (audioData != null && audioData.length > 0) {
                                        audio_track.write(audioData, 0, audioData.length);
                                    }
                                }
                            } else {
                                if (m_G711Codec == null) {
                                    m_G711Codec = new G711UCodec();
                                }
                                if (audio_track == null) {
                                    // G.711 output plays as 8 kHz mono 16-bit PCM with a buffer
                                    // twice the minimum.
                                    int minBufferSize = AudioTrack.getMinBufferSize(8000,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                            minBufferSize * 2, AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(4.0F, 4.0F);
                                    audio_track.play();
                                    Log.i("TAG", "0041 G711 audio_track_size:" + minBufferSize);
                                }
                                if (m_G711Codec != null) {
                                    // One 16-bit sample per input byte: a 320-byte frame gives 320
                                    // samples, 40 ms at 8000 Hz.
                                    short[] pcm = new short[FrameLen];
                                    m_G711Codec.decode(pcm, check_flag, FrameLen, 0);
                                    audio_track.write(pcm, 0, FrameLen);
                                }
                            }
                        }
                    }

                    // After every frame, handled or not, the parser goes back to scanning for the
                    // next tag.
                    state = FIND_00dcH264_01dcH264;
                } else {
                    // RECONNECT: closing makes the next pass open a new socket and log in again.
                    CloseConnection();
                }
            } catch (Exception ex) {
                // An error reconnects on the next pass with no delay.
                ex.printStackTrace();
                CloseConnection();
            }
        }

        Log.i("TAG", "GK PB Stop");
        // Releases the socket, codec objects, AAC decoder and audio track in that order; the track
        // is flushed, stopped and released only if an audio frame created it.
        CloseConnection();
        FreeAV();
        if (m_aacDecoder != null) {
            m_aacDecoder.nativeAACClose();
            m_aacDecoder = null;
        }
        if (audio_track != null) {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
    }

    // fills buf with len bytes; false at end of stream
    private boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
        // A single read may return fewer bytes than asked, hence the loop; len 0 returns true
        // without reading.
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    // reads len bytes, growing the buffer only as data arrives; null at end of stream
    private byte[] readFrameData(InputStream in, int len) throws IOException {
        // Caps the scratch chunk at 64 KiB: len 200000 is read in pieces of at most 65536 bytes,
        // and len 0 returns an empty array without reading. The caller rejects negative lengths
        // first, since a negative size would make the ByteArrayOutputStream constructor throw.
        int chunkSize = Math.min(len, 65536);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Closes the socket unless its output is shut down or it is already closed, then clears
     * clientSocket and is; os keeps the old stream until the next connect replaces it. If closing
     * throws, CloseConnection2 retries without the output check.
     */
    private void CloseConnection() {
        try {
            if (clientSocket != null) {
                if (!clientSocket.isOutputShutdown() && !clientSocket.isClosed()) {
                    clientSocket.close();
                }
                is = null;
                clientSocket = null;
            }
        } catch (Exception ex) {
            CloseConnection2();
            ex.printStackTrace();
        }
    }

    /**
     * Like CloseConnection, but closes whenever the socket is still open, whatever its output
     * state.
     */
    private void CloseConnection2() {
        try {
            if (clientSocket != null) {
                if (!clientSocket.isClosed()) {
                    clientSocket.close();

                }
                is = null;
                clientSocket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Releases what initAV and setupScaler allocated; each object is freed only if set and is then
     * nulled, so a second call does nothing.
     */
    private void FreeAV() {

        if (c != null) {
            avcodec.avcodec_close(c);
            avutil.av_free(c);
            c = null;
        }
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
    /**
     * Zero-based channel from the constructor; packets carry mCH + 1.
     */
    int mCH;
    boolean haveIFrame = false;
    int HWDecoderInitDelayTime = 1500;

    /**
     * Feeds one frame to the decoder, looping because avcodec_decode_video2 returns the number of
     * bytes it consumed: with a 5000-byte frame and a first return of 5000, size drops to 0 and
     * the loop ends. A return of 0 or less stops decoding. The RGB conversion then runs on picture
     * whether or not gotPic was set, and the Bitmap, which may be null, goes to refreshImage
     * before the native packet and pointer are closed.
     */
    private void UpdateFrame(byte[] Frame, int len) {
        BytePointer bp = new BytePointer(Frame);
        avcodec.AVPacket tmp = new avcodec.AVPacket();
        avcodec.av_init_packet(tmp);
        tmp.data(bp);
        tmp.size(len);

        int[] gotPic = new int[]{0};
        int offset = 0;
        while (tmp.size() > 0) {
            int size = avcodec.avcodec_decode_video2(c, picture, gotPic, tmp);
            if (size <= 0) {
                break;
            } else {
                offset = offset + size;
                tmp.size(tmp.size() - size);
                tmp.data(bp.position(offset));
            }
        }

        Bitmap bmp = convertFrameToRGBBitmap();

        m_MainActivity.refreshImage(
                bmp);

        tmp.close();
        bp.close();

    }

    /**
     * Converts the decoded YUV420P picture to RGB24 in avPicture with the scaler from setupScaler,
     * then copies linesize * h bytes into a Java array. When linesize is 3 * w, a 352x288 frame
     * gives 1056 * 288 = 304128 bytes, which MyBitmap turns into 101376 pixels. An exception is
     * logged after a GC request, and null is returned.
     */
    Bitmap convertFrameToRGBBitmap() {
        Bitmap bitmap = null;
        try {
            int w = c.width();
            int h = c.height();
            swscale.sws_scale(img_convert_ctx, pic, picture.linesize(), 0, h, apic, avPicture.linesize());
            BytePointer data = avPicture.data(0);
            int linesize = avPicture.linesize(0);
            byte[] dat = new byte[linesize * h];
            data.get(dat, 0, linesize * h);

            MyBitmap myBitmap = new MyBitmap();
            bitmap = myBitmap.createMyBitmap(dat, w, h);
        } catch (Exception e) {
            System.gc();
            Log.e("TAG", "convertFrameToRGBBitmap failed", e);
        }
        return bitmap;
    }

    /**
     * Input and output sizes are set equal, so the scaler only changes pixel format, not size;
     * setupScaler has to follow because the old RGB buffer and context match the previous size.
     */
    private void setAvCodecContextWH(int gk_w, int gk_h) {
        HW_w = gk_w;
        HW_h = gk_h;
        c.width(gk_w);
        c.height(gk_h);
        this.outputWidth = c.width();
        this.outputHeight = c.height();
        setupScaler();
    }

    /**
     * Size of the RGB output; zero until setAvCodecContextWH runs.
     */
    int outputWidth, outputHeight;
    swscale.SwsContext img_convert_ctx = null;

    /**
     * Frees the previous RGB buffer and scaler before making new ones, so it can run on every
     * reconnect and size change. It reads c and avPicture, so initAV must have succeeded first.
     */
    private void setupScaler() {
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
        }

        if (img_convert_ctx != null) {
            swscale.sws_freeContext(img_convert_ctx);
        }
        // YUV420P (0) to RGB24 (2), fast bilinear (1)
        avcodec.avpicture_alloc(avPicture, 2, outputWidth, outputHeight);
        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), 0, this.outputWidth, this.outputHeight, 2, 1, (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null);
    }

    /**
     * Removes H.264 emulation prevention bytes: each 00 00 03 keeps the two zeros and drops the
     * 03, so 00 00 03 01 becomes 00 00 01. The returned stream covers only the j bytes written.
     */
    private ByteArrayInputStream cleanBuffer(byte[] origin) {
        byte[] cleaned = new byte[origin.length];
        int i, j = 0;
        for (i = 0; i + 2 < origin.length; i++) {
            if (origin[i] == 0 && origin[i + 1] == 0 && origin[i + 2] == 3) {
                cleaned[j] = 0;
                cleaned[j + 1] = 0;

                i += 2;
                j += 2;
            } else {
                cleaned[j] = origin[i];
                j++;
            }
        }
        return new ByteArrayInputStream(cleaned, 0, j);
    }

    /**
     * Connection settings and the playback window from the constructor; the PB times hold the
     * yyyy-MM-dd+HH:mm:ss form.
     */
    private String IP_Address = "";
    private String port = "";
    private String Account = "";
    private String Password = "";
    private String PBStartTime = "";
    private String PBCurrTime = "";
    private String PBEndTime = "";
    /**
     * Written by setPause and setReplay on another thread and read by run and runVDVR; volatile
     * makes those writes visible to the worker.
     */
    private volatile boolean isPause = false;
    private boolean isAudio = false;
    int play_second = -1;

    /**
     * Builds an ARGB_8888 Bitmap from packed RGB24 bytes.
     */
    private class MyBitmap {
        /**
         * The stride equals Width, so bytes must hold at least Width * Height pixels; empty input
         * or a createBitmap failure gives null.
         */
        public Bitmap createMyBitmap(byte[] bytes, int Width, int Height) {
            Bitmap map = null;
            int[] colors = convertByteToColor(bytes);//取RGB值转换为int数组
            if (colors == null) {
                return null;
            }
            try {
                map = Bitmap.createBitmap(colors, 0, Width, Width, Height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return map;
        }

        /**
         * Packs three bytes per pixel as opaque ARGB: 0x12, 0x34, 0x56 gives 0xFF123456. For 7
         * bytes the array has 7 / 3 + 1 = 3 entries, the last one black and the seventh byte
         * unused.
         */
        public int[] convertByteToColor(byte[] data) {
            int size = data.length;
            if (size == 0) {
                return null;
            }
            // 理论上data的长度应该是3的倍数，这里做个兼容
            int arg = 0;
            if (size % 3 != 0) {
                arg = 1;
            }
            // 一般RGB字节数组的长度应该是3的倍数，
            // 不排除有特殊情况，多余的RGB数据用黑色0XFF000000填充
            int[] color = new int[size / 3 + arg];
            int red, green, blue;
            for (int i = 0; i < color.length; ++i) {
                if (arg == 0 || i < color.length - 1) {                            //正常情况
                    red = convertByteToInt(data[i * 3]);
                    green = convertByteToInt(data[i * 3 + 1]);
                    blue = convertByteToInt(data[i * 3 + 2]);
                    // 获取RGB分量值通过按位或生成int的像素值
                    color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                } else {  //不正常情况
                    color[i] = 0XFF000000;
                }
            }
            return color;
        }

        /**
         * Equals data & 0xFF, built from the two nibbles: (byte) 0xC8 gives 12 * 16 + 8 = 200.
         */
        public int convertByteToInt(byte data) {
            int heightBit = (int) ((data >> 4) & 0x0F);
            int lowBit = (int) (0x0F & data);
            int value = heightBit * 16 + lowBit;
            return value;
        }
    }
}
