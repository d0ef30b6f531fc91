/*
 * Edits one geofence. It is loaded from GeofenceStore by the "geofenceRequestid" intent extra, or
 * a new GeofenceConfig is used when none is found, and its name, radius and instance fill the
 * form. The radius watcher and the map listeners write radius and coordinates straight into
 * mGeofenceConfig as the user edits, and the marker and circle mirror them on the map. Leaving by
 * back or the home button first runs checkGeofenceFields, and only when that passes does
 * storeGeofence copy the name and the chosen instance hash into the config and add it to the
 * store.
 */
package com.evnevio.remotered.android.UI;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;

import java.util.ArrayList;

public class GeofenceActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Context mContext;
    private GoogleMap mMap;
    /**
     * Null until the first coordinate is set; createOrUpdateMarker creates it together with
     * mMapCircle, so a non-null marker means a non-null circle.
     */
    private Marker mMapMarker;
    private Circle mMapCircle;

    private EditText mEtName;
    private EditText mEtRadius;
    /**
     * Parallel lists filled in the same loop, so index i in mInstanceNames and in mInstanceHahes
     * refers to the same instance; storeGeofence relies on this.
     */
    private final ArrayList<String> mInstanceNames = new ArrayList<>();
    private final ArrayList<String> mInstanceHahes = new ArrayList<>();
    private Spinner mSpinnerInstance;

    /**
     * The geofence being edited, shared by the radius watcher, the map listeners and
     * storeGeofence, which all write to it directly.
     */
    private GeofenceConfig mGeofenceConfig;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);
        mContext = this;

        View viewActionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setCustomView(viewActionbar);
            actionbar.setDisplayShowCustomEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        String geofenceRequestId = "";

        if (extras != null)
            geofenceRequestId = extras.getString("geofenceRequestid");

        mGeofenceConfig = GeofenceStore.getGeofence(geofenceRequestId);
        // No stored geofence for the id means a new one is being added, so a fresh config is
        // edited instead.
        if (mGeofenceConfig == null) {
            mGeofenceConfig = new GeofenceConfig();
        }

        mEtName = findViewById(R.id.inputGeofenceName);
        mEtName.setText(mGeofenceConfig.getName());

        mEtRadius = findViewById(R.id.inputGeofenceRadius);
        mEtRadius.setText(String.valueOf(mGeofenceConfig.getRadius()));

        mSpinnerInstance = findViewById(R.id.spinnerInstance);

        int selectedItem = 0;
        // A repeated name gets its hash appended so every spinner entry is distinct, because
        // storeGeofence finds the index with indexOf on the display string. Example: two instances
        // named "Home" with hashes a1 and b2 become "Home" and "Home (b2)".
        for (Instance instancevalue : InstanceStore.getInstances()) {
            if (!mInstanceNames.contains(instancevalue.getInstancename()))
                mInstanceNames.add(instancevalue.getInstancename());
            else
                mInstanceNames.add(instancevalue.getInstancename() + " (" + instancevalue.getInstancehash() + ")");
            mInstanceHahes.add(instancevalue.getInstancehash());

            // Selects the last instance whose hash matches the geofence; with no match (for
            // example a new geofence) the first entry stays selected.
            if (instancevalue.getInstancehash().equals(mGeofenceConfig.getInstancehash())) {
                selectedItem = mInstanceHahes.size() - 1;
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.instance_spinner_dropdown_item);
        String[] instancesNamesArray = new String[mInstanceNames.size()];
        spinnerArrayAdapter.addAll(mInstanceNames.toArray(instancesNamesArray));
        mSpinnerInstance.setAdapter(spinnerArrayAdapter);
        mSpinnerInstance.setSelection(selectedItem);

        mEtRadius.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Empty, non-numeric or out-of-int-range text leaves radius at 0, which
                // checkGeofenceFields rejects. Example: "12a" gives 0, "250" gives 250 metres on
                // the circle.
                int radius = 0;
                try {
                    radius = Integer.parseInt(s.toString());
                } catch (Exception ignored) {}

                mGeofenceConfig.setRadius(radius);
                // The circle exists only after a coordinate has been set on the map, so earlier
                // edits only update the config.
                if (mMapCircle != null) {
                    mMapCircle.setRadius(radius);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later; until then mMap is null and no marker can be drawn.
        mapFragment.getMapAsync(this);
    }

    /**
     * Later checks overwrite errMsgId, so only one message is shown, with name ranking over radius
     * and radius over coordinates. Example: empty name and no coordinates shows the no-name
     * message. A latitude or longitude of exactly 0 counts as unset. OK keeps the user editing;
     * Cancel closes without storing. Returns false whenever a dialog is shown.
     */
    private boolean checkGeofenceFields() {
        int errMsgId = 0;
        if (mGeofenceConfig.getLatitude() == 0 || mGeofenceConfig.getLongitude() == 0) {
            errMsgId = R.string.app_geofence_error_nocoordinate;
        }
        if (mEtRadius.getText().toString().equals("") || mGeofenceConfig.getRadius() == 0) {
            errMsgId = R.string.app_geofence_error_noradius;
        }
        if (mEtName.getText().toString().equals("")) {
            errMsgId = R.string.app_geofence_error_noname;
        }

        if (errMsgId != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(errMsgId)
                    .setCancelable(true)
                    .setPositiveButton(R.string.app_action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.app_action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            builder.show();

            return false;
        }

        return true;
    }

    private void storeGeofence() {
        mGeofenceConfig.setName(mEtName.getText().toString());
        // getSelectedItem returns the display string, and its index in mInstanceNames is also the
        // index of its hash in mInstanceHahes. With no instances nothing is selected, and the
        // geofence keeps its instance.
        int index = mInstanceNames.indexOf(mSpinnerInstance.getSelectedItem());
        String selectedInstanceHash = index < 0 ? mGeofenceConfig.getInstancehash() : mInstanceHahes.get(index);
        mGeofenceConfig.setInstancehash(selectedInstanceHash);

        // Called only after checkGeofenceFields passed, so the stored config has a name, a nonzero
        // radius and coordinates.
        GeofenceStore.addGeofence(mGeofenceConfig);
    }

    @Override
    public void onBackPressed() {
        if (checkGeofenceFields()) {
            storeGeofence();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handled like the back button; the result of super is still returned.
                if (checkGeofenceFields()) {
                    storeGeofence();
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * It enables the location layer if permitted, lets the user place or drag the geofence
     * marker and shows the stored geofence, if it has coordinates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        // Without fine location permission the map works but shows no my-location layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // A tap moves the geofence centre to the tapped point.
                mGeofenceConfig.setLatitude(point.latitude);
                mGeofenceConfig.setLongitude(point.longitude);
                createOrUpdateMarker(point);
            }
        });

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {}

            @Override
            public void onMarkerDrag(Marker marker) {}

            @Override
            public void onMarkerDragEnd(Marker marker) {
                mGeofenceConfig.setLatitude(marker.getPosition().latitude);
                mGeofenceConfig.setLongitude(marker.getPosition().longitude);
                // Recentres the circle on the position where the marker was dropped.
                createOrUpdateMarker(marker.getPosition());
            }
        });

        // Same zero test as checkGeofenceFields, so a new geofence shows no marker until the user
        // taps; an existing one is shown at zoom level 15.
        if (mGeofenceConfig.getLatitude() != 0 && mGeofenceConfig.getLongitude() != 0) {
            LatLng coordinates = new LatLng(mGeofenceConfig.getLatitude(), mGeofenceConfig.getLongitude());
            createOrUpdateMarker(coordinates);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 15));
        }
    }

    /**
     * The first call creates the draggable marker and a circle with the current radius; later
     * calls only move both. The stroke is opaque red and the fill is the same red at alpha 96 of
     * 255.
     */
    private void createOrUpdateMarker(LatLng coordinates) {
        if (mMapMarker == null) {
            mMapMarker = mMap.addMarker(new MarkerOptions()
                    .position(coordinates)
                    .draggable(true));

            mMapCircle = mMap.addCircle(new CircleOptions()
                    .center(coordinates)
                    .radius(mGeofenceConfig.getRadius())
                    .strokeWidth(1f)
                    .strokeColor(Color.argb(255, 237, 53, 48))
                    .fillColor(Color.argb(96, 237, 53, 48)));
        } else {
            mMapMarker.setPosition(coordinates);
            mMapCircle.setCenter(coordinates);
        }
    }
}
