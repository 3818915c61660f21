/*
 * Percent-encodes text as JavaScript's encodeURIComponent does, so "a b!" becomes "a%20b!" instead
 * of URLEncoder's "a+b%21".
 */
package com.zaldetor.android.common.plugins;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlDeal {

	/**
	 * 与JavaScript的encodeURIComponent相同：UTF-8百分号编码，字母、数字及 -_.!~*'() 保持不变
	 */
	public static String encodeURIComponent(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
