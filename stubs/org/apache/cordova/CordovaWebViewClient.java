// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes page events to the host activity through CordovaInterface.onMessage. The app's
 * subclasses override shouldInterceptRequest(WebView, String) and fall back to super.
 */
public class CordovaWebViewClient extends WebViewClient {

	private final CordovaInterface cordova;

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		this.cordova = cordova;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		cordova.onMessage("onPageStarted", url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		cordova.onMessage("onPageFinished", url);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		cordova.onMessage("onReceivedError", failingUrl);
	}
}
