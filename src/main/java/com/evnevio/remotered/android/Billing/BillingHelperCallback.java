/*
 * Lets a listener react when stored subscription states change or when product details arrive.
 */
package com.evnevio.remotered.android.Billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface BillingHelperCallback {
    void onBillingUpdate();
    void onBillingHelperProductDetailsLoaded(List<ProductDetails> productDetailsList);
}
