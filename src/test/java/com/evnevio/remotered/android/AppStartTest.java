package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evnevio.remotered.android.UI.AcceptLegalActivity;
import com.evnevio.remotered.android.UI.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndKeepsPreferencesEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcceptLegalActivity.class.getName(), next.getComponent().getClassName());

        assertEquals("Danke f\u00fcr den Fisch!", remotered.getPreferences().getString("encryptiontest", ""));
        SharedPreferences plain = context.getSharedPreferences("remotered-preferences", Context.MODE_PRIVATE);
        String stored = plain.getString("encryptiontest", null);
        assertNotNull(stored);
        assertFalse(stored.contains("Danke"));
    }
}
