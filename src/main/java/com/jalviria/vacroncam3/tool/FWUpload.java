/*
 * Uploads a firmware file to the device's upgrade.cgi endpoint on its own thread. It reports to
 * the Handler with what set to 1 and obj set to "Y" only when the HTTP status is 200, and "N"
 * otherwise.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FWUpload extends Thread
{
	String sourceFile = "";
	String deviceIP = "";
	Context cnt = null;
	Handler hand = null;
	String Acc = "";
	String Pwd = "";
	
	public FWUpload(String sourceFile,Context cnt,Handler hand,String deviceIP,String _acc,String _pwd)
	{
		this.sourceFile = sourceFile;
		this.cnt = cnt;
		this.hand = hand;
		this.deviceIP = deviceIP;
		this.Acc = _acc;
		this.Pwd = _pwd;
	}
	
	public void run()
	{
		String rtn = "N";
		
		try
		{
			// An empty address falls back to the default gateway, which is the device when the
			// phone is joined to its hotspot.
			if(deviceIP.equals(""))
			{
				deviceIP = Util.getDefaultGateway(cnt);
			}
			if(deviceIP == null || deviceIP.equals(""))
			{
				Log.i("TAG", "deviceIP is null");
				// This return still runs the finally block, so the caller receives "N".
				return;
			}
			else
			{
				Log.i("TAG", "deviceIP:" + deviceIP);
			}
			
			Log.i("TAG", "FW Upload Starting...");
			int state = WiFiDeviceSetting.HttpUploadFile(sourceFile, "http://" + deviceIP + "/upgrade.cgi");
			Log.i("TAG", "FW Upload End");
			
			if(state == 200)
			{
				rtn = "Y";
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The finally block sends the message on success, on a non-200 status and on an
			// exception alike.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = rtn;
			hand.sendMessage(msg);
		}
	}
}
