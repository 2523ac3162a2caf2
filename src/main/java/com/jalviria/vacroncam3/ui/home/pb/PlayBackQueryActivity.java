/*
 * Lets the user pick a day, a channel and, for SD card playback, a stream type. It starts a
 * background worker that lists one camera device's recordings for a month, marks the days that
 * have recordings on a calendar, and shows the hours of the chosen day as a grid; tapping an hour
 * opens PlayBackHourListActivity. Which worker runs depends on the device: the P2P flag, the
 * simple-connect flag, or the numeric device type. Every worker posts its result to Msg01Handler,
 * which stores the map, builds a 32-character day mask for the calendar and fills the list behind
 * the grid adapter. The calendar and picker listeners, the handler and getListData share the
 * search date fields, searchCH, progdialog and isSearchList, so each step reads values the others
 * have written.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_PBList_Thread;
import com.jalviria.vacroncam3.connect.ip.GetWiFi_Simple_Connect_PBList_Thread;
import com.jalviria.vacroncam3.connect.ip.GetWiFi_Simple_PB_List_MP4File_Thread;
import com.jalviria.vacroncam3.connect.p2p.GetDKP2PList;
import com.jalviria.vacroncam3.connect.p2p.GetIPCamRecordListThread;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.calendar.MyCalendarBean;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * All screen state lives in fields shared by the lifecycle methods, the picker overlays and the
 * result handler. Worker results reach these fields through Msg01Handler, which is created without
 * a Looper while the activity is being constructed, so it handles messages on the main thread.
 */
public class PlayBackQueryActivity extends AppCompatActivity {
    final String TAG = "Log_Playback";
    /**
     * Channel count parsed from DeviceManagement.getCh(). CreateDialogCH offers one wheel entry
     * per channel, so the wheel range is 0 to deviceAllCh - 1.
     */
    int deviceAllCh = 0;
    /**
     * String flag compared with equals against "Y" and "N". "Y" sends queries to GetDKP2PList; "N"
     * sends them to the IP or vendor-specific workers.
     */
    String bIsP2P = "N";
    /**
     * Set to true in initData on API 16 or later when both display dimensions are larger than 485
     * pixels.
     */
    boolean HWDecoder = false;
    String dName = "";
    String dUID;
    DeviceManagement deviceManagement;
    /**
     * Numeric device type parsed in initData. getListData dispatches on it: 8 uses the GMS worker,
     * 9 the simple-connect worker, 1, 2, 6 and 10 the P2P or IP camera workers, and any other
     * value starts no query.
     */
    int deviceType;
    String dAcc;
    String dPwd;
    String dIP;
    String dPort;

    ConstraintLayout constraintLayout;
    ConstraintLayout cl_nolist;
    SimpleCalendarView calendarView;
    View getview_Calendar;
    View getlistview_CH;
    ImageButton ib_back;
    GridView gv_list;
    ListView listviewCh;
    Button btn_year;
    Button btn_mon;
    Button btn_day;
    Button btn_ch;
    Button btn_streamtype;
    TextView tv_stime;
    TextView l1;
    TextView l2;
    TextView tv_sch;

    TextView tv_streamtype;

    /**
     * Doubles as a flag. While it is non-null, getListData and onDateChang create no second
     * spinner. Each handler case dismisses it and sets it back to null, and onDestroy does the
     * same.
     */
    ProgressDialog progdialog = null;
    boolean isExitThread = false;

    /**
     * At most one worker of each kind is kept. Before a replacement is created, the old worker is
     * told to stop through stopSearch, so results from an older query are not meant to keep
     * arriving. onDestroy stops whichever workers exist.
     */
    GetIPCamRecordListThread loadDKDocThread = null;
    GetDKP2PList loadDKP2PDocThread = null;
    Display display;

    /**
     * Same one-at-a-time rule for the simple-connect and GMS workers: each is stopped before its
     * field is overwritten.
     */
    GetWiFi_Simple_Connect_PBList_Thread WSCThread = null;
    GetGMS_PBList_Thread GMSThread = null;

    /**
     * Read only by getSelectPBListData. It expects lists of START/END maps stored under two-digit
     * day keys such as "07".
     */
    private HashMap<String, Object> playBackDataList = new HashMap<>();
    /**
     * Latest month result posted in msg.obj, keyed by day number as a string. Simple-connect and
     * type 8 devices store a list of START/END maps per day. Other devices store a map per day
     * holding IS_SUMMARY and RECORD_SUMMARY. Calendar confirms for a day in the same month rebuild
     * the hour grid from this map without querying again.
     */
    private HashMap<String, Object> playBackRecoedSummary = new HashMap<>();

    private HashMap<String, Object> playBackRecoedSummary_old = new HashMap<>();
    /**
     * Zero-based channel index kept as a string, so "0" is channel 1. The MP4 file worker is given
     * this value plus one.
     */
    String searchCH = "0";

    /**
     * Query range as yyyy-MM-dd strings. The start is always the first day of the month. The end
     * is the month's last day, or today when the month is the current one.
     */
    private String searchSDate;
    private String searchEDate;
    /**
     * The date picked in the calendar. Month and day are zero-padded to two digits, so day 7 is
     * stored as "07".
     */
    private String searchYYYY;
    private String searchmm;
    private String searchdd;

    /**
     * Formatted as HH:mm:00 into the start time built by getSelectPBListData.
     */
    private int selectHour;
    private int selectMinute;
    private String selectTime;
    /**
     * Chosen day as yyyy-MM-dd. It prefixes the SELECT_DATE extra and, with its dashes removed,
     * becomes the day sent to the GMS worker in getListData.
     */
    private String selectDate;
    /**
     * Today's date from initData. onDateChang uses it to end the current month's range at today
     * instead of at the month's last day.
     */
    private int nowYYYY;
    private int nowmm;
    private int nowdd;
    String timezone = "";
    String selectDateS = "";
    String selectDateE = "";
    String playDateEnd = "";
    String selectDateTime;
    /**
     * One character per day of the month: index day - 1 is '1' when that day has recordings.
     * Handlers rebuild it from every month result, and CreateDialogCalendar hands it to the
     * calendar each time the calendar opens. A day key of 31 sets index 30, so the last character
     * stays '0'.
     */
    String summaryResult = "00000000000000000000000000000000";
    /**
     * True until a list result arrives, and again after a calendar confirm that queries. While
     * true, results also rebuild the hour list.
     */
    boolean isSearchList = true;


    /**
     * Grid rows are CourseModel entries labelled "HH:00". The handler and the calendar confirm add
     * rows to courseModelArrayList and then call notifyDataSetChanged on this adapter.
     */
    CourseGVAdapter adapter;
    ArrayList<CourseModel> courseModelArrayList;

    /**
     * From the IS_SDCard extra. It moves the date controls in onResume, shows the stream type
     * picker, stops a channel change from querying again, selects the type 8 branch of the
     * calendar confirm, and adds SD_RECORD_DATA to the hour list launch.
     */
    boolean isSDCardPB = false;
    /**
     * One-based channel number, or -1 until the channel wheel has been moved at least once.
     */
    int selectPositionCH = -1;
    /**
     * Labels of the open wheel overlay. CreateDialogCH and CreateDialogStreamType both overwrite
     * this array.
     */
    String[] selectCHAry;

