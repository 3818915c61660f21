/*
 * Drives the main web screen under Robolectric and checks how it reacts to its saved server, the
 * network state, page events, the options menu, permission results, local script requests and
 * activity results. Each test builds the screen and then calls the WebView's clients or the
 * activity's callbacks directly. It reads the outcome from Robolectric's shadows: the latest
 * dialog or toast, the next started activity, or the script sent back to the page. Network answers
 * arrive asynchronously, so those tests wait for the expected dialog message before asserting on
 * it.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.zaldetor.android.common.plugins.BarcodeScanner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void unreachableSavedServerLeadsToServerSettingsUnderTheSavedTitle() throws Exception {
		try (ServerSocket late = new ServerSocket(0)) { // takes the connection and answers only by closing
			prefs().edit().putString("SERVERURL", "http://127.0.0.1:" + late.getLocalPort()).commit();
			// This first screen starts connecting to the silent socket and is finished at once;
			// the count of one failure dialog checked at the end shows that this abandoned attempt
			// must not add a dialog of its own.
			Robolectric.setupActivity(MainActivity.class).finish();
		}
		String address = closedUrl();
		// The saved title is applied during setup, before any connection answer, so the title
		// check can run straight away.
		prefs().edit().putString("SERVERURL", address).putString("APKTITLE", "OA").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals("OA", main.getTitle().toString());
		waitFor(() -> "未能连接到服务器，请稍候重试！".equals(latestDialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerActivity settings = next(main, ServerActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(address.substring(7), ((EditText) settings.findViewById(R.id.serverUrl)).getText().toString());
		assertEquals(1, shown("未能连接到服务器，请稍候重试！"));
	}

	@Test
	public void noNetworkSaysSo() {
		// Marking the default network inactive makes setup show the no-network dialog without any
		// server being involved.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("网络不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Returns the message of the latest dialog only if it is a progress dialog still showing, else
	 * null, so a dismissed loading dialog reads as null.
	 */
	private static String loading() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
	}

	@Test
	public void pageStartShowsLoadingUntilFinishOrErrorAndTimesOutAfter15s() throws Exception {
		MainActivity main = mainActivity();
		WebViewClient client = shadowOf(main.cwv).getWebViewClient();
		String url = loadedUrl(main.cwv);
		// about:blank gets the connecting message, while the real page URL gets the plain loading
		// message.
		client.onPageStarted(main.cwv, "about:blank", null);
		assertEquals("正在连接服务器...", loading());
		client.onPageStarted(main.cwv, url, null);
		assertEquals("加载中...", loading());
		// A load error must dismiss the loading dialog.
		client.onReceivedError(main.cwv, -2, "offline", url);
		assertNull(loading());
		client.onPageStarted(main.cwv, url, null);
		// A second screen starts loading and is destroyed before its timer ends; the single
		// timeout dialog counted below shows that a destroyed screen's timer must not raise one.
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(left.get().cwv).getWebViewClient().onPageStarted(left.get().cwv, url, null);
		left.pause().stop().destroy();
		// Sleeping 15.2 s gives the 15 s load timeout 200 ms of slack before the test waits for
		// the dialog.
		Thread.sleep(15200);
		waitFor(() -> "未能连接到服务器，请重试！".equals(latestDialogMessage()));
		assertEquals(1, shown("未能连接到服务器，请重试！"));
		// Finishing the page after the timeout must leave no progress dialog showing anywhere.
		client.onPageFinished(main.cwv, url);
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void optionsMenuOpensSettingsAndServerSettingsOrExits() {
		MainActivity main = mainActivity();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		String[] titles = {"设置", "服务器设置", "退出系统"};
		Class<?>[] screens = {SettingsActivity.class, ServerActivity.class};
		// Items 0 and 1 must start the two settings screens in that order; item 2 starts nothing
		// (null is expected) and instead finishes the screen, which is checked after the loop.
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			assertTrue(main.onOptionsItemSelected(menu.getItem(i)));
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(i < 2 ? screens[i].getName() : null, started == null ? null : started.getComponent().getClassName());
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void permissionResultsAreToasted() {
		MainActivity main = mainActivity();
		String[] toasts = {"授权成功，请重新进入APP。", "授权失败，APP不可使用。", "授权成功，请重新进行操作。", "授权失败，功能不可用。"};
		for (int i = 0; i < 4; i++) {
			// Results 0 and -1 are the platform's granted and denied codes; i walks phone-state
			// granted, phone-state denied, camera granted and camera denied, matching the four
			// toasts in order.
			main.onRequestPermissionsResult(1, new String[] {i < 2 ? Manifest.permission.READ_PHONE_STATE : Manifest.permission.CAMERA},
					new int[] {i % 2 == 0 ? 0 : -1});
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// Empty arrays must produce no toast, so the toast count stays at 4.
		main.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void sresRequestsAreServedFromBundledFilesElseByTheServer() throws Exception {
		MainActivity main = mainActivity();
		WebViewClient client = shadowOf(main.cwv).getWebViewClient();
		String sres = server().url() + "/sres/js/";
		// The query string "?v=2" is ignored when matching the bundled file, which must be served
		// with the script MIME type and its exact bytes.
		WebResourceResponse local = client.shouldInterceptRequest(main.cwv, sres + "app.js?v=2");
		assertEquals("application/x-javascript", local.getMimeType());
		assertEquals("ok();\n", new String(local.getData().readAllBytes(), "UTF-8"));
		// Null means the WebView fetches from the server: this happens for a file that is not
		// bundled, and for any request carrying always_from_server even when the file exists.
		assertNull(client.shouldInterceptRequest(main.cwv, sres + "missing.js"));
		assertNull(client.shouldInterceptRequest(main.cwv, sres + "app.js?always_from_server=1"));
	}

	@Test
	public void activityResultsReachTheFileChooserOrTheWaitingPlugin() {
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = mainActivity();
		List<Uri> picked = new ArrayList<>();
		// The chooser callback appends to a list so that both the picked URI and the later null
		// from a cancelled result can be checked in order.
		main.cwv.getWebChromeClient().openFileChooser(picked::add, "", "");
		Uri file = Uri.parse("content://media/1");
		// A result under request code 5173 reaches the file chooser; the cancelled second result
		// delivers null instead of being dropped.
		main.onActivityResult(5173, Activity.RESULT_OK, new Intent().setData(file));
		main.onActivityResult(5173, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(file, null), picked);
		String id = send(main.cwv, "BarcodeScanner", "scan");
		// A result under the scanner's request code must reach the waiting plugin call, whose
		// script carries success, status 1 and the scanned text.
		main.onActivityResult(BarcodeScanner.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "abc"));
		assertTrue(awaitScript(main.cwv, id).contains(", true, 1, [{\"contents\":\"abc\"}]"));
	}
}
