/*
 * Binds a list of maps to rows that show a file name cleaned from the "fname" key. Each row is
 * fixed at 130 px high, and the row at defaultPosition is drawn with the "on" track background
 * while every other row is drawn "off". The list is held by reference, so changes to it or to
 * setArrayData show only after the list view refreshes.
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
import java.util.HashMap;

public class MyBaseAdapterFileName extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater li;
	private boolean isInit = true;
	private int defaultPosition = 0;

	public MyBaseAdapterFileName(Context _context, ArrayList _data)
	{
		context = _context;
		data = _data;
		li = LayoutInflater.from(context);//get inflater
	}

	public MyBaseAdapterFileName(Context _context, ArrayList _data, int position)
	{
		context = _context;
		data = _data;
		li = LayoutInflater.from(context);//get inflater
		defaultPosition = position;
	}

	public void setArrayData(ArrayList args)
	{
		data = args;
	}

	/**
	 * The holder is cached in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewGolder
	{
		public RelativeLayout rLayout;
		public TextView tvFileName;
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

	/**
	 * indexOf returns the first equal element, so duplicate maps share an id; for example, equal
	 * maps at 0 and 3 both give 0.
	 */
	@Override
	public long getItemId(int position)
	{
		Object o = data.get(position);
		return data.indexOf(o);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGolder views = null;
		if (convertView == null)
		{
			convertView = li.inflate(R.layout.list_item_file_name_layout,//讀取list_item版面配置
					parent, false);//不要將產生出來的 layout 直接掛在上層的 view groub
			views = new ViewGolder();
			views.rLayout = (RelativeLayout) convertView.findViewById(R.id.rLayout);
			views.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);

			convertView.setTag(views);
		}
		else
		{
			views = (ViewGolder) convertView.getTag();
		}
		try
		{
			String strFileName = ((HashMap<String, String>) data.get(position)).get("fname");
			// Example: "/diskjpeg/cam_1_front.jpg" loses its slashes, then "diskjpeg" and ".jpg",
			// and after the underscore step it reads "cam 1 front".
			strFileName = strFileName.replaceAll("\\/", "").replace("diskjpeg", "").replace(".jpg", "");
			strFileName = strFileName.replace("diskaudio", "").replace(".wav", "");
			strFileName = strFileName.replaceAll("_", " ");
			views.tvFileName.setText(strFileName);

			ViewGroup.LayoutParams TVCH_lp = (ViewGroup.LayoutParams) views.tvFileName.getLayoutParams();
			// LayoutParams heights are in pixels, so row size varies with screen density.
			TVCH_lp.height = 130;
			
			views.tvFileName.setLayoutParams(TVCH_lp);
			
			ViewGroup.LayoutParams RL_lp = (ViewGroup.LayoutParams) views.rLayout.getLayoutParams();
			RL_lp.height = 130;
			
			// The background is set on every bind because a recycled row may carry the other
			// state.
			if (isInit && position == defaultPosition)
				{views.rLayout.setBackgroundResource(R.drawable.background_table_track_on);}
			else
				{views.rLayout.setBackgroundResource(R.drawable.background_table_track_off);}
				
			views.rLayout.setLayoutParams(RL_lp);
		}
		catch (Exception ex)
		{
		}

		// If "fname" is missing, the catch skips text and sizing, and a recycled row keeps its
		// previous content.
		return convertView;
	}

}
