/*
 * Sets up the app process: it initialises the shared remotered state, then, depending on boolean
 * resource flags, creates the notification channels and registers geofences.
 */
package com.evnevio.remotered.android;

import android.app.Application;
import android.content.Context;

import com.evnevio.remotered.android.Geofences.GeofenceHelper;

public class RemoteRedApplication extends Application {
    /**
     * Kept statically for getAppContext; it stays null until onCreate runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        remotered.init(this);
        if (getResources().getBoolean(R.bool.app_function_notifications)) {
            MyFirebaseMessagingService.createNotificationChannels(this);
        }
        if (getResources().getBoolean(R.bool.app_function_geofence)) {
            GeofenceHelper geofenceHelper = new GeofenceHelper(this);
            geofenceHelper.registerGeofences();
        }
    }

    public static Context getAppContext() {
        return context;
    }
}
