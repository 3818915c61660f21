// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read access to the arguments array a page passed to a plugin. */
public class CordovaArgs {

	private final JSONArray args;

	public CordovaArgs(JSONArray args) {
		this.args = args;
	}

	public String getString(int index) throws JSONException {
		return args.getString(index);
	}

	public int getInt(int index) throws JSONException {
		return args.getInt(index);
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return args.getJSONObject(index);
	}
}
