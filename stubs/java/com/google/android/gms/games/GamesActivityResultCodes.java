// Stand-in for Google Play services: screen result codes, none RESULT_OK or RESULT_CANCELED.
package com.google.android.gms.games;

public class GamesActivityResultCodes {
	static public final int RESULT_APP_MISCONFIGURED = 10001, RESULT_LEFT_ROOM = 10002, RESULT_LICENSE_FAILED = 10003,
		RESULT_NETWORK_FAILURE = 10004, RESULT_RECONNECT_REQUIRED = 10005, RESULT_SIGN_IN_FAILED = 10006;
}
