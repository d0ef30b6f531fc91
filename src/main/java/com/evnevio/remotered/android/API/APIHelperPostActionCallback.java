package com.evnevio.remotered.android.API;

import android.content.Context;

/**
 * Callback of the postAction method.
 */
public interface APIHelperPostActionCallback {
    void onPostActionComplete(Boolean result, String message, Context context);
}
