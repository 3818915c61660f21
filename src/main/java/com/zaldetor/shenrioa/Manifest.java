/*
 * Holds custom permission name strings as constants in a nested class, so code can refer to them
 * by field instead of repeating literals.
 */
package com.zaldetor.shenrioa;

public final class Manifest {
	public static final class permission {
		public final static String PROCESS_PUSH_MSG="com.zaldetor.emsp.permission.PROCESS_PUSH_MSG";
		public final static String PUSH_PROVIDER="com.zaldetor.emsp.permission.PUSH_PROVIDER";
		public final static String PUSH_WRITE_PROVIDER="com.zaldetor.emsp.permission.PUSH_WRITE_PROVIDER";
		public static final String MIPUSH_RECEIVE = "com.zaldetor.shenrioa.permission.MIPUSH_RECEIVE";
	}
}
