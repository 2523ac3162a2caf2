/*
 * Runs the settings screen: onCreateView reads account, guest and Wi-Fi flags from the host
 * activity's intent extras, inflates the layout and wires the buttons and text watchers through
 * setListener, and onResume then falls back to Home_Fragment's static account fields and decides
 * which rows to show. Name and password edits and account deletion run an AccountManagementUtil
 * call on a new thread and post the result string to Handler_server, which updates the UI on the
 * main looper. Logout, deletion and a successful guest link finish the activity and return to
 * LoginActivity; the guest-link path does so from onDestroy through the isRestartApp flag.
 */
package com.jalviria.vacroncam3.ui.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

/**
 * Fragment holding two inline edit panels, cl_change_name and cl_change_pwd, over the settings
 * list; opening one hides the other, and closeDialog hides both.
 */
public class Settings_Fragment extends Fragment {

    Button btn_about, btn_sendmail, btn_open_pdf, btn_logout;
    Button btn_changename, btn_changepwd, btn_guest_connect, btn_delete_account;
    Button btn_save, btn_cancel, btn_close, btn_change_Share;
    Button btn_save2, btn_cancel2, btn_close2;
    /**
     * et_o_name holds the name to save; et_o_pwd and et_n_pwd are passed in that order to
     * UpdatePassWord2, and et_n_pwd's text becomes the stored password on success.
     */
    EditText et_o_name, et_o_pwd, et_n_pwd;
    ConstraintLayout cl_change_name, cl_change_pwd;
    ProgressBar loading_settings;
    /**
     * Row containers and their companion views are hidden in pairs by onResume to drop rows for
     * guest or Wi-Fi sessions.
     */
    ConstraintLayout cUserName, cPassword, cGuestConnect, cDeleteAccount;
    View vUserName, vPassword, vGuestConnect, vDeleteAccount;

    TextView tv_title;

    /**
     * These start empty so onResume can tell that no MAIL extra arrived and fall back to
     * Home_Fragment's static values; a null extra leaves the empty default.
     */
    String user_account = "";
    String user_password = "";
    String user_name = "";

    /**
     * Counts taps on tv_title toward the debug-log toggle; it is reset on each onResume and after
     * each toggle, so the ten taps must happen within one visible stretch.
     */
    int logCount = 0;

    private static final String TAG = "Log_Settings";
    /**
     * Support mail addresses picked by btn_sendmailClickListener from Util.getLanguages(): TW and
     * JP get their own, any other language gets the EN one.
     */
    private static final String EMAIL_TW = "service_tw@vendor.example";
    private static final String EMAIL_JP = "service_jp@vendor.example";
    private static final String EMAIL_EN = "service_en@vendor.example";
    /**
     * Manual links: the TW language gets PDF_LINK_TW, every other language PDF_LINK_EN.
     */
    private static final String PDF_LINK_EN = "https://www.vendor.example/download/MANUAL-EN.pdf";
    private static final String PDF_LINK_TW = "https://tw.vendor.example/download/MANUAL-TW.pdf";

    /**
     * Set at the end of onCreateView; setUserVisibleHint checks it so it does not touch the panels
     * before the views are bound.
     */
    private boolean isCreate = false;
    /**
     * Guest flag from the GUEST_LOGIN extra; onResume uses it to hide the name, password and
     * delete rows.
     */
    boolean bGuest_Login = false;
    /**
     * Request code passed to startActivityForResult for the guest-link sign-up; onActivityResult
     * matches on it.
     */
    public static int FUNC_GUEST_LINK = 1;
    /**
     * Set only by a successful guest-link result; onDestroy reads it to open LoginActivity after
     * the activity finishes, then clears it. Logout sets it false because it starts LoginActivity
     * itself.
     */
    boolean isRestartApp = false;
    LinearLayout llShareAdd = null;

    /**
     * From the WIFI_CONNECT extra, parsed like GUEST_LOGIN; for a non-guest session onResume hides
     * the account block and the share row when it is set.
     */
    boolean bool_WIFI_CONNECT_Flag = false;
    LinearLayout llUserAccount = null;

