package com.zaldetor.shenrioa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.zaldetor.android.common.ConstApp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mobileserver.MobileServer;
import org.apache.cordova.CordovaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the job tests share: the stub server, the app's preferences, activities and the web view bridge. */
final class JobTestSupport {

	private static MobileServer server;
	private static File files;
	private static int calls;

	/** The stub mobile server, one per test JVM; it serves files() under /files/. */
	static MobileServer server() {
		if (server == null) {
			try {
				files = Files.createTempDirectory("server-files").toFile();
				server = new MobileServer(0, files);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return server;
	}

	static File files() {
		server();
		return files;
	}

	static ConstApp app() {
		return (ConstApp) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(app().getSpfileName(), Activity.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The main screen against the stub server, once its device page is loaded. */
	static MainActivity mainActivity() {
		prefs().edit().putString("SERVERURL", server().url()).commit();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> String.valueOf(loadedUrl(main.cwv)).contains("/device.jsp"));
		return main;
	}

	static String loadedUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	static String lastScript(WebView webView) {
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	/** Calls a plugin through the web view's bridge as a page does; answers the first script sent back for this call. */
	static String exec(WebView webView, String service, String action, Object... args) {
		return awaitScript(webView, "'" + send(webView, service, action, args) + "'");
	}

	/** Waits until the last script sent to the page contains the text. */
	static String awaitScript(final WebView webView, final String text) {
		waitFor(() -> String.valueOf(lastScript(webView)).contains(text));
		return lastScript(webView);
	}

	/** Waits until the stub server has recorded a request containing the text. */
	static String awaitRecorded(final String text) {
		final MobileServer mobileServer = server();
		waitFor(() -> mobileServer.recorded().stream().anyMatch(uri -> uri.contains(text)));
		return mobileServer.recorded().stream().filter(uri -> uri.contains(text)).findFirst().get();
	}

	/** Starts the activity that the given one started last, after checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** How many alert dialogs with this message were shown. */
	static long shown(String message) {
		return ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Calls a plugin through the bridge as a page does, without waiting for an answer; returns the callback id. */
	static String send(WebView webView, String service, String action, Object... args) {
		final String callbackId = service + (++calls);
		((CordovaBridge) shadowOf(webView).getJavascriptInterface("cordovaBridge")).exec(service, action, callbackId,
				new JSONArray(Arrays.asList(args)).toString());
		return callbackId;
	}

	/** The page's loginCallback for a user without a lock password, through the bridge. */
	static void login(WebView webView, String deviceNo, String userName) throws JSONException {
		send(webView, "SystemHelper", "loginCallback", "u1", new JSONObject().put("deviceNo", deviceNo).put("realName", "张三")
				.put("userName", userName).put("pushUserId", "").put("pushApiKey", "").put("apktitle", "移动办公")
				.put("jsessionId", "s1").put("password", ""));
	}

	/** An address on 127.0.0.1 that nobody answers on. */
	static String closedUrl() {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The JSON object a callback script hands to the page. */
	static JSONObject message(String script) throws JSONException {
		return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
	}
}
