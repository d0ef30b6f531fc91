/*
 * Holds a status reply about one instance: app info, a Base64 config string, a connected flag, a
 * status string, and a nested customer object with a hash and three feature flags. It is built
 * from explicit values or by parsing the reply's JSON, and Instance.setInstanceInformations reads
 * the config and the feature flags from it.
 */
package com.evnevio.remotered.android.Instances;

import org.json.JSONObject;

public class InstanceInformations {

    public static final String InstanceInformationsDataKeyAppinfo = "appinfo";
    public static final String InstanceInformationsDataKeyConfig = "config";
    public static final String InstanceInformationsDataKeyConnected = "connected";
    public static final String InstanceInformationsDataKeyStatus = "status";
    public static final String InstanceInformationsDataKeyCustomer = "customer";
    public static final String InstanceInformationsDataKeyCustomerCustomerHash = "customerhash";
    public static final String InstanceInformationsDataKeyCustomerFuncRemote = "funcremote";
    public static final String InstanceInformationsDataKeyCustomerFuncNotification = "funcnotification";
    public static final String InstanceInformationsDataKeyCustomerFuncGeofence = "funcgeofence";

    private String appinfo;
    private String config;
    private Boolean connected;
    private String status;
    private String customerHash;
    /**
     * Boolean objects, not primitives, so any flag the constructors do not set stays null.
     */
    private Boolean customerFuncRemote;
    private Boolean customerFuncNotification;
    private Boolean customerFuncGeofence;

    public String getAppinfo() {
        return appinfo;
    }

    public String getConfig() {
        return config;
    }

    public Boolean getConnected() {
        return connected;
    }

    public String getStatus() {
        return status;
    }

    public String getCustomerHash() {
        return customerHash;
    }

    public Boolean getCustomerFuncRemote() {
        return customerFuncRemote;
    }

    public Boolean getCustomerFuncNotification() {
        return customerFuncNotification;
    }

    public Boolean getCustomerFuncGeofence() {
        return customerFuncGeofence;
    }

    /**
     * Sets only the four top-level values; customerHash and the three customer flags stay null.
     */
    public InstanceInformations(String appinfo, String config, Boolean connected, String status) {
        this.appinfo = appinfo;
        this.config = config;
        this.connected = connected;
        this.status = status;
    }

    /**
     * Expects appinfo, config, connected and status at the top level plus a customer object, for
     * example
     * {"appinfo":…,"config":…,"connected":true,"status":…,"customer":{"customerhash":…,"funcremote":false,…}}.
     * Every key is required: the first missing or mistyped one throws, is printed, and leaves that
     * field and all later ones null. getBoolean also accepts the strings "true" and "false".
     */
    public InstanceInformations(String instanceInformationsJsonString) {
        JSONObject instanceInformationsJson;

        try {
            instanceInformationsJson = new JSONObject(instanceInformationsJsonString);

            this.appinfo = instanceInformationsJson.getString(InstanceInformationsDataKeyAppinfo);
            this.config = instanceInformationsJson.getString(InstanceInformationsDataKeyConfig);
            this.connected = instanceInformationsJson.getBoolean(InstanceInformationsDataKeyConnected);
            this.status = instanceInformationsJson.getString(InstanceInformationsDataKeyStatus);

            JSONObject customerJsonObject = instanceInformationsJson.getJSONObject(InstanceInformationsDataKeyCustomer);
            this.customerHash = customerJsonObject.getString(InstanceInformationsDataKeyCustomerCustomerHash);
            this.customerFuncRemote = customerJsonObject.getBoolean(InstanceInformationsDataKeyCustomerFuncRemote);
            this.customerFuncNotification = customerJsonObject.getBoolean(InstanceInformationsDataKeyCustomerFuncNotification);
            this.customerFuncGeofence = customerJsonObject.getBoolean(InstanceInformationsDataKeyCustomerFuncGeofence);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
