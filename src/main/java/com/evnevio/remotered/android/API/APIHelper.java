/*
 * Static helpers that talk to a Node-RED instance's remote API over mutual TLS, plus a
 * connectivity check and a no-network dialog. Each request method receives or looks up an
 * Instance, builds a URL from its server name with an api- or proxy- prefix, and builds a client
 * through getSSLClient from the instance's certificate bundle and password. It then enqueues the
 * call asynchronously. Results reach callers only through the callback interfaces, or not at all
 * for the posts that only log their outcome. No state is kept between calls, and every request
 * builds its own client.
 */
package com.evnevio.remotered.android.API;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.Geofence;
import com.evnevio.remotered.android.Actions.Action;
import com.evnevio.remotered.android.Geofences.GeofenceConfig;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceInformations;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

public class APIHelper {

    /**
     * Checks for network availability.
     * @param context The calling <code>Context</code> object
     * @return <code>true</code> if the device is connected to the network, <code>false</code> otherwise.
     */
    public static boolean networkAvailable(Context context) {
        // Returns true only when there is an active network and it reports connected; a null
        // active network, meaning no default network, gives false.
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return false;
        } else if (activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a "No Network" warning message to the user.
     * @param context The calling <code>Context</code> object
     */
    public static void showNoNetworkMessage(Context context) {
        // The single button only dismisses the dialog, and because it is cancelable the back key
        // also closes it; the context passed in must be able to show a dialog, such as an
        // Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.app_text_nonetwork_message)
                .setTitle(R.string.app_text_nonetwork_title)
                .setCancelable(true)
                .setPositiveButton(R.string.app_action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns a new OkHttpClient with a ClientCertificate and CertificatePinner.
     * @param context The calling <code>Context</code> object
     * @param clientCert The base64 encoded Certificate bundle string.
     * @param clientCertPassword The Certificate bundle password
     * @return OkHttpClient with Client Certificate and Certificate Pinner.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     * @throws IOException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     */
    public static OkHttpClient getSSLClient(Context context, String clientCert, String clientCertPassword) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, CertificateException, UnrecoverableKeyException {

        // Builds a trust store holding only the bundled CA certificate from the raw resource, so
        // servers are accepted only if their chain leads to that CA and not to the system roots.
        InputStream trustStoreStream = context.getResources().openRawResource(R.raw.ca);
        Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(trustStoreStream);
        trustStoreStream.close();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be added; loading from null creates it
        // empty.
        trustStore.load(null);
        trustStore.setCertificateEntry("", ca);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // OkHttp's sslSocketFactory overload needs the X509TrustManager next to the socket
        // factory, so any result other than exactly one such manager stops here with an
        // IllegalStateException.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        X509TrustManager trustManager = (X509TrustManager)trustManagers[0];

        KeyManagerFactory keyManagerFactory = null;
        // With no bundle the client presents no client certificate. With one, the bundle is
        // Base64-decoded and read as PKCS#12, and the password both opens the store and unlocks
        // its private key, so it must be non-null whenever clientCert is. Bad Base64 or a wrong
        // password surfaces as an exception to the caller.
        if (clientCert != null) {
            byte[] data = Base64.decode(clientCert, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            KeyStore clientCertKeyStore = KeyStore.getInstance("PKCS12");
            clientCertKeyStore.load(bis, clientCertPassword.toCharArray());
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientCertKeyStore, clientCertPassword.toCharArray());
        }

        // Null key managers in the else branch mean no client authentication; the null third
        // argument lets the platform choose its default SecureRandom.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        if (keyManagerFactory != null) {
            sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] {trustManager}, null);
        } else {
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        }

        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Accepts a host only if it contains api-nodered or proxy-nodered and also
                // contains .service.example, and it must also pass OkHttp's standard name check
                // against the certificate. Because request URLs are api- or proxy- plus the
                // instance server, a server such as nodered.home.service.example gives
                // api-nodered.home.service.example, which passes the substring checks.
                return (hostname.contains("api-nodered") || hostname.contains("proxy-nodered")) && hostname.contains(".service.example")
                        && OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }
        };

        // Besides the CA check, for hosts matching the wildcard pattern the server chain must
        // contain a certificate whose public key matches this SHA-256 pin.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.service.example", "sha256/YHGEo54+LKxdpCuSAFt+Zwx/RVSHER96vM/Rh0/zcQ4=")
                .build();

        // Nothing is cached, so every call to this method reads the CA resource and decodes the
        // bundle again.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManager)
                .certificatePinner(certificatePinner)
                .hostnameVerifier(hostnameVerifier);

        OkHttpClient client = builder.build();
        return client;
    }

    /**
     * Posts the notification token to the instances API
     * @param instance Instance to post the token to
     * @param notificationToken
     * @param context
     */
    public static void postNoticationToken(Instance instance, String notificationToken, Context context) {
        try {
            // Token registration goes to the api- host, while the question, action and geofence
            // posts use the proxy- host.
            String url = "https://api-" + instance.getServer() + "/storeNotificationToken";

            // The server is told true if either of the two notification SKUs has purchase status
            // 1, and false if neither does.
            Boolean purchased = remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.notification.quater") == 1 || remotered.getBillingHelper().getSkuPurchaseStatus("remotered.abo.notification.year") == 1;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", notificationToken);
            jsonObject.put("purchased", purchased);
            jsonObject.put("system", "A");

            MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonObject.toString(), MEDIA_TYPE_JSON);

            // A bad bundle or password throws here; the outer catch only prints it, so the token
            // is then not sent and the caller is not told.
            OkHttpClient client = APIHelper.getSSLClient(context, instance.getCertificate(), instance.getPassword());
            Request request = new Request.Builder().post(requestBody).url(url).build();

            // The method returns before the response arrives, and failures are only logged.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call,final Response response) throws IOException {
                    // The body is never read, so closing first is fine: the status code and status
                    // line stay available after close. The IOException below is thrown on OkHttp's
                    // thread after enqueue has returned, so the surrounding catch never sees it.
                    response.close();
                    if (!response.isSuccessful()) {
                        Log.d("RemoteRED", "Post notificationToken was NOT successfull.");
                        throw new IOException("Unexpected code " + response);
                    } else {
                        Log.d("RemoteRED", "Post notificationToken was successfull.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * retrieve InstanceInformations ( e.g. additional Questions ) from API. The Instance Object gets extended with the InstanceInformations.
     * @param instance The instance to get the information from.
     * @param context
     */
    public static void getInstanceInformations(Instance instance, Context context, APIHelperGetInstanceInformationsCallback callback) {
        try {
            // Fetches with a GET from the api- host. The callback gets false on transport failure,
            // a non-2xx status or a client setup failure, and gets true only after the body has
            // been parsed and attached to the instance.
            String url = "https://api-" + instance.getServer() + "/instanceInformations";
            OkHttpClient client = APIHelper.getSSLClient(context, instance.getCertificate(), instance.getPassword());
            Request request = new Request.Builder().get().url(url).build();
            // The onFailure and onResponse callbacks run on OkHttp's background thread, so
            // receivers that touch views must switch to the main thread themselves. The
            // catch-block call at the end runs synchronously on the caller's thread instead.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.onGetInstanceInformationsComplete(false, instance);
                }
                @Override
                public void onResponse(Call call,final Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        Log.d("RemoteRED", "Get getInstanceInformations was NOT successfull.");
                        response.close();
                        // The callback is told before the throw, since the IOException does not
                        // reach the caller.
                        callback.onGetInstanceInformationsComplete(false, instance);
                        throw new IOException("Unexpected code " + response);
                    } else {
                        Log.d("RemoteRED", "Get getInstanceInformations was successfull.");
                        // The body string can be read only once; the passed-in instance is updated
                        // in place, so the callback receives that same object.
                        InstanceInformations instanceInformations = new InstanceInformations(response.body().string());
                        instance.setInstanceInformations(instanceInformations);

                        callback.onGetInstanceInformationsComplete(true, instance);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onGetInstanceInformationsComplete(false, instance);
        }
    }

    /**
     * Posts the answer to an question to the API
     * @param instancehash Instance of the API.
     * @param answerid Question id.
     * @param answer the answer.
     * @param context
     */
    public static void postQuestionAnswer(String instancehash, String answerid, String answer, Context context) {
        try {
            // An unknown instance hash means nothing is sent and nothing is logged.
            Instance instance = InstanceStore.getInstance(instancehash);

            if (instance != null) {
                // answerid becomes the last path segment on the proxy- host.
                String url = "https://proxy-" + instance.getServer() + "/contrib-remote/answerQuestion/" + answerid;

                MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
                // The answer string becomes the body unchanged under a JSON media type; no
                // encoding or wrapping is applied here.
                RequestBody requestBody = RequestBody.create(answer, MEDIA_TYPE_JSON);

                OkHttpClient client = APIHelper.getSSLClient(context, instance.getCertificate(), instance.getPassword());
                Request request = new Request.Builder().post(requestBody).url(url).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call,final Response response) throws IOException {
                        response.close();
                        if (!response.isSuccessful()) {
                            Log.d("RemoteRED", "Post postQuestionAnswer was NOT successfull.");
                            throw new IOException("Unexpected code " + response);
                        } else {
                            Log.d("RemoteRED", "Post postQuestionAnswer was successfull.");
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an action ( command ) to the API / Node - RED
     * @param action the action to post
     * @param context
     * @param callback callback, returns the result.
     */
    public static void postAction(Action action, Context context, APIHelperPostActionCallback callback) {
        try {
            // When no instance matches the action's hash, nothing is sent and the callback is
            // never called, so a caller waiting on it gets no result.
            Instance instance = InstanceStore.getInstance(action.getInstancehash());

            if (instance != null) {
                // The instance hash both finds the instance and forms the last path segment.
                String url = "https://proxy-" + instance.getServer() + "/contrib-remote/action/" + action.getInstancehash();

                // For example, action toggle with value 1 is sent as
                // {"action":"toggle","value":"1"}; a null value drops that key, because
                // JSONObject.put removes the mapping for null.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", action.getAction());
                jsonObject.put("value", action.getValue());

                MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(jsonObject.toString(), MEDIA_TYPE_JSON);

                OkHttpClient client = APIHelper.getSSLClient(context, instance.getCertificate(), instance.getPassword());
                Request request = new Request.Builder().post(requestBody).url(url).build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // The message passed on is the exception message, which may be null.
                        callback.onPostActionComplete(false, e.getMessage(), context);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        response.close();
                        if (!response.isSuccessful()) {
                            Log.d("RemoteRED", "Post postAction was NOT successfull.");
                            // On a non-2xx status the message is the HTTP reason phrase, which can
                            // be empty, as under HTTP/2; success passes an empty string.
                            callback.onPostActionComplete(false, response.message(), context);
                            throw new IOException("Unexpected code " + response);
                        } else {
                            Log.d("RemoteRED", "Post postAction was successfull.");
                            callback.onPostActionComplete(true, "", context);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures such as JSON errors or client construction errors are reported here,
            // synchronously on the calling thread.
            callback.onPostActionComplete(false, e.getMessage(), context);
        }
    }

    /**
     * Posts the reached geofence name and entering state to the API / Node - RED
     * @param geofenceConfig geofenceConfig Object
     * @param geofenceTransitionType the geofence transission type
     * @param context
     */
    public static void postGeofence(GeofenceConfig geofenceConfig, int geofenceTransitionType, Context context) {
        try {
            Instance instance = InstanceStore.getInstance(geofenceConfig.getInstancehash());

            if (instance != null) {
                String url = "https://proxy-" + instance.getServer() + "/contrib-remote/geofence/" + geofenceConfig.getInstancehash();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", geofenceConfig.getName());
                // enter is true only for an ENTER transition, so EXIT and DWELL both send false
                // and the server cannot tell them apart.
                jsonObject.put("enter", geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER);

                MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(jsonObject.toString(), MEDIA_TYPE_JSON);

                OkHttpClient client = APIHelper.getSSLClient(context, instance.getCertificate(), instance.getPassword());
                Request request = new Request.Builder().post(requestBody).url(url).build();

                // The outcome is only logged; the caller is not told.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call,final Response response) throws IOException {
                        response.close();
                        if (!response.isSuccessful()) {
                            Log.d("RemoteRED", "Post postGeofence was NOT successfull.");
                            throw new IOException("Unexpected code " + response);
                        } else {
                            Log.d("RemoteRED", "Post postGeofence was successfull.");
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
