/*
 * Holds app-wide state in the Application object, which screens reach by casting
 * getApplicationContext() to this class: the server address, login and device details,
 * configurable screen class names, a name-to-ID resource table and the loading dialog on show.
 * Values live only in memory. BaseLaunchActivity.initApplication copies the saved server address
 * and device data in, and the other values are set through setters. The launcher screen's class
 * name is read in onCreate, before any screen exists.
 */
package com.zaldetor.android.common;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局常量：服务器地址、登录用户、设备信息、各界面类名及资源ID
 */
public class ConstApp extends Application {

	// 服务器地址在界面读取SERVERURL之前为空串（推送可能在任何界面打开之前到达）
	private String serverUrl = "";
	private String userId, userName, realName, deviceNo, jsessionId, appkey;
	private String mainActivity, settingsActivity, serverActivity, launchActivity, htmlUrlActivity;
	// 资源名称（如"R.layout.activity_launch"）→ 资源ID，公共库无法直接引用应用的R
	private final Map<String, Integer> resMap = new HashMap<String, Integer>();
	/**
	 * Filled by BaseLaunchActivity.initApplication with brand, model, release, SDK level, device
	 * name and screen size in pixels.
	 */
	private final Map<String, Object> deviceInfoMap = new HashMap<String, Object>();
	// 当前显示的加载对话框及其提示文字
	private ProgressDialog loadingDialog;
	private String loadingMsg;

	/**
	 * 启动界面类名取自应用的启动器Activity，推送在任何界面打开之前就能用到
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The launcher screen is resolved from the package's own launch intent, so it follows
		// whichever activity the manifest marks as the launcher.
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		launchActivity = launch.getComponent().getClassName();
	}

	public String getSpfileName() {
		// Name of the SharedPreferences file from which the launch and unlock screens read
		// SERVERURL and PASSWORD.
		return "emsp_config";
	}

	/**
	 * 版本号去掉末位的".0"和点号，如 5.3.0 → 53
	 */
	public String getNowVersion() {
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// Trace for "5.3.0": the last dot is at index 3, the substring is "5.3", and removing
			// the dots gives "53"; a failed package lookup yields "".
			return versionName.substring(0, versionName.lastIndexOf(".")).replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 下载及缓存文件存放的文件夹
	 */
	public String getAppDir() {
		// Sits under the app's internal files directory; this method only builds the path and does
		// not create the folder.
		return new File(getFilesDir(), "appdir").getAbsolutePath();
	}

	public void showLoading(Activity activity, String message) {
		// Any earlier dialog is dismissed first, so at most one is tracked and none is left on
		// screen without a reference.
		hideLoading();
		loadingMsg = message;
		// The dialog is indeterminate and cancelable; its message is kept so that
		// hideLoading(String) can tell which request the dialog belongs to.
		loadingDialog = ProgressDialog.show(activity, null, message, true, true);
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
			loadingMsg = null;
		}
	}

	/**
	 * 只有当前显示的正是此提示时才隐藏
	 */
	public void hideLoading(String message) {
		// Stops one caller from closing a dialog that a later showLoading call has replaced with a
		// different message.
		if (message.equals(loadingMsg)) {
			hideLoading();
		}
	}

	public Map<String, Integer> getResMap() {
		return resMap;
	}

	public Map<String, Object> getDeviceInfoMap() {
		return deviceInfoMap;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}

	public String getJsessionId() {
		return jsessionId;
	}

	public void setJsessionId(String jsessionId) {
		this.jsessionId = jsessionId;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(String mainActivity) {
		this.mainActivity = mainActivity;
	}

	public String getSettingsActivity() {
		return settingsActivity;
	}

	public void setSettingsActivity(String settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	public String getServerActivity() {
		return serverActivity;
	}

	public void setServerActivity(String serverActivity) {
		this.serverActivity = serverActivity;
	}

	public String getLaunchActivity() {
		return launchActivity;
	}

	public void setLaunchActivity(String launchActivity) {
		this.launchActivity = launchActivity;
	}

	public void setHtmlUrlActivity(String htmlUrlActivity) {
		this.htmlUrlActivity = htmlUrlActivity;
	}
}
