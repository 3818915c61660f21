// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

/**
 * The object a CordovaWebView exposes to its page as "cordovaBridge". The page calls
 * cordovaBridge.exec(service, action, callbackId, argsJson); the answer comes back through
 * cordova.callbackFromNative (see CallbackContext). The plugin runs on the UI thread.
 */
public class CordovaBridge {

	private final CordovaWebView webView;

	CordovaBridge(CordovaWebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void exec(final String service, final String action, final String callbackId, final String argsJson) {
		Runnable call = new Runnable() {
			@Override
			public void run() {
				dispatch(service, action, new CallbackContext(callbackId, webView), argsJson == null ? "[]" : argsJson);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			call.run();
		} else {
			new Handler(Looper.getMainLooper()).post(call);
		}
	}

	private void dispatch(String service, String action, CallbackContext callbackContext, String argsJson) {
		CordovaPlugin plugin = webView.getPlugin(service);
		if (plugin == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
			return;
		}
		try {
			if (!plugin.execute(action, argsJson, callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
		}
	}
}
