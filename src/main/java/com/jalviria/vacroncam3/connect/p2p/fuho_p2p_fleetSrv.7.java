package com.jalviria.vacroncam3.connect.p2p;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Reads the "3GTSV100" framed relay stream for playback, live view or download.
 */
public class fuho_p2p_fleetSrv {

    private String saveFileNameLead;
    private GetVideoThread_P2P gt;
    private Handler handler;

    String fileName;

    private Socket clientSocket = null;

    private InputStream is = null;

    private OutputStream os = null;

    String timestamp;
    String device_account;
    String device_password;

    /**
     *   判別為遠端錄像還是即時影像 (ture 即時)
     */
    boolean isLiveVideo;

    boolean isDownloadFinish = false;

    /**
     *   狀態：
     *   2: searching for the "3GTSV100" header, 101: header found, 100: reconnect
     */
    int state = 0;

    /**
     * Blocks the calling thread until gt.getIsRunning() turns false, reconnecting after errors.
     * The connection is always closed on exit.
     */
    public void runVDVR_PB(String HOST, int PORT, String device_id,
                           String user_account, String user_token, long starttime, boolean use_fps) {
        Boolean isRun = true;
        byte[] Rbuf = new byte[1024 * 128];
        byte[] nowByte = new byte[8];
        byte[] S1 = new byte[1];
        byte[] Blength = new byte[4];
        byte[] ByteInfo = new byte[50];
        is = null;
        this.os = null;
        this.isLiveVideo = gt.getIsLiveVideo();
        SimpleDateFormat normalFormat = new SimpleDateFormat();
        String normalPattern = "yyyy-MM-dd HH:mm:ss.SSS";
        normalFormat.applyPattern(normalPattern);

        SimpleDateFormat Format = new SimpleDateFormat();
        //指定文字格式
        String pbSaveFormat = "yyyy-MM-dd+HH:mm:ss";
        Format.applyPattern(pbSaveFormat);
        boolean[] firstFlag = new boolean[64];
        Arrays.fill(firstFlag, true);
        boolean[] isInitVideo = new boolean[64];
        boolean[] isSpsPpsFlag = new boolean[64];
        int[] framerates = new int[64];

        String Tdata[] = new String[3];
        String PB_SE_Str[] = new String[3];

        final String initPlayTime = "0000-00-00+00:00:00";
        boolean isPushVideo = false;
        boolean isDownload = false;
        String endTime = initPlayTime;
        Date startDate = null;
        double allValue = 0;
        DownLoad_P2P dk_downLoad_new = null;
        try {
            PB_SE_Str = gt.getPBTime_SE();
            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();
            handler = gt.getHand();
            // Downloads report to their own handler.
            if (isDownload) {
                handler = gt.getHandDownload();
            }
            Tdata[0] = initPlayTime;
            if (PB_SE_Str != null) {
                // Tdata holds the current frame time, the end time and the start time, in that
                // order.
                Tdata[1] = PB_SE_Str[1];
                Tdata[2] = PB_SE_Str[0];
                endTime = PB_SE_Str[0];
            } else {
                Tdata[1] = initPlayTime;
                Tdata[2] = initPlayTime;
            }

            if (isDownload) {
                try {
                    String ymd = gt.getDevuceName() + "_";
                    // The start time "yyyy-MM-dd+HH:mm:ss" becomes "yyyy-MM-dd_HH-mm-ss" after the
                    // device name and "_".
                    saveFileNameLead = ymd + PB_SE_Str[0].replace("+", "_");
                    saveFileNameLead = saveFileNameLead.replace(":", "-");
                    Date stopDate = Format.parse(PB_SE_Str[1]);
                    startDate = Format.parse(PB_SE_Str[0]);
                    long stopTime = stopDate.getTime();
                    long startTime = startDate.getTime();
                    // The range in milliseconds; progress below divides by it.
                    allValue = stopTime - startTime;
                    dk_downLoad_new = new DownLoad_P2P(saveFileNameLead, gt.m_MainActivity);
                } catch (Exception e) {
                    // without a valid range the download runs without a recorder
                }
            }
        } catch (Exception e) {
            // keep the defaults when the playback settings cannot be read
        }

        long delayTime = 0;
        byte FrameRate_old = 0;
        int lastSerialNo = 0;
        int nowCH = -1;
        long nowFrameTime = 0;
        long playPresent = 0;
        G711UCodec g711_pb = null;
        AudioTrack atrk = null;
        // recorder for the download has been created
        boolean downVideoInit = false;
        // "start push" message already sent
        boolean pushStarted = false;

        while (gt.getIsRunning()) {
            try {
                if (!isRun) {
                    Thread.sleep(500);
                    continue;
                }
                if (clientSocket == null) {
                    Log.i("TAG counntion", " 連線！！！！！！");
                    Arrays.fill(isSpsPpsFlag, false);
                    this.state = 2;
                    clientSocket = new Socket(HOST, PORT);
                    // A read that blocks for 10 s throws SocketTimeoutException, which is not a
                    // SocketException, so it lands in the generic handler below: close, then sleep
                    // 1 s.
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    this.os = clientSocket.getOutputStream();
                    byte[] ini_requst = InitRequest_VDVR_PB(starttime,
                            this.device_account, this.device_password,
                            device_id, timestamp,
                            endTime, "300_2");

                    this.os.write(ini_requst);
                }
                if (this.state == 2) {
                    // search the stream byte by byte for the packet header
                    int cc = is.read(S1, 0, 1);
                    if (cc == 1) {
                        // Slide an 8-byte window over the stream: drop the oldest byte and append
                        // the new one, so the header is found at any byte offset, even after a
                        // partial packet.
                        for (int i = 0; i < 7; i++) {
                            nowByte[i] = nowByte[i + 1];
                        }
                        nowByte[7] = S1[0];
                        if (Arrays.equals(nowByte, "3GTSV100".getBytes())) {
                            this.state = 101;
                        }
                    } else if (cc < 0) {
                        this.state = 100;
                    }
                    continue;
                }
                // Any state other than 2 or 101 (100 after end of stream) closes the connection
                // and waits a second before the next pass.
                if (this.state != 101) {
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e4) {
                    }
                    continue;
                }

                // After the header come three 4-byte fields (serial number, frame time, payload
                // length) and a 16-byte info block. Byte 1 of the block is the audio check, byte 2
                // the 1-based channel, byte 6 the frame rate and byte 13 the frame type.
                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }
                int serialNo = Util.toInt2(Blength);

                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }

