// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Chrome client of a CordovaWebView. A page's file input opens a chooser with request code
 * 5173; the activity hands the picked Uri to getValueCallback().
 */
public class CordovaChromeClient extends WebChromeClient {

	public static final int FILECHOOSER_RESULTCODE = 5173;

	private final CordovaInterface cordova;
	private ValueCallback<Uri> uploadMessage;

	public CordovaChromeClient(CordovaInterface cordova) {
		this.cordova = cordova;
	}

	@SuppressWarnings("deprecation")
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		uploadMessage = uploadMsg;
		Intent content = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
		cordova.getActivity().startActivityForResult(Intent.createChooser(content, "File Browser"), FILECHOOSER_RESULTCODE);
	}

	public ValueCallback<Uri> getValueCallback() {
		return uploadMessage;
	}
}
