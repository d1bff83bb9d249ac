/*
 * Holds permission name strings as constants so that other code can refer to them without
 * repeating the literals.
 */
package com.tencent.lolm;

public final class Manifest {

	public static final class permission {

		public static final String PUSH_PROVIDER = "com.tencent.lolm.permission.PUSH_PROVIDER";
		public static final String PUSH_WRITE_PROVIDER = "com.tencent.lolm.permission.PUSH_WRITE_PROVIDER";
		public static final String PROCESS_PUSH_MSG = "com.tencent.lolm.permission.PROCESS_PUSH_MSG";
		public static final String MESSAGE = "com.tencent.lolm.push.permission.MESSAGE";

		public static final String XGPUSH_RECEIVE ="com.tencent.lolm.permission.XGPUSH_RECEIVE";
		public static final String C2D_MESSAGE = "com.tencent.lolm.permission.C2D_MESSAGE";

		/**
		 * Aliases the platform's own network-state permission rather than defining a new name.
		 */
		public static final String ACCESS_NETWORK_STATE = android.Manifest.permission.ACCESS_NETWORK_STATE;

		public static final String TMF_SHARK = "com.tencent.lolm.permission.TMF_SHARK";

	}

}
