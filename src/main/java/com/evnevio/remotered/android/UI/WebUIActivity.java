/*
 * Resolves the instance from its hash and records it as last opened, along with an opening count.
 * It then sets up the WebView to answer client-certificate and HTTP basic-auth challenges from the
 * instance's stored data. Loading waits on UrlAvailableTask, which probes the local address;
 * onUrlAvailableTaskComplete then loads either the local address or the relay address. Basic-auth
 * credentials entered in the dialog are stored on the instance, so later challenges are answered
 * without asking.
 */
package com.evnevio.remotered.android.UI;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evnevio.remotered.android.API.UrlAvailableTask;
import com.evnevio.remotered.android.API.UrlAvailableTaskCallback;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Shows the Node-RED UI of the instance given by the extra "instancehash": the local address when
 * it answers, else the one through the relay, which asks for the instance's client certificate.
 */
public class WebUIActivity extends AppCompatActivity implements UrlAvailableTaskCallback {

    private WebView mWebView;
    private Instance mInstance;
    private String mLocalUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webui);
        View view = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        mInstance = InstanceStore.getInstance(getIntent().getStringExtra("instancehash"));
        // With an unknown or missing hash the screen closes at once, because everything below
        // needs the instance.
        if (mInstance == null) {
            finish();
            return;
        }

        // The count of openings limits the web UI while no access subscription is purchased
        // (InstanceAdapter reads it).
        SharedPreferences.Editor editor = remotered.getPreferences().edit();
        // Records which instance was opened last.
        editor.putString("lastopeninstancehash", mInstance.getInstancehash());
        // While neither access subscription reports status 1, each opening adds one to the stored
        // count, so 3 becomes 4. Once either one does, the count is reset to 0.
        if (remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.quater").intValue() != 1 && remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.access.year").intValue() != 1) {
            int count = remotered.getPreferences().getInt("com.evnevio.nodered-remote-android.openwebviewcount", 0);
            editor.putInt("com.evnevio.nodered-remote-android.openwebviewcount", count + 1);
        } else {
            editor.putInt("com.evnevio.nodered-remote-android.openwebviewcount", 0);
        }
        editor.apply();

        mWebView = findViewById(R.id.webViewUI);
        // JavaScript and DOM storage are enabled for the pages the instance serves.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // The certificate is Base64 text of a PKCS#12 store. The instance password opens
                // the store and also unlocks the key, and only the first alias is used.
                try {
                    byte[] data = Base64.decode(mInstance.getCertificate(), Base64.DEFAULT);
                    KeyStore clientCertKeyStore = KeyStore.getInstance("PKCS12");
                    clientCertKeyStore.load(new ByteArrayInputStream(data), mInstance.getPassword().toCharArray());
                    String alias = clientCertKeyStore.aliases().nextElement();
                    PrivateKey key = (PrivateKey) clientCertKeyStore.getKey(alias, mInstance.getPassword().toCharArray());
                    Certificate[] chain = clientCertKeyStore.getCertificateChain(alias);
                    // proceed needs an X509Certificate[], so the chain is copied into an array of
                    // that type.
                    request.proceed(key, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
                } catch (Exception e) {
                    // Any failure in decoding, loading or casting ends here, and the request is
                    // cancelled instead of being answered with a certificate.
                    Log.e("RemoteRED", "Client certificate: " + e.getMessage());
                    request.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Stored credentials answer the challenge without a prompt. An empty stored
                // username means none is stored, so the user is asked.
                if (!mInstance.getBasicAuthUsername().equals("")) {
                    handler.proceed(mInstance.getBasicAuthUsername(), mInstance.getBasicAuthPassword());
                } else {
                    askBasicAuth(handler);
                }
            }
        });

        mLocalUrl = mInstance.getLocalprotocol() + "://" + mInstance.getLocalip() + ":" + mInstance.getLocalport() + mInstance.getBaseurl();
        // The probe runs in the background, and the page loads only once it reports back.
        new UrlAvailableTask(this, mLocalUrl).execute();
    }

    @Override
    public void onUrlAvailableTaskComplete(Boolean result) {
        String url = result ? mLocalUrl : "https://proxy-" + mInstance.getServer() + mInstance.getBaseurl();
        Log.d("RemoteRED", "WebUI: " + url);
        mWebView.loadUrl(url);
    }

    private void askBasicAuth(final HttpAuthHandler handler) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_basicauth, null);
        final EditText etUsername = view.findViewById(R.id.inputBasicAuthUsername);
        final EditText etPassword = view.findViewById(R.id.inputBasicAuthPassword);
        // The dialog can't be dismissed by tapping outside, so every challenge gets either proceed
        // or cancel.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_text_webui_basicauth_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.app_action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String username = etUsername.getText().toString();
                        String password = etPassword.getText().toString();
                        // Credentials are stored before proceeding, so later challenges for this
                        // instance skip the dialog.
                        InstanceStore.storeBasicAuth(mInstance, username, password);
                        handler.proceed(username, password);
                    }
                })
                .setNegativeButton(R.string.app_action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                })
                .show();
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
