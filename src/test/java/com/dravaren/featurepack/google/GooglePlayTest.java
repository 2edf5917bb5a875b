/*
 * Robolectric tests of the GooglePlay helper against the Games class used in these tests, whose
 * state Games.reset and Games.signIn set. Each test builds a SparkActivity, drives connect,
 * activity results and the lifecycle, then checks the helper's getters, the preferences it writes,
 * the activities it starts for a result and the notifyService lines logged under the SparkEngine
 * tag. idleMainLooper runs the work the helper posts, so asserts after a connect need it first.
 */
package com.dravaren.featurepack.google;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dravaren.spark.kernel.SparkActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	/**
	 * Requests seen by the HTTPS handler installed below, as method plus path and query; static
	 * because the handler outlives each test instance.
	 */
	static private final List<String> s_Requests = new ArrayList<String>();
	/**
	 * URL.setURLStreamHandlerFactory may be set only once per JVM, so this flag keeps later runs
	 * from installing it again.
	 */
	static private boolean s_Serving = false;
	private ActivityController<SparkActivity> m_Controller;
	private SparkActivity m_Activity;
	private GooglePlay m_GooglePlay;

	@Before
	public void setUp() {
		// Clears the Games state so each test starts signed out, then defines an incremental
		// achievement of 10 steps, a standard one and a hidden one.
		Games.reset();
		Games.Achievements.define("steps", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED);
		Games.Achievements.define("win", Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED);
		Games.Achievements.define("secret", Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN);
		// setup runs create, start and resume, so the helper is already started when a test
		// begins.
		m_Controller = Robolectric.buildActivity(SparkActivity.class).setup();
		m_Activity = m_Controller.get();
		m_GooglePlay = m_Activity.getGooglePlay();
	}

	/**
	 * Keeps only the notifyService lines, in order, so asserts compare the exact sequence of
	 * reports.
	 */
	private List<String> engine() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkEngine"))
			if (item.msg.startsWith("notifyService"))
				calls.add(item.msg);
		return calls;
	}

	/**
	 * Signs the player in at the service first, so connect succeeds without any resolution screen.
	 */
	private void signIn() {
		Games.signIn("ann", "p1", "Ann");
		m_GooglePlay.connect();
		idleMainLooper();
	}

	/**
	 * Each call takes the next started activity off the queue, so two calls see two different
	 * starts; it gives null once none is left.
	 */
	private IntentForResult started() {
		return shadowOf(m_Activity).getNextStartedActivityForResult();
	}

	private SharedPreferences preferences() {
		return m_Activity.getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", 0);
	}

	@Test
	public void signInCancelFailAndOut() {
		m_GooglePlay.connect();
		idleMainLooper();
		// Cancelling the first resolution screen is reported as a cancel, not as a failure.
		shadowOf(m_Activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		// The account picker's choice is not the device's player.
		shadowOf(m_Activity).callOnActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob"));
		idleMainLooper();
		signIn();
		assertTrue(m_GooglePlay.isConnected());
		assertFalse(m_GooglePlay.wasSignInCancelled());
		// A disconnect asked for by the game counts as a cancelled sign-in.
		m_GooglePlay.disconnect();
		assertFalse(m_GooglePlay.isConnected());
		assertTrue(m_GooglePlay.wasSignInCancelled());
		assertEquals(asList("notifyServiceConnectionCancel()", "notifyServiceConnectionFailed(SIGN_IN_REQUIRED)", "notifyServiceConnected()"), engine());
	}

	@Test
	public void pickedAccountIsUsedAgain() {
		Games.signIn("ann", "p1", "Ann");
		shadowOf(m_Activity).callOnActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann"));
		idleMainLooper();
		assertTrue(m_GooglePlay.isConnected());
		// The picked account name is stored under last_account.
		assertEquals("ann", preferences().getString("last_account", null));
		// Another player on the device: a new GooglePlay asks for the remembered account.
		Games.signIn("bob", "p2", "Bob");
		GooglePlay next = new GooglePlay(m_Activity, null);
		next.connect();
		idleMainLooper();
		assertFalse(next.isConnected());
		// 1001 is the request code under which resolution results come back, as the license
		// failure further down also uses.
		assertEquals(1001, started().requestCode);
	}

	@Test
	public void resolutionErrorDialogAndReconnect() {
		m_GooglePlay.connect();
		idleMainLooper();
		Games.signIn("ann", "p1", "Ann");
		shadowOf(m_Activity).receiveResult(started().intent, Activity.RESULT_OK, null);
		idleMainLooper();
		assertTrue(m_GooglePlay.isConnected());
		// For this code the helper opens an error dialog instead of reporting at once; the
		// dialog's message carries ERROR_2.
		m_GooglePlay.onConnectionFailed(new ConnectionResult(2, null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ERROR_2", shadowOf(dialog).getMessage().toString());
		// Cancelling the dialog ends the resolving, so a failed result reaches the engine.
		dialog.cancel();
		idleMainLooper();
		// A failed resolution result is passed on as a failure named after the result code.
		shadowOf(m_Activity).callOnActivityResult(1001, GamesActivityResultCodes.RESULT_LICENSE_FAILED, null);
		// A screen that asks for a reconnect is opened again once reconnected.
		m_GooglePlay.showAchievements();
		shadowOf(m_Activity).receiveResult(started().intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		idleMainLooper();
		// Request code 1 is the achievements screen, the same code screensOnlyWhenSignedIn checks.
		assertEquals(1, started().requestCode);
		// An error that no dialog can fix still reaches the engine.
		m_GooglePlay.onConnectionFailed(new ConnectionResult(7, null));
		assertEquals(asList("notifyServiceConnected()", "notifyServiceConnectionFailed(ERROR_2)", "notifyServiceConnectionFailed(RESULT_LICENSE_FAILED)", "notifyServiceConnectionFailed(ERROR_7)"), engine());
	}

	@Test
	public void queuedProgressSurvivesNewGooglePlay() {
		m_GooglePlay.reportAchievementProgress("steps", 0.5f);
		// A lower value reported later does not lower the queued progress, as the 0.5 read back
		// below shows.
		m_GooglePlay.reportAchievementProgress("steps", 0.3f);
		// The queue is kept in the activity's preferences, so a second helper sends the progress
		// reported while signed out when it connects.
		GooglePlay next = new GooglePlay(m_Activity, null);
		Games.signIn("ann", "p1", "Ann");
		next.connect();
		idleMainLooper();
		assertEquals(0.5f, next.getAchievementProgress("steps"), 0f);
	}

	@Test
	public void requestsDoneAtOnceLeaveTheQueue() throws Exception {
		signIn();
		// While signed in, even a request the service cannot apply, such as an unknown id,
		// finishes at once and is not kept for a retry.
		m_GooglePlay.reportAchievementProgress("unknown", 1f);
		m_GooglePlay.reportAchievementProgress("steps", 0.01f);
		m_GooglePlay.reportAchievementProgress("win", 0.5f);
		// The queue is stored as JSON with a requests array; an empty array means nothing is
		// waiting.
		JSONObject queue = new JSONObject(preferences().getString("GOOGLEPLAYGAMES_REQUESTS", null));
		assertEquals(0, queue.getJSONArray("requests").length());
	}

	@Test
	public void scoresReachTheLeaderboard() {
		// Accepted while signed out and sent on connect; the later 100 does not replace the better
		// 200.
		assertTrue(m_GooglePlay.submitScore("board", 200));
		signIn();
		m_GooglePlay.submitScore("board", 100);
		idleMainLooper();
		assertEquals(Long.valueOf(200), Games.Leaderboards.getBestScore("board"));
	}

	@Test
	public void achievementStates() {
		// Signed out, even the hidden achievement reads as not hidden.
		assertFalse(m_GooglePlay.isAchievementHidden("secret"));
		signIn();
		m_GooglePlay.reportAchievementProgress("steps", 1f);
		m_GooglePlay.reportAchievementProgress("win", 1f);
		idleMainLooper();
		assertTrue(m_GooglePlay.isAchievementHidden("secret"));
		// A full report on the incremental achievement completes it.
		assertTrue(m_GooglePlay.isAchievementCompleted("steps"));
		assertEquals(1f, m_GooglePlay.getAchievementProgress("win"), 0f);
		// The hidden achievement reports no progress.
		assertEquals(0f, m_GooglePlay.getAchievementProgress("secret"), 0f);
	}

	@Test
	public void playerIdAndName() {
		// Signed out, the player id is the empty string.
		assertEquals("", m_GooglePlay.getPlayerID());
		signIn();
		assertEquals("p1", m_GooglePlay.getPlayerID());
		assertEquals("Ann", m_GooglePlay.getPlayerName());
	}

	@Test
	public void screensOnlyWhenSignedIn() {
		// Both screens refuse while signed out; once signed in they are started for a result under
		// request codes 1 and 2.
		assertFalse(m_GooglePlay.showAchievements());
		assertFalse(m_GooglePlay.showLeaderboards());
		signIn();
		assertTrue(m_GooglePlay.showAchievements());
		assertEquals(1, started().requestCode);
		assertTrue(m_GooglePlay.showLeaderboards());
		assertEquals(2, started().requestCode);
	}

	@Test
	public void resetsPageThroughLeaderboards() {
		if (!s_Serving) {
			s_Serving = true;
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// Only https goes through this handler; returning null leaves other protocols
					// to the default handlers.
					return !protocol.equals("https") ? null : new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(final URL url) {
							return new HttpURLConnection(url) {
								@Override
								public void connect() {
								}

								@Override
								public void disconnect() {
								}

								@Override
								public boolean usingProxy() {
									return false;
								}

								@Override
								public Object getContent() {
									return getInputStream();
								}

								@Override
								public InputStream getInputStream() {
									s_Requests.add(method + " " + url.getFile());
									// The first leaderboard page lists a and b with nextPageToken
									// 2, the page asked for with pageToken=2 lists c, and every
									// other path gets an empty object.
									String page = !url.getPath().equals("/games/v1/leaderboards") ? "{}" : url.getQuery().endsWith("pageToken=2") ?
										"{\"items\":[{\"id\":\"c\"}]}" : "{\"items\":[{\"id\":\"a\"},{\"id\":\"b\"}],\"nextPageToken\":\"2\"}";
									return new ByteArrayInputStream(page.getBytes());
								}
							};
						}
					};
				}
			});
		}
		s_Requests.clear();
		// AsyncTask work runs inline, so every request is recorded by the time resetAchievements
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		m_GooglePlay.resetAchievements();
		// Signed out, a reset sends nothing.
		assertTrue(s_Requests.isEmpty());
		signIn();
		m_GooglePlay.resetAchievements();
		String token = "?access_token=token-ann", reset = "POST /games/v1management/leaderboards/";
		// Expected order: the achievements reset, the first leaderboard page, one reset per listed
		// leaderboard, then the next page and its leaderboards, each carrying the signed-in
		// player's access token.
		assertEquals(asList("POST /games/v1management/achievements/reset" + token, "GET /games/v1/leaderboards" + token,
			reset + "a/scores/reset" + token, reset + "b/scores/reset" + token, "GET /games/v1/leaderboards" + token + "&pageToken=2",
			reset + "c/scores/reset" + token), s_Requests);
	}

	@Test
	public void lifecycleReconnects() {
		m_GooglePlay.connect();
		idleMainLooper();
		// Takes the resolution start off the queue, so the later null check sees only starts made
		// after it.
		started();
		// The resolution in progress is remembered across recreation.
		m_Controller.recreate();
		Bundle state = new Bundle();
		m_Controller.saveInstanceState(state);
		// The helper saves resolving_error in the bundle, so a recreated activity knows a
		// resolution is in progress.
		assertTrue(state.getBoolean("resolving_error"));
		m_Activity = m_Controller.get();
		m_GooglePlay = m_Activity.getGooglePlay();
		signIn();
		// Stop disconnects; restart and resume connect again without a new connect call.
		m_Controller.pause().stop();
		assertFalse(m_GooglePlay.isConnected());
		m_Controller.restart().resume();
		idleMainLooper();
		assertTrue(m_GooglePlay.isConnected());
		m_Controller.pause().stop();
		// Signing out at the service makes the next reconnect fail.
		Games.signIn(null, null, null);
		m_Controller.restart().resume();
		idleMainLooper();
		// This failure starts no resolution screen; it is reported as SIGN_IN_REQUIRED and marked
		// as a cancelled sign-in.
		assertNull(started());
		assertTrue(m_GooglePlay.wasSignInCancelled());
		m_Controller.pause().stop().destroy();
		// Starting a resolution logs nothing, so the list begins with the connect after
		// recreation.
		assertEquals(asList("notifyServiceConnected()", "notifyServiceConnected()", "notifyServiceConnectionFailed(SIGN_IN_REQUIRED)"), engine());
	}
}
