/*
 * Lets the user pick a device category (home, car or cloud) and then a device kind, and opens the
 * matching setup screen. Category buttons highlight themselves through setBtnTypeUI and shift
 * sv_type so that the chosen section sits at its top. Kind buttons start DeviceInfoActivity_P2P,
 * or DeviceInfoActivity for the GMS button, with a DEVICE_TYPE code, and forward the
 * DEVICE_NAME_ALL list and the guest flag that this activity received. Both launches share one
 * request code, and if the child returns IS_ADD equal to Y this screen closes as well.
 * Util.CurrentActivityType is set to D_ADD on create and resume.
 */
package com.jalviria.vacroncam3.ui.home.add_device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;

import java.util.ArrayList;

public class AddDevicesActivity extends AppCompatActivity {

    /**
     * Selection indices passed to setBtnTypeUI to pick which category button is highlighted.
     */
    public static final int CloudClass = 3;
    public static final int HomeClass = 1;
    public static final int CarClass = 2;
    /**
     * Used for both child screens, so onActivityResult treats a result from either one the same
     * way.
     */
    public static final int ACTIVITY_REQUEST_CODE_INFO_P2P = 100;
    ArrayList<String> ALL_DName;
    private ImageButton ib_back;
    private LinearLayout lltype_android;
    private ScrollView sv_type;
    private LinearLayout lltype_cloud;
    private Button btn_car_p2p;
    private Button btn_home_dk;
    private Button btn_car;
    private Button btn_home;
    private Button btn_home_nvr;
    private Button btn_cloud;
    private Button btn_gms;
    private Button btn_ipcam;
    private boolean bGuest_Login = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_devices);
        Intent intent = getIntent();
        // Kept only to forward unchanged to whichever setup screen is opened.
        ALL_DName = intent.getStringArrayListExtra("DEVICE_NAME_ALL");

        // Only a value of Y, in either case, turns guest mode on; it is passed on to children as Y
        // or N.
        if (intent.getStringExtra("GUEST_LOGIN").equalsIgnoreCase("Y")) {
            bGuest_Login = true;
        }
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams
                .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this,
                android.R.color.transparent));
        //透明狀態列(狀態列不會占一塊顯示)
        getWindow().getDecorView().setSystemUiVisibility(View
                .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Puts this screen into Util's shared fields; onResume sets them again when the screen
        // returns to the front.
        Util.CurrentActivityType = "D_ADD";
        Util.CurrentActivity = this;
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        btn_car_p2p = (Button) findViewById(R.id.btn_car_p2p);
        btn_car = (Button) findViewById(R.id.btn_car);
        btn_home_dk = (Button) findViewById(R.id.btn_home_dk);
        btn_home = (Button) findViewById(R.id.btn_home);
        btn_cloud = (Button) findViewById(R.id.btn_cloud);
        sv_type = (ScrollView) findViewById(R.id.sv_type);
        lltype_android = (LinearLayout) findViewById(R.id.lltype_android);
        btn_home_nvr = (Button) findViewById(R.id.btn_home_nvr);
        lltype_cloud = (LinearLayout) findViewById(R.id.lltype_cloud);

        btn_gms = (Button) findViewById(R.id.btn_gms);
        btn_ipcam = (Button) findViewById(R.id.btn_ipcam);

        setListener();
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);//点击返回
        // Kind buttons map to DEVICE_TYPE codes: IP cam 1, NVR 2, DK 6 and car P2P 10 go to the
        // P2P screen, and GMS 8 goes to DeviceInfoActivity.
        btn_car_p2p.setOnClickListener(car_p2pListener); //点击车载P2P类型
        btn_home_dk.setOnClickListener(home_p2p_DKListener);
        btn_car.setOnClickListener(btn_carListener);//点击车载类型
        btn_home.setOnClickListener(btn_homeListener);//点击家用类型
        btn_home_nvr.setOnClickListener(home_p2p_NVRListener);
        btn_gms.setOnClickListener(car_gmsListener);
        btn_cloud.setOnClickListener(btn_cloudListener);//点击Cloud類型
        btn_ipcam.setOnClickListener(home_p2p_IPCamListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "D_ADD";
        Util.CurrentActivity = this;
    }

    private View.OnClickListener btn_cloudListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cloud section is shown before the scroll view is shifted.
            lltype_cloud.setVisibility(View.VISIBLE);
            setBtnTypeUI(CloudClass);
            int position = lltype_cloud.getTop();
            // This is a translation, not a scroll: sv_type moves up by the section's top offset,
            // so a section whose top is at 600 px gets translationY -600 and appears where the
            // scroll view begins.
            sv_type.setTranslationY(0 - position);
        }
    };
    private View.OnClickListener btn_carListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            // The car choice hides the cloud section and moves lltype_android to the top instead.
            lltype_cloud.setVisibility(View.GONE);
            setBtnTypeUI(CarClass);
            //車載
            int position = lltype_android.getTop();
            sv_type.setTranslationY(0 - position);
        }
    };
    private View.OnClickListener btn_homeListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            // The home choice shows the cloud section again and clears any shift, so the content
            // starts from its first row.
            lltype_cloud.setVisibility(View.VISIBLE);
            setBtnTypeUI(HomeClass);
            //家用
            sv_type.setTranslationY(0);
        }
    };


    private View.OnClickListener home_p2p_IPCamListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            goToAddDevide_P2P(1);
        }
    };
    private View.OnClickListener home_p2p_DKListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            goToAddDevide_P2P(6);
        }
    };
    private View.OnClickListener home_p2p_NVRListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            goToAddDevide_P2P(2);
        }
    };
    private View.OnClickListener ib_backListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener car_p2pListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            goToAddDevide_P2P(10);
        }
    };
    private View.OnClickListener car_gmsListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            goToAddDevide(8);
        }
    };

    // 設定類型鈕的UI（選中者反白）
    private void setBtnTypeUI(int index) {
        // First resets all three category buttons to grey text on a transparent background, so
        // only one ever stays highlighted; an index that matches no case leaves all three plain.
        btn_home.setTextColor(getResources().getColor(R.color.text_color_3, null));
        btn_home.setBackgroundResource(R.color.Transparent);

        btn_car.setTextColor(getResources().getColor(R.color.text_color_3, null));
        btn_car.setBackgroundResource(R.color.Transparent);

        btn_cloud.setTextColor(getResources().getColor(R.color.text_color_3, null));
        btn_cloud.setBackgroundResource(R.color.Transparent);

        switch (index) {
            case HomeClass:
                btn_home.setTextColor(getResources().getColor(R.color.white, null));
                btn_home.setBackgroundResource(R.drawable.add_device_btn_type);

                break;
            case CarClass:
                btn_car.setTextColor(getResources().getColor(R.color.white, null));
                btn_car.setBackgroundResource(R.drawable.add_device_btn_type);

                break;
            case CloudClass:
                btn_cloud.setTextColor(getResources().getColor(R.color.white, null));
                btn_cloud.setBackgroundResource(R.drawable.add_device_btn_type);

                break;
        }
    }


    /**
     * Opens DeviceInfoActivity without a transition animation; setFlags replaces any flags already
     * on the intent.
     */
    private void goToAddDevide(int TYPE) {
        Intent intent = new Intent();
        intent.setClass(AddDevicesActivity.this, DeviceInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("DEVICE_TYPE", TYPE);
        intent.putStringArrayListExtra("DEVICE_NAME_ALL", ALL_DName);
        intent.putExtra("GUEST_LOGIN", bGuest_Login ? "Y" : "N");
        AddDevicesActivity.this.startActivityForResult(intent,
                ACTIVITY_REQUEST_CODE_INFO_P2P);
    }

    /**
     * Same as goToAddDevide but opens DeviceInfoActivity_P2P.
     */
    private void goToAddDevide_P2P(int TYPE) {
        Intent intent = new Intent();
        intent.setClass(AddDevicesActivity.this, DeviceInfoActivity_P2P.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("DEVICE_TYPE", TYPE);
        intent.putStringArrayListExtra("DEVICE_NAME_ALL", ALL_DName);
        intent.putExtra("GUEST_LOGIN", bGuest_Login ? "Y" : "N");
        AddDevicesActivity.this.startActivityForResult(intent,
                ACTIVITY_REQUEST_CODE_INFO_P2P);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; only the IS_ADD extra decides whether to close.
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_INFO_P2P:
                if (data != null) {
                    try {
                        Bundle bundle = data.getExtras();
                        String IsAdd = bundle.getString("IS_ADD");
                        // IS_ADD equal to Y closes this screen and returns to its caller; missing
                        // extras or a missing key raise a NullPointerException that is caught, and
                        // the screen stays open.
                        if (IsAdd.equals("Y")) {
                            finish();
                        }
                    } catch (NullPointerException ex) {
                    }
                }
        }
    }
}
