/*
 * Holds one widget button's settings (name, action, value, instancehash, style, newrow) and
 * converts them to and from a flat JSON object whose keys are the public constants. The owning
 * ActionWidget serializes each Action with toString and rebuilds it through the (ActionWidget,
 * String) constructor. The style string, split on '-', drives the button shape resource name and
 * the black-or-white check.
 */
package com.evnevio.remotered.android.Actions;

import com.evnevio.remotered.android.remotered;

import org.json.JSONObject;

public class Action {
    public static final String ActionDataKeyName = "name";
    public static final String ActionDataKeyAction = "action";
    public static final String ActionDataKeyValue = "value";
    public static final String ActionDataKeyInstancehash = "instancehash";
    public static final String ActionDataKeyStyle = "style";
    public static final String ActionDataKeyNewrow = "newrow";

    /**
     * Points back to the owning widget; it is null when the Action is built from the
     * single-argument string constructor.
     */
    private ActionWidget actionWidget;

    private String name;
    private String action;
    private String value;
    private String instancehash;
    private String style;
    private Boolean newrow;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getInstancehash() {
        return instancehash;
    }
    public void setInstancehash(String instancehash) {
        this.instancehash = instancehash;
    }
    public String getStyle() {
        return style;
    }
    public void setStyle(String style) {
        this.style = style;
    }
    public Boolean getNewrow() {
        return newrow;
    }
    public void setNewrow(Boolean newrow) {
        this.newrow = newrow;
    }

    public ActionWidget getActionWidget() {
        return actionWidget;
    }

    /**
     * Creates a blank action for the widget. The style comes from the stored preference for new
     * actions and falls back to white-blue-600.
     */
    public Action(ActionWidget actionWidget) {
        this.actionWidget = actionWidget;
        this.name = "";
        this.action = "";
        this.value = "";
        this.instancehash = "";
        this.style = remotered.getPreferences().getString("actionwidget_newactionstyle", "white-blue-600");
        this.newrow = false;
    }

    public Action(String actionDataString) {
        this(null, actionDataString);
    }

    /**
     * Reads the keys in order. If one is missing or has the wrong type, the exception is printed
     * and that field and every field after it stay null.
     */
    public Action(ActionWidget actionWidget, String actionDataString) {
        try {
            this.actionWidget = actionWidget;
            JSONObject actionData = new JSONObject(actionDataString);
            this.name = actionData.getString(ActionDataKeyName);
            this.action = actionData.getString(ActionDataKeyAction);
            this.value = actionData.getString(ActionDataKeyValue);
            this.instancehash = actionData.getString(ActionDataKeyInstancehash);
            this.style = actionData.getString(ActionDataKeyStyle);
            this.newrow = actionData.getBoolean(ActionDataKeyNewrow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject actionData = new JSONObject();
        try {
            actionData.put(ActionDataKeyName, name);
            actionData.put(ActionDataKeyAction, action);
            actionData.put(ActionDataKeyValue, value);
            actionData.put(ActionDataKeyInstancehash, instancehash);
            actionData.put(ActionDataKeyStyle, style);
            // newrow is stored as a JSON boolean, not a string, so the parse constructor reads it
            // back with getBoolean.
            actionData.put(ActionDataKeyNewrow, newrow);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionData.toString();
    }

    /**
     * Maps the colour parts of style to a shape name, so style needs at least one '-'. For
     * white-blue-600 the split gives [white, blue, 600] and the result is
     * action_button_shape_blue600; for black-red it is action_button_shape_red.
     */
    public String getButtonShapeName() {
        // Limit -1 keeps trailing empty parts, so white-blue- yields three parts with an empty
        // third.
        String[] styleData = style.split("\\-", -1);
        String styleNameString = "action_button_shape_" + styleData[1];
        if (styleData.length > 2) {
            styleNameString +=  styleData[2];
        }
        return styleNameString;
    }

    /**
     * Only the first part counts: black-blue-600 gives true and white-blue-600 gives false.
     */
    public Boolean isBlackButtonStyle() {
        String[] styleData = style.split("\\-", -1);
        return styleData[0].equals("black");
    }
}
