/*
 * Stand-in for the relay service (https://api-<server>/... and https://proxy-<server>/...), on
 * okhttp's MockWebServer. It answers over TLS with a certificate from the CA in res/raw/ca, issues
 * each registered instance a PKCS#12 client certificate under the instance's password, tells the
 * instance apart by that certificate, and keeps every POST for the tests to read. Its names
 * (api-nodered1... and proxy-nodered1.service.example.test) resolve to this machine through
 * stubs/host/hosts.
 */
package com.evnevio.remotered.android.stubs;

import android.content.Context;
import android.util.Base64;

import com.evnevio.remotered.android.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.x500.X500Principal;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayServer extends Dispatcher implements Closeable {
    /** The private key of the certificate in res/raw/ca; it exists only for this stand-in. */
    private static final String CA_KEY = "-----BEGIN PRIVATE KEY-----\n"
            + "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgos/KzKjY0/KRw86E\n"
            + "sDcZ3z2o5rgylmLDFYEWjWoLL8+hRANCAATMEuQS//uxYDgCaGk7Euzk7o7UQvuc\n"
            + "2yZf0/KusAP5ClJ3Y00Ek8ioWTSe6uqI4opxaJ3IkSXq3smnl3+3hUku\n"
            + "-----END PRIVATE KEY-----\n";

    /** What the relay knows of one instance. */
    public static class RelayInstance {
        public String password;
        public String name;
        public String localip = "localhost";
        public String localport = "1880";
        public String localprotocol = "http";
        public String baseurl = "/";
        public long timestamp = 1;
        public String appinfo = "";
        public boolean connected = true;
        public String status = "ok";
        public String customerhash = "";
        public boolean funcremote;
        public boolean funcnotification;
        public boolean funcgeofence;
    }

    public final Map<String, RelayInstance> instances = new ConcurrentHashMap<>();
    public final List<RecordedRequest> posts = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate ca;

    public RelayServer(Context context) throws IOException {
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.ca), "UTF-8").useDelimiter("\\A")) {
            ca = HeldCertificate.decode(scanner.next() + CA_KEY);
        }
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .commonName("relay")
                .addSubjectAlternativeName("*.service.example.test")
                .signedBy(ca)
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, ca.certificate())
                .addTrustedCertificate(ca.certificate())
                .build();
        server.useHttps(certificates.sslSocketFactory(), false);
        server.requestClientAuth();
        server.setDispatcher(this);
        server.start();
    }

    /** The server part of an instance's QR data: the relay's names are api- and proxy- + this. */
    public String serverName() {
        return "nodered1.service.example.test:" + server.getPort();
    }

    public RelayInstance register(String instancehash, String password, String name) {
        RelayInstance instance = new RelayInstance();
        instance.password = password;
        instance.name = name;
        instances.put(instancehash, instance);
        return instance;
    }

    /** The QR code's text for a registered instance: base64 JSON, as the relay hands it out. */
    public String qrData(String instancehash, String apphash) throws JSONException {
        RelayInstance instance = instances.get(instancehash);
        JSONObject data = config(instance)
                .put("instancehash", instancehash).put("apphash", apphash).put("server", serverName())
                .put("password", instance.password).put("customerhash", instance.customerhash);
        return Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            if (path.equals("/downloadCert")) {
                String instancehash = request.getRequestUrl().queryParameter("instancehash");
                RelayInstance instance = instances.get(String.valueOf(instancehash));
                if (instance == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return json(new JSONObject().put("certificate", clientCertificate(instancehash, instance.password)));
            }
            String instancehash = clientInstancehash(request);
            RelayInstance instance = instancehash == null ? null : instances.get(instancehash);
            if (instance == null) {
                return new MockResponse().setResponseCode(403);
            }
            if (request.getMethod().equals("POST")) {
                posts.add(request);
                return new MockResponse().setResponseCode(200);
            }
            if (path.equals("/instanceInformations")) {
                JSONObject customer = new JSONObject()
                        .put("customerhash", instance.customerhash).put("funcremote", instance.funcremote)
                        .put("funcnotification", instance.funcnotification).put("funcgeofence", instance.funcgeofence);
                return json(new JSONObject()
                        .put("appinfo", instance.appinfo)
                        .put("config", Base64.encodeToString(config(instance).toString().getBytes(), Base64.NO_WRAP))
                        .put("connected", instance.connected).put("status", instance.status)
                        .put("customer", customer));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** The instance's settings, as its QR data and its config carry them. */
    private static JSONObject config(RelayInstance instance) throws JSONException {
        return new JSONObject()
                .put("name", instance.name).put("localip", instance.localip)
                .put("localport", instance.localport).put("localprotocol", instance.localprotocol)
                .put("baseurl", instance.baseurl).put("timestamp", instance.timestamp);
    }

    /** The instancehash is the common name of the client certificate that the relay issued. */
    private String clientInstancehash(RecordedRequest request) {
        if (request.getHandshake() == null) {
            return null;
        }
        for (Certificate certificate : request.getHandshake().peerCertificates()) {
            String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName(X500Principal.RFC2253);
            if (subject.startsWith("CN=")) {
                return subject.substring(3);
            }
        }
        return null;
    }

    private String clientCertificate(String instancehash, String password) throws Exception {
        HeldCertificate client = new HeldCertificate.Builder().commonName(instancehash).signedBy(ca).build();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", client.keyPair().getPrivate(), password.toCharArray(),
                new Certificate[] {client.certificate(), ca.certificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
