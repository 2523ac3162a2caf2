/*
 * Holds one device's account, address, Wi‑Fi and status data, and runs microphone capture for a
 * talk session. Most flags are "Y"/"N" strings. Settings are plain fields read and written through
 * accessors that implement several interfaces. Streaming threads, timers and audio objects are
 * transient, so Java serialization of a device keeps only its settings. The inner getMicAudio
 * thread shares the outer audioRecord, m_videoThread, isRelay and isOpenVoice fields. It keeps
 * reading, encoding and sending microphone audio only while those say a direct call is open, so
 * the caller must set the video thread and the voice flag before starting it.
 */
package com.jalviria.vacroncam3.tool.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.relay_voice.GetMicAutio_Relay;
import com.jalviria.vacroncam3.tool.relay_voice.ToTalk_GMS;

import java.io.Serializable;
import java.util.Timer;

public class DeviceManagement implements DeviceAccount_I, DeviceP2PAcc_I, DeviceCarAcc_I, DeviceFunction_I, Device_Status_I, Serializable {

    public boolean isOpenPlayer;
    /**
     * Read by the microphone thread on every loop pass, hence volatile; setting it to null from
     * another thread ends capture at the next check.
     */
    public transient volatile GetVideoThread_P2P m_videoThread;
    public transient GetVideoThread_P2P m_audioThread;

    public transient GetVideoThread_DK_IP m_videoThread_DK_IP;
    public transient GetVideoThread_DK_IP m_videoThread_DK_IP_Audio;

    public transient GetVideoThread_IPCam_IP m_videoThread_IPCam_IP;
    public transient GetVideoThread_IP m_videoThread_IP;
    public transient GetVideoThread_IP m_videoThread_IP_Audio;
    public transient GetVideoThread_WiFi_Simple_Connect m_SCvideoThread;
    /**
     * Timers are transient like the threads, so a deserialized device starts with these null
     * rather than with old scheduled work.
     */
    public transient Timer m_videoTimer = null;
    public transient Timer m_videoTimer_Audio = null;
    public transient Timer m_audioTimer = null;


    //基本帳號及裝置資料
    String type = "";
    String name = "";
    String id = "";
    String ip = "";
    String port = "";
    String hport = "";
    String acc = "";
    String pwd = "";
    String ch = "-1";
    String tot_ch = "0";
    //車機
    String uid = "";
    String deviceid = "";
    String vehicleid = "";
    String permission = "";
    //wifi帳號
    String ssid = "";
    String ssid_pwd = "";

    //P2P資料
    String serial_NO = "";
    /**
     * Flag fields here use the strings "Y" and "N"; the microphone thread compares isRelay and
     * isOpenVoice with equals, so any other value counts as "not N" or "not Y".
     */
    String is_P2P = "N";

    String mac = "";
    String isVoice = "N";
    String isGps = "N";
    String isAudio = "N";
    String conn_status = "";  //連線狀態
    String onLine = "N"; //設備是否在線
    String isOpenMap = "N"; //是否開始地圖
    String isOpenAudio = "N"; //是否開啟聲音
    /**
     * Volatile because another thread sets it while the microphone thread polls it; setting it to
     * anything but "Y" stops sending and ends the capture loop.
     */
    volatile String isOpenVoice = "N";  //是否打開麥克風
    String isPlayVideo = "N"; //是否正在顯示影像
    String playCH = "1";       //目前播放
    String wifi_is_conn = "N";
    String wifi_name = "";
    String wifi_pwd = "";
    String is_main = "N";//副機
    String is_audio = "N";
    String GPS = "";
    String GMS_device_onLine_Status = "0";//彈開通話階段裝置ON-
    /**
     * Capture and sending go on only while this is "N"; switching it to "Y" mid-call makes the
     * microphone thread stop after its current read.
     */
    volatile String isRelay = "N";//是否接力通話、或好友通話中
    String is_push = "N";

    /**
     * Shared with getMicAudio.run, which stops and releases whatever recorder is here at start,
     * installs its own, and releases and nulls it on exit.
     */
    public transient AudioRecord audioRecord = null;
    public transient GetMicAutio_Relay gmaRelay = null;
    /**
     * Set by createGetMicAudio; holding a reference here does not start the thread.
     */
    public transient getMicAudio gma = null;
    public transient ToTalk_GMS gmaGMS = null;
    public int index = 0;

