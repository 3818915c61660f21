// Stand-in for Huawei's HMS push SDK, which no registry here serves: hands out a token per app id
// derived from the app id and the device's ANDROID_ID, so it is stable on one device and differs
// between app ids and devices. The caller sends the bind itself, so nothing else is delivered.
package com.huawei.hms.aaid;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HmsInstanceId {
	private final Context context;

	private HmsInstanceId(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static HmsInstanceId getInstance(Context context) {
		return new HmsInstanceId(context);
	}

	public String getToken(String appId, String scope) throws ApiException {
		if (appId == null || appId.isEmpty()) {
			throw new ApiException("missing app id");
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((appId + ":" + androidId).getBytes(StandardCharsets.UTF_8));
			StringBuilder token = new StringBuilder();
			for (byte b : hash) {
				token.append(String.format("%02x", b));
			}
			return token.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new ApiException(e.getMessage());
		}
	}
}
