/*
 * Handles a tap on an answer button of a question notification. It posts the stored answer body
 * for the instance hash and node id, then cancels the notification whose id the intent carries, so
 * the notification disappears once an answer is chosen.
 */
package com.evnevio.remotered.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.evnevio.remotered.android.API.APIHelper;

public class MyQuestionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String instancehash = intent.getExtras().getString("instancehash");
        String nodeid = intent.getExtras().getString("nodeid");
        String answerbody = intent.getExtras().getString("answerbody");
        APIHelper.postQuestionAnswer(instancehash, nodeid, answerbody, context);
        int notificationid = intent.getExtras().getInt("notificationid");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationid);
    }
}
