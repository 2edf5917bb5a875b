// Stand-in for Google Play services: a call's outcome.
package com.google.android.gms.common.api;

public class Result {
	private final Status m_Status;

	public Result(int statusCode) {
		m_Status = new Status(statusCode);
	}

	public Status getStatus() {
		return m_Status;
	}
}
