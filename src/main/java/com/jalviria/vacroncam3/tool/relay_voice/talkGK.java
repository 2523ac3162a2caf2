/*
 * Sends push-to-talk audio, or raw frame bytes, from the app to a relay server over a plain TCP
 * socket, after first finding which relay to use. A caller builds a talkGK with the fleet-service
 * constructor or the GMS constructor (which takes an address and port), then calls start(), which
 * blocks until relayHost is set or setStop() is called. Each sendVoice call can encode PCM to
 * G.726 with the FFmpeg context prepared at construction. sendVoice_ffmpeg opens the relay socket
 * lazily, logs in with a 180-byte TXService packet and waits for a 16-byte reply. It then writes
 * 36-byte TXStream headers, each followed by its payload. The socket, its streams, the connect
 * flag, the sequence counter and the leftover-audio buffer are shared instance state; nothing is
 * synchronized, and only m_running is volatile.
 */
package com.jalviria.vacroncam3.tool.relay_voice;

import android.util.Log;

import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;

public class talkGK {

    final int FIND_00dcH264_01dcH264=2;
    final int FIND_I_FRAME_LEN=3;
    final int FIND_P_FRAME_LEN=4;

    /**
     * runVDVR_GetRelaySrvAddr uses FIND_HEADER and FIND_DATA as its parse states; any other value,
     * RECONNECT included, makes its loop close the socket and pause before reconnecting.
     */
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;
    final int FIND_HEADER = 201;
    final int FIND_DATA = 202;
    /**
     * runVDVR_GetRelaySrvAddr resets this to FIND_HEADER each time it opens a socket.
     */
    int state=FIND_00dcH264_01dcH264 ;

    final int TXSERVICE_DOUBLELARGE_TXTSIZ = 128;	//	指令封包文字區塊長度_雙倍長
    final int TXSERVICE_SMALL_TXTSIZ = 32;			//	指令封包文字區塊長度_短
    final int TXSERVICE_LARGE_TXTSIZ = 64;			//	指令封包文字區塊長度_長

    /**
     * Offsets in the packet builders advance by getBytes().length, and the fields that follow sit
     * at fixed positions, so a tag or version of any other length shifts every later field.
     */
    final String TXSERVICE_TAG = "3GTX";	//	標籤，長度必須是4
    final String TXSERVICE_VERSION = "V100";	//	版本，長度必須是4

    final String TXSTREAM_TAG = "3GTS";	//	標籤，長度必須是4
    final String TXSTREAM_VERSION = "V100";	//	版本，長度必須是4

    /**
     * This tag plus a version forms the 8-byte marker that the relay lookup both sends and
     * searches for in replies; replies tagged V103, V104 or V105 are accepted.
     */
    final String APP_PACKET_TAG = "3GAP";	//	標籤，長度必須是4
    final String APP_PACKET_VERSION = "V104";	//	版本，長度必須是4

    final int APP_SMALL_TXTSIZ = 32;			//	指令封包文字區塊長度_短
    final int APP_LARGE_TXTSIZ = 64;			//	指令封包文字區塊長度_長

    final int TXService_Type_Unknown = 0;		//	不知情之裝置
    final int TXService_Type_DevLogin =	1 ;			//	裝置端(登入)
    final int TXService_Type_AppLogin =	2;			//	APP端(登入)

    final int TXVideo_H264_PVOP = 3;

    //====================================================================================================
    final int APP_Client_QueryServerMainInfo  = 0x70	;
    /**
     * Of these codes, only APP_Client_ControlDevice and APP_Server_ReplyResult are used below: the
     * first as the second word of the lookup request, the second as the reply code the parser
     * requires.
     */
    final int APP_Client_QueryOnlineDeviceInfo = 0x82		;
    final int APP_Client_ControlDevice	= 0x86 ;
    final int APP_Server_ReplyResult = 0x8001;
    final int APP_Start_VideoStream = 1;
    final int APP_Set_P_Action = 22;
    final int APP_DevInfoInte = 284;
    final int APP_Client_QueryAllRecInfoEx = 83;
    private String sVehicleID="";
    private String sServerAccount="";
    private String sServerPassword="";

    /**
     * volatile so that setStop() from another thread ends the retry loops in start() and
     * runVDVR_GetRelaySrvAddr and makes sendVoice_ffmpeg return at once.
     */
    private volatile boolean m_running = true;

    /**
     * One socket and stream trio serves both the relay lookup and the talk session.
     * CloseConnection nulls all three, and a null clientSocket is what makes sendVoice_ffmpeg
     * reconnect and log in again.
     */
    private Socket clientSocket = null;
    private InputStream is=null;
    private OutputStream os = null;

