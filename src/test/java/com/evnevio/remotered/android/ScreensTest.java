/*
 * Robolectric tests of the app's screens without any relay: the options and legal pages,
 * auto-open, cache clearing, the geofence list and editor, deleting instances and the notification
 * permission prompt. Instances are written straight into InstanceStore, and setUp marks the legal
 * terms accepted. After a button click, tests read either the next activity the application was
 * asked to start or the text of the latest dialog. Map clicks go through a proxy GoogleMap
 * delegate that records the listeners the editor sets.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.GeofenceActivity;
import com.evnevio.remotered.android.UI.GeofenceListActivity;
import com.evnevio.remotered.android.UI.HtmlActivity;
import com.evnevio.remotered.android.UI.MainActivity;
import com.evnevio.remotered.android.UI.OptionsActivity;
import com.evnevio.remotered.android.UI.SubscriptionActivity;
import com.evnevio.remotered.android.UI.WebUIActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Marks the legal terms accepted so that MainActivity does not forward to the legal screen
        // first.
        remotered.getPreferences().edit().putInt("legalaccept", 1).apply();
    }

    /**
     * Clicks, lets pending work run through TestSupport.await, then takes the next activity
     * started anywhere in the app, or null if the click started none. Each call consumes the start
     * it returns.
     */
    private static Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        TestSupport.await(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns message|title when the dialog has a visible message and just the title otherwise, so
     * tests compare against the message and title strings joined the same way. Fails if the latest
     * dialog is not showing.
     */
    private static String latestDialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return (message != null && message.getVisibility() == View.VISIBLE ? message.getText() + "|" : "")
                + (title != null ? title.getText() : "");
    }

    private static void addInstance(String hash, String name) {
        // Every helper instance has the same server fields and password; only the hash and the
        // name differ.
        InstanceStore.addInstance(new Instance(hash, name, "server", "localhost", "1880", "http", "/", 1L, "", "pw"));
    }

    @Test
    public void optionsOpenEachLegalPageWithItsTextAndTheLicences() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // The three arrays line up by index. Each button opens HtmlActivity with its page name,
        // and the HTML loaded for that page holds the matching h1 heading.
        int[] buttons = {R.id.buttonLegalNotice, R.id.buttonTOS, R.id.buttonPrivacyPolicy};
        String[] pages = {"legalnotice", "tos", "privacypolicy"};
        String[] headings = {"Legal notice", "Terms of service", "Privacy policy"};
        for (int i = 0; i < buttons.length; i++) {
            Intent page = clickAndGetStarted(options, buttons[i]);
            assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("page"));
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
            WebView webView = html.findViewById(R.id.webViewHtml);
            assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>" + headings[i] + "</h1>"));
        }
        // The licences button opens the Play services licence list, titled with the app's own
        // string.
        Intent licences = clickAndGetStarted(options, R.id.buttonOpenSourceLicences);
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals(context.getString(R.string.app_text_options_opensourcelicenses), screen.getTitle().toString());
    }

    @Test
    public void autoOpenKeepsItsStateAndReopensTheLastInstance() {
        addInstance("last", "Last");
        // Stores an instance and marks it as the last one opened.
        remotered.getPreferences().edit().putString("lastopeninstancehash", "last").apply();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ((Switch) options.findViewById(R.id.switchAutoOpen)).performClick();
        // A new OptionsActivity shows the switch still on, so the click was saved and not only
        // kept in the first screen.
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.switchAutoOpen)).isChecked());

        // With auto-open on, MainActivity opens WebUIActivity for the last instance hash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebUIActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("last", opened.getStringExtra("instancehash"));
    }

    @Test
    public void clearCacheRemovesOnlyTheHttpCacheEntries() throws Exception {
        // Builds three cache entries: a nested directory and a file whose names start with
        // http-cache, plus one named keep. The clear button removes the first two, the directory
        // together with its contents, and leaves keep.
        File cache = context.getCacheDir();
        File httpCache = new File(cache, "http-cache-1/sub");
        assertTrue(httpCache.mkdirs());
        assertTrue(new File(httpCache, "entry").createNewFile());
        assertTrue(new File(cache, "http-cache-file").createNewFile());
        assertTrue(new File(cache, "keep").createNewFile());
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.buttonClearCache).performClick();
        assertFalse(new File(cache, "http-cache-1").exists());
        assertFalse(new File(cache, "http-cache-file").exists());
        assertTrue(new File(cache, "keep").exists());
    }

    @Test
    public void geofencesNeedASubscriptionAndLocationPermission() throws Exception {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Without a subscription, the geofence button starts nothing and shows the in-app purchase
        // dialog, and that dialog's positive button leads to SubscriptionActivity.
        assertNull(clickAndGetStarted(options, R.id.buttonGeofences));
        assertEquals(context.getString(R.string.app_geofence_inapp) + "|" + context.getString(R.string.app_inapp_geofence_title), latestDialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // After the quarterly geofencing purchase, the same button opens the geofence list.
        TestSupport.purchase("remotered.abo.geofencing.quater", 1);
        Intent list = clickAndGetStarted(options, R.id.buttonGeofences);
        assertEquals(GeofenceListActivity.class.getName(), list.getComponent().getClassName());

        // Without location permissions, the list is hidden and the permission panel is shown. A
        // new screen built after granting shows the list instead.
        GeofenceListActivity screen = Robolectric.buildActivity(GeofenceListActivity.class, list).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clLocationPermissions).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.listViewGeofences).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        screen = Robolectric.buildActivity(GeofenceListActivity.class, list).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.clLocationPermissions).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listViewGeofences).getVisibility());

        // A geofence needs an instance to attach to. With none, the add button shows the
        // no-instance dialog; with one, it opens GeofenceActivity.
        assertNull(clickAndGetStarted(screen, R.id.buttonAddGeofence));
        assertEquals(context.getString(R.string.app_geofence_noinstance_desc) + "|" + context.getString(R.string.app_geofence_noinstance_title), latestDialogText());
        addInstance("i1", "Home");
        assertEquals(GeofenceActivity.class.getName(), clickAndGetStarted(screen, R.id.buttonAddGeofence).getComponent().getClassName());
    }

    /** A stand-in for the map that Play services would hand onMapReady: it keeps the listeners it gets. */
    private static Object fakeMapPart(Class<?> type, Map<String, Object> listeners) {
        // Every call of a method whose name ends in Listener and that has arguments is recorded
        // under the method name with its first argument, so setOnMapClickListener leaves the click
        // listener in the map. Boolean, int, float and double returns get zero values, an
        // interface return gets another proxy sharing the same map, and anything else gets null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().endsWith("Listener") && args != null) {
                listeners.put(method.getName(), args[0]);
            }
            Class<?> result = method.getReturnType();
            if (result == boolean.class) {
                return false;
            } else if (result == int.class) {
                return 0;
            } else if (result == float.class) {
                return 0f;
            } else if (result == double.class) {
                return 0d;
            }
            return result.isInterface() ? fakeMapPart(result, listeners) : null;
        });
    }

    private static void clickMap(Object listener, LatLng point) throws Exception {
        // Invokes the first public method that takes a single LatLng, which on a map click
        // listener is the click callback. setAccessible is needed because the listener's class may
        // not be public, which would otherwise block the reflective call. Fails the test if no
        // such method exists.
        for (Method method : listener.getClass().getMethods()) {
            if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == LatLng.class) {
                method.setAccessible(true);
                method.invoke(listener, point);
                return;
            }
        }
        throw new AssertionError("no map click method");
    }

    @Test
    public void geofenceIsStoredOnlyWithNameRadiusAndPoint() throws Exception {
        addInstance("i1", "Home");
        addInstance("i2", "Office");
        GeofenceActivity screen = Robolectric.buildActivity(GeofenceActivity.class).setup().get();
        // A back press is where the editor checks and saves. A missing name, an empty radius and a
        // missing point are checked in that order, each with its own dialog, and nothing is
        // stored.
        screen.onBackPressed();
        assertEquals(context.getString(R.string.app_geofence_error_noname), latestDialogText());
        ((EditText) screen.findViewById(R.id.inputGeofenceName)).setText("Garden");
        ((EditText) screen.findViewById(R.id.inputGeofenceRadius)).setText("");
        screen.onBackPressed();
        assertEquals(context.getString(R.string.app_geofence_error_noradius), latestDialogText());
        ((EditText) screen.findViewById(R.id.inputGeofenceRadius)).setText("250");
        screen.onBackPressed();
        assertEquals(context.getString(R.string.app_geofence_error_nocoordinate), latestDialogText());
        assertTrue(GeofenceStore.getGeofences().isEmpty());

        Map<String, Object> listeners = new HashMap<>();
        // onMapReady receives a GoogleMap whose delegate is the recording proxy, and the click
        // listener it sets is then called with a point.
        screen.onMapReady(new GoogleMap((IGoogleMapDelegate) fakeMapPart(IGoogleMapDelegate.class, listeners)));
        clickMap(listeners.get("setOnMapClickListener"), new LatLng(48.1, 11.5));
        ((Spinner) screen.findViewById(R.id.spinnerInstance)).setSelection(1);
        // Spinner position 1 is the second instance added, i2. With every field set, back stores
        // the geofence and finishes: name Garden, radius 250 from the text field, and the clicked
        // coordinates.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        GeofenceConfig stored = GeofenceStore.getGeofences().get(0);
        assertEquals("Garden", stored.getName());
        assertEquals(250, stored.getRadius());
        assertEquals("i2", stored.getInstancehash());
        assertEquals(48.1, stored.getLatitude(), 0);
        assertEquals(11.5, stored.getLongitude(), 0);
    }

    @Test
    public void editingKeepsTheGeofencesIdAndInstanceAndDeletingRemovesIt() {
        addInstance("i1", "Home");
        addInstance("i2", "Office");
        GeofenceConfig config = new GeofenceConfig();
        config.setName("Work");
        config.setInstancehash("i2");
        config.setLatitude(48.1);
        config.setLongitude(11.5);
        GeofenceStore.addGeofence(config);

        // The geofenceRequestid extra opens the editor on the stored geofence. Saving updates that
        // entry instead of adding a new one, and keeps its instance.
        Intent edit = new Intent(context, GeofenceActivity.class).putExtra("geofenceRequestid", config.getRequestid());
        GeofenceActivity screen = Robolectric.buildActivity(GeofenceActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.inputGeofenceName)).setText("Work 2");
        screen.onBackPressed();
        assertEquals(1, GeofenceStore.getGeofences().size());
        GeofenceConfig stored = GeofenceStore.getGeofence(config.getRequestid());
        assertEquals("Work 2", stored.getName());
        assertEquals("i2", stored.getInstancehash());

        // With every instance removed, the editor has no spinner entries, yet the saved geofence
        // keeps i2.
        InstanceStore.removeInstance("i1");
        InstanceStore.removeInstance("i2");
        screen = Robolectric.buildActivity(GeofenceActivity.class, edit).setup().get();
        ((EditText) screen.findViewById(R.id.inputGeofenceName)).setText("Work 3");
        screen.onBackPressed();
        assertEquals("Work 3", GeofenceStore.getGeofence(config.getRequestid()).getName());
        assertEquals("i2", GeofenceStore.getGeofence(config.getRequestid()).getInstancehash());

        // Permissions are granted so that the list is shown. The delete button of the first row
        // removes the geofence from both the adapter and the store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GeofenceListActivity list = Robolectric.buildActivity(GeofenceListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listViewGeofences);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(GeofenceStore.getGeofences().isEmpty());
    }

    @Test
    public void instancesAreDeletedAfterConfirmingAndNeedANetwork() {
        addInstance("i1", "Home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lst_Instances);
        shadowOf(list).populateItems();

        // With no active network, adding an instance and opening a row start nothing and show the
        // no-network dialog instead.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String noNetwork = context.getString(R.string.app_text_nonetwork_message) + "|" + context.getString(R.string.app_text_nonetwork_title);
        assertNull(clickAndGetStarted(main, R.id.buttonAddInstance));
        assertEquals(noNetwork, latestDialogText());
        list.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(noNetwork, latestDialogText());

        // A long click asks for confirmation. The negative button keeps the instance; the positive
        // one removes it from the store and from the list.
        list.getChildAt(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> true);
        assertEquals(1, InstanceStore.getInstances().size());
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        assertTrue(InstanceStore.getInstances().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void notificationPermissionIsAskedAtMostOnce() {
        // The permission is not granted here, so the first start shows the notification prompt. A
        // second MainActivity, even through pause and resume, adds no further dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(context.getString(R.string.app_inapp_notification_desc) + "|" + context.getString(R.string.app_inapp_notification_title), latestDialogText());
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
