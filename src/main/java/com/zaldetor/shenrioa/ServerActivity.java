package com.zaldetor.shenrioa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.plugins.SystemHelper;
import com.zaldetor.android.common.util.CommonUtil;

/**
 * @ClassName: ServerActivity
 * @Description: 服务器设置.
 *
 */
public class ServerActivity extends Activity {
	
	private EditText mServerUrlView;
	private String mServerUrl;
	ConstApp constApp = null; 
	SharedPreferences shareDate = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		this.constApp = (ConstApp) getApplicationContext();
		this.shareDate = this.getSharedPreferences(constApp.getSpfileName(), Activity.MODE_PRIVATE);
		mServerUrl = shareDate.getString("SERVERURL", "");
		mServerUrlView = findViewById(R.id.serverUrl);
		String def = BuildConfig.serverUrl;
		if(CommonUtil.empty(mServerUrl)){
			mServerUrl = def;
		}
		mServerUrl = mServerUrl.replace("http://", "");
		mServerUrlView.setText(mServerUrl);//初始化服务器地址

		//测试事件响应
		findViewById(R.id.server_test_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The text is trimmed before normalising, whereas the save handler passes
						// it untrimmed.
						ServerActivity.this.mServerUrl = ServerActivity.this.mServerUrlView.getText().toString().trim();  
						ServerActivity.this.mServerUrl = processServerUrl(ServerActivity.this.mServerUrl);  
						new Thread() {
							public void run() {
								boolean isAccess = SystemHelper.testOnline(ServerActivity.this.mServerUrl);
								if (isAccess) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(0);
								}
							};
						}.start();

					}
				});
		//保存事件响应
		findViewById(R.id.server_save_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ServerActivity.this.mServerUrl = ServerActivity.this.mServerUrlView.getText().toString();  
						ServerActivity.this.mServerUrl = processServerUrl(ServerActivity.this.mServerUrl);
						// commit() writes synchronously, so the address is stored before
						// MainActivity starts and reads it.
						shareDate.edit().putString("SERVERURL", ServerActivity.this.mServerUrl).commit();
						constApp.setServerUrl(ServerActivity.this.mServerUrl);
						Intent sIntent = new Intent();
						sIntent.setClass(ServerActivity.this, MainActivity.class);//设置跳转到哪个类
						startActivity(sIntent);
						ServerActivity.this.finish();
					}
				});
	}
	
	/**
	 * Created on the main thread, so the probe thread's message 1 (success) or 0 (failure) is
	 * shown in a dialog on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A screen that was left before the answer came shows nothing.
			if (isFinishing() || isDestroyed()) {
				return;
			}
			new AlertDialog.Builder(ServerActivity.this).setTitle("测试结果")
					.setMessage(msg.what==1?"连接成功!":"连接不成功").show();
		}
	};
	
	private String processServerUrl(String serverUrl){
		if(!serverUrl.startsWith("https://")){
			serverUrl = "http://" + serverUrl.trim();
		}
		if(serverUrl.endsWith("/")){
			serverUrl = serverUrl.substring(0,serverUrl.length()-1);
		}
		return serverUrl;
	}
	
}