    /**
     * Empty until a relay is known, and sendVoice_ffmpeg silently drops data while it is empty;
     * 8900 is also the port used by the GMS fallback.
     */
    private String relayHost = "";
    private int relayPort = 8900;
    /**
     * Set only after the full login reply arrives; every send path checks it, and CloseConnection
     * clears it.
     */
    private boolean connect = false;
    /**
     * Stream sequence number; it is reset to 0 for each connection, so the first header after
     * login carries 1.
     */
    private int serialNo=0;

    /**
     * Holds audio from the previous sendVoice_ffmpeg call that did not fill a 960-byte pack;
     * pcm_ReceiveSize is its length, and pcmData is read only when that length is positive.
     */
    private byte[] pcmData = null;
    private int pcm_ReceiveSize = 0;

    avcodec.AVCodec codec = null;
    avcodec.AVCodecContext c = null;
    avcodec.AVPacket avpkt = null;
    avutil.AVFrame decoded_frame = null;
    private PointerPointer point2 = null;

    /**
     * Talk channel; only the fleet-service lookup in start() uses it.
     */
    int channel = 0;

    /**
     * Session id sent in the talk login. In GMS mode it is built on the first connect and reused
     * on reconnects; otherwise it is rebuilt on every connect, replacing any value the fleet
     * service returned.
     */
    String timestamp = "";
    /**
     * Set by the constructor: true means the relay is looked up at IP_Address:port through
     * runVDVR_GetRelaySrvAddr, false means it is looked up through fuho_p2p_fleetSrv using
     * channel.
     */
    boolean isGMS = false;
    private String IP_Address = "";
    private String port = "";

    /**
     * Allocates the reusable packet and the encoder context once per instance, and
     * ffmpegEncodeG726 relies on c being set. Any exception is logged and swallowed, so
     * construction never fails here.
     */
    private void initAV(){
        try {
            avpkt = new avcodec.AVPacket();
            avcodec.avcodec_register_all();
            avcodec.av_init_packet(avpkt);
            avpkt.data(null);
            avpkt.size(0);

            // ADPCM G.726 encoder
            codec = avcodec.avcodec_find_encoder(69643);
            if (codec == null){
                Log.e("TAG", "codec == null~~");
            }

            point2  = null;

            c = avcodec.avcodec_alloc_context3(codec);
            // The encoder expects mono, 8000 Hz, signed 16-bit input, so callers must pass PCM in
            // that format, two bytes per sample.
            c.bits_per_coded_sample(2);
            c.bit_rate(32000);

            c. sample_rate(8000);
            c.channels(1);
            c.sample_fmt(avutil.AV_SAMPLE_FMT_S16);

            // point2 is null, so no extra options are passed to avcodec_open2.
            avcodec.avcodec_open2(c, codec, point2);

            Log.i("TAG", "intiAV Success~~");

        }catch (Exception e){
            e.printStackTrace();
            Log.e("TAG", "initAV:"+ e.getMessage());
        }
    }


    /**
     * Fleet-service mode: the relay is found by vehicle id and channel through fuho_p2p_fleetSrv,
     * so no server address is needed.
     */
    public talkGK(String VehicleID,String serverAccount, String serverPassword, int talkChannel) {
        isGMS = false;
        sVehicleID = VehicleID;
        sServerAccount = serverAccount;
        sServerPassword = serverPassword;
        channel = talkChannel;
        initAV();
    }

    /**
     * GMS mode: the lookup server is given directly. The port is kept as text and parsed with
     * Integer.valueOf on each lookup connect.
     */
    public talkGK(String VehicleID, String IPaddress, int aPort,String serverAccount, String serverPassword) {
        isGMS = true;
        sVehicleID = VehicleID;
        IP_Address = IPaddress;
        sServerAccount = serverAccount;
        sServerPassword = serverPassword;
        port = String.valueOf(aPort);
        initAV();
    }

    /**
     * Blocks until a relay host is known. It returns false at once if the account or vehicle id is
     * null or empty or, in GMS mode, if the address or port is. It sleeps and does network I/O, so
     * it cannot run on Android's main thread, which forbids network access.
     */
    public boolean start(){

        if (sServerAccount == null || sServerAccount.equals("") ||
                sVehicleID == null || sVehicleID.equals(""))
            return false;
        if (isGMS) {
            if (IP_Address == null || IP_Address.equals("") ||
                    port == null || port.equals(""))
                return false;

            // runVDVR_GetRelaySrvAddr sets relayHost to IP_Address before it tries, so after its
            // first return the host is never empty and this returns true. relayPort stays 8900 if
            // the lookup did not finish.
            while(m_running) {
                if (relayHost.equals("")) runVDVR_GetRelaySrvAddr();
                if (!relayHost.equals("")) return true;
                try{  Thread.sleep(1000); }
                catch(Exception e) {}
            }
        }else{
            byte[] hls_play_flag = {1};
            fuho_p2p_fleetSrv obj = new fuho_p2p_fleetSrv("fleet-relay.example", "24680", "guest", "guest", sServerAccount, sServerPassword, true);
            boolean result = false;
            // Retries once a second until the fleet service reports a relay; if setStop() is
            // called first, it returns false.
            while (m_running && result != true) {
                result = obj.runVDVR_GetRelaySrvAddr(sVehicleID, channel, hls_play_flag, new byte[]{0});
                if (result){
                    obj.isGetRelayHost();
                    // Host, port and timestamp are copied from the fleet service object, which is
                    // then dropped.
                    relayHost = obj.getrelayHost();
                    relayPort = obj.getrelayPort();
                    timestamp = obj.getTimestamp();
                    return true;
                }
                try{ Thread.sleep(1000); }catch(Exception e) {}
            }
            return false;
        }

        return false;
    }

