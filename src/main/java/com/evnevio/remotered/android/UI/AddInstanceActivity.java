/*
 * Adds a server instance from a base64 JSON payload that comes either from a deep link's "data"
 * query parameter or from a scanned QR code. handleBase64Data decodes and checks the payload and
 * keeps it in mQRCodeData. getCertificate then downloads a certificate over HTTPS, builds an
 * Instance from the payload and the response, saves it in InstanceStore and sets mDownloadFinish.
 * Meanwhile an icon animation runs on the main thread, and updateDoneUI polls mDownloadFinish to
 * complete it. Network callbacks run off the main thread, so each UI change they make is posted to
 * the main looper.
 */
package com.evnevio.remotered.android.UI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.evnevio.remotered.android.API.APIHelper;
import com.evnevio.remotered.android.Instances.Instance;
import com.evnevio.remotered.android.Instances.InstanceStore;
import com.evnevio.remotered.android.MyFirebaseMessagingService;
import com.evnevio.remotered.android.R;
import com.evnevio.remotered.android.remotered;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInstanceActivity extends AppCompatActivity {
    private static final int CAMERA_PERMISSION = 1;

    /**
     * Parsed payload, written by handleBase64Data and read by getCertificate and the download
     * callback.
     */
    private JSONObject mQRCodeData;
    /**
     * Set on the OkHttp callback thread once the instance is saved, and read by updateDoneUI on
     * the main thread.
     */
    private Boolean mDownloadFinish = false;
    /**
     * True when the launching URI carries a "data" parameter. It decides the action bar setup, the
     * OK button's target and whether the camera is used at all.
     */
    private Boolean isOpenFromDeeplink;

    private DecoratedBarcodeView barcodeScannerView;
    private ConstraintLayout clIcons;
    private ImageView imgIcon1;
    private ImageView imgIcon2;
    private ImageView imgIcon3;
    private ImageView imgIcon4;
    private ImageView imgIcon5;
    private ImageView imgIcon6;
    private TextView txtStatus;
    private TextView txtError;
    private Button buttonOK;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addinstance);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Uri uri = this.getIntent().getData();
        isOpenFromDeeplink = uri != null && uri.getQueryParameter("data") != null;

        final View actionbarLayout = LayoutInflater.from(this).inflate(R.layout.actionbar_logo, null);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // From a deep link the up arrow is hidden, and OK starts MainActivity rather than
            // finishing.
            if (isOpenFromDeeplink) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(actionbarLayout);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        clIcons = findViewById(R.id.clIcons);
        imgIcon1 = findViewById(R.id.img_icon1);
        imgIcon2 = findViewById(R.id.img_icon2);
        imgIcon3 = findViewById(R.id.img_icon3);
        imgIcon4 = findViewById(R.id.img_icon4);
        imgIcon5 = findViewById(R.id.img_icon5);
        imgIcon6 = findViewById(R.id.img_icon6);
        txtStatus = findViewById(R.id.txt_status);
        txtError = findViewById(R.id.txt_error);
        buttonOK = findViewById(R.id.button_OK);

        // Every animated view starts invisible; later animate() calls fade them in, and showError
        // relies on this.
        imgIcon1.setAlpha(0f);
        imgIcon2.setAlpha(0f);
        imgIcon3.setAlpha(0f);
        imgIcon4.setAlpha(0f);
        imgIcon5.setAlpha(0f);
        imgIcon6.setAlpha(0f);
        txtStatus.setAlpha(0f);
        txtError.setAlpha(0f);
        buttonOK.setAlpha(0f);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpenFromDeeplink) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });

        // The deep link path skips the camera entirely, so barcodeScannerView stays null there.
        if (isOpenFromDeeplink) {
            handleBase64Data(uri.getQueryParameter("data"));
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        } else {
            initQRCodeReader();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The one-second delay gives the layout pass time to set clIcons' measured width, which is
        // 0 before it is measured.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass only reads the image size, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_1, options);
                // Scales the image down to roughly the container width: a 2000 px wide part in a
                // 500 px container gives 4. BitmapFactory rounds values that are not powers of 2
                // down, so 3 decodes as 2. All six parts share these options, which are sized from
                // part 1.
                options.inSampleSize = Math.round((float) options.outWidth / (float) clIcons.getMeasuredWidth());

                options.inJustDecodeBounds = false;
                imgIcon1.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_1, options));
                imgIcon2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_2, options));
                imgIcon3.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_3, options));
                imgIcon4.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_4, options));
                imgIcon5.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_5, options));
                imgIcon6.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noderedicon_parts_6, options));
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION:
                // An empty grantResults array means the request was cancelled, and it is handled
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initQRCodeReader();
                } else {
                    String toastMessage = "Please grant camera permission to scan the instance qr code.";
                    Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
        }
    }

    private void initQRCodeReader() {
        barcodeScannerView = new DecoratedBarcodeView(this);
        barcodeScannerView.getStatusView().setVisibility(View.GONE);
        // Restricts decoding to QR codes only.
        barcodeScannerView.setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.QR_CODE)));
        barcodeScannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result != null) {
                    handleBase64Data(result.getText());
                    // Pausing after the first hit stops the continuous decoder from delivering the
                    // same code again; onResume restarts it.
                    barcodeScannerView.pause();
                }
            }
        });
        // Adds the scanner on top of the existing layout rather than replacing it.
        addContentView(barcodeScannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity, even when it was opened from a deep link.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner exists only after camera permission was granted on the non-deep-link path,
        // hence the null checks here and in onPause.
        if (null != barcodeScannerView) {
            barcodeScannerView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != barcodeScannerView) {
            barcodeScannerView.pause();
        }
    }

    private void handleBase64Data(String dataBase64String) {
        String dataJsonString = null;
        try {
            // Any failure from here on ends in the generic QR code error. Examples are bad base64,
            // text that is not a JSON object, or a missing "customerhash" key when one is
            // required.
            byte[] data = Base64.decode(dataBase64String, Base64.DEFAULT);
            dataJsonString = new String(data, "UTF-8");
            mQRCodeData = new JSONObject(dataJsonString);
            Log.d("RemoteRED", "Instance code with " + mQRCodeData.names());
            String customerHash = getResources().getString(R.string.customerhash);
            // An empty customerhash resource accepts every payload, and the payload then needs no
            // customerhash key. Otherwise the payload's value must match the resource exactly.
            if(!customerHash.equals("") && !customerHash.equals(mQRCodeData.getString("customerhash"))) {
                throw new Exception("customerhash not matching");
            }

            getCertificate();
        } catch (Exception e) {
            Log.e("RemoteRED", e.getMessage());
            this.showError(R.string.app_text_addinstance_error_qrcode);
        }
    }

    private void getCertificate() {
        // Reads the three fields needed for the URL. If any is missing, the QR code error appears
        // before the scanner is hidden or any animation starts.
        String server = "", instanceHash = "", appHash = "";
        try {
            server = mQRCodeData.getString("server");
            instanceHash = mQRCodeData.getString("instancehash");
            appHash = mQRCodeData.getString("apphash");
        } catch (Exception e) {
            Log.e("RemoteRED", e.getMessage());
            this.showError(R.string.app_text_addinstance_error_qrcode);
            return;
        }

        this.hideScanner();

        // start UI
        imgIcon1.animate().alpha(1f).setDuration(600).setStartDelay(500);
        imgIcon2.animate().alpha(1f).setDuration(600).setStartDelay(900);
        imgIcon3.animate().alpha(1f).setDuration(600).setStartDelay(1500);
        imgIcon4.animate().alpha(1f).setDuration(600).setStartDelay(2100);
        txtStatus.setText(R.string.app_text_addinstance_connecting);
        txtStatus.animate().alpha(1f).setDuration(1500);
        // The four icons above fade in over 600 ms from start delays of 500, 900, 1500 and 2100
        // ms, ending at 2700 ms, so this first check at 3000 ms follows the last of them.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDoneUI();
            }
        }, 3000);

        try {
            // The host is "api-" followed by the payload's server value; instancehash and apphash
            // go in as query values.
            String url = "https://api-" + server + "/downloadCert?action=download&instancehash=" + instanceHash + "&apphash=" + appHash;
            OkHttpClient client = APIHelper.getSSLClient(this.getApplicationContext(), null, null);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
            // main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showError(e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The error is posted to the UI before the IOException is thrown, so the user
                    // sees it whatever happens to the exception afterwards.
                    if (!response.isSuccessful()) {
                        response.close();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showError(R.string.app_text_addinstance_error_connecting);
                            }
                        });
                        throw new IOException("Unexpected code " + response);
                    }

                    Instance instance;
                    try {
                        JSONObject fileJson = new JSONObject(response.body().string());
                        // Most fields are required, and a missing one throws JSONException. Only
                        // localprotocol (default "http") and timestamp (default 0) are optional.
                        // The certificate comes from the response body; everything else comes from
                        // the payload.
                        instance = new Instance(
                                mQRCodeData.getString("instancehash"),
                                mQRCodeData.getString("name"),
                                mQRCodeData.getString("server"),
                                mQRCodeData.getString("localip"),
                                mQRCodeData.getString("localport"),
                                mQRCodeData.optString("localprotocol", "http"),
                                mQRCodeData.getString("baseurl"),
                                mQRCodeData.optLong("timestamp", 0),
                                fileJson.getString("certificate"),
                                mQRCodeData.getString("password")
                        );
                        InstanceStore.addInstance(instance);
                        MyFirebaseMessagingService.postNotificationToken(instance, remotered.getContext());
                        // Set only after the instance is stored and the token posted, so
                        // updateDoneUI never shows success before both are done.
                        mDownloadFinish = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showError(R.string.app_text_addinstance_error_qrcode);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, for example Request.Builder rejecting a
            // malformed URL built from the server value.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showError(R.string.app_text_addinstance_error_connecting);
                }
            });
            e.printStackTrace();
        }
    }

    private void updateDoneUI() {
        // Re-posts itself every 500 ms until the download flag is set. On any path where the flag
        // stays false, success is never shown.
        if (!mDownloadFinish) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDoneUI();
                }
            }, 500);
            return;
        }

        // Fades in the final icon, then the OK button 600 ms later.
        imgIcon6.animate().alpha(1f).setDuration(600);
        buttonOK.animate().alpha(1f).setDuration(300).setStartDelay(600);
        txtStatus.setText(R.string.app_text_addinstance_success);
    }

    private void hideScanner() {
        // new Handler() binds to the calling thread's looper and throws on a thread that has none.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != barcodeScannerView) {
                    // Fades the scanner out but leaves it in the layout; it is null on the deep
                    // link path.
                    barcodeScannerView.animate().alpha(0f).setDuration(500);
                }
            }
        });
    }

    private void showError(String errorMessage) {
        this.hideScanner();
        // Hides the status line and the whole icon container at once by zeroing their alpha, then
        // fades in the error text and the OK button.
        txtStatus.setAlpha(0);
        txtStatus.setText("");
        clIcons.setAlpha(0);
        txtError.setText(errorMessage);
        txtError.animate().alpha(1f).setDuration(1500);
        buttonOK.animate().alpha(1f).setDuration(300).setStartDelay(600);
    }

    private void showError(int errorMessageResource) {
        // Looks up the string resource and hands it to the text overload.
        this.showError(this.getResources().getString(errorMessageResource));
    }
}
