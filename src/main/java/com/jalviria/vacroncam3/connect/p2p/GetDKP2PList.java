/*
 * Background thread that asks a P2P relay server for a channel's recording data and posts the
 * outcome to a Handler. One constructor prepares a summary query over dayCount days from
 * startDate, and another prepares a playback-list query for one day between startDate and endDate.
 * The remaining constructor only stores a month and a list of days. run calls getList, which picks
 * the relay host by dType, opens a fuho_p2p_fleetSrv session and fills aryRecoedSummary or
 * aryDataList. It then reports with message 1 for a summary, 2 for a list, or 20 when getList
 * ended with the running flag still set.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class GetDKP2PList extends Thread {
    /**
     * Gathers every entry returned by the playback-list query before it is stored in aryDataList.
     */
    ArrayList<HashMap<String, Object>> dkP2PList = null;

    int mCH;
    /**
     * Set true by every constructor. getList clears it only after its queries return without an
     * exception, and stopSearch clears it to skip or cut short the queries.
     */
    private boolean m_running = false;
    /**
     * Maps a two-digit day key to that day's playback list; searchDay "5" gives the key "05".
     */
    HashMap<String,Object> aryDataList = null;
    private Handler handler;

    int dayCount;
    boolean isRecoedSummary;

    HashMap<String,Object> aryRecoedSummary = null;
    String searchDay;
    String userIP;
    String userAccount;
    String userPassword;
    String startDate;
    String searchSDate;
    String endDate;
    String searchyyyymm;
    ArrayList days;
    int dType;
    public GetDKP2PList(String userIP,int mCH,String account,String password, Handler handler,String searchyyyymm,ArrayList days,int dType){
        aryDataList = new HashMap<>();
        dkP2PList = new ArrayList<>();
        searchDay = "0";
        aryRecoedSummary =  new HashMap<>();
        this.dType = -1;

        this.handler = handler;
        this.userIP = userIP;
        this.mCH = mCH;
        m_running = true;
        this.userAccount = account;
        this.userPassword = password;
        this.searchyyyymm = searchyyyymm;
        this.days = days;
        this.dType = dType;
    }

    public GetDKP2PList(String userIP,int mCH,String account,String password, Handler handler,String startDate,String endDate,String searchDay,int dType){
        aryDataList = new HashMap<>();
        dkP2PList = new ArrayList<>();
        this.searchDay = "0";
        aryRecoedSummary =  new HashMap<>();
        this.dType = -1;

        this.handler = handler;
        this.userIP = userIP;
        this.mCH = mCH;
        m_running = true;
        this.userAccount = account;
        this.userPassword = password;
        this.startDate = startDate;
        this.endDate = endDate;
        this.isRecoedSummary = false;
        this.searchDay = searchDay;
        // Derived from startDate with an argument of 3600 and passed to the list query alongside
        // startDate.
        searchSDate = Util.getSrarchDate(startDate,3600);
        this.dType = dType;
    }

    /**
     * for msg 1 檢查指令集
     * @param userIP
     * @param mCH
     * @param account
     * @param password
     * @param handler
     * @param startDate
     * @param dayCount
     */
    public GetDKP2PList(String userIP,int mCH,String account,String password, Handler handler,String startDate,int dayCount,int dType){
        aryDataList = new HashMap<>();
        dkP2PList = new ArrayList<>();
        searchDay = "0";
        aryRecoedSummary =  new HashMap<>();
        this.dType = -1;

        this.handler = handler;
        this.userIP = userIP;
        this.mCH = mCH;
        m_running = true;
        this.userAccount = account;
        this.userPassword = password;
        this.startDate = startDate;
        this.dayCount = dayCount ;
        // Selects the summary path in getList and message 1 in run.
        this.isRecoedSummary = true;
        this.dType = dType;
        Log.i("TAG","GetDKP2PList startDate:"+startDate+","+dayCount);
    }

    @Override
    public void run() {
        super.run();
        getList();
        // A cleared flag means getList finished or stopSearch was called; either way the map is
        // sent, even if empty. If getList threw while the flag was set, message 20 with no object
        // tells the handler the query failed.
        if(!m_running){
            Message msg = new Message();
            if(isRecoedSummary){          //msg 1 檢查指令集 msg 2 要求完成取得清單
                msg.what = 1;
                msg.obj = aryRecoedSummary;
            }else{
                msg.what = 2;
                msg.obj = aryDataList;
            }
            handler.sendMessage(msg);
        }else{
            Message msg = new Message();
            msg.what = 20;
            handler.sendMessage(msg);
        }
    }

    public void stopSearch(){
        m_running = false;
    }

    public boolean isRunning(){
        return m_running;
    }

    private void getList(){
        fuho_p2p_fleetSrv p2p = null;
        try {
            // dType 1 selects one relay host and any other value selects the other; the port and
            // login are fixed.
            String host = (dType == 1) ? "ipcam.p2p-relay.example" : "p2p.p2p-relay.example";
            p2p = new fuho_p2p_fleetSrv(host, "24680","guest","guest",userAccount,userPassword,this);
            if(m_running){      //搜尋中
                if(isRecoedSummary){
                    aryRecoedSummary.clear();
                    // Tries up to three times. Each try runs only while the thread is still
                    // running and the summary is empty, and is followed by a 500 ms pause.
                    for(int j = 0 ; j < 3;j++){
                        if(m_running && aryRecoedSummary.size() <=0){
                            aryRecoedSummary = p2p.runVDVR_GetP2P_Recoed_Summary(userIP,mCH,this.startDate,dayCount);
                            Thread.sleep(500);
                        }
                    }
                }else{
                    ArrayList<HashMap<String,Object>> dkP2PList = null;
                    dkP2PList = p2p.runVDVR_GetP2PPBList_new(userIP,mCH,startDate,endDate,searchDay,searchSDate);
                    for(int i = 0 ; i < dkP2PList.size();i++){
                        this.dkP2PList.add(dkP2PList.get(i));
                    }
                    // An empty result leaves aryDataList empty, so run still sends message 2 with
                    // no entries. A non-numeric searchDay makes Integer.valueOf throw, which
                    // leaves m_running set and leads to message 20.
                    if (this.dkP2PList != null && this.dkP2PList.size() > 0)
                        aryDataList.put(String.format("%02d",Integer.valueOf(searchDay)),this.dkP2PList);
                }

            }
            m_running = false;
        }catch (Exception e){
            Log.i("TAG",String.valueOf(e.getMessage()));
        }
    }

}