    /**
     * Takes no arguments; all inputs come from the host activity's intent and Home_Fragment's
     * static fields.
     */
    public static Settings_Fragment newInstance() {
        return new Settings_Fragment();
    }

    private View mView;

    /**
     * 般初始化 創建 data, 比較不會呼叫到的東西, 建議寫這裡
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 一般初始化 view , 自訂物件初始化, 常常會用到的會寫這裡
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Extras come from the host activity's intent, not fragment arguments, so they reflect how
        // the activity was started; each key is null-checked so a missing key keeps the empty
        // default.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras.getString("MAIL") != null) {
            user_account = extras.getString("MAIL");
        }
        if (extras.getString("PASSWORD") != null) {
            user_password = extras.getString("PASSWORD");
        }
        if (extras.getString("NAME") != null) {
            user_name = extras.getString("NAME");
        }

        // Parsed case-insensitively: "y" sets true, "N" sets false, and any other text such as
        // "yes" leaves bGuest_Login unchanged; the catch also leaves it unchanged.
        try {
            if (extras.getString("GUEST_LOGIN") != null) {
                if (extras.getString("GUEST_LOGIN").equalsIgnoreCase("Y")) {
                    bGuest_Login = true;
                } else if (extras.getString("GUEST_LOGIN").equalsIgnoreCase("N")) {
                    bGuest_Login = false;
                }
            }
        } catch (Exception ex) {
        }
        // Same parsing as GUEST_LOGIN, applied to WIFI_CONNECT.
        try {
            if (extras.getString("WIFI_CONNECT") != null) {
                if (extras.getString("WIFI_CONNECT").equalsIgnoreCase("Y")) {
                    bool_WIFI_CONNECT_Flag = true;
                } else if (extras.getString("WIFI_CONNECT").equalsIgnoreCase("N")) {
                    bool_WIFI_CONNECT_Flag = false;
                }
            }
        } catch (Exception ex) {
        }

        Log.d("TAG", "Settings_Fragment 001 onCreateView:" + user_account + "," + bGuest_Login);
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // container itself.
        mView = inflater.inflate(R.layout.fragment_settings, container, false);
        btn_about = mView.findViewById(R.id.btn_about);
        btn_sendmail = mView.findViewById(R.id.btn_sendmail);
        btn_open_pdf = mView.findViewById(R.id.btn_open_pdf);
        btn_changename = mView.findViewById(R.id.btn_changename);
        btn_changepwd = mView.findViewById(R.id.btn_changepwd);
        btn_guest_connect = mView.findViewById(R.id.btn_guest_connect);
        btn_delete_account = mView.findViewById(R.id.btn_AccountDelete);
        btn_logout = mView.findViewById(R.id.btn_logout);
        cl_change_name = mView.findViewById(R.id.cl_change_name);
        et_o_name = mView.findViewById(R.id.et_o_name);
        btn_save = mView.findViewById(R.id.btn_save);
        btn_cancel = mView.findViewById(R.id.btn_cancel);
        btn_close = mView.findViewById(R.id.btn_close);
        cl_change_pwd = mView.findViewById(R.id.cl_change_pwd);
        et_o_pwd = mView.findViewById(R.id.et_o_pwd);
        et_n_pwd = mView.findViewById(R.id.et_n_pwd);
        btn_save2 = mView.findViewById(R.id.btn_save2);
        btn_cancel2 = mView.findViewById(R.id.btn_cancel2);
        btn_close2 = mView.findViewById(R.id.btn_close2);
        loading_settings = mView.findViewById(R.id.loading_settings);
        cUserName = mView.findViewById(R.id.cUserName);
        cPassword = mView.findViewById(R.id.cPassword);
        cGuestConnect = mView.findViewById(R.id.cGuestConnect);
        cDeleteAccount = mView.findViewById(R.id.cAccountDelete);
        vUserName = mView.findViewById(R.id.vUserName);
        vPassword = mView.findViewById(R.id.vPassword);
        vGuestConnect = mView.findViewById(R.id.vGuestConnect);
        vDeleteAccount = mView.findViewById(R.id.vAccountDelete);
        btn_change_Share = mView.findViewById(R.id.btn_changeShare);
        llShareAdd = mView.findViewById(R.id.llshareAdd);
        llUserAccount = mView.findViewById(R.id.llUserAccount);
        tv_title = mView.findViewById(R.id.tv_title);

        // Listeners are bound before isCreate is set, and onResume runs later in the lifecycle, so
        // the visibility logic there works on bound views.
        setListener();
        isCreate = true;
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A half-finished tap sequence on the title is discarded whenever the screen comes back.
        logCount = 0;
        Log.d(TAG, "Settings_Fragment onResume");

        // An empty account means the intent carried no MAIL, so all four values, including the
        // guest flag, are taken from Home_Fragment; a non-empty account keeps the intent values as
        // they are.
        if (user_account.equals("")) {
            user_account = Home_Fragment.user_account;
            user_password = Home_Fragment.user_password;
            user_name = Home_Fragment.user_name;
            bGuest_Login = Home_Fragment.bGuest_Login;
        }
        Log.d("TAG", "Settings_Fragment 001 onResume:" + user_account + "," + bGuest_Login);

        // Guest: hide the name, password and delete rows with their companion views and shrink the
        // account block to a fixed 160, which LayoutParams.height takes as pixels.
        if (bGuest_Login == true) {
            cUserName.setVisibility(View.GONE);
            cPassword.setVisibility(View.GONE);
            cDeleteAccount.setVisibility(View.GONE);
            vUserName.setVisibility(View.GONE);
            vPassword.setVisibility(View.GONE);
            vDeleteAccount.setVisibility(View.GONE);

            ViewGroup.LayoutParams layoutParams = llUserAccount.getLayoutParams();
            layoutParams.height = 160;
            llUserAccount.setLayoutParams(layoutParams);
        } else {
            // Non-guest over Wi-Fi hides the whole account block and the share row; a non-guest
            // without Wi-Fi hides the guest-connect row and its companion view.
            if (bool_WIFI_CONNECT_Flag) {
                llUserAccount.setVisibility(View.GONE);
                llShareAdd.setVisibility(View.GONE);
            } else {
                cGuestConnect.setVisibility(View.GONE);
                vGuestConnect.setVisibility(View.GONE);
            }


        }
        // The share row is shown only for a non-guest, non-Wi-Fi session with both account and
        // password non-empty; every other case hides it, and VISIBLE is set explicitly so the row
        // comes back on a later resume.
        if (user_account.equals("") || user_password.equals("")) {
            llShareAdd.setVisibility(View.GONE);
        } else if (bGuest_Login == true) {
            llShareAdd.setVisibility(View.GONE);
        } else {
            if (bool_WIFI_CONNECT_Flag) {
                llShareAdd.setVisibility(View.GONE);
            } else {
                llShareAdd.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 一般釋放資源的地方
     */
    @Override
    public void onDestroy() {
        // super.onDestroy runs first, then the login screen is started only when a guest link
        // succeeded; the flag is cleared before the launch.
        Log.i("TAG", "Settings_Fragment onDestroy():" + isRestartApp);
        super.onDestroy();

        if (isRestartApp == true) {
            isRestartApp = false;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent callIntent) {

        super.onActivityResult(requestCode, resultCode, callIntent);

        // A resultCode of -1 is Activity.RESULT_OK; other results or request codes are ignored,
        // and callIntent is only read on the success path.
        if (requestCode == FUNC_GUEST_LINK && resultCode == -1) {
            Log.i("TAG",
                    "onActivityResult mail:" + callIntent.getStringExtra("MAIL") + ",name:" + callIntent.getStringExtra("NAME"));
            // onDestroy restarts the login screen once the activity is finished
            isRestartApp = true;
            getActivity().finish();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // When the fragment stops being visible after creation, both edit panels close so they are
        // not still open on return; isCreate and the null checks skip calls made before the views
        // exist.
        super.setUserVisibleHint(isVisibleToUser);

        if (isCreate && !isVisibleToUser) {
            if (cl_change_pwd != null) {
                cl_change_pwd.setVisibility(View.GONE);
            }

            if (cl_change_name != null) {
                cl_change_name.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Cancel and close share one listener per panel, so both just hide that panel and the keyboard
     * without saving; the three text watchers drive whether btn_save and btn_save2 are enabled.
     */
    private void setListener() {


        btn_about.setOnClickListener(btn_aboutClickListener);
        btn_sendmail.setOnClickListener(btn_sendmailClickListener);
        btn_open_pdf.setOnClickListener(btn_open_pdfClickListener);
        btn_changename.setOnClickListener(btn_changenameClickListener);
        btn_changepwd.setOnClickListener(btn_changepwdClickListener);
        btn_guest_connect.setOnClickListener(btn_guestConnectClickListener);
        btn_close.setOnClickListener(btn_closeClickListener);
        btn_cancel.setOnClickListener(btn_closeClickListener);
        btn_close2.setOnClickListener(btn_close2ClickListener);
        btn_cancel2.setOnClickListener(btn_close2ClickListener);
        btn_save.setOnClickListener(btn_saveClickListener);
        btn_save2.setOnClickListener(btn_save2ClickListener);
        et_o_name.addTextChangedListener(TextWatcher_name);
        et_n_pwd.addTextChangedListener(TextWatcher_n_pwd);
        et_o_pwd.addTextChangedListener(TextWatcher_o_pwd);
        tv_title.setOnClickListener(tv_titleClickListener);
        btn_logout.setOnClickListener(btn_logoutClickListener);
        btn_change_Share.setOnClickListener(btn_changeShareClickListener);
        btn_delete_account.setOnClickListener(btn_DeleteAccountClickListener);
    }

    /**
     * Two confirmation dialogs in a row, neither dismissable by back or an outside touch; only the
     * second positive button starts the deletion. The call uses Home_Fragment's static account and
     * password, not this fragment's fields.
     */
    private View.OnClickListener btn_DeleteAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_DeleteAccountClickListener");

            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(getActivity().getResources().getString(R.string.delete_account))
                    .setMessage(getActivity().getResources().getString(R.string.delete_account_msg1))
                    .setPositiveButton(getActivity().getResources().getString(R.string.delete_account_confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichbutton) {

                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(getActivity().getResources().getString(R.string.delete_account))
                                    .setMessage(getActivity().getResources().getString(R.string.delete_account_msg2))
                                    .setPositiveButton(getActivity().getResources().getString(R.string.delete_account_confirm), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichbutton) {

                                            loading_settings.setVisibility(View.VISIBLE);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(TAG, "btn_DeleteAccountClickListener confirm:" + Home_Fragment.user_account);

                                                    // The server value is the second array element, read
                                                    // only when the array has at least three; a null or
                                                    // shorter array leaves "", which case 101 of
                                                    // Handler_server treats as a failure.
                                                    String[] delete = AccountManagementUtil.deleteAccount(Home_Fragment.user_account, Home_Fragment.user_password);
                                                    String server_value = "";
                                                    if (delete != null && delete.length >= 3) {
                                                        server_value = delete[1];
                                                    }

                                                    // Code 101 routes the result to the deletion branch
                                                    // of Handler_server, which runs on the main looper
                                                    // so the branch can touch views.
                                                    Message msg = new Message();
                                                    msg.what = 101;
                                                    msg.obj = server_value;
                                                    Handler_server.sendMessage(msg);
                                                }
                                            }).start();
                                        }
                                    })
                                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();


        }
    };

