/*
 * Shows the stored alarms that have not yet been displayed in a list and marks them as displayed.
 * onCreate and onNewIntent both call loadAlarmList, which prepends each new batch to aryAlarmList.
 * The inner adapter reads that same list to draw its rows.
 */
package com.jalviria.vacroncam3.tool.FCM;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the received alarms not shown yet (alarm_data.is_display = 'N'), newest first, and marks
 * them shown. Started by Util.generateNotification on each alarm; while it is open a new alarm
 * reaches onNewIntent and is added at the top.
 */
public class Alarm_Popup extends AppCompatActivity {
    private static final String TAG = "FCM";
    ListView lv_alarm_list = null;
    Button btn_close;
    AlarmListAdapter alarmListAdapter = null;
    /**
     * Shared by the activity and its adapter and never cleared, so it grows with each batch for as
     * long as the activity lives.
     */
    ArrayList<HashMap<String, String>> aryAlarmList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_popup);

        lv_alarm_list = (ListView) findViewById(R.id.lv_alarm_popup);
        btn_close = (Button) findViewById(R.id.btn_alarm_popup_close);

        // The adapter must exist before loadAlarmList runs, because that method calls
        // notifyDataSetChanged on it.
        alarmListAdapter = new AlarmListAdapter(this);
        lv_alarm_list.setAdapter(alarmListAdapter);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadAlarmList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest alarm intent instead of the one the activity was
        // first started with.
        setIntent(intent);
        loadAlarmList();
    }

    /**
     * Reads every alarm not shown yet, marks them shown and puts them above the ones already
     * listed.
     */
    private void loadAlarmList() {
        ArrayList<HashMap<String, String>> aryNew = Util.popupAlarmListData(this, Integer.MAX_VALUE);
        Log.i(TAG, "Alarm_Popup new alarms:" + aryNew.size());
        // The batch is marked displayed right after it is read, so the next load does not prepend
        // the same rows again.
        Util.updateIsDisplayFieldAll(this, aryNew);
        // With 3 rows listed and 2 new ones read, the new rows take positions 0 and 1 and the
        // older rows move to positions 2 to 4.
        aryAlarmList.addAll(0, aryNew);
        alarmListAdapter.notifyDataSetChanged();
    }

    /**
     * Two lines per alarm: the notification text (host name, channel, reason) and the event time.
     */
    private class AlarmListAdapter extends BaseAdapter {
        private LayoutInflater myInflater;

        public AlarmListAdapter(Context context) {
            myInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return aryAlarmList.size();
        }

        @Override
        public Object getItem(int position) {
            return aryAlarmList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a row's id changes whenever a batch is prepended above
            // it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View Itemview = convertView;
            // convertView is a recycled row, so both text views are always set again for the
            // current position.
            if (Itemview == null)
                Itemview = myInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            TextView tvMessage = (TextView) Itemview.findViewById(android.R.id.text1);
            TextView tvTime = (TextView) Itemview.findViewById(android.R.id.text2);
            HashMap<String, String> item = aryAlarmList.get(position);
            // A key missing from the map is concatenated as the text "null".
            tvMessage.setText(getResources().getString(R.string.host) + ":" + item.get("NAME")
                    + ",CH " + item.get("CHANNEL") + "," + item.get("REASON"));
            tvTime.setText(item.get("TIME"));
            return Itemview;
        }
    }
}
