/*
 * Registers itself as the BillingHelper callback in onCreate and clears it in onDestroy. onCreate
 * first shows the product list the helper already holds by calling its own loaded callback.
 * onStart asks the helper for purchases, and later product lists and purchase changes arrive
 * through the two callbacks. Both callbacks post their work with runOnUiThread, so they can be
 * called from any thread. Each row reads the purchase status when it is drawn, so
 * notifyDataSetChanged is enough to show a new state.
 */
package com.evnevio.remotered.android.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.evnevio.remotered.android.Billing.BillingHelper;
import com.evnevio.remotered.android.Billing.BillingHelperCallback;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.util.List;

/**
 * Lists the subscriptions that BillingHelper loaded, each with its price, its state and a button
 * that starts the purchase.
 */
public class SubscriptionActivity extends AppCompatActivity implements BillingHelperCallback {

    private ArrayAdapter<ProductDetails> mAdapter;
    private TextView mTxtNoProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        mTxtNoProducts = findViewById(R.id.txtNoProducts);
        // Built without a list, so the adapter holds its own list, which only clear and addAll
        // change.
        mAdapter = new ArrayAdapter<ProductDetails>(this, R.layout.listitem_subscription) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ProductDetails productDetails = getItem(position);
                View row = LayoutInflater.from(getContext()).inflate(R.layout.listitem_subscription, parent, false);
                ((TextView) row.findViewById(R.id.txt_SubscriptionTitle)).setText(productDetails.getTitle());
                ((TextView) row.findViewById(R.id.txt_SubscriptionPrice)).setText(BillingHelper.getFormattedPrice(productDetails));
                // Any status other than purchased or pending shows as none.
                int status = remotered.getBillingHelper().getSkuPurchaseStatus(productDetails.getProductId());
                int state = R.string.app_text_subscription_none;
                if (status == BillingHelper.BillingStatusPurchased) {
                    state = R.string.app_text_subscription_purchased;
                } else if (status == BillingHelper.BillingStatusPending) {
                    state = R.string.app_text_subscription_pending;
                }
                ((TextView) row.findViewById(R.id.txt_SubscriptionState)).setText(state);
                Button btnSubscribe = row.findViewById(R.id.buttonSubscribe);
                btnSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the purchase of this row's product, with this activity as the
                        // host.
                        remotered.getBillingHelper().launchBillingFlow(SubscriptionActivity.this, productDetails);
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.listSubscriptions)).setAdapter(mAdapter);

        remotered.getBillingHelper().setCallback(this);
        // The list may still be null if the helper hasn't loaded products yet; the callback
        // handles that case.
        onBillingHelperProductDetailsLoaded(remotered.getBillingHelper().getProductDetailsList());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks again each time the screen becomes visible, not only when it is created.
        remotered.getBillingHelper().queryPurchases();
    }

    @Override
    protected void onDestroy() {
        // Clearing the callback before the activity goes leaves the helper with no reference to a
        // destroyed screen.
        remotered.getBillingHelper().setCallback(null);
        super.onDestroy();
    }

    @Override
    public void onBillingUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBillingHelperProductDetailsLoaded(final List<ProductDetails> productDetailsList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the rows instead of appending, so a repeated load doesn't duplicate
                // them.
                mAdapter.clear();
                if (productDetailsList != null) {
                    mAdapter.addAll(productDetailsList);
                }
                // The no-products text shows for a null list as well as an empty one.
                mTxtNoProducts.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
