/*
 * Streams one live channel from a fleet relay server, as either pictures or sound depending on
 * isAudioThread. run first asks GetGMS_Datas for the relay address, retrying every 500 ms until
 * one comes back, then hands over to runVDVR. runVDVR connects, sends the 180-byte login built by
 * InitRequest_VDVR_Live and parses the frame stream with a small state machine kept in the state
 * field. Video frames go to an AV_CtrlList built by initCtrlAV; audio frames are decoded here and
 * written to an AudioTrack only while getIsPlayAudio and getAudioCH say the screen is listening to
 * this channel. SetRunning(false), called from another thread, clears the volatile m_running flag
 * and closes the socket, which ends both loops and leads to the cleanup at the end of run.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Live video, or live audio, of one channel of a GMS fleet vehicle (device type 8) for a home row
 * or the control screen. Scheduled once on a Timer; an audio thread (isAudioThread) plays sound
 * only, a video thread shows pictures only.
 *
 * 1. Relay lookup: 3GAP V104 on the fleet server ADDRESS:SPORT (GetGMS_Datas
 *    .runVDVR_GetRelaySrvAddr; after three failures the server itself on port 8900).
 * 2. 3GTX login on the relay, then 3GTS frames read as GetGKPlayBackThread reads event playback.
 *
 * Live login, 180 bytes, integers little-endian. The tree only holds the playback login
 * (GetGKPlayBackThread.InitRequest_VDVR); the live one uses its layout with the start-time field
 * left empty and byte 177 naming the stream:
 *   0 "3GTX" | 4 "V100" | 8 int 2 | 12 int 164 | 16 account[32] | 48 password[32] (plain) |
 *   80 "account-<last 8 digits of epoch s>"[32] | 112 device id[32] | 144 start time[19] = zeros |
 *   163 '_' | 164 six random digits, zero padded to 12 | 176 2 | 177 1 = video, 2 = audio |
 *   178 channel, 1-based | 179 0
 *
 * Frames: "3GTSV100", then 28 header bytes (message id, time in s, length N, 16 info bytes whose
 * fifth is 'V' or 'A'), then N bytes. Video is H.264, shown from the first frame that starts with
 * an SPS and decoded in software by an AV_CtrlList. Audio is ADTS AAC (16 kHz stereo) when an
 * ADTS sync word is seen, else G.711 u-law (8 kHz mono); it plays while the screen's audio is on
 * for this channel.
 */
public class GetVideoThread_IP extends TimerTask {

    /**
     * Parser states for runVDVR: this one scans byte by byte for the stream marker, FIND_FRAME_LEN
     * reads one header and its payload, and RECONNECT makes the next pass close the socket and
     * wait a second before logging in again.
     */
    final int FIND_00dcH264_01dcH264 = 2;
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;

    final String TXSERVICE_TAG = "3GTX";
    final String TXSERVICE_VERSION = "V100";
    final String TXSTREAM_TAG = "3GTS";
    final String TXSTREAM_VERSION = "V100";
    /**
     * Field widths of the login packet: four 32-byte text fields are written, and the 64 appears
     * only in the length sum (4 + 64 + 3 × 32 = 164).
     */
    final int APP_SMALL_TXTSIZ = 32;
    final int APP_LARGE_TXTSIZ = 64;
    final int TXService_Type_AppLogin = 2;

    /**
     * Written by SetRunning on the caller's thread and read by the worker loops, hence volatile;
     * it is the only stop signal for run and runVDVR.
     */
    private volatile boolean m_running = false;
    private boolean bisPlayAudio = false;
    /**
     * Current parse state; runVDVR resets it to the marker scan on each new connection and after
     * every complete frame.
     */
    int state = FIND_00dcH264_01dcH264;

    //connect
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    /**
     * Stays empty until a relay lookup succeeds, and run keeps retrying the lookup while it is
     * empty; relayPort keeps 8900 only until a lookup replaces it.
     */
    String relayHost = "";
    int relayPort = 8900;

    String mIP;
    String mPort;
    String mUserName;
    String mPasswd;
    String DeviceID = "";

