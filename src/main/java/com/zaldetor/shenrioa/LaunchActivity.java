/*
 * Fills the shared ConstApp with settings read by other screens: the app key from the build
 * flavor, a launch layout id looked up by name, several resource ids keyed by their R-style names,
 * and the class names of the app's activities. initConstApp is static, so other activities can
 * call it too. onCreate calls it before super.onCreate, so these values are set before the base
 * class's onCreate runs.
 */
package com.zaldetor.shenrioa;

import android.os.Bundle;

import com.zaldetor.android.common.ConstApp;
import com.zaldetor.android.common.activity.BaseLaunchActivity;

public class LaunchActivity extends BaseLaunchActivity {

	public static void initConstApp(ConstApp constApp) {		
		String appKey=BuildConfig.appKey, appID=BuildConfig.appID;
		constApp.setAppkey(appKey);

		//R.layout.activity_launch定义的方式,根据appKey来确定R.layout.activity_launch
		String pkgName, xmlName;
		pkgName = constApp.getPackageName();
		xmlName = "activity_launch";
		// With the current flavor values, the name becomes "activity_launch_emspfcg".
		if("emsp".equals(appKey)){
			xmlName+="_"+appID;
		}
		// getIdentifier returns 0 if no layout has this name, and that 0 is stored as is.
		int xmlId = constApp.getResources().getIdentifier(xmlName, "layout", pkgName);
		constApp.getResMap().put("R.layout.activity_launch",xmlId);  //R.layout.activity_launch

		constApp.getResMap().put("R.layout.activity_security",
				R.layout.activity_security);
		constApp.getResMap().put("R.id.nine_con", R.id.nine_con);
		constApp.getResMap().put("R.id.show_set_info", R.id.show_set_info);
		constApp.getResMap().put("R.drawable.lock", R.drawable.lock);
		constApp.getResMap().put("R.drawable.ic_launcher",
				R.drawable.ic_launcher);
		constApp.getResMap().put("R.drawable.indicator_lock_area",
				R.drawable.indicator_lock_area);

		constApp.setMainActivity("com.zaldetor.shenrioa.MainActivity");
		constApp.setSettingsActivity("com.zaldetor.shenrioa.SettingsActivity");
		constApp.setServerActivity("com.zaldetor.shenrioa.ServerActivity");
		constApp.setLaunchActivity("com.zaldetor.shenrioa.LaunchActivity");
		constApp.setHtmlUrlActivity("com.zaldetor.shenrioa.HtmlUrlActivity");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		ConstApp constApp = (ConstApp) getApplicationContext();
		initConstApp(constApp);
	    super.onCreate(savedInstanceState);
    }
}
