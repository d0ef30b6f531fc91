/*
 * Backs the geofence list. Each row shows a geofence name, and tapping a row opens
 * GeofenceActivity with that geofence's request id, or shows a dialog when no instance exists. The
 * row's delete button unregisters the geofence through GeofenceHelper, removes it from
 * GeofenceStore and from the adapter's list, then redraws.
 */
package com.evnevio.remotered.android.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Geofences.GeofenceHelper;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;

import java.util.ArrayList;

public class GeofenceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Replaced by setDataSource on each resume of the list screen; the delete handler removes from
     * whichever list is current.
     */
    private ArrayList<GeofenceConfig> mDataSource;
    private LayoutInflater mInflater;

    public void setDataSource(ArrayList<GeofenceConfig> mDataSource) {
        this.mDataSource = mDataSource;
    }

    public GeofenceAdapter(Context context, ArrayList<GeofenceConfig> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call, and its listeners capture this geofenceConfig and
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        GeofenceConfig geofenceConfig = (GeofenceConfig) getItem(position);

        GeofenceAdapter.ViewHolder holder = new GeofenceAdapter.ViewHolder();
        View rowView;
        rowView = mInflater.inflate(R.layout.listitem_geofence, parent, false);

        holder.txtName = rowView.findViewById(R.id.txt_GeofenceName);
        holder.btDelete = rowView.findViewById(R.id.buttonDelete);

        holder.txtName.setText(geofenceConfig.getName());

        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Editing a geofence needs an instance to pick in the spinner, so with none the
                // user gets an explanation instead.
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
                    Intent intent = new Intent(mContext, GeofenceActivity.class);
                    // The key must match the extra that GeofenceActivity reads.
                    intent.putExtra("geofenceRequestid", geofenceConfig.getRequestid());
                    mContext.startActivity(intent);
                }
            }
        });

        holder.btDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The geofence is unregistered first, then dropped from the store, then removed
                // from the list at the captured position. notifyDataSetChanged rebinds every row,
                // so the positions captured by the remaining rows match the shortened list again.
                GeofenceHelper geofenceHelper = new GeofenceHelper(mContext);
                geofenceHelper.removeGeofence(geofenceConfig);

                GeofenceStore.removeGeofence(geofenceConfig.getRequestid());
                mDataSource.remove(position);
                GeofenceAdapter.this.notifyDataSetChanged();

            }
        });
        return rowView;
    }

    private static class ViewHolder {
        public TextView txtName;
        public ImageButton btDelete;
    }
}
