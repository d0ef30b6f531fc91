/*
 * Connects to Google Play Billing, loads the details of six subscription products, starts
 * purchases and mirrors the user's subscription state into shared preferences. When the in-app
 * flag resource is set, the constructor starts a connection. A successful setup triggers
 * loadProductDetails, whose result is cached and passed to the callback. Purchase updates and
 * queryPurchases both go through handlePurchases, which acknowledges new purchases, writes a
 * status and token per SKU, and refreshes notification tokens or widgets when a group's subscribed
 * state flips. getSkuPurchaseStatus reads those stored values back for the rest of the app.
 */
package com.evnevio.remotered.android.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.MyFirebaseMessagingService;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.UI.ActionWidgetProvider;
import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements BillingClientStateListener, ProductDetailsResponseListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * These are the preference key prefixes. The status int is stored under purchase.<sku>, the
     * token under purchase.token.<sku>, and a millisecond time under
     * purchase.customerfuncdate.<sku>.
     */
    public final static String BillingPreferencesPrefix = "purchase.";
    public final static String BillingPreferencesCustomerFuncDate = "purchase.customerfuncdate.";
    public final static String BillingPreferencesPurchaseTokenPrefix = "purchase.token.";
    /**
     * There are three feature groups, each with a quarterly and a yearly subscription.
     * launchBillingFlow pairs them so that buying one period replaces the other.
     */
    public final static String BillingSkuNotificationQuater = "remotered.abo.notification.quater";
    public final static String BillingSkuNotificationYear = "remotered.abo.notification.year";
    public final static String BillingSkuAccessQuater = "remotered.abo.access.quater";
    public final static String BillingSkuAccessYear = "remotered.abo.access.year";
    public final static String BillingSkuGeofenceQuater = "remotered.abo.geofencing.quater";
    public final static String BillingSkuGeofenceYear = "remotered.abo.geofencing.year";
    /**
     * These are the values stored under the status prefix. Pending covers any purchase that Play
     * reports in a state other than purchased.
     */
    public final static int BillingStatusNothing = 0;
    public final static int BillingStatusPurchased = 1;
    public final static int BillingStatusPending = 2;
    /**
     * Holds the reconnect delay, which is static and therefore shared by every helper. It doubles
     * after each disconnect and resets to 1000 after a successful setup, giving 1000, 2000 and
     * 4000 ms for three drops in a row.
     */
    private static long reconnectMilliseconds = 1000L;

    private final Context mContext;
    private BillingClient billingClient;
    private BillingHelperCallback callback = null;
    /**
     * Stays null until the first product details response arrives.
     */
    private List<ProductDetails> productDetailsList = null;

    public BillingHelper(Context context) {
        mContext = context;

        // Without the in-app flag no client is created and billingClient stays null;
        // getSkuPurchaseStatus then reports every SKU as purchased.
        if (remotered.getApplication().getResources().getBoolean(R.bool.app_function_inapp)) {
            createBillingClient();
        }
    }

    public void setCallback(BillingHelperCallback callback) {
        this.callback = callback;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    /**
     * Builds the client once, with pending one-time purchases enabled and this helper as the
     * purchase listener. It starts a connection on every call, so the delayed retry after a
     * disconnect reuses the same client.
     */
    private void createBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
        }
        if (billingClient != null) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Returns a fresh mutable list on each call; handlePurchases removes entries from its own copy
     * to find the SKUs absent from a purchase list.
     */
    public static List<String> getSKUList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingSkuAccessQuater);
        skuList.add(BillingSkuAccessYear);
        skuList.add(BillingSkuNotificationQuater);
        skuList.add(BillingSkuNotificationYear);
        skuList.add(BillingSkuGeofenceQuater);
        skuList.add(BillingSkuGeofenceYear);
        return skuList;
    }

    /**
     * Requests all six SKUs as subscriptions in one call, and the answer arrives in
     * onProductDetailsResponse. It is called only from a successful setup, when billingClient
     * exists.
     */
    private void loadProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        List<String> skuList = getSKUList();
        for (String sku: skuList) {
            productList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Fetches every subscription the account currently owns. Because that list is complete,
     * handlePurchases is told to reset any SKU missing from it; a failed response changes nothing
     * stored.
     */
    public void queryPurchases() {
        if (billingClient!=null) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List Purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && Purchases != null) {
                                handlePurchases(Purchases, true);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens the purchase screen for one product. If the other period of the same group is already
     * purchased, its stored token turns the purchase into a replacement without proration. For
     * example, buying remotered.abo.access.year while the quarterly plan is purchased passes the
     * quarterly token. Without offer details nothing is launched.
     */
    public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        String oldPurchaseToken = null;
        String oldSKU = null;

        switch (productDetails.getProductId()) {
            case BillingSkuAccessQuater:
                if ((getSkuPurchaseStatus(BillingSkuAccessYear) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuAccessYear;
                }
                break;
            case BillingSkuAccessYear:
                if ((getSkuPurchaseStatus(BillingSkuAccessQuater) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuAccessQuater;
                }
                break;
            case BillingSkuNotificationQuater:
                if ((getSkuPurchaseStatus(BillingSkuNotificationYear) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuNotificationYear;
                }
                break;
            case BillingSkuNotificationYear:
                if ((getSkuPurchaseStatus(BillingSkuNotificationQuater) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuNotificationQuater;
                }
                break;
            case BillingSkuGeofenceQuater:
                if ((getSkuPurchaseStatus(BillingSkuGeofenceYear) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuGeofenceYear;
                }
                break;
            case BillingSkuGeofenceYear:
                if ((getSkuPurchaseStatus(BillingSkuGeofenceQuater) == BillingStatusPurchased)) {
                    oldSKU = BillingSkuGeofenceQuater;
                }
                break;
            default:
                break;
        }

        // The token can be absent even when the status reads purchased, for example when that
        // status comes from the customerfuncdate entry; a plain purchase is then launched.
        if (oldSKU != null) {
            oldPurchaseToken = getSkuPurchaseToken(oldSKU);
        }

        if ((productDetails.getSubscriptionOfferDetails() !=null)) {
            // The first offer of the product is always the one used.
            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
            );

            BillingFlowParams billingFlowParams;
            if (oldSKU != null && oldPurchaseToken != null) {
                BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
                        .build();

                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSubscriptionUpdateParams(updateParams)
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        }
    }

    /**
     * complete says whether Purchases lists every owned subscription. Only then are SKUs not found
     * in it reset to nothing and their tokens dropped.
     */
    private void handlePurchases(List<Purchase> Purchases, Boolean complete) {
        SharedPreferences.Editor preferencesEditor = remotered.getPreferences().edit();
        List<String> allSkuList = getSKUList();

        // store purchase status and purchasetoken and acknowledge purchases
        int isNotificationSubscribedBefore = (getSkuPurchaseStatus(BillingSkuNotificationQuater)==BillingStatusPurchased || getSkuPurchaseStatus(BillingSkuNotificationYear)==BillingStatusPurchased)?1:0;
        // These group states are read before the editor applies, so they reflect the previously
        // stored values. A group counts as subscribed when either of its periods is purchased.
        int isAccessSubscribedBefore = (getSkuPurchaseStatus(BillingSkuAccessQuater)==BillingStatusPurchased || getSkuPurchaseStatus(BillingSkuAccessYear)==BillingStatusPurchased)?1:0;
        for (Purchase purchase: Purchases) {
            List<String> pre = purchase.getProducts();

            for (String sku: pre) {
                // Every SKU seen in any purchase, whatever its state, is struck from the reset
                // list.
                allSkuList.remove(sku);

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A purchased subscription that is not yet acknowledged is acknowledged here,
                    // and its status is stored without waiting for that result.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    }

                    preferencesEditor.putInt(BillingPreferencesPrefix + sku, BillingStatusPurchased);
                    preferencesEditor.putString(BillingPreferencesPurchaseTokenPrefix + sku, purchase.getPurchaseToken());
                } else {
                    // Any state other than purchased is stored as pending, and the previous token
                    // is left in place.
                    preferencesEditor.putInt(BillingPreferencesPrefix + sku, BillingStatusPending);
                }
            }
        }

        // for complete lists store missing purchases
        if (complete) {
            for (String sku: allSkuList) {
                preferencesEditor.putInt(BillingPreferencesPrefix + sku, BillingStatusNothing);
                preferencesEditor.remove(BillingPreferencesPurchaseTokenPrefix + sku);
            }
        }

        // apply updates the in-memory preferences immediately, so the after values below already
        // see the new statuses.
        preferencesEditor.apply();

        int isNotificationSubscribedAfter = (getSkuPurchaseStatus(BillingSkuNotificationQuater)==BillingStatusPurchased || getSkuPurchaseStatus(BillingSkuNotificationYear)==BillingStatusPurchased)?1:0;
        // A flip in the notification group posts the notification token for all stored instances.
        if (isNotificationSubscribedBefore != isNotificationSubscribedAfter) {
            MyFirebaseMessagingService.postNotificationToken(InstanceStore.getInstances(), mContext);
        }

        int isAccessSubscribedAfter = (getSkuPurchaseStatus(BillingSkuAccessQuater)==BillingStatusPurchased || getSkuPurchaseStatus(BillingSkuAccessYear)==BillingStatusPurchased)?1:0;
        // A flip in the access group refreshes every action widget; geofence changes trigger
        // neither step.
        if (isAccessSubscribedBefore != isAccessSubscribedAfter) {
            ActionWidgetProvider.setUpdateWidgetIntentForAllWidgets();
        }

        if (callback != null) {
            callback.onBillingUpdate();
        }
    }

    /**
     * Resolves the status in order. A disabled in-app function means purchased, and a
     * customerfuncdate not earlier than now also means purchased. Otherwise the stored status is
     * used, defaulting to nothing. The default date of 0 always lies in the past.
     */
    public Integer getSkuPurchaseStatus(String sku) {
        if (!remotered.getApplication().getResources().getBoolean(R.bool.app_function_inapp)) {
            return BillingStatusPurchased;
        }

        long customerfunctiondate = remotered.getPreferences().getLong(BillingPreferencesCustomerFuncDate + sku, 0);
        if (customerfunctiondate >= System.currentTimeMillis()) {
            return BillingStatusPurchased;
        }

        return remotered.getPreferences().getInt(BillingPreferencesPrefix + sku, BillingStatusNothing);
    }

    public String getSkuPurchaseToken(String sku) {
        return remotered.getPreferences().getString(BillingPreferencesPurchaseTokenPrefix + sku, null);
    }

    /**
     * Returns the formatted price of the last pricing phase of the first offer with a positive
     * amount, so a free trial phase of 0 micros is skipped. If every phase is free, the result is
     * empty.
     */
    public static String getFormattedPrice(ProductDetails productDetails) {
        String price = "";
        List<ProductDetails.PricingPhase> pricingPhaseList = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
        for (ProductDetails.PricingPhase pricingPhase: pricingPhaseList) {
            if (pricingPhase.getPriceAmountMicros() > 0) {
                price = pricingPhase.getFormattedPrice();
            }
        }
        return price;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Product details are loaded only when subscriptions are supported, but the backoff
            // resets on any successful setup.
            BillingResult billingResult2 = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                loadProductDetails();
            }
            reconnectMilliseconds = 1000L;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Schedules a reconnect on the current thread's looper after the present delay, then
        // doubles the delay for the next drop.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            createBillingClient();
        }, reconnectMilliseconds);
        reconnectMilliseconds *= 2;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        // Caches the list whatever the response code, so a failed query replaces any earlier list.
        productDetailsList = list;
        if (callback != null) {
            callback.onBillingHelperProductDetailsLoaded(list);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // An update carries only the purchases just made, so it is stored with complete set to
        // false and then followed by a full query that resets everything else.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list, false);
            queryPurchases();
        }
    }

    /**
     * The acknowledgement result is not checked. An unacknowledged purchase is acknowledged again
     * whenever a later purchase list still shows it as unacknowledged.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }
}
