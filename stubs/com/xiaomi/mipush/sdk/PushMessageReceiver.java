// Stand-in for Xiaomi's MiPush SDK, which no registry here serves: the receiver base class. It
// reads the broadcast built from the constants below and hands it to the matching callback.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	/** What the broadcast carries: one of the TYPE_* values. */
	public static final String EXTRA_MESSAGE_TYPE = "message_type";
	/** The message itself: a MiPushCommandMessage for TYPE_COMMAND, a MiPushMessage otherwise. */
	public static final String EXTRA_MESSAGE = "message";
	public static final String TYPE_COMMAND = "command";
	public static final String TYPE_CLICKED = "clicked";
	public static final String TYPE_ARRIVED = "arrived";
	public static final String TYPE_PASS_THROUGH = "pass_through";

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (TYPE_COMMAND.equals(type) && message instanceof MiPushCommandMessage) {
			MiPushCommandMessage command = (MiPushCommandMessage) message;
			if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
				onReceiveRegisterResult(context, command);
			}
			onCommandResult(context, command);
		} else if (message instanceof MiPushMessage) {
			if (TYPE_CLICKED.equals(type)) {
				onNotificationMessageClicked(context, (MiPushMessage) message);
			} else if (TYPE_ARRIVED.equals(type)) {
				onNotificationMessageArrived(context, (MiPushMessage) message);
			} else if (TYPE_PASS_THROUGH.equals(type)) {
				onReceivePassThroughMessage(context, (MiPushMessage) message);
			}
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
