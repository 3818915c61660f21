/*
 * Hashes text with MD5 and returns unwrapped Base64, always 24 characters for the 16-byte digest.
 */
package com.zaldetor.android.common.util;

import android.util.Base64;

import java.security.MessageDigest;

public class EncryptUtil {

	/**
	 * 文字的UTF-8字节取MD5摘要，以Base64文字返回
	 */
	public static String encryptMd5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}
}
