/*
 * Shows a device's recorded GPS track for a chosen day and time window on a Google map, with a
 * list of the points and timed playback. The date and time pickers build the query strings
 * startTime and endTime, which getGPS hands to a GetVideoThread_P2P task run on a Timer. The
 * result comes back as message 204 on MsgHandlerGPS, which fills GPSData and the list adapter,
 * after which getTrackGPS draws the whole route as a red line and starts playback. During playback
 * runnableGPS steps changeGPSSelectPosition through GPSData, moving a heading marker and
 * highlighting the matching list row, and reschedules itself by the time gap to the next point.
 * The fields isPlay, isListType, isReGPSData and progdialog carry state between the lifecycle
 * callbacks, the button listeners and the handler.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.MyBaseAdapterGPS;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.calendar.MyCalendarBean;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class GPSActivity extends AppCompatActivity implements OnMapReadyCallback {

    DeviceManagement deviceManagement;
    private MapView mapView;

    /**
     * Both query bounds use the form yyyy-MM-dd+HH:mm:ss, are rebuilt whenever a date or time is
     * confirmed, and are passed unchanged to the fetch task by getGPS.
     */
    private String startTime =""; //搜尋開始時間
    private String endTime = ""; //搜尋結束時間
    /**
     * Holds the saved instance state, if any, which createMap passes to mapView.onCreate.
     */
    Bundle mapViewBundle = null;
    /**
     * Stays null until onMapReady runs, and the drawing code dereferences it directly.
     */
    private GoogleMap gmap = null;
    String vName;
    double vAngle;
    /**
     * getTrackGPS fills path and points with the same positions, but only points feeds the
     * polyline and the map-clear check in the search button.
     */
    List<LatLng> path;
    ArrayList<LatLng> points;
    /**
     * The one marker currently on the map. addMapMarker and getTrackGPS remove it before adding a
     * new one, so a single heading marker shows at a time.
     */
    Marker markerRemove;
    MarkerOptions marker;
    /**
     * mX, mY, vAngle and mPos are scratch values overwritten for every point read, so after
     * getTrackGPS mPos holds the last point of the track.
     */
    double mX, mY;
    int posX, posY;
    double pX, pY;
    LatLng mPos, start;
    String addGPS = ""; //gps地址
    String bIsP2P = "Y"; //p2p
    public GetVideoThread_P2P m_videoThread_GPS = null; //執行緒
    public Timer m_videoTimer_GPS = null; //執行緒timer
    private String searchYYYY, searchmm, searchdd, selectDate, searchSTimeH, searchSTimeM, searchSTime, searchETime, searchETimeH, searchETimeM; //搜尋時間參數
    // 視窗物件
    Button btn_year, btn_mon, btn_day, btn_starTime, btn_endTime, btn_searchGPS; //上方搜尋按鈕
    SimpleCalendarView calendarView; //搜尋選擇時間物件
    View getview_Calendar, getGPSTimeView_GPS; //搜尋選擇數據物件
    ConstraintLayout constraintLayout, cl_list, cl_nolist, cl_search; //佈局參數
    private ImageButton ib_back; //ImageButton 參數
    ImageButton ib_play, ib_search, ib_back_search; //ImageButton 參數
    TextView tv_bar, tv_title; //上方與標題列文字
    /**
     * Each 204 message replaces this with a new list. Its rows are maps read through the keys
     * TIME, F_LON, F_LAT and V_ANGLE, and TIME is parsed as a long.
     */
    ArrayList<Map<String, String>> GPSData = new ArrayList<>(); //gps資訊
    MyBaseAdapterGPS mbaGPS; //listview 介面處理
    ListView lvViewGPS; //listview 物件
    ProgressDialog progdialog = null; //進度條p2p
    boolean isReGPSData = true; //是否需要重新取得gps資訊
    boolean isPlay = true; //是否正在播放
    /**
     * Index into GPSData of the point the next playback step shows. A row click sets it,
     * runnableGPS advances it, and it returns to 0 after the last point.
     */
    int changeGPSSelectPosition = 0; //按下播放重選位置
    /**
     * Holds the text Util.longToDate3 gives for the highlighted point's TIME. A visible row whose
     * shown date-time text equals it gets the on background.
     */
    String currGPSDateTime = "";  //目前點選的時間
    boolean isListType = true; //是否為listiew 狀態
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_car_gps);


        getIntent();

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        // lay the content out behind the status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Registers this screen in the shared Util fields. onResume sets them again so they point
        // back here after another screen has run.
        Util.CurrentActivityType = "GPS";
        Util.CurrentActivity = GPSActivity.this;

        ib_back = (ImageButton)findViewById(R.id.ib_back);
        mapView = (MapView) findViewById(R.id.mapView);
        cl_list = (ConstraintLayout)findViewById(R.id.cl_list);
        cl_search = (ConstraintLayout)findViewById(R.id.cl_search);
        ib_back_search = (ImageButton)findViewById(R.id.ib_back_search);
        ib_search = (ImageButton)findViewById(R.id.ib_search);
        btn_year = (Button)findViewById(R.id.btn_year);
        btn_mon = (Button)findViewById(R.id.btn_mon);
        btn_day = (Button)findViewById(R.id.btn_day);
        constraintLayout = (ConstraintLayout)findViewById(R.id.cc_title_bg);
        lvViewGPS = (ListView)findViewById(R.id.lvViewGPS);
        cl_nolist = (ConstraintLayout)findViewById(R.id.cl_nolist);

        ib_play = (ImageButton)findViewById(R.id.ib_play);

        tv_bar = (TextView)findViewById(R.id.tv_bar);
        tv_title = (TextView) findViewById(R.id.tv_title);

        btn_starTime = (Button)findViewById(R.id.btn_starTime);
        btn_endTime = (Button)findViewById(R.id.btn_endTime);
        btn_searchGPS = (Button)findViewById(R.id.btn_search);

        // When the activity is recreated, the saved state is reused as the map's bundle.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState;
        }

        // initData runs here in onCreate, so the default times and the adapter are set before
        // onResume sends the first query with getGPS.
        setListener();
        createMap();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "GPS";
        Util.CurrentActivity = this;
        // The map view has to receive each lifecycle call of the activity, as onPause and
        // onDestroy also forward it.
        mapView.onResume();
        // The first resume sends the query; later resumes resend a query that a pause interrupted,
        // or continue playback only if it was running and there is data.
        if(isReGPSData) {
            getGPS();
            isReGPSData = false;
        }
        else if(progdialog != null && m_videoThread_GPS == null) {
            getGPS();
        }
        else{
            if(isPlay && GPSData!=null && GPSData.size()>0) {
                showGPS();
            }
        }
    }

    @Override
    protected void  onPause(){
        super.onPause();
        if(MsgHandlerGPS!=null){
            MsgHandlerGPS.removeCallbacks(runnableGPS);
        }
        stopGetGPS();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed before the activity's own onDestroy runs.
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Sets the default query to today, from 00:00:00 to the current minute with seconds 59, so the
     * present minute is fully included; at 14:05 the end part becomes +14:05:59. Any exception is
     * swallowed, which leaves the fields after the failing step unset.
     */
    private void initData() {

        try {
            int[] t = getNowDayFromSystem();
            searchYYYY = String.valueOf(t[0]);
            // Month and day are padded to two digits, so 3 becomes 03, matching the yyyy-MM-dd
            // part of the query strings.
            searchmm = String.format("%02d",t[1]) ;
            searchdd = String.format("%02d",t[2]);

            btn_year.setText(searchYYYY);
            btn_mon.setText(searchmm);
            btn_day.setText(searchdd);

            //使用 Inflater 取得 View
            getview_Calendar = (LayoutInflater.from(this)).inflate(R.layout.select_calendar, null);

            calendarView = (SimpleCalendarView) getview_Calendar.findViewById(R.id.calendarView);
            // The calendar starts on the date just written to the three buttons, read back as
            // integers.
            calendarView.setInitDate(Integer.valueOf(btn_year.getText().toString()), Integer.valueOf(btn_mon.getText().toString()), Integer.valueOf(btn_day.getText().toString()));

            searchSTimeH = "00";
            searchSTimeM = "00";
            searchSTime = "00:00:00";
            selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
            startTime = searchYYYY+"-"+searchmm+"-"+searchdd+"+"+searchSTime;

            Date currentTime = Calendar.getInstance().getTime();
            searchETimeH = String.format("%02d",currentTime.getHours());
            searchETimeM = String.format("%02d",currentTime.getMinutes());

            searchETime = searchETimeH+":"+searchETimeM+":"+"59";
            endTime = searchYYYY+"-"+searchmm+"-"+searchdd+"+"+searchETime;

            btn_starTime.setText(searchSTimeH + ":" + searchSTimeM);
            btn_endTime.setText(searchETimeH + ":" + searchETimeM);

            // The adapter starts on this same GPSData list. Because each 204 message replaces
            // GPSData with a new list, later data is passed to it through setArrayData.
            mbaGPS = new MyBaseAdapterGPS(this, GPSData);
            lvViewGPS.setDividerHeight(0);
            lvViewGPS.setAdapter(mbaGPS);


            // Without the DeviceManagement extra the title keeps its layout text, vName stays
            // null, and the fetch task receives a null device.
            deviceManagement = (DeviceManagement) getIntent().getSerializableExtra("DeviceManagement");
            if (deviceManagement != null) {
                tv_title.setText(deviceManagement.getName());
                vName = deviceManagement.getName();
            }

        } catch (Exception e) {

        }
    }

    /**
     * mapView.onCreate has to run before getMapAsync. The map reaches onMapReady asynchronously,
     * so gmap is null until then.
     */
    private void createMap() {
        mapView.onCreate(mapViewBundle);
        mapView.onResume();
        mapView.getMapAsync(this);
        mapView.setFocusableInTouchMode(true);
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener );
        ib_search.setOnClickListener(ib_searchListener);
        ib_back_search.setOnClickListener(ib_back_searchListener);
        // The three date buttons share one listener that opens the calendar overlay.
        btn_year.setOnClickListener(ib_dateListener);
        btn_mon.setOnClickListener(ib_dateListener);
        btn_day.setOnClickListener(ib_dateListener);
        ib_play.setOnClickListener(ib_playListener);
        lvViewGPS.setOnItemClickListener(onItemClickListener);
        lvViewGPS.setOnScrollListener(listViewOnScrollListener);
        btn_starTime.setOnClickListener(btn_starTimeListener);
        btn_endTime.setOnClickListener(btn_endTimeListener);
        btn_searchGPS.setOnClickListener(btn_searchGPSListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap=googleMap;
        gmap.setMinZoomPreference(8);
        // 台灣的中心經緯度
        LatLng TAIWAN = new LatLng(23.752499, 120.633617);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(TAIWAN));
        if (gmap != null) {
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
            gmap.animateCamera(zoom);
        }
    }

    /**
     * Sends a new query for the chosen window, unless Util.compare(startTime, endTime) returns
     * true. In that case only the time_failed alert appears and nothing is fetched.
     */
    private View.OnClickListener btn_searchGPSListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            if(Util.compare(startTime, endTime)){
                AlertDialog.Builder builder = new AlertDialog.Builder(GPSActivity.this);
                builder.setTitle("");
                builder.setMessage(R.string.time_failed);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setCancelable(false);
                builder.show();
            }else {
                // A track drawn earlier is cleared from the map before the new query.
                if(points!=null && points.size()>0){
                    gmap.clear();
                }
                getGPS(); //進度條
            }
        }
    };

    /**
     * Restarts playback. Any pending runnableGPS is removed first so only one stepping chain is
     * queued, then the next step runs after 100 ms.
     */
    private void showGPS(){
        if(MsgHandlerGPS!=null){
            MsgHandlerGPS.removeCallbacks(runnableGPS);
        }
        MsgHandlerGPS.postDelayed(runnableGPS, 100);
    }

    private View.OnClickListener btn_starTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateDialogCH(true);
        }
    };

    private View.OnClickListener btn_endTimeListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateDialogCH(false);
        }
    };

    /**
     * Lays a time picker over the title layout, preset from the start fields when checkH is true
     * and from the end fields otherwise. Its confirm button removes the overlay and rebuilds
     * startTime or endTime from selectDate, padding hour and minute to two digits; hour 9 and
     * minute 5 become 09:05:00. A new view is inflated on every call.
     */
    public void  CreateDialogCH(boolean checkH) {
        //使用 Inflater 取得 View
        getGPSTimeView_GPS = (LayoutInflater.from(this)).inflate(R.layout.gps_selelct_time, null);

        Button btn_get = (Button) getGPSTimeView_GPS.findViewById(R.id.btn_confirm);

        final TimePicker tpickerTime = (TimePicker) getGPSTimeView_GPS.findViewById(R.id.tp_select_gps);

        if(checkH) {
            tpickerTime.setCurrentHour(Integer.valueOf(searchSTimeH));
            tpickerTime.setCurrentMinute(Integer.valueOf(searchSTimeM));
        }
        else {
            tpickerTime.setCurrentHour(Integer.valueOf(searchETimeH));
            tpickerTime.setCurrentMinute(Integer.valueOf(searchETimeM));
        }

        btn_get.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            constraintLayout.removeView(getGPSTimeView_GPS);

                if(checkH) {
                    searchSTimeH = String.format("%02d",tpickerTime.getHour());
                    searchSTimeM = String.format("%02d",tpickerTime.getMinute());
                    searchSTime = searchSTimeH+":"+searchSTimeM+":"+"00";
                    startTime = selectDate+"+"+searchSTime;
                    btn_starTime.setText(searchSTimeH + ":" + searchSTimeM);  //時間
                }
                else{
                    searchETimeH = String.format("%02d",tpickerTime.getHour());
                    searchETimeM = String.format("%02d",tpickerTime.getMinute());
                    // A picked end time gets seconds 00, unlike the default end built in initData,
                    // which uses 59.
                    searchETime = searchETimeH+":"+searchETimeM+":"+"00";
                    endTime = selectDate+"+"+searchETime;
                    btn_endTime.setText(searchETimeH + ":" + searchETimeM);  //時間
                }
            }
        });
        getGPSTimeView_GPS.bringToFront();
        constraintLayout.addView(getGPSTimeView_GPS);

    }

    private View.OnClickListener ib_dateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CreateDialogCalendar();
        }
    };

    /**
     * Returns {year, month, day} for the current date in the device's zone. Calendar.MONTH counts
     * from zero, so 1 is added: January gives 0 + 1 = 1.
     */
    public  int[]  getNowDayFromSystem() {
        int[] returnday = new int[3];

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        returnday[0] = year;
        returnday[1] = month;
        returnday[2] = date;

        return returnday;
    }

    /**
     * Adds the shared calendar view over the title layout and binds its listeners again on every
     * call. Picking a date only updates searchYYYY, searchmm, searchdd and selectDate. The buttons
     * and query strings change only on confirm, which rebuilds startTime and endTime from the new
     * selectDate and the current hour and minute fields, with seconds 00 for both, and removes the
     * overlay.
     */
    public void CreateDialogCalendar() {
        getview_Calendar.bringToFront();
        constraintLayout.addView(getview_Calendar);
        Button btn_get = (Button) getview_Calendar.findViewById(R.id.btn_confirm);

        btn_get.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                btn_year.setText(searchYYYY);//年
                btn_mon.setText(searchmm); //月
                btn_day.setText(searchdd); //日
                searchSTime = searchSTimeH+":"+searchSTimeM+":"+"00";
                startTime = selectDate+"+"+searchSTime;
                searchETime = searchETimeH+":"+searchETimeM+":"+"00";
                endTime = selectDate+"+"+searchETime;
                constraintLayout.removeView(getview_Calendar);
            }
        });

        calendarView.setOnDatePickListener(new SimpleCalendarView.OnDatePickListener() {
            @Override
            public void onDatePick(MyCalendarBean bean) {
                try {
                    // The year is written without padding and month and day padded to two digits,
                    // which gives selectDate in the form yyyy-MM-dd.
                    searchYYYY = String.format("%d",bean.getYear());
                    searchmm = String.format("%02d",bean.getMonth());
                    searchdd = String.format("%02d",bean.getDay());

                    selectDate = String.format("%s-%s-%s", searchYYYY, searchmm, searchdd);
                }
                catch (Exception e)
                {

                }

            }
        });

        calendarView.setOnChangDateListener(new SimpleCalendarView.OnChangDateListener() {
            @Override
            public void onDateChang(String m) {
            }
        });
    }

    /**
     * Switches to the search panel and pauses playback. Setting isListType to false tells the 204
     * handler to go back to the list and start at the first point when data arrives, or to show an
     * alert when none does.
     */
    private View.OnClickListener ib_searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isListType = false;
            if(MsgHandlerGPS!=null){
                MsgHandlerGPS.removeCallbacks(runnableGPS);
            }
            isPlay = false;
            ib_play.setImageResource(R.drawable.btn_pause_pb);
            cl_list.setVisibility(View.GONE);
            cl_search.setVisibility(View.VISIBLE);
            ib_play.setVisibility(View.GONE);
            tv_bar.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Returns to the list panel without sending a query. With no data, the empty-list panel takes
     * the place of the list.
     */
    private View.OnClickListener ib_back_searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isListType = true;
            cl_search.setVisibility(View.GONE);
            cl_list.setVisibility(View.VISIBLE);
            if(GPSData!=null && GPSData.size()>0) {
                ib_play.setVisibility(View.VISIBLE);
                tv_bar.setVisibility(View.GONE);
            }
            else{
                lvViewGPS.setVisibility(View.GONE);
                cl_nolist.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        public void onClick(View v) {
            GPSActivity.this.finish();
        }
    };

    /**
     * ListView reuses row views as they scroll, so every scroll recolors each visible row: the row
     * whose shown date-time equals currGPSDateTime gets the on background and all others get off.
     * This is also how the current row is highlighted once runnableGPS scrolls it into view.
     */
    private AbsListView.OnScrollListener listViewOnScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            //第一個可見的位置
            MyBaseAdapterGPS.ViewGolder cv;
            for(int z=0; z<lvViewGPS.getChildCount(); z++) {
                cv = (MyBaseAdapterGPS.ViewGolder) lvViewGPS.getChildAt(z).getTag();

                String setDate = cv.tv_dateTime.getText().toString();

                if (setDate.equals(currGPSDateTime)) {
                    cv.rl_bg.setBackgroundResource(R.drawable.background_table_track_on);
                }
                else{
                    cv.rl_bg.setBackgroundResource(R.drawable.background_table_track_off);
                }
            }
        }
    };

    /**
     * A tapped row stops playback, shows that point's marker, highlights the row and records its
     * index, so pressing play resumes stepping from there.
     */
    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    if(MsgHandlerGPS!=null){
                        MsgHandlerGPS.removeCallbacks(runnableGPS);
                    }
                    changeGPSSelectPosition = i;
                    addMapMarker(i);

                    isPlay = false;
                    ib_play.setImageResource(R.drawable.btn_pause_pb);

                    try {
                        for(int z=0; z<lvViewGPS.getChildCount(); z++){
                            // All visible rows are reset to off before the tapped row is marked.
                            MyBaseAdapterGPS.ViewGolder cvz = (MyBaseAdapterGPS.ViewGolder) lvViewGPS.getChildAt(z).getTag();
                            cvz.rl_bg.setBackgroundResource(R.drawable.background_table_track_off);
                        }

                        MyBaseAdapterGPS.ViewGolder cv = (MyBaseAdapterGPS.ViewGolder) view.getTag();
                        cv.rl_bg.setBackgroundResource(R.drawable.background_table_track_on);
                        //移動到該位置
                        lvViewGPS.setSelection(i);

                        // Updating currGPSDateTime keeps this row highlighted after rows are
                        // reused. If TIME cannot be parsed, the catch leaves the previous value.
                        currGPSDateTime = Util.longToDate3(Long.valueOf(GPSData.get(i).get("TIME")));
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Toggles playback. The icon is btn_play_pb while playing and btn_pause_pb while paused, and
     * resuming continues from changeGPSSelectPosition.
     */
    private View.OnClickListener ib_playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isPlay) {
                if(MsgHandlerGPS!=null){
                    MsgHandlerGPS.removeCallbacks(runnableGPS);
                }
                isPlay = false;
                ib_play.setImageResource(R.drawable.btn_pause_pb);
            }
            else{
                isPlay = true;
                ib_play.setImageResource(R.drawable.btn_play_pb);
                showGPS();
            }
        }
    };


    /**
     * Each run is one playback step, and it keeps rescheduling itself through MsgHandlerGPS until
     * its callbacks are removed.
     */
    private Runnable runnableGPS = new Runnable() {
        @Override
        public void run() {
            getGPS();
        }
        // This shadows the activity's getGPS and fetches nothing. The delay to the next step is
        // the gap between this point's TIME and the next one's, times 1000: TIME 100 followed by
        // 105 gives 5 * 1000 = 5000 ms. The last point, or a TIME that cannot be parsed, keeps the
        // default of 1000 ms.
        private void getGPS(){
            int delayTime = 1000;

            try {
                long setVar = Long.valueOf(GPSData.get(changeGPSSelectPosition).get("TIME"));
                currGPSDateTime = Util.longToDate3(setVar);

                if(changeGPSSelectPosition+1 < GPSData.size()){
                    delayTime = (int) (Long.valueOf(GPSData.get(changeGPSSelectPosition+1).get("TIME")) - setVar)*1000;
                }
            } catch (Exception e) {
            }

            // The view and map work is posted back to the main thread with runOnUiThread, since
            // views and the map may only be changed there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addMapMarker(changeGPSSelectPosition);
                                for(int z=0; z<lvViewGPS.getChildCount(); z++){
                                    MyBaseAdapterGPS.ViewGolder cvz = (MyBaseAdapterGPS.ViewGolder) lvViewGPS.getChildAt(z).getTag();
                                    cvz.rl_bg.setBackgroundResource(R.drawable.background_table_track_off);
                                }
                                // Scrolls the list so the current point's row sits at the top.
                                lvViewGPS.smoothScrollToPositionFromTop(changeGPSSelectPosition, 0);
                                // The current row is highlighted if visible now; otherwise the
                                // scroll listener highlights it as it comes into view.
                                View currView = lvViewGPS.getChildAt(changeGPSSelectPosition - lvViewGPS.getFirstVisiblePosition());
                                // getChildAt takes an index among the visible rows, so the adapter
                                // position is offset by the first visible one: position 12 with
                                // row 10 first gives child 2. A row that is not on screen gives
                                // null.
                                if (currView != null) {
                                    MyBaseAdapterGPS.ViewGolder cv = (MyBaseAdapterGPS.ViewGolder) currView.getTag();
                                    cv.rl_bg.setBackgroundResource(R.drawable.background_table_track_on);
                                }

                                // Playback moves forward one point per step. After the last point
                                // it stops, switches the icon to paused, and rewinds to index 0
                                // for the next play.
                                if(changeGPSSelectPosition<GPSData.size()-1){
                                    changeGPSSelectPosition = changeGPSSelectPosition+1;
                                }
                                else{
                                    if(MsgHandlerGPS!=null){
                                        MsgHandlerGPS.removeCallbacks(runnableGPS);
                                    }
                                    isPlay = false;
                                    ib_play.setImageResource(R.drawable.btn_pause_pb);
                                    changeGPSSelectPosition = 0;
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();

            // The next step is queued right after the thread starts, using the delay computed
            // above.
            MsgHandlerGPS.postDelayed(this, delayTime);
        }
    };


    /**
     * Receives the fetch task's results on the main looper. Only message 204 is handled, and its
     * msg.obj is the list of GPS rows.
     */
    Handler MsgHandlerGPS = new Handler(Looper.getMainLooper()) { //執行緒更新畫面
        @SuppressWarnings({ "unchecked" })
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 204)
            {
                // The spinner is closed and the task and timer stopped before the data is read, so
                // a failure below cannot leave the spinner showing.
                if (progdialog != null) {
                    progdialog.dismiss();
                    progdialog = null;
                }
                stopGetGPS();

                try {
                    GPSData = (ArrayList<Map<String, String>>) msg.obj;

                    if(GPSData!=null && GPSData.size()>0) {

                        isPlay = true;
                        ib_play.setImageResource(R.drawable.btn_play_pb);

                        mbaGPS.setArrayData(GPSData);
                        mbaGPS.notifyDataSetChanged();

                        lvViewGPS.setVisibility(View.VISIBLE);
                        cl_nolist.setVisibility(View.GONE);
                        ib_play.setVisibility(View.VISIBLE);
                        tv_bar.setVisibility(View.GONE);

                        currGPSDateTime = Util.longToDate3(Long.valueOf(GPSData.get(0).get("TIME")));

                        // When the query came from the search panel, playback restarts at the
                        // first point and the list panel returns. When it came from the list
                        // panel, the earlier changeGPSSelectPosition is kept.
                        if(!isListType){
                            changeGPSSelectPosition = 0;
                            lvViewGPS.setSelection(changeGPSSelectPosition);
                            cl_search.setVisibility(View.GONE);
                            cl_list.setVisibility(View.VISIBLE);

                            ib_play.setVisibility(View.VISIBLE);
                            tv_bar.setVisibility(View.GONE);
                            isListType = true;
                        }

                        // Draws the new track, and playback then starts from there.
                        getTrackGPS();
                    }
                    else{
                        // With no data in list mode, the empty panel shows and playback is turned
                        // off. In search mode the panel stays open and a no_data_gps alert
                        // appears.
                        if(isListType){
                            isPlay = false;
                            ib_play.setImageResource(R.drawable.btn_pause_pb);

                            lvViewGPS.setVisibility(View.GONE);
                            cl_nolist.setVisibility(View.VISIBLE);
                            ib_play.setVisibility(View.GONE);
                            tv_bar.setVisibility(View.VISIBLE);
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(GPSActivity.this);
                            builder.setTitle("");
                            builder.setMessage(R.string.no_data_gps);
                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                        mbaGPS.setArrayData(GPSData);
                        mbaGPS.notifyDataSetChanged();
                    }
                }
                catch (Exception e) {

                }
            }
        }
    };


    /**
     * Starts one query for startTime to endTime. The spinner is created only when none is showing,
     * so a query sent again reuses it. The GetVideoThread_P2P task runs once on a new Timer after
     * 100 ms and reports back to MsgHandlerGPS.
     */
    void getGPS(){
        // 如果進度條是空的
        if (progdialog == null) {
            progdialog = new ProgressDialog(this);
            progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdialog.setMessage(getResources().getText(R.string.PlayBackPlayProgressMsg).toString());
            progdialog.setCanceledOnTouchOutside(false);
            progdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent msg) {

                        // Back on the spinner stops the task and drops the dialog reference.
                        // Returning false lets the dialog's own back handling run as well.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            stopGetGPS();
                            progdialog = null;
                        }
                    return false;
                }
            });
         progdialog.show();
        }

        m_videoThread_GPS = new GetVideoThread_P2P(this,new int[0],1L, deviceManagement, MsgHandlerGPS,1,1,false,startTime,endTime, true, 0, false, true);
        m_videoTimer_GPS = new Timer("VideoTimerGPS");
        m_videoTimer_GPS.schedule(m_videoThread_GPS,100);
    }

    /**
     * Redraws the whole track on the main thread. The point lists and the map are cleared, every
     * row is parsed into a position, the camera moves to the last point and a heading marker is
     * built there. The red line through all points is then added with width 8 and playback starts
     * through showGPS. Any parse or map failure is printed and logged under MAP Error, and
     * playback is then not started.
     */
    private void getTrackGPS()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (points == null)
                        points = new ArrayList<>();
                    if (path == null)
                        path = new ArrayList<>();

                    points.clear();
                    path.clear();
                    if (gmap != null)
                        gmap.clear();

                    if (markerRemove != null) {
                        try {
                            markerRemove.remove();
                        } catch (Exception e) {
                        }
                        markerRemove = null;
                    }

                    for (int i = 0; i < GPSData.size(); i++)
                    {
                        mX = Double.valueOf(GPSData.get(i).get("F_LON"));
                        mY = Double.valueOf(GPSData.get(i).get("F_LAT"));
                        vAngle = Double.valueOf(GPSData.get(i).get("V_ANGLE"));

                        mPos = new LatLng(mX, mY);
                        points.add(mPos);
                        path.add(mPos);
                    }
                    gmap.moveCamera(CameraUpdateFactory.newLatLng(mPos));
                    marker = new MarkerOptions();

                    marker.position(mPos);
                    marker.title(vName);
                    marker.snippet(addGPS);
                    marker.anchor(0.5f, 0.5f);
                    marker.draggable(false);
                    marker.visible(true);

                    // V_ANGLE is read as a heading in degrees and split into 16 sectors of about
                    // 22.5 degrees, centered on 0, 22.5, 45 and so on, each with its own icon from
                    // a1 to a16. For example 90 falls in 78.78 to 101.28 and gets a5, while 350
                    // wraps around to a1. A negative value matches no branch, so the marker keeps
                    // the default icon.
                    if((vAngle >= 348.78) || ((0 <= vAngle) && (vAngle < 11.27)))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
                    }
                    else if((11.27 <= vAngle) && (vAngle < 33.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
                    }
                    else if((33.78 <= vAngle) && (vAngle < 56.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
                    }
                    else if((56.28 <= vAngle) && (vAngle < 78.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
                    }
                    else if((78.78 <= vAngle) && (vAngle < 101.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
                    }
                    else if((101.28 <= vAngle) && (vAngle < 123.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
                    }
                    else if((123.78 <= vAngle) && (vAngle < 146.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
                    }
                    else if((146.28 <= vAngle) && (vAngle < 168.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
                    }
                    else if((168.78 <= vAngle) && (vAngle <191.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
                    }
                    else if((191.28 <= vAngle) && (vAngle < 213.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
                    }
                    else if((213.78 <= vAngle) && (vAngle < 236.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
                    }
                    else if((236.28 <= vAngle) && (vAngle < 258.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
                    }
                    else if((258.78 <= vAngle) && (vAngle < 281.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
                    }
                    else if((281.28 <= vAngle) && (vAngle < 303.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
                    }
                    else if((303.78 <= vAngle) && (vAngle < 326.28))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
                    }
                    else if((326.28 <= vAngle) && (vAngle < 348.78))
                    {
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));
                    }

                    // The map is cleared once more just before the marker and line are added, so
                    // only this track's overlays remain.
                    if(points!=null && points.size()>0){
                        gmap.clear();
                    }
                    markerRemove = gmap.addMarker(marker);
                    PolylineOptions polylineOpt = new PolylineOptions();
                    polylineOpt.addAll(points);
                    polylineOpt.color(Color.RED);
                    Polyline polyline = gmap.addPolyline(polylineOpt);
                    polyline.setWidth(8);

                    showGPS();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    Log.i("MAP Error", ex.getMessage());
                }
            }
        });
    }

    /**
     * Moves the single heading marker to row positionX of GPSData and centers the camera there.
     * The line stays because the map is not cleared. The index must be in range, the row's fields
     * numeric and gmap already set; otherwise the call throws to its caller.
     */
    void addMapMarker(int positionX){
        if (markerRemove != null) {
            try {
                markerRemove.remove();
            } catch (Exception e) {
            }
            markerRemove = null;
        }

        mX = Double.valueOf(GPSData.get(positionX).get("F_LON"));
        mY = Double.valueOf(GPSData.get(positionX).get("F_LAT"));
        vAngle = Double.valueOf(GPSData.get(positionX).get("V_ANGLE"));

        mPos = new LatLng(mX, mY);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(mPos));
        marker = new MarkerOptions();

        marker.position(mPos);
        marker.title(vName);
        marker.snippet(addGPS);
        marker.anchor(0.5f, 0.5f);
        marker.draggable(false);
        marker.visible(true);

        // Uses the same 16-sector choice of icon by heading as getTrackGPS.
        if((vAngle >= 348.78) || ((0 <= vAngle) && (vAngle < 11.27)))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
        }
        else if((11.27 <= vAngle) && (vAngle < 33.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
        }
        else if((33.78 <= vAngle) && (vAngle < 56.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
        }
        else if((56.28 <= vAngle) && (vAngle < 78.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
        }
        else if((78.78 <= vAngle) && (vAngle < 101.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
        }
        else if((101.28 <= vAngle) && (vAngle < 123.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
        }
        else if((123.78 <= vAngle) && (vAngle < 146.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
        }
        else if((146.28 <= vAngle) && (vAngle < 168.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
        }
        else if((168.78 <= vAngle) && (vAngle <191.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
        }
        else if((191.28 <= vAngle) && (vAngle < 213.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
        }
        else if((213.78 <= vAngle) && (vAngle < 236.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
        }
        else if((236.28 <= vAngle) && (vAngle < 258.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
        }
        else if((258.78 <= vAngle) && (vAngle < 281.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
        }
        else if((281.28 <= vAngle) && (vAngle < 303.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
        }
        else if((303.78 <= vAngle) && (vAngle < 326.28))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
        }
        else if((326.28 <= vAngle) && (vAngle < 348.78))
        {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));
        }
        markerRemove = gmap.addMarker(marker);
    }


        /**
         * Stops a running fetch. It clears the task's running flag, makes the calling thread wait
         * 50 ms, cancels and releases the task, and then cancels its Timer. When nothing is
         * running both steps are skipped, so repeated calls from onPause and the 204 handler do
         * nothing extra.
         */
        void stopGetGPS(){
            if (m_videoThread_GPS != null) {
                m_videoThread_GPS.SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                m_videoThread_GPS.cancel();
                m_videoThread_GPS = null;
            }

            if (m_videoTimer_GPS != null) {
                if (m_videoThread_GPS == null) {
                    m_videoTimer_GPS.cancel();
                    m_videoTimer_GPS = null;
                }
            }

        }




}
