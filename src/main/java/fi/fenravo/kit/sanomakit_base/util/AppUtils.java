/*
 * Static helpers for an app that use PackageManager, Play services, SharedPreferences and runtime
 * permission checks. checkIfAppIsAvailable uses appInstalledOrNot to choose between launching a
 * package and falling back to launchMarketForApp, which calls appInstalledOrNot again to choose a
 * store scheme. getApplicationName and getApplicationVersion build on the nullable
 * getApplicationInfo and getPackageInfo and put fixed text in place of a failed lookup. The last
 * dispatch time is kept as epoch milliseconds in a private preference file, written by
 * setLastDispatchDate and read back by getLastDispatchDate.
 */
package fi.fenravo.kit.sanomakit_base.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper methods for android apps
 */
public class AppUtils {
    /**
     * The class has only static members, so it is never instantiated.
     */
    private AppUtils() {
    }

    /**
     * Key for the stored dispatch timestamp inside the preference file named by the constant
     * below.
     */
    private static final String PREF_LAST_DISPATCH_DATE = "lastdispatch";
    private static final String SHARED_PREF_NAME = "FenravoKitPref";

    /**
     * Both branches call startActivity on the given context, so the caller always leaves for
     * either the app itself or its store listing.
     */
    public static void checkIfAppIsAvailable(Context context, String packageName) {
        Intent intent;
        if (appInstalledOrNot(context, packageName)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // An installed package can have no launcher activity, in which case the launch intent
            // is null and the store listing is opened instead.
            if (intent != null) {
                context.startActivity(intent);
            } else {
                launchMarketForApp(context, packageName);
            }
        } else {
            launchMarketForApp(context, packageName);
        }
    }

    /**
     * The argument is looked up as a package name. A missing package raises NameNotFoundException,
     * which is logged as an error and turns into false.
     */
    public static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();

        try {
            if (pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Application not found: " + uri, e);
        }

        return false;
    }


    /**
     * The return value reports which form was opened (true for the store app's market scheme,
     * false for the web details page), not whether the activity started. For example, a device
     * without the store package gets the https page for the target id and a result of false.
     */
    public static boolean launchMarketForApp(Context context, String targetPackageName) {
        boolean result;
        String nextPackageName;
        if (appInstalledOrNot(context, "com.android.vending")) {
            nextPackageName = "market://details?id=" + targetPackageName;
            result = true;
        } else {
            nextPackageName = "https://play.google.com/store/apps/details?id=" + targetPackageName;
            result = false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(nextPackageName));
        context.startActivity(intent);

        return result;
    }


    /**
     * Retrieve ad advertising info using Google Play and AdvertisingIdClient
     *
     * @param context Application context
     * @return AdvertisingIdClient.Info including ID and Limit Ad Tracking Enabled flag
     */
    public static AdvertisingIdClient.Info getAdvertisingInfo(Context context) {
        // Stays null when Play services report disabled or invalid, or when any step below throws.
        AdvertisingIdClient.Info adInfo = null;

        try {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            int result = googleApi.isGooglePlayServicesAvailable(context);
            // Only these two codes skip the lookup; other non-success codes still try it, and any
            // resulting failure ends in the catch block.
            if ((result != ConnectionResult.SERVICE_DISABLED)
                    && (result != ConnectionResult.SERVICE_INVALID)) {
                // Throws ClassNotFoundException when the ads identifier library is absent at
                // runtime, which the catch turns into a null result.
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                // This library call blocks, so callers should run the method off the main thread.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
        } catch (Exception e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get AdvertisingId.", e);
        }

        return adInfo;
    }

    /**
     * Retrieve ad advertising id using Google Play and AdvertisingIdClient
     *
     * @param context Application context
     * @return Advertising id or null if failed to retrieve
     */
    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info adInfo = getAdvertisingInfo(context);
        // A failed lookup in getAdvertisingInfo passes through here as null.
        return (adInfo != null) ? adInfo.getId() : null;
    }

    /**
     * Get App version name.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Both lookups go through the application context, so the result is the host app's own
            // version whatever context is passed.
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get app's version name.", e);
        }
        return null;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceString() {
        // For example, manufacturer "Maker" and model "Model" give "Maker Model".
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Example result: "FenravoKit 2.7.12 Android 9 Maker Model (MyApp 1.4.0)". The version lookup
     * runs before anything is appended, so a failed lookup returns an empty string.
     */
    public static String getAnalyticsUserAgent(Context context, String appName) {
        StringBuilder userAgentBuilder = new StringBuilder();
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            userAgentBuilder.append("FenravoKit ");
            userAgentBuilder.append("2.7.12");
            userAgentBuilder.append(" ");
            userAgentBuilder.append("Android");
            userAgentBuilder.append(" ");
            userAgentBuilder.append(getOSVersion());
            userAgentBuilder.append(" ");
            userAgentBuilder.append(getDeviceString());
            userAgentBuilder.append(" ");
            userAgentBuilder.append("(");
            // A null appName is appended as the text "null".
            userAgentBuilder.append(appName);
            userAgentBuilder.append(" ");
            userAgentBuilder.append(versionName);
            userAgentBuilder.append(")");
        } catch (PackageManager.NameNotFoundException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get package info when generating UserAgent", e);
        }

        return userAgentBuilder.toString();
    }

    /**
     * Returns null when nothing has been stored; the default of 0, and any other value that is not
     * positive, count as no dispatch.
     */
    public static Date getLastDispatchDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        long prefValue = sharedPreferences.getLong(PREF_LAST_DISPATCH_DATE, 0);
        if (prefValue > 0) {
            return new Date(prefValue);
        } else {
            return null;
        }
    }

    /**
     * dispatchTime is in epoch milliseconds. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a later getLastDispatchDate sees the new value. Storing
     * 0 makes the getter return null.
     */
    public static void setLastDispatchDate(long dispatchTime, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_LAST_DISPATCH_DATE, dispatchTime);
        editor.apply();
    }

    /**
     * Returns null when the app's own package cannot be resolved; the failure is logged.
     */
    @Nullable
    public static ApplicationInfo getApplicationInfo(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get package info.", e);
        }
        return applicationInfo;
    }

    @Nullable
    public static PackageInfo getPackageInfo(final Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get package info.", e);
        }
        return null;
    }

    public static String getApplicationName(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo applicationInfo = getApplicationInfo(context);
        // Falls back to a fixed placeholder label when the application info lookup failed.
        return applicationInfo != null ? String.valueOf(packageManager.getApplicationLabel(applicationInfo)) : "Unknown Application Name";
    }

    public static String getApplicationVersion(final Context context) {
        final PackageInfo packageInfo = getPackageInfo(context);
        // Falls back to a fixed placeholder when the package info lookup failed.
        return packageInfo != null ? packageInfo.versionName : "Unknown Application Version";
    }

    /**
     * Returns true when either coarse or fine location is granted. The collected list is used only
     * to test for emptiness.
     */
    public static boolean isLocationAccessGranted(final Context context) {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permList = new ArrayList<>();
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
                permList.add(perm);
            }
        }
        return !permList.isEmpty();
    }
}
