/*
 * Shows the recording segments of one camera for a chosen day and time window, and opens playback
 * when one is tapped. onCreate runs initData to parse the intent extras, then getListData starts a
 * list-fetching thread picked by the device type. For SD-card data of type 8 it skips the thread
 * and filters the data passed in the intent. Thread results come back through Msg01Handler, which
 * stores them in playBackDataList and narrows them with getSelectPBListData into showDataList.
 * setListDate_DKP2P turns showDataList into grid items, and a tap hands showDataList and the
 * tapped position to PlayBackVideoActivity.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_PBList_Thread;
import com.jalviria.vacroncam3.connect.ip.GetWiFi_Simple_Connect_PBList_Thread;
import com.jalviria.vacroncam3.connect.ip.GetWiFi_Simple_PB_List_MP4File_Thread;
import com.jalviria.vacroncam3.connect.p2p.GetDKP2PList;
import com.jalviria.vacroncam3.connect.p2p.GetIPCamRecordListThread;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The progress dialog, the list threads and the handler all share this activity's fields, and
 * every handler callback runs on the main thread.
 */
public class PlayBackHourListActivity extends AppCompatActivity {
    final String TAG = "Log_HourList";
    //Class
    DeviceManagement deviceManagement;
    //View
    GridView gv_list;
    ImageButton ib_back;
    CourseGVAdapter adapter;
    /**
     * Created in getListData and set back to null wherever it is dismissed, so a null value means
     * no spinner is showing.
     */
    ProgressDialog progdialog = null;
    GetDKP2PList loadDKP2PDocThread = null;
    GetIPCamRecordListThread loadDKDocThread = null;
    /**
     * Set true once a P2P or IP list thread is started, and reset to false when the spinner is
     * closed with the back key.
     */
    boolean isExitThread = false;
    //Search
    private String searchSDate;
    private String searchEDate;
    private String selectDate;
    private int selectHour;
    private int selectMinute;
    private String searchdd;
    /**
     * Channel index kept as a string; it is overwritten from the device's play channel in
     * initData.
     */
    String searchCH = "0";
    //Data
    private HashMap<String, Object> playBackDataList = new HashMap<>();
    /**
     * Segments kept for the selected window; the same list object is sent to the playback screen
     * on tap.
     */
    private ArrayList<HashMap<String, String>> showDataList = new ArrayList<>();
    private String selectTime;
    String timezone = "";
    /**
     * Start and end of the selected window, rebuilt on every call to getSelectPBListData.
     */
    String selectDateS = "";
    String selectDateE = "";
    /**
     * End time set by setPlayDate_DKP2P.
     */
    String playDateEnd = "";
    String selectDateTime = "";
    boolean isGetList = true;
    GetWiFi_Simple_Connect_PBList_Thread WSCThread = null;
    GetGMS_PBList_Thread GMSThread = null;
    ArrayList<CourseModel> courseModelArrayList;
    /**
     * Becomes true only when a result with code 12 is shown for a simple-connect device; it is
     * forwarded to playback as IS_FILE_TYPE.
     */
    boolean isFileType = false;
    /**
     * True when the intent says the list comes from SD-card data already passed in via
     * SD_RECORD_DATA.
     */
    boolean isSDCardPB = false;
    int selectStreamType = 0;
    int deviceType;
    String dUID, dAcc, dPwd, dPort;
    /**
     * "Y" selects the P2P list thread in getListData and the 3600-second window in
     * getSelectPBListData.
     */
    String bIsP2P = "N";

