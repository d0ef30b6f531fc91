/*
 * Tests of the jobs that talk to the relay: adding an instance from a QR link, refreshing instance
 * status, widget actions, answering notification questions, pushing a new messaging token and
 * reporting geofence entries. setUp starts a RelayServer through TestSupport and marks the legal
 * terms accepted, and tearDown closes it. Several tests close it earlier so that the next call
 * fails. Most checks read what the relay recorded in its posts list, usually through lastPost, or
 * wait on the UI or the stores, because the results appear only after waiting.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.Actions.Action;
import com.evnevio.remotered.android.Actions.ActionWidget;
import com.evnevio.remotered.android.Actions.ActionWidgetStore;
import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Geofences.GeofenceStore;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.ActionWidgetProvider;
import com.evnevio.remotered.android.UI.AddInstanceActivity;
import com.evnevio.remotered.android.UI.MainActivity;
import com.evnevio.remotered.android.stubs.RelayServer;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    private Context context;
    /**
     * A new one is opened in each setUp. Closing it inside a test makes later requests fail, and
     * tearDown then closes it again.
     */
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        relay = TestSupport.relay();
        // Without legalaccept set, the main screen forwards to the legal screen, which these tests
        // do not go through.
        remotered.getPreferences().edit().putInt("legalaccept", 1).apply();
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
    }

    private static String text(AddInstanceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until at least one POST to the path has been recorded, then keeps the last such one
     * (reduce returns its second argument at each step) and parses its body as JSON. With two
     * posts to the same path, the newer one wins.
     */
    private JSONObject lastPost(String path) throws Exception {
        TestSupport.await(() -> relay.posts.stream().anyMatch(r -> r.getPath().equals(path)));
        RecordedRequest post = relay.posts.stream().filter(r -> r.getPath().equals(path)).reduce((a, b) -> b).get();
        return new JSONObject(post.getBody().readUtf8());
    }

    @Test
    public void addingFromLinkStoresInstanceWithCertificate() throws Exception {
        relay.register("hash1", "pw1", "Living room");
        AddInstanceActivity activity = TestSupport.openAddLink(relay.qrData("hash1", "app1")).get();
        // The instance appears in the store only after the download finishes, so the test waits
        // instead of reading it at once.
        TestSupport.await(() -> InstanceStore.getInstance("hash1") != null);
        Instance instance = InstanceStore.getInstance("hash1");
        assertEquals("Living room", instance.getInstancename());
        assertEquals("pw1", instance.getPassword());
        assertNotNull(instance.getCertificate());
        // No log line under the app tag may contain the instance password.
        assertTrue(ShadowLog.getLogsForTag("RemoteRED").stream().noneMatch(log -> log.msg.contains("pw1")));
        String success = activity.getString(R.string.app_text_addinstance_success);
        // The success text shows up through the main looper, so each check first runs 500 ms of
        // queued main-thread work.
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return text(activity, R.id.txt_status).equals(success);
        });

        // Firebase keeps its token in this preferences file, under a key built from the sender id.
        // The token posted to the relay must match that cached value, and purchased is false
        // because no purchase is made in this test.
        SharedPreferences tokenCache = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String cached = tokenCache.getString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", null);
        JSONObject posted = lastPost("/storeNotificationToken");
        assertEquals(new JSONObject(cached).getString("token"), posted.getString("token"));
        assertFalse(posted.getBoolean("purchased"));
    }

    /** The same screen in a build whose customerhash resource names one customer. */
    public static class OneCustomerAddInstanceActivity extends AddInstanceActivity {
        /**
         * Wraps the real resources so that only the customerhash string reads as customer-a, while
         * every other id resolves as before. A new Resources is built on each call.
         */
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.customerhash ? "customer-a" : super.getString(id);
                }
            };
        }
    }

    @Test
    public void badDataAndOtherCustomersCodesShowTheQrError() throws Exception {
        // Three codes end on the QR error. The first is a fixed string the screen rejects. The
        // second is a valid code whose customerhash, customer-b, differs from the build's. The
        // third is a valid code with baseurl removed, and its error is checked only after waiting
        // because it shows later than the first two.
        String qrError = context.getString(R.string.app_text_addinstance_error_qrcode);
        AddInstanceActivity bad = TestSupport.openAddLink("bm90IGpzb24=").get();
        assertEquals(qrError, text(bad, R.id.txt_error));

        relay.register("hash2", "pw2", "Garage").customerhash = "customer-b";
        Intent link = TestSupport.addLink(relay.qrData("hash2", "app1"));
        AddInstanceActivity other = Robolectric.buildActivity(OneCustomerAddInstanceActivity.class, link).setup().get();
        assertEquals(qrError, text(other, R.id.txt_error));

        // QR data is Base64 of a JSON object; here it is decoded, stripped of baseurl and encoded
        // again without line breaks.
        JSONObject code = new JSONObject(new String(Base64.decode(relay.qrData("hash2", "app1"), Base64.DEFAULT)));
        code.remove("baseurl");
        AddInstanceActivity partial = TestSupport.openAddLink(Base64.encodeToString(code.toString().getBytes(), Base64.NO_WRAP)).get();
        TestSupport.await(() -> text(partial, R.id.txt_error).equals(qrError));
    }

    @Test
    public void refusedDownloadShowsTheConnectingError() throws Exception {
        relay.register("hash3", "pw3", "Cellar");
        String data = relay.qrData("hash3", "app1");
        // The code is built while the instance is registered, and the instance is dropped
        // afterwards. The link therefore parses, but the relay refuses the download.
        relay.instances.remove("hash3");
        AddInstanceActivity activity = TestSupport.openAddLink(data).get();
        String error = context.getString(R.string.app_text_addinstance_error_connecting);
        TestSupport.await(() -> text(activity, R.id.txt_error).equals(error));
    }

    @Test
    public void refreshShowsStatusOfEachInstanceAndTakesNewerConfig() throws Exception {
        TestSupport.addInstance(relay, "up", "Up");
        TestSupport.addInstance(relay, "down", "Down");
        // Sets the relay's view before the refresh. up reports Node-RED 4.0. down is disconnected,
        // has its own info text, a new name and timestamp 2, and only down's stored name is
        // expected to change.
        relay.instances.get("up").appinfo = "Node-RED 4.0";
        relay.instances.get("down").connected = false;
        relay.instances.get("down").appinfo = "offline";
        relay.instances.get("down").name = "Basement";
        relay.instances.get("down").timestamp = 2;

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SwipeRefreshLayout refresh = controller.get().findViewById(R.id.srl_Instances);
        // SwipeRefreshLayout has no getter for its listener, so the field is read by reflection
        // and called directly, as a pull-to-refresh gesture would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        ListView list = controller.get().findViewById(R.id.lst_Instances);
        // Rows are built lazily and populateItems forces them. The wait ends once both rows show
        // the info each instance reported, with row 0 as up and row 1 as down, in the order they
        // were added.
        TestSupport.await(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 2
                    && ((TextView) list.getChildAt(1).findViewById(R.id.txt_InstanceInfo)).getText().toString().equals("offline")
                    && ((TextView) list.getChildAt(0).findViewById(R.id.txt_InstanceInfo)).getText().toString().equals("Node-RED 4.0");
        });
        // The tint of the status view shows the connected flag: the connected colour for up, the
        // disconnected colour for down.
        assertEquals(context.getColor(R.color.colorConnectedTrue),
                list.getChildAt(0).findViewById(R.id.view_InstanceStatus).getBackgroundTintList().getDefaultColor());
        assertEquals(context.getColor(R.color.colorConnectedFalse),
                list.getChildAt(1).findViewById(R.id.view_InstanceStatus).getBackgroundTintList().getDefaultColor());
        assertEquals("Basement", ((TextView) list.getChildAt(1).findViewById(R.id.txt_InstanceName)).getText().toString());
        assertEquals("Basement", InstanceStore.getInstance("down").getInstancename());
        assertEquals("Up", InstanceStore.getInstance("up").getInstancename());

        // With the relay closed, the status call reports false through its callback.
        relay.close();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        APIHelper.getInstanceInformations(InstanceStore.getInstance("up"), context, (result, instance) -> results.add(result));
        TestSupport.await(() -> results.contains(false));
    }

    @Test
    public void widgetButtonPostsItsActionAndAFailedPostVibratesTheErrorPattern() throws Exception {
        TestSupport.addInstance(relay, "hash4", "Hall");
        // createWidget makes a widget id bound to ActionWidgetProvider. Its stored entry gets one
        // action aimed at hash4 before the widget is updated.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ActionWidgetProvider.class, R.layout.widget_action);
        ActionWidget actionWidget = ActionWidgetStore.getActionWidget(widgetId);
        Action action = new Action(actionWidget);
        action.setName("Light");
        action.setAction("light");
        action.setValue("on");
        action.setInstancehash("hash4");
        actionWidget.addAction(action);
        ActionWidgetStore.saveActionWidget(actionWidget);
        // The widget view is read only after this update and the wait that follows it.
        ActionWidgetProvider.setUpdateWidgetIntent(widgetId);
        TestSupport.await(() -> true);

        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(R.id.buttonActionWidget).performClick();
        // The button click posts the action and its value to the instance's action path, and the
        // successful post leaves a vibration pattern.
        JSONObject body = lastPost("/contrib-remote/action/hash4");
        assertEquals("light", body.getString("action"));
        assertEquals("on", body.getString("value"));
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        TestSupport.await(() -> shadowOf(vibrator).getPattern() != null);

        // Dropping the instance from the relay makes the next post fail. The pattern from the
        // first post is still recorded, so the wait also checks for the six-entry error pattern:
        // wait 0 ms, buzz 150, pause 100, buzz 150, pause 100, buzz 300.
        relay.instances.remove("hash4");
        new ActionWidgetProvider().performAction(action, context);
        TestSupport.await(() -> shadowOf(vibrator).getPattern() != null && shadowOf(vibrator).getPattern().length == 6);
        assertArrayEquals(new long[] {0, 150, 100, 150, 100, 300}, shadowOf(vibrator).getPattern());

        // With the relay closed, postAction reports false to its callback.
        relay.close();
        List<Boolean> results = new CopyOnWriteArrayList<>();
        APIHelper.postAction(action, context, (result, message, c) -> results.add(result));
        TestSupport.await(() -> results.contains(false));
    }

    @Test
    public void questionShowsAnswerButtonsAndATapPostsTheAnswer() throws Exception {
        TestSupport.addInstance(relay, "hash5", "Porch");
        // Notification permission is granted so that the service can post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Three answers are sent, one of them with empty text. Only the two with text become
        // notification actions, so actions[1] is Keep closed.
        JSONObject question = new JSONObject().put("instancehash", "hash5").put("nodeid", "node7")
                .put("answers", new JSONArray()
                        .put(new JSONObject().put("text", "Open").put("value", "open"))
                        .put(new JSONObject().put("text", "").put("value", "hidden"))
                        .put(new JSONObject().put("text", "Keep closed").put("value", "closed")));
        Bundle data = new Bundle();
        data.putString("title", "Door bell");
        data.putString("body", "Someone is at the door");
        data.putString("sound", "nosound");
        data.putString("questiondata", question.toString());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Door bell", shadowOf(notification).getContentTitle().toString());
        assertEquals(2, notification.actions.length);
        assertEquals("Keep closed", notification.actions[1].title.toString());

        // Tapping that action posts its value to the node's answer path, and the notification is
        // then removed.
        notification.actions[1].actionIntent.send();
        assertEquals("closed", lastPost("/contrib-remote/answerQuestion/node7").getString("answer"));
        TestSupport.await(() -> shadowOf(manager).getAllNotifications().isEmpty());

        // For the chime sound, the media info registered for the raw resource gives 100 ms of
        // duration and no preparation delay. After 200 ms of main-looper time, the first player
        // created has reached END, the state a MediaPlayer enters on release.
        Uri chime = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound_chime);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chime), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        data.putString("sound", "chime");
        service.onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void newTokenIsPostedToEveryInstance() throws Exception {
        TestSupport.addInstance(relay, "hash6", "One");
        TestSupport.addInstance(relay, "hash7", "Two");
        // Adding the two instances leaves two posts, which are cleared so that only the token
        // posts are counted.
        TestSupport.await(() -> relay.posts.size() == 2);
        relay.posts.clear();
        // A new token is sent to every stored instance: two posts, each with the token and
        // purchased false.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        TestSupport.await(() -> relay.posts.size() == 2);
        for (RecordedRequest post : relay.posts) {
            JSONObject body = new JSONObject(post.getBody().readUtf8());
            assertEquals("/storeNotificationToken", post.getPath());
            assertEquals("token-1", body.getString("token"));
            assertEquals(false, body.getBoolean("purchased"));
        }
    }

    @Test
    public void geofenceEnterIsPostedOnlyWithAGeofencingSubscription() throws Exception {
        TestSupport.addInstance(relay, "hash8", "Garden");
        GeofenceConfig config = new GeofenceConfig();
        config.setName("Home");
        config.setInstancehash("hash8");
        GeofenceStore.addGeofence(config);
        // The Geofence carries the same request id as the stored config. It is serialized into the
        // extras that Play services' GeofencingEvent reads: the transition type and the geofence
        // list.
        Geofence geofence = new Geofence.Builder().setRequestId(config.getRequestid())
                .setCircularRegion(48.1, 11.5, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        Intent event = new Intent(context, MyGeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);

        // Waits for the post left by adding the instance and clears it, so later checks see only
        // geofence posts.
        TestSupport.await(() -> relay.posts.size() == 1);
        relay.posts.clear();
        // The receiver is called directly with the event, and without a geofencing purchase it
        // posts nothing.
        new MyGeofenceBroadcastReceiver().onReceive(context, event);
        assertTrue(relay.posts.isEmpty());

        // After the yearly geofencing purchase, the same event posts the geofence name and enter
        // true to the instance's geofence path.
        TestSupport.purchase("remotered.abo.geofencing.year", 1);
        new MyGeofenceBroadcastReceiver().onReceive(context, event);
        JSONObject body = lastPost("/contrib-remote/geofence/hash8");
        assertEquals("Home", body.getString("name"));
        assertTrue(body.getBoolean("enter"));
    }
}
