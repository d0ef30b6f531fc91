/*
 * Receives the outcome of an instance-information fetch, together with the instance it was fetched
 * for.
 */
package com.evnevio.remotered.android.API;

import com.evnevio.remotered.android.Instances.Instance;

/**
 * Callback of the getInstanceInformations method.
 */

public interface APIHelperGetInstanceInformationsCallback {
    void onGetInstanceInformationsComplete(Boolean result, Instance instance);
}
