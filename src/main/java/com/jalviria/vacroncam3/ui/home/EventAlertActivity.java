/*
 * Shows today's events from the shared list Util.ary_GMS_Event_List_Today and keeps the list view
 * in step with it. onStart begins a one-second timer whose ticks send message 201 to Handler,
 * which reloads the list reference and refreshes the adapter; onStop cancels that timer. onResume
 * sends message 202 after 300 ms for a plain redraw. TreeViewAdapter reads the same field each
 * time it builds a row. Tapping a row's detail button stores that event's fields and finishes the
 * activity, and onDestroy then passes them to TabbedActivity.switchToEvent_Fragment. Both onCreate
 * and onResume put this screen into Util.CurrentActivityType and Util.CurrentActivity.
 */
package com.jalviria.vacroncam3.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class EventAlertActivity extends AppCompatActivity {
    private static final String TAG = "TAG";
    ImageButton ib_back;
    TreeViewAdapter treeViewAdapter = null;
    ListView lv_event_list = null;
    /**
     * Set only by a row's detail button and read in onDestroy; the four strings below carry that
     * row's values across the finish() call.
     */
    boolean isGoToEvent_Fragment_Activity = false;
    String GoToEvent_Fragment_Activity_Device_ID = "";
    String GoToEvent_Fragment_Activity_Event_Time = "";
    String GoToEvent_Fragment_Activity_Event_Type = "";
    String GoToEvent_Fragment_Activity_GMS_SERIAL_NO = "";
    /**
     * Counts timer ticks; it starts at 0 and is only ever incremented, so the limit of ten reloads
     * covers every onStart of this instance together.
     */
    int Timer_count = 0;
    /**
     * Holds a reference to Util's list, not a copy; both onResume and message 201 reassign it, so
     * the adapter sees the newest list after notifyDataSetChanged.
     */
    ArrayList<HashMap<String,String>> ary_GMS_Event_List_Today_Local= new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_event_alert_notification);

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        //透明狀態列(狀態列不會占一塊顯示)
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Puts this activity into Util's shared fields; onResume sets them again so they point
        // here whenever this screen returns to the front.
        Util.CurrentActivityType="EVENT";
        Util.CurrentActivity=this;

        ib_back = (ImageButton) findViewById(R.id.ibn_home_event_back);
        lv_event_list = (ListView) findViewById(R.id.lv_home_event);

        // The adapter reads ary_GMS_Event_List_Today_Local directly, so reassigning that field and
        // calling notifyDataSetChanged is all a refresh needs.
        treeViewAdapter = new TreeViewAdapter(this);
        lv_event_list.setAdapter(treeViewAdapter);
        Log.i(TAG, "EventAlertActivity onCreate()");
        setListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        Util.CurrentActivityType="EVENT";
        Util.CurrentActivity=this;
        ary_GMS_Event_List_Today_Local=Util.ary_GMS_Event_List_Today;
        Log.i(TAG, "EventAlertActivity onResume():"+ary_GMS_Event_List_Today_Local.size());
        // The worker thread only waits 300 ms; the redraw runs in Handler, which runs on the main
        // thread, the only thread allowed to touch the list view.
        new Thread(new Runnable(){
            public void run(){
                try {
                    Thread.sleep(300);
                    Message message = new Message();
                    message.what = 202;
                    Handler.sendMessage(message);
                }catch(Exception ex){

                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first tick comes 1000 ms after onStart, and each tick posts the next one itself.
        Log.i(TAG, "EventAlertActivity onStart()");
        //!!!!!計時器抓Event事件 開始!!!!!
        handler_GMS_Event_Today_Load_Timer.postDelayed(runnable_GMS_Event_Today_Load_Timer, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "EventAlertActivity onStop()");
        //!!!!!計時器抓Event事件 暫停!!!!!
        try{
            // Removing the pending runnable stops the chain, so ticks run only between onStart and
            // onStop.
            if(handler_GMS_Event_Today_Load_Timer!=null)
                handler_GMS_Event_Today_Load_Timer.removeCallbacks(runnable_GMS_Event_Today_Load_Timer);
        }catch(Exception ex){

        }
    }


    // 設定監聽器
    private void setListener() {
        ib_back.setOnClickListener(btn_backClickListener);
    }
    // 返回鈕：關閉鍵盤並結束
    private View.OnClickListener btn_backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKey();
            finish();
        }
    };
    // 計時器用 Handler
    private Handler handler_GMS_Event_Today_Load_Timer = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    // 計時器抓Event事件 執行
    private Runnable runnable_GMS_Event_Today_Load_Timer = new Runnable() {
        public void run() {
            // Ticks at counts 0 to 9 send 201 and post again, so there are ten reloads; the
            // eleventh tick sees 10, posts nothing and ends the chain, and after a later onStart a
            // single tick finds the count at 10 or more and does nothing.
            if(Timer_count<10) {
                Message message = new Message();
                message.what = 201;
                Handler.sendMessage(message);
                handler_GMS_Event_Today_Load_Timer.postDelayed(runnable_GMS_Event_Today_Load_Timer, 1000);
            }
            Timer_count++;
        }
    };
    // 201：重新載入今日事件並刷新；202：僅刷新列表
    private Handler Handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A Handler built without a Looper uses the Looper of the thread that creates it,
            // which is the main thread for an activity's field initialisers, so both cases run on
            // the UI thread.
            switch (message.what) {

                case 201: {
                    // Reloads the reference in case Util now holds a different list object, then
                    // redraws.
                    ary_GMS_Event_List_Today_Local = Util.ary_GMS_Event_List_Today;
                    treeViewAdapter.notifyDataSetChanged();
                }
                break;
                case 202: {
                    treeViewAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    public void closeKey() {
        try {
            // Hides the soft keyboard using the decor view's window token; any failure is only
            // logged, so finish() in the back button still runs.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    this.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ex) {
            Log.d("TAG", "isSetShowSearch 關閉鍵盤失敗");
        }
    }

    /**
     * Builds one row per entry of ary_GMS_Event_List_Today_Local, showing device ID, event name
     * and the day and month of SHOW_DATE.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        public TreeViewAdapter(Context context) {
            myInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Read on each layout pass, so the row count follows whichever list the field points
            // to at that moment.
            return ary_GMS_Event_List_Today_Local.size();
        }

        @Override
        public Object getItem(int position) {
            return ary_GMS_Event_List_Today_Local.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //將布局實例化
            View Itemview = myInflater.inflate(R.layout.activity_event_alert_notification_detail, null);
            // Each call inflates a new row with no parent, whether or not a recycled view is
            // passed in.
            try {
                //Layout控制項初始化(布局實例化)
                TextView tvDay = (TextView) Itemview.findViewById(R.id.tvDay);
                TextView tvMonth = (TextView) Itemview.findViewById(R.id.tvMonth);
                ImageView ivFlag = (ImageView) Itemview.findViewById(R.id.ivFlag);
                ImageButton ibnDetail = (ImageButton) Itemview.findViewById(R.id.ibnDetail);
                TextView tvEventStatus = (TextView) Itemview.findViewById(R.id.tvEventStatus);
                TextView tvEventName = (TextView) Itemview.findViewById(R.id.tvEventName);
                TextView tvDeviceID = (TextView) Itemview.findViewById(R.id.tvDeviceID);
                ImageButton ib_item_Notification_copy = (ImageButton) Itemview.findViewById(R.id.ibnDetail);
                //配置初始化
                if (position >= ary_GMS_Event_List_Today_Local.size()) {
                    // If the list shrank after the count was read, for example from 5 rows to 3
                    // while position is 4, the row shows entry 0 instead of failing.
                    position = 0;
                }
                //Layout控制項存入Items
                if (ary_GMS_Event_List_Today_Local.size() > 0) {
                    // Each entry is a map keyed by DEVICE_ID, EVENT_TIME, GMS_SERIAL_NO,
                    // EVENT_TYPE, MEMO and SHOW_DATE.
                    HashMap<String, String> item = ary_GMS_Event_List_Today_Local.get(position);
                    final String Device_ID = item.get("DEVICE_ID");
                    final String Event_Time = item.get("EVENT_TIME");
                    final String GMS_SERIAL_NO = item.get("GMS_SERIAL_NO");
                    final String Event_Type = item.get("EVENT_TYPE");
                    String memo = item.get("MEMO");
                    String SHOW_DATE = item.get("SHOW_DATE");
                    tvDeviceID.setText(Device_ID);
                    tvEventName.setText(Util.getEventName(Event_Type,EventAlertActivity.this));
                    // With a blank SHOW_DATE the day and month views keep their layout defaults.
                    if (!SHOW_DATE.trim().equals("")) {
                        // Takes the month from characters 5–6 and the day from characters 8–9, so
                        // a date laid out as yyyy-MM-dd gives MM and dd.
                        String strMonth=Util.getMonthName(SHOW_DATE.substring(5,7),EventAlertActivity.this);
                        tvMonth.setText(strMonth);
                        String strDay=SHOW_DATE.substring(8,10);
                        tvDay.setText(strDay);
                    }
                    // The listener captures this row's final values, so each button reports its
                    // own event even though the fields it writes are shared.
                    ibnDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isGoToEvent_Fragment_Activity = true;
                            GoToEvent_Fragment_Activity_Device_ID = Device_ID;
                            GoToEvent_Fragment_Activity_Event_Time = Event_Time;
                            GoToEvent_Fragment_Activity_Event_Type = Event_Type;
                            GoToEvent_Fragment_Activity_GMS_SERIAL_NO = GMS_SERIAL_NO;
                            // Finishing leads to onDestroy, which does the switch to the event
                            // tab.
                            EventAlertActivity.this.finish();
                        }
                    });
                }
            } catch (Exception ex) {
                // Any failure while filling a row is printed and the row is still returned,
                // perhaps with empty views.
                ex.printStackTrace();
            }
            return Itemview;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "EventAlertActivity onDestroy():"+isGoToEvent_Fragment_Activity);
        super.onDestroy();
        // Only a detail-button exit switches tabs; the back button leaves the flag false.
        if(isGoToEvent_Fragment_Activity) {
            // Cleared before the call, so the switch happens at most once per detail tap.
            isGoToEvent_Fragment_Activity = false;
            try {
                // Exceptions from the tab switch are swallowed so that onDestroy still finishes.
                TabbedActivity.switchToEvent_Fragment(2, GoToEvent_Fragment_Activity_Device_ID,
                        GoToEvent_Fragment_Activity_Event_Time,
                        GoToEvent_Fragment_Activity_Event_Type,
                        GoToEvent_Fragment_Activity_GMS_SERIAL_NO);

            } catch (Exception ex) {

            }
        }

    }
}
