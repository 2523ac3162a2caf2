/*
 * Runs one playback session on the Timer's thread: run looks up the relay address, then runVDVR
 * loops over a small state machine (scan for the 8-byte stream tag, read one framed message, or
 * handle a closed stream) until m_running turns false. Video payloads go to an AV_CtrlList made
 * once per run. Audio is decoded here into an AudioTrack whose rate and channels are fixed by the
 * codec of the first audio frame. The socket and its streams are shared with SetRunning, which may
 * be called from another thread; the socket is created and closed under the same lock, so a stop
 * either prevents the next connect or closes the socket in use, ending any blocking read.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.audio.G711UCodec;
import com.jalviria.audio.jni.nativefaadAudio;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Plays a GMS cloud recording of one vehicle channel on PlayBackVideoActivity, scheduled once on a
 * Timer. As GetGKPlayBackThread does for events: a 3GAP V104 relay lookup on the server
 * ADDRESS:SPORT (GetGMS_Datas.runVDVR_GetRelaySrvAddr, whose channel field is always 1), then a
 * 180-byte 3GTX login on the relay with the start time in the server's local time
 * ("yyyy-MM-dd+HH:mm:ss", as the recording lists give it) and channel ch0+1, then 3GTS frames:
 * "3GTSV100", message id, time (epoch s), length N, 16 info bytes ([4] 'V' or 'A'), N bytes.
 * The login always asks for video with audio (byte 177 = 2); audio frames are played only while
 * setAudio(true). Video is H.264, shown from the first frame starting with an SPS.
 *
 * Messages to the screen's handler: 8 with String[]{cur, end, start} (cur = start time plus the
 * seconds elapsed in the stream), 5 when cur reaches the end, 1 with "4" when the relay cannot be
 * reached three times in a row. A closed stream is logged into again from cur.
 */
public class GetGMS_PB_Video_Thread extends TimerTask {

    /**
     * Read-loop states. Only their distinctness matters: runVDVR treats any value other than the
     * two scanning states as the reconnect case.
     */
    final int RECONNECT = 100;
    final int FIND_FRAME_LEN = 101;
    final int FIND_00dcH264_01dcH264 = 2;

    /**
     * The login body after the 16-byte header is 4 + 64 + 3 * 32 = 164 bytes, which makes the
     * 180-byte packet; the account, password, session and device id are cut to APP_SMALL_TXTSIZ
     * bytes and zero-padded.
     */
    final String TXSERVICE_TAG = "3GTX";
    final String TXSERVICE_VERSION = "V100";
    final String TXSTREAM_TAG = "3GTS";
    final String TXSTREAM_VERSION = "V100";
    final int TXService_Type_AppLogin = 2;
    final int APP_LARGE_TXTSIZ = 64;
    final int APP_SMALL_TXTSIZ = 32;

    String TAG = "TAG03";
    /**
     * Written by SetRunning from the screen and by runVDVR itself when playback ends or the relay
     * stays unreachable; read at the top of every loop pass.
     */
    private volatile boolean m_running = false;
    /**
     * Checked once per audio frame, so turning it off stops playback from the next frame, while an
     * AudioTrack or decoder already created stays in place.
     */
    private boolean bisPlayAudio = false;
    /**
     * Reset to the tag search on every new connection.
     */
    int state = FIND_00dcH264_01dcH264;

    /**
     * A null clientSocket is what makes the loop in runVDVR log in again; CloseConnection sets all
     * three fields to null.
     */
    Socket clientSocket = null;
    InputStream is = null;
    OutputStream os = null;
    String relayHost = "";
    int relayPort = 8900;

    Activity m_MainActivity = null;
    DeviceManagement deviceManagement;
    Handler handler = null;
    int mLCH;
    int mViewIdx;

    String mIP;
    String mPort;
    String mUserName;
    String mPasswd;
    String DeviceID = "";

    /**
     * Strings in "yyyy-MM-dd+HH:mm:ss"; playBack_CurrTime is the time of the first login.
     */
    String playBack_StartTime = "";
    String playBack_EndTime = "";
    String playBack_CurrTime = "";

    AV_CtrlList ctrlAV = null;

