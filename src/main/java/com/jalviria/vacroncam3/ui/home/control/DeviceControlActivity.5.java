package com.jalviria.vacroncam3.ui.home.control;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AISetting;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.ui.home.add_device.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Control screen for one device. The button set depends on deviceType, the P2P flag and the static
 * isT06/isT06b flags, so those must be set before setControlBtnInit runs.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    int deviceType;
    public static boolean isT06;
    public static boolean isT06b;
    boolean isPort;
    int videoLayputHeight;

    boolean isRunRelay;
    boolean isDisconnectedP2P;
    String bIsP2P;
    int currImageViewIdx;

    LinearLayout llVideoView;

    Button btn_close;
    private View.OnClickListener ib_cl_pbListener;
    private View.OnClickListener ib_GPSListener;
    private View.OnClickListener ib_cl_shootListener;
    private View.OnClickListener ib_DoorListener;
    private View.OnClickListener ib_PTZListener;
    private View.OnClickListener ib_SETListener;
    private View.OnClickListener ib_cl_Recording_Listener;
    private View.OnClickListener ib_cl_Images_Listener;
    private View.OnClickListener ib_cl_AI_Listener;
    private View.OnClickListener ib_cl_Update_Listener;
    private View.OnClickListener ib_cl_IO_pbListener;
    private View.OnClickListener ib_cl_sd_pbListener;
    private View.OnClickListener ib_windowListener;

    View view_changeData;
    ConstraintLayout cc_title_bg;

    // 畫面連接資訊設定
    ArrayList<String[]> lvViewSETConnectDate;
    MyBaseAdapterSET mbaSETConnect;
    int changeDataSelectPosition;

    boolean set_isOpenEyePWD;
    EditText et_o_name;
    ImageButton ib_qrcode;
    EditText et_uid;
    boolean bIsScanRtn;
    String QRCodeValue;
    private String mPath;
    Uri imageURI;
    File mOutputFile;

    Display display;

    /*當前視窗模式 */
    int currWindowsType;

    private int currFilpScreenNum;

    LinearLayout[] ll_control;

    ConstraintLayout[] cl_control;
    ImageButton[] ib_cl_control;
    TextView[] tv_cl_control;
    ImageView[] iv_cl_control;
    View view_faceUploadImage;

    int[] controlBtnType;

    /**
     * Fills the control slots in order. controlBtnType[i] is a button code, and slot i gets that
     * code's icon, label and listener. Codes missing from the switch below (2, 9, 10, 11) leave
     * their slot visible but unchanged.
     */
    void setControlBtnInit() {

        Log.i("TAG", "setControlBtnInit 000");

        // Hides only as many slots as the previous call used, so a shorter new list does not leave
        // stale buttons behind. On the first call the array is null and this is skipped.
        if (controlBtnType!=null){
            for (int t = 0; t < controlBtnType.length; t++){
                cl_control[t].setVisibility(View.INVISIBLE);
            }
        }

        // A deviceType with no case keeps the previous array. On the first call it stays null and
        // the loop below throws. bIsP2P must be non-null for types 1 and 6.
        switch (deviceType) {
            case 1:
                if (bIsP2P.equalsIgnoreCase("Y")) {
                    controlBtnType = new int[]{1, 6};
                } else {
                    controlBtnType = new int[]{6, 17};
                }
                break;
            case 2:
                controlBtnType = new int[]{1, 3, 5, 8, 4, 6};
                break;
            case 6:
                if (bIsP2P.equalsIgnoreCase("Y")) {
                    if (isT06b){
                        controlBtnType = new int[]{1, 3, 5, 13, 4, 6};
                    }else {
                        controlBtnType = new int[]{1, 3, 5, 8, 4, 6};
                    }
                } else {
                    if (isT06b){
                        controlBtnType = new int[]{1, 3, 6, 13};
                    }else {
                        if (isT06){
                            controlBtnType = new int[]{1, 3, 6, 8};
                        }else {
                            controlBtnType = new int[]{1, 3, 6};
                        }
                    }
                }
                break;
            case 8:
                controlBtnType = new int[]{1, 3, 5, 12, 6};
                break;
            case 9:
                // Only this variant adds recording (15) and images (14), giving 7 slots and so
                // three rows.
                if (Util.WIFI_DEVICE_TYPE == 1) {
                    controlBtnType = new int[]{1, 3, 5, 15, 14, 6, 16};
                } else {
                    controlBtnType = new int[]{1, 3, 5, 6, 16};
                }

                break;
            case 10:
                controlBtnType = new int[]{1, 3, 5, 7, 6};
                break;
        }

        for (int i = 0; i < controlBtnType.length; i++) {
            cl_control[i].setVisibility(View.VISIBLE);
            switch (controlBtnType[i]) {
                case 1:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_shoot);
                    tv_cl_control[i].setText(R.string.control_shoot);
                    ib_cl_control[i].setOnClickListener(ib_cl_shootListener);
                    break;
                case 3:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_window);
                    tv_cl_control[i].setText(R.string.control_window);
                    ib_cl_control[i].setOnClickListener(ib_windowListener);
                    break;
                case 4:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_view);
                    tv_cl_control[i].setText(R.string.control_view);
                    ib_cl_control[i].setOnClickListener(ib_PTZListener);
                    break;
                case 5:
                    // Code 5 shares ib_cl_pbListener for both cases. Only the icon and label
                    // switch to cloud on type 8.
                    if (deviceType==8){
                        iv_cl_control[i].setImageResource(R.drawable.df_control_cloud);
                        tv_cl_control[i].setText(R.string.control_cloud);
                    }else {
                        iv_cl_control[i].setImageResource(R.drawable.df_control_pb);
                        tv_cl_control[i].setText(R.string.control_pb);
                    }
                    ib_cl_control[i].setOnClickListener(ib_cl_pbListener);
                    break;
                case 6:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_set);
                    tv_cl_control[i].setText(R.string.control_set);
                    ib_cl_control[i].setOnClickListener(ib_SETListener);
                    break;
                case 7:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_gps);
                    tv_cl_control[i].setText(R.string.control_gps);
                    ib_cl_control[i].setOnClickListener(ib_GPSListener);
                    break;
                case 8:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_door);
                    tv_cl_control[i].setText(R.string.control_door);
                    ib_cl_control[i].setOnClickListener(ib_DoorListener);
                    break;
                case 12:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_sd);
                    tv_cl_control[i].setText(R.string.control_sd);
                    ib_cl_control[i].setOnClickListener(ib_cl_sd_pbListener);
                    break;
                case 13:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_io);
                    tv_cl_control[i].setText(R.string.control_IO);
                    ib_cl_control[i].setOnClickListener(ib_cl_IO_pbListener);
                    break;
                case 14:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_images);
                    tv_cl_control[i].setText(R.string.control_image);
                    ib_cl_control[i].setOnClickListener(ib_cl_Images_Listener);
                    break;
                case 15:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_recording);
                    tv_cl_control[i].setText(R.string.control_recodeing);
                    ib_cl_control[i].setOnClickListener(ib_cl_Recording_Listener);
                    break;
                case 16:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_update);
                    tv_cl_control[i].setText(R.string.control_update);
                    ib_cl_control[i].setOnClickListener(ib_cl_Update_Listener);
                    break;
                case 17:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_ai);
                    tv_cl_control[i].setText(R.string.control_ai);
                    ib_cl_control[i].setOnClickListener(ib_cl_AI_Listener);
                    break;
            }
        }

        // Slots sit three per row. Row 0 is not touched here, and each further row is shown once
        // the count passes a multiple of three. For example, 4 to 6 codes show row 1, and 7 codes
        // (type 9 with WIFI_DEVICE_TYPE 1) show rows 1 and 2. More than 12 codes show no extra
        // rows.
        if (controlBtnType.length > 3 && controlBtnType.length <= 6) {
            ll_control[1].setVisibility(View.VISIBLE);
        } else if (controlBtnType.length > 6 && controlBtnType.length <= 9) {
            ll_control[1].setVisibility(View.VISIBLE);
            ll_control[2].setVisibility(View.VISIBLE);
        } else if (controlBtnType.length > 9 && controlBtnType.length <= 12) {
            ll_control[1].setVisibility(View.VISIBLE);
            ll_control[2].setVisibility(View.VISIBLE);
            ll_control[3].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The video area has its measured height only once the window has focus. videoLayputHeight
        // is captured here because getHeigth divides it in portrait, so the layout is rebuilt
        // after that.
        if (hasFocus) {
            isRunRelay = false;
            videoLayputHeight = llVideoView.getHeight();
            setCurrFocusView(currImageViewIdx);

            setWndowsUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Util.CurrentActivityType = "D_CONTROL";
        Util.CurrentActivity = this;

        resetChannels(true);
        bIsScanRtn = false;

        // Re-enables the first three slots. If ib_cl_control has fewer than three entries, the
        // exception is swallowed and the remaining slots are skipped.
        try{
            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[0].setEnabled(true);
            }

            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[1].setEnabled(true);
            }

            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[2].setEnabled(true);
            }
        }catch (Exception e){

        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the video thread is stopped, so code checking it sees the
        // disconnect while the stop is in progress.
        isDisconnectedP2P = true;


        stopVideoThread(true);
    }

    /**
     * The argument is not used. The width is always read from the default display.
     */
    private int getWidth(Display display) {
        return ((WindowManager) getSystemService(getApplicationContext().WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * i is not used. In portrait the area is split evenly by currFilpScreenNum, which must not be
     * 0. In landscape the height follows the grid size, e.g. a 1080-pixel display with type 9
     * gives 360 per row. An unmatched window type returns 0.
     */
    private int getHeigth(int i) {
        int heigth = 0;
        if (isPort) {//豎著
            heigth = videoLayputHeight / currFilpScreenNum;

            llVideoView.getLayoutParams().height = videoLayputHeight;
        } else {

            llVideoView.getLayoutParams().height = display.getHeight();

            switch (currWindowsType) {
                case 1:
                    heigth = display.getHeight();
                    break;
                case 4:
                    heigth = display.getHeight() / 2;
                    break;
                case 9:
                    heigth = display.getHeight() / 3;
                    break;
                case 16:
                    heigth = display.getHeight() / 4;
                    break;
            }
        }
        return heigth;
    }

    private void setWndowsUI() {
        // currWindowsType is a cell count (1, 4, 9 or 16), not an index. Any other value leaves
        // the layout unchanged.
        switch (currWindowsType) {
            case 1:
                resetLiveViewLayout_1x1();
                break;
            case 4:
                resetLiveViewLayout_2x2();
                break;
            case 9:
                resetLiveViewLayout_3x3();
                break;
            case 16:
                resetLiveViewLayout_4x4();
                break;
        }
    }

    /**
     * Opens an inline edit overlay on cc_title_bg. str must equal one of the set_connect_* strings
     * to get the UID scan button, a numeric keypad or password masking. t is not used.
     * view_changeData points to the newest overlay, and every close path removes that one.
     */
    public void CreateDialogChangeData(int t, String str, String str2) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View editView = inflater.inflate(R.layout.set_change_connect_data, null);
        view_changeData = editView;

        Button btn_confirm = (Button) editView.findViewById(R.id.btn_confirm);
        final EditText et_o_name = (EditText) editView.findViewById(R.id.et_o_name);
        Button btn_close = (Button) editView.findViewById(R.id.btn_close);
        ImageButton btn_pwd_eye = (ImageButton) editView.findViewById(R.id.btn_pwd_eye);
        TextView tv_title = (TextView) editView.findViewById(R.id.title);
        final ImageButton btn_uid_search = (ImageButton) editView.findViewById(R.id.btn_uid_search);

        Button btn_bg1 = (Button) editView.findViewById(R.id.btn_bg1);
        Button btn_bg2 = (Button) editView.findViewById(R.id.btn_bg2);
        Button btn_bg3 = (Button) editView.findViewById(R.id.btn_bg3);
        Button btn_bg4 = (Button) editView.findViewById(R.id.btn_bg4);

        set_isOpenEyePWD = false;


        tv_title.setText(str);
        et_o_name.setText(str2);

        if (str.equals(getResources().getString(R.string.set_connect_uid))) {
            btn_uid_search.setVisibility(View.VISIBLE);
        } else if (str.equals(getResources().getString(R.string.set_connect_channels))) {
            et_o_name.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (str.equals(getResources().getString(R.string.set_connect_password))) {
            btn_pwd_eye.setVisibility(View.VISIBLE);
            et_o_name.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes back only when the selected row's key matches the dialog title. Row 0 is
                // never updated from here.
                if (changeDataSelectPosition > 0 && str.equals(lvViewSETConnectDate.get(changeDataSelectPosition)[0])) {
                    lvViewSETConnectDate.get(changeDataSelectPosition)[1] = et_o_name.getText().toString();
                }

                mbaSETConnect.setArrayData(lvViewSETConnectDate);
                mbaSETConnect.notifyDataSetChanged();

                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_pwd_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between masked and plain text. The flag is reset to false each time a
                // dialog opens, matching the masked start.
                if (set_isOpenEyePWD) {
                    et_o_name.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    et_o_name.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                set_isOpenEyePWD = !set_isOpenEyePWD;
            }
        });

        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_uid_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKey();
                scanQRCode(btn_uid_search, et_o_name);
            }
        });


        editView.bringToFront();
        cc_title_bg.addView(editView);
    }

    private void scanQRCode(ImageButton btn_uid_search, EditText et_o_name) {

        // Kept in fields so onActivityResult can refill the field that started the scan.
        ib_qrcode = btn_uid_search;
        et_uid = et_o_name;

        // Without camera permission this call only raises the request (code 2) and does not open
        // the scanner.
        if (Build.VERSION.SDK_INT >= 23) {
            // 檢查相機權限
            // checkSelfPermission(): 取得目前應有的權限
            // PERMISSION_GRANTED: 已有此權限
            // PERMISSION_DENIED: 沒有此權限
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 若沒有此權限則向系統取得權限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                try {
                    // Disabled to prevent a second launch. It is re-enabled only when a non-null
                    // QR value comes back with request 100.
                    ib_qrcode.setEnabled(false);
                    Intent intent = new Intent(DeviceControlActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 100);
                    bIsScanRtn = true;
                } catch (Exception e) {

                }
            }
        } else {
            try {
                ib_qrcode.setEnabled(false);
                Intent intent = new Intent(DeviceControlActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 100);
                bIsScanRtn = true;
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
        requestCode : startActivityForResult 執行時使用的常數，用來區別是哪個 Activity 傳出的結果
        resultCode ： 另一個 Activity 用來傳遞成功或失敗的 result code
        data ： 裝有要傳輸的資料的物件
         */
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Cleared first, so a failed read leaves it empty rather than holding the previous
            // scan.
            QRCodeValue = "";
            try {
                QRCodeValue = data.getExtras().getString("QRCODE");
                if (QRCodeValue != null) {
                    ib_qrcode.setEnabled(true);
                    et_uid.setText(QRCodeValue);
                    bIsScanRtn = true;
                }
            } catch (Exception e) {

            }
        }else if (resultCode == RESULT_OK && requestCode == 110) {
            // Request 110 uses the Uri returned in data, while 111 and 112 use the Uri stored
            // earlier in imageURI.
            try {
                showFaceImage(AISetting.decodeBitmap(this, data.getData()));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }else if (resultCode == RESULT_OK && requestCode == 111) {
            try {
                showFaceImage(AISetting.decodeBitmap(this,imageURI));
                // The stored image is removed once it has been decoded, so the copy does not
                // remain behind.
                int ret = getContentResolver().delete(imageURI, null, null);
                Log.d("TAG","  t123  =" + ret);
            } catch (Exception exception) {

            }
        } else if (resultCode == RESULT_OK && requestCode == 112){
            int ret = 0;
            try {
                // Request 112 deletes imageURI first and then reads the picture from mOutputFile.
                // The two must refer to different files, or the decode finds nothing.
                ret = getContentResolver().delete(imageURI, null, null);
                Log.d("TAG","  t123  =" + ret);
            } catch (Exception exception) {

            }
            Bitmap bitmap = null;
            //回收照片
            try {
                // If the file is missing, bitmap stays null and is still passed to
                // getCompositeBitmap.
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(mOutputFile)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The face upload overlay is built once. Later results only swap its image.
            if (view_faceUploadImage == null){
                CreateDialogFaceUploadImage(AISetting.getCompositeBitmap(bitmap));
            } else {
                try {
                    ImageView iv_face = ((ImageView) view_faceUploadImage.findViewById(R.id.iv_face));

                    iv_face.setImageBitmap(AISetting.getCompositeBitmap(bitmap));
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Returns a new empty .jpg file in the app's external Pictures folder and records its path in
     * mPath. On IOException it returns null and mPath keeps its old value.
     */
    private File getImageFile() {
        //使用時間戳名稱
        String imageFileName = new SimpleDateFormat("yyMMdd").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;

        try {
            //建立檔案
            // 第一個參數為自訂的檔名(名稱不可少於3words，不包含附檔名)
            // 第二個參數為欲加入的附檔名，此以圖檔為例
            // 第三個參數為資料夾的路徑
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            //新增圖檔路徑
            mPath = image.getAbsolutePath();
        } catch (IOException e) {
            image = null;
        }
        return image;
    }
}
