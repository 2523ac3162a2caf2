package com.jalviria.vacroncam3.connect.p2p;

import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class fuho_p2p_fleetSrv {
    String timestamp;
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * 2 scans for the frame magic, 101 reads a frame head and payload, and 100 marks an error that
     * closes the connection.
     */
    int state = 0;
    String device_account;
    String device_password;
    private GetVideoThread_P2P gt;
    private boolean isH265;

    /**
     * This receives the live stream: it sends one request, then alternates between finding the
     * "3GTSV100" magic and reading one frame.
     */
    public void runVDVR(String address, int port, String username, String passwd, String timestamp, int len, boolean onlyMainStrim) {
        byte[] prequest = null;
        // This holds one frame payload and sets the largest frame accepted, 128 KiB.
        byte[] buf = new byte[131072];
        byte[] header = new byte[8];
        byte[] bb = new byte[1];
        byte[] b4 = new byte[4];
        byte[] head_buf = new byte[50];
        this.is = null;
        this.os = null;
        byte frameType = 0;
        int DataLen = 0, mSeq = 0;
        boolean IsFristI = true;
        int readc;
        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null) {
                    state = 2;
                    clientSocket = new Socket(address, port);
                    // If the stream stays silent for 10 s, read throws, and the general catch
                    // below handles it.
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    // The request uses the timestamp field, not the timestamp parameter, and
                    // always has mIsListen false.
                    prequest = InitRequest_VDVR(len, device_account, device_password, username, this.timestamp, false);
                    // The whole 500-byte buffer is sent, including the zero bytes after the last
                    // field.
                    os.write(prequest);
                }
                if (state == 2) {//read header
                    readc = is.read(bb, 0, 1);
                    if (readc == 1) {
                        // keep the last 8 bytes received and look for the stream header
                        for (int i = 0; i < 7; i++) {
                            header[i] = header[i + 1];
                        }
                        header[7] = bb[0];
                        if (Arrays.equals(header, "3GTSV100".getBytes())) {
                            state = 101;
                        }
                    } else if (readc < 0) {
                        state = 100;
                    }
                } else if (state == 101) {//read head
                    // The frame head after the magic is a 4-byte frame number, 4 ignored bytes and
                    // a 4-byte payload length. Then come 16 bytes, with the resolution at index 5
                    // and the frame type at index 13.
                    if (is.read(b4, 0, 4) >= 0) {
                        int mFrame = Util.toInt2(b4);
                        if (is.read(b4, 0, 4) >= 0) {
                            if (is.read(b4, 0, 4) >= 0) {
                                DataLen = Util.toInt2(b4);
                                if ((readc = is.read(head_buf, 0, 16)) >= 0) {
                                    byte mResolution = head_buf[5];
                                    frameType = head_buf[13];
                                    // switch the decoder to H.265 before the first frame
                                    if (frameType == (byte) 0x12 || frameType == (byte) 0x10) {
                                        // The switch happens only before the first frame is passed
                                        // on, and only once per call.
                                        if (!isH265 && IsFristI) {
                                            gt.changeAV_265_P2P(len);
                                            isH265 = true;
                                        }
                                    }
                                    if (frameType == (byte) 0x03 || frameType == (byte) 0x12) {
                                        // A gap in numbering drops this frame without reading its
                                        // payload, so state 2 then scans through those payload
                                        // bytes one at a time until the next "3GTSV100".
                                        if (mFrame != mSeq + 1) {//判断是否有丢弃帧
                                            state = 2;// wait for the next frame header
                                            continue;
                                        }
                                    }
                                    // Types other than 0x03 and 0x12 skip the sequence check and
                                    // set the number the next checked frame must follow.
                                    mSeq = mFrame;
                                    // A length outside 0..131072, the size of buf, drops the
                                    // connection instead of reading past the buffer.
                                    if (DataLen < 0 || DataLen > buf.length) {
                                        state = 100;
                                        continue;
                                    }
                                    int mReadLen = DataLen;
                                    int mNowPos = 0;
                                    // The loop reads until DataLen bytes have arrived. A negative
                                    // count at end of stream stops it, and the check below then
                                    // sets state 100.
                                    while (mReadLen > 0 && readc >= 0) {//读取数据
                                        readc = is.read(buf, mNowPos, mReadLen);
                                        mReadLen -= readc;
                                        mNowPos += readc;
                                    }
                                    if (readc >= 0) {
                                        if (mNowPos > 0 && mNowPos == DataLen) {
                                            if (IsFristI)
                                                Log.i("CCC", "IPCAM Run Relay device_id:" + username);
                                            // Types 0x01 and 0x10 are always passed on. Any other
                                            // type is passed only when onlyMainStrim is set and a
                                            // frame has already gone through; otherwise it is
                                            // logged and dropped.
                                            if (frameType == 0x01 || frameType == 0x10 || (onlyMainStrim && !IsFristI)) {
                                                gt.UpdatFrame_DK_P2P(buf, mNowPos, IsFristI, isH265, getAvCodecContextWHForDK(mResolution), len, true, 0, new String[3]);
                                                IsFristI = false;
                                            } else {
                                                Log.i("TAG20210915", "mCH = " + len + "   isH265 = " + isH265 + "no Frist I frameType =" + frameType);
                                            }
                                        }
                                        state = 2;
                                    } else state = 100;
                                } else state = 100;
                            } else state = 100;
                        } else {
                            state = 100;
                        }
                    } else {
                        state = 100;
                    }
                } else {
                    // Any state other than 2 or 101 closes the connection and waits one second
                    // before the next pass.
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                }
            }
        }
        // This runs once the loop condition turns false and closes whatever connection is still
        // open.
        CloseConnection();
    }


    // playback request: account, password, two 32-byte fields, start time and postfix, offset
    private byte[] InitRequest_VDVR_PB(long offset, String device_id, String device_pwd, String fileName, String currentTime, String startTime, String File_postfix) throws ParseException {
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fcc[] = fileName.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xb0);//数据长度176
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        // Each string has a fixed 32-byte slot. Longer values spill into the next field, and
        // shorter ones stay zero-padded.
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = fcc;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        String s = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        // startTime must match "yyyy-MM-dd+HH:mm:ss" or a ParseException is thrown. It is read in
        // the default time zone and sent as epoch seconds, then "_", then the postfix, and all of
        // it must fit in 32 bytes.
        long l = simpleDateFormat.parse(startTime).getTime();
        temp = (s += String.valueOf(l / 1000) + "_" + File_postfix).getBytes();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        // The start field gets 32 bytes plus one spare, so the flag lands at 177 and the 8-byte
        // offset at 184. The body therefore runs from 16 to 191, which is 176 bytes and matches
        // 0xb0.
        int offset8 = offset7 + 32 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1 + 2 + 4;

        temp = Util.longToBytes(offset);
        System.arraycopy(temp, 0, packet, offset9, Long.SIZE / 8);

        return packet;
    }

    // same layout as the playback request
    private byte[] InitRequest_VDVR_GPS(long offset, String device_id, String device_pwd, String fileName, String currentTime, String startTime, String file_post) throws ParseException {
        // The offsets match InitRequest_VDVR_PB byte for byte, so change the two together.
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fcc[] = fileName.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xb0);//数据长度176
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = fcc;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        String s = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        long l = simpleDateFormat.parse(startTime).getTime();
        temp = (s += String.valueOf(l / 1000) + "_" + file_post).getBytes();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 32 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1 + 2 + 4;

        temp = Util.longToBytes(offset);
        System.arraycopy(temp, 0, packet, offset9, Long.SIZE / 8);

        return packet;
    }

    /**
     * Fields start at: id 16, password 48, end time 80, current time 112, start time 144 (19-byte
     * slot), "_" 163, postfix 164 (12-byte slot plus one spare), flag 0x01 at 177, 4-byte channel
     * at 178.
     */
    private byte[] InitRequest_VDVR_PB_old(int mCH, String device_id, String device_pwd, String currentTime, String endTime, String startTime, String File_postfix) {
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte st[] = startTime.getBytes();
        byte et[] = endTime.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fp[] = File_postfix.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xA4);//数据长度164
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = et;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        temp = st;
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 19;

        temp = "_".getBytes();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1;

        temp = fp;
        System.arraycopy(temp, 0, packet, offset9, temp.length);
        int offset10 = offset9 + 12 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset10, temp.length);
        int offset11 = offset10 + 1;

        temp = toByteArray2(mCH);
        System.arraycopy(temp, 0, packet, offset11, 4);

        return packet;
    }

    /**
     * Fields start at: id 16, password 48, timestamp 80, username 112 (64-byte slot), then mode
     * bytes at 176 and 177, channel at 178, and a zero at 179.
     */
    private byte[] InitRequest_VDVR(int mCH, String device_id, String device_pwd, String username, String timestamp, boolean mIsListen) {
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte rid[] = username.getBytes();
        byte ts[] = timestamp.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++) {
            packet[i] = 0;
        }

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;
        temp = toByteArray2(0xa4);
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;
        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;
        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;
        temp = ts;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;
        temp = rid;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 64;
        temp = ByteBuffer.allocate(1).put((byte) 0x02).array();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 1;
        if (mIsListen) {
            temp = ByteBuffer.allocate(1).put((byte) 0x02).array();
            System.arraycopy(temp, 0, packet, offset8, temp.length);
        } else {
            temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
            System.arraycopy(temp, 0, packet, offset8, temp.length);
        }
        int offset9 = offset8 + 1;
        // The channel is sent one-based and cut to one byte, so len 0 goes out as 1. The body runs
        // from 16 to 179, which is 164 bytes and matches 0xa4.
        temp = ByteBuffer.allocate(1).put((byte) (mCH + 1)).array();
        System.arraycopy(temp, 0, packet, offset9, temp.length);
        temp = ByteBuffer.allocate(1).put((byte) 0x00).array();
        System.arraycopy(temp, 0, packet, offset9 + 1, temp.length);
        return packet;
    }
}
