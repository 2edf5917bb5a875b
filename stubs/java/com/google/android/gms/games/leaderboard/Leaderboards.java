// Stand-in for Google Play services: the best score of each leaderboard, in memory.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;

public class Leaderboards {

	static public class SubmitScoreResult extends Result {
		SubmitScoreResult(int statusCode) {
			super(statusCode);
		}
	}

	private final HashMap<String, Long> m_BestScores = new HashMap<>();

	// Console: the best score submitted to a leaderboard, or null.
	public Long getBestScore(String leaderboardId) {
		return m_BestScores.get(leaderboardId);
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
		// Keeps the higher score, as if every leaderboard ranked larger scores first.
		m_BestScores.merge(leaderboardId, score, Long::max);
		return new PendingResult<>(new SubmitScoreResult(GamesStatusCodes.STATUS_OK));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}
}
