// Stand-in for Google Play services: always present; errors read as their names, and only those
// the player can fix (services missing, out of date, disabled or invalid) have a dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;

public class GooglePlayServicesUtil {

	static public int isGooglePlayServicesAvailable(Context context) {
		// A fixed value; Play services checks what the device has installed.
		return ConnectionResult.SUCCESS;
	}

	static public String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "ERROR_" + errorCode;
	}

	static public Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, OnCancelListener cancelListener) {
		if (errorCode != 1 && errorCode != 2 && errorCode != 3 && errorCode != 9)
			return null;
		return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).setOnCancelListener(cancelListener).create();
	}
}
