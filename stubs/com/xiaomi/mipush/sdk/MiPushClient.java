// Stand-in for Xiaomi's MiPush SDK, which no registry here serves: registerPush answers as the
// push service would, with a "register" command result broadcast to the app's own
// PushMessageReceiver. The registration id is derived from the app id, app key and ANDROID_ID.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";
	/** Result code of a register call without app id or app key. */
	public static final long ERROR_INVALID_APP = 70000001L;

	public static void registerPush(Context context, String appId, String appKey) {
		List<String> arguments = new ArrayList<String>();
		long resultCode = ERROR_INVALID_APP;
		if (appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty()) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest((appId + ":" + appKey + ":" + androidId).getBytes(StandardCharsets.UTF_8));
				StringBuilder regId = new StringBuilder();
				for (byte b : hash) {
					regId.append(String.format("%02x", b));
				}
				arguments.add(regId.toString());
				resultCode = 0;
			} catch (NoSuchAlgorithmException e) {
			}
		}
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_COMMAND)
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushCommandMessage(COMMAND_REGISTER, arguments, resultCode));
		context.sendBroadcast(intent);
	}
}
