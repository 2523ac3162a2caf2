/*
 * Keeps periodic alarm-data uploads going. onCreate schedules a repeating alarm whose
 * PendingIntent restarts this same service, and each start reaches onStart, which launches an
 * uploadAlarmDataThread. onDestroy cancels the alarm and unregisters the screen receiver.
 */
package com.jalviria.vacroncam3.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jalviria.vacroncam3.tool.FCM.uploadAlarmDataThread;
import com.jalviria.vacroncam3.tool.Util;

public class alarmCheckService extends Service
{
	AlarmManager alarmManager;
	PendingIntent pendingintent;
	MyBinder myBinder = new MyBinder();
	/**
	 * Base interval in seconds (300); onCreate converts it to milliseconds.
	 */
	long repeatTime = 60 * 5;
	int diffSec = 0;
	BroadcastReceiver mReceiver = null;

	@Override
	public IBinder onBind(Intent paramIntent)
	{
		return this.myBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e("TAG","push 2-1");
		new Util();
		String curTime = Util.getCurrentTime();
		// Parses the two characters at offsets 17-18 of Util.getCurrentTime and folds values above
		// 10 with modulo 10, so diffSec is 0-10. For example, 47 gives 7, for an interval of
		// 300000 + 7000 = 307000 ms.
		diffSec = Integer.parseInt(curTime.substring(17, 19));
		if(diffSec > 10)
			diffSec = diffSec % 10;
		this.alarmManager = ((AlarmManager)getSystemService(ALARM_SERVICE));
		Intent alarmIntent = new Intent(this, alarmCheckService.class);

		// From API 31 a PendingIntent must declare its mutability or creation throws, hence
		// FLAG_IMMUTABLE.
		if (Build.VERSION.SDK_INT >= 31) {
			Log.e("TAG","push 2");
			this.pendingintent =  PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
		}else
			this.pendingintent =  PendingIntent.getService(this, 0, alarmIntent, 0);

		// A trigger time of 0 in RTC is already past, so the first delivery comes immediately and
		// then repeats every interval.
		this.alarmManager.setRepeating(AlarmManager.RTC, 0,  (repeatTime * 1000) + (diffSec * 1000), pendingintent);


		try {
			// Registered in code with receiverScreen, which restarts this service on screen on/off
			// if it has stopped.
			IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
			filter.addAction("android.intent.action.SCREEN_OFF");
			mReceiver = new receiverScreen();
			// 在Manifest文件中注册广播无效，代码注册才有效.!!
			this.registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			Log.d("TAG", e.toString());
		}
	}

	@Override
	public void onStart(Intent paramIntent, int paramInt)
	{
		super.onStart(paramIntent, paramInt);
		sendAlarmDataToServer();
	}

	public void sendAlarmDataToServer()
	{
		String email = Util.getDeviceID_New(this);
		// Uploads only when a device ID exists and the reported address is neither empty nor
		// 127.0.0.1.
		if (email != null && !email.equals(""))
		{
			String ip = Util.getMyIp();
			if (!ip.equals("") && !ip.equals("127.0.0.1"))
			{
				String urlAdress = "https://cloudapi.camvendor.example/cloudWeb/cloudAPIsAction.do";
				uploadAlarmDataThread upalarmdata = new uploadAlarmDataThread(email, urlAdress, this);
				upalarmdata.start();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling both the alarm and the PendingIntent stops further self-restarts once the
		// service is destroyed.
		this.alarmManager.cancel(this.pendingintent);
		this.alarmManager = null;
		this.pendingintent.cancel();
		this.pendingintent = null;

		// destory 订阅
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}

		super.onDestroy();
	}

	public class MyBinder extends Binder
	{
		public MyBinder()
		{
		}

		/**
		 * Gives a client bound from this package the running service instance.
		 */
		alarmCheckService getService()
		{
			return alarmCheckService.this;
		}
	}
}