    public GetGMS_PB_Video_Thread(Activity activity, int[] mViewIdxAry, int mLCH, DeviceManagement deviceManagement, Handler handler, int windotype1, int windotype2, boolean isLiveVideo
            , String playBack_StartTime, String playBack_EndTime, int mViewIdx, boolean isDownload, boolean bisPlayAudio, String recID, boolean isFileType, int fsize
            , HashMap<String, Object> playBackdata, String playBack_CurrTime, String deviceId) {
        this.m_MainActivity = activity;
        this.mLCH = mLCH;
        this.deviceManagement = deviceManagement;
        this.handler = handler;
        this.mViewIdx = mViewIdx;
        this.bisPlayAudio = bisPlayAudio;
        this.playBack_StartTime = playBack_StartTime;
        this.playBack_EndTime = playBack_EndTime;
        this.playBack_CurrTime = playBack_CurrTime;
        this.DeviceID = deviceId;
        this.mIP = deviceManagement.getIp();
        this.mPort = deviceManagement.getPort();
        this.mUserName = deviceManagement.getAcc();
        this.mPasswd = deviceManagement.getPwd();
        this.m_running = true;
        Log.i(TAG, "GetGMS_PB_Video_Thread " + mIP + "," + mPort + "," + DeviceID + "," + mLCH + "," + playBack_CurrTime + "," + playBack_EndTime);
    }

    /**
     * SetRunning(false) also closes the socket, so a read blocked in runVDVR fails at once, the
     * catch closes the connection again, and the loop exits on the m_running check.
     */
    public void SetRunning(boolean bRun) {
        m_running = bRun;
        if (!bRun) {
            CloseConnection();
        }
    }

    public void setAudio(boolean isAudio) {
        this.bisPlayAudio = isAudio;
    }

