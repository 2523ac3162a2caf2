package com.jalviria.vacroncam3.ui.home.control;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.AISetting;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {

    Button btn_SETSave;

    MyBaseAdapterSET mbaSETConnect;
    ListView lvViewSET;
    /**
     * Each entry is one list row: {label, display value, "GMS"}.
     */
    ArrayList<String[]>lvViewSETConnectDate;
    /**
     * Runs parallel to lvViewSETConnectDate: entry i is the key naming row i, so both lists must
     * always be added to together.
     */
    ArrayList<String> lvViewSETConnectDate_Head;
    View view_faceSelectType, view_faceUploadImage;

    int deviceType;
    int listViewType; // 1 = setting list
    int selectDType;

    ConstraintLayout cc_title_bg;

    DeviceManagement deviceManagement;


    int face_getImageType; // 1 gallery, 2 camera
    File mOutputFile;

    Uri imageURI;
    HashMap<String, String> Map_Device_Setting;

    Handler handlerFaceAI;


    /**
     * Rebuilds both row lists from Map_Device_Setting on every call. Each setting sits in its own
     * try block, so a missing key (get returns null, then equals throws) drops only that row. The
     * remaining rows keep their fixed order.
     */
    private void setlvViewSETConnectDate() {

        lvViewSETConnectDate = new ArrayList<>();
        lvViewSETConnectDate_Head = new ArrayList<>();
        String ACC = "";

        try {
            ACC = Map_Device_Setting.get("g_sensor_en");
            String x = Map_Device_Setting.get("g_sensor_x");
            String y = Map_Device_Setting.get("g_sensor_y");
            String z = Map_Device_Setting.get("g_sensor_z");




            // The row appears only when the flag is "0", "1" or "". Anything else is skipped, and
            // only "1" shows ON. A missing axis value is printed as "null" rather than dropping
            // the row.
            if (ACC.equals("0") || ACC.equals("1") || ACC.equals("")) {
                String[] g_sensor = new String[3];
                g_sensor[0] = "G Sensor";
                g_sensor[1] = ((ACC.equals("1")) ? "ON" : "OFF") + " | X:" + x + " Y:" + y + " Z:" + z;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("g_sensor");
            }
        } catch (Exception e) {
        }

        try {
            ACC = Map_Device_Setting.get("preosd_pl_en");
            String plate = Map_Device_Setting.get("preosd_plate");

            // A missing preosd_plate throws on equals, which drops this row; an empty plate shows
            // just ON/OFF.
            if (ACC.equals("0") || ACC.equals("1") || ACC.equals("")) {
                String[] g_sensor = new String[3];
                g_sensor[0] = "Preosd Plate";
                g_sensor[1] = ((ACC.equals("1")) ? "ON" : "OFF") + ((plate.equals("")) ? "" : (" | " + plate));
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("preosd");

            }
        } catch (Exception e) {
        }



        try {
            ACC = Map_Device_Setting.get("sys_tz");
            // The row is skipped when the setting holds the text "null" in any case, or when the
            // key is absent.
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Time Zone";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_tz");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("sys_accoffsec");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "ACC Off record";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_accoffsec");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("net_hbsec");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Heart Beat Interval";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("net_hbsec");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("net_server");
            if (!ACC.equalsIgnoreCase("null")) {

                String[] g_sensor = new String[3];
                g_sensor[0] = "Server:Port";
                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("net_server");
            }
        } catch (Exception e) {

        }



        try {
            ACC = Map_Device_Setting.get("cam_rec");
            if (!ACC.equalsIgnoreCase("null")) {
                String msg = "";

                // One character per channel, and "1" means that channel records. A line break
                // follows CH4 only when CH4 itself is on. For example, "11110001" gives "CH1 CH2
                // CH3 CH4 \nCH8", and "1101" gives "CH1 CH2 CH4" after trim.
                for (int i = 0; i < ACC.length(); i++) {

                    if (ACC.substring(i, i + 1).equals("1")) {
                        msg = msg + "CH" + (i + 1) + " ";
                        if (i == 3) {
                            msg = msg + "\n";
                        }

                    }


                }

                String[] g_sensor = new String[3];
                g_sensor[0] = "MDVR Record";
                g_sensor[1] = msg.trim();
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("cam_rec");
            }
        } catch (Exception e) {
        }






        try {
            ACC = Map_Device_Setting.get("cam_mirror");
            if (!ACC.equalsIgnoreCase("null")) {
                String msg = "";

                String msg2 = "";
                // One digit per channel: 1 = mirror, 2 = flip, 3 = both, anything else = neither.
                // For example, "1302" gives Mirror "CH1 CH2" and Flip "CH2 CH4".
                for (int i = 0; i < ACC.length(); i++) {

                    if (ACC.substring(i, i + 1).equals("1") || ACC.substring(i, i + 1).equals("3")) {
                        msg = msg + "CH" + (i + 1) + " ";
                    }
                    if (ACC.substring(i, i + 1).equals("2") || ACC.substring(i, i + 1).equals("3")) {
                        msg2 = msg2 + "CH" + (i + 1) + " ";
                    }


                }

                // Mirror and Flip always come as a pair of rows from the one cam_mirror value.
                String[] g_sensor = new String[3];
                g_sensor[0] = "Mirror";
                g_sensor[1] = msg.trim();
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("mirror");

                String[] g_sensor2 = new String[3];
                g_sensor2[0] = "Flip";
                g_sensor2[1] = msg2.trim();
                g_sensor2[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor2);
                lvViewSETConnectDate_Head.add("flip");


            }
        } catch (Exception e) {
        }



        try {
            ACC = Map_Device_Setting.get("enc_sres");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub Stream";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sres");
            }
        } catch (Exception e) {

        }


        try { // Sub FPS
            ACC = Map_Device_Setting.get("enc_sfps");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub FPS";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sfps");
            }
        } catch (Exception e) {

        }

        try { // Sub Bit
            ACC = Map_Device_Setting.get("enc_sbit");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub Bit";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sbit");
            }
        } catch (Exception e) {

        }


        try { // Audio: 1 on, otherwise off
            ACC = Map_Device_Setting.get("enc_reca");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Audio Setting";

                g_sensor[1] = (ACC.equals("1") ? "ON" : "OFF");
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_reca");
            }
        } catch (Exception e) {

        }

        try { // Temperature setting
            ACC = Map_Device_Setting.get("sys_tempul");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Temperature";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_tempul");
            }
        } catch (Exception e) {

        }


        // Switches the shared list view into setting-list mode (listViewType 1) and shows the save
        // button before the new rows are bound.
        selectDType = deviceType;
        btn_SETSave.setVisibility(View.VISIBLE);
        listViewType = 1;


        lvViewSET.setAdapter(mbaSETConnect);
        lvViewSET.setDividerHeight(5);
        mbaSETConnect.setArrayData(lvViewSETConnectDate);
        mbaSETConnect.notifyDataSetChanged();
    }



    private String isDeviceT06Type_P2P(fuho_p2p_fleetSrv fuho_p2p_fleetSrv_, String did) {


        String msg = "";
        try {

            // Seconds since the epoch. The same string is sent and compared against the echo, so
            // only one value is ever in play.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String[] GetP2P_DevTyp = fuho_p2p_fleetSrv_.getDeviceType(did, timestamp);


            // The reply counts only if its second element echoes the timestamp sent. This returns
            // "Y" for exactly "t06" with a matching echo, "N" for any other type or a mismatched
            // echo, and "" for a null or empty reply or any exception (including a reply with no
            // second element).
            if (GetP2P_DevTyp != null && !GetP2P_DevTyp[0].equals("")) {
                if ((GetP2P_DevTyp != null) &&
                        GetP2P_DevTyp[0].equals("t06") &&
                        timestamp.equals(GetP2P_DevTyp[1])) {


                    msg = "Y";


                } else {
                    msg = "N";
                }
            } else {
                msg = "";
            }

        } catch (Exception q) {
            Log.d("TAG_T06", "222 p2p Err no t06");
        }


        return msg;

    }


    private String[] isDeviceT06Type_P2P_ary(fuho_p2p_fleetSrv fuho_p2p_fleetSrv_, String did) {


        String msg = "";
        String msg2 = "N";
        String[] return_ = new String[2];
        return_[0] = "";
        return_[1] = "";
        try {

            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String[] GetP2P_DevTyp = fuho_p2p_fleetSrv_.getDeviceType(did, timestamp);


            // Like isDeviceT06Type_P2P, but [0] is "Y" when the type merely contains "t06". [1] is
            // "Y" only when it also contains "t06b". [1] stays "N" whenever [0] is "N" or "".
            if (GetP2P_DevTyp != null && !GetP2P_DevTyp[0].equals("")) {
                if ((GetP2P_DevTyp != null) &&
                        GetP2P_DevTyp[0].contains("t06") &&
                        timestamp.equals(GetP2P_DevTyp[1])) {

                    msg = "Y";
                    if (GetP2P_DevTyp[0].contains("t06b")) {
                        msg2 = "Y"; // t06b

                    } else {
                        msg2 = "N";
                    }


                } else {
                    msg = "N";
                }
            } else {
                msg = "";
            }

        } catch (Exception q) {
            Log.d("TAG_T06", "222 p2p Err no t06");
        }

        return_[0] = msg;
        return_[1] = msg2;
        return return_;

    }

    public void CreateDialogFaceSelectType() {
        // Inflated with no parent and shown as an overlay by adding it to cc_title_bg, so every
        // dismiss path must remove this same view. Each call inflates a fresh view and replaces
        // the field.
        view_faceSelectType = LayoutInflater.from(this).inflate(R.layout.face_set_image, null);

        View v_bg1 = view_faceSelectType.findViewById(R.id.v_bg1);
        View v_bg2 = view_faceSelectType.findViewById(R.id.v_bg2);
        View v_bg3 = view_faceSelectType.findViewById(R.id.v_bg3);
        View v_bg4 = view_faceSelectType.findViewById(R.id.v_bg4);
        LinearLayout ll_photo = view_faceSelectType.findViewById(R.id.ll_photo);
        LinearLayout ll_camera = view_faceSelectType.findViewById(R.id.ll_camera);

        ll_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remembers the source so the upload overlay's change button reopens the same
                // picker.
                face_getImageType = 1;
                cropFromGallery();
                cc_title_bg.removeView(view_faceSelectType);
            }
        });


        ll_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face_getImageType = 2;
                cropFromTake();
                cc_title_bg.removeView(view_faceSelectType);

            }
        });


        // The four background areas around the panel all dismiss the overlay without choosing a
        // source.
        v_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        view_faceSelectType.bringToFront();

        // Added last, so it draws above the existing children of cc_title_bg.
        cc_title_bg.addView(view_faceSelectType);

    }



    public void CreateDialogFaceUploadImage(final Bitmap bitmap) {
        view_faceUploadImage = LayoutInflater.from(this).inflate(R.layout.face_upload_image, null);
        ImageView iv_face = view_faceUploadImage.findViewById(R.id.iv_face);
        Button btn_face_save = view_faceUploadImage.findViewById(R.id.btn_face_save);
        final EditText et_face_name = view_faceUploadImage.findViewById(R.id.et_face_name);
        Button btn_face_del = view_faceUploadImage.findViewById(R.id.btn_face_del);
        Button btn_face_change = view_faceUploadImage.findViewById(R.id.btn_face_change);
        final ProgressBar progressBar_face = view_faceUploadImage.findViewById(R.id.progressBar);


        progressBar_face.setVisibility(View.GONE);
        et_face_name.setText("");

        iv_face.setImageBitmap(bitmap);


        btn_face_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Does nothing unless a source was chosen first (1 gallery, 2 camera).
                 if(face_getImageType==1){
                     cropFromGallery();
                 }
                 else if(face_getImageType==2){
                     cropFromTake();
                 }

            }
        });




        btn_face_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both a name and a prepared image file are required before an upload starts.
                if (et_face_name.getText().toString().equals("")) {

                    Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.ai_mas_name), Toast.LENGTH_SHORT).show();
                } else if (mOutputFile == null) {
                    Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.ai_select_face_image), Toast.LENGTH_SHORT).show();
                } else {
                    progressBar_face.setVisibility(View.VISIBLE);

                    // The upload runs off the UI thread, and the result reaches the UI only
                    // through handlerFaceAI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stays -1 if the upload throws, which reports as "N".
                            int code = -1;
                            try {
                                code = AISetting.HttpUploadFaceData(Uri.fromFile(mOutputFile).getPath(), deviceManagement.getIp(), deviceManagement.getPort(),
                                        deviceManagement.getAcc(), deviceManagement.getPwd(), et_face_name.getText().toString());
                            } catch (Exception e) {

                            }

                            // Only HTTP 200 counts as success.
                            String s = (code == 200) ? "Y" : "N";


                            Message msg1 = new Message();
                            // what 2 carries the raw response code and is sent only when logging
                            // is on, always ahead of the what 1 result.
                            if(Util.isShowLog) {
                                msg1.what = 2;
                                msg1.obj = code;
                                handlerFaceAI.sendMessage(msg1);
                            }

                            // what 1 carries "Y" or "N" and is always sent, whatever the outcome.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = s;
                            handlerFaceAI.sendMessage(msg);

                        }
                    }).start();
                }

            }
        });



        btn_face_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceUploadImage);
                // Cleared so the discarded overlay is not reused.
                view_faceUploadImage = null;
                closeKey();
                // Removes the local face file and then the picked content entry. A failed content
                // delete (for example with no imageURI) is ignored, and the logged value is the
                // number of rows deleted.
                deleteFaceFile(createFaceFile());
                try {
                    int d = getContentResolver().delete(imageURI, null, null);
                    Log.d("TAG", "  t124  =" + d);
                } catch (Exception qqq) {

                }
            }
        });

        view_faceUploadImage.bringToFront();
        cc_title_bg.addView(view_faceUploadImage);
    }

}
