/*
 * Handles geofence transition broadcasts. If the user holds either geofencing subscription, each
 * enter or exit event is reported through APIHelper, once for every geofence that triggered it.
 */
package com.evnevio.remotered.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.Geofences.GeofenceStore;

import java.util.Iterator;
import java.util.List;

public class MyGeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A purchase status of 1 counts as active; unless the quarterly or yearly SKU has it, the
        // event is ignored.
        if (remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.geofencing.quater").intValue() != 1 && remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.geofencing.year").intValue() != 1) {
            Log.e("RemoteRED", "No geofence subscription.");
            return;
        }
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A failed event is only logged and nothing is reported.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Log.e("RemoteRED", "Error on geofencing event: " + errorMessage);
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Other transitions, such as dwell, are ignored; the raw transition code is passed on with
        // each geofence.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            Iterator<Geofence> it = triggeringGeofences.iterator();
            while (it.hasNext()) {
                Geofence triggeringGeofence = it.next();
                // The triggering geofence's request id is the key used to look up the stored
                // geofence in GeofenceStore.
                APIHelper.postGeofence(GeofenceStore.getGeofence(triggeringGeofence.getRequestId()), geofenceTransition, context);
                Log.i("RemoteRED", triggeringGeofence.toString());
            }
        }
    }
}
