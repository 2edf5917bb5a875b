// Stand-in for Google Play services: the games API, and a console to sign in and reset.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class Games {

	static public class Players {
		public Player getCurrentPlayer(GoogleApiClient client) {
			return client != null && client.isConnected() ? s_Player : null;
		}
	}

	static public final Object API = new Object();
	static public final String SCOPE_GAMES = "games";
	static public final Players Players = new Players();
	static public Achievements Achievements;
	static public Leaderboards Leaderboards;
	static private String s_Account;
	static private Player s_Player;

	static {
		reset();
	}

	// Console: forgets the player, the achievements and the scores.
	static public void reset() {
		Achievements = new Achievements();
		Leaderboards = new Leaderboards();
		signIn(null, null, null);
	}

	// Console: the account picker; a null account signs the device's player out.
	static public void signIn(String account, String playerId, String displayName) {
		s_Account = account;
		s_Player = account != null ? new Player(playerId, displayName) : null;
	}

	static public String getCurrentAccountName(GoogleApiClient client) {
		return s_Account;
	}

	/**
	 * Does nothing here, while Play services shows its popups over this view.
	 */
	static public void setViewForPopups(GoogleApiClient client, View view) {
	}

	static public PendingResult<Status> signOut(GoogleApiClient client) {
		signIn(null, null, null);
		return new PendingResult<>(new Status(GamesStatusCodes.STATUS_OK));
	}
}
