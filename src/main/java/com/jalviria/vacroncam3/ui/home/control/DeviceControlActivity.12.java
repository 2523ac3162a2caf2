package com.jalviria.vacroncam3.ui.home.control;

import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits device settings kept as strings in Map_Device_Setting, one at a time, through an overlay
 * view added over cc_title_bg.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {

    EditText et_o_name;
    /**
     * Values are strings, and the literal text "null" marks an unset value. Every key a branch
     * reads must be present: a missing key returns null, and the equalsIgnoreCase calls then
     * throw.
     */
    HashMap<String, String> Map_Device_Setting;

    Button btn_close;
    ConstraintLayout cc_title_bg;
    View view_changeData;
    /**
     * Setting keys by list row. The position passed to CreateDialogChangeData_GMS indexes this
     * list and picks which editor is built.
     */
    ArrayList<String> lvViewSETConnectDate_Head;
    boolean set_isOpenEyePWD;
    DeviceManagement deviceManagement;


    /**
     * Shows the edit dialog for the setting at the given position and wires its confirm and close buttons.
     */
    public void CreateDialogChangeData_GMS(final int pos){
        // The dismiss handlers read the view_changeData field when clicked, so they remove
        // whichever overlay was inflated last. Opening a second overlay before closing the first
        // leaves the first one attached.
        view_changeData = LayoutInflater.from(DeviceControlActivity.this).inflate(R.layout.set_change_gms_device_data, null);
        Button btn_confirm = view_changeData.findViewById(R.id.btn_confirm);
        // This local btn_close belongs to the inflated overlay and hides the field of the same
        // name within this method.
        Button btn_close = view_changeData.findViewById(R.id.btn_close);
        TextView title = view_changeData.findViewById(R.id.title);
        Button btn_bg1 = view_changeData.findViewById(R.id.btn_bg1);
        Button btn_bg2 = view_changeData.findViewById(R.id.btn_bg2);
        Button btn_bg3 = view_changeData.findViewById(R.id.btn_bg3);
        Button btn_bg4 = view_changeData.findViewById(R.id.btn_bg4);
        final CheckBox chkbox = view_changeData.findViewById(R.id.checkBox);
        final TextView tv_desc = view_changeData.findViewById(R.id.tv_desc);

        final LinearLayout ll_stream = view_changeData.findViewById(R.id.ll_stream);
        final CheckBox cb_cif = view_changeData.findViewById(R.id.cb_cif);
        final CheckBox cb_360p = view_changeData.findViewById(R.id.cb_360p);
        final CheckBox vb_vga = view_changeData.findViewById(R.id.vb_vga);
        final CheckBox cb_720p = view_changeData.findViewById(R.id.cb_720p);
        final LinearLayout ll_rec = view_changeData.findViewById(R.id.ll_rec);
        final LinearLayout ll_rec_1 = view_changeData.findViewById(R.id.ll_rec_1);
        final CheckBox ch1 = view_changeData.findViewById(R.id.ch1);
        final CheckBox ch2 = view_changeData.findViewById(R.id.ch2);
        final CheckBox ch3 = view_changeData.findViewById(R.id.ch3);
        final CheckBox ch4 = view_changeData.findViewById(R.id.ch4);
        final LinearLayout ll_rec_2 = view_changeData.findViewById(R.id.ll_rec_2);
        final CheckBox ch5 = view_changeData.findViewById(R.id.ch5);
        final CheckBox ch6 = view_changeData.findViewById(R.id.ch6);
        final CheckBox ch7 = view_changeData.findViewById(R.id.ch7);
        final CheckBox ch8 = view_changeData.findViewById(R.id.ch8);

        final LinearLayout ll_gsensor = view_changeData.findViewById(R.id.ll_gsensor);
        final EditText et_gx = view_changeData.findViewById(R.id.et_gx);
        final EditText et_gy = view_changeData.findViewById(R.id.et_gy);
        final EditText et_gz = view_changeData.findViewById(R.id.et_gz);


        final LinearLayout ll_tz = view_changeData.findViewById(R.id.ll_tz);
        final EditText et_tz_sec = view_changeData.findViewById(R.id.et_tz_sec);
        final Spinner spn_tz = view_changeData.findViewById(R.id.spn_tz);
        final EditText et_value = view_changeData.findViewById(R.id.et_o_name);

        int tc_size = lvViewSETConnectDate_Head.size();
        // pos must index lvViewSETConnectDate_Head, since the size check only guards an empty
        // list. In that case no branch matches, btn_confirm gets no handler, and only the dismiss
        // buttons work.
        if (tc_size > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("g_sensor")) {
            title.setText("G Sensor");
            chkbox.setText("GSensor Enable");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.VISIBLE);
            chkbox.setVisibility(View.VISIBLE);
            // The literal "null" shows as 0, and any other value is shown as stored.
            if (Map_Device_Setting.get("g_sensor_x").equalsIgnoreCase("null")) {
                et_gx.setText("0");
            } else {
                et_gx.setText(Map_Device_Setting.get("g_sensor_x"));
            }
            if (Map_Device_Setting.get("g_sensor_y").equalsIgnoreCase("null")) {
                et_gy.setText("0");
            } else {
                et_gy.setText(Map_Device_Setting.get("g_sensor_y"));
            }
            if (Map_Device_Setting.get("g_sensor_z").equalsIgnoreCase("null")) {
                et_gz.setText("0");
            } else {
                et_gz.setText(Map_Device_Setting.get("g_sensor_z"));
            }
            // Only "1" counts as enabled; any other text leaves the box unchecked.
            if (Map_Device_Setting.get("g_sensor_en").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }
            et_gx.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_gy.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_gz.setInputType(InputType.TYPE_CLASS_NUMBER);

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each confirm handler writes Map_Device_Setting first, then calls
                    // setlvViewSETConnectDate, then removes the overlay and calls closeKey.
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("g_sensor_en", "1");
                    } else {
                        Map_Device_Setting.put("g_sensor_en", "0");
                    }
                    // Axis values are stored as typed with no range check, and an empty field
                    // stores an empty string.
                    Map_Device_Setting.put("g_sensor_x", et_gx.getText().toString());
                    Map_Device_Setting.put("g_sensor_y", et_gy.getText().toString());
                    Map_Device_Setting.put("g_sensor_z", et_gz.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("preosd")) {
            title.setText("Preosd Plate");
            chkbox.setText("Plate Enable");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.VISIBLE);
            if (Map_Device_Setting.get("preosd_pl_en").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }
            if (Map_Device_Setting.get("preosd_plate").equalsIgnoreCase("null")) {
                et_value.setText("");
            } else {
                et_value.setText(Map_Device_Setting.get("preosd_plate"));
            }

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("preosd_pl_en", "1");
                    } else {
                        Map_Device_Setting.put("preosd_pl_en", "0");
                    }
                    // The plate text is stored as typed, with empty allowed. The enable flag is
                    // saved separately from the checkbox.
                    Map_Device_Setting.put("preosd_plate", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_tz")) {
            title.setText("Time Zone");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.VISIBLE);
            ll_tz.setVisibility(View.VISIBLE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);
            String tz_time= Map_Device_Setting.get("sys_tz");
            // The literal "null" becomes an offset of 0.
            if (tz_time.equalsIgnoreCase("null")) {
                tz_time = "0";
            }
            // Float.valueOf throws NumberFormatException if the stored text is not a number. Only
            // the literal "null" is replaced before this.
            float rtz_time = Float.valueOf(tz_time);
            et_tz_sec.setText(tz_time);

            et_tz_sec.setInputType(InputType.TYPE_CLASS_NUMBER);


            // Whole-hour offsets from -11 to +11, with index 11 holding "0".
            final String[] spnList= new String[]{"-11","-10","-9","-8","-7","-6","-5","-4","-3","-2","-1","0","+1","+2","+3","+4","+5","+6","+7","+8","+9","+10","+11"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spnList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v=super.getView(position, convertView, parent);
                    return  setCentered(v);
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v= super.getDropDownView(position, convertView, parent);
                    return  setCentered(v);
                }

                private View setCentered(View v) {
                    TextView txtv=(TextView) v.findViewById(android.R.id.text1);
                    txtv.setGravity(Gravity.CENTER);
                    return  v;
                }
            };
            spn_tz.setAdapter(adapter);

            // stored offset is in seconds, the spinner lists whole hours
            int tz_h = Math.round(rtz_time / 60 / 60);

            // Finds the spinner row for the stored offset. Example: "28800" gives 28800 / 3600 =
            // 8, which matches "+8" at index 19. "-18000" gives -5, at index 6. Math.round rounds
            // halves upward, so 19800 (5.5 hours) becomes 6 and -19800 becomes -5.
            int tz_i=-1;
            // 23 is the length of spnList, so the two must change together.
            for (int it=0;it<23;it++){
                // Integer.valueOf accepts a leading plus sign, so "+8" parses as 8.
                int sid = Integer.valueOf(spnList[it]);
                if (sid == tz_h){
                    tz_i = it;
                    break;
                }
            }
            // An offset beyond plus or minus 11 hours finds no row and falls back to index 11, the
            // "0" entry.
            if (tz_i >= 0){
                spn_tz.setSelection(tz_i);
            }else{
                spn_tz.setSelection(11);
            }

            // The spinner reports its first selection once it is laid out, which also runs this
            // handler. Any selection overwrites the seconds field with whole hours, so a stored
            // 19800 reads 21600 after that.
            spn_tz.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {

                    int tz_h = Integer.valueOf(spnList[position]);
                    // Example: "-8" gives 3600 * -8 = -28800 seconds.
                    float selt_tz_sec = 60 * 60 * tz_h;
                    et_tz_sec.setText(String.valueOf((int) selt_tz_sec));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The seconds field is saved as typed. Nothing checks that it is numeric or a
                    // multiple of whole hours.
                    Map_Device_Setting.put("sys_tz", et_tz_sec.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_accoffsec")) {
            title.setText("ACC Off record seconds setting");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String s_keep_aop_s = Map_Device_Setting.get("sys_accoffsec");
            if (s_keep_aop_s.equalsIgnoreCase("null")) {
                s_keep_aop_s = "0";
            }
            et_value.setText(s_keep_aop_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored as typed, with no range or parse check.
                    Map_Device_Setting.put("sys_accoffsec", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("net_hbsec")) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Heart Beat Interval Seconds"+"\n"+"1~60 seconds");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("net_hbsec");
            // "null" shows as 0, which the 1 to 60 check rejects, so confirming it unchanged keeps
            // "null".
            if (net_server_s.equalsIgnoreCase("null")) {
                net_server_s = "0";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-numeric or empty input throws inside the try. Like a value outside 1 to
                    // 60, it leaves net_hbsec unchanged, and the dialog still closes without
                    // feedback.
                    try{
                        int hbsec = Integer.valueOf(et_value.getText().toString());
                        if (hbsec >= 1 && hbsec <= 60) {
                            Map_Device_Setting.put("net_hbsec", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("net_server")) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Server:Port");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("net_server");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as an empty field. Confirm stores whatever text is present,
                // including an empty string.
                net_server_s = "";
            }
            et_value.setText(net_server_s);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map_Device_Setting.put("net_server", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec") || lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror") || lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip"))) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            // The device channel count is used only when the stored string is "null" or empty.
            // Integer.valueOf throws if getCh returns text that is not a number.
            int tot_ch = Integer.valueOf(deviceManagement.getCh());
            String cam_rec_tmp = "";
            // per channel: 0 = none, 1 = mirror, 2 = flip, 3 = mirror and flip
            String cam_mirror_tmp = "";
            if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec")){
                String cam_rec_s = Map_Device_Setting.get("cam_rec");
                // For the channel strings an empty value also counts as unset and becomes one "0"
                // per channel.
                if (cam_rec_s.equalsIgnoreCase("null") || cam_rec_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_rec_tmp += "0";
                    }
                } else {
                    cam_rec_tmp = cam_rec_s;
                    // A stored string's length overrides the device channel count. It decides both
                    // which boxes are shown and how many characters confirm writes.
                    tot_ch = cam_rec_tmp.length();
                }
                // One character per channel, with the first character for ch1, and only the first
                // eight map to boxes. The boxes start as the freshly inflated layout defines them
                // and are only ever checked here, never cleared.
                for (int s_id = 0; s_id < cam_rec_tmp.length(); s_id++) {
                    if (cam_rec_tmp.substring(s_id, s_id + 1).equals("1")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("MDVR Record");
            }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror")){
                // Mirror and flip share the cam_mirror key, using the per-channel encoding noted
                // above.
                String cam_mirror_s = Map_Device_Setting.get("cam_mirror");
                if (cam_mirror_s.equalsIgnoreCase("null") || cam_mirror_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_mirror_tmp += "0";
                    }
                } else {
                    cam_mirror_tmp = cam_mirror_s;
                    tot_ch = cam_mirror_tmp.length();
                }
                for (int s_id = 0; s_id < cam_mirror_tmp.length(); s_id++) {
                    // Mirror counts as on for digits 1 and 3.
                    if (cam_mirror_tmp.substring(s_id, s_id + 1).equals("1") || cam_mirror_tmp.substring(s_id, s_id + 1).equals("3")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("Mirror");
            }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip")){
                String cam_mirror_s = Map_Device_Setting.get("cam_mirror");
                if (cam_mirror_s.equalsIgnoreCase("null") || cam_mirror_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_mirror_tmp += "0";
                    }
                } else {
                    cam_mirror_tmp = cam_mirror_s;
                    tot_ch = cam_mirror_tmp.length();
                }
                for (int s_id = 0; s_id < cam_mirror_tmp.length(); s_id++) {
                    // Flip counts as on for digits 2 and 3.
                    if (cam_mirror_tmp.substring(s_id, s_id + 1).equals("2") || cam_mirror_tmp.substring(s_id, s_id + 1).equals("3")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("Flip");
            }

            // Up to four channels use the first row only, and five to eight add the second row. A
            // count of 0, or above 8, matches no inner case and leaves those boxes as the layout
            // defines them.
            if (tot_ch <= 4) {
                ll_rec_1.setVisibility(View.VISIBLE);
                ll_rec_2.setVisibility(View.GONE);
                if (tot_ch == 1) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.GONE);
                    ch3.setVisibility(View.GONE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 2) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.GONE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 3) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.VISIBLE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 4) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.VISIBLE);
                    ch4.setVisibility(View.VISIBLE);
                }
            } else {
                ll_rec_1.setVisibility(View.VISIBLE);
                ll_rec_2.setVisibility(View.VISIBLE);
                ch1.setVisibility(View.VISIBLE);
                ch2.setVisibility(View.VISIBLE);
                ch3.setVisibility(View.VISIBLE);
                ch4.setVisibility(View.VISIBLE);
                if (tot_ch == 5) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.GONE);
                    ch7.setVisibility(View.GONE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 6) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.GONE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 7) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.VISIBLE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 8) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.VISIBLE);
                    ch8.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the per-kind setup for all three kinds, so the channel rows show and the
            // other editors are hidden.
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.VISIBLE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            Log.i("TAG02", "cam_mirror 81:"+tot_ch+","+tot_ch);
            // Here tot_ch is the stored string's length when one exists, otherwise the device
            // channel count. The confirm handler writes one character per channel from this value.
            final int tot_ch_tmp = tot_ch;
            // The mirror and flip merges read this snapshot of cam_mirror, taken when the dialog
            // opened, not the map at click time. It holds tot_ch_tmp characters. For cam_rec it
            // stays empty and is never read.
            final String cam_mirror_old = cam_mirror_tmp;

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cam_rec_tmp = "";
                    String cam_mirror_tmp = "";
                    // The heading at pos is read again at click time to choose which string to
                    // build.
                    if(lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec")){
                        // Channels past the eighth match no case and add nothing, so the saved
                        // cam_rec is at most eight characters long.
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            }
                        }
                        Map_Device_Setting.put("cam_rec", cam_rec_tmp);
                    }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror")){
                        String cam_mirror_tmp0 = "";
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            }
                        }
                        // combine the new mirror state with the stored flip state
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            // Each position merges the checkbox with the old digit. A checked box
                            // sets the mirror part: 0 becomes 1, and 2 becomes 3. An unchecked box
                            // clears it: 1 becomes 0, and 3 becomes 2. Example: old "0213" with
                            // boxes on, on, off, off gives "1302". An old character outside 0 to 3
                            // appends nothing.
                            if (cam_mirror_tmp0.substring(s_id, s_id + 1).equals("1")){
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "3";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "3";
                                }
                            }else{
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "2";
                                }
                            }
                        }
                        Log.i("TAG02", "cam_mirror 7:"+cam_mirror_tmp);
                        Map_Device_Setting.put("cam_mirror", cam_mirror_tmp);
                    }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip")){
                        String cam_mirror_tmp0 = "";
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch1:"+cam_mirror_tmp0);
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch2:"+cam_mirror_tmp0);
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch3:"+cam_mirror_tmp0);
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch4:"+cam_mirror_tmp0);
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            }
                        }
                        // combine the new flip state with the stored mirror state
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            // Same merge for flip. A checked box adds the flip part: 0 becomes 2,
                            // and 1 becomes 3. An unchecked box removes it: 2 becomes 0, and 3
                            // becomes 1. Example: old "0213" with boxes on, off, on, off gives
                            // "2031".
                            if (cam_mirror_tmp0.substring(s_id, s_id + 1).equals("1")){
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "3";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "3";
                                }
                            }else{
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "1";
                                }
                            }
                        }
                        Log.i("TAG02", "cam_mirror 8:"+cam_mirror_tmp+","+cam_mirror_tmp0+","+tot_ch_tmp);
                        Map_Device_Setting.put("cam_mirror", cam_mirror_tmp);
                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sres")) {
            title.setText("Sub Stream");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.VISIBLE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);
            String s_enc_sres = Map_Device_Setting.get("enc_sres");
            // A value other than these four leaves every box unchecked. Matching ignores case, but
            // confirm always stores the upper-case form.
            if(s_enc_sres.equalsIgnoreCase("CIF")){
                cb_cif.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("360P")){
                cb_360p.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("VGA")){
                vb_vga.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("720P")){
                cb_720p.setChecked(true);
            }

            // only one sub stream resolution can be checked at a time
            cb_cif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_360p.setChecked(false);
                        vb_vga.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            cb_360p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        vb_vga.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            vb_vga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        cb_360p.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            cb_720p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        cb_360p.setChecked(false);
                        vb_vga.setChecked(false);
                    }
                }
            });


            // The listeners above allow at most one checked box. With none checked, enc_sres keeps
            // its old value.
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb_cif.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "CIF");
                    }else if(cb_360p.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "360P");
                    }else if(vb_vga.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "VGA");
                    }else if(cb_720p.isChecked()){
                        Map_Device_Setting.put("enc_sres", "720P");
                    }

                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sfps")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Sub FPS(1~15)");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("enc_sfps");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 1, the lowest accepted value, so confirming it unchanged stores
                // "1".
                net_server_s = "1";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 1 to 15 is stored. Anything else, including text that fails to
                        // parse, keeps the old enc_sfps.
                        int sfps = Integer.valueOf(et_value.getText().toString());
                        if (sfps >= 1 && sfps <= 15) {
                            Map_Device_Setting.put("enc_sfps", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sbit")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Sub Bitrate(32~1024)");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("enc_sbit");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 32, the lowest accepted value.
                net_server_s = "32";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 32 to 1024 is stored. Anything else keeps the old enc_sbit.
                        int sbit = Integer.valueOf(et_value.getText().toString());
                        if (sbit >= 32 && sbit <= 1024) {
                            Map_Device_Setting.put("enc_sbit", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_reca")) {
            title.setText("Audio Setting");
            chkbox.setText("Enable Record Audio");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.VISIBLE);
            // Only "1" counts as enabled.
            if (Map_Device_Setting.get("enc_reca").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("enc_reca", "1");
                    } else {
                        Map_Device_Setting.put("enc_reca", "0");
                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_tempul")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            // The degree Celsius sign, appended to the description text.
            final String temp_u = "\u00b0C";
            tv_desc.setText("Temperature Upper Limitation of Device(50~150)"+temp_u);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("sys_tempul");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 80, inside the accepted range, so confirming it unchanged stores
                // "80".
                net_server_s = "80";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 50 to 150 is stored. Anything else keeps the old sys_tempul.
                        int sbit = Integer.valueOf(et_value.getText().toString());
                        if (sbit >= 50 && sbit <= 150) {
                            Map_Device_Setting.put("sys_tempul", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        }


        set_isOpenEyePWD =false;


        // The four background buttons dismiss the overlay without saving, so Map_Device_Setting
        // does not change.
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG02", "btn_close.setOnClickListener");
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        view_changeData.bringToFront();
        // Added as the last child, so it draws over the rest of cc_title_bg. Every confirm and
        // dismiss path removes it again and calls closeKey.
        cc_title_bg.addView(view_changeData);
    }
}