    /**
     * Keeps the screen on and draws the layout behind a transparent status bar. initData must run
     * before getListData, because the thread choice and the search times come from the fields it
     * fills. The grid adapter is bound to courseModelArrayList before loading starts, so later
     * additions to that list show up after notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_playback_hour_list);
        Window window = PlayBackHourListActivity.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        ib_back = (ImageButton)findViewById(R.id.ib_back);
        gv_list = (GridView) findViewById(R.id.gv_list);

        // Records this screen in the static Util fields as the current one; onResume sets them
        // again after returning from another screen.
        Util.CurrentActivityType = "PB_HOUR_LIST";
        Util.CurrentActivity = this;

        //Show data
        initData();

        //離開按鈕
        setListener();

        courseModelArrayList = new ArrayList<>();

        //Adapt
        adapter = new CourseGVAdapter(PlayBackHourListActivity.this, courseModelArrayList);
        gv_list.setAdapter(adapter);
        getListData();
    }

    /**
     * Marks this screen as the current one again when it comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "PB_HOUR_LIST";
        Util.CurrentActivity = this;
    }

    /**
     * Stops every list thread that may still be running and drops queued handler messages, so no
     * result is handled after the activity is gone. The spinner is dismissed here because a dialog
     * still showing would outlive its window.
     */
    @Override
    protected void onDestroy() {
        if (loadDKDocThread != null) {
            loadDKDocThread.stopSearch();
        }
        if (loadDKP2PDocThread != null) {
            loadDKP2PDocThread.stopSearch();
        }
        if (GMSThread != null) {
            GMSThread.stopSearch();
        }
        if (WSCThread != null) {
            WSCThread.stopSearch();
        }
        Msg01Handler.removeCallbacksAndMessages(null);
        if (progdialog != null) {
            progdialog.dismiss();
            progdialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a spinner and starts the fetch that fits deviceType. The result arrives later in
     * Msg01Handler. Any exception, such as a null selectDate when SELECT_DATE was missing, is
     * swallowed and nothing is loaded. If no case matches, as with type -1 from the fallback
     * device, no fetch starts and the spinner stays up.
     */
    void getListData() {
        try {
            //是否顯示圓形載入畫面
            if (progdialog == null) {
                progdialog = new ProgressDialog(this);
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
                progdialog.setCanceledOnTouchOutside(false);
                progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning false lets the dialog still handle back itself, so the spinner
                        // closes after the running searches are asked to stop.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            //關閉載入執行緒
                            if(loadDKDocThread!=null && loadDKDocThread.isAlive()) {
                                loadDKDocThread.stopSearch();
                            }
                            isExitThread = false;
                            if(loadDKP2PDocThread!=null && loadDKP2PDocThread.isAlive()) {
                                loadDKP2PDocThread.stopSearch();
                            }
                        }
                        return false;
                    }
                });
                progdialog.show();
            }

