/*
 * Loads the named HTML page from the app's assets into a WebView and closes on back or up.
 */
package com.evnevio.remotered.android.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evnevio.remotered.android.R;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows one of the HTML pages shipped as assets, named by the extra "page": help, legalnotice,
 * tos or privacypolicy.
 */
public class HtmlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        WebView webView = findViewById(R.id.webViewHtml);
        String html = "";
        // A missing extra makes the name "null.html". A page that can't be opened is logged and
        // leaves html empty, so the view shows a blank page.
        try (InputStream in = getAssets().open(getIntent().getStringExtra("page") + ".html");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes the whole stream a single token. An empty file has no token
            // and gives "".
            html = scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Using the asset folder as the base URL lets relative links, images and styles in the
        // page load from the assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