    /**
     * Only the listed fields are filled; address details come later from setP2PDevice, setIPDevice
     * or setCarDevice, and the other flags keep their defaults.
     */
    public DeviceManagement(String type, String name, String acc, String pwd, String ch, String serial_NO, String is_P2P,String is_push) {
        this.type = type;
        this.name = name;
        this.acc = acc;
        this.pwd = pwd;
        this.ch = ch;
        this.serial_NO = serial_NO;
        this.is_P2P = is_P2P;
        this.is_push = is_push;
    }
    /**
     * Not transient, so this choice survives serialization along with the account data.
     */
    boolean isSimple_Connect = false;
    public void setIsSimple_Connect(boolean isSimple_Connect){
        this.isSimple_Connect = isSimple_Connect;
    }
    public boolean getIsSimple_Connect(){
        return isSimple_Connect;
    }
    public void setGPS(String GPS){
        this.GPS = GPS;
    }
    public String getGPS(){
        return this.GPS;
    }
    public void setGMS_device_onLine_Status(String GMS_device_onLine_Status){
        this.GMS_device_onLine_Status = GMS_device_onLine_Status;
    }
    public String getGMS_device_onLine_Status(){
        return this.GMS_device_onLine_Status;
    }

    //基本帳號及裝置資料
    public void setP2PDevice(String uid, String mac) {
        this.uid = uid;
        this.mac = mac;
        this.port = "80";
    }

