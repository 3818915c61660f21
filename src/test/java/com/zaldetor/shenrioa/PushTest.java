/*
 * Checks both push channels under Robolectric. HMS tokens and messages go through the HMS service,
 * and MiPush events are delivered as broadcasts to the app's receiver. Outcomes are read from the
 * test server's recorded requests, the posted notifications or the next started activity. A
 * message or click that carries msgId opens the web-page screen on the server's click action;
 * without msgId the launch screen opens instead. Tests set the server address either in
 * preferences or on the application object before the push arrives.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.push.HmsPushService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * This is the click action expected for msgId 42. Expected URLs join it to the bare server
	 * address, so the saved "/shouji" path is not part of the page address.
	 */
	static final String CLICK = "/mobile/mobileAction!clickMessage.action?id=42&deviceType=android";

	@Test
	public void hmsTokenIsBoundOnTheServer() {
		app().setServerUrl(server().url() + "/shouji");
		app().setDeviceNo("D1");
		Robolectric.setupService(HmsPushService.class).onNewToken("a+b/c=");
		// The token "a+b/c=" must arrive percent-encoded as a%2Bb%2Fc%3D and be bound under the
		// HWPush channel for device D1.
		awaitRecorded("/mobile/mobileAction!pushBind.action?deviceNo=D1&pushUserId=a%2Bb%2Fc%3D&pushChannelId=HWPush");
	}

	@Test
	public void hmsMessageIsNotifiedAndItsClickOpensTheMessagePage() {
		prefs().edit().putString("SERVERURL", server().url() + "/shouji").commit();
		LaunchActivity.initConstApp(app());
		// Title and content become the notification's title and text, and msgId chooses the page
		// its click opens.
		Notification n = hms("{title:'T',content:'C',custom:{msgId:'42',sound:'0'}}").get(0);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
		Intent click = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HtmlUrlActivity.class.getName(), click.getComponent().getClassName());
		assertEquals(server().url() + CLICK, click.getStringExtra("htmlUrl"));
	}

	@Test
	public void miPushClickOpensTheMessagePage() {
		prefs().edit().putString("SERVERURL", server().url() + "/shouji").commit();
		Intent page = miPushClick(Map.of("msgId", "42"));
		assertEquals(HtmlUrlActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server().url() + CLICK, page.getStringExtra("htmlUrl"));
	}

	@Test
	public void withoutMsgIdClicksOpenTheLaunchScreenAndUntitledMessagesAreDropped() {
		LaunchActivity.initConstApp(app());
		Intent click = shadowOf(hms("{title:'T',content:'C'}").get(0).contentIntent).getSavedIntent();
		assertEquals(LaunchActivity.class.getName(), click.getComponent().getClassName());
		// A message with no title posts nothing, so only the notification from the first call
		// remains.
		assertEquals(1, hms("{content:'C',custom:{msgId:'42'}}").size());
		assertEquals(LaunchActivity.class.getName(), miPushClick(Map.of()).getComponent().getClassName());
	}

	@Test
	public void pushJobsRunInAProcessWhereNoScreenHasOpened() {
		// Only the preference is set, with no screen opened and no initConstApp call, so the push
		// paths must load the server address on their own.
		prefs().edit().putString("SERVERURL", server().url() + "/shouji").commit();
		Robolectric.setupService(HmsPushService.class).onNewToken("t1");
		miPush(PushMessageReceiver.TYPE_COMMAND, new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER, List.of("r1"), 0));
		Notification n = hms("{title:'T',content:'C',custom:{msgId:'42'}}").get(0);
		assertEquals(server().url() + CLICK, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("htmlUrl"));
		// Clearing all notifications makes get(0) below return the newly posted one.
		app().getSystemService(NotificationManager.class).cancelAll();
		n = hms("{title:'T',content:'C'}").get(0);
		assertEquals(LaunchActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(LaunchActivity.class.getName(), miPushClick(Map.of()).getComponent().getClassName());
	}

	@Test
	public void loginRegistersWithHmsOnHuaweiAndWithMiPushElsewhere() throws Exception {
		ShadowBuild.setBrand("HUAWEI");
		MainActivity main = mainActivity();
		login(main.cwv, "D4", "u");
		awaitRecorded("deviceNo=D4&pushUserId=" + HmsInstanceId.getInstance(app()).getToken("10283561", "HCM") + "&pushChannelId=HWPush");
		for (String brand : new String[] { "Xiaomi", "OPPO" }) {
			ShadowBuild.setBrand(brand);
			// Re-running application setup after each brand change makes the push channel be
			// chosen again; both non-HUAWEI brands must bind a 64-word-character id under MiPush.
			BaseLaunchActivity.initApplication(main);
			login(main.cwv, brand, "u");
			assertTrue(awaitRecorded("deviceNo=" + brand + "&").matches(".*pushBind.action\\?deviceNo=\\w+&pushUserId=\\w{64}&pushChannelId=MiPush"));
		}
	}


	/**
	 * Posts the message through a fresh HMS service and returns every notification posted so far,
	 * not only the new one.
	 */
	private static List<Notification> hms(String data) {
		Robolectric.setupService(HmsPushService.class).onMessageReceived(new RemoteMessage(data));
		return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/**
	 * Sends a MiPush click and returns the activity it started, or null if none was started.
	 */
	private static Intent miPushClick(Map<String, String> extra) {
		miPush(PushMessageReceiver.TYPE_CLICKED, new MiPushMessage(extra));
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Delivers a MiPush broadcast of the given type to the app's receiver. */
	private static void miPush(String type, Serializable message) {
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, type)
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
		// Idling the main looper runs the receiver before the caller reads its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
