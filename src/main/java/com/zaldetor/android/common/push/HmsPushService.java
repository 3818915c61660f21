/*
 * Binds the device's push token to the application server and turns incoming data messages into
 * local notifications. When the push service reports a new token, onNewToken passes it to
 * sendRegistrationToServer, which builds a pushBind URL from the server URL held by ConstApp and
 * the device number, then sends it on a background thread. onMessageReceived parses the message
 * data as JSON with "title" and "content". An optional "custom" JSON string in it sets the sound
 * and vibration and, when it carries a msgId, sends the tap to a message page instead of the
 * launch activity. The application object must be a ConstApp.
 */
package com.zaldetor.android.common.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.zaldetor.android.R;
import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HmsPushService extends HmsMessageService {
    public static final String LogTag = "HmsPushReceiver";

	/**
	 * Static, so it can be called without a service instance; the token is URL-encoded, and the
	 * raw token is used if encoding throws.
	 */
	public static void sendRegistrationToServer(final String token, final ConstApp constApp) {//注意：这里是静态方法，可以直接调用
		
		String pushUserId = token;
		try {
			pushUserId = URLEncoder.encode(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

        // replace removes every "/shouji" segment from the stored server URL before the action
        // path is appended.
        final StringBuffer urlBuff = new StringBuffer(constApp.getServerUrl().replace("/shouji", ""));
        urlBuff.append("/mobile/mobileAction!pushBind.action?deviceNo=" + constApp.getDeviceNo() + "&pushUserId=" + pushUserId + "&pushChannelId=HWPush");
        
		// 发送请求
		new Thread(){
			@Override
			public void run() {
		        HttpURLConnection ucon = null;
	        	try {
	        		URL url = new URL(urlBuff.toString());
	        		ucon = (HttpURLConnection) url.openConnection();
	                ucon.setRequestMethod("GET");
	                ucon.connect();
	                InputStream is = ucon.getInputStream();
	                byte[] buffer = new byte[4096];
	                // The response is read through and ignored; only the request itself matters.
	                while(is.read(buffer) > 0){
	                	
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
		    		Log.e(LogTag, e.getMessage());
	            } finally{
	                if(ucon != null){
	                	ucon.disconnect();
	                }
	            }
			}
		}.start();
	}
	
	@Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(LogTag, "HmsPush注册得到token:" + token);
        System.out.println("HmsPushReceiver:HmsPush注册得到token:" + token);
        
        // The cast requires the application class to be ConstApp, or this throws
        // ClassCastException.
        ConstApp constApp = (ConstApp)getApplicationContext();
        sendRegistrationToServer(token, constApp);
    }
	
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        
        try {
        	// A missing "title" or "content" key makes the getString calls below throw, the outer
        	// catch swallows it, and no notification is shown.
        	String jsonMsg = remoteMessage.getData();
    		Log.i(LogTag, "onPushMsg:" + jsonMsg);
        	JSONObject json = new JSONObject(jsonMsg);

        	Context context = getApplicationContext();
        	
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "default");
    		// On Android O and later a notification needs a channel; creating the "default"
    		// channel again on each message leaves an existing one unchanged.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		{
    			NotificationChannel mChannel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_LOW);
    			notificationManager.createNotificationChannel(mChannel);
    		}
    		notification.setSmallIcon(R.drawable.push_icon);
			notification.setContentTitle(json.getString("title"));
			notification.setContentText(json.getString("content"));
			notification.setAutoCancel(true);
			
    		// BaseLaunchActivity stays the target when the configured launch class name cannot be
    		// loaded.
    		Class<?> activityClass = BaseLaunchActivity.class;
    		try {
    			activityClass = Class.forName(((ConstApp)context).getLaunchActivity());
    		} catch (ClassNotFoundException e1) {
    			e1.printStackTrace();
    		}

    		// 如果有定制参数，直接取出然后处理
    		Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), activityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// DEFAULT_ALL is set first so that it still applies when "custom" is missing, empty or
    		// unparseable.
    		notification.setDefaults(Notification.DEFAULT_ALL);
    		try{
	    		// A missing "custom" key throws a JSONException that is caught below, leaving the
	    		// defaults and the launch activity as they are.
	    		String customContentString = json.getString("custom");
	    		if(!CommonUtil.empty(customContentString)){
	    			JSONObject customJson = new JSONObject(customContentString);
	    			//自定义声音和振动属性
	        		boolean sound = true;
	        		boolean shake = true;
	        		try{
		    			// Only the exact string "0" turns an option off; a missing key or a value
		    			// that is not a String throws, and that keeps any flag not yet assigned
		    			// true.
		    			sound = !"0".equals((String)customJson.get("sound"));
		        		shake = !"0".equals((String)customJson.get("shake"));
	        		}catch(Exception e){
	        			
	        		}
	        		// For example, sound "0" with shake "1" gives vibration and lights, and both
	        		// set to "0" leave only lights.
	        		if(sound && shake){
	        			notification.setDefaults(Notification.DEFAULT_ALL);
	        		}else{
		        		if(sound){
		        			notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		        		}else{
		        			if(shake){
		        				notification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		        			}else{
		        				notification.setDefaults(Notification.DEFAULT_LIGHTS);
		        			}
		        		}
	        		}
		    		// A missing msgId throws and is caught below, but the sound settings already
		    		// chosen stay in effect.
		    		String msgId = (String)customJson.get("msgId");
		    		if(CommonUtil.empty(msgId)){
		    			
		    		}else{
		    			// If this class cannot be loaded the exception skips the rest of the
		    			// block, and the intent keeps the launch activity.
		    			activityClass = Class.forName("com.zaldetor.shenrioa.HtmlUrlActivity");
		    			ConstApp constApp = (ConstApp)context.getApplicationContext();
		    			// The server URL comes from the "SERVERURL" preference and defaults to an
		    			// empty string, which would leave the page URL without a host.
		    			String serverUrl = context.getSharedPreferences(constApp.getSpfileName(), Context.MODE_PRIVATE).getString("SERVERURL", "").replace("/shouji", "");
		    			intent.setClass(context, activityClass);
		    			intent.putExtra("htmlUrl", serverUrl + "/mobile/mobileAction!clickMessage.action?id=" + msgId + "&deviceType=android");
		    			Log.d(LogTag, "点击打开消息界面:" + activityClass + ", htmlUrl=" + serverUrl);
		    			
		    			//如果程序已经存在，不用重新打开新进程
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		}
	    		}
    		}catch(JSONException e){
    			Log.e(LogTag, "JSONException", e);
    		}catch(ClassNotFoundException e){
    			Log.e(LogTag, "ClassNotFoundException", e);
    		}catch(Exception e){
    			Log.e(LogTag, "Exception", e);
    		}
			Random rand = new Random();
			// A random request code gives each notification its own PendingIntent and notification
			// ID, so new messages do not overwrite earlier ones unless two codes happen to
			// collide.
			int requestCode = rand.nextInt();
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setContentIntent(contentIntent);
			notificationManager.notify(requestCode, notification.build());
        }catch (Exception e) {
			e.printStackTrace();
		}
    }
}
