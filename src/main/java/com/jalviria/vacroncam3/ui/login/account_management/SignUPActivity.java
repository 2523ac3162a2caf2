/*
 * Runs a sign-up flow of up to three panels: cs_tap0 picks email or phone registration (only when
 * the language is "TW"), cs_tap1 takes the address or number and a six-character verification
 * code, and cs_tap2 takes the account and password and registers. Panels are switched by
 * visibility, and currTap records which one is showing so that ib_back and the system back key can
 * step back through them. Each server request through AccountManagementUtil runs on a new Thread
 * and reports back by sending a Message to myHandler on the main thread: what 1, 2 and 3 carry the
 * status of the three steps, 16 carries a text notice and 17 opens a progress dialog. The email
 * and verifcode fields stored during step 1 are sent again by the final registration, and
 * str_Reg_Select ("E" or "P") picks the server calls at every step.
 */
package com.jalviria.vacroncam3.ui.login.account_management;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;

import java.util.Date;

/**
 * All step state lives in plain fields that the main thread and the worker threads started by the
 * click listeners both use, so anything a thread reads (email, verifcode, str_Reg_Select) must be
 * set before that thread starts.
 */
public class SignUPActivity extends AppCompatActivity {
    private EditText et_mail;
    private Button btn_verification;
    private TextView tv_time;

    private Button btn_tap1_signup;
    private EditText et_verification;
    private ImageButton ib_back;

    /**
     * The three step panels; every navigation path below hides the others and makes exactly one of
     * these visible.
     */
    private ConstraintLayout cs_tap0;
    private ConstraintLayout cs_tap1;
    private ConstraintLayout cs_tap2;
    /**
     * et_account is disabled in setListener, so its text only ever comes from the worker thread
     * copying the email or phone number into it.
     */
    private EditText et_account;
    private EditText et_password;
    private EditText et_confirm_password;
    private ImageButton btn_pwd_eye;
    private ImageButton btn_confirm_pwd_eye;
    private Button btn_tap2_signup;

    /**
     * Choice buttons shown on cs_tap0, the first panel in the "TW" layout.
     */
    private Button btn_email_reg;
    private Button btn_phone_reg;

    /**
     * Each flag is flipped on every eye-button click; true means the matching field shows plain
     * text, false means it is masked.
     */
    boolean isOpenEye_pwd = false;
    boolean isOpenEye_confirm_pwd = false;

    /**
     * Set from et_mail when a code is requested and set again when the code is checked; the final
     * registration sends whichever value was stored last, so editing et_mail after step 1 changes
     * what is registered.
     */
    String email = "";
    String account_user = "";
    String password_user = "";
    String confirm_pwd_user = "";
    /**
     * Holds the code from step 1 so the step 2 registration can send it again with the account and
     * password.
     */
    String verifcode = "";

    /**
     * Takes the values TYPE0, TYPE1 and TYPE2. In the non-"TW" layout it stays 0 while cs_tap1 is
     * showing, which still works because that layout only tests for 2 and finishes on anything
     * else.
     */
    int currTap = 0;

    private static final String TAG = "Log_SignUP";
    private static final int TYPE0 = 0;
    private static final int TYPE1 = 1;
    private static final int TYPE2 = 2;
    /**
     * Seconds left in the resend countdown. It starts at 300, the runnable lowers it by one per
     * second, and it is reset to 300 only when a new request finds it at 0; a request made at 180
     * lets the new countdown carry on from 180.
     */
    int timeout_count = 300;

    /**
     * "E" for email or "P" for phone; it stays empty in the "TW" layout until a choice button is
     * pressed, and while empty none of the worker threads makes a server call.
     */
    private String str_Reg_Select = "";
    private ConstraintLayout cLayout;

    /**
     * Milliseconds of the last SMS request, read and written only by the phone branch; starting at
     * 0 lets the first request through the one-minute check.
     */
    long SendEMailPhoneLastTime = 0;

    /**
     * Only touched on the main thread: created in myHandler case 17 and dismissed and nulled by
     * runnables posted to myHandler.
     */
    ProgressDialog progdialog = null;

