/*
 * Binds a list of I/O rows into inflated list_item_io_layout rows, each row's String array holding
 * a name, an enable flag and an on/off flag, with a name label, a switch button and an edit button
 * per row. Both the label and the edit button pass the row position to the hosting Context's
 * showEditIOName. Tapping the switch flips its picture at once and passes the opposite of the
 * stored state to setIO_State. The adapter never writes to the list itself, so the stored flags
 * change only when the caller swaps in a new list with setArrayData and the list is redrawn.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;

import java.util.ArrayList;

public class MyBaseAdapterIO extends BaseAdapter
{
    /**
     * Taken from the constructor's Context, so the Context passed in must implement
     * T06b_IO_Callback or construction fails with a ClassCastException.
     */
    public T06b_IO_Callback mCallback = null;              // 指定用哪一個讓 callback 用
    private Context context;
    private ArrayList<String[]> data;
    private LayoutInflater li;

    public MyBaseAdapterIO(Context context, ArrayList data)
    {
        this.context = context;
        this.data = data;
        this.li = LayoutInflater.from(context);

        mCallback = (T06b_IO_Callback) context;
    }

    /**
     * Replaces the backing list without notifying the view, so the caller has to trigger a redraw
     * for the new rows to show.
     */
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
        // Gives the first index holding this same array object, which equals position unless that
        // array is also stored earlier in the list.
        Object obj = data.get(position);
        return data.indexOf(obj);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewGolder holder = null;
        //假如 convertView 為 null代表  listView 的 element 從來沒有 run 到 getView 方法，
        if (convertView == null) {
            convertView = li.inflate(R.layout.list_item_io_layout, parent, false);
            holder = new ViewGolder();
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.ibSwitch = convertView.findViewById(R.id.ib_io);
            holder.ibChange = convertView.findViewById(R.id.ib_change);

            convertView.setTag(holder);
        }
        else {      //假如convertView 不為 null 代表 getView 剛剛 run 過了，只需要直接把 listView 的 holder 拿出來就好了
            holder = (ViewGolder) convertView.getTag();
        }
        try {

            // Disabled first so a recycled row never keeps the enabled state of the row it last
            // showed, even if reading the flags below throws.
            holder.ibSwitch.setEnabled(false);

            String name = data.get(position)[0];

            holder.tvName.setText(name);

            ViewGroup.LayoutParams params = holder.tvName.getLayoutParams();
            params.height = 150;
            holder.tvName.setLayoutParams(params);

            holder.tvName.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showEditView(position);
                }
            });

            holder.ibChange.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showEditView(position);
                }
            });

            // Index 1 decides whether the switch can be tapped and index 2 decides which picture
            // it shows; only the exact string "Y" counts as yes, so "y" or "N" both mean no.
            if (data.get(position)[1].equals("Y"))
            {
                holder.ibSwitch.setEnabled(true);
            }
            else
            {
                holder.ibSwitch.setEnabled(false);
            }

            if (data.get(position)[2].equals("Y"))
            {
                holder.ibSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.add_device_switch_on));
            }
            else
            {
                holder.ibSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.add_device_switch_off));
            }

            final ViewGolder hold1 = holder;
            holder.ibSwitch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reads the stored flag at click time rather than the picture, so repeated
                    // taps before the list is refreshed send the same value each time; for
                    // example, a stored "Y" sends false on every tap.
                    if (data.get(position)[2].equals("Y"))
                    {
                        hold1.ibSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.add_device_switch_off));
                        setIO_State(position, false);
                    }
                    else
                    {

                        hold1.ibSwitch.setImageDrawable(context.getResources().getDrawable(R.drawable.add_device_switch_on));
                        setIO_State(position, true);
                    }
                }
            });
        } catch (Exception e) {

        }

        return convertView;
    }

    private static class ViewGolder
    {
        TextView tvName;                                // 名稱
        ImageButton ibSwitch;                           // 開關按鈕
        ImageButton ibChange;                           // 編輯名稱按鈕
    }

    /**
     * Both the name label and the edit button end here, passing the row position unchanged.
     */
    private void showEditView(int position)
    {
        mCallback.showEditIOName(position);
    }

    private void setIO_State(int position, boolean isOn)
    {
        mCallback.setIO_State(position, isOn);
    }
}
