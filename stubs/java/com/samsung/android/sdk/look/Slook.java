// Stand-in for the Samsung SDK (a device that is not here): no Samsung device is present, so
// initialize always throws SsdkUnsupportedException.
package com.samsung.android.sdk.look;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook {
	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("No Samsung device.");
	}

	public boolean isFeatureEnabled(int type) {
		// A fixed value; the SDK checks the device.
		return false;
	}
}
