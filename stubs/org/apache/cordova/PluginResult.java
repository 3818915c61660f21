// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import org.json.JSONObject;

/**
 * One answer from a plugin to the page. The message is held as JSON text: a String is quoted,
 * a JSONObject is its toString(), an int is its digits, and no message (or a null String) is
 * "null".
 */
public class PluginResult {

	/** The ordinal is the status number the page receives. */
	public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final String messageJson;
	private boolean keepCallback;

	public PluginResult(Status status) {
		this.status = status;
		this.messageJson = "null";
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.messageJson = message == null ? "null" : JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.messageJson = message == null ? "null" : message.toString();
	}

	public PluginResult(Status status, int message) {
		this.status = status;
		this.messageJson = Integer.toString(message);
	}

	public Status getStatus() {
		return status;
	}

	/** The message as JSON text, as it is put into the page's callback script. */
	public String getMessageJson() {
		return messageJson;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
