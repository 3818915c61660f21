/*
 * Cordova plugin that lets the web layer drive native Android features. execute compares the
 * action string against a fixed set of names, runs the matching block with positional arguments
 * from CordovaArgs, and answers through the CallbackContext. Most blocks read or write state on
 * the shared ConstApp application object (user fields, app directory, device info map, loading
 * indicator) or in the SharedPreferences file named by getSpfileName. The static helpers below are
 * called from execute: they measure and empty the app directory, check network and location state,
 * and kill background processes. shouldInit restricts push registration to the main process.
 */
package com.zaldetor.android.common.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.activity.SecurityActivity;
import com.zaldetor.android.common.push.HmsPushService;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  描    述：系统操作
 */
public class SystemHelper extends CordovaPlugin {

	/**
	 * Each action has its own independent if block, so an action name runs only its own block. An
	 * unknown name falls through, still returns true and sends no result. exit, loginCallback,
	 * settings, showLoading and several others also send no result. Only lastCall returns false,
	 * and only after it has sent an ERROR result.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		
		// The cast requires the app's Application class to be ConstApp or a subclass; otherwise it
		// throws before any action runs.
		ConstApp constApp = ((ConstApp) webView.getContext().getApplicationContext());

		if (action.equals("exit")) {
			// 退出系统
			Log.i("SystemHelper", "系统通过客户端phonegap插件退出，1秒后自退!");

            // Any exception from hideLoading is ignored, so finish() below is still reached.
            try {
				constApp.hideLoading();
			} catch (Exception e) {
			}
			cordova.getActivity().finish();
		}
		
		// 登录成功后系统回调通知
		if (action.equals("loginCallback")) {
			Log.d("SystemHelper", "当前 packageName: "+constApp.getPackageName());

			// Argument 0 is the user id and argument 1 is a JSON object. getString throws
			// JSONException for a missing key. Every key read below must therefore be present,
			// including pushUserId and pushApiKey, whose values are discarded; otherwise the
			// callback aborts before any field is stored.
			String userId = args.getString(0);
			JSONObject params = args.getJSONObject(1);

			// 从 userinfo 获取相关参数
            String deviceNo = params.getString("deviceNo");
            String realName = params.getString("realName");
            String userName = params.getString("userName");
            params.getString("pushUserId");
            params.getString("pushApiKey");

            // 获取服务器上的系统标题
            String apktitle = params.getString("apktitle");
            String jsessionId = params.getString("jsessionId");
            String password = params.getString("password");

            // The session fields go onto the ConstApp instance that the whole process shares.
            constApp.setUserId(userId);
            constApp.setDeviceNo(deviceNo);
            constApp.setRealName(realName);
            constApp.setUserName(userName);
            constApp.setJsessionId(jsessionId);


            // 获得手势解锁密码参数，以便在此提醒系统使用，如果不在此提醒，将导致 PUSH 时无法解密
            SharedPreferences shareDate = webView.getContext().getSharedPreferences(constApp.getSpfileName(), Context.MODE_PRIVATE);
            // commit() writes synchronously, and the title goes into the same preferences file
            // that holds the unlock password.
            shareDate.edit().putString("APKTITLE", apktitle).commit();

            // An absent PASSWORD reads as the empty default, so a first login with a non-empty
            // password takes the "initialized" message branch.
            String oldPassw = shareDate.getString("PASSWORD", "");
            Log.d("SystemHelper", "password changed: "+!password.equals(oldPassw));

            // 如果新密码与旧密码不一样，提醒用户解锁路径重新设置，并且保存新密码
            if (!password.equals(oldPassw)){
                // Message choice: an empty old value gives the initialized text. Otherwise an
                // empty new value gives the cleared text. Any other change keeps this reset text.
                String message="解锁路径已经重新设置，请重新滑动解锁。";

                if (CommonUtil.empty(oldPassw))
                    message = "解锁路径已经初始化设定，请滑动解锁。";
                else
                if (CommonUtil.empty(password))
                    message = "解锁路径已清空，不再加锁保护。";

                // The new password is saved before the dialog appears, so the stored value is
                // already updated even if the button is never pressed.
                shareDate.edit().putString("PASSWORD", password).commit();

                // The dialog is not cancelable, so it can only be closed through the button, whose
                // listener decides whether to move on to the unlock screen.
                new AlertDialog.Builder(webView.getContext()).setTitle("提醒").setMessage(message).setCancelable(false)
                        .setPositiveButton("　我知道了　",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Only a non-empty password opens SecurityActivity and
                                        // finishes the hosting activity; a cleared password just
                                        // closes the dialog. The cast assumes the WebView context
                                        // is an Activity.
                                        if (!CommonUtil.empty(password)){
                                            Intent intent = new Intent();
                                            Context cxt = webView.getContext();
                                            intent.setClass(cxt, SecurityActivity.class);
                                            cxt.startActivity(intent);
                                            ((Activity)cxt).finish();
                                        }
                                    }
                                }).show();
            }


            // 检测手机品牌型号，是否需要注册推送
            String brand = (String) constApp.getDeviceInfoMap().get("brand");

            // 向华为PUSH推送服务注册通道
            if (("Huawei".equalsIgnoreCase(brand) || "HONOR".equalsIgnoreCase(brand)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only Huawei or HONOR devices on Android 6.0 or later take the HMS path. Every
                // other device, including those brands on older releases, falls through to the
                // MiPush branches below.
                Log.i("HmsPushReceiver", "绑定推送渠道(华为V3)");
                // replace("v", "") removes every lowercase v from the manifest meta value, so
                // "v1234" becomes "1234".
                final String appId = CommonUtil.getMetaValue(webView.getContext(), "HMS_PUSH_APPID")
						.replace("v", "");

				try {
					// getToken returns the token directly, and only a non-empty token is forwarded
					// through HmsPushService. ApiException is dropped silently, while other
					// exceptions are logged.
					String token = HmsInstanceId.getInstance(cordova.getActivity()).getToken(appId, "HCM");
					if(!CommonUtil.empty(token)) {
						HmsPushService.sendRegistrationToServer(token, constApp);
					}
				} catch (ApiException e) {
				} catch (Exception e) {
					Log.e("HmsPushReceiver", "绑定推送渠道(华为V3)发生错误", e);
				}

            }
            else
            // 向XM PUSH推送服务注册通道
            if ("Xiaomi".equalsIgnoreCase(brand)) {
                // Registration happens only when the current pid belongs to the process whose name
                // equals the package name.
                if (shouldInit(webView.getContext())){
                    Log.d("MPushReceiver", "绑定推送渠道(小米)");
                    MiPushClient.registerPush(webView.getContext(), CommonUtil.getMetaValue(webView.getContext(), "MIPUSH_APP_ID").replace("v", ""),
                            CommonUtil.getMetaValue(webView.getContext(), "MIPUSH_APP_KEY").replace("v", ""));
                }
            }
            else
            // 非小米手机也统一使用 XM PUSH 推送服务注册通道
            if (shouldInit(webView.getContext())) {
                // This branch makes the same registration call as the Xiaomi branch and catches
                // every brand not matched above.
                Log.d("MPushReceiver", "绑定小米推送渠道(非小米手机)");
                MiPushClient.registerPush(webView.getContext(), CommonUtil.getMetaValue(webView.getContext(), "MIPUSH_APP_ID").replace("v", ""),
                        CommonUtil.getMetaValue(webView.getContext(), "MIPUSH_APP_KEY").replace("v", ""));
            }

		}

		if (action.equals("update")) {
			// 自动下载更新包
			Log.i("SystemHelper", "自动下载更新包!");
            // The URL and the file name come from the caller. The work runs on Cordova's thread
            // pool, so execute returns true before the download finishes.
            final String fileUrl = args.getString(0);
            final JSONObject params = args.getJSONObject(1);
            cordova.getThreadPool().execute(new Runnable(){
            	public void run() {
                    try {
                        ConstApp constApp = ((ConstApp) webView.getContext().getApplicationContext());
                        String dirName = constApp.getAppDir(); //存放位置
                        String apkname = params.getString("apkname");
                        // Only a single plain file name is accepted, so the target stays inside
                        // the app directory. "../x.apk" or "a/b.apk" is rejected, and the
                        // IOException message reaches the error callback.
                        if (!isPlainFileName(apkname)) {
                            throw new IOException("Invalid file name: " + apkname);
                        }
                        Log.d("SystemHelper","下载文件 "+fileUrl+" 至 "+dirName+"/"+apkname);
                        File dir = new File(dirName);
                        if (!dir.exists()) {
                        	Log.d("SystemHelper","文件夹 "+dirName+" 被创建！");
                        	dir.mkdirs();
                        }
                        File file = new File(dirName, apkname);
                        if (!file.exists()) {
                        	file.createNewFile();
						}
                        URL url = new URL(fileUrl);
                        HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
                        ucon.setRequestMethod("GET");
                        ucon.connect();
                        Log.d("SystemHelper","开始下载更新...");
                        InputStream is = ucon.getInputStream();
                        byte []buffer = new byte[4096];//定义字节数组，用做数据缓冲
                        int readed = 0;//接收读出流数据的变量
                        int totalReaded = 0;//计算需要读取文件的大小
                        // FileOutputStream truncates any existing file of the same name, so an
                        // earlier download is replaced rather than appended to.
                        FileOutputStream fos = new FileOutputStream(file);
                        // The loop ends when read returns -1 at end of stream, and also on 0.
                        // totalReaded counts the bytes written and is reported back to the caller.
                        while((readed=is.read(buffer))>0){	 //通过截取字节的方式将互联网上资源文件写到手机上
                            fos.write(buffer, 0, readed);    //读取到多少写多少 
                            totalReaded=totalReaded+readed;
                        }
                        fos.close();
                        is.close();
                        ucon.disconnect();
                        Log.d("SystemHelper","更新下载完成["+totalReaded+"]，自动打开...");
                        
                        // 通知调用端打开下载的文件
				        JSONObject obj = new JSONObject();
        				obj.put("file", apkname);
        				obj.put("dir", dirName);
        				obj.put("totalReaded", totalReaded);
        				PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
        				// keepCallback keeps the JavaScript callback registered after this success
        				// message.
        				res.setKeepCallback(true);
	            		callbackContext.sendPluginResult(res);
                        
                    } catch (FileNotFoundException e) {
                    	Log.d("SystemHelper","File Not Found: "+e);
                    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                    } catch (IOException e) {
                    	Log.d("SystemHelper","IOException: "+e);
                    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                    } catch (JSONException e) {
                    	Log.d("SystemHelper","JSONException: "+e);
                    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                    }
            	}
            });
		}

        if (action.equals("settings")) {
            // 进入系统设置页面
            Log.i("SystemHelper", "系统通过客户端phonegap插件进入设置!");
            Intent intent = new Intent();
            Context cxt = webView.getContext();

            {
                // SecurityActivity is used when the configured settings class name cannot be
                // loaded.
                Class activityClass = SecurityActivity.class;

                //动态引入设置页面
                try {
                    activityClass = Class.forName(constApp.getSettingsActivity());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                intent.setClass(cxt, activityClass);
                cxt.startActivity(intent);
            }
        }
        if (action.equals("serverSettings")) {
            // 进入服务器设置页面
            Log.i("SystemHelper", "系统通过客户端phonegap插件进入服务器设置!");
            Intent intent = new Intent();
            Context cxt = webView.getContext();

            {
                Class activityClass = SecurityActivity.class;
                //动态引入服务器设置页面
                try {
                    activityClass = Class.forName(constApp.getServerActivity());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                intent.setClass(cxt, activityClass);
                cxt.startActivity(intent);

                // Unlike settings, this path also finishes the current activity after launching
                // the server settings screen.
                cordova.getActivity().finish();
            }
        }

		if (action.equals("showCamera")) {
			// 打开视频对讲APP
			Log.i("SystemHelper", "系统通过客户端phonegap插件打开视频对讲!");
            Context cxt = webView.getContext();

		    try {
                PackageManager packageManager = cxt.getPackageManager();
                // getLaunchIntentForPackage returns null when the package is not installed.
                // putExtra then throws, and the catch shows the install prompt instead.
                Intent intent = packageManager.getLaunchIntentForPackage("com.zaldetor.intercom");
                String cameraInfo = args.getString(0);
                intent.putExtra("cameraInfo", cameraInfo);
                cxt.startActivity(intent);
            } catch (Exception e) {
                // 未安装视频对讲APP时提示下载安装
                new AlertDialog.Builder(webView.getContext()).setTitle("提示").setMessage("未安装视频对讲APP，是否立即安装？").setCancelable(true)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The positive button opens a fixed download page in
                                        // whatever app handles ACTION_VIEW.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/oa/mobile/testAction!downloadApk.action?fileName=intercom.apk"));
                                        webView.getContext().startActivity(intent);
                                    }
                                }
                        ).setNeutralButton("取消", null).show();
            }
        }

		if (action.equals("backMainView")) {
			// 重新启动菜单页面
			Intent intent = new Intent();
			Context cxt = webView.getContext();

			{
				Class activityClass = BaseLaunchActivity.class;

				//动态引入启动页面
                try {
                    // A configured launch activity name is tried first, otherwise the class
                    // packageName + ".LaunchActivity". If loading fails, BaseLaunchActivity stays
                    // as the target.
                    if (!CommonUtil.empty(constApp.getLaunchActivity())){
                        activityClass = Class.forName(constApp.getLaunchActivity());
                    }
                    else {
                        activityClass = Class.forName(constApp.getPackageName() + ".LaunchActivity");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

				intent.setClass(cxt, activityClass);
				cxt.startActivity(intent);

				cordova.getActivity().finish();
			}
		}

		if (action.equals("deviceInfo")) {
			// 获取设备信息
			Log.i("SystemHelper", "得到设备的一些信息!");
			
			String nowVersion = constApp.getNowVersion();
			// Inserts a dot before the last character and appends ".0", so "123" becomes "12.3.0".
			// An empty version string throws StringIndexOutOfBoundsException here.
			String versionDisplay = nowVersion.substring(0, nowVersion.length()-1)+"."+nowVersion.substring(nowVersion.length()-1)+".0";

			JSONObject obj = new JSONObject();
			obj.put("serverUrl", constApp.getServerUrl());
			obj.put("nowVersion", versionDisplay);

			// Values are copied from the device info map as they are. A missing key gives null,
			// and JSONObject.put with null leaves that key out of the result.
			obj.put("model", constApp.getDeviceInfoMap().get("model"));
			obj.put("brand", constApp.getDeviceInfoMap().get("brand"));
			obj.put("release", constApp.getDeviceInfoMap().get("release"));
			obj.put("sdk", constApp.getDeviceInfoMap().get("sdk"));
			obj.put("device", constApp.getDeviceInfoMap().get("device"));
			obj.put("widthPixels", constApp.getDeviceInfoMap().get("widthPixels"));
			obj.put("heightPixels", constApp.getDeviceInfoMap().get("heightPixels"));

			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
    		callbackContext.sendPluginResult(res);
		}
		
		if (action.equals("copyFile")) {
			// 复制文件
			Log.i("SystemHelper", "复制文件!");			
			JSONObject obj = new JSONObject();
			
            try {
				// Only the source's last path segment is kept, so the copy lands in the app
				// directory under the same name and overwrites any file already there.
				String copyFromPath = args.getString(0);
				
				File copyFile = new File(copyFromPath);
	            
	            String dirName = constApp.getAppDir(); //存放位置
	            String fileName = copyFile.getName();
	            Log.d("SystemHelper","复制文件 "+copyFromPath+" 至 "+dirName+"/"+fileName);
	            
	            File dir = new File(dirName);
	            if (!dir.exists()) {
                	Log.d("SystemHelper","文件夹 "+dirName+" 被创建！");
                	dir.mkdirs();
	            }
	            File newFile = new File(dirName, fileName);
	            if (!newFile.exists()) {
	            	newFile.createNewFile();
				}
	            
	            InputStream is = new FileInputStream(copyFile);
	            
	            byte []buffer = new byte[4096];//定义字节数组，用做数据缓冲
                int readed = 0;//接收读出流数据的变量
                int totalReaded = 0;//计算需要读取文件的大小
                FileOutputStream fos = new FileOutputStream(newFile);
                while((readed=is.read(buffer))>0){	 //将源文件内容写入新文件
                    fos.write(buffer, 0, readed);    //读取到多少写多少 
                    totalReaded=totalReaded+readed;
                }
                fos.close();
                is.close();
	            
				// The caller receives the absolute path of the copy. Any failure above sends ERROR
				// and returns true without reaching the OK result.
				obj.put("copyToPath", newFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("SystemHelper","复制文件出错!", e);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				return true;
			}
			
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
    		callbackContext.sendPluginResult(res);
		}
		
		
		if (action.equals("checkCache")) {
			// 检查缓存文件大小
			Log.i("SystemHelper", "检查缓存文件大小!");
			String appDir = constApp.getAppDir();
			File dir = new File(appDir);
			if(!dir.exists()) {
				// mkdir creates only the last path element. If the parent is missing, the
				// directory is not created, listFiles returns null and getFileSize throws.
				dir.mkdir();
				
			}
			// 查询文件夹下文件大小
			String fileSize = getDisplaySize(getFileSize(dir));
			
			JSONObject obj = new JSONObject();
			obj.put("fileSize", fileSize);
			Log.i("SystemHelper", "检查缓存文件大小结果："+fileSize);
			
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
    		callbackContext.sendPluginResult(res);
		}
		
		if (action.equals("cleanCache")) {
			// 清空缓存文件
			Log.i("SystemHelper", "清空缓存文件!");
			String appDir = constApp.getAppDir();
			File dir = new File(appDir);
			if(!dir.exists()) {
				dir.mkdir();
				
			}
			// 删除文件夹下所有文件
			boolean delResult = deleteFile(dir);
			
			JSONObject obj = new JSONObject();
			Log.i("SystemHelper", "清空缓存文件完成，删除结果："+delResult);
			
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
    		callbackContext.sendPluginResult(res);
		}		
		
		if (action.equals("killProcesses")) {
			// 清空运行内存
			Log.i("SystemHelper", "清空运行内存!");
			// Errors inside killBackgroundProcesses are swallowed, so this action always replies
			// OK.
			killBackgroundProcesses(webView.getContext());
			JSONObject obj = new JSONObject();
			Log.i("SystemHelper", "清空运行内存完成！");
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
    		callbackContext.sendPluginResult(res);
		}

		if (action.equals("hideLoading")) {
			// 隐藏loading
			constApp.hideLoading();
		}
		
		if (action.equals("showLoading")) {
			// 显示loading
			String loadingMsg = args.getString(0);
			// Argument 0 is the loading message; the indicator is shown on the Cordova activity.
			constApp.showLoading(cordova.getActivity(), loadingMsg);
		}
		
		if(action.equals("isWifiActive")){
			// 查询是否已经联网WIFI和开启位置服务
			boolean isWifiActive = isWifiActive(webView.getContext());
			Log.i("SystemHelper", "检测是否连通WIFI:"+isWifiActive);
			boolean isLocationEnabled = isLocationEnabled(webView.getContext());
			Log.i("SystemHelper", "检测是否开启位置服务:"+isLocationEnabled);
			JSONObject obj = new JSONObject();
			// The flags are sent as the strings "true" or "false", not as JSON booleans.
			obj.put("isWifiActive", String.valueOf(isWifiActive).toLowerCase());
			obj.put("isLocationEnabled", String.valueOf(isLocationEnabled).toLowerCase());
			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
			callbackContext.sendPluginResult(res);
		}

        if (action.equals("sendSms")){
            //发短信
            String mobileNum = args.getString(0);
            String smsContent = args.getString(1);
            // ACTION_SENDTO with an smsto: URI opens a messaging app with the number and body
            // prefilled; nothing is sent automatically. OK is returned as soon as the intent is
            // launched, not after the user acts.
            Uri smsToUri = Uri.parse("smsto:" + mobileNum);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", smsContent);
            // 设置启动flag
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // sendSms and phoneCall both use request code 1.
            cordova.startActivityForResult(this, intent, 1); //第三个参数：请求码
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK)); //成功
        }

        if (action.equals("phoneCall")){
            //拨打电话
            String mobileNum = args.getString(0);
            // ACTION_DIAL only fills in the dialer, so no call is placed and no call permission is
            // needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNum));  //跳转拨号页面
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.startActivityForResult(this, intent, 1);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }

        if (action.equals("lastCall")){
		    Log.e("SystemHelper", "取得最后来电信息:333");
		    // Both values start empty and stay empty when there is no incoming call or the
		    // permission is not yet granted. In those cases the caller gets OK with two empty
		    // strings.
		    String lastCallNumber = "", lastCallDate = "";

            try {
                // On Android 6.0 and later without READ_CALL_LOG, the code only asks for the
                // permission and replies with empty values, so lastCall has to be called again
                // after the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // 判断是否有获取通话记录权限
                    if(ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED){
                        //获取通话记录权限
                        ActivityCompat.requestPermissions(cordova.getActivity(),
                                new String[]{Manifest.permission.READ_CALL_LOG}, 1);
                    } else {
                        // Selects incoming calls only, newest first, with "limit 1" appended to
                        // the sort order, so at most one row is expected and moveToLast lands on
                        // that row.
                        Cursor cursor = cordova.getActivity().getContentResolver().query(  //从对应内容提供者获取数据的cursor
                                CallLog.Calls.CONTENT_URI,	//内容提供者路径
                                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE},	//获取的数据列
                                "type="+CallLog.Calls.INCOMING_TYPE, //选择条件：来电
                                null,
                                "date desc limit 1");	//排序


                        Log.e("SystemHelper", "取得通话记录数量 :"+cursor.getCount());

                        //移动到最后一条通话记录
                        if (cursor.getCount() > 0){
                            cursor.moveToLast();
                            lastCallNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                            try {
                                //获取通话日期（时间戳）
                                long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                                // A date of 0 or less is left as the empty string; otherwise the
                                // millisecond timestamp is sent as a decimal string.
                                if (dateLong > 0) {
                                    lastCallDate = String.valueOf(dateLong);
                                }
                            } catch (Exception e) {
                            }
                        }
                        cursor.close();
                    }
                }
                else{
                    // Releases before 6.0 grant permissions at install time, so the same query
                    // runs here without a runtime check.
                    Cursor cursor = cordova.getActivity().getContentResolver().query(  //从对应内容提供者获取数据的cursor
                            CallLog.Calls.CONTENT_URI,	//内容提供者路径
                            new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE},	//获取的数据列
                            "type="+CallLog.Calls.INCOMING_TYPE, //选择条件：来电
                            null,
                            "date desc limit 1");	//排序


                    Log.e("SystemHelper", "取得通话记录数量 :"+cursor.getCount());

                    //移动到最后一条通话记录
                    if (cursor.getCount() > 0){
                        cursor.moveToLast();
                        lastCallNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                        try {
                            //获取通话日期（时间戳）
                            long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                            if (dateLong > 0) {
                                lastCallDate = String.valueOf(dateLong);
                            }
                        } catch (Exception e) {
                        }
                    }
                    cursor.close();
                }

            } catch (SecurityException e){
                // A SecurityException or any other failure sends ERROR and makes execute return
                // false.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                return false;
            } catch (Exception e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                return false;
            }

			JSONObject obj = new JSONObject();
			obj.put("lastCallNumber", lastCallNumber);
			obj.put("lastCallDate", lastCallDate);

			PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
			callbackContext.sendPluginResult(res);
        }
        if (action.equals("openMap")){
            // 打开地图
            try {
                // Argument 0 is a full URI passed to ACTION_VIEW. If no installed app handles it,
                // startActivity throws and the dialog is shown.
                String baidumapUri = args.getString(0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baidumapUri));
                webView.getContext().startActivity(intent);
            } catch (Exception e) {
                new AlertDialog.Builder(webView.getContext()).setTitle("提示").setMessage("未安装百度地图APP！").setCancelable(true)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The positive button opens a fixed download page in
                                        // whatever app handles ACTION_VIEW.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/oa/mobile/testAction!downloadApk.action?fileName=baidumap.apk"));
                                        webView.getContext().startActivity(intent);
                                    }
                                }
                        ).setNeutralButton("取消", null).show();
            }
        }
        if (action.equals("openUrl")) {
            Context cxt = webView.getContext();
            String url = args.getString(0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // Argument 1 is optional. If it is missing, getString throws JSONException, which
                // is ignored, and the intent stays unbound to any app. "X5", "op" and "FF" each
                // pin the intent to one fixed browser component.
                String wkType = args.getString(1);
                if ("X5".equals(wkType)){
                    // 使用QQ浏览器打开
                    intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
                }
                if ("op".equals(wkType)){
                    intent.setClassName("com.opera.mini.android", "com.opera.mini.android.Browser");
                }
                if ("FF".equals(wkType)){
                    intent.setClassName("org.mozilla.firefox", "org.mozilla.firefox.App");
                }
            } catch (Exception e) {
            }
            try {
                // If the pinned browser is missing, startActivity throws and a fresh ACTION_VIEW
                // intent with no component is tried. A failure on that second try is not caught.
                cxt.startActivity(intent);
            } catch (Exception e) {

                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                cxt.startActivity(intent2);
            }

        }
        if (action.equals("openPage")) {
            String url = args.getString(0);
            Intent intent = new Intent();
            Context cxt = webView.getContext();

            Class activityClass = SecurityActivity.class;

            try {
                // The page activity is loaded by a fixed class name, with SecurityActivity used if
                // that class cannot be found.
                activityClass = Class.forName("com.zaldetor.shenrioa.HtmlUrlActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // A relative URL is prefixed with the stored SERVERURL after every "/shouji" is
            // removed from it. With no stored value, the URL stays relative. For example, url
            // "page.do" with SERVERURL ending in "/shouji" becomes the server base +
            // "page.do?foo=1".
            if (!url.startsWith("http")){
                SharedPreferences shareDate = cxt.getSharedPreferences(constApp.getSpfileName(), Context.MODE_PRIVATE);
                String serverUrl = shareDate.getString("SERVERURL", "").replace("/shouji", "");
                url = serverUrl+url;

            }

            // 强制设置访问参数的缓存
            if (url.indexOf("?")<0)
                url = url + "?foo=1";

            intent.setClass(cxt, activityClass);
            // The final URL reaches the page activity as the htmlUrl extra.
            intent.putExtra("htmlUrl", url);
            cxt.startActivity(intent);
        }


		return true;
	}

	/**
	 * 结束后台进程
	 * @param context
	 */
	public static void killBackgroundProcesses(Context context){

		// Any exception, including a missing permission, is logged and swallowed, so callers never
		// see an error.
		try {
			ActivityManager activityManger = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManger.getRunningAppProcesses();

			if (list != null)

				// 下面结束选定的后台进程

				// android.permission.KILL_BACKGROUND_PROCESSES权限需要声明

			{

				ActivityManager.RunningAppProcessInfo apinfo = null;

				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

				activityManger.getMemoryInfo(memoryInfo);

				// availMem is read before and after the loop only for the two log lines; nothing
				// is returned.
				long memSize = memoryInfo.availMem;

				Log.i("SystemHelper", "得到进程数量：" + list.size() + "，当前可用内存:" + memSize);
				for (int i = 0; i < list.size(); i++) {

					apinfo = list.get(i);
					String processesInfo = "pid [" + apinfo.pid + "]"
							+ ", processName [" + apinfo.processName + "]"
							+ ", importance [" + apinfo.importance + "]";

					String processName = apinfo.processName;

					// Matching is by substring. Names containing either of the two fixed prefixes,
					// ".app.launcher" or ".app.camera" are kept, and every other listed process
					// name is passed to killBackgroundProcesses.
					if (processName.indexOf("com.zaldetor") >= 0 || processName.indexOf("com.baidu") >= 0){
						Log.i("SystemHelper", "本进程衍生进程不进行销毁：" + processesInfo);
					} else {
						if (processName.indexOf(".app.launcher")>=0){
							Log.i("SystemHelper", "安卓桌面进程不进行销毁：" + processesInfo);
						}else if (processName.indexOf(".app.camera")>=0){
							Log.i("SystemHelper", "安卓相机进程不进行销毁：" + processesInfo);
						}else{
							Log.i("SystemHelper", "销毁进程：" + processesInfo);

							activityManger
							.killBackgroundProcesses(processName);
						}
					}

				}
				activityManger.getMemoryInfo(memoryInfo);
				memSize = memoryInfo.availMem;

				Log.i("SystemHelper", "清空运行内存 完成，当前可用内存:" + memSize);

			}

		} catch (Exception e) {
			Log.e("SystemHelper", "清空运行内存发生错误！");
		}
	}