    /**
     * mLCH picks the decoder channel or window; mCH is the channel put in the login and compared
     * with the screen's audio channel. Both are 0-based.
     */
    int mViewIdx;
    int mLCH;
    int mCH = 0;
    /**
     * Window layout of the control screen (1, 4 and 9 are mapped in initCtrlAV); the home
     * constructor sets 0.
     */
    int windotype2;
    boolean isAudioThread = false;

    DeviceManagement deviceManagement;
    DeviceListView deviceListView;
    /**
     * Chooses the home-row decoder in initCtrlAV. m_MainActivity is set only by the control-screen
     * constructor, so whether it is null decides the audio source in getIsPlayAudio and
     * getAudioCH.
     */
    boolean isHomePlay = false;
    Activity activity = null;
    Activity m_MainActivity = null;
    AV_CtrlList ctrlAV = null;

    String TAG = "TAG";

    /**
     * Home row; ip and port are the fleet server's ADDRESS and SPORT, mCH the 0-based channel.
     */
    public GetVideoThread_IP(Activity activity, DeviceListView deviceListView, int mViewIdx, DeviceManagement deviceManagement ,Handler handler
                            ,String mIP ,String mPort, int mCH,boolean isAudioThread) {
        this.activity = activity;
        this.windotype2 = 0;
        this.bisPlayAudio = false;
        this.isHomePlay = true;
        this.deviceListView = deviceListView;
        this.deviceManagement = deviceManagement;
        this.m_running = true;
        this.mViewIdx = mViewIdx;
        // getPlayCH is 1-based text, so "2" gives mLCH 1; mCH is the separate channel argument,
        // and it is the one the login requests.
        this.mLCH = Integer.valueOf(this.deviceManagement.getPlayCH()) - 1 ;
        this.TAG = "TAG03";
        this.DeviceID = deviceManagement.getDeviceid();

        this.mCH = mCH;
        this.mIP = mIP;
        this.mPort = mPort;
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();

        this.isAudioThread = isAudioThread;
        Log.i(TAG, "GetVideoThread_IP mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);
    }

    /**
     * Control screen (live only; the playback and download arguments of the shared signature are
     * not used). mLCH is the 0-based channel, mViewIdx the 0-based window.
     */
    public GetVideoThread_IP(Activity activity, int[] mViewIdxAry, int mLCH, DeviceManagement deviceManagement ,Handler handler, int windotype1, int windotype2, boolean isLiveVideo
            , String playBack_StartTime, String playBack_EndTime, int mViewIdx, boolean isDownload, boolean bisPlayAudio, String recID, boolean isFileType , int fsize
            ,HashMap<String, Object> playBackdata ,boolean isAudioThread) {

        this.windotype2 = windotype2;
        this.bisPlayAudio = false;
        this.isHomePlay = false;
        this.deviceManagement = deviceManagement;
        this.activity = activity;
        this.m_MainActivity = activity;
        this.m_running = true;
        this.mViewIdx = mViewIdx;
        this.mLCH = mLCH;
        this.TAG ="TAG01";

        //connect
        this.DeviceID = deviceManagement.getDeviceid();
        // The requested channel equals the window's channel here, and the server address comes
        // from the device record instead of from arguments.
        this.mCH = this.mLCH;
        this.mIP = deviceManagement.getIp();
        this.mPort = deviceManagement.getPort();
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();

        this.isAudioThread = isAudioThread;
        Log.i(TAG, "GetVideoThread_IP 002 mIP:" + this.mIP + ",mPort:" + this.mPort+ ",mUserName:" + this.mUserName);
    }

    public void setAudio(boolean isAudio){
        this.bisPlayAudio = isAudio;
    }

    public void setDeviceListView(DeviceListView deviceListView) {
        // The new view is also handed to a running decoder; for home play it becomes the source of
        // the audio switch and channel.
        this.deviceListView = deviceListView;
        if (ctrlAV != null)
            ctrlAV.setDeviceListView(this.deviceListView);
    }

    public void SetRunning(boolean bRun)
    {
        m_running = bRun;
        Log.i("TAG", "SetRunning GMS:" + bRun);
        // Closing the socket from the calling thread makes a blocked read in runVDVR fail, so the
        // worker sees the cleared flag without waiting for data.
        if(!bRun) {
            if (ctrlAV != null)
                ctrlAV.setM_running(false);
            CloseConnectionAll();
        }
    }

    @Override
    public void run() {
        try {
            // Audio threads never build a decoder, so ctrlAV stays null for them.
            if (!isAudioThread)
                initCtrlAV();

            while (m_running) {
                // A failed lookup returns an empty host; the 500 ms sleep below paces the retries.
                if (relayHost.equals("")) {
                    String[] relay = new GetGMS_Datas(mIP, mPort, mUserName, mPasswd, DeviceID, activity).runVDVR_GetRelaySrvAddr();
                    if (!relay[0].equals("")) {
                        relayHost = relay[0];
                        // A port that is not a number throws here and ends run through the catch
                        // below.
                        relayPort = Integer.valueOf(relay[1]);
                    }
                    Log.i(TAG, "GMS relay:" + relayHost + "," + relayPort);
                }
                if (!relayHost.equals("")) {
                    // runVDVR returns only once m_running is false, so after a successful lookup
                    // this loop body runs one last time and exits.
                    runVDVR();
                }
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            Log.i(TAG, "run error");
        }

        // Cleanup runs whether the loop ended by the flag or by an exception; the decoder is
        // stopped before setFreeAV and then dropped.
        CloseConnectionAll();
        if (ctrlAV != null) {
            ctrlAV.setM_running(false);
            ctrlAV.setFreeAV();
            ctrlAV = null;
        }
    }

    /**
     * Software decoder; its frames go to the home row (channel mLCH + 1) or to the window of the
     * control screen picked as in GetVideoThread_DK_IP.
     */
    private void initCtrlAV() {
        AV_CtrlList _ACtrlLlist;
        if (isHomePlay) {
            _ACtrlLlist = new AV_CtrlList(deviceListView, true, false, this.deviceManagement);
            _ACtrlLlist.setChannel(mLCH);
        } else {
            _ACtrlLlist = new AV_CtrlList(m_MainActivity, false, this.deviceManagement, true);
            // Window number given to the decoder. Layout 4 maps windows 0, 1, 2, 3 to 1, 2, 5, 6;
            // layout 9 maps 0-2 to 1-3, 3-5 to 5-7 and 6-8 to 9-11; layout 1 uses -1; any other
            // layout uses mViewIdx + 1.
            int idx = mViewIdx + 1;
            switch (windotype2) {
                case 1:
                    idx = -1;
                    break;
                case 4:
                    if (mViewIdx == 2 || mViewIdx == 3)
                        idx = mViewIdx + 3;
                    break;
                case 9:
                    if (mViewIdx == 3 ||mViewIdx == 4 || mViewIdx == 5)
                        idx = mViewIdx + 2;
                    else if (mViewIdx == 6||mViewIdx == 7 ||mViewIdx == 8)
                        idx = mViewIdx + 3;
                    break;
            }
            _ACtrlLlist.setmViewIdx(idx);
        }
        // If initAV fails, ctrlAV stays null and runVDVR never turns the picture on, so video
        // frames are read and dropped.
        if (_ACtrlLlist.initAV(false)) {
            _ACtrlLlist.setM_running(true);
            ctrlAV = _ACtrlLlist;
        }
    }

    /**
     * Live login (layout in the class comment).
     */
    byte[] InitRequest_VDVR_Live(int iCH, String Account, String Password, String DeviceId, String SessionId, String ClientId, boolean bAudio) {
        // Every byte not written below stays zero: the text padding, the 19-byte start time and
        // the unused tail of the 12-byte client id field.
        byte[] bAppPack = new byte[180];
        for (int i = 0; i < bAppPack.length; i++) {
            bAppPack[i] = 0;
        }

        int curr = 0;
        System.arraycopy(TXSERVICE_TAG.getBytes(), 0, bAppPack, curr, TXSERVICE_TAG.getBytes().length);
        curr += TXSERVICE_TAG.getBytes().length;

        System.arraycopy(TXSERVICE_VERSION.getBytes(), 0, bAppPack, curr, TXSERVICE_VERSION.getBytes().length);
        curr += TXSERVICE_VERSION.getBytes().length;

        System.arraycopy(Util.toByteArray2(TXService_Type_AppLogin), 0, bAppPack, curr, 4);
        curr += 4;

        int Session_Len = 4 + APP_LARGE_TXTSIZ + (APP_SMALL_TXTSIZ * 3);
        System.arraycopy(Util.toByteArray2(Session_Len), 0, bAppPack, curr, 4);
        curr += 4;

        // Text longer than 32 bytes is cut and shorter text is zero padded; getBytes uses the
        // platform default charset, so the limit counts encoded bytes, not characters.
        System.arraycopy(Account.getBytes(), 0, bAppPack, curr, Math.min(Account.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(Password.getBytes(), 0, bAppPack, curr, Math.min(Password.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(SessionId.getBytes(), 0, bAppPack, curr, Math.min(SessionId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        System.arraycopy(DeviceId.getBytes(), 0, bAppPack, curr, Math.min(DeviceId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;

        // live: no start time
        curr += 19;

        // curr is 144 + 19 = 163 here, so the separator lands just after the empty start-time
        // field.
        System.arraycopy("_".getBytes(), 0, bAppPack, curr, 1);
        curr += 1;

        // The whole ClientId is copied, but curr steps a fixed 12, so the six digits from runVDVR
        // fill offsets 164-169 and the rest stays zero.
        System.arraycopy(ClientId.getBytes(), 0, bAppPack, curr, ClientId.getBytes().length);
        curr += 12;

        // curr is 176 here. The last four bytes are a constant 2, the stream kind, the 1-based
        // channel (mCH 0 becomes 1) and a zero.
        bAppPack[curr] = (byte) 2;
        curr += 1;

        bAppPack[curr] = (byte) (bAudio ? 2 : 1);
        curr += 1;

        bAppPack[curr] = (byte) (iCH + 1);
        curr += 1;

        bAppPack[curr] = (byte) 0;

        return bAppPack;
    }

    private void runVDVR() {
        // Sliding 8-byte window compared with the "3GTSV100" marker; szTemp1 receives the single
        // byte of each read.
        byte[] szTemp = new byte[4 * 2];
        byte[] szTemp1 = new byte[1];

        AudioTrack audio_track = null;
        nativefaadAudio m_aacDecoder = null;
        G711UCodec m_G711Codec = null;
        boolean isAacAudio = false;
        // screen_on stays false until an SPS has set the decoder size; isAacAudio and m_G711Codec
        // remember the audio format once it has been chosen.
        boolean screen_on = false;

        String GK_clientid = "";
        // Six random decimal digits, made once per runVDVR call and reused across reconnects,
        // unlike the session id.
        for (int i = 0; i <= 5; i++) {
            GK_clientid = GK_clientid + (String.valueOf((int) (Math.random() * 10)));
        }

        Log.i(TAG, "GMS live Start," + relayHost + "," + relayPort + "," + mCH + "," + mUserName + "," + DeviceID + ",audio:" + isAudioThread);

        while (m_running) {
            try {
                if (clientSocket == null) {
                    screen_on = false;
                    state = FIND_00dcH264_01dcH264;
                    clientSocket = new Socket();
                    // 30-second connect timeout; a timeout or refusal throws into the catch, which
                    // closes and waits a second before the next try.
                    clientSocket.connect(new InetSocketAddress(relayHost, relayPort), 30000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    // Seconds are cut to their last 8 digits: 1234567890 becomes 34567890, and
                    // account demo then gives demo-34567890. A new session id is made on every
                    // reconnect.
                    String GK_SessionID = String.valueOf(System.currentTimeMillis() / 1000);
                    if (GK_SessionID.length() > 8) {
                        GK_SessionID = GK_SessionID.substring(GK_SessionID.length() - 8);
                    }
                    GK_SessionID = mUserName + "-" + GK_SessionID;

                    byte[] initrequest = InitRequest_VDVR_Live(mCH, mUserName, mPasswd, DeviceID, GK_SessionID, GK_clientid, isAudioThread);
                    os.write(initrequest);
                }

                if (state == FIND_00dcH264_01dcH264) {
                    // Each byte shifts the window left and enters at its end, so the marker is
                    // found at any offset, even after stray bytes.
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
                    byte[] header = readFrameData(is, 28);
                    if (header == null) {
                        state = RECONNECT;
                        continue;
                    }
                    // The length sits at header bytes 8-11, after the message id and time; bytes
                    // 12-27 are the info block, whose fifth byte (index 16) is the type.
                    int FrameLen = Util.toInt2(Arrays.copyOfRange(header, 8, 12));
                    byte szFrameType = header[16];

                    // A negative length cannot be read, so the stream is treated as out of step
                    // and reopened.
                    if (FrameLen < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    // The payload is read even when it will be dropped (wrong type, audio off,
                    // other channel), so the next scan starts right after this frame.
                    byte[] Frame = readFrameData(is, FrameLen);
                    if (Frame == null) {
                        state = RECONNECT;
                        continue;
                    }

                    // 0x56 is 'V'.
                    if (szFrameType == 0x56 && !isAudioThread && FrameLen > 0) {
                        if (!screen_on) {
                            int Width = 0;
                            int Height = 0;
                            // Only the first NAL unit of the frame is checked; a frame that does
                            // not start with an SPS leaves the picture off and is dropped.
                            ByteBuffer spsNAL = H264Utils.nextNALUnit(ByteBuffer.wrap(Frame));
                            if (spsNAL != null) {
                                NALUnit nu = NALUnit.read(spsNAL);
                                if (nu.type.getValue() == 0x7) {
                                    SeqParameterSet sps = SeqParameterSet.read(spsNAL);
                                    // Sizes come in 16-pixel macroblocks: pic_width_in_mbs_minus1
                                    // 79 gives 80 × 16 = 1280, and 44 map units give 45 × 16 =
                                    // 720.
                                    Width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                    Height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                }
                            }
                            if (Width > 0 && Height > 0 && ctrlAV != null) {
                                Log.i(TAG, "width:" + Width + ",Height:" + Height);
                                ctrlAV.setAvCodecContextWH(Width, Height);
                                // Set once per connection; a reconnect clears screen_on, so the
                                // size is read again from the next SPS.
                                screen_on = true;
                            }
                        }

                        if (screen_on) {
                            ctrlAV.UpdateFrame(Frame, FrameLen);
                        }
                    } else if (szFrameType == 0x41 && isAudioThread && FrameLen > 0 && getIsPlayAudio() && getAudioCH() == mCH) {
                        // The format is decided from the first played frame and then kept: once a
                        // G.711 codec exists the scan no longer runs, even if a later frame holds
                        // a sync word.
                        if (!isAacAudio && m_G711Codec == null) {
                            // an ADTS sync word marks AAC audio, otherwise G.711
                            for (int i = 0; i + 1 < FrameLen; i++) {
                                // Matches 0xFF followed by a byte whose top four bits are set and
                                // whose two layer bits are zero: 0xF1 & 0xF6 = 0xF0 matches, while
                                // 0xF3 gives 0xF2 and does not.
                                if (Frame[i] == -1 && (Frame[i + 1] & 0xf6) == 0xf0) {
                                    isAacAudio = true;
                                    break;
                                }
                            }
                        }
                        if (isAacAudio) {
                            if (audio_track == null) {
                                // The buffer is five times the minimum for 16 kHz stereo 16-bit
                                // PCM; the track is made once and reused for the rest of this
                                // runVDVR call.
                                int minBufferSize = AudioTrack.getMinBufferSize(16000,
                                        AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                                        AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                        minBufferSize * 5, AudioTrack.MODE_STREAM);
                                audio_track.setStereoVolume(4.0F, 4.0F);
                                audio_track.play();
                            }
                            if (m_aacDecoder == null) {
                                m_aacDecoder = new nativefaadAudio();
                                // Init takes the current frame. On a negative result the decoder
                                // is closed and dropped, so this frame is not played and init is
                                // tried again on the next AAC frame.
                                if (m_aacDecoder.nativeAACInit(Frame, FrameLen) < 0) {
                                    m_aacDecoder.nativeAACClose();
                                    m_aacDecoder = null;
                                }
                            }
                            if (m_aacDecoder != null) {
                                // Decoded output is PCM bytes, written only when non-empty.
                                byte[] audioData = m_aacDecoder.nativeAACDecode(Frame, FrameLen);
                                if (audioData != null && audioData.length > 0) {
                                    audio_track.write(audioData, 0, audioData.length);
                                }
                            }
                        } else {
                            if (m_G711Codec == null) {
                                m_G711Codec = new G711UCodec();
                            }
                            if (audio_track == null) {
                                int minBufferSize = AudioTrack.getMinBufferSize(8000,
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                        minBufferSize * 2, AudioTrack.MODE_STREAM);
                                audio_track.setStereoVolume(4.0F, 4.0F);
                                audio_track.play();
                            }
                            // u-law carries one byte per sample, so a frame of N bytes gives N
                            // 16-bit samples at 8 kHz; 160 bytes, for example, are 20 ms.
                            short[] pcm = new short[FrameLen];
                            m_G711Codec.decode(pcm, Frame, FrameLen, 0);
                            audio_track.write(pcm, 0, FrameLen);
                        }
                    }

                    // Back to the marker scan after every frame, played or not.
                    state = FIND_00dcH264_01dcH264;
                } else {
                    // RECONNECT: clearing clientSocket makes the next pass log in again after this
                    // one-second pause.
                    CloseConnection();
                    Thread.sleep(1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any I/O or decode failure drops the connection; the wait is skipped when
                // stopping, so SetRunning(false) ends the loop at once.
                CloseConnection();
                try {
                    if (m_running)
                        Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }

        Log.i(TAG, "GMS live Stop");
        // Frees what this call created; the audio track survives reconnects and is released only
        // here.
        CloseConnection();
        if (m_aacDecoder != null) {
            m_aacDecoder.nativeAACClose();
        }
        if (audio_track != null) {
            try {
                audio_track.flush();
                audio_track.stop();
                audio_track.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Audio follows the screen: the control screen's audio button and channel, or the home row's.
     */
    private boolean getIsPlayAudio() {
        // The control screen takes precedence when present; with neither source, sound stays off.
        boolean isOpen = false;
        if (m_MainActivity != null)
            isOpen = ((DeviceControlActivity) this.m_MainActivity).getIsPlayAudio();
        else if (deviceListView != null)
            isOpen = deviceListView.getIsOpenAudio();
        return isOpen;
    }

    private int getAudioCH() {
        // Stays -1 when there is no source, which equals no 0-based channel, so no audio plays;
        // the home row's playVideoCH is 1-based and is shifted down to match mCH.
        int idx = -1;
        if (m_MainActivity != null)
            idx = ((DeviceControlActivity) this.m_MainActivity).audioCH();
        else if (deviceListView != null)
            idx = deviceListView.playVideoCH - 1;
        return idx;
    }

    // reads len bytes, growing the buffer only as data arrives; null at end of stream
    private byte[] readFrameData(InputStream in, int len) throws IOException {
        // Capping the first allocation at 64 KiB keeps a large bogus length from reserving memory
        // before any data arrives; len 200000 is read at most 65536 bytes at a time. len 0 returns
        // an empty array without reading, and the chunk is at least one byte.
        int chunkSize = Math.min(len, 65536);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[Math.max(chunkSize, 1)];
        int remaining = len;
        while (remaining > 0) {
            // Short reads are normal on sockets; the loop goes on until len bytes have arrived or
            // the stream ends.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    void CloseConnection() {
        // Closing the socket also closes its streams; nulling clientSocket is what makes runVDVR
        // reconnect on its next pass.
        try {
            if (clientSocket != null) {
                if (!clientSocket.isClosed())
                    clientSocket.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        is = null;
        os = null;
        clientSocket = null;
    }

    private void CloseConnectionAll() {
        // Streams and socket are closed separately and errors from each are ignored, so every step
        // runs even if an earlier one fails; fields already null are skipped.
        try {
            if(is!=null)
                is.close();
        }catch(Exception ex){}
        is = null;

        try {
            if (os != null) {
                os.close();
            }
        }catch(Exception ex){}
        os = null;

        try {
            if (clientSocket != null)
                clientSocket.close();
        }catch(Exception ex){}
        clientSocket = null;
    }
}
