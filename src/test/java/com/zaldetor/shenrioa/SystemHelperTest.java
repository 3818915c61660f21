/*
 * Calls the page's SystemHelper actions through the WebView bridge and checks their effects. These
 * cover downloads, navigation, intents to other apps, device facts, the call log, files and cache,
 * and the loading dialog. exec returns the callback script for a call, while send makes a call
 * whose effects are then read from the activity. Failures appear in that script as false followed
 * by a status code and a message. The call log is served by an in-memory provider registered under
 * the platform's call log authority.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The page's system actions, through the web view bridge. */
@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {

	@Test
	public void updateDownloadsIntoTheAppDirAndRefusesPaths() throws Exception {
		MainActivity main = mainActivity();
		// Thirteen characters repeated 500 times give a 6500-byte file, and totalReaded must match
		// that length.
		byte[] apk = "PK-emsp-5.4.0".repeat(500).getBytes();
		Files.write(new File(files(), "emsp.apk").toPath(), apk);
		String url = server().url() + "/files/emsp.apk";
		// A name with a path part is refused with status 5; the message shows "/" escaped as "\/"
		// by the JSON encoding.
		assertTrue(exec(main.cwv, "SystemHelper", "update", url, new JSONObject().put("apkname", "../emsp.apk"))
				.contains(", false, 5, [\"Invalid file name: ..\\/emsp.apk\"]"));
		assertTrue(exec(main.cwv, "SystemHelper", "update", server().url() + "/files/none.apk", new JSONObject().put("apkname", "none.apk"))
				.contains(", false, 5, "));
		JSONObject answer = message(exec(main.cwv, "SystemHelper", "update", url, new JSONObject().put("apkname", "emsp.apk")));
		assertEquals("emsp.apk", answer.getString("file"));
		assertEquals(app().getAppDir(), answer.getString("dir"));
		assertEquals(apk.length, answer.getInt("totalReaded"));
		assertArrayEquals(apk, Files.readAllBytes(new File(app().getAppDir(), "emsp.apk").toPath()));
		// Shutting the pool down and waiting for it ensures background work has ended before
		// checking that no copy is left in the files directory.
		main.getThreadPool().shutdown();
		assertTrue(main.getThreadPool().awaitTermination(5, TimeUnit.SECONDS));
		assertFalse(new File(app().getFilesDir(), "emsp.apk").exists());
	}

	@Test
	public void navigationOpensTheAppsScreens() throws Exception {
		MainActivity main = mainActivity();
		send(main.cwv, "SystemHelper", "settings");
		assertEquals(SettingsActivity.class.getName(), started(main).getComponent().getClassName());
		// The server address is saved with a "/shouji" path, yet the page URLs below are built on
		// the bare server address.
		prefs().edit().putString("SERVERURL", server().url() + "/shouji").commit();
		send(main.cwv, "SystemHelper", "openPage", "/oa/notice.jsp");
		Intent page = started(main);
		assertEquals(HtmlUrlActivity.class.getName(), page.getComponent().getClassName());
		// A path with no query gets "?foo=1" added, while a path that already has a query is kept
		// as given.
		assertEquals(server().url() + "/oa/notice.jsp?foo=1", page.getStringExtra("htmlUrl"));
		send(main.cwv, "SystemHelper", "openPage", "/oa/notice.jsp?id=7");
		assertEquals(server().url() + "/oa/notice.jsp?id=7", started(main).getStringExtra("htmlUrl"));
		send(main.cwv, "SystemHelper", "serverSettings");
		assertEquals(ServerActivity.class.getName(), started(main).getComponent().getClassName());
		// Opening the server settings finishes the main screen.
		assertTrue(main.isFinishing());
		send(main.cwv, "SystemHelper", "backMainView");
		assertEquals(LaunchActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void otherAppsOpenByIntent() throws Exception {
		MainActivity main = mainActivity();
		// sendSms answers success at once with a null result.
		assertTrue(exec(main.cwv, "SystemHelper", "sendSms", "13800138000", "会议改到三点").endsWith("true, 1, [null], false);"));
		Intent sms = started(main);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800138000", sms.getDataString());
		assertEquals("会议改到三点", sms.getStringExtra("sms_body"));
		exec(main.cwv, "SystemHelper", "phoneCall", "13800138000");
		Intent dial = started(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
		send(main.cwv, "SystemHelper", "openMap", "baidumap://map/marker?location=30.5,114.3");
		Intent map = started(main);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("baidumap://map/marker?location=30.5,114.3", map.getDataString());
		// The "X5" argument sends the URL to a specific browser activity, named in the intent's
		// component.
		send(main.cwv, "SystemHelper", "openUrl", server().url() + "/news.jsp", "X5");
		Intent browser = started(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server().url() + "/news.jsp", browser.getDataString());
		assertEquals("com.tencent.mtt.MainActivity", browser.getComponent().getClassName());
		send(main.cwv, "SystemHelper", "showCamera", "{\"camera\":\"gate\"}");
		assertEquals("未安装视频对讲APP，是否立即安装？", latestDialogMessage());
		// checkActivities(true) makes starting an intent with no matching activity fail, which
		// stands for a phone without the map app.
		shadowOf(app()).checkActivities(true); // no map app
		send(main.cwv, "SystemHelper", "openMap", "baidumap://map/marker?location=30.5,114.3");
		shadowOf(app()).checkActivities(false);
		assertEquals("未安装百度地图APP！", latestDialogMessage());
		// Confirming the install prompt starts a download of the map app's package from the
		// server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(main).getDataString().endsWith("downloadApk.action?fileName=baidumap.apk"));
	}

	@Test
	public void deviceFactsReachThePage() throws Exception {
		MainActivity main = mainActivity();
		JSONObject info = message(exec(main.cwv, "SystemHelper", "deviceInfo"));
		assertEquals(server().url(), info.getString("serverUrl"));
		assertEquals("5.3.0", info.getString("nowVersion"));
		// Five fields are joined into one string so that a single assertion covers them all; the
		// sdk field is expected to be 35.
		assertEquals(Build.MODEL + Build.BRAND + Build.VERSION.RELEASE + "35" + Build.DEVICE, info.getString("model")
				+ info.getString("brand") + info.getString("release") + info.getString("sdk") + info.getString("device"));
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, info.getInt("widthPixels"));
		assertEquals(main.getResources().getDisplayMetrics().heightPixels, info.getInt("heightPixels"));

		WifiManager wifi = app().getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		JSONObject on = message(exec(main.cwv, "SystemHelper", "isWifiActive"));
		// isWifiActive reports the Wi-Fi and location states together, each as the string "true"
		// or "false".
		assertEquals("true true", on.getString("isWifiActive") + " " + on.getString("isLocationEnabled"));
		wifi.setWifiEnabled(false);
		shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(false);
		JSONObject off = message(exec(main.cwv, "SystemHelper", "isWifiActive"));
		assertEquals("false false", off.getString("isWifiActive") + " " + off.getString("isLocationEnabled"));

		CallLogProvider callLog = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		// Rows are number, date and type. The newest row has type 2, yet the expected answer is
		// the newest type-1 row (date 3000), so the lookup filters on type.
		callLog.db.execSQL("insert into calls values ('13811111111', 1000, 1), ('13822222222', 3000, 1), ('13833333333', 5000, 2)");
		// Without permission the action answers with empty strings and requests READ_CALL_LOG.
		assertEquals("{\"lastCallNumber\":\"\",\"lastCallDate\":\"\"}", message(exec(main.cwv, "SystemHelper", "lastCall")).toString());
		assertArrayEquals(new String[] {Manifest.permission.READ_CALL_LOG}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CALL_LOG);
		JSONObject last = message(exec(main.cwv, "SystemHelper", "lastCall"));
		assertEquals("13822222222", last.getString("lastCallNumber"));
		assertEquals("3000", last.getString("lastCallDate"));
		// Dropping the table makes the query fail, which must come back as status 5.
		callLog.db.execSQL("drop table calls");
		assertTrue(exec(main.cwv, "SystemHelper", "lastCall").contains(", false, 5, ["));
	}

	@Test
	public void filesAndCacheInTheAppDir() throws Exception {
		MainActivity main = mainActivity();
		// Sizes come back with a unit: bytes as "B", kilobytes with one decimal and megabytes with
		// two.
		assertEquals("0 B", cacheSize(main));
		File photo = new File(app().getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[2049]);
		File copy = new File(app().getAppDir(), "photo.jpg");
		// copyFile copies into the app directory under the same name and returns the new path.
		assertEquals(copy.getPath(), message(exec(main.cwv, "SystemHelper", "copyFile", photo.getPath())).getString("copyToPath"));
		assertEquals(2049, copy.length());
		assertTrue(exec(main.cwv, "SystemHelper", "copyFile", "/no/such.jpg").contains(", false, 5, "));
		assertEquals("3.0 KB", cacheSize(main));
		Files.write(new File(app().getAppDir(), "video.mp4").toPath(), new byte[3 * 512 * 1024 - 2048]);
		assertEquals("1.51 MB", cacheSize(main));
		exec(main.cwv, "SystemHelper", "cleanCache");
		// cleanCache must leave the app directory empty.
		assertEquals(0, new File(app().getAppDir()).list().length);
		assertTrue(exec(main.cwv, "SystemHelper", "killProcesses").endsWith("true, 1, [{}], false);"));
	}

	@Test
	public void loadingDialogAndExit() throws Exception {
		MainActivity main = mainActivity();
		send(main.cwv, "SystemHelper", "showLoading", "正在提交...");
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在提交...", shadowOf(loading).getMessage().toString());
		send(main.cwv, "SystemHelper", "hideLoading");
		assertFalse(loading.isShowing());
		send(main.cwv, "SystemHelper", "showLoading", "正在提交...");
		loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		// exit dismisses a showing loading dialog and finishes the screen.
		send(main.cwv, "SystemHelper", "exit");
		assertFalse(loading.isShowing());
		assertTrue(main.isFinishing());
	}

	/**
	 * Each call takes the next started intent off the queue, so calls must follow the order in
	 * which the intents were started.
	 */
	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String cacheSize(MainActivity main) throws Exception {
		return message(exec(main.cwv, "SystemHelper", "checkCache")).getString("fileSize");
	}

	/** The phone's call log: calls(number, date, type), queried as the platform's provider is. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives an in-memory database, so each provider instance
		 * starts from the empty table made in onCreate.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("create table calls (number text, date integer, type integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Columns, selection, arguments and order are passed straight through, so the query
			// the app builds runs against the test table.
			return db.query("calls", columns, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			// The other provider operations return null or zero and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
