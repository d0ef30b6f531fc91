package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.AddInstanceActivity;
import com.evnevio.remotered.android.stubs.RelayServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        relay = TestSupport.relay();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    @Test
    public void addingFromLinkStoresInstanceWithCertificate() throws Exception {
        relay.register("hash1", "pw1", "Living room");
        AddInstanceActivity activity = TestSupport.openAddLink(relay.qrData("hash1", "app1")).get();
        TestSupport.await(() -> InstanceStore.getInstance("hash1") != null);
        Instance instance = InstanceStore.getInstance("hash1");
        assertEquals("Living room", instance.getInstancename());
        assertNotNull(instance.getCertificate());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.app_text_addinstance_success),
                ((TextView) activity.findViewById(R.id.txt_status)).getText().toString());
    }
}
