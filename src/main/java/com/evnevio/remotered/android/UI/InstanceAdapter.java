/*
 * Supplies a ListView with one row per Instance, showing its name, the app info text from its
 * informations object and a status view tinted by whether that object exists and reports
 * connected. A tap checks two subscription statuses through the billing helper. When neither
 * equals 1 and the stored open counter is above 10, it shows a dialog leading to
 * SubscriptionActivity. Otherwise it opens WebUIActivity for the instance's hash if a network is
 * available. A long press asks for confirmation, then removes the instance from InstanceStore and
 * from the adapter's list.
 */
package com.evnevio.remotered.android.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;

public class InstanceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so the long-press removal also changes the list object the
     * caller handed in.
     */
    private ArrayList<Instance> mDataSource;

    /**
     * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as
     * MainActivity.onResume does. Unlike the constructor, a null argument is stored as is.
     */
    public void setDataSource(ArrayList<Instance> dataSource) {
        mDataSource = dataSource;
    }

    public InstanceAdapter(Context context, ArrayList<Instance> items) {
        // Starts from an empty list so a null items argument, as MainActivity passes, yields zero
        // rows instead of failing in getCount.
        mDataSource = new ArrayList<>();
        mContext = context;
        if (items != null) mDataSource = items;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The id is just the position, so ids of later rows shift down by one when an earlier
        // instance is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Instance instance = mDataSource.get(position);

        ViewHolder holder = new ViewHolder();

        // A new row is inflated on every call, so the listeners set below always capture this
        // position's instance.
        convertView = mInflater.inflate(R.layout.listitem_instance, parent, false);
        holder.viewInstanceStatus = convertView.findViewById(R.id.view_InstanceStatus);
        holder.txtInstanceName = convertView.findViewById(R.id.txt_InstanceName);
        holder.txtInstanceInfo = convertView.findViewById(R.id.txt_InstanceInfo);

        holder.txtInstanceName.setText(instance.getInstancename());

        // Three states: no informations gives the not-available tint and empty text; otherwise the
        // tint follows getConnected and the text is the app info.
        if (instance.getInstanceInformations() != null) {
            holder.txtInstanceInfo.setText(instance.getInstanceInformations().getAppinfo());
            if (instance.getInstanceInformations().getConnected()) {
                holder.viewInstanceStatus.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.colorConnectedTrue));
            } else {
                holder.viewInstanceStatus.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.colorConnectedFalse));
            }
        } else {
            holder.viewInstanceStatus.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.colorConnectedNA));
            holder.txtInstanceInfo.setText("");
        }

        int visible = View.VISIBLE;
        // Collapses the info line whenever its text is empty, which always happens in the
        // null-informations branch above.
        if (holder.txtInstanceInfo.getText().length() <= 0) { visible = View.GONE; }
        holder.txtInstanceInfo.setVisibility(visible);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Becomes false only when the unsubscribed open limit is exceeded.
                Boolean openwebview = true;

                // Without a subscription the web view may only be opened a limited number of times
                if (remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.quater").intValue() != 1 && remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.year").intValue() != 1) {
                    int count = remotered.getPreferences().getInt("com.evnevio.nodered-remote-android.openwebviewcount", 0);
                    // Strictly greater than 10, so stored counts 0 through 10 still open the web
                    // view and 11 is the first to be blocked.
                    if (count > 10) {
                        openwebview = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.app_text_inapp_testover_access)
                                .setTitle(R.string.app_text_inapp_testover)
                                .setCancelable(true).setPositiveButton(R.string.app_action_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK both dismisses the dialog and sends the user to
                                        // SubscriptionActivity; the web view is not opened.
                                        dialog.cancel();
                                        Intent in = new Intent(mContext, SubscriptionActivity.class);
                                        mContext.startActivity(in);
                                    }
                                });
                        builder.show();
                    }
                }

                if (openwebview) {
                    // Without a network nothing is launched and only the no-network message is
                    // shown.
                    if (APIHelper.networkAvailable(mContext)) {
                        Intent intent = new Intent(mContext, WebUIActivity.class);
                        // WebUIActivity receives only the hash under the key "instancehash", the
                        // same key MainActivity uses for auto-open.
                        intent.putExtra("instancehash", instance.getInstancehash());
                        mContext.startActivity(intent);
                    } else {
                        APIHelper.showNoNetworkMessage(mContext);
                    }
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Not cancelable, so the dialog closes only through yes or no.
                builder.setMessage(R.string.app_text_main_deleteinstance_message)
                        .setTitle(R.string.app_text_main_deleteinstance_title)
                        .setCancelable(false)
                        .setNegativeButton(R.string.app_action_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(R.string.app_action_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Removes from the persistent store first, then from the
                                        // in-memory list by object, then redraws so the row
                                        // disappears at once.
                                        InstanceStore.removeInstance(instance.getInstancehash());
                                        mDataSource.remove(instance);
                                        notifyDataSetChanged();
                                    }
                                });
                builder.show();
                // Returning true consumes the long press, so the click listener does not also fire
                // and open the web view.
                return true;
            }
        });

        return convertView;
    }

    /**
     * Holds the three views looked up for one row in getView.
     */
    private static class ViewHolder {
        View viewInstanceStatus;
        TextView txtInstanceName;
        TextView txtInstanceInfo;
    }

}
