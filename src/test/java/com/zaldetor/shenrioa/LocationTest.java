/*
 * Robolectric tests for the LocaAmapHelper and LocationHelper plugins, called through the web view
 * bridge: errors, a single GPS fix, and a registration that sends the address and coordinates to
 * the stub server. The location manager's shadow supplies fixes, a local handler answers AMap's
 * APSService, and a Geocoder shadow supplies the address. LocaAmapHelper results reach the page
 * and the server converted with gcj02_To_Bd09, while LocationHelper passes the coordinates on as
 * given. A second registration right after the first gets no answer.
 */
package com.zaldetor.shenrioa;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.APSService;
import com.amap.api.location.DPoint;
import com.zaldetor.android.common.plugins.LocaAmapHelper;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** The location jobs of the AMap helper (real SDK) and the Baidu helper (stand-in). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // AMap's first network fix in a JVM is its own (offline: error 13), later ones ask APSService
public class LocationTest {

	// Outside China, where AMap hands a GPS fix on without shifting it to GCJ-02.
	static final double LAT = 48.8566, LNG = 2.3522;
	/**
	 * The one address that both the Geocoder shadow and the APSService reply return; tests expect
	 * it in addrStr and, URL-encoded, in the server request.
	 */
	static final String ADDR = "法国巴黎市政厅广场";

	@Test
	public void amapErrorsReachThePage() throws Exception {
		MainActivity main = mainActivity();
		// Asserted before any location permission is granted; the helper's answer carries
		// errorCode -995.
		assertEquals(-995, message(exec(main.cwv, "LocaAmapHelper", "get", 30)).getInt("errorCode"));
		// With permission granted but GPS switched off, gps fails at once with a message.
		grant(false);
		assertTrue(exec(main.cwv, "LocaAmapHelper", "gps", 30).endsWith("false, 5, [\"请先开启移动设备上的GPS定位功能\"], false);"));
		exec(main.cwv, "LocaAmapHelper", "get", 30);
		// Because this test sorts first by name, this get makes the JVM's first network request,
		// which ends in error 13; ticking advances the clock for AMap's timers.
		assertEquals(13, message(ticking(main.cwv, "errorCode")).getInt("errorCode"));
		assertTrue(exec(main.cwv, "LocaAmapHelper", "stop").endsWith("true, 1, [200], false);"));
	}

