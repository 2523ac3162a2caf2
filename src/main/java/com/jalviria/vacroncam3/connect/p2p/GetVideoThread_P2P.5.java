package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Timer task that streams one device's video, audio or GPS. It chooses between P2P, relay and
 * direct (DK) paths, and it always releases the decoder and AV controls when run() returns.
 */
public class GetVideoThread_P2P extends TimerTask {

    public HashMap<Integer, AV_CtrlList> ctrlList;
    DeviceManagement deviceManagement;
    Handler handler;
    boolean isGetGPS;//是否取得Gps資訊
    private boolean m_running = false;//程式執行狀態

    Activity m_MainActivity = null;

    /**
     * Bit n selects channel n. runP2P reverses its binary string so that character n stands for
     * channel n.
     */
    long mLCH;//指定播放畫面，用CH BIT表示。
    String serverIP;//server 網路位址。
    boolean isDecoderP;

    fuho_p2p1 p2p1;
    DatagramSocket ds = null;
    ArrayList<HashMap<String, String>> lAddressList = new ArrayList<HashMap<String, String>>();
    int state;
    int windotype2;
    boolean isHomePlay;
    boolean isLiveVideo;
    String playBack_StartTime;
    String playBack_EndTime;
    private boolean bisPlayAudio = false;
    private boolean bisPlayAudioPB = false;

    boolean isDK_P2P;
    boolean isDK_Relay;
    boolean isErrRunRealy;
    int streamQuilaty;
    public boolean HWDecoder;

    private boolean isChangeCH;//是否點選不同CH
    DeviceListView deviceListView;

    /**
     * Builds a fixed 500-byte request. The layout is magic "3GAP" at offset 0, version at 4, the
     * value 5 at 8, package id 83 at 12, payload length 284 at 16, account at 20, password at 52,
     * UID at 84 and NVR id at 116, which leaves 380 bytes of zeros.
     */
    public static byte[] InitRequest_VDVR_GetWinNVRList(String userAcc, String userPwd, String deviceUid)//取得nvr名稱功能
    {
        byte[] package_data = new byte[500];
        for (int i = 0; i < 500; i++)
            package_data[i] = (byte) 0;

        int startidx = 0;

        //header
        System.arraycopy("3GAP".getBytes(), 0, package_data, startidx, "3GAP".getBytes().length);
        startidx += "3GAP".getBytes().length;//Magic Number長度為4byte

        //protocl version
        String protocl_version = "V104";
        System.arraycopy(protocl_version.getBytes(), 0, package_data, startidx, protocl_version.getBytes().length);
        startidx += protocl_version.getBytes().length;


        //packageID
        int packageid = 83;

        // Each integer field is written as exactly 4 bytes from toByteArray2.
        System.arraycopy(toByteArray2(5), 0, package_data, startidx, 4);
        startidx += 4;
        System.arraycopy(toByteArray2(packageid), 0, package_data, startidx, 4);
        startidx += 4;

        //payload length
        int paylen = 284;

        System.arraycopy(toByteArray2(paylen), 0, package_data, startidx, 4);
        startidx += 4;

        //User Account
        System.arraycopy(userAcc.getBytes(), 0, package_data, startidx, userAcc.getBytes().length);
        startidx += 32;  //account   32byte

        //User Password
        System.arraycopy(userPwd.getBytes(), 0, package_data, startidx, userPwd.getBytes().length);
        startidx += 32;

        //User Device UID
        System.arraycopy(deviceUid.getBytes(), 0, package_data, startidx, deviceUid.getBytes().length);
        startidx += 32;

        //NVR ID
        System.arraycopy(toByteArray2(0), 0, package_data, startidx, 4);

        return package_data;
    }

    /**
     * Any exception from the chosen path is only logged, so the decoder release and resource
     * freeing below still run.
     */
    public void run() {

        try {

            // Throws NumberFormatException if the type is not numeric. The catch below absorbs it,
            // so nothing is streamed.
            if (Integer.valueOf(deviceManagement.getType()) == 1) {
                serverIP = "relay-server.example";
            }

            // Only the exact string "Y" selects the P2P/relay branch; any other value uses the DK
            // paths.
            if (deviceManagement.getIs_P2P().equals("Y")) {

                if (isDK_P2P)
                    runP2P();//嘗試P2P傳輸
                else {

                    if (isGetGPS)//只取GPS資訊
                        runRelay();
                    else if (bisPlayAudio || bisPlayAudioPB) {//播放聲音
                        runRelayAudio();
                    } else {
                        runRelay();
                    }
                }

            } else {
                if (bisPlayAudio) {//只播放聲音
                    runDKAudio();
                } else
                    runDK();
            }

        } catch (Exception e) {
            Log.i("Tag", "run error");
        }

        // Runs after every path, including a failed one, so the decoder is never left open by this
        // task.
        setMediaCodecRelease();//停止解碼器

        //釋放P2P資源
        if (!isGetGPS)
            if (isDK_P2P || isDK_Relay)
                freeAV_P2P();
            else
                FreeAV();
    }

