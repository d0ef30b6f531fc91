/*
 * Turns the geofences saved by GeofenceStore into one request to the Google Play location service,
 * and removes single geofences by id. registerGeofences reads every stored entry and checks the
 * location permission the running Android version needs. It then builds an enter/exit geofence for
 * each entry and registers them all with a broadcast PendingIntent aimed at
 * MyGeofenceBroadcastReceiver. Success and failure arrive asynchronously and are only logged. The
 * helper keeps one context and one GeofencingClient for its whole lifetime.
 */
package com.evnevio.remotered.android.Geofences;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.evnevio.remotered.android.MyGeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class GeofenceHelper {
    private Context mContext;
    private GeofencingClient mGeofencingClient;

    public GeofenceHelper(Context context) {
        mContext = context;
        mGeofencingClient = LocationServices.getGeofencingClient(mContext);
    }

    /**
     * Returns without contacting the service when the store is empty or the needed permission is
     * missing. The location service keys geofences by request id, so calling this again after the
     * store changes re-registers the same ids with their current circles.
     */
    public void registerGeofences() {
        ArrayList<GeofenceConfig> geofences = GeofenceStore.getGeofences();

        if(geofences.isEmpty()) {
            return;
        }

        // Up to Android 9 the fine location grant is enough. From Android 10 on, geofences need
        // background location, so only that permission is checked there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                Log.d("RemoteRED", "No location permissions. Can´t create geofences.");
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                Log.d("RemoteRED", "No location permissions. Can´t create geofences.");
                return;
            }
        }

        List<Geofence> geofenceList = new ArrayList<>();
        for(final GeofenceConfig geofenceConfig : geofences) {
            // Each stored entry becomes a never-expiring circle around its latitude and longitude
            // with its radius, reporting both entering and leaving. A responsiveness of 0 asks for
            // each transition to be delivered as soon as possible.
            geofenceList.add(
                    new Geofence.Builder()
                            .setRequestId(geofenceConfig.getRequestid())
                            .setCircularRegion(
                                    geofenceConfig.getLatitude(),
                                    geofenceConfig.getLongitude(),
                                    geofenceConfig.getRadius()
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setNotificationResponsiveness(
                                    0
                            )
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build()
            );
        }

        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the service fire an enter event right away for any geofence
        // the device is already inside when it is added.
        geofencingRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        geofencingRequestBuilder.addGeofences(geofenceList);

        GeofencingRequest geofencingRequest = geofencingRequestBuilder.build();

        Intent intent = new Intent(mContext, MyGeofenceBroadcastReceiver.class);
        // The fixed request code 42042 together with FLAG_UPDATE_CURRENT makes every call reuse
        // the same PendingIntent, so transitions keep going to one receiver. FLAG_MUTABLE lets the
        // location service add the transition data to the intent; from Android 12 on a
        // PendingIntent must declare its mutability.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext,
                42042,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );

        mGeofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("RemoteRED", "Geofences created.");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Assumes the task fails with an ApiException and turns its status code into a
                // readable name for the log.
                String errorMessage = GeofenceStatusCodes.getStatusCodeString(((ApiException)e).getStatusCode());
                Log.e("RemoteRED","Error creating geofences: " + errorMessage);
            }
        });
    }

    /**
     * Unregisters one geofence from the location service by its request id only. The entry saved
     * in GeofenceStore stays, and the result of the returned task is not observed.
     */
    public void removeGeofence(GeofenceConfig geofenceConfig) {
        ArrayList<String> geofenceList = new ArrayList<>();
        geofenceList.add(geofenceConfig.getRequestid());
        mGeofencingClient.removeGeofences(
                geofenceList
        );
    }
}
