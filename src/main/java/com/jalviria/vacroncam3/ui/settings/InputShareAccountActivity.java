/*
 * Reads three extras in onCreate, fills the views and wires two buttons. The copy button puts the
 * shown URL on the clipboard. The send button checks the typed account, disables itself and runs
 * the share request on a worker thread. That thread hands the result array to Handler_server as
 * message 1, which runs on the main thread, enables the button again and shows success or failure.
 * While a request is pending the button stays disabled, so a second tap cannot start a second
 * request.
 */
package com.jalviria.vacroncam3.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;

import org.json.JSONObject;

/**
 * Second step of a multi-device share. ShareSelectActivity has created the share and passes its
 * URL and SERIAL_NO, with the sharer's MAIL (PASSWORD is passed too, but not needed here). The URL is shown with a copy button so
 * it can be sent by any means. Alternatively an account is entered and the share is added to it
 * directly: getMutiDevice with the sharer's plain e-mail (dec_email), the share's SERIAL_NO and
 * the entered account as target_email, the same request the receiver's Home_Fragment makes when
 * it opens the link.
 */
public class InputShareAccountActivity extends AppCompatActivity {
    private static final String TAG = "S_INPUT";

    /**
     * Each field stays "" when its extra is absent, because it is only assigned from a non-null
     * value.
     */
    private String user_account = "";
    private String share_url = "";
    private String share_serial_no = "";

    private TextView tv_title, tv_share_url;
    private Button btn_share_copy, btn_share_send;
    private EditText et_target_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_input_share_account);

        Bundle bundle = getIntent().getExtras();
        // getString is called twice per key, once to test for null and once to assign; PASSWORD is
        // never read here.
        if (bundle.getString("MAIL") != null) {
            user_account = bundle.getString("MAIL");
        }
        if (bundle.getString("URL") != null) {
            share_url = bundle.getString("URL");
        }
        if (bundle.getString("SERIAL_NO") != null) {
            share_serial_no = bundle.getString("SERIAL_NO");
        }

        // Set here and again in onResume, so the shared pair names this screen after creation and
        // each time it returns to the front.
        Util.CurrentActivityType = "S_INPUT";
        Util.CurrentActivity = this;

        tv_title = findViewById(R.id.tv_title);
        tv_share_url = findViewById(R.id.tv_share_url);
        btn_share_copy = findViewById(R.id.btn_share_copy);
        et_target_account = findViewById(R.id.et_target_account);
        btn_share_send = findViewById(R.id.btn_share_send);

        tv_title.setText(getResources().getString(R.string.share_device));
        btn_share_copy.setText(getResources().getString(R.string.share_copy));
        et_target_account.setHint(getResources().getString(R.string.et_mail));
        tv_share_url.setText(share_url);

        btn_share_copy.setOnClickListener(btn_shareCopyListener);
        btn_share_send.setOnClickListener(btn_shareSendListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "S_INPUT";
        Util.CurrentActivity = this;
    }

    private OnClickListener btn_shareCopyListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clip label is "text"; the copied content is whatever tv_share_url shows, and
            // ShowLog then reports share_msg09.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text", tv_share_url.getText()));
            AccountManagementUtil.ShowLog(InputShareAccountActivity.this, getResources().getString(R.string.share_msg09));
        }
    };

    private OnClickListener btn_shareSendListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed first, so input of only spaces counts as empty and is refused with
            // email_empty before any request is made.
            final String target = et_target_account.getText().toString().trim();
            if (target.equals("")) {
                AccountManagementUtil.ShowLog(InputShareAccountActivity.this, getResources().getString(R.string.email_empty));
                return;
            }
            // Disabled until the reply, so one tap sends one request.
            btn_share_send.setEnabled(false);
            new Thread(new Runnable() {
                public void run() {
                    Log.i(TAG, "share to account:" + share_serial_no);
                    // Called on the worker thread. The returned array goes into the message
                    // unchecked, so Handler_server deals with a null result itself.
                    String[] returnData = AccountManagementUtil.getMutiDevice(user_account, "", share_serial_no, target);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = returnData;
                    Handler_server.sendMessage(message);
                }
            }).start();
        }
    };

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch the button
     * and the text field, which the worker thread must not do.
     */
    private Handler Handler_server = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Re-enabled before any check, so the button comes back whether the share
                    // worked or not.
                    btn_share_send.setEnabled(true);
                    String[] returnData = (String[]) msg.obj;
                    // Same test as the receiver's accept: flag "Y", STATUS "000" and INSERT_SUCCESS
                    // "Y" in the body.
                    boolean ok = false;
                    // Any exception here is caught and leaves ok false, which takes the failure
                    // branch. That covers a short array, a null element, bad JSON or a missing
                    // INSERT_SUCCESS key.
                    try {
                        ok = returnData != null && returnData[0].equals("Y") && returnData[1].equals("000")
                                && new JSONObject(returnData[2]).getString("INSERT_SUCCESS").equalsIgnoreCase("Y");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ok) {
                        // The field is cleared only on success, so a failed account stays in place
                        // to be corrected.
                        et_target_account.setText("");
                        AccountManagementUtil.ShowLog(InputShareAccountActivity.this, getResources().getString(R.string.share_success));
                    } else {
                        // The status is appended in brackets when present. A reply with STATUS
                        // "001" shows the share_fail text followed by "(001)", while a null array
                        // shows the text alone.
                        AccountManagementUtil.ShowLog(InputShareAccountActivity.this, getResources().getString(R.string.share_fail)
                                + (returnData != null && returnData[1] != null ? "(" + returnData[1] + ")" : ""));
                    }
                    break;
            }
        }
    };
}
