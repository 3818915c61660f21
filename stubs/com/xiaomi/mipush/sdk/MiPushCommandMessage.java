// Stand-in for Xiaomi's MiPush SDK, which no registry here serves: the result of a push command
// (e.g. "register"), carried to PushMessageReceiver as a Serializable intent extra.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String command;
	private final ArrayList<String> commandArguments;
	private final long resultCode;

	public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
		this.command = command;
		this.commandArguments = commandArguments == null ? new ArrayList<String>() : new ArrayList<String>(commandArguments);
		this.resultCode = resultCode;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}

	public long getResultCode() {
		return resultCode;
	}

	@Override
	public String toString() {
		return "MiPushCommandMessage{command=" + command + ", commandArguments=" + commandArguments + ", resultCode=" + resultCode + "}";
	}
}
