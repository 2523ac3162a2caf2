/*
 * Restarts alarmCheckService on screen on/off broadcasts, which that service registers this
 * receiver for, whenever Util.isServiceRunning reports the service stopped.
 */
package com.jalviria.vacroncam3.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalviria.vacroncam3.tool.Util;

public class receiverScreen extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean alarmCheckFlag = Util.isServiceRunning("com.jalviria.vacroncam3.service.alarmCheckService", context);
        if (!alarmCheckFlag)
        {
            Intent serviceIntent = new Intent(context, alarmCheckService.class);
            context.startService(serviceIntent);
        }
    }
}
