/*
 * Has the host screen ask for location permission with checkPermission, confirm Play services with
 * checkPlayServices and then call buildGoogleApiClient. getLocation gives a fix only after the
 * client reports connected. The host must pass its permission and activity results to the two
 * on…Result methods, which connect the client or build it once the user grants access or resolves
 * the Play services error. getAddress uses only the activity and the Geocoder, so it works without
 * any of that state.
 */
package com.cyrivia.cyrivia.extras.LocationUtil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device location through Play services' fused location, and its street address through the
 * Geocoder. Screens that only need addresses use it without the GoogleApiClient callbacks.
 */
public class LocationHelper {

    /**
     * The host's results are told apart by these two request codes, so its own request codes must
     * differ from them.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1000;
    private static final int REQUEST_PLAY_SERVICES = 1001;

    private Activity activity;
    private GoogleApiClient googleApiClient;
    /**
     * Keeps repeated checkPlayServices calls from stacking dialogs; only a RESULT_OK from the Play
     * services resolution clears it.
     */
    private boolean errorDialogShown = false;

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    private boolean hasPermission() {
        // Either grant is enough, so with coarse access alone getLocation can still return a less
        // precise fix.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermission() {
        // The answer arrives later in the host's onRequestPermissionsResult, which has to pass it
        // to this helper's method of that name.
        if (!hasPermission())
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    /**
     * True when Play services can be used; otherwise shows its error dialog once, when it has one.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS)
            return true;
        // Errors the user can't resolve show nothing and just return false.
        if (!errorDialogShown && availability.isUserResolvableError(result)) {
            errorDialogShown = true;
            availability.getErrorDialog(activity, result, REQUEST_PLAY_SERVICES).show();
        }
        return false;
    }

    /**
     * Builds the client with the activity's callbacks and connects it; onConnected follows.
     */
    public void buildGoogleApiClient() {
        // The activity is cast to both callback interfaces, so a host that lacks either fails here
        // with ClassCastException.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) activity)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) activity)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public void connectApiClient() {
        // Does nothing before buildGoogleApiClient has run, so a grant that arrives first connects
        // nothing.
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    /**
     * The last known location, or null without permission, client or fix.
     */
    public Location getLocation() {
        // Permission is checked again because it can be revoked after the client connected.
        if (googleApiClient == null || !googleApiClient.isConnected() || !hasPermission())
            return null;
        try {
            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (SecurityException e) {
            // The permission was lost between the check and the call, so this counts as no
            // location.
            return null;
        }
    }

    /**
     * The first address the Geocoder gives for the point, or null.
     */
    public Address getAddress(double latitude, double longitude) {
        try {
            // The Geocoder call blocks the calling thread and asks for at most one result.
            List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            // IOException when the geocoding backend fails, IllegalArgumentException when latitude
            // is outside -90..90 or longitude outside -180..180.
            return null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which is ACCESS_FINE_LOCATION, the first permission
        // checkPermission requests.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            connectApiClient();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If buildGoogleApiClient never ran, for example because checkPlayServices failed first,
        // the client is built now; otherwise it only reconnects.
        if (requestCode == REQUEST_PLAY_SERVICES && resultCode == Activity.RESULT_OK) {
            errorDialogShown = false;
            if (googleApiClient == null)
                buildGoogleApiClient();
            else
                connectApiClient();
        }
    }
}
