/*
 * Exposes one "scan" action to JavaScript. execute stores the callback, checks the camera
 * permission on Android 6 and later, and then either asks for the permission and reports an error
 * at once, or starts a capture activity tagged with REQUEST_CODE. onActivityResult later matches
 * that code and answers through the stored callback, with the scanned text or with an error. The
 * reply for a scan that was launched therefore comes back later, not from execute.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ertanhydro.zxing.CaptureActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;

//与js相对应的类名
public class BarcodeScanner extends CordovaPlugin {
	/**
	 * Matched in onActivityResult so that only results from this plugin's capture activity are
	 * handled.
	 */
	public static final int REQUEST_CODE = 195543262;
	/**
	 * Holds the callback between execute and onActivityResult. Each new scan overwrites it, so
	 * only the most recent caller receives a result.
	 */
	CallbackContext _callbackContext = null;
	
	/**
	 * 被js调用的函数
	 * @param args 是js传递的参数数组
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		try {
			if (action.equals("scan")) {
				_callbackContext = callbackContext;
				Intent intent = new Intent();
				//API 11 及以上使用新的扫码界面
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			        intent.setClass(this.webView.getContext(), CaptureActivity.class);
				else
					intent.setClass(this.webView.getContext(), com.zaldetor.android.zxing.CaptureActivity.class);
				// Runtime permissions exist only from Android 6 (M). On older releases the camera
				// permission is granted at install, so the activity opens directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
		                ContextCompat.checkSelfPermission(this.cordova.getActivity(),
		                		Manifest.permission.CAMERA)
		                != PackageManager.PERMISSION_GRANTED) {
		            // This class does not override the permission-result callback, so after
		            // granting, the page must call scan again.
		            ActivityCompat.requestPermissions(this.cordova.getActivity(),
		                    new String[]{Manifest.permission.CAMERA}, 1);
		            Log.d("BarcodeScanner", "弹出授权提示");
		            // Sent immediately while the permission dialog is still showing, so the JS
		            // side sees a failure even if the user then grants access.
		            callbackContext.error("需要授权相机权限，请授权后重试！");
				} else
					//打开扫码界面
					cordova.startActivityForResult(this, intent, REQUEST_CODE);
			} else {
				// Any action other than "scan" gets INVALID_ACTION and false.
				callbackContext.sendPluginResult(new PluginResult(Status.INVALID_ACTION));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			_callbackContext.sendPluginResult(new PluginResult(Status.ERROR, e.getMessage()));
		}
		
		return true;
	}
	

	//扫码界面返回的结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Reads the decoded text from the extra that the capture activity puts in its
				// result intent.
				String textValue = intent.getStringExtra("SCAN_RESULT");
				//返回文字到页面中
				JSONObject obj = new JSONObject();
				try {
					obj.put("contents", textValue);
				} catch (JSONException e) {
					e.printStackTrace();
					_callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION, e.getMessage()));
				}
				// The page receives an object of the form {"contents": text}.
				PluginResult res = new PluginResult(Status.OK, obj);
				_callbackContext.sendPluginResult(res);
			} else {
				// Any result code other than RESULT_OK is reported as a scan error. This includes
				// RESULT_CANCELED from leaving the scanner with back.
				_callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "扫描出错"));
			}
		}
	}
	
}