                long TimeV = Util.byte4ToLong(Blength);

                Tdata[0] = Util.longToDate2(TimeV);

                //----------------datalen
                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }
                int list__size = Util.toInt2(Blength);

                int cc = this.is.read(ByteInfo, 0, 16);
                if (cc < 0) {
                    this.state = 100;
                    continue;
                }
                byte FrameRate = ByteInfo[1];
                // The channel byte is signed, so 0 or anything above 127 gives a negative channel
                // and a resync. The per-channel arrays hold 64 channels.
                nowCH = ByteInfo[2] - 1;
                byte FrameRate1 = ByteInfo[6];
                if (nowCH < 0) {
                    Arrays.fill(isSpsPpsFlag, false);
                    this.state = 2;
                    continue;
                }

                if (FrameRate_old == ByteInfo[5]) {
                    ;
                } else {
                    FrameRate_old = ByteInfo[5];
                }
                byte FrameType = ByteInfo[13];

                // Types 0x10 and 0x12 switch a channel over once, and only before its first video
                // frame has been passed on.
                if (FrameType == 16 || FrameType == 0x12) {
                    if (isInitVideo[nowCH] == false) {
                        if (firstFlag[nowCH]) {
                            gt.changeAV_265_P2P(nowCH);
                            isInitVideo[nowCH] = true;
                        }
                    }
                }
                if (FrameType == 16 || FrameType == 0x12 || FrameType == 0x01 || FrameType == 0x03) {
                    Log.i("TAG framerate", " nowCH = " + nowCH + "    nowFramerate=" + FrameRate1);
                    // The rate is taken once per channel. A zero or negative byte leaves it at or
                    // below 0, so it is read again from the next frame.
                    if (framerates[nowCH] <= 0) {
                        if (use_fps) {
                            framerates[nowCH] = FrameRate1;
                        } else {
                            // Without use_fps the rate is 1, which paces main-stream frames one
                            // per second. Types 0x03 and 0x12 are also never shown in that mode.
                            framerates[nowCH] = 1;
                        }
                    }
                    if (isSpsPpsFlag[nowCH] == false && (FrameType == 16 || FrameType == 0x01)) {
                        isSpsPpsFlag[nowCH] = true;
                    }
                    // Types 0x03 and 0x12 must carry the previous serial number plus one (41 then
                    // 42). A gap clears every channel's I-frame flag, so these frames are dropped
                    // until the next 0x01 or 0x10.
                    if (FrameType == 0x03 || FrameType == 0x12) {
                        //checkSerialNo
                        int nowSerialNo = lastSerialNo + 1;
                        if (serialNo != nowSerialNo) {
                            Arrays.fill(isSpsPpsFlag, false);
                            Log.d("TAGserialNo", "serialNo " + serialNo + "  lastSerialNo" + nowSerialNo);
                        }
                    }
                    lastSerialNo = serialNo;
                }

                int avalue = 0;
                int list_read_size = list__size;

                boolean EE = false;
                // A read may return fewer bytes than asked, so keep reading until the whole
                // payload is in Rbuf. A length above 131072 cannot fit and is treated as a lost
                // sync (resync, no reconnect).
                while (list_read_size > 0 && cc >= 0) {
                    if (list_read_size <= Rbuf.length) {
                        cc = is.read(Rbuf, avalue, list_read_size);
                        list_read_size -= cc;
                        avalue += cc;
                    } else {
                        EE = true;
                        Log.d("TAG", "資料長度異常!!  dataLength = " + list__size);
                        cc = -1;
                        break;
                    }
                }

                if (cc < 0) {
                    if (EE) {
                        Arrays.fill(isSpsPpsFlag, false);
                        this.state = 2;
                    } else {
                        this.state = 100;
                    }
                    continue;
                }

                if (avalue > 0 && avalue == list__size) {
                    if (firstFlag[nowCH]) {
                        Log.i("CCC", "IPCAM Run Relay device_id:"
                                + device_id);
                    }
                    // P frames are only shown with use_fps and after an I frame of this channel
                    boolean isVideoFrame = FrameType == 0x01 || FrameType == 0x10
                            || (use_fps && (FrameType == 0x03 || FrameType == 0x12) && isSpsPpsFlag[nowCH]);
                    if (!isVideoFrame) {
                        if (FrameType == 0 && nowCH == gt.getAudioCH() && FrameRate == 2 && gt.getIsPlayAudio()) {
                            if (dk_downLoad_new != null && isDownload) {
                                byte[] f = new byte[avalue];
                                System.arraycopy(Rbuf, 0, f, 0, avalue);
                                dk_downLoad_new.setAudioDate(f, avalue);
                            } else if (!isDownload) {
                                //播放音訊
                                if (g711_pb == null) {
                                    g711_pb = new G711UCodec();
                                }
                                if (atrk == null) {
                                    // The constants are stream type 3, channel config 2, 16-bit
                                    // PCM (2) and streaming mode (1) at 8000 Hz. The buffer is six
                                    // times the minimum.
                                    int bufferSize = AudioTrack.getMinBufferSize(8000, 2, 2) * 6;
                                    atrk = new AudioTrack(3, 8000, 2, 2, bufferSize, 1);
                                    atrk.setStereoVolume(3.0F, 3.0F);
                                    atrk.play();
                                }
                                if (g711_pb != null) {
                                    // G.711 decodes one byte to one 16-bit sample, so avalue bytes
                                    // give avalue shorts.
                                    short[] g711Buf = new short[avalue];
                                    g711_pb.decode(g711Buf, Rbuf, avalue, 0);
                                    atrk.write(g711Buf, 0, avalue);
                                }
                            }
                        }
                    } else if (!isDownload) {
                        gt.UpdatFrame_DK_P2P(Rbuf, avalue,
                                firstFlag[nowCH], isInitVideo[nowCH],
                                getAvCodecContextWHForDK(FrameRate_old), nowCH, true, framerates[nowCH], Tdata);
                        firstFlag[nowCH] = false;
                        if (gt.getIsRunning()) {
                            // endTime keeps the latest frame time seen. A new connection passes it
                            // to the init request.
                            if (Util.compare(Tdata[0], endTime)) {
                                endTime = Tdata[0];
                            }
                        }
                        if (gt.getIsMainStream()) {
                            Message msg = new Message();
                            if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], false)) {
                                msg = new Message();
                                msg.what = 5;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = 8;
                                msg.obj = Tdata;
                                handler.sendMessage(msg);
                                // Message 3 is sent at most once per run, and only when the
                                // channel was not switched by a 0x10 or 0x12 first frame.
                                if (isPushVideo && !pushStarted && (!isInitVideo[nowCH] && gt.getIsRunning())) {
                                    msg = new Message();
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                    pushStarted = true;
                                }
                            }
                            // pace the frames by the channel's frame rate
                            if (nowFrameTime > 0 && framerates[nowCH] > 0) {
                                // Integer division gives the frame interval, for example 1000 / 25
                                // = 40 ms. The time spent since the previous frame is taken off
                                // it, and the remainder carries over as debt. At 15 ms spent the
                                // thread sleeps 25 ms. Falling more than a second behind drops the
                                // debt instead of catching up.
                                delayTime += Math.round(1000 / framerates[nowCH]) - (new Date().getTime() - nowFrameTime);
                                if (delayTime > 0) {
                                    Thread.sleep(delayTime);
                                    delayTime = 0;
                                } else if (delayTime < -1000) {
                                    delayTime = 0;
                                }
                            }
                            nowFrameTime = new Date().getTime();

                        } else if (Util.isPlayEnd2(Tdata[0], PB_SE_Str[1], 1000)) {
                            isRun = false;
                            Log.d("TAG", "isPlayEnd Tdata1[0] = " + Tdata[0]);
                            continue;
                        }
                    } else {
                        //下載時
                        Log.d("TAGTime", "isDownload");
                        if (gt.getIsRunning()) {
                            if (Util.compare(Tdata[0], endTime)) {
                                endTime = Tdata[0];
                            }
                        }
                        Date nowDate = Format.parse(endTime);
                        long needTime = nowDate.getTime() - startDate.getTime();
                        // allValue is a double, so this is a fractional percentage. With a 600000
                        // ms range and 150000 ms reached it gives 25. Message 3 carries only the
                        // increase since the last report.
                        double Per = needTime / allValue * 100;
                        long pp = Math.round(Per);
                        if (playPresent < pp) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = String.valueOf(pp - playPresent);
                            handler.sendMessage(msg);
                            playPresent = pp;
                        }

                        if (isInitVideo[nowCH]) {
                            // H.265: size from the decoder context
                            if (dk_downLoad_new != null) {
                                // downVideoInit is one flag for all channels: the first channel
                                // that creates a recorder feeds it. Frames before that are
                                // discarded.
                                if (downVideoInit) {
                                    dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                } else if (isSpsPpsFlag[nowCH]) {
                                    try {
                                        String[] wh = getAvCodecContextWHForDK(FrameRate_old);
                                        // The recorder is created only once the decoder reports a
                                        // positive width and height. Until then frames are
                                        // discarded and creation is tried again on the next frame.
                                        if (wh != null && (Integer.valueOf(wh[0]) > 0
                                                && Integer.valueOf(wh[1]) > 0)) {
                                            dk_downLoad_new.initAV(true);
                                            int w = Integer.valueOf(wh[0]);
                                            int h = Integer.valueOf(wh[1]);
                                            if (w > 0 && h > 0) {
                                                dk_downLoad_new.setCH(nowCH);
                                                if (dk_downLoad_new.createRecorder(w, h, framerates[nowCH], true)) {
                                                    dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                                    downVideoInit = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (dk_downLoad_new != null) {
                            if (downVideoInit) {
                                dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                            } else if (isSpsPpsFlag[nowCH]) {
                                // H.264: size from the SPS, 640x480 when none is found
                                try {
                                    dk_downLoad_new.initAV(false);
                                    int h = 480;
                                    int w;
                                    ByteBuffer buffer = H264Utils.nextNALUnit(ByteBuffer.wrap(Rbuf));
                                    // NAL unit type 7 is the H.264 sequence parameter set. Only
                                    // the first NAL unit in the payload is checked.
                                    if (buffer != null && NALUnit.read(buffer).type.getValue() == 7) {
                                        SeqParameterSet sps = SeqParameterSet.read(buffer);
                                        // Sizes in the SPS are in 16-pixel macroblocks: (79 + 1)
                                        // << 4 = 1280. The height counts map units, which equal
                                        // macroblock rows only for frame-coded streams, and
                                        // cropping is not applied, so a 1080-line stream gives
                                        // 1088.
                                        w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                        h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                    } else {
                                        w = 640;
                                    }
                                    if (w > 0 && h > 0) {
                                        dk_downLoad_new.setCH(nowCH);
                                        if (dk_downLoad_new.createRecorder(w, h, framerates[nowCH], false)) {
                                            dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                            downVideoInit = true;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // isDownloadFinish makes the end-of-download sequence (message 10, save,
                        // message 7) run only once, whether it is reached here or in the
                        // SocketException handler.
                        if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], false) && !isDownloadFinish) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessage(msg);
                            if (isInitVideo[nowCH]) {
                                if (dk_downLoad_new == null || dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            } else {
                                if (dk_downLoad_new == null || dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            }
                            msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            isDownloadFinish = true;
                        }
                    }
                }
                // look for the next packet header
                this.state = 2;
            } catch (SocketException e) {
                try {
                    if (!isLiveVideo && gt.getIsRunning()) {
                        if (!isDownload) {
                            // The placeholder time means no frame has arrived yet, so reaching the
                            // end is not reported.
                            if (!Tdata[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(Tdata[0], PB_SE_Str[1], true)) {
                                Message msg = new Message();
                                msg.what = 5;
                                handler.sendMessage(msg);
                            }
                        } else if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], true) && !isDownloadFinish) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessage(msg);
                            if (isInitVideo[nowCH]) {
                                if (dk_downLoad_new == null || dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            } else {
                                if (dk_downLoad_new == null || dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            }
                            msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            isDownloadFinish = true;
                        } else {
                            // A download that ends by socket error before the end time, or after
                            // it has already finished, removes fileName + ".h264" from the video
                            // folder.
                            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
                            File videoFolder = new File(videoPath);
                            String t = fileName + ".h264";
                            File videoFile = new File(videoFolder, t);
                            videoFile.delete();
                        }
                    }
                } catch (Exception e1) {
                }
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e4) {
                }
            }
        }
        CloseConnection();
    }

}
