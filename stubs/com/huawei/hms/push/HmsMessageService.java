// Stand-in for Huawei's HMS push SDK, which no registry here serves: the service base class the
// app's push service extends. No push service runs here, so nothing calls these on its own.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
