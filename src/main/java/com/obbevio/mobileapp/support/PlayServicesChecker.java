/*
 * Returns whether Google Play services are usable on the device, and when they are not but the
 * user can fix it, shows the library's resolution dialog first.
 */
package com.obbevio.mobileapp.support;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    public boolean checkPlayServices(Activity activity) {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        final int result = googleApi.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(result)) {
                googleApi.getErrorDialog(activity, result, 1972).show();
            }
            // A false result is returned whether or not a dialog was shown.
            return false;
        }
        return true;
    }
}
