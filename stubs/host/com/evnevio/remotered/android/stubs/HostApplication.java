/*
 * Stand-in for what Android does before the app's Application.onCreate and Robolectric does not:
 * the device keystore (AndroidKeyStoreProvider), Firebase's FirebaseInitProvider, and Play
 * services' push token, which a device holds from the app's first start on: put, when missing,
 * where firebase-messaging caches it and getToken() answers from it. Named in
 * src/test/resources/robolectric.properties, so tests and the start command run the app through it.
 */
package com.evnevio.remotered.android.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.RemoteRedApplication;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.UUID;

public class HostApplication extends RemoteRedApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        cachePushToken(FirebaseApp.getInstance().getApplicationContext());
        super.onCreate();
    }

    /** Fills firebase-messaging's token cache, in the context FirebaseApp hands it, and marks its first start. */
    private void cachePushToken(Context context) {
        SharedPreferences cache = context.getSharedPreferences("com.google.android.gms.appid", MODE_PRIVATE);
        String key = "|T|" + getString(R.string.gcm_defaultSenderId) + "|*";
        if (cache.contains(key)) {
            return;
        }
        try {
            new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
            String appVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            cache.edit().putString(key, "{\"token\":\"" + UUID.randomUUID() + "\",\"appVersion\":\"" + appVersion
                    + "\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
