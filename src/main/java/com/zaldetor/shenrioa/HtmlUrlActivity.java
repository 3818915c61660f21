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
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;
import com.zaldetor.android.common.util.CommonUtil;

import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class HtmlUrlActivity extends Activity implements CordovaInterface {

	CordovaWebView cwv;
	private String serverUrl, htmlUrl; 
	
	protected CordovaPlugin activityResultCallback = null;
	protected boolean keepRunning = true;
	protected boolean activityResultKeepRunning;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
		ConstApp constApp = (ConstApp)getApplicationContext();
		if (CommonUtil.empty(constApp.getServerUrl())) {
			BaseLaunchActivity.initApplication(this);
			LaunchActivity.initConstApp(constApp);
		}
		serverUrl = constApp.getServerUrl();
			
        setContentView(R.layout.activity_htmlurl);       
        cwv = findViewById(R.id.htmlurlView);	
        
        // Serves static resources and the Baidu map scripts from the bundled assets when available
        CordovaWebViewClient cordovaWebViewClient = new CordovaWebViewClient(this, cwv){
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                              String url) {
            	String localUrl = url, rawUrl=url, mimeType="";
            	String baidu = "http://api.map.baidu.com";
            	String baiduApi = baidu+"/getscript?type=quick&file=api&ak=YOUR_BAIDU_AK&t=20140109092002";
            	String baiduFea = baidu+"/getscript?type=quick&file=feature&ak=YOUR_BAIDU_AK&t=20140109092002";
            	if ((url.startsWith(serverUrl+"/sres/") || url.startsWith(baidu))
            			&& url.indexOf("always_from_server")<0) {
            		try {
                		if (url.equalsIgnoreCase(baiduFea)) {
                			localUrl = "/assets/www/baidu/map/feature.js";
                			mimeType = "application/x-javascript";
                		} else if (url.equalsIgnoreCase(baiduApi)) {
                			localUrl = "/assets/www/baidu/map/api.js";
                			mimeType = "application/x-javascript";
                		} else {
                			localUrl = url.replace(serverUrl, "/assets/www");
                			if (localUrl.indexOf("?") > -1) {
                				localUrl = localUrl.substring(0, localUrl.indexOf("?"));
                			}
                			if (localUrl.toLowerCase().endsWith(".js")) {
                				mimeType = "application/x-javascript";
                			} else if (localUrl.toLowerCase().endsWith(".css")) {
                				mimeType = "text/css";
                			} else if (localUrl.toLowerCase().endsWith(".png")) {
                				mimeType = "image/png";
                			} else if (localUrl.toLowerCase().endsWith(".gif")) {
                				mimeType = "image/gif";
                			} else if (localUrl.toLowerCase().endsWith(".jpg")) {
                				mimeType = "image/jpeg";
                			}
                		}
                		if (!mimeType.equals("") && localUrl.startsWith("/assets/www")) {
                			InputStream is = getClass().getResourceAsStream(localUrl);
                			if (is != null) {
                				return new WebResourceResponse(mimeType, "UTF-8", is);
                			}
                			Log.d("HtmlUrlActivity", "URL在本地不存在！["+localUrl+"]["+rawUrl+"]，继续从服务端获取！");
                		} else {
                			Log.d("HtmlUrlActivity", "不拦截URL "+rawUrl);
                		}
    				} catch (Exception e) {
    					Log.e("HtmlUrlActivity", "拦截URL出现问题！"+localUrl, e);
    				}
            	}
            	return super.shouldInterceptRequest(view, rawUrl);
            }
        };
        
        cwv.setWebViewClient(cordovaWebViewClient);
        cwv.getSettings().setUserAgentString(cwv.getSettings().getUserAgentString() + " (cordova/custom/android/3.4.0)");
         
        htmlUrl = getIntent().getStringExtra("htmlUrl");
        Config.init(this);
        Log.e("xxx", htmlUrl);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);	        
        cwv.loadUrl(htmlUrl+"&random="+(new Random()).nextDouble());              
    }  
    
    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
    
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d("main", "" + msg.what);
			if (msg.what == 1) {
				Log.e("htmlUrl", htmlUrl);
			} else {
				new AlertDialog.Builder(HtmlUrlActivity.this)
				.setTitle("提醒")
				.setMessage("连接服务器超时，请检查您的移动设备是否已连接网络!")
				.setPositiveButton("　我知道了　", new DialogInterface.OnClickListener() {
								
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
			}
		}
	};
	@Override
	public Activity getActivity() {
		return this;
	}
	@Override
	public Object onMessage(String id, Object data) {
		Log.d("HtmlUrlActivity", "onMessage("+id+","+data+")");
		if("onPageStarted".equals(id) && data!=null && !"about:blank".equals(data.toString())){
			((ConstApp)getApplicationContext()).showLoading(this, "加载中...");
		}
		if("onPageFinished".equals(id)){
			((ConstApp)getApplicationContext()).hideLoading("加载中...");
		}
		
		if ("onReceivedError".equals(id)) {
			((ConstApp) getApplicationContext()).hideLoading("加载中...");
		}
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		Log.d("HtmlUrlActivity", "setActivityResultCallback(plugin)");
		this.activityResultCallback = plugin;
	}
	/**
	 * Launch an activity for which you would like a result when it finished. When this activity exits,
	 * your onActivityResult() method will be called.
	 *
	 * @param command           The command object
	 * @param intent            The intent to start
	 * @param requestCode       The request code that is passed to callback to identify the activity
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		Log.d("HtmlUrlActivity", "startActivityForResult(plugin)");
		this.activityResultCallback = command;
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
	 * The resultCode will be RESULT_CANCELED if the activity explicitly returned that,
	 * didn't return any result, or crashed during its operation.
	 *
	 * @param requestCode       The request code originally supplied to startActivityForResult(),
	 *                          allowing you to identify who this result came from.
	 * @param resultCode        The integer result code returned by the child activity through its setResult().
	 * @param intent            An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("HtmlUrlActivity", "Incoming Result");
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("HtmlUrlActivity", "Request code = " + requestCode);
        if(cwv != null) {        	
        	if(requestCode == FILECHOOSER_RESULTCODE)
        	{
        		ValueCallback<Uri> mUploadMessage = cwv.getWebChromeClient().getValueCallback();
        		Log.d("HtmlUrlActivity", "did we get here?");
        		if (null == mUploadMessage) return;
        		Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
        		Log.d("HtmlUrlActivity", "result = " + result);
        		mUploadMessage.onReceiveValue(result);
        	}
        }
        CordovaPlugin callback = this.activityResultCallback;
        if (callback != null) {
            Log.d("HtmlUrlActivity", "We have a callback to send this result to");
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }
    
    @Override
    public void onBackPressed() {
    	Intent intent = new Intent();
        intent.setClass(this, LaunchActivity.class);
    	startActivity(intent);
    	finish();
    }
    
	final static int FILECHOOSER_RESULTCODE = 5173;
    
}
