/*
 * Keeps the MAIL and PASSWORD extras from its starting intent. When its one button is tapped, it
 * starts ShareSelectActivity and passes both on. It registers itself in Util's current-activity
 * pair on create and on every resume, and it makes no network request itself.
 */
package com.jalviria.vacroncam3.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;

/**
 * Entry of device sharing, opened from Settings with the account in MAIL and PASSWORD. Its button
 * opens ShareSelectActivity with the same extras, where the devices or group are picked; the
 * share link then comes up in InputShareAccountActivity.
 */
public class ShareAddActivity extends AppCompatActivity {
    private String user_account = "";
    private String user_password = "";

    private TextView tv_title;
    private Button btn_share_select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_share_add);

        Bundle bundle = getIntent().getExtras();
        // A missing extra leaves the field as "", so the next screen then receives "" rather than
        // null.
        if (bundle.getString("MAIL") != null) {
            user_account = bundle.getString("MAIL");
        }
        if (bundle.getString("PASSWORD") != null) {
            user_password = bundle.getString("PASSWORD");
        }

        Util.CurrentActivityType = "S_ADD";
        Util.CurrentActivity = this;

        tv_title = findViewById(R.id.tv_title);
        btn_share_select = findViewById(R.id.btn_share_select);
        tv_title.setText(getResources().getString(R.string.share_device));

        btn_share_select.setOnClickListener(btn_shareSelectListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on each resume, so the pair points here again whenever this screen comes back
        // to the front.
        Util.CurrentActivityType = "S_ADD";
        Util.CurrentActivity = this;
    }

    private OnClickListener btn_shareSelectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An explicit intent. This screen is not finished, so it stays on the back stack and
            // Back from ShareSelectActivity returns here.
            Intent intent = new Intent();
            intent.setClass(ShareAddActivity.this, ShareSelectActivity.class);
            intent.putExtra("MAIL", user_account);
            intent.putExtra("PASSWORD", user_password);
            startActivity(intent);
        }
    };
}
