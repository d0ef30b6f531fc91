/*
 * Holds one circular geofence (an id, a name, an instance hash, a centre, a radius and a delay)
 * and converts it to and from a flat JSON object. The no-argument constructor makes a fresh entry
 * with a random UUID id. The string constructor rebuilds an entry from text that toString
 * produced, so both rely on the same key constants. GeofenceStore keeps these JSON strings in
 * shared preferences, and GeofenceHelper reads the id, centre and radius from them when it
 * registers geofences with the location service.
 */
package com.evnevio.remotered.android.Geofences;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONObject;

public class GeofenceConfig {

    /**
     * Key names shared by toString and the JSON constructor; renaming one stops entries already
     * saved under the old name from loading.
     */
    public static final String GeofenceDataKeyRequestid = "requestid";
    public static final String GeofenceDataKeyName = "name";
    public static final String GeofenceDataKeyInstancehash = "instancehash";
    public static final String GeofenceDataKeyLatitude = "latitude";
    public static final String GeofenceDataKeyLongitude = "longitude";
    public static final String GeofenceDataKeyRadius = "radius";
    public static final String GeofenceDataKeyDelay = "delay";

    private String requestid;
    private String name;
    private String instancehash;
    private double latitude;
    private double longitude;
    /**
     * Passed to Geofence.Builder.setCircularRegion, which takes metres, so the default of 1000 is
     * a one-kilometre circle.
     */
    private int radius;
    private int delay;

    public String getRequestid() {
        return requestid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstancehash() {
        return instancehash;
    }

    public void setInstancehash(String instancehash) {
        this.instancehash = instancehash;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public GeofenceConfig() {
        // The random UUID gives each new geofence a distinct request id. The same id becomes the
        // suffix of its storage key in GeofenceStore and is the id the location service reports
        // transitions under.
        this.requestid = UUID.randomUUID().toString();
        this.name = "";
        this.instancehash = "";
        this.latitude = 0;
        this.longitude = 0;
        this.radius = 1000;
        this.delay = 0;
    }

    /**
     * Parses text in the toString format. Every key is read with a get call, so the first missing
     * or mistyped key throws, is printed and ends parsing: fields read before it keep their
     * values, later strings stay null and later numbers zero. Malformed or null input leaves every
     * field, requestid included, null or zero.
     */
    public GeofenceConfig(String geofenceJsonString) {
        JSONObject geofenceJson;

        try {
            geofenceJson = new JSONObject(geofenceJsonString);
            this.requestid = geofenceJson.getString(GeofenceDataKeyRequestid);
            this.name = geofenceJson.getString(GeofenceDataKeyName);
            this.instancehash = geofenceJson.getString(GeofenceDataKeyInstancehash);
            this.latitude = geofenceJson.getDouble(GeofenceDataKeyLatitude);
            this.longitude = geofenceJson.getDouble(GeofenceDataKeyLongitude);
            this.radius = geofenceJson.getInt(GeofenceDataKeyRadius);
            this.delay = geofenceJson.getInt(GeofenceDataKeyDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same flat JSON the string constructor reads, for example
     * {"requestid":"…","name":"","radius":1000,…}. JSONObject.put rejects NaN or infinite
     * coordinates with a JSONException, and the catch then returns only the keys written before
     * it.
     */
    @NonNull
    @Override
    public String toString() {
        JSONObject geofenceJson = new JSONObject();

        try {
            geofenceJson.put(GeofenceDataKeyRequestid, this.requestid);
            geofenceJson.put(GeofenceDataKeyName, this.name);
            geofenceJson.put(GeofenceDataKeyInstancehash, this.instancehash);
            geofenceJson.put(GeofenceDataKeyLatitude, this.latitude);
            geofenceJson.put(GeofenceDataKeyLongitude, this.longitude);
            geofenceJson.put(GeofenceDataKeyRadius, this.radius);
            geofenceJson.put(GeofenceDataKeyDelay, this.delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return geofenceJson.toString();
    }
}
