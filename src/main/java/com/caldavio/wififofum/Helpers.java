/*
 * Reads user preferences to produce the scan interval and to decide whether an access point,
 * optionally with its location fix, passes the user's filters. All the switches default to letting
 * everything through.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.preference.PreferenceManager;

import com.caldavio.shared.ScanResultUtil;

public class Helpers {

    public static int GetScanFrequencyInMillis(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored in seconds; the default of 5 gives 5000 ms.
        int seconds = sp.getInt(context.getString(R.string.scanning_frequency_key), 5);
        return seconds * 1000;
    }

    public static boolean APMeetsUserFilter(Context context, ScanResult scanResult) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // infrastructure check
        boolean matchesInfra = sp.getBoolean(context.getString(R.string.filters_infrastructure_key), true);
        // With the infrastructure switch off, only ad hoc networks pass.
        matchesInfra = matchesInfra || ScanResultUtil.isAdhoc(scanResult.capabilities);

        //ad hoc check
        boolean matchesAdHoc = sp.getBoolean(context.getString(R.string.filters_ad_hoc_key), true);
        // With the ad hoc switch off, only non-ad-hoc networks pass.
        matchesAdHoc = matchesAdHoc || !ScanResultUtil.isAdhoc(scanResult.capabilities);

        // secure check
        // With the secure switch off, only open networks pass.
        boolean matchesSecurity = sp.getBoolean(context.getString(R.string.filters_secure_key), true) || !ScanResultUtil.hasSecurity(scanResult);

        // rssi check
        boolean matchesRssi = Math.abs(scanResult.level) <= sp.getInt(context.getString(R.string.scanning_rssi_filter_key), 100);

        // The RSSI check compares magnitudes: with a limit of 80, -75 passes and -85 fails.
        return matchesInfra && matchesAdHoc && matchesSecurity && matchesRssi;

    }

    /**
     * The fix must report an accuracy no worse than the logging preference (default 500 m): 500
     * passes and 501 fails. The AP filters are applied as well.
     */
    public static boolean APMeetsUserFilterWithLocation(Context context, ScanResult scanResult, Location location) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean locationOK =
            location.hasAccuracy() &&
                    !(location.getAccuracy() > sp.getInt(context.getString(R.string.logging_accuracy_key), 500));

        return locationOK && APMeetsUserFilter(context, scanResult);
    }
}
