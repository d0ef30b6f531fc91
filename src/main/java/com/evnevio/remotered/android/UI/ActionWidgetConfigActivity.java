/*
 * Loads the ActionWidget for the id passed in and lists its actions; each row can edit, move up,
 * move down or delete one action. The add button and a row tap both use editAction: the add button
 * passes a new Action and a row tap passes the listed one, and the dialog writes back into that
 * object. Every change goes through save, which persists the widget, asks ActionWidgetProvider to
 * redraw it and refreshes the list, in that order.
 */
package com.evnevio.remotered.android.UI;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evnevio.remotered.android.Actions.Action;
import com.evnevio.remotered.android.Actions.ActionWidget;
import com.evnevio.remotered.android.Actions.ActionWidgetStore;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the actions of the widget given by the extra ActionWidgetProvider.ACTION_WIDGET_ID. Every
 * change is saved at once and redraws the widget.
 */
public class ActionWidgetConfigActivity extends AppCompatActivity {

    private ActionWidget mActionWidget;
    private ArrayAdapter<Action> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionwidgetconfig);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // A missing extra gives id 0.
        mActionWidget = ActionWidgetStore.getActionWidget(getIntent().getIntExtra(ActionWidgetProvider.ACTION_WIDGET_ID, 0));
        // The adapter is built on the list that getActions returns. After each change, save calls
        // notifyDataSetChanged so the rows are redrawn from it.
        mAdapter = new ArrayAdapter<Action>(this, R.layout.listitem_action, mActionWidget.getActions()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Action action = getItem(position);
                // A new row is inflated on every call instead of reusing convertView, so each
                // row's listeners refer to the action at its position.
                View row = LayoutInflater.from(getContext()).inflate(R.layout.listitem_action, parent, false);
                ((TextView) row.findViewById(R.id.txt_ActionName)).setText(action.getName());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editAction(action);
                    }
                });
                row.findViewById(R.id.buttonActionUp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With actions A, B, C, moving B up gives B, A, C, and so does moving A
                        // down.
                        mActionWidget.moveAction(action, true);
                        save();
                    }
                });
                row.findViewById(R.id.buttonActionDown).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionWidget.moveAction(action, false);
                        save();
                    }
                });
                row.findViewById(R.id.buttonActionDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The change reaches the widget and the list only through save.
                        mActionWidget.removeAction(action);
                        save();
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.listActions)).setAdapter(mAdapter);

        Button btnAddAction = findViewById(R.id.buttonAddAction);
        btnAddAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new Action joins the widget only when OK is pressed in the dialog, so Cancel
                // discards it.
                editAction(new Action(mActionWidget));
            }
        });
    }

    /**
     * Shows the action's fields in a dialog; OK stores them and adds a new action to the widget.
     */
    private void editAction(final Action action) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_action, null);
        final EditText etName = view.findViewById(R.id.inputActionName);
        final EditText etAction = view.findViewById(R.id.inputActionAction);
        final EditText etValue = view.findViewById(R.id.inputActionValue);
        final Spinner spinnerInstance = view.findViewById(R.id.spinnerActionInstance);
        final Spinner spinnerStyle = view.findViewById(R.id.spinnerActionStyle);
        final CheckBox checkNewrow = view.findViewById(R.id.checkActionNewrow);

        etName.setText(action.getName());
        etAction.setText(action.getAction());
        etValue.setText(action.getValue());
        checkNewrow.setChecked(action.getNewrow());

        // instanceHashes runs in step with the adapter entries, so a spinner position maps back to
        // the hash of the same instance.
        final List<String> instanceHashes = new ArrayList<>();
        ArrayAdapter<String> instanceAdapter = new ArrayAdapter<>(this, R.layout.instance_spinner_dropdown_item);
        for (Instance instance : InstanceStore.getInstances()) {
            instanceHashes.add(instance.getInstancehash());
            instanceAdapter.add(instance.getInstancename());
        }
        spinnerInstance.setAdapter(instanceAdapter);
        // indexOf gives -1 when the action's hash matches no instance, as for a new action or a
        // removed instance. Math.max then selects the first entry.
        spinnerInstance.setSelection(Math.max(0, instanceHashes.indexOf(action.getInstancehash())));

        final List<String> styles = Arrays.asList(getResources().getStringArray(R.array.action_styles));
        ArrayAdapter<String> styleAdapter = new ArrayAdapter<>(this, R.layout.instance_spinner_dropdown_item, styles);
        spinnerStyle.setAdapter(styleAdapter);
        // The same fallback applies to styles: an unknown style selects the first one in
        // R.array.action_styles.
        spinnerStyle.setSelection(Math.max(0, styles.indexOf(action.getStyle())));

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.app_action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        action.setName(etName.getText().toString());
                        action.setAction(etAction.getText().toString());
                        action.setValue(etValue.getText().toString());
                        // With no instances the spinner has nothing to select, so the hash stays
                        // as it was.
                        if (!instanceHashes.isEmpty()) {
                            action.setInstancehash(instanceHashes.get(spinnerInstance.getSelectedItemPosition()));
                        }
                        action.setStyle((String) spinnerStyle.getSelectedItem());
                        action.setNewrow(checkNewrow.isChecked());
                        // An edited action is already in the list and is only updated in place.
                        // Only a new one is added, so no action appears twice.
                        if (!mActionWidget.getActions().contains(action)) {
                            mActionWidget.addAction(action);
                        }
                        SharedPreferences.Editor editor = remotered.getPreferences().edit();
                        // Stores the style picked last under "actionwidget_newactionstyle".
                        editor.putString("actionwidget_newactionstyle", action.getStyle());
                        editor.apply();
                        save();
                    }
                })
                .setNegativeButton(R.string.app_action_cancel, null)
                .show();
    }

    private void save() {
        // The actions are stored before the widget update is requested, so the redraw reads the
        // new actions.
        ActionWidgetStore.saveActionWidget(mActionWidget);
        ActionWidgetProvider.setUpdateWidgetIntent(mActionWidget.getWidgetId());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar closes the screen like back does, and super still handles the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