    /**
     * Opens ShareAddActivity with this fragment's account and password as the MAIL and PASSWORD
     * extras; no result is awaited.
     */
    private View.OnClickListener btn_changeShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_changeShareClickListener");

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("MAIL", user_account);
            bundle.putString("PASSWORD", user_password);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ShareAddActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btn_logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_logoutClickListener");

            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(getActivity().getResources().getString(R.string.Msg))
                    .setMessage(getActivity().getResources().getString(R.string.logout_msg))
                    .setPositiveButton(getActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichbutton) {

                            // Logout sets the login, Wi-Fi simple login and guest flags to "N";
                            // unlike account deletion, it leaves the remembered-account setting
                            // and stored account values as they are.
                            AccountManagementUtil.saveIsLogin(getActivity(), "N");
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(getActivity(), "N");
                            AccountManagementUtil.saveIsGuestLogin(getActivity(), "N");
                            isRestartApp = false;
                            // finish only schedules the close, so the activity is still attached
                            // for the startActivity that follows.
                            getActivity().finish();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    };

    // Tapping the title ten times toggles the debug log output
    private View.OnClickListener tv_titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "tv_titleClickListener");

            // For example, taps one to nine only count; the tenth flips Util.isShowLog, shows OPEN
            // or CLOSE, and resets the count so the next toggle needs ten more taps.
            logCount++;
            if (logCount >= 10) {

                Util.isShowLog = !Util.isShowLog;
                if (Util.isShowLog) {
                    Toast.makeText(getActivity(), "OPEN", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "CLOSE", Toast.LENGTH_SHORT).show();
                }
                logCount = 0;
            }
        }
    };

    private TextWatcher TextWatcher_o_pwd = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


        }


        @Override
        public void afterTextChanged(Editable s) {

            // btn_save2 is enabled only when both password fields are non-empty, so this checks
            // the other field's current text; TextWatcher_n_pwd does the same from the other side,
            // so editing either field keeps the state right.
            if (s.length() > 0 && et_n_pwd.getText().toString().length() > 0) {
                btn_save2.setBackgroundResource(R.drawable.signup_btn);
                btn_save2.setEnabled(true);
            } else {
                btn_save2.setBackgroundResource(R.drawable.signup_btn_no);
                btn_save2.setEnabled(false);
            }


        }
    };

    private TextWatcher TextWatcher_n_pwd = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


        }


        @Override
        public void afterTextChanged(Editable s) {

            // Mirror of TextWatcher_o_pwd, checking et_o_pwd instead.
            if (s.length() > 0 && et_o_pwd.getText().toString().length() > 0) {
                btn_save2.setBackgroundResource(R.drawable.signup_btn);
                btn_save2.setEnabled(true);
            } else {
                btn_save2.setBackgroundResource(R.drawable.signup_btn_no);
                btn_save2.setEnabled(false);
            }


        }
    };

    private TextWatcher TextWatcher_name = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


        }


        @Override
        public void afterTextChanged(Editable s) {

            // The name only has to be non-empty; whitespace-only text counts as non-empty and
            // enables save.
            if (s.length() > 0) {
                btn_save.setBackgroundResource(R.drawable.signup_btn);
                btn_save.setEnabled(true);
            } else {
                btn_save.setBackgroundResource(R.drawable.signup_btn_no);
                btn_save.setEnabled(false);
            }


        }
    };

    private View.OnClickListener btn_saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "btn_saveClickListener");
            try {

                // An empty name field gets the incomplete-info toast; otherwise the spinner shows
                // and the update runs on a new thread.
                if (et_o_name.equals("") || et_o_name.length() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.inof_incomplete), Toast.LENGTH_LONG).show();
                } else {
                    loading_settings.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The call uses Home_Fragment's static account and password with the
                            // typed name; code 12 routes the returned string to the name branch of
                            // Handler_server.
                            String server_value = AccountManagementUtil.UpdateUserName(Home_Fragment.user_account, Home_Fragment.user_password, et_o_name.getText().toString());
                            Message msg = new Message();
                            msg.what = 12;
                            msg.obj = server_value;
                            Handler_server.sendMessage(msg);
                        }
                    }).start();
                }
            } catch (Exception ex) {
                Log.d(TAG, "btn_saveClickListener err");
            }
        }
    };

    private View.OnClickListener btn_save2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "btn_save2ClickListener");
            try {

                // Both password fields must be non-empty before the request is sent.
                if (et_o_pwd.equals("") || et_o_pwd.length() <= 0 || et_n_pwd.equals("") || et_n_pwd.length() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.inof_incomplete), Toast.LENGTH_LONG).show();
                } else {
                    loading_settings.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 11 routes the returned string to the password branch of
                            // Handler_server.
                            String server_value = AccountManagementUtil.UpdatePassWord2(Home_Fragment.user_account, et_o_pwd.getText().toString(), et_n_pwd.getText().toString());
                            Message msg = new Message();
                            msg.what = 11;
                            msg.obj = server_value;
                            Handler_server.sendMessage(msg);
                        }
                    }).start();
                }
            } catch (Exception ex) {
                Log.d(TAG, "btn_saveClickListener err");
            }

        }
    };

    private View.OnClickListener btn_close2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The keyboard is hidden before the panel; the typed text stays in the fields until
            // btn_changepwdClickListener clears them on the next open.
            Log.d(TAG, "btn_closeClickListener");
            closeKey();
            cl_change_pwd.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener btn_closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hides the keyboard and the name panel without saving; reopening the panel refills
            // the field from user_name.
            Log.d(TAG, "btn_closeClickListener");
            closeKey();
            cl_change_name.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener btn_changenameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "btn_changenameClickListener");

            // Prefilled with the current user_name, which setUserName updates after a successful
            // save; setText also fires TextWatcher_name, which sets btn_save's state.
            et_o_name.setText(user_name);

            cl_change_pwd.setVisibility(View.GONE);
            cl_change_name.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener btn_changepwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_changepwdClickListener");

            // Both fields start empty and save starts disabled until the watchers see text in
            // both.
            et_o_pwd.setText("");
            et_n_pwd.setText("");

            btn_save2.setBackgroundResource(R.drawable.signup_btn_no);
            btn_save2.setEnabled(false);

            cl_change_name.setVisibility(View.GONE);
            cl_change_pwd.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener btn_guestConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_guestConnectClickListener");

            // The sign-up screen gets the account, the password and the localized guest string as
            // NAME; it is started for result with FUNC_GUEST_LINK so onActivityResult can finish
            // this activity on success.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("MAIL", user_account);
            bundle.putString("PASSWORD", user_password);
            bundle.putString("NAME", getResources().getString(R.string.guest));
            intent.putExtras(bundle);
            intent.setClass(getActivity(), GuestLinkSignUPActivity.class);
            startActivityForResult(intent, FUNC_GUEST_LINK);
        }
    };

    private View.OnClickListener btn_aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_aboutClickListener");

            // Closes the keyboard and both edit panels first so they are not left behind the about
            // dialog.
            closeKey();
            closeDialog();
            Util.showAboutDialog(getActivity());
        }
    };

    private View.OnClickListener btn_open_pdfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            closeKey();
            closeDialog();
            // TW selects the TW manual; any other language, JP included, gets the EN one.
            String link = PDF_LINK_EN;
            if (Util.getLanguages().equals("TW")) {
                link = PDF_LINK_TW;
            }
            Log.d(TAG, "btn_open_pdfClickListener");

            // The first attempt asks for a handler of a PDF-typed view of the remote link.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link), "application/pdf");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No PDF viewer is installed, so the link is opened without a type instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e2) {
                    // Neither intent found a handler, so the tap ends with only a log line and no
                    // message to the user.
                    Log.d(TAG, "btn_open_pdfClickListener no activity");
                }
            }
        }
    };


    private View.OnClickListener btn_sendmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeKey();
            closeDialog();
            // EN is the default; TW and JP switch to their own address.
            String mailTo = EMAIL_EN;
            String language = Util.getLanguages();
            if (language.equals("TW")) {
                mailTo = EMAIL_TW;
            } else if (language.equals("JP")) {
                mailTo = EMAIL_JP;
            }
            Log.d(TAG, "btn_sendmailClickListener");

            // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; subject and body
            // start empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + mailTo));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // resolveActivity checks for a handler first, so a device without a mail app gets the
            // no_mail toast instead of an ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_mail), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Hides both inline panels; the about, manual and mail actions call it before leaving the
     * screen.
     */
    private void closeDialog() {
        cl_change_pwd.setVisibility(View.GONE);
        cl_change_name.setVisibility(View.GONE);
    }

    /**
     * Stores the name locally, then pushes it to the first fragment in the fragment manager, cast
     * to Home_Fragment; any failure there, such as a wrong type or an empty list, is caught and
     * only the local value changes.
     */
    private void setUserName(String name) {
        user_name = name;
        try {
            FragmentManager fragmentManager_Home = getFragmentManager();
            Home_Fragment fragment_home = (Home_Fragment) fragmentManager_Home.getFragments().get(0);
            fragment_home.setUserName(name);
        } catch (Exception ex) {

        }
    }

    /**
     * Same pattern as setUserName, for the password.
     */
    private void setUserPassword(String pwd) {
        user_password = pwd;
        try {
            FragmentManager fragmentManager_Home = getFragmentManager();
            Home_Fragment fragment_home = (Home_Fragment) fragmentManager_Home.getFragments().get(0);
            fragment_home.setUserPassword(user_password);
        } catch (Exception e) {

        }
    }

    /**
     * Bound to the main looper so the worker threads can post results that touch views; msg.obj
     * carries the server string, or "" from a failed delete call.
     */
    Handler Handler_server = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            String value_server = (String) msg.obj;
            switch (msg.what) {

                // Password result: the panel closes whatever the outcome; "000" stores et_n_pwd's
                // text here and in Home_Fragment, "-1" shows the generic update_failed text, and
                // any other string is shown as the server sent it.
                case 11:
                    loading_settings.setVisibility(View.GONE);
                    cl_change_pwd.setVisibility(View.GONE);

                    if (value_server.equals("000")) {
                        setUserPassword(et_n_pwd.getText().toString());
                    } else if (value_server.equals("-1")) {
                        AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.update_failed));
                    } else {
                        AccountManagementUtil.ShowLog(getActivity(), value_server);
                    }
                    closeKey();
                    break;
                // The name result follows the same three-way pattern, storing et_o_name's text on
                // "000".
                case 12:
                    loading_settings.setVisibility(View.GONE);
                    cl_change_name.setVisibility(View.GONE);
                    if (value_server.equals("000")) {
                        setUserName(et_o_name.getText().toString());
                    } else if (value_server.equals("-1")) {
                        AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.update_failed));
                    } else {
                        AccountManagementUtil.ShowLog(getActivity(), value_server);
                    }
                    closeKey();
                    break;
                // Deletion: "000" shows the success text, clears the login, remember and stored
                // account values, then finishes and opens LoginActivity; any other value,
                // including "", shows the failure text and stays on this screen.
                case 101:
                    closeKey();
                    loading_settings.setVisibility(View.GONE);
                    if (value_server.equals("000")) {
                        AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.delete_account_msg_000));
                        AccountManagementUtil.saveIsLogin(getActivity(), "N");
                        AccountManagementUtil.saveAccountIsRemember(getActivity(), "N");
                        AccountManagementUtil.saveIsLoginAccountDate(getActivity(), "", "");

                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.delete_account_msg_999));
                    }
                    break;
            }
        }
    };


    /**
     * 關閉鍵盤
     */
    public void closeKey() {
        // Hides the keyboard using the decor view's window token, so it works whichever field had
        // focus; any exception here, for example with no attached activity, is caught and logged.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ex) {
            Log.d(TAG, "isSetShowSearch 關閉鍵盤失敗");
        }
    }


}
