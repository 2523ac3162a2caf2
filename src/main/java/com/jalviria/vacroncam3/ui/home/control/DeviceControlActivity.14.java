package com.jalviria.vacroncam3.ui.home.control;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.LightnessTextWatcher;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.adas.ADASUtil;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Device settings screen. Every setting is edited in an overlay built by
 * CreateDialogChangeData_Wifi, and worker threads report back only by posting a what code to
 * Handler_server.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    ArrayList<String[]> lvViewSETConnectDate;
    View view_changeData;
    ConstraintLayout cc_title_bg;
    DeviceManagement deviceManagement;
    Handler Handler_server;
    Button btn_close;
    ADASBaseAdapter adasBASet;
    /**
     * Display rows for the settings list. Element 1 of each row is the shown value, and rows are
     * addressed by fixed positions from 1 to 24.
     */
    ArrayList<String[]> lvViewSETDate;
    /**
     * Setting values keyed by Type name. A literal "null" string means no value, and toggles use
     * "Y" and "N".
     */
    HashMap<String, String> Map_Device_Setting;

    MyBaseAdapterSET mbaSETConnect;

    /**
     * Builds one settings overlay for the given Type, wires its buttons, and adds it on top of
     * cc_title_bg. Type is read inside many anonymous classes, so it must stay effectively final
     * and is never reassigned. Each call inflates a fresh view, so listeners and text watchers
     * from an earlier overlay do not carry over.
     */
    public void CreateDialogChangeData_Wifi(String Type) {
        // A Type is refused only when not in P2P mode and its map value is an empty string. A
        // missing key gives null here, which does not block, so the overlay still opens.
        if (!Util.isWiFi_P2P && Map_Device_Setting.get(Type) != null && Map_Device_Setting.get(Type).equals("")) {
            showToast(getResources().getString(R.string.no_support));
        } else {
            // Stored in the field rather than a local. Every dismiss handler reads view_changeData
            // when it is clicked, so it removes the most recently inflated overlay.
            view_changeData = LayoutInflater.from(this).inflate(R.layout.set_change_wifi_device_data, null);
            Button CDD_btn_bg1 = view_changeData.findViewById(R.id.btn_bg1);
            Button CDD_btn_bg2 = view_changeData.findViewById(R.id.btn_bg2);
            Button CDD_btn_bg3 = view_changeData.findViewById(R.id.btn_bg3);
            Button CDD_btn_bg4 = view_changeData.findViewById(R.id.btn_bg4);
            Button CDD_btn_confirm = view_changeData.findViewById(R.id.btn_confirm);
            Button CDD_btn_cancel = view_changeData.findViewById(R.id.btn_cancel);
            Button CDD_btn_close = view_changeData.findViewById(R.id.btn_close);
            final TextView CDD_title = view_changeData.findViewById(R.id.title);
            LinearLayout ll_CDD_device_name = view_changeData.findViewById(R.id.ll_device_name);
            final EditText et_CDD_device_name = view_changeData.findViewById(R.id.et_device_name);
            LinearLayout ll_CDD_device_ip = view_changeData.findViewById(R.id.ll_device_ip);
            final EditText et_CDD_device_ip = view_changeData.findViewById(R.id.et_device_ip);
            LinearLayout ll_CDD_device_ch = view_changeData.findViewById(R.id.ll_device_ch);
            final EditText et_CDD_device_ch = view_changeData.findViewById(R.id.et_device_ch);
            LinearLayout ll_CDD_device_acc = view_changeData.findViewById(R.id.ll_device_acc);
            final EditText et_CDD_device_acc = view_changeData.findViewById(R.id.et_device_acc);
            LinearLayout ll_CDD_device_pwd = view_changeData.findViewById(R.id.ll_device_pwd);
            final EditText et_CDD_device_pwd = view_changeData.findViewById(R.id.et_device_pwd);
            LinearLayout ll_CDD_device_msg = view_changeData.findViewById(R.id.ll_device_msg);
            final EditText et_CDD_device_msg = view_changeData.findViewById(R.id.et_device_msg);
            LinearLayout ll_CDD_device_uid = view_changeData.findViewById(R.id.ll_device_uid);
            final EditText et_CDD_device_uid = view_changeData.findViewById(R.id.et_device_uid);

            LinearLayout ll_CDD_device_acc_pwd = view_changeData.findViewById(R.id.ll_acc_pwd);
            final EditText et_CDD_device_acc1 = view_changeData.findViewById(R.id.et_acc);
            final EditText et_CDD_device_pwd1 = view_changeData.findViewById(R.id.et_pwd);

            LinearLayout ll_CDD_device_audio = view_changeData.findViewById(R.id.ll_device_audio);
            final CheckBox cb_CDD_device_audio = view_changeData.findViewById(R.id.cb_device_audio);
            LinearLayout ll_CDD_device_timing = view_changeData.findViewById(R.id.ll_device_timing);
            LinearLayout ll_CDD_device_format = view_changeData.findViewById(R.id.ll_device_format);
            final TextView tv_CDD_device_format = view_changeData.findViewById(R.id.tv_device_format);
            LinearLayout ll_CDD_device_default = view_changeData.findViewById(R.id.ll_device_default);
            LinearLayout ll_CDD_device_fps = view_changeData.findViewById(R.id.ll_device_fps);
            final EditText et_CDD_device_fps = view_changeData.findViewById(R.id.et_device_fps);
            final TextView tv_CDD_device_fps = view_changeData.findViewById(R.id.tv_device_fps);
            LinearLayout ll_CDD_device_bitrate = view_changeData.findViewById(R.id.ll_device_bitrate);
            final CheckBox cb_CDD_512 = view_changeData.findViewById(R.id.cb_512);
            final CheckBox cb_CDD_1m = view_changeData.findViewById(R.id.cb_1m);
            final CheckBox cb_CDD_2m = view_changeData.findViewById(R.id.cb_2m);
            final CheckBox cb_CDD_3m = view_changeData.findViewById(R.id.cb_3m);
            final CheckBox cb_CDD_4m = view_changeData.findViewById(R.id.cb_4m);
            final CheckBox cb_CDD_5m = view_changeData.findViewById(R.id.cb_5m);

            // The six bitrate boxes act as a radio group: checking one unchecks the other five.
            // Unchecking the only checked box leaves none selected, and confirm then reports 93
            // without contacting the device. The unchecks fire the other listeners with false,
            // which do nothing, so there is no recursion.
            cb_CDD_512.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_512.setChecked(true);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_1m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_1m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_2m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_2m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_3m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_3m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_4m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_4m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_5m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_5m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                    }
                }
            });

            LinearLayout ll_CDD_select_view = view_changeData.findViewById(R.id.ll_device_selsect_view);
            final CheckBox cb_CDD_no1 = view_changeData.findViewById(R.id.cb_no1);
            final CheckBox cb_CDD_no2 = view_changeData.findViewById(R.id.cb_no2);
            final CheckBox cb_CDD_no3 = view_changeData.findViewById(R.id.cb_no3);
            LinearLayout ll_CDD_checkbox1 = view_changeData.findViewById(R.id.ll_checkbox1);
            LinearLayout ll_CDD_checkbox2 = view_changeData.findViewById(R.id.ll_checkbox2);
            final CheckBox cb_CDD_no4 = view_changeData.findViewById(R.id.cb_no4);
            final CheckBox cb_CDD_no5 = view_changeData.findViewById(R.id.cb_no5);
            final CheckBox cb_CDD_no6 = view_changeData.findViewById(R.id.cb_no6);
            // The second row starts hidden. Only the ADAS and DSM types show it, because they need
            // five choices.
            ll_CDD_checkbox2.setVisibility(View.GONE);

            // The same radio-group rule covers no1 to no6 across both rows. Checking any box
            // clears the other five, even when they are hidden.
            cb_CDD_no1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(true);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(true);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(true);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(true);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(true);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(true);
                    }
                }
            });

            LinearLayout ll_CDD_wifi_setting = view_changeData.findViewById(R.id.ll_wifi_setting);
            final EditText et_CDD_wifi_ssid = view_changeData.findViewById(R.id.et_wifi_ssid);
            final EditText et_CDD_wifi_pwd = view_changeData.findViewById(R.id.et_wifi_pwd);
            final Switch sh_CDD_wifi_server = view_changeData.findViewById(R.id.sh_wifi_server);
            final EditText et_CDD_server_ip = view_changeData.findViewById(R.id.et_server_ip);
            final EditText et_CDD_server_port = view_changeData.findViewById(R.id.et_server_port);
            final LinearLayout ll_other = view_changeData.findViewById(R.id.ll_other);

            // The bottom background button gets weight 0.75 by default. The WIFI panel overrides
            // it with 0.3.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lParams.weight = (float) 0.75;
            CDD_btn_bg4.setLayoutParams(lParams);

            // Cancel, like the four background buttons and close, dismisses without sending
            // anything.
            CDD_btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

            if (Type.equalsIgnoreCase("NAME") || Type.equalsIgnoreCase("IP")) {

            } else if (Type.equalsIgnoreCase("ACCPWD")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_acc_pwd));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.VISIBLE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // ACC and PWD must both be in the map or equalsIgnoreCase throws. A stored literal
                // "null" shows as an empty field.
                if (Map_Device_Setting.get("ACC").equalsIgnoreCase("null")) {
                    et_CDD_device_acc1.setText("");
                } else {
                    et_CDD_device_acc1.setText(Map_Device_Setting.get("ACC"));
                }
                if (Map_Device_Setting.get("PWD").equalsIgnoreCase("null")) {
                    et_CDD_device_pwd1.setText("");
                } else {
                    et_CDD_device_pwd1.setText(Map_Device_Setting.get("PWD"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String wifi_acc = et_CDD_device_acc1.getText().toString();
                        String wifi_pwd = et_CDD_device_pwd1.getText().toString();
                        String wifi_uid = Map_Device_Setting.get("UID");
                        // All three values must be non-empty before anything is sent. The UID
                        // comes from the map and must be present, because equals on a null value
                        // throws.
                        if (!(wifi_acc.equals("")) && !(wifi_pwd.equals("")) && !(wifi_uid.equals(""))) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean Add_Success = false;
                                    Message mes = new Message();
                                    // Read again on the worker thread. old_acc and old_pwd must be
                                    // taken before the map is overwritten below: the credential
                                    // change and the first restart both authenticate with them.
                                    String old_acc = Map_Device_Setting.get("ACC");
                                    String old_pwd = Map_Device_Setting.get("PWD");
                                    String wifi_uid = Map_Device_Setting.get("UID");
                                    String acc_s = et_CDD_device_acc1.getText().toString();
                                    String pwd_s = et_CDD_device_pwd1.getText().toString();
                                    // One attempt with the default request form. If it fails, one
                                    // retry is made with the "GET" variant, and only the second
                                    // result decides success.
                                    Add_Success = WiFiDeviceSetting.setACC_and_PWD2(deviceManagement.getIp(), acc_s, pwd_s, old_acc, old_pwd);
                                    if (!Add_Success) {
                                        Add_Success = WiFiDeviceSetting.setACC_and_PWD2(deviceManagement.getIp(), acc_s, pwd_s, old_acc, old_pwd, "GET");
                                    }
                                    // On success the new pair is written to four places: the
                                    // per-UID store, the map, the Util globals and
                                    // deviceManagement. Later calls such as CHANGE_VIEW and the
                                    // WIFI restart read the credentials from those places.
                                    if (Add_Success) {
                                        AccountManagementUtil.saveWiFi_ACC(DeviceControlActivity.this, wifi_uid,acc_s);
                                        AccountManagementUtil.saveWiFi_PWD(DeviceControlActivity.this, wifi_uid, pwd_s);
                                        Map_Device_Setting.put("ACC", acc_s);
                                        Map_Device_Setting.put("PWD", pwd_s);
                                        Util.WiFi_ACC = acc_s;
                                        Util.WiFi_PWD = pwd_s;
                                        deviceManagement.setAcc(acc_s);
                                        deviceManagement.setPwd(pwd_s);
                                        // what = 92 is posted before the restart, so the UI
                                        // reports success even if the device then fails to
                                        // restart.
                                        mes.what = 92;
                                        Handler_server.sendMessage(mes);
                                        try {
                                            // The one-second pause runs before the restart
                                            // requests. An interrupt is swallowed and the restart
                                            // still follows.
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }
                                        // The restart is sent twice, first with the old
                                        // credentials and then with the new ones. Neither result
                                        // is checked, and the success code was already posted
                                        // before either call.
                                        WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, old_acc, old_pwd);
                                        WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, acc_s, pwd_s);
                                    } else {
                                        mes.what = 93;
                                        Handler_server.sendMessage(mes);
                                    }
                                }
                            }).start();
                        } else {
                            Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.inof_incomplete), Toast.LENGTH_LONG).show();
                        }
                        // The overlay closes as soon as confirm is pressed, even when only the
                        // incomplete-input toast was shown. The worker reads the EditTexts through
                        // captured references after removal.
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("CH")) {

            } else if (Type.equalsIgnoreCase("ACC")) {
                CDD_title.setText(getResources().getString(R.string.set_connect_account));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.VISIBLE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // When the map holds the literal "null", the field is prefilled with "admin".
                if (Map_Device_Setting.get("ACC").equalsIgnoreCase("null")) {
                    et_CDD_device_acc.setText("admin");
                } else {
                    et_CDD_device_acc.setText(Map_Device_Setting.get("ACC"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the local map and the connect list change; nothing is sent to the
                        // device here. The list is rebuilt before it is handed to the adapter, and
                        // notifyDataSetChanged redraws it.
                        Map_Device_Setting.put("ACC", et_CDD_device_acc.getText().toString());
                        load_WiFi_lvViewSETConnectDate();
                        mbaSETConnect.setArrayData(lvViewSETConnectDate);
                        mbaSETConnect.notifyDataSetChanged();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("PWD")) {
                CDD_title.setText(getResources().getString(R.string.set_connect_password));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.VISIBLE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("PWD").equalsIgnoreCase("null")) {
                    et_CDD_device_pwd.setText("admin");
                } else {
                    et_CDD_device_pwd.setText(Map_Device_Setting.get("PWD"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map_Device_Setting.put("PWD", et_CDD_device_pwd.getText().toString());
                        load_WiFi_lvViewSETConnectDate();
                        mbaSETConnect.setArrayData(lvViewSETConnectDate);
                        mbaSETConnect.notifyDataSetChanged();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("WIFI_PHONE")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space of the server fields and switch,
                // which this Type does not use.
                ll_other.setVisibility(View.INVISIBLE);
                sh_CDD_wifi_server.setVisibility(View.INVISIBLE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception ends the thread without posting a message, so the
                                // UI gets no result in that case.
                                try {
                                    Message mes = new Message();
                                    String WiFi_SSID = et_CDD_wifi_ssid.getText().toString().trim();
                                    String WiFi_PWD = et_CDD_wifi_pwd.getText().toString().trim();
                                    // Both values are trimmed, and the password must be at least 8
                                    // characters after trimming. Failing this posts 95 rather than
                                    // 93.
                                    if (!WiFi_SSID.equals("") && !WiFi_PWD.equals("") && WiFi_PWD.trim().length() >= 8) {
                                        // SSID and password may only hold letters, digits, '-' and '_'
                                        boolean check1 = false;
                                        boolean check2 = false;
                                        // Both flags start false, but the length check above means
                                        // each loop runs at least once. A false flag therefore
                                        // always means some character was outside letters, digits,
                                        // '-' and '_'. For example, "cam_01" passes and "cam 01"
                                        // stops at the space.
                                        for (int c = 0; c < WiFi_SSID.length(); c++) {
                                            String s1 = WiFi_SSID.substring(c, c + 1);
                                            if (Util.isEnglish(s1) || Util.isNumber(s1) || s1.equals("-") || s1.equals("_")) {
                                                check1 = true;
                                            } else {
                                                check1 = false;
                                                break;
                                            }
                                        }
                                        for (int c = 0; c < WiFi_PWD.length(); c++) {
                                            String s1 = WiFi_PWD.substring(c, c + 1);
                                            if (Util.isEnglish(s1) || Util.isNumber(s1) || s1.equals("-") || s1.equals("_")) {
                                                check2 = true;
                                            } else {
                                                check2 = false;
                                                break;
                                            }
                                        }
                                        if (check1 && check2){
                                            // The result of setDefaultWiFi is not checked; 92 is
                                            // posted whenever the character checks pass.
                                            WiFiDeviceSetting.setDefaultWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD);
                                            mes.what = 92;
                                            Handler_server.sendMessage(mes);
                                        }else{
                                            mes.what = 93;
                                            Handler_server.sendMessage(mes);
                                        }
                                    } else {
                                        mes.what = 95;
                                        Handler_server.sendMessage(mes);
                                    }
                                } catch (Exception error) {
                                }
                            }
                        }).start();
                        // The worker runs after this removal and still reads the EditTexts through
                        // the captured references.
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("WIFI")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_server));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                lParams1.weight = (float) 0.3;
                CDD_btn_bg4.setLayoutParams(lParams1);
                ll_other.setVisibility(View.INVISIBLE);
                // The switch is reset before its listener is attached, so this reset does not fire
                // the listener and ll_other stays INVISIBLE until the user turns the switch on.
                sh_CDD_wifi_server.setChecked(false);
                sh_CDD_wifi_server.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            ll_other.setVisibility(View.VISIBLE);
                        } else {
                            ll_other.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Message mes = new Message();
                                    String WiFi_SSID = et_CDD_wifi_ssid.getText().toString();
                                    String WiFi_PWD = et_CDD_wifi_pwd.getText().toString();
                                    // Server IP and port are required only when the switch is on.
                                    // Unlike WIFI_PHONE, SSID and password are neither trimmed nor
                                    // checked for characters or length here.
                                    boolean WiFi_Enable_Server = sh_CDD_wifi_server.isChecked();
                                    String IP = et_CDD_server_ip.getText().toString();
                                    String Port = et_CDD_server_port.getText().toString();
                                    if (!WiFi_SSID.equals("") && !WiFi_PWD.equals("")) {
                                        if (WiFi_Enable_Server) {
                                            if (!IP.equals("") && !Port.equals("")) {
                                                // With a server, Wi-Fi is set with false, then after
                                                // one second the server address is sent. Only when
                                                // the device accepts the server is success posted
                                                // and a restart requested two seconds later.
                                                WiFiDeviceSetting.setWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD, false);
                                                Thread.sleep(1000);
                                                if (WiFiDeviceSetting.setConnectServer(deviceManagement.getIp(), 80, IP, Port)) {
                                                    mes.what = 92;
                                                    Handler_server.sendMessage(mes);
                                                    Thread.sleep(2000);
                                                    // The restart authenticates with the Util.WiFi_ACC
                                                    // and Util.WiFi_PWD globals, not deviceManagement's
                                                    // credentials. The ACCPWD flow keeps both in step.
                                                    WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, Util.WiFi_ACC, Util.WiFi_PWD);
                                                } else {
                                                    mes.what = 93;
                                                    Handler_server.sendMessage(mes);
                                                }
                                            } else {
                                                mes.what = 93;
                                                Handler_server.sendMessage(mes);
                                            }
                                        } else {
                                            // Without a server, setWiFi is sent with true and its
                                            // result is not checked. 92 is posted, followed by the
                                            // same two-second wait and restart.
                                            WiFiDeviceSetting.setWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD, true);
                                            mes.what = 92;
                                            Handler_server.sendMessage(mes);
                                            Thread.sleep(2000);
                                            WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, Util.WiFi_ACC, Util.WiFi_PWD);
                                        }
                                    } else {
                                        mes.what = 95;
                                        Handler_server.sendMessage(mes);
                                    }
                                } catch (Exception error) {
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("MSG")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_msg));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.VISIBLE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("MSG").equalsIgnoreCase("null")) {
                    et_CDD_device_msg.setText("");
                } else {
                    et_CDD_device_msg.setText(Map_Device_Setting.get("MSG"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map takes the new text before the device call and keeps it even when
                        // 93 is posted. Row 1 changes only on success.
                        Map_Device_Setting.put("MSG", et_CDD_device_msg.getText().toString());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (WiFiDeviceSetting.setLPN(deviceManagement.getIp(), et_CDD_device_msg.getText().toString(), 80)) {
                                    // Written on the worker thread, with a result code posted via
                                    // Handler_server. What the handler does with the code is
                                    // decided there, not here.
                                    lvViewSETDate.get(1)[1] = et_CDD_device_msg.getText().toString();
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("UID")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_uid));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.VISIBLE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("UID").equalsIgnoreCase("null")) {
                    et_CDD_device_uid.setText("");
                } else {
                    et_CDD_device_uid.setText(Map_Device_Setting.get("UID"));
                }
                // The confirm button is relabeled to copy. It copies the UID text to the clipboard
                // with the label "text", and nothing is sent to the device.
                CDD_btn_confirm.setText(getResources().getString(R.string.share_copy));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("text", et_CDD_device_uid.getText().toString());
                        ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cbm.setPrimaryClip(clip);
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("AUDIO")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_auido));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.VISIBLE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // Only a stored "Y", in any case, starts the box checked. Any other value,
                // including "null", starts it unchecked. AUDIO must be in the map.
                if (Map_Device_Setting.get("AUDIO").equalsIgnoreCase("Y")) {
                    cb_CDD_device_audio.setChecked(true);
                } else {
                    cb_CDD_device_audio.setChecked(false);
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map gets "Y" or "N" before the device call and is not restored on
                        // failure. Row 24 changes only on success.
                        if (cb_CDD_device_audio.isChecked()) {
                            Map_Device_Setting.put("AUDIO", "Y");
                        } else {
                            Map_Device_Setting.put("AUDIO", "N");
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int Enable = 0;
                                // Case-sensitive is enough, because the map was just set to
                                // exactly "Y" or "N".
                                if (Map_Device_Setting.get("AUDIO").equals("Y")) {
                                    Enable = 1;
                                }
                                if (WiFiDeviceSetting.setAudio(deviceManagement.getIp(), Enable, 80)) {
                                    // Row 24 holds the audio state as the localized open or close
                                    // text.
                                    lvViewSETDate.get(24)[1] = (Enable == 1) ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("TIMING")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_time_sync));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.VISIBLE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // There is no user input. The result maps to 94 on success and 93
                                // on failure.
                                if (WiFiDeviceSetting.setDate(deviceManagement.getIp(), 80)) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("FORMAT") ||
                    Type.equalsIgnoreCase("CHANGE_VIEW")) {
                // FORMAT and CHANGE_VIEW share one panel. Only the texts differ.
                if (Type.equalsIgnoreCase("CHANGE_VIEW")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_screen_display));
                    tv_CDD_device_format.setText(getResources().getString(R.string.set_wifi_screen_display));
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_format));
                    tv_CDD_device_format.setText(getResources().getString(R.string.set_wifi_format));
                }
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.VISIBLE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isSuccess;
                                // CHANGE_VIEW sends the stored credentials, while SD_Format sends
                                // only the address and port. Both report 94 on success and 93 on
                                // failure.
                                if (Type.equalsIgnoreCase("CHANGE_VIEW")) {
                                    isSuccess = WiFiDeviceSetting.setDeviceChangeLive(deviceManagement.getIp(), 80, deviceManagement.getAcc(), deviceManagement.getPwd());
                                } else {
                                    isSuccess = WiFiDeviceSetting.SD_Format(deviceManagement.getIp(), 80);
                                }
                                if (isSuccess) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("DEFAULT")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_reset));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.VISIBLE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (WiFiDeviceSetting.setReSet(deviceManagement.getIp(), 80)) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("FPS")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_fps));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                // The FPS limit is 60 when WIFI_DEVICE_TYPE is 4 and 30 otherwise. The label on
                // the next line and the bound checked at confirm both follow this value.
                final int max_fps = (Util.WIFI_DEVICE_TYPE == 4) ? 60 : 30;
                tv_CDD_device_fps.setText((Util.WIFI_DEVICE_TYPE == 4) ? "FPS(1~60)" : "FPS(1~30)");
                // The watcher is added before the preset setText, so the preloaded map value
                // passes through it too. Each overlay inflates a new EditText, so watchers never
                // pile up across openings.
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,max_fps,1));
                if (Map_Device_Setting.get("FPS").equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get("FPS"));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    // Empty or non-numeric text throws NumberFormatException and
                                    // reports 93. The range is checked again here whatever the
                                    // watcher allowed, so "45" with max_fps 30 also reports 93.
                                    int fps_s = Integer.valueOf(et_CDD_device_fps.getText().toString());
                                    if (fps_s > 0 && fps_s <= max_fps) {
                                        if (WiFiDeviceSetting.setFPS(deviceManagement.getIp(), 80, fps_s)) {
                                            // The map and row 3 store the raw text, while the
                                            // device gets the parsed int. For example, input "07"
                                            // sends 7 but is stored and shown as "07".
                                            Map_Device_Setting.put("FPS", et_CDD_device_fps.getText().toString());
                                            // Row 3 holds the FPS value shown in the settings
                                            // list. FPS and BITRATE success use 96, where the
                                            // toggle panels use 94.
                                            lvViewSETDate.get(3)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }

                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (NumberFormatException error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("BITRATE")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_bitrate));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_bitrate.setVisibility(View.VISIBLE);

                // BITRATE must be in the map. A stored label other than the six known ones leaves
                // every box unchecked.
                if (!Map_Device_Setting.get("BITRATE").equalsIgnoreCase("null")) {
                    try {
                        String fps_s = Map_Device_Setting.get("BITRATE");
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                        if (fps_s.equals("512K")) {
                            cb_CDD_512.setChecked(true);
                        } else if (fps_s.equals("1M")) {
                            cb_CDD_1m.setChecked(true);
                        } else if (fps_s.equals("2M")) {
                            cb_CDD_2m.setChecked(true);
                        } else if (fps_s.equals("3M")) {
                            cb_CDD_3m.setChecked(true);
                        } else if (fps_s.equals("4M")) {
                            cb_CDD_4m.setChecked(true);
                        } else if (fps_s.equals("5M")) {
                            cb_CDD_5m.setChecked(true);
                        }
                    } catch (Exception E) {
                    }
                } else {
                    et_CDD_device_fps.setText("");
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                String String_Value = "";
                                int bitrate_s = 0;
                                // Labels map to values in steps of 1024, starting from 512 for
                                // "512K". For example, "3M" sends 3072 and "5M" sends 5120. The
                                // map and row 4 keep the label.
                                if (cb_CDD_512.isChecked()) {
                                    String_Value = "512K";
                                    bitrate_s = 512;
                                } else if (cb_CDD_1m.isChecked()) {
                                    String_Value = "1M";
                                    bitrate_s = 1024;
                                } else if (cb_CDD_2m.isChecked()) {
                                    String_Value = "2M";
                                    bitrate_s = 2048;
                                } else if (cb_CDD_3m.isChecked()) {
                                    String_Value = "3M";
                                    bitrate_s = 3072;
                                } else if (cb_CDD_4m.isChecked()) {
                                    String_Value = "4M";
                                    bitrate_s = 4096;
                                } else if (cb_CDD_5m.isChecked()) {
                                    String_Value = "5M";
                                    bitrate_s = 5120;
                                }

                                // With no box checked, bitrate_s stays 0 and 93 is posted without
                                // contacting the device.
                                if (bitrate_s > 0) {
                                    if (WiFiDeviceSetting.setBitrate(deviceManagement.getIp(), 80, bitrate_s)) {
                                        Map_Device_Setting.put("BITRATE", String_Value);
                                        lvViewSETDate.get(4)[1] = String_Value;
                                        mes.what = 96;
                                    } else {
                                        mes.what = 93;
                                    }
                                } else {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("RESOLUTION") ||
                    Type.equalsIgnoreCase("VIDEO_NORM") ||
                    Type.equalsIgnoreCase("G_SENSOR_LEVEL") ||
                    Type.equalsIgnoreCase("SPEED_UNIT") ||
                    Type.equalsIgnoreCase("AdasHMWTime") ||
                    Type.equalsIgnoreCase("AdasPCWTime") ||
                    Type.equalsIgnoreCase("AdasFCWTime") ||
                    Type.equals("AdasLDWDistance") ||
                    Type.equals("DsmShieldTrigFCount") ||
                    Type.equals("DsmYawnTrigFCount") ||
                    Type.equals("DsmSwingTrigFCount") ||
                    Type.equals("DsmAbsentTrigFCount") ||
                    Type.equals("DsmSmokeTrigFCount") ||
                    Type.equals("DsmCallTrigFCount") ||
                    Type.equals("DsmEyeMaskTrigFCount") ||
                    Type.equals("DsmMouthMaskTrigFCount")) {
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_bitrate.setVisibility(View.GONE);
                ll_CDD_select_view.setVisibility(View.VISIBLE);
                // All six are cleared before the stored value is preselected. Each radio listener
                // only acts on a check, so these unchecks trigger nothing.
                cb_CDD_no1.setChecked(false);
                cb_CDD_no2.setChecked(false);
                cb_CDD_no3.setChecked(false);
                cb_CDD_no4.setChecked(false);
                cb_CDD_no5.setChecked(false);
                cb_CDD_no6.setChecked(false);
                boolean ADASTime = false;
                if (Type.equals("AdasHMWTime") || Type.equals("AdasPCWTime") || Type.equals("AdasFCWTime")) {
                    ADASTime = true;
                }
                boolean ADASLDWDistance = false;
                if (Type.equals("AdasLDWDistance")) {
                    ADASLDWDistance = true;
                }
                boolean ADASDSM = false;
                if (Type.equals("DsmShieldTrigFCount") || Type.equals("DsmYawnTrigFCount") ||
                        Type.equals("DsmSwingTrigFCount") || Type.equals("DsmAbsentTrigFCount") ||
                        Type.equals("DsmSmokeTrigFCount") || Type.equals("DsmCallTrigFCount") ||
                        Type.equals("DsmEyeMaskTrigFCount") || Type.equals("DsmMouthMaskTrigFCount")) {
                    ADASDSM = true;
                }
                // The five-level ADAS and DSM choices use both rows with no3 visible.
                // G_SENSOR_LEVEL keeps three boxes in the first row. RESOLUTION, SPEED_UNIT and
                // VIDEO_NORM are two-choice, so no3 is hidden.
                if (ADASTime || ADASLDWDistance || ADASDSM) {
                    ll_CDD_checkbox2.setVisibility(View.VISIBLE);
                    cb_CDD_no3.setVisibility(View.VISIBLE);
                } else {
                    if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                        cb_CDD_no3.setVisibility(View.VISIBLE);
                    } else {
                        cb_CDD_no3.setVisibility(View.GONE);
                    }
                }

                // ADAS and DSM current values come from adasBASet's data, not Map_Device_Setting.
                // Any exception, such as a missing key, silently leaves every box unchecked.
                if (ADASTime || ADASLDWDistance || ADASDSM) {
                    try {

                        CDD_title.setText(ADASUtil.getIDLanguage(Type, DeviceControlActivity.this));
                        cb_CDD_no1.setText(getResources().getString(R.string.adas_lst));
                        cb_CDD_no2.setText(getResources().getString(R.string.g_sensor_l_l));
                        cb_CDD_no3.setText(getResources().getString(R.string.g_sensor_l_m));
                        cb_CDD_no4.setText(getResources().getString(R.string.g_sensor_l_h));
                        cb_CDD_no5.setText(getResources().getString(R.string.adas_hst));
                        // The default "0" matches no label, so nothing is preselected unless one
                        // of the getters returns a matching string.
                        String Value = "0";
                        if (ADASTime) {
                            Value = adasBASet.getADASTimeType(adasBASet.getAryData().get(Type));
                        } else if (ADASLDWDistance) {
                            Value = adasBASet.getLDWDistanceType(adasBASet.getAryData().get(Type));
                        } else if (ADASDSM) {
                            Value = adasBASet.getDSMDistanceType(adasBASet.getAryData().get(Type));
                        }
                        // Matching is by equality with localized resource strings. The get*Type
                        // methods must return these same strings for a box to be preselected.
                        if (Value.equals(getString(R.string.adas_lst))) {
                            cb_CDD_no1.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_l))) {
                            cb_CDD_no2.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_m))) {
                            cb_CDD_no3.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_h))) {
                            cb_CDD_no4.setChecked(true);
                        } else if (Value.equals(getString(R.string.adas_hst))) {
                            cb_CDD_no5.setChecked(true);
                        }
                    } catch (Exception error) {
                    }

                } else {
                    if (Type.equalsIgnoreCase("RESOLUTION")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_resolution));
                        // Labels are set only when a stored value exists. When the map holds
                        // "null", the boxes keep their layout texts. RESOLUTION, SPEED_UNIT,
                        // G_SENSOR_LEVEL and VIDEO_NORM must be present in the map or this throws.
                        if (Map_Device_Setting.get("RESOLUTION").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("720P");
                                cb_CDD_no2.setText("1080P");
                                String fps_s = Map_Device_Setting.get("RESOLUTION");
                                if (fps_s.equals("1080P")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("720P")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else if (Type.equalsIgnoreCase("SPEED_UNIT")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_unit));
                        if (Map_Device_Setting.get("SPEED_UNIT").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("Km/h");
                                cb_CDD_no2.setText("Mile/h");
                                String fps_s = Map_Device_Setting.get("SPEED_UNIT");
                                if (fps_s.equals("Mile/h")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("Km/h")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_resolution));
                        if (Map_Device_Setting.get("G_SENSOR_LEVEL").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText(getResources().getString(R.string.g_sensor_l_l));
                                cb_CDD_no2.setText(getResources().getString(R.string.g_sensor_l_m));
                                cb_CDD_no3.setText(getResources().getString(R.string.g_sensor_l_h));
                                String fps_s = Map_Device_Setting.get("G_SENSOR_LEVEL");
                                // The stored G-sensor level is the localized display string. A
                                // value saved under another language matches none of the three
                                // boxes and nothing is preselected.
                                if (fps_s.equals(getResources().getString(R.string.g_sensor_l_h))) {
                                    cb_CDD_no3.setChecked(true);
                                } else if (fps_s.equals(getResources().getString(R.string.g_sensor_l_m))) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals(getResources().getString(R.string.g_sensor_l_l))) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else {
                        // Reached only for VIDEO_NORM, because the ADAS types take the branch
                        // above. The map holds "PAL" or "NTSC", which is what the save path writes
                        // back.
                        CDD_title.setText(getResources().getString(R.string.set_wifi_video_norm));
                        if (Map_Device_Setting.get("VIDEO_NORM").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("NTSC");
                                cb_CDD_no2.setText("PAL");
                                String fps_s = Map_Device_Setting.get("VIDEO_NORM");
                                if (fps_s.equals("PAL")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("NTSC")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    }
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));

                // Copies of the three flags for the anonymous listener below. The originals are
                // reassigned after declaration, so they are not effectively final and cannot be
                // captured directly.
                final boolean Final_ADASTime = ADASTime;
                final boolean Final_ADASLDWDistance = ADASLDWDistance;
                final boolean Final_ADASDSM = ADASDSM;
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ADAS and DSM choices run on the UI thread and only update adasBASet. No
                        // device request is made and no handler message is posted for them. Value
                        // stays "LOWEST" when no1 is checked or nothing is checked; for example,
                        // only no4 checked gives "HIGHER".
                        if (Final_ADASTime || Final_ADASLDWDistance || Final_ADASDSM) {
                            String Value = "LOWEST";
                            if (!cb_CDD_no1.isChecked()) {
                                if (cb_CDD_no2.isChecked()) {
                                    Value = "LOWER";
                                } else if (cb_CDD_no3.isChecked()) {
                                    Value = "MIDDLE";
                                } else if (cb_CDD_no4.isChecked()) {
                                    Value = "HIGHER";
                                } else if (cb_CDD_no5.isChecked()) {
                                    Value = "HIGHEST";
                                }
                            }
                            if (Final_ADASTime) {
                                adasBASet.setADASTimeType(Value, Type);
                            } else if (Final_ADASLDWDistance) {
                                adasBASet.setLDWDistanceType(Value, Type);
                            } else if (Final_ADASDSM) {
                                adasBASet.setDSMDistanceType(Value, Type);
                            }
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message mes = new Message();
                                    String String_Value = "";
                                    int bitrate_s = 0;
                                    // Starts as 93, so every path that does not reach a success
                                    // assignment reports failure. This includes an empty selection
                                    // and an unmatched Type.
                                    mes.what = 93;
                                    if (Type.equalsIgnoreCase("RESOLUTION")) {
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "720P";
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "1080P";
                                        }
                                        // Nothing is sent when neither box is checked, and the 93
                                        // default is posted instead.
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setResolution(deviceManagement.getIp(), 80,String_Value)){
                                                Map_Device_Setting.put("RESOLUTION", String_Value);
                                                lvViewSETDate.get(5)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("SPEED_UNIT")) {
                                        // The device codes are 0 for "Km/h" and 1 for "Mile/h".
                                        // The map and row 9 keep the display text, so the
                                        // preselect above can match it.
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "Km/h";
                                            bitrate_s = 0;
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "Mile/h";
                                            bitrate_s = 1;
                                        }
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80,String.valueOf(bitrate_s),deviceManagement.getAcc(),deviceManagement.getPwd(),"SpeedUnit")){
                                                Map_Device_Setting.put("SPEED_UNIT", String_Value);
                                                lvViewSETDate.get(9)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                                        // device level codes: 3 = low, 2 = medium, 1 = high
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_l);
                                            bitrate_s = 3;
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_m);
                                            bitrate_s = 2;
                                        } else if (cb_CDD_no3.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_h);
                                            bitrate_s = 1;
                                        }
                                        // The device codes are 3, 2 and 1, as noted above. The map
                                        // and row 18 store the localized label, not the code.
                                        if (String_Value != null && !String_Value.equals("")){
                                            if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80,String.valueOf(bitrate_s),deviceManagement.getAcc(),deviceManagement.getPwd(),"GSensorLevel")){
                                                Map_Device_Setting.put("G_SENSOR_LEVEL", String_Value);
                                                lvViewSETDate.get(18)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("VIDEO_NORM")) {
                                        // The device gets "0" or "1", but the map and row 6 store
                                        // "NTSC" or "PAL", matching what the preselect above
                                        // compares against.
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "0";
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "1";
                                        }
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setVideoNorm(deviceManagement.getIp(), 80,String_Value)){
                                                Map_Device_Setting.put("VIDEO_NORM", String_Value.equals("1") ? "PAL" : "NTSC");
                                                lvViewSETDate.get(6)[1] = String_Value.equals("1") ? "PAL" : "NTSC";
                                                mes.what = 96;
                                            }
                                        }
                                    }
                                    Handler_server.sendMessage(mes);
                                }
                            }).start();
                        }
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("GPS_OSD") ||
                    Type.equalsIgnoreCase("OSD") ||
                    Type.equalsIgnoreCase("G_SENSOR_OSD") ||
                    Type.equalsIgnoreCase("RECORD_ENABLE")) {
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                // Reuses the audio checkbox panel and relabels it for the chosen Type. Only a
                // stored "Y", in any case, starts the box checked.
                ll_CDD_device_audio.setVisibility(View.VISIBLE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                if (Type.equalsIgnoreCase("GPS_OSD")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_gps_osd));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_gps_osd));
                    if (Map_Device_Setting.get("GPS_OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else if (Type.equalsIgnoreCase("G_SENSOR_OSD")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_sensor_e));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_sensor_e));
                    if (Map_Device_Setting.get("G_SENSOR_OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else if (Type.equalsIgnoreCase("RECORD_ENABLE")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_record));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_record));
                    if (Map_Device_Setting.get("RECORD_ENABLE").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_osd));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_osd));
                    if (Map_Device_Setting.get("OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                }
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map is updated before the device call and is not rolled back if the
                        // call fails and 93 is posted.
                        if (Type.equalsIgnoreCase("GPS_OSD")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("GPS_OSD", "Y");
                            } else {
                                Map_Device_Setting.put("GPS_OSD", "N");
                            }
                        } else if (Type.equalsIgnoreCase("G_SENSOR_OSD")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("G_SENSOR_OSD", "Y");
                            } else {
                                Map_Device_Setting.put("G_SENSOR_OSD", "N");
                            }
                        } else if (Type.equalsIgnoreCase("RECORD_ENABLE")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("RECORD_ENABLE", "Y");
                            } else {
                                Map_Device_Setting.put("RECORD_ENABLE", "N");
                            }
                        } else {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("OSD", "Y");
                            } else {
                                Map_Device_Setting.put("OSD", "N");
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int Enable = 0;
                                // The key is chosen by the same Type chain as the setter and the
                                // row below. The map was set to exactly "Y" or "N" just before, so
                                // the case-sensitive equals is enough.
                                if ((Type.equalsIgnoreCase("GPS_OSD") ? Map_Device_Setting.get("GPS_OSD") : Type.equalsIgnoreCase("G_SENSOR_OSD") ? Map_Device_Setting.get("G_SENSOR_OSD") : Type.equalsIgnoreCase("RECORD_ENABLE") ? Map_Device_Setting.get("RECORD_ENABLE") : Map_Device_Setting.get("OSD")).equals("Y")) {
                                    Enable = 1;
                                }
                                // GPS_OSD and OSD use dedicated setters. G_SENSOR_OSD and
                                // RECORD_ENABLE go through setWiFiSetting with the "GSensorEnable"
                                // and "RecordEnableCh3" names and need the stored credentials.
                                if ((Type.equalsIgnoreCase("GPS_OSD") ? WiFiDeviceSetting.setGPS_OSD(deviceManagement.getIp(), Enable, 80) : Type.equalsIgnoreCase("G_SENSOR_OSD") ? WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, String.valueOf(Enable), deviceManagement.getAcc(), deviceManagement.getPwd(), "GSensorEnable") : (Type.equalsIgnoreCase("RECORD_ENABLE") ? WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, String.valueOf(Enable), deviceManagement.getAcc(), deviceManagement.getPwd(), "RecordEnableCh3") : WiFiDeviceSetting.setOSD(deviceManagement.getIp(), Enable, 80)))) {
                                    // Display rows: GPS_OSD is 7, G_SENSOR_OSD is 17,
                                    // RECORD_ENABLE is 16 and OSD is 8. The row is changed only on
                                    // success.
                                    String[] osdValue = Type.equalsIgnoreCase("GPS_OSD") ? lvViewSETDate.get(7) : Type.equalsIgnoreCase("G_SENSOR_OSD") ? lvViewSETDate.get(17) : Type.equalsIgnoreCase("RECORD_ENABLE") ? lvViewSETDate.get(16) : lvViewSETDate.get(8);
                                    osdValue[1] = (Enable == 1) ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("BRIGHTNESS_CH1") ||
                    Type.equalsIgnoreCase("BRIGHTNESS_CH2") ||
                    Type.equalsIgnoreCase("BRIGHTNESS_CH3")) {
                // Channels are numbered from 0 on the device: CH1 sends "0", CH2 sends "1" and CH3
                // sends "2". Their display rows are 11, 12 and 13.
                final String sChannel;
                final int Visibility_ID;
                if (Type.equalsIgnoreCase("BRIGHTNESS_CH1")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch1_brightness));
                    sChannel = "0";
                    Visibility_ID = 11;
                } else if (Type.equalsIgnoreCase("BRIGHTNESS_CH2")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch2_brightness));
                    sChannel = "1";
                    Visibility_ID = 12;
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch3_brightness));
                    sChannel = "2";
                    Visibility_ID = 13;
                }
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                tv_CDD_device_fps.setText("1~100");
                // Range 1 to 100, added before the preset setText as in the FPS panel. The map
                // must hold the Type key or the next line throws.
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,100,1));
                if (Map_Device_Setting.get(Type).equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get(Type));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    String fps_s = et_CDD_device_fps.getText().toString();
                                    int fps_ss = Integer.valueOf(fps_s);
                                    if (fps_ss > 0 && fps_ss <= 100) {
                                        // The channel is folded into the setting name. For
                                        // example, CH2 produces "no=1&brightness".
                                        String Cmd = "no=" + sChannel + "&brightness";
                                        if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, et_CDD_device_fps.getText().toString(), deviceManagement.getAcc(), deviceManagement.getPwd(), Cmd)) {
                                            // The raw text is stored and shown, while the parsed
                                            // value only gates the 1 to 100 range.
                                            Map_Device_Setting.put(Type, et_CDD_device_fps.getText().toString());
                                            lvViewSETDate.get(Visibility_ID)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }
                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (Exception error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("ACC_OFF_TIME")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_acc_off_time));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                // The label and watcher use 0 to 86400. The confirm step applies its own bounds
                // below.
                tv_CDD_device_fps.setText("0~86400");
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,86400,0));
                if (Map_Device_Setting.get(Type).equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get(Type));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    String fps_s = et_CDD_device_fps.getText().toString();
                                    int fps_ss = Integer.valueOf(fps_s);
                                    // The worker accepts 1 to 86400 only, so an entered 0 reports
                                    // 93. Success updates the map and row 10 with the raw text.
                                    if (fps_ss > 0 && fps_ss <= 86400) {
                                        if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, et_CDD_device_fps.getText().toString(), deviceManagement.getAcc(), deviceManagement.getPwd(), "PowerOffTime")) {
                                            Map_Device_Setting.put(Type, et_CDD_device_fps.getText().toString());
                                            lvViewSETDate.get(10)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }
                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (Exception error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } // End  Dialog  Type
            // All four background buttons and the close button dismiss the overlay without sending
            // anything. closeKey always follows each removal.
            CDD_btn_bg1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG02", "btn_close.setOnClickListener");
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

            view_changeData.bringToFront();
            // Added last, so the overlay draws above the existing children of cc_title_bg.
            cc_title_bg.addView(view_changeData);
        }
    }
}