    /**
     * 0 for the stream_type_S entry, 1 for stream_type_M. Passed to the hour list as
     * SDCardStreamType.
     */
    int selectStreamType = 0;
    /**
     * Set after the SD card layout shift in onResume. setX is given the current position plus an
     * offset, so running the shift twice would move the controls twice as far.
     */
    boolean isInitSelectDataUI = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_playback_query);
        Window window = this.getWindow();
        // Transparent status bar with a fullscreen, stable layout, so the content is drawn behind
        // the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Shared Util fields naming the current screen. onResume sets them again so they point
        // here whenever this screen comes back to the foreground.
        Util.CurrentActivityType = "PB_QUERY";
        Util.CurrentActivity = this;

        ib_back = (ImageButton) findViewById(R.id.ib_back);
        gv_list = (GridView) findViewById(R.id.gv_list);
        btn_year = (Button) findViewById(R.id.btn_year);
        btn_mon = (Button) findViewById(R.id.btn_mon);
        btn_day = (Button) findViewById(R.id.btn_day);
        btn_ch = (Button) findViewById(R.id.btn_ch);
        constraintLayout = findViewById(R.id.cc_title_bg);
        cl_nolist = findViewById(R.id.cl_nolist);
        tv_stime = findViewById(R.id.tv_stime);
        l1 = findViewById(R.id.l1);
        l2 = findViewById(R.id.l2);
        tv_sch = findViewById(R.id.tv_sch);
        tv_streamtype = findViewById(R.id.tv_streamtype);
        btn_streamtype = findViewById(R.id.btn_streamtype);
        // initData must run after the findViewById calls above: it writes today's date into the
        // year, month and day buttons and reads the buttons back to seed the calendar.
        initData();
        setListener();

        //開始顯示列表區塊
        courseModelArrayList = new ArrayList<>();
        //賦值adpter
        adapter = new CourseGVAdapter(PlayBackQueryActivity.this, courseModelArrayList);
        gv_list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "PB_QUERY";
        Util.CurrentActivity = this;

        // A P2P device queries on resume only while isSearchList is true, i.e. until a case 1
        // or case 20 result clears it. Later resumes keep the list shown.
        if (bIsP2P.equals("Y") && isSearchList) {
            getListData(true, nowdd);
        } else {
            if (!isInitSelectDataUI) {
                if (isSDCardPB) {
                    // For SD card playback, the date controls move 80 pixels left and the channel
                    // controls 100 pixels left. This frees space on the right for the stream type
                    // label and button, which move 90 pixels right and are made visible.
                    btn_year.setX(btn_year.getX() - (float)80);
                    btn_mon.setX(btn_mon.getX() - (float)80);
                    btn_day.setX(btn_day.getX() - (float)80);
                    tv_stime.setX(tv_stime.getX() - (float)80);
                    l1.setX(l1.getX() - (float)80);
                    l2.setX(l2.getX() - (float)80);
                    tv_sch.setX(tv_sch.getX() - (float)80 - (float)20);
                    btn_ch.setX(btn_ch.getX() - (float)80 - (float)20);

                    tv_streamtype.setX(tv_streamtype.getX() + (float)80 + (float)10);
                    btn_streamtype.setX(btn_streamtype.getX() + (float)80 + (float)10);
                    tv_streamtype.setVisibility(View.VISIBLE);
                    btn_streamtype.setVisibility(View.VISIBLE);
                    isInitSelectDataUI = true;
                } else {
                    // Without SD card playback the stream type controls are hidden. The flag stays
                    // false here, so later resumes only hide them again and never shift the
                    // layout.
                    tv_streamtype.setVisibility(View.INVISIBLE);
                    btn_streamtype.setVisibility(View.INVISIBLE);
                }
            }
            // In this branch a query runs only for type 8, for simple-connect devices, and for
            // non-P2P type 6. Any other device keeps the list it already shows. The false argument
            // is only read by getListData's P2P branch.
            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                getListData(false, nowdd);
            } else {
                if (deviceManagement.getIsSimple_Connect()) {
                    getListData(false, nowdd);
                } else if (bIsP2P.equals("N") && Integer.valueOf(deviceType) == 6) {
                    getListData(false, nowdd);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Workers are told to stop before the activity goes away, so they are not meant to keep
        // searching for a screen that no longer exists.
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
        // Drops any result already queued, so the handler does not touch views after destruction.
        Msg01Handler.removeCallbacksAndMessages(null);
        if (progdialog != null) {
            // Dismissing before destruction avoids the window leak Android reports for a dialog
            // still showing when its activity is destroyed.
            progdialog.dismiss();
            progdialog = null;
        }
        super.onDestroy();
    }

    private void initData() {
        try {
            Intent intent = getIntent();
            // When the extra is missing, a DeviceManagement built from fixed default values is
            // used, so the getters below still have an object to read.
            deviceManagement = (DeviceManagement) getIntent().getSerializableExtra("DeviceManagement");
            if (deviceManagement==null) deviceManagement = new DeviceManagement("-1","","","","-1","","N", "N");
            isSDCardPB = intent.getBooleanExtra("IS_SDCard", false);
            // All steps share one try block. If a step throws, for example Integer.valueOf on a
            // non-numeric channel or type string, the later steps are skipped, including inflating
            // the calendar that CreateDialogCalendar needs.
            deviceAllCh = Integer.valueOf(deviceManagement.getCh());
            deviceType = Integer.valueOf(deviceManagement.getType());
            dUID = deviceManagement.getUid();
            dAcc = deviceManagement.getAcc();
            dPwd = deviceManagement.getPwd();
            dPort = deviceManagement.getPort();
            bIsP2P = deviceManagement.getIs_P2P();
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = manager.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Both display dimensions must be larger than 485 pixels. A 480 by 800 display
                // fails the test and leaves HWDecoder false.
                if (display.getWidth() > 485 && display.getHeight() > 485) {
                    HWDecoder = true;
                }
            }
            dName = deviceManagement.getName();
            dIP = deviceManagement.getIp();
            // Holds {year, month 1 to 12, day of month} from getNowDayFromSystem.
            int DateAry[] = getNowDayFromSystem();
            searchYYYY = String.valueOf(DateAry[0]);
            // Zero padding makes the month and day strings match the two-digit form used in date
            // strings and map keys, so month 3 becomes "03".
            searchmm = String.format("%02d", DateAry[1]);
            searchdd = String.format("%02d", DateAry[2]);

            nowYYYY = DateAry[0];
            nowmm = DateAry[1];
            btn_year.setText(searchYYYY);
            btn_mon.setText(searchmm);
            btn_day.setText(searchdd);

            nowdd = DateAry[2];

            // The end date uses the day count Util.getDayForMonth returns for the month. If it
            // returns 30, searchEDate is yyyy-MM-30 while searchSDate is yyyy-MM-01.
            searchEDate = String.format("%s-%s-%02d", searchYYYY, searchmm, Util.getDayForMonth(searchmm, searchYYYY));
            selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
            searchSDate = String.format("%s-%s-01", searchYYYY, searchmm);
            Log.i("TAG03", "PlayBackQueryActivity initData 001:" + searchSDate+ " , " +searchEDate + " , " +selectDate);
            // Inflated once and reused. Each opening of the calendar adds this same view to the
            // layout, and the confirm button removes it again.
            getview_Calendar = LayoutInflater.from(this).inflate(R.layout.select_calendar, null);
            calendarView = ((SimpleCalendarView) getview_Calendar.findViewById(R.id.calendarView));
            // Seeds the calendar from the button texts written just above, so it opens on today.
            calendarView.setInitDate(Integer.valueOf(btn_year.getText().toString()), Integer.valueOf(btn_mon.getText().toString()), Integer.valueOf(btn_day.getText().toString()));
        } catch (Exception e) {
            Log.d(TAG, "initData err");
        }
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);
        gv_list.setOnItemClickListener(gv_listItemClickListener);
        btn_ch.setOnClickListener(btn_chClickListener);
        // All three date buttons open the same calendar overlay.
        btn_year.setOnClickListener(btn_CalendarClickListener);
        btn_mon.setOnClickListener(btn_CalendarClickListener);
        btn_day.setOnClickListener(btn_CalendarClickListener);
        btn_streamtype.setOnClickListener(btn_streamTypeClickListener);
    }

    //拿取系統時間
    public int[] getNowDayFromSystem() {
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added and the result is the month 1 to 12. For
        // example, January comes back as 1.
        return new int[]{year, month + 1, day};
    }

    //選擇頻道視窗(NumberPicker)
    public void CreateDialogCH() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new overlay is inflated on each call and replaces the one held in the field. The
        // confirm button removes whichever view the field holds at that moment.
        getlistview_CH = inflater.inflate(R.layout.pb_selelct_ch, null);
        int maxch = Integer.valueOf(deviceAllCh);
        selectCHAry = new String[maxch];
        // Labels are the info_ch string followed by the one-based channel number, one per channel
        // of the device.
        for (int i = 0; i < maxch; i++) {
            selectCHAry[i] = getResources().getString(R.string.info_ch) + String.valueOf(i + 1);
        }
        Button btn_confirm = getlistview_CH.findViewById(R.id.btn_confirm);
        NumberPicker np_select_ch = getlistview_CH.findViewById(R.id.np_select_ch);

        TextView title = getlistview_CH.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.select_ch));

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the overlay keeps the choice made on the wheel. SD card and P2P devices
                // do not query again here; their next query reads the new searchCH.
                constraintLayout.removeView(getlistview_CH);
                Log.d("TAG", "CreateDialogCH onClick");
                if (!isSDCardPB) {
                    if (bIsP2P.equals("N")) {
                        getListData(false, nowdd);
                    }
                }
            }
        });
        // The wheel is zero-based and selectPositionCH is one-based. After channel 3 was chosen,
        // the wheel reopens at index 2. With no earlier choice (-1) it opens at index 0.
        int selind = selectPositionCH < 0 ? 0 : selectPositionCH - 1;
        np_select_ch.setMinValue(0);
        np_select_ch.setMaxValue(selectCHAry.length - 1);
        np_select_ch.setDisplayedValues(selectCHAry);
        np_select_ch.setValue(selind);
        np_select_ch.setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so the soft keyboard does not open and
        // values can only be picked by scrolling.
        np_select_ch.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_select_ch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Wheel index 2 gives selectPositionCH 3, searchCH "2" and the button text "3".
                selectPositionCH = newVal + 1;
                searchCH = String.valueOf(newVal);
                btn_ch.setText(String.valueOf(selectPositionCH));
                Log.d("TAG", "oldVal =" + oldVal + "   newVal =" + newVal + "  searchCH = " + searchCH);
            }
        });

        getlistview_CH.bringToFront();
        constraintLayout.addView(getlistview_CH);
    }

    public void CreateDialogStreamType() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reuses the channel overlay layout and the shared field. Only the labels and the title
        // differ.
        getlistview_CH = inflater.inflate(R.layout.pb_selelct_ch, null);
        int maxch = 2;
        selectCHAry = new String[maxch];
        selectCHAry[0] = getResources().getString(R.string.stream_type_S);
        selectCHAry[1] = getResources().getString(R.string.stream_type_M);

        Button btn_confirm = getlistview_CH.findViewById(R.id.btn_confirm);
        NumberPicker np_select_ch = getlistview_CH.findViewById(R.id.np_select_ch);

        TextView title = getlistview_CH.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.select_Resolution));

        // Confirming only closes the overlay. The stream type is read when an hour is tapped, not
        // when querying.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                constraintLayout.removeView(getlistview_CH);
                Log.d("TAG", "CreateDialogCH onClick");
            }
        });
        // Keeps the wheel's starting value inside its range of 0 to 1.
        if (selectStreamType < 0 ) selectStreamType = 0;
        np_select_ch.setMinValue(0);
        np_select_ch.setMaxValue(selectCHAry.length - 1);
        np_select_ch.setDisplayedValues(selectCHAry);
        np_select_ch.setValue(selectStreamType);
        np_select_ch.setWrapSelectorWheel(false);
        np_select_ch.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_select_ch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The button shows the label at the chosen index, read from selectCHAry at the
                // moment the wheel moves.
                selectStreamType = newVal;
                if (selectStreamType == 0) {
                    btn_streamtype.setText(selectCHAry[0]);
                } else {
                    btn_streamtype.setText(selectCHAry[1]);
                }
                Log.d("TAG", "oldVal =" + oldVal + "   newVal =" + newVal + "  searchCH = " + btn_streamtype);
            }
        });

        getlistview_CH.bringToFront();
        constraintLayout.addView(getlistview_CH);
    }

    public void CreateDialogCalendar() {
        // Adds the calendar inflated once in initData. The confirm listener below removes it, and
        // it must be removed before it can be added again, because a view with a parent cannot be
        // added twice.
        getview_Calendar.bringToFront();
        constraintLayout.addView(getview_Calendar);
        Button btn_confirm = getview_Calendar.findViewById(R.id.btn_confirm);

        // A new listener is set each time the calendar opens and replaces the earlier one, so only
        // the latest listener runs.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 001");
                // The buttons take the picked date, and the hour grid is emptied before any branch
                // below fills it again.
                btn_year.setText(searchYYYY);
                btn_mon.setText(searchmm);
                btn_day.setText(searchdd);
                courseModelArrayList.clear();
                adapter.notifyDataSetChanged();
                constraintLayout.removeView(getview_Calendar);
                // searchSDate is yyyy-MM-01, so splitting on dashes gives the year and the
                // two-digit month of the last month queried. These are compared with the month
                // just picked.
                String[] searchSD = searchSDate.split("-");
                Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 002:" + searchSD[0] + "," + searchSD[1]);
                Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 002-1:" + searchYYYY + "," + searchmm);
                if (!searchSD[0].equals(searchYYYY) || !searchSD[1].equals(searchmm)) {
                    Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 003");
                    // A different month on a P2P device queries that month again. isSearchList is
                    // set so the result also builds the hour grid for the picked day.
                    if (bIsP2P.equals("Y")) {
                        // Rebuilds the first day of the month with zero padding, so month "5"
                        // gives yyyy-05-01 and matches the later split comparison.
                        String newsdate = String.format("%d-%02d-01", Integer.valueOf(searchYYYY), Integer.valueOf(searchmm));
                        int days = Util.getDayForMonth(searchmm, searchYYYY);
                        searchSDate = newsdate;
                        isSearchList = true;
                        getListData(true, days);
                        // Reseeds the calendar with the confirmed date so it reopens there.
                        calendarView.setInitDate(Integer.valueOf(btn_year.getText().toString()), Integer.valueOf(btn_mon.getText().toString()), Integer.valueOf(btn_day.getText().toString()));
                    } else {
                        // A different month on a type 8 device queries by selectDate. Other
                        // non-P2P devices start no query here, and the grid emptied above stays
                        // empty.
                        if (Integer.valueOf(deviceManagement.getType()) == 8) {
                            selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
                            int days = Util.getDayForMonth(searchmm, searchYYYY);
                            getListData(true, days);
                            calendarView.setInitDate(Integer.valueOf(btn_year.getText().toString()), Integer.valueOf(btn_mon.getText().toString()), Integer.valueOf(btn_day.getText().toString()));
                        }
                    }
                    Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 101");
                } else {
                    Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 004");
                    // Same month: hours come from the cached map instead of a new query, starting
                    // with simple-connect devices.
                    if (deviceManagement.getIsSimple_Connect()) {
                        // Day keys may be stored with or without a leading zero, so both forms are
                        // tried. "07" is also looked up as "7", while "10" stays "10" because only
                        // leading zeros are removed.
                        String getsearchdd = searchdd.replaceFirst("^0*", "");
                        String getsearchdd0 = searchdd;
                        Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 004-1:" + getsearchdd);
                        if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
                            if (playBackRecoedSummary.get(getsearchdd) != null || playBackRecoedSummary.get(getsearchdd0) != null) {
                                String getsearchdate = getsearchdd;
                                if (playBackRecoedSummary.get(getsearchdd) == null)
                                    getsearchdate = getsearchdd0;

                                ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(getsearchdate);
                                // For each hour 0 to 23, at most one row is added. Characters 11
                                // and 12 of a START such as yyyy-MM-dd+14:05:00 give hour 14. An
                                // hour that no record starts or ends in, for example one covered
                                // by a record running from 10:00 to 13:00, gets no row.
                                for (int i = 0; i < 24; i++) {
                                    boolean isexsit_hr = false;
                                    for (int j = 0; j < getListData.size(); j++) {
                                        HashMap<String, Object> sdate = getListData.get(j);
                                        if (sdate.get("START") != null && !((String)sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                            String select_hour = String.format("%02d:00", i);
                                            Log.i("TAG03", "summary 003-0:" + select_hour + "," + (String) sdate.get("START"));
                                            courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                            isexsit_hr = true;
                                            break;
                                        }
                                    }

                                    // Checked only when no record starts in this hour, so an hour
                                    // is not listed twice.
                                    if (!isexsit_hr) {
                                        for (int j = 0; j < getListData.size(); j++) {
                                            HashMap<String, Object> sdate = getListData.get(j);
                                            if (sdate.get("END") != null && !((String)sdate.get("END")).equals("") && Integer.valueOf(((String) sdate.get("END")).substring(11, 13)) == i) {
                                                String select_hour = String.format("%02d:00", i);
                                                Log.i("TAG03", "summary 003-1:" + select_hour + "," + (String) sdate.get("END"));
                                                courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (courseModelArrayList != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // The empty-list panel appears when no hour qualified, including when the
                        // picked day has no key in the map.
                        if (courseModelArrayList.size() > 0) {
                            cl_nolist.setVisibility(View.GONE);
                        } else {
                            cl_nolist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Type 8 SD card results are looked up only under the two-digit key, such
                        // as "07".
                        if (Integer.valueOf(deviceManagement.getType()) == 8 && isSDCardPB) {
                            String getsearchdate = searchdd;
                            Log.i("TAG", "calendarView btn_confirm.setOnClickListener 004-1:" + getsearchdate);
                            if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
                                if (playBackRecoedSummary.get(getsearchdate) != null) {
                                    ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(getsearchdate);
                                    for (int i = 0; i < 24; i++) {
                                        boolean isexsit_hr = false;
                                        for (int j = 0; j < getListData.size(); j++) {
                                            HashMap<String, Object> sdate = getListData.get(j);
                                            if (sdate.get("START") != null && !((String) sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                                String select_hour = String.format("%02d:00", i);
                                                Log.i("TAG", "summary 003-0:" + select_hour + "," + (String) sdate.get("START"));
                                                courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                isexsit_hr = true;
                                                break;
                                            }
                                        }

                                        if (!isexsit_hr) {
                                            for (int j = 0; j < getListData.size(); j++) {
                                                HashMap<String, Object> sdate = getListData.get(j);
                                                // Unlike the START check, a record counts by its END
                                                // only when the END falls on selectDate. This keeps
                                                // an END carried over from another day from adding
                                                // an hour.
                                                if (sdate.get("END") != null && !((String) sdate.get("END")).equals("")) {
                                                    int sdate_hr =  Integer.valueOf(((String) sdate.get("END")).substring(11, 13));
                                                    String sdate_searchdate =  ((String) sdate.get("END")).substring(0, 10);
                                                    if (sdate_hr == i && selectDate.equals(sdate_searchdate)) {
                                                        String select_hour = String.format("%02d:00", i);
                                                        Log.i("TAG", "summary 003-1:" + select_hour + "," + (String) sdate.get("END"));
                                                        courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (courseModelArrayList != null) {
                                adapter.notifyDataSetChanged();
                            }

                            if (courseModelArrayList.size() > 0) {
                                cl_nolist.setVisibility(View.GONE);
                            } else {
                                cl_nolist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // P2P results hold a per-day summary. Only days whose IS_SUMMARY is
                            // "Y" are read.
                            if (bIsP2P.equals("Y")) {
                                String getsearchdate = searchdd.replaceFirst("^0*", "");
                                if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
                                    if (playBackRecoedSummary.get(getsearchdate) != null && ((String) ((HashMap<String, Object>) playBackRecoedSummary.get(getsearchdate)).get("IS_SUMMARY")).equals("Y")) {
                                        try {
                                            String record_summary = (String) ((HashMap<String, Object>) playBackRecoedSummary.get(getsearchdate)).get("RECORD_SUMMARY");
                                            if (record_summary != null) {
                                                // Util.hexToBinary_24H turns RECORD_SUMMARY into a
                                                // string read one character per hour. A '1' at index
                                                // 9 adds a "09:00" row.
                                                String ss = Util.hexToBinary_24H(record_summary);
                                                for (int i = 0; i < ss.length(); i++) {
                                                    String sub = ss.substring(i, i + 1);
                                                    if (sub.equals("1")) {
                                                        String select_hour = String.format("%02d:00", i);
                                                        courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                    }
                                                }
                                            }
                                        } catch (Exception exception) {
                                        }
                                    }
                                }
                                if (courseModelArrayList != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                if (courseModelArrayList.size() > 0) {
                                    cl_nolist.setVisibility(View.GONE);
                                } else {
                                    cl_nolist.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Other devices query the same month again with the rebuilt day
                                // and range start. isSearchList makes the result fill the grid for
                                // the picked day.
                                selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
                                searchSDate = String.format("%d-%02d-01", Integer.valueOf(searchYYYY), Integer.valueOf(searchmm));
                                int days = Util.getDayForMonth(searchmm, searchYYYY);
                                Log.i("TAG03", "calendarView btn_confirm.setOnClickListener 102:" + selectDate + "," + searchSDate);
                                isSearchList = true;
                                getListData(true, days);
                                calendarView.setInitDate(Integer.valueOf(btn_year.getText().toString()), Integer.valueOf(btn_mon.getText().toString()), Integer.valueOf(btn_day.getText().toString()));
                            }
                        }
                    }
                }
            }
        });
        calendarView.setOnDatePickListener(new SimpleCalendarView.OnDatePickListener() {
            @Override
            public void onDatePick(MyCalendarBean bean) {
                try {
                    searchYYYY = String.format("%d", bean.getYear());
                    searchmm = String.format("%02d", bean.getMonth());
                    searchdd = String.format("%02d", bean.getDay());
                    selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
                } catch (Exception e) {
                }
            }
        });
        calendarView.setOnChangDateListener(new SimpleCalendarView.OnChangDateListener() {
            @Override
            public void onDateChang(String str) {
                try {
                    isExitThread = false;
                    String[] spt = str.split(",");
                    // Type 8 devices query here without a spinner.
                    if (Integer.valueOf(deviceManagement.getType()) != 8) {
                        if (progdialog == null) {
                            progdialog = new ProgressDialog(PlayBackQueryActivity.this);
                            progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
                            progdialog.setCanceledOnTouchOutside(false);
                            // The back key stops the DK and DK P2P workers. Returning false leaves
                            // the key unconsumed, so the dialog's own back handling still runs.
                            progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (loadDKDocThread != null && loadDKDocThread.isAlive()) {
                                            loadDKDocThread.stopSearch();
                                        }
                                        isExitThread = false;

                                        if (loadDKP2PDocThread != null && loadDKP2PDocThread.isAlive()) {
                                            loadDKP2PDocThread.stopSearch();
                                        }
                                    }
                                    return false;
                                }
                            });
                            progdialog.show();
                        }
                    }
                    // Month 5 paged from the calendar gives yyyy-05-01 through zero padding.
                    searchSDate = String.format("%d-%02d-01", Integer.valueOf(spt[1]), Integer.valueOf(spt[0]));
                    int days = nowdd;
                    // For the current month the range ends today, and today's day number is passed
                    // as the day count. For example, on the 12th the end is yyyy-MM-12 and days is
                    // 12. Other months end on their last day.
                    if (Integer.valueOf(spt[1]) == nowYYYY && Integer.valueOf(spt[0]) == nowmm) {
                        searchEDate = String.format("%d-%02d-%02d", nowYYYY, nowmm, nowdd);
                    } else {
                        days = Util.getDayForMonth(spt[0], spt[1]);
                        searchEDate = String.format("%d-%02d-%02d", Integer.valueOf(spt[1]), Integer.valueOf(spt[0]), days);
                    }
                    // When no account is stored, "admin" is used; a null password becomes empty.
                    // getListData applies the same defaults.
                    String acc = "admin";
                    String pwd = "";
                    if (bIsP2P.equals("Y")) {
                        if (loadDKP2PDocThread != null) {
                            loadDKP2PDocThread.stopSearch();
                        }
                        // The P2P worker receives the range start and a day count instead of an
                        // end date.
                        loadDKP2PDocThread = new GetDKP2PList(dUID,
                                Integer.valueOf(searchCH),
                                (dAcc == null || dAcc.equals("")) ? acc : dAcc,
                                dPwd == null ? pwd : dPwd,
                                Msg01Handler,
                                searchSDate + "+00:00:00", days, deviceType);
                        loadDKP2PDocThread.start();
                    } else {
                        if (deviceManagement.getIsSimple_Connect()) {
                            if (WSCThread != null) WSCThread.stopSearch();
                            // The simple-connect worker takes the range in ISO form with a T
                            // separator and Z suffix, covering the whole first and last day.
                            WSCThread = new GetWiFi_Simple_Connect_PBList_Thread(PlayBackQueryActivity.this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler, searchSDate + "T00:00:00Z", searchEDate + "T23:59:59Z", true, false, true, false);
                            WSCThread.start();
                        } else {
                            if (Integer.valueOf(deviceType) == 8) {
                                // The GMS worker receives the month's first day without dashes,
                                // yyyyMM01. getListData sends the picked day instead.
                                String searchdate = searchSDate.replaceAll("-", "");
                                if (GMSThread != null) GMSThread.stopSearch();
                                GMSThread = new GetGMS_PBList_Thread(PlayBackQueryActivity.this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler, searchdate, true, false, true, false, isSDCardPB);
                                GMSThread.start();
                            } else {
                                if (loadDKDocThread != null) {
                                    loadDKDocThread.stopSearch();
                                }
                                loadDKDocThread = new GetIPCamRecordListThread(dIP,
                                        dPort,
                                        (dAcc == null || dAcc.equals("")) ? acc : dAcc,
                                        dPwd == null ? pwd : dPwd,
                                        searchSDate + "+00:00:00", searchEDate + "+23:59:59", Msg01Handler, searchCH);
                                loadDKDocThread.start();
                            }
                        }
                    }
                    // isSearchList is not changed by a month change. After it, the handler for
                    // most devices only updates the calendar marks and leaves the grid as it is.
                    isExitThread = true;
                } catch (Exception e) {
                }
            }
        });

        // Marks the days from the last result as soon as the overlay opens, before any new result
        // arrives.
        calendarView.reUpdateDate(summaryResult);
    }

    private View.OnClickListener btn_CalendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CreateDialogCalendar();
        }
    };

    private View.OnClickListener btn_streamTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CreateDialogStreamType();
        }
    };

    private View.OnClickListener btn_chClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CreateDialogCH();
        }
    };

    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener gv_listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // A row labelled "13:00" gives selectDate + "+13:00:00", which is passed on as
                // SELECT_DATE.
                String selectDateTime = String.format("%s+%s:00", selectDate, courseModelArrayList.get(position).getCourse_date());
                Log.d("Log_Playback", "selectDateTime = " + selectDateTime);

                Intent intent = new Intent();
                intent.setClass(PlayBackQueryActivity.this, PlayBackHourListActivity.class);
                Bundle bundle=new Bundle();
                // The chosen channel is written into the shared DeviceManagement before it is
                // serialized into the extras.
                deviceManagement.setPlayCH(searchCH);
                bundle.putSerializable("DeviceManagement", deviceManagement);
                bundle.putString("SELECT_DATE", selectDateTime);
                bundle.putBoolean("IS_SDCard", isSDCardPB);
                bundle.putInt("SDCardStreamType", selectStreamType);
                // For SD card playback the cached month result is passed along, so the hour list
                // can use it.
                if (isSDCardPB) bundle.putSerializable("SD_RECORD_DATA", playBackRecoedSummary);

                intent.putExtras(bundle);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    private Handler Msg01Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every case that receives data first dismisses the spinner, then rebuilds the grid
            // and the calendar's day mask.
            super.handleMessage(msg);
            switch (msg.what) {
                // Month list result. It is used when it has more than one entry, or at least one
                // entry for type 8 or simple-connect devices. Otherwise a fallback runs for each
                // device kind.
                case 1:
                    if (progdialog!=null) {
                        progdialog.dismiss();
                        progdialog=null;
                    }
                    // The old map is emptied and replaced by the worker's map. Calendar confirms
                    // for the same month later read hour data from it.
                    if (playBackRecoedSummary != null) playBackRecoedSummary.clear();
                    playBackRecoedSummary = (HashMap<String, Object>) msg.obj;
                    Log.i("TAG03", "summary 003-0:" + playBackRecoedSummary.size());
                    if ((playBackRecoedSummary != null && playBackRecoedSummary.size() > 1) ||
                            (playBackRecoedSummary != null && playBackRecoedSummary.size() >= 1 && Integer.valueOf(deviceManagement.getType()) == 8) ||
                            (playBackRecoedSummary != null && playBackRecoedSummary.size() >= 1 && deviceManagement.getIsSimple_Connect())) {

                        Log.i("TAG03", "summary 003-010");
                        try {
                                // searchEDate is yyyy-MM-dd, so characters 8 and 9 are the last
                                // day of the range. Day keys after it are not marked.
                                String getsearchdate = searchEDate.substring(8, 10);
                                // 32 characters, all '0' at first. A day key n sets index n - 1.
                                StringBuilder getresultMonSummary = new StringBuilder("00000000000000000000000000000000");
                                // The rows are added to the current list without clearing it first
                                // here. The calendar confirm empties the list before it asks for a
                                // new query.
                                if (deviceManagement.getIsSimple_Connect()) {
                                    for (String key : playBackRecoedSummary.keySet()) {
                                        if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                            continue;
                                        }
                                        Log.i("TAG", "summary 003-04:" + isSearchList + "," + searchdd + "," + key + "," + searchdd.replaceFirst("^0*", ""));
                                        // Day key "5" sets index 4. A non-numeric key throws, and
                                        // the catch below skips the calendar update.
                                        getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');
                                        if (key.equals(searchdd) || key.equals(searchdd.replaceFirst("^0*", ""))) {
                                            // Hours are listed only while isSearchList is set. A
                                            // month change alone updates the marks and leaves the
                                            // grid alone.
                                            if (isSearchList) {
                                                ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(key);
                                                Log.i("TAG", "summary 003-05:" + getListData.size());
                                                for (int i = 0; i < 24; i++) {
                                                    boolean isexsit_hr = false;
                                                    for (int j = 0; j < getListData.size(); j++) {
                                                        HashMap<String, Object> sdate = getListData.get(j);
                                                        if (sdate.get("START") != null && !((String)sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                                            String select_hour = String.format("%02d:00", i);
                                                            Log.i("TAG", "summary 003-2:" + select_hour + "," + (String) sdate.get("START"));
                                                            courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                            isexsit_hr = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!isexsit_hr) {
                                                        for (int j = 0; j < getListData.size(); j++) {
                                                            HashMap<String, Object> sdate = getListData.get(j);
                                                            if (sdate.get("END") != null && !((String)sdate.get("END")).equals("") && Integer.valueOf(((String) sdate.get("END")).substring(11, 13)) == i) {
                                                                String select_hour = String.format("%02d:00", i);
                                                                Log.i("TAG", "summary 003-3:" + select_hour + "," + (String) sdate.get("END"));
                                                                courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (courseModelArrayList != null) {
                                        if (isSearchList) {
                                            adapter.notifyDataSetChanged();
                                            if (courseModelArrayList.size() > 0) {
                                                cl_nolist.setVisibility(View.GONE);
                                            } else {
                                                cl_nolist.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                } else if (Integer.valueOf(deviceManagement.getType()) == 8) {
                                    // Type 8 results always replace the grid, whatever
                                    // isSearchList holds.
                                    courseModelArrayList.clear();
                                    for (String key : playBackRecoedSummary.keySet()) {
                                        if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                            continue;
                                        }
                                        Log.i("TAG03", "summary 003-0411:" + isSearchList + "," + searchdd + "," + key + "," + searchdd.replaceFirst("^0*", ""));
                                        getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');

                                        if (key.equals(searchdd) || key.equals(searchdd.replaceFirst("^0*", ""))) {
                                            ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(key);
                                            Log.i("TAG03", "summary 003-0511:" + getListData.size());
                                            for (int i = 0; i < 24; i++) {
                                                boolean isexsit_hr = false;
                                                for (int j = 0; j < getListData.size(); j++) {
                                                    HashMap<String, Object> sdate = getListData.get(j);
                                                    if (sdate.get("START") != null && !((String)sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                                        String select_hour = String.format("%02d:00", i);
                                                        Log.i("TAG03", "summary 003-211:" + select_hour + "," + (String) sdate.get("START"));
                                                        courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                        isexsit_hr = true;
                                                        break;
                                                    }
                                                }

                                                if (!isexsit_hr) {
                                                    for (int j = 0; j < getListData.size(); j++) {
                                                        HashMap<String, Object> sdate = getListData.get(j);
                                                        if (sdate.get("END") != null && !((String)sdate.get("END")).equals("") && Integer.valueOf(((String) sdate.get("END")).substring(11, 13)) == i) {
                                                            String select_hour = String.format("%02d:00", i);
                                                            Log.i("TAG03", "summary 003-311:" + select_hour + "," + (String) sdate.get("END"));
                                                            courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (courseModelArrayList != null) {
                                        adapter.notifyDataSetChanged();

                                        if (courseModelArrayList.size() > 0) {
                                            cl_nolist.setVisibility(View.GONE);
                                        } else {
                                            cl_nolist.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    for (String key : playBackRecoedSummary.keySet()) {
                                        // SELECT_DATE is not a day number, so Integer.valueOf
                                        // would throw on it. It is skipped before the parse.
                                        if (key.equals("SELECT_DATE")) {
                                            continue;
                                        }
                                        if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                            continue;
                                        }
                                        String IS_SUMMARY = (String) ((HashMap<String, Object>) playBackRecoedSummary.get(key)).get("IS_SUMMARY");
                                        // Days whose summary flag is "N" are neither marked nor
                                        // listed.
                                        if (IS_SUMMARY.equals("N")) continue;
                                        getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');
                                        // Summary keys are compared only in unpadded form: day
                                        // "07" matches key "7".
                                        if (key.equals(searchdd.replaceFirst("^0*", ""))) {
                                            if (isSearchList) {
                                                String record_summary = (String) ((HashMap<String, Object>) playBackRecoedSummary.get(key)).get("RECORD_SUMMARY");
                                                if (record_summary != null) {
                                                    String ss = Util.hexToBinary_24H(record_summary);
                                                    for (int i = 0; i < ss.length(); i++) {
                                                        String sub = ss.substring(i, i + 1);
                                                        if (sub.equals("1")) {
                                                            String select_hour = String.format("%02d:00", i);
                                                            Log.i("TAG", "summary 003:" + select_hour);
                                                            courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (courseModelArrayList != null) {
                                        if (isSearchList) {
                                            adapter.notifyDataSetChanged();

                                            if (courseModelArrayList.size() > 0) {
                                                cl_nolist.setVisibility(View.GONE);
                                            } else {
                                                cl_nolist.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            // The new mask goes to the calendar at once, so an open calendar shows
                            // the marks from this result.
                            summaryResult = getresultMonSummary.toString();
                            calendarView.reUpdateDate(summaryResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (deviceManagement.getIsSimple_Connect()) {
                            String mediaName = deviceManagement.getIp();
                            // When too few entries came back, simple-connect devices run a second
                            // worker that lists MP4 files over the same range, with the channel
                            // converted to one-based. Its result is posted back to this handler.
                            new GetWiFi_Simple_PB_List_MP4File_Thread(Msg01Handler, PlayBackQueryActivity.this, 0, mediaName, searchSDate+"+00:00:00", searchEDate+"+23:59:59", true, String.valueOf(Integer.valueOf(searchCH)+1)).start();
                        } else {
                            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                                if (courseModelArrayList != null) {
                                    adapter.notifyDataSetChanged();
                                    if (courseModelArrayList.size() > 0) {
                                        cl_nolist.setVisibility(View.GONE);
                                    } else {
                                        cl_nolist.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // Other devices with too few entries get the
                                // PlayBackPlayProgressMsg02 toast and no grid change.
                                Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Cleared after every month result, so only a later calendar confirm or a new
                    // activity brings hour rebuilding back.
                    isSearchList = false;
                    break;
                case 9:
                    if (progdialog!=null) {
                        progdialog.dismiss();
                        progdialog=null;
                    }
                    if (playBackRecoedSummary != null) playBackRecoedSummary.clear();
                    playBackRecoedSummary = (HashMap<String, Object>) msg.obj;
                    Log.i("TAG03", "summary 003-0:" + playBackRecoedSummary.size());
                    // The grid is cleared before the data is checked, so a result with no entries
                    // leaves it empty and shows the toast.
                    courseModelArrayList.clear();
                    if (playBackRecoedSummary != null && playBackRecoedSummary.size() > 0) {
                        try {
                            String getsearchdate = searchEDate.substring(8, 10);
                            StringBuilder getresultMonSummary = new StringBuilder("00000000000000000000000000000000");

                            for (String key : playBackRecoedSummary.keySet()) {
                                if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                    continue;
                                }

                                Log.i("TAG", "summary 003-04:" + isSearchList + "," + searchdd + "," + key + "," + searchdd.replaceFirst("^0*", ""));
                                getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');
                                if (key.equals(searchdd) || key.equals(searchdd.replaceFirst("^0*", ""))) {
                                    // As in case 1, hour rows are built only while isSearchList is
                                    // set. This case does not clear the flag.
                                    if (isSearchList) {
                                        ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(key);
                                        Log.i("TAG", "summary 003-05:" + getListData.size());
                                        for (int i = 0; i < 24; i++) {
                                            boolean isexsit_hr = false;
                                            for (int j = 0; j < getListData.size(); j++) {
                                                HashMap<String, Object> sdate = getListData.get(j);
                                                if (sdate.get("START") != null && !((String)sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                                    String select_hour = String.format("%02d:00", i);
                                                    Log.i("TAG", "summary 003-2:" + select_hour + "," + (String) sdate.get("START"));
                                                    courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                    isexsit_hr = true;
                                                    break;
                                                }
                                            }

                                            if (!isexsit_hr) {
                                                for (int j = 0; j < getListData.size(); j++) {
                                                    HashMap<String, Object> sdate = getListData.get(j);
                                                    if (sdate.get("END") != null && !((String)sdate.get("END")).equals("") && Integer.valueOf(((String) sdate.get("END")).substring(11, 13)) == i) {
                                                        String select_hour = String.format("%02d:00", i);
                                                        Log.i("TAG", "summary 003-3:" + select_hour + "," + (String) sdate.get("END"));
                                                        courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (courseModelArrayList != null) {
                                if (isSearchList) {
                                    adapter.notifyDataSetChanged();
                                    if (courseModelArrayList.size() > 0) {
                                        cl_nolist.setVisibility(View.GONE);
                                    } else {
                                        cl_nolist.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Marks every day key up to the range end; the marks are the same as
                            // the ones set in the loop above.
                            for (String key : playBackRecoedSummary.keySet()) {
                                if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                    continue;
                                }
                                getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');
                            }
                            summaryResult = getresultMonSummary.toString();
                            calendarView.reUpdateDate(summaryResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(PlayBackQueryActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 12:
                    if (progdialog!=null) {
                        progdialog.dismiss();
                        progdialog=null;
                    }
                    if (playBackRecoedSummary != null) playBackRecoedSummary.clear();
                    playBackRecoedSummary = (HashMap<String, Object>) msg.obj;
                    Log.i("TAG", "summary 12-0:" + playBackRecoedSummary.size());
                    // Used only for simple-connect devices with at least one entry. Any other case
                    // empties the grid and shows the no-recording panel.
                    if ((playBackRecoedSummary != null && playBackRecoedSummary.size() >= 1 && deviceManagement.getIsSimple_Connect())) {
                        courseModelArrayList.clear();
                        Log.i("TAG", "summary 12-01");
                        try {
                            String getsearchdate = searchEDate.substring(8, 10);
                            StringBuilder getresultMonSummary = new StringBuilder("00000000000000000000000000000000");
                            if (deviceManagement.getIsSimple_Connect()) {
                                Log.i("TAG", "summary 12-02");
                                for (String key : playBackRecoedSummary.keySet()) {
                                    if (Integer.valueOf(key).intValue() > Integer.valueOf(getsearchdate)) {
                                        continue;
                                    }
                                    getresultMonSummary.setCharAt(Integer.valueOf(key) - 1, '1');
                                    Log.i("TAG", "summary 12-021:" + key + "," + searchdd);
                                    // The hour rows for the picked day are always rebuilt here,
                                    // whatever isSearchList holds.
                                    if (key.equals(searchdd) || key.equals(searchdd.replaceFirst("^0*", ""))) {
                                        ArrayList<HashMap<String, Object>> getListData = (ArrayList<HashMap<String, Object>>) playBackRecoedSummary.get(key);
                                        for (int i = 0; i < 24; i++) {
                                            boolean isexsit_hr = false;
                                            for (int j = 0; j < getListData.size(); j++) {
                                                HashMap<String, Object> sdate = getListData.get(j);
                                                if (sdate.get("START") != null && !((String)sdate.get("START")).equals("") && Integer.valueOf(((String) sdate.get("START")).substring(11, 13)) == i) {
                                                    String select_hour = String.format("%02d:00", i);
                                                    Log.i("TAG", "summary 12-3:" + select_hour + "," + (String) sdate.get("START"));
                                                    courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                    isexsit_hr = true;
                                                    break;
                                                }
                                            }

                                            if (!isexsit_hr) {
                                                for (int j = 0; j < getListData.size(); j++) {
                                                    HashMap<String, Object> sdate = getListData.get(j);
                                                    if (sdate.get("END") != null && !((String)sdate.get("END")).equals("") && Integer.valueOf(((String) sdate.get("END")).substring(11, 13)) == i) {
                                                        String select_hour = String.format("%02d:00", i);
                                                        Log.i("TAG", "summary 12-4:" + select_hour + "," + (String) sdate.get("END"));
                                                        courseModelArrayList.add(new CourseModel(select_hour, R.color.pb_bg));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (courseModelArrayList != null) {
                                    adapter.notifyDataSetChanged();
                                    if (courseModelArrayList.size() > 0) {
                                        cl_nolist.setVisibility(View.GONE);
                                    } else {
                                        cl_nolist.setVisibility(View.VISIBLE);
                                    }
                                }
                                summaryResult = getresultMonSummary.toString();
                                calendarView.reUpdateDate(summaryResult);
                            }
                        } catch (Exception e) {
                            Log.e("TAG", e.getMessage());
                        }
                    } else {
                        courseModelArrayList.clear();
                        adapter.notifyDataSetChanged();
                        cl_nolist.setVisibility(View.VISIBLE);
                    }
                    break;
                // Carries no data. It ends list-building mode and shows whatever the grid already
                // holds, or the empty panel when the grid has no rows.
                case 20:
                    if (progdialog!=null) {
                        progdialog.dismiss();
                        progdialog=null;
                    }
                    isSearchList = false;
                    adapter.notifyDataSetChanged();

                    if (courseModelArrayList.size() > 0) {
                        cl_nolist.setVisibility(View.GONE);
                    } else {
                        cl_nolist.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        }
    };

    private ArrayList<HashMap<String, String>> getSelectPBListData() {
        selectDateS = "";
        selectDateE = "";
        // selectHour 9 and selectMinute 5 give 09:05:00, so selectDateS becomes selectDate +
        // "+09:05:00".
        selectTime = String.format("%02d:%02d:00", selectHour,selectMinute);
        selectDateS = selectDate + "+" + selectTime;

        if (bIsP2P.equals("Y")) {
            // The window end comes from Util.getPlayEndDate with 1800 as its second argument; both
            // branches pass the same values.
            selectDateE = Util.getPlayEndDate(selectDateS, 1800);
        } else {
            selectDateE = Util.getPlayEndDate(selectDateS, 1800);
        }

        ArrayList<HashMap<String, String>> getListData = new ArrayList<>();
        if (playBackDataList != null && playBackDataList.size() > 0) {
            // The previous day's list is checked only from day 2 onward, under its two-digit key;
            // day 08 looks up "07". Day 01 has no earlier key in this map.
            if (Integer.valueOf(searchdd) - 1 > 0) {
                ArrayList<HashMap<String, String>> listData = (ArrayList<HashMap<String, String>>) playBackDataList.get(String.format("%02d",Integer.valueOf(searchdd)-1));
                if (listData != null && listData.size() > 0) {
                    for (int j = 0; j < listData.size(); j++) {
                        HashMap<String, String> sdate = listData.get(j);
                        if (sdate != null && sdate.size() > 0) {
                            String stime = sdate.get("START");
                            String endtime = sdate.get("END");
                            // A previous-day record is taken when both Util.compare checks against
                            // selectDateS pass. The first such record for which
                            // Util.compare(endtime, selectDateE) also holds is added and ends the
                            // scan. The others are added and the scan goes on.
                            if (Util.compare(selectDateS, stime) && Util.compare(endtime, selectDateS)) {
                                if (Util.compare(endtime, selectDateE)) {
                                    getListData.add(sdate);
                                    break;
                                } else {
                                    getListData.add(sdate);
                                }
                            }
                        }
                    }
                }
            }


            // The picked day's list, under its own two-digit key.
            ArrayList<HashMap<String, String>> listData = (ArrayList<HashMap<String, String>>) playBackDataList.get(String.format("%02d",Integer.valueOf(searchdd)));
            if (listData != null && listData.size() > 0) {
                for (int j = 0; j < listData.size(); j++) {
                    HashMap<String, String> sdate = listData.get(j);
                    if (sdate != null && sdate.size() > 0) {
                        String stime = sdate.get("START");
                        String endtime = sdate.get("END");
                        // Records pass either test: the same pair of checks used for the previous
                        // day, or the pair comparing stime with selectDateS and selectDateE. The
                        // same stop rule as above applies.
                        if (Util.compare(selectDateS, stime) && Util.compare(endtime, selectDateS) || (Util.compare(stime, selectDateS) && Util.compare(selectDateE, stime))) {
                            if (Util.compare(endtime, selectDateE)) {
                                getListData.add(sdate);
                                break;
                            } else {
                                getListData.add(sdate);
                            }
                        }
                    }
                }
            }
        }
        return getListData;
    }

    /**
     * playDateEnd starts at selectDateE. The scan walks the END values in list order: the first
     * one for which Util.compare(in, selectDateE) holds sets selectDateE again and stops;
     * otherwise the last END seen is kept. The result is then capped at selectDate + "+23:59:59"
     * when Util.compare says it goes past that.
     */
    void setPlayDate_DKP2P(ArrayList<HashMap<String, String>> getdatalist) {
        timezone = "";
        playDateEnd = selectDateE;
        for (int i = 0; i < getdatalist.size(); i++) {
            String in = getdatalist.get(i).get("END");
            if (Util.compare(in, selectDateE)) {
                playDateEnd = selectDateE;
                break;
            } else {
                playDateEnd = in;
            }
        }

        timezone = "0";
        String setday = selectDate +"+23:59:59";
        if (Util.compare(playDateEnd, setday)) {
            playDateEnd = setday;
        }
    }

    void getListData(boolean isNewThread, int days) {
        try {
            // A spinner is created only when none is showing. Workers end it by posting to the
            // handler, which dismisses it and clears the field.
            if (progdialog == null) {
                progdialog = new ProgressDialog(this);
                progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
                progdialog.setCanceledOnTouchOutside(false);
                progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (loadDKDocThread != null && loadDKDocThread.isAlive()) {
                                loadDKDocThread.stopSearch();
                            }
                            isExitThread = false;

                            if (loadDKP2PDocThread != null && loadDKP2PDocThread.isAlive()) {
                                loadDKP2PDocThread.stopSearch();
                            }
                        }
                        return false;
                    }
                });
                progdialog.show();
            }
            int type = deviceType;
            // types 1, 2, 6 and 10 fall through to the P2P / IP camera record list query
            if (type != 1 && type != 2 && type != 6) {
                switch (type) {
                    case 8: {
                        // Type 8 queries a single day here, yyyyMMdd from selectDate. onDateChang
                        // sends the month's first day instead.
                        String searchdate = selectDate.replaceAll("-", "");
                        if (GMSThread != null) GMSThread.stopSearch();
                        GMSThread = new GetGMS_PBList_Thread(this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler, searchdate, true, false, true, false, isSDCardPB);
                        GMSThread.start();
                        return;
                    }
                    case 9:
                        if (WSCThread != null) WSCThread.stopSearch();
                        // Type 9 uses the simple-connect worker over the whole month range in ISO
                        // form.
                        WSCThread = new GetWiFi_Simple_Connect_PBList_Thread(this, Integer.valueOf(searchCH), deviceManagement, Msg01Handler, searchSDate + "T00:00:00Z", searchEDate + "T23:59:59Z", true, false, true, false);
                        WSCThread.start();
                        return;
                    case 10:
                        break;
                    // Types not handled above, and not 1, 2, 6 or 10, return without starting a
                    // worker.
                    default:
                        return;
                }
            }
            String acc = "admin";
            if (bIsP2P.equals("Y")) {
                if (loadDKP2PDocThread != null) {
                    loadDKP2PDocThread.stopSearch();
                }
                // isNewThread is read only in this P2P branch. When it is false, no worker is
                // built here, and the start below uses whatever the field holds.
                if (isNewThread) {
                    loadDKP2PDocThread = new GetDKP2PList(dUID,
                            Integer.valueOf(searchCH),
                            (dAcc == null || dAcc.equals("")) ? acc : dAcc,
                            dPwd == null ? "" : dPwd,
                            Msg01Handler,
                            searchSDate + "+00:00:00", days, deviceType);
                }
                // days goes to the P2P worker as its day count. Callers pass either today's day
                // number or the month's length.
                if (loadDKP2PDocThread != null) {
                    loadDKP2PDocThread.start();
                }
            } else {
                if (loadDKDocThread != null) {
                    loadDKDocThread.stopSearch();
                }
                // Non-P2P devices always get a new IP camera worker covering the whole range from
                // the first day's 00:00:00 to the last day's 23:59:59.
                loadDKDocThread = new GetIPCamRecordListThread(dIP,
                        dPort,
                        (dAcc == null || dAcc.equals("")) ? acc : dAcc,
                        dPwd == null ? "" : dPwd,
                        searchSDate + "+00:00:00", searchEDate + "+23:59:59", Msg01Handler, searchCH);
                loadDKDocThread.start();
            }
            // Exceptions from building or starting a worker are swallowed. In that case the
            // spinner stays until the next handler message dismisses it.
            isExitThread = true;
        } catch (Exception e) {
        }
    }
}
