/*
 * Renders home-screen widgets whose buttons each carry one stored action, and runs that action
 * when a button is tapped. update builds each widget from ActionWidgetStore and gives every button
 * a broadcast back to this provider holding the action's JSON string. onReceive sends that
 * broadcast through isConfiguredAction and performAction to APIHelper, which reports back through
 * onPostActionComplete. While neither checked SKU is purchased, a success counter in the app
 * preferences grows. Once it reaches 10, every widget is redrawn with the in-app notice in place
 * of its config button.
 */
package com.evnevio.remotered.android.UI;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;

import com.android.billingclient.api.Purchase;
import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.API.APIHelperPostActionCallback;
import com.evnevio.remotered.android.Actions.Action;
import com.evnevio.remotered.android.Actions.ActionWidget;
import com.evnevio.remotered.android.Actions.ActionWidgetStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.util.Random;

public class ActionWidgetProvider extends AppWidgetProvider implements APIHelperPostActionCallback {
    public static final String ACTION_WIDGET_ID = "ACTION_WIDGET_ID";
    public static final String ACTION_JSONSTRING = "ACTION_JSONSTRING";

    /**
     * Sends one redraw broadcast per placed instance of this widget; with no widgets placed the
     * array is empty and nothing is sent.
     */
    public static void setUpdateWidgetIntentForAllWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(remotered.getContext());
        int widgetIds[] = appWidgetManager.getAppWidgetIds(
                new ComponentName(remotered.getContext(), ActionWidgetProvider.class));
        for(int widgetId : widgetIds) {
            setUpdateWidgetIntent(widgetId);
        }
    }

    /**
     * onReceive checks the ACTION_WIDGET_ID extra first, so this broadcast redraws only this one
     * widget instead of going through the standard onUpdate dispatch.
     */
    public static void setUpdateWidgetIntent(int widgetId) {
        Intent i = new Intent();
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.putExtra(ACTION_WIDGET_ID, widgetId);
        remotered.getContext().sendBroadcast(i);
    }

    /**
     * Buttons are packed into row layouts in action order, and an action whose getNewrow() is true
     * closes the current row after itself. For actions A, B (newrow) and C this gives rows [A, B]
     * and [C].
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final ActionWidget actionWidget = ActionWidgetStore.getActionWidget(appWidgetId);
        final Random random = new Random();

        final RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_action
        );
        // Clears rows left from a previous render so that redraws don't stack duplicate rows.
        remoteViews.removeAllViews(R.id.llWidgetMain);

        RemoteViews remoteViewsRow = new RemoteViews(
                context.getPackageName(),
                R.layout.widget_action_row
        );

        for (Action action : actionWidget.getActions()) {
            RemoteViews remoteViewsButton = new RemoteViews(
                    context.getPackageName(),
                    R.layout.widget_action_button
            );

            remoteViewsButton.setCharSequence(R.id.buttonActionWidget, "setText", action.getName());
            // Looks up the drawable by the name the action stores; getIdentifier returns 0 when no
            // drawable has that name.
            remoteViewsButton.setInt(R.id.buttonActionWidget, "setBackgroundResource", context.getResources().getIdentifier(action.getButtonShapeName(), "drawable", context.getPackageName()));
            if(action.isBlackButtonStyle()) {
                remoteViewsButton.setTextColor(R.id.buttonActionWidget, Color.BLACK);
            }

            Intent actionwidgetIntent = new Intent(context, this.getClass());
            actionwidgetIntent.putExtra(ACTION_JSONSTRING, action.toString());
            // A random request code keeps each button's PendingIntent distinct. Android treats
            // intents that differ only in extras as the same PendingIntent, so with a shared code
            // FLAG_UPDATE_CURRENT would give every button the JSON of the last one.
            remoteViewsButton.setOnClickPendingIntent(
                    R.id.buttonActionWidget,
                    PendingIntent.getBroadcast(context, random.nextInt(), actionwidgetIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
            );

            remoteViewsRow.addView(R.id.llWidgetRow, remoteViewsButton);
            if(action.getNewrow()) {
                remoteViews.addView(R.id.llWidgetMain, remoteViewsRow);
                remoteViewsRow = new RemoteViews(
                        context.getPackageName(),
                        R.layout.widget_action_row
                );
            }
        }

        // The open row is always added, so a widget with no actions, or whose last action starts a
        // new row, ends with an empty row.
        remoteViews.addView(R.id.llWidgetMain, remoteViewsRow);

        // By default the config button is shown and the notice hidden; the check below swaps the
        // two.
        remoteViews.setViewVisibility(R.id.txt_inAppNecessary, View.GONE);
        remoteViews.setViewVisibility(R.id.buttonWidgetConfig, View.VISIBLE);

        // Example: with neither SKU purchased and a stored count of 10, the notice is shown and
        // the config button hidden. A count of 9, or either SKU purchased, keeps the defaults.
        if(remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.quater") != Purchase.PurchaseState.PURCHASED &&
                remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.year") != Purchase.PurchaseState.PURCHASED &&
                remotered.getPreferences().getInt("com.evnevio.nodered-remote-android.actioncount", 0) >= 10) {
            remoteViews.setViewVisibility(R.id.txt_inAppNecessary, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.buttonWidgetConfig, View.GONE);
        }

        Intent configIntent = new Intent(context, ActionWidgetConfigActivity.class);
        configIntent.putExtra(ACTION_WIDGET_ID, appWidgetId);
        remoteViews.setOnClickPendingIntent(
                R.id.buttonWidgetConfig,
                PendingIntent.getActivity(context, random.nextInt(), configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for(int i=0; i<appWidgetIds.length; i++) {
            update(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Order matters here: the redraw request is tested before the action tap. Only intents
        // carrying neither extra reach the standard AppWidgetProvider dispatch.
        if(intent.hasExtra(ACTION_WIDGET_ID)) {
            int appWidgetId = intent.getExtras().getInt(ACTION_WIDGET_ID);
            update(context, AppWidgetManager.getInstance(context), appWidgetId);
            return;
        }

        if(intent.hasExtra(ACTION_JSONSTRING)) {
            String actionJsonString = intent.getExtras().getString(ACTION_JSONSTRING);
            // Only JSON that matches an action currently placed on a widget is executed; any other
            // string is dropped.
            if (actionJsonString == null || !isConfiguredAction(context, actionJsonString)) {
                return;
            }
            Action action = new Action(actionJsonString);
            performAction(action, context);
            return;
        }

        super.onReceive(context, intent);
    }

    /**
     * Compares the string exactly against each action's toString() across all placed widgets,
     * skipping widgets that have no stored configuration.
     */
    private static boolean isConfiguredAction(Context context, String actionJsonString) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ActionWidgetProvider.class));
        for (int widgetId : widgetIds) {
            ActionWidget actionWidget = ActionWidgetStore.getActionWidget(widgetId);
            if (actionWidget == null) {
                continue;
            }
            for (Action action : actionWidget.getActions()) {
                if (actionJsonString.equals(action.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void performAction(Action action, Context context) {
        // Passes this provider as the callback, so the result arrives in onPostActionComplete.
        APIHelper.postAction(action, context, this);
    }

    @Override
    public void onPostActionComplete(Boolean success, String error, Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Success gets a single 100 ms vibration; failure gets the waveform below.
        if(success) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100,VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(100);
            }

            SharedPreferences.Editor editor = remotered.getPreferences().edit();
            // The counter grows only while neither SKU is purchased; a purchase resets it to 0
            // through the final apply.
            if(remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.quater") != Purchase.PurchaseState.PURCHASED &&
                    remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.year") != Purchase.PurchaseState.PURCHASED) {
                int actionCount = remotered.getPreferences().getInt("com.evnevio.nodered-remote-android.actioncount", 0);
                actionCount++;
                editor.putInt("com.evnevio.nodered-remote-android.actioncount", actionCount);
                editor.apply();
                // Redraws every widget once the count reaches 10, for example going from 9 to 10,
                // so that update swaps in the in-app notice.
                if (actionCount >= 10) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    this.onUpdate(context,
                            appWidgetManager,
                            appWidgetManager.getAppWidgetIds(new ComponentName(context, ActionWidgetProvider.class))
                    );
                }
            } else {
                editor.putInt("com.evnevio.nodered-remote-android.actioncount", 0);
            }
            editor.apply();
        } else {
            // Timings in ms alternate wait and buzz: wait 0, buzz 150, pause 100, buzz 150, pause
            // 100, buzz 300. The -1 plays the pattern once without repeating.
            long pattern[] = new long[]{0, 150, 100, 150, 100, 300 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }
}
