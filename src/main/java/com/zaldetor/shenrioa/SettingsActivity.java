/*
 * Hosts a Cordova web view that shows the settings page loaded from the configured server.
 * onCreate makes sure the application's server URL and device number are set, then installs a web
 * view client that answers matching static and map-script requests from packaged resources. It
 * then starts a background reachability check whose result reaches the handler as 1 or 0, which
 * either loads the settings page or shows a blocking dialog. As the CordovaInterface, the class
 * shares its thread pool, drives a loading indicator from page events, and routes activity results
 * to the file chooser and the registered plugin.
 */
package com.zaldetor.shenrioa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.plugins.SystemHelper;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class SettingsActivity extends Activity implements CordovaInterface {
	
	CordovaWebView cwv;
	/**
	 * Plugin that receives the next activity result; it is set by both setActivityResultCallback
	 * and startActivityForResult.
	 */
	protected CordovaPlugin activityResultCallback = null;
    protected boolean activityResultKeepRunning;
    protected boolean keepRunning = true;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private String serverUrl;
	private String deviceNo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast requires the application object to be a ConstApp.
		ConstApp constApp = (ConstApp) getApplicationContext();

		// An empty server URL triggers initialization first, because serverUrl and deviceNo are
		// read right after and every later URL is built from them.
		if (CommonUtil.empty(constApp.getServerUrl())) {
			BaseLaunchActivity.initApplication(this);
			LaunchActivity.initConstApp(constApp);
		}
		serverUrl = constApp.getServerUrl();
		deviceNo = constApp.getDeviceNo();
		
		setContentView(R.layout.activity_settings);
		
		cwv = findViewById(R.id.settingsView);
		CordovaWebViewClient cordovaWebViewClient = new CordovaWebViewClient(this, cwv) {

			// Serves static server resources and the map scripts from bundled assets when present
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				String oldurl = url;
				String baiduMapUrl = "http://api.map.baidu.com";
				String baiduMapApi = "http://api.map.baidu.com/getscript?type=quick&file=api&ak=YOUR_BAIDU_MAP_AK&t=20140109092002";
				String baiduMapFea = "http://api.map.baidu.com/getscript?type=quick&file=feature&ak=YOUR_BAIDU_MAP_AK&t=20140109092002";
				// Only URLs under serverUrl + "/sres/" or on the map host are considered, and the
				// "always_from_server" marker anywhere in the URL opts a request out.
				if ((url.startsWith(serverUrl + "/sres/") || url.startsWith(baiduMapUrl)) 
						&& url.indexOf("always_from_server") < 0 ) {
					try {
						String contentType = "";
						if (url.equalsIgnoreCase(baiduMapFea)) {
							url = "/assets/www/baidu/map/feature.js";
							contentType = "application/x-javascript";
						} else if (url.equalsIgnoreCase(baiduMapApi)) {
							url = "/assets/www/baidu/map/api.js";
							contentType = "application/x-javascript";
						} else {
							url = url.replace(serverUrl, "/assets/www");
							if (url.indexOf("?") > -1)
								url = url.substring(0, url.indexOf("?"));
							if (url.toLowerCase().endsWith(".js"))
								contentType = "application/x-javascript";
							else if (url.toLowerCase().endsWith(".css"))
								contentType = "text/css";
							else if (url.toLowerCase().endsWith(".png"))
								contentType = "image/png";
							else if (url.toLowerCase().endsWith(".gif"))
								contentType = "image/gif";
							else if (url.toLowerCase().endsWith(".jpg"))
								contentType = "image/jpeg";
						}
						// An unknown extension leaves the type empty, and other map URLs never
						// gain the "/assets/www" prefix; both are logged and go to the network.
						if (!contentType.equals("") && url.startsWith("/assets/www")) {
							// The absolute path is looked up as a class-loader resource. A null
							// stream falls through to the normal request.
							InputStream is = this.getClass().getResourceAsStream(url);
							if(is!=null) {
								return new WebResourceResponse(contentType, "UTF-8", 
										is);
							} else {
								Log.d("MainActivity", "URL在本地不存在！[" + url + "][" + oldurl + "]，继续从服务端获取！");								
							}
						} else {
							Log.d("MainActivity", "不拦截URL " + oldurl);
						}
					} catch (Exception e) {
						Log.e("MainActivity", "拦截URL出现问题！" + url, e);
					}
				}
				// The untouched oldurl is passed on, since url may have been rewritten above.
				return super.shouldInterceptRequest(view, oldurl);
			}

		};
		cwv.setWebViewClient(cordovaWebViewClient);
		
		// The suffix is appended to the existing agent string rather than replacing it.
		cwv.getSettings().setUserAgentString(cwv.getSettings().getUserAgentString()+ " (cordova/custom/android/3.4.0)");

        Config.init(this);
        
        // The network check runs off the main thread. The handler was created on the main thread
        // with the activity, so its reply is handled there.
        new Thread() {
			@Override
			public void run() {
				boolean isOnline = SystemHelper.testOnline(serverUrl);
				if (isOnline) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
        
	}

	@Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
	
    @Override
    public Activity getActivity() {
        return this;
    }
    
    @Override
    public Object onMessage(String id, Object data) {
    	Log.d("SettingsActivity", "onMessage("+id+","+data+")");
        // about:blank loads do not show the indicator. A finished page or an error hides it, and
        // every id returns null.
        if ("onPageStarted".equals(id) && data!=null && !"about:blank".equals(data.toString())) {
            ((ConstApp) getApplicationContext()).showLoading(this, "加载中...");
        }
        if ("onPageFinished".equals(id)) {
            ((ConstApp) getApplicationContext()).hideLoading("加载中...");
        }
        if ("onReceivedError".equals(id)) {
            ((ConstApp) getApplicationContext()).hideLoading("加载中...");
        }
        return null;
    }
	
	// 1: server reachable, load the settings page; otherwise warn and exit
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("main", msg.what+"");
			// A screen that was left before the answer came shows and loads nothing.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			if (msg.what == 1) {
				// A new random number on each load makes every request URL different.
				cwv.loadUrl(serverUrl
						+ "/mobile/mobileAction!beforeSettings.action?deviceNo="
						+ deviceNo + "&random=" + (new Random().nextDouble()));
			} else {
				new AlertDialog.Builder(SettingsActivity.this).setTitle("提醒")
						.setMessage("连接服务器超时，请检查您的移动设备是否已连接网络!")
						.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This ends the whole app process, not only this screen.
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}).show();
			}
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("SettingsActivity", "Incoming Result");
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("SettingsActivity", "Request code = " + requestCode);
		if (cwv != null) {
			// file chooser result
			if(requestCode == CordovaChromeClient.FILECHOOSER_RESULTCODE) {
				// The chooser callback is answered with null when the intent is missing or the
				// result is not RESULT_OK, so a cancelled pick still completes.
				ValueCallback<Uri> mUploadMessage = cwv.getWebChromeClient().getValueCallback();
				Log.d("SettingsActivity", "did we get here?");
				if (null != mUploadMessage) {
					Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
							: intent.getData();
					Log.d("SettingsActivity", "result = " + result);
					mUploadMessage.onReceiveValue(result);
				}
			}
		}
		// The plugin receives every result, whatever its request code, including file chooser
		// results.
		CordovaPlugin callback = activityResultCallback;
		if (callback != null) {
			Log.d("SettingsActivity", "We have a callback to send this result to");
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void setActivityResultCallback(CordovaPlugin plugin) {
		Log.d("SettingsActivity", "setActivityResultCallback(plugin)");
		this.activityResultCallback = plugin;
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		Log.d("SettingsActivity", "startActivityForResult(plugin)");
		this.activityResultCallback = command;
		// The previous keepRunning value is saved before a non-null plugin clears it.
		this.activityResultKeepRunning = this.keepRunning;
		if (command != null) {
			this.keepRunning = false;
		}
		super.startActivityForResult(intent, requestCode);
	}
}
