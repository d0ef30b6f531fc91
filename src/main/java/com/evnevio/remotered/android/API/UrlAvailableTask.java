/*
 * Probes a URL off the main thread and reports through UrlAvailableTaskCallback whether a HEAD
 * request returned status 200. The URL comes from the constructor, and the execute() arguments are
 * ignored. The result is delivered on the main thread in onPostExecute, and only when a callback
 * was given.
 */
package com.evnevio.remotered.android.API;

import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Task to determine if the given Instances API is available
 */
public class UrlAvailableTask extends AsyncTask<String, Void, Boolean> {

    private UrlAvailableTaskCallback mCallback;
    private String mUrl;

    public UrlAvailableTask(UrlAvailableTaskCallback callback, String url) {
        mCallback = callback;
        mUrl = url;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result = false;

        try {
            Request request = new Request.Builder().url(mUrl).head().build();

            // Uses a plain client with system trust, no client certificate and a 250 ms connect
            // timeout, so a slow but reachable host reads as unavailable.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(250, TimeUnit.MILLISECONDS)
                    .build();

            Response response = client.newCall(request).execute();
            int code =  response.code();
            response.close();
            // Only 200 counts; any other code, such as 204 or 404, gives false.
            result = ( code == 200) ? true : false;
        } catch (SocketTimeoutException ex) {
            // Request timed out.
            result = false;
        } catch  (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Callback handling
     * @param result
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (mCallback != null) {
            mCallback.onUrlAvailableTaskComplete(result);
        }
    }
}
