/*
 * Stand-in for the device's launcher: starts the app the way Android does under Robolectric
 * (HostApplication, then the activity of the launcher intent), with the relay stand-in running,
 * and prints what each screen shows. Run by the README's start command.
 */
package com.evnevio.remotered.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevio.remotered.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (RelayServer relay = new RelayServer(context)) {
            relay.register("demo", "demo-password", "Node-RED at home").appinfo = "Node-RED 4.0";

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity main = show(launch);
            print(main);
            Activity legal = show(shadowOf(main).getNextStartedActivity());
            print(legal);
            legal.findViewById(R.id.buttonAccept).performClick();

            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("remotered://addinstance?data=" + Uri.encode(relay.qrData("demo", "app"))));
            Activity add = show(link);
            print(add);
            TextView status = add.findViewById(R.id.txt_status);
            for (int i = 0; i < 100 && !status.getText().toString().equals(add.getString(R.string.app_text_addinstance_success)); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            print(add);

            main = show(launch);
            ListView list = main.findViewById(R.id.lst_Instances);
            for (int i = 0; i < 100 && !showsInfo(list); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(main);
        }
    }

    private static boolean showsInfo(ListView list) {
        shadowOf(list).populateItems();
        return list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.txt_InstanceInfo)).getText().length() > 0;
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent() != null
                ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name)
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
