package fi.fenravo.kit.sanomakit_base.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * LocationManager singleton to handle location data
 * <p/>
 */
public class LocationCollector implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final static boolean DEBUG = false;
    private final static String LOG_TAG = LocationCollector.class.getSimpleName();
    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value, but they may be less frequent.
     */
    private final static int LOCATION_FETCH_FASTEST_INTERVAL_SEC = 5;

    /**
     * Defines the approximate rate in seconds at which location updates will be delivered.
     */
    private final static int LOCATION_FETCH_INTERVAL_SEC = 600;

    /**
     * Minimum change in location to be fetched (in meters)
     */
    private final static float LOCATION_MIN_DISTANCE = 150f;

    /**
     * Created once by the first initialize() call. Later calls only replace the static context,
     * while the client keeps the first context it was built with.
     */
    private static LocationCollector locationCollectorInstance;
    private static Context context;

    private boolean optIn = false;

    private Location location = null;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private LocationCollectorListener listener;

    /**
     * A missing Play services install is only logged. The client is still built, and connecting
     * later reports the failure through onConnectionFailed.
     */
    private LocationCollector(Context applicationContext) {

        // Check if we have Google services available, if not we can't use location.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
        if (status != ConnectionResult.SUCCESS) {
            Log.e(LOG_TAG, "Google Play service is not available (status=" + status + ")");
        }

        googleApiClient = new GoogleApiClient.Builder(applicationContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        Log.d(LOG_TAG, "Location collector initialized.");
    }

    /**
     * initialize() must have run first, otherwise this throws instead of returning null.
     */
    public static LocationCollector instance() throws LocationCollectorInitializationException {
        if (locationCollectorInstance == null) {
            throw new LocationCollectorInitializationException("Location collector wasn't initialized properly before getting instance");
        }
        return locationCollectorInstance;
    }

    /**
     * Static load function for initializing the LocationManager singleton. After this
     * call the instance can be acquired by instance() -method.
     *
     * @param appContext
     */
    public static void initialize(Context appContext) {
        context = appContext;
        if (locationCollectorInstance == null) {
            locationCollectorInstance = new LocationCollector(appContext);
        }
    }

    /**
     * Built lazily and only once, so later changes to the constants need a new instance. Intervals
     * are in milliseconds: 600 s becomes 600000 ms and 5 s becomes 5000 ms. Updates also require
     * at least 150 m of movement.
     */
    protected void createLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new com.google.android.gms.location.LocationRequest();
            locationRequest.setInterval(LOCATION_FETCH_INTERVAL_SEC * 1000);
            locationRequest.setFastestInterval(LOCATION_FETCH_FASTEST_INTERVAL_SEC * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setSmallestDisplacement(LOCATION_MIN_DISTANCE);
        }
    }

    protected void startLocationUpdates() {
        Log.i(LOG_TAG, "start location updates");

        // The permission is checked here, not only in onConnected, because activate() calls this
        // directly when the client is already connected.
        if (!AppUtils.isLocationAccessGranted(context)) {
            Log.w(LOG_TAG, "Location access is not granted by User!");
            return;
        }

        createLocationRequest();

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Checks if user has opted in to allow location tracking
     *
     * @return true if user has opted in to location tracking
     */
    public boolean isOptedIn() {
        return optIn;
    }

    /**
     * Sets flag if location prefetching (for analytics) is allowed to perform
     *
     * @param enabled True enables prefetching, false disables it
     */
    public void optInOut(boolean enabled) {
        // The flag is stored before activate() runs, because activate() does nothing unless opted
        // in.
        optIn = enabled;

        if (enabled) {
            this.activate();
        } else {
            this.deactivate();
        }
    }

    @Nullable
    public Location getLocation() {
        return this.location;
    }

    public void setListener(LocationCollectorListener loc) {
        listener = loc;
    }

    /**
     * When not connected, this only starts a connection. The updates begin later from onConnected.
     */
    public void activate() {
        Log.v(LOG_TAG, "activate()");

        if (optIn) {
            if (googleApiClient.isConnected()) {
                startLocationUpdates();
            } else {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Stops updates but keeps the client connected. With no connection nothing is registered, so
     * there is nothing to remove.
     */
    public void deactivate() {
        if (googleApiClient.isConnected()) {
            Log.d(LOG_TAG, "remove location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(LOG_TAG, "Location changed, location: " + location);

        // Every update replaces the cached location and is forwarded to the listener, if one is
        // set.
        this.location = location;
        if (listener != null) {
            listener.onLocationUpdated(this.location);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (!optIn) {
            return;
        }
        if (!AppUtils.isLocationAccessGranted(context)) {
            Log.w(LOG_TAG, "Location access is not granted by User!");
            return;
        }

        // Seeds the cached location with the last known fix, which may be null. The listener is
        // not notified of this value.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        Log.d(LOG_TAG, "Location changed, LAST location: " + location);

        startLocationUpdates();
    }

    /**
     * Only logs. No reconnect or retry is attempted here or in onConnectionFailed.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOG_TAG, "onConnectionSuspended() " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(LOG_TAG, "onConnectionFailed() " + connectionResult);
    }

    public static class LocationCollectorInitializationException extends Exception {
        public LocationCollectorInitializationException(String message) {
            super(message);
        }
    }

    public interface LocationCollectorListener {
        void onLocationUpdated(Location location);
    }
}
