/*
 * Backs a settings list where each row is one configuration key. The caller supplies an ordered
 * key list and a key-to-value map. getView turns each key into a label, a widget type and a
 * display value through getADASDates. The row's switch or text box writes edits straight back into
 * that map, which is the shared state: toggles, text edits and the level setters all change it,
 * while getSData and getAryData read it back out. Several numeric keys are shown as one of five
 * level labels, with paired get/set methods converting between the stored number and the level.
 */
package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ADASBaseAdapter extends BaseAdapter {
    /**
     * Row kinds returned by getADASDates: B shows the on/off ImageButton, V shows read-only text
     * plus tv_go, and T, the default for any unlisted key, shows the editable EditText.
     */
    private static final String TYPE_BUTTON = "B";
    private static final String TYPE_VIEW = "V";
    private static final String TYPE_TEXT = "T";

    private LayoutInflater layoutInflater;
    /**
     * Keys in display order; list positions index into this list, and its size is the row count.
     */
    private ArrayList<String> aryData;
    /**
     * Current value of each key as a string; every row reads and writes here, so this map holds
     * the edited configuration.
     */
    private Map<String, String> mapData;
    private Context context;
    /**
     * Position of the row whose EditText was last touched, or -1 before any touch; getView uses it
     * to give focus back to that row when views are rebound.
     */
    private int mTouchItemPosition = -1;

    public ADASBaseAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        aryData = new ArrayList<String>();
        // Both collections start empty, so getCount is 0 until setArrayData supplies data.
        mapData = new HashMap<String, String>();
    }

    /**
     * Replaces both collections with copies, so later changes to the caller's list or map don't
     * reach the adapter; if either argument is null nothing changes. It does not call
     * notifyDataSetChanged, so the caller must do so for the list to redraw.
     */
    public void setArrayData(Map<String, String> mapData, ArrayList<String> aryData) {
        if (mapData == null || aryData == null)
            return;
        this.aryData = new ArrayList<String>(aryData);
        this.mapData = new HashMap<String, String>(mapData);
    }

    @Override
    public int getCount() {
        return this.aryData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.aryData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first index holding an equal key, which matches position as long as the
        // keys in aryData are distinct.
        Object obj = this.aryData.get(position);
        return this.aryData.indexOf(obj);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds one row: wires up the child views once per newly inflated row view, then on every
        // call points the text watcher at this position, sets widget visibility by row type and
        // fills in name and value.
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_setting_layout, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.et_value = (EditText) convertView.findViewById(R.id.et_value);
            holder.ib_switch = (ImageButton) convertView.findViewById(R.id.ib_switch);
            holder.tv_go = (TextView) convertView.findViewById(R.id.tv_go);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);

            // Records which row was touched by reading the position tag set further down;
            // returning false lets the EditText still handle the touch itself.
            holder.et_value.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTouchItemPosition = (Integer) v.getTag();
                    return false;
                }
            });

            // Each row view keeps one watcher for its whole life; because views are recycled, the
            // watcher's position is updated on every bind rather than fixed here.
            holder.mTextWatcher = new MyTextWatcher();
            holder.et_value.addTextChangedListener(holder.mTextWatcher);

            // The position must be set before the setText call further down, because setText fires
            // afterTextChanged and the watcher writes the text into mapData under whatever key its
            // position points to.
            holder.updatePosition(position);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.updatePosition(position);
        }

        // Baseline visibility; each type branch below then sets all four widgets explicitly.
        holder.et_value.setVisibility(View.VISIBLE);
        holder.ib_switch.setVisibility(View.GONE);
        holder.tv_value.setVisibility(View.GONE);
        holder.tv_go.setVisibility(View.INVISIBLE);

        // arry holds label, type and display value; only V rows show the display value, while the
        // EditText always receives the raw map value.
        final String arry[] = getADASDates(aryData.get(position));
        String name = arry[0];
        String type = arry[1];
        String s_value = arry[2];
        String value = mapData.get(aryData.get(position));

        holder.tv_name.setText(name);

        // Switch rows treat "1" as on and any other value as off; the EditText is made INVISIBLE
        // rather than GONE, so it still occupies layout space.
        if (type.equals(TYPE_BUTTON)) {
            if (value.equals("1"))
                holder.ib_switch.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.add_device_switch_on));
            else
                holder.ib_switch.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.add_device_switch_off));
            holder.tv_value.setVisibility(View.GONE);
            holder.tv_go.setVisibility(View.INVISIBLE);
            holder.ib_switch.setVisibility(View.VISIBLE);
            holder.et_value.setVisibility(View.INVISIBLE);
        } else if (type.equals(TYPE_VIEW)) {
            // V rows show the level label that getADASDates produced, not the stored number.
            holder.tv_value.setVisibility(View.VISIBLE);
            holder.tv_go.setVisibility(View.VISIBLE);
            holder.ib_switch.setVisibility(View.GONE);
            holder.et_value.setVisibility(View.GONE);
            holder.tv_value.setText(s_value);
        } else {
            holder.tv_value.setVisibility(View.GONE);
            holder.tv_go.setVisibility(View.INVISIBLE);
            holder.ib_switch.setVisibility(View.GONE);
            holder.et_value.setVisibility(View.VISIBLE);

        }
        // Setting the text also triggers the watcher, which stores the same text back under this
        // row's key; the tag then lets the touch listener learn this row's position.
        holder.et_value.setText(value);
        holder.et_value.setTag(Integer.valueOf(position));
        holder.ib_switch.setTag(Integer.valueOf(position + 1000));
        // A new listener is attached on every bind so it captures this call's position and holder,
        // not those from the row view's earlier use.
        holder.ib_switch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the value fresh from mapData at click time, turns "1" into "0" and any
                // other value into "1", and swaps the icon directly instead of rebinding the list.
                String value = mapData.get(aryData.get(position));
                String nValue = "1";
                if (value.equals("1")) {
                    holder.ib_switch.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.add_device_switch_off));
                    nValue = "0";
                } else {
                    holder.ib_switch.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.add_device_switch_on));
                }
                mapData.put(aryData.get(position), nValue);
            }
        });
        // On rebind only the last touched row regains focus, with the cursor placed after its last
        // character; every other row's EditText drops focus, so focus does not stay on a recycled
        // view that now shows another key.
        if (mTouchItemPosition == position) {
            holder.et_value.requestFocus();
            holder.et_value.setSelection(holder.et_value.getText().length());
        } else {
            holder.et_value.clearFocus();
        }
        return convertView;
    }

    /**
     * Returns the adapter's own map, not a copy, so it reflects every edit made in the list, and
     * changes the caller makes affect what the rows show.
     */
    public Map<String, String> getAryData() {
        return mapData;
    }

    /**
     * Serialises the configuration as a [Config] header followed by one key=value line per key in
     * list order, each ended by the system line separator; a key missing from the map is written
     * as key=null. If either collection is empty, or building throws, the result is an empty
     * string. Example: keys AdasbPCW and AdasPCWVel with values 1 and 30 give the three lines
     * [Config], AdasbPCW=1, AdasPCWVel=30.
     */
    public String getSData() {
        StringBuilder sBuilder = new StringBuilder();
        try {
            if (aryData.size() > 0 && mapData.size() > 0) {
                sBuilder.append("[Config]").append(System.getProperty("line.separator"));
                for (String sKey : aryData) {
                    sBuilder.append(sKey).append("=").append(mapData.get(sKey))
                            .append(System.getProperty("line.separator"));
                }
            }
        } catch (Exception ex) {
            sBuilder = new StringBuilder();
        }

        return sBuilder.toString();
    }

    /**
     * Caches a row's child views and its text watcher; it is stored as the row view's tag so
     * recycled views skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView tv_name;
        EditText et_value;
        ImageButton ib_switch;
        TextView tv_go;
        TextView tv_value;
        MyTextWatcher mTextWatcher;

        /**
         * Forwards the new position to the watcher so its writes go to the key this row now shows.
         */
        public void updatePosition(int position) {
            mTextWatcher.updatePosition(position);
        }

    }

    /**
     * 监听输入框内容变化
     */
    class MyTextWatcher implements TextWatcher {

        /**
         * Row index whose key receives edits; set through updatePosition on each bind.
         */
        private int mPosition;

        public void updatePosition(int position) {
            mPosition = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stores every text change, including those made by setText during binding, as the
            // value of the key at mPosition.
            mapData.put(aryData.get(mPosition), s.toString());
        }

    }

    /**
     * Maps a config key to a three-item array: the localized label, the row type and the value to
     * show. Keys not listed keep their raw key as the label, the T type and the raw value. Time,
     * LDW distance and trigger-count keys become V rows whose value is replaced by a level label;
     * for example, AdasHMWTime stored as 3000 yields type V and the label that getADASTimeType
     * gives for 3000.
     */
    private String[] getADASDates(String key) {
        String type = TYPE_TEXT;
        // String.valueOf turns a missing value into the text "null", which the level converters
        // fail to parse, so they return their default level.
        String value = String.valueOf(mapData.get(key));
        String name = key;
        if (key.equals("AdasSpeakOut")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.AdasSpeakOut);
        } else if (key.equals("DsmSpeakOut")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmSpeakOut);
        } else if (key.equals("DsmbShield")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbShield);
        } else if (key.equals("DsmbYawn")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbYawn);
        } else if (key.equals("DsmbSwing")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbSwing);
        } else if (key.equals("DsmbAbsent")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbAbsent);
        } else if (key.equals("DsmbSmoke")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbSmoke);
        } else if (key.equals("DsmbCall")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbCall);
        } else if (key.equals("DsmbEyeMask")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbEyeMask);
        } else if (key.equals("DsmbMouthMask")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmbMouthMask);
        } else if (key.equals("AdasbPCW")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.AdasbPCW);
        } else if (key.equals("AdasPCWVel")) {
            name = context.getResources().getString(R.string.AdasPCWVel);
        } else if (key.equals("AdasbFCW")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.AdasbFCW);
        } else if (key.equals("AdasFCWVel")) {
            name = context.getResources().getString(R.string.AdasFCWVel);
        } else if (key.equals("AdasbHMW")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.AdasbHMW);
        } else if (key.equals("AdasHMWVel")) {
            name = context.getResources().getString(R.string.AdasHMWVel);
        } else if (key.equals("AdasbLDW")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.AdasbLDW);
        } else if (key.equals("AdasLDWVel")) {
            name = context.getResources().getString(R.string.AdasLDWVel);
        } else if (key.equals("AdasCarWidth")) {
            name = context.getResources().getString(R.string.AdasCarWidth);
        } else if (key.equals("AdasRefCenter")) {
            name = context.getResources().getString(R.string.AdasRefCenter);
        } else if (key.equals("AdasRefTop")) {
            name = context.getResources().getString(R.string.AdasRefTop);
        } else if (key.equals("AdasCamHeight")) {
            name = context.getResources().getString(R.string.AdasCamHeight);
        } else if (key.equals("AdasCamVisPoint_X")) {
            name = context.getResources().getString(R.string.AdasCamVisPoint_X);
        } else if (key.equals("AdasCamVisPoint_Y")) {
            name = context.getResources().getString(R.string.AdasCamVisPoint_Y);
        } else if (key.equals("AdasLDWDistance")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.AdasLDWDistance);
            value = getLDWDistanceType(value);
        } else if (key.equals("DsmVel")) {
            name = context.getResources().getString(R.string.DsmVel);
        } else if (key.equals("AdasHMWTime")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.AdasHMWTime);
            value = getADASTimeType(value);
        } else if (key.equals("AdasPCWTime")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.AdasPCWTime);
            value = getADASTimeType(value);
        } else if (key.equals("AdasFCWTime")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.AdasFCWTime);
            value = getADASTimeType(value);
        } else if (key.equals("DsmShieldTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmShieldTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmYawnTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmYawnTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmSwingTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmSwingTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmAbsentTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmAbsentTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmSmokeTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmSmokeTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmCallTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmCallTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmEyeMaskTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmEyeMaskTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmMouthMaskTrigFCount")) {
            type = TYPE_VIEW;
            name = context.getResources().getString(R.string.DsmMouthMaskTrigFCount);
            value = getDSMDistanceType(value);
        } else if (key.equals("DsmTurnSigIgnoreSwing")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmTurnSigIgnoreSwing);
        } else if (key.equals("AdasEventIgnoreTime")) {
            name = context.getResources().getString(R.string.AdasEventIgnoreTime);
        } else if (key.equals("DsmEventIgnoreTime")) {
            name = context.getResources().getString(R.string.DsmEventIgnoreTime);
        } else if (key.equals("BsdSpeakOut")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.BsdSpeakOut);
        } else if (key.equals("SimulateSpeed")) {
            name = context.getResources().getString(R.string.SimulateSpeed);
        } else if (key.equals("Bsd_R_Rg12Top_X")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg12Top_X);
        } else if (key.equals("Bsd_R_Rg12Top_Y")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg12Top_Y);
        } else if (key.equals("Bsd_R_Rg12Bottom_X")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg12Bottom_X);
        } else if (key.equals("Bsd_R_Rg12Bottom_Y")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg12Bottom_Y);
        } else if (key.equals("Bsd_R_Rg23Top_X")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg23Top_X);
        } else if (key.equals("Bsd_R_Rg23Top_Y")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg23Top_Y);
        } else if (key.equals("Bsd_R_Rg23Bottom_X")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg23Bottom_X);
        } else if (key.equals("Bsd_R_Rg23Bottom_Y")) {
            name = context.getResources().getString(R.string.Bsd_R_Rg23Bottom_Y);
        } else if (key.equals("Bsd_L_Rg12Top_X")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg12Top_X);
        } else if (key.equals("Bsd_L_Rg12Top_Y")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg12Top_Y);
        } else if (key.equals("Bsd_L_Rg12Bottom_X")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg12Bottom_X);
        } else if (key.equals("Bsd_L_Rg12Bottom_Y")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg12Bottom_Y);
        } else if (key.equals("Bsd_L_Rg23Top_X")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg23Top_X);
        } else if (key.equals("Bsd_L_Rg23Top_Y")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg23Top_Y);
        } else if (key.equals("Bsd_L_Rg23Bottom_X")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg23Bottom_X);
        } else if (key.equals("Bsd_L_Rg23Bottom_Y")) {
            name = context.getResources().getString(R.string.Bsd_L_Rg23Bottom_Y);
        } else if (key.equals("unit_mm")) {
            name = context.getResources().getString(R.string.unit_mm);
        } else if (key.equals("unit_sec")) {
            name = context.getResources().getString(R.string.unit_sec);
        } else if (key.equals("unit_km")) {
            name = context.getResources().getString(R.string.unit_km);
        } else if (key.equals("DsmEyeCloseOnOff")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmEyeCloseOnOff);
        } else if (key.equals("DsmEyeCloseTrigVel")) {
            name = context.getResources().getString(R.string.DsmEyeCloseTrigVel);
        } else if (key.equals("DsmEyeCloseTrigTime")) {
            name = context.getResources().getString(R.string.DsmEyeCloseTrigTime);
        } else if (key.equals("DsmEyeCloseIgnoreTime")) {
            name = context.getResources().getString(R.string.DsmEyeCloseIgnoreTime);
        } else if (key.equals("DsmHeadDownOnOff")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmHeadDownOnOff);
        } else if (key.equals("DsmHeadDownTrigVel")) {
            name = context.getResources().getString(R.string.DsmHeadDownTrigVel);
        } else if (key.equals("DsmHeadDownTrigTime")) {
            name = context.getResources().getString(R.string.DsmHeadDownTrigTime);
        } else if (key.equals("DsmHeadDownIgnoreTime")) {
            name = context.getResources().getString(R.string.DsmHeadDownIgnoreTime);
        } else if (key.equals("DsmYawnOnOff")) {
            type = TYPE_BUTTON;
            name = context.getResources().getString(R.string.DsmYawnOnOff);
        } else if (key.equals("DsmYawnTrigVel")) {
            name = context.getResources().getString(R.string.DsmYawnTrigVel);
        } else if (key.equals("DsmYawnTrigTime")) {
            name = context.getResources().getString(R.string.DsmYawnTrigTime);
        } else if (key.equals("DsmYawnIgnoreTime")) {
            name = context.getResources().getString(R.string.DsmYawnIgnoreTime);
        }
        return new String[]{name, type, value};
    }

    public String[] getAdasCamVisPoint() {
        // Returns the X and Y values from the map. The 640 and 360 defaults come back only if
        // reading throws; a key absent from the map leaves null in its slot, since HashMap.get
        // returns null instead of throwing.
        String[] values = {"640", "360"};
        try {
            values[0] = mapData.get("AdasCamVisPoint_X");
            values[1] = mapData.get("AdasCamVisPoint_Y");
        } catch (Exception ex) {
            values = new String[]{"640", "360"};
        }
        return values;
    }

    public void setAdasCamVisPoint(int x, int y) {
        mapData.put("AdasCamVisPoint_X", String.valueOf(x));
        mapData.put("AdasCamVisPoint_Y", String.valueOf(y));
        // Redraws the list so any rows showing these two keys display the new numbers.
        notifyDataSetChanged();
    }

    public String getADASTimeType(String str_value) {
        // Converts a stored time value into one of five level labels using strict thresholds:
        // above 4000 gives adas_hst, above 3000 g_sensor_l_h, above 2000 g_sensor_l_m, above 1000
        // g_sensor_l_l, and otherwise adas_lst. Text that isn't an integer also yields adas_lst.
        // Example: 3000 fails the 3000 test but passes the 2000 one, giving g_sensor_l_m.
        String type = context.getString(R.string.adas_lst);
        int value = 0;
        try {
            value = Integer.valueOf(str_value);
            if (value > 4000)
                type = context.getString(R.string.adas_hst);
            else if (value > 3000)
                type = context.getString(R.string.g_sensor_l_h);
            else if (value > 2000)
                type = context.getString(R.string.g_sensor_l_m);
            else if (value > 1000)
                type = context.getString(R.string.g_sensor_l_l);
        } catch (Exception ex) {
        }
        return type;
    }

    public void setADASTimeType(String type, String key) {
        // Inverse of getADASTimeType: each level name stores a value that reads back as its own
        // level, e.g. MIDDLE stores 3000, which getADASTimeType shows as g_sensor_l_m. An unknown
        // name stores 1000, the LOWEST value.
        String value = "1000";

        if (type.equals("LOWEST"))
            value = "1000";
        else if (type.equals("LOWER"))
            value = "2000";
        else if (type.equals("MIDDLE"))
            value = "3000";
        else if (type.equals("HIGHER"))
            value = "4000";
        else if (type.equals("HIGHEST"))
            value = "5000";

        mapData.put(key, value);
        // Redraws the list so the V row for this key shows its new level label.
        notifyDataSetChanged();
    }

    public String getLDWDistanceType(String str_value) {
        // Same five-level scheme for LDW distance on a range that includes negatives: above 10
        // gives adas_hst, above 0 g_sensor_l_h, above -10 g_sensor_l_m, above -20 g_sensor_l_l,
        // and otherwise adas_lst, as does unparsable text. Example: -10 is not above -10 but is
        // above -20, so it gives g_sensor_l_l.
        String type = context.getString(R.string.adas_lst);
        int value = 0;
        try {
            value = Integer.valueOf(str_value);
            if (value > 10)
                type = context.getString(R.string.adas_hst);
            else if (value > 0)
                type = context.getString(R.string.g_sensor_l_h);
            else if (value > -10)
                type = context.getString(R.string.g_sensor_l_m);
            else if (value > -20)
                type = context.getString(R.string.g_sensor_l_l);
        } catch (Exception ex) {
        }
        return type;
    }

    public void setLDWDistanceType(String type, String key) {
        // Stores -20, -10, 0, 10 or 20 for LOWEST through HIGHEST, each reading back through
        // getLDWDistanceType as its own level; an unknown name stores -20. The list is then
        // redrawn.
        String value = "-20";
        if (type.equals("LOWEST"))
            value = "-20";
        else if (type.equals("LOWER"))
            value = "-10";
        else if (type.equals("MIDDLE"))
            value = "0";
        else if (type.equals("HIGHER"))
            value = "10";
        else if (type.equals("HIGHEST"))
            value = "20";
        mapData.put(key, value);
        notifyDataSetChanged();
    }

    // 25:125
    public String getDSMDistanceType(String str_value) {
        // Levels run in reverse here, so larger counts give lower levels: above 100 gives
        // adas_lst, above 75 g_sensor_l_l, above 50 g_sensor_l_m, above 25 g_sensor_l_h, and
        // otherwise adas_hst. Unparsable text keeps adas_hst, the starting value. Example: 75 is
        // not above 75 but is above 50, giving g_sensor_l_m.
        String type = context.getString(R.string.adas_hst);
        int value = 0;
        try {
            value = Integer.valueOf(str_value);
            if (value > 100)
                type = context.getString(R.string.adas_lst);
            else if (value > 75)
                type = context.getString(R.string.g_sensor_l_l);
            else if (value > 50)
                type = context.getString(R.string.g_sensor_l_m);
            else if (value > 25)
                type = context.getString(R.string.g_sensor_l_h);
            else if (value <= 25)
                type = context.getString(R.string.adas_hst);
        } catch (Exception ex) {
        }
        return type;
    }

    public void setDSMDistanceType(String type, String key) {
        // Stores 125, 100, 75, 50 or 25 for LOWEST through HIGHEST, so a higher level means a
        // smaller count; MIDDLE's 75 reads back as g_sensor_l_m. An unknown name stores 125, and
        // the list is then redrawn.
        String value = "125";
        if (type.equals("LOWEST"))
            value = "125";
        else if (type.equals("LOWER"))
            value = "100";
        else if (type.equals("MIDDLE"))
            value = "75";
        else if (type.equals("HIGHER"))
            value = "50";
        else if (type.equals("HIGHEST"))
            value = "25";

        mapData.put(key, value);
        notifyDataSetChanged();
    }
}
