/*
 * Holds process-wide state that init sets once: the application, its context, encrypted
 * preferences and the billing helper. init gets or creates a symmetric key using the package name
 * as alias, opens the encrypted preferences with it, and uses a marker entry to detect preferences
 * that can no longer be decrypted, clearing them in that case.
 */
package com.evnevio.remotered.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnevio.remotered.android.Billing.BillingHelper;
import com.evnevio.remotered.android.KeyStore.EncryptedSharedPreferences;
import com.evnevio.remotered.android.UI.ActionWidgetProvider;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

public class remotered {
    private static Application application;
    private static BillingHelper billingHelper;
    private static Context context;
    private static SharedPreferences preferences;

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Must run before any getter is used; until then every getter returns null.
     */
    public static void init(Application app) {
        application = app;
        context = app.getApplicationContext();
        Store store = new Store(app.getApplicationContext());
        String alias = app.getApplicationContext().getPackageName();
        char[] password = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
        // Reusing the stored key keeps earlier preferences readable; a new key is generated only
        // when none exists under the alias.
        SecretKey key = store.hasKey(alias) ? store.getSymmetricKey(alias, password) : store.generateSymmetricKey(alias, password);
        preferences = new EncryptedSharedPreferences(app, key, "remotered-preferences");
        // A null result means the stored preferences could not be decrypted
        String teststring = preferences.getString("encryptiontest", "");
        // An empty result means the marker has not been written yet, so it is stored for later
        // checks.
        if (teststring == "") {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("encryptiontest", "Danke f\u00fcr den Fisch!");
            editor.apply();
        }
        if (teststring == null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            // All entries are wiped because they can't be read with this key; the marker is
            // written again on the next init.
            editor.clear();
            editor.apply();
            Log.d("RemoteRED", "remotered.init: Preferences cleared.");
        }
        billingHelper = new BillingHelper(context);
        ActionWidgetProvider.setUpdateWidgetIntentForAllWidgets();
    }
}
