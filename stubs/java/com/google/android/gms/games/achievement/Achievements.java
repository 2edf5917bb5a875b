// Stand-in for Google Play services: the game's achievements, in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Collection;
import java.util.LinkedHashMap;

public class Achievements {

	static public class UpdateAchievementResult extends Result {
		UpdateAchievementResult(int statusCode) {
			super(statusCode);
		}
	}

	static public class LoadAchievementsResult extends Result {
		private final AchievementBuffer m_Achievements = new AchievementBuffer();

		LoadAchievementsResult(Collection<Achievement> achievements) {
			super(GamesStatusCodes.STATUS_OK);
			m_Achievements.addAll(achievements);
		}

		public AchievementBuffer getAchievements() {
			return m_Achievements;
		}
	}

	private final LinkedHashMap<String, Achievement> m_Achievements = new LinkedHashMap<>();

	// Console: defines one of the game's achievements.
	public void define(String id, int type, int totalSteps, int state) {
		m_Achievements.put(id, new Achievement(id, type, totalSteps, state));
	}

	/**
	 * Ignores the client and forceReload, so a load succeeds even with no connected client, where
	 * Google Play services needs one.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		return new PendingResult<>(new LoadAchievementsResult(m_Achievements.values()));
	}

	/**
	 * Like setStepsImmediate, unlocks without a connected client, and with no sign-in at all.
	 */
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		return update(id, -1);
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int steps) {
		return update(id, steps);
	}

	// Negative steps unlock; steps never go down and reaching the total unlocks.
	private PendingResult<UpdateAchievementResult> update(String id, int steps) {
		Achievement achievement = m_Achievements.get(id);
		int status = GamesStatusCodes.STATUS_OK;
		if (achievement == null)
			status = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
		else if (steps < 0)
			achievement.m_State = Achievement.STATE_UNLOCKED;
		else if (achievement.m_Type != Achievement.TYPE_INCREMENTAL)
			status = GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		else {
			achievement.m_CurrentSteps = Math.max(achievement.m_CurrentSteps, Math.min(steps, achievement.m_TotalSteps));
			if (achievement.m_CurrentSteps == achievement.m_TotalSteps)
				achievement.m_State = Achievement.STATE_UNLOCKED;
		}
		return new PendingResult<>(new UpdateAchievementResult(status));
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
}
