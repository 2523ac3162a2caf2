/*
 * Starts alarmCheckService on any broadcast delivered to this receiver, but only when it is not
 * already running.
 */
package com.jalviria.vacroncam3.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

public class StartupAlarmCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG", "StartupAlarmCheckReceiver onReceive");
        // The service is named by a string, so this must stay equal to alarmCheckService's full
        // class name or the check never finds it running.
        boolean alarmCheckFlag = Util.isServiceRunning("com.jalviria.vacroncam3.service.alarmCheckService", context);
        if (!alarmCheckFlag)
        {
            Intent serviceIntent = new Intent(context, alarmCheckService.class);
            context.startService(serviceIntent);
        }

    }
}
