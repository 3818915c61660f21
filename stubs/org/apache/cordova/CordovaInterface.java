// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/** What the host activity offers to the web view and its plugins. */
public interface CordovaInterface {

	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	void setActivityResultCallback(CordovaPlugin plugin);

	Activity getActivity();

	/** Page events from CordovaWebViewClient ("onPageStarted", "onPageFinished", "onReceivedError"). */
	Object onMessage(String id, Object data);

	ExecutorService getThreadPool();
}
