/*
 * Runs a password reset in up to three panels, switched by visibility: a chooser between email and
 * phone (cs_tap0, shown only when the language is TW), an address or phone entry with a six-digit
 * code (cs_tap1), and a new password entered twice (cs_tap2). Each server call through
 * AccountManagementUtil runs on a new background thread and posts its reply string as a Message to
 * myHandler, which on the main thread shows dialogs, moves to the next panel or starts the
 * countdown. The fields currTap, str_Reg_Select, email and verifcode carry state from one panel to
 * the next, so the code must be checked in cs_tap1 before cs_tap2 can send it with the new
 * password. The back button and the system back key use the same stepping rules.
 */
package com.jalviria.vacroncam3.ui.login.account_management;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;

import java.util.Date;

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = "Log_ForgotPassword";
    /**
     * Values of currTap for cs_tap0, cs_tap1 and cs_tap2; onBackPressed compares against the
     * literals 1 and 2, which are the same values.
     */
    private static final int TYPE0 =0;
    private static final int TYPE1 =1;
    private static final int TYPE2 =2;

    private EditText et_mail;
    private Button ib_verification;
    private Button ib_tap1_signup;
    private EditText et_verification;

    private EditText et_password;
    private EditText et_confirm_password;

    private ImageButton btn_pwd_eye;
    private ImageButton btn_confirm_pwd_eye;

    private Button btn_email_reg;
    private Button btn_phone_reg;
    private Button btn_tap2_signup;

    private ImageButton ib_back;
    private TextView tv_time;

    private ConstraintLayout cs_tap0;
    private ConstraintLayout cs_tap1;
    private ConstraintLayout cs_tap2;
    private ConstraintLayout cLayout;

    /**
     * Start false, matching the unselected eye buttons and the hidden password text set in
     * onCreate.
     */
    boolean isOpenEye_pwd =false;
    boolean isOpenEye_confirm_pwd =false;

    /**
     * Seconds left on the code countdown, decremented once a second by runnable. It goes back to
     * 300 only after it has reached 0, so a new request mid-countdown keeps going from the current
     * value: after 100 seconds it is 200, and the next request restarts the display from 200.
     */
    int timeout_count = 300;
    /**
     * Stays null until the first successful code request (case 4 of myHandler), which is why
     * onDestroy checks for null.
     */
    private Handler timeHandler;


    /**
     * The trimmed address or phone number, set when a code is requested and set again when the
     * code is checked; signup2 sends this stored value, not the current field text.
     */
    String email = "";
    String password_user = "";
    String confirm_pwd_user = "";
    /**
     * Set only by btn_signup1ClickListener and reused by btn_signup2ClickListener when updating
     * the password.
     */
    String verifcode = "";
    int currTap = 0;

    /**
     * "E" for email or "P" for phone. It stays empty on TW until a chooser button is pressed;
     * while empty, none of the background-thread branches call the server.
     */
    private String str_Reg_Select ="";

    /**
     * Time in epoch milliseconds of the last phone code send. Starting at 0 lets the first request
     * through the one-minute limit; it is written from the request thread.
     */
    long SendEMailPhoneLastTime = 0;
    /**
     * Spinner shown by myHandler case 17 and cleared either by case 4 or by the phone request
     * thread once the code call returns.
     */
    ProgressDialog progdialog=null;

    /**
     * Read once in onCreate; decides whether the chooser panel is used and how back navigation
     * steps.
     */
    String language = "";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //顯示螢幕保持螢幕開啟
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_forgot_password);

        // Clears the translucent flag and lets the window draw a transparent status bar, with the
        // layout extending behind it.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Registers this screen in Util's shared current-activity fields; onResume repeats this
        // when the screen comes back to the front.
        Util.CurrentActivityType="FORGOT_PWD";
        Util.CurrentActivity=this;
        et_mail = (EditText)findViewById(R.id.et_mail_forgot);
        ib_verification = (Button) findViewById(R.id.ib_verification_forgot);
        tv_time = (TextView)findViewById(R.id.tv_time_forgot);
        ib_tap1_signup = (Button)findViewById(R.id.ib_tap1_signup_forgot);
        et_verification = (EditText)findViewById(R.id.et_verification_forgot);
        ib_back = (ImageButton)findViewById(R.id.ib_back_forgot);
        cs_tap0 = (ConstraintLayout)findViewById(R.id.cs_tap0);
        cs_tap1 = (ConstraintLayout)findViewById(R.id.cs_tap1_forgot);
        cs_tap2 = (ConstraintLayout)findViewById(R.id.cs_tap2_forgot);
        et_password = (EditText)findViewById(R.id.et_password_forgot);
        et_confirm_password = (EditText)findViewById(R.id.et_confirm_password_forgot);
        btn_pwd_eye = (ImageButton)findViewById(R.id.btn_pwd_eye_forgot);
        btn_confirm_pwd_eye = (ImageButton)findViewById(R.id.btn_confirm_pwd_eye_forgot);
        btn_tap2_signup = (Button)findViewById(R.id.btn_tap2_signup_forgot);
        cLayout = (ConstraintLayout)findViewById(R.id.cLayout_forgot);

        // The code request button stays off until TextWatcher_mail accepts the entered address or
        // number.
        ib_verification.setEnabled(false);

        //不顯示密碼
        btn_pwd_eye.setSelected(false);
        btn_confirm_pwd_eye.setSelected(false);

        btn_email_reg = (Button)findViewById(R.id.ib_email_reg);
        btn_phone_reg = (Button)findViewById(R.id.ib_phone_reg);

        // Outside TW the chooser is skipped: email mode is fixed and currTap stays 0, so back from
        // cs_tap1 finishes the activity. On TW, the panels keep their layout visibility until a
        // choice is made.
        language = Util.getLanguages();
        //非 TW 語系直接進入 Email 流程
        if (!language.equalsIgnoreCase("TW")) {
            cs_tap2.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);
            cs_tap0.setVisibility(View.GONE);
            str_Reg_Select = "E";
        }
        // Must come after every findViewById above, since the listeners are attached to those
        // views.
        setListener();
    }

    /**
     * Refreshes Util's current-activity registration each time this screen is shown again.
     */
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType="FORGOT_PWD";
        Util.CurrentActivity=this;
    }

    @Override
    protected void onDestroy() {
        // Stops the pending countdown tick so runnable no longer updates tv_time after the
        // activity is destroyed.
        if (timeHandler != null) {
            timeHandler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    /**
     * Attaches every watcher and click or touch listener; the field initializers below create
     * these listeners before onCreate runs.
     */
    private void setListener(){
        et_mail.addTextChangedListener(TextWatcher_mail);
        ib_verification.setOnClickListener(btn_GetVerificationClickListener);
        ib_tap1_signup.setOnClickListener(btn_signup1ClickListener);
        btn_tap2_signup.setOnClickListener(btn_signup2ClickListener);
        et_verification.addTextChangedListener(TextWatcher_Verification);
        ib_back.setOnClickListener(ibtn_backClickListener);
        //密碼欄輸入時變換背景
        et_password.addTextChangedListener(TextWatcher_password);
        et_confirm_password.addTextChangedListener(TextWatcher_confirm_password);

        btn_pwd_eye.setOnClickListener(ibtn_pwdEyeClickListener);
        btn_confirm_pwd_eye.setOnClickListener(ibtn_confirm_pwdEyeClickListener);
        //畫面被觸碰
        cLayout.setOnTouchListener(cLayoutTouchListener);

        btn_email_reg.setOnClickListener(btn_email_reg_OnClickListener);
        btn_phone_reg.setOnClickListener(btn_phone_reg_OnClickListener);
    }

    /**
     * Enables the final submit only when both password fields are non-empty; whether they match is
     * checked only on click. Both password watchers call this after each edit.
     */
    private void setOpenbtn_tap2_signup(){
        if(!et_password.getText().toString().equals("") && !et_confirm_password.getText().toString().equals("")){
            btn_tap2_signup.setBackgroundResource(R.drawable.signup_btn);
            btn_tap2_signup.setEnabled(true);
        }else{
            btn_tap2_signup.setBackgroundResource(R.drawable.signup_btn_no);
            btn_tap2_signup.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {

        // Outside TW: cs_tap2 steps back to cs_tap1, and any other panel finishes, because cs_tap0
        // is never shown.
        if (!language.equalsIgnoreCase("TW")) {
            if (currTap == 2) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
                currTap = TYPE1;
            } else {
                finish();
            }
        } else {
            // On TW the panels step back one at a time. Returning to the chooser clears et_mail,
            // which runs TextWatcher_mail again and resets the code buttons.
            if (currTap == 2) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
                currTap = TYPE1;
            }else if (currTap == 1) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.GONE);
                cs_tap0.setVisibility(View.VISIBLE);
                currTap = TYPE0;
                et_mail.setText("");
            } else {
                finish();
            }
        }
    }

    /**
     * 密碼欄輸入時變換背景
     */
    private TextWatcher TextWatcher_password = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Swaps the left icon between its filled and empty versions, then refreshes the submit
            // button state.
            Drawable img_password = null;
            //判斷完成後是否圖片是否顯示
            if(!s.toString().equals("")){
                img_password = getResources().getDrawable(R.drawable.signup_password_size_on);
            }else {
                img_password = getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            // setCompoundDrawables uses the drawable's existing bounds, so the bounds are set to
            // its minimum size first; without this the icon would not be drawn.
            img_password.setBounds(0, 0, img_password.getMinimumWidth(), img_password.getMinimumHeight());
            et_password.setCompoundDrawables(img_password, null, null, null);
            setOpenbtn_tap2_signup();
        }
    };

    /**
     * 再次輸入密碼欄輸入時變換背景
     */
    private TextWatcher TextWatcher_confirm_password = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable img_confirm_password = null;
            //判斷完成後是否圖片是否顯示
            if(!s.toString().equals("")){
                img_confirm_password = getResources().getDrawable(R.drawable.signup_password_size_on);
            }else {
                img_confirm_password = getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            img_confirm_password.setBounds(0, 0, img_confirm_password.getMinimumWidth(), img_confirm_password.getMinimumHeight());
            et_confirm_password.setCompoundDrawables(img_confirm_password, null, null, null);
            setOpenbtn_tap2_signup();
        }
    };

    /**
     * 顯示密碼是否開啟事件監聽器實體
     */
    private View.OnClickListener ibtn_pwdEyeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ibtn_passwordClickListener");
            // Each tap flips between plain text (HideReturnsTransformationMethod) and masked text.
            // The selected state picks the eye button's image.
            isOpenEye_pwd = !isOpenEye_pwd;

            // 顯示成明碼
            if (isOpenEye_pwd) {
                et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            // 顯示成密碼
            else {
                et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            btn_pwd_eye.setSelected(isOpenEye_pwd);
        }
    };

    /**
     * 再次顯示密碼是否開啟事件監聽器實體
     */
    private View.OnClickListener ibtn_confirm_pwdEyeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ibtn_passworibtn_confirm_passwordEyeClickListenerdClickListener");
            // Same toggle as the password eye, applied to the confirmation field with its own
            // flag.
            isOpenEye_confirm_pwd = !isOpenEye_confirm_pwd;

            // 顯示成明碼
            if (isOpenEye_confirm_pwd) {
                et_confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            // 顯示成密碼
            else {
                et_confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            btn_confirm_pwd_eye.setSelected(isOpenEye_confirm_pwd);
        }
    };

    /**
     * 返回事件監聽器實體
     */
    private View.OnClickListener ibtn_backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ibtn_backClickListener");
            // Same panel-stepping rules as onBackPressed, so the on-screen back arrow and the
            // system back key behave alike.
            if (!language.equalsIgnoreCase("TW")) {
                if (currTap == TYPE2) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.VISIBLE);
                    currTap = TYPE1;
                } else {
                    finish();
                }
            } else {
                if (currTap == TYPE2) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.VISIBLE);
                    currTap = TYPE1;
                } else if (currTap == TYPE1) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.GONE);
                    cs_tap0.setVisibility(View.VISIBLE);
                    currTap = TYPE0;
                    et_mail.setText("");
                } else {
                    finish();
                }
            }
        }
    };

    /**
     * 點選 Email 執行
     */
    private View.OnClickListener btn_email_reg_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_email_reg_OnClickListener");
            // Switches the shared entry field to email mode and opens cs_tap1. Any text already in
            // et_mail stays; it is cleared only when stepping back to the chooser.
            str_Reg_Select = "E";
            et_mail.setHint(getResources().getString(R.string.et_mail));
            et_mail.setInputType(InputType.TYPE_CLASS_TEXT);
            currTap = TYPE1;
            cs_tap0.setVisibility(View.GONE);
            cs_tap2.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);

        }
    };

    /**
     * 點選 Phone 執行
     */
    private View.OnClickListener btn_phone_reg_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_email_reg_OnClickListener");
            // This check compares a fresh Util.getLanguages() result exactly with "TW", unlike the
            // cached, case-insensitive check in onCreate. Phone mode sets a numeric keyboard and a
            // phone hint on the same et_mail field.
            if (Util.getLanguages().equals("TW")) {
                str_Reg_Select = "P";
                et_mail.setHint(getResources().getString(R.string.et_phone));
                et_mail.setInputType(InputType.TYPE_CLASS_NUMBER);
                currTap = TYPE1;
                cs_tap0.setVisibility(View.GONE);
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
            }else{
                // When phone mode is not offered, a non-cancelable dialog is shown and confirming
                // it closes the whole screen.
                new AlertDialog.Builder(ForgotPasswordActivity.this)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.Msg))
                        .setMessage(getResources().getString(R.string.server_register_status_016))
                        .setPositiveButton(getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .show();
            }
        }
    };

     /**
     * 確認驗證碼事件監聽器實體
     */
    private View.OnClickListener btn_signup1ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_signup1ClickListener");
            // Reads the code and the address and sends them for checking. The reply goes to
            // myHandler case 2, which opens cs_tap2 on success.
            closeKey();
            verifcode=et_verification.getText().toString();
            email = et_mail.getText().toString();

            // Both values are required; an empty one shows a message and makes no server call.
            if (email.equals("") || verifcode.equals("")) {
                AccountManagementUtil.ShowLog(ForgotPasswordActivity.this, getResources().getString(R.string.register_date_null));
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String statusTypeNO;
                            // Email and phone use different check calls but post the same what=2
                            // message, so one handler case deals with both replies.
                            if(str_Reg_Select.equals("E")) {
                                //E_mail
                                statusTypeNO = AccountManagementUtil.CheckVerifcode(email, verifcode);
                                Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                Message m1 = new Message();
                                m1.what = 2;
                                m1.obj = statusTypeNO;
                                myHandler.sendMessage(m1);
                            }
                            else if(str_Reg_Select.equals("P")){
                                //Phone
                                statusTypeNO = AccountManagementUtil.CheckPhoneVerifcode(email, verifcode);
                                Log.d(TAG, "Phone 002 statusTypeNO = " + statusTypeNO);
                                Message m1 = new Message();
                                m1.what = 2;
                                m1.obj = statusTypeNO;
                                myHandler.sendMessage(m1);
                            }

                        } catch (Exception e) {
                            return;
                        }
                    }
                }).start();
            }
        }

    };

    /**
     * mail欄輸入時變換背景
     */
    private TextWatcher TextWatcher_mail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit of the shared address/phone field and decides whether a code can
            // be requested.
            Drawable img_mail = null;
            String phone_number = et_mail.getText().toString();
            //判斷email或電話格式是否正確
            if(Tool_UI.isVaildEmailFormat(et_mail)  || (str_Reg_Select.equals("P") && (phone_number.startsWith("09") && phone_number.length()==10) && phone_number.matches("[+-]?\\d*(\\.\\d+)?"))){
                img_mail = getResources().getDrawable(R.drawable.signup_mail_size_on);
                ib_verification.setBackgroundResource(R.drawable.signup_verification_on);
                ib_verification.setTextColor(getResources().getColor(R.color.text_color_2));
                ib_verification.setEnabled(true);
                // The code field's watcher only re-checks when the code changes, so the confirm
                // button is also enabled here if six characters were typed before the address
                // became valid.
                if(et_verification.getText().length() == 6){
                    ib_tap1_signup.setBackgroundResource(R.drawable.signup_btn);
                    ib_tap1_signup.setEnabled(true);
                }
            }else {
                // Invalid input disables both buttons and hides tv_time. A countdown already
                // running keeps decrementing timeout_count while hidden.
                img_mail = getResources().getDrawable(R.drawable.signup_mail_size);
                ib_verification.setBackgroundResource(R.drawable.signup_verification_off);
                ib_verification.setTextColor(getResources().getColor(R.color.text_color_1));
                tv_time.setVisibility(View.GONE);
                ib_verification.setEnabled(false);
                ib_tap1_signup.setBackgroundResource(R.drawable.signup_btn_no);
                ib_tap1_signup.setEnabled(false);
            }
            img_mail.setBounds(0, 0, img_mail.getMinimumWidth(), img_mail.getMinimumHeight());
            et_mail.setCompoundDrawables(img_mail, null, null, null);
        }
    };

    /**
     * 驗證碼輸入事件事件監聽器實體
     */
    private TextWatcher TextWatcher_Verification = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            //驗證碼欄位輸入且按鈕啟用時顯示按鈕背景
            if (!s.toString().equals("") && s.length() == 6 && ib_verification.isEnabled()) {
                ib_tap1_signup.setBackgroundResource(R.drawable.signup_btn);
                ib_tap1_signup.setEnabled(true);
            } else {
                ib_tap1_signup.setBackgroundResource(R.drawable.signup_btn_no);
                ib_tap1_signup.setEnabled(false);
            }
        }
    };

    /**
     * 取得驗證碼事件監聽器實體
     */
    private View.OnClickListener btn_GetVerificationClickListener = new View.OnClickListener() {

         @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
         @Override
         public void onClick(View v) {
             Log.d(TAG, "btn_GetVerificationClickListener");
             // The address is trimmed here, so spaces around it are not sent with the code
             // request.
             closeKey();
             email = et_mail.getText().toString().trim();
             if (email.equals("")) {
                 AccountManagementUtil.ShowLog(ForgotPasswordActivity.this, getResources().getString(R.string.register_date_null));
             } else {
                 // Repeats the phone-format rule from TextWatcher_mail. A rejected number shows a
                 // dialog whose button only closes it.
                 if (str_Reg_Select.equals("P") && (!email.startsWith("09") || email.length() != 10 || !email.matches("[+-]?\\d*(\\.\\d+)?"))) {
                     new AlertDialog.Builder(ForgotPasswordActivity.this)
                             .setCancelable(false)
                             .setTitle(getResources().getString(R.string.Msg))
                             .setMessage(getResources().getString(R.string.server_register_status_015))
                             .setPositiveButton(getResources().getString(R.string.confirm),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                         }
                                     })
                             .show();
                 } else {
                     //重新取得驗證碼剩餘秒數恢復預設值
                     if (timeout_count == 0) {
                         timeout_count = 300;
                     }
                     new Thread(new Runnable() {
                         public void run() {
                             try {
                                 String statusTypeNO;
                                 // Email mode asks for a reset code directly; the reply goes to
                                 // myHandler case 4.
                                 if (str_Reg_Select.equals("E")) {
                                     statusTypeNO = AccountManagementUtil.GetVerifcodeForget(email);
                                     Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                     Message m1 = new Message();
                                     m1.what = 4;
                                     m1.obj = statusTypeNO;
                                     myHandler.sendMessage(m1);
                                 } else if (str_Reg_Select.equals("P")) {

                                     // Phone mode first checks the number with the server; only
                                     // the reply "002" lets the code be sent, and any other reply
                                     // posts case 16 with a fixed message.
                                     String retMSG = AccountManagementUtil.GetPhoneIsExist(email);

                                     if (retMSG.equals("002")) {

                                         long date_time = new Date().getTime();
                                         //一分鐘內不重複發送
                                         if ((date_time - SendEMailPhoneLastTime) > 1 * 60 * 1000) {
                                             // The timestamp is updated before the send, so a
                                             // failed send also blocks another attempt for a
                                             // minute.
                                             SendEMailPhoneLastTime = date_time;

                                             // Case 17 shows the spinner before the blocking code
                                             // call below and stays up until that call returns.
                                             Message m1 = new Message();
                                             m1.what = 17;
                                             m1.obj = getResources().getString(R.string.server_register_status_018);
                                             myHandler.sendMessage(m1);

                                             statusTypeNO = AccountManagementUtil.GetPhoneVerifcode(email);
                                             if (progdialog != null) {
                                                 progdialog.dismiss();
                                                 progdialog = null;
                                             }
                                             Log.d("TAG", "Phone 001 statusTypeNO = " + statusTypeNO);
                                             Message m2 = new Message();
                                             m2.what = 4;
                                             m2.obj = statusTypeNO;
                                             myHandler.sendMessage(m2);
                                         }
                                     } else {
                                         Message m1 = new Message();
                                         m1.what = 16;
                                         m1.obj = getResources().getString(R.string.server_register_status_021);
                                         myHandler.sendMessage(m1);
                                     }
                                 }
                             } catch (Exception e) {
                                 e.printStackTrace();
                                 return;
                             }
                         }
                     }).start();
                 }
             }
         }
     };

    /**
     * 更新密碼事件監聽器實體
     */
    private View.OnClickListener btn_signup2ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_signup2ClickListener");
            closeKey();
            // Uses email and verifcode as stored in earlier steps, together with the two password
            // fields.
            password_user = et_password.getText().toString();
            confirm_pwd_user =  et_confirm_password.getText().toString();
            if (email.equals("") || verifcode.equals("") || password_user.equals("") ||confirm_pwd_user.equals("") ) {
                AccountManagementUtil.ShowLog(ForgotPasswordActivity.this, getResources().getString(R.string.register_date_null));
            } else {
                // Matching passwords are sent; a mismatch shows register_pew_err and makes no
                // server call.
                if (password_user.equals(confirm_pwd_user))
                {
                    new Thread(new Runnable()
                    {
                        public void run() {
                            try {
                                String statusTypeNO;
                                // Both modes call the same UpdatePassWord and post what=5; with no
                                // mode chosen, nothing is sent.
                                if (str_Reg_Select.equals("E")) {
                                    //E_mail
                                    statusTypeNO = AccountManagementUtil.UpdatePassWord(email, verifcode, password_user);
                                    Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                    Message m1 = new Message();
                                    m1.what = 5;
                                    m1.obj = statusTypeNO;
                                    myHandler.sendMessage(m1);
                                } else if (str_Reg_Select.equals("P")) {
                                    //Phone
                                    statusTypeNO = AccountManagementUtil.UpdatePassWord(email, verifcode, password_user);
                                    Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                    Message m1 = new Message();
                                    m1.what = 5;
                                    m1.obj = statusTypeNO;
                                    myHandler.sendMessage(m1);
                                }
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }).start();
                }else {
                    AccountManagementUtil.ShowLog(ForgotPasswordActivity.this, getResources().getString(R.string.register_pew_err));
                }
            }
        }
    };

    /**
     * 控管剩餘秒數顯示內容
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Shows the next value before decrementing, so the label matches the new count. From
            // 300 the first tick shows 299; the tick at 1 shows 0 and schedules one more run,
            // which finds 0 and stops.
            if(timeout_count >0){
                String sec = Integer.toString(timeout_count-1);
                String countdown = sec + getResources().getString(R.string.register_sec);
                tv_time.setText(countdown);
                timeout_count --;
                // Reschedules itself every 1000 ms on timeHandler until the count reaches 0.
                timeHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * 執行緒跑完顯示執行完成畫面和結果
     */
    private Handler myHandler = new Handler() {
        // Built on the main thread when the activity is created, so messages posted from the
        // worker threads are handled here on the UI thread. Every sender puts a String in obj.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String STR = (String) msg.obj;
            switch (msg.what) {

                //顯示訊息
                case 16:

                    // Shows the message text prepared by the phone request thread.
                    AccountManagementUtil.ShowLog(ForgotPasswordActivity.this, STR);
                    break;

                //顯示等待視窗
                case 17:

                    // Any earlier spinner is dismissed first, so only one stays on screen.
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }

                    progdialog = new ProgressDialog(ForgotPasswordActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage(getResources().getText(R.string.server_register_status_018).toString());
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();
                    break;

                //取得驗證碼結果
                case 4:
                    // The spinner from case 17 is closed whatever the result.
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    // Success is "000", or "Y" in phone mode; any other reply is shown to the user
                    // as received.
                    if(!STR.equals("000") && !(str_Reg_Select.equals("P") && STR.equalsIgnoreCase("Y"))){
                        AccountManagementUtil.ShowLog(ForgotPasswordActivity.this,STR);
                    }else {
                        try {
                            // Removes any pending tick before posting a new one; otherwise two
                            // loops would run and each would decrement timeout_count once a
                            // second.
                            if (timeHandler != null) {
                                timeHandler.removeCallbacks(runnable);
                            }
                            timeHandler = new Handler();
                            timeHandler.post(runnable);
                            tv_time.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            Log.d(TAG,"myHandler GET_VERIFCODE_FORGETACCONNT_Handler");
                        }
                    }
                    break;

                //確認驗證碼結果
                case 2:
                    // Uses the same success test as case 4. A failed phone check shows a fixed
                    // message instead of the server reply.
                    if(!STR.equals("000") && !(str_Reg_Select.equals("P") && STR.equalsIgnoreCase("Y"))){
                        if(str_Reg_Select.equals("P")){
                            AccountManagementUtil.ShowLog(ForgotPasswordActivity.this,getResources().getString(R.string.server_register_status_019));
                        }else{
                            AccountManagementUtil.ShowLog(ForgotPasswordActivity.this,STR);
                        }
                    }else {
                        // A successful check is the only way to reach cs_tap2, so verifcode is
                        // known to be checked before a password update.
                        cs_tap1.setVisibility(View.GONE);
                        cs_tap2.setVisibility(View.VISIBLE);
                        currTap = TYPE2;
                    }
                    break;

                //更新密碼結果
                case 5:
                    // Only "000" counts as success, which shows a confirmation and closes the
                    // screen; any other reply is shown as received.
                    if(!STR.equals("000")){
                        AccountManagementUtil.ShowLog(ForgotPasswordActivity.this,STR);
                    }else {
                        AccountManagementUtil.ShowLog(ForgotPasswordActivity.this,getResources().getString(R.string.register_updatePassword));
                        finish();
                    }
                    break;
            }
        }
    };


    /**
     * A touch on the background layout hides the keyboard; returning false leaves the event
     * unconsumed.
     */
    private View.OnTouchListener cLayoutTouchListener= new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            closeKey();
            return false;
        }
    };

    /**
     * Hides the soft keyboard using the decor view's window token, which works whichever field has
     * focus. Failures are only logged.
     */
    public void closeKey(){

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "isSetShowSearch 關閉鍵盤失敗");
        }

    }

}
