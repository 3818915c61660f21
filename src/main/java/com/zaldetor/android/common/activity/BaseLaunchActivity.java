/*
 * Splash screen that first loads the saved server address and device data into ConstApp. After one
 * second it opens the unlock screen, or the configured main screen when no PASSWORD is saved.
 */
package com.zaldetor.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.util.CommonUtil;

import java.util.Map;

/**
 * 启动界面：显示启动画面，初始化常量，有解锁密码时进入手势解锁，否则进入主界面
 */
public class BaseLaunchActivity extends Activity {

	/**
	 * 初始化常量：保存的服务器地址及设备信息
	 */
	public static void initApplication(Activity activity) {
		ConstApp constApp = (ConstApp) activity.getApplicationContext();
		SharedPreferences shareDate = activity.getSharedPreferences(constApp.getSpfileName(), Activity.MODE_PRIVATE);
		// Running this again overwrites the same keys, so repeated calls leave a single set of
		// values; the address falls back to "" when none was saved.
		constApp.setServerUrl(shareDate.getString("SERVERURL", ""));

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Map<String, Object> deviceInfo = constApp.getDeviceInfoMap();
		deviceInfo.put("brand", Build.BRAND);
		deviceInfo.put("model", Build.MODEL);
		deviceInfo.put("release", Build.VERSION.RELEASE);
		// The SDK level is stored as a String, while the pixel sizes go in as Integers.
		deviceInfo.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
		deviceInfo.put("device", Build.DEVICE);
		deviceInfo.put("widthPixels", dm.widthPixels);
		deviceInfo.put("heightPixels", dm.heightPixels);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ConstApp constApp = (ConstApp) getApplicationContext();
		// The layout ID comes from ConstApp's resource table, which must already hold
		// "R.layout.activity_launch" at this point.
		setContentView(constApp.getResMap().get("R.layout.activity_launch"));
		initApplication(this);

		// 启动画面显示1秒后进入下一界面
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				String password = getSharedPreferences(constApp.getSpfileName(), MODE_PRIVATE).getString("PASSWORD", "");
				// Defaults to the unlock screen. Only an empty password switches to the main
				// screen, and if that class cannot be loaded, the default stays.
				Class<?> activityClass = SecurityActivity.class;
				try {
					if (CommonUtil.empty(password)) {
						activityClass = Class.forName(constApp.getMainActivity());
					}
				} catch (ClassNotFoundException e) {
					Log.e("BaseLaunchActivity", "主界面不存在", e);
				}
				startActivity(new Intent(BaseLaunchActivity.this, activityClass));
				// Finishing removes the splash from the back stack, so Back does not return to it.
				finish();
			}
		}, 1000);
	}
}
