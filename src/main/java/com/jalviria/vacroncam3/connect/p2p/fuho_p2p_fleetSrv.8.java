package com.jalviria.vacroncam3.connect.p2p;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;

public class fuho_p2p_fleetSrv {

    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    int state = 0;
    String device_account, device_password;
    String timestamp;
    boolean isLiveVideo;
    private GetVideoThread_P2P gt;

    private Handler handler ;
    private boolean isH265 ;

    /**
     * Plays back one recording over a relay socket until gt stops running: it sends a start
     * request, scans for each frame tag, reads one frame, hands it to gt and paces output by the
     * frame rate in the header. A lost connection is reopened on the next pass.
     */
    public void runVDVR_PB_old(String server_ip, int port, String device_id, String resolution, String url_addr, int channelID, boolean isVGA, int iChannelNO) {
        byte[] OutPutBuffer = new byte[1024 * 128];
        byte[] msgTag = new byte[8];
        byte[] cByte = new byte[1];
        byte[] buffer = new byte[4];
        byte[] p2pHead = new byte[50];
        is = null;
        os = null;
        isLiveVideo = gt.getIsLiveVideo();
        int i, j;
        String[] playbackTime = new String[3];
        String[] fleetPlaybackTime = new String[3];
        // Channel numbers arrive 1-based; the frame callback takes them 0-based.
        int curChannelID = iChannelNO - 1;
        try {
            fleetPlaybackTime = gt.getPBTime_SE();
            handler = gt.getHandPB();
            // Slot 0 holds the time of the last frame read, slot 1 the end time and slot 2 the
            // start time; note the source array lists the start time first.
            playbackTime[0] = "0000-00-00+00:00:00";
            if (fleetPlaybackTime != null) {
                playbackTime[1] = fleetPlaybackTime[1];
                playbackTime[2] = fleetPlaybackTime[0];
            } else {
                playbackTime[1] = "0000-00-00+00:00:00";
                playbackTime[2] = "0000-00-00+00:00:00";
            }
        } catch (Exception e) { }
        long timeDiff = 0;
        long lastMilliseconds = 0;
        byte frameSpeed = 1;
        byte lastFrameSpeed = 0;
        int frameSEQ = 0;
        int lastSeq = 0;
        boolean isFirstFrame = true;

        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null) {
                    state = 2;
                    clientSocket = new Socket(server_ip, port);
                    // A read that stalls for 10 s throws a timeout, which ends up in the general
                    // catch below and pauses 1 s.
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    byte[] iniPB = InitRequest_VDVR_PB(channelID, device_account, device_password, device_id, timestamp, playbackTime[2], "300_2");
                    os.write(iniPB);
                }
                // state 2: scan the stream for the frame tag; state 101: read one frame
                if (state == 2) {
                    int len = is.read(cByte, 0, 1);
                    if (len == 1) {
                        // Shifts an 8-byte window one byte at a time, so the tag is found even
                        // when the stream is misaligned.
                        for (int k = 0; k < 7; k++) {
                            msgTag[k] = msgTag[k + 1];
                        }
                        msgTag[7] = cByte[0];
                        if (Arrays.equals(msgTag, "3GTSV100".getBytes())) {
                            state = 101;
                        }
                    } else if (len < 0) {
                        state = 100;
                    }
                    continue;
                } else if (state == 101) {
                    if (is.read(buffer, 0, 4) >= 0) {
                        frameSEQ = Util.toInt2(buffer);
                        if (is.read(buffer, 0, 4) >= 0) {
                            String datatime = Util.longToDate2(Util.byte4ToLong(buffer));
                            playbackTime[0] = datatime;
                            if (is.read(buffer, 0, 4) >= 0) {
                                j = Util.toInt2(buffer);
                                // The payload must fit the 128 KiB buffer (131072 bytes);
                                // otherwise the frame is skipped and the tag scan restarts.
                                if (j < 0 || j > OutPutBuffer.length) {
                                    state = 2;
                                    continue;
                                }
                                i = j; // full payload length
                                // Header bytes used here: 5 is the type, 6 is frames per second
                                // and 13 is the frame kind.
                                int len = is.read(p2pHead, 0, 16);
                                if (len >= 0) {
                                    frameSpeed = p2pHead[6];
                                    byte type = p2pHead[5];
                                    int base = 0;
                                    if (lastFrameSpeed == type) {
                                        type = lastFrameSpeed;
                                    }
                                    // Only the first frame can switch the decoder to H.265, and
                                    // only once.
                                    if ((p2pHead[13] == 18 || p2pHead[13] == 16) && !isH265 && isFirstFrame) {
                                        gt.changeAV_265();
                                        isH265 = true;
                                    }
                                    if (p2pHead[13] == 18 || p2pHead[13] == 16 || p2pHead[13] == 3 || p2pHead[13] == 18) {
                                        // A kind 3 or 18 frame must follow the previous sequence
                                        // number exactly. A dropped one leaves lastSeq unchanged,
                                        // so later kind 3 or 18 frames keep being dropped until a
                                        // kind 16 frame updates it.
                                        if ((p2pHead[13] == 3 || p2pHead[13] == 18) && frameSEQ != lastSeq + 1) {
                                            state = 2;
                                            lastFrameSpeed = type;
                                            continue;
                                        }
                                        lastSeq = frameSEQ;
                                    }
                                    // Reads until the whole payload is in, because one read may
                                    // return fewer bytes.
                                    while (j > 0 && len >= 0) {
                                        len = is.read(OutPutBuffer, base, j);
                                        j -= len;
                                        base += len;
                                    }
                                    if (len < 0) {
                                        state = 100;
                                        lastFrameSpeed = type;
                                        continue;
                                    } else if (base > 0 && base == i) {
                                        if (isFirstFrame) {
                                            Log.i("CCC", "IPCAM Run Relay device_id:" + device_id);
                                        }
                                        // Kind 1 and 16 frames are always shown; kind 3 and 18
                                        // frames only when isVGA is set.
                                        if ((p2pHead[13] == 1 || p2pHead[13] == 16 || (isVGA && (p2pHead[13] == 3 || p2pHead[13] == 18)))) {
                                            gt.UpdatFrame_DK_P2P(OutPutBuffer, base, isFirstFrame, isH265, getAvCodecContextWHForDK(type), curChannelID, true, 0, playbackTime);
                                            isFirstFrame = false;
                                            if (gt.getIsRunning()) {
                                                Message msg = new Message();
                                                if (Util.isPlayEnd(playbackTime[0], fleetPlaybackTime[1], false)) {
                                                    msg.what = 5;
                                                    handler.sendMessage(msg);
                                                } else {
                                                    msg.what = 8;
                                                    // The handler gets the same array that the next
                                                    // frame overwrites in slot 0.
                                                    msg.obj = playbackTime;
                                                    handler.sendMessage(msg);
                                                }
                                            }
                                            // Keeps frames at 1000/frameSpeed ms apart, using
                                            // integer division. For example, at 25 fps the target
                                            // is 40 ms; if 30 ms have passed, it sleeps 10 ms. A
                                            // deficit beyond 1 s is dropped rather than caught up.
                                            if (lastMilliseconds > 0 && frameSpeed > 0) {
                                                timeDiff += Math.round(1000/frameSpeed) - (new Date().getTime() - lastMilliseconds);
                                                if (timeDiff > 0) {
                                                    Thread.sleep(timeDiff);
                                                    timeDiff = 0;
                                                } else if (timeDiff < -1000) {
                                                    timeDiff = 0;
                                                }
                                            }
                                            // Taken after the sleep, so the next gap includes
                                            // decoding and handler time.
                                            lastMilliseconds = new Date().getTime();
                                            isFirstFrame = false;
                                        }
                                    }
                                    // Every frame, shown or not, returns to the tag scan.
                                    state = 2;
                                    lastFrameSpeed = type;
                                    continue;
                                } else {
                                    state = 100;
                                    continue;
                                }
                            } else {
                                state = 100;
                                continue;
                            }
                        } else {
                            state = 100;
                            continue;
                        }
                    } else {
                        state = 100;
                        continue;
                    }
                } else {
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) { }
                    continue;
                }
            } catch (SocketException e) {
                try {
                    // For playback, a dropped connection after at least one frame counts as the
                    // end if that frame's time reaches the end time. Reconnection follows without
                    // the 1 s pause.
                    if (!isLiveVideo) {
                        if (gt.getIsRunning()) {
                            if (!playbackTime[0].equals("0000-00-00+00:00:00")) {
                                if (Util.isPlayEnd(playbackTime[0], fleetPlaybackTime[1], true)) {
                                    Message msg = new Message();
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e3) {
                e3.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e4) { }
                continue;
            }
        }
        CloseConnection();
    }}
