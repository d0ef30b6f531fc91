/*
 * Stand-in for play-services-oss-licenses, which no registry here serves: an Activity that shows
 * the title it was given and the licence notices of the libraries the app ships, read from the
 * plain resource res/raw/third_party_licenses.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Scanner;

public class OssLicensesMenuActivity extends AppCompatActivity {
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        TextView notices = new TextView(this);
        notices.setPadding(32, 32, 32, 32);
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        try (InputStream in = getResources().openRawResource(id);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            notices.setText(scanner.hasNext() ? scanner.next() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(notices);
        setContentView(scrollView);
    }
}