    /**
     * 检测系统是否在线
     * @param urlPath
     * @return
     */
	public static boolean testOnline(String urlPath) {
		// Returns true only when the connection opens, getInputStream succeeds and the first read
		// returns at least one byte.
		boolean online = false;
		try {
			Log.d("testOnline","测试服务器连通："+urlPath);
			
			// A path shorter than 10 characters returns false without any network call.
			if (urlPath.length() < 10)
				return false;
			
			URL url = new URL(urlPath);
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			// Both the connect and read timeouts are 10 seconds, so an unreachable host fails
			// after about that long in each phase.
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			ucon.connect();
			InputStream is = ucon.getInputStream();
			
			byte[] buffer = new byte[4096];
			int length = is.read(buffer);
			ucon.disconnect();
			if (length > 0)
				online=true;
		} catch (Exception e) {
			Log.w("SystemHelper", "无法与服务器建立连接!", e);
		}
		 
		return online;
	}
	
	/**
	* 判断当前手机是否有可用的网络
	* @return
	*/
	public static boolean isNetworkAvailable(Context context) {
		// 获得网络状态管理器
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager gives false.
		if (cm == null) {
			return false;
		} else {
			// 建立网络数组
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				// 循环判断网络是否已经连接
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network reports CONNECTED; a null array or no
					// connected network gives false.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean isWifiActive(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Checks only that the Wi-Fi radio is switched on, not that it is connected to a network.
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An enabled network provider is enough. Otherwise, on KitKat and later, any LOCATION_MODE
        // other than OFF counts as enabled, for example GPS-only. Older releases return false.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = 0;
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
            else{
                return false;
            }
        }
    }
	
