/*
 * Exercises the secondary screens: the server settings form, the device settings page, the
 * web-page screen and the photo preview. Network checks run against the test server, against an
 * address that fails to connect, or against a socket that accepts a connection and then closes.
 * Results are read from dialogs, saved preferences and started activities.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dalrovo.nativecamera.PreviewActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void serverSettingsTestTheAddressAndSaveItNormalised() throws Exception {
		ServerActivity screen = Robolectric.setupActivity(ServerActivity.class);
		EditText field = screen.findViewById(R.id.serverUrl);
		// With no saved address, the field shows the bundled default.
		assertEquals("mobile.server.example", field.getText().toString());
		field.setText(server().url().substring(7));
		screen.findViewById(R.id.server_test_button).performClick();
		waitFor(() -> "连接成功!".equals(latestDialogMessage()));
		field.setText(closedUrl().substring(7));
		screen.findViewById(R.id.server_test_button).performClick();
		waitFor(() -> "连接不成功".equals(latestDialogMessage()));
		try (ServerSocket late = new ServerSocket(0)) { // takes the connection and answers only by closing
			field.setText("127.0.0.1:" + late.getLocalPort());
			screen.findViewById(R.id.server_test_button).performClick();
			// The form is saved while the test against the silent socket is still running; once
			// the socket closes, that late failure must not raise a second dialog, as the count
			// below checks.
			field.setText("https://127.0.0.1:8443/");
			screen.findViewById(R.id.server_save_button).performClick();
		}
		// Saving keeps the https scheme and drops the trailing slash, and stores the result both
		// in preferences and on the application.
		assertEquals("https://127.0.0.1:8443", prefs().getString("SERVERURL", ""));
		assertEquals("https://127.0.0.1:8443", app().getServerUrl());
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The pause lets the abandoned connection test end before the dialog count is read.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(1, shown("连接不成功"));
	}

	@Test
	public void settingsPageLoadsForTheDeviceOrWarnsWhenUnreachable() throws Exception {
		app().setServerUrl(server().url());
		app().setDeviceNo("D7");
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// The page URL names the device and ends with a random parameter, so only its prefix is
		// compared.
		waitFor(() -> String.valueOf(loadedUrl(settings.cwv)).startsWith(
				server().url() + "/mobile/mobileAction!beforeSettings.action?deviceNo=D7&random="));
		try (ServerSocket late = new ServerSocket(0)) {
			app().setServerUrl("http://127.0.0.1:" + late.getLocalPort());
			// This screen is finished while still connecting, so it must not raise the timeout
			// dialog counted below.
			Robolectric.setupActivity(SettingsActivity.class).finish();
		}
		app().setServerUrl(closedUrl());
		Robolectric.setupActivity(SettingsActivity.class);
		waitFor(() -> "连接服务器超时，请检查您的移动设备是否已连接网络!".equals(latestDialogMessage()));
		assertEquals(1, shown("连接服务器超时，请检查您的移动设备是否已连接网络!"));
	}

	@Test
	public void webPageScreenLoadsItsUrlAndGoesBackToLaunch() {
		String page = server().url() + "/page.jsp?id=1";
		HtmlUrlActivity html = Robolectric.buildActivity(HtmlUrlActivity.class,
				new Intent(app(), HtmlUrlActivity.class).putExtra("htmlUrl", page)).setup().get();
		// The page already has a query, so the random parameter is appended with "&".
		assertTrue(loadedUrl(html.cwv).startsWith(page + "&random="));
		html.onBackPressed();
		assertEquals(LaunchActivity.class.getName(), shadowOf(html).getNextStartedActivity().getComponent().getClassName());
		assertTrue(html.isFinishing());
	}

	@Test
	public void previewReturnsTheImageOnOkAndCancelsOtherwise() {
		Intent intent = new Intent(app(), PreviewActivity.class).setData(Uri.parse("file:///sdcard/DCIM/1.jpg"));
		int[] buttons = {com.zaldetor.android.R.id.previewImgOk, com.zaldetor.android.R.id.previewImgCancel};
		// Both buttons return the original image URI; only the result code differs.
		for (int i = 0; i < 2; i++) {
			PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
			preview.findViewById(buttons[i]).performClick();
			ShadowActivity shadow = shadowOf(preview);
			assertEquals(i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadow.getResultCode());
			assertEquals(intent.getData(), shadow.getResultIntent().getData());
			assertTrue(preview.isFinishing());
		}
	}
}
