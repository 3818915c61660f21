/*
 * Drives a first run with no saved server: the splash hands over to the main screen, whose prompt
 * leads to the server settings. Saving an address there reopens the main screen on the server's
 * device page.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch job, as a first run goes: splash, no server yet, server settings, device page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunAsksForTheServerThenLoadsTheDevicePage() throws Exception {
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		// Advances the clock one second so the splash's delayed transition runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MainActivity main = next(launch, MainActivity.class);

		waitFor(() -> "请先配置服务器地址!".equals(latestDialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerActivity serverSettings = next(main, ServerActivity.class);

		String address = server().url().replace("http://", "");
		((EditText) serverSettings.findViewById(R.id.serverUrl)).setText(address + "/");
		serverSettings.findViewById(R.id.server_save_button).performClick();
		MainActivity reopened = next(serverSettings, MainActivity.class);

		// The device page is loaded with nowVersion, deviceType and a random parameter appended.
		waitFor(() -> String.valueOf(loadedUrl(reopened.cwv)).startsWith(
				server().url() + "/device.jsp?nowVersion=53&deviceType=phonegap&random="));
		assertEquals(server().url(), prefs().getString("SERVERURL", ""));
	}
}
