/*
 * Persists ActionWidgets in the app's shared preferences, storing each widget's JSON text under
 * the key actionwidget_ followed by the widget id.
 */
package com.evnevio.remotered.android.Actions;

import android.content.SharedPreferences;
import android.util.Log;

import com.evnevio.remotered.android.remotered;

public class ActionWidgetStore {
    public static void saveActionWidget(ActionWidget actionWidget) {
        Log.d("RemoteRED","Saving actionWidget " + actionWidget.getWidgetId());
        SharedPreferences.Editor preferencesEditor = remotered.getPreferences().edit();
        String actionPreferenceKey = "actionwidget_" + actionWidget.getWidgetId();
        preferencesEditor.putString(actionPreferenceKey, actionWidget.toString());
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate getActionWidget sees the new value.
        preferencesEditor.apply();
    }

    public static ActionWidget getActionWidget(int widgetId) {
        ActionWidget actionWidget = null;
        String actionPreferenceKey = "actionwidget_" + widgetId;
        String actionWidgetString = remotered.getPreferences().getString(actionPreferenceKey, null);
        if (actionWidgetString != null) {
            actionWidget = new ActionWidget(actionWidgetString);
        } else {
            // When no entry is saved, an empty widget with that id is returned, so callers never
            // get null.
            actionWidget = new ActionWidget(widgetId);
        }

        return actionWidget;
    }
}
