/*
 * Persists geofences in the app's shared preferences under two kinds of key: geofence_<id> holds
 * one GeofenceConfig as JSON text, and geofences holds a JSON array of all ids in the order they
 * were added. Adding writes both keys, removing deletes both, and reading walks the id array and
 * parses each id that still has an entry key. Every method is static, goes through
 * remotered.getPreferences(), and batches its writes in one editor that is applied asynchronously.
 */
package com.evnevio.remotered.android.Geofences;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;

import org.json.JSONArray;

public class GeofenceStore {

    /**
     * Always writes or overwrites the entry, but appends the id only if it is not already in the
     * index, so adding the same config twice leaves one id. Example: index ["a"] plus id "b"
     * becomes ["a","b"], while adding "a" again only rewrites geofence_a. If the saved index
     * cannot be parsed, the entry is still written and the index is left as it was.
     */
    public static void addGeofence(GeofenceConfig geofenceConfig) {
        Log.d("RemoteRED", "Adding geofence " + geofenceConfig.getRequestid() + " / " + geofenceConfig.getName() + ": " + geofenceConfig.getLatitude() + " / " + geofenceConfig.getLongitude());

        SharedPreferences.Editor preferenceEdit = remotered.getPreferences().edit();
        preferenceEdit.putString(
                "geofence_"+geofenceConfig.getRequestid(),
                geofenceConfig.toString()
        );

        String geofencesString = remotered.getPreferences().getString(
                "geofences", "[]"
        );

        try {
            Boolean exists = false;
            JSONArray geofencesArray = new JSONArray(geofencesString);
            for (int i = 0; i < geofencesArray.length(); i++) {
                if(((String)geofencesArray.get(i)).equals(geofenceConfig.getRequestid())) {
                    exists = true;
                }
            }
            if(!exists) {
                geofencesArray.put(geofenceConfig.getRequestid());
                preferenceEdit.putString("geofences", geofencesArray.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferenceEdit.apply();
    }

    /**
     * Copies every index element except this id into a new array, which also drops any duplicates
     * of it. It then deletes the entry key even when the index was unreadable. An unknown id just
     * rewrites the index unchanged.
     */
    public static void removeGeofence(String geofenceid) {
        Log.d("RemoteRED", "Removing geofence " + geofenceid);

        SharedPreferences.Editor preferenceEdit = remotered.getPreferences().edit();
        String geofencesString = remotered.getPreferences().getString(
                "geofences", "[]"
        );

        try {
            JSONArray geofencesArray = new JSONArray(geofencesString);
            JSONArray geofencesArrayNew = new JSONArray();
            for (int i = 0; i < geofencesArray.length(); i++) {
                if(!geofencesArray.get(i).equals(geofenceid)) {
                    geofencesArrayNew.put(geofencesArray.get(i));
                }
            }
            preferenceEdit.putString("geofences", geofencesArrayNew.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferenceEdit.remove("geofence_"+geofenceid);
        preferenceEdit.apply();
    }

    /**
     * Returns entries in index order and skips ids whose entry key is gone; an empty index gives
     * an empty list. A parse error in the index ends the loop and returns what was collected so
     * far. A damaged entry still yields a GeofenceConfig, with null or zero fields, instead of
     * being skipped.
     */
    public static ArrayList<GeofenceConfig> getGeofences() {
        ArrayList<GeofenceConfig> geofences = new ArrayList<>();

        String geofencesString = remotered.getPreferences().getString(
                "geofences", "[]"
        );

        try {
            JSONArray geofencesArray = new JSONArray(geofencesString);
            for (int i = 0; i < geofencesArray.length(); i++) {
                String geofenceid = (String)geofencesArray.get(i);
                String geofenceConfigString = remotered.getPreferences().getString(
                        "geofence_"+geofenceid, null
                );

                if(geofenceConfigString != null) {
                    geofences.add(new GeofenceConfig(geofenceConfigString));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return geofences;
    }

    /**
     * Returns null when no entry is stored under this id.
     */
    public static GeofenceConfig getGeofence(String geofenceid) {
        GeofenceConfig geofenceConfig = null;
        String geofenceConfigString = remotered.getPreferences().getString(
                "geofence_" + geofenceid,
                null
        );

        if(geofenceConfigString != null) {
            geofenceConfig = new GeofenceConfig(geofenceConfigString);
        }

        return geofenceConfig;
    }
}
