package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.util.Log;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.TimerTask;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;

/**
 * Holds the decoder state and one AV_CtrlList per channel, keyed by channel or view slot, and
 * builds the binary request packets sent to the device.
 */
public class GetVideoThread_P2P extends TimerTask {

    public boolean HWDecoder ;

    private boolean m_running = false;
    DatagramSocket ds = null;

    Activity m_MainActivity = null;

    boolean initAV = false ;

    int HW_w,HW_h;

    boolean bIsFocusView = false;
    avcodec.AVCodecContext c ;
    avutil.AVFrame picture;
    PointerPointer pic;
    PointerPointer apic;
    PointerPointer point2 ;

    avcodec.AVCodec codec;

    avcodec.AVPicture avPicture ;

    /**
     * Shared by every instance and every request builder. Each builder stamps the current value
     * and then adds one, and the value wraps to negative after Integer.MAX_VALUE.
     */
    private static int TransactionNo = 0 ;


    DeviceManagement deviceManagement ;

    boolean isDK_Relay = false ;

    boolean isDecoderP;

    boolean isLiveVideo = false ;

    boolean isDK_P2P = false ;

    boolean isHomePlay;

    int offsetCH = 0 ;

    int mViewIdx;

    int[] mViewIdxAry;

    DeviceListView deviceListView;

    public HashMap<Integer, AV_CtrlList> ctrlList;

    public void setDeviceListView(DeviceListView listView2) {
        this.deviceListView = listView2;

        // ctrlList must be built before this call, or the loop throws.
        for (Integer key2 : ctrlList.keySet()) {
            AV_CtrlList obj = ctrlList.get(key2);
            obj.setDeviceListView(deviceListView);
        }
    }


    private void initCtrlList(int view){
        ctrlList = new HashMap<>();
        AV_CtrlList obj1 = new AV_CtrlList(deviceListView,isHomePlay,isDK_Relay,deviceManagement);
        // The control is stored only if its decoder opens, so the map may be left empty.
        if(obj1.initAV(false)){
            obj1.setmViewIdx(-1);
            obj1.setM_running(true);
            obj1.setChannel(view);
            int ch_ = view;
            // In DK P2P mode the key is one lower than the view number.
            if (isDK_P2P) ch_ -= 1;
            ctrlList.put(ch_, obj1);
        }
    }

