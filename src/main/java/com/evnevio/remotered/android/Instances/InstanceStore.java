/*
 * Persists instances in shared preferences the same way GeofenceStore keeps geofences:
 * instance_<hash> holds one Instance as JSON, and instances holds a JSON array of hashes.
 * addInstance both adds and updates, removal deletes both the index element and the entry, and the
 * readers rebuild Instance objects from the saved text. Instance.setInstanceInformations and
 * storeBasicAuth both save through addInstance.
 */
package com.evnevio.remotered.android.Instances;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;

import org.json.JSONArray;

public class InstanceStore {

    /**
     * Add / Update instance
     */
    public static void addInstance(Instance instance) {
        // The entry is always rewritten, so an existing hash takes the new content, but the hash
        // is appended to the index only when it is absent. Example: index ["x"] with hash "y"
        // becomes ["x","y"], and saving "x" again leaves the index alone. If the index cannot be
        // parsed, the entry is still written.
        Log.d("RemoteRED", "Adding instance " + instance.getInstancehash() );

        SharedPreferences.Editor preferenceEdit = remotered.getPreferences().edit();
        preferenceEdit.putString(
                "instance_"+instance.getInstancehash(),
                instance.toString()
        );

        String instancesString = remotered.getPreferences().getString(
                "instances", "[]"
        );

        try {
            Boolean exists = false;
            JSONArray instancesArray = new JSONArray(instancesString);
            for (int i = 0; i < instancesArray.length(); i++) {
                if(((String)instancesArray.get(i)).equals(instance.getInstancehash())) {
                    exists = true;
                }
            }
            if(!exists) {
                instancesArray.put(instance.getInstancehash());
                preferenceEdit.putString("instances", instancesArray.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferenceEdit.apply();
    }

    /**
     * Keeps every index element that differs from the hash, so all copies of it go, then deletes
     * the entry even when the index could not be parsed. Geofences that carry this instance hash
     * are not touched.
     */
    public static void removeInstance(String instancehash) {
        Log.d("RemoteRED", "Removing instance " + instancehash);

        SharedPreferences.Editor preferenceEdit = remotered.getPreferences().edit();
        String instancesString = remotered.getPreferences().getString(
                "instances", "[]"
        );

        try {
            JSONArray instancesArray = new JSONArray(instancesString);
            JSONArray instancesArrayNew = new JSONArray();
            for (int i = 0; i < instancesArray.length(); i++) {
                if(!instancesArray.get(i).equals(instancehash)) {
                    instancesArrayNew.put(instancesArray.get(i));
                }
            }
            preferenceEdit.putString("instances", instancesArrayNew.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferenceEdit.remove("instance_"+instancehash);
        preferenceEdit.apply();
    }

    /**
     * Returns instances in index order and skips hashes without an entry. A parse error in the
     * index returns what was collected so far, and a damaged entry still yields an Instance whose
     * unread fields are null.
     */
    public static ArrayList<Instance> getInstances() {
        ArrayList<Instance> instances = new ArrayList<>();

        String instancesString = remotered.getPreferences().getString(
                "instances", "[]"
        );

        try {
            JSONArray instancesArray = new JSONArray(instancesString);
            for (int i = 0; i < instancesArray.length(); i++) {
                String instance = (String)instancesArray.get(i);
                String instanceConfig = remotered.getPreferences().getString(
                        "instance_"+instance, null
                );

                if(instanceConfig != null) {
                    instances.add(new Instance(instanceConfig));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instances;
    }

    /**
     * Returns null when nothing is stored under this hash.
     */
    public static Instance getInstance(String instanceHash) {
        Instance instance = null;
        String instanceConfigString = remotered.getPreferences().getString(
                "instance_"+instanceHash, null
        );

        if(instanceConfigString != null) {
            instance = new Instance(instanceConfigString);
        }

        return instance;
    }

    /**
     * Sets the credentials on the given object and then saves the whole instance, so any other
     * unsaved changes on that object are written too.
     */
    public static void storeBasicAuth(Instance instance, String basicAuthUsername, String basicAuthPassword) {
        instance.setBasicAuthUsername(basicAuthUsername);
        instance.setBasicAuthPassword(basicAuthPassword);
        addInstance(instance);
    }
}