	@Test
	public void amapGpsFixReachesThePageInBd09() throws Exception {
		MainActivity main = mainActivity();
		ShadowLocationManager locations = grant(true);
		exec(main.cwv, "LocaAmapHelper", "gps", 30);
		// Waits until the helper has registered a GPS listener, so the simulated fix reaches it.
		waitFor(() -> !locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
		// Advances the main looper clock 2 s before the fix arrives.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		locations.simulateLocation(fix(GPS_PROVIDER));
		JSONObject answer = message(awaitScript(main.cwv, "errorCode"));
		// Because AMap leaves this fix unshifted, the expected page values are gcj02_To_Bd09 of
		// LAT and LNG.
		DPoint bd09 = LocaAmapHelper.gcj02_To_Bd09(LAT, LNG);
		assertEquals(0, answer.getInt("errorCode"));
		assertEquals(bd09.getLatitude(), answer.getDouble("latitude"), 1e-9);
		assertEquals(bd09.getLongitude(), answer.getDouble("longitude"), 1e-9);
		// locType is 1 for this GPS fix, and the speed is passed on from fix().
		assertEquals(1, answer.getInt("locType"));
		assertEquals(1.5, answer.getDouble("speed"), 1e-6);
	}

	@Test
	public void amapRegReachesTheServer() throws Exception {
		MainActivity main = mainActivity();
		grant(true);
		// The login sets user name amap and session id s1, and both appear in the recorded URL
		// below.
		login(main.cwv, "d1", "amap");
		Handler service = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message request) {
				// Answers message 1 with an AMapLocation under "loc", sent back through the
				// request's replyTo messenger.
				if (request.what == 1) {
					AMapLocation loc = new AMapLocation("lbs");
					loc.setLatitude(LAT);
					loc.setLongitude(LNG);
					loc.setLocationType(5);
					loc.setAddress(ADDR);
					Message reply = Message.obtain(null, 1);
					reply.getData().putParcelable("loc", loc);
					try {
						request.replyTo.send(reply);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		};
		// Binding to APSService now yields this handler's messenger, so AMap's location request is
		// answered locally.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), APSService.class), new Messenger(service).getBinder());
		exec(main.cwv, "LocaAmapHelper", "reg", 30);
		assertEquals(ADDR, message(ticking(main.cwv, "errorCode")).getString("addrStr"));
		DPoint bd09 = LocaAmapHelper.gcj02_To_Bd09(LAT, LNG);
		// The server receives the BD-09 coordinates and the address URL-encoded as UTF-8.
		assertTrue(awaitRecorded("userName=amap").endsWith("mobileAction!locationReg.action;jsessionid=s1?userName=amap&addrStr="
				+ URLEncoder.encode(ADDR, "utf-8") + "&lat=" + bd09.getLatitude() + "&lng=" + bd09.getLongitude()));
		// An immediate second reg gets no answer.
		assertSkipped(main.cwv, send(main.cwv, "LocaAmapHelper", "reg", 30));
	}

	@Test
	public void baiduErrorsReachThePage() throws Exception {
		MainActivity main = mainActivity();
		// Before any permission is granted, this helper answers with locType 162.
		assertEquals(162, message(exec(main.cwv, "LocationHelper", "get", 30)).getInt("locType"));
		grant(false);
		assertTrue(exec(main.cwv, "LocationHelper", "gps", 30).endsWith("false, 5, [\"请先开启移动设备上的GPS定位功能\"], false);"));
		assertTrue(exec(main.cwv, "LocationHelper", "stop").endsWith("true, 1, [200], false);"));
	}

	@Test
	public void baiduGpsFixReachesThePage() throws Exception {
		MainActivity main = mainActivity();
		ShadowLocationManager locations = grant(true);
		send(main.cwv, "LocationHelper", "gps", 30);
		// A second gps request is sent before the first one is answered.
		String second = send(main.cwv, "LocationHelper", "gps", 30); // before the first one's answer
		// Each request registers its own GPS listener, so the test waits for both before feeding
		// in the single fix.
		waitFor(() -> locations.getLocationUpdateListeners(GPS_PROVIDER).size() == 2);
		locations.simulateLocation(fix(GPS_PROVIDER));
		// Waits for the second request's success, which shows the same fix answers it as well.
		JSONObject answer = message(awaitScript(main.cwv, second + "', true, 1"));
		// The values come back unconverted: exact LAT and LNG, a radius equal to the 5 m accuracy,
		// and the satellite count from the "satellites" extra; locType is 61 here.
		assertEquals(LAT, answer.getDouble("latitude"), 0);
		assertEquals(LNG, answer.getDouble("longitude"), 0);
		assertEquals(61, answer.getInt("locType"));
		assertEquals(5, answer.getDouble("radius"), 0);
		assertEquals(8, answer.getInt("satelliteNumber"));
	}

	@Test
	@Config(shadows = GeocoderWithAddress.class)
	public void baiduRegReachesTheServer() throws Exception {
		MainActivity main = mainActivity();
		ShadowLocationManager locations = grant(true);
		login(main.cwv, "d1", "baidu");
		// The fix below comes from the network provider, so that provider is enabled alongside
		// GPS.
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		exec(main.cwv, "LocationHelper", "reg", 30);
		locations.simulateLocation(fix(NETWORK_PROVIDER));
		// locType is 161 for this network fix.
		assertEquals(161, message(awaitScript(main.cwv, "locType")).getInt("locType"));
		// Unlike LocaAmapHelper's registration, the server receives LAT and LNG unconverted.
		assertTrue(awaitRecorded("userName=baidu").endsWith("jsessionid=s1?userName=baidu&addrStr="
				+ URLEncoder.encode(ADDR, "utf-8") + "&lat=" + LAT + "&lng=" + LNG));
		assertSkipped(main.cwv, send(main.cwv, "LocationHelper", "reg", 30));
	}

	/** The device's geocoder; Robolectric's own keeps its addresses per Geocoder object. */
	@Implements(Geocoder.class)
	public static class GeocoderWithAddress {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Every lookup returns this one address whatever the coordinates; Locale.CHINA is only
			// the Address object's locale.
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, ADDR);
			return Arrays.asList(address);
		}
	}

	/** A registration within 30 minutes of the last one answers nothing. */
	private static void assertSkipped(WebView webView, String callbackId) {
		// waitFor(() -> true) drains the main looper once; only the last script sent is then
		// checked for the callback id.
		waitFor(() -> true);
		assertFalse(String.valueOf(lastScript(webView)).contains("'" + callbackId + "'"));
	}

	private static ShadowLocationManager grant(boolean gps) {
		// Grants both fine and coarse location, so the gps flag only decides whether the GPS
		// provider is on.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager locations = shadowOf(app().getSystemService(LocationManager.class));
		locations.setProviderEnabled(GPS_PROVIDER, gps);
		return locations;
	}


	/** A fix that looks real to AMap: satellites, altitude, speed and bearing. */
	private static Location fix(String provider) {
		// The accuracy of 5 becomes LocationHelper's radius, the speed of 1.5 appears in
		// LocaAmapHelper's answer, and the "satellites" extra gives satelliteNumber 8.
		Location fix = new Location(provider);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setAccuracy(5);
		fix.setAltitude(30);
		fix.setSpeed(1.5f);
		fix.setBearing(90);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 8);
		fix.setExtras(extras);
		return fix;
	}

	/** Waits for the page to receive the text while the clock runs, for AMap's own timers. */
	private static String ticking(WebView webView, String text) {
		waitFor(() -> {
			// Each poll moves the clock 100 ms on top of waitFor's own idle and 20 ms sleep, so
			// timers that AMap schedules can fire.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return String.valueOf(lastScript(webView)).contains(text);
		});
		return lastScript(webView);
	}
}
