/*
 * Stand-in for what Android does before the app's Application.onCreate and Robolectric does not:
 * the device keystore (AndroidKeyStoreProvider) and Firebase's FirebaseInitProvider. Named in
 * src/test/resources/robolectric.properties, so tests and the start command run the app through it.
 */
package com.evnevio.remotered.android.stubs;

import com.evnevio.remotered.android.RemoteRedApplication;
import com.google.firebase.FirebaseApp;

public class HostApplication extends RemoteRedApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        super.onCreate();
    }
}
