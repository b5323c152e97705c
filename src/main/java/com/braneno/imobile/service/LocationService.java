/*
 * onStartCommand takes the enabled providers, leaving out passive. If none remain, it may
 * broadcast "opensetting" and then stops. If any provider has a last known fix, the newest one is
 * broadcast at once. Otherwise it registers every provider for updates and arms a timeout; the
 * first fix goes through onLocationChanged, which broadcasts and stops the service. onDestroy
 * removes both the timeout and the updates.
 */
package com.braneno.imobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

/**
 * Started by ServiceShopActivity: broadcasts one location fix (the last known one, else the next one)
 * as "latitude"/"longitude", or "opensetting" when no location provider is enabled, then stops.
 */
public class LocationService extends Service implements LocationListener {

    public static final String ACTION = "com.braneno.imobile.service.location_tracker";
    /**
     * 60,000 ms; when it passes without a fix, the service stops and broadcasts nothing.
     */
    private static final long TIMEOUT = 60 * 1000;

    // Settings are offered once until a fix comes; coming back from them starts this service again.
    private static boolean askedSetting = false;

    private LocationManager locationManager;
    /**
     * Created with the service on the main thread, so the timeout runs on the main looper.
     */
    private Handler handler = new Handler();
    private Runnable timeout = new Runnable() {
        public void run() {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // The passive provider only relays fixes that other providers were asked for, so on its
        // own it cannot produce a fix.
        providers.remove(LocationManager.PASSIVE_PROVIDER);

        if (providers.isEmpty()) {
            if (!askedSetting) {
                askedSetting = true;
                sendBroadcast(new Intent(ACTION).putExtra("opensetting", true));
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        Location last = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time across all providers.
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            // onLocationChanged also stops the service, so nothing is registered on this path.
            onLocationChanged(last);
            return START_NOT_STICKY;
        }

        // Removes earlier registrations, so starting the service again does not register the
        // listener twice.
        locationManager.removeUpdates(this);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        // Restarts the timeout from now when the service is started again while it waits.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix resets the flag, so settings can be offered again the next time no provider is
        // enabled.
        askedSetting = false;
        sendBroadcast(new Intent(ACTION)
                .putExtra("latitude", String.valueOf(location.getLatitude()))
                .putExtra("longitude", String.valueOf(location.getLongitude())));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every way out (fix, timeout or no provider), so neither the timeout nor the
        // updates outlive the service.
        handler.removeCallbacks(timeout);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
