package com.evnevio.remotered.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.AddInstanceActivity;
import com.evnevio.remotered.android.stubs.RelayServer;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the tests: waiting for the app's network callbacks, adding an instance. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Opens AddInstanceActivity with a link whose query carries data=<base64>. */
    public static ActivityController<AddInstanceActivity> openAddLink(String data) {
        return Robolectric.buildActivity(AddInstanceActivity.class, addLink(data)).setup();
    }

    /** The link that opens AddInstanceActivity, its query carrying data=<base64>. */
    public static Intent addLink(String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("remotered://addinstance?data=" + Uri.encode(data)));
    }

    /** Registers an instance at the relay and adds it to the app through its link. */
    public static RelayServer.RelayInstance addInstance(RelayServer relay, String instancehash, String name) throws Exception {
        RelayServer.RelayInstance instance = relay.register(instancehash, "secret-" + instancehash, name);
        addRegistered(relay, instancehash);
        return instance;
    }

    /** Adds an instance that is registered at the relay to the app through its link. */
    public static void addRegistered(RelayServer relay, String instancehash) throws Exception {
        openAddLink(relay.qrData(instancehash, "app1"));
        await(() -> InstanceStore.getInstance(instancehash) != null);
    }

    /** Delivers a purchase through BillingHelper as the billing library would (state 1 bought, 4 pending). */
    public static void purchase(String sku, int state) throws Exception {
        Purchase purchase = new Purchase(new JSONObject().put("productIds", new JSONArray().put(sku))
                .put("purchaseState", state).put("purchaseToken", "token-" + sku).put("acknowledged", true).toString(), "signature");
        remotered.getBillingHelper().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), List.of(purchase));
    }

    public static RelayServer relay() throws Exception {
        return new RelayServer(RuntimeEnvironment.getApplication());
    }
}
