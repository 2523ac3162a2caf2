/*
 * Screen where the user picks either individual devices (type "M") or a single app group (type
 * "G") to share, then sends the choice to the server and, if the server accepts it, opens
 * InputShareAccountActivity. All loaders, the search watcher, the adapter and the save button work
 * on one list, localAryGroupDeviceListAll, whose rows are maps with the keys SELECT ("Y" or ""),
 * NAME and ID. Every reload rebuilds that list from Util's global data, so it clears any
 * selection. The upload runs on a worker thread. Handler_server brings results back to the UI:
 * message 1 carries the server reply, and message 2 redraws the list after a group pick.
 */
package com.jalviria.vacroncam3.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareSelectActivity extends AppCompatActivity {
    /**
     * The ListView fed by treeViewAdapter; its rows come from localAryGroupDeviceListAll.
     */
    private ListView vList = null;
    private TreeViewAdapter treeViewAdapter = null;

    private String user_account = "";
    private String user_password = "";
    private String type = "M";//G 代表群組 與 M同裝置

    /**
     * Opened once in onCreate.
     */
    private SharedPreferences GROUP_SPF = null;

    private String searchKey = "";
    private LinearLayout lltype_android, lltype_cloud;
    private ScrollView sv_type;
    private EditText et_search;
    private Button btn_Device, btn_Group, btn_Clear, btn_back, btn_save;

    /**
     * The list the adapter shows. It is only ever cleared and refilled in place, never reassigned,
     * because the adapter holds this same reference in mlist and also reads the field directly.
     */
    private ArrayList<HashMap<String, String>> localAryGroupDeviceListAll = new ArrayList<HashMap<String, String>>();//裝置本機
    /**
     * Working copy of Util.global_spf_group_data after filtering. loadGroup_Data replaces it with
     * a shallow clone, so its maps are the same objects as the global ones.
     */
    ArrayList<HashMap<String, String>> spf_group_data = new ArrayList<HashMap<String, String>>();//裝置群組

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_share_select);

        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The launching intent must carry extras, because getString is called on the bundle
        // without a null check. A missing MAIL or PASSWORD key leaves that field as "".
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("MAIL") != null) {
            user_account = bundle.getString("MAIL");
        }
        if (bundle.getString("PASSWORD") != null) {
            user_password = bundle.getString("PASSWORD");
        }

        // These two values are reset in onResume so they again name this screen whenever it
        // returns to the foreground.
        Util.CurrentActivityType = "S_SELECT";
        Util.CurrentActivity = this;


        btn_back = findViewById(R.id.btnClose);
        btn_save = findViewById(R.id.btnSave);

        btn_Device = findViewById(R.id.btnDevice);
        btn_Group = findViewById(R.id.btnGroup);
        et_search = findViewById(R.id.etSearch);
        btn_Clear = findViewById(R.id.btnClear);

        vList = (ListView) findViewById(R.id.lvList);

        if (GROUP_SPF == null) {
            GROUP_SPF = getSharedPreferences("group_list_sp", 0);
        }

        // The adapter is attached while the list is still empty; loadData fills the same list
        // afterwards and notifies the adapter.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        treeViewAdapter = new TreeViewAdapter(inflater, localAryGroupDeviceListAll);
        vList.setAdapter(treeViewAdapter);
        treeViewAdapter.notifyDataSetChanged();

        setListener();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reasserted on every resume, because onCreate runs only once per instance.
        Util.CurrentActivityType = "S_SELECT";
        Util.CurrentActivity = this;
    }


    // 載入APP群組資料
    private void loadGroup_Data() {
        // Builds one unselected row per group. The group with ID "9999" and every group with a
        // non-empty MAPPID are dropped first.
        if (Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0) {
            spf_group_data.clear();
            spf_group_data = (ArrayList<HashMap<String, String>>) Util.global_spf_group_data.clone();

            //去除群組 9999
            for (int i = 0; i < spf_group_data.size(); i++) {
                if (spf_group_data.get(i).get("ID").equals("9999")) {
                    spf_group_data.remove(i);
                    break;
                }
            }

            boolean flag_check = true;
            // The scan restarts from index 0 after each removal, so no entry is skipped when the
            // later ones shift down. For example, with MAPPIDs ["", "x", "y"] the first pass
            // removes "x", the second removes "y", and the third removes nothing and stops.
            while (flag_check) {
                flag_check = false;
                for (int i = 0; i < spf_group_data.size(); i++) {

                    if (!spf_group_data.get(i).get("MAPPID").equals("")) {
                        spf_group_data.remove(i);
                        flag_check = true;
                        break;
                    }
                }
            }
        } else
            spf_group_data = new ArrayList<HashMap<String, String>>();

        // New maps are built here so that setting SELECT on a displayed row does not write into
        // the global group maps.
        localAryGroupDeviceListAll.clear();
        for (int i = 0; i < spf_group_data.size(); i++) {
            HashMap<String, String> temp = spf_group_data.get(i);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("SELECT", "");
            map.put("NAME", temp.get("NAME"));
            map.put("ID", temp.get("ID"));
            localAryGroupDeviceListAll.add(map);
        }
    }


    // 載入裝置資料
    private void addDeviceList() {
        // An ID without "_" gives a row of its own. IDs of the form "prefix_suffix" collapse into
        // one row per prefix, whose ID is the prefix and whose name is NAME up to its first "-".
        // For example, "AB_1" named "Cam-1" and "AB_2" named "Cam-2" become one row with ID "AB"
        // and name "Cam". IDs with two or more underscores are skipped.
        localAryGroupDeviceListAll.clear();
        if (Util.aryGroupDeviceListAll != null && Util.aryGroupDeviceListAll.size() > 0) {
            for (int i = 0; i < Util.aryGroupDeviceListAll.size(); i++) {
                HashMap<String, String> device = Util.aryGroupDeviceListAll.get(i);
                String ID = device.get("ID");
                String[] GroupIds = ID.split("_");

                if (GroupIds.length == 1) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("SELECT", "");
                    map.put("NAME", device.get("NAME"));
                    map.put("ID", device.get("ID"));
                    localAryGroupDeviceListAll.add(map);
                } else if (GroupIds.length == 2) {
                    boolean Group = false;
                    // The duplicate check scans every row added so far, standalone devices
                    // included. A standalone device whose ID equals a prefix therefore also stops
                    // that group row from being added.
                    for (int j = 0; j < localAryGroupDeviceListAll.size(); j++) {
                        HashMap<String, String> group = localAryGroupDeviceListAll.get(j);
                        if (group.get("ID").equals(GroupIds[0])) {
                            Group = true;
                            break;
                        }
                    }
                    if (!Group) {
                        String[] DeviceName = device.get("NAME").split("-");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("SELECT", "");
                        map.put("NAME", DeviceName[0]);
                        map.put("ID", GroupIds[0]);
                        localAryGroupDeviceListAll.add(map);
                    }
                }
            }
        }
    }

    /**
     * Returns true when some row in rows has SELECT "Y" and the same ID. A null id never matches.
     * The search uses this to carry selections over from the rows shown before the filter.
     */
    private boolean isSelected(ArrayList<HashMap<String, String>> rows, String id) {
        for (HashMap<String, String> row : rows) {
            if ("Y".equals(row.get("SELECT")) && id != null && id.equals(row.get("ID"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole list from the global source for the current type, so every SELECT mark is
     * lost. Switching tabs and clearing the search both go through here.
     */
    private void loadData() {
        if (type.equals("M")){
            addDeviceList();
        }else {
            loadGroup_Data();
        }

        treeViewAdapter.notifyDataSetChanged();
    }

    private OnClickListener ib_DeviceListener  = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new type is set before loadData, because loadData picks its source from type.
            type = "M";
            btn_Device.setBackground((getResources().getDrawable(R.drawable.share_select_btn_on)));
            btn_Group.setBackground((getResources().getDrawable(R.drawable.share_select_btn_off)));

            loadData();
        }
    };

    private OnClickListener ib_GroupListener  = new OnClickListener() {
        @Override
        public void onClick(View v) {
            type = "G";
            btn_Device.setBackground((getResources().getDrawable(R.drawable.share_select_btn_off)));
            btn_Group.setBackground((getResources().getDrawable(R.drawable.share_select_btn_on)));

            loadData();
        }
    };


    private void setListener() {
        btn_back.setOnClickListener(ib_backListener);
        btn_save.setOnClickListener(ib_saveListener);
        btn_Clear.setOnClickListener(ib_clearListener);
        et_search.addTextChangedListener(TextWatcher_search);

        btn_Device.setOnClickListener(ib_DeviceListener);
        btn_Group.setOnClickListener(ib_GroupListener);
    }

    /**
     * setText("") fires afterTextChanged with empty text, which reloads only when the source list
     * is non-empty. The explicit loadData also rebuilds the list when the watcher skipped the
     * reload.
     */
    private OnClickListener ib_clearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            et_search.setText("");
            loadData();
        }
    };

    private OnClickListener ib_backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Sends the ID of each selected row as its SERIAL_NO. Two selected rows "A1" and "B2" give
     * [{"SERIAL_NO":"A1"},{"SERIAL_NO":"B2"}]. In device mode a collapsed group row sends its
     * prefix ID. With nothing selected, only a toast is shown.
     */
    private OnClickListener ib_saveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

            if (localAryGroupDeviceListAll != null && localAryGroupDeviceListAll.size() > 0) {
                for (int i = 0; i < localAryGroupDeviceListAll.size(); i++) {
                    HashMap<String, String> device = localAryGroupDeviceListAll.get(i);

                    String select = device.get("SELECT");
                    if (select.equals("Y")){
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("SERIAL_NO", device.get("ID"));
                        arrayList.add(map);
                    }
                }
            }

            if (arrayList.size() > 0) {
                String Muti_serialno = new JSONArray(arrayList).toString();
                share_data_upload_to_server(Muti_serialno);
            } else {
                Toast.makeText(ShareSelectActivity.this, ShareSelectActivity.this.getResources().getString(R.string.group_msg02), Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * The server call runs on a new thread, and the result goes to Handler_server as message 1.
     * returnData stays null when the string is empty, and the handler then treats that as a
     * failure.
     */
    private void share_data_upload_to_server(final String Muti_serialno) {
        new Thread(new Runnable() {
            public void run() {
                Log.i("TAG", "ShareSelectActivity 51:"+ Muti_serialno);
                String[] returnData = null;
                if (!Muti_serialno.equals("")) {
                    returnData = AccountManagementUtil.insertDeviceShare(user_account, user_password, type, Muti_serialno );
                }

                Message message = new Message();
                message.what = 1;
                message.obj = returnData;
                Handler_server.sendMessage(message);
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that builds the activity, the main thread. That lets it touch views and
     * start activities.
     */
    private Handler Handler_server = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 1:
                    String[] returnData = (String[]) msg.obj;
                    // Success needs all three: a non-null reply, "Y" in slot 0 and "000" in slot
                    // 1. Slot 2 is then parsed as JSON holding SERIAL_NO and URL.
                    if (returnData != null && returnData[0].equals("Y") && returnData[1].equals("000")) {

                        Log.i("TAG", "ShareSelectActivity 101:"+ returnData[0] + "," + returnData[1] + "," + returnData[2]);

                        try {
                            JSONObject jsonObject = new JSONObject(returnData[2]);
                            String serial_no = jsonObject.getString("SERIAL_NO");
                            String update_url = jsonObject.getString("URL");
                            // The account, the password and the server's URL and SERIAL_NO are
                            // passed on to the next screen, and this one closes. If parsing fails,
                            // the stack trace is printed and the screen stays open without a
                            // message.
                            Intent intent = new Intent();
                            intent.setClass(ShareSelectActivity.this, InputShareAccountActivity.class);
                            intent.putExtra("MAIL", user_account);
                            intent.putExtra("PASSWORD", user_password);
                            intent.putExtra("URL", update_url);
                            intent.putExtra("SERIAL_NO", serial_no);
                            startActivity(intent);
                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(ShareSelectActivity.this, ShareSelectActivity.this.getResources().getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                    }
                    break;

                // Sent after a group is picked, so that every row redraws its icon and the
                // previous pick shows as cleared.
                case 2:
                    treeViewAdapter.notifyDataSetChanged();
                    break;

            }
        }
    };

    private TextWatcher TextWatcher_search = new TextWatcher() {
        //在编辑框内容发生改变前调用
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        //在编辑框内容发生改变时调用
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        //在编辑框内容发生改变后调用
        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Matching is a case-insensitive substring test on NAME. Example: the key "cam"
                // matches the name "Front CAM".
                searchKey = s.toString();
                if (type.equals("M")) {
                    if (Util.aryGroupDeviceListAll.size() > 0) {
                        // Snapshot of the rows shown so far, taken before the clear, so that
                        // isSelected can still read their SELECT marks.
                        ArrayList<HashMap<String, String>> previous = new ArrayList<HashMap<String, String>>(localAryGroupDeviceListAll);
                        localAryGroupDeviceListAll.clear();
                        if (!searchKey.equals("")) {
                            for (int i = 0; i < Util.aryGroupDeviceListAll.size(); i++) {
                                HashMap<String, String> device = new HashMap<String, String>(Util.aryGroupDeviceListAll.get(i));
                                String NAME = device.get("NAME");
                                String select = isSelected(previous, device.get("ID")) ? "Y" : "";
                                device.put("SELECT", select);
                                // In device mode the filtered rows are copies of the maps from
                                // Util.aryGroupDeviceListAll. Grouped devices show one
                                // per row with their full ID, not collapsed by prefix. Toggling a
                                // row's selection leaves the shared map untouched. Rows already
                                // marked "Y" stay visible whatever the search text.
                                if (NAME.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 || select.equalsIgnoreCase("Y")) {
                                    localAryGroupDeviceListAll.add(device);
                                }
                            }
                        } else
                            loadData();
                        treeViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    // In group mode the filtered rows are the spf_group_data maps themselves.
                    // SELECT marks from the rows shown before are not carried over.
                    if (spf_group_data.size() > 0) {
                        localAryGroupDeviceListAll.clear();
                        if (!searchKey.equals("")) {
                            for (int i = 0; i < spf_group_data.size(); i++) {

                                HashMap<String, String> device = spf_group_data.get(i);
                                String NAME = device.get("NAME");
                                String select = device.get("SELECT");

                                if (NAME.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0) {
                                    Log.i("TAG","Q04:"+ NAME);
                                    localAryGroupDeviceListAll.add(device);
                                }
                            }
                        } else{
                            Log.i("TAG","Q05:");
                            loadData();
                        }
                        treeViewAdapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TAG", "afterTextChanged err");
            }
        }

    };


    /**
     * getCount and getView read localAryGroupDeviceListAll directly, while getItem reads mlist.
     * Both refer to the same list only as long as that field is never reassigned.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> mlist;

        public TreeViewAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> itList) {
            mInflater = inflater;
            mlist = itList;
        }

        @Override
        public int getCount() {
            return localAryGroupDeviceListAll.size();
        }

        @Override
        public Object getItem(int pos) {
            return mlist.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView, so no state carries over from
            // a recycled view.
            convertView = mInflater.inflate(R.layout.group_list_detail, null);

            try {
                TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
                ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                final ImageButton ibtnSelect = (ImageButton) convertView.findViewById(R.id.ibtnSelect);
                LinearLayout llList = (LinearLayout) convertView.findViewById(R.id.llList);

                HashMap<String, String> device = localAryGroupDeviceListAll.get(pos);
                final String serialno = device.get("ID");
                String NAME = device.get("NAME");
                final String select = device.get("SELECT");

                tvName.setText(NAME);
                if (select.equalsIgnoreCase("Y"))
                    ibtnSelect.setImageDrawable(ContextCompat.getDrawable(ShareSelectActivity.this, R.drawable.group_selected));
                else
                    ibtnSelect.setImageDrawable(ContextCompat.getDrawable(ShareSelectActivity.this, R.drawable.group_no_select));


                // Even and odd rows get different background colours.
                if (pos % 2 == 0)
                    llList.setBackgroundColor(ContextCompat.getColor(ShareSelectActivity.this, R.color.white));
                else
                    llList.setBackgroundColor(ContextCompat.getColor(ShareSelectActivity.this, R.color.background_white));

                // Thumbnails are read from <external cache>/Vacron/videoimage/<account>/<ID>.jpg.
                // If the file is missing, the layout's default image stays.
                String outUriFile = "/videoimage/" + user_account;
                String outUri = getExternalCacheDir() + "/Vacron" + outUriFile;
                File dir = new File(outUri);
                File file = new File(dir, serialno + ".jpg");
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves both dimensions. A 1280x720 file decodes to
                    // 640x360, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap onlineDownLoadPhoto = BitmapFactory.decodeFile(file.getPath(), options);
                    ivImage.setImageBitmap(onlineDownLoadPhoto);
                    ivImage.invalidate();
                }

                ibtnSelect.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is fetched again at click time by the position captured when the
                        // view was built. Toggling writes SELECT into that row map, which is what
                        // the save button reads.
                        HashMap<String, String> device = localAryGroupDeviceListAll.get(pos);
                        String select = device.get("SELECT");
                        // Device mode toggles only this row and swaps its icon in place, so no
                        // list refresh is needed.
                        if (type.equals("M")) {
                            if (select.equals("Y")) {
                                ibtnSelect.setImageDrawable(ContextCompat.getDrawable(ShareSelectActivity.this, R.drawable.group_no_select));
                                device.put("SELECT", "");
                            } else {
                                ibtnSelect.setImageDrawable(ContextCompat.getDrawable(ShareSelectActivity.this, R.drawable.group_selected));
                                device.put("SELECT", "Y");
                            }
                        } else {
                            // Group mode allows a single selection. All rows are cleared, this row
                            // is marked, and message 2 redraws the list so the other rows' icons
                            // update.
                            for (int i = 0; i < localAryGroupDeviceListAll.size(); i++) {
                                HashMap<String, String> listDevice = localAryGroupDeviceListAll.get(i);
                                listDevice.put("SELECT", "");
                            }
                            device.put("SELECT", "Y");
                            Message message = new Message();
                            message.what = 2;
                            Handler_server.sendMessage(message);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }


}
