/*
 * Shows the legal acceptance screen: two buttons open the terms and privacy pages, and a third
 * records consent in the app preferences.
 */
package com.evnevio.remotered.android.UI;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

/**
 * Opened by MainActivity while "legalaccept" is below 1. Accepting stores 1 and returns to the
 * instance list; back leaves the app without accepting.
 */
public class AcceptLegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptlegal);
        // The logo layout replaces the action bar title. The bar can be absent under a theme
        // without one, hence the null check.
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        Button btnTOS = findViewById(R.id.buttonTOS);
        btnTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AcceptLegalActivity.this.getApplicationContext(), HtmlActivity.class);
                // HtmlActivity opens the asset "tos.html", built from this extra.
                i.putExtra("page", "tos");
                startActivity(i);
            }
        });
        Button btnPrivacyPolicy = findViewById(R.id.buttonPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AcceptLegalActivity.this.getApplicationContext(), HtmlActivity.class);
                i.putExtra("page", "privacypolicy");
                startActivity(i);
            }
        });
        Button btnAccept = findViewById(R.id.buttonAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = remotered.getPreferences().edit();
                // apply writes in the background, and finish returns to the screen that started
                // this one without waiting for the write.
                editor.putInt("legalaccept", 1);
                editor.apply();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every one below it in the task with the same
        // affinity, so the rest of the app can't be reached without accepting.
        finishAffinity();
    }
}
