// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * The way back to the page for one exec call. Each result becomes the script
 * cordova.callbackFromNative('<id>', <ok>, <status>, [<message>], <keepCallback>);
 * evaluated on the UI thread. A result without keepCallback finishes the context; later
 * results are dropped.
 */
public class CallbackContext {

	private static final String TAG = "CallbackContext";

	private final String callbackId;
	private final CordovaWebView webView;
	private boolean finished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public void sendPluginResult(PluginResult result) {
		synchronized (this) {
			if (finished) {
				Log.w(TAG, "Callback " + callbackId + " already finished; dropped result " + result.getStatus());
				return;
			}
			finished = !result.getKeepCallback();
		}
		PluginResult.Status status = result.getStatus();
		boolean ok = status == PluginResult.Status.OK || status == PluginResult.Status.NO_RESULT;
		String id = callbackId == null ? "" : callbackId.replace("\\", "\\\\").replace("'", "\\'");
		final String script = "cordova.callbackFromNative('" + id + "', " + ok + ", " + status.ordinal()
				+ ", [" + result.getMessageJson() + "], " + result.getKeepCallback() + ");";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(int message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
