// Stand-in for the Samsung SDK (a device that is not here): only what Kernel.hasGalaxyNoteEdge calls.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
