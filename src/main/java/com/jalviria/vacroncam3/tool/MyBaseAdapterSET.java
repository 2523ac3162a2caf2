/*
 * Renders settings rows into list_item_connect_layout rows, each row's String array holding a
 * label and a value, and picks the row layout by mode. In connect mode, the connect-type row shows
 * its value in a second label and the password row masks its value. Also in connect mode, the push
 * row shows a switch that flips index 1 between "Y" and "N" in place and mirrors it in isOpenPush.
 * Otherwise, the SD-card row may swap its percentage text for a status icon. A semicolon-separated
 * list of positions, passed to one constructor, hides the go label on those rows, and
 * getIsOpenPush lets the owner read the push choice after the user toggles it.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;

import java.util.ArrayList;

public class MyBaseAdapterSET extends BaseAdapter
{
    private Context context;
    private ArrayList<String[]> data;
    private LayoutInflater li;
    /**
     * Chooses between the connect-mode and plain layouts in getView; it stays false unless given
     * to the second constructor.
     */
    private boolean isConnect = false;
    /**
     * Semicolon-separated row positions whose go label is hidden; the empty default turns that
     * check off.
     */
    private String WiFi_Single = "";
    /**
     * Push state shared by the whole adapter: it is overwritten each time the push row is bound
     * and flipped by that row's switch.
     */
    private boolean isOpenPush = false;

    public MyBaseAdapterSET(Context context, ArrayList data)
    {
        this.context = context;
        this.data = data;
        this.li = LayoutInflater.from(context);
    }

    public MyBaseAdapterSET(Context context, ArrayList data, boolean isConnect)
    {
        this.context = context;
        this.data = data;
        this.li = LayoutInflater.from(context);
        this.isConnect = isConnect;
    }

    public MyBaseAdapterSET(Context context, ArrayList data, String WiFi_Single)
    {
        this.context = context;
        this.data = data;
        this.li = LayoutInflater.from(context);
        this.isConnect = isConnect;
        this.WiFi_Single = WiFi_Single;
    }

    public void setArrayData(ArrayList data)
    {
        this.data = data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        Object obj = data.get(position);
        return data.indexOf(obj);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGolder holder = null;
        //假如 convertView 為 null代表  listView 的 element 從來沒有 run 到 getView 方法，
        if (convertView == null) {
            convertView = li.inflate(R.layout.list_item_connect_layout, parent, false);
            holder = new ViewGolder();
            holder.tvType = convertView.findViewById(R.id.tv_type);
            holder.tvDName = convertView.findViewById(R.id.tv_dName);
            holder.tvGO = convertView.findViewById(R.id.tv_go);
            holder.tvValue = convertView.findViewById(R.id.tv_value);
            holder.ivView = convertView.findViewById(R.id.iv_sdlifeStatus);
            holder.ib_switch = convertView.findViewById(R.id.ib_switch);

            convertView.setTag(holder);
        }
        else {      //假如convertView 不為 null 代表 getView 剛剛 run 過了，只需要直接把 listView 的 holder 拿出來就好了
            holder = (ViewGolder) convertView.getTag();
        }

        // Every bind first restores the default visibilities and an unmasked value, because a
        // recycled row may still carry the masking, icon or switch of whichever row used it
        // before.
        holder.tvDName.setVisibility(View.INVISIBLE);

        holder.tvValue.setVisibility(View.VISIBLE);
        holder.tvValue.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        holder.ivView.setVisibility(View.GONE);
        holder.ib_switch.setVisibility(View.GONE);
        if (isConnect)
        {
            holder.tvGO.setVisibility(View.INVISIBLE);
            // Rows are recognised by comparing their label with the app's string resources, so the
            // labels in the data must be built from these same strings.
            if (data.get(position)[0].equals(context.getResources().getString(R.string.set_connect_type)))
            {

                holder.tvType.setText(data.get(position)[0]);
                holder.tvValue.setVisibility(View.INVISIBLE);

                holder.tvDName.setVisibility(View.VISIBLE);
                holder.tvDName.setText(data.get(position)[1]);

            }
            else if (data.get(position)[0].equals(context.getResources().getString(R.string.title_push)))
            {
                holder.tvDName.setVisibility(View.INVISIBLE);
                holder.tvValue.setVisibility(View.INVISIBLE);
                holder.tvType.setText(data.get(position)[0]);
                if (data.get(position)[1].equals("Y"))
                {
                    isOpenPush = true;
                    holder.ib_switch.setImageResource(R.drawable.add_device_switch_on);
                }
                else
                {
                    isOpenPush = false;
                    holder.ib_switch.setImageResource(R.drawable.add_device_switch_off);
                }
                holder.ib_switch.setVisibility(View.VISIBLE);

                final ViewGolder hold1 = holder;
                holder.ib_switch.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Edits the row's own array, so index 1 already holds the new "Y" or "N"
                        // before data.set, and the next bind of this row draws the matching
                        // picture.
                        String str[] = data.get(position);
                        isOpenPush = !isOpenPush;
                        if (isOpenPush)
                        {
                            str[1] = "Y";
                            hold1.ib_switch.setImageResource(R.drawable.add_device_switch_on);
                        }
                        else
                        {
                            str[1] = "N";
                            hold1.ib_switch.setImageResource(R.drawable.add_device_switch_off);
                        }

                        data.set(position, str);
                    }
                });

            }
            else
            {
                if (data.get(position)[0].equals(context.getResources().getString(R.string.set_connect_password)))
                {
                    holder.tvValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                holder.tvType.setText(data.get(position)[0]);
                holder.tvValue.setText(data.get(position)[1]);
            }
        }
        else
        {
            holder.tvType.setText(data.get(position)[0]);

            // For the SD-card row, "" or "--" is shown as it is; any other value has "%" removed
            // and is parsed. For example, "3%" gives 3.0, which is below 5, so the icon replaces
            // the text; "12%" is shown as text; an unparsable "abc" leaves an empty value.
            if (data.get(position)[0].equals(context.getString(R.string.set_wifi_sd_card)))
            {
                try
                {
                    if (data.get(position)[1].equals("") || data.get(position)[1].equals("--"))
                    {
                        holder.tvValue.setText(data.get(position)[1]);
                    }
                    else if (Double.valueOf(data.get(position)[1].replace("%","")) < 5)
                    {
                        holder.ivView.setVisibility(View.VISIBLE);
                        holder.tvValue.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.tvValue.setText(data.get(position)[1]);
                    }
                }
                catch (Exception e)
                {
                    holder.tvValue.setText("");
                }
            }
            else
            {
                holder.tvValue.setText(data.get(position)[1]);
            }
        }

        // Tokens are compared with the position in order: each miss makes the go label visible,
        // and a match hides it and stops the loop. For example, with "2;5", position 5 ends hidden
        // and position 3 ends visible.
        if (!WiFi_Single.equals(""))
        {
            String tmpStr[] = WiFi_Single.split(";");

            for(int i = 0; i<tmpStr.length; i++)
            {
                if (tmpStr[i].equals(String.valueOf(position)))
                {
                    holder.tvGO.setVisibility(View.INVISIBLE);
                    Log.i("TAG01", "MyBaseAdapterSET:" + position);
                    break;
                }
                else
                {
                    holder.tvGO.setVisibility(View.VISIBLE);
                }
            }
        }

        // Fixes the label height at 150 pixels on every bind.
        ViewGroup.LayoutParams params = holder.tvType.getLayoutParams();
        params.height = 150;
        holder.tvType.setLayoutParams(params);

        return convertView;
    }

    private static class ViewGolder
    {
        TextView tvType;                                // 項目種類
        TextView tvDName;                               // 項目內容
        TextView tvGO;
        TextView tvValue;
        ImageButton ib_switch;
        ImageView ivView;
    }

    /**
     * Reflects the later of the last bind of the push row and the last tap on its switch; it stays
     * false until a push row has been shown.
     */
    public boolean getIsOpenPush()
    {
        return isOpenPush;
    }
}
