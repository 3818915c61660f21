// Stand-in for Huawei's HMS push SDK, which no registry here serves: a data message (its JSON text).
package com.huawei.hms.push;

public class RemoteMessage {
	private final String data;

	public RemoteMessage(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
