/*
 * Groups the ordered Actions of one widget, identified by widgetId, and round-trips them through
 * JSON. The actions are stored as a JSON array of strings, each string being one Action's own JSON
 * text. Parsing therefore decodes twice, and every rebuilt Action gets this widget as its owner.
 */
package com.evnevio.remotered.android.Actions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionWidget {
    public static final String ActionWidgetDataKeyActions = "actions";
    public static final String ActionWidgetDataKeyWidgetId = "widgetid";
    private int widgetId;
    private ArrayList<Action> actions;

    public ArrayList<Action> getActions() {
        return actions;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void removeAction(Action action) {
        actions.remove(action);
    }

    /**
     * Moves the action one step by removing it and reinserting it at the shifted index. For
     * example, moving B up in [A, B, C] gives pos 0 and [B, A, C]. Moving C down gives pos 3,
     * which equals the size, so nothing changes.
     */
    public void moveAction(Action action, Boolean up) {
        int pos = actions.indexOf(action);
        if (up) {
            pos--;
            if (pos < 0) {
                return;
            }
        } else {
            pos++;
            if (pos >= actions.size()) {
                return;
            }
        }

        actions.remove(action);
        actions.add(pos, action);
    }

    public ActionWidget(int widgetId) {
        this.widgetId = widgetId;
        this.actions = new ArrayList<>();
    }

    public ActionWidget(String actionWidgetString) {
        try {
            JSONObject actionWidgetData = new JSONObject(actionWidgetString);

            // The actions value is read as text and reparsed as an array. Each element must be a
            // string, or the cast below throws and parsing stops.
            JSONArray actionDataStrings = new JSONArray(actionWidgetData.getString(ActionWidgetDataKeyActions));
            actions = new ArrayList<Action>();

            for (int i=0; i<actionDataStrings.length(); i++) {
                String actionDataString = (String)actionDataStrings.get(i);
                Action action = new Action(this, actionDataString);
                actions.add(action);
            }

            // If parsing fails before or at this line, widgetId stays 0.
            widgetId = actionWidgetData.getInt(ActionWidgetDataKeyWidgetId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject actionWidgetData = new JSONObject();
        try {
            JSONArray actionDataStrings = new JSONArray();
            for (Action action: actions) {
                // Each action is added as its JSON text rather than as a nested object, which
                // matches the string cast in the parse constructor.
                actionDataStrings.put(action.toString());
            }
            actionWidgetData.put(ActionWidgetDataKeyActions, actionDataStrings);
            actionWidgetData.put(ActionWidgetDataKeyWidgetId, widgetId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionWidgetData.toString();
    }

}