    private void initCtrlList_Relay(int view){
        ctrlList = new HashMap<>();
        AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity,isDK_Relay,deviceManagement,isLiveVideo);
        if(obj1.initAV(false)){
            // Places the single cell on a grid numbered four slots per row. In the 3x3 layout
            // index 4 (row 1, column 1) maps to 1*4+1+1 = 6, and in 2x2 indexes 2 and 3 map to 5
            // and 6. Other grid sizes use -1.
            switch (view){
                default:
                    obj1.setmViewIdx(-1);
                    obj1.setM_running(true);
                    // The key comes from mViewIdxAry, so mViewIdx must be a valid index into it.
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 4:
                    if(mViewIdx == 2|| mViewIdx == 3){
                        obj1.setmViewIdx(mViewIdx + 3);
                    }else{
                        obj1.setmViewIdx(mViewIdx + 1);
                    }
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 9:
                    if(mViewIdx == 3|| mViewIdx == 4 || mViewIdx == 5){
                        obj1.setmViewIdx(mViewIdx + 2);
                    }else if(mViewIdx == 6|| mViewIdx == 7 || mViewIdx == 8){
                        obj1.setmViewIdx(mViewIdx + 3);
                    }else{
                        obj1.setmViewIdx(mViewIdx + 1);
                    }
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    break;
                case 16:
                    obj1.setmViewIdx(mViewIdx + 1);
                    obj1.setM_running(true);
                    ctrlList.put(mViewIdxAry[mViewIdx], obj1);
                    isDecoderP = false;
                    break;
            }
        }
    }

    private void initCtrlList_P2P(int view){
        ctrlList = new HashMap<>();

        // Creates one control per cell, so mViewIdxAry needs at least view entries. A cell whose
        // initAV fails is skipped, which can leave fewer entries than cells.
        for(int i=0; i <view ; i++){
            AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity,isDK_Relay,deviceManagement,isLiveVideo);
            if(obj1.initAV(false)){
                switch (view){
                    default:
                        obj1.setmViewIdx(-1);
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 4:
                        if(i == 2|| i == 3){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 9:
                        if(i == 3|| i == 4 || i == 5){
                            obj1.setmViewIdx(i + 2);
                        }else if(i == 6|| i == 7 || i == 8){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        break;
                    case 16:

                        obj1.setmViewIdx(i + 1);
                        obj1.setM_running(true);
                        ctrlList.put(mViewIdxAry[i], obj1);
                        isDecoderP = false;
                        break;
                }
            }
        }

    }


    private void initCtrlList(int chType, int view){
        ctrlList = new HashMap<>();

        for(int i=0; i <view ; i++){
            AV_CtrlList obj1 = new AV_CtrlList(m_MainActivity);
            if(obj1.initAV(false)){
                switch (view){
                    default:
                        obj1.setmViewIdx(-1);
                        obj1.setM_running(true);
                        // Every pass uses the key chType - 1, so each new entry replaces the
                        // previous one and only the last remains.
                        ctrlList.put(chType - 1, obj1);
                        break;
                    case 4:
                        if(i == 2|| i == 3){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        // The page offset moves keys to the channel block: 401 to 404 give 0, 4, 8
                        // and 12. Any other chType keeps offsetCH from an earlier call.
                        if(chType == 401){
                            offsetCH = 0;
                        }else if(chType == 402){
                            offsetCH = 4;
                        }else if(chType == 403){
                            offsetCH = 8;
                        }else if(chType == 404){
                            offsetCH = 12;
                        }
                        ctrlList.put(offsetCH+i, obj1);

                        break;
                    case 9:
                        if(i == 3|| i == 4 || i == 5){
                            obj1.setmViewIdx(i + 2);
                        }else if(i == 6|| i == 7 || i == 8){
                            obj1.setmViewIdx(i + 3);
                        }else{
                            obj1.setmViewIdx(i + 1);
                        }
                        obj1.setM_running(true);
                        if(chType == 91){
                            offsetCH = 0;
                        }else if(chType == 92){
                            offsetCH = 9;
                        }
                        ctrlList.put(offsetCH+i, obj1);

                        break;
                    case 16:

                        obj1.setmViewIdx(i + 1);
                        obj1.setM_running(true);
                        // The 16-cell layout keys channels 0 to 15 regardless of chType.
                        ctrlList.put(i, obj1);
                        isDecoderP = false;
                        break;
                }
            }
        }

    }

    public boolean isSingleHighResolution() {
        return HWDecoder ;
    }
    public int[] getSingleHighResolution(){
        int resolution[] ;
        resolution = new int[2];
        resolution[0]= HW_w;
        resolution[1]= HW_h;
        return resolution ;
    }


    private MediaDecoder mDecoder;
    public byte[] getMediaCodecImageData(){
        if(mDecoder != null){
            return mDecoder.captureImage();
        }else {
            return null ;
        }
    }
    public void setMediaCodecRelease(){

        try {
            // If release throws, mDecoder is not cleared, so a later call will try again.
            if(mDecoder != null){
                mDecoder.release();
                mDecoder = null ;
            }
        }catch (Exception e){
            Log.d("TAG","err setMediaCodecRelease");
        }

    }

    public void setIsFocusView(boolean isFocusView){
        this.bIsFocusView = isFocusView;
    }


    private boolean initAV(boolean isX2){
        boolean isSuc = true ;
        avcodec.avcodec_register_all();

        if(isX2 == true ){
            // HEVC decoder
            codec = avcodec.avcodec_find_decoder(174);
        }else{
            codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_H264);
        }

        if(codec == null){
            return false;
        }

        c = avcodec.avcodec_alloc_context3(codec);

        if(c == null){
            return false;
        }

        // Lets the codec accept input that is split at any byte, rather than only whole frames.
        if ((codec.capabilities() & avcodec.AV_CODEC_CAP_TRUNCATED) != 0){
            c.flags(c.flags() | avcodec.AV_CODEC_FLAG_TRUNCATED);
        }

        // Any step that fails returns false and leaves the fields that were already assigned in
        // place.
        if(avcodec.avcodec_open2(c, codec, point2) < 0){
            return false;
        }

        c.pix_fmt(avutil.AV_PIX_FMT_YUV420P);

        c.width(352);
        c.height(288);
        picture = avutil.av_frame_alloc();
        avPicture = new avcodec.AVPicture();
        if(picture == null){
            return false;
        }
        pic = new PointerPointer<>(picture);
        apic = new PointerPointer<>(avPicture);

        return isSuc;
    }

    /**
     * In DK P2P or relay mode the flag also reaches every channel control. Exceptions are
     * swallowed, so a failure here stops the remaining steps without notice.
     */
    public void SetRunning(boolean bRun){
        this.m_running = bRun;

        try {
            if (isDK_P2P || isDK_Relay) {
                Log.d("TAG20221219","SetRunning start "+m_running);
                //set "is running" in all CH Thread - main view
                for (Integer key2 : ctrlList.keySet()) {

                    AV_CtrlList obj = ctrlList.get(key2);
                    if(obj != null){
                        obj.setM_running(m_running);
                    }
                }
                Log.d("TAG20221219","SetRunning end");
            }
            // Nulling ds after closing makes later stop calls skip this block.
            if (m_running != true){
                if(ds != null){
                    ds.close();
                    ds.disconnect() ;
                    ds = null ;
                }
            }
        }catch (Exception e){

        }
    }
    public boolean getRunning(){
        return m_running;
    }

    public boolean isP2PConnect(){
        boolean isp2pConnect = false ;
        // True only when the P2P flag is exactly "Y" and the UID is non-empty.
        if (deviceManagement != null && deviceManagement.getIs_P2P().equals("Y") && !deviceManagement.getUid().equals("")) {
            isp2pConnect = true ;
        }
        return isp2pConnect ;
    }

    /**
     * Returns the start of the first match when dir is 0 and of the last match otherwise, or -1.
     * Searching for 00 00 01 in 00 00 01 00 00 01 gives 0 forward and 3 backward. A tbufLen of 0,
     * or a tbufLen larger than obufLen, always gives -1.
     */
    private int findfrombuffer(byte[] obuf, int obufLen, byte[] tbuf, int tbufLen, int dir)
    {
        int i, j;

        if (dir == 0)
        {
            for (i = 0; i <= obufLen - tbufLen; i++) {
                for (j = 0; j < tbufLen && obuf[i+j] == tbuf[j]; j++) {
                    if (j == tbufLen-1) {
                        return i;
                    }
                }
            }
        }
        else
        {
            for (i= obufLen-tbufLen; i >= 0; i--)
            {
                for (j = 0; j < tbufLen && obuf[i+j] == tbuf[j]; j++)
                    if (j == tbufLen-1)
                        return i;
            }
        }
        return -1;
    }
    /**
     * Packs value little-endian, low byte first. For example 1000 (0x3E8) becomes {0xE8, 0x03,
     * 0x00, 0x00}, so copying only the first two bytes keeps the low 16 bits.
     */
    private static byte[] toByteArray2(int value) {
        byte[] rtn = new byte[4];
        for (int b = 3 ; b >= 0; b--) {
            rtn[b] = Integer.valueOf(value >>> 24).byteValue();
            value <<= 8;
        }
        return rtn;
    }
    /**
     * Reads b[0..3] as a little-endian int, the inverse of toByteArray2; b must hold at least 4
     * bytes.
     */
    public static int toInt2(byte[] b) {
        int rtn = 0;
        for (int i = 3; i >= 0; i--) {
            rtn <<= 8;
            rtn |= (b[i] & 0xFF);
        }
        return rtn;
    }

    /**
     * Every request shares a 20-byte header in a zeroed 500-byte buffer: 0xFF at 0, 0x01 at 1,
     * session id at 4..7, transaction number at 8..11, message code at 14..15, body length at
     * 16..19, then the JSON body from 20. Bytes 2, 3, 12 and 13 stay zero.
     */
    public static byte[] InitRequestXM_Login(String username, String password){
        // If either value is empty, both are replaced, so a non-empty user name with an empty
        // password is sent as "admin" with an empty password.
        if ((username.equals("")) || (password.equals(""))){
            username = "admin";
            password = "";
        }

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        // Login has no session yet, so bytes 4..7 stay zero here.
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        // Only the low two bytes of the code are copied, little-endian, so codes must fit in 16
        // bits.
        System.arraycopy(toByteArray2(1000), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%s%s%s",
                "{",
                " \"EncryptType\" : \"None\",",
                " \"LoginType\" : \"DVRIP-Mobile\",",
                " \"PassWord\" : \"", password, "\",",
                " \"UserName\" : \"", username, "\"",
                "}"
        );
        // The body starts at offset 20, so a body longer than 480 bytes makes the copy below
        // throw; long credentials reach that limit.
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    public static byte[] InitRequest_SYSINFO_REQ(String sessionID){
        byte[] pDataBCP = new byte[500];
        String token = "SystemInfo";
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        // The id must give at least 4 bytes, which takes 8 hex digits once "0x" is stripped, or
        // this copy throws. With more digits, only the last four byte pairs are copied.
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1020), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%s%s",
                "{",
                " \"SessionID\" : \"0x", strHex, "\",",
                " \"Name\" : \"", token, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    public static byte[] InitRequestXM_KeepAlive(String sessionID){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1006), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s",
                "{",
                " \"Name\" : \"KeepAlive\",",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    public static byte[] InitRequestXM_USERS_GET(String sessionID){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1472), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s",
                "{",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    public static byte[] InitRequestXM_Logout(String sessionID){
        byte[] pDataBCP = new byte[500];

        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1001), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);
        String body2 = String.format("%s%s%s%s%s%s",
                "{",
                "\"Name\" : \"\",",
                "\"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    public static byte[] InitRequestXM_LiveStreamingClaim(int chNum, String sessionID, boolean isHighNode){
        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1413), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = "";
        // isHighNode chooses the "Main" stream, otherwise "Extra"; nothing else in the body
        // changes.
        if(isHighNode){
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Claim\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }else{
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Claim\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"StreamType\" : \"Extra\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }

        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;

    }
    public static byte[] InitRequestXM_LiveStreamingStart(int chNum, String sessionID, boolean isHighNode){

        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        System.arraycopy(toByteArray2(1410), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = "";
        if(isHighNode){
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Start\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"CombinMode\" : \"NONE\", \"StreamType\" : \"Main\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }else{
            body2 = "{ " + "\"Name\" : \"OPMonitor\", " + "\"OPMonitor\" : { \"Action\" : \"Start\", " + "\"Parameter\" : { \"Channel\" : " + chNum + ", \"CombinMode\" : \"NONE\", \"StreamType\" : \"Extra\", \"TransMode\" : \"TCP\"}}, " + "\"SessionID\" : \"0x" + strHex + "\"}";
        }

        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    public static byte[] InitRequestXM_LiveStreamingStop(int chNum, String sessionID){
        byte[] pDataBCP = new byte[500];
        for(int i=0;i<500;i++)pDataBCP[i]=0;

        System.arraycopy(ByteBuffer.allocate(4).put((byte)0xff).array(), 0, pDataBCP, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte)0x01).array(), 0, pDataBCP, 0+1, 1);
        String strHex = sessionID.replace("0x","");
        System.arraycopy(hexToBytes2(strHex), 0, pDataBCP, 0+1+1+1+1, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, pDataBCP, 0+1+1+1+1+4, 4);
        TransactionNo++;
        // This uses the same code, 1410, as the start request; only Action and StreamType differ
        // in the body.
        System.arraycopy(toByteArray2(1410), 0, pDataBCP, 0+1+1+1+1+4+4+2, 2);

        String body2 = String.format("%s%s%s%s%s%s%d%s%s%s%s%s%s%s%s%s%s",
                "{",
                " \"Name\" : \"OPMonitor\",",
                " \"OPMonitor\" : {",
                " \"Action\" : \"Stop\",",
                " \"Parameter\" : {",
                " \"Channel\" : ", chNum, ",",
                " \"CombinMode\" : \"NONE\",",
                " \"StreamType\" : \"Sub\",",
                " \"TransMode\" : \"TCP\"",
                "}",
                "},",
                " \"SessionID\" : \"0x", strHex, "\"",
                "}"
        );
        System.arraycopy(toByteArray2(body2.getBytes().length), 0, pDataBCP, 0+1+1+1+1+4+4+2+2, 4);
        System.arraycopy(body2.getBytes(), 0, pDataBCP, 0+1+1+1+1+4+4+2+2+4, body2.getBytes().length);

        return pDataBCP;
    }
    /**
     * An odd trailing character is ignored, because len is the length divided by 2.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length() / 2;

        int value;
        byte[] buffer = new byte[len];
        char[] charArr = str.toCharArray();
        for (int i = 0; i < len; i++) {
            value = (Character.digit(charArr[i * 2], 16) << 4) | Character.digit(charArr[i * 2 + 1], 16);
            if (value > 127){
                value = value - 256;
            }
            buffer[i] = (byte) value;
        }
        return buffer;
    }
    // Same as hexToBytes, but writes the bytes in reverse order
    public static byte[] hexToBytes2(String str){
        // For example "0000000A" gives {0x0A, 0x00, 0x00, 0x00}, which is the little-endian order
        // the header uses.
        int len = str.length() / 2;
        int value;
        byte[] buffer = new byte[len];
        char[] charArr = str.toCharArray();
        for (int i = 0; i < len; i++) {
            value = (Character.digit(charArr[i * 2], 16) << 4) | Character.digit(charArr[i * 2 + 1], 16);
            if (value > 127){
                value = value - 256;
            }
            buffer[(len-1)-i] = (byte) value;
        }
        return buffer;
    }

}
