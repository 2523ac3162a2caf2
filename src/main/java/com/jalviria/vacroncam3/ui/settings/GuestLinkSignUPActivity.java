/*
 * Lets a user who has been using the app without an account log in or register by email or, when
 * the language is TW, by phone, and then moves the locally stored guest devices and groups onto
 * that account. Three panels are switched by visibility: a chooser, a login form and a
 * registration form, with currTap tracking the panel and btn_type tracking which of the four modes
 * is active. Text watchers enable the buttons as input becomes valid. Confirmed clicks run the
 * blocking network calls on plain threads, which report back through myHandler messages so that
 * views are only touched on the main thread. A login, whether direct or right after registration,
 * goes through upLoadToServer, which uploads the guest devices, then the groups with their serial
 * numbers remapped, and on success records the login, clears the guest list and finishes with
 * RESULT_OK. A separate timeHandler drives a per-second countdown after a verification code has
 * been requested.
 */
package com.jalviria.vacroncam3.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestLinkSignUPActivity extends AppCompatActivity {

    private static final String TAG = "Log_SignUP";

    private Button ib_email_login, ib_phone_login, ib_email_reg, ib_phone_reg, btn_login_signup, btn_verification_reg, btn_signup_reg;
    private EditText et_mail, et_phone, et_passwd, et_mail_reg, et_phone_reg, et_verification_reg, et_name, et_passwd_reg,
            et_passwd_reg_confirm;

    private ConstraintLayout cs_tap0, cs_tap1, cs_tap2;

    /**
     * Mode values for btn_type: 0 is email login, 1 is phone login and 2 is email registration;
     * the phone registration mode uses the literal 3 throughout the code.
     */
    private static final int TYPE0 = 0, TYPE1 = 1, TYPE2 = 2;

    /**
     * Active mode, set by the four chooser buttons and read by the watchers, the verification
     * request and both submit dialogs; it starts at 0, so the login watchers treat the form as
     * email login until a chooser button is pressed.
     */
    private int btn_type = 0;
    /**
     * Guest devices parsed once in onCreate by getGuestData and later uploaded by
     * uploadGuestDataToServer; each entry is the map form of one JSON device object.
     */
    private ArrayList<Map<String, Object>> aryGuestData = new ArrayList<Map<String, Object>>();

    /**
     * Credentials used by upLoadToServer; the login dialog writes them on the main thread, and the
     * registration worker writes them just before its call; login_name is filled from the server's
     * login reply and returned in the result intent.
     */
    String login_acc = "", login_pwd = "", login_name = "";

    private ImageButton btn_passwd_eye, btn_passwd_eye_confirm, ib_back;
    /**
     * Whether each registration password field currently shows plain text, toggled by its eye
     * button.
     */
    boolean isOpenEye_pwd = false, isOpenEye_confirm_pwd = false;
    /**
     * email holds whichever address is being registered, an email address in mode 2 or a phone
     * number in mode 3; the other fields are snapshots of the registration form taken when the
     * signup dialog is confirmed.
     */
    String email = "", account_user = "", password_user = "", confirm_pwd_user = "", verifcode = "";
    private TextView tv_time;
    /**
     * currTap is 0 for the chooser, 1 for the login panel and 2 for the registration panel, and
     * back navigation reads it; timeout_count is the number of countdown seconds left, decremented
     * by runnable.
     */
    int currTap = 0, timeout_count = 300;
    /**
     * Time in milliseconds of the last phone verification request that got past the existence
     * check; it limits such requests to one per 60 seconds.
     */
    long SendEMailPhoneLastTime = 0;


    /**
     * Spinner shown by message 17 while a phone code is being requested; it is created, dismissed
     * and nulled only on the main thread.
     */
    ProgressDialog progdialog = null;
    String language = "";
    /**
     * The group_list_sp preferences, opened lazily by uploadGuestGroupDataToServer.
     */
    SharedPreferences GROUP_SPF = null;
    /**
     * Account details from the launching intent's extras; user_account is also the key under which
     * the guest group list is read for upload.
     */
    String user_account = "", user_password = "", user_name = "";
    /**
     * Pairs of OLD guest serial number and NEW server serial number. uploadGuestDataToServer
     * rebuilds the list and uploadGuestGroupDataToServer reads it afterwards, so the device upload
     * must run first.
     */
    ArrayList<HashMap<String, String>> mapp = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //螢幕常亮，不會變為休眠狀態
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_guest_connect);

        // Makes the status bar transparent and lays the content out under it, so the layout
        // reaches the top edge of the screen.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Registers this screen as the current one in shared static state; onResume repeats this
        // so the value is restored when the user comes back from another screen.
        Util.CurrentActivityType = "GL_SING_UP";
        Util.CurrentActivity = GuestLinkSignUPActivity.this;


        ib_email_login = (Button) findViewById(R.id.ib_email_login);
        ib_phone_login = (Button) findViewById(R.id.ib_phone_login);
        ib_email_reg = (Button) findViewById(R.id.ib_email_reg);
        ib_phone_reg = (Button) findViewById(R.id.ib_phone_reg);
        cs_tap0 = (ConstraintLayout) findViewById(R.id.cs_tap0);
        cs_tap1 = (ConstraintLayout) findViewById(R.id.cs_tap1);
        cs_tap2 = (ConstraintLayout) findViewById(R.id.cs_tap2);
        et_mail = (EditText) findViewById(R.id.et_mail);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_passwd = (EditText) findViewById(R.id.et_passwd);
        btn_login_signup = (Button) findViewById(R.id.btn_login_signup);
        et_mail_reg = (EditText) findViewById(R.id.et_mail_reg);
        et_phone_reg = (EditText) findViewById(R.id.et_phone_reg);
        btn_verification_reg = (Button) findViewById(R.id.btn_verification_reg);
        tv_time = (TextView) findViewById(R.id.tv_time);
        et_verification_reg = (EditText) findViewById(R.id.et_verification_reg);
        et_name = (EditText) findViewById(R.id.et_name);
        et_passwd_reg = (EditText) findViewById(R.id.et_passwd_reg);
        btn_passwd_eye = (ImageButton) findViewById(R.id.btn_passwd_eye);
        et_passwd_reg_confirm = (EditText) findViewById(R.id.et_passwd_reg_confirm);
        btn_passwd_eye_confirm = (ImageButton) findViewById(R.id.btn_passwd_eye_confirm);
        btn_signup_reg = (Button) findViewById(R.id.btn_signup_reg);

        // Starts on the chooser panel; the verification button stays disabled until
        // TextWatcher_reg sees a valid address.
        cs_tap0.setVisibility(View.VISIBLE);
        cs_tap1.setVisibility(View.GONE);
        cs_tap2.setVisibility(View.GONE);
        btn_verification_reg.setEnabled(false);

        ib_back = (ImageButton) findViewById(R.id.ib_back);

        // The launching intent must carry an extras bundle; MAIL, PASSWORD and NAME are each
        // optional, and a missing one leaves its field as an empty string.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle.getString("MAIL") != null) {
            user_account = bundle.getString("MAIL");
        }
        if (bundle.getString("PASSWORD") != null) {
            user_password = bundle.getString("PASSWORD");
        }
        if (bundle.getString("NAME") != null) {
            user_name = bundle.getString("NAME");
        }
        Log.i("TAG", "GuestLinkSignUPActivity onCreate():" + user_account + "," + user_name);

        // Guest data is loaded before the listeners are attached, so it is ready before any submit
        // can start an upload.
        getGuestData();
        setListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        Util.CurrentActivityType = "GL_SING_UP";
        Util.CurrentActivity = GuestLinkSignUPActivity.this;
        // The language is read on every resume; for anything other than TW the phone login and
        // phone registration buttons are hidden, so only the email modes can be chosen, and this
        // code never shows them again.
        language = Util.getLanguages();
        if (!language.equalsIgnoreCase("TW")) {
            ib_phone_login.setVisibility(View.GONE);
            ib_phone_reg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so runnable does not keep reposting itself and updating tv_time
        // after the activity has been destroyed.
        if (timeHandler != null) {
            timeHandler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    /**
     * Dismisses the progress spinner from any thread by posting the work to myHandler, which runs
     * on the main thread; it does nothing when no spinner is showing.
     */
    private void postDismissProgress() {
        myHandler.post(new Runnable() {
            public void run() {
                if (progdialog != null) {
                    progdialog.dismiss();
                    progdialog = null;
                }
            }
        });
    }

    /**
     * Rebuilds aryGuestData from the stored guest device list, a JSON array string, reading each
     * element as a string and parsing it into its own JSONObject before converting it to a map. A
     * null or empty stored list leaves the array empty; a parse error ends the loop but keeps the
     * devices added before it.
     */
    private void getGuestData() {
        aryGuestData = new ArrayList<Map<String, Object>>();
        String guest_device_list = AccountManagementUtil.getGuestDeviceList(this);
        if (guest_device_list != null && !guest_device_list.equals("")) {
            try {
                JSONArray json_array = new JSONArray(guest_device_list);
                Map<String, Object> map = new HashMap<String, Object>();
                for (int i = 0; i < json_array.length(); i++) {
                    JSONObject json_device = new JSONObject(json_array.getString(i));
                    if (json_device != null && json_device != JSONObject.NULL) {
                        map = AccountManagementUtil.toMap(json_device);
                        aryGuestData.add(map);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires every control once. The registration watcher is shared by the address, phone and code
     * fields, so a change in any of them re-evaluates both registration buttons.
     */
    private void setListener() {
        ib_email_login.setOnClickListener(btn_email_loginClickListener);
        ib_phone_login.setOnClickListener(btn_phone_loginClickListener);
        ib_email_reg.setOnClickListener(btn_email_regClickListener);
        ib_phone_reg.setOnClickListener(btn_phone_regClickListener);
        et_mail.addTextChangedListener(TextWatcher_login_mail);
        et_phone.addTextChangedListener(TextWatcher_login_phone);
        et_passwd.addTextChangedListener(TextWatcher_login_passwd);
        btn_login_signup.setOnClickListener(btn_login_signupClickListener);

        et_mail_reg.addTextChangedListener(TextWatcher_reg);
        et_phone_reg.addTextChangedListener(TextWatcher_reg);
        et_verification_reg.addTextChangedListener(TextWatcher_reg);
        btn_verification_reg.setOnClickListener(btn_GetVerificationClickListener);
        btn_signup_reg.setOnClickListener(btn_signup_regClickListener);
        et_passwd_reg.addTextChangedListener(TextWatcher_password);
        et_passwd_reg_confirm.addTextChangedListener(TextWatcher_confirm_password);
        et_name.addTextChangedListener(TextWatcher_account);
        btn_passwd_eye.setOnClickListener(ibtn_pwdEyeClickListener);
        btn_passwd_eye_confirm.setOnClickListener(ibtn_confirm_pwdEyeClickListener);
        ib_back.setOnClickListener(ibtn_backClickListener);

    }

    /**
     * Opens the login panel in email mode (btn_type 0), showing the email field and hiding the
     * phone field.
     */
    private View.OnClickListener btn_email_loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKey();
            cs_tap0.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);
            cs_tap2.setVisibility(View.GONE);
            currTap = 1;
            btn_type = 0;
            et_mail.setVisibility(View.VISIBLE);
            et_phone.setVisibility(View.GONE);
        }
    };

    /**
     * Opens the login panel in phone mode (btn_type 1), showing only the phone field.
     */
    private View.OnClickListener btn_phone_loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKey();
            cs_tap0.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);
            cs_tap2.setVisibility(View.GONE);
            currTap = 1;
            btn_type = 1;
            et_mail.setVisibility(View.GONE);
            et_phone.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Opens the registration panel in email mode (btn_type 2), showing only the email field.
     */
    private View.OnClickListener btn_email_regClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKey();
            cs_tap0.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.GONE);
            cs_tap2.setVisibility(View.VISIBLE);
            currTap = 2;
            btn_type = 2;
            et_mail_reg.setVisibility(View.VISIBLE);
            et_phone_reg.setVisibility(View.GONE);
        }
    };

    /**
     * Opens the registration panel in phone mode (btn_type 3), showing only the phone field.
     */
    private View.OnClickListener btn_phone_regClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKey();
            cs_tap0.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.GONE);
            cs_tap2.setVisibility(View.VISIBLE);
            currTap = 2;
            btn_type = 3;
            et_mail_reg.setVisibility(View.GONE);
            et_phone_reg.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Asks the user to confirm with guest_msg01 before logging in; cancel closes the dialog and
     * changes nothing.
     */
    private View.OnClickListener btn_login_signupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            closeKey();
            AlertDialog.Builder builder1 = null;
            builder1 = new AlertDialog.Builder(GuestLinkSignUPActivity.this);
            builder1.setCancelable(false);
            builder1.setTitle(getResources().getString(R.string.Msg));
            builder1.setMessage(getResources().getString(R.string.guest_msg01));
            builder1.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    login_acc = "";
                    login_pwd = "";
                    // The account is the email field in mode 0, or the phone field in mode 1 only
                    // when the language is TW; any other combination leaves login_acc empty and
                    // ends with the server_register_status_009 message.
                    language = Util.getLanguages();
                    if (btn_type == TYPE0) {
                        login_acc = et_mail.getText().toString();
                    } else if (btn_type == TYPE1 && language.equalsIgnoreCase("TW")) {
                        login_acc = et_phone.getText().toString();
                    }
                    login_pwd = et_passwd.getText().toString();
                    // The account and the password must both be non-empty, or nothing is sent.
                    if (!login_acc.equals("") && !login_pwd.equals("")) {
                        // Without a connection, toConnInternet is shown and the login button stays
                        // enabled.
                        if (Util.haveInternet(GuestLinkSignUPActivity.this)) {
                            // The login button is disabled while the request runs; message 0 and
                            // message 16 enable it again when upLoadToServer reports back.
                            btn_login_signup.setEnabled(false);
                            //執行LOGIN
                            final Runnable runnable = new Runnable() {
                                public void run() {
                                    upLoadToServer();
                                }
                            };
                            new Thread(runnable).start();
                        } else {
                            AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.toConnInternet));
                        }

                    } else {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.server_register_status_009));
                    }
                }
            });
            builder1.create().show();
        }
    };

    /**
     * Hides the keyboard on touch and returns false, so the touch still reaches the view's other
     * handling.
     */
    private View.OnTouchListener cLayoutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            closeKey();
            return false;
        }
    };

    /**
     * Toggles the registration password between plain and masked display:
     * HideReturnsTransformationMethod shows the characters and PasswordTransformationMethod masks
     * them.
     */
    private View.OnClickListener ibtn_pwdEyeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "ibtn_passwordClickListener");
            isOpenEye_pwd = !isOpenEye_pwd;
            if (isOpenEye_pwd)
                et_passwd_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
                et_passwd_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // The selected state lets the eye button's drawable follow the toggle.
            btn_passwd_eye.setSelected(isOpenEye_pwd);
        }
    };
    /**
     * The same toggle for the confirmation field, with its own flag so the two fields switch
     * independently.
     */
    private View.OnClickListener ibtn_confirm_pwdEyeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "ibtn_passworibtn_confirm_passwordEyeClickListenerdClickListener");
            isOpenEye_confirm_pwd = !isOpenEye_confirm_pwd;
            if (isOpenEye_confirm_pwd)
                et_passwd_reg_confirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
                et_passwd_reg_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
            btn_passwd_eye_confirm.setSelected(isOpenEye_confirm_pwd);
        }
    };

    /**
     * Swaps the name field's left icon between its on and off images, depending on whether the
     * field has text.
     */
    private TextWatcher TextWatcher_account = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable left_ic;
            if (!s.toString().equals("")) {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_acc_size_on);
            } else {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_acc_size_off);
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; without this the icon would not appear at its intended size.
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_name.setCompoundDrawables(left_ic, null, null, null);
        }
    };

    /**
     * The same icon rule for the registration password field.
     */
    private TextWatcher TextWatcher_password = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable left_ic;
            if (!s.toString().equals("")) {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_password_size_on);
            } else {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_passwd_reg.setCompoundDrawables(left_ic, null, null, null);
        }
    };
    /**
     * The same icon rule for the password confirmation field.
     */
    private TextWatcher TextWatcher_confirm_password = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable left_ic;
            if (!s.toString().equals("")) {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_password_size_on);
            } else {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_passwd_reg_confirm.setCompoundDrawables(left_ic, null, null, null);
        }
    };

    /**
     * From the login or registration panel, the back arrow returns to the chooser and clears all
     * input; from the chooser it clears the input and closes the screen. onBackPressed applies the
     * same rule.
     */
    private View.OnClickListener ibtn_backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "ibtn_backClickListener");
            if (currTap == 2 || currTap == 1) {
                currTap = 0;
                cs_tap0.setVisibility(View.VISIBLE);
                cs_tap1.setVisibility(View.GONE);
                cs_tap2.setVisibility(View.GONE);
                clearEditText();
            } else {
                clearEditText();
                finish();
            }
        }
    };

    /**
     * Requests a verification code for the address in the active registration mode. Empty input
     * shows register_date_null and sends nothing.
     */
    private View.OnClickListener btn_GetVerificationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "btn_GetVerificationClickListener");
            closeKey();
            if (btn_type == TYPE2)
                email = et_mail_reg.getText().toString().trim();
            else if (btn_type == 3)
                email = et_phone_reg.getText().toString().trim();
            if (!email.equals("")) {
                // The countdown is reset to 300 only after it has run out; a new request while it
                // is still running keeps the current count, so a request made with 120 seconds
                // left resumes from 120.
                if (timeout_count == 0)
                    timeout_count = 300;
                // Prefills the name field with the address being registered.
                et_name.setText(email);
                final Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // Email mode passes the server's status string straight to message 1,
                            // which starts the countdown when the status is 000.
                            if (btn_type == TYPE2) {
                                String statusTypeNO = AccountManagementUtil.GetVerifcode(email);
                                Log.d(TAG, "btn_GetVerificationClickListener 001 statusTypeNO = " + statusTypeNO);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = statusTypeNO;
                                myHandler.sendMessage(msg);
                            } else if (btn_type == 3) {
                                // Phone mode continues only when GetPhoneIsExist returns 006; any
                                // other status shows server_register_status_020 through message
                                // 16.
                                if (AccountManagementUtil.GetPhoneIsExist(email).equals("006")) {
                                    //是否超過指定時間
                                    if (new Date().getTime() - SendEMailPhoneLastTime > 60000) {
                                        SendEMailPhoneLastTime = new Date().getTime();
                                        // Message 17 shows the spinner on the main thread before
                                        // the blocking call, and postDismissProgress removes it
                                        // once the reply arrives.
                                        Message msg17 = new Message();
                                        msg17.what = 17;
                                        msg17.obj = getResources().getString(R.string.server_register_status_018);
                                        myHandler.sendMessage(msg17);

                                        String statusTypeNO = AccountManagementUtil.GetPhoneVerifcode(email);
                                        postDismissProgress();
                                        Log.d("TAG", "Phone 001 statusTypeNO = " + statusTypeNO);
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = statusTypeNO;
                                        myHandler.sendMessage(msg);
                                    }

                                } else {
                                    Message msg16 = new Message();
                                    msg16.what = 16;
                                    msg16.obj = getResources().getString(R.string.server_register_status_020);
                                    myHandler.sendMessage(msg16);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every path, exceptions included, so no spinner is left
                            // showing.
                            postDismissProgress();
                        }
                    }
                };
                new Thread(runnable).start();
            } else {
                AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.register_date_null));
            }
        }
    };

    /**
     * Confirms with guest_msg01, then checks the registration form: every field must be non-empty
     * and the two passwords must match, otherwise register_date_null or register_pew_err is shown.
     * When both hold, a worker checks the code, creates the account and logs in with it.
     */
    private View.OnClickListener btn_signup_regClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            Log.d(TAG, "btn_signup_regClickListener");
            closeKey();
            AlertDialog.Builder builder1 = null;
            builder1 = new AlertDialog.Builder(GuestLinkSignUPActivity.this);
            builder1.setCancelable(false);
            builder1.setTitle(getResources().getString(R.string.Msg));
            builder1.setMessage(getResources().getString(R.string.guest_msg01));
            builder1.setNegativeButton(
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder1.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (btn_type == TYPE2) {
                        email = et_mail_reg.getText().toString().trim();
                    } else if (btn_type == 3) {
                        email = et_phone_reg.getText().toString().trim();
                    }
                    verifcode = et_verification_reg.getText().toString();
                    account_user = et_name.getText().toString();
                    password_user = et_passwd_reg.getText().toString();
                    confirm_pwd_user = et_passwd_reg_confirm.getText().toString();
                    if (!email.equals("") && !verifcode.equals("") && !account_user.equals("") && !password_user.equals("") && !confirm_pwd_user.equals("")) {
                        if (password_user.equals(confirm_pwd_user)) {
                            // Stays disabled while the request runs.
                            btn_signup_reg.setEnabled(false);
                            final Runnable runnable = new Runnable() {
                                public void run() {
                                    try {
                                        language = Util.getLanguages();
                                        // Email mode requires 000 from CheckVerifcode before it
                                        // calls RegisterAccount. A 000 from RegisterAccount goes
                                        // straight to upLoadToServer with the new credentials,
                                        // which logs in with them and uploads the guest data.
                                        if (btn_type == TYPE2) {
                                            String statusTypeNO002 = AccountManagementUtil.CheckVerifcode(email, verifcode);
                                            Log.d(TAG, "EMail 002 statusTypeNO = " + statusTypeNO002);
                                            if (statusTypeNO002.equals("000") || (btn_type == 3 && statusTypeNO002.equalsIgnoreCase("Y"))) {
                                                String statusTypeNO003 = AccountManagementUtil.RegisterAccount(email, verifcode, account_user, password_user);
                                                Log.d(TAG, "EMail 003 statusTypeNO = " + statusTypeNO003);
                                                if (statusTypeNO003.equals("000")) {
                                                    login_acc = email;
                                                    login_pwd = password_user;
                                                    upLoadToServer();
                                                } else {
                                                    // A failed registration status goes to message 3 and
                                                    // a failed code check to message 2, and both show
                                                    // the status to the user.
                                                    Message msg3 = new Message();
                                                    msg3.what = 3;
                                                    msg3.obj = statusTypeNO003;
                                                    myHandler.sendMessage(msg3);
                                                }
                                            } else {
                                                Message msg2 = new Message();
                                                msg2.what = 2;
                                                msg2.obj = statusTypeNO002;
                                                myHandler.sendMessage(msg2);
                                            }
                                        } else if (btn_type == 3 && language.equalsIgnoreCase("TW")) {
                                            String statusTypeNO002 = AccountManagementUtil.CheckPhoneVerifcode(email, verifcode);
                                            Log.d(TAG, "Phone 002 statusTypeNO = " + statusTypeNO002);
                                            if (statusTypeNO002.equals("000") || (btn_type == 3 && statusTypeNO002.equalsIgnoreCase("Y"))) {
                                                String statusTypeNO003 = AccountManagementUtil.RegisterAccount(email, verifcode, account_user, password_user);
                                                Log.d(TAG, "Phone 003 statusTypeNO = " + statusTypeNO003);
                                                if (statusTypeNO003.equals("000")) {
                                                    login_acc = email;
                                                    login_pwd = password_user;
                                                    upLoadToServer();
                                                } else {
                                                    Message msg3 = new Message();
                                                    msg3.what = 3;
                                                    msg3.obj = statusTypeNO003;
                                                    myHandler.sendMessage(msg3);
                                                }
                                            } else {
                                                Message msg2 = new Message();
                                                msg2.what = 2;
                                                msg2.obj = statusTypeNO002;
                                                myHandler.sendMessage(msg2);
                                            }
                                        } else {
                                            Message msg16 = new Message();
                                            msg16.what = 16;
                                            msg16.obj = getResources().getString(R.string.registration_failed_other);
                                            myHandler.sendMessage(msg16);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            };
                            new Thread(runnable).start();
                        } else {
                            AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.register_pew_err));
                        }
                    } else {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.register_date_null));
                    }
                }
            });
            builder1.create().show();
        }
    };

    //Eamil
    private TextWatcher TextWatcher_login_mail = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Marks the email field valid or invalid through its icon. An invalid address always
        // disables the login button; a valid one enables it only when the password field already
        // has text, and otherwise leaves the button as it was.
        @Override
        public void afterTextChanged(Editable s) {
            et_mail.getText().toString();
            Drawable left_ic;
            if (Tool_UI.isVaildEmailFormat(et_mail)) {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_mail_size_on);
                if (et_passwd.getText().length() >= 1) {
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn);
                    btn_login_signup.setEnabled(true);
                }
            } else {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_mail_size);
                btn_login_signup.setBackgroundResource(R.drawable.signup_btn_no);
                btn_login_signup.setEnabled(false);
            }
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_mail.setCompoundDrawables(left_ic, null, null, null);
        }
    };

    //Eamil & Phone reg
    private TextWatcher TextWatcher_reg = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Recomputes both registration buttons for the active mode whenever the address, phone or
        // code field changes. A valid address enables the verification button; the signup button
        // also needs exactly 6 characters in the code field, so 5 characters keeps it disabled. An
        // invalid address disables both buttons and hides the countdown label.
        @Override
        public void afterTextChanged(Editable s) {
            Drawable left_ic;
            if (btn_type == TYPE2) {
                if (Tool_UI.isVaildEmailFormat(et_mail_reg)) {
                    left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_mail_size_on);
                    btn_verification_reg.setBackgroundResource(R.drawable.signup_verification_on);
                    btn_verification_reg.setTextColor(getResources().getColor(R.color.text_color_2));
                    btn_verification_reg.setEnabled(true);
                    if (et_verification_reg.getText().length() == 6) {
                        btn_signup_reg.setBackgroundResource(R.drawable.signup_btn);
                        btn_signup_reg.setEnabled(true);
                    } else {
                        btn_signup_reg.setBackgroundResource(R.drawable.signup_btn_no);
                        btn_signup_reg.setEnabled(false);
                    }
                } else {
                    left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_mail_size);
                    btn_verification_reg.setBackgroundResource(R.drawable.signup_verification_off);
                    btn_verification_reg.setTextColor(getResources().getColor(R.color.text_color_1));
                    tv_time.setVisibility(View.GONE);
                    btn_verification_reg.setEnabled(false);
                    btn_signup_reg.setBackgroundResource(R.drawable.signup_btn_no);
                    btn_signup_reg.setEnabled(false);
                }
                left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
                et_mail_reg.setCompoundDrawables(left_ic, null, null, null);
            } else if (btn_type == 3) {
                String strChange = et_phone_reg.getText().toString();
                // The phone rule requires a 09 prefix, exactly 10 characters and a match with the
                // number pattern: 0912345678 passes, and 091234567 fails on length.
                if (strChange.startsWith("09") && strChange.length() == 10 && strChange.matches("[+-]?\\d*(\\.\\d+)?")) {  //開頭09與十位數字判斷
                    left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_phone_size_on);
                    btn_verification_reg.setBackgroundResource(R.drawable.signup_verification_on);
                    btn_verification_reg.setTextColor(getResources().getColor(R.color.text_color_2));
                    btn_verification_reg.setEnabled(true);
                    if (et_verification_reg.getText().length() == 6) {
                        btn_signup_reg.setBackgroundResource(R.drawable.signup_btn);
                        btn_signup_reg.setEnabled(true);
                    } else {
                        btn_signup_reg.setBackgroundResource(R.drawable.signup_btn_no);
                        btn_signup_reg.setEnabled(false);
                    }

                } else {
                    left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_phone_size);
                    btn_verification_reg.setBackgroundResource(R.drawable.signup_verification_off);
                    btn_verification_reg.setTextColor(getResources().getColor(R.color.text_color_1));
                    tv_time.setVisibility(View.GONE);
                    btn_verification_reg.setEnabled(false);
                    btn_signup_reg.setBackgroundResource(R.drawable.signup_btn_no);
                    btn_signup_reg.setEnabled(false);
                }
                left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
                et_phone_reg.setCompoundDrawables(left_ic, null, null, null);
            }
        }
    };

    //Phone
    private TextWatcher TextWatcher_login_phone = new TextWatcher() {


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // The login phone check uses the same 09 and 10-character rule as registration, and the
        // login button follows the same enable rule as in the email watcher.
        @Override
        public void afterTextChanged(Editable s) {


            String strChange = et_phone.getText().toString();
            Drawable left_ic;
            if (strChange.startsWith("09") && strChange.length() == 10 && strChange.matches("[+-]?\\d*(\\.\\d+)?")) {  //開頭09與十位數字判斷
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_phone_size_on);
                if (et_passwd.getText().length() >= 1) {
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn);
                    btn_login_signup.setEnabled(true);
                }
            } else {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_phone_size);
                btn_login_signup.setBackgroundResource(R.drawable.signup_btn_no);
                btn_login_signup.setEnabled(false);
            }
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_phone.setCompoundDrawables(left_ic, null, null, null);
        }
    };

    private TextWatcher TextWatcher_login_passwd = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Re-checks the whole login form for the current mode whenever the password changes, so
        // the button tracks both fields: a valid email with the password erased disables it. In
        // modes other than 0 and 1 the button is left alone, while the icon is updated in every
        // mode.
        @Override
        public void afterTextChanged(Editable s) {
            String strChange = et_passwd.getText().toString();
            if (btn_type == TYPE0) {
                if (Tool_UI.isVaildEmailFormat(et_mail) && strChange.length() >= 1) {
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn);
                    btn_login_signup.setEnabled(true);
                } else {
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn_no);
                    btn_login_signup.setEnabled(false);
                }
            } else if (btn_type == TYPE1) {
                String strPhone = et_phone.getText().toString();
                if (strPhone.startsWith("09") && strPhone.length() == 10 && strPhone.matches("[+-]?\\d*(\\.\\d+)?") && strChange.length() >= 1) {   //開頭09與十位數字判斷
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn);
                    btn_login_signup.setEnabled(true);
                } else {
                    btn_login_signup.setBackgroundResource(R.drawable.signup_btn_no);
                    btn_login_signup.setEnabled(false);
                }
            }

            Drawable left_ic;
            if (strChange.length() >= 1) {
                left_ic = GuestLinkSignUPActivity.this.getResources().getDrawable(R.drawable.signup_mail_size_on);
            } else {
                left_ic = getResources().getDrawable(R.drawable.signup_mail_size);
            }
            left_ic.setBounds(0, 0, left_ic.getMinimumWidth(), left_ic.getMinimumHeight());
            et_passwd.setCompoundDrawables(left_ic, null, null, null);


        }
    };

    /**
     * Receives the workers' results on the main thread, where all view updates happen; msg.what
     * selects the case, and msg.obj carries a status code or a message text.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String statusTypeNO = (String) msg.obj;
            switch (msg.what) {
                // Marks the app as logged in with a normal account, stores the credentials and
                // empties the guest device list so it is not uploaded again. It then returns the
                // account details to the caller through this activity's own intent.
                case 0:    //LOGIN成功
                    btn_login_signup.setEnabled(true);
                    AccountManagementUtil.saveIsLogin(GuestLinkSignUPActivity.this, "Y");                //登入狀態起始起始值
                    AccountManagementUtil.saveIsWiFi_SimpleLogin(GuestLinkSignUPActivity.this, "N");
                    AccountManagementUtil.saveIsGuestLogin(GuestLinkSignUPActivity.this, "N");

                    AccountManagementUtil.saveIsLoginAccountDate(GuestLinkSignUPActivity.this, login_acc, login_pwd);   //記錄使用者登入資料
                    AccountManagementUtil.saveGuestDeviceList(GuestLinkSignUPActivity.this, "");
                    // Empties the stored group list under the key derived from
                    // Home_Fragment.user_account, as that value stands at this moment.
                    getSharedPreferences("group_list_sp", MODE_PRIVATE).edit().putString(Util.getSPF_GROUP_LIST(Home_Fragment.user_account), "").commit();
                    Log.i("TAG", "AccountManagementUtil.LONIN_Handler");
                    GuestLinkSignUPActivity.this.getIntent().putExtra("MAIL", login_acc);
                    GuestLinkSignUPActivity.this.getIntent().putExtra("PASSWORD", login_pwd);
                    GuestLinkSignUPActivity.this.getIntent().putExtra("NAME", login_name);
                    GuestLinkSignUPActivity.this.setResult(RESULT_OK, getIntent());//通知原本主activity登入狀態值改變
                    finish();
                    break;
                // A 000 status, or Y in phone mode, restarts the countdown: any pending tick is
                // removed, a fresh timeHandler is created and runnable is posted at once. Any
                // other status is shown as a message.
                case 1:    //取得驗證碼
                    Log.d(TAG, "myHandler GET_VERIFCODE_Handler 001 statusTypeNO = " + statusTypeNO);
                    if (statusTypeNO.equals("000") || (btn_type == 3 && statusTypeNO.equalsIgnoreCase("Y"))) {
                        try {
                            if (timeHandler != null) {
                                timeHandler.removeCallbacks(runnable);// 停止Timer
                            }
                        } catch (Exception ex) {
                            Log.d(TAG, "myHandler GET_VERIFCODE_Handler");
                        }
                        timeHandler = new Handler();
                        timeHandler.post(runnable);
                        tv_time.setVisibility(View.VISIBLE);
                    } else {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, statusTypeNO);
                    }
                    break;
                // Success needs nothing here because the worker carries on by itself; a failure
                // shows the status, or server_register_status_019 in phone mode.
                case 2:    //檢查驗證碼
                    if (statusTypeNO.equals("000") || (btn_type == 3 && statusTypeNO.equalsIgnoreCase("Y"))) {

                    } else if (btn_type == 3) {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.server_register_status_019));
                    } else {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, statusTypeNO);
                    }
                    break;
                // On 000 this shows register_ok and closes the screen; any other status is shown
                // to the user.
                case 3:    //註冊帳號
                    if (statusTypeNO.equals("000")) {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, getResources().getString(R.string.register_ok));
                        finish();
                    } else {
                        AccountManagementUtil.ShowLog(GuestLinkSignUPActivity.this, statusTypeNO);
                    }
                    break;
                // Shows msg.obj as a long toast and enables the login button again, since login
                // failures and other status reports both arrive here.
                case 16:    //顯示LOGIN之類狀態資訊
                    btn_login_signup.setEnabled(true);
                    Toast.makeText(GuestLinkSignUPActivity.this, statusTypeNO, Toast.LENGTH_LONG).show();
                    break;
                // Replaces any current spinner with a new one showing server_register_status_018,
                // which touches outside it do not close.
                case 17:    //計時
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    progdialog = new ProgressDialog(GuestLinkSignUPActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.server_register_status_018).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();
                    break;
            }
        }
    };

    /**
     * Each tick shows timeout_count minus one followed by the seconds label, decrements the count
     * and reposts itself after 1000 ms. Starting from 300, the first tick shows 299 and the one
     * run with timeout_count at 1 shows 0; the next run sees 0 and stops reposting.
     */
    final Runnable runnable = new Runnable() { //計算重發時間
        public void run() {
            if (timeout_count > 0) {
                String Attributions_time = Integer.toString(timeout_count - 1) + getResources().getString(R.string.register_sec);//將數字轉換為字串!!
                tv_time.setText(Attributions_time);
                timeout_count--;
                timeHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Created anew each time a code request succeeds and set to null by clearEditText; it is null
     * until the first success.
     */
    private Handler timeHandler;

    /**
     * The hardware back key follows the same rule as the back arrow and returns to the chooser
     * before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (currTap == 2 || currTap == 1) {
            currTap = 0;
            cs_tap0.setVisibility(View.VISIBLE);
            cs_tap1.setVisibility(View.GONE);
            cs_tap2.setVisibility(View.GONE);
            clearEditText();
        } else {
            clearEditText();
            finish();
        }
    }

    /**
     * Empties all nine input fields, which also runs their watchers so icons and buttons fall back
     * to their empty state, then stops the countdown and hides its label. timeout_count is not
     * reset, so the next code request resumes from the remaining count unless it had reached 0.
     */
    private void clearEditText() {
        et_mail.setText("");
        et_phone.setText("");
        et_passwd.setText("");
        et_mail_reg.setText("");
        et_phone_reg.setText("");
        et_verification_reg.setText("");
        et_name.setText("");
        et_passwd_reg.setText("");
        et_passwd_reg_confirm.setText("");
        try {
            if (timeHandler != null) {
                timeHandler.removeCallbacks(runnable);// 停止Timer
            }
        } catch (Exception ex) {

        }
        timeHandler = null;
        tv_time.setVisibility(View.GONE);
    }

    /**
     * Runs on a worker thread and logs in with login_acc and login_pwd. On 000 it takes the
     * display name from the reply, uploads the guest devices and then the guest groups, and sends
     * message 0 only if every device upload succeeded; the result of the group upload does not
     * affect the outcome.
     */
    private void upLoadToServer() {
        String login_status[] = AccountManagementUtil.LoginAcount(login_acc, login_pwd);
        String statusTypeNO = "";
        try {
            if (login_status[0].equals("000")) {
                login_name = login_status[1];

                boolean upload_status = uploadGuestDataToServer(login_acc, login_pwd);
                uploadGuestGroupDataToServer(login_acc, login_pwd);
                if (upload_status) {
                    Message msg = new Message();
                    msg.what = 0;
                    myHandler.sendMessage(msg);
                } else {
                    Message msg16 = new Message();
                    msg16.what = 16;
                    msg16.obj = getResources().getString(R.string.guest_msg02);
                    myHandler.sendMessage(msg16);
                }
            } else {
                // Statuses -2, -1 and 999 share the generic login_ng text; any other failure is
                // translated by AccountManagementUtil.getMsg.
                if (login_status[0].equals("-2") || login_status[0].equals("-1") || login_status[0].equals("999")) {
                    statusTypeNO = getResources().getString(R.string.login_ng);
                } else {
                    statusTypeNO = AccountManagementUtil.getMsg(this, login_status[0]);
                }
                Message msg16 = new Message();
                msg16.what = 16;
                msg16.obj = statusTypeNO;
                myHandler.sendMessage(msg16);
            }
        } catch (Exception e) {
            // Any exception, including one raised while reading a device map during the upload, is
            // reported as guest_msg02.
            e.printStackTrace();
            Message msg16 = new Message();
            msg16.what = 16;
            msg16.obj = getResources().getString(R.string.guest_msg02);
            myHandler.sendMessage(msg16);
        }
    }

    /**
     * Uploads each guest device to the account in list order and rebuilds mapp with the serial
     * numbers the server assigns. It stops at the first reply that is not 000 and returns false,
     * while the devices already inserted stay on the server. An empty list returns true.
     */
    private boolean uploadGuestDataToServer(String login_acc, String login_pwd) {
        mapp = new ArrayList<HashMap<String, String>>();
        if (aryGuestData != null && aryGuestData.size() > 0) {
            for (int i = 0; i < aryGuestData.size(); i++) {
                Map<String, Object> map = aryGuestData.get(i);
                // SERIAL_NO is cast rather than converted, so it may be null; every other key is
                // read with toString, so each device map must contain it.
                String old_serial_no = (String) map.get("SERIAL_NO");//舊版
                String device_type = map.get("TYPE").toString();
                String device_name = map.get("NAME").toString();
                String device_account = map.get("D_ACC").toString();
                String device_password = map.get("D_PWD").toString();
                String ipaddress = map.get("ADDRESS").toString();
                String p2p_uid = map.get("P2P_UID").toString();
                String mac = map.get("MAC").toString();
                String sport = map.get("SPORT").toString();
                String hport = map.get("HPORT").toString();
                String tot_channel = map.get("TOT_CH").toString();
                String is_main = map.get("IS_MAIN").toString();
                String is_audio = map.get("IS_AUDIO").toString();
                String is_p2p = map.get("IS_P2P").toString();
                String is_conn_wifi = map.get("IS_CONN_WIFI").toString();
                String wifi_name = map.get("WIFI_NAME").toString();
                String wifi_password = map.get("WIFI_PASSWORD").toString();
                String[] result = AccountManagementUtil.InsertDevice_01(login_acc, login_pwd, device_name, device_type, ipaddress, sport, is_p2p, p2p_uid,
                        device_account, device_password, tot_channel, is_audio, is_main, mac, is_conn_wifi, wifi_name, wifi_password, hport);
                Log.i("TAG", "uploadGuestDataToServer:" + result[0] + "," + result[1]);
                // Only a reply carrying a new serial number adds an OLD to NEW pair, which later
                // lets the group upload replace the old serial with the new one.
                if (result[0].equals("000")) {
                    if (result[1] != null && !result[1].equals("")) {
                        HashMap<String, String> mappp = new HashMap<String, String>();
                        mappp.put("OLD", old_serial_no);
                        mappp.put("NEW", result[1]);
                        mapp.add(mappp);
                    }
                    try {
                        // Pauses 10 ms between consecutive inserts.
                        Thread.sleep(10);
                    } catch (Exception ee) {
                    }
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Uploads the guest groups stored under user_account, sending only the groups that have device
     * data and an empty MAPPID. Each group's data is split on @!@ into device entries. An entry
     * that splits on underscore into exactly two parts A and B becomes SERIAL_NO B and
     * GMS_SERIAL_NO A, with A replaced by its NEW serial when mapp has one. Any other entry
     * becomes SERIAL_NO with the same replacement. Always returns true.
     */
    private boolean uploadGuestGroupDataToServer(String login_acc, String login_pwd) {
        if (GROUP_SPF == null)
            GROUP_SPF = getSharedPreferences("group_list_sp", MODE_PRIVATE);
        ArrayList<HashMap<String, String>> mapp_group = Util.getSPF_Group_Data(GROUP_SPF, user_account);
        if (mapp_group != null && mapp_group.size() > 0) {
            for (int i = 0; i < mapp_group.size(); i++) {
                HashMap<String, String> map = mapp_group.get(i);
                String group_name = map.get("NAME");
                String group_device_data = map.get("DATA");
                String mgp_mappid = map.get("MAPPID");
                if (!group_device_data.equals("") && mgp_mappid.equals("")) {
                    String[] group_device_array = group_device_data.split("@!@");
                    if (group_device_array != null && group_device_array.length > 0) {
                        ArrayList<HashMap<String, String>> maptemp = new ArrayList<HashMap<String, String>>();
                        for (int j = 0; j < group_device_array.length; j++) {
                            String group_device_serial_no = group_device_array[j];
                            // X_5 gives the parts X and 5, while an entry with no underscore gives
                            // a single part equal to the whole entry, which the else branch looks
                            // up in mapp.
                            String[] device_array = group_device_serial_no.split("_");
                            HashMap<String, String> mapItem = new HashMap<String, String>();
                            mapItem.put("SERIAL_NO", "");
                            mapItem.put("GMS_SERIAL_NO", "");
                            if (device_array.length == 2) {
                                mapItem.put("SERIAL_NO", device_array[1]);
                                mapItem.put("GMS_SERIAL_NO", device_array[0]);
                                // A linear search through mapp in which the first matching OLD
                                // value wins.
                                for (int k = 0; k < mapp.size(); k++) {
                                    HashMap<String, String> mapOLD = mapp.get(k);
                                    String old = mapOLD.get("OLD");
                                    String news = mapOLD.get("NEW");
                                    if (old.equals(device_array[0])) {
                                        mapItem.put("GMS_SERIAL_NO", news);
                                        break;
                                    }
                                }
                            } else {
                                mapItem.put("SERIAL_NO", group_device_serial_no);
                                for (int k = 0; k < mapp.size(); k++) {
                                    HashMap<String, String> mapOLD = mapp.get(k);
                                    String old = mapOLD.get("OLD");
                                    String news = mapOLD.get("NEW");
                                    if (old.equals(device_array[0])) {
                                        mapItem.put("SERIAL_NO", news);
                                        break;
                                    }
                                }
                            }
                            maptemp.add(mapItem);
                        }
                        if (maptemp.size() > 0) {
                            // Each group is sent as one JSON array string, and the result of the
                            // insert is not checked.
                            JSONArray json_group = new JSONArray(maptemp);
                            AccountManagementUtil.insertGroupLst(login_acc, login_pwd, group_name, json_group.toString());
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Hides the soft keyboard through the decor view's window token; a failure is only logged.
     */
    public void closeKey() {
        try {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "isSetShowSearch 關閉鍵盤失敗");
        }
    }
}
