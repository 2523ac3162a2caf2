/*
 * Binds GPS point maps to list rows that show the formatted "TIME" value and the "N_SPEED" value
 * in whole km/h. Each row background is fixed at 160 px high.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;

import java.util.ArrayList;
import java.util.Map;

public class MyBaseAdapterGPS extends BaseAdapter{
	
	private Context context;
    private ArrayList<Map<String,String>> data;
    private LayoutInflater li;
     
    public MyBaseAdapterGPS(Context _context,ArrayList _data){
        this.context = _context;
        this.data = _data;
        li = LayoutInflater.from(context);//get inflater
    }
    
    /**
     * Only the reference is swapped; the list view still has to be refreshed to show the new data.
     */
    public void setArrayData(ArrayList args){
    	data = args;
    }
     
     
    public static class ViewGolder{
    	public RelativeLayout rl_bg;
    	public TextView tv_color1;
        public TextView tv_dateTime;
        public TextView tv_speed;
    }
     
     
    @Override
    public int getCount() {
        return data.size();
    }
     
    @Override
    public Object getItem(int position) {
        return data.get(position);
    }
     
    @Override
    public long getItemId(int position) {
        // Duplicate maps resolve to the id of their first occurrence.
        Object o = data.get(position);
        return data.indexOf(o);
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewGolder views = null;
         
        if(convertView==null){
        	
        	convertView = li.inflate(R.layout.list_item_gps_layout,//讀取list_item版面配置
                    parent, false);//不要將產生出來的 layout 直接掛在上層的 view groub
            
        	views = new ViewGolder();
            views.rl_bg = (RelativeLayout)convertView.findViewById(R.id.rl_bg);
            views.tv_color1 = (TextView) convertView.findViewById(R.id.tv_color);
            views.tv_dateTime = (TextView) convertView.findViewById(R.id.tv_dateTime);
            views.tv_speed = (TextView) convertView.findViewById(R.id.tv_speed);
             
            convertView.setTag(views);
        }else{
            views = (ViewGolder)convertView.getTag();
        }
        
        // If either value fails to parse, the rest of the try is skipped and a recycled row may
        // keep older text, but the height below is still applied.
        try{
        	views.tv_dateTime.setText(Util.longToDate3(Long.valueOf(((Map<String,String>)data.get(position)).get("TIME"))));
        	// intValue truncates toward zero, so "42.9" shows as "42km/h".
        	views.tv_speed.setText(Double.valueOf(((Map<String,String>)data.get(position)).get("N_SPEED")).intValue()+"km/h");
        }catch(Exception ex){}
        
        ViewGroup.LayoutParams RL_lp = (ViewGroup.LayoutParams)views.rl_bg.getLayoutParams();
        RL_lp.height = 160;
        views.rl_bg.setLayoutParams(RL_lp);

		return convertView;
        
    }
}
