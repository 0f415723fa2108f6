package com.lanteto.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.lanteto.R;
import com.lanteto.data.ContactDB;
import com.lanteto.data.UserLocation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationService extends Service {

    private NotificationManager mNotification;
    public static final int MSG_START_LOCATION = 11;
    public static final int MSG_STOP_LOCATION = 12;
    public static final int MSG_GET_LOCATION = 13;
    public static final int MSG_REGISTER_LOCATION = 14;
    public static final int MSG_UNREGISTER_LOCATION = 15;
    public static final int MSG_NETWORK_LOCATION = 16;
    public static final int MSG_ENABLE_NETWORK_PROVIDER = 17;
    private GeoUpdateHandlerGPS geoHandler;
    private GeoUpdateHandlerNetwork geoHandlerNetwork;
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private Location currentLocationGPS;
    public Location currentLocationNetwork;
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Thread UpdateDBThread;
    public boolean isGPSEnabled;
    private LocationManager locationManager;
    private Location lastKnownLocation;
    private ContactDB locationDB;
    private Messenger currClient;
    private String currentAddress = null;
    private Timer timer;
    private List<Looper> spotLoopers = new CopyOnWriteArrayList<Looper>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private IncomingHandler incomingHandler = new IncomingHandler();
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public void onCreate() {
        geoHandler = new GeoUpdateHandlerGPS();
        geoHandlerNetwork = new GeoUpdateHandlerNetwork();

        locationDB = new ContactDB(this);
        if (!locationDB.isOpen()) {
            locationDB.open();
        }
    }

    /**
     * Posts under the fixed id 449, so repeated calls replace the notification instead of
     * stacking. Tapping it opens the location source settings and dismisses it.
     */
    public void showNotification() {
        mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        /**
         * Status message text.
         */
        CharSequence text = getText(R.string.gps_enable);
        /**
         * Create Notification Object to contain the icon and status message.
         */
        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        // Add a flag for Automatic notification cancellation when it is touched.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        // Create a view that will appear when the status bar is expanded and comprised of an icon with a status message. 
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.gps_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);
        contentView.setTextViewText(R.id.title, text);
        // Define an Intent and PendingIntent that will start an activity when the user clicks the notification. 
        Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        /**
         * Add the notification object to the notification manager.
         */
        mNotification.notify(449, notification);
    }

    /**
     * Generates the information obtained from Location manager
     */
    public void parseLocation(Location currentLocation) {
        // Degrees are scaled to integer microdegrees for GeoPoint and storage, truncating toward
        // zero; 37.4219983 becomes 37421998.
        int userLatitude = (int) (currentLocation.getLatitude() * 1E6);
        int userLongitude = (int) (currentLocation.getLongitude() * 1E6);
        GeoPoint gp = new GeoPoint(userLatitude, userLongitude);
        List<Address> address;
        String myLocation = "";
        Geocoder myLocationAddress = new Geocoder(getBaseContext(), Locale.getDefault());
        try {
            /**
             * Convert into Human-readable format
             */
            address = myLocationAddress.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
            if (address != null && address.size() > 0) {
                // The bound is inclusive because getMaxAddressLineIndex returns the last index,
                // not a count. Lines are joined with no separator, and only the first of at most
                // one result is used.
                for (int i = 0; i <= address.get(0).getMaxAddressLineIndex(); i++) {
                    myLocation += address.get(0).getAddressLine(i);
                }
            }
        } catch (IOException e) {
            /**
             * If address not found show the Latitude and Longitude
             */
            myLocation += String.valueOf(userLatitude) + " " + String.valueOf(userLongitude);
        }
        currentAddress = myLocation;

        Date today = new Date();
        // Formats the device's local time on a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UserLocation mUserLoc = new UserLocation();
        mUserLoc.setUserLocation(currentAddress);
        mUserLoc.setUserLat(userLatitude);
        mUserLoc.setUserLng(userLongitude);
        mUserLoc.setUserTime(df.format(today));
        if (currClient != null) {
            try {
                // The fix goes to the selected client (arg1 = 1, obj = UserLocation) before it is
                // written to the database, and a send failure does not stop the write.
                currClient.send(Message.obtain(null, MSG_GET_LOCATION, 1, 0, mUserLoc));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Every parsed fix overwrites the stored user location, including a re-reported
        // lastKnownLocation.
        updateUserLocation(mUserLoc);

    }

    /**
     * Starts getting location from Network.
     */
    private void startSpotingLocationNetwork() {
        /**
         * Get location service.
         */
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates come at most every 2000 ms and only after 500 m of movement. Unlike the GPS
        // start, the cached network fix is not parsed, but it replaces lastKnownLocation, which
        // both listeners use as their baseline.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 500, geoHandlerNetwork);
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts getting location from GPS.
     */
    private void startSpotingLocationGPS() {
        /**
         * Get location service.
         */
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 500, geoHandler);
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A cached GPS fix is reported at once only when isNewLastKnownLocation accepts it.
        if (lastKnownLocation != null && isNewLastKnownLocation(lastKnownLocation)) {
            parseLocation(lastKnownLocation);
        }
    }

    /**
     * Stops getting location updates from GPS
     */
    private void stopSpotingLocationGPS() {
        // Only the start methods assign locationManager; before them there is nothing to stop.
        if (locationManager != null) {
            locationManager.removeUpdates(geoHandler);
        }
    }

    /**
     * Stops getting location updates from NETWORK
     */
    private void stopSpotingLocationNetwork() {
        locationManager.removeUpdates(geoHandlerNetwork);
    }

    private boolean isNewLastKnownLocation(Location newLocation) {
        // The fix time minus the current time is negative for a fix from the past.
        long timeDelta = newLocation.getTime() - System.currentTimeMillis();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        /**
         * A fix more than two minutes old is not new; a later one is.
         */
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        return true;
    }

    /** Determines whether one Location reading is better than the current Location fix
    * @param location  The new Location that you want to evaluate
    * @param currentBestLocation  The current Location fix, to which you want to compare the new one
    */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            /**
             * A new location is always better than no location
             */
            return true;
        }
        /**
         * Check whether the new location fix is newer or older
         */
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        /**
         * If it's been more than two minutes since the current location,
         * use the new location because the user has likely moved.
         */
        if (isSignificantlyNewer) {
            return true;
            /**
             * If the new location is more than two minutes older, it must be worse
             */
        } else if (isSignificantlyOlder) {
            return false;
        }

        /**
         * Check whether the new location fix is more or less accurate
         */
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        /**
         * Check if the old and new location are from the same provider
         */
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        /**
         * Determine location quality using a combination of timeliness and accuracy
         */
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Treats two null providers as equal and never dereferences a null.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns the binder object that client interacts with.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Asks the system to recreate the service after it is killed, until it is explicitly stopped.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // run until explicitly stopped.
    }

    public void onDestroy() {
        // timer stays null unless MSG_GET_LOCATION was handled at least once.
        if (timer != null) {
            timer.cancel();
        }
        if (locationManager != null) {
            stopSpotingLocationGPS();
            stopSpotingLocationNetwork();
        }
        for (Looper looper : spotLoopers) {
            looper.quit();
        }
        if (locationDB.isOpen()) {
            locationDB.close();
        }
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_LOCATION:
                break;
            case MSG_REGISTER_LOCATION:
                // Duplicates are not checked, and remove drops one occurrence.
                mClients.add(msg.replyTo);
                break;
            case MSG_UNREGISTER_LOCATION:
                mClients.remove(msg.replyTo);
                break;
            // Only GPS updates stop, and the network listener stays registered.
            case MSG_STOP_LOCATION:
                stopSpotingLocationGPS();
                break;
            case MSG_GET_LOCATION:
                /**
                 * Start GPS now; every 30 secs fall back to network while GPS has no fix
                 */
                for (int i = mClients.size() - 1; i >= 0; i--) {
                    currClient = mClients.get(i);
                }

                // Each request cancels the previous timer before replacing it.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                // The first check runs after 30 s and then every 30 s. The task cancels itself
                // only after switching to the network, so once GPS has a fix it keeps firing and
                // doing nothing.
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       // GPS still not spotting location, so connect to network!!
                                       if (currentLocationGPS == null && currClient != null) {
                                           try {
                                               currClient.send(Message.obtain(null, LocationService.MSG_NETWORK_LOCATION, 1, 0, null));
                                           } catch (RemoteException e) {
                                               e.printStackTrace();
                                           }
                                           new SpotLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "network");
                                           cancel();
                                       }
                                   }

                               },
                        30000, // 30 sec
                        30000);

                // GPS starts right away, while the network is tried only from the timer task.
                new SpotLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "gps");
                break;
            case MSG_ENABLE_NETWORK_PROVIDER:
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Listens to location updates from GPS
     */
	public class GeoUpdateHandlerGPS implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
		    // This is set before the comparison because the timer task reads it to decide on the
		    // network fallback, and the network listener reads it to unregister itself.
		    currentLocationGPS = location;
		    // The baseline is lastKnownLocation, not the previous GPS fix. When the new fix loses,
		    // the cached fix is reported again instead.
		    if (isBetterLocation(location, lastKnownLocation)) {
                    parseLocation(location);
            } else {
                if (lastKnownLocation != null) {
                    parseLocation(lastKnownLocation);
                }
            }

		}


		@Override
		public void onProviderDisabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				/**
				 * GPS status changed to disabled, ask the user to enable it.
				 */
                isGPSEnabled = false;
                showNotification();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				isGPSEnabled = true;
 			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

    /**
     * Listens to location updates from NETWORK
     */
    public class GeoUpdateHandlerNetwork implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            /**
             * Does GPS Location available?
             */
            if (currentLocationGPS != null) {
                // Once GPS has a fix, the network listener reports at most one more fix and then
                // unregisters.
                if (isBetterLocation(location, currentLocationGPS)) {
                    parseLocation(location);
                }
                stopSpotingLocationNetwork();
            } else {
                currentLocationNetwork = location;
                // Without a GPS fix, network fixes are judged against lastKnownLocation in the
                // same way as GPS fixes.
                if (isBetterLocation(location, lastKnownLocation)) {
                    parseLocation(location);
                } else {
                    if (lastKnownLocation != null) {
                        parseLocation(lastKnownLocation);
                    }
                }
            }
        }


        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(LocationService.this, "Enable Network Provider\nfrom Settings->Location " +
                        "services->Use wireless networks to get approximate location", Toast.LENGTH_LONG).show();
            }
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                /**
                 * GPS status changed to disabled, ask the user to enable it.
                 */
                isGPSEnabled = false;
                showNotification();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                isGPSEnabled = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    public class SpotLocationTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // requestLocationUpdates without a Looper argument delivers callbacks on the calling
            // thread's looper, so each task thread prepares one. Looper.loop blocks until that
            // looper quits at onDestroy, so the return is not reached while updates are being
            // delivered.
            if (params[0].equals("gps")) {
                Looper.prepare();
                spotLoopers.add(Looper.myLooper());
                startSpotingLocationGPS();
                Looper.loop();
            } else {
                Looper.prepare();
                spotLoopers.add(Looper.myLooper());
                startSpotingLocationNetwork();
                Looper.loop();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

	private void updateUserLocation(UserLocation loc) {
		// Reopens the database if it was closed after onCreate, before writing.
		if(!locationDB.isOpen()) {
			locationDB.open();
		}
		locationDB.updateUserLocation(loc.getUserLocation(), loc.getUserTime(), loc.getUserLat(), loc.getUserLng());
	}
}