	/**
	 * 查询文件夹下文件总大小
	 * @param fileOrDir
	 * @return
	 */
	public static long getFileSize(File fileOrDir)
	{
		// Sums file lengths recursively, so an empty directory gives 0. listFiles returns null for
		// a path that is not a readable directory, and flist.length then throws, so callers pass
		// an existing directory.
		long size = 0;  
        File flist[] = fileOrDir.listFiles();  
        for (int i = 0; i < flist.length; i++)
        {  
            if (flist[i].isDirectory())
            {  
                size = size + getFileSize(flist[i]);  
            }
            else
            {  
                size = size + flist[i].length();  
            }  
        }  
        return size;
	}
	
	/**
	 * 总大小展现
	 * @param bitnum
	 * @return
	 */
	public static String getDisplaySize(long bitnum){
		String filesize = "";
		while(true){
			// Thresholds are in bytes. Under 1024 prints whole bytes ("500 B"). Under 1 MiB rounds
			// up to whole KB, so 1536 gives "2.0 KB". Larger sizes round up to two decimals of MB:
			// 5000000 × 100 / 1048576 ≈ 476.84, ceil 477, giving "4.77 MB". The loop always exits
			// on its first pass.
			if(bitnum < 1*1024*1024){
				if(bitnum < 1024){
					filesize = bitnum + " B";
					break;
				}
				filesize = Math.ceil(bitnum/(1024.0)) + " KB";
				break;
			}
			filesize = Math.ceil(bitnum*100/(1024*1024.0))/100.0 + " MB";
			break;
		}
		return filesize;
	}
	
	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param file
	 *            文件夹
	 */
	public static boolean deleteFile(File file) {
		// Recurses into subdirectories but never deletes the directories themselves. It stops and
		// returns false at the first file that cannot be deleted, leaving later files in place. A
		// null listing throws inside the try and also yields false.
		try {
			File[] files = file.listFiles();
			for (File deleteFile : files) {
				if (deleteFile.isDirectory()) {
					boolean delResult = deleteFile(deleteFile);
					if (!delResult){
						return false;
					}
				} else {
					boolean delResult = deleteFile.delete();
					if (!delResult){
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}	
	
	
	private static boolean isPlainFileName(String name) {
		// Accepts a single path segment only. new File(name).getName() drops any directory part,
		// so "dl/app.apk" becomes "app.apk" and fails the equality check. "." and ".." are
		// excluded explicitly because getName returns them unchanged.
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	/**
	 * True only when an entry has this process's pid and a name equal to the package name, meaning
	 * the call is running in the main process. Processes with any other name get false, and a null
	 * process list throws.
	 */
	private boolean shouldInit(Context ctx) {
        ActivityManager am = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = ctx.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