    public void setIPDevice(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * Reuses the same ip and port fields as an IP device, so a device can hold only one address at
     * a time.
     */
    public void setCarDevice(String ip, String port, String deviceid) {
        this.ip = ip;
        this.port = port;
        this.deviceid = deviceid;
    }

    public void setWiFiDate(String wifi_is_conn, String wifi_name, String wifi_pwd){
        this.wifi_is_conn = wifi_is_conn;
        this.wifi_name = wifi_name;
        this.wifi_pwd = wifi_pwd;
    }

    ;

    public void setStatus(String is_main, String is_audio) {
        this.is_main = is_main;
        this.is_audio = is_audio;

    }
    /**
     * Reads is_main, the same field written by setStatus and setIs_main.
     */
    public String getIS_Maim(){
        return is_main;
    }
    public void setIs_main(String is_main){
        this.is_main = is_main;
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String getPort() {
        return port;
    }

    /**
     * hport is kept apart from port and is not part of any implemented interface.
     */
    public String getHPort() {
        return hport;
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    public void setHPort(String hport) {
        this.hport = hport;
    }

    @Override
    public String getAcc() {
        return acc;
    }

    @Override
    public void setAcc(String acc) {
        this.acc = acc;
    }

    @Override
    public String getPwd() {
        return pwd;
    }

    @Override
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getTot_ch() {
        return tot_ch;
    }

    public void setTot_ch(String tot_ch) {
        this.tot_ch = tot_ch;
    }

    @Override
    public String getCh() {
        return ch;
    }

    @Override
    public void setCh(String ch) {
        this.ch = ch;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String getDeviceid() {
        return deviceid;
    }
    public String getPermission(){
        return permission;
    }
    public void setPermission(String permission){
        this.permission = permission;
    }

    public String getVehicleid(){
        return vehicleid;
    }

    @Override
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }
    public void setVehicleid(String vehicleid){
        this.vehicleid = vehicleid;
    }

    @Override
    public String getWifi_is_conn() {
        return wifi_is_conn;
    }

    @Override
    public void setWifi_is_conn(String wifi_is_conn) {
        this.wifi_is_conn = wifi_is_conn;
    }

    @Override
    public String getWifi_name() {
        return wifi_name;
    }

    @Override
    public void setWifi_name(String wifi_name) {
        this.wifi_name = wifi_name;
    }

    @Override
    public String getWifi_pwd() {
        return wifi_pwd;
    }

    @Override
    public void setWifi_pwd(String wifi_pwd){
        this.wifi_pwd = wifi_pwd;
    };

    @Override
    public String getSsid() {
        return ssid;
    }
    ;

    @Override
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String getSsid_pwd() {
        return ssid_pwd;
    }

    @Override
    public void setSsid_pwd(String ssid_pwd) {
        this.ssid_pwd = ssid_pwd;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }



    @Override
    public String getIsVoice() {
        return isVoice;
    }

    @Override
    public void setIsVoice(String isVoice) {
        this.isVoice = isVoice;
    }

    @Override
    public String getIsGps() {
        return isGps;
    }

    @Override
    public void setIsGps(String isGps) {
        this.isGps = isGps;
    }

    @Override
    public String getIsAudio() {
        return isAudio;
    }

    @Override
    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

    @Override
    public String getIsPush() {
        return is_push;
    }

    @Override
    public void setIsPush(String is_push) {
        this.is_push = is_push;
    }
    ;



    @Override
    public String getConn_status() {
        return conn_status;
    }

    @Override
    public void setConn_status(String conn_status) {
        this.conn_status = conn_status;
    }

    @Override
    public String getOnLine() {
        return onLine;
    }

    @Override
    public void setOnLine(String onLine) {
        this.onLine = onLine;
    }

    @Override
    public String getIsOpenMap() {
        return isOpenMap;
    }

    @Override
    public void setIsOpenMap(String isOpenMap) {
        this.isOpenMap = isOpenMap;
    }

    @Override
    public String getIsOpenAudio() {
        return isOpenAudio;
    }

    @Override
    public void setIsOpenAudio(String isOpenAudio) {
        this.isOpenAudio = isOpenAudio;
    }

    @Override
    public String getIsOpenVoice() {
        return isOpenVoice;
    }

    @Override
    public void setIsOpenVoice(String isOpenVoice) {
        this.isOpenVoice = isOpenVoice;
    }

    @Override
    public String getIsPlayVideo() {
        return isPlayVideo;
    }

    @Override
    public void setIsPlayVideo(String isPlayVideo) {
        this.isPlayVideo = isPlayVideo;
    }

    @Override
    public String getPlayCH() {
        return playCH;
    }

    @Override
    public void setPlayCH(String playCH) {
        this.playCH = playCH;
    }

   public void setSerial_NO(String serial_NO){
        this.serial_NO = serial_NO;
   }
   public String getSerial_NO(){
        return serial_NO;
   }
    public void setIs_P2P(String is_P2P){
        this.is_P2P = is_P2P;
    }
    public String getIs_P2P(){
        return is_P2P;
    }
    // 視訊執行
    public void setM_videoThread(GetVideoThread_P2P m_videoThread){
        this.m_videoThread = m_videoThread;
    }
    public void setM_videoTimer(Timer m_videoTimer){
        this.m_videoTimer = m_videoTimer;
    }
    public GetVideoThread_P2P getM_videoThread(){
        return m_videoThread;
    }
    public Timer getM_videoTimer(){
        return m_videoTimer;
    }
    // 音量執行
    public void setM_audioThread(GetVideoThread_P2P m_audioThread){
        this.m_audioThread = m_audioThread;
    }
    public void setM_audioTimer(Timer m_audioTimer){
        this.m_audioTimer = m_audioTimer;
    }
    public GetVideoThread_P2P getM_audioThread(){
        return m_audioThread;
    }
    public Timer getM_audioTimer(){
        return m_audioTimer;
    }

    public void setIsRelay(String isRelay) {this.isRelay = isRelay;}
    public String getIsRelay() {return this.isRelay;}
    /**
     * A recorder handed in here will be stopped and released by the next getMicAudio run, which
     * then replaces it.
     */
    public void setAudioRecord(AudioRecord audioRecord){
        this.audioRecord = audioRecord;
    };

    /**
     * Plain fields like isFull are not transient, so they are serialized with the device.
     */
    boolean isFull = false;
    public void setIsFull(boolean isFull){
        this.isFull = isFull;
    };
    public boolean getIsFull(){
        return this.isFull;
    };
    public  void setIsOpenPlayer(boolean isOpenPlayer){
        this.isOpenPlayer = isOpenPlayer;
    };
    public  boolean getIsOpenPlayer(){
        return this.isOpenPlayer;
    };
    /**
     * Builds a new capture thread for call channel callCh and overwrites gma; the caller must
     * still call start(). An earlier gma is not stopped here and runs until its own loop condition
     * fails.
     */
    public void createGetMicAudio(int callCh){
        gma = new getMicAudio(callCh);
    };

    /**
     * 這裡是真正執行擷取MIC資料的執行緒
     * 之後將麥克風資料透過P2P Lib 送出
     *
     */
    public class getMicAudio extends Thread {
        /**
         * At 8000 samples per second, each 320-sample read below covers 320 / 8000 = 0.04 s, i.e.
         * 40 ms of audio.
         */
        final int sampleRate = 8000;  //採樣率
        /**
         * Volatile so setIsRuning from another thread is seen by the capture loop.
         */
        volatile boolean isRuning = false;//用來控制執行緒是否正在運作。
        final int Audio_Format_channelConfig = AudioFormat.CHANNEL_IN_MONO; //聲道為單聲道
        final int Audio_Format_bitSize = AudioFormat.ENCODING_PCM_16BIT; // 一次取16個位元

        /**
         * Filled in run from AudioRecord.getMinBufferSize, a size in bytes, and passed straight to
         * the AudioRecord constructor.
         */
        int recordBufSize = 0;//錄音緩衝區
        int radSize = 320;
        /**
         * Created on the first successful read and dropped when run ends, so each run gets a fresh
         * codec.
         */
        G711UCodec g711u;
        String TdeviceId = "";
        String TserverIP= "";
        int TserverPort= 0;
        String TserverAccount = "";
        String TserverPassword = "";
        /**
         * Passed to m_videoThread.reSetCall once before capture starts.
         */
        int callCh = 0;

        /**
         * 建構是
         * @param callCh
         */
        public getMicAudio(int callCh) {
            this.callCh = callCh;
        }

        /**
         * Setting false ends the loop after the current blocking read returns. Setting it before
         * run begins has no effect, because run sets it true after recording starts.
         */
        public void setIsRuning(boolean isRuning){
            this.isRuning = isRuning;
        }

        /**
         * Steps in order: free any old recorder, open a new 8 kHz mono 16-bit microphone recorder,
         * reset the call on the video thread, then loop reading, encoding and sending. Cleanup
         * always runs at the end, whether the loop ended normally or setup threw.
         */
        @Override
        public void run() {

            // An old recorder may be in a state where stop throws; the exception is swallowed so
            // capture can still start.
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
            } catch (Exception e) {

            }
            try {
                recordBufSize = AudioRecord.getMinBufferSize(
                        sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize);//配置錄音的參數
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,   //這裡的 MediaRecorder.AudioSource.MIC 是聲音來源 MIC
                        sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize,
                        recordBufSize);
                audioRecord.startRecording();
                // Set only after startRecording succeeds; if setup throws, the loop never runs and
                // cleanup releases the partly built recorder.
                isRuning = true;


                // Shorts, not bytes, because the format is 16-bit PCM: 320 shorts hold 640 bytes
                // of raw audio per read.
                short[] sendByte = new short[radSize];
                // The call on the video thread is reset only when a direct call is open at start;
                // otherwise the loop below does not run either.
                if(m_videoThread != null && isRelay.equals("N") && isOpenVoice.equals("Y")) {
                    m_videoThread.reSetCall(callCh);
                }

            // All four conditions are checked before every read, so clearing the thread or the
            // flags, or calling setIsRuning(false), stops capture.
            while(isRuning && isRelay.equals("N") && m_videoThread != null && isOpenVoice.equals("Y")){
                    // Returns the number of 16-bit samples read, at most 320.
                    int bufferReadResult = audioRecord.read(sendByte, 0, sendByte.length); //因為上面設定 bit size 是 16bit ,所以這裡 sendByte 是用 short[]
                    // A negative value is an error code from AudioRecord and ends the loop.
                    if (bufferReadResult < 0) {
                        break;
                    }
                    if (bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION) {
                        try {

                            if (g711u == null) {
                                g711u = new G711UCodec();
                            }
                            // One output byte per sample: 320 samples, or 640 bytes of PCM, become
                            // 320 bytes to send.
                            byte[] g711Data = new byte[bufferReadResult];
                            g711u.encode(sendByte, bufferReadResult, g711Data, 0);
                            // Checked again after the read and encode, since another thread may
                            // have ended the call during the blocking read.
                            if(isRelay.equals("N") && isOpenVoice.equals("Y")) {
                                m_videoThread.sendCallData(g711Data, false);
                            }
                        } catch (Exception e) {
                            // A failure on one chunk is logged and skipped; capture continues with
                            // the next read.
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception t) {
                // Failures in setup or reading are logged, and control falls through to the
                // cleanup below.
                t.printStackTrace();
            }
            // Runs on every exit path, so the microphone is released and the shared field cleared
            // for the next capture thread.
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = null;
            }
            if(g711u != null){
                g711u = null;
            }
        }
    }

}
