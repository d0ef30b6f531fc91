/*
 * Settings screen with an auto-open switch stored under "autoopen", a cache-clearing button, and
 * buttons to subscriptions, geofences, the legal pages shown by HtmlActivity and the open-source
 * license list. The subscription and geofence buttons are hidden when their feature resources are
 * false. The geofence button opens GeofenceListActivity only when one of two geofencing
 * subscription statuses equals 1, and otherwise offers SubscriptionActivity. Both back and the
 * action bar's up arrow finish the activity.
 */
package com.evnevio.remotered.android.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.RemoteRedApplication;
import com.evnevio.remotered.android.remotered;

import java.io.File;

public class OptionsActivity extends AppCompatActivity {

    /**
     * Set to the activity so the listeners can create dialogs and a WebView, since inside them
     * this refers to the listener.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        mContext = this;
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        Switch autoOpenSwitch = findViewById(R.id.switchAutoOpen);
        autoOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = remotered.getPreferences().edit();
                editor.putBoolean("autoopen", isChecked);
                editor.apply();
            }
        });
        // The listener is attached first, so restoring the stored state here fires it and writes
        // the same value back.
        autoOpenSwitch.setChecked(remotered.getPreferences().getBoolean("autoopen", false));
        Button btnClearCache = findViewById(R.id.buttonClearCache);
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A throwaway WebView is created only to call clearCache(true), which also removes
                // WebView disk cache files for the app.
                WebView wv = new WebView(mContext);
                wv.clearCache(true);
                File cache = RemoteRedApplication.getAppContext().getCacheDir();
                // Then every entry of the app cache directory is logged, but only those whose
                // names start with "http-cache-" are deleted recursively.
                String[] children = cache.list();
                for (int i = 0; i < children.length; i++) {
                    Log.d("RemoteRED", "delete: " + children[i]);
                    if (children[i].startsWith("http-cache-")) {
                        deleteDirectory(new File(cache, children[i]));
                    }
                }
            }
        });
        Button btnSubscription = findViewById(R.id.buttonSubscription);
        btnSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OptionsActivity.this.getApplicationContext(), SubscriptionActivity.class);
                startActivity(i);
            }
        });
        // Hidden in builds without in-app billing, so subscriptions are unreachable from this
        // screen.
        if (!getResources().getBoolean(R.bool.app_function_inapp)) { btnSubscription.setVisibility(View.GONE); }
        Button btnGeofence = findViewById(R.id.buttonGeofences);
        btnGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the adapter's web view limit, but for geofencing: access needs
                // either of the two statuses to equal 1. Otherwise the dialog's OK button leads to
                // SubscriptionActivity.
                if (remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.geofencing.quater").intValue() != 1 && remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.geofencing.year").intValue() != 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.app_geofence_inapp)
                            .setTitle(R.string.app_inapp_geofence_title)
                            .setCancelable(true).setPositiveButton(R.string.app_action_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent in = new Intent(mContext, SubscriptionActivity.class);
                                    mContext.startActivity(in);
                                }
                            });
                    builder.show();
                } else {
                    Intent i = new Intent(OptionsActivity.this.getApplicationContext(), GeofenceListActivity.class);
                    startActivity(i);
                }
            }
        });
        if (!getResources().getBoolean(R.bool.app_function_geofence)) { btnGeofence.setVisibility(View.GONE); }
        Button btnLegalNotice = findViewById(R.id.buttonLegalNotice);
        btnLegalNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OptionsActivity.this.getApplicationContext(), HtmlActivity.class);
                // The "page" extra picks the content HtmlActivity shows; values used in these
                // files are help, legalnotice, tos and privacypolicy.
                i.putExtra("page", "legalnotice");
                startActivity(i);
            }
        });
        Button btnTOS = findViewById(R.id.buttonTOS);
        btnTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OptionsActivity.this.getApplicationContext(), HtmlActivity.class);
                i.putExtra("page", "tos");
                startActivity(i);
            }
        });
        Button btnPrivacyPolicy = findViewById(R.id.buttonPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OptionsActivity.this.getApplicationContext(), HtmlActivity.class);
                i.putExtra("page", "privacypolicy");
                startActivity(i);
            }
        });
        Button btnOpenSourceLicences = findViewById(R.id.buttonOpenSourceLicences);
        btnOpenSourceLicences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is set statically before launch because the licenses activity takes no
                // title through its intent here.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.app_text_options_opensourcelicenses));
                startActivity(new Intent(OptionsActivity.this.getApplicationContext(), OssLicensesMenuActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than through the default back handling.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; after finishing, the item is
        // still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. A null listFiles
     * result, for a plain file or an I/O error, skips straight to deleting dir itself. All delete
     * results are ignored, so anything that cannot be deleted stays without notice.
     */
    private static void deleteDirectory(File dir)
    {
        File[] allContents = dir.listFiles();
        if (allContents != null)
        {
            for (File file : allContents)
            {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

}
