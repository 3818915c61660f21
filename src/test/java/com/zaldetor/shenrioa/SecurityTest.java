/*
 * Covers the gesture lock. Launching with a saved password goes through the lock screen, and
 * drawing a path either unlocks or is refused. The page's login callback stores the user and sets,
 * changes or clears the password. Paths are drawn by dispatching touch events at the centres of
 * the 3×3 grid's cells.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetor.android.common.activity.SecurityActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/** Draws through the grid's points (1–9 row by row): down on the first, moves, up on the last. */
	private static void draw(SecurityActivity lock, int... points) {
		View grid = ((ViewGroup) lock.findViewById(R.id.nine_con)).getChildAt(0);
		// Each cell is a third of the grid's width; point p maps to column p%3 and row p/3, so
		// point 5 (p=4) lands at (1.5, 1.5) cells.
		float cell = grid.getWidth() / 3f;
		for (int i = 0; i < points.length; i++) {
			int p = points[i] - 1;
			// The first point is ACTION_DOWN, the last is ACTION_UP and the rest are ACTION_MOVE;
			// the event time is simply the index.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			grid.dispatchTouchEvent(MotionEvent.obtain(0, i, action, cell * (p % 3 + .5f), cell * (p / 3 + .5f), 0));
		}
	}

	@Test
	public void launchWithAPasswordGoesThroughTheLock() {
		prefs().edit().putString("SERVERURL", server().url()).putString("PASSWORD", "159").commit();
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		// Advancing the main looper by one second lets the launch screen's delayed move to the
		// lock run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SecurityActivity lock = next(launch, SecurityActivity.class);
		draw(lock, 1, 5, 9);
		MainActivity main = next(lock, MainActivity.class);
		waitFor(() -> String.valueOf(loadedUrl(main.cwv)).contains("/device.jsp"));
	}

	@Test
	public void lockRefusesAWrongPathAndCountsEachPointOnce() {
		prefs().edit().putString("PASSWORD", "1235").commit();
		LaunchActivity.initConstApp(app());
		SecurityActivity lock = Robolectric.setupActivity(SecurityActivity.class);
		draw(lock, 1, 2, 3);
		assertEquals("解锁路径错误，请重新滑动解锁", ((TextView) lock.findViewById(R.id.show_set_info)).getText().toString());
		assertFalse(lock.isFinishing());
		// The path 1,2,3,2,5 revisits 2, which is counted only once, giving 1235 and unlocking.
		draw(lock, 1, 2, 3, 2, 5);
		assertTrue(lock.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginCallbackKeepsTheUserAndSetsTheLock() throws Exception {
		MainActivity main = mainActivity();
		JSONObject user = new JSONObject().put("deviceNo", "D7").put("realName", "张三").put("userName", "zs")
				.put("pushUserId", "p1").put("pushApiKey", "k1").put("apktitle", "OA").put("jsessionId", "J1");
		String[] messages = {"解锁路径已经初始化设定，请滑动解锁。", "解锁路径已经重新设置，请重新滑动解锁。", "解锁路径已清空，不再加锁保护。"};
		String[] passwords = {"123", "456", ""};
		AlertDialog[] dialogs = new AlertDialog[3];
		for (int i = 0; i < 3; i++) {
			// Each call reuses the same JSON object with a new password: "123" sets the lock,
			// "456" resets it and "" clears it, each with its own message.
			send(main.cwv, "SystemHelper", "loginCallback", "u1", user.put("password", passwords[i]));
			dialogs[i] = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(messages[i], latestDialogMessage());
			assertEquals(passwords[i], prefs().getString("PASSWORD", null));
		}
		assertEquals("OA", prefs().getString("APKTITLE", null));
		assertEquals("D7 zs J1", app().getDeviceNo() + " " + app().getUserName() + " " + app().getJsessionId());
		user.remove("jsessionId");
		// Without jsessionId the callback fails with status 4.
		assertTrue(exec(main.cwv, "SystemHelper", "loginCallback", "u1", user).contains(", false, 4, "));
		// Confirming the cleared-lock dialog starts nothing, while confirming the reset dialog
		// opens the lock and finishes the main screen.
		dialogs[2].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		dialogs[1].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(main, SecurityActivity.class);
		assertTrue(main.isFinishing());
	}
}
