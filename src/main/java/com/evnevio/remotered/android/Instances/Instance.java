/*
 * Describes one remote server instance (its hash, name, server, local address, base URL,
 * certificate, password and basic-auth credentials) and converts it to and from JSON for
 * InstanceStore. setInstanceInformations takes a status reply from InstanceInformations. It
 * applies a newer Base64-encoded config from that reply to this object and saves the result. It
 * then stores a date in shared preferences for each customer flag that is true. The timestamp
 * decides whether a received config counts as newer than the one already held.
 */
package com.evnevio.remotered.android.Instances;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.evnevio.remotered.android.remotered;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Instance {

    public static final String InstanceDataKeyInstancehash = "instancehash";
    public static final String InstanceDataKeyInstancename = "instancename";
    public static final String InstanceDataKeyServer = "server";
    public static final String InstanceDataKeyLocalip = "localip";
    public static final String InstanceDataKeyLocalport = "localport";
    public static final String InstanceDataKeyLocalprotocol = "localprotocol";
    public static final String InstanceDataKeyBaseurl = "baseurl";
    public static final String InstanceDataKeyTimestamp = "timestamp";
    public static final String InstanceDataKeyCertificate = "certificate";
    public static final String InstanceDataKeyPassword = "password";
    public static final String InstanceDataKeyBasicAuthUsername = "basicauthusername";
    public static final String InstanceDataKeyBasicAuthPassword = "basicauthpassword";

    private String instancehash;
    private String instancename;
    private String server;
    private String localip;
    private String localport;
    private String localprotocol;
    private String baseurl;
    /**
     * Boxed so that it can be null. setInstanceInformations treats null as -1, so any received
     * config with a timestamp of 0 or more replaces it.
     */
    private Long timestamp;
    private String certificate;
    private String password;
    private String basicAuthUsername;
    private String basicAuthPassword;
    private InstanceInformations instanceInformations;

    /**
     * Keys inside the decoded config carried by InstanceInformations. They match the storage keys
     * above except that the instance name is read from name.
     */
    public static final String ConfigDataKeyName = "name";
    public static final String ConfigDataKeyLocalip = "localip";
    public static final String ConfigDataKeyLocalport = "localport";
    public static final String ConfigDataKeyLocalprotocol = "localprotocol";
    public static final String ConfigDataKeyBaseurl = "baseurl";
    public static final String ConfigDataKeyTimestamp = "timestamp";

    public String getInstancehash() {
        return instancehash;
    }

    public String getInstancename() {
        return instancename;
    }

    public String getServer() {
        return server;
    }

    public String getLocalip() {
        return localip;
    }

    public String getLocalport() {
        return localport;
    }

    public String getLocalprotocol() {
        return localprotocol;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getPassword() {
        return password;
    }

    public void setBasicAuthUsername(String basicAuthUsername) {
        this.basicAuthUsername = basicAuthUsername;
    }

    public String getBasicAuthUsername() {
        return basicAuthUsername;
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public InstanceInformations getInstanceInformations() {
        return instanceInformations;
    }

    /**
     * The config is Base64 text holding a JSON object. It is applied only when its timestamp is
     * strictly greater than the current one, and a missing config timestamp counts as 0. For
     * example, stored 100 and received 100 changes nothing, while received 101 replaces the name,
     * local address, port, protocol and base URL and saves the instance. A null config, bad Base64
     * or a missing key is printed and skips the save. Fields set before the failing key stay
     * changed in memory only.
     */
    public void setInstanceInformations(@NonNull InstanceInformations instanceInformations) {
        this.instanceInformations = instanceInformations;
        try {
            JSONObject config;
            if(!instanceInformations.getConfig().equals("")) {
                byte[] data = Base64.decode(instanceInformations.getConfig(), Base64.DEFAULT);
                String configJsonString = new String(data, StandardCharsets.UTF_8);
                config = new JSONObject(configJsonString);
                Long newTimestamp = config.optLong(ConfigDataKeyTimestamp, 0);
                Long currentTimestamp = this.timestamp != null ? this.timestamp : -1;
                if(newTimestamp > currentTimestamp) {
                    this.instancename = config.getString(ConfigDataKeyName);
                    this.localip = config.getString(ConfigDataKeyLocalip);
                    this.localport = config.getString(ConfigDataKeyLocalport);
                    this.localprotocol = config.getString(ConfigDataKeyLocalprotocol);
                    this.baseurl = config.getString(ConfigDataKeyBaseurl);
                    this.timestamp = newTimestamp;
                    InstanceStore.addInstance(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For each true customer flag, the matching preference key is set to the current time in
        // milliseconds plus 2592000. All of these writes share one editor that is applied once.
        if(instanceInformations.getCustomerFuncRemote() || instanceInformations.getCustomerFuncNotification() || instanceInformations.getCustomerFuncGeofence()) {
            SharedPreferences.Editor preferenceEdit = remotered.getPreferences().edit();

            if (instanceInformations.getCustomerFuncRemote()) {
                preferenceEdit.putLong("purchase.customerfuncdate.remotered.abo.access.year", (System.currentTimeMillis() + 2592000L));
            }
            if (instanceInformations.getCustomerFuncNotification()) {
                preferenceEdit.putLong("purchase.customerfuncdate.remotered.abo.notification.year", (System.currentTimeMillis() + 2592000L));
            }
            if (instanceInformations.getCustomerFuncGeofence()) {
                preferenceEdit.putLong("purchase.customerfuncdate.remotered.abo.geofencing.year", (System.currentTimeMillis() + 2592000L));
            }
            preferenceEdit.apply();
        }
    }

    /**
     * Builds an instance from known values with empty basic-auth credentials. Nothing is saved
     * until InstanceStore.addInstance is called.
     */
    public Instance(String instancehash, String instancename, String server, String localip, String localport, String localprotocol, String baseurl, Long timestamp, String certificate, String password) {
        this.instancehash = instancehash;
        this.instancename = instancename;
        this.server = server;
        this.localip = localip;
        this.localport = localport;
        this.localprotocol = localprotocol;
        this.baseurl = baseurl;
        this.timestamp = timestamp;
        this.certificate = certificate;
        this.password = password;
        this.basicAuthUsername = "";
        this.basicAuthPassword = "";
    }

    /**
     * Reads the toString format. Missing localprotocol defaults to http, timestamp to 0 and the
     * basic-auth fields to empty strings, so JSON saved without those keys still loads. The other
     * keys are required, and the first missing one ends parsing and leaves later fields null.
     */
    public Instance(String instanceJsonString) {
        JSONObject instanceJson;

        try {
            instanceJson = new JSONObject(instanceJsonString);
            this.instancehash = instanceJson.getString(InstanceDataKeyInstancehash);
            this.instancename = instanceJson.getString(InstanceDataKeyInstancename);
            this.server = instanceJson.getString(InstanceDataKeyServer);
            this.localip = instanceJson.getString(InstanceDataKeyLocalip);
            this.localport = instanceJson.getString(InstanceDataKeyLocalport);
            this.localprotocol = instanceJson.optString(InstanceDataKeyLocalprotocol, "http");
            this.baseurl = instanceJson.getString(InstanceDataKeyBaseurl);
            this.timestamp = instanceJson.optLong(InstanceDataKeyTimestamp, 0);
            this.certificate = instanceJson.getString(InstanceDataKeyCertificate);
            this.password = instanceJson.getString(InstanceDataKeyPassword);
            this.basicAuthUsername = instanceJson.optString(InstanceDataKeyBasicAuthUsername, "");
            this.basicAuthPassword = instanceJson.optString(InstanceDataKeyBasicAuthPassword, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field, including password, certificate and basic-auth password, into the JSON
     * that InstanceStore saves. JSONObject.put removes the key for a null value, so a null
     * timestamp is left out and reads back as 0.
     */
    @NonNull
    @Override
    public String toString() {
        JSONObject instanceJson = new JSONObject();

        try {
            instanceJson.put(InstanceDataKeyInstancehash, this.instancehash);
            instanceJson.put(InstanceDataKeyInstancename, this.instancename);
            instanceJson.put(InstanceDataKeyServer, this.server);
            instanceJson.put(InstanceDataKeyLocalip, this.localip);
            instanceJson.put(InstanceDataKeyLocalport, this.localport);
            instanceJson.put(InstanceDataKeyLocalprotocol, this.localprotocol);
            instanceJson.put(InstanceDataKeyBaseurl, this.baseurl);
            instanceJson.put(InstanceDataKeyTimestamp, this.timestamp);
            instanceJson.put(InstanceDataKeyCertificate, this.certificate);
            instanceJson.put(InstanceDataKeyPassword, this.password);
            instanceJson.put(InstanceDataKeyBasicAuthUsername, this.basicAuthUsername);
            instanceJson.put(InstanceDataKeyBasicAuthPassword, this.basicAuthPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instanceJson.toString();
    }
}
