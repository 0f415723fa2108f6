/*
 * Checks the location flow between EmergencyActivity and a bound LocationService against
 * Robolectric's simulated LocationManager. setUp binds the service, starts the server and sets
 * isMedPro in the "emergency" preferences before any screen opens. startTemplates opens the
 * templates screen and waits for its GPS request, because that request is registered only after
 * setup returns. The tests then feed a fix, switch the provider off, stop the service or let time
 * run out, and check the screen text, the stored location or the notification.
 */
package com.lanteto.service;

import static com.lanteto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.lanteto.R;
import com.lanteto.TestSupport;
import com.lanteto.data.ContactDB;
import com.lanteto.data.UserLocation;
import com.lanteto.stubs.EmergencyServer;
import com.lanteto.template.EmergencyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EmergencyServer server;
	private Application app;
	private ShadowLocationManager locations;
	private LocationService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.startServer(folder.getRoot());
		service = TestSupport.bindLocationService(app);
		app.getSharedPreferences("emergency", Context.MODE_PRIVATE).edit().putBoolean("isMedPro", true).commit();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private EmergencyActivity startTemplates() {
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		waitFor("the GPS request", () -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		return activity;
	}

	@Test
	public void aGpsFixReachesTheTemplatesScreenAndIsStored() {
		EmergencyActivity activity = startTemplates();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.4219983);
		fix.setLongitude(-122.084);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix is delivered to the service's GPS listener.
		locations.simulateLocation(fix);

		TextView line = activity.findViewById(R.id.locationInfo);
		// The info line gets an animation only once the reply has been shown, so this marks the
		// reply's arrival.
		waitFor("the location reply", () -> line.getAnimation() != null);
		ContactDB db = new ContactDB(app);
		db.open();
		UserLocation stored = db.getUserLocation();
		// Coordinates are stored as whole millionths of a degree: 37.4219983 becomes 37421998 and
		// -122.084 becomes -122084000.
		assertEquals(37421998, stored.getUserLat());
		assertEquals(-122084000, stored.getUserLng());
		assertNotNull(stored.getUserTime());
		// The screen shows the stored location's own text.
		assertEquals(stored.getUserLocation(), line.getText().toString());
	}

	@Test
	public void stopBeforeAnyRequestIsHarmlessAndDestroyReleasesTheListeners() throws Exception {
		// A stop message sent before any request must not throw, and idling the main looper
		// delivers it.
		new Messenger(service.onBind(null)).send(Message.obtain(null, LocationService.MSG_STOP_LOCATION));
		shadowOf(Looper.getMainLooper()).idle();
		startTemplates();
		// Destroying the service removes its GPS listener.
		service.onDestroy();
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void turningGpsOffAsksToEnableIt() {
		startTemplates();
		// Disabling GPS makes the service post notification 449 with the text asking to turn it
		// on.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(notifications).getNotification(449) != null);
		Notification notification = shadowOf(notifications).getNotification(449);
		assertEquals(app.getString(R.string.gps_enable), notification.tickerText.toString());
	}

	@Test
	public void withoutAGpsFixTheNetworkIsAskedAfterThirtySeconds() {
		EmergencyActivity activity = startTemplates();
		TextView line = activity.findViewById(R.id.locationInfo);
		long start = System.currentTimeMillis();
		// The wait allows 40 s for the network listener, which must not appear before 25 s. That
		// leaves slack around the thirty-second delay.
		waitFor("the network fallback", () -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(), 40000);
		assertEquals(true, System.currentTimeMillis() - start > 25000);
		// Until then the line asks the user to move under open sky.
		assertEquals("Make sure you are under open sky to get the accurate location , try again", line.getText().toString());
	}
}