            switch (Integer.valueOf(deviceType)) {
                case 1:
                case 2:
                case 6:
                case 10:
                    if (bIsP2P.equals("Y")) {
                        if (loadDKP2PDocThread != null)
                            loadDKP2PDocThread.stopSearch();
                        // With selectHour 8 and selectMinute 5, this gives the date part plus
                        // "+08:05:00". The end time comes from Util.getResetDate with an offset
                        // argument of 1.
                        String startDate = String.format("%s+%02d:%02d:00", selectDate.substring(0, 10), selectHour, selectMinute);
                        String endDate = Util.getResetDate(startDate, selectDate.substring(0, 10), 1);

                        // An empty or null account falls back to "admin", and a null password
                        // becomes an empty string.
                        loadDKP2PDocThread = new GetDKP2PList(dUID, Integer.valueOf(searchCH),
                                (dAcc == null || dAcc.equals("")) ? "admin" : dAcc,
                                (dPwd == null) ? "" : dPwd,
                                Msg01Handler, startDate, endDate, searchdd, deviceType);
                        loadDKP2PDocThread.start();
                    } else {
                        if (loadDKDocThread != null)
                            loadDKDocThread.stopSearch();
                        // The non-P2P path searches the whole day over IP and port, from 00:00:00
                        // to 23:59:59. The hour window is applied afterwards in
                        // getSelectPBListData.
                        loadDKDocThread = new GetIPCamRecordListThread(deviceManagement.getIp(), dPort,
                                (dAcc == null || dAcc.equals("")) ? "admin" : dAcc,
                                (dPwd == null) ? "" : dPwd,
                                searchSDate + "+00:00:00", searchEDate + "+23:59:59", Msg01Handler, searchCH);
                        loadDKDocThread.start();
                    }
                    isExitThread = true;
                    break;
                case 8: {
                    // SD-card data already arrived in the intent, so no thread is needed. The
                    // spinner is closed and the list is filtered and shown at once.
                    if(isSDCardPB) {
                        if (progdialog != null){
                            progdialog.dismiss();
                            progdialog = null;
                        }
                        showDataList = getSelectPBListData();
                        setListDate_DKP2P(showDataList);
                    } else {
                        String startDate = String.format("%s+%02d:%02d:00", selectDate.substring(0, 10), selectHour, selectMinute);
                        // Rewrites "yyyy-MM-dd+08:05:00" as "yyyy-MM-ddT08:05:00Z" by taking
                        // characters 0–9, adding "T", taking the time at 11–18 and adding "Z".
                        String s1 = startDate.substring(0, 10) + "T" + startDate.substring(11, 19) + "Z";
                        GMSThread = new GetGMS_PBList_Thread(PlayBackHourListActivity.this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler,
                                s1, true, false,
                                false, true, isSDCardPB);
                        GMSThread.start();
                    }
                }
                break;
                case 9: {
                    String startDate = String.format("%s+%02d:%02d:00", selectDate.substring(0, 10), selectHour, selectMinute);
                    String endDate = Util.getResetDate(startDate, selectDate.substring(0, 10), 1);
                    // Start and end are both rewritten into the T…Z form before being passed to
                    // the simple-connect list thread.
                    String s1 = startDate.substring(0, 10) + "T" + startDate.substring(11, 19) + "Z";
                    String s2 = endDate.substring(0, 10) + "T" + endDate.substring(11, 19) + "Z";
                    WSCThread = new GetWiFi_Simple_Connect_PBList_Thread(PlayBackHourListActivity.this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler,
                            s1, s2, true, false,
                            false, true);
                    WSCThread.start();
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses SELECT_DATE, which has the form "yyyy-MM-dd+HH:mm:00". A missing or badly formed
     * value throws inside the try, and the search fields stay unset. The device is read outside
     * that try, so deviceType and the credentials are always filled, from a fallback device if
     * needed.
     */
    private void initData() {
        //紀錄年月日+時分秒
        try {
            //"yyyy-MM-dd+HH:mm:00"
            selectDateTime = getIntent().getStringExtra("SELECT_DATE");

            String[] dt = selectDateTime.split("\\+");
            selectDate = dt[0];
            // With a single date, the start and end of the search day are the same.
            searchSDate = searchEDate = dt[0];
            String[] date = dt[0].split("-");
            // The day of month as text, for example "07". It is later used to pick the
            // playBackDataList entries for this day and the day before.
            searchdd = date[2];
            String[] time = dt[1].split(":");
            selectHour = Integer.valueOf(time[0]);
            selectMinute = Integer.valueOf(time[1]);

            //存取串流類型
            selectStreamType = getIntent().getIntExtra("SDCardStreamType", 0);

            isSDCardPB = getIntent().getBooleanExtra("IS_SDCard", false);
            if (isSDCardPB) {
                // An SD-card list without data still gets an empty map, so the later size checks
                // work.
                playBackDataList = (HashMap<String, Object>) getIntent().getSerializableExtra("SD_RECORD_DATA");

                if (playBackDataList == null) {
                    playBackDataList = new HashMap<>();
                }
            }
        } catch (Exception e) {
        }
        //取得 DeviceList
        deviceManagement = (DeviceManagement) getIntent().getSerializableExtra("DeviceManagement");

        if (deviceManagement == null) {
            // The fallback device has type "-1" and P2P flag "N", so getListData matches no case
            // and fetches nothing.
            deviceManagement = new DeviceManagement(
                    "-1",
                    "",
                    "",
                    "",
                    "-1", "",
                    "N", "N"
            );
        }

        deviceType = Integer.valueOf(deviceManagement.getType());      //ConnectType
        dUID = deviceManagement.getUid();       //UID,
        dAcc = deviceManagement.getAcc();       //Account,
        dPwd = deviceManagement.getPwd();       //Pwd,
        dPort = deviceManagement.getPort();       //Port,
        bIsP2P = deviceManagement.getIs_P2P();
        searchCH = deviceManagement.getPlayCH();      //PlayCH,
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);
        gv_list.setOnItemClickListener(gv_listItemClickListener);
    }

    //--------------------------------功能設定-----------------------------//
    private ArrayList<HashMap<String, String>> getSelectPBListData() {
        // Collects the segments that overlap the window starting at selectDateS. It first looks at
        // the previous day's list, so a recording that runs past midnight is included, then at the
        // selected day's list. START values are moved up to selectDateTime when the ordering test
        // says so, and on the selected day the last END is clipped to selectDateE. These changes
        // are written into the maps held by playBackDataList.
        selectDateS = "";
        selectDateE = "";
        selectTime = String.format("%02d:%02d:00", selectHour, selectMinute);
        selectDateS = selectDate + "+" + selectTime;
        // P2P, simple-connect and type-8 SD-card sources use a 60-minute window; all others use 30
        // minutes.
        if(bIsP2P.equals("Y")||deviceManagement.getIsSimple_Connect()||(isSDCardPB&&Integer.valueOf(deviceType)==8)) {
            selectDateE = Util.getPlayEndDate(selectDateS, 3600); //3600秒==60分鐘
        }
        else
            selectDateE = Util.getPlayEndDate(selectDateS, 1800); //1800秒==30分鐘
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        if(playBackDataList!=null && playBackDataList.size()>0) {
            // Day "01" gives 0, so there is no previous-day lookup. Day "07" looks up key "06",
            // since %02d restores the leading zero.
            if(Integer.valueOf(searchdd)-1>0) {
                ArrayList<HashMap<String, String>> playlist2 = (ArrayList<HashMap<String, String>>) playBackDataList.get((String.format("%02d", (Integer.valueOf(searchdd) - 1))));

                if (playlist2 != null && playlist2.size() > 0) {
                    Log.i("TAG03", "getSelectPBListData 001");
                    for (int i = 0; i < playlist2.size(); i++) {
                        HashMap<String, String> map = playlist2.get(i);
                        if (map != null && map.size() > 0) {
                            String pbstart = map.get("START");
                            String pbend = map.get("END");
                            Log.i("TAG03", "getSelectPBListData 002:" + pbstart + "," + pbend);

                            // Only segments that pass both Util.compare checks against selectDateS
                            // are taken from the previous day. The loop stops at the first one
                            // whose END passes the test against selectDateE, and that END is left
                            // unclipped.
                            if (Util.compare(selectDateS, pbstart) && Util.compare(pbend, selectDateS)) {
                                if (Util.compare(selectDateTime, pbstart)) {
                                    map.put("START", selectDateTime);
                                    Log.i("TAG03", "getSelectPBListData 003:" + selectDateTime);
                                }
                                if (Util.compare(pbend, selectDateE)) {
                                    list.add(map);
                                    Log.i("TAG03", "getSelectPBListData 004:" + selectDateE);
                                    break;
                                } else {
                                    list.add(map);
                                    Log.i("TAG03", "getSelectPBListData 005:");
                                }
                            }
                        }
                    }
                }
            }
            ArrayList<HashMap<String, String>> playlist = (ArrayList<HashMap<String, String>>) playBackDataList.get((String.format("%02d", Integer.valueOf(searchdd))));

            if (playlist != null && playlist.size() > 0) {
                Log.i("TAG03", "getSelectPBListData 101");
                for (int i = 0; i < playlist.size(); i++) {
                    HashMap<String, String> map = playlist.get(i);
                    if (map != null && map.size() > 0) {
                        String pbstart = map.get("START");
                        String pbend = map.get("END");
                        Log.i("TAG03", "getSelectPBListData 102:" + pbstart + "," + pbend);

                        // A selected-day segment is taken in either of two cases: both compare
                        // checks with selectDateS around START and END hold, or START passes the
                        // checks against both selectDateS and selectDateE.
                        if ((Util.compare(selectDateS, pbstart) && Util.compare(pbend, selectDateS))||(Util.compare(pbstart, selectDateS) && Util.compare(selectDateE, pbstart))) {
                            if (Util.compare(selectDateTime, pbstart)) {
                                map.put("START", selectDateTime);
                                Log.i("TAG03", "getSelectPBListData 103:" + selectDateTime);
                            }
                            // The first segment whose END passes the test against selectDateE has
                            // its END set to selectDateE. The list is returned at once, so later
                            // segments are never looked at.
                            if (Util.compare(pbend, selectDateE)) {
                                map.put("END", selectDateE);
                                list.add(map);
                                Log.i("TAG03", "getSelectPBListData 104:" + selectDateE);
                                return list;
                            } else {
                                list.add(map);
                                Log.i("TAG03", "getSelectPBListData 105");
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Appends one grid item per segment, labelled with the time part of START:
     * "yyyy-MM-dd+08:05:00" shows "08:05:00". Entries with no START or no "+" are skipped by the
     * catch. Existing items are kept, and the adapter is refreshed once after the loop.
     */
    void setListDate_DKP2P(ArrayList<HashMap<String, String>> showList) {
        for (int i=0;i<showList.size();i++) {
            try {
                HashMap<String, String> showmap = showList.get(i);
                String pbStart = showmap.get("START");
                String[] startAll = pbStart.split("\\+");
                CourseModel courseModel = new CourseModel(startAll[1], R.color.pb_bg);
                //put each of these object into the array list.
                courseModelArrayList.add(courseModel);
            } catch (Exception e) {

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets playDateEnd to the END of the last segment before one passes the test against
     * selectDateE; in that case it uses selectDateE. The result is then capped at 23:59:59 of the
     * selected day, and timezone ends as "0".
     */
    void setPlayDate_DKP2P(ArrayList<HashMap<String, String>> showList) {
        //依據錄影列表設定下傳時間資料
        timezone = "";
        playDateEnd = selectDateE;
        String tmpEnd, s1;
        for (int i=0;i<showList.size();i++) {
            HashMap<String, String> showmap = showList.get(i);
            tmpEnd = showmap.get("END");

            if(Util.compare(tmpEnd, selectDateE)) {
                playDateEnd = selectDateE;
                break;
            }
            else {
                playDateEnd = tmpEnd;
            }
        }
        timezone = "0";
        s1 = selectDate + "+23:59:59";

        if(Util.compare(playDateEnd, s1))
        {
            playDateEnd = s1;
        }
    }

    //---------------------------Listener--------------------------//
    private AdapterView.OnItemClickListener gv_listItemClickListener = new AdapterView.OnItemClickListener() {
        // Starts the playback screen with the whole window list, the tapped position, the full
        // recording map and the SD-card settings, then finishes this screen. The grid positions
        // match showDataList only when the grid was filled from that same list.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Intent it = new Intent();

                    it.setClass(PlayBackHourListActivity.this, PlayBackVideoActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("DeviceManagement", deviceManagement);
                bundle.putSerializable("ARRAY_LIST", showDataList);
                bundle.putInt("POSITION", position);
                bundle.putBoolean("IS_FILE_TYPE", isFileType);
                bundle.putSerializable("PB_LIST", playBackDataList);
                bundle.putBoolean("IS_SDCard", isSDCardPB);
                bundle.putInt("SDCardStreamType", selectStreamType);
                it.putExtras(bundle);
                PlayBackHourListActivity.this.startActivity(it);
                PlayBackHourListActivity.this.finish();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Back closes this screen; onDestroy then stops any running fetch.
     */
    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        public void onClick(View v) {
            PlayBackHourListActivity.this.finish();
        }
    };
    //--------------------------------Handler Command-----------------------------//
    private Handler Msg01Handler = new Handler() {
        // Codes 2 and 9 carry a day-keyed HashMap in obj. For type 8, showDataList becomes the
        // list under whichever key the iteration reaches last. Other types filter the map through
        // getSelectPBListData. When nothing is found, a simple-connect device tries again with an
        // MP4 file list over the device IP, using a 1-based channel (channel "0" is sent as "1").
        // Other devices show a toast instead.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                case 2:
                    if (progdialog != null){
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    // The old map is emptied before obj replaces it. Its segment maps may still be
                    // held in showDataList, which is cleared next.
                    if(playBackDataList!=null)
                        playBackDataList.clear();
                    playBackDataList = (HashMap<String, Object>) msg.obj;
                    showDataList.clear();

                    if(Integer.valueOf(deviceManagement.getType())==8) {
                        if(playBackDataList!=null && playBackDataList.size()>0) {
                            Set keys = playBackDataList.keySet();
                            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                                String key = (String) i.next();
                                showDataList = (ArrayList<HashMap<String, String>>) playBackDataList.get(key);
                            }
                        }
                    } else {
                        showDataList = getSelectPBListData();
                    }
                    if (showDataList == null || showDataList.size() <= 0) {
                        if (deviceManagement.getIsSimple_Connect()) {
                            String devIP = deviceManagement.getIp();
                            //取得日期與時間
                            String date = String.format("%s+%02d:%02d:00", selectDate.substring(0, 10), selectHour, selectMinute);
                            String nextdate = Util.getResetDate(date, selectDate.substring(0, 10), 1);
                            GetWiFi_Simple_PB_List_MP4File_Thread MP4FileListThread = new GetWiFi_Simple_PB_List_MP4File_Thread(Msg01Handler, PlayBackHourListActivity.this, 0, devIP, date, nextdate, false,
                                    String.valueOf(Integer.valueOf(searchCH)+1));
                            MP4FileListThread.start();
                        } else {
                            Log.i("TAG", "handleMessage 001");
                            Toast.makeText(PlayBackHourListActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.i("TAG03", "handleMessage 002");
                        //設定日期List
                        setListDate_DKP2P(showDataList);
                    }
                    break;
                // Code 12 also carries a day-keyed map. It is always filtered through the window,
                // and the grid is filled only for simple-connect devices, which also switches on
                // file-type playback.
                case 12:
                    if (progdialog != null){
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    if(playBackDataList!=null)
                        playBackDataList.clear();
                    playBackDataList = (HashMap<String, Object>) msg.obj;
                    showDataList.clear();

                    showDataList = getSelectPBListData();
                    if (showDataList == null || showDataList.size() <= 0) {
                        Log.i("TAG", "handleMessage 001");
                        Toast.makeText(PlayBackHourListActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_SHORT).show();
                    } else {
                        Log.i("TAG", "handleMessage 002");
                        if (deviceManagement.getIsSimple_Connect()) {
                            //設定日期List
                            setListDate_DKP2P(showDataList);
                            isFileType=true;
                        }
                    }
                    break;
                // Code 20 carries no data here. It closes the spinner and redraws the grid from
                // whatever courseModelArrayList holds.
                case 20:
                    if (progdialog != null){
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