    public void setStop(){
        m_running = false;
    }

    /**
     * Returns two lowercase hex digits per byte. Masking with 0xFF stops negative bytes from
     * sign-extending, so {0x0A, (byte)0xF3} gives 0af3. A null array throws inside the try and
     * yields an empty string.
     */
    public String getHexString(byte[] b) {
        try {
            char[] hexChar = new char[b.length * 2];
            int v;
            int j = 0;
            for (byte aB : b) {
                v = aB & 0xFF;
                hexChar[j++] = Character.forDigit(v >>> 4, 16);
                hexChar[j++] = Character.forDigit(v & 0xF, 16);
            }
            return new String(hexChar);
        } catch (Exception e) {
            String msg = e.getMessage();
        }
        return "";
    }

    /**
     * Encodes one buffer of mono S16 PCM and returns the packet bytes, or null if filling or
     * encoding fails. nb_samples is bytes divided by channels times bytes per sample, so 320 bytes
     * gives 320/(1*2) = 160 samples. The frame is allocated once and unref'd at the start of each
     * call before it is refilled.
     */
    private byte[] ffmpegEncodeG726(byte[] samples){

        if(decoded_frame==null) decoded_frame = avutil.av_frame_alloc();
        avutil.av_frame_unref(decoded_frame);

        decoded_frame.nb_samples(samples.length/ (c.channels() * avutil.av_get_bytes_per_sample(c.sample_fmt())));

        int ret = avcodec.avcodec_fill_audio_frame(decoded_frame, c.channels(), c.sample_fmt(), samples,samples.length, 1);
        if (ret < 0) {
            Log.e("TAG", "avcodec_fill_audio_frame ret < 0" );
            return null;
        }

        int [] data_present = {0};

        ret = avcodec.avcodec_encode_audio2(c, avpkt, decoded_frame, data_present);
        if (ret < 0) {
            Log.e("TAG", "avcodec_encode_audio2 < 0" );
            return null;
        }

        // Copies avpkt.size() bytes from native memory into a new Java array, so the result does
        // not depend on the packet, which is reused on the next call.
        BytePointer inputpointer = new BytePointer(avpkt.data());
        byte[] encode = new byte[avpkt.size()];
        inputpointer.get(encode);
        return encode;
    }

    public void sendVoice(byte[] pcm) {
        // Default path: G.726 encoding, with false as the login's sendHeader flag.
        sendVoice(pcm,true,false);
    }

    /**
     * Null or empty input is ignored in both branches. With useG726 false, the bytes skip the
     * encoder and go out through sendVideoToGK as a video-type frame. sendHeader matters only when
     * this call opens the connection, where it becomes the isG726 argument of
     * InitRequest_VDVR_Talk.
     */
    public void sendVoice(byte[] pcm,boolean useG726 ,boolean sendHeader) {
        if(useG726){
            if(pcm==null || pcm.length<=0) return;
            byte[] g726 = ffmpegEncodeG726(pcm);
            if(g726==null || g726.length<=0) return;
            sendVoice_ffmpeg(g726,true,sendHeader);
        }else {
            if(pcm==null || pcm.length<=0) return;
            sendVoice_ffmpeg(pcm,false,sendHeader);
        }
    }

    public boolean isConnect(){
        return connect;
    }

