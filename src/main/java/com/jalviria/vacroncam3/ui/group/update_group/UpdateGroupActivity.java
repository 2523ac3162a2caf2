/*
 * Lets the user create or edit a named group of devices by ticking rows in a searchable list, then
 * saves or deletes that group. The extras read in onCreate pick add ("A") or modify ("M") mode,
 * the account and the group being edited. initData copies the shared device list from Util into a
 * local list and pre-ticks the group's members; TreeViewAdapter draws that local list, and the
 * search watcher and clear button rebuild it. On save or delete, a guest login rewrites a JSON
 * group list in SharedPreferences directly, while other logins call AccountManagementUtil on a
 * worker thread and report the result back through Handler_server.
 */
package com.jalviria.vacroncam3.ui.group.update_group;

import android.content.Context;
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
import android.view.ViewGroup;
import android.view.Window;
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
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class UpdateGroupActivity extends AppCompatActivity {

    private ListView vList = null;
    private TreeViewAdapter treeViewAdapter = null;
    /**
     * Mode flag compared against "A" and "M"; initData may switch "M" to "A" when the edit extras
     * are incomplete, and the save, delete and server paths all branch on its current value.
     */
    private String ActionType = "A"; //A:新增  M:編輯
    private String user_account = "";
    private String m_group_id = "";
    private String m_group_name = "";
    private String m_group_data = "";
    private String user_password = "";

    /**
     * SharedPreferences file "group_list_sp", used only on the guest path, where the group list
     * for user_account is stored as one JSON string under the key from Util.getSPF_GROUP_LIST.
     */
    private SharedPreferences GROUP_SPF = null;
    /**
     * True only when the GUEST_LOGIN extra equals "Y" in any case; it routes save and delete to
     * local storage instead of the server.
     */
    private boolean bGuest_Login = false;

    private LinearLayout lltype_cloud;
    private LinearLayout lltype_android;
    private ScrollView sv_type;

    private Button btn_back;    //關閉
    private Button btn_save;    //儲存
    private Button btn_delete;  //刪除
    private EditText etGroupName;
    private TextView tvGroupTitle;
    private EditText et_search;  //輸入搜尋關鍵字元
    private Button btn_Clear;

    private String searchKey = "";//搜尋關鍵字元
    /**
     * Rows the adapter shows. Each entry is the same HashMap object held in
     * Util.aryGroupDeviceListAll, not a copy, so a SELECT mark set here is also visible in the
     * shared list and survives filtering.
     */
    private ArrayList<HashMap<String, String>> localAryGroupDeviceListAll = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front, and lets the layout draw behind the
        // status bar while keeping insets stable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_group_update);
        Window window =this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Registers this screen in Util's static fields; onResume repeats it so the fields point
        // here again after another activity has been in front.
        Util.CurrentActivityType = "UPD_GROUP";
        Util.CurrentActivity = this;

        // Every extra is optional; a missing key keeps the field's default, so a bare launch opens
        // in add mode with empty account and group values.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle.getString("ACTION_TYPE") != null) {
            ActionType = bundle.getString("ACTION_TYPE");
        }

        if (bundle.getString("USER_ACCOUNT") != null) {
            user_account = bundle.getString("USER_ACCOUNT");
        }

        if (bundle.getString("M_GROUP_ID") != null) {
            m_group_id = bundle.getString("M_GROUP_ID");
        }

        if (bundle.getString("M_GROUP_NAME") != null) {
            m_group_name = bundle.getString("M_GROUP_NAME");
        }

        if (bundle.getString("M_GROUP_DATA") != null) {
            m_group_data = bundle.getString("M_GROUP_DATA");
        }

        if (bundle.getString("PASSWORD") != null) {
            user_password = bundle.getString("PASSWORD");
        }

        // Any exception while reading GUEST_LOGIN is swallowed, leaving bGuest_Login at its
        // default of false.
        try {
            if (bundle.getString("GUEST_LOGIN") != null) {
                if (bundle.getString("GUEST_LOGIN").equalsIgnoreCase("Y")) {
                    bGuest_Login = true;
                }else{
                    bGuest_Login = false;
                }
            }else{
                bGuest_Login = false;
            }
        }catch (Exception e){
            //DO NOTHING;
        }

        btn_back = (Button) findViewById(R.id.btnClose);
        btn_save = (Button) findViewById(R.id.btnSave);
        btn_delete = (Button) findViewById(R.id.btnDelete);
        etGroupName = (EditText) findViewById(R.id.etGroupName);
        tvGroupTitle = (TextView) findViewById(R.id.tvGroupTitle);
        et_search = (EditText) findViewById(R.id.etSearch);
        btn_Clear = (Button) findViewById(R.id.btnClear);
        vList = (ListView) findViewById(R.id.lvList);

        if(GROUP_SPF == null){
            GROUP_SPF = this.getSharedPreferences("group_list_sp", MODE_PRIVATE);
        }

        // The title is chosen from the ActionType extra before initData runs.
        if (ActionType.equals("M")) {
            tvGroupTitle.setText(getResources().getString(R.string.group_update));
        } else {
            tvGroupTitle.setText(getResources().getString(R.string.group_add));
        }

        //Listener
        setListener();
        //RefreshList
        initData();

        /** Create an adapter to associate the data source with list view **/
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mInflater and the list are handed to the adapter only after initData has filled
        // localAryGroupDeviceListAll, so the first draw already shows the pre-ticked members.
        treeViewAdapter = new TreeViewAdapter(mInflater, localAryGroupDeviceListAll);
        vList.setAdapter(treeViewAdapter);
        treeViewAdapter.notifyDataSetChanged();
    }

    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "UPD_GROUP";
        Util.CurrentActivity = this;
    }

    /**
     * Adapter over localAryGroupDeviceListAll; mlist is the same list object, so getCount and
     * getItem read the same data.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> mlist;

        public TreeViewAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> items) {
            mInflater = inflater;
            mlist = items;
        }

        @Override
        public int getCount() {
            return localAryGroupDeviceListAll.size();
        }

        @Override
        public Object getItem(int i) {
            return mlist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewgroup) {
            // Inflates a new row on every call without reusing the recycled view, so each row is
            // rebuilt from its map every time it scrolls into view.
            final View vi = mInflater.inflate(R.layout.group_list_detail, null);
            final ImageButton btn;
            try {
                TextView tvName = (TextView) vi.findViewById(R.id.tvName);
                ImageView ivImage = (ImageView) vi.findViewById(R.id.ivImage);
                btn = (ImageButton) vi.findViewById(R.id.ibtnSelect);
                final LinearLayout llList = (LinearLayout)  vi.findViewById(R.id.llList);

                HashMap<String, String> data = localAryGroupDeviceListAll.get(pos);
                String ID = data.get("ID");
                String NAME = data.get("NAME");
                String SELECT = data.get("SELECT");

                tvName.setText(NAME);
                // SELECT is "Y" for a ticked device and "" otherwise; a map with no SELECT key
                // throws here, and the catch below still returns the partly filled row.
                if (SELECT.equalsIgnoreCase("Y")) {
                    btn.setImageDrawable(ContextCompat.getDrawable(UpdateGroupActivity.this, R.drawable.group_selected));
                } else {
                    btn.setImageDrawable(ContextCompat.getDrawable(UpdateGroupActivity.this, R.drawable.group_no_select));
                }

                // Alternates row colours by position parity: for example, row 0 is white and row 1
                // uses background_white.
                if(pos % 2 == 0){
                    llList.setBackgroundColor(ContextCompat.getColor(UpdateGroupActivity.this, R.color.white));
                }else {
                    llList.setBackgroundColor(ContextCompat.getColor(UpdateGroupActivity.this, R.color.background_white));
                }

                //讀取並設定圖片
                String imagePath = getExternalCacheDir() + "/Vacron/videoimage/" + user_account;
                // Looks for a cached thumbnail named <ID>.jpg in the
                // Vacron/videoimage/<user_account> folder under the external cache directory; when
                // the file is absent the row keeps the layout's default image.
                File imageFiles = new File(imagePath);
                File bitIMG = new File(imageFiles, ID + ".jpg");
                if (bitIMG.exists()) {
                    //以縮小比例讀取圖片
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes half the width and half the height, so a 640x480
                    // file becomes a 320x240 bitmap with a quarter of the memory.
                    options.inSampleSize = 2;
                    Bitmap myBitmap = BitmapFactory.decodeFile(bitIMG.getPath(), options);
                    ivImage.setImageBitmap(myBitmap);
                    ivImage.invalidate();
                }

                // Each click flips SELECT on the map at pos and swaps the icon in place, without
                // calling notifyDataSetChanged, so the list does not redraw.
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HashMap<String, String> data = localAryGroupDeviceListAll.get(pos);
                        if (data.get("SELECT").equals("Y")) {
                            btn.setImageDrawable(ContextCompat.getDrawable(UpdateGroupActivity.this, R.drawable.group_no_select));
                            data.put("SELECT", "");
                        } else {
                            btn.setImageDrawable(ContextCompat.getDrawable(UpdateGroupActivity.this, R.drawable.group_selected));
                            data.put("SELECT", "Y");
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return vi;
        }
    }

    /**
     * Rebuilds the local list from Util.aryGroupDeviceListAll and clears SELECT on every shared
     * map, so it also removes all ticks, including ones the user set.
     */
    private void addDeviceList() {
        localAryGroupDeviceListAll.clear();
        if (Util.aryGroupDeviceListAll != null && Util.aryGroupDeviceListAll.size() > 0) {
            for (int i = 0; i < Util.aryGroupDeviceListAll.size(); i++) {
                HashMap<String, String> localHM = Util.aryGroupDeviceListAll.get(i);
                localHM.put("SELECT", "");
                localAryGroupDeviceListAll.add(localHM);
            }
        }
    }

    /**
     * Must run after addDeviceList has reset all ticks; in "M" mode it then ticks each device
     * whose ID appears in m_group_data.
     */
    private void initData() {
        addDeviceList();
        if (ActionType.equals("M")) {
            // If any of the group id, name or data is missing, edit mode falls back to add mode,
            // so a later save creates a new group instead of updating one.
            if (m_group_id == null || m_group_id.equals("") ||
                    m_group_name == null || m_group_name.equals("") ||
                    m_group_data == null || m_group_data.equals("")) {
                ActionType = "A";
            } else {
                etGroupName.setText(m_group_name);
                // m_group_data holds device IDs joined by "@!@": for example, "A1_S9@!@B2" splits
                // into "A1_S9" and "B2", and each ticks the first row whose ID matches exactly.
                String[] lstName = m_group_data.split("@!@");
                if (lstName != null && lstName.length > 0) {
                    for (int i = 0; i < lstName.length; i++) {
                        if (localAryGroupDeviceListAll != null && localAryGroupDeviceListAll.size() > 0) {
                            for (int j = 0; j < localAryGroupDeviceListAll.size(); j++) {
                                HashMap<String, String> localHM = localAryGroupDeviceListAll.get(j);
                                if (localHM.get("ID").equals(lstName[i])) {
                                    localHM.put("SELECT", "Y");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after the views have been looked up in onCreate, since it attaches listeners to
     * those fields.
     */
    private void setListener() {
        btn_back.setOnClickListener(this.ib_backListener);
        btn_save.setOnClickListener(this.ib_saveListener);
        btn_delete.setOnClickListener(this.ib_deleteListener);
        btn_Clear.setOnClickListener(this.ib_clearListener);
        et_search.addTextChangedListener(TextWatcher_search);
    }

    /**
     * Reloads the full device list and clears every tick; the text in the search box is left as it
     * is.
     */
    private View.OnClickListener ib_clearListener = new View.OnClickListener() {
        public void onClick(View v) {
            addDeviceList();
            treeViewAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener ib_saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            String strName = etGroupName.getText().toString();

            // Only rows currently in the local list are read, so ticked devices hidden by the
            // search filter are not saved; the filter keeps ticked rows, though, so they stay
            // included.
            String strData = "";
            if (localAryGroupDeviceListAll != null && localAryGroupDeviceListAll.size() > 0) {
                for (int i = 0; i < localAryGroupDeviceListAll.size(); i++) {
                    HashMap<String, String> localHM = localAryGroupDeviceListAll.get(i);
                    if (localHM.get("SELECT").equals("Y")) {
                        if (strData.equals("")) {
                            strData = localHM.get("ID");
                        } else {
                            strData = strData + "@!@" + localHM.get("ID");
                        }
                    }
                }
            }

            // The group needs both a name and at least one ticked device; otherwise a message is
            // shown and nothing is saved.
            if (strData.equals("") || strName.equals("")) {
                Toast.makeText(UpdateGroupActivity.this,
                        UpdateGroupActivity.this.getResources().getString(R.string.group_msg01), Toast.LENGTH_LONG).show();
            } else {

                // Guest path: loads the stored group list, adds or updates one entry, writes the
                // whole list back and closes the screen without contacting the server.
                if (bGuest_Login) {
                    ArrayList<HashMap<String, String>> aryGroup_temp = Util.getSPF_Group_Data(GROUP_SPF, user_account);

                    //進行資料寫入
                    if (ActionType.equals("A")) {
                        HashMap<String, String> group = new HashMap<String, String>();
                        // A new group's ID is the current time in milliseconds as a decimal
                        // string, and MAPPID starts empty.
                        group.put("ID", String.valueOf(new Date().getTime()));
                        group.put("NAME", strName);
                        group.put("DATA", strData);
                        group.put("MAPPID", "");
                        aryGroup_temp.add(group);
                    } else if (ActionType.equals("M")) {
                        // Updates only the first stored group whose ID equals m_group_id; if none
                        // matches, the list is written back unchanged and the success message is
                        // still shown.
                        for (int i = 0; i < aryGroup_temp.size(); i++) {
                            HashMap<String, String> group = aryGroup_temp.get(i);
                            if (group.get("ID").equals(m_group_id)) {
                                group.put("NAME", strName);
                                group.put("DATA", strData);
                                break;
                            }
                        }
                    }

                    // Serialises the list of maps into a JSON array of objects and stores it with
                    // commit, which writes synchronously before the toast and finish.
                    JSONArray jsText = new JSONArray(aryGroup_temp);
                    Log.i("TAG", "ib_saveListener 001:" + jsText.toString());
                    Log.i("TAG", "ib_saveListener 002:" + Util.getSPF_GROUP_LIST(user_account));

                    //寫入SPF
                    GROUP_SPF.edit().putString(Util.getSPF_GROUP_LIST(user_account), jsText.toString()).commit();
                    Toast.makeText(UpdateGroupActivity.this,
                            UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_save_ok), Toast.LENGTH_LONG).show();
                    // Sets the static reload flag so screens that read Util.aryGroupDeviceListAll
                    // know to refresh it.
                    Util.bGroupDeviceListAll_Reload = true;
                    UpdateGroupActivity.this.finish();
                } else {
                    // Non-guest path: the result arrives later in Handler_server, which decides
                    // whether the screen closes.
                    if (ActionType.equals("A")) {
                        updateGroupDataToServer(strName, strData, "A", "");
                    } else if (ActionType.equals("M")) {
                        updateGroupDataToServer(strName, strData, "M", m_group_id);
                    }
                }
            }
        }
    };

    /**
     * Created as a field while the activity is constructed on the main thread, so worker-thread
     * results are handled on the UI thread. what 1 carries the result of updateGroupDataToServer
     * and what 2 that of deleteGroupDataToServer.
     */
    private Handler Handler_server = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    String[] aryRet_Update = (String[]) msg.obj;
                    // Success means a non-null array with "Y" in slot 0 and "000" in slot 1; a
                    // null result, which the worker sends when it made no call, shows the failure
                    // message and leaves the screen open.
                    if (aryRet_Update != null && aryRet_Update[0].equals("Y") && aryRet_Update[1].equals("000")) {
                        Toast.makeText(UpdateGroupActivity.this,
                                UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_save_ok), Toast.LENGTH_LONG).show();
                        Util.bGroupDeviceListAll_Reload = true;
                        TabbedActivity.ReloadHome_Fragment_Activity_Data = true;
                        UpdateGroupActivity.this.finish();
                    } else {
                        Toast.makeText(UpdateGroupActivity.this,
                                UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_save_ng), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same rule for delete; on success both the Util and TabbedActivity reload flags
                // are set before finishing.
                case 2:
                    String[] aryRet_Delete = (String[]) msg.obj;
                    if (aryRet_Delete != null && aryRet_Delete[0].equals("Y") && aryRet_Delete[1].equals("000")) {
                        Toast.makeText(UpdateGroupActivity.this,
                                UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_delete_ok), Toast.LENGTH_LONG).show();
                        Util.bGroupDeviceListAll_Reload = true;
                        TabbedActivity.ReloadHome_Fragment_Activity_Data = true;
                        UpdateGroupActivity.this.finish();
                    } else {
                        Toast.makeText(UpdateGroupActivity.this,
                                UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_delete_ng), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Delete is allowed only in edit mode with a group id; in add mode it shows a message and does
     * nothing else.
     */
    private View.OnClickListener ib_deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (ActionType.equals("M") && (!(m_group_id == null || m_group_id.equals("")))) {

                if (bGuest_Login) {
                    ArrayList<HashMap<String, String>> aryGroup_temp = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                    // Removes stored groups whose ID equals m_group_id, then writes the list back
                    // as JSON under the same preferences key.
                    for (int i = 0; i < aryGroup_temp.size(); i++) {
                        HashMap<String, String> group = aryGroup_temp.get(i);
                        if (group.get("ID").equals(m_group_id)) {
                            aryGroup_temp.remove(i);
                        }
                    }

                    JSONArray jsText = new JSONArray(aryGroup_temp);
                    Log.i("TAG", "ib_deleteListener 100:" + jsText.toString());
                    //寫入SPF
                    GROUP_SPF.edit().putString(Util.getSPF_GROUP_LIST(user_account), jsText.toString()).commit();
                    Toast.makeText(UpdateGroupActivity.this, UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_delete_ok), Toast.LENGTH_LONG).show();
                    UpdateGroupActivity.this.finish();
                } else {
                    deleteGroupDataToServer(m_group_id);
                }
            } else {
                Toast.makeText(UpdateGroupActivity.this,
                        UpdateGroupActivity.this.getResources().getString(R.string.server_register_status_012), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Filters the local list as the search text changes; beforeTextChanged and onTextChanged do
     * nothing.
     */
    private TextWatcher TextWatcher_search = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            try {
                searchKey = s.toString();
                // When the shared list is empty the local list is left untouched; exceptions, such
                // as a null shared list or a map without NAME or SELECT, are only logged.
                if (Util.aryGroupDeviceListAll.size() > 0) {

                    localAryGroupDeviceListAll.clear();
                    // A non-empty key keeps devices whose NAME contains it, ignoring case, plus
                    // every ticked device. For example, "cam" keeps "Front Cam" and any ticked
                    // row, even one named "Door".
                    if (!searchKey.equals("")) {
                        for (int index_search = 0; index_search < Util.aryGroupDeviceListAll.size(); index_search++) {
                            HashMap<String, String> devcie = Util.aryGroupDeviceListAll.get(index_search);
                            String name = devcie.get("NAME");
                            String statu = devcie.get("SELECT");
                            // Uses String.toLowerCase with the default locale on both sides, so
                            // the match follows that locale's case rules.
                            if (name.toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 || statu.equalsIgnoreCase("Y")) {
                                localAryGroupDeviceListAll.add(devcie);
                            }
                        }
                    } else {
                        // An empty key shows every device again and keeps the current SELECT marks.
                        localAryGroupDeviceListAll.addAll(Util.aryGroupDeviceListAll);
                    }
                    treeViewAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.d("TAG", "afterTextChanged err");
            }
        }
    };

    /**
     * Runs the network call off the UI thread and always posts a what=1 message, with a null
     * result when the input checks skip the call.
     */
    private void updateGroupDataToServer(final String NAME, final String DATA, final String ACTION_TYPE, final String SERIAL_NO) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] ret_data = null;

                // Add mode requires only non-empty DATA; NAME is passed as given.
                if (ACTION_TYPE.equalsIgnoreCase("A")) {
                    if (!DATA.equals("")) {
                        String[] grp_data = DATA.split("@!@");
                        if (grp_data != null && grp_data.length > 0) {
                            ArrayList<Map<String, String>> aryDev = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < grp_data.length; i++) {
                                String device_info = grp_data[i];
                                // Splits each member ID on "_" to build the server record. For
                                // example, "A1_S9" gives GMS_SERIAL_NO "A1" and SERIAL_NO "S9",
                                // while "B2" or any ID with a part count other than two gives
                                // SERIAL_NO set to the whole ID and GMS_SERIAL_NO "".
                                String[] dev_info = device_info.split("_");
                                // an ID of two "_"-separated parts holds the GMS serial and the serial
                                HashMap<String, String> devData = new HashMap<String, String>();
                                devData.put("SERIAL_NO", "");
                                devData.put("GMS_SERIAL_NO", "");
                                if (dev_info.length == 2) {
                                    devData.put("SERIAL_NO", dev_info[1]);
                                    devData.put("GMS_SERIAL_NO", dev_info[0]);
                                } else {
                                    devData.put("SERIAL_NO", device_info);
                                }
                                aryDev.add(devData);
                            }

                            // The device records are sent as one JSON array string, along with the
                            // stored account and password.
                            if (aryDev.size() > 0) {
                                JSONArray jsArray = new JSONArray(aryDev);
                                ret_data = AccountManagementUtil.insertGroupLst(user_account, user_password, NAME, jsArray.toString());
                            }
                        }
                    }
                } else if (ACTION_TYPE.equalsIgnoreCase("M")) {
                    // Modify mode also requires the group's server id, passed in as SERIAL_NO, and
                    // a non-empty name; if any is empty, no call is made and the handler reports
                    // failure.
                    if (!DATA.equals("") && !SERIAL_NO.equals("") && !NAME.equals("")) {
                        String[] grp_data = DATA.split("@!@");
                        if (grp_data != null && grp_data.length > 0) {

                            ArrayList<Map<String, String>> aryDev = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < grp_data.length; i++) {
                                String device_info = grp_data[i];
                                String[] dev_info = device_info.split("_");
                                HashMap<String, String> devData = new HashMap<String, String>();
                                devData.put("SERIAL_NO", "");
                                devData.put("GMS_SERIAL_NO", "");
                                if (dev_info.length == 2) {
                                    devData.put("SERIAL_NO", dev_info[1]);
                                    devData.put("GMS_SERIAL_NO", dev_info[0]);
                                } else {
                                    devData.put("SERIAL_NO", device_info);
                                }
                                aryDev.add(devData);
                            }
                            if (aryDev.size() > 0) {
                                JSONArray jsArray = new JSONArray(aryDev);
                                ret_data = AccountManagementUtil.updateGroupLst(user_account, user_password, SERIAL_NO, NAME, jsArray.toString());
                            }
                        }
                    }
                }

                // A fresh Message is built for each result; Handler_server reads the String[] from
                // obj.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = ret_data;
                Handler_server.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Calls deleteGroupLst on a worker thread and always posts what=2; an empty id skips the call
     * and posts a null result.
     */
    private void deleteGroupDataToServer(final String SERIAL_NO) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String[] ret_data = null;
                if (!SERIAL_NO.equals("")) {
                    ret_data = AccountManagementUtil.deleteGroupLst(user_account, user_password, SERIAL_NO);
                }

                Message msg = new Message();
                msg.what = 2;
                msg.obj = ret_data;
                Handler_server.sendMessage(msg);
            }
        }).start();
    }
}
