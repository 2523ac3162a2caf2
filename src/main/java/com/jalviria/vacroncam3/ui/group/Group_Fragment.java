/*
 * Shows the user's device groups in a list with search, add, edit and play actions. Login details
 * come from the activity's intent extras in onCreateView, or from Home_Fragment's static fields on
 * resume if the account is still empty. Each onResume then rebuilds spf_group_data: a signed-in
 * non-guest account gets a copy of Util.global_spf_group_data without group 9999, and any other
 * case reads the "group_list_sp" SharedPreferences. The private TreeViewAdapter reads
 * spf_group_data directly, so replacing or filtering that field and calling notifyDataSetChanged
 * redraws the rows. Search reloads the full list and drops non-matching names, add and edit open
 * UpdateGroupActivity with action type A or M, and play switches to tab 0. With the Wi-Fi connect
 * flag set, search and add are hidden and nothing is loaded.
 */
package com.jalviria.vacroncam3.ui.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.group.update_group.UpdateGroupActivity;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.main.SectionsPagerAdapter;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Group_Fragment extends Fragment {
    private static final String TAG = "GROUP";

    private View mView;
    ImageButton btn_search, btn_add;
    LinearLayout llNoData, llGroupList;
    ListView lv_group_list;
    EditText etSearchGroupName;
    String user_account = "";
    String user_password = "";
    String user_name = "";

    private TreeViewAdapter treeViewAdapter = null;
    /**
     * The rows the adapter draws. Loads replace this reference with a different list rather than
     * refilling it, so code must read the field each time instead of holding the old list.
     */
    ArrayList<HashMap<String,String>> spf_group_data = new ArrayList<HashMap<String,String>>();

    /**
     * Opened lazily on the first reload and then reused. The guest or no-account path reads the
     * group list from it.
     */
    SharedPreferences GROUP_SPF = null;
    private boolean bGuest_Login = false;
    /**
     * Taken from the WIFI_CONNECT extra. When true, onResume loads nothing, and the search and add
     * buttons stay hidden.
     */
    boolean bool_WIFI_CONNECT_Flag = false;

    public Group_Fragment() {}

    public static Group_Fragment newInstance() {
        return new Group_Fragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getExtras returns null when the launching intent carries no extras, so the activity must
        // be started with a bundle. Each string extra replaces its empty default only when
        // present.
        Bundle bundle = getActivity().getIntent().getExtras();
        if(bundle.getString("MAIL")!=null){ user_account = bundle.getString("MAIL"); }
        if(bundle.getString("PASSWORD")!=null){ user_password = bundle.getString("PASSWORD"); }
        if(bundle.getString("NAME")!=null){ user_name = bundle.getString("NAME"); }
        try {
            // Only "Y" or "N", in any letter case, change the flag, and any other value leaves it
            // false. Any failure while reading the extra is swallowed.
            if (bundle.getString("GUEST_LOGIN") != null) {
                if (bundle.getString("GUEST_LOGIN").equalsIgnoreCase("Y")) { bGuest_Login = true; }
                else if (bundle.getString("GUEST_LOGIN").equalsIgnoreCase("N")) { bGuest_Login = false; }
            }
        }catch (Exception e){}

        try {
            if (bundle.getString("WIFI_CONNECT") != null) {
                if (bundle.getString("WIFI_CONNECT").equalsIgnoreCase("Y")) { bool_WIFI_CONNECT_Flag = true; }
                else if (bundle.getString("WIFI_CONNECT").equalsIgnoreCase("N")) { bool_WIFI_CONNECT_Flag = false; }
            }
        }catch (Exception e){}

        mView = inflater.inflate(R.layout.fragment_group, container, false);
        btn_search = mView.findViewById(R.id.ibtnGroupSearch);
        btn_add = mView.findViewById(R.id.ibtnGroupAdd);
        llNoData = (LinearLayout) mView.findViewById(R.id.llNoData);
        llGroupList = mView.findViewById(R.id.llGroupList);
        lv_group_list = mView.findViewById(R.id.lv_group_list);
        etSearchGroupName = mView.findViewById(R.id.etSearchGroupName);
        // Forces the next reloadSPF_Group_Data to see a reload request; that method clears the
        // flag again.
        Util.bGroupDeviceListAll_Reload = true;

        setListener();

        // In Wi-Fi mode the no-data panel is shown from the start, because onResume will not load
        // any groups.
        if(bool_WIFI_CONNECT_Flag) {
            btn_search.setVisibility(View.INVISIBLE);
            btn_add.setVisibility(View.INVISIBLE);
            llNoData.setVisibility(View.VISIBLE);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("TAG", "Group_Fragment onResume");
        if(!bool_WIFI_CONNECT_Flag) {
            // Account details missing from the intent are copied from Home_Fragment's static
            // fields. The guest flag is taken from there only in this case as well.
            if (user_account.equals("")) {
                user_account = Home_Fragment.user_account;
                user_password = Home_Fragment.user_password;
                user_name = Home_Fragment.user_name;
                bGuest_Login = Home_Fragment.bGuest_Login;
            }
            reloadSPF_Group_Data();
        }
    }
    public void reloadSPF_Group_Data(){
        if(GROUP_SPF==null) { GROUP_SPF = getActivity().getSharedPreferences("group_list_sp", Context.MODE_PRIVATE); }
        Log.i("TAG", "Group_Fragment reloadSPF_Group_Data 000:"+Util.aryGroupDeviceListAll.size()+","+Util.bGroupDeviceListAll_Reload);
        try {
            // This step only clears the shared reload flag, whether the list is empty or a reload
            // was requested; no data is fetched here.
            if (Util.aryGroupDeviceListAll == null || Util.aryGroupDeviceListAll.size() == 0 || Util.bGroupDeviceListAll_Reload) {
                Util.bGroupDeviceListAll_Reload = false;
            }
        } catch (Exception e) { e.printStackTrace(); }

        // A signed-in non-guest user sees the in-memory global group list, and a guest or blank
        // account sees the groups saved in SharedPreferences.
        if(!bGuest_Login && !user_account.equals("")) {
            Log.i("TAG", "Group_Fragment reloadSPF_Group_Data 001");
            loadGroup_Data();
        }else{
            Log.i("TAG", "Group_Fragment reloadSPF_Group_Data 002");
            spf_group_data = Util.getSPF_Group_Data(GROUP_SPF, user_account);
        }
        if(spf_group_data!=null && spf_group_data.size()>0){
            llNoData.setVisibility(View.GONE);
            llGroupList.setVisibility(View.VISIBLE);
        }else{
            llNoData.setVisibility(View.VISIBLE);
            llGroupList.setVisibility(View.GONE);
        }
        // A new adapter is set on every reload, and its rows come from spf_group_data at the time
        // they are drawn.
        treeViewAdapter = new TreeViewAdapter(getActivity(), spf_group_data);
        lv_group_list.setAdapter(treeViewAdapter);
        treeViewAdapter.notifyDataSetChanged();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }


    /**
     * Replaces spf_group_data with a shallow clone of Util.global_spf_group_data, so the group
     * maps stay shared with the global list and only the list object is separate. The old list is
     * cleared before its reference is replaced. Only the first entry whose ID is "9999" is
     * removed. A group map with no "ID" key makes equals throw, because get returns null. An empty
     * or null global list gives a new empty list.
     */
    @SuppressLint("LongLogTag")
    private void loadGroup_Data(){
        if(Util.global_spf_group_data!=null && Util.global_spf_group_data.size()>0) {
            Log.i("TAG", "Group_Fragment loadGroup_Data 001:"+ Util.global_spf_group_data.size());
            spf_group_data.clear();
            spf_group_data = (ArrayList<HashMap<String, String>>) Util.global_spf_group_data.clone();

            Log.i("TAG", "Group_Fragment loadGroup_Data 003:"+spf_group_data.size());
            // remove default group(9999)
            for(int i=0;i<spf_group_data.size();i++){
                HashMap<String,String> hashMap = spf_group_data.get(i);
                String group_id = hashMap.get("ID");
                if(group_id.equals("9999")){
                    spf_group_data.remove(i);
                    break;
                }
            }
        }else{
            spf_group_data = new ArrayList<>();
            Log.i("TAG", "Group_Fragment loadGroup_Data 002:"+spf_group_data.size());
        }
    }
    private void checkEmptyGroup(){
        if(spf_group_data!=null && spf_group_data.size()>0){
            for(int i=0;i<spf_group_data.size();i++){
                HashMap<String,String> hashMap = spf_group_data.get(i);
                String device_each_id = hashMap.get("DATA");
                if(Util.aryGroupDeviceListAll!=null && Util.aryGroupDeviceListAll.size()>0){
                    boolean bFind = false;
                    for(int k=0;k<Util.aryGroupDeviceListAll.size();k++){
                        HashMap<String,String> hashMap_all = Util.aryGroupDeviceListAll.get(k);
                        String group_id = hashMap_all.get("ID");
                        if(device_each_id.indexOf(group_id)>=0){
                            bFind = true;
                            break;
                        }
                    }
                    if(!bFind){
                        spf_group_data.remove(i);
                    }
                }
            }
        }
    }
    /**
     * Its stored mlist is not read. Every method uses the outer spf_group_data field, so a list
     * swapped in by a load or a search shows up on the next notifyDataSetChanged without a new
     * adapter.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private ArrayList<HashMap<String,String>> mlist;

        public TreeViewAdapter(Context context, ArrayList<HashMap<String,String>> aryData)
        {
            myInflater = LayoutInflater.from(context);
            mlist = aryData;
        }

        /**
         * Also toggles the no-data and list panels, so each notifyDataSetChanged updates the empty
         * state as well as the rows.
         */
        public int getCount()
        {
            if(spf_group_data!=null && spf_group_data.size()>0){
                llNoData.setVisibility(View.GONE);
                llGroupList.setVisibility(View.VISIBLE);
            }else{
                llNoData.setVisibility(View.VISIBLE);
                llGroupList.setVisibility(View.GONE);
            }
            int count = spf_group_data.size();
            return count;
        }

        public Object getItem(int position)
        {
            return spf_group_data.get(position);
        }

        public long getItemId(int position)
        {
            // The row position doubles as the id, so ids are not stable across filtering.
            return position;
        }

        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call, ignoring convertView, and its click listeners
            // capture this position's group values.
            convertView = myInflater.inflate(R.layout.group_list, null);
            try {
                TextView name = convertView.findViewById(R.id.tvName);
                TextView count = convertView.findViewById(R.id.tvCount);
                LinearLayout llList = convertView.findViewById(R.id.llList);

                ImageButton btnUpdate = convertView.findViewById(R.id.ibtnUpdate);
                ImageButton btnPlay = convertView.findViewById(R.id.ibtnPlay);

                HashMap<String,String> hashMap = spf_group_data.get(pos);
                final String id = hashMap.get("ID");
                final String group_name = hashMap.get("NAME");
                final String member = hashMap.get("DATA");
                String mapp_id = hashMap.get("MAPPID");
                // A group with a non-empty MAPPID cannot be edited from here. If the "MAPPID",
                // "DATA" or "NAME" key is missing, the exception is caught below and the row is
                // returned partly filled.
                if(!mapp_id.equals("")) { btnUpdate.setVisibility(View.INVISIBLE); }
                // Members are separated by "@!@", so "a@!@b@!@c" shows "(3)". An empty DATA string
                // still splits into one element and shows "(1)".
                String[] member_list = member.split("@!@");
                name.setText(group_name);
                count.setText("("+member_list.length+")");

                // Opens the editor in modify mode "M" with this group's id, name and member
                // string, plus the account details and guest flag as Y or N.
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("TAG", "btnUpdate onClick:"+pos);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), UpdateGroupActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("ACTION_TYPE","M");
                        bundle.putString("USER_ACCOUNT", user_account);
                        bundle.putString("PASSWORD", user_password);
                        bundle.putString("M_GROUP_ID", id);
                        bundle.putString("M_GROUP_NAME", group_name);
                        bundle.putString("M_GROUP_DATA", member);
                        // DEVICE_LIST_ALL receives the same member string as M_GROUP_DATA.
                        bundle.putString("DEVICE_LIST_ALL", member);
                        bundle.putString("GUEST_LOGIN", bGuest_Login ? "Y":"N");
                        intent.putExtras(bundle);
                        Log.i("TAG", "btnUpdate.setOnClickListener 001:"+Util.aryGroupDeviceListAll.size());
                        startActivity(intent);
                    }
                });
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("TAG", "btnPlay onClick:"+pos);
                        // Home indexes the full group list; the list shown here may be
                        // filtered by search and lacks group 9999.
                        TabbedActivity.switchTab(0);
                        // indexOf compares maps with HashMap.equals, that is by content. It
                        // returns -1 when no equal group is in the global list.
                        SectionsPagerAdapter.changeToGroupList(Util.global_spf_group_data.indexOf(hashMap));
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Runs after every edit to the search field, including the clear done when the search box is
     * closed.
     */
    private TextWatcher TextWatcher_search = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){}
        @SuppressLint("LongLogTag")
        @Override
        public void afterTextChanged(Editable editable)
        {
            try {
                String SearchName = editable.toString();

                // The full list is re-read from its source on each keystroke before it is
                // narrowed.
                if(!bGuest_Login && !user_account.equals("")) {
                    loadGroup_Data();
                } else {
                    spf_group_data = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                }
                // The && binds tighter than ||. An empty search always goes on to the full reload,
                // and a non-empty search proceeds only when the reloaded list has rows.
                if(SearchName.equals("") || spf_group_data!=null && spf_group_data.size()>0) {
                    if(!SearchName.equals("")) {
                        // Collects the IDs of groups whose name does not contain the search text,
                        // ignoring case. For example, searching "cam" over "Cam A" (ID 1) and
                        // "Door" (ID 2) gives "2", so only Door is removed.
                        String devcie_search_id = "";
                        for (int i = 0; i < spf_group_data.size(); i++) {
                            HashMap<String, String> hashMap_each = spf_group_data.get(i);
                            String device_name = hashMap_each.get("NAME");
                            String device_id = hashMap_each.get("ID");
                            Log.i("TAG", "afterTextChanged etSearchGroupName 003:"+device_name+" , "+SearchName);
                            if (device_name.toLowerCase().indexOf(SearchName.toLowerCase())<0) { // name does not match, collect for removal
                                if (devcie_search_id.equals("")) {
                                    devcie_search_id = device_id;
                                } else {
                                    devcie_search_id = devcie_search_id+";"+device_id;
                                }
                            }
                        }

                        Log.i("TAG", "afterTextChanged etSearchGroupName 004:"+devcie_search_id);
                        try {
                            // The scan restarts after each removal so index shifts skip nothing.
                            // Matching is by whole ";"-delimited ID, so ID "1" does not match "3;12".
                            if (!devcie_search_id.equals("")) {
                                boolean bRemove = true;
                                while(bRemove) {
                                    bRemove = false;
                                    for (int i = 0; i < spf_group_data.size(); i++) {
                                        HashMap<String, String> hashMap_each = spf_group_data.get(i);
                                        String device_id = hashMap_each.get("ID");
                                        if ((";" + devcie_search_id + ";").indexOf(";" + device_id + ";") >= 0) {
                                            spf_group_data.remove(i);
                                            bRemove = true;
                                            Log.i("TAG", "afterTextChanged etSearchGroupName 005:"+i);
                                            break;
                                        }
                                    }
                                }
                            }
                        }catch (Exception e){}
                    }else{
                        // An empty search restores the full list through the normal reload, which
                        // also sets a new adapter.
                        reloadSPF_Group_Data();
                    }
                    // Without this call, the filtered list would not be redrawn, because the
                    // adapter is not told that spf_group_data changed.
                    treeViewAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e) {
                Log.d("TAG", "afterTextChanged err");
            }
        }
    };
    /**
     * Called from onCreateView after the views are found, so the buttons and the search field are
     * not null here.
     */
    private void setListener(){
        btn_add.setOnClickListener(btn_addClickListener);
        btn_search.setOnClickListener(btn_searchClickListener);
        etSearchGroupName.addTextChangedListener(TextWatcher_search);
    }


    /**
     * Hides the keyboard, then opens the editor in add mode "A" with only the account details and
     * guest flag, with no group fields.
     */
    private View.OnClickListener btn_addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_addClickListener");
            closeKey();

            Intent intent = new Intent();
            intent.setClass(getActivity(), UpdateGroupActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ACTION_TYPE","A");
            bundle.putString("USER_ACCOUNT", user_account);
            bundle.putString("PASSWORD", user_password );
            bundle.putString("GUEST_LOGIN", bGuest_Login ? "Y":"N");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Closing the search box first clears its text, which fires the watcher with an empty string
     * and restores the full list before the field is hidden.
     */
    private View.OnClickListener btn_searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_searchClickListener");
            if(etSearchGroupName.getVisibility()==View.VISIBLE) {
                etSearchGroupName.setText("");
                etSearchGroupName.setVisibility(View.INVISIBLE);
                closeKey();
            }else{
                etSearchGroupName.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hides the soft keyboard using the activity window's decor view token. Failures, such as the
     * fragment being detached, are logged and ignored.
     */
    public void closeKey(){
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "isSetShowSearch 關閉鍵盤失敗");
        }
    }
    /**
     * Redraws the group list on any message. It is bound to the Looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler()
    {
        @SuppressLint("LongLogTag")
        @Override
        public void handleMessage(Message paramMessage)
        {
            super.handleMessage(paramMessage);
            treeViewAdapter.notifyDataSetChanged();
            Log.i("TAG", "handler 001");
        }
    };

    /**
     * Redraws the group list only for message 2; every other message code is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler Handler_server = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2: {
                    treeViewAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
}
