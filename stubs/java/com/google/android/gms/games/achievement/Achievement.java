// Stand-in for Google Play services: an achievement and the player's progress.
package com.google.android.gms.games.achievement;

/**
 * A class with package-private constructor and fields here, where Google Play services declares
 * Achievement as an interface.
 */
public class Achievement {
	static public final int TYPE_STANDARD = 0, TYPE_INCREMENTAL = 1;
	static public final int STATE_UNLOCKED = 0, STATE_REVEALED = 1, STATE_HIDDEN = 2;

	final String m_Id;
	final int m_Type, m_TotalSteps;
	int m_CurrentSteps = 0;
	int m_State;

	Achievement(String id, int type, int totalSteps, int state) {
		m_Id = id;
		m_Type = type;
		m_TotalSteps = totalSteps;
		m_State = state;
	}

	public String getAchievementId() {
		return m_Id;
	}

	public int getType() {
		return m_Type;
	}

	public int getTotalSteps() {
		return m_TotalSteps;
	}

	public int getCurrentSteps() {
		return m_CurrentSteps;
	}

	public int getState() {
		return m_State;
	}
}