    @Override
    public void run() {
        try {
            // An empty host means the lookup failed; relay[1] must be a number, or Integer.valueOf
            // throws and the catch below ends the task without a message.
            String[] relay = new GetGMS_Datas(mIP, mPort, mUserName, mPasswd, DeviceID, m_MainActivity).runVDVR_GetRelaySrvAddr();
            // When the task was stopped during the lookup, nothing is reported to the screen.
            if (m_running) {
                if (relay[0].equals("")) {
                    sendInitFail();
                } else {
                    relayHost = relay[0];
                    relayPort = Integer.valueOf(relay[1]);
                    runVDVR();
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "GetGMS_PB_Video_Thread run error");
        }
        // ctrlAV is only set once runVDVR has started, so it stays null after a failed lookup.
        if (ctrlAV != null) {
            ctrlAV.setM_running(false);
            ctrlAV.setFreeAV();
        }
        CloseConnection();
    }

    private void sendInitFail() {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = "4";
        handler.sendMessage(msg);
    }

    private void runVDVR() {
        // szTemp is a sliding window over the last 8 bytes read; header holds the 28 bytes after
        // the tag.
        byte[] szTemp = new byte[8];
        byte[] szTemp1 = new byte[1];
        byte[] header = new byte[28];
        // Times are parsed and formatted in UTC only so that adding elapsed seconds keeps the
        // wall-clock digits unchanged, with no daylight-saving jump; the strings themselves stay
        // in the server's local time.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Six random digits, drawn once per run, so every reconnection sends the same client id.
        String GK_clientid = "";
        for (int i = 0; i <= 5; i++) {
            GK_clientid = GK_clientid + (String.valueOf((int) (Math.random() * 10)));
        }

        AudioTrack audio_track = null;
        nativefaadAudio m_aacDecoder = null;
        G711UCodec m_G711Codec = null;
        // These locals survive reconnections: the codec choice, the decoder and the AudioTrack are
        // made once per run.
        boolean isAacAudio = false;
        boolean screen_on = false;
        int connectFail = 0;
        // firstFrameTime 0 means no timed video frame seen yet on this connection; frames with
        // time 0 never start or advance the clock.
        int firstFrameTime = 0;
        int lastFrameTime = 0;
        String loginTime = playBack_CurrTime;
        // times[0] is updated on each new video second and is the time the next login asks for.
        String[] times = {playBack_CurrTime, playBack_EndTime, playBack_StartTime};

        ctrlAV = new AV_CtrlList(m_MainActivity, false, deviceManagement, false);
        ctrlAV.initAV(false);
        ctrlAV.setmViewIdx(mViewIdx + 1);
        ctrlAV.setM_running(true);

        while (m_running) {
            try {
                if (clientSocket == null) {
                    // Per-connection reset: the stream's timestamps restart with each login, so
                    // the elapsed time is measured again from the new first frame, and loginTime
                    // resumes from the last reported position.
                    state = FIND_00dcH264_01dcH264;
                    firstFrameTime = 0;
                    lastFrameTime = 0;
                    loginTime = times[0];
                    Socket s;
                    // Publishing the socket under the lock that CloseConnection holds means a
                    // concurrent stop either runs first and the check breaks out, or runs later
                    // and closes this socket.
                    synchronized (this) {
                        if (!m_running)
                            break;
                        s = clientSocket = new Socket();
                    }
                    try {
                        // 30-second connect timeout.
                        s.connect(new InetSocketAddress(relayHost, relayPort), 30000);
                    } catch (Exception ex) {
                        CloseConnection();
                        // Three failures in a row, one second apart, end the session; the failure
                        // message is sent only if the stop did not come from SetRunning.
                        if (++connectFail >= 3) {
                            if (m_running)
                                sendInitFail();
                            m_running = false;
                        } else {
                            Thread.sleep(1000);
                        }
                        continue;
                    }
                    connectFail = 0;
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();

                    // Session id is the user name, "-" and at most the last 8 digits of the epoch
                    // seconds; for 1712345678 it is "<user>-12345678".
                    String GK_SessionID = String.valueOf(System.currentTimeMillis() / 1000);
                    if (GK_SessionID.length() > 8) {
                        GK_SessionID = GK_SessionID.substring(GK_SessionID.length() - 8);
                    }
                    GK_SessionID = mUserName + "-" + GK_SessionID;
                    Log.i(TAG, "GMS PB login " + relayHost + ":" + relayPort + "," + loginTime + "," + (mLCH + 1));
                    // The login is sent once per connection; everything after it is read as 3GTS
                    // frames.
                    os.write(InitRequest_VDVR(mLCH, mUserName, mPasswd, DeviceID, GK_SessionID, loginTime, GK_clientid));
                }

                if (state == FIND_00dcH264_01dcH264) {
                    // One byte at a time: the window shifts left and takes the new byte, so the
                    // tag is found even after bytes that belong to no frame.
                    int a = is.read(szTemp1, 0, 1);
                    if (a == 1) {
                        System.arraycopy(szTemp, 1, szTemp, 0, 7);
                        szTemp[7] = szTemp1[0];
                        if (Arrays.equals(szTemp, (TXSTREAM_TAG + TXSTREAM_VERSION).getBytes())) {
                            state = FIND_FRAME_LEN;
                        }
                    } else if (a < 0) {
                        // End of stream; a read of 0 bytes just tries again.
                        state = RECONNECT;
                    }
                } else if (state == FIND_FRAME_LEN) {
                    // message id, time in seconds, frame length, 16 info bytes
                    if (!readFully(is, header, 28)) {
                        state = RECONNECT;
                        continue;
                    }
                    // Header bytes 0-3 are the message id, 4-7 the time, 8-11 the payload length
                    // and 12-27 the info bytes, of which header[16] is the frame kind.
                    int frameTime = Util.toInt2(Arrays.copyOfRange(header, 4, 8));
                    int FrameLen = Util.toInt2(Arrays.copyOfRange(header, 8, 12));
                    byte frameType = header[16];
                    // A negative length drops the connection instead of throwing on the array
                    // allocation; a zero length gives an empty frame.
                    if (FrameLen < 0) {
                        state = RECONNECT;
                        continue;
                    }
                    byte[] Frame = new byte[FrameLen];
                    if (!readFully(is, Frame, FrameLen)) {
                        state = RECONNECT;
                        continue;
                    }

                    // 0x56 is 'V' and 0x41 is 'A'; other kinds are read and skipped.
                    if (frameType == 0x56) {
                        if (firstFrameTime == 0 && frameTime > 0) {
                            firstFrameTime = frameTime;
                        }
                        // report the current playback time and stop at the end time
                        if (frameTime > 0 && firstFrameTime > 0 && lastFrameTime != frameTime) {
                            lastFrameTime = frameTime;
                            // Example: login at 2024-01-01+08:00:00, first frame time T, this
                            // frame T + 90, giving 2024-01-01+08:01:30.
                            long currMillis = sdf2.parse(loginTime).getTime() + (long) (frameTime - firstFrameTime) * 1000;
                            times = new String[]{sdf2.format(new Date(currMillis)), playBack_EndTime, playBack_StartTime};
                            // Reaching the end breaks out without showing this frame and without
                            // logging in again.
                            if (Util.isPlayEnd(times[0], playBack_EndTime, false)) {
                                m_running = false;
                                Message msgEnd = new Message();
                                msgEnd.what = 5;
                                handler.sendMessage(msgEnd);
                                break;
                            }
                            Message msg = new Message();
                            msg.what = 8;
                            msg.obj = times;
                            handler.sendMessage(msg);
                        }

                        // screen_on is never reset, so after a reconnection frames are passed on
                        // without waiting for another SPS.
                        if (!screen_on) {
                            ByteBuffer spsNAL = H264Utils.nextNALUnit(ByteBuffer.wrap(Frame));
                            if (spsNAL != null && NALUnit.read(spsNAL).type.getValue() == 0x7) {
                                SeqParameterSet sps = SeqParameterSet.read(spsNAL);
                                // Sizes are whole 16-pixel macroblocks: pic_width_in_mbs_minus1 79
                                // gives 1280, pic_height_in_map_units_minus1 44 gives 720.
                                int Width = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                int Height = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                if (Width > 0 && Height > 0) {
                                    Log.i(TAG, "width:" + Width + ",Height:" + Height);
                                    ctrlAV.setAvCodecContextWH(Width, Height);
                                    screen_on = true;
                                }
                            }
                        }
                        // Video frames before the first SPS frame are dropped.
                        if (screen_on) {
                            ctrlAV.setFreamDate(Frame, FrameLen, times);
                        }
                    } else if (frameType == 0x41 && bisPlayAudio) {
                        // Detection runs until a codec is chosen; the mask 0xf6 needs the 0xFFF
                        // sync and a zero layer field, a stricter test than
                        // nativefaadAudio.findADTS. Once the G.711 codec exists it is never tested
                        // again.
                        if (!isAacAudio && m_G711Codec == null) {
                            // an ADTS sync word marks AAC audio, otherwise G.711 u-law
                            for (int i = 0; i + 1 < FrameLen; i++) {
                                if (Frame[i] == -1 && (Frame[i + 1] & 0xf6) == 0xf0) {
                                    isAacAudio = true;
                                    break;
                                }
                            }
                        }
                        if (isAacAudio) {
                            if (audio_track == null) {
                                // 16000 Hz stereo is what nativefaadAudio returns for an 8000 Hz
                                // stream; the buffer is five times the minimum.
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
                                // Init only reads the ADTS header; the same frame is then decoded
                                // below. After a failed init, the next audio frame is tested and
                                // init is tried again.
                                if (m_aacDecoder.nativeAACInit(Frame, FrameLen) < 0) {
                                    m_aacDecoder.nativeAACClose();
                                    m_aacDecoder = null;
                                    isAacAudio = false;
                                }
                            }
                            if (m_aacDecoder != null) {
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
                            // One byte per sample, so a 320-byte frame is 320 samples, 40 ms at
                            // 8000 Hz.
                            short[] pcm = new short[FrameLen];
                            m_G711Codec.decode(pcm, Frame, FrameLen, 0);
                            audio_track.write(pcm, 0, FrameLen);
                        }
                    }
                    // Back to the tag search after every frame, whether it was played or skipped.
                    state = FIND_00dcH264_01dcH264;
                } else {
                    // the relay closed the stream: the end when it came within a second of it
                    CloseConnection();
                    // isPlayEnd with true allows for a stream that closes just short of the end;
                    // otherwise, after a second, the null socket makes the next pass log in again
                    // from times[0].
                    if (Util.isPlayEnd(times[0], playBack_EndTime, true)) {
                        if (m_running) {
                            Message msgEnd = new Message();
                            msgEnd.what = 5;
                            handler.sendMessage(msgEnd);
                        }
                        m_running = false;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including the one a stop causes by closing the socket, leads to a
                // reconnection after a second unless the task was stopped.
                CloseConnection();
                try {
                    if (m_running)
                        Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }

        Log.i(TAG, "GMS PB Stop");
        // The AudioTrack and the AAC decoder exist only if audio frames arrived while audio was
        // on.
        CloseConnection();
        if (audio_track != null) {
            audio_track.flush();
            audio_track.stop();
            audio_track.release();
        }
        if (m_aacDecoder != null) {
            m_aacDecoder.nativeAACClose();
        }
    }

    // 180 bytes: tag, version, type 2, length 164, account, password, session, device id,
    // time + "_" + client id (12), 2, stream kind (2 = video and audio), channel (1-based), 0
    private byte[] InitRequest_VDVR(int iCH, String Account, String Password, String Deviceid, String SessionId, String PBCurrTime, String UserId) {
        // Offsets: 0 tag, 4 version, 8 type, 12 length, 16 account, 48 password, 80 session, 112
        // device id, 144 time, 163 '_', 164 client id, 176 to 179 the four flag bytes. The time is
        // copied whole and is expected to be exactly 19 characters.
        byte[] bAppPack = new byte[180];
        int curr = 0;
        System.arraycopy(TXSERVICE_TAG.getBytes(), 0, bAppPack, curr, 4);
        curr += 4;
        System.arraycopy(TXSERVICE_VERSION.getBytes(), 0, bAppPack, curr, 4);
        curr += 4;
        System.arraycopy(Util.toByteArray2(TXService_Type_AppLogin), 0, bAppPack, curr, 4);
        curr += 4;
        // 4 + 64 + 96 = 164, the packet size minus the 16 header bytes.
        System.arraycopy(Util.toByteArray2(4 + APP_LARGE_TXTSIZ + (APP_SMALL_TXTSIZ * 3)), 0, bAppPack, curr, 4);
        curr += 4;
        System.arraycopy(Account.getBytes(), 0, bAppPack, curr, Math.min(Account.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;
        System.arraycopy(Password.getBytes(), 0, bAppPack, curr, Math.min(Password.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;
        System.arraycopy(SessionId.getBytes(), 0, bAppPack, curr, Math.min(SessionId.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;
        System.arraycopy(Deviceid.getBytes(), 0, bAppPack, curr, Math.min(Deviceid.getBytes().length, APP_SMALL_TXTSIZ));
        curr += 32;
        System.arraycopy(PBCurrTime.getBytes(), 0, bAppPack, curr, PBCurrTime.getBytes().length);
        curr += 19;
        bAppPack[curr] = '_';
        curr += 1;
        // The client id is 6 digits, so the last 6 of its 12 bytes stay zero.
        System.arraycopy(UserId.getBytes(), 0, bAppPack, curr, UserId.getBytes().length);
        curr += 12;
        bAppPack[curr++] = 2;
        bAppPack[curr++] = 2;
        bAppPack[curr++] = (byte) (iCH + 1);
        bAppPack[curr] = 0;
        return bAppPack;
    }

    /**
     * read may return fewer bytes than asked, so it loops; false only at end of stream, in which
     * case buf holds a partial frame.
     */
    private static boolean readFully(InputStream in, byte[] buf, int len) throws Exception {
        int pos = 0;
        while (pos < len) {
            int n = in.read(buf, pos, len - pos);
            if (n < 0)
                return false;
            pos += n;
        }
        return true;
    }

    /**
     * Can be called repeatedly and from any thread; each field is closed and set to null on its
     * own, so one failed close does not stop the others.
     */
    private synchronized void CloseConnection() {
        try {
            if (is != null)
                is.close();
        } catch (Exception ex) {
        }
        is = null;
        try {
            if (os != null)
                os.close();
        } catch (Exception ex) {
        }
        os = null;
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (Exception ex) {
        }
        clientSocket = null;
    }
}
