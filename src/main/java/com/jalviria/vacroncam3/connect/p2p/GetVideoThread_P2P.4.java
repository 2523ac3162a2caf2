package com.jalviria.vacroncam3.connect.p2p;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Builds fixed-size request packets for the device types named in each method. Every builder
 * returns a new zero-filled buffer with fields at fixed offsets.
 */
public class GetVideoThread_P2P extends TimerTask {
    /**
     * Starts at 0 and advances once per InitRequest call.
     */
    private static int TransactionNo;

    public static String getHexString(final byte[] b) {
        try {
            final StringBuilder result = new StringBuilder();
            for (final byte element : b) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // 0x0A becomes "10a", then "0a". Output is lowercase.
                result.append(
                        Integer.toString((element & 0xFF) + 0x100, 16).substring(1));
            }
            return result.toString();
        } catch (final Exception e) {
            e.getMessage();
        }
        return "";
    }

    public static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        // Each pair of characters becomes one byte: "1F" gives (1 << 4) + 15 = 31. An odd length
        // throws StringIndexOutOfBoundsException at the last charAt. A non-hex character makes
        // Character.digit return -1, and that -1 still goes into the sum.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(
                    s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns null rather than throwing when value is not a JSON object, so callers must check for
     * null.
     */
    JSONObject getJosnFormat(final String value) {
        try {
            JSONObject jsonobj = new JSONObject(value);
            return jsonobj;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte charToByte(final char c) {
        // Only uppercase hex digits map. Any other character gives indexOf -1, which casts to byte
        // 0xFF.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Joins the arrays in list order into one new array. An empty list gives a zero-length array,
     * and a null element throws NullPointerException.
     */
    public static byte[] sysCopy(final List<byte[]> srcArrays) {
        int len = 0;
        for (final byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        final byte[] destArray = new byte[len];
        int destLen = 0;
        for (final byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    public static byte[] InitRequest(final int channel, final String id,
                                     final String pw) {

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }

        // Every int field here is big-endian, the ByteBuffer default. Offsets 0, 4, 8 up to 36
        // each hold one 4-byte field.
        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0x00000003).array(), 0,
                iPacketData, 4, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(TransactionNo).array(), 0,
                iPacketData, 8, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData,
                12, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(104).array(), 0,
                iPacketData, 16, 4);
        // TransactionNo is written at offset 8 before this increment, so the first packet carries
        // 0 and the next carries 1. The counter is static, so every caller shares it, and it wraps
        // to a negative value past Integer.MAX_VALUE.
        TransactionNo++;
        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                20, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(84).array(), 0, iPacketData,
                24, 4);
        // Channel is sent as a one-bit mask: channel 0 gives 1 and channel 3 gives 8. Java uses
        // only the low five bits of the shift count, so channel 32 gives 1 again.
        System.arraycopy(ByteBuffer.allocate(4).putInt(1 << channel).array(), 0,
                iPacketData, 28, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(1).array(), 0, iPacketData,
                32, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData,
                36, 4);
        // id goes to offset 40 and pw to offset 72, neither truncated. An id over 32 bytes runs
        // into the pw area, and the pw copy that follows overwrites the start of that overlap. A
        // value reaching past byte 500 throws IndexOutOfBoundsException.
        System.arraycopy(id.getBytes(), 0, iPacketData, 40, id.getBytes().length);
        System.arraycopy(pw.getBytes(), 0, iPacketData, 72, pw.getBytes().length);
        return iPacketData;
    }

    /**
     * Builds a 76-byte packet: a 4-byte length, 12 fixed bytes at 8 to 19, id at 20, pw at 52 and
     * channel at 73.
     */
    private byte[] DVR1648InitRequest(final int channel, final String id, final String pw) {

        byte[] iPacketData = new byte[76];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }

        // 72 is the packet size less this 4-byte field (76 - 4).
        System.arraycopy(ByteBuffer.allocate(4).putInt(72).array(), 0,
                iPacketData, 0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0,
                iPacketData, 4, 4);
        iPacketData[8] = 0x28;
        iPacketData[9] = 0;
        iPacketData[10] = 0x04;
        iPacketData[11] = 0;
        iPacketData[12] = 0x05;
        iPacketData[13] = 0;
        iPacketData[14] = 0;
        iPacketData[15] = 0;

        iPacketData[16] = 0x29;
        iPacketData[17] = 0;
        iPacketData[18] = 0x38;
        iPacketData[19] = 0;

        // id is limited to 32 bytes, pw to 16 bytes
        if (id.getBytes().length > 32) {
            System.arraycopy(id.getBytes(), 0, iPacketData, 20, 32);
        } else {
            System.arraycopy(id.getBytes(), 0, iPacketData, 20, id.getBytes().length);
        }
        if (pw.getBytes().length > 16) {
            System.arraycopy(pw.getBytes(), 0, iPacketData, 52, 16);
        } else {
            System.arraycopy(pw.getBytes(), 0, iPacketData, 52, pw.getBytes().length);
        }
        System.arraycopy(ByteBuffer.allocate(4).putInt(0).array(), 0, iPacketData, 68, 4);

        iPacketData[72] = 0;
        // Only the low 8 bits of channel are sent, so channel 256 goes out as 0. Bytes 68 to 72
        // and 74 to 75 stay zero.
        iPacketData[73] = (byte) (channel & 0xff);
        iPacketData[74] = 0;
        iPacketData[75] = 0;

        return iPacketData;
    }

    public static byte[] InitRequest_IPCamSetPrmt(int channel, String id, String pw, int stage, String resol) {
        // There are 14 placeholders for 14 arguments, so a new header needs both a %s and an
        // argument. pw goes in verbatim after "Basic ", so it must already be in the encoded form
        // that header expects. resol is put into the query string unescaped.
        String query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                "GET /vb.htm?videocodec=1&videocodeccombo=2&videocodecres=", resol, "&framerate2=2&bitrate2=512&framerate1=0&t=1341462333 HTTP/1.1\r\n"
                , "User-Agent: VacronViewer for Android\r\n"
                , "Accept: */*\r\n"
                , "Authorization: Basic "
                , pw
                , "\r\n"
                , "Range: bytes=0-\r\n"
                , "Host: "
                , id
                , "\r\n"
                , "Connection: close\r\n"
                , "\r\n"
        );

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        // The request text is copied to the start of a zero-filled 500-byte buffer, and any text
        // over 500 bytes throws IndexOutOfBoundsException. getBytes uses the platform default
        // charset.
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    public static byte[] InitRequest_IPCamTI(final int channel, final String id, final String pw, int stage) {
        String query = "";

        if(stage==2){
            query = "GET /video0.m4v?t=1341462333 HTTP/1.1\r\n"
                    + "User-Agent: VacronViewer for Android\r\n" + "Accept: */*\r\n"
                    + "Authorization: Basic " + pw + "\r\n"
                    + "Range: bytes=0-\r\n" + "Host: " + id + "\r\n"
                    + "Connection: close\r\n" + "\r\n";
        }

        // The stage 2 check above is separate from this chain, so a stage 2 query is kept. Any
        // stage other than 0, 1 or 2 leaves query empty, and the returned buffer stays all zero.
        if(stage==1) {
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s", "GET /ipcam/avccif.m4v?t=1341462333 HTTP/1.1\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n"
            );
        }else if(stage==0){
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s", "GET /vb.htm?videocodec&videocodeccombo&videocodecres HTTP/1.1\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n"
            );
        }

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }


    public static byte[] InitRequest_Pc200(final int channel, final String id, final String pw,int stage) {
        String query = "";

        // Only stage 1 builds a request. Other stages give an all-zero buffer. channel goes into
        // the path through %d, so channel 2 asks for "/videocif2.m4v".
        if(stage==1){
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /videocif", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        }

        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    public static byte[] InitRequest_NVRTI(final int channel, final String id, final String pw, int stage) {
        String query = "";

        // Stage 1 asks for "/videocif<channel>.m4v" and stage 0 for "/video<channel>.m4v". Other
        // stages give an all-zero buffer.
        if (stage == 1) {
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /videocif", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");


        } else if (stage == 0) {
            query = String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /video", channel, ".m4v?t=1341462333 HTTP/1.1\r\n"
                    , "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        }


        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }


    public static byte[] InitRequest_Cloud(final String req_mac, final String id, final String pw, int stage, String app_mac) {
        String query = "";

        if (stage == 1) {
            // The stage 1 format has 16 placeholders for 16 arguments, and stage 0 has 14 for 14.
            // Both request lines put three spaces before HTTP/1.1.
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /ipcam/avccif.m4v?app_mac=", app_mac, "&req_mac=", req_mac,
                    "   HTTP/1.1\r\n",
                    "Authorization: Basic "
                    , pw
                    , "\r\n"
                    , "User-Agent: VacronViewer for Android\r\n"
                    , "Accept: */*\r\n"
                    , "Range: bytes=0-\r\n"
                    , "Host: "
                    , id
                    , "\r\n"
                    , "Connection: close\r\n"
                    , "\r\n");
        } else if (stage == 0) {
            query = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
                    "GET /ipcam/avccif.m4v?app_mac=", app_mac,
                    "&command=getlist   HTTP/1.1\r\n",
                    "Authorization: Basic ",
                    pw,
                    "\r\n",

                    "User-Agent: VacronViewer for Android\r\n",
                    "Accept: */*\r\n",
                    "Range: bytes=0-\r\n",
                    "Host: ",
                    id,
                    "\r\n",
                    "Connection: close\r\n",
                    "\r\n");
        }


        byte[] iPacketData = new byte[500];
        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }
        System.arraycopy(query.getBytes(), 0, iPacketData,
                0, query.getBytes().length);
        return iPacketData;
    }

    public static byte[] InitRequest_WinNVR(final int channel, final String id, final String pw, final String manuf, final String sno, final int mode) {
        // Layout: "3GTX" at 0, "V100" at 4, command at 8 and length at 12. After them come id at
        // 16, pw at 48, sno at 80 and manuf at 112, each in a fixed slot.
        byte[] iPacketData = new byte[510];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GTX".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GTX".getBytes().length);
        int offset = 0 + "3GTX".getBytes().length;
        System.arraycopy(
                "V100".getBytes(), 0, //Version
                iPacketData, offset,
                "V100".getBytes().length);
        offset += "V100".getBytes().length;
        System.arraycopy(toByteArray2(2), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(490), 0,//Data Length
                iPacketData, offset, 4);


        offset += 4;

        // Strings are not truncated to their slots, so a value longer than its slot runs into the
        // next one.
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);
        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);
        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);
        offset += 32;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        // After the 64-byte manuf slot, these three single bytes land at 176, 177 and 178.
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 1).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        // channel + mode is cast to byte, so only its low 8 bits are sent.
        System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + mode)).array(), 0, iPacketData,
                offset, 1);


        // These skips leave bytes 179 to 438 zero, 261 in all. The second id lands at 439, the
        // second pw at 471 and the final 0x01 at 503, all inside the 510-byte buffer.
        offset += 1;
        offset += 128;
        offset += 2;

        offset += 128;
        offset += 2;

        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);
        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);
        offset += 32;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 0x01).array(), 0, iPacketData,
                offset, 1);


        return iPacketData;
    }

    public static byte[] InitRequest_VDVR(final int channel, final String id, final String pw, final String manuf, final String sno, boolean isMainStream) {
        // Same header and slots as InitRequest_WinNVR: id at 16, pw at 48, sno at 80 and manuf at
        // 112. The single bytes follow at 176 to 179.
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GTX".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GTX".getBytes().length);
        int offset = 0 + "3GTX".getBytes().length;
        System.arraycopy(
                "V100".getBytes(), 0, //Version
                iPacketData, offset,
                "V100".getBytes().length);
        offset += "V100".getBytes().length;
        System.arraycopy(toByteArray2(2), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        // 164 matches the data written after this header: three 32-byte slots, one 64-byte slot
        // and four single bytes (96 + 64 + 4).
        System.arraycopy(toByteArray2(164), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                offset, 1);
        offset += 1;
        // Both branches write the same channel byte at 178. Only the stream byte at 177 differs: 2
        // for main stream, 1 otherwise. channel + 1 makes the channel 1-based.
        if (isMainStream) {
            System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, iPacketData,
                    offset, 1);
            offset += 1;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + 1)).array(), 0, iPacketData,
                    offset, 1);
        } else {
            System.arraycopy(ByteBuffer.allocate(1).put((byte) 1).array(), 0, iPacketData,
                    offset, 1);
            offset += 1;
            System.arraycopy(ByteBuffer.allocate(1).put((byte) (channel + 1)).array(), 0, iPacketData,
                    offset, 1);
        }

        offset += 1;
        System.arraycopy(ByteBuffer.allocate(1).put((byte) 0).array(), 0, iPacketData,
                offset, 1);


        return iPacketData;
    }

    public static byte[] InitRequest_VDVR_GetRelaySrvAddr(final int channel, final String id, final String pw, final String manuf, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(134), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        // Data starts at 16 with device type. Then come id at 20, pw at 52, sno at 84, result code
        // at 116, client type at 120, stream type at 124, manuf at 128, channel at 192, socket at
        // 196 and address at 200.
        System.arraycopy(toByteArray2(84), 0, //Device Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(1), 0,//Result Code
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(84), 0,//Client Type
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(1), 0,//Stream Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        // channel + 1 sends a 1-based index, so channel 0 goes out as 1.
        System.arraycopy(toByteArray2(channel + 1), 0,//Channel Index
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(toByteArray2(0), 0,//Client Socket
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(0), 0,//Address
                iPacketData, offset, 4);

        return iPacketData;
    }

    public static byte[] InitRequest_VDVR_PTZ(final int channel, final String id, final String pw, final String manuf, final String sno,final int ctrl) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(134), 0,//Data Length
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        System.arraycopy(toByteArray2(84), 0, //Device Type
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(1), 0,//Result Code
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(toByteArray2(84), 0,//Client Type
                iPacketData, offset, 4);

        offset += 4;
        // Same layout as InitRequest_VDVR_GetRelaySrvAddr, except the 4-byte field at 124 carries
        // 22 instead of a stream type.
        System.arraycopy(toByteArray2(22), 0,
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                manuf.getBytes(), 0,
                iPacketData, offset,
                manuf.getBytes().length);

        offset += 64;

        System.arraycopy(toByteArray2(channel + 1), 0,//Channel Index
                iPacketData, offset, 4);


        offset += 4;
        // ctrl is cast to byte, so only its low 8 bits are sent. This 4-byte control field lands
        // at 196.
        byte[] ctrl_byte ={(byte)ctrl,(byte)0xff,0x11,0x00};

        System.arraycopy(ctrl_byte, 0,//PTZ control
                iPacketData, offset, 4);

        offset += 4;
        byte[] address_byte = new byte[4];
        ctrl_byte[0] = 0x00;
        ctrl_byte[1] = 0x00;
        ctrl_byte[2] = 0x00;
        ctrl_byte[3] = 0x01;

        System.arraycopy(address_byte, 0,//Address
                iPacketData, offset, 4);

        return iPacketData;
    }


    public static byte[] InitRequest_VDVR_GetDeviceList(final String id, final String pw, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(1), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(130), 0,
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        // Layout: 284 at 16, id at 20, pw at 52, sno at 84 and result code 0 at 116. Bytes from
        // 120 on stay zero.
        System.arraycopy(toByteArray2(284), 0,
                iPacketData, offset, 4);


        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(0), 0,//Result Code
                iPacketData, offset, 4);


        return iPacketData;
    }

    public static byte[] InitRequest_VDVR_GetWinNVRServerInfo(final String id, final String pw, final String sno) {
        byte[] iPacketData = new byte[500];

        for (int i = 0; i < iPacketData.length; i++) {
            iPacketData[i] = (byte) 0;
        }


        System.arraycopy(
                "3GAP".getBytes(), 0, //SvrType
                iPacketData, 0,
                "3GAP".getBytes().length);
        int offset = 0 + "3GAP".getBytes().length;
        System.arraycopy(
                "V104".getBytes(), 0, //Version
                iPacketData, offset,
                "V104".getBytes().length);
        offset += "V104".getBytes().length;
        System.arraycopy(toByteArray2(5), 0,//CMD
                iPacketData, offset, 4);
        offset += 4;
        System.arraycopy(toByteArray2(112), 0,
                iPacketData, offset, 4);

        //DATA part
        offset += 4;
        // Same data layout as InitRequest_VDVR_GetDeviceList. Only the command (5) and the length
        // (112) differ.
        System.arraycopy(toByteArray2(284), 0,
                iPacketData, offset, 4);

        offset += 4;
        System.arraycopy(
                id.getBytes(), 0,
                iPacketData, offset,
                id.getBytes().length);

        offset += 32;
        System.arraycopy(
                pw.getBytes(), 0,
                iPacketData, offset,
                pw.getBytes().length);

        offset += 32;
        System.arraycopy(
                sno.getBytes(), 0,
                iPacketData, offset,
                sno.getBytes().length);

        offset += 32;

        System.arraycopy(toByteArray2(0), 0,//Result Code
                iPacketData, offset, 4);


        return iPacketData;
    }

}
