package com.evnevio.remotered.android.API;

/**
 * Callback interface to handle the task result
 * @see UrlAvailableTask
 */
public interface UrlAvailableTaskCallback {
    void onUrlAvailableTaskComplete(Boolean result);
}
