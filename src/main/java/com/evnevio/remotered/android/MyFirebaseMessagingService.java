/*
 * Receives push messages and turns them into notifications, optionally with up to three answer
 * buttons and a sound, and keeps each stored instance informed of the device's messaging token.
 * For a question message, each answer button carries a broadcast to MyQuestionBroadcastReceiver
 * holding the instance hash, node id, JSON answer body and notification id, so the receiver can
 * post the answer and dismiss that same notification. The static helpers create the notification
 * channels on Android O and later: one silent channel and one per bundled sound. The token helpers
 * fetch the current token asynchronously and hand it to APIHelper once per instance.
 */
package com.evnevio.remotered.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Base channel id; createNotificationChannel appends the sound name to it, so the bikebell
     * channel id is REMOTEREDbikebell.
     */
    public static final String CHANNEL_ID = "REMOTERED";

    /**
     * Sends the new token to each instance in InstanceStore at this moment, with one APIHelper
     * call per instance; instances not yet in the store don't receive it here.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("RemoteRED", "Refreshed token: " + refreshedToken);
        ArrayList<Instance> instances = InstanceStore.getInstances();
        Iterator<Instance> it = instances.iterator();
        while (it.hasNext()) {
            Instance instance = it.next();
            APIHelper.postNoticationToken(instance, refreshedToken, getApplicationContext());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // On Android 13 (TIRAMISU) and later, posting needs the POST_NOTIFICATIONS runtime
        // permission; without it the message is dropped silently, with no notification and no
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A malformed questiondata payload throws JSONException, which is caught at the end and
        // drops the whole notification, not just its buttons.
        try {
            NotificationCompat.Action answer1 = null;
            NotificationCompat.Action answer2 = null;
            NotificationCompat.Action answer3 = null;
            // The notification id is random, so each message gets its own notification instead of
            // replacing an earlier one; every answer intent carries this same id so the receiver
            // can cancel it.
            Random rnd = new Random();
            int notificationId = rnd.nextInt();
            if (remoteMessage.getData().containsKey("questiondata")) {
                JSONObject questiondata = new JSONObject(remoteMessage.getData().get("questiondata"));
                JSONArray answers = questiondata.getJSONArray("answers");
                // At most three answer buttons fit on a notification
                for (int i = 0; i < answers.length() && i < 3; i++) {
                    // Each answer must be an object with a text label and a value; an empty label
                    // leaves its slot null, so for answers A, "", C the buttons are A and C.
                    JSONObject answer = (JSONObject) answers.get(i);
                    String answerlabel = answer.getString("text");
                    if (!answerlabel.equals("")) {
                        JSONObject jsonBody = new JSONObject();
                        // The value is wrapped as {"answer": value} and passed on as a string,
                        // which the receiver hands to APIHelper.postQuestionAnswer.
                        jsonBody.put("answer", answer.get("value"));
                        Intent broadcastIntent = new Intent(getApplicationContext(), MyQuestionBroadcastReceiver.class);
                        broadcastIntent.putExtra("instancehash", questiondata.getString("instancehash"));
                        broadcastIntent.putExtra("nodeid", questiondata.getString("nodeid"));
                        broadcastIntent.putExtra("answerbody", jsonBody.toString());
                        broadcastIntent.putExtra("notificationid", notificationId);
                        // Each button gets a fresh random request code because its intents differ
                        // only in extras; with a shared code, getBroadcast would return the first
                        // PendingIntent, and every button would send the first answer.
                        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(this, rnd.nextInt(), broadcastIntent, PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(0, answerlabel, broadcastPendingIntent);
                        // The loop index picks the slot, so the button order follows the answers
                        // array.
                        if (i == 0) {
                            answer1 = actionBuilder.build();
                        } else if (i == 1) {
                            answer2 = actionBuilder.build();
                        } else if (i == 2) {
                            answer3 = actionBuilder.build();
                        }
                    }
                }
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Tapping the notification body opens MainActivity; request code 0 is shared by all
            // notifications, which all open the same intent with no extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // Title and body are read from the data map keys title and body; auto-cancel removes
            // the notification when its body is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.mipmap.ic_notification).setColor(getResources().getColor(R.color.colorButton)).setContentTitle(remoteMessage.getData().get("title")).setContentText(remoteMessage.getData().get("body")).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pendingIntent);
            if (answer1 != null) {
                notificationBuilder.addAction(answer1);
            }
            if (answer2 != null) {
                notificationBuilder.addAction(answer2);
            }
            if (answer3 != null) {
                notificationBuilder.addAction(answer3);
            }
            // The sound key selects playback: "default" uses the system notification tone, any
            // other name maps to raw resource sound_<name>, and an empty string or "nosound" plays
            // nothing. For "gong" the lookup is sound_gong; if no such resource exists,
            // getIdentifier returns 0 and nothing plays.
            String soundId = remoteMessage.getData().get("sound");
            if (!soundId.equals("") && !soundId.equals("nosound")) {
                Uri soundUri = null;
                if (soundId.equals("default")) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    int resId = getResources().getIdentifier("sound_" + soundId, "raw", getPackageName());
                    if (resId != 0) {
                        soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + resId);
                    }
                }
                if (soundUri != null) {
                    // The sound plays through its own MediaPlayer on the notification stream,
                    // apart from the channel's sound; a playback failure is only logged, and the
                    // notification is still shown.
                    try {
                        MediaPlayer mPlayer = new MediaPlayer();
                        mPlayer.reset();
                        // The player releases itself when playback ends, since no reference to it
                        // is kept after this method returns.
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mPlayer.setDataSource(getApplicationContext(), soundUri);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        // prepare is synchronous, so this callback blocks until the sound is
                        // loaded.
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Posted under the random id that MyQuestionBroadcastReceiver later cancels.
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one high-importance channel. The empty string gives channel REMOTERED, named
     * Remote-RED, with its sound turned off; any other name gives channel REMOTERED<name>, named
     * Remote-RED <name>, which plays raw resource sound_<name>. If that resource is missing, the
     * channel keeps the system default sound.
     */
    public static void createNotificationChannel(Context c, String notificationsound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationsound != "" ? CHANNEL_ID + notificationsound : CHANNEL_ID, notificationsound == "" ? "Remote-RED" : "Remote-RED " + notificationsound, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(c.getString(R.string.app_notication_description));
            if (notificationsound == "") {
                channel.setSound(null, null);
            } else {
                int resId = c.getResources().getIdentifier("sound_" + notificationsound, "raw", c.getPackageName());
                if (resId != 0) {
                    Uri uri = Uri.parse("android.resource://" + c.getPackageName() + "/" + resId);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                    channel.setSound(uri, audioAttributes);
                }
            }
            // Re-creating an existing channel doesn't reset the user's settings for it, so this
            // may run at every start.
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Registers the silent base channel plus one channel per bundled sound; a new sound needs both
     * a raw resource named sound_<name> and a line here.
     */
    public static void createNotificationChannels(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(c, "");
            createNotificationChannel(c, "bikebell");
            createNotificationChannel(c, "bingbong");
            createNotificationChannel(c, "chime");
            createNotificationChannel(c, "crow");
            createNotificationChannel(c, "dingdingding");
            createNotificationChannel(c, "dudeldidudel");
            createNotificationChannel(c, "enthusiastaudience");
            createNotificationChannel(c, "gong");
            createNotificationChannel(c, "monkeys");
            createNotificationChannel(c, "peterundderwolf");
            createNotificationChannel(c, "pristine");
            createNotificationChannel(c, "roostercalling");
            createNotificationChannel(c, "siren");
            createNotificationChannel(c, "success");
        }
    }

    /**
     * Wraps the single instance in a list and delegates to the list version.
     */
    public static void postNotificationToken(Instance instance, final Context context) {
        final ArrayList<Instance> instances = new ArrayList<>();
        instances.add(instance);
        postNotificationToken(instances, context);
    }

    /**
     * The token arrives later in the listener, so the captured list and context are used after
     * this method returns; on failure only a warning is logged and no instance is updated.
     */
    public static void postNotificationToken(final ArrayList<Instance> instances, final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("RemoteRED", "getInstanceId failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Iterator<Instance> it = instances.iterator();
                while (it.hasNext()) {
                    Instance i = it.next();
                    APIHelper.postNoticationToken(i, token, context);
                }
            }
        });
    }
}
