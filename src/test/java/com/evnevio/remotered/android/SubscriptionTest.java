/*
 * Robolectric tests of the subscription screen and of BillingHelper's bookkeeping. Product details
 * and purchases are fed straight into the app's BillingHelper, as the billing library's callbacks
 * would deliver them. The tests then idle the main looper through TestSupport.await before reading
 * the list rows or the helper's per-SKU status and token. The second test also calls the private
 * handlePurchases by reflection to check how a complete purchase list clears the SKUs it does not
 * contain.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.evnevio.remotered.android.Billing.BillingHelper;
import com.evnevio.remotered.android.UI.ActionWidgetProvider;
import com.evnevio.remotered.android.UI.SubscriptionActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Response code 0 is the billing library's success code; it is passed as the result of the
     * simulated product details callback.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    /** Product details as the billing library parses them from Play's answer. */
    private static ProductDetails product(String sku, String title, String price) throws Exception {
        // One yearly pricing phase per product; priceAmountMicros is the same for every product,
        // so only formattedPrice tells the prices apart in the list.
        JSONObject phase = new JSONObject().put("priceAmountMicros", 9990000).put("priceCurrencyCode", "EUR")
                .put("formattedPrice", price).put("billingPeriod", "P1Y").put("recurrenceMode", 1);
        JSONObject offer = new JSONObject().put("basePlanId", "plan").put("offerIdToken", "offer-" + sku)
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase));
        // Title, name and description share one text, so the test does not tell which of them the
        // row shows.
        JSONObject json = new JSONObject().put("productId", sku).put("type", "subs").put("title", title)
                .put("name", title).put("description", title).put("skuDetailsToken", "token")
                .put("subscriptionOfferDetails", new JSONArray().put(offer));
        // The String constructor, which parses this JSON, is looked up with getDeclaredConstructor
        // and made accessible, so a non-public constructor works too; a parse failure comes back
        // wrapped in an InvocationTargetException and fails the test.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }

    private static String state(ListView list, int position) {
        // Populating on every call lets a read after new purchases reflect the list's current data
        // rather than views built earlier.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_SubscriptionState)).getText().toString();
    }

    @Test
    public void productsAreListedWithPriceAndStateAndAPurchaseShowsAsPurchased() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoProducts).getVisibility());

        // Simulates the billing library answering the product query with two products, access
        // first.
        remotered.getBillingHelper().onProductDetailsResponse(OK, List.of(
                product(BillingHelper.BillingSkuAccessYear, "Remote access", "9,99 €"),
                product(BillingHelper.BillingSkuNotificationYear, "Notifications", "4,99 €")));
        // With a condition that is already true, await skips its loop and idles the main looper
        // just once, which runs whatever the response handler posted to the UI thread.
        TestSupport.await(() -> true);
        ListView list = activity.findViewById(R.id.listSubscriptions);
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoProducts).getVisibility());
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Remote access", ((TextView) row.findViewById(R.id.txt_SubscriptionTitle)).getText().toString());
        assertEquals("9,99 €", ((TextView) row.findViewById(R.id.txt_SubscriptionPrice)).getText().toString());
        // Row 0 holds the access product, matching the order in which the products were delivered,
        // and with no purchase its state reads as none.
        assertEquals(context.getString(R.string.app_text_subscription_none), state(list, 0));

        TestSupport.purchase(BillingHelper.BillingSkuAccessYear, Purchase.PurchaseState.PURCHASED);
        // The notification product gets raw state 4, which Purchase reads as pending, while
        // PURCHASED is state 1.
        TestSupport.purchase(BillingHelper.BillingSkuNotificationYear, 4);
        TestSupport.await(() -> true);
        assertEquals(context.getString(R.string.app_text_subscription_purchased), state(list, 0));
        assertEquals(context.getString(R.string.app_text_subscription_pending), state(list, 1));
    }

    @Test
    public void billingHelperRules() throws Exception {
        BillingHelper helper = remotered.getBillingHelper();
        // A pending purchase is stored without a token.
        TestSupport.purchase(BillingHelper.BillingSkuNotificationQuater, 4);
        // The pending purchase did carry token-<sku> in its JSON, yet the helper records the
        // status with a null token.
        assertEquals(BillingHelper.BillingStatusPending, (int) helper.getSkuPurchaseStatus(BillingHelper.BillingSkuNotificationQuater));
        assertNull(helper.getSkuPurchaseToken(BillingHelper.BillingSkuNotificationQuater));

        // A change of access entitlement redraws every widget; a purchase that changes none does not.
        Context context = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ActionWidgetProvider.class, R.layout.widget_action);
        // Broadcasts sent so far are discarded, so the checks below see only those caused by the
        // two purchases.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        TestSupport.purchase(BillingHelper.BillingSkuGeofenceYear, Purchase.PurchaseState.PURCHASED);
        // A geofence purchase leaves the access entitlement unchanged, so no widget update is
        // sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        TestSupport.purchase(BillingHelper.BillingSkuAccessQuater, Purchase.PurchaseState.PURCHASED);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // An access purchase sends exactly one broadcast, addressed to the single widget through
        // ACTION_WIDGET_ID; -1 is only the default for a missing extra.
        assertEquals(1, broadcasts.size());
        assertEquals(widgetId, broadcasts.get(0).getIntExtra(ActionWidgetProvider.ACTION_WIDGET_ID, -1));

        // A complete purchase list resets the SKUs that it lacks, with their tokens.
        Purchase geofence = new Purchase(new JSONObject().put("productIds", new JSONArray().put(BillingHelper.BillingSkuGeofenceYear))
                .put("purchaseState", 1).put("purchaseToken", "token-geo").put("acknowledged", true).toString(), "signature");
        // The second parameter is declared as the boxed Boolean, so the lookup must name
        // Boolean.class; boolean.class would find no method.
        Method handlePurchases = BillingHelper.class.getDeclaredMethod("handlePurchases", List.class, Boolean.class);
        handlePurchases.setAccessible(true);
        // true marks the list as complete; it holds only the geofence purchase, so AccessQuater
        // and NotificationQuater, set earlier in this test, must be reset.
        handlePurchases.invoke(helper, List.of(geofence), true);
        assertEquals(BillingHelper.BillingStatusNothing, (int) helper.getSkuPurchaseStatus(BillingHelper.BillingSkuAccessQuater));
        assertNull(helper.getSkuPurchaseToken(BillingHelper.BillingSkuAccessQuater));
        assertEquals(BillingHelper.BillingStatusNothing, (int) helper.getSkuPurchaseStatus(BillingHelper.BillingSkuNotificationQuater));
        assertEquals(BillingHelper.BillingStatusPurchased, (int) helper.getSkuPurchaseStatus(BillingHelper.BillingSkuGeofenceYear));
        // The SKU present in the list stays purchased and keeps its token, here token-geo.
        assertFalse(helper.getSkuPurchaseToken(BillingHelper.BillingSkuGeofenceYear).isEmpty());
    }
}