    /**
     * Connects lazily, then sends. Nothing happens until start() has set relayHost, or after
     * setStop(). Any exception closes the connection, so the next call reconnects and logs in from
     * scratch.
     */
    public void sendVoice_ffmpeg(byte[] in_pcm,boolean isG726 ,boolean sendHeader){

        byte[]  byte_pcm = in_pcm;

        if(relayHost.equals("")) return;

        if (!m_running) return;

        try{
            if(clientSocket == null) {
                connect = false;
                serialNo=0;
                clientSocket = new Socket();
                // A 5 KB send buffer and a 5 s connect timeout; a failed connect throws into the
                // catch below.
                clientSocket.setSendBufferSize(1024*5);
                clientSocket.connect(new InetSocketAddress(relayHost,relayPort), 5000);
                this.is=clientSocket.getInputStream();
                this.os=clientSocket.getOutputStream();

                if (timestamp==null || timestamp.equals("") || !isGMS) {
                    // Keeps the last 8 digits of the Unix seconds and prefixes the account:
                    // seconds 1700000123 with account abc give abc-00000123.
                    timestamp = String.valueOf((System.currentTimeMillis()/1000));
                    if (timestamp.length()>8){
                        timestamp = timestamp.substring(timestamp.length()-8);
                    }
                    timestamp = sServerAccount+"-"+timestamp;
                }

                byte[] buffer = InitRequest_VDVR_Talk(sServerAccount,sServerPassword,sVehicleID,timestamp,sendHeader);
                os.write(buffer);

                Log.i("TAG","sendVoice_ffmpeg 001:"+ buffer.length);

                buffer = new byte[16];
                // Only a full 16-byte reply marks the link up, and the reply bytes
                // are not checked. Until then, no data is sent.
                if(readFully(buffer, buffer.length) == 16){
                    connect = true;
                }

            }

            if (connect && clientSocket != null) {
                if (isG726) {
                    int dataSize = byte_pcm.length;
                    // Each 960-byte pack is sent by sendTalkToGK_160 as six 160-byte frames.
                    int pcm_PackSize = 960;

                    // prepend the bytes left over from the previous call
                    byte[] tmp_pcm_data = new byte[dataSize + pcm_ReceiveSize];
                    if (pcm_ReceiveSize > 0)
                        System.arraycopy(pcmData, 0, tmp_pcm_data, 0, pcm_ReceiveSize);
                    System.arraycopy(byte_pcm, 0, tmp_pcm_data, pcm_ReceiveSize, byte_pcm.length);
                    dataSize += pcm_ReceiveSize;
                    Log.d("TAG20210818", "relay talkGK~~");

                    int index = 0;
                    boolean isSucess = false;

                    // Example: 300 leftover bytes plus 1000 new bytes make 1300, so one 960-byte
                    // pack is sent and 340 bytes are kept for the next call. If a send fails, the
                    // loop stops with index unchanged, so the failed pack is kept as well.
                    while(dataSize >= pcm_PackSize){
                        byte[] pcm_pack = new byte[pcm_PackSize];
                        System.arraycopy(tmp_pcm_data,index, pcm_pack,0, pcm_PackSize);
                        isSucess = sendTalkToGK_160(pcm_pack);
                        if (!isSucess) {
                            Log.i("TAG", "sendVoice_ffmpeg A003-1 Break~~");
                            break;
                        }

                        index = index + pcm_PackSize;
                        dataSize = dataSize - pcm_PackSize;
                    }

                    // When every byte was sent, dataSize is 0, so pcm_ReceiveSize becomes 0 and
                    // the old pcmData is ignored.
                    if (dataSize > 0) {
                        pcm_ReceiveSize = dataSize;
                        pcmData = new byte[pcm_ReceiveSize];
                        System.arraycopy(tmp_pcm_data, index, pcmData, 0, pcm_ReceiveSize);
                    }else{
                        pcm_ReceiveSize = dataSize;
                    }

                }else{
                    sendVideoToGK(byte_pcm);
                }
            }

        }catch(Exception e) {
            e.printStackTrace();
            Log.e("TAG","sendVoice_ffmpeg A003 Fail 001:"+ e.getMessage());
            CloseConnection();
        }
    }

