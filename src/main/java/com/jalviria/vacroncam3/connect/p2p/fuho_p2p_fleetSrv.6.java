package com.jalviria.vacroncam3.connect.p2p;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the fleet server over one TCP socket. It builds fixed 264-byte request packets and
 * collects GPS records for the player thread `gt`.
 */
public class fuho_p2p_fleetSrv {
    private GetVideoThread_P2P gt;
    String device_account;
    String device_password;
    String timestamp;

    //0=初始, 2=已連線, 101=接收封包, 100=斷線
    int state = 0;
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private Handler handler;

    boolean isRelay;

    /**
     * Builds the 264-byte relay-address request. The fixed fields add up to exactly 264: a 20-byte
     * header, three 32-byte names, 12 bytes of function and scan data, a 64-byte serial, a 4-byte
     * channel, two 32-byte IDs and four 1-byte flags.
     */
    private byte[] InitRequest_VDVR_GetRelaySrvAddr_old(int SessionNo,String device_account,String device_password,String _SerialNo,String fuho_user_account,String device_id,String _es,boolean IsTCP,byte[] Verify_Code, byte[] sCtrType) {
        byte[] pkts = new byte[264];
        //Initial
        for(int i = 0; i < 264; i++) {
            pkts[i] = 0;
        }
        //空訊號
        byte[] sz1=new byte[1];
        sz1[0]=0;
        int offset = 0;
        //======================Packet Header================================
        //Header[4]="3GAP"--定死的
        System.arraycopy("3GAP".getBytes(), 0, pkts, offset, "3GAP".getBytes().length);
        offset += "3GAP".getBytes().length;
        //Version[4]="V105", ='P2P的版本號
        System.arraycopy("V105".getBytes(), 0, pkts, offset, "V105".getBytes().length);
        offset += "V105".getBytes().length;
        //Function code[4]
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);//request
        offset += 4;
        //Command[4]=134
        System.arraycopy(toByteArray2(134), 0, pkts, offset, 4);
        offset += 4;
        //Length[4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //user account [32]
        System.arraycopy(device_account.getBytes(), 0, pkts, offset, device_account.getBytes().length);
        offset += 32;
        //user password [32]
        System.arraycopy(device_password.getBytes(), 0, pkts, offset, device_password.getBytes().length);
        offset += 32;
        //user name [32]
        System.arraycopy(fuho_user_account.getBytes(), 0, pkts, offset, fuho_user_account.getBytes().length);
        offset += 32;
        //Device function code [4]=1
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);
        offset += 4;
        //Device function [4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //Scan type [4]
        if(IsTCP) {
            System.arraycopy(toByteArray2(30), 0, pkts, offset, 4);//TCP 0x1E
        }
        else {
            System.arraycopy(toByteArray2(28), 0, pkts, offset, 4);//UDP 0x1C
        }
        offset += 4;
        //sGuid[64]=被查詢UID
        System.arraycopy(_SerialNo.getBytes(), 0, pkts, offset, _SerialNo.getBytes().length);
        offset += 64;
        //Channel no[4]
        if(IsTCP){
            // TCP requests send SessionNo+1 as the channel, while UDP requests send SessionNo
            // unchanged.
            System.arraycopy(toByteArray2(SessionNo+1), 0, pkts, offset, 4);
        }
        else {
            System.arraycopy(toByteArray2(SessionNo), 0, pkts, offset, 4);
        }
        offset += 4;
        //Verify code Token[32]
        System.arraycopy(device_id.getBytes(), 0, pkts, offset, device_id.getBytes().length);
        offset += 32;
        //Guid[32]=裝置UID
        System.arraycopy(_es.getBytes(), 0, pkts, offset, _es.getBytes().length);
        offset += 32;
        //Verify code[1]
        System.arraycopy(Verify_Code, 0, pkts, offset, 1);
        offset += 1;
        //Control code[1]
        if (isRelay){
            System.arraycopy(sCtrType, 0, pkts, offset, 1);//中轉
        }else {
            if (gt!=null&&gt.getIsOpenAudio()){
                // Sets bit audioCH of a 64-digit binary string. For example, audioCH=2 inserts "1"
                // two places from the end and parses to 4. audioCH must be 0..30: a larger value
                // overflows Integer.parseInt, and a negative one is outside the insert range.
                StringBuilder builder = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
                builder.insert(builder.length()-Integer.valueOf(gt.getAudioCH()), "1");
                // Only the first byte of toByteArray2's result goes into the 1-byte control field.
                System.arraycopy(toByteArray2(Integer.parseInt(builder.toString(), 2)), 0, pkts, offset, 1);//咪音
            }
            else System.arraycopy(toByteArray2(1), 0, pkts, offset, 1);//未開聲音
        }
        offset += 1;
        //Wait for connection[1]
        System.arraycopy(sz1, 0, pkts, offset, 1);
        offset += 1;
        //預留1byte
        System.arraycopy(sz1, 0, pkts, offset, 1);

        return pkts;
    }

    /**
     * Same layout as the relay request, but with scan type 29, the channel sent as given, and the
     * control byte taken from sCtrType.
     */
    private byte[] InitRequest_VDVR_SetP2PStop(int SessionNo,String device_account,String device_password,String _SerialNo,String fuho_user_account,String device_id,String _es,byte[] Verify_Code, byte[] sCtrType) {
        byte[] pkts = new byte[264];
        //Initial
        for(int i = 0; i < 264; i++) {
            pkts[i] = 0;
        }
        //空訊號
        byte[] sz1=new byte[1];
        sz1[0]=0;
        int offset = 0;
        //======================Packet Header================================
        //Header[4]="3GAP"--定死的
        System.arraycopy("3GAP".getBytes(), 0, pkts, offset, "3GAP".getBytes().length);
        offset += "3GAP".getBytes().length;
        //Version[4]="V105", ='P2P的版本號
        System.arraycopy("V105".getBytes(), 0, pkts, offset, "V105".getBytes().length);
        offset += "V105".getBytes().length;
        //Function code[4]
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);//request
        offset += 4;
        //Command[4]=134
        System.arraycopy(toByteArray2(134), 0, pkts, offset, 4);
        offset += 4;
        //Length[4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //user account [32]
        System.arraycopy(device_account.getBytes(), 0, pkts, offset, device_account.getBytes().length);
        offset += 32;
        //user password [32]
        System.arraycopy(device_password.getBytes(), 0, pkts, offset, device_password.getBytes().length);
        offset += 32;
        //user name [32]
        System.arraycopy(fuho_user_account.getBytes(), 0, pkts, offset, fuho_user_account.getBytes().length);
        offset += 32;
        //Device function code [4]=1
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);
        offset += 4;
        //Device function [4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //Scan type [4]
        System.arraycopy(toByteArray2(29), 0, pkts, offset, 4);
        offset += 4;
        //sGuid[64]=被查詢UID
        System.arraycopy(_SerialNo.getBytes(), 0, pkts, offset, _SerialNo.getBytes().length);
        offset += 64;
        //Channel no[4]
        System.arraycopy(toByteArray2(SessionNo), 0, pkts, offset, 4);
        offset += 4;
        //Verify code Token[32]
        System.arraycopy(device_id.getBytes(), 0, pkts, offset, device_id.getBytes().length);
        offset += 32;
        //Guid[32]=裝置UID
        System.arraycopy(_es.getBytes(), 0, pkts, offset, _es.getBytes().length);
        offset += 32;
        //Verify code[1]
        System.arraycopy(Verify_Code, 0, pkts, offset, 1);
        offset += 1;
        //Control code[1]
        System.arraycopy(sCtrType, 0, pkts, offset, 1);
        offset += 1;
        //Wait for connection[1]
        System.arraycopy(sz1, 0, pkts, offset, 1);
        offset += 1;
        //預留1byte
        System.arraycopy(sz1, 0, pkts, offset, 1);

        return pkts;
    }

    /**
     * Reads GPS records until the player stops, the server sends its end marker, or connecting has
     * been tried 11 times. The collected list is then posted to the handler.
     */
    public void runVDVR_GetGPS(String getGPS_ServerIP,int getGPS_ServerPort,String gps_device_id, String gps_user_account, String gps_user_password, long time_getDate, boolean isPreVideoMode){

        //[0]=封包時間, [1]與[2]=回放時間
        String[] da=new String[3];
        String TimeDiff="3600_4",CurrDate= "0000-00-00+00:00:00";
        byte[] network_cmd = new byte[8];
        byte[] gps_header = new byte[1];
        byte[] gps_serial = new byte[4];
        byte[] gps_data = new byte[80];
        is=null;os=null;
        ArrayList<Map<String, String>> ListData = new ArrayList<>();

        int Req_len, nRd;
        boolean isRunning =true;
        int isTryTimes=0;
        try {
            // If this throws, da stays full of nulls, so the time parse below fails and TimeDiff
            // falls back to "3600_4". handler must still be set here, because sendMessage at the
            // end uses it.
            String[] userdate=gt.getPBTime_SE();
            handler = gt.getHand();
            if(userdate!=null){
                da = new String[]{
                        "0000-00-00+00:00:00",userdate[1],userdate[0]
                };
                CurrDate=userdate[0];
            }
            else da = new String[]{"0000-00-00+00:00:00","0000-00-00+00:00:00","0000-00-00+00:00:00"};
        }
        catch (Exception ex){
            // 取不到回放時間時以預設值連線
        }

        // isTryTimes counts every new socket, including reconnects after a read error, so there
        // are at most 11 connections.
        while(gt.getIsRunning()&& isRunning&& isTryTimes<=10){
            try {
                if(clientSocket==null){
                    isTryTimes++;
                    try {
                        Log.i("TAG_GPS"," 連線！！！！！！");
                        // Records from an earlier, broken connection are dropped, so only the last
                        // connection's data is posted.
                        ListData.clear();
                        // Going back to state 2 before connecting makes each new stream scan for a
                        // record marker first.
                        state = 2;
                        clientSocket = new Socket(getGPS_ServerIP, getGPS_ServerPort);
                        clientSocket.setSoTimeout(10000);
                        is = clientSocket.getInputStream();
                        os = clientSocket.getOutputStream();

                        try {
                            long l = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(da[1]).getTime();
                            long l2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(da[2]).getTime();
                            long l_Diff = l / 1000 - l2 / 1000;
                            // This is the playback span in seconds plus the suffix "_4". For
                            // example, if da[1] is one hour after da[2], TimeDiff is "3600_4".
                            TimeDiff = l_Diff+"_4";
                        } catch (Exception timeException) {
                            TimeDiff = "3600_4";
                        }

                        byte b_request[] = InitRequest_VDVR_GPS(time_getDate, device_account, device_password, gps_device_id, timestamp, CurrDate, TimeDiff);
                        os.write(b_request);
                    }
                    catch (SocketException socketException){
                        socketException.printStackTrace();
                        CloseConnection();
                        continue;
                    } catch (Exception exception_1){
                        exception_1.printStackTrace();
                        CloseConnection();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ee) {
                        }
                        continue;
                    }
                }
                /////////// DataStream  ///////////////
                switch (state) {
                    case 2:
                        // The stream is scanned one byte at a time through an 8-byte sliding
                        // window. A read of 0 bytes keeps scanning, and -1 forces a reconnect.
                        nRd = is.read(gps_header, 0, 1);
                        if (nRd != 1) {
                            if (nRd < 0) state = 100;
                            continue;
                        }
                        // 左移一格後放入新收到的 byte
                        for (int i = 0; i < 7; i++) {
                            network_cmd[i] = network_cmd[i + 1];
                        }
                        network_cmd[7] = gps_header[0];
                        System.arraycopy(network_cmd, 0, gps_serial, 0, 4);
                        // "3GDE" is checked against the oldest four bytes of the window. It is
                        // therefore only detected after four more bytes have arrived behind it.
                        if (Arrays.equals(network_cmd, "3GDCV100".getBytes()))
                            this.state = 101; //收到封包開頭
                        else if(Arrays.equals(gps_serial, "3GDE".getBytes()))
                            isRunning=false; //判斷是否正常離開GPS

                        break;
                    // Record body: a 4-byte serial, a 4-byte time, 12 bytes whose first byte must
                    // be 'G', then up to 80 bytes of GPS text.
                    case 101:
                        if (is.read(gps_serial, 0, 4) < 0) {
                            state = 100;
                            continue;
                        }
                        Req_len = Util.toInt2(gps_serial);//序號
                        if(is.read(gps_serial, 0, 4)<0){
                            state = 100;
                            continue;
                        }
                        long nRecordVideoTime = Util.byte4ToLong(gps_serial);// 封包時間
                        da[0] = Util.longToDate2(nRecordVideoTime);//再記錄Receive時間
                        if(is.read(gps_data,0,12)<0){
                            state = 100;
                            continue;
                        }
                        else {
                            System.arraycopy(gps_data,0,gps_header,0,1);
                            if (Arrays.equals(gps_header, "G".getBytes())) {
                                if(is.read(gps_data)<0){
                                    state = 100;
                                    continue;
                                }
                            }
                            else {
                                state = 100;
                                continue;
                            }
                        }
                        //解析GPS內容
                        Map<String,String> data = new HashMap<>();
                        String gps = new String(gps_data);
                        String[] s = gps.split(",");
                        // The text is split as an NMEA RMC sentence. Field 2 "A" means a valid
                        // fix, fields 3 and 5 are ddmm.mmmm and dddmm.mmmm, field 7 is speed in
                        // knots and field 8 is course.
                        if(s.length >10&&s[2].equals("A")){
                            try {
                                String M_LatDeg = s[3].substring(0, 2);
                                String M_LatMin = s[3].substring(2, s[3].length());
                                String M_LngDeg = s[5].substring(0, 3);
                                String M_LngMin = s[5].substring(3, s[5].length());
                                String M_NS = s[4];
                                String M_EW = s[6];
                                String Speed = s[7];
                                //座標解析
                                float F_LAT;
                                F_LAT = Float.parseFloat(M_LatDeg);
                                // Minutes become fractional degrees. For example, "2502.5000"
                                // gives 25 + 2.5/60 = 25.041667.
                                F_LAT += Float.parseFloat(M_LatMin) / 60;// 分數點位
                                if (M_NS.equals("S")) F_LAT *= -1;
                                float F_LON;
                                F_LON = Float.parseFloat(M_LngDeg);
                                F_LON += Float.parseFloat(M_LngMin) / 60;// 分數點位
                                if (M_EW.equals("W")) F_LON *= -1;
                                if (F_LAT <= 0 || F_LON <= 0) Log.d("TAG", 0.0 + "");
                                //GPS speed is knots, to km/h
                                double Va = 0;
                                try {
                                    Va = Float.parseFloat(s[8]);
                                } catch (Exception eeee) {
                                    // 無角度時為0
                                }
                                try {
                                    // Converts knots to km/h: 10 knots gives 18.52.
                                    double Va_kmh = Double.valueOf(Speed) * 1.852;
                                    data.put("TIME",nRecordVideoTime+"");
                                    data.put("SERIAL_NO", Req_len + "");
                                    data.put("GPS", new String(gps));
                                    // The "F_LON" key stores the latitude and "F_LAT" stores the
                                    // longitude. Readers of this map rely on that pairing.
                                    data.put("F_LON", (double) F_LAT + "");
                                    data.put("F_LAT", (double) F_LON + "");
                                    data.put("V_ANGLE", Va + "");
                                    data.put("N_SPEED", Va_kmh + "");
                                    ListData.add(data);
                                } catch (Exception ee) {
                                    // 資料不完整時不加入
                                }
                            } catch (Exception exxx) {
                                // 座標格式錯誤時略過此筆
                            }
                        }
                        // After one record, go back to scanning for the next marker.
                        state = 2;
                        continue;
                    // State 100, set after a failed read, closes the socket and waits 500 ms
                    // before the loop connects again.
                    default:
                        CloseConnection();
                        try {
                            Thread.sleep(500);
                        } catch (Exception ee) {
                        }
                        continue;
                }
            } catch (SocketException socketException){
                socketException.printStackTrace();
                CloseConnection();
            } catch (Exception exception_1){
                exception_1.printStackTrace();
                CloseConnection(); // 需要重啟連線
                try {
                    Thread.sleep(1000);
                } catch (Exception ee){
                }
            }
        }
        // Always sent once the loop ends, even with an empty list, so the receiver learns that GPS
        // loading has finished.
        Message msg=new Message();
        msg.what=204;
        msg.obj= ListData;
        handler.sendMessage(msg);
        state = 100;
        CloseConnection();
    }

}
