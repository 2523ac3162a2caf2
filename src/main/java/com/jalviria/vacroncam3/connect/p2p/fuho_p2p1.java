/*
 * Runs a UDP media session with a device over a socket handed in by GetVideoThread_P2P. It uses
 * text control messages and binary media packets. process_p2p1 or process_p2p3 sends a request,
 * starts SendP2PThread to repeat it, then blocks in a receive loop. That loop reads the token,
 * resolution and frame rate from text replies and rebuilds frames from numbered packets. Finished
 * frames go to gt for live view or playback, or to DownLoad_P2P when downloading, and G.711 µ-law
 * audio is played through an AudioTrack. sendCallData sends microphone audio and encoded camera
 * frames back in the same packet header.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * One instance serves one GetVideoThread_P2P. Its fields are shared by the blocking receive loop,
 * SendP2PThread, the call thread and the changeAudio thread, so state set in one of them is seen
 * by the others.
 */
public class fuho_p2p1 {
    /**
     * Receive timeout in milliseconds for the sub stream, while TIMEOUT_Main is the one for the
     * main stream. A single timeout ends a receive loop, because the loop stops once tries reaches
     * 1, so these values are how long the stream may go silent.
     */
    private final int TIMEOUT = 3000;
    private final int TIMEOUT_Main = 10000;
    /**
     * process_p2p1 replaces server_ip and server_port with the address a reply came from.
     * changeAudio and the call thread read them again later, so once the address has been reset
     * they send to that address too.
     */
    private String server_ip = "", server_port = "", device_id = "", tokenid = "";
    private GetVideoThread_P2P gt = null;
    private String s_ip = "0.0.0.0";
    private String s_port = "-1";
    /**
     * The socket belongs to the caller, and this class only sends on it, receives on it and
     * changes its timeout and buffer size.
     */
    DatagramSocket ds = null;
    /**
     * One flag per channel number 0 to 63, set when a first packet of type 3 or 4 arrives for that
     * channel, and cleared when process_p2p3 starts.
     */
    private boolean[] isH265 = new boolean[64];
    private boolean haveIFrame;
    boolean[] isI = new boolean[64];
    /**
     * Target for status messages. The first constructor swaps it for gt.getHandDownload() in
     * download mode.
     */
    private Handler handler = null;
    /**
     * Playback window as two strings, index 0 for the start and index 1 for the end. process_p2p1
     * parses both with the pattern yyyy-MM-dd+HH:mm:ss, so they must use that form for download
     * progress to work.
     */
    String[] PBTime_SE;
    boolean  isLiveVideo=true,isPushVideo = false,isDownload=false;
    boolean bIsCreateFile=false;
    /**
     * Output streams for a raw .h264 dump, used by createFile, wirteToFile and saveToMP4.
     */
    FileOutputStream fos=null,fos_Audio=null;
    String fileName="";
    String audioFileName="";
    int iVideoFrameRate = 25;
    GetDownloadSubThread subThread=null;
    long currDateTime=0;
    boolean isDual = false;
    private String saveFileNameLead="";
    /**
     * Guards the end-of-download step so the recorder is stopped and the result message is sent
     * only once per instance.
     */
    boolean isDownloadFinish = false;
    /**
     * Becomes true after message 201 is sent on the first delivered frame. The process methods
     * never reset it, so each instance sends that message once.
     */
    boolean isEBtn = false;
    /**
     * Main-stream watchdog: lastTime moves forward whenever a frame is delivered for a channel
     * whose isI flag is set. When currentTime passes lastTime plus aimsTime (20000 ms),
     * gt.changSub_P2P() is called.
     */
    long lastTime = 0;
    long currentTime = 0;
    long aimsTime = 20000;

    /**
     * Address and port of the peer that answered a p2p1 request. isResetAddress keeps them fixed
     * and, being a field, stops the request fan-out in every later process_p2p1 call on this
     * instance too.
     */
    InetAddress p2p1ReSetIP;
    int p2p1ReSetPort = 0;
    boolean isResetAddress = false;
    /**
     * False until the peer answers. While false, SendP2PThread repeats the request packet, and
     * after that it sends the p2p2 packet instead.
     */
    boolean isGetP2P1_3 = false;
    /**
     * Maps a channel number to {width, height} as strings taken from an "R=WxH" field. Frames of a
     * channel without an entry are dropped.
     */
    public HashMap<Integer,String[]> aryWH;
    /**
     * Entries with "Address" and "Port" keys, used by process_p2p1 to send the p2p1 request to
     * every listed server. Only the first constructor fills it.
     */
    ArrayList<HashMap<String, String>> addrAry;

