/*
 * Lists stored geofences behind a location-permission gate. checkPremissionGranted picks the
 * permission that counts for the running Android version, and showPremissionRequest shows either
 * the list with its actions or a permission panel. The grant button requests permissions or opens
 * the app's settings page. Each permission result reruns the check, and one request code also
 * prompts to open settings. onResume reloads the list from GeofenceStore, rechecks permission and
 * calls registerGeofences on the helper created at the end of onCreate.
 */
package com.evnevio.remotered.android.UI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.evnevio.remotered.android.Geofences.GeofenceHelper;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;

public class GeofenceListActivity extends AppCompatActivity  {

    /**
     * Request codes: only LOCATION_PERMISSION_OPENSETTINGS leads onRequestPermissionsResult to
     * offer the settings page afterwards.
     */
    private static final int LOCATION_PERMISSION = 2;
    private static final int LOCATION_PERMISSION_OPENSETTINGS = 3;

    private Context mContext;
    private ListView lvGeofences;
    private GeofenceAdapter geofenceAdapter;
    GeofenceHelper mGeofenceHelper;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofencelist);
        mContext = this;

        View viewActionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setCustomView(viewActionbar);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        // Must be assigned before checkPremissionGranted runs, because showPremissionRequest
        // changes its visibility.
        lvGeofences = findViewById(R.id.listViewGeofences);

        geofenceAdapter = new GeofenceAdapter(this, GeofenceStore.getGeofences());
        lvGeofences.setAdapter(geofenceAdapter);

        Button btnAddGeofence = findViewById(R.id.buttonAddGeofence);
        btnAddGeofence.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same guard as a row tap in GeofenceAdapter: a geofence needs an instance to be
                // assigned to.
                if (InstanceStore.getInstances().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setMessage(R.string.app_geofence_noinstance_desc);
                    builder.setTitle(R.string.app_geofence_noinstance_title)
                            .setCancelable(true)
                            .setPositiveButton(R.string.app_action_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();
                } else {
                    // No request-id extra is added, so the editor looks up an empty id and edits a
                    // new GeofenceConfig if the store returns none.
                    Intent intent = new Intent(mContext.getApplicationContext(), GeofenceActivity.class);
                    startActivity(intent);
                }
            }
        });

        Button btnGrantPermissions = findViewById(R.id.buttonGrantPermissions);
        btnGrantPermissions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = mContext;
                // Up to Q (API 29), fine and background location are requested together under
                // LOCATION_PERMISSION. On R (API 30), only fine location is requested, and the
                // result leads to the settings prompt. Later versions request fine and coarse
                // location, also followed by the prompt. In every branch, if
                // shouldShowRequestPermissionRationale returns true, the settings page opens at
                // once instead of a request.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, LOCATION_PERMISSION);
                    } else {
                        openPermissionsSettingsPage();
                    }
                }
                else
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_OPENSETTINGS);
                    } else {
                        openPermissionsSettingsPage();
                    }
                }
                    else
                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_OPENSETTINGS);
                    } else {
                        openPermissionsSettingsPage();
                    }


            }
        });
        checkPremissionGranted();

        mGeofenceHelper = new GeofenceHelper(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The check reruns whatever the grant results are, so the panel or the list reflects the
        // new state.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkPremissionGranted();
        if (requestCode == LOCATION_PERMISSION_OPENSETTINGS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage(R.string.app_geofence_locationpermission_android_settingspage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.app_action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openPermissionsSettingsPage();
                        }
                    });

            builder.show();
        }
    }

    /**
     * Opens this app's details screen in system settings. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that screen out of the back stack and the recents list once the user leaves it.
     */
    private void openPermissionsSettingsPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Below M (API 23) nothing is changed and the layout stays as inflated. Up to P (API 28) fine
     * location decides. From Q onward background location decides. Example: on API 30 with only
     * fine location granted, the permission panel is shown.
     */
    private void checkPremissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Boolean granted =  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                showPremissionRequest(!granted);
            } else {
                Boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                showPremissionRequest(!granted);
            }
        }
    }

    private void showPremissionRequest(Boolean activateRequestLayout) {
        ConstraintLayout clGeofenceActions = findViewById(R.id.clGeofenceActions);
        ConstraintLayout clLocationPermissions = findViewById(R.id.clLocationPermissions);

        // Only Q and below swap in their own label text; newer versions keep the layout's text.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            TextView labelLocationPermission = findViewById(R.id.labelLocationPermission);
            labelLocationPermission.setText(R.string.app_geofence_locationpermission_android_29);
        }

        // The list and its actions are shown, or the permission panel is, but never both.
        if (activateRequestLayout) {
            lvGeofences.setVisibility(View.GONE);
            clGeofenceActions.setVisibility(View.GONE);
            clLocationPermissions.setVisibility(View.VISIBLE);
        } else {
            lvGeofences.setVisibility(View.VISIBLE);
            clGeofenceActions.setVisibility(View.VISIBLE);
            clLocationPermissions.setVisibility(View.GONE);
        }
    }

    public void onResume() {
        super.onResume();

        // Reloads from the store because the editor may have added or changed geofences while this
        // screen was paused.
        geofenceAdapter.setDataSource(GeofenceStore.getGeofences());
        geofenceAdapter.notifyDataSetChanged();

        checkPremissionGranted();

        // Runs on every resume, after the permission check, whatever that check showed.
        mGeofenceHelper.registerGeofences();
    }

    @Override
    public void onBackPressed() {
        // Leaves directly; this screen has no unsaved state.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