    private byte[] ShortToByte_ByteBuffer_Method(short [] input)
    {
        ByteBuffer bb = ByteBuffer.allocate(input.length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.asShortBuffer().put(input);
        return bb.array();
    }

    /**
     * Reads until len bytes arrive or read returns -1, and returns how many arrived; a count below
     * len means the peer closed early. No read timeout is set on these sockets, so it can block
     * indefinitely.
     */
    private int readFully(byte[] b, int len) throws java.io.IOException {
        int got = 0, n;
        while (got < len && (n = is.read(b, got, len - got)) > 0) got += n;
        return got;
    }

    /**
     * Splits one 960-byte pack into six frames, each a 36-byte header plus 160 bytes (196 bytes),
     * so every frame takes its own sequence number. It returns false if not connected or if any
     * write throws; a throw also closes the connection, which stops the caller's loop. pcm must
     * hold at least 960 bytes.
     */
    private boolean sendTalkToGK_160(byte[] pcm) {
        boolean isSucess = false;
        try {
            if (connect && clientSocket != null && os != null) {
                int count = 6;
                for (int i = 0; i < count ; i++){
                    int dataSize = 160;//6 * 160= 960
                    byte[] header = TXStream_Head(true, false, dataSize);
                    byte[] dataBuffer = new byte[36 + dataSize];
                    System.arraycopy(header, 0, dataBuffer, 0, 36);
                    System.arraycopy(pcm, i * dataSize, dataBuffer, 36, dataSize);
                    os.write(dataBuffer);
                    os.flush();
                    isSucess = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendTalkToGK_960_160 009 B002~~");
            isSucess = false;
            CloseConnection();
        }
        return isSucess;
    }

    private boolean sendTalkToGK_960(byte[] pcm) {
        boolean isSucess = false;
        try {
            if (connect && clientSocket != null && os != null) {
                int dataSize = 996;
                int pcm_size = 480;
                byte[] header = TXStream_Head(true, false, dataSize);
                byte[] dataBuffer = new byte[36 + dataSize];
                for (int i = 0; i < (36 + dataSize) ; i++){
                    dataBuffer[i] = 0x00;
                }

                System.arraycopy(header, 0, dataBuffer, 0, 36);
                dataBuffer[36] = 0x01;
                int offset = 40;
                System.arraycopy(pcm, 0, dataBuffer, offset, pcm_size);
                offset += pcm_size + 16;
                System.arraycopy(pcm, pcm_size, dataBuffer, offset, pcm_size);

                os.write(dataBuffer);
                os.flush();
                isSucess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendTalkToGK_960 009 B002~~");
            CloseConnection();
        }
        if(isSucess)Log.i("TAG","send Audio To GK Success,"+(36 + 996));
        return isSucess;
    }

    /**
     * Writes one 36-byte video-type header and then the whole buffer. The key-frame flag is set
     * when the first five bytes equal H265_I_Header. A buffer shorter than five bytes throws
     * inside the try and closes the connection.
     */
    private boolean sendVideoToGK(byte[] dataBuffer) {
        boolean isSucess = false;

        try {
            if (connect && clientSocket != null && os != null) {
                boolean isKeyFrame = false;

                byte[] header_H265 = new byte[5];
                for (int i=0; i<5; i++) {
                    header_H265[i] = dataBuffer[i];
                }
                if (Arrays.equals(H265_I_Header, header_H265) || Arrays.equals(H265_I_Header, header_H265)){
                    isKeyFrame = true;
                }

                byte[] header = TXStream_Head(false, isKeyFrame, dataBuffer.length);
                os.write(header);
                os.write(dataBuffer);
                os.flush();
                isSucess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "sendVideoToGK error~~");
            CloseConnection();
        }

        return isSucess;
    }

    /**
     * Compared with the first five bytes of each buffer that sendVideoToGK sends.
     */
    final byte[] H265_I_Header = new byte[] {0x00, 0x00, 0x00, 0x01, 0x40};

    /**
     * Asks the server at IP_Address:port for a relay address and stores it in relayHost and
     * relayPort. Both are preset to IP_Address and 8900, so a stop or the error fallback leaves
     * those values. It loops until an address is parsed, setStop() is called or three
     * SocketExceptions have occurred; it uses the shared clientSocket and closes it before
     * returning.
     */
    private boolean runVDVR_GetRelaySrvAddr() {
        boolean isSucess = false;

        byte[] NumBuffer_1 = new byte[8];
        byte[] dataBuffer = new byte[1];
        byte[] dataBuffer2 = new byte[4];
        byte[] recvBuffer = new byte[200];
        int PacketLength = 0;

        int errorCount = 0;

        relayHost = IP_Address;
        relayPort = 8900;

        while(m_running) {
            try {
                if (clientSocket == null) {
                    // errorCount grows only in the SocketException handler; ConnectException is
                    // caught earlier, so refused connects, timeouts and unknown hosts retry for as
                    // long as m_running holds.
                    if (errorCount<3){
                        state  = FIND_HEADER ;
                        Log.i("TAG", "001 runVDVR_GetRelaySrvAddr:" + IP_Address + "," + port);
                        clientSocket = new Socket();
                        clientSocket.connect(new InetSocketAddress(IP_Address, Integer.valueOf(port)), 30000);
                        is = clientSocket.getInputStream();
                        os = clientSocket.getOutputStream();

                        String timeStamp = String.valueOf((System.currentTimeMillis() / 1000));
                        if (timeStamp.length() > 8) {
                            timeStamp = timeStamp.substring(timeStamp.length() - 8);
                        }

                        String Timestamp = sServerAccount + "-" + timeStamp;
                        Log.i("TAG", "003 runVDVR_GetRelaySrvAddr:" + sVehicleID + "," + sServerAccount +","+(0));
                        // Request type 0 goes out as the word value 1. The timestamp id has the
                        // same account-plus-8-digits form as the talk login.
                        byte[] buffer = InitRequest_VDVR_GetRelaySrvAddr(0, sServerAccount, sServerPassword, sVehicleID, Timestamp);
                        os.write(buffer);
                    }else{
                        // fall back to the configured address after repeated socket errors
                        relayHost = IP_Address;
                        relayPort = 8900;
                        isSucess = true;
                        CloseConnection();
                        return true;
                    }
                }

                // Reads one byte per pass and slides it into the 8-byte window NumBuffer_1,
                // dropping the oldest byte, until the window reads 3GAP followed by V104, V105 or
                // V103; bytes before the marker are skipped.
                if (state  ==  FIND_HEADER ){
                    int result = is.read(dataBuffer, 0, 1);
                    if (result == 1) {
                        for (int i=0; i<NumBuffer_1.length-1; i++) {
                            NumBuffer_1[i] = NumBuffer_1[i+1];
                        }
                        NumBuffer_1[NumBuffer_1.length - 1] = dataBuffer[0];

                        boolean isV104 = false;
                        boolean isV105 = false;
                        boolean isV103 = false;
                        if (Arrays.equals(NumBuffer_1, (APP_PACKET_TAG + APP_PACKET_VERSION).getBytes())) {
                            isV104 = true;
                        }else if (Arrays.equals(NumBuffer_1, (APP_PACKET_TAG + "V105").getBytes())) {
                            isV105 = true;
                        }else if (Arrays.equals(NumBuffer_1, (APP_PACKET_TAG + "V103").getBytes())) {
                            isV103 = true;
                        }

                        if (isV104 || isV105 || isV103) {
                            // After the marker, 4 bytes are discarded. Next comes a 4-byte
                            // little-endian code that must equal APP_Server_ReplyResult, then the
                            // packet length, which must be at least 8, then 104 more discarded
                            // bytes. Any short read or other code switches to RECONNECT.
                            if (is.read(recvBuffer, 0, 4) < 4) {
                                state  = RECONNECT;
                                continue;
                            }

                            if (is.read(dataBuffer2, 0, 4) < 4) {
                                state  = RECONNECT;
                                continue;
                            }

                            switch (toInt2(dataBuffer2)) {
                                case APP_Server_ReplyResult://32769  0x8001
                                    if (is.read(dataBuffer2, 0, 4) < 4) {
                                        state  = RECONNECT;
                                        continue;
                                    }
                                    PacketLength = toInt2(dataBuffer2);

                                    if (PacketLength < 8) {
                                        state  = RECONNECT;
                                        continue;
                                    }

                                    if (is.read(recvBuffer, 0, 104) < 104) {
                                        state  = RECONNECT;
                                        continue;
                                    }
                                    state  = FIND_DATA ;
                                    break;
                                default:
                                    state  = RECONNECT;
                                    break;
                            }

                        }

                    }else if (result < 0){
                        // read returned -1, so the server closed the stream.
                        state  = RECONNECT;
                    }
                }else if (state  ==  FIND_DATA ){
                    // Skips PacketLength - 8 bytes, then reads four address bytes a, b, c, d,
                    // which become the string a.b.c.d, and a 4-byte little-endian port, where 2C
                    // 23 00 00 gives 9004. recvBuffer holds 200 bytes, so a PacketLength above 208
                    // throws, and the generic catch then reconnects.
                    if (is.read(recvBuffer, 0, PacketLength - 8) < PacketLength - 8) {
                        state  = RECONNECT;
                        continue;
                    }

                    int[] IP = new int[4];
                    boolean isServerContentFound = true;
                    for (int i = 0; i < IP.length; i++) {

                        if (is.read(dataBuffer, 0, 1) < 1) {
                            state  = RECONNECT;
                            isServerContentFound = false;
                            break;
                        }
                        IP[i] = dataBuffer[0] & 0xFF;
                    }

                    if (!isServerContentFound) {
                        state  = RECONNECT;
                        continue;
                    }
                    relayHost = String.format("%d.%d.%d.%d", IP[0], IP[1], IP[2], IP[3]);

                    if (readFully(dataBuffer2, 4) < 4) {
                        state  = RECONNECT;
                        continue;
                    }else {
                        relayPort = toInt2(dataBuffer2);
                    }

                    isSucess = true;
                    // On success the lookup socket is closed, so sendVoice_ffmpeg opens a fresh
                    // one to the relay.
                    CloseConnection();
                    break;
                }
                else{
                    // Covers RECONNECT: drop the socket and pause; clientSocket is then null, so
                    // the next pass connects again.
                    CloseConnection();

                    try {
                        if (m_running) {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(3000);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (SocketTimeoutException e) {

                CloseConnection();

                try {
                    if (m_running) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (java.net.ConnectException e) {

                CloseConnection();

                try {
                    if (m_running) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (java.net.UnknownHostException e) {
                e.printStackTrace();

                CloseConnection();

                try {
                    if (m_running) {
                        Thread.sleep(2000);
                    }else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (java.net.SocketException e) {
                // On the third SocketException, the next pass takes the fallback branch and
                // returns true.
                errorCount += 1;

                CloseConnection();

                try {
                    if (m_running) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();

                try {
                    if (m_running) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        CloseConnection();

        return isSucess;
    }

    /**
     * Builds the 500-byte lookup request with little-endian words: 3GAPV104 at offset 0 and words
     * 1, 0x86, 84 at offsets 8 to 19. Monitor ID, password and timestamp fill 32-byte slots at 20,
     * 52 and 84, then words 1, 84, 1 take 116 to 127. The unit ID fills a 64-byte slot at 128, and
     * relaysrv_addr_type + 1, 0, 0 take 192 to 203. The rest stays zero and is sent too. A string
     * longer than its slot overwrites the next field, and a null one throws.
     */
    public byte[] InitRequest_VDVR_GetRelaySrvAddr(int relaysrv_addr_type, String sMonitorID, String sMonitorPassword,String sUnitID,String sTXSrv_TimeStamp) {
        int i=0;
        byte[] buf = new byte[500];

        for (i = 0; i < buf.length; i++) {
            buf[i] = 0x00;
        }

        int idx = 0;

        System.arraycopy(APP_PACKET_TAG.getBytes(), 0, buf, idx, APP_PACKET_TAG.getBytes().length); // Tag
        idx += APP_PACKET_TAG.getBytes().length;

        System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, buf, idx, APP_PACKET_VERSION.getBytes().length); // APP Version
        idx += APP_PACKET_VERSION.getBytes().length;

        int Request_VALUE = 0;

        //step 1
        Request_VALUE = 1;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        //step 2
        Request_VALUE = APP_Client_ControlDevice;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        //step 3
        Request_VALUE = 84;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        //request parameter 1. Monitor ID
        System.arraycopy(sMonitorID.getBytes(), 0, buf, idx, sMonitorID.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        //request parameter 2. Monitor Password
        System.arraycopy(sMonitorPassword.getBytes(), 0, buf, idx, sMonitorPassword.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        //request parameter 3. TimeStamp
        System.arraycopy(sTXSrv_TimeStamp.getBytes(), 0, buf, idx, sTXSrv_TimeStamp.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        //step 4
        Request_VALUE = 1;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        //step 5
        Request_VALUE = 84;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        Request_VALUE = 1;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        //request parameter. Unit ID
        System.arraycopy(sUnitID.getBytes(), 0, buf, idx, sUnitID.getBytes().length);
        idx += APP_LARGE_TXTSIZ;

        //step 6
        Request_VALUE = relaysrv_addr_type + 1;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        Request_VALUE = 0x00;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);
        idx += 4;

        Request_VALUE = 0x00;
        System.arraycopy(toByteArray2(Request_VALUE), 0, buf, idx, 4);

        return buf;
    }


    /**
     * Little-endian encode: each pass stores the current top byte at the next lower index, from 3
     * down to 0, and then shifts left, so buff[0] gets the lowest byte. Example: 164 gives A4 00
     * 00 00, and 0x8001 gives 01 80 00 00.
     */
    private byte[] toByteArray2(int data) {
        byte[] buff = new byte[4];
        for (int i = 3; i >= 0; i--) {
            buff[i] = Integer.valueOf(data >>> 24).byteValue();
            data = data << 8;
        }

        return buff;
    }


    /**
     * Inverse of toByteArray2: b[3] is read first and shifted up, so b[0] ends as the lowest byte,
     * and 01 80 00 00 gives 0x8001. Only the first four bytes of b are read.
     */
    public int toInt2(byte[] b){
        int res = 0;
        for (int i = 3; i >= 0; i--) {
            res = res << 8;
            res |= b[i] & 0xff;
        }
        return res;
    }

    /**
     * Closes the input, output and socket in turn, ignoring close errors, and nulls each, so a
     * second call does nothing more. Resetting connect and serialNo makes the next
     * sendVoice_ffmpeg call reconnect, log in again and restart numbering.
     */
    private void CloseConnection(){
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {}
            is = null;
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {}
            os = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (Exception e) {}
            clientSocket = null;
        }
        connect = false;
        serialNo=0;
    }




    /**
     * Builds the 180-byte talk login: 3GTXV100 at 0, TXService_Type_AppLogin (2) at 8, and length
     * 164 (180 minus this 16-byte head) at 12. Monitor ID, password and timestamp fill 32-byte
     * slots at 16, 48 and 80, and the unit ID fills a 64-byte slot at 112. Three command bytes
     * follow at 176 to 178, and byte 179 stays zero. isG726, fed from sendHeader, picks the second
     * command byte: 0x70 or 33.
     */
    private byte[] InitRequest_VDVR_Talk(String sMonitorID, String sMonitorPassword,String sUnitID,String sTXSrv_TimeStamp, boolean isG726) {
        int i=0;
        int idx = 0;

        int PktCode = TXService_Type_AppLogin;
        byte[] buffer = new byte[180];

        for (i = 0; i < buffer.length; i++) {
            buffer[i] = 0x00;
        }

        System.arraycopy(TXSERVICE_TAG.getBytes(), 0, buffer, idx, TXSERVICE_TAG.getBytes().length); // Tag(TXService)
        idx += TXSERVICE_TAG.getBytes().length;

        System.arraycopy(TXSERVICE_VERSION.getBytes(), 0, buffer, idx, TXSERVICE_VERSION.getBytes().length); // Version(TXService)
        idx += TXSERVICE_VERSION.getBytes().length;

        System.arraycopy(toByteArray2(PktCode), 0, buffer, idx, 4);
        idx += 4;

        int Packet_Length = 164;

        int Command_1 = 0;
        int Command_2 = 0;
        int Command_3 = 0;

        System.arraycopy(toByteArray2(Packet_Length), 0, buffer, idx, 4);
        idx += 4;

        System.arraycopy(sMonitorID.getBytes(), 0, buffer, idx, sMonitorID.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        System.arraycopy(sMonitorPassword.getBytes(), 0, buffer, idx, sMonitorPassword.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        System.arraycopy(sTXSrv_TimeStamp.getBytes(), 0, buffer, idx, sTXSrv_TimeStamp.getBytes().length);
        idx += APP_SMALL_TXTSIZ;

        System.arraycopy(sUnitID.getBytes(), 0, buffer, idx, sUnitID.getBytes().length);
        idx += APP_LARGE_TXTSIZ;


        Command_1 = 1;
        if(isG726){
            Command_2 = 0x70;
            Command_3 = 0;
        }else{
            Command_2 = 33;
            Command_3 = 0;
        }

        System.arraycopy(new byte[]{(byte)Command_1}, 0, buffer, idx, 1);
        idx += 1;

        System.arraycopy(new byte[]{(byte)Command_2}, 0, buffer, idx, 1);
        idx += 1;

        System.arraycopy(new byte[]{(byte)Command_3}, 0, buffer, idx, 1);
        idx += 1;

        return buffer;
    }

    /**
     * Builds the 36-byte header that precedes each stream payload, with little-endian words:
     * 3GTSV100 at 0, sequence number at 8, rounded Unix seconds at 12 and payload length at 16.
     * Byte 20 is 1, byte 21 is 2 for audio or 1 for video, and bytes 22 and 23 are 0. Audio puts
     * 0x41 and 3 at bytes 24 and 25. Video puts 0x56, 4 and 10 at 24 to 26, bit rate 256 at 28,
     * and 0x10 for key frames or 0x12 otherwise at byte 33.
     */
    private byte[] TXStream_Head(boolean isAudioStream, boolean isKeyFrame, int payloadsize) {
        int i=0;

        byte[] buf = new byte[36];
        for (i = 0; i < buf.length; i++) {
            buf[i] = 0x00;
        }

        // Each header uses one number and wraps from 2147482647 back to 1, so the numbers stay
        // positive.
        if (serialNo >= 2147482647) {
            serialNo = 0;
        }
        serialNo ++;

        int idx = 0;

        // 標籤，長度必須是4
        System.arraycopy(TXSTREAM_TAG.getBytes(), 0, buf, idx, TXSTREAM_TAG.getBytes().length); // Tag(TXStream)
        idx += TXSTREAM_TAG.getBytes().length;

        // 版本，長度必須是4
        System.arraycopy(TXSTREAM_VERSION.getBytes(), 0, buf, idx, TXSERVICE_VERSION.getBytes().length); // Version
        idx += TXSTREAM_VERSION.getBytes().length;

        // Sequential Number
        System.arraycopy(toByteArray2(serialNo), 0, buf, idx, 4);
        idx += 4;

        // System.TimeStamp
        Date currDate = new Date();
        double timestamp = currDate.getTime()/1000.0;//取秒
        System.arraycopy(toByteArray2((int) Math.round(timestamp)), 0, buf, idx, 4);
        idx += 4;

        // Payload_Length
        System.arraycopy(toByteArray2(payloadsize), 0, buf, idx, 4);
        idx += 4;

        // Device_Type
        int UnKnow = 0x01;
        System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
        idx += 1;

        if(isAudioStream) {
            UnKnow =2;
        }else {
            UnKnow =1;
        }
        System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
        idx += 1;

        // Device_Status
        UnKnow = 0;
        System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
        idx += 1;

        // GPS_Status
        UnKnow = 0;
        System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
        idx += 1;

        if(isAudioStream) {
            UnKnow = 0x41;
            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;

            UnKnow = 3;

            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;
        }else{
            UnKnow = 0x56;
            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;

            UnKnow = 4;

            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;

            //PlayPT
            byte ptpy = ByteBuffer.allocate(4).putInt(10).array()[3];//0x0a;
            System.arraycopy(new byte[]{ptpy}, 0, buf, idx, 1);
            idx += 1;

            //Crypt
            UnKnow = 0;
            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;

            //Bit_Rate
            int Bit_Rate = Math.round(256);
            System.arraycopy(toByteArray2(Bit_Rate), 0, buf, idx, 4);
            idx += 4;

            //Remain_Storage_Space
            UnKnow = 0;
            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
            idx += 1;

            // 幀類型
            if (isKeyFrame) {
                UnKnow = 0x10;
            }else{
                UnKnow = 0x12;
            }
            System.arraycopy(new byte[]{(byte)UnKnow}, 0, buf, idx, 1);
        }

        return buf;
    }

}
