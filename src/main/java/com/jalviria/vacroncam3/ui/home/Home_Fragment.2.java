package com.jalviria.vacroncam3.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.main.SectionsPagerAdapter;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import java.util.ArrayList;

public class Home_Fragment extends Fragment {
    private ImageButton ibtn_notice;
    private ListView lvDeviceList;
    MyAdapter adapter = null;
    private ConstraintLayout cl_nolist;
    private ProgressBar loadingProgressBar;
    /**
     * Static, so the value is shared by every instance and outlives this fragment.
     */
    public static boolean bGuest_Login = false;
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<>();
    public static String user_account = "";
    boolean isFullViseo = false;
    /**
     * -1 means no row is in full view; it is only used when isFullViseo is true.
     */
    int positionFull = -1;
    ArrayList<String> ALL_DName = new ArrayList<>();
    /**
     * Each handler here is an anonymous inner class bound to the thread that creates the fragment,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("HandlerLeak")
/**
 * Handles the device list load result, share prompts and group list reloads.
 */
    private Handler Handler_server = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every case reads obj as a String, but only cases 6, 16 and 100 use it; messages for
            // 99, 101 and 102 may carry no obj.
            String message = (String) msg.obj;
            int msgwhat = msg.what;
            switch (msgwhat) {
                case 6:
                    try {
                        loadingProgressBar.setVisibility(View.GONE);
                        // "000" means success; "-2" and "-1" are ignored without a message, and
                        // any other text is shown to the user as is.
                        if (message.equals("000")) {
                            if (isFullViseo) {
                                lvDeviceList.smoothScrollToPositionFromTop(positionFull, 0);
                            }
                        } else if (message.equals("-2")) ;
                        else if (message.equals("-1")) ;
                        else {
                            AccountManagementUtil.ShowLog(getActivity(), message);
                        }
                        // Which view is shown depends only on whether ALL_listviewData has
                        // entries, not on the result code above.
                        if (ALL_listviewData.size() > 0) {
                            cl_nolist.setVisibility(View.GONE);
                            Log.i("TAG", "GET_LIST_Handler:" + ALL_listviewData.size() + "," + ALL_DName.size());
                            // This must run before the guest branch, which reads group data from
                            // GROUP_SPF, and GROUP_SPF starts out null.
                            init_SPF();
                            if (bGuest_Login) {
                                // Guests reload the group data kept in GROUP_SPF under
                                // user_account into the shared Util.global_spf_group_data.
                                Util.global_spf_group_data = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                            }
                            checkGroupListforAdd();
                            addGroupOtherList();
                            lvDeviceList.setVisibility(View.VISIBLE);
                            // Group mode is used only when group data exists and has at least one
                            // entry; otherwise the plain device list is shown.
                            if (isGroupListMode && (Util.global_spf_group_data != null)
                                    && (Util.global_spf_group_data.size() > 0)) {
                                ProcessGroup_List(0);
                            } else {
                                adapter = new MyAdapter(getActivity().getApplicationContext(), new ArrayList<ListViewData>());
                                try {
                                    if (adapter != null) {
                                        lvDeviceList.setAdapter(adapter);
                                        // Restores the row position saved in TabbedActivity and
                                        // restarts that row's video. Any exception here is
                                        // swallowed by the catch.
                                        lvDeviceList.setSelection(TabbedActivity.Hone_Fragment_ListView_POS);
                                        ALL_listviewData.get(TabbedActivity.Hone_Fragment_ListView_POS).getDeviceListView().playVideo();


                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            lvDeviceList.setVisibility(View.GONE);
                            cl_nolist.setVisibility(View.VISIBLE);
                        }
                        // Runs for both empty and non-empty lists, so the group tab is refreshed
                        // after every load.
                        SectionsPagerAdapter.reloadGroupList();
                    } catch (Exception e) {
                    }
                    break;
                case 16:
                    if (!message.equals("")) {
                        AccountManagementUtil.ShowLog(getActivity(), message);
                    }
                    break;
                case 80:
                    try {
                        adapter = new MyAdapter(getActivity().getApplicationContext(), new ArrayList<ListViewData>());
                        if (adapter != null) {
                            lvDeviceList.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 99:        //共享推播
                    Log.i("TAG", "Handler_server 99 001:" + TabbedActivity.share_name + "," + TabbedActivity.share_count);
                    AlertDialog.Builder builder_999;
                    builder_999 = new AlertDialog.Builder(getActivity());
                    // The dialog cannot be cancelled, so the user must pick one of its buttons to
                    // close it.
                    builder_999.setCancelable(false);
                    builder_999.setTitle(getActivity().getString(R.string.share_device));
                    String account_99 = "";
                    try {
                        // share_email holds the sharer's account Base64-encoded; it is decoded
                        // only for display. If decoding fails, account_99 stays empty and the
                        // dialog still shows.
                        account_99 = new String(Base64.decode(TabbedActivity.share_email.getBytes("UTF-8"), Base64.DEFAULT));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String language = Util.getLanguage(getActivity());
                    String cty_999 = Util.getCountry(getActivity());
                    // Only zh-TW gets this word order; every other locale uses the layout in the
                    // else branch.
                    if (language.equalsIgnoreCase("zh") && cty_999.equalsIgnoreCase("TW")) {

                        if (TabbedActivity.share_type.equals("M")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + TabbedActivity.share_count + " " + getActivity().getString(R.string.share_msg10) + getActivity().getString(R.string.share_msg02));
                        } else if (TabbedActivity.share_type.equals("G")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        } else {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        }
                    } else {
                        if (TabbedActivity.share_type.equals("M")) {
                            builder_999.setMessage(TabbedActivity.share_count + " " + getActivity().getString(R.string.share_msg01) + " "
                                    + account_99 + "  " + getActivity().getString(R.string.share_msg02));
                        } else if (TabbedActivity.share_type.equals("G")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg11) + " " + TabbedActivity.share_name + " " + getActivity().getString(R.string.share_msg00) + " " + account_99 + " " + getActivity().getString(R.string.share_msg02));
                        } else {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        }
                    }
                    builder_999.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    // The detail button is added only for multi-device shares, whose names list
                    // can be split.
                    if (TabbedActivity.share_type.equals("M")) {
                        builder_999.setNeutralButton(getActivity().getString(R.string.share_detail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // For type "M", share_name holds the device names joined by "@@".
                                // For example, "A@@B" gives two "name : ..." lines; a name with no
                                // "@@" gives one line.
                                String[] dtail = TabbedActivity.share_name.split("@@");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setTitle(getActivity().getString(R.string.share_detail01));
                                String dv_name = "";
                                for (int y = 0; y < dtail.length; y++) {
                                    if (dv_name.equals("")) {
                                        dv_name = "  " + getActivity().getString(R.string.p2p_info_name) + " : " + dtail[y];
                                    } else {
                                        dv_name = dv_name + "\n  " + getActivity().getString(R.string.p2p_info_name) + " : " + dtail[y];
                                    }

                                }
                                builder.setMessage(dv_name);
                                builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Message msgShowShare99 = new Message();
                                        msgShowShare99.what = 99;
                                        // Closing the detail dialog re-posts what 99 with no obj,
                                        // which rebuilds and reopens this share prompt so the user
                                        // can still accept or cancel.
                                        Handler_server.sendMessage(msgShowShare99);
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                    builder_999.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Accepting needs both the raw share_email and share_serial_no to be
                            // non-empty; otherwise only the share_fail message is shown.
                            if (!TabbedActivity.share_email.equals("") && !TabbedActivity.share_serial_no.equals("")) {
                                if (Util.haveInternet(getActivity())) {
                                    Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_serial_no + "," + TabbedActivity.share_type);
                                    // An empty share_type means a single-device share; "M", "G" or
                                    // any other value goes to the multi-share path.
                                    if (TabbedActivity.share_type.equals("")) {        //單一共享
                                        append_single_share_data();
                                    } else {
                                        append_muti_share_data();
                                    }
                                } else {
                                    AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.toConnInternet));
                                }
                            } else {
                                AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.share_fail));
                            }

                        }
                    });
                    builder_999.create().show();
                    Log.i("TAG", "Handler_server 99 002");
                    break;
                case 100:           //處理群組邏輯
                    if (!message.equals("")) {
                        AccountManagementUtil.ShowLog(getActivity(), message);
                    }
                    // The flag is set before reload() so that the reload also rebuilds the group
                    // device list.
                    Util.bGroupDeviceListAll_Reload = true;
                    reload();
                    SectionsPagerAdapter.reloadGroupList();
                    break;
                case 101:
                    // Waits 500 ms before running runnableGMS_DATA on handler_GMS_status.
                    handler_GMS_status.postDelayed(runnableGMS_DATA, 500);
                    break;

                case 102:
                    ALL_listviewData.get(TabbedActivity.Hone_Fragment_ListView_POS).getDeviceListView().playVideo();
                    break;
            }
        }
    };
    private Handler handler_GMS_status = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private boolean isGroupListMode = false;
    SharedPreferences GROUP_SPF = null;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // what 1 hides the search UI; other codes are ignored.
                    isSetShowSearch(false);
                    break;
            }
        }
    };


    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 15:
                    try {
                        String[] dataMsg = (String[]) msg.obj;
                        // A reply must have exactly two entries with a non-empty first one.
                        // Otherwise the simple-login flag is set to "N", this activity is finished
                        // and the login screen is started.
                        if ((dataMsg.length != 2) || dataMsg[0].equals("")) {
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(getActivity(), "N");
                            getActivity().finish();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 91:
                    // obj must be the DeviceListView whose video should start.
                    DeviceListView Change_View = (DeviceListView) msg.obj;
                    Change_View.playVideo();
                    break;
                // 101 and 102 switch the notice button between its "y" and "n" images.
                case 101:
                    ibtn_notice.setImageResource(R.drawable.tap_btn_notice_y);
                    break;
                case 102:
                    ibtn_notice.setImageResource(R.drawable.tap_btn_notice_n);
                    break;
            }
        }
    };

}
