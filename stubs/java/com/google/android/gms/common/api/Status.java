// Stand-in for Google Play services: a call's status code.
package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesStatusCodes;

public class Status {
	private final int m_Code;

	public Status(int code) {
		m_Code = code;
	}

	public int getStatusCode() {
		return m_Code;
	}

	public boolean isSuccess() {
		return m_Code == GamesStatusCodes.STATUS_OK;
	}

	public boolean isInterrupted() {
		return m_Code == GamesStatusCodes.STATUS_INTERRUPTED;
	}
}