    /**
     * Read once in onCreate; a case-insensitive match of "TW" turns on the three-panel layout with
     * the phone option.
     */
    String language = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from turning off while the user waits for a code to arrive.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_signup);
        Window window = getWindow();
        // Clearing the translucent flag and drawing the bar background lets the transparent colour
        // take effect; the layout flags then let content extend under the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(SignUPActivity.this, android.R.color.transparent));
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(option);

        // Publishes this activity and its type string in static fields of Util; onResume sets them
        // again so they point back here after another activity has been in front.
        Util.CurrentActivityType = "SING_UP";
        Util.CurrentActivity = SignUPActivity.this;

        et_mail = this.findViewById(R.id.et_mail);
        btn_verification = this.findViewById(R.id.ib_verification);
        tv_time = this.findViewById(R.id.tv_time);

        btn_tap1_signup = this.findViewById(R.id.ib_tap1_signup);
        et_verification = this.findViewById(R.id.et_verification);
        ib_back = this.findViewById(R.id.ib_back);

        cs_tap0 = this.findViewById(R.id.cs_tap0);
        cs_tap1 = this.findViewById(R.id.cs_tap1);
        cs_tap2 = this.findViewById(R.id.cs_tap2);

        et_account = (EditText) this.findViewById(R.id.et_account);
        et_password = (EditText) this.findViewById(R.id.et_password);
        et_confirm_password = (EditText) this.findViewById(R.id.et_confirm_password);

        btn_pwd_eye = (ImageButton) this.findViewById(R.id.btn_pwd_eye);
        btn_confirm_pwd_eye = (ImageButton) this.findViewById(R.id.btn_confirm_pwd_eye);

        btn_tap2_signup = (Button) this.findViewById(R.id.btn_tap2_signup);

        cLayout = (ConstraintLayout) this.findViewById(R.id.cLayout);

        // Stays disabled until TextWatcher_mail accepts the text in et_mail as an email or a phone
        // number.
        btn_verification.setEnabled(false);
        btn_pwd_eye.setSelected(false);
        btn_confirm_pwd_eye.setSelected(false);

        btn_email_reg = this.findViewById(R.id.ib_email_reg); // 選擇註冊 E mail
        btn_phone_reg = this.findViewById(R.id.ib_phone_reg); // 選擇註冊 電話

        language = Util.getLanguages();
        // Outside "TW" the choice panel is skipped: cs_tap1 is shown at once and email
        // registration is fixed, because the phone option is not offered there.
        if( !language.equalsIgnoreCase("TW"))
        {
            cs_tap2.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);
            cs_tap0.setVisibility(View.GONE);
            str_Reg_Select = "E";
        }

        // Must follow the findViewById calls above, since setListener dereferences every one of
        // those fields.
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType     = "SING_UP";
        Util.CurrentActivity         = SignUPActivity.this;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown chain so the runnable stops re-posting itself and updating tv_time
        // after the activity is gone.
        if (timeHandler != null)
            timeHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    private void setListener() {


        et_mail.addTextChangedListener(TextWatcher_mail);   //輸入電子郵件畫面
        btn_verification.setOnClickListener(btn_GetVerificationClickListener);  //取得驗證碼按鈕的監聽器(1)
        btn_tap1_signup.setOnClickListener(btn_signup1ClickListener);  //往下一頁按鈕的監聽器(2)
        et_verification.addTextChangedListener(TextWatcher_Verification); //注入驗證碼TextWatcher_Verification
        ib_back.setOnClickListener(ibtn_backClickListener);    //注入返回鍵的監聽器
        et_account.addTextChangedListener(TextWatcher_account); //注入帳號TextWatcher_account
        et_password.addTextChangedListener(TextWatcher_password);  //注入密碼
        et_confirm_password.addTextChangedListener(TextWatcher_confirm_password);
        btn_pwd_eye.setOnClickListener(ibtn_pwdEyeClickListener); //注入密碼 EY
        btn_confirm_pwd_eye.setOnClickListener(ibtn_confirm_pwdEyeClickListener); //注入密碼確認 EY
        btn_tap2_signup.setOnClickListener(btn_signup2ClickListener); //注入註冊
        cLayout.setOnTouchListener(cLayoutTouchListener);

        btn_email_reg.setOnClickListener(btn_email_reg_OnClickListener); // 選擇註冊 E mail
        btn_phone_reg.setOnClickListener(btn_phone_reg_OnClickListener); // 選擇註冊 電話
        // Locks the account field so the account name is always the verified email or phone number
        // written in by the request thread.
        et_account.setEnabled(false);
    }

    /**
     * Called from all three field watchers, so the final button is re-evaluated after every edit;
     * it checks only that the fields are non-empty, and the password match is checked later on
     * click.
     */
    private void setOpenbtn_tap2_signup() {
        if (!et_account.getText().toString().equals("") &&
                !et_password.getText().toString().equals("") &&
                !et_confirm_password.getText().toString().equals("")) {
            btn_tap2_signup.setBackgroundResource(R.drawable.signup_btn);
            btn_tap2_signup.setEnabled(true);
        } else {
            btn_tap2_signup.setBackgroundResource(R.drawable.signup_btn_no);
            btn_tap2_signup.setEnabled(false);
        }
    }

    //-------------------監聽器------------------------//

    // 1.整個點選軟鍵盤的監聽器
    private View.OnTouchListener cLayoutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard on any touch of the background; returning false leaves the touch
            // unconsumed so normal handling still runs.
            closeKey();
            return false;
        }
    };

    //2.密碼眼睛的監聽器
    private View.OnClickListener ibtn_pwdEyeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "ibtn_passwordClickListener");
            // The flag is flipped before it is applied, so the first click (flag false) turns on
            // plain text.
            isOpenEye_pwd = !isOpenEye_pwd;
            if (isOpenEye_pwd) {
                et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // 更新按钮图标，即小眼睛处于睁开还是闭合状态
            btn_pwd_eye.setSelected(isOpenEye_pwd);
        }
    };
    /**
     * Same toggle for the confirm field, with its own flag so the two fields can be shown or
     * masked independently.
     */
    private View.OnClickListener ibtn_confirm_pwdEyeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "ibtn_passworibtn_confirm_passwordEyeClickListenerdClickListener");
            isOpenEye_confirm_pwd = !isOpenEye_confirm_pwd;
            if (isOpenEye_confirm_pwd) {
                et_confirm_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                et_confirm_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // 更新按钮图标，即小眼睛处于睁开还是闭合状态
            btn_confirm_pwd_eye.setSelected(isOpenEye_confirm_pwd);
        }
    };

    // 3.帳號TextWatcher_account 的監聽器
    private TextWatcher TextWatcher_account = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable drawable;
            // The left icon switches between the on and off drawables according to whether the
            // field is empty.
            if (!s.toString().equals("")) {
                drawable = getResources().getDrawable(R.drawable.signup_acc_size_on);
            } else {
                drawable = getResources().getDrawable(R.drawable.signup_acc_size_off);
            }
            // / 這一步必須要做,否則不會顯示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // setCompoundDrawables draws with the bounds set just above; only the left slot gets
            // an icon and the other three are cleared with null.
            et_account.setCompoundDrawables(drawable, null, null, null);
            // Re-checks whether all three fields are filled so the final button follows every
            // keystroke.
            setOpenbtn_tap2_signup();
        }
    };

    // 4.密碼TextWatcher_password 的監聽器
    private TextWatcher TextWatcher_password = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable drawable;
            // Same icon swap as the account field, using the password drawables.
            if (!s.toString().equals("")) {
                drawable = getResources().getDrawable(R.drawable.signup_password_size_on);
            } else {
                drawable = getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            // / 這一步必須要做,否則不會顯示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            et_password.setCompoundDrawables(drawable, null, null, null);
            // Keeps the final button in step with the password field.
            setOpenbtn_tap2_signup();
        }
    };

    // 5.密碼TextWatcher_confirm_password 的監聽器
    private TextWatcher TextWatcher_confirm_password = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable drawable;
            if (!s.toString().equals("")) {
                drawable = getResources().getDrawable(R.drawable.signup_password_size_on);
            } else {
                drawable = getResources().getDrawable(R.drawable.signup_password_size_off);
            }
            // / 這一步必須要做,否則不會顯示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // Left icon for the confirm field; the other slots are cleared.
            et_confirm_password.setCompoundDrawables(drawable, null, null, null);
            // Keeps the final button in step with the confirm field.
            setOpenbtn_tap2_signup();
        }
    };

    // 6.返回鍵
    private View.OnClickListener ibtn_backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "ibtn_backClickListener");

            // The non-"TW" layout has no choice panel, so back from the code panel leaves the
            // activity.
            if (!language.equalsIgnoreCase("TW") )
            {
                if (currTap == 2) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.VISIBLE);
                    currTap = TYPE1;
                } else {
                    finish();
                }
            }
            else
            {
                // "TW" layout: panel 2 goes to 1, panel 1 goes to 0, and panel 0 finishes.
                if (currTap == 2) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.VISIBLE);
                    currTap = TYPE1;
                } else if (currTap == 1) {
                    cs_tap2.setVisibility(View.GONE);
                    cs_tap1.setVisibility(View.GONE);
                    cs_tap0.setVisibility(View.VISIBLE);
                    currTap = TYPE0;
                    // Clearing et_mail fires TextWatcher_mail, which disables both step-1 buttons
                    // and hides tv_time, so a new choice starts from a blank field.
                    et_mail.setText("");

                } else {
                    finish();
                }
            }
        }
    };

    // 7.選擇 電子郵件註冊
    private View.OnClickListener btn_email_reg_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_email_reg_OnClickListener");
            // Sets email mode and gives et_mail its email hint and plain-text keyboard before
            // showing the code panel.
            str_Reg_Select = "E";
            et_mail.setHint( getResources().getString(R.string.et_mail) );
            et_mail.setInputType(InputType.TYPE_CLASS_TEXT);
            currTap = TYPE1;
            cs_tap0.setVisibility(View.GONE);
            cs_tap2.setVisibility(View.GONE);
            cs_tap1.setVisibility(View.VISIBLE);
        }
    };

    // 8.選擇 台湾電話註冊
    private View.OnClickListener btn_phone_reg_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_email_reg_OnClickListener");

            // Checks the language again when clicked and compares it case-sensitively; anything
            // but exactly "TW" shows a notice whose confirm button finishes the activity.
            if ( Util.getLanguages().equals("TW") )
            {
                str_Reg_Select = "P";
                et_mail.setHint( getResources().getString(R.string.et_phone)  );
                // A numeric keyboard for phone entry; the digit rules themselves are applied in
                // TextWatcher_mail.
                et_mail.setInputType(InputType.TYPE_CLASS_NUMBER);
                currTap = TYPE1;
                cs_tap0.setVisibility(View.GONE);
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
            }
            else
            {
                new AlertDialog.Builder(SignUPActivity.this)
                        .setCancelable(false)
                        .setTitle( getResources().getString(R.string.Msg) )
                        .setMessage( getResources().getString(R.string.server_register_status_016) )
                        .setPositiveButton( getResources().getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
            }
        }
    };

    // 9.輸入 E-MAIL 的監聽器
    private TextWatcher TextWatcher_mail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable drawable;
            String mail = et_mail.getText().toString();
            // Accepts the text if it passes the email format check, or, in phone mode, if it
            // starts with "09", is exactly 10 characters and matches the number pattern;
            // "0912345678" passes, and "091234567" fails on length.
            if (Tool_UI.isVaildEmailFormat(et_mail) || (  str_Reg_Select.equals("P") && mail.startsWith("09") && mail.length() == 10 && mail.matches("[+-]?\\d*(\\.\\d+)?")  ) ) {
                drawable = getResources().getDrawable(R.drawable.signup_mail_size_on);
                btn_verification.setBackgroundResource(R.drawable.signup_verification_on);
                btn_verification.setTextColor(getResources().getColor(R.color.text_color_2));
                btn_verification.setEnabled(true);
                Log.i("TAG", "afterTextChanged 001");
                // If six characters of code are already typed, the next button is enabled here
                // too, so editing the address after entering the code still leaves step 1 usable.
                if (et_verification.getText().length() == 6) {
                    btn_tap1_signup.setBackgroundResource(R.drawable.signup_btn);
                    btn_tap1_signup.setEnabled(true);
                }
            } else {
                // Any invalid text disables both buttons and hides the countdown label.
                drawable = getResources().getDrawable(R.drawable.signup_mail_size);
                btn_verification.setBackgroundResource(R.drawable.signup_verification_off);
                btn_verification.setTextColor(getResources().getColor(R.color.text_color_1));
                tv_time.setVisibility(View.GONE);
                btn_verification.setEnabled(false);
                btn_tap1_signup.setBackgroundResource(R.drawable.signup_btn_no);
                btn_tap1_signup.setEnabled(false);
            }
            // / 這一步必須要做,否則不會顯示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            et_mail.setCompoundDrawables(drawable, null, null, null);
        }
    };

    //10.取得驗證碼按鈕的監聽器
    private View.OnClickListener btn_GetVerificationClickListener = new View.OnClickListener() {
        // Requests a verification code: it validates the input on the main thread, then a worker
        // thread calls the server and reports a what=1 status to myHandler, which starts the
        // countdown on success.
        public void onClick(View view) {
            Log.d(TAG, "btn_GetVerificationClickListener");
            closeKey();
            // Stored trimmed, so spaces around the address are not sent to the server.
            email = et_mail.getText().toString().trim();
            if (!email.equals("")) {
                // Phone mode checks the trimmed number again against the same rule as
                // TextWatcher_mail; on a failure the dialog's confirm button only closes it and no
                // request is made.
                if ( str_Reg_Select.equals("P") && !(email.startsWith("09") && email.length() == 10 && email.matches("[+-]?\\d*(\\.\\d+)?") )   )
                {
                    new AlertDialog.Builder(SignUPActivity.this)
                            .setCancelable(false)
                            .setTitle( getResources().getString(R.string.Msg) )
                            .setMessage( getResources().getString(R.string.server_register_status_015) )
                            .setPositiveButton( getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    return;
                }
                else if (timeout_count == 0) {
                    timeout_count = 300;
                }

                // The AccountManagementUtil calls run on this thread; views are touched only
                // through runOnUiThread or myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Email branch: copies the address into the locked account field, then
                            // sends its status back as what=1.
                            if ( str_Reg_Select.equals("E") )
                            {
                                runOnUiThread(new Runnable() { public void run() { et_account.setText(email); } });
                                //發送電子郵件 取得驗證碼
                                String statusTypeNO = AccountManagementUtil.GetVerifcode(email);
                                Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = statusTypeNO;
                                myHandler.sendMessage(msg);
                            }
                            else if ( str_Reg_Select.equals("P"))
                            {
                                // 檢查 電話 是否可以註冊
                                String str_account_type = AccountManagementUtil.GetPhoneIsExist(email);
                                // Only the reply "006" lets phone registration continue; any other
                                // reply posts what=16 with a fixed notice and ends the thread
                                // before any SMS is sent.
                                if ( str_account_type.equals("006") ) {
                                    // 檢查後設定 帳號
                                    runOnUiThread(new Runnable() { public void run() { et_account.setText(email); } });
                                }
                                else
                                {
                                    Message msg = new Message();
                                    msg.what = 16;
                                    msg.obj = getResources().getString(R.string.server_register_status_020);
                                    myHandler.sendMessage(msg);
                                    return;
                                }


                                // 一分鐘內只能發一封驗證碼
                                Date currdate = new Date();
                                long curr_date_long = currdate.getTime();
                                // A second tap 30000 ms after the last send gives 30000 > 60000,
                                // which is false, so the thread returns with no message; a tap at
                                // 61000 ms passes and becomes the new last time. The time is
                                // stored before the SMS call, so a failed call still counts as a
                                // send.
                                if ( (curr_date_long - SendEMailPhoneLastTime) > (1*60*1000) )
                                {
                                    SendEMailPhoneLastTime = currdate.getTime();

                                    // what=17 makes the main thread show the progress dialog
                                    // before the slow SMS call. It is dismissed through myHandler
                                    // after the call returns.
                                    Message msg = new Message();
                                    msg.what = 17;
                                    msg.obj = getResources().getString(R.string.server_register_status_018);
                                    myHandler.sendMessage(msg);
                                }
                                else
                                {
                                    return;
                                }

                                // 發送簡訊 時間較久 顯示通知
                                String statusTypeNO = AccountManagementUtil.GetPhoneVerifcode(email);
                                // 關閉通知
                                myHandler.post(new Runnable() { public void run() { if (progdialog != null) { progdialog.dismiss(); progdialog = null; } } });

                                // The dismiss runnable was posted before this message, so the
                                // progress dialog is closed before case 1 shows the countdown or
                                // an error.
                                Log.d("TAG", "Phone 001 statusTypeNO = " + statusTypeNO);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = statusTypeNO;
                                myHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            // Nothing is posted on an exception, so the screen stays as it is. The
                            // finally block still has the progress dialog dismissed.
                            e.printStackTrace();

                            return;
                        }
                        finally {
                            // Runs on every exit from run, including the early returns and the
                            // exception path; the null check makes the second dismiss after a
                            // normal SMS send do nothing.
                            myHandler.post(new Runnable() { public void run() { if (progdialog != null) { progdialog.dismiss(); progdialog = null; } } });
                        }
                    }
                }).start();
            } else {
                // An empty field gets a notice on the main thread and no request is made.
                AccountManagementUtil.ShowLog(SignUPActivity.this,getResources().getString(R.string.register_date_null));
            }
        }
    };

    //11.輸入驗證碼的監聽器
    private TextWatcher TextWatcher_Verification = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The next button needs exactly six characters and an enabled code button, which means
            // et_mail holds a valid address; the length is checked, not whether the characters are
            // digits.
            if (!s.toString().equals("") && s.length() == 6 && btn_verification.isEnabled()) {
                btn_tap1_signup.setBackgroundResource(R.drawable.signup_btn);
                btn_tap1_signup.setEnabled(true);
            } else {
                btn_tap1_signup.setBackgroundResource(R.drawable.signup_btn_no);
                btn_tap1_signup.setEnabled(false);
            }
        }
    };

    //12.往下一頁的監聽器
    private View.OnClickListener btn_signup1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_signup1ClickListener");
            closeKey();
            // Reads both values on the main thread before starting the worker thread, which uses
            // the stored fields.
            verifcode = et_verification.getText().toString();
            email = et_mail.getText().toString();
            // Both values must be non-empty before the server is asked to check the code.
            if (!email.equals("") && !verifcode.equals("")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both branches report as what=2, which shows cs_tap2 on success; an
                            // exception ends the thread with no message, so the screen does not
                            // change.
                            if ( str_Reg_Select.equals("E") ) {
                                String statusTypeNO = AccountManagementUtil.CheckVerifcode(email, verifcode);
                                Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = statusTypeNO;
                                myHandler.sendMessage(msg);
                            }
                            else if ( str_Reg_Select.equals("P"))
                            {
                                String statusTypeNO;
                                statusTypeNO = AccountManagementUtil.CheckPhoneVerifcode(email, verifcode);
                                Log.d(TAG, "Phone 002 statusTypeNO = " + statusTypeNO);

                                Message msg  = new Message();
                                msg.what     = 2;
                                msg.obj      = statusTypeNO;

                                myHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            return;
                        }
                    }
                }).start();
            } else {
                AccountManagementUtil.ShowLog(SignUPActivity.this,getResources().getString(R.string.register_date_null));
            }
        }
    };

    //13.完成註冊的監聽器
    private View.OnClickListener btn_signup2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "btn_signup1ClickListener");
            closeKey();
            account_user = et_account.getText().toString();
            password_user = et_password.getText().toString();
            confirm_pwd_user = et_confirm_password.getText().toString();
            // Also requires email and verifcode, which are set only by the step-1 listeners, so
            // registration cannot go ahead before a code has been entered.
            if (!email.equals("") && !verifcode.equals("") && !account_user.equals("") && !password_user.equals("") && !confirm_pwd_user.equals("")) {

                // An exact string comparison; a mismatch shows the register_pew_err notice and
                // makes no server call.
                if (password_user.equals(confirm_pwd_user))
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both modes make the same RegisterAccount call with the same
                                // arguments and report its status as what=3.
                                if ( str_Reg_Select.equals("E") )
                                {
                                    String statusTypeNO = AccountManagementUtil.RegisterAccount(email, verifcode, account_user, password_user);
                                    Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = statusTypeNO;
                                    myHandler.sendMessage(msg);
                                }
                                else if ( str_Reg_Select.equals("P"))
                                {
                                    String statusTypeNO = AccountManagementUtil.RegisterAccount(email, verifcode, account_user, password_user);
                                    Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = statusTypeNO;
                                    myHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }).start();
                }
                else
                {
                    AccountManagementUtil.ShowLog(SignUPActivity.this,getResources().getString(R.string.register_pew_err));
                }

                
            } else {
                AccountManagementUtil.ShowLog(SignUPActivity.this,getResources().getString(R.string.register_date_null));
            }
        }
    };

    //14.倒數
    final Runnable runnable = new Runnable() {
        // Shows the value after the decrement, then lowers it: at 300 the label reads "299" plus
        // the seconds suffix and the count becomes 299. At 1 it shows "0" and becomes 0, and the
        // next run stops re-posting, so the label stays at zero.
        public void run() {
            if (timeout_count > 0) {
                String ts = Integer.toString(timeout_count - 1) + getResources().getString(R.string.register_sec);
                tv_time.setText(ts);
                timeout_count--;
                // Re-posts itself with a 1000 ms delay, forming one tick chain that onDestroy or
                // case 1 can remove with removeCallbacks.
                timeHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Null until the first successful code request; case 1 replaces it each time.
     */
    private Handler timeHandler;
    /**
     * Created while the activity is constructed on the main thread, so it handles messages there;
     * msg.obj is cast to String for every case, and case 17 does not read it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String statusTypeNO = (String) msg.obj;


            switch (msg.what) {
                case 1: {
                    // Success is "000", or "Y" (any case) in phone mode; any other status string
                    // is shown as it is.
                    if ( !statusTypeNO.equals("000") && !(str_Reg_Select.equals("P") && statusTypeNO.equalsIgnoreCase("Y"))    ) {  // inser fail

                        AccountManagementUtil.ShowLog(SignUPActivity.this, statusTypeNO);
                    } else {  //第一步完成
                        try {
                            // Removes any running tick chain before starting a new one, so
                            // repeated requests never make the countdown tick twice per second.
                            if( timeHandler != null )
                                timeHandler.removeCallbacks(runnable);

                            timeHandler = new Handler();
                            timeHandler.post(runnable);
                            tv_time.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Log.d(TAG, "myHandler GET_VERIFCODE_Handler");
                        }
                    }
                }
                break;

                case 2: // 第二頁
                {


                    // The same success rule as case 1; success hides the code panel and moves
                    // currTap to step 2.
                    if (statusTypeNO.equals("000") || ( str_Reg_Select.equals("P") && statusTypeNO.equalsIgnoreCase("Y")   )    )
                    {   //第二步完成
                        cs_tap1.setVisibility(View.GONE);
                        cs_tap2.setVisibility(View.VISIBLE);
                        currTap =  TYPE2;
                    } else {
                        // A failed phone check shows a fixed message, while email mode shows the
                        // server's status string.
                        if ( str_Reg_Select.equals("P") ) {
                            AccountManagementUtil.ShowLog(SignUPActivity.this, getResources().getString(R.string.server_register_status_019));
                        }
                        else
                        {
                            AccountManagementUtil.ShowLog(SignUPActivity.this, statusTypeNO);
                        }
                    }
                }break;

                case 3:
                {
                    // Only "000" counts here, even in phone mode; success shows register_ok and
                    // closes the activity.
                    if (statusTypeNO.equals("000")) {
                        AccountManagementUtil.ShowLog(SignUPActivity.this,getResources().getString(R.string.register_ok));
                        finish();
                    } else {
                        AccountManagementUtil.ShowLog(SignUPActivity.this, statusTypeNO);
                    }
                }
                break;

                case 16: // 文字通知
                {
                    // Shows the notice text that the worker thread put in msg.obj.
                    AccountManagementUtil.ShowLog(SignUPActivity.this,statusTypeNO);
                }break;
                case 17:
                {
                    // 顯示通知
                    if (progdialog != null)
                    {
                        progdialog.dismiss();
                        progdialog = null;
                    }

                    progdialog = new ProgressDialog(SignUPActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setMessage( getResources().getText(R.string.server_register_status_018).toString() );
                    // Touches outside the dialog do not close it; it stays until the worker
                    // thread's posted dismiss runs.
                    progdialog.setCanceledOnTouchOutside(false);
                    progdialog.show();
                }break;
            }
        }
    };


    //-------------------Function------------------------//
    @Override
    public void onBackPressed() {

        // Uses the same panel order as ib_back, so the on-screen and system back keys always
        // agree.
        if (!language.equalsIgnoreCase("TW") )
        {
            if (currTap == TYPE2) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
                currTap = TYPE1;
            } else {
                finish();
            }
        }
        else
        {
            if (currTap == TYPE2) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.VISIBLE);
                currTap = TYPE1;
            } else if (currTap == TYPE1) {
                cs_tap2.setVisibility(View.GONE);
                cs_tap1.setVisibility(View.GONE);
                cs_tap0.setVisibility(View.VISIBLE);
                currTap = TYPE0;
                // Clearing et_mail makes TextWatcher_mail disable the step-1 buttons and hide the
                // countdown label.
                et_mail.setText("");
            } else {
                finish();
            }
        }
    }

    //關閉鍵盤
    public void closeKey() {
        // Hides the soft keyboard using the decor view's window token; it is called on background
        // touches and before each request, and any exception is only logged.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("Log_SignUP", "isSetShowSearch 關閉鍵盤失敗");
        }
    }
}
