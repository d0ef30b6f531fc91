/*
 * Robolectric tests of opening an instance's web UI from the instance list, and of the terms
 * screen that guards that list. Each test gets a fresh relay from setUp and has the terms marked
 * as accepted. It adds instances through the relay's link, then drives MainActivity and
 * WebUIActivity. The checks cover the URL loaded, the openings counter in preferences, any dialogs
 * shown, and what the app's WebViewClient hands to recording fakes of the auth and
 * client-certificate requests.
 */
package com.evnevio.remotered.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.UI.AcceptLegalActivity;
import com.evnevio.remotered.android.UI.HtmlActivity;
import com.evnevio.remotered.android.UI.MainActivity;
import com.evnevio.remotered.android.UI.SubscriptionActivity;
import com.evnevio.remotered.android.UI.WebUIActivity;
import com.evnevio.remotered.android.stubs.RelayServer;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebUITest {
    /**
     * Preference key of the counter of web UI openings; the tests read and preset it through
     * remotered.getPreferences().
     */
    private static final String COUNT = "com.evnevio.nodered-remote-android.openwebviewcount";
    private Context context;
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        relay = TestSupport.relay();
        // Marks the terms as accepted so MainActivity opens the instance list instead of starting
        // AcceptLegalActivity, as the last test shows with 0.
        remotered.getPreferences().edit().putInt("legalaccept", 1).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Each test builds its own relay in setUp, so it is closed after every test.
        relay.close();
    }

    /** Taps the first row of the instance list and returns the intent it starts. */
    private Intent tapFirstRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lst_Instances);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        // getNextStartedActivity returns null when the click started nothing, which the trial test
        // relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Waits until the WebView has loaded some URL, because the choice between the local and the
     * relay address can complete after setup.
     */
    private static WebView open(Intent intent) {
        WebUIActivity activity = Robolectric.buildActivity(WebUIActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webViewUI);
        TestSupport.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return webView;
    }

    /**
     * Fake request that records the key and chain passed to proceed, so a test can inspect what
     * the app answered; it reports host proxy on port 443.
     */
    static class RecordingCertRequest extends ClientCertRequest {
        PrivateKey key;
        X509Certificate[] chain;
        public String[] getKeyTypes() { return null; }
        public Principal[] getPrincipals() { return null; }
        public String getHost() { return "proxy"; }
        public int getPort() { return 443; }
        public void proceed(PrivateKey key, X509Certificate[] chain) { this.key = key; this.chain = chain; }
        public void ignore() { }
        public void cancel() { }
    }

    /**
     * Fake handler that records the credentials passed to proceed.
     */
    static class RecordingAuthHandler extends HttpAuthHandler {
        String username;
        String password;
        @Override
        public void proceed(String username, String password) { this.username = username; this.password = password; }
    }

    @Test
    public void rowOpensTheLocalAddressWhenItAnswersElseTheRelayWithTheClientCertificate() throws Exception {
        MockWebServer local = new MockWebServer();
        local.enqueue(new MockResponse().setResponseCode(200));
        local.start();
        RelayServer.RelayInstance registered = relay.register("web1", "pw1", "Home");
        registered.localport = String.valueOf(local.getPort());
        registered.baseurl = "/ui/";
        TestSupport.addRegistered(relay, "web1");

        Intent intent = tapFirstRow();
        assertEquals(WebUIActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("web1", intent.getStringExtra("instancehash"));
        // The local server answered, so its address is loaded and the opening counter goes from 0
        // to 1.
        assertEquals("http://localhost:" + local.getPort() + "/ui/", shadowOf(open(intent)).getLastLoadedUrl());
        assertEquals(1, remotered.getPreferences().getInt(COUNT, 0));

        // With the local server stopped, the next opening falls back to the relay's proxy host and
        // keeps the base path /ui/.
        local.shutdown();
        WebView webView = open(intent);
        assertEquals("https://proxy-" + relay.serverName() + "/ui/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(2, remotered.getPreferences().getInt(COUNT, 0));
        assertEquals("web1", remotered.getPreferences().getString("lastopeninstancehash", ""));

        RecordingCertRequest request = new RecordingCertRequest();
        // The client certificate that the app gives the proxy is issued for this instance: its
        // subject holds CN=web1, and a private key comes with it.
        shadowOf(webView).getWebViewClient().onReceivedClientCertRequest(webView, request);
        assertTrue(request.chain[0].getSubjectX500Principal().getName().contains("CN=web1"));
        assertTrue(request.key != null);

        // After the access subscription is bought (state 1), the next opening writes 0 to the
        // counter; the default of -1 in the read shows that the key is present, not missing.
        TestSupport.purchase("remotered.abo.access.year", 1);
        open(intent);
        assertEquals(0, remotered.getPreferences().getInt(COUNT, -1));
    }

    @Test
    public void pastTenOpeningsTheRowShowsTheTrialDialogInstead() throws Exception {
        TestSupport.addInstance(relay, "web2", "Home");
        // A counter of 11 is beyond ten openings, so tapping the row starts no activity and shows
        // a dialog instead.
        remotered.getPreferences().edit().putInt(COUNT, 11).apply();
        assertNull(tapFirstRow());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to SubscriptionActivity; the start is read from the
        // application's shadow after the looper has idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void basicAuthIsAskedOnceThenTakenFromTheStore() throws Exception {
        TestSupport.addInstance(relay, "web3", "Home");
        Intent intent = new Intent(context, WebUIActivity.class).putExtra("instancehash", "web3");
        WebView webView = open(intent);
        RecordingAuthHandler first = new RecordingAuthHandler();
        // No credentials are stored yet for web3, so this first request makes the app ask with a
        // dialog.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, first, "proxy", "Node-RED");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputBasicAuthUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.inputBasicAuthPassword)).setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the handler actually receives the credentials, which happens after the
        // click's work runs on the main looper.
        TestSupport.await(() -> first.username != null);
        assertEquals("admin", first.username);
        assertEquals("s3cret", InstanceStore.getInstance("web3").getBasicAuthPassword());

        // The count of shown dialogs is taken before the second request, so any new dialog would
        // show up as a difference.
        int dialogs = ShadowDialog.getShownDialogs().size();
        WebView again = open(intent);
        RecordingAuthHandler second = new RecordingAuthHandler();
        shadowOf(again).getWebViewClient().onReceivedHttpAuthRequest(again, second, "proxy", "Node-RED");
        // The second WebView is answered straight from the stored username and password, without a
        // dialog.
        assertEquals("admin", second.username);
        assertEquals("s3cret", second.password);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void acceptingTheTermsStoresTheFlagAndTheListOpensDirectly() {
        // 0 undoes setUp's acceptance, so a new MainActivity first starts AcceptLegalActivity.
        remotered.getPreferences().edit().putInt("legalaccept", 0).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent legal = shadowOf(main).getNextStartedActivity();
        assertEquals(AcceptLegalActivity.class.getName(), legal.getComponent().getClassName());

        AcceptLegalActivity accept = Robolectric.buildActivity(AcceptLegalActivity.class, legal).setup().get();
        accept.findViewById(R.id.buttonTOS).performClick();
        Intent tos = shadowOf(accept).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), tos.getComponent().getClassName());
        assertEquals("tos", tos.getStringExtra("page"));
        // Accepting stores 1 and finishes the terms screen; a new MainActivity then starts
        // nothing.
        accept.findViewById(R.id.buttonAccept).performClick();
        assertEquals(1, remotered.getPreferences().getInt("legalaccept", 0));
        assertTrue(accept.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
