/*
 * Home screen that lists stored instances through InstanceAdapter, with buttons for adding an
 * instance, options and help, and a swipe-to-refresh that re-requests every instance's
 * informations. onCreate builds the UI and then either sends the user to AcceptLegalActivity while
 * "legalaccept" is below 1, or, with auto-open on and the last opened hash found in InstanceStore,
 * starts WebUIActivity directly. onResume reloads the list from InstanceStore, requests
 * informations for each instance with this activity as callback, refreshes purchases and may offer
 * the notification permission once. Each completed request only redraws the list on the UI thread.
 */
package com.evnevio.remotered.android.UI;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.API.APIHelperGetInstanceInformationsCallback;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements APIHelperGetInstanceInformationsCallback {

    /**
     * Request code passed to requestPermissions for the notification permission.
     */
    private static final int NOTIFICATION_PERMISSION = 1;

    private ListView lvInstances;
    private InstanceAdapter instanceAdapter;
    /**
     * Assigned in onResume; the refresh listener iterates it and relies on onResume having run
     * before any swipe.
     */
    private ArrayList<Instance> instances;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locked to portrait, so rotation does not recreate the activity and repeat onCreate's
        // auto-open or legal redirect.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        lvInstances = findViewById(R.id.lst_Instances);
        // Passing null makes the adapter start empty until onResume supplies the store's list.
        instanceAdapter = new InstanceAdapter(MainActivity.this, null);
        lvInstances.setAdapter(instanceAdapter);
        SwipeRefreshLayout srlInstances = this.findViewById(R.id.srl_Instances);
        // Captured so the anonymous listeners can pass the activity itself as callback and as
        // dialog context.
        final MainActivity activity = this;
        srlInstances.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped immediately; the requests finish later and report through
                // onGetInstanceInformationsComplete.
                srlInstances.setRefreshing(false);
                for (Instance instance : instances) {
                    APIHelper.getInstanceInformations(instance, activity.getApplicationContext(), activity);
                }
            }
        });
        Button btnAddInstance = findViewById(R.id.buttonAddInstance);
        btnAddInstance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding an instance requires a network; otherwise only the no-network message
                // appears.
                if (APIHelper.networkAvailable(MainActivity.this.getApplicationContext())) {
                    Intent i = new Intent(MainActivity.this.getApplicationContext(), AddInstanceActivity.class);
                    startActivity(i);
                } else {
                    APIHelper.showNoNetworkMessage(activity);
                }
            }
        });
        Button btnOptions = findViewById(R.id.buttonOptions);
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this.getApplicationContext(), OptionsActivity.class);
                startActivity(i);
            }
        });
        Button btnHelp = findViewById(R.id.buttonHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this.getApplicationContext(), HtmlActivity.class);
                i.putExtra("page", "help");
                startActivity(i);
            }
        });

        // Until the legal terms are accepted, return skips auto-open so the web view is not
        // launched over the acceptance screen; onResume still runs afterwards.
        if (remotered.getPreferences().getInt("legalaccept", 0) < 1) {
            Intent i = new Intent(this.getApplicationContext(), AcceptLegalActivity.class);
            startActivity(i);
            return;
        }

        if (remotered.getPreferences().getBoolean("autoopen", false)) {
            // The empty default means no hash is stored. getInstance returning null, for example
            // for a hash whose instance was deleted, also skips the launch.
            String hash = remotered.getPreferences().getString("lastopeninstancehash", "");
            if (!hash.equals("")) {
                Instance i = InstanceStore.getInstance(hash);
                if (i != null) {
                    Intent intent = new Intent(this.getApplicationContext(), WebUIActivity.class);
                    intent.putExtra("instancehash", i.getInstancehash());
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so instances added or removed in other screens show up; the
        // adapter and this field share the same list reference.
        instances = InstanceStore.getInstances();
        instanceAdapter.setDataSource(instances);
        instanceAdapter.notifyDataSetChanged();
        for (Instance instance : instances) {
            APIHelper.getInstanceInformations(instance, getApplicationContext(), this);
        }
        // These boolean resources switch features per build; purchases are queried only when
        // in-app billing is enabled.
        if (getResources().getBoolean(R.bool.app_function_inapp)) {
            remotered.getBillingHelper().queryPurchases();
        }

        if (getResources().getBoolean(R.bool.app_function_notifications)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Prompts at most once: the asked flag is saved as soon as the dialog is shown,
                // whatever the answer. If the permission is already granted, the flag stays unset
                // and nothing is shown.
                if (!remotered.getPreferences().getBoolean("notification_permission_asked", false)) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        final MainActivity activity = this;
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_inapp_notification_title)
                                .setMessage(R.string.app_inapp_notification_desc)
                                .setPositiveButton(R.string.app_action_allow, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
                                    }
                                })
                                .setNegativeButton(R.string.app_action_no, null)
                                .show();
                        SharedPreferences.Editor editor = remotered.getPreferences().edit();
                        editor.putBoolean("notification_permission_asked", true);
                        editor.apply();
                    }
                }
            }
        }

    }

    @Override
    public void onGetInstanceInformationsComplete(Boolean result, Instance instance) {
        // Completions may arrive off the UI thread, so the redraw is posted with runOnUiThread.
        // The result flag and instance are not inspected; each completion redraws the whole list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instanceAdapter.notifyDataSetChanged();
            }
        });
    }

}
