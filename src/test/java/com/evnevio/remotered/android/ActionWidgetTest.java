/*
 * Robolectric tests drive ActionWidgetConfigActivity through its list and dialog. They then check
 * both the actions saved in ActionWidgetStore and the widget views drawn by ActionWidgetProvider.
 * setUp creates a widget through the shadow AppWidgetManager and starts the screen with its id, so
 * each test begins with an empty widget.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.evnevio.remotered.android.Actions.Action;
import com.evnevio.remotered.android.Actions.ActionWidgetStore;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.ActionWidgetConfigActivity;
import com.evnevio.remotered.android.UI.ActionWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionWidgetTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private ActionWidgetConfigActivity screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The shadow gives the widget an id and keeps the views it was last drawn with, which
        // getViewFor returns.
        widgetId = widgets.createWidget(ActionWidgetProvider.class, R.layout.widget_action);
        Intent intent = new Intent(context, ActionWidgetConfigActivity.class).putExtra(ActionWidgetProvider.ACTION_WIDGET_ID, widgetId);
        screen = Robolectric.buildActivity(ActionWidgetConfigActivity.class, intent).setup().get();
    }

    private void addAction(String name, int style, boolean newrow) {
        // Add opens the edit dialog for a new action, and ShadowDialog returns that dialog.
        screen.findViewById(R.id.buttonAddAction).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputActionName)).setText(name);
        ((EditText) dialog.findViewById(R.id.inputActionAction)).setText("switch");
        ((EditText) dialog.findViewById(R.id.inputActionValue)).setText(name + "-on");
        ((Spinner) dialog.findViewById(R.id.spinnerActionStyle)).setSelection(style);
        ((CheckBox) dialog.findViewById(R.id.checkActionNewrow)).setChecked(newrow);
        // OK saves the action and redraws the widget.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (Action action : ActionWidgetStore.getActionWidget(widgetId).getActions()) {
            names.add(action.getName());
        }
        return names;
    }

    private View row(int position) {
        ListView list = screen.findViewById(R.id.listActions);
        // populateItems makes the ListView create its rows, which Robolectric doesn't lay out on
        // its own, so getChildAt can find them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void configuredActionsShowInRowsWithTheirStyles() {
        // The instance is added first because the dialog fills its instance spinner when it opens;
        // with it present, each action takes "hash1".
        InstanceStore.addInstance(new Instance("hash1", "Home", "server", "localhost", "1880", "http", "/", 1L, "", "pw"));
        addAction("Light", 0, true);
        addAction("Heating", 1, false);
        addAction("Door", 3, false);

        ViewGroup main = widgets.getViewFor(widgetId).findViewById(R.id.llWidgetMain);
        // Light, whose newrow flag is set, is expected alone in the first row, with Heating and
        // Door together in the second.
        assertEquals(2, main.getChildCount());
        ViewGroup first = (ViewGroup) main.getChildAt(0);
        ViewGroup second = (ViewGroup) main.getChildAt(1);
        assertEquals(1, first.getChildCount());
        assertEquals(2, second.getChildCount());
        Button light = (Button) first.getChildAt(0);
        Button door = (Button) second.getChildAt(1);
        assertEquals("Light", light.getText().toString());
        assertEquals("Door", door.getText().toString());
        // Style position 0 gives a blue600 background with white text, and position 3 gives a
        // yellow400 one with black text.
        assertEquals(R.drawable.action_button_shape_blue600, shadowOf(light.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.action_button_shape_yellow400, shadowOf(door.getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, light.getCurrentTextColor());
        assertEquals(Color.BLACK, door.getCurrentTextColor());
        // The style chosen last, position 3, is the one stored under this key.
        assertEquals("black-yellow-400", remotered.getPreferences().getString("actionwidget_newactionstyle", ""));
        Action stored = ActionWidgetStore.getActionWidget(widgetId).getActions().get(0);
        assertEquals("hash1", stored.getInstancehash());
        assertEquals("switch", stored.getAction());
        assertEquals("Light-on", stored.getValue());
    }

    @Test
    public void movingAndRemovingChangeTheStoredOrder() {
        addAction("A", 0, false);
        addAction("B", 0, false);
        addAction("C", 0, false);
        // Down on A at row 0 swaps it with B. Up on C at row 2 then puts it before A, and Delete
        // on B at row 0 leaves C, A. Each click saves, so storedNames reads the store directly.
        row(0).findViewById(R.id.buttonActionDown).performClick();
        assertEquals(List.of("B", "A", "C"), storedNames());
        row(2).findViewById(R.id.buttonActionUp).performClick();
        assertEquals(List.of("B", "C", "A"), storedNames());
        row(0).findViewById(R.id.buttonActionDelete).performClick();
        assertEquals(List.of("C", "A"), storedNames());
    }

    @Test
    public void tenActionsWithoutSubscriptionReplaceTheConfigButton() {
        ActionWidgetProvider provider = new ActionWidgetProvider();
        // Before each of ten successful posts, the config button is still shown.
        for (int i = 0; i < 10; i++) {
            View widget = widgets.getViewFor(widgetId);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonWidgetConfig).getVisibility());
            // Each call reports a successful action with an empty message; the test sets up no
            // subscription.
            provider.onPostActionComplete(true, "", context);
        }
        View widget = widgets.getViewFor(widgetId);
        // After the tenth post, the config button is hidden and the in-app purchase notice is
        // shown.
        assertEquals(View.GONE, widget.findViewById(R.id.buttonWidgetConfig).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.txt_inAppNecessary).getVisibility());
    }
}