    /**
     * First constructor: takes the UI handler, the live or playback mode and, for playback, the
     * time window, push flag and download flag from gt. In download mode the handler is replaced
     * by the download handler, and it also loads the address list used by process_p2p1.
     */
    public fuho_p2p1(String server_ip,String server_port,String device_id,String tokenid,GetVideoThread_P2P gt,DatagramSocket ds){
        isStop = false;
        this.server_ip = server_ip;
        this.server_port = server_port;
        this.device_id = device_id;
        this.tokenid = tokenid;
        this.gt = gt;
        this.ds = ds;
        Arrays.fill(isH265,false);
        aryWH = new HashMap<Integer,String[]>();
        Arrays.fill(isI,false);
        this.handler = gt.getHand();
        this.isLiveVideo  = gt.getIsLiveVideo();
        if(!this.isLiveVideo) {
            PBTime_SE = gt.getPBTime_SE();
            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();
            if(isDownload){
                this.handler = gt.getHandDownload();
            }
        }
        if(gt!=null) {
            addrAry = gt.getAddressList();
        }
    }
    /**
     * Second constructor: also stores s_ip, s_port and localIndex. It does not load the address
     * list or swap in the download handler.
     */
    public fuho_p2p1(String server_ip,String server_port,String device_id,String tokenid,
                 GetVideoThread_P2P gt,DatagramSocket ds,int localIndex,String s_ip,String s_port){
        isStop = false;
        this.s_ip = s_ip;
        this.s_port = s_port;
        this.localIndex = localIndex;
        this.server_ip = server_ip;
        this.server_port = server_port;
        this.device_id = device_id;
        this.tokenid = tokenid;
        this.gt = gt;
        this.ds = ds;
        Arrays.fill(isH265,false);
        aryWH = new HashMap<Integer,String[]>();
        Arrays.fill(isI,false);
        this.handler = gt.getHand();
        this.isLiveVideo  = gt.getIsLiveVideo();
        if(!this.isLiveVideo) {
            PBTime_SE = gt.getPBTime_SE();
            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();
        }
    }
    /**
     * Cleared by the constructors and at the start of both process methods. Every loop and sender
     * in the class stops once it is true.
     */
    boolean isStop = false;
    /**
     * Sends one p2p3 request on a new thread, carrying only the device, token and "A:" audio
     * value, to ask for a different audio setting. It does not wait for any reply. The packet is
     * sent only while gt is running, no channel change is pending and the session is not stopped,
     * and any error is only logged.
     */
    public void changeAudio(final String audio){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] tmp = new byte[10240];
                    String splitStr = new String(Util.VCP_SPLIT_CHAR);
                    String dataStr = "M:" + "p2p" + 3
                            + splitStr
                            + "I:" + device_id
                            + splitStr
                            + "K:" + tokenid
                            + splitStr
                            + "A:" + audio;
                    // VCP framing: "VCP", the separator, "L:" plus the body length in characters,
                    // the separator, then the body. For example, a body "M:p2p2" of 6 characters
                    // becomes VCP, separator, "L:6", separator, "M:p2p2".
                    dataStr = "VCP" + splitStr +
                            "L:" + dataStr.length() + splitStr +
                            dataStr;
                    InetAddress iNetAddress = InetAddress.getByName(server_ip);
                    // Integer.valueOf throws on a non-numeric port, and the catch below only logs
                    // it.
                    DatagramPacket dp_send = new DatagramPacket(dataStr.getBytes(), dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));
                    DatagramPacket dp = new DatagramPacket(tmp, tmp.length);
                    if(gt.getIsRunning()&&!gt.getisChangeCH()&&!isStop) {
                        ds.send(dp_send);
                    }

                }catch (Exception ex){
                    Log.d("TAG20210818","changeAudio err");
                }
            }

        }).start();
    }
    /**
     * Request and p2p2 packets shared with SendP2PThread. Each process method builds them before
     * starting the thread and sets both to null when its loop ends.
     */
    DatagramPacket dp_send_p2p1_3;
    DatagramPacket dp_send_p2p2;

    /**
     * Keep-alive sender: once a second, until setCancel or gt stops, it sends the request packet
     * until the answer arrives and then the p2p2 packet. Every exception, including a send on a
     * packet that has just been cleared, is swallowed, so the loop keeps going.
     */
    class SendP2PThread extends Thread{
        Boolean isCancel = false;
        public void setCancel(){
            isCancel = true;
        }
        @Override
        public void run() {
            super.run();
            while(gt.getIsRunning()&&!isCancel){
                try {
                    if(ds!=null && dp_send_p2p2!=null) {
                        if(!isGetP2P1_3) {
                            ds.send(dp_send_p2p1_3);
                        }
                        else {
                            ds.send(dp_send_p2p2);
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Blocks the calling thread for one p2p3 session on the given channel and audio value,
     * forwarding live or playback frames until gt stops, a channel change is pending, isStop is
     * set, the token does not match or one receive fails. It returns "999" when the last step was
     * a failure or a token mismatch, otherwise "".
     */
    public String process_p2p3(boolean allFrames,String channel,String audio){
        SendP2PThread sendThread = new SendP2PThread();
        // Per-session state from an earlier call is cleared here so an old codec flag, I-frame
        // flag or resolution does not apply to the new stream.
        haveIFrame = false;
        isStop = false;
        if(isH265!=null){
            Boolean a=false;
            Arrays.fill(isH265,a);
        }
        if(isI!=null)
        {
            Boolean a=false;
            Arrays.fill(isI,a);
        }
        aryWH.clear();
        byte[] tmp = new byte[10240];
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        // Frame rate per channel from the "F=" field, indexed by channel number and left at 0
        // until reported.
        int[] Fps  = new int[64];
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat sdf2 = new SimpleDateFormat();
        sdf2.applyPattern("yyyy-MM-dd+HH:mm:ss");
        // PTS[0] is the time of the last delivered frame, PTS[1] the playback end and PTS[2] its
        // start. "0000-00-00+00:00:00" means not yet known, which the timeout handling checks. In
        // live mode the array stays all null.
        String[] PTS = new String[3];
        if(!isLiveVideo) {
            PTS[0] = "0000-00-00+00:00:00";
            if(PBTime_SE!=null) {
                PTS[1] = PBTime_SE[1];
                PTS[2] = PBTime_SE[0];
            }
            else{
                PTS[1] = "0000-00-00+00:00:00";
                PTS[2] = "0000-00-00+00:00:00";
            }
        }

        String splitStr = new String(Util.VCP_SPLIT_CHAR);
        // The p2p3 body names the device, token, video channel "V:" and audio "A:" value.
        String p2p3_dataStr = "M:" + "p2p" + 3
                + splitStr
                + "I:" + device_id
                + splitStr
                + "K:" + tokenid
                + splitStr
                + "V:" + channel
                + splitStr
                + "A:" + audio;
        p2p3_dataStr = "VCP" + splitStr +
                "L:" + p2p3_dataStr.length() + splitStr +
                p2p3_dataStr;

        // The p2p2 body carries only the device and token. It is sent after the peer has answered.
        String p2p2_dataStr = "M:" + "p2p" + 2
                + splitStr
                + "I:" + device_id
                + splitStr
                + "K:" + tokenid;
        p2p2_dataStr = "VCP" + splitStr +
                "L:" + p2p2_dataStr.length() + splitStr +
                p2p2_dataStr;

        Log.i("TAG","VCP 002 send process_p2p3 Data length: " + p2p3_dataStr.length());
        String loginFlag = "";
        try{
            Log.i("TAG","VCP 001 process_p2p3 server_ip: " + server_ip + ",port:" + server_port);
            InetAddress iNetAddress = InetAddress.getByName(server_ip);
            dp_send_p2p1_3 = new DatagramPacket(p2p3_dataStr.getBytes(), p2p3_dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));
            dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));

            DatagramPacket dp = new DatagramPacket(tmp, tmp.length);
            boolean isMainStream = gt.getIsMainStream();
            // The sub stream waits 3 s per receive. The main stream gets a 1,024,000-byte receive
            // buffer and waits 10 s.
            if(!isMainStream) {
               ds.setSoTimeout(TIMEOUT);
            }else{
                ds.setReceiveBufferSize(1024*1000);
                ds.setSoTimeout(TIMEOUT_Main);
            }
            // True per channel until its first frame has been handed to gt. It is passed as the
            // third argument of UpdatFrame_DK_P2P and then cleared.
            boolean[] bIframe = new boolean[64];
            Arrays.fill(bIframe,true);
            // First request goes out at once. SendP2PThread repeats it each second, and the loop
            // itself sends it again every 3 s until the answer arrives.
            ds.send(dp_send_p2p1_3);
            long checkTime = new Date().getTime();
            lastTime = new Date().getTime();
            isGetP2P1_3 = false;
            sendThread.start();
            Log.d("TAG","sendThread P2P3~~~~~");

            int tries = 0;
            // Starts at 0, so a first packet with serial 1 counts as in sequence, and any other
            // first serial is handled as a gap.
            int lastSerial = 0;
            int frameSize = 0;
            // 255: waiting for a new frame after a lost packet
            int fuho_frame = 255;
            // Set to 32 when an audio first packet arrives while video is out of sync, so that
            // packet is still played. It is reset to 255 after each audio payload.
            int audioFrame = 255;
            byte frameCH = 0;
            long frameSec = 0;
            long iTime = 0;
            // dTmpA1 is the pacing balance in milliseconds and dTmpB1 the time the last paced
            // frame was delivered. Both are used only on the main stream in playback.
            long dTmpA1 = 0;
            long dTmpB1 = 0;
            boolean bIsIFrame = false;
            boolean isMatchTokenID = true;
            // Makes the one-off p2p2 send below happen once per session.
            boolean isP2P2Sent = false;

            while(true){
                // Exit check on every pass. tries reaches 1 on the first exception, so one receive
                // timeout or one malformed packet ends the session. The shared packets are cleared
                // so SendP2PThread stops sending them.
                if(!gt.getIsRunning()||tries>=1||!isMatchTokenID||gt.getisChangeCH()||isStop){
                    dp_send_p2p1_3 = null;
                    dp_send_p2p2 = null;
                    closeAudio();
                    break;
                }
                long now = new Date().getTime();
                // after the p2p3 answer, send p2p2 once
                if(isGetP2P1_3 && now > checkTime + 1000 && !isP2P2Sent){
                    // The p2p2 packet is rebuilt with the same content and address before this
                    // single direct send, which adds to the copies SendP2PThread already sends
                    // each second.
                    dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));
                    isP2P2Sent = true;
                    ds.send(dp_send_p2p2);
                    checkTime = now;
                }
                if(!isGetP2P1_3 && now > checkTime + 3000){
                    ds.send(dp_send_p2p1_3);
                    checkTime = now;
                }
                try {
                    // Blocks up to the socket timeout. A timeout throws SocketTimeoutException,
                    // which lands in the catch below and ends the session.
                    ds.receive(dp);

                    byte[] b = dp.getData();
                    int nLen = dp.getLength();
                    // These copies read from the full 10240-byte receive buffer, so they never
                    // throw for a short datagram. Bytes past nLen are simply left over from
                    // earlier packets.
                    byte[] tmp2 = new byte[12];
                    byte[] ctmp2 = new byte[3];
                    byte[] h265_I2  = new byte[5];
                    System.arraycopy(b, 0, tmp2, 0, tmp2.length);
                    System.arraycopy(b, 0, ctmp2, 0, ctmp2.length);
                    System.arraycopy(b, 12, h265_I2, 0, h265_I2.length);

                    String s_tmp = new String(ctmp2);

                    // A datagram whose first three bytes are ASCII "VCP" is a text control
                    // message. Anything else is a media packet.
                    if(s_tmp.equals("VCP"))
                    {
                        String tmpStr = new String(b,0,nLen);
                        Log.i("TAG","VCP Receive length:" + nLen);
                        String[] stmp = tmpStr.split(new String(Util.VCP_SPLIT_CHAR));
                        loginFlag = "";
                        for(int x=0;x<stmp.length;x++){
                            // A "K:" field must equal the session token. A mismatch sets loginFlag
                            // to "999" and clears isMatchTokenID, which ends the loop on its next
                            // check.
                            if(stmp[x].startsWith("K:")){
                                String recvTokenID  = stmp[x].substring(2,stmp[x].length()).trim();
                                if(recvTokenID.equals(tokenid)){
                                    Log.i("TAG","p2p3 tokenid Match!!");
                                    isMatchTokenID = true;
                                }
                                else{
                                    Log.i("TAG","p2p3 tokenid Not Match!!");
                                    loginFlag = "999";
                                    isMatchTokenID = false;
                                }
                            }

                            // The "V:" field is a comma list led by the channel number, for
                            // example "0,R=1920x1080,F=25", which stores aryWH[0] =
                            // {"1920","1080"} and Fps[0] = 25. A non-numeric channel or rate
                            // throws and ends the session, and Fps ignores channels outside 0 to
                            // 63.
                            if(stmp[x].startsWith("V:")){
                                String tmpcc = stmp[x].substring(2,stmp[x].length());
                                String[] stmpcc = tmpcc.split(",");
                                for(int y=0;y<stmpcc.length;y++){
                                    if(stmpcc[y].startsWith("R=")) {
                                        tmpcc = stmpcc[y].substring(2, stmpcc[y].length());
                                        String[] tmpWH = tmpcc.split("x");
                                        Log.d("TAG", "解析度：   " + tmpWH[0] + "   " + tmpWH[1]);
                                        aryWH.put(Integer.valueOf(stmpcc[0]), tmpWH);
                                    }
                                    if(stmpcc[y].startsWith("F=")){
                                        tmpcc = stmpcc[y].substring(2,stmpcc[y].length());
                                        int fps = Integer.valueOf(tmpcc);
                                        int fpsCH = Integer.valueOf(stmpcc[0]);
                                        if (fpsCH >= 0 && fpsCH < Fps.length) {
                                            Fps[fpsCH] = fps;
                                        }
                                    }
                                }
                            }

                            // An "M:p2p3" reply is the answer. It switches SendP2PThread to p2p2,
                            // allows the one-off p2p2 send, and opens the frame gate, which
                            // requires isGetP2P1_3.
                            if(stmp[x].startsWith("M:")){
                                String msgTmp  = stmp[x].substring(2,stmp[x].length());
                                if(msgTmp.equals("p2p3")){
                                    isGetP2P1_3 = true;
                                }
                            }
                        }
                        // Control messages never reach the media parsing below and do not touch
                        // lastSerial.
                        continue;
                    }

                    loginFlag = "";
                    // If no frame has moved lastTime forward for 20 s on the main stream outside
                    // download, gt.changSub_P2P() is called. The timer then restarts, so the call
                    // happens at most once per 20 s.
                    if (isMainStream) {
                        if(!isDownload) {
                            currentTime = new Date().getTime();
                            if (currentTime > (lastTime + aimsTime)){
                                gt.changSub_P2P();
                                lastTime  = new Date().getTime();
                            }
                        }
                    }
                    int f_serial = ((tmp2[1] & 0xFF) << 8) | (tmp2[0] & 0xFF);
                    if (lastSerial + 1 != f_serial) {
                        int cr = 0;
                        while(cr<isI.length){
                            isI[cr] = false;
                            cr++;
                        }
                        Log.i("TAGserial","serial:" + f_serial + ",last_serial:" + lastSerial);
                        fuho_frame = 255;
                    }
                    lastSerial = f_serial;

                    int nCnt;
                    byte dest_id;
                    // Bit 0x80 of byte 2 marks the first packet of a frame. Its low 7 bits give
                    // the frame type, byte 3 the channel and bytes 4 to 7 the seconds read by
                    // Util.byte4ToLong.
                    if ((tmp2[2] & 0x80) != 0) {
                        // first packet of a frame: 12 byte header with channel and time
                        ctmp2 = new byte[4];
                        System.arraycopy(tmp2, 4, ctmp2, 0, ctmp2.length);
                        long sec = Util.byte4ToLong(ctmp2);
                        dest_id = tmp2[3];
                        if (list.size() > 0 && isI[frameCH] && frameCH < gt.getDeviceCH()) {
                            int CopyCount = 0;
                            // frameSize is the sum of the payloads appended since the frame began.
                            // For example, packets of 1358, 1358 and 302 bytes give 1346 + 1355 +
                            // 299 = 3000 bytes, once the 12-byte first header and the 3-byte
                            // continuation headers are removed.
                            byte[] bIs = new byte[frameSize];
                            for(int fp=0;fp< list.size();fp++){
                                byte[] tempArray = list.get(fp);
                                System.arraycopy(tempArray, 0, bIs, CopyCount, tempArray.length);
                                CopyCount += tempArray.length;
                            }
                            if(bIframe[frameCH]){
                                Log.i("TAG","UpdatFrame_IPCAM_P2P:" + frameSize + "," + frameSize + ", device_id:" + device_id);
                                Log.i("CCC","IPCAM Run P2P device_id:" + device_id);
                            }
                            String[] mzWH = aryWH.get((int) frameCH);
                            // Delivery also needs a known resolution, no pending channel change
                            // and an answered request. With allFrames false, only frames that
                            // began as type 1 or 3 are passed on. bIsIFrame still describes the
                            // finished frame here, because it is only updated after this block.
                            if (mzWH != null && !gt.getisChangeCH() && isGetP2P1_3 && (bIsIFrame || allFrames)) {
                                // Live path. It also runs when the session is stopping in playback
                                // mode, and passes frame rate 0 and an empty time array.
                                if (isLiveVideo || (!gt.getIsRunning()||isStop)){ // 直播
                                    if (isLiveVideo && !isEBtn) {
                                        Message ev = new Message();
                                        ev.what = 201;
                                        handler.sendMessage(ev);
                                        isEBtn = true;
                                    }
                                    gt.UpdatFrame_DK_P2P(bIs, frameSize, bIframe[frameCH], isH265[frameCH], mzWH, frameCH, false, 0, new String[3]);
                                    bIframe[frameCH] = false;
                                    if(isI[frameCH] && isMainStream) {
                                        lastTime = new Date().getTime();
                                    }
                                }else if(!gt.HWDecoder || gt.getIsPlaymCH()==frameCH){ // 回放
                                    if(!isEBtn){
                                        Message ev = new Message();
                                        ev.what = 201;
                                        handler.sendMessage(ev);
                                        isEBtn = true;
                                    }
                                    // PTS is passed by reference, and PTS[0] is only set to this
                                    // frame's time on the next line. At call time, PTS[0] still
                                    // holds the previous delivered frame's time.
                                    gt.UpdatFrame_DK_P2P(bIs, frameSize, bIframe[frameCH], isH265[frameCH], mzWH, frameCH, false, Fps[frameCH],PTS);
                                    bIframe[frameCH] = false;
                                    PTS[0] = Util.longToDate(frameSec)[0];
                                    if(isI[frameCH] && isMainStream) {
                                        lastTime = new Date().getTime();
                                    }
                                    // Message 3 is sent once per session, on the first H.264 frame
                                    // of a push playback.
                                    if(isPushVideo && iTime == 0&& (!isH265[frameCH])&& gt.getIsRunning()&&!isStop) {
                                        Message msg2  = new Message();
                                        msg2.what = 3;
                                        handler.sendMessage(msg2);
                                        iTime = 1;
                                    }
                                    if(isMainStream) {
                                        Message msg = new Message();
                                        Log.d("TAGTime", PTS[0]);
                                        // On the main stream, message 5 is sent once the frame
                                        // time passes the window end, as judged by Util.isPlayEnd.
                                        // Otherwise message 8 carries the PTS array. PBTime_SE
                                        // must be set for this to run.
                                        if(Util.isPlayEnd(PTS[0],PBTime_SE[1],false)){
                                            msg = new Message();
                                            msg.what = 5;
                                            handler.sendMessage(msg);
                                        }
                                        else{
                                            msg.what = 8;
                                            msg.obj = PTS;
                                            handler.sendMessage(msg);
                                            if(isPushVideo && iTime == 0&& (!isH265[frameCH])&& gt.getIsRunning()&&!isStop) {
                                                Message msg2  = new Message();
                                                msg2.what = 3;
                                                handler.sendMessage(msg2);
                                                iTime = 1;
                                            }
                                        }
                                        // keep the playback at the frame rate
                                        if (dTmpB1 > 0 && Fps[frameCH] > 0) {
                                            // Frame interval uses integer division, so 25 fps
                                            // gives 40 ms and 30 fps gives 33 ms. If 15 ms passed
                                            // since the last frame at 25 fps, the balance becomes
                                            // 40 − 15 = 25 and the thread sleeps 25 ms. Lateness
                                            // builds up as a negative balance, which is dropped
                                            // once it falls below −1000 ms.
                                            dTmpA1 = dTmpA1 + Math.round(1000 / Fps[frameCH]) - (new Date().getTime() - dTmpB1);
                                            if (dTmpA1 > 0) {
                                                Thread.sleep(dTmpA1);
                                                dTmpA1 = 0;
                                            } else if (dTmpA1 < -1000) {
                                                dTmpA1 = 0;
                                            }
                                        }
                                        dTmpB1 = new Date().getTime();
                                    }
                                }
                            }
                        }

                        // The collected data is dropped whether or not it was delivered, so each
                        // frame is assembled from empty.
                        list.clear();
                        int type  = tmp2[2] & 0x7F;
                        // A channel outside 0 to 63 cannot index the per-channel arrays. Its frame
                        // is skipped by setting fuho_frame to 255, so its continuation packets are
                        // ignored too.
                        if (dest_id < 0 || dest_id >= 64) {
                            frameSec = sec;
                            frameSize = 0;
                            bIsIFrame = false;
                            fuho_frame = 255;
                            frameCH = dest_id;
                            continue;
                        }
                        // Type 3 or 4 marks an H.265 channel. gt.changeAV_265_P2P is told once per
                        // channel per session.
                        if ((type == 3 || type == 4) && !isH265[dest_id]) {
                            gt.changeAV_265_P2P(dest_id);
                            isH265[dest_id] = true;
                        }
                        if (type == 1 || type == 3) {
                            isI[dest_id] = true;
                            fuho_frame = type;
                            bIsIFrame = true;
                        } else {
                            bIsIFrame = false;
                            // Other types are taken only while in sync, so P frames after a gap
                            // are dropped. An audio first packet (type 32) is still let through by
                            // way of audioFrame.
                            if (fuho_frame != 255) {
                                fuho_frame = type;
                            } else if (type == 32) {
                                audioFrame = 32;
                            }
                        }
                        frameCH = dest_id;
                        frameSec = sec;
                        frameSize = 0;
                        // Payload of a first packet starts after its 12-byte header.
                        nCnt = 12;
                    } else {
                        // Continuation packets have a 3-byte header and carry no channel, so
                        // dest_id is −1 here.
                        nCnt = 3;
                        dest_id = -1;
                    }

                    // Payload counts toward frameSize only while a frame is being collected, or
                    // for an audio packet let through by audioFrame.
                    if (fuho_frame != 255 || audioFrame == 32) {
                        int dataLen = nLen - nCnt;
                        frameSize += dataLen;
                        // Video types 1 to 4 are buffered until the next first packet completes
                        // the frame. Type 32 is µ-law audio, played at once unless downloading.
                        if (fuho_frame == 1 || fuho_frame == 2 || fuho_frame == 3 || fuho_frame == 4) {
                            byte[] tmpFuho = new byte[dataLen];
                            System.arraycopy(b, nCnt, tmpFuho, 0, tmpFuho.length);
                            list.add(tmpFuho);
                        } else if ((fuho_frame == 32 || audioFrame == 32) && !isDownload) { // g711u
                            // Audio plays only while gt has audio open and playing and its audio
                            // channel equals this packet's dest_id.
                            if (gt.getIsOpenAudio() && gt.getAudioCH() == dest_id && gt.getIsPlayAudio()) {
                                byte[] bA = new byte[dataLen];
                                System.arraycopy(b, nCnt, bA, 0, bA.length);

                                // Codec and track are created on the first audio packet and
                                // released by closeAudio, so playback restarts cleanly after audio
                                // is turned off.
                                if (g711u == null) {
                                    g711u = new G711UCodec();
                                }

                                if (audio_track == null) {
                                    // The track plays 8000 Hz mono 16-bit PCM, with a buffer six
                                    // times the platform minimum in streaming mode.
                                    audio_track_size = AudioTrack.getMinBufferSize(sampleRate,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT);
                                    audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 6,
                                            AudioTrack.MODE_STREAM);
                                    audio_track.setStereoVolume(3.0f, 3.0f);
                                    audio_track.play();
                                }

                                if (g711u != null) {
                                    // µ-law gives one 16-bit sample per input byte, so dataLen
                                    // bytes decode to dataLen shorts. For example, 320 bytes is 40
                                    // ms at 8000 Hz.
                                    short[] shorData = new short[dataLen];
                                    g711u.decode(shorData, bA, dataLen, 0);
                                    audio_track.write(shorData, 0, dataLen);
                                }
                            } else if (!gt.getIsOpenAudio()) {
                                // If gt has closed audio, the track is released here, so it stops
                                // holding the audio device.
                                closeAudio();
                            }
                            audioFrame = 255;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    tries++;
                    Log.i("TAG","Time out," + (1 - tries) + " more tries...");
                    loginFlag = "999";
                    // In playback, a known frame time at or past the end sends message 5. In
                    // download, reaching the end converts the dump with saveToMP4 and sends 7 on
                    // success or 8 on failure. Otherwise the partial .h264 file is deleted.
                    if (!isLiveVideo) {
                        if (!isDownload) {
                            Message ev = new Message();
                            if (!PTS[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(PTS[0], PBTime_SE[1], true)) {
                                ev.what = 5;
                                handler.sendMessage(ev);
                            }
                        } else if (Util.isPlayEnd(PTS[0], PBTime_SE[1], true)&&!isDownloadFinish) {
                            Message ev = new Message();
                            // The conversion uses the frame rate last reported for the channel of
                            // the last frame, and falls back to 15 inside saveToMP4 if that rate
                            // is below 5.
                            boolean re = saveToMP4(false, Fps[frameCH]);
                            if (re) ev.what = 7;
                            else ev.what = 8;
                            handler.sendMessage(ev);
                            isDownloadFinish = true;
                        } else {
                            try {
                                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
                                File filex = new File(filePath);
                                File tmpfile = new File(filex, fileName + ".h264");
                                tmpfile.delete();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        // The keep-alive sender is stopped only after the loop ends. isGetP2P1_3 is cleared so a
        // later session starts by sending its request again.
        sendThread.setCancel();
        isGetP2P1_3 = false;
        return loginFlag;
    }


    /**
     * Blocks for one p2p1 session. It first sends the request to every server in addrAry, then
     * follows whichever peer answers by switching server_ip and server_port to its address. Frames
     * go to gt for live or playback, or to DownLoad_P2P for download. It ends under the same
     * conditions as process_p2p3 and returns "999" after a failure or token mismatch, otherwise
     * "".
     */
    public String process_p2p1(boolean allFrames){
        SendP2PThread sendThread = new SendP2PThread();
        isStop = false;
        byte[] tmp = new byte[10240];
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        int[] Fps  = new int[64];
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat sdf2 = new SimpleDateFormat();
        sdf2.applyPattern("yyyy-MM-dd+HH:mm:ss");
        String[] PTS = new String[3];
        // startTime, endTime and iDiff, the window length in milliseconds, are used only for
        // download progress.
        Date startTime = null,endTime = null;
        double iDiff = 0;
        if(!isLiveVideo) {
            PTS[0] = "0000-00-00+00:00:00";
            if(PBTime_SE!=null) {
                PTS[1] = PBTime_SE[1];
                PTS[2] = PBTime_SE[0];
            }
            else{
                PTS[1] = "0000-00-00+00:00:00";
                PTS[2] = "0000-00-00+00:00:00";
            }
            if(isDownload)
            {
                try {
                    // Download name lead: device name, "_", then the start time with "+" changed
                    // to "_" and ":" to "-". A start of the form yyyy-MM-dd+HH:mm:ss becomes
                    // yyyy-MM-dd_HH-mm-ss. If parsing fails, downLoad_P2P stays null and download
                    // frames are skipped.
                    saveFileNameLead  = gt.getDevuceName() + "_" +
                            PBTime_SE[0].replace("+","_");
                    saveFileNameLead = saveFileNameLead.replace(":","-");
                    endTime = sdf2.parse(PBTime_SE[1]);
                    startTime = sdf2.parse(PBTime_SE[0]);
                    iDiff = (endTime.getTime() - startTime.getTime());
                    Log.i("TAG","fuho_p2p1 001");
                    downLoad_P2P = new DownLoad_P2P(saveFileNameLead,gt.m_MainActivity);
                }catch(Exception allEx){

                }

            }
        }

        String splitStr = new String(Util.VCP_SPLIT_CHAR);
        // The p2p1 body carries a "C:" field with the address the request is sent to.
        String p2p1_dataStr = "M:" + "p2p" + 1
                + splitStr
                + "I:" + device_id
                + splitStr
                + "K:" + tokenid
                + splitStr
                + "C:" + server_ip + ":" + server_port;
        p2p1_dataStr = "VCP" + splitStr +
                "L:" + p2p1_dataStr.length() + splitStr +
                p2p1_dataStr;

        String p2p2_dataStr = "M:" + "p2p" + 2
                + splitStr
                + "I:" + device_id
                + splitStr
                + "K:" + tokenid;
        p2p2_dataStr = "VCP" + splitStr +
                "L:" + p2p2_dataStr.length() + splitStr +
                p2p2_dataStr;

        String loginFlag = "";
        try{
            Log.i("TAG","VCP 001 process_p2p1 server_ip: " + server_ip + ",port:" + server_port);
            InetAddress iNetAddress = InetAddress.getByName(server_ip);
            // Unlike process_p2p3, there is no direct first send. The fan-out below runs on the
            // first pass because checkTime starts at 0, and SendP2PThread also sends this packet
            // each second.
            dp_send_p2p1_3 = new DatagramPacket(p2p1_dataStr.getBytes(), p2p1_dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));
            dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length, iNetAddress, Integer.valueOf(server_port));

            DatagramPacket dp = new DatagramPacket(tmp, tmp.length);

            Log.d("TAG", "M：  p2p1 run setSoTimeout 1  ip="+iNetAddress+" server_ip="+server_ip+ "get timeout= " );

            boolean isMainStream = gt.getIsMainStream();
            if(!isMainStream) {
                ds.setSoTimeout(TIMEOUT);
            }else{
                Log.d("TAG", "M：  p2p1 run setSoTimeout 2  ip="+iNetAddress+" server_ip="+server_ip );
                ds.setReceiveBufferSize(1024 * 1000);
                ds.setSoTimeout(TIMEOUT_Main);
            }
            Log.d("TAG", "M：  p2p1 run setSoTimeout 3  ip="+iNetAddress+" server_ip="+server_ip );
            boolean[] bIframe = new boolean[64];
            Arrays.fill(bIframe,true);
            isGetP2P1_3 = false;
            lastTime = new Date().getTime();
            sendThread.start();
            Log.d("TAG","sendThread P2P1~~~~~");

            long checkTime = 0;
            long frameSec = 0;
            // Last download progress percentage reported. Only increases are sent.
            long push = 0;
            long dTmpA1 = 0;
            long dTmpB1 = 0;
            int tries = 0;
            int lastSerial = 0;
            // 255: waiting for a new frame after a lost packet
            int fuho_frame = 255;
            int audioFrame = 255;
            int frameSize = 0;
            byte frameCH = 0;
            long iTime = 0;
            boolean bIsIFrame = false;
            boolean isMatchTokenID = true;

            while(true){
                if(!gt.getIsRunning()||tries>=1||!isMatchTokenID||gt.getisChangeCH()||isStop){
                    dp_send_p2p1_3 = null;
                    dp_send_p2p2 = null;
                    closeAudio();
                    break;
                }

                long now = new Date().getTime();
                if(now > checkTime + 1000){
                    // until the device answered, ask every known server each second
                    if (!isResetAddress) {
                        // Each listed server gets a p2p1 body whose "C:" field names that same
                        // server. A failure for one entry is ignored so the rest are still tried.
                        for (int x = 0; x < addrAry.size(); x++) {
                            try {
                                String resDataList = "M:" + "p2p" + 1
                                        + splitStr
                                        + "I:" + device_id
                                        + splitStr
                                        + "K:" + tokenid
                                        + splitStr
                                        + "C:" + addrAry.get(x).get("Address") + ":" + addrAry.get(x).get("Port");
                                resDataList = "VCP" + splitStr +
                                        "L:" + resDataList.length() + splitStr +
                                        resDataList;
                                DatagramPacket dp_Req = new DatagramPacket(resDataList.getBytes(), resDataList.getBytes().length,
                                        InetAddress.getByName(addrAry.get(x).get("Address")), Integer.valueOf(addrAry.get(x).get("Port")));
                                ds.send(dp_Req);
                                Log.d("TAGVCP", "M：  p2p1 run p2p1  ip=" +iNetAddress+" dListsend=" +addrAry.get(x).get("Address")+"/" + addrAry.get(x).get("Port"));
                            } catch (Exception ex) {

                            }
                        }
                    }
                    checkTime = now;
                }

                try {
                    ds.receive(dp);
                    // Each received packet clears the flag, so "999" stays only if the token check
                    // fails or the pass ends in an exception.
                    loginFlag = "";

                    byte[] b = dp.getData();
                    int nLen = dp.getLength();
                    byte[] tmp2 = new byte[12];
                    byte[] ctmp2 = new byte[3];
                    byte[] h265_I2  = new byte[5];

                    System.arraycopy(b, 0, tmp2, 0, tmp2.length);
                    System.arraycopy(b, 0, ctmp2, 0, ctmp2.length);
                    System.arraycopy(b, 12, h265_I2, 0, h265_I2.length);
                    String s_tmp = new String(ctmp2);

                    if(s_tmp.equals("VCP"))
                    {
                        String tmpStr = new String(b,0,nLen);

                        Log.d("TAG","M：   VCP Receive length:" + nLen);

                        String[] stmp = tmpStr.split(new String(Util.VCP_SPLIT_CHAR));

                        if(stmp.length>0){
                            // stmp[0] is "VCP" and stmp[1] the length, so stmp[2] is the first
                            // body field. An "M:p2p1" there means the peer answered. Its address
                            // becomes the new target for both shared packets, p2p1 is sent to it
                            // once, and the fan-out stops.
                            if(stmp[2].startsWith("M:") && stmp[2].substring(2,stmp[2].length()).trim().equals("p2p1")){
                                p2p1ReSetIP = dp.getAddress();
                                p2p1ReSetPort = dp.getPort();
                                if(p2p1ReSetIP != null && p2p1ReSetPort > 0){
                                    // This body is built before server_ip is replaced, so its "C:"
                                    // field still carries the address used until now.
                                    String overStrFuho = "M:p2p1"
                                            + splitStr
                                            + "I:" + device_id
                                            + splitStr
                                            + "K:" + tokenid
                                            + splitStr
                                            + "C:" + server_ip + ":" + server_port;
                                    overStrFuho = "VCP" + splitStr +
                                            "L:" + overStrFuho.length() + splitStr +
                                            overStrFuho;
                                    server_ip = p2p1ReSetIP.getHostAddress();
                                    server_port  = String.valueOf(p2p1ReSetPort);

                                    Log.d("TAG","M： p2p1 server_ip=" + server_ip);

                                    dp_send_p2p1_3 = new DatagramPacket(overStrFuho.getBytes(), overStrFuho.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                    dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                    ds.send(dp_send_p2p1_3);
                                    isResetAddress  = true;
                                }
                            }
                            else {
                                for(int x=0;x<stmp.length;x++){
                                    if(stmp[x].startsWith("K:")){
                                        String recvTokenID  = stmp[x].substring(2,stmp[x].length()).trim();
                                        if(recvTokenID.equals(tokenid)){
                                            Log.i("TAG","p2p1 tokenid Match!!");
                                            isMatchTokenID = true;
                                        }
                                        else{
                                            Log.i("TAG","p2p1 tokenid Not Match!!");
                                            loginFlag = "999";
                                            isMatchTokenID = false;
                                        }
                                    }
                                    if(stmp[x].startsWith("V:")){
                                        String tmpcc = stmp[x].substring(2,stmp[x].length());
                                        String[] stmpcc = tmpcc.split(",");
                                        for(int y=0;y<stmpcc.length;y++){
                                            if(stmpcc[y].startsWith("R=")) {
                                                tmpcc = stmpcc[y].substring(2, stmpcc[y].length());
                                                String[] tmpWH = tmpcc.split("x");
                                                Log.d("TAG", "解析度：   " + tmpWH[0] + "   " + tmpWH[1]);
                                                aryWH.put(Integer.valueOf(stmpcc[0]), tmpWH);
                                            }
                                            if(stmpcc[y].startsWith("F=")){
                                                tmpcc = stmpcc[y].substring(2,stmpcc[y].length());
                                                int fps = Integer.valueOf(tmpcc);
                                                int fpsCH = Integer.valueOf(stmpcc[0]);
                                                if (fpsCH >= 0 && fpsCH < Fps.length) {
                                                    Fps[fpsCH] = fps;
                                                }
                                            }
                                        }
                                    }
                                    // An "M:p2p2" reply switches SendP2PThread to p2p2. If no p2p1
                                    // answer has reset the address yet, the sender is adopted
                                    // here, and this "C:" field already holds the new address
                                    // because server_ip is assigned first.
                                    if(stmp[x].startsWith("M:") && stmp[x].substring(2,stmp[x].length()).trim().equals("p2p2")){
                                        isGetP2P1_3 = true;
                                        if(!isResetAddress) {
                                            p2p1ReSetIP = dp.getAddress();
                                            p2p1ReSetPort = dp.getPort();
                                            if (p2p1ReSetIP != null && p2p1ReSetPort > 0) {
                                                Log.d("TAG", "M：   p2p2 isResetAddress  " + stmp[x] + " ip =" + iNetAddress);
                                                server_ip = p2p1ReSetIP.getHostAddress();
                                                server_port  = String.valueOf(p2p1ReSetPort);
                                                String resetStr = "M:" + "p2p" + 1
                                                        + splitStr
                                                        + "I:" + device_id
                                                        + splitStr
                                                        + "K:" + tokenid
                                                        + splitStr
                                                        + "C:" + server_ip + ":" + server_port;
                                                resetStr = "VCP" + splitStr +
                                                        "L:" + resetStr.length() + splitStr +
                                                        resetStr;
                                                dp_send_p2p1_3 = new DatagramPacket(resetStr.getBytes(), resetStr.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);
                                                dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length, p2p1ReSetIP, p2p1ReSetPort);

                                                ds.send(dp_send_p2p1_3);
                                                isResetAddress  = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    if (isMainStream) {
                        if(!isDownload) {
                            currentTime = new Date().getTime();
                            if (currentTime > (lastTime + aimsTime)){
                                gt.changSub_P2P();
                                lastTime  = new Date().getTime();
                            }
                        }
                    }

                    int f_serial = ((tmp2[1] & 0xFF) << 8) | (tmp2[0] & 0xFF);
                    if (lastSerial + 1 != f_serial) {
                        int cr = 0;
                        while(cr<isI.length){
                            isI[cr] = false;
                            cr++;
                        }
                        fuho_frame = 255;
                    }
                    lastSerial = f_serial;

                    int nCnt;
                    byte dest_id;
                    if ((tmp2[2] & 0x80) != 0) {
                        // first packet of a frame: 12 byte header with channel and time
                        ctmp2 = new byte[4];
                        System.arraycopy(tmp2, 4, ctmp2, 0, ctmp2.length);
                        long sec = Util.byte4ToLong(ctmp2);
                        dest_id = tmp2[3];
                        if (list.size() > 0 && isI[frameCH] && frameCH < gt.getDeviceCH()) {
                            int CopyCount = 0;
                            byte[] bIs = new byte[frameSize];
                            for(int fp=0;fp< list.size();fp++){
                                byte[] tempArray = list.get(fp);
                                System.arraycopy(tempArray, 0, bIs, CopyCount, tempArray.length);
                                CopyCount += tempArray.length;
                            }
                            if(bIframe[frameCH]){
                                Log.i("TAG","UpdatFrame_IPCAM_P2P:" + frameSize + "," + frameSize + ", device_id:" + device_id);
                                Log.i("CCC","IPCAM Run P2P device_id:" + device_id);
                            }
                            String[] mzWH = aryWH.get((int) frameCH);
                            // Unlike process_p2p3, this gate does not wait for isGetP2P1_3. A
                            // pending channel change blocks only non-I frames that are forwarded
                            // because allFrames is set.
                            if (mzWH != null && (bIsIFrame || (allFrames && !gt.getisChangeCH()))) {
                                if (isLiveVideo || (!gt.getIsRunning()||isStop)){ // 直播
                                    if (isLiveVideo && !isEBtn) {
                                        Message ev = new Message();
                                        ev.what = 201;
                                        handler.sendMessage(ev);
                                        isEBtn = true;
                                    }
                                    gt.UpdatFrame_DK_P2P(bIs, frameSize, bIframe[frameCH], isH265[frameCH], mzWH, frameCH, false, 0, new String[3]);
                                    bIframe[frameCH] = false;
                                    if(isI[frameCH] && isMainStream) {
                                        lastTime = new Date().getTime();
                                    }
                                }else if(!isDownload){ // 回放
                                    if(!isEBtn){
                                        Message ev = new Message();
                                        ev.what = 201;
                                        handler.sendMessage(ev);
                                        isEBtn = true;
                                    }
                                    gt.UpdatFrame_DK_P2P(bIs, frameSize, bIframe[frameCH], isH265[frameCH], mzWH, frameCH, false, Fps[frameCH],PTS);
                                    bIframe[frameCH] = false;
                                    PTS[0] = Util.longToDate(frameSec)[0];
                                    if(isI[frameCH] && isMainStream) {
                                        lastTime = new Date().getTime();
                                    }
                                    if(isPushVideo && iTime == 0&& (!isH265[frameCH])&& gt.getIsRunning()&&!isStop) {
                                        Message msg2  = new Message();
                                        msg2.what = 3;
                                        handler.sendMessage(msg2);
                                        iTime = 1;
                                    }
                                    if(isMainStream) {
                                        Message msg = new Message();
                                        Log.d("TAGTime", PTS[0]);
                                        if(Util.isPlayEnd(PTS[0],PBTime_SE[1],false)){
                                            msg = new Message();
                                            msg.what = 5;
                                            handler.sendMessage(msg);
                                        }
                                        else{
                                            msg.what = 8;
                                            msg.obj = PTS;
                                            handler.sendMessage(msg);
                                            if(isPushVideo && iTime == 0&& (!isH265[frameCH])&& gt.getIsRunning()&&!isStop) {
                                                Message msg2  = new Message();
                                                msg2.what = 3;
                                                handler.sendMessage(msg2);
                                                iTime = 1;
                                            }
                                        }
                                        // keep the playback at the frame rate
                                        if (dTmpB1 > 0 && Fps[frameCH] > 0) {
                                            dTmpA1 = dTmpA1 + Math.round(1000 / Fps[frameCH]) - (new Date().getTime() - dTmpB1);
                                            if (dTmpA1 > 0) {
                                                Thread.sleep(dTmpA1);
                                                dTmpA1 = 0;
                                            } else if (dTmpA1 < -1000) {
                                                dTmpA1 = 0;
                                            }
                                        }
                                        dTmpB1 = new Date().getTime();
                                    }
                                }else{ // 下载
                                    Log.d("TAGTime", "isDownload" );
                                    PTS[0] = Util.longToDate(frameSec)[0];
                                    // Progress is the share of the window covered by this frame.
                                    // For a 600000 ms window and a frame 150000 ms after the
                                    // start, 150000 / 600000 × 100 = 25. Message 3 then carries
                                    // the increase over the last report, for example "5" if 20 had
                                    // been sent.
                                    long iDiff2 = Math.round((sdf2.parse(PTS[0]).getTime() - startTime.getTime()) / iDiff * 100.0);
                                    if(push < iDiff2) {
                                        Message msg = new Message();
                                        msg.what = 3;
                                        msg.obj = String.valueOf(iDiff2 - push);
                                        Log.d("TAGTime","isDownload01:" + String.valueOf(iDiff2 - push));
                                        handler.sendMessage(msg);
                                        push = iDiff2;
                                    }
                                    // the recorder is created on the first I frame
                                    if(isH265[frameCH]) {
                                        if (downLoad_P2P != null) {
                                            if (haveIFrame) {
                                                downLoad_P2P.UpdateFrame(bIs, frameSize);
                                            } else if (isI[frameCH]) {
                                                try {
                                                    if (Integer.valueOf(mzWH[0]) > 0 && Integer.valueOf(mzWH[1]) > 0) {
                                                        downLoad_P2P.initAV(true);
                                                        int width = Integer.valueOf(mzWH[0]);
                                                        int height = Integer.valueOf(mzWH[1]);
                                                        if (width > 0 && height > 0) {
                                                            downLoad_P2P.setCH(frameCH);
                                                            // The first frame is written only after
                                                            // createRecorder succeeds. Until haveIFrame is set,
                                                            // non-I frames fall through both branches and are
                                                            // dropped.
                                                            if (downLoad_P2P.createRecorder(width, height, Fps[frameCH], true)) {
                                                                downLoad_P2P.UpdateFrame(bIs, frameSize);
                                                                haveIFrame = true;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    } else if (downLoad_P2P != null) {
                                        if (haveIFrame) {
                                            downLoad_P2P.UpdateFrame(bIs, frameSize);
                                        } else if (isI[frameCH]) {
                                            try {
                                                if (Integer.valueOf(mzWH[0]) > 0 && Integer.valueOf(mzWH[1]) > 0) {
                                                    downLoad_P2P.initAV(false);
                                                    int width = Integer.valueOf(mzWH[0]);
                                                    int height = Integer.valueOf(mzWH[1]);
                                                    // take the size from the SPS when the frame starts with one
                                                    ByteBuffer buffer = H264Utils.nextNALUnit(ByteBuffer.wrap(bIs));
                                                    // NAL type 7 is an H.264 sequence parameter set. If
                                                    // the frame starts with one, its size overrides the
                                                    // "V:" resolution.
                                                    if (buffer != null && NALUnit.read(buffer).type.getValue() == 7) {
                                                        SeqParameterSet sps = SeqParameterSet.read(buffer);
                                                        // Size is in 16-pixel macroblocks:
                                                        // pic_width_in_mbs_minus1 = 119 gives 120 × 16 =
                                                        // 1920. A height value of 67 gives 1088, since no
                                                        // cropping from the SPS is applied.
                                                        width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                                        height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                                    }
                                                    if (width > 0 && height > 0) {
                                                        downLoad_P2P.setCH(frameCH);
                                                        if (downLoad_P2P.createRecorder(width, height, Fps[frameCH], false)) {
                                                            downLoad_P2P.UpdateFrame(bIs, frameSize);
                                                            haveIFrame = true;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }

                                    // Once a frame passes the window end, message 10 is sent, the
                                    // recorder is stopped and its file is handed to the playback
                                    // activity's getSaveMp4. The result is reported as 7 or 8.
                                    // gt.m_MainActivity must be a PlayBackVideoActivity, otherwise
                                    // the cast throws and the session ends.
                                    if(Util.isPlayEnd(PTS[0],PBTime_SE[1],false) && !isDownloadFinish){
                                        Message msg = new Message();
                                        msg.what = 10;
                                        handler.sendMessage(msg);
                                        boolean re = false;
                                        if(isH265[frameCH]) {
                                            if(!downLoad_P2P.stopDown()) {
                                                re = false;
                                            }else {
                                                re = ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                                            }
                                        } else{
                                            if(!downLoad_P2P.stopDown()) {
                                                re = false;
                                            }else {
                                                re = ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                                            }
                                        }
                                        Message msg2 = new Message();
                                        msg2.what = re ? 7 : 8;
                                        handler.sendMessage(msg2);
                                        isDownloadFinish = true;
                                    }
                                }
                            }
                        }

                        // Cleared before the type is read, so only types 1 and 3 set it for the
                        // new frame.
                        bIsIFrame = false;
                        list.clear();
                        int type  = tmp2[2] & 0x7F;
                        if (dest_id < 0 || dest_id >= 64) {
                            frameSec = sec;
                            fuho_frame = 255;
                            frameSize = 0;
                            frameCH = dest_id;
                            continue;
                        }
                        if ((type == 3 || type == 4) && !isH265[dest_id]) {
                            gt.changeAV_265_P2P(dest_id);
                            isH265[dest_id] = true;
                        }
                        if (type == 1 || type == 3) {
                            isI[dest_id] = true;
                            fuho_frame = type;
                            bIsIFrame = true;
                        } else if (fuho_frame != 255) {
                            fuho_frame = type;
                        } else if (type == 32) {
                            audioFrame = 32;
                        }
                        frameCH = dest_id;
                        frameSec = sec;
                        frameSize = 0;
                        nCnt = 12;
                    } else {
                        // Continuation packets carry no channel and are treated as channel 0 for
                        // the audio channel match.
                        dest_id = 0;
                        nCnt = 3;
                    }

                    if (fuho_frame != 255 || audioFrame == 32) {
                        int dataLen = nLen - nCnt;
                        frameSize += dataLen;
                        if (fuho_frame == 1 || fuho_frame == 2 || fuho_frame == 3 || fuho_frame == 4) {
                            byte[] tmpFuho = new byte[dataLen];
                            System.arraycopy(b, nCnt, tmpFuho, 0, tmpFuho.length);
                            list.add(tmpFuho);
                        } else if (fuho_frame == 32 || audioFrame == 32) { // g711u
                            // When not downloading, audio is decoded and played as in
                            // process_p2p3. In a playback download, the raw µ-law bytes go to
                            // downLoad_P2P.setAudioDate when audio is open and playing for this
                            // channel.
                            if (!isDownload) {
                                if (gt.getIsOpenAudio() && gt.getAudioCH() == dest_id && gt.getIsPlayAudio()) {
                                    byte[] bA = new byte[dataLen];
                                    System.arraycopy(b, nCnt, bA, 0, bA.length);

                                    if (g711u == null) {
                                        g711u = new G711UCodec();
                                    }

                                    if (audio_track == null) {
                                        audio_track_size = AudioTrack.getMinBufferSize(sampleRate,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT);
                                        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT, audio_track_size * 6,
                                                AudioTrack.MODE_STREAM);
                                        audio_track.setStereoVolume(3.0f, 3.0f);
                                        audio_track.play();
                                    }

                                    if (g711u != null) {
                                        short[] shorData = new short[dataLen];
                                        g711u.decode(shorData, bA, dataLen, 0);
                                        audio_track.write(shorData, 0, dataLen);
                                    }
                                } else if (!gt.getIsOpenAudio()) {
                                    closeAudio();
                                }
                                audioFrame = 255;
                            } else if (!isLiveVideo) {
                                // Audio is passed on only once downLoad_P2P exists. Bytes that
                                // arrive before then are dropped.
                                if (gt.getIsOpenAudio() && gt.getAudioCH() == dest_id && gt.getIsPlayAudio() && downLoad_P2P != null) {
                                    byte[] bA = new byte[dataLen];
                                    System.arraycopy(b, nCnt, bA, 0, bA.length);
                                    downLoad_P2P.setAudioDate(bA, dataLen);
                                }
                                audioFrame = 255;
                            }
                        }
                    }
                } catch (Exception e) {
                    tries++;
                    Log.i("TAG","Time out," + (1 - tries) + " more tries...");
                    loginFlag = "999";
                    if (!isLiveVideo) {
                        if (!isDownload) {
                            Message ev = new Message();
                            if (!PTS[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(PTS[0], PBTime_SE[1], true)) {
                                ev.what = 5;
                                handler.sendMessage(ev);
                            }
                        } else if (Util.isPlayEnd(PTS[0], PBTime_SE[1], true)&&!isDownloadFinish) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessage(msg);
                            boolean re = false;
                            if(isH265[frameCH]) {
                                if(!downLoad_P2P.stopDown()) {
                                    re = false;
                                }else {
                                    re = ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                                }
                            } else{
                                if(!downLoad_P2P.stopDown()) {
                                    re = false;
                                }else {
                                    re = ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(downLoad_P2P.getFile_path());
                                }
                            }
                            Message msg2 = new Message();
                            msg2.what = re ? 7 : 8;
                            handler.sendMessage(msg2);
                            isDownloadFinish = true;
                        } else {
                            try {
                                String filePath;
                                // From Android Q on, the partial file is looked for under the
                                // app's external cache folder, and on older versions under shared
                                // external storage.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    filePath = gt.m_MainActivity.getExternalCacheDir() + "/VacronLink/video";
                                }else{
                                    filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
                                }
                                File filex = new File(filePath);
                                File tmpfile = new File(filex, fileName + ".h264");
                                tmpfile.delete();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        sendThread.setCancel();
        isGetP2P1_3 = false;
        return loginFlag;
    }

    /**
     * Makes the video folder if needed, closes any open dump stream and opens a new file named
     * lead + "_ch" + (CH + 1) + "_D.h264". For example, CH 0 gives "<lead>_ch1_D.h264". fileName
     * is set so saveToMP4 can find the file.
     */
    private void createFile(boolean mainStream,int CH){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
        File f = new File(filePath);
        if(!f.exists()){
            f.mkdirs();
        }
        try {
            if(fos!=null) {
                fos.close();
                fos = null;
            }
        } catch (Exception ex) {

        }
        String name = saveFileNameLead + "_ch" + (CH + 1);
        name += "_D";
        File file = new File(f,name + ".h264");
        if(fos == null) {
            fileName = name;
            Log.i("TAG", "Create H264 File:" + fileName + ".h264 265");
            try {
                if(fos!=null) {
                    fos.close();
                    fos = null;
                }
                fos = new FileOutputStream(file);
            }
            catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }

    /**
     * Writes nLen bytes and flushes after each write. It does nothing while no dump file is open,
     * and a write error is only logged.
     */
    private void wirteToFile(byte[] tmp,int nLen){
        try {
            if (fos != null) {
                fos.write(tmp, 0, nLen);
                fos.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TAG","wirteToFile:" + ex.getMessage());
        }
    }



    /**
     * Closes both dump streams, wraps the raw H.264 file with mp4parser's H264TrackImpl and writes
     * a .mp4 of the same name next to it. It returns true only when the file existed and the MP4
     * was written. The raw file is deleted in every case, and after an error the thread sleeps 500
     * ms before returning false.
     */
    private boolean saveToMP4(boolean mainStream,int iFrameRate){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
        File f = new File(filePath);
        File file = new File(f,fileName + ".h264");
        Log.i("TAG","saveToMP4 002:" + fileName);
        Log.i("TAG","saveToMP4 004:" + filePath);
        boolean re = false;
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
            if (file.exists()) {
                FileDataSourceImpl filex  = new FileDataSourceImpl(file);
                try {
                    Log.i("TAG","iVideoFrameRate:" + iVideoFrameRate);
                    iVideoFrameRate = iFrameRate;
                    if(iVideoFrameRate<5){
                        iVideoFrameRate = 15;
                    }
                    // Timescale is frame rate × 1000 with 1000 ticks per sample, so each frame
                    // lasts 1/fps s. For example, 25 fps gives timescale 25000 and 40 ms per
                    // frame, and a rate below 5 is replaced by 15.
                    long dTmpA1 = (long)(iVideoFrameRate * 1000.0f);
                    Log.i("TAG","dTmpA1:" + dTmpA1);
                    H264TrackImpl h264Track = new H264TrackImpl(filex,"eng", dTmpA1,1000);
                    Log.i("TAG","fileName:" + filePath + "/" + fileName + ".h264 265");
                    Movie m = new Movie();
                    m.addTrack(h264Track);
                    Container mp4 = new DefaultMp4Builder().build(m);
                    Log.i("TAG","mp4FileName:" + filePath + "/" + fileName + ".mp4");
                    FileOutputStream fos_mp4 = new FileOutputStream(new File(filePath + "/" + fileName + ".mp4"));
                    try {
                        mp4.writeContainer(fos_mp4.getChannel());
                    } finally {
                        fos_mp4.close();
                    }
                } finally {
                    filex.close();
                }
                file.delete();
                re = true;
                Log.i("TAG","saveToMP4 Success!!");
            } else {
                Log.i("TAG","saveToMP4 filename:" + fileName + ".264 265 Not Found!!");
            }
        }
        catch (Exception e1){
            e1.printStackTrace();
            Log.e("TAG","saveToMP4:" + e1.getMessage());
            try {
                Thread.sleep(500);
            }catch (Exception ex){

            }
        } finally {
            // Runs after success and failure alike, so a conversion error also loses the .h264
            // dump.
            file.delete();
        }
        return re;
    }

    /**
     * Flushes, stops and releases the track, then drops both references so the next audio packet
     * builds new ones. Errors while stopping are ignored, and it is safe to call when nothing is
     * open.
     */
    public void closeAudio(){
        if(audio_track != null) {
            try {
                audio_track.flush();
                audio_track.stop();
                audio_track.release();
                audio_track = null;
            } catch (Exception e) {
            }
        }
        if (g711u != null) {
            g711u = null;
        }
    }



    /**
     * Wakes once a second while gt runs and the session is not stopped. It logs when currDateTime
     * is more than 20 s old, and does nothing else.
     */
    public class GetDownloadSubThread extends Thread{
        @Override
        public void run() {
            while(gt.getIsRunning()&&!isStop){
                try {
                    if(currDateTime > 0){
                        if(new Date().getTime() - currDateTime > 20000){
                            Log.i("TAG","SubThread");
                        }
                    }
                    Thread.sleep(1000);
                }
                catch (Exception ex){

                }
            }
        }
    }

    G711UCodec g711u = null;
    AudioTrack audio_track = null;
    int audio_track_size = 0;
    /**
     * Playback and capture rate for G.711 µ-law audio, in Hz.
     */
    int sampleRate = 8000;
    DownLoad_P2P downLoad_P2P =null;
    int localIndex  = 0;
    boolean isrun = true;
    boolean isLinkOK = false;


    /**
     * Resets the outgoing call state before a new call: empties the queued audio, sets the channel
     * written into header byte 3 and restarts the serial at 0. It also restores the 12-byte
     * first-packet header and the 1346-byte segment, and clears the resolved peer address.
     */
    public void reSetCall(int ch){
        try {
            basket.clear();
        }catch (Exception ex){
        }
        callCH = ch;
        serial = 0;
        s_head = new byte[12];
        data_len = 0;
        pkt_len = 0;
        ret = 0;
        begin_seg = 1;
        frag_no = 0;
        hdr_len = 12;
        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
        sec = 0;
        usec = 0;
        pkt = new byte[P2P_UDP_PKT_SIZE];
        call_loc = null;
    }

    /**
     * Largest datagram the call thread sends. A first packet leaves 1358 − 12 = 1346 bytes for
     * data and a continuation packet 1358 − 3 = 1355.
     */
    private static int P2P_UDP_PKT_SIZE = 1358;
    /**
     * Outgoing serial, raised before each packet. After 32767 it goes back to 0.
     */
    short serial = 0;
    /**
     * Outgoing header: bytes 0 and 1 hold the serial low byte first, byte 2 the flags and type,
     * byte 3 the channel, bytes 4 to 7 the seconds and 8 to 11 the microseconds. The time fields
     * are copied from indices 7 down to 4 of Util.longToBytes.
     */
    byte[] s_head = new byte[12];

    int data_len;
    int pkt_len;
    int ret;
    int begin_seg = 1;
    int frag_no = 0;
    int hdr_len = 12;
    short segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
    long sec = 0;
    long usec = 0;
    byte[] pkt = new byte[P2P_UDP_PKT_SIZE];
    int callCH = 0;
    InetAddress call_loc = null;
    /**
     * Compared with the first five bytes of each encoded camera frame. A match sends that frame as
     * type 3 and otherwise it goes as type 4.
     */
    final byte[] H265_I_Header = new byte[]{0x00, 0x00, 0x00, 0x01, 0x40};
    /**
     * Microphone blocks queued by sendCallData and drained by the call thread, one block per pass.
     */
    LinkedBlockingQueue<byte[]> basket = new LinkedBlockingQueue<byte[]>();
    Thread callThread ;
    /**
     * Cleared when a call thread starts, so the p2p2 announcement is sent once per thread.
     */
    boolean isSendP2p2 = false;
    /**
     * Leftover audio bytes, fewer than 320, kept from the last block and put in front of the next
     * one.
     */
    int pcm_ReceiveSize=0;
    byte[] pcmData=null;
    /**
     * isCallStart keeps a single call thread running. isPlayTwoWayVideo is updated on every
     * sendCallData call and read by the thread on each pass.
     */
    boolean isCallStart = false,isPlayTwoWayVideo = false;
    /**
     * Does nothing unless gt has voice open. Otherwise it queues the block and starts the call
     * thread if none is running. The thread loops until gt stops or voice closes, sending audio
     * alone, or audio plus up to three camera frames per pass when two-way video is on.
     */
    public void sendCallData(byte[] tmpData,boolean isPlayTwoWayVideo){

        if(gt!=null&&gt.getIsOpenVoice()) {
            try {
                basket.put(tmpData);
                Log.d("TAGTEST","1tmpData1 size = " + tmpData.length);
                this.isPlayTwoWayVideo = isPlayTwoWayVideo;

                if(!isCallStart) {
                    isSendP2p2 = false;
                    isCallStart = true;
                    callThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            isCallStart = true;
                            while(gt.getIsRunning() &&gt.getIsOpenVoice()) {
                                try {
                                    // server_ip is resolved on every pass, so an address switch
                                    // made by process_p2p1 is followed. If resolving fails, the
                                    // last address is kept.
                                    call_loc = InetAddress.getByName(server_ip);
                                } catch (Exception ex) {
                                }
                                if(fuho_p2p1.this.isPlayTwoWayVideo){
                                    try {
                                        if(!isSendP2p2) {
                                            // The session id in "K:" runs from 1 to 1000:
                                            // Math.random() × 1000 truncates to 0 to 999, then 1
                                            // is added. The body announces video channel 0 as h265
                                            // 720x480 at 15 fps and audio channel 0 as g711u.
                                            int TCP_session_id = (int) (Math.random() * 1000) + 1;
                                            String splitStr = new String(Util.VCP_SPLIT_CHAR);
                                            String p2p2_dataStr = "M:" + "p2p" + 2
                                                    + splitStr
                                                    + "K:" + String.valueOf(TCP_session_id)
                                                    + splitStr
                                                    + "Z:" + splitStr
                                                    + "V:" + 0 + "," +
                                                    "E=" + "h265" + "," + "R" + "=" + "720" + "x" + "480" + "," + "F=" + String.valueOf(15)
                                                + splitStr
                                                + "A:" + 0 + "," + "E=" + "g711u";
                                            p2p2_dataStr = "VCP" + splitStr +
                                                    "L:" + p2p2_dataStr.length() + splitStr +
                                                    p2p2_dataStr;
                                            DatagramPacket dp_send_p2p2 = new DatagramPacket(p2p2_dataStr.getBytes(), p2p2_dataStr.getBytes().length,
                                                    call_loc, Integer.valueOf(server_port));
                                            if (gt.getIsRunning()&&!isStop) {
                                                ds.send(dp_send_p2p2);
                                                Log.d("DD", "P2P Send p2p2:" + p2p2_dataStr);
                                            }
                                            isSendP2p2 = true;
                                            Thread.sleep(10);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    byte[] PCM_Data = basket.poll();
                                    if(PCM_Data!=null && PCM_Data.length>0) {
                                        // Leftover bytes go first. For example, 100 left plus a
                                        // 640-byte block gives 740 bytes, which makes two 320-byte
                                        // packets and keeps 100 for the next pass.
                                        int pcmLen = PCM_Data.length + pcm_ReceiveSize;
                                        byte[] tmpData = new byte[pcmLen];
                                        if (pcm_ReceiveSize > 0) {
                                            System.arraycopy(pcmData, 0, tmpData, 0, pcm_ReceiveSize);
                                        }
                                        System.arraycopy(PCM_Data, 0, tmpData, pcm_ReceiveSize, PCM_Data.length);

                                        begin_seg = 1;
                                        hdr_len = 12;
                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                        int v = 0;
                                        // audio goes out in blocks of 320 bytes, the rest waits for the next call
                                        while (pcmLen >= 320) {
                                            try {
                                                byte[] audioData = new byte[320];
                                                System.arraycopy(tmpData, v, audioData, 0, audioData.length);
                                                // The segment is 1346 here, so data_len is 320 and
                                                // each audio packet is 12 + 320 = 332 bytes.
                                                data_len = (320 > segment) ? segment : 320;
                                                if (serial < Short.MAX_VALUE) {
                                                    serial++;
                                                } else {
                                                    serial = 0;
                                                }
                                                s_head[0] = (byte) (serial & 0xFF);
                                                s_head[1] = (byte) ((serial >> 8) & 0xFF);
                                                // 0x80 | 0x20 makes every audio packet a
                                                // self-contained first packet of type 32, the audio
                                                // type the receive loops play.
                                                s_head[2] = (byte) 0x80;
                                                s_head[2] |= 0x20;
                                                s_head[3] = (byte) (callCH & 0xFF);

                                                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                long tmpSec = new Date().getTime();
                                                // Header time from the wall clock: whole seconds,
                                                // plus the millisecond remainder in microseconds.
                                                // For example, a remainder of 234 ms is stored as
                                                // 234000.
                                                sec = tmpSec / 1000;
                                                byte[] sTmp = null;
                                                sTmp = Util.longToBytes(sec);
                                                usec = tmpSec % 1000;
                                                usec *= 1000;
                                                byte[] us = Util.longToBytes(usec);
                                                s_head[4] = sTmp[7];
                                                s_head[5] = sTmp[6];
                                                s_head[6] = sTmp[5];
                                                s_head[7] = sTmp[4];

                                                s_head[8] = us[7];
                                                s_head[9] = us[6];
                                                s_head[10] = us[5];
                                                s_head[11] = us[4];
                                                pkt = new byte[s_head.length + audioData.length];
                                                System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                                                System.arraycopy(audioData, 0, pkt, s_head.length, audioData.length);
                                                pkt_len = hdr_len + data_len;
                                                DatagramPacket dp_send2 = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));
                                                if (gt.getIsRunning()&&!isStop) {
                                                    ds.send(dp_send2);
                                                }
                                            } catch (Exception ex) {

                                            }
                                            pcmLen -= 320;
                                            v += 320;
                                        }
                                        if(pcmLen>0){
                                            pcmData = new byte[pcmLen];
                                            System.arraycopy(tmpData, v, pcmData, 0, pcmLen);
                                        }
                                        pcm_ReceiveSize = pcmLen;
                                    }
                                    int numFrames  = 0;
                                    // At most three encoded frames per pass, and only while the
                                    // camera queue holds more than one. One frame is therefore
                                    // always left in the queue.
                                    while(numFrames<3 && Util.Camera_Encode_Queue.size() > 1){
                                        try {
                                            PCM_Data = Util.Camera_Encode_Queue.poll();
                                            if (PCM_Data != null && PCM_Data.length > 0) {
                                                Log.d("TAGTEST","video size = " + PCM_Data.length);
                                                int NUM = PCM_Data.length;
                                                begin_seg = 1;
                                                hdr_len = 12;
                                                segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                                sec = 0;
                                                usec = 0;
                                                int v = 0;
                                                byte[] TMP = new byte[5];
                                                boolean bIsI = false;
                                                // The first five bytes decide the frame type. A
                                                // frame shorter than that throws, and the catch ends
                                                // this pass's video sending.
                                                for (int i = 0; i < TMP.length; i++) {
                                                    TMP[i] = PCM_Data[i];
                                                }
                                                if (Arrays.equals(H265_I_Header, TMP) || Arrays.equals(H265_I_Header, TMP)) {
                                                    bIsI = true;
                                                }

                                                // first segment carries the full 12 byte header, the others 3 bytes
                                                while (NUM > 0) {
                                                    // Each packet carries up to one segment. For
                                                    // example, a 3000-byte frame goes out as 1346 + 1355
                                                    // + 299 bytes, because the segment grows once the
                                                    // header shrinks to 3 bytes.
                                                    int dtmp = (NUM < segment) ? NUM : segment;
                                                    if (serial < Short.MAX_VALUE) {
                                                        serial++;
                                                    } else {
                                                        serial = 0;
                                                    }
                                                    s_head[0] = (byte) (serial & 0xFF);
                                                    s_head[1] = (byte) ((serial >> 8) & 0xFF);
                                                    // Only the first segment keeps bit 0x80.
                                                    // Continuation packets have it cleared, matching how
                                                    // the receive loops find frame starts.
                                                    if (begin_seg == 1) s_head[2] = (byte) 0x80;
                                                    else s_head[2] = (byte) 0x00;

                                                    if (bIsI) s_head[2] |= 0x03;
                                                    else s_head[2] |= 0x04;

                                                    if (begin_seg == 1) {
                                                        s_head[3] = (byte) (callCH & 0xFF);

                                                        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                        long tmpSec = new Date().getTime();
                                                        sec = tmpSec / 1000;
                                                        byte[] sTmp = null;
                                                        sTmp = Util.longToBytes(sec);
                                                        usec = tmpSec % 1000;
                                                        usec *= 1000;
                                                        byte[] us = Util.longToBytes(usec);
                                                        s_head[4] = sTmp[7];
                                                        s_head[5] = sTmp[6];
                                                        s_head[6] = sTmp[5];
                                                        s_head[7] = sTmp[4];

                                                        s_head[8] = us[7];
                                                        s_head[9] = us[6];
                                                        s_head[10] = us[5];
                                                        s_head[11] = us[4];
                                                        pkt_len = s_head.length + dtmp;
                                                        pkt = new byte[pkt_len];
                                                        System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                                                        System.arraycopy(PCM_Data, v, pkt, s_head.length, dtmp);

                                                        // Later segments copy only header bytes 0 to 2, the
                                                        // new serial and flags, so each one has 3 bytes of
                                                        // header.
                                                        begin_seg = 0;
                                                        hdr_len = 3;
                                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                                    } else {
                                                        pkt_len = hdr_len + dtmp;
                                                        pkt = new byte[pkt_len];
                                                        System.arraycopy(s_head, 0, pkt, 0, hdr_len);
                                                        System.arraycopy(PCM_Data, v, pkt, hdr_len, dtmp);
                                                    }
                                                    DatagramPacket dp_send2 = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));
                                                    if (gt.getIsRunning() && !isStop) {
                                                        if (bIsI) {
                                                            Thread.sleep(10);
                                                        }
                                                        ds.send(dp_send2);
                                                    }
                                                    NUM -= dtmp;
                                                    v += dtmp;
                                                }
                                            }
                                        }catch(Exception ex){
                                            Log.e("DD",ex.toString());
                                            break;
                                        }
                                        numFrames++;
                                    }
                                }else {
                                    // Audio-only path: same 320-byte framing and type-32 header as
                                    // above, but it reuses a 1358-byte buffer and sends only its
                                    // first 332 bytes each time.
                                    byte[] PCM_Data = basket.poll();
                                    if (PCM_Data != null && PCM_Data.length > 0) {
                                        int pcmLen = PCM_Data.length + pcm_ReceiveSize;
                                        byte[] tmpData = new byte[pcmLen];
                                        if (pcm_ReceiveSize > 0) {
                                            System.arraycopy(pcmData, 0, tmpData, 0, pcm_ReceiveSize);
                                        }
                                        System.arraycopy(PCM_Data, 0, tmpData, pcm_ReceiveSize, PCM_Data.length);
                                        begin_seg = 1;
                                        hdr_len = 12;
                                        pkt = null;
                                        pkt = new byte[P2P_UDP_PKT_SIZE];
                                        segment = (short) (P2P_UDP_PKT_SIZE - hdr_len);
                                        int v = 0;
                                        while (pcmLen >= 320) {
                                            try {
                                                byte[] audioData = new byte[320];
                                                System.arraycopy(tmpData, v, audioData, 0, audioData.length);
                                                data_len = (320 > segment) ? segment : 320;
                                                if (serial < Short.MAX_VALUE) {
                                                    serial++;
                                                } else {
                                                    serial = 0;
                                                }
                                                s_head[0] = (byte) (serial & 0xFF);
                                                s_head[1] = (byte) ((serial >> 8) & 0xFF);
                                                s_head[2] = (byte) 0x80;
                                                s_head[2] |= 0x20;
                                                s_head[3] = (byte) (callCH & 0xFF);

                                                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                                long tmpSec = new Date().getTime();
                                                sec = tmpSec / 1000;
                                                byte[] sTmp = null;
                                                sTmp = Util.longToBytes(sec);
                                                usec = tmpSec % 1000;
                                                usec *= 1000;
                                                byte[] us = Util.longToBytes(usec);
                                                s_head[4] = sTmp[7];
                                                s_head[5] = sTmp[6];
                                                s_head[6] = sTmp[5];
                                                s_head[7] = sTmp[4];

                                                s_head[8] = us[7];
                                                s_head[9] = us[6];
                                                s_head[10] = us[5];
                                                s_head[11] = us[4];
                                                System.arraycopy(s_head, 0, pkt, 0, s_head.length);
                                                System.arraycopy(audioData, 0, pkt, s_head.length, audioData.length);
                                                pkt_len = hdr_len + data_len;
                                                DatagramPacket dp_send2 = new DatagramPacket(pkt, pkt_len, call_loc, Integer.valueOf(server_port));
                                                if (gt.getIsRunning() && !isStop) {
                                                    ds.send(dp_send2);
                                                    Log.d("DD", "P2P Only Send Audio serial =" + serial + "," + pkt_len);
                                                }
                                            } catch (Exception ex) {

                                            }
                                            pcmLen -= 320;
                                            v += 320;
                                        }
                                        if (pcmLen > 0) {
                                            pcmData = new byte[pcmLen];
                                            System.arraycopy(tmpData, v, pcmData, 0, pcmLen);
                                        }
                                        pcm_ReceiveSize = pcmLen;
                                    }
                                }
                            }
                            // Cleared when the loop ends, so the next sendCallData call while
                            // voice is open starts a new thread.
                            isCallStart = false;
                            Log.d("DD","isCallStart = false;");
                        }
                    });
                    callThread.start();
                }
            }catch (Exception ex){
            }
        }
        Log.d("TAG","stop callThread");
    }
}
