/*
 * Small shared helpers: a null-or-empty string test and a lookup of the application's manifest
 * meta-data.
 */
package com.zaldetor.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CommonUtil {

	/**
	 * 字符串为null或""
	 */
	public static boolean empty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 读取AndroidManifest.xml中application的meta-data值，没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(metaKey) != null) {
				// String.valueOf turns non-string meta-data values, such as numbers or booleans,
				// into text; a missing key and a failed lookup both fall through to null.
				return String.valueOf(ai.metaData.get(metaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
