/*
 * Keeps a numeric EditText within min and max after each edit. A minus sign anywhere is stripped
 * (unless the text contains "--"), values outside the range are replaced by the bound, and a
 * leading zero is dropped. Each replace or setText fires this watcher again, so fixes cascade;
 * with min ≤ 5 ≤ max, "-05" becomes "05" and then "5".
 */
package com.jalviria.vacroncam3.tool;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class LightnessTextWatcher implements TextWatcher
{
	int max;
	int min;
	EditText et;
	public LightnessTextWatcher(EditText _et,int _max,int _min)
	{
		et = _et;
		max = _max;
		min = _min;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){
	}
	     
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
	}
	     
	@Override
	public void afterTextChanged(Editable s)
	{
		String str = s.toString();
		
		try
		{
			// A lone "-" is not a number, so Integer.valueOf throws and the empty catch leaves the
			// text unchanged.
			if(str.equals("--")) return;
			if(TextUtils.isEmpty(str)) return;
			
			if(str.length() > 1 && str.startsWith("-") && str.indexOf("--")<0)
			{
				s.replace(0, 1, "");
			}
			else if(str.length() > 1 && str.indexOf("-")>0 && str.indexOf("--")<0)
			{
				s.replace(str.indexOf("-"), str.indexOf("-")+1, "");
			}
			else if(TextUtils.isEmpty(str) || Integer.valueOf(s.toString()) < min)
			{
				et.setText(String.valueOf(min));
			}
			else if(Integer.valueOf(s.toString()) > max)
			{
				et.setText(String.valueOf(max));
			}
			else if(str.length() > 1 && str.startsWith("0"))
			{
				s.replace(0, 1, "");
			}
		}
		catch(Exception ex)
		{
		}
	}
}
