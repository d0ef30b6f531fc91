/*
 * Robolectric tests of what happens when the app starts. Launching the package's launch intent
 * ends on the legal-acceptance screen. Values read through remotered.getPreferences sit under the
 * same keys in the private file "remotered-preferences", but not as readable text. A second
 * remotered.init keeps them only while the Store key named after the package still exists.
 * Start-up also leaves 15 notification channels and, with location permission granted, reaches the
 * step that hands stored geofences to Play services.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.UI.AcceptLegalActivity;
import com.evnevio.remotered.android.UI.MainActivity;

import com.yakivmospan.scytale.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndKeepsPreferencesEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so a null here would mean
        // the app has no launchable activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // This test writes no legalaccept value, so the main screen forwards straight to
        // AcceptLegalActivity.
        assertEquals(AcceptLegalActivity.class.getName(), next.getComponent().getClassName());

        assertEquals("Danke f\u00fcr den Fisch!", remotered.getPreferences().getString("encryptiontest", ""));
        // Reading the same file without the wrapper shows the stored form: the entry exists but
        // does not contain the readable text.
        SharedPreferences plain = context.getSharedPreferences("remotered-preferences", Context.MODE_PRIVATE);
        String stored = plain.getString("encryptiontest", null);
        assertNotNull(stored);
        assertFalse(stored.contains("Danke"));
    }

    @Test
    public void preferencesUnderAnotherKeyAreWipedReadableOnesSurviveARestart() {
        Application app = RuntimeEnvironment.getApplication();
        remotered.getPreferences().edit().putString("lastopeninstancehash", "abc").putInt("legalaccept", 1).apply();
        remotered.init(app);
        assertEquals("abc", remotered.getPreferences().getString("lastopeninstancehash", ""));
        assertEquals(1, remotered.getPreferences().getInt("legalaccept", 0));

        // Once the key is deleted the stored values can no longer be read. After the next init
        // they come back as defaults, and the raw file no longer holds the old entry either.
        new Store(app).deleteKey(app.getPackageName());
        remotered.init(app);
        assertEquals("none", remotered.getPreferences().getString("lastopeninstancehash", "none"));
        assertEquals(0, remotered.getPreferences().getInt("legalaccept", 0));
        assertFalse(app.getSharedPreferences("remotered-preferences", Context.MODE_PRIVATE).contains("lastopeninstancehash"));
    }

    @Test
    public void startCreatesAChannelPerSoundAndHandsStoredGeofencesToPlayServices() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(15, manager.getNotificationChannels().size());
        // The plain channel has no sound, while the chime variant points at a bundled raw
        // resource.
        assertNull(manager.getNotificationChannel("REMOTERED").getSound());
        assertTrue(manager.getNotificationChannel("REMOTEREDchime").getSound().toString().startsWith("android.resource://"));

        GeofenceConfig geofence = new GeofenceConfig();
        geofence.setName("Home");
        GeofenceStore.addGeofence(geofence);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // onCreate runs again after a geofence is stored and permissions are granted. The test
        // passes once the geofence hand-off logs its failure under the RemoteRED tag, which shows
        // the stored entry got that far.
        app.onCreate();
        TestSupport.await(() -> ShadowLog.getLogsForTag("RemoteRED").stream().anyMatch(log -> log.msg.startsWith("Error creating geofences")));
    }
}
