// Stand-in for Google Play services: the signed-in player.
package com.google.android.gms.games;

public class Player {
	private final String m_Id;
	private final String m_Name;

	Player(String id, String name) {
		m_Id = id;
		m_Name = name;
	}

	public String getPlayerId() {
		return m_Id;
	}

	public String getDisplayName() {
		return m_Name;
	}
}
