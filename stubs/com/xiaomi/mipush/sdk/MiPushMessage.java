// Stand-in for Xiaomi's MiPush SDK, which no registry here serves: a pushed message with its extra
// key/value pairs, carried to PushMessageReceiver as a Serializable intent extra.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> extra;

	public MiPushMessage(Map<String, String> extra) {
		this.extra = extra == null ? new HashMap<String, String>() : new HashMap<String, String>(extra);
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return "MiPushMessage{extra=" + extra + "}";
	}
}
