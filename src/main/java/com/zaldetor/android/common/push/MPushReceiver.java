/*
 * Handles Xiaomi push callbacks by opening the right screen when a notification is tapped and
 * binding the registration ID to the application server. onNotificationMessageClicked opens a
 * message page built from the stored server URL when the message extras carry a msgId, and
 * otherwise opens the configured launch activity. onReceiveRegisterResult sends a successful
 * registration ID to the pushBind action on a background thread, as the HMS service does, but with
 * the channel id "MiPush". The m-prefixed fields hold arguments of command results received by
 * this receiver instance.
 */
package com.zaldetor.android.common.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class MPushReceiver extends PushMessageReceiver {
    public static final String LogTag = "MPushReceiver";
    /**
     * Set only from the first argument of a successful "register" result.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;

    private String mUserAccount;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    	// Pass-through messages are only logged.
    	Log.d(LogTag, "onReceivePassThroughMessage收到内容:" + message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(LogTag, "onNotificationMessageClicked点击打开通知:" + message);
		// This target is used when there are no extras, the msgId is empty, or the message page
		// class cannot be loaded.
		Class<?> activityClass = BaseLaunchActivity.class;
    	try {
    		Map<String, String> extraMap = message.getExtra();
    		if(extraMap != null){
    			String msgId = extraMap.get("msgId");
    			if(CommonUtil.empty(msgId)){
    				
    			}else{
    				activityClass = Class.forName("com.zaldetor.shenrioa.HtmlUrlActivity");
    				Log.d(LogTag, "点击打开消息界面:" + activityClass);
    				ConstApp constApp = (ConstApp)context.getApplicationContext();
        			// The server URL is read from the "SERVERURL" preference with "/shouji"
        			// removed, and defaults to an empty string.
        			String serverUrl = context.getSharedPreferences(constApp.getSpfileName(), Context.MODE_PRIVATE).getString("SERVERURL", "").replace("/shouji", "");
        			
					Intent intent = new Intent();
			        intent.setClass(context, activityClass);
        			intent.putExtra("htmlUrl", serverUrl + "/mobile/mobileAction!clickMessage.action?id=" + msgId + "&deviceType=android");

        			//如果程序已经存在，不用重新打开新进程
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Starting an activity from the application context, outside an activity,
					// requires FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					constApp.startActivity(intent);
                    
					// Returning here keeps the launch activity below from also being started.
					return;
    			}
    		}
        } catch (ClassNotFoundException e) {
        	Log.e(LogTag, "ClassNotFoundException", e);
        }
    	try {
			// The launch activity named by ConstApp replaces the default; if it cannot be loaded,
			// BaseLaunchActivity stays the target.
			activityClass = Class.forName(((ConstApp)context.getApplicationContext()).getLaunchActivity());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        Log.d(LogTag, "点击打开系统界面:" + activityClass);
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    	Log.d(LogTag, "onNotificationMessageArrived收到内容:" + message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are taken by position and are null when the list is null or too short, so the
        // stored fields can be null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Log.d(LogTag, "onCommandResult收到内容:" + message);

        // Each command updates its field only when the result code is 0; the unset and unsubscribe
        // branches also store their argument, so mAlias and mTopic hold the last value acted on
        // and not only active ones.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, the start time and the end time of the accepted
            // window.
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A failed registration is ignored here, so no bind request is sent for it.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                Log.d(LogTag, "MiPush注册得到RegId:" + mRegId);
                
                ConstApp constApp = (ConstApp)context.getApplicationContext();
                String pushUserId = mRegId;
                try {
					pushUserId = URLEncoder.encode(mRegId, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
		        // As in the HMS service, every "/shouji" is removed before the bind path is
		        // appended.
		        final StringBuffer urlBuff = new StringBuffer(constApp.getServerUrl().replace("/shouji", ""));
		        urlBuff.append("/mobile/mobileAction!pushBind.action?deviceNo=" + constApp.getDeviceNo() + "&pushUserId=" + pushUserId + "&pushChannelId=MiPush");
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
			                // The response is drained and ignored; errors are logged and the bind
			                // is not retried.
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
        }
    }
}
