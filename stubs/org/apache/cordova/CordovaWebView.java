// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's WebView. Its context must be the host activity (a CordovaInterface). It turns
 * JavaScript on, installs a CordovaChromeClient and exposes a CordovaBridge to the page as
 * "cordovaBridge". Plugins are created on first use, one per service and web view.
 */
public class CordovaWebView extends WebView {

	private static final String TAG = "CordovaWebView";

	private final CordovaInterface cordova;
	private final CordovaChromeClient chromeClient;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public CordovaWebView(Context context) {
		this(context, null);
	}

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!(context instanceof CordovaInterface)) {
			throw new IllegalArgumentException("CordovaWebView needs a CordovaInterface context, got " + context);
		}
		cordova = (CordovaInterface) context;
		getSettings().setJavaScriptEnabled(true);
		chromeClient = new CordovaChromeClient(cordova);
		setWebChromeClient(chromeClient);
		addJavascriptInterface(new CordovaBridge(this), "cordovaBridge");
	}

	/** The chrome client installed by the constructor. */
	@Override
	public CordovaChromeClient getWebChromeClient() {
		return chromeClient;
	}

	/** The plugin for a service named in config.xml, created and initialized once; null if none. */
	synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		String className = Config.getPluginClass(service);
		if (plugin != null || className == null) {
			return plugin;
		}
		try {
			plugin = Class.forName(className).asSubclass(CordovaPlugin.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.e(TAG, "cannot create plugin " + className + " for " + service, e);
			return null;
		}
		plugin.initialize(cordova, this);
		plugins.put(service, plugin);
		return plugin;
	}

	@Override
	public void destroy() {
		synchronized (this) {
			for (CordovaPlugin plugin : plugins.values()) {
				plugin.onDestroy();
			}
			plugins.clear();
		}
		super.destroy();
	}
}
