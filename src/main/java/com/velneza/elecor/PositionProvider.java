package com.velneza.elecor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velneza.elecor.interfaces.PositionListener;

public class PositionProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private Location mLastLocation;

    // google api client
    private GoogleApiClient mGoogleApiClient;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Location updates are requested at this preferred interval, 10 sec, while period sets the
     * fastest one.
     */
    private static int UPDATE_INTERVAL = 1000 * 10;

    // Location Request
    private LocationRequest mLocationRequest;

    private final PositionListener listener;

    private final Context context;

    private final long period;

    private final long distance;

    /**
     * period is in milliseconds. If Play services are unavailable, no client is built,
     * startUpdates does nothing and GetLastLocation returns null.
     */
    public PositionProvider(Context context, String provider, long period, long distance, PositionListener listener) {
        this.context = context;
        this.period = period;
        this.distance = distance;
        this.listener = listener;

        if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();

            createLocationRequest();
        }
    }

    /**
     * Connects the google api client
     */
    public void startUpdates() {
        // Updates are requested only from onConnected, after this asynchronous connect succeeds.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Stops the position updates of the google api client
     */
    public void stopUpdates() {
        // Updates are removed before disconnecting, once connected; disconnecting also cancels a
        // connect still under way.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Queries the fused provider on every call and stores the result, so it returns null when no
     * fix is known or the client is not connected.
     */
    public Location GetLastLocation() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            return mLastLocation;
        }
        return null;
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // With gpsTimeout 1, updates come no faster than every 1000 ms even when other apps
        // request more often.
        mLocationRequest.setFastestInterval(period);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // An update is delivered only after this much movement since the last one.
        mLocationRequest.setSmallestDisplacement(distance);
    }

    /**
     * Method to verify google play services on the device
     * */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. The known missing, outdated, disabled or invalid states
        // also show a dialog on the main context.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else if (result == ConnectionResult.SERVICE_MISSING || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result == ConnectionResult.SERVICE_DISABLED || result == ConnectionResult.SERVICE_INVALID) {
            AlertDialog.Builder _alertBuilder = new AlertDialog.Builder(DefaultSettings.getInstance().getMainContext());
            AlertDialog _alertDialog = _alertBuilder.create();
            _alertDialog.setTitle("Error");
            _alertDialog.setMessage("Please udpate your google play service");

            _alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            _alertDialog.show();
        }
        return false;
    }

    /**
     * Starting the location updates
     * */
    protected void startLocationUpdates() {

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting triggers onConnected again, which requests updates anew.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {

        mLastLocation = location;

        // The listener gets the fused provider's last location, which replaces the location just
        // stored.
        listener.onPositionUpdate(GetLastLocation());
    }
}
