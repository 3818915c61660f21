/*
 * Offers two JavaScript actions. getDeviceNo builds a device-identity object from ANDROID_ID, or
 * from a random id persisted in shared preferences, together with brand, model, release and screen
 * size taken from the ConstApp application. encryptNo turns a passed string into a token with
 * EncryptUtil.encryptMd5 and then replaces "+", "?" and "=" with letters. Identifiers carry a
 * prefix ("ANDROIDID", "UUID" or "DEVICEID") so the page can tell which source produced them. Only
 * below Android 10, with the phone-state permission already granted, is the telephony identifier
 * read as well, and it is returned as olddevNo.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.util.CommonUtil;
import com.zaldetor.android.common.util.EncryptUtil;

import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNoFetcher extends CordovaPlugin {

	/**
	 * 被js调用的函数
	 * @param args 是js传递的参数数组
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Requires the application object to be a ConstApp; any other application class makes this
		// cast throw.
		ConstApp constApp = (ConstApp)this.webView.getContext().getApplicationContext();
		if (action.equals("getDeviceNo")) {
			// The device-info map values are cast to String here, so a non-string entry would
			// throw ClassCastException.
			String brand = (String) constApp.getDeviceInfoMap().get("brand");
			String model = (String) constApp.getDeviceInfoMap().get("model");
			String release = (String) constApp.getDeviceInfoMap().get("release");
			String deviceNo = "";
			String olddevNo = "";
			//API 29 及以上仅使用androidId
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 only the ANDROID_ID-based id is used, and olddevNo stays "".
				deviceNo = this.getAndroidId();
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
                    ContextCompat.checkSelfPermission(this.cordova.getActivity(),
                    		Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The permission is requested, but this call does not wait for it. It returns the
                // ANDROID_ID-based id with an empty olddevNo, and only a later call after granting
                // reaches the telephony branch.
                ActivityCompat.requestPermissions(this.cordova.getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                deviceNo = this.getAndroidId();
			} else {
				// The only path that reads the telephony identifier. Any SecurityException from it
				// propagates out of execute.
				olddevNo = this.getDeviceId(constApp, args);
                deviceNo = this.getAndroidId();
			}
			Log.i("DeviceNoFetcher", "得到deviceNo:" + deviceNo);
			Log.i("DeviceNoFetcher", "得到olddevNo:");
			// Joins model onto brand, for example brand "acme" and model "X1" become "acme_X1". An
			// empty model leaves brand unchanged.
			if (!CommonUtil.empty(model))
				brand = brand + "_" + model;
			
			JSONObject obj = new JSONObject();
			obj.put("deviceNo", deviceNo);
			obj.put("olddevNo", olddevNo);
			obj.put("brand", brand);
			obj.put("release", release);
			// Width and height are passed through as stored in ConstApp, without conversion.
			obj.put("widthPixels", constApp.getDeviceInfoMap().get("widthPixels"));
			obj.put("heightPixels", constApp.getDeviceInfoMap().get("heightPixels"));
			PluginResult res = new PluginResult(Status.OK, obj);
			callbackContext.sendPluginResult(res);
		} else if (action.equals("encryptNo")) {
			String tokenNo = "";
			// Throws JSONException if the page passes no first argument.
			String nativeNo = args.getString(0);
			Log.i("DeviceNoFetcher", "得到原生的令牌");
			try{
				// If hashing throws, the error is only logged, and an OK result with an empty
				// tokenNo is still sent.
				tokenNo = EncryptUtil.encryptMd5(nativeNo);
				//替换令牌中的 + ? = 字符
				tokenNo = tokenNo.replace("+", "J").replace("?", "W").replace("=", "D");
			}catch(Exception e){
				Log.e("DeviceNoFetcher", "加密出错.", e);
			}
			Log.d("DeviceNoFetcher", "得到加密的令牌");
			JSONObject obj = new JSONObject();
			obj.put("tokenNo", tokenNo);
			PluginResult res = new PluginResult(Status.OK, obj);
			callbackContext.sendPluginResult(res);
		} else {
			callbackContext.sendPluginResult(new PluginResult(Status.INVALID_ACTION));
			return false;
		}
		
		return true;
	}
	
	/**
	 * 通过androidId获取设备ID，无效时使用本地保存的UUID
	 */
	private String getAndroidId() {
		// The returned value always carries a prefix: "ANDROIDID" before a usable system id, or
		// the "UUID"-prefixed stored value from loadDeviceUUID.
		String deviceNo = Settings.Secure.getString(this.webView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if ("9774d56d682e549c".equalsIgnoreCase(deviceNo) || CommonUtil.empty(deviceNo)) {
			//9774d56d682e549c是Android系统手机出现bug的androidId
			deviceNo = this.loadDeviceUUID();
		} else {
			//androidId前加标记，用于区分uuid
			deviceNo = "ANDROIDID" + deviceNo;
		}
		return deviceNo;
	}
	
	/**
	 * 安卓10以前通过此函数获取设备ID
	 */
	private String getDeviceId(ConstApp constApp, CordovaArgs args) throws JSONException, SecurityException {
		//获得唯一标识
		TelephonyManager mTelephonyMgr = (TelephonyManager)this.webView.getContext().getSystemService(Context.TELEPHONY_SERVICE); 
		// Requires READ_PHONE_STATE. Without it the call can throw SecurityException, which is why
		// the method declares it.
		String deviceNo = mTelephonyMgr.getDeviceId();
		if (CommonUtil.empty(deviceNo)) {
			// A device with no phone radio gets the raw ANDROID_ID with no prefix. A phone that
			// reports no identifier gets "".
			if (mTelephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				deviceNo = Settings.Secure.getString(this.webView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				deviceNo = "";
			}
		} else {
			// The identifier is normalized through processDoubleCard before the prefix is added,
			// so the prefix is never part of the comparison.
			deviceNo = this.processDoubleCard(deviceNo);
			//imei前加标记，用于区分UUID
			deviceNo = "DEVICEID" + deviceNo;
		}
		
		return deviceNo;
	}

	/**
	 * 舍弃双卡双待手机中的第2张卡
	 */
	private String processDoubleCard(String deviceNo){
		// A chain of independent checks. Each listed identifier is replaced by the fixed value
		// paired with it, and identifiers not listed are returned unchanged.
		if (deviceNo.equals("866985039059667") || deviceNo.equals("99001013952983"))
			deviceNo = "866985039059675";
		if (deviceNo.equals("861406038221088") || deviceNo.equals("A100004E1034BB"))
			deviceNo = "861406038221070";
		if (deviceNo.equals("867134033793562"))
			deviceNo = "867134033793570";
		if (deviceNo.equals("866334033432762") || deviceNo.equals("99001014128636"))
			deviceNo = "866334033432770";
		if (deviceNo.equals("866417032277344") || deviceNo.equals("99001014620866"))
			deviceNo = "866417032277351";
		if (deviceNo.equals("867930044531499") || deviceNo.equals("99001234835959"))
			deviceNo = "867930044031490";
		if (deviceNo.equals("866263047546061") || deviceNo.equals("A000009A359D60"))
			deviceNo = "866263047546079";
		if (deviceNo.equals("865787046203549") || deviceNo.equals("99001330300354"))
			deviceNo = "865787045003544";
		if (deviceNo.equals("865326045152223") || deviceNo.equals("865326047352227"))
			deviceNo = "99001370355222";
		if (deviceNo.equals("868938031033386") || deviceNo.equals("99001203551668"))
			deviceNo = "868938031033378";
		if (deviceNo.equals("866778030551844") || deviceNo.equals("866778030551851"))
			deviceNo = "86677803055184";
		if (deviceNo.equals("99001139126211") || deviceNo.equals("868129032524322"))
			deviceNo = "868129032524314";
		if (deviceNo.equals("868823031506922") || deviceNo.equals("868823033006921"))
			deviceNo = "86882303150692";
		if (deviceNo.equals("864398043907008") || deviceNo.equals("A00000959BF92F"))
			deviceNo = "864398043440075";
		if (deviceNo.equals("867586041412594") || deviceNo.equals("A00000AF53AA9A"))
			deviceNo = "867586041180340";
			
		
		return deviceNo;
	}
	
	/**
	 * 用于读取设备的UUID，如果没有读到则生成并存储起来
	 */
	private String loadDeviceUUID() {
		ConstApp constApp = (ConstApp)this.webView.getContext().getApplicationContext();
		SharedPreferences shareDate = this.webView.getContext().getSharedPreferences(constApp.getSpfileName(), Context.MODE_PRIVATE);
		// The id lives under "DEVICE_UUID" in the private preferences file named by
		// ConstApp.getSpfileName, so it survives restarts and stays stable per install.
		String uuid = shareDate.getString("DEVICE_UUID", "");
        if(CommonUtil.empty(uuid)) {
            Random random = new Random();
            // Concatenates three random ints in hex. toHexString drops leading zeros and prints
            // negatives as 8 digits, so the length varies from 3 to 24 characters; for example,
            // 255 contributes "ff".
            uuid = Integer.toHexString(random.nextInt())  +  Integer.toHexString(random.nextInt())  +  Integer.toHexString(random.nextInt());
            //uuid前加标记，用于区分Android设备id
            uuid = "UUID" + uuid;
            // commit writes synchronously, so an id generated here is already stored when it is
            // returned.
            shareDate.edit().putString("DEVICE_UUID", uuid).commit();
        }
        
        return uuid;
	}
}
