/*
 * Hosts the app's Cordova web view: onCreate restores app constants, sets the title and user
 * agent, then probes the server on a background thread and posts the outcome to the UI-thread
 * handler, which either loads the device page or shows an error dialog. A custom web view client
 * answers static-resource requests from bundled files when a match exists. onMessage turns page
 * events into a loading dialog and a 15-second timeout that also reports through the handler.
 * Plugins register with startActivityForResult, and onActivityResult sends results to the file
 * chooser and to that plugin.
 */
package com.zaldetor.shenrioa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.plugins.SystemHelper;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class MainActivity extends Activity implements CordovaInterface {
	
	/**
	 * Web view from the layout; assigned in onCreate and used by the handler and onActivityResult.
	 */
	CordovaWebView cwv;
	// Plugin to call when activity result is received
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Value of keepRunning saved by startActivityForResult before it is cleared.
     */
    protected boolean activityResultKeepRunning;
    // Keep app running when pause is received. (default = true)
    // If true, then the JavaScript and native code continue to run in the background
    // when another application (activity) is started.
    protected boolean keepRunning = true;
    
	/**
	 * Copied from ConstApp in onCreate; the request interceptor, the probe thread and the device
	 * page URL all read it.
	 */
	private String serverUrl = null;
	//当前版本号
	private String nowVersion = null;
	//加载超时计时器
	private Timer loadingTimer;
	
    /**
     * Handed to Cordova plugins through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
    @Override
	protected void onStart() {
    	Log.d("MainActivity","onStart...");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.d("MainActivity","onStop...");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("MainActivity","onDestroy...");
		// A page-load timeout still pending would fire on a screen that is gone.
		if (loadingTimer != null) {
			loadingTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
    	Log.d("MainActivity", "onPause...");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MainActivity","onCreate..." + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		// The application object is cast to ConstApp, so the manifest must declare ConstApp (or a
		// subclass) as the application class.
		ConstApp constApp = (ConstApp) getApplicationContext();
		
		//常量为空时重新初始化
		if(CommonUtil.empty(constApp.getServerUrl())){
			BaseLaunchActivity.initApplication(this);
		}
		
		//常量为空时重新初始化
		if(CommonUtil.empty(constApp.getMainActivity())){
			LaunchActivity.initConstApp(constApp);
		}
		
		SharedPreferences shareDate = this.getSharedPreferences(constApp.getSpfileName(), Activity.MODE_PRIVATE);
		// A stored title replaces the default only when it is non-empty.
		String apktitle = shareDate.getString("APKTITLE", "");
		if(!"".equals(apktitle)){
			super.setTitle(apktitle);
		}
		
		this.serverUrl = constApp.getServerUrl();
		this.nowVersion = constApp.getNowVersion();
		
		setContentView(R.layout.activity_main);
		cwv=findViewById(R.id.tutorialView);
		
		CordovaWebViewClient cwvclient=new CordovaWebViewClient(this, cwv) {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				String orignalurl = url;
				String bdmapurl = "http://api.map.baidu.com";
				String bdmapapi = "http://api.map.baidu.com/getscript?type=quick&file=api&ak=YOUR_BAIDU_MAP_AK&t=20140109092002";
				String bdmapfea = "http://api.map.baidu.com/getscript?type=quick&file=feature&ak=YOUR_BAIDU_MAP_AK&t=20140109092002";
				// Only URLs under the server's /sres/ path or the map host are considered, and any
				// URL containing always_from_server always goes to the network.
				if(!(url.startsWith(serverUrl + "/sres/") || url.startsWith(bdmapurl)) || url.indexOf("always_from_server")>=0){//直接从服务器取
					return super.shouldInterceptRequest(view, orignalurl);
				}
				
				try {
					String mime = "application/x-javascript";
					if(url.equalsIgnoreCase(bdmapfea)){
						url = "/assets/www/baidu/map/feature.js";
					}else if(url.equalsIgnoreCase(bdmapapi)){
						url = "/assets/www/baidu/map/api.js";
					}else{
						// Map URLs other than the two fixed ones do not contain serverUrl, so they
						// stay unchanged, fail the /assets/www test below and are not intercepted.
						url = url.replace(serverUrl, "/assets/www");
						if(url.indexOf("?")>-1){
							// The query string is dropped so the path matches a bundled file name.
							url = url.substring(0,url.indexOf("?"));
						}
						if(url.toLowerCase().endsWith(".js")){
							mime = "application/x-javascript";
						}else if(url.toLowerCase().endsWith(".css")){
							mime = "text/css";
						}else if(url.toLowerCase().endsWith(".png")){
							mime = "image/png";
						}else if(url.toLowerCase().endsWith(".gif")){
							mime = "image/gif";
						}else if(url.toLowerCase().endsWith(".jpg")){
							mime = "image/jpeg";
						}else{
							// An empty type marks an unknown extension, and such requests are not
							// intercepted.
							mime = "";
						}
					}
					
					if(!mime.equals("") && url.startsWith("/assets/www")){
						// Resolved through the class loader, so the path must exist in the
						// packaged resources; a null stream means no local copy.
						InputStream is = getClass().getResourceAsStream(url);
						if(is != null){
							return new WebResourceResponse(mime, "UTF-8", is);
						}else{
							Log.d("MainActivity", "URL在本地不存在！[" + url + "][" + orignalurl + "]，继续从服务端获取！");
						}
					}else{
						Log.d("MainActivity", "不拦截URL " + orignalurl);
					}
				} catch (Exception exx) {
					Log.e("MainActivity", "拦截URL出现问题！" + url, exx);
				}
				
				return super.shouldInterceptRequest(view, orignalurl);
			}
		};
		
		
		cwv.setWebViewClient(cwvclient);
        String appver = cwv.getSettings().getUserAgentString();
        // Appends a marker to the default user agent so the server can recognise requests from
        // this app.
        String newappver = appver + " (cordova/custom/android/3.4.0)";
        cwv.getSettings().setUserAgentString(newappver);
        
        Config.init(this);
        
        // 判断网络是否可用
		if (!SystemHelper.isNetworkAvailable(constApp)){
			new AlertDialog.Builder(this)
				.setTitle("网络不可用")
				.setMessage("当前网络不可用，请开启网络后重试！")
				.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
			
		}else{
			constApp.showLoading(this, "正在连接服务器...");//显示加载对话框
			// The reachability probe runs off the UI thread; its result returns as message 1
			// (reachable) or 0 (unreachable) to the handler, which runs on the main thread.
			new Thread() {
				public void run() {
					boolean isAccess = SystemHelper.testOnline(serverUrl);
					if (isAccess){
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(0);
					}
				};
			}.start();
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A cancelled request arrives with empty arrays and shows nothing.
		if (grantResults.length == 0) {
			return;
		}
		switch (permissions[0]) {
			case android.Manifest.permission.READ_PHONE_STATE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "授权成功，请重新进入APP。", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "授权失败，APP不可使用。", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "授权成功，请重新进行操作。", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "授权失败，功能不可用。", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item IDs Menu.FIRST to Menu.FIRST+2 must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, 1, "设置");//添加设置菜单
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, "服务器设置");
		menu.add(Menu.NONE, Menu.FIRST + 2, 3, "退出系统");//添加退出菜单
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		//根据MenuItem的ID分别处理
		switch (item.getItemId()) {
		case Menu.FIRST:{//处理设置操作
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);//设置跳转到哪个类
			startActivity(intent);
		}
		break;
		case Menu.FIRST+1:{//处理服务器设置操作
			Intent sIntent = new Intent();
			sIntent.setClass(this, ServerActivity.class);//设置跳转到哪个类
			startActivity(sIntent);
		}
		break;
		case Menu.FIRST+2:{//退出系统操作
			this.finish();
		}
		break;
		}
		// Every item counts as handled, including IDs that match no case.
		return true;
	}
	
	/**
	 * Messages come from three sources: 1 from the probe thread (load the device page), 0 from the
	 * probe thread (unreachable), and -1 from the page-load timeout.
	 */
	private Handler handler  = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			Log.d("main", "" + msg.what);
			// A screen that was left before the answer came shows and loads nothing.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			if(msg.what == 1){
				// The random value makes each device page URL distinct; the current version is
				// sent as a query parameter.
				cwv.loadUrl(serverUrl + "/device.jsp?nowVersion=" + nowVersion + "&deviceType=phonegap&random=" + new Random().nextDouble());
			}else if(msg.what == -1){
				String bdMobile = Build.BRAND.replace(" ", "");
				// On devices whose brand is MStar (spaces removed), a timeout shows no dialog and
				// the page keeps loading.
				if("MStar".equals(bdMobile)){
					return;
				}
				// A timeout does not hide the loading dialog; choosing the button ends the
				// process.
				AlertDialog.Builder wdialog = new AlertDialog.Builder(MainActivity.this);
				wdialog.setTitle("温馨提示")
					.setMessage("未能连接到服务器，请重试！")
					.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).show();
			}else{
				ConstApp constApp = (ConstApp) getApplicationContext();
				constApp.hideLoading();//隐藏加载对话框
				SharedPreferences shareDate = getSharedPreferences(constApp.getSpfileName(), Activity.MODE_PRIVATE);
				// Both branches send the user to ServerActivity and close this screen. The only
				// difference is the message, which depends on whether a server address was ever
				// saved.
				String defUrl = shareDate.getString("SERVERURL", "");
				if(CommonUtil.empty(defUrl)){//服务器地址为空
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("服务器设置")
					.setMessage("请先配置服务器地址!")
					.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent sIntent = new Intent();
							sIntent.setClass(MainActivity.this, ServerActivity.class);//设置跳转到哪个类
							startActivity(sIntent);
							MainActivity.this.finish();
						}
					}).show();
				}else{
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("温馨提示")
					.setMessage("未能连接到服务器，请稍候重试！")
					.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent sIntent = new Intent();
							sIntent.setClass(MainActivity.this, ServerActivity.class);//设置跳转到哪个类
							startActivity(sIntent);
							MainActivity.this.finish();
						}
					}).show();
				}
			}
		}
	};
	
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
		Log.d("MainActivity", "onMessage(" + id + "," + data + ")");
		// Pages other than about:blank each start a fresh 15-second timer; any earlier timer is
		// cancelled first, so at most one timeout is pending.
		if ("onPageStarted".equals(id) && data != null && !"about:blank".equals(data.toString())) {
			//显示加载对话框
			ConstApp constApp = (ConstApp) getApplicationContext();
			constApp.showLoading(this, "加载中...");
			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer.purge();
			}
			
			loadingTimer = new Timer();
			// The task runs on the Timer's own thread, so it only posts -1 to the handler instead
			// of touching views.
			loadingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("MainActivity", "timeout...........");
					handler.sendEmptyMessage(-1);
				}
			}, 15000);
		}
		
		// Finishing or failing a load hides the loading dialog and cancels the timeout, so no -1
		// message is sent.
		if ("onPageFinished".equals(id)) {
			ConstApp constApp = (ConstApp) getApplicationContext();
			constApp.hideLoading("加载中...");
			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer.purge();
			}
		}

		if ("onReceivedError".equals(id)) {
			ConstApp constApp = (ConstApp) getApplicationContext();
			constApp.hideLoading("加载中...");
			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer.purge();
			}
		}
		
		// Always returns null for every message ID.
		return null;
	}

	@Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
    	Log.d("MainActivity", "setActivityResultCallback(plugin)");
        this.activityResultCallback = plugin;
    }

	/**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command   The command object
     * @param intent    The intent to start
     * @param requestCode  The request code that is passed to callback to identify the activity
     */
	@Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
    	Log.d("MainActivity", "startActivityForResult(plugin)");
        this.activityResultCallback = command;
        // The saved value is kept in activityResultKeepRunning.
        this.activityResultKeepRunning = this.keepRunning;
        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * The intent could be null if you passed a null intent to startActivityForResult
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode
     * @param intent
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Log.d("MainActivity", "Incoming Result");
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("MainActivity", "Request code = " + requestCode);
        // Only results carrying the file-chooser request code go to the web view's pending upload
        // callback.
        if(cwv != null && requestCode == CordovaChromeClient.FILECHOOSER_RESULTCODE) {
			ValueCallback<Uri> mUploadMessage = cwv.getWebChromeClient().getValueCallback();
        	Log.d("MainActivity", "did we get here?");
            // With no pending file-chooser callback only the plugin callback below gets this
            // result.
            if (mUploadMessage != null) {
                Uri result = null;
                // A cancelled pick or a missing intent passes null to the callback.
                if (intent != null && resultCode == Activity.RESULT_OK) {
                	result = intent.getData();
                }
                Log.d("MainActivity", "result = " + result);
                mUploadMessage.onReceiveValue(result);
            }
        }
        
        // The registered plugin gets every result, including file-chooser ones.
        CordovaPlugin callback = this.activityResultCallback;
        if (callback != null) {
            Log.d("MainActivity", "We have a callback to send this result to");
            callback.onActivityResult(requestCode, resultCode, intent);
        }
	}
	
}