    //停止 AV_CtrlList
    public void freeAV_P2P() {
        // Each control is stopped before it is freed. A failure on one entry is swallowed so that
        // the rest are still freed, and the map is emptied afterwards.
        for (Object key : ctrlList.keySet()) {
            try {
                AV_CtrlList tCRL = ctrlList.get((Integer) key);
                if (tCRL != null) {
                    tCRL.setM_running(false);
                    tCRL.setFreeAV();
                }
            } catch (Exception e) {

            }
        }
        ctrlList.clear();
    }

    //1.將使用者輸入帳號密碼送往server要求NVR位址
    //2.取得NVR位址後，取得NVR address清單
    //3.再將tokenID送往NVR address取得影像
    private void runP2P() {
        Display metrics;
        // The display is looked up only for non-home playback. When it is null, the hardware
        // decoder is never chosen.
        if (!isHomePlay && m_MainActivity != null)
            metrics = ((WindowManager) m_MainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        else//智慧家庭不處理寬動太
            metrics = null;

        try {

            fuho_p2p_fleetSrv fuho_p2p10;
            boolean isGetHost = false;
            String hostAddress = null;
            String DeviceId = null;
            int tokenID = 0;
            int port = 0;
            byte[] flag = new byte[1];
            fuho_p2p0 p2p0;

            // Closes a socket left over from an earlier run before a new one is created.
            if (ds != null) {
                ds.close();
                ds.disconnect();
                ds = null;
            }

            if (windotype2 == 1) {//單一畫面

                if (m_MainActivity != null && m_MainActivity.getClass().getSimpleName().equals("DeviceControlActivity")) {
                    streamQuilaty = 0;//主畫面

                    // Hardware decoding for the main stream needs API 16 or higher and a display
                    // larger than 485 pixels in both dimensions.
                    if (!isHomePlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && metrics != null && metrics.getWidth()  > 485 && metrics.getHeight() >485){
                        isErrRunRealy = false;//HD
                        HWDecoder = true;//使用硬體解碼
                    }else
                        HWDecoder = false;
                }
            }
            // Quality 0 requests stream byte 0x02 (main); any other value requests 0x01 (sub).
            byte[] streamQuilaty2 = new byte[1];
            if (streamQuilaty == 0)//主畫面
                streamQuilaty2[0] = 0x02;//主畫面   解析度較高
            else
                streamQuilaty2[0] = 0x01;//次畫面


            flag[0] = (byte) 0x00;//種類
            fuho_p2p10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), false, this);

            boolean isGetRelaySrvAddr;
            if (isLiveVideo)//即時影像
                isGetRelaySrvAddr = fuho_p2p10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, streamQuilaty2, flag);
            else//回放
                isGetRelaySrvAddr = fuho_p2p10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, streamQuilaty2, flag, playBack_StartTime, playBack_EndTime);

            if (isGetRelaySrvAddr) {
                isGetHost = fuho_p2p10.isGetRelayHost();
                hostAddress = fuho_p2p10.getrelayHost();
                port = fuho_p2p10.getrelayPort();
                tokenID = fuho_p2p10.getTokenID();
                DeviceId = new String(fuho_p2p10.getrelayDeviceId());
                // Without a relay host, no socket is opened, but the server is still told to stop
                // P2P below.
                if (!isGetHost) {
                    Log.i("TAG", "VCP 010 isGetHost: " + isGetHost + "," + hostAddress);
                } else {
                    Log.i("TAG20210818", "run P2P~~~~~~~~~~~~~~");
                    NetworkInfo activeNetwork = null;

                    if (m_MainActivity != null || (deviceListView != null && deviceListView.getActivity() != null)) {

                        if (m_MainActivity != null)
                            activeNetwork = ((ConnectivityManager) m_MainActivity.getApplicationContext().
                                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        else if (deviceListView.getActivity() != null)
                            activeNetwork = ((ConnectivityManager) deviceListView.getActivity().getApplicationContext().
                                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();


                        if (activeNetwork != null && activeNetwork.isConnected()) { // connected to the internet
                            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
                                ds = new DatagramSocket();
                            else {
                                boolean isBind = false;
                                try {
                                    // This uses m_MainActivity even when only deviceListView was
                                    // found. If it throws, isBind stays false and an unbound
                                    // socket is created.
                                    ConnectivityManager connectivityManager = (ConnectivityManager) m_MainActivity.getApplicationContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                                    Network[] networks = connectivityManager.getAllNetworks();
                                    Network useNetwork = null;
                                    // The first Wi-Fi network in the list is the one the socket is
                                    // bound to.
                                    for (Network network : networks) {

                                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {//TYPE_MOBILE 是流量 TYPE_WIFI 是wifi  VPN 是VPN網路
                                            useNetwork = network;
                                            break;
                                        }
                                    }

                                    if (useNetwork != null) {
                                        ds = new DatagramSocket();
                                        useNetwork.bindSocket(ds);
                                    } else {
                                        ds = new DatagramSocket();
                                    }
                                    isBind = true;
                                } catch (Exception e) {

                                }

                                if (!isBind) {
                                    ds = new DatagramSocket();
                                }
                            }

                            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                                Log.d("TAG", "TYPE_MOBILE");
                        } else {
                            ds = new DatagramSocket();
                        }
                    }

                    ds = new DatagramSocket();
                    if (m_MainActivity != null)
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds, m_MainActivity);
                    else if (deviceListView != null && deviceListView.getActivity() != null)
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds, deviceListView.getActivity());
                    else
                        p2p0 = new fuho_p2p0(hostAddress, String.valueOf(port), DeviceId, String.valueOf(tokenID), ds);

                    String nowTime = p2p0.process_p2p0();
                    if (nowTime != null && !nowTime.equals("")) {
                        // The reply is split on VCP_SPLIT_CHAR. Segments starting with "D:" list
                        // NVR address:port pairs separated by commas.
                        String[] addressRAW = nowTime.split(new String(Util.VCP_SPLIT_CHAR));

                        if (addressRAW.length > 0) {
                            for (int j = 0; j < addressRAW.length; j++) {
                                if (addressRAW[j].startsWith("D:")) {//addressRAW[i] = D:NVRaddress:NVRport,NVRaddress2:NVRPort2
                                    String[] pNew1 = addressRAW[j].substring(2, addressRAW[j].length()).split(",");
                                    //取得IP port
                                    lAddressList.clear();
                                    String NVRaddress = "0.0.0.0";
                                    String NVRport = "0";
                                    for (int k = 0; k < pNew1.length; k++) {
                                        // A pair without ':' throws here, and the outer catch then
                                        // ends runP2P without the stop request.
                                        String[] pNew2 = pNew1[k].split(":");
                                        HashMap<String, String> pNew2Map = new HashMap<String, String>();
                                        pNew2Map.put("Address", pNew2[0]);
                                        pNew2Map.put("Port", pNew2[1]);
                                        pNew2Map.put("Index", String.valueOf((k + 1)));
                                        pNew2Map.put("LinkType", "0");
                                        lAddressList.add(pNew2Map);

                                        NVRaddress = pNew2[0];
                                        NVRport = pNew2[1];
                                    }

                                    p2p1 = new fuho_p2p1(NVRaddress, NVRport, DeviceId, String.valueOf(tokenID), this, ds);

                                    String rtPNew = p2p1.process_p2p1(isDecoderP);

                                    // Repeats while channel changes keep arriving. isChangeCH is
                                    // cleared just before process_p2p3, so a change made during
                                    // that stream starts another pass.
                                    while (m_running && isChangeCH) {
                                        try {
                                            freeAV_P2P();
                                            setMediaCodecRelease();

                                            Message message1 = new Message();
                                            // Tells the UI that a channel switch has started
                                            // before the controls are rebuilt.
                                            message1.what = 202;
                                            handler.sendMessage(message1);

                                            String mLCHBinary = Long.toBinaryString(mLCH);

                                            //當畫面切換到次畫面時就將硬體解碼關閉
                                            if (streamQuilaty == 0) {
                                                Log.i("TAG20221216", "chang to Main ~~~~~~~~~~~~~~");

                                                if (!isHomePlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && metrics != null && metrics.getWidth() > 485 && metrics.getHeight() >485){
                                                    isErrRunRealy = false;//HD
                                                    HWDecoder = true;//使用硬體解碼
                                                    // For the HD main stream, each selected channel is
                                                    // marked '2' instead of '1'. For example, mLCH 5
                                                    // gives "101", which becomes "202".
                                                    mLCHBinary = mLCHBinary.replace('1', '2');

                                                    setMediaCodecRelease();
                                                }else {
                                                    isErrRunRealy = true;
                                                    HWDecoder = false;
                                                }
                                            }
                                            else {
                                                isErrRunRealy = true;
                                                HWDecoder = false;
                                            }

                                            // Reversed so that channel 0 comes first. mLCH 6 gives
                                            // "110", which becomes "011".
                                            String CHBufV = new StringBuffer(mLCHBinary).reverse().toString();
                                            Log.d("TAG", "changeCH_V = " + CHBufV);

                                            String AudioBuf = "";
                                            int audioIndex = getAudioCH();
                                            if (audioIndex >= 0) {
                                                // This is a 64-character mask with a single '1'.
                                                // After the reversal, the '1' sits at character
                                                // index audioIndex, so index 2 gives "001000…". A
                                                // negative index sends an empty audio mask.
                                                String audio = "0000000000000000000000000000000000000000000000000000000000000000";
                                                StringBuilder sb = new StringBuilder(audio);
                                                sb.replace(audio.length() - (audioIndex + 1), audio.length() - audioIndex, "1");
                                                String changeCHB = sb.toString();
                                                AudioBuf = new StringBuffer(changeCHB).reverse().toString();
                                            }

                                            if (isHomePlay) {//智慧家庭播放影像
                                                initCtrlList(Integer.valueOf(deviceManagement.getPlayCH()));
                                            } else {//P2P遠端觀看影像
                                                initCtrlList_P2P(windotype2);
                                            }

                                            isChangeCH = false;
                                            // A 16-window layout turns the isDecoderP flag off;
                                            // every other layout turns it on.
                                            if (windotype2 == 16)
                                                isDecoderP = false;
                                            else
                                                isDecoderP = true;
                                            rtPNew = p2p1.process_p2p3(isDecoderP, CHBufV, AudioBuf);
                                        } catch (Exception e) {

                                        }
                                    }

                                    // "999" 表示結束，不再處理其餘位址
                                    if (rtPNew != null && rtPNew.equals("999"))
                                        break;
                                }
                            }
                        }


                    }

                    Log.d("TAG", "runVDVR_SetP2PStopr");
                    fuho_p2p10.runVDVR_SetP2PStopr(deviceManagement.getUid(), tokenID, streamQuilaty2, flag);//告知server要停止p2p
                }
            }

            if (p2p1 != null) {
                p2p1 = null;
            }
            if (ds != null) {
                ds.close();
                ds.disconnect();
                ds = null;
            }

            // After a successful main-stream HD session in DeviceControlActivity, the UI is told
            // to stop (211). Otherwise it is told to fall back to relay (200), but only if the
            // task has not been stopped.
            if (!isErrRunRealy && m_MainActivity != null && m_MainActivity.getClass().getSimpleName().equals("DeviceControlActivity")) {
                Log.i("TAG20210818", "stop P2P~~~~~~~~~~~~~~");
                Message message1 = new Message();
                message1.what = 211;//停止
                handler.sendMessage(message1);

            } else {
                if (m_running) {//需先判斷是否有被停止執行
                    Log.i("TAG20210818", "run relay~~~~~~~~~~~~~~");
                    Message message1 = new Message();
                    message1.what = 200;//改用relay
                    handler.sendMessage(message1);
                }
            }

        } catch (Exception e) {
            Log.i("TAG", e.getMessage().toString());
        }
    }

    /**
     * Retries the relay address lookup until it succeeds or m_running becomes false; there is no
     * retry limit.
     */
    private void runRelayAudio() {

        boolean isGetWifiIP = false;
        byte[] flag = new byte[1];
        // In the lookup call, flag takes the stream-byte position. Its 0x01 therefore asks for the
        // sub stream, matching the value runP2P uses for non-main quality.
        flag[0] = (byte) 0x01;

        fuho_p2p_fleetSrv fuho_p2p_fleetSrv10;
        byte[] Channel = new byte[1];
        Channel[0] = (byte) 0x01;

        boolean isGetHost = false;
        String hostAddress = null;
        String DeviceId = null;
        int port = 0;
        int reTryCount = 0;

        fuho_p2p_fleetSrv10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), true, this);
        while (m_running && !isGetWifiIP) {
            if (bisPlayAudio) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, flag, Channel);
            }else if(bisPlayAudioPB){
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, flag, Channel,playBack_StartTime,playBack_EndTime);
            }

            if (reTryCount > 0) {
                Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
            }
            reTryCount++;
        }
        if (m_running && isGetWifiIP) {
            Log.i("TAG", "Relay isGetRelaySrvAddr01:" + isGetWifiIP);
            isGetHost = fuho_p2p_fleetSrv10.isGetRelayHost();
            hostAddress = fuho_p2p_fleetSrv10.getrelayHost();
            port = fuho_p2p_fleetSrv10.getrelayPort();
            fuho_p2p_fleetSrv10.getTokenID();
            DeviceId = new String(fuho_p2p_fleetSrv10.getrelayDeviceId());
            Log.i("TAG", "Relay 1 : CH = " + mLCH);
            if (isGetHost) {
                Log.i("TAG", "Relay 2 : CH = " + mLCH);
                // Audio starts only for live video; for playback, this method ends after the
                // address lookup.
                if (isLiveVideo)//即時影像
                {
                    fuho_p2p_fleetSrv10.runVDVRAudio(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", (int) mLCH);//開始播放音訊
                }
            }
        }
    }

    /**
     * 進行影像傳送
     * 1.將使用者輸入帳號密碼送往server要求NVR位址
     * 2.取得NVR位址後，送往NVR，取得影像畫面
     */
    private void runRelay() {

        boolean isGetWifiIP = false;
        byte[] flag = new byte[1];
        flag[0] = (byte) 0x01;

        fuho_p2p_fleetSrv fuho_p2p_fleetSrv10;
        byte[] Channel = new byte[1];
        Channel[0] = (byte) 0x01;

        boolean isGetHost = false;
        String hostAddress = null;
        String DeviceId = null;
        int port = 0;
        int reTryCount = 0;

        fuho_p2p_fleetSrv10 = new fuho_p2p_fleetSrv(serverIP, "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd(), true, this);

        if (isLiveVideo) {//即時影像
            while (m_running && !isGetWifiIP) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr(deviceManagement.getUid(), mLCH, flag, Channel);
                if (reTryCount > 0) {
                    Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
                }
                reTryCount++;
            }
        } else {//回放
            while (m_running && !isGetWifiIP) {
                isGetWifiIP = fuho_p2p_fleetSrv10.runVDVR_GetRelaySrvAddr_PB(deviceManagement.getUid(), mLCH, flag, Channel, playBack_StartTime, playBack_EndTime);
                if (reTryCount > 0) {
                    Log.i("TAG", "re try reTryCount =" + reTryCount + "  mCH = " + mLCH);
                }
                reTryCount++;
            }
        }

        if (m_running && isGetWifiIP) {
            Log.i("TAG", "Relay isGetRelaySrvAddr01:" + isGetWifiIP);
            isGetHost = fuho_p2p_fleetSrv10.isGetRelayHost();//取得RelayHost位址
            hostAddress = fuho_p2p_fleetSrv10.getrelayHost();//取得RelayHost ip
            port = fuho_p2p_fleetSrv10.getrelayPort();//取得RelayHost port
            fuho_p2p_fleetSrv10.getTokenID();//取得RelayHost token
            DeviceId = new String(fuho_p2p_fleetSrv10.getrelayDeviceId());
            Log.i("TAG", "Relay 1 : CH = " + mLCH);
            if (isGetHost) {
                Log.i("TAG", "Relay 2 : CH = " + mLCH);
                // mLCH is narrowed to int here, so only channel bits 0–31 are passed to runVDVR.
                if (isLiveVideo)//即時影像
                    fuho_p2p_fleetSrv10.runVDVR(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", (int) mLCH, isDecoderP);//傳送Video
                else {
                    if (isGetGPS)
                    {
                        fuho_p2p_fleetSrv10.runVDVR_GetGPS(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", mLCH, isDecoderP);//取得GPS
                    } else {
                        fuho_p2p_fleetSrv10.runVDVR_PB(hostAddress, Integer.valueOf(port), DeviceId, "guest", "guest", mLCH, isDecoderP);//回放
                    }
                }
            } else {

                // In GPS-only mode, a missing host still sends 204 with a null object and sets
                // state to 100, so the caller gets an update either way.
                if (isGetGPS) {//只更新GPS
                    Message message = new Message();
                    message.what = 204;// 更新正在播放狀態
                    message.obj = null;
                    handler.sendMessage(message);
                    state = 100;
                }
            }
        } else {
            // This branch is also reached when the task was stopped before the lookup succeeded.
            if (isGetGPS) {//只更新GPS
                Message message = new Message();
                message.what = 204;// 更新正在播放狀態
                message.obj = null;
                handler.sendMessage(message);
                state = 100;
            }
        }
    }

    public boolean getIsRunning() {
        return m_running;
    }
}
