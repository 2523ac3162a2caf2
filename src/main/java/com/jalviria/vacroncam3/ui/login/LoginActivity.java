/*
 * Runs the app's entry screen, offering login by account and password, guest entry and a local
 * Wi-Fi shortcut, and it also turns a push payload in the launch extras into a notification.
 * onCreate binds the views and listeners, refills remembered credentials and hands any extras to
 * setFCM. onStart passes Msg01Handler to Util.versionCheckToServer for the update check. onResume
 * registers this screen in Util, runs the permission flow that leads to toFCM, and starts a
 * background Wi-Fi check whose reply sets canWifiConnect through myWifiHandler. Login work runs on
 * worker threads and posts a Message to myHandler, which stores login flags through
 * AccountManagementUtil, starts TabbedActivity with a bundle of strings and finishes this screen.
 */
package com.jalviria.vacroncam3.ui.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.CheckWiFiConnectThread;
import com.jalviria.vacroncam3.tool.FCM.FCMTask;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.ui.login.account_management.ForgotPasswordActivity;
import com.jalviria.vacroncam3.ui.login.account_management.SignUPActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

/**
 * The Class login activity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The tag
     */
    private static final String TAG = "Log_Login";
    /**
     * The btn login
     */
    private Button btn_login;
    /**
     * The btn signup
     */
    private Button btn_signup;
    /**
     * The et username
     */
    private EditText et_username;
    /**
     * The et password
     */
    private EditText et_password;
    /**
     * The loading progress bar
     */
    private ProgressBar loadingProgressBar;
    /**
     * The user account
     */
    private String user_account = "";
    /**
     * The user password
     */
    private String user_password = "";
    /**
     * The iv rem
     */
    private ImageView iv_rem;
    /**
     * The tv rem
     */
    private TextView tv_rem;
    /**
     * The isRem
     */
    boolean isRem = false;
    /**
     * The tv forget
     */
    private TextView tv_forget;
    /**
     * The iv login bg
     */
    private ImageView iv_login_bg;
    /**
     * share information
     */
    String share_email = "", share_serial_no = "", share_name = "";
    /**
     * Sent as IS_SHARE_DEVICE ("Y" when true, "N" otherwise) in every bundle this activity builds
     * for TabbedActivity.
     */
    boolean isShareDevice = false;
    /**
     * share_count and share_type are forwarded only by account login and guest login; the two
     * Wi-Fi paths in myHandler leave them out of the bundle.
     */
    String share_count = "";
    String share_type = "";

    /**
     * tap2 is the panel shown when the local Wi-Fi search finds nothing, and the confirm button
     * hides it again.
     */
    private ConstraintLayout tap1, tap2;
    private Button btn_simple_connect, btn_simple_connect_confirm;
    private Button btn_guest;
    /**
     * Reset to false before each background Wi-Fi check in onResume and set true only by
     * myWifiHandler; when true, both account login and guest login first ask for confirmation in a
     * dialog.
     */
    boolean canWifiConnect = false;
    /**
     * Static reference to the most recently created instance, assigned in onCreate; it is public
     * so code elsewhere can reach the login screen.
     */
    public static Activity mainActivity;
    /**
     * Extras of the launching intent; when non-null they are treated as a push payload.
     */
    Bundle bundle;

    /**
     * Request codes that let onRequestPermissionsResult tell apart the pre-API-33 storage request,
     * the API 33 media request and the notification request.
     */
    final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 125;
    final int REQUEST_CODE_ASK_CAMERA_PERMISSIONS_SDK33 = 126;
    final int REQUEST_CODE_POST_NOTIFICATIONS = 127;
    /**
     * Whether the FCM task should send the token
     */
    boolean sendToken = false;

    /**
     * The views must be looked up before setListener and setAccountDate run, because both use the
     * view fields directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_login);
        // Subscribes this install to the "alarms" messaging topic on every creation of the screen.
        FirebaseMessaging.getInstance().subscribeToTopic("alarms");
        SetTitleBar();

        // Each new instance replaces the static reference.
        mainActivity = this;

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
        btn_signup = (Button) findViewById(R.id.btn_registered);
        iv_rem = (ImageView) findViewById(R.id.iv_rem);
        tv_rem = (TextView) findViewById(R.id.tv_rem);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        iv_login_bg = (ImageView) findViewById(R.id.iv_login_bg);

        tap1 = (ConstraintLayout) findViewById(R.id.tap1);
        tap2 = (ConstraintLayout) findViewById(R.id.tap2);
        btn_simple_connect = (Button) findViewById(R.id.btn_simple_connect);
        btn_simple_connect_confirm = (Button) findViewById(R.id.btnSimple_Connect_Confirm);
        btn_guest = (Button) findViewById(R.id.btn_guest_connect);
        // All listener fields are instance initialisers, so they already exist when this wires
        // them to the views just found.
        setListener();

        // Refills the account and password fields when the remember flag is stored as "Y".
        setAccountDate();

        new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        Log.i("TAG", "LoginActivity onCreate() 001:" + isShareDevice);

        //*******************************************************************************************
        //Process received data from FCM
        //*******************************************************************************************
        try {
            // Without extras, sendToken becomes true so the first toFCM passes true to FCMTask,
            // and Firebase auto-init is switched on; any exception here is dropped silently.
            bundle = this.getIntent().getExtras();
            if (bundle != null)
                setFCM(bundle);
            else {
                sendToken = true;
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only logs the share flag before normal teardown.
     */
    @Override
    public void onDestroy() {
        Log.i("TAG", "LoginActivity onDestroy() 099:" + isShareDevice);
        super.onDestroy();
    }

    /**
     * The suppression covers the background touch listener, which hides the keyboard without
     * calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListener() {
        btn_login.setOnClickListener(loginClickListener);
        btn_signup.setOnClickListener(registeredClickListener);
        tv_forget.setOnClickListener(forgetClickListener);
        tv_rem.setOnClickListener(remClickListener);
        // Touching the background image hides the soft keyboard.
        iv_login_bg.setOnTouchListener(iv_bgTouchListener);
        btn_simple_connect.setOnClickListener(simpleConnectClickListener);
        btn_simple_connect_confirm.setOnClickListener(simpleConnectConfirmClickListener);
        btn_guest.setOnClickListener(guestConnectClickListener);
    }

    /**
     * Runs the server version check each time the screen becomes visible; replies with what == 1
     * on Msg01Handler may show a blocking update dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Util.versionCheckToServer(this, Msg01Handler);
    }

    /**
     * Marks this activity as Util.CurrentActivity with type "LOGIN"; setFCM reads both values to
     * decide which activity closes and which one hosts a notification.
     */
    @Override
    public void onResume() {
        super.onResume();
        Util.CurrentActivityType = "LOGIN";
        Util.CurrentActivity = this;
        createUpdateDIR();
        Log.i("TAG", "LoginActivity onResume() 001:" + isShareDevice);

        String sql_IsLogin = AccountManagementUtil.getIsLogin(this);
        String sql_IsWiFi_SimpleLogin = AccountManagementUtil.getIsWiFi_SimpleLogin(this);
        String sql_isGuestLogin = AccountManagementUtil.getIsGuestLogin(this);
        if ((sql_IsLogin.equalsIgnoreCase("Y") && sql_IsWiFi_SimpleLogin.equalsIgnoreCase("Y"))
                || (sql_IsLogin.equalsIgnoreCase("Y")) || (sql_isGuestLogin.equalsIgnoreCase("Y"))) {
        }
        Log.i("TAG", "LoginActivity onResume() 002:" + isShareDevice);

        // Runs on every resume, so toFCM is reached again each time the needed permissions are
        // already granted.
        requestPermission();

        //Thread(check whether the WIFI environment exists)
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On a new thread, after a 200 ms pause, the flag is cleared before a fresh
                    // CheckWiFiConnectThread starts, so a true value from an earlier check does
                    // not survive; only a new code-14 reply on myWifiHandler sets it again.
                    Thread.sleep(200);
                    canWifiConnect = false;
                    new CheckWiFiConnectThread(myWifiHandler, LoginActivity.this, LoginActivity.this).start();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    // region :: FireBaseCloudMessaging Received Message

    /**
     * In order to process incoming push messages from FCM
     *
     * @param bundle Mail message
     */
    private void setFCM(Bundle bundle) {
        // Every payload field is read with getSerializable and cast to String; a missing key
        // becomes "", and any cast or parse failure lands in the outer catch, which drops the
        // whole message without a notification.
        try {
            String collapse_key = (String) (bundle.getSerializable("collapse_key") == null ? "" : bundle.getSerializable("collapse_key"));
            // A payload with no collapse_key is not handled as a push message.
            if (collapse_key == null || collapse_key.equals(""))
                return;

            // When the app has been in the background for more than 600000 ms (ten minutes) and
            // another screen is current, that screen is finished and this one takes its place; for
            // example, 660000 ms elapsed passes the test, while -1 disables it.
            if (Util.AppToBackgroudTime >= 0 && ((new Date()).getTime() - Util.AppToBackgroudTime) > 600000L) {
                if (Util.CurrentActivity != null && !Util.CurrentActivityType.equals("LOGIN")) {
                    Util.AppToBackgroudTime = -1;
                    Util.CurrentActivity.finish();
                    Util.CurrentActivity = null;
                    Util.CurrentActivity = this;
                    Util.CurrentActivityType = "LOGIN";
                }
            }

            String EVENT = (String) (bundle.getSerializable("EVENT") == null ? "" : bundle.getSerializable("EVENT"));
            String REASON = (String) (bundle.getSerializable("REASON") == null ? "" : bundle.getSerializable("REASON"));
            String CHANNEL = (String) (bundle.getSerializable("CHANNEL") == null ? "" : bundle.getSerializable("CHANNEL"));
            String TIME = (String) (bundle.getSerializable("TIME") == null ? "" : bundle.getSerializable("TIME"));
            String ADDRESS = (String) (bundle.getSerializable("ADDRESS") == null ? "" : bundle.getSerializable("ADDRESS"));
            String DEVICE_TYPE = (String) (bundle.getSerializable("DEVICE_TYPE") == null ? "" : bundle.getSerializable("DEVICE_TYPE"));
            String STREAMPORT = (String) (bundle.getSerializable("STREAMPORT") == null ? "" : bundle.getSerializable("STREAMPORT"));
            String ACCOUNT = (String) (bundle.getSerializable("ACCOUNT") == null ? "" : bundle.getSerializable("ACCOUNT"));
            String PASSWORD = (String) (bundle.getSerializable("PASSWORD") == null ? "" : bundle.getSerializable("PASSWORD"));
            String DEVICE_ID = (String) (bundle.getSerializable("DEVICE_ID") == null ? "" : bundle.getSerializable("DEVICE_ID"));
//Alarm Trigger Device security firm devices
            String ALARM_ACCOUNT = (String) (bundle.getSerializable("ALARM_ACCOUNT") == null ? "" : bundle.getSerializable("ALARM_ACCOUNT"));
            String LOCATION = (String) (bundle.getSerializable("LOCATION") == null ? "" : bundle.getSerializable("LOCATION"));
            String NAME = (String) (bundle.getSerializable("NAME") == null ? "" : bundle.getSerializable("NAME"));

            boolean isSaveFile = true;
            if (DEVICE_TYPE.equals(String.valueOf(13))) {//Security firm devices
                String alarmAccountUpper = ALARM_ACCOUNT.toUpperCase();
                String accountUpper = ACCOUNT.toUpperCase();
                if (!alarmAccountUpper.equals("") && !accountUpper.equals("")) {
                    if (alarmAccountUpper.indexOf(accountUpper) < 0)
                        isSaveFile = false;
                }
            }
            // Integer.valueOf throws on an empty or non-numeric DEVICE_TYPE, which ends the method
            // in the catch; for type 13 a CHANNEL of "0" becomes "1".
            if (Integer.valueOf(DEVICE_TYPE).intValue() == 13) {//Security firm devices
                CHANNEL = String.valueOf(Integer.valueOf(CHANNEL) + 1);//security firm device channels start at 0, so plus one
            }
            // A notification needs EVENT, TIME and ADDRESS to be non-empty and the account filter
            // above to pass.
            if (isSaveFile && !EVENT.equals("") && !TIME.equals("") && !ADDRESS.equals("")) {
                Log.i("FCM", "VacronViewerActivity Message data payload: DEVICE_TYPE:" + DEVICE_TYPE + ",EVENT:" + EVENT + ",REASON:" + REASON + ",CHANNEL:" + CHANNEL + ",TIME:" + TIME + ",ADDRESS:" + ADDRESS + ",STREAMPORT:" + STREAMPORT + ",ACCOUNT:" + ACCOUNT + ",Device_ID:" + DEVICE_ID);
                // If another screen is current, this login screen closes and the notification is
                // built on that screen; otherwise it is built on this one.
                if (Util.CurrentActivity != null && !Util.CurrentActivityType.equals("LOGIN")) {
                    this.finish();
                    Util.generateNotification(Util.CurrentActivity, EVENT, REASON, CHANNEL, TIME, ADDRESS, DEVICE_TYPE, STREAMPORT, ACCOUNT, PASSWORD, DEVICE_ID, ALARM_ACCOUNT, LOCATION, NAME);
                } else {
                    Util.generateNotification(this, EVENT, REASON, CHANNEL, TIME, ADDRESS, DEVICE_TYPE, STREAMPORT, ACCOUNT, PASSWORD, DEVICE_ID, ALARM_ACCOUNT, LOCATION, NAME);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request the permissions needed for the current Android version, then start FCM
     */
    private void requestPermission() {
        // API 33 and above use the per-media read permissions in place of external storage. Phone,
        // video and image must already be granted before FCM starts without asking.
        if (android.os.Build.VERSION.SDK_INT > 32) {
//            Android 13
            int readPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            // READ_MEDIA_AUDIO is requested below but is not needed to go straight to toFCM.
            int readMediaVideoState = checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            int readMediaImagesState = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int readMediaAudioState = checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);
            // Only phone state, video and images decide whether FCM starts without a prompt.
            if (readPhoneState == PackageManager.PERMISSION_GRANTED && readMediaVideoState == PackageManager.PERMISSION_GRANTED && readMediaImagesState == PackageManager.PERMISSION_GRANTED) {
                toFCM();
            } else {
                //其餘的就是跟權限有關的
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO},
                        REQUEST_CODE_ASK_CAMERA_PERMISSIONS_SDK33);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            // From API 23 up to 32, phone state plus external storage read and write must all be
            // granted; below API 23 these are granted at install, so toFCM runs directly.
            int readPhoneCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int writeExternalStorageCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readExternalStorageCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readPhoneCheck == PackageManager.PERMISSION_GRANTED && writeExternalStorageCheck == PackageManager.PERMISSION_GRANTED &&
                    readExternalStorageCheck == PackageManager.PERMISSION_GRANTED) {
                toFCM();
            } else {
                //其餘的就是跟權限有關的
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_CAMERA_PERMISSIONS);
            }
        } else
            toFCM();
    }

    /**
     * Starts token handling: FCMTask gets the pending sendToken value, and getCurrTokenId then
     * refreshes the stored token.
     */
    private void toFCM() {
        // tmp_IP starts as Util.getDeviceID_New; if that is null or empty it falls back to
        // Util.getDeviceID, otherwise a non-empty local IP from Util.getMyIp replaces it unless it
        // is the loopback 127.0.0.1.
        String tmp_IP = Util.getDeviceID_New(LoginActivity.this);
        if (tmp_IP == null || tmp_IP.equals(""))
            tmp_IP = Util.getDeviceID(LoginActivity.this);
        else {
            String myIP = Util.getMyIp();
            if (!myIP.equals("") && !myIP.equals("127.0.0.1"))
                tmp_IP = myIP;
        }
        FCMTask task = new FCMTask(this, sendToken);
        task.start();
        // Cleared right after use, so toFCM calls on later resumes pass false to FCMTask.
        sendToken = false;
        getCurrTokenId();
    }

    /**
     * grantResults follows the order of the requested array, and a refusal of any required
     * permission closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS: {
                Log.i("TAG", "onRequestPermissionsResult A002");
                // Indices 0 to 2 are phone state, write storage and read storage; an empty result,
                // as when the prompt is dismissed, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // User granted us permission!!
                    toFCM();
                    Log.i(TAG, "onRequestPermissionsResult A003");
                } else {
// User denied us permission!!!!
                    Log.i(TAG, "onRequestPermissionsResult A004");
                    finish();
                }
                break;
            }
            case REQUEST_CODE_ASK_CAMERA_PERMISSIONS_SDK33: {
                // Indices 0 to 2 are phone state, video and images; index 3, audio, is only logged
                // when refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // User granted us permission!!
                    toFCM();
                    // Notification permission is asked only after the media request succeeds,
                    // under its own request code.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_CODE_POST_NOTIFICATIONS);
                    Log.i(TAG, "onRequestPermissionsResult A003");

                    if (grantResults[3] != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "PermissionsResult not READ_MEDIA_AUDIO");
                    }
                } else {
// User denied us permission!!!!
                    Log.i(TAG, "onRequestPermissionsResult A004");
                    finish();
                }
                break;
            }
            // A refusal of notifications leaves the screen open.
            case REQUEST_CODE_POST_NOTIFICATIONS:
                // Ignore permission didn't accept.
                break;
            // Unknown codes are logged and passed to super a second time.
            default: {
                Log.i("TAG", "onRequestPermissionsResult A005");
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // endregion :: FireBaseCloudMessaging Received Message

    /****************************************************************************************************
     ***************************************     onTouchListener     ***************************************
     ****************************************************************************************************/

    /**
     * The iv_bg touch Listener
     */
    private View.OnTouchListener iv_bgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            closeKey();
            // Returning false leaves the touch unconsumed for the view's own handling.
            return false;
        }
    };

    /**
     * The on click listener used to control android login activity
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        // Checks the fields, stores or clears the remembered credentials, and then logs in, asking
        // for confirmation first when local Wi-Fi is available.
        @Override
        public void onClick(View v) {
            Log.d(TAG, "loginClickListener");
            closeKey();
            user_account = et_username.getText().toString();
            user_password = et_password.getText().toString();

            if (user_account.equals("")) {
                //"信箱輸入是空白"
                AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.email_empty));
                return;
            }

            if (user_password.equals("")) {
                //"密碼輸入是空白"
                AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.password_empty));
                return;
            }
            // Credentials are saved or cleared before the network call, so the stored pair
            // reflects this attempt even when the login fails.
            if (isRem) {
                AccountManagementUtil.saveIsLoginAccountDate(LoginActivity.this, user_account, user_password);
            } else {
                AccountManagementUtil.saveIsLoginAccountDate(LoginActivity.this, "", "");
            }
            // Choosing cancel in the dialog does nothing, and the entered values stay stored as
            // above.
            if (canWifiConnect) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.remind))
                        .setMessage(getResources().getString(R.string.login_msg01))
                        .setPositiveButton(getResources().getString(R.string.loing_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                login_Process();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.loing_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return;
            }

            login_Process();
        }
    };

    /**
     * The on click listener used to control android login activity
     */
    private View.OnClickListener guestConnectClickListener = new View.OnClickListener() {
        // Stores guest "Y" and the other two login flags "N" before the dialog, so the flags are
        // already set even if the user cancels.
        @Override
        public void onClick(View v) {
            Log.d(TAG, "guestConnectClickListener");
            AccountManagementUtil.saveIsGuestLogin(LoginActivity.this, "Y");
            AccountManagementUtil.saveIsWiFi_SimpleLogin(LoginActivity.this, "N");
            AccountManagementUtil.saveIsLogin(LoginActivity.this, "N");
            if (canWifiConnect) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.remind))
                        .setMessage(getResources().getString(R.string.login_msg01))
                        .setPositiveButton(getResources().getString(R.string.loing_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GuestToTabbedActivity();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.loing_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                GuestToTabbedActivity();
            }
        }
    };
    /**
     * The on click listener used to control android login activity
     */
    private View.OnClickListener simpleConnectClickListener = new View.OnClickListener() {
        // Disables the button and shows progress until myHandler case 14 restores them; the same
        // check thread as onResume reports here to myHandler instead of myWifiHandler.
        @Override
        public void onClick(View v) {
            Log.d(TAG, "simpleConnectClickListener");
            btn_simple_connect.setEnabled(false);
            loadingProgressBar.setVisibility(View.VISIBLE);
            new CheckWiFiConnectThread(myHandler, LoginActivity.this, LoginActivity.this).start();
        }
    };
    /**
     * The on click listener used to control android login activity
     */
    private View.OnClickListener simpleConnectConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "simpleConnectConfirmClickListener");
            // Hides the panel that case 14 of myHandler showed when the search failed.
            tap2.setVisibility(View.GONE);
        }
    };

    /**
     * The on click listener used to control android listener activity
     */
    private View.OnClickListener registeredClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "registeredClickListener");
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, SignUPActivity.class);
            startActivity(intent);
        }
    };
    /**
     * The on click listener used to control is remember account activity
     */
    private View.OnClickListener remClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "remClickListener");
            // Flips the remember state; setRemImage also stores it as "Y" or "N".
            isRem = !isRem;
            setRemImage(isRem);
        }
    };
    /**
     * The on click listener used to control activity to reset account password
     */
    private View.OnClickListener forgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "forgetClickListener");
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The Msg 01 Handler(Show update dialog box)
     */
    private Handler Msg01Handler = new Handler() {
        // Handles what == 1 from the version check, whose payload is expected as an Object[] of
        // seven entries.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String versionName = "";
                    try {
                        // If the package info lookup fails, versionName stays "" and no version
                        // comparison is made.
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionName = info.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean isShowUpdate = false;
                    try {
                        Object obj[] = (Object[]) msg.obj;
                        // With seven entries, obj[0] equal to "N" forces the dialog; otherwise the
                        // dialog shows only when obj[2] is "N" and Util.versionCompare returns "N"
                        // for the installed version against the "ServerVersionNum" file.
                        if (obj != null && obj.length == 7) {
                            if (((String) obj[0]).equals("N") == false) {
                                if (((String) obj[2]).equals("N") && versionName != null && !versionName.equals("")) {
                                    String serVersionName = Util.ReadStringFromFile("ServerVersionNum", LoginActivity.this);
                                    if (serVersionName != null && !serVersionName.equals("")) {
                                        String rVal = Util.versionCompare(versionName, serVersionName);
                                        if (rVal.equals("N"))
                                            isShowUpdate = true;
                                    }
                                }
                            } else {
                                isShowUpdate = true;
                            }
                        } else {
                            // Without a seven-entry array, only the stored "ServerVersionNum"
                            // comparison decides.
                            String serVersionName = Util.ReadStringFromFile("ServerVersionNum", LoginActivity.this);
                            if (serVersionName != null && !serVersionName.equals("") && versionName != null && !versionName.equals("")) {
                                String rVal = Util.versionCompare(versionName, serVersionName);
                                if (rVal.equals("N"))
                                    isShowUpdate = true;
                            }
                        }
                        if (isShowUpdate) {
                            // The dialog cannot be cancelled, so confirming, which closes this
                            // screen, is the only way out.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setCancelable(false)
                                    .setTitle(getResources().getString(R.string.Msg))
                                    .setMessage(getResources().getString(R.string.VersionCheckMsg))
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                        }
                    } catch (Exception e) {
                        // A cast failure on msg.obj ends here without a dialog.
                        Log.d("TAG", "V Show err");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /****************************************************************************************************
     *************************************     use for handle     *************************************
     ****************************************************************************************************/

    private Handler myWifiHandler = new Handler() {
        // Only code 14 with a two-string reply and a non-empty first entry sets canWifiConnect;
        // this handler does not clear it, so the clearing is left to onResume.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 14:
                    try {
                        String obj[] = (String[]) msg.obj;
                        if (obj.length == 2) {
                            if (!obj[0].equals("")) {
                                canWifiConnect = true;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    break;
            }
        }
    };

    /**
     * Used in activity, to handle received messages
     */
    private Handler myHandler = new Handler() {
        /** Give a certain type of action after receiving a message */
        @SuppressLint("SdCardPath")
        @Override
        public void handleMessage(Message msg) {
            // Handles replies from the login worker threads (what 0) and the Wi-Fi check (what 14
            // and 15) on the main thread, where this Handler was created.
            super.handleMessage(msg);
            switch (msg.what) {
                /** The case 0 account login procedure */
                case 0:
                    // The button and progress bar are restored before parsing, so the UI recovers
                    // even if the reply cannot be read.
                    btn_login.setEnabled(true);
                    loadingProgressBar.setVisibility(View.GONE);
                    try {
                        String obj[] = (String[]) msg.obj;
                        // "000" is success: the last-login pair and flags are stored and obj[1]
                        // becomes NAME; codes "-2", "-1" and "999" show the generic failure text,
                        // and any other obj[0] is shown as the message itself.
                        if (obj[0].equals("000")) {
                            AccountManagementUtil.saveLastLoginAccountDate(LoginActivity.this, user_account, user_password);
                            AccountManagementUtil.saveIsLogin(LoginActivity.this, "Y");
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(LoginActivity.this, "N");
                            AccountManagementUtil.saveIsGuestLogin(LoginActivity.this, "N");
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("MAIL", user_account);
                            bundle.putString("PASSWORD", user_password);
                            bundle.putString("NAME", obj[1]);
                            bundle.putString("WIFI_CONNECT", "N");
                            bundle.putString("GUEST_LOGIN", "N");
                            bundle.putString("SHARE_EMAIL", share_email);
                            bundle.putString("SHARE_SERIAL_NO", share_serial_no);
                            bundle.putString("SHARE_NAME", share_name);
                            bundle.putString("IS_SHARE_DEVICE", !isShareDevice ? "N" : "Y");
                            bundle.putString("SHARE_COUNT", share_count);
                            bundle.putString("SHARE_TYPE", share_type);

                            intent.putExtras(bundle);
                            intent.setClass(LoginActivity.this, TabbedActivity.class);
                            startActivity(intent);
                            // Closing this screen after starting TabbedActivity keeps it off the
                            // back stack.
                            LoginActivity.this.finish();
                        } else if (obj[0].equals("-2") || obj[0].equals("-1") || obj[0].equals("999")) {
                            AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.login_ng));
                        } else {
                            AccountManagementUtil.ShowLog(LoginActivity.this, obj[0]);
                        }
                    } catch (Exception e) {
                    }
                    break;
                /** The LOCAL SIDE SEARCH begins */
                case 14:
                    // Reply to the simple connect button: a non-empty obj[0] becomes WIFI_IP and
                    // obj[1] NAME, with login and Wi-Fi flags set to "Y"; MAIL and PASSWORD carry
                    // whatever the fields currently hold, which may be empty or remembered values.
                    btn_simple_connect.setEnabled(true);
                    loadingProgressBar.setVisibility(View.GONE);
                    try {
                        String obj[] = (String[]) msg.obj;
                        if (obj.length == 2 && !obj[0].equals("")) {
                            AccountManagementUtil.saveIsLogin(LoginActivity.this, "Y");
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(LoginActivity.this, "Y");
                            AccountManagementUtil.saveIsGuestLogin(LoginActivity.this, "N");

                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putString("MAIL", user_account);
                            bundle.putString("PASSWORD", user_password);
                            bundle.putString("NAME", obj[1]);
                            bundle.putString("WIFI_CONNECT", "Y");
                            bundle.putString("GUEST_LOGIN", "N");
                            bundle.putString("WIFI_IP", obj[0]);
                            bundle.putString("SHARE_EMAIL", share_email);
                            bundle.putString("SHARE_SERIAL_NO", share_serial_no);
                            bundle.putString("SHARE_NAME", share_name);
                            bundle.putString("IS_SHARE_DEVICE", !isShareDevice ? "N" : "Y");

                            intent.putExtras(bundle);
                            intent.setClass(LoginActivity.this, TabbedActivity.class);
                            startActivity(intent);
                            LoginActivity.this.finish();

                        } else {
                            // If no device is found, the tap2 panel is shown and the stored flags
                            // stay as they were.
                            tap2.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                    break;
                /** End search for LOCAL SIDE */
                case 15:
                    // Builds the same Wi-Fi bundle as case 14 but changes no flags on success and
                    // does not touch the button or progress bar; failure stores the Wi-Fi simple
                    // flag as "N".
                    try {
                        String obj[] = (String[]) msg.obj;
                        if (obj.length == 2 && !obj[0].equals("")) {

                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putString("MAIL", user_account);
                            bundle.putString("PASSWORD", user_password);
                            bundle.putString("NAME", obj[1]);
                            bundle.putString("WIFI_CONNECT", "Y");
                            bundle.putString("GUEST_LOGIN", "N");
                            bundle.putString("WIFI_IP", obj[0]);
                            bundle.putString("SHARE_EMAIL", share_email);
                            bundle.putString("SHARE_SERIAL_NO", share_serial_no);
                            bundle.putString("SHARE_NAME", share_name);
                            bundle.putString("IS_SHARE_DEVICE", !isShareDevice ? "N" : "Y");

                            intent.putExtras(bundle);
                            intent.setClass(LoginActivity.this, TabbedActivity.class);
                            startActivity(intent);
                            LoginActivity.this.finish();
                        } else {
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(LoginActivity.this, "N");
                        }
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides the soft keyboard using the decor view's window token; a failure is only logged.
     */
    public void closeKey() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } catch (Exception e) {
            Log.d("Log_Login", "isSetShowSearch 關閉鍵盤失敗");
        }
    }

    /**
     * Function: call API to login
     */
    private void login_Process() {
        // Needs a network connection first; the account must be a valid email or, after trim, a
        // ten-character value starting with "09", such as "0912345678".
        if (Util.haveInternet(this)) {
            if (!Tool_UI.isVaildEmailFormat(et_username)) {
                if (!((user_account.trim().startsWith("09")) && user_account.trim().length() == 10)) {
                    //帳號輸入錯誤/無效。
                    AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.login_acc_not_email));
                    return;
                }
            }
            if (user_password.equals("")) {
                //"密碼清空"
                AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.register_date_null));
                return;
            }
            // The button stays disabled until myHandler case 0 re-enables it, which stops a second
            // request while one is running.
            btn_login.setEnabled(false);
            loadingProgressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The blocking login call runs off the main thread, and its String[] reply
                    // reaches myHandler as what 0.
                    String[] account = AccountManagementUtil.LoginAcount(user_account, user_password);
                    Message message = new Message();
                    message.what = 0;
                    message.obj = account;
                    myHandler.sendMessage(message);
                }
            }).start();
        } else {
            //"網路未連接"
            AccountManagementUtil.ShowLog(LoginActivity.this, getResources().getString(R.string.toConnInternet));
        }
    }

    /**
     * Function: Guest mode jumps to main interface
     */
    private void GuestToTabbedActivity() {
        // Guest entry uses the fixed pair "guest"/"guest", a localized name and GUEST_LOGIN "Y",
        // and skips the network entirely.
        user_account = "guest";
        user_password = "guest";
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("MAIL", user_account);
        bundle.putString("PASSWORD", user_password);
        bundle.putString("NAME", getResources().getString(R.string.guest));
        bundle.putString("WIFI_CONNECT", "N");
        bundle.putString("GUEST_LOGIN", "Y");
        bundle.putString("SHARE_EMAIL", share_email);
        bundle.putString("SHARE_SERIAL_NO", share_serial_no);
        bundle.putString("SHARE_NAME", share_name);
        bundle.putString("IS_SHARE_DEVICE", !isShareDevice ? "N" : "Y");
        bundle.putString("SHARE_COUNT", share_count);
        bundle.putString("SHARE_TYPE", share_type);

        intent.putExtras(bundle);
        intent.setClass(LoginActivity.this, TabbedActivity.class);
        startActivity(intent);
        LoginActivity.this.finish();
    }

    /**
     * Log in to the main process, same as on_click_listener
     */
    private void LoginToTabbedActivity() {
        // Returns at once when either stored value is empty; otherwise it waits 300 ms and sends
        // the same login request as login_Process, but without the internet or account format
        // checks.
        if (user_account.equals("") || user_password.equals("")) {
            return;
        }

        btn_login.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }

                String[] account = AccountManagementUtil.LoginAcount(user_account, user_password);
                Message message = new Message();
                message.what = 0;
                message.obj = account;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Swaps the checkbox icon and stores the remember flag; setBounds is needed because
     * setCompoundDrawables draws using the drawable's own bounds.
     */
    @SuppressLint("NewApi")
    private void setRemImage(boolean isRem) {
        Drawable cb_rem = null;
        if (isRem) {
            cb_rem = getResources().getDrawable(R.drawable.login_cb_rem_y_size);
            AccountManagementUtil.saveAccountIsRemember(this, "Y");
        } else {
            cb_rem = getResources().getDrawable(R.drawable.login_cb_rem_n_size);
            AccountManagementUtil.saveAccountIsRemember(this, "N");
        }
        cb_rem.setBounds(0, 0, cb_rem.getMinimumWidth(), cb_rem.getMinimumHeight());
        tv_rem.setCompoundDrawables(cb_rem, null, null, null);
    }

    // region :: SetAccountPassword

    /**
     * Set Account Password
     */
    private void setAccountDate() {
        // When the remember flag is "Y", entry 0 of the stored pair fills the account and entry 1
        // the password; a missing or short array is caught and only logged.
        try {
            String setData = AccountManagementUtil.getAccountIsRemember(this);
            if (setData.equals("Y")) {
                String account[] = AccountManagementUtil.getLoginAccountDate(this);
                user_account = account[0];
                user_password = account[1];
                et_username.setText(user_account);
                et_password.setText(user_password);
                isRem = true;
                setRemImage(isRem);
            }
        } catch (Exception e) {
            Log.d(TAG, "setAccountDate err");
        }
    }

    // endregion

    // region :: setTitleBar

    /**
     * Set window header
     */
    private void SetTitleBar() {
        // Makes the status bar transparent and lets the layout extend under it.
        Window window = getWindow();
//use to draw status bar default black background
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //make status bar transparent
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // endregion

    private void createUpdateDIR() {
        // Passes the external storage root to WiFiDeviceSetting.getExternalStorageTmpPath;
        // failures are ignored, so resume goes on.
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            WiFiDeviceSetting.getExternalStorageTmpPath(LoginActivity.this, sdcardPath);
        } catch (Exception ex) {
        }
    }

    /**
     * Fetch the current FCM token and store it when it has changed
     */
    private void getCurrTokenId() {
        // Fetches the token asynchronously; a failed task or an empty token changes nothing.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("FCM", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token (FCM registration token)
                String token = task.getResult().getToken();
                Log.d("FCM", "FirebaseInstanceId tokenid:" + token);
                if (token == null || token.equals(""))
                    return;
                SettingsInfo settingsInfo = new SettingsInfo("");
                String oldTokenId = settingsInfo.getFCMTokenID();
                // A new or changed token is stored and its send flag reset to "N"; an unchanged
                // token is only logged.
                if (oldTokenId == null || oldTokenId.equals("") || !oldTokenId.equals(token)) {
                    settingsInfo.setFCMTokenID(token);
                    settingsInfo.setFCMTokenIDSendFlag("N");
                    Log.d("FCM", "FirebaseInstanceId tokenid not same01:" + token);
                    Log.d("FCM", "FirebaseInstanceId tokenid not same02:" + oldTokenId);
                } else if (oldTokenId.equals(token)) {
                    Log.d("FCM", "FirebaseInstanceId tokenid same~~");
                }
            }
        });
    }
}
