/*
 * Bridges the game to Google Play Games: it builds and connects a GoogleApiClient, reports each
 * connection outcome to native code, and queues achievement and score submissions so they survive
 * disconnects and restarts. Submissions become Request objects held in m_Requests and mirrored to
 * SharedPreferences as JSON. updateRequests sends pending entries only while connected and prunes
 * finished ones on a later pass. A connection goes connect, then onConnected, which loads
 * achievements before calling handleConnected; or onConnectionFailed, then a resolution activity,
 * then onActivityResult. The owning activity has to forward onActivityResult, onSaveInstanceState,
 * resume and stop, and the reset methods call web endpoints on background threads.
 */
package com.dravaren.featurepack.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements ConnectionCallbacks, OnConnectionFailedListener {
	
	/**
	 * Lifecycle of a queued request: Created when made, Sending while a call is in flight, then
	 * Send on success, Retry when interrupted, or Failed otherwise. updateRequests removes Send
	 * and Failed entries; loadRequests turns a persisted Sending into Retry.
	 */
	private enum RequestState {
		Created,
		Sending,
		Send,
		Retry,
		Failed
	}
	
	/**
	 * Callback that send() fires once with a Games status code; result is null when send() decided
	 * the outcome locally without calling the service.
	 */
	private interface Response {
		void onComplete (int status, Result result);
	}
	
	/**
	 * Base of the queued submissions; id is an achievement or leaderboard ID and is the key
	 * findRequest uses to keep one request per target. Subclasses add their payload and implement
	 * send.
	 */
	private static abstract class Request {
		
		public Request(GooglePlay owner, String id, RequestState state) {
			this.owner = owner;
			this.id = id;
			this.state = state;
		}
		
		/**
		 * Restores id and state from JSON written by serialize; valueOf throws
		 * IllegalArgumentException for a state name that RequestState lacks.
		 */
		public Request(GooglePlay owner, JSONObject json) throws JSONException {
			this.owner = owner;
			this.id = json.getString("id");
			this.state = RequestState.valueOf(json.getString("state"));
		}
		
		public GooglePlay owner;
		public RequestState state;
		public String id;
		
		/**
		 * Picks the subclass from the "type" tag written by serialize; a type other than
		 * achievement or score yields null.
		 */
		public static Request create(GooglePlay owner, JSONObject json) throws JSONException {
			Request request = null;
			String type = json.getString("type");
			if (type != null) {
				if (type.equals("achievement"))
					request = new AchievementRequest(owner, json);
				else if (type.equals("score"))
					request = new ScoreRequest(owner, json);
			}
			return request;
		}
		
		/**
		 * Writes the common fields plus the type tag that create reads back; subclasses call this
		 * first and then add their own payload key, so both methods must stay in step.
		 */
		public JSONObject serialize() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("state", state.toString());
			
			if (this instanceof AchievementRequest)
				json.put("type", "achievement");
			else if (this instanceof ScoreRequest)
				json.put("type", "score");
			else
				throw new JSONException("Unknown request type.");
			
			return json;
		}
		/**
		 * Each implementation ends by calling response.onComplete once, either at once or from the
		 * Games result callback.
		 */
		public abstract void send(Response response);
	}
	
	/**
	 * Reports fractional progress for one achievement; percentage is a fraction where 1.0 means
	 * unlocked.
	 */
	private static class AchievementRequest extends Request {
		
		public AchievementRequest(GooglePlay owner, String achievementID, float percentage) {
			super(owner, achievementID, RequestState.Created);
			this.percentage = percentage;
		}
		
		public AchievementRequest(GooglePlay owner, JSONObject json) throws JSONException {
			super(owner, json);
			this.percentage = (float)json.getDouble("percentage");
		}
		
		public float percentage;
		
		@Override
		public void send(final Response response) {
			// Looks up the definition cached in onConnected; without it the request completes at
			// once with STATUS_ACHIEVEMENT_UNKNOWN and no result, which updateRequests treats as
			// final.
			Achievement achievement = owner.findAchievement(id);
			if (achievement == null) {
				response.onComplete(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, null);
			}
			else {
    			final PendingResult<Achievements.UpdateAchievementResult> result;
    			if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
    				int totalSteps = achievement.getTotalSteps();
    				// Converts the fraction to absolute steps, e.g. 0.5 of 10 total steps rounds
    				// to 5, while 0.04 of 10 rounds to 0 and is treated as nothing to report.
    				// setStepsImmediate sets the step count rather than adding to it.
    				int steps = Math.round(percentage * totalSteps);
    				if (steps == 0) {
    					response.onComplete(GamesStatusCodes.STATUS_OK, null);
    					return;
    				}
    				else {
    					result = Games.Achievements.setStepsImmediate(owner.m_ApiClient, id, steps);
    				}
    			}
    			else {
    				// A standard achievement has no partial progress, so anything below 1.0
    				// completes as STATUS_OK without contacting the service.
    				if (percentage >= 1.0f)
    					result = Games.Achievements.unlockImmediate(owner.m_ApiClient, id);
    				else {
    					response.onComplete(GamesStatusCodes.STATUS_OK, null);
    					return;
    				}
    			}
    			// Passes the service status code together with the result so updateRequests can
    			// check isSuccess and isInterrupted.
    			result.setResultCallback(new ResultCallback<UpdateAchievementResult>() {
    				
    				@Override
    				public void onResult (UpdateAchievementResult result) {
    					response.onComplete(result.getStatus().getStatusCode(), result);
    				}
    				
    			});
			}
		}
		
		@Override
		public JSONObject serialize() throws JSONException {
			JSONObject json = super.serialize();
			json.put("percentage", percentage);
			return json;
		}
	}
	
	/**
	 * Submits one score to a leaderboard; a newer ScoreRequest for the same leaderboard replaces
	 * any queued one whatever its value.
	 */
	private static class ScoreRequest extends Request {
		
		public ScoreRequest(GooglePlay owner, String leaderboardID, long score) {
			super(owner, leaderboardID, RequestState.Created);
			this.score = score;
		}
		
		public ScoreRequest(GooglePlay owner, JSONObject json) throws JSONException {
			super(owner, json);
			this.score = json.getLong("score");
		}
		
		public long score;
		
		@Override
		public void send(final Response response) {
			// Always calls the service, so unlike achievements the response always carries a
			// non-null result.
			final PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(owner.m_ApiClient, id, score);
			result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {

				@Override
				public void onResult(Leaderboards.SubmitScoreResult result) {
					response.onComplete(result.getStatus().getStatusCode(), result);
				}

			});
		}

		@Override
		public JSONObject serialize() throws JSONException {
			JSONObject json = super.serialize();
			json.put("score", score);
			return json;
		}
	}
	
	private static final String TAG = "Spark-GooglePlay";
	
	/**
	 * Preference file holding the request queue, the sign-in-cancelled flag and the last account
	 * name.
	 */
	private static final String PREFERENCES_KEY = "GOOGLEPLAYGAMES_PREFERENCES";
	private static final String REQUESTS_KEY = "GOOGLEPLAYGAMES_REQUESTS";
	private static final String KEY_REQUEST_VISIBLE_ACTIONS = "request_visible_actions";
	
	/**
	 * STATE_RESOLVING_ERROR lives only in the instance Bundle; the other two are kept in
	 * preferences, and the cancelled flag is also written to the Bundle.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final String STATE_SIGN_IN_CANCELLED = "sign_in_cancelled";
	private static final String STATE_LAST_ACCOUNT = "last_account";

	/**
	 * Request codes for startActivityForResult, distinct from 1 and 2, which showAchievements and
	 * showLeaderboards use.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int REQUEST_CONNECT = 1002;
	
	private final Activity m_Activity;
	/**
	 * Null until connect or onActivityResult builds one; disconnect resets it to null, while stop
	 * only disconnects it.
	 */
	private GoogleApiClient m_ApiClient = null;
	/**
	 * True while a resolution activity or error dialog is outstanding, which keeps
	 * onConnectionFailed from starting a second one.
	 */
	private boolean m_ResolvingError = false;
	private boolean m_SignInCancelled = false;
	/**
	 * Set by connect; only then may a SIGN_IN_REQUIRED failure open sign-in UI. Cleared by every
	 * connection outcome.
	 */
	private boolean m_ExplicitConnect = false;
	/**
	 * Achievement metadata from the latest load in onConnected; the previous buffer is released on
	 * each reload.
	 */
	private AchievementBuffer m_Achievements = null;
	/**
	 * Request code (1 or 2) of a games UI that returned RESULT_RECONNECT_REQUIRED; handleConnected
	 * reopens that UI instead of notifying native code. Zero means none.
	 */
	private int m_ShowReturnCode = 0;
	private ArrayList<Request> m_Requests = null;
	
	/**
	 * Restores only the resolving flag from the bundle; the cancelled flag comes from preferences
	 * so it persists across launches. Queued submissions are loaded before any connection exists.
	 */
	public GooglePlay (Activity activity, Bundle savedInstanceState) {
		m_Activity = activity;
		m_ResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
		
		SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		m_SignInCancelled = preferences.getBoolean(STATE_SIGN_IN_CANCELLED, false);
		
		loadRequests();
		
		if (isServiceAvailable()) {
		}
	}
	
	/**
	 * Implemented in native code; called from handleConnected, handleConnectionCancel and
	 * handleConnectionFailed to report the outcome.
	 */
	private native void notifyServiceConnected ();
	private native void notifyServiceConnectionCancel ();
	private native void notifyServiceConnectionFailed (String message);
	
	/**
	 * Turns an activity result code into a readable name for log and failure messages; unknown
	 * codes get a descriptive fallback, never null.
	 */
	private String activityResultErrorString (int result) {
		String resultString = null;
		switch (result) {
			case Activity.RESULT_OK:
				resultString = "RESULT_OK";
			break;
			case Activity.RESULT_CANCELED:
				resultString = "RESULT_CANCELED";
			break;
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				resultString = "RESULT_APP_MISCONFIGURED";
			break;
			case GamesActivityResultCodes.RESULT_LEFT_ROOM:
				resultString = "RESULT_LEFT_ROOM";
			break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				resultString = "RESULT_LICENSE_FAILED";
			break;
			case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
				resultString = "RESULT_NETWORK_FAILURE";
			break;
			case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
				resultString = "RESULT_RECONNECT_REQUIRED";
			break;
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				resultString = "RESULT_SIGN_IN_FAILED";
			break;
			default:
				resultString = Integer.toString(result) + " is no activity result.";
			break;
		}
		return resultString;
	}
	
	/**
	 * Stores the account first so a later connect() reuses it; a null name builds the client
	 * without setAccountName. Each call replaces m_ApiClient with a new client.
	 */
	private void connectForAccount (String accountName) {
		setLastAccountName(accountName);
		m_ApiClient = createApiClient(accountName);
		m_ApiClient.connect();
	}
	
	/**
	 * Names a suspension cause for the failure message sent to native code.
	 */
	private String connectionSuspendedErrorString (int cause) {
		String causeString = null;
		switch (cause) {
			case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
				causeString = "CAUSE_NETWORK_LOST";
			break;
			case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
				causeString = "CAUSE_SERVICE_DISCONNECTED";
			break;
			default:
				causeString = Integer.toString(cause) + " is no known connection suspension cause.";
			break;
		}
		return causeString;
	}
	
	/**
	 * Keeps one request per achievement, and an existing entry with equal or higher percentage
	 * wins, e.g. a queued 0.8 ignores a new 0.5 while a new 0.9 replaces it. The check applies
	 * whatever the existing entry's state, including Send or Failed entries not yet pruned.
	 */
	private void createAchievementRequest (String achievementID, float progress) {
		AchievementRequest request = (AchievementRequest)findRequest(achievementID);
		if (request != null && request.percentage >= progress) {
			Log.d(TAG, String.format("%s: AchievementRequest ignored. One with greater progress is executing.", request.id));
		}
		else {
			if (request != null) {
				Log.d(TAG, String.format("%s: AchievementRequest replaced by new one.", request.id));
				m_Requests.remove(request);
			}
			else 
				Log.d(TAG, String.format("%s: AchievementRequest created.", achievementID));
			m_Requests.add(new AchievementRequest(this, achievementID, progress));
			updateRequests();
		}
	}
	
	/**
	 * Builds a client for the Games API and scope with this object as both connection listener and
	 * failure listener; returns null if building throws.
	 */
	private GoogleApiClient createApiClient (String accountName) {
		GoogleApiClient apiClient = null;
		try {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity)
			            	   .addApi(Games.API).addScope(Games.SCOPE_GAMES)
			                   .addConnectionCallbacks(GooglePlay.this)
			                   .addOnConnectionFailedListener(GooglePlay.this);
			if (accountName != null) {
				builder.setAccountName(accountName);
			}
			apiClient = builder.build();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return apiClient;
	}
	
	/**
	 * Latest score always wins: any queued request for the leaderboard is dropped first, so one
	 * entry per leaderboard remains.
	 */
	private void createScoreRequest (String leaderboardID, long score) {
		ScoreRequest request = (ScoreRequest)findRequest(leaderboardID);
		if (request != null) {
			Log.d(TAG, String.format("%s: ScoreRequest replaced by new one.", request.id));
			m_Requests.remove(request);
		}
		else 
			Log.d(TAG, String.format("%s: ScoreRequest created.", leaderboardID));
		m_Requests.add(new ScoreRequest(this, leaderboardID, score));
		updateRequests();
	}
	
	/**
	 * Linear search of the cached buffer; returns null before the first load in onConnected
	 * finishes or when the ID is unknown.
	 */
	private Achievement findAchievement (String achievementID) {
		if (m_Achievements != null) {
			for (int i = 0; i < m_Achievements.getCount(); ++i) {
				Achievement achievement = m_Achievements.get(i);
				if (achievement.getAchievementId().equals(achievementID))
					return achievement;
			}
		}
		return null;
	}
	
	/**
	 * Linear search by id; returns the first match or null.
	 */
	private Request findRequest (String requestID) {
	    Request request;
		for (int i = 0; i < m_Requests.size(); ++i) {
			request = m_Requests.get(i);
			if (request.id.equals(requestID))
				return request;
		}
		return null;
	}
	
	/**
	 * Maps a GamesStatusCodes value to its name for the failure logs in updateRequests; unknown
	 * codes get a fallback text.
	 */
	private String gamesStatusCodeToString (int statusCode) {
		String statusCodeString = null;
		switch (statusCode) {
			case GamesStatusCodes.STATUS_OK:
				statusCodeString = "STATUS_OK";
			break;
			case GamesStatusCodes.STATUS_INTERNAL_ERROR:
				statusCodeString = "STATUS_INTERNAL_ERROR";
			break;
			case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
				statusCodeString = "STATUS_LICENSE_CHECK_FAILED";
			break;
			case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
				statusCodeString = "STATUS_CLIENT_RECONNECT_REQUIRED";
			break;
			case GamesStatusCodes.STATUS_APP_MISCONFIGURED:
				statusCodeString = "STATUS_APP_MISCONFIGURED";
			break;
			case GamesStatusCodes.STATUS_GAME_NOT_FOUND:
				statusCodeString = "STATUS_GAME_NOT_FOUND";
			break;
			case GamesStatusCodes.STATUS_INTERRUPTED:
				statusCodeString = "STATUS_INTERRUPTED";
			break;
			case GamesStatusCodes.STATUS_TIMEOUT:
				statusCodeString = "STATUS_TIMEOUT";
			break;
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN:
				statusCodeString = "STATUS_ACHIEVEMENT_UNKNOWN";
			break;
			case GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL:
				statusCodeString = "STATUS_ACHIEVEMENT_NOT_INCREMENTAL";
			break;
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCK_FAILURE:
				statusCodeString = "STATUS_ACHIEVEMENT_UNLOCK_FAILURE";
			break;
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED:
				statusCodeString = "STATUS_ACHIEVEMENT_UNLOCKED";
			break;
			case GamesStatusCodes.STATUS_OPERATION_IN_FLIGHT:
				statusCodeString = "STATUS_OPERATION_IN_FLIGHT";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE:
				statusCodeString = "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
				statusCodeString = "STATUS_MATCH_ERROR_INACTIVE_MATCH";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE:
				statusCodeString = "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION:
				statusCodeString = "STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS:
				statusCodeString = "STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
				statusCodeString = "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
			break;
			case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
				statusCodeString = "STATUS_MATCH_ERROR_LOCALLY_MODIFIED";
			break;
			case GamesStatusCodes.STATUS_MATCH_NOT_FOUND:
				statusCodeString = "STATUS_MATCH_NOT_FOUND";
			break;
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED:
				statusCodeString = "STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED";
			break;
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE:
				statusCodeString = "STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE";
			break;
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION:
				statusCodeString = "STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION";
			break;
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
				statusCodeString = "STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER";
			break;
			case GamesStatusCodes.STATUS_MULTIPLAYER_DISABLED:
				statusCodeString = "STATUS_MULTIPLAYER_DISABLED";
			break;
			case GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID:
				statusCodeString = "STATUS_INVALID_REAL_TIME_ROOM_ID";
			break;
			case GamesStatusCodes.STATUS_PARTICIPANT_NOT_CONNECTED:
				statusCodeString = "STATUS_PARTICIPANT_NOT_CONNECTED";
			break;
			case GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED:
				statusCodeString = "STATUS_REAL_TIME_CONNECTION_FAILED";
			break;
			case GamesStatusCodes.STATUS_REAL_TIME_INACTIVE_ROOM:
				statusCodeString = "STATUS_REAL_TIME_INACTIVE_ROOM";
			break;
			case GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED:
				statusCodeString = "STATUS_REAL_TIME_MESSAGE_SEND_FAILED";
			break;
			case GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED:
				statusCodeString = "STATUS_REAL_TIME_ROOM_NOT_JOINED";
			break;
			case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
				statusCodeString = "STATUS_NETWORK_ERROR_NO_DATA";
			break;
			case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
				statusCodeString = "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
			break;
			case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
				statusCodeString = "STATUS_NETWORK_ERROR_OPERATION_FAILED";
			break;
			case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
				statusCodeString = "STATUS_NETWORK_ERROR_STALE_DATA";
			break;
			default:
				statusCodeString = Integer.toString(statusCode) + " is not known status code.";
			break;
		}
		return statusCodeString;
	}
	
	/**
	 * Null when no account was stored or after a cancel, failure or disconnect cleared it.
	 */
	private String getLastAccountName () {
		return m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(STATE_LAST_ACCOUNT, null);
	}
	
	/**
	 * Runs once achievements are loaded: registers the content view for Games popups, flushes the
	 * request queue and clears the cancelled flag. After a reconnect asked for by a games UI it
	 * reopens that UI (code 1 achievements, anything else leaderboards) and does not notify native
	 * code.
	 */
	private void handleConnected () {
		View view = m_Activity.findViewById(android.R.id.content);
		if (m_ApiClient != null && view != null)
			Games.setViewForPopups(m_ApiClient, view);
		m_ExplicitConnect = false;
		updateRequests();
		setSignInCancelled(false);
		
		if (m_ShowReturnCode > 0) {
			int returnCode = m_ShowReturnCode;
			m_ShowReturnCode = 0;
			Log.i(TAG, "Reconnected.");
			if (returnCode == 1)
				showAchievements();
			else
				showLeaderboards();
		}
		else {
			Log.i(TAG, "Connected.");
			notifyServiceConnected();
		}
	}
	
	/**
	 * The user declined sign-in: forgets the account and persists the cancelled flag so
	 * wasSignInCancelled reports it across launches.
	 */
	private void handleConnectionCancel () {
		m_ExplicitConnect = false;
		setLastAccountName(null);
		Log.i(TAG, "Connection cancelled.");
		setSignInCancelled(true);
		notifyServiceConnectionCancel();
	}
	
	/**
	 * Forgets the account so the next connect starts without one; unlike a cancel it leaves the
	 * sign-in-cancelled flag unchanged.
	 */
	private void handleConnectionFailed (String message) {
		m_ExplicitConnect = false;
		setLastAccountName(null);
		Log.i(TAG, "Connection failed: " + message);
		notifyServiceConnectionFailed(message);
	}
	
	/**
	 * Rebuilds m_Requests from preferences; a missing key parses as an empty list. An exception
	 * stops loading but keeps the entries already read. A Sending entry becomes Retry because the
	 * callback for its call did not survive.
	 */
	private void loadRequests () {
		m_Requests = new ArrayList<Request>();
		
		try {
			SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
			
			String jsonStr = preferences.getString(REQUESTS_KEY, "{\"requests\":[]}");
			JSONObject json = new JSONObject(jsonStr);
			JSONArray jsonArray = json.getJSONArray("requests");
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject requestJSON = jsonArray.getJSONObject(i);
				Request request = Request.create(this, requestJSON);
				m_Requests.add(request);
				if (request.state == RequestState.Sending)
					request.state = RequestState.Retry;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the whole queue as {"requests":[...]} indented four spaces; apply writes
	 * asynchronously. Called after every state change so a restart resumes from the latest known
	 * states.
	 */
	private void saveRequests () {
		try {
			SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			
			JSONObject json = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < m_Requests.size(); ++i) {
				Request request = m_Requests.get(i);
				jsonArray.put(request.serialize());
			}
			json.put("requests", jsonArray);
			String jsonStr = json.toString(4);
			editor.putString(REQUESTS_KEY, jsonStr);
			editor.apply();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void setLastAccountName (String accountName) {
		m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putString(STATE_LAST_ACCOUNT, accountName).apply();
	}
	
	/**
	 * commit writes synchronously, unlike the apply used elsewhere, so the flag is stored before
	 * this returns.
	 */
	private void setSignInCancelled (boolean sign_in_cancelled) {
		m_SignInCancelled = sign_in_cancelled;
		SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(STATE_SIGN_IN_CANCELLED, sign_in_cancelled);
		editor.commit();
	}
	
	/**
	 * Cancelling the dialog clears m_ResolvingError through onDialogDismissed; getErrorDialog can
	 * return null, in which case nothing is shown.
	 */
	private void showErrorDialog(int errorCode) {
		if (errorCode >= 0) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, m_Activity, REQUEST_RESOLVE_ERROR,
			    new OnCancelListener() {
					@Override
				  public void onCancel(DialogInterface dialog) {
						onDialogDismissed();
				  }
			});
			if (dialog != null)
				dialog.show();
		}
	}
	
	/**
	 * One pass over the queue: sends Created and Retry entries, drops Send and Failed ones, and
	 * persists. It iterates over a copy because removals change m_Requests; a request that
	 * finishes during this pass is removed only on a later call. When not connected it only saves.
	 */
	private void updateRequests () {
			if (m_ApiClient != null && m_ApiClient.isConnected()) {
				ArrayList<Request> list = new ArrayList<Request>();
				list.addAll(m_Requests);
				boolean changed = false;
				for (int i = 0; i < list.size(); ++i) {
					final Request request = list.get(i);
					if (request.state == RequestState.Created || request.state == RequestState.Retry) {
						if (request.state == RequestState.Created)
							Log.d(TAG, String.format("%s: Sending request.", request.id));
						else
							Log.d(TAG, String.format("%s: Resending request.", request.id));
						// Set to Sending before send(), so a callback that runs synchronously
						// (unknown achievement, zero steps, non-incremental below 1.0) sets the
						// final state and the request leaves the queue on the next pass.
						request.state = RequestState.Sending;
						request.send(new Response() {
							@Override
							public void onComplete(int status, Result result) {
								// Success is either a local short-circuit (null result with
								// STATUS_OK) or a service result whose status reports success.
								if ((result == null && status == GamesStatusCodes.STATUS_OK) ||
									(result != null && result.getStatus().isSuccess())) {
									request.state = RequestState.Send;
									Log.d(TAG, String.format("%s: Response: Completed.", request.id));
								}
								else if (result != null && result.getStatus().isInterrupted()) {
									String statusCodeString = gamesStatusCodeToString(status);
									request.state = RequestState.Retry;
									Log.d(TAG, String.format("%s: Response: Failed. Will retry later. Status: %s", request.id, statusCodeString));
								}
								else {
									String statusCodeString = gamesStatusCodeToString(status);
									request.state = RequestState.Failed;
									Log.d(TAG, String.format("%s: Response: Failed with status: %s", request.id, statusCodeString));
								}
								// Persists each outcome as it arrives, since service callbacks can
								// land after the pass has already saved.
								saveRequests();
							}
						});
						changed = true;
					}
					else if (request.state == RequestState.Send) {
						Log.d(TAG, String.format("%s: Removing completed request.", request.id));
						m_Requests.remove(request);
						changed = true;
					}
					else if (request.state == RequestState.Failed) {
						Log.d(TAG, String.format("%s: Removing failed request.", request.id));
						m_Requests.remove(request);
						changed = true;
					}
				}
				// changed is set whenever an entry was sent or removed.
				if (changed)
					saveRequests();
			}
			else
				saveRequests();
	}
	
	/**
	 * Connects with the remembered account when there is no client or the current one is idle (&&
	 * binds tighter than ||). When already connected it reruns handleConnected, so native code is
	 * notified again; while connecting it does nothing.
	 */
	public synchronized void connect () {
		if (m_ApiClient == null || !m_ApiClient.isConnected() && !m_ApiClient.isConnecting()) {
			Log.i(TAG, "Connecting...");
			m_ExplicitConnect = true;
			String lastAccountName = getLastAccountName();
			connectForAccount(lastAccountName);
		}
		else if (m_ApiClient.isConnected()) {
			handleConnected();
		}
	}
	
	public void destroy () {
	}
	
	/**
	 * Acts only on a connected client: clears the account, marks sign-in cancelled, blocks on
	 * await until sign-out completes, then drops the client.
	 */
	public synchronized void disconnect () {
		if (m_ApiClient != null) {
			if (m_ApiClient.isConnected()) {
				setSignInCancelled(true);
				m_ExplicitConnect = false;
				setLastAccountName(null);
				Log.i(TAG, "Disconnecting...");
				if (m_ApiClient.isConnected())
					Games.signOut(m_ApiClient).await();
				m_ApiClient.disconnect();
				m_ApiClient = null;
			}
		}
	}
	
	/**
	 * Incremental progress is current over total steps, e.g. 3 of 10 gives 0.3, and zero total
	 * steps leaves 0. Standard achievements give 0 or 1, unknown IDs 0. Values come from the cache
	 * loaded at connect time.
	 */
	public float getAchievementProgress (String achievementID) {
		float progress = 0.0f;
		Achievement achievement = findAchievement(achievementID);
		if (achievement != null) {
			if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
				int totalSteps = achievement.getTotalSteps();
				int currentSteps = achievement.getCurrentSteps();
				if (totalSteps > 0)
					progress = (float)currentSteps / totalSteps;
			}
			else {
				if (isAchievementCompleted(achievementID))
					progress = 1.0f;
			}
		}
		return progress;
	}
	
	/**
	 * Returns an empty string when no current player is available.
	 */
	public String getPlayerID() {
		Player player = Games.Players.getCurrentPlayer(m_ApiClient);
		return player != null ? player.getPlayerId() : "";
	}
	
	public String getPlayerName() {
		Player player = Games.Players.getCurrentPlayer(m_ApiClient);
		return player != null ? player.getDisplayName() : "";
	}
	
	/**
	 * Unknown IDs report false.
	 */
	public boolean isAchievementCompleted(String achievementID) {
		Achievement achievement = findAchievement(achievementID);
		return achievement != null && achievement.getState() == Achievement.STATE_UNLOCKED;
	}
	
	public boolean isAchievementHidden(String achievementID) {
		Achievement achievement = findAchievement(achievementID);
		return achievement != null && achievement.getState() == Achievement.STATE_HIDDEN;
	}
	
	public boolean isConnected() {
		return m_ApiClient != null ? m_ApiClient.isConnected() : false;
	}
	
	public boolean isConnecting() {
		return m_ApiClient != null ? m_ApiClient.isConnecting() : false;
	}
	
	/**
	 * Exceptions are logged and treated as unavailable.
	 */
	public boolean isServiceAvailable () {
		boolean available = false;
		try {
			available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity) == ConnectionResult.SUCCESS;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return available;
	}
	
	/**
	 * For REQUEST_CONNECT, OK connects for the account named in the intent and any other code
	 * counts as a cancel.
	 */
	public synchronized void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == REQUEST_CONNECT) {
			if (responseCode == Activity.RESULT_OK) {
				String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				connectForAccount(accountName);
			}
			else {
				handleConnectionCancel();
			}
		}
		
		if (m_ApiClient != null) {
			// For REQUEST_RESOLVE_ERROR, OK retries the connection, a cancel reports a cancel, and
			// any other code is reported as a failure only while no resolution is marked pending.
			if (requestCode == REQUEST_RESOLVE_ERROR) {
				if (responseCode == Activity.RESULT_OK) {
					m_ResolvingError = false;
					// Make sure the app is not already connected or attempting to connect
					if (!m_ApiClient.isConnecting() && !m_ApiClient.isConnected()) {
						m_ApiClient.connect();
					}
				}
				else if (responseCode == Activity.RESULT_CANCELED) {
					handleConnectionCancel();
				}
				else if (!m_ResolvingError) {
					handleConnectionFailed(activityResultErrorString(responseCode));
				}
			}
			
			// Any activity returning RESULT_RECONNECT_REQUIRED records its request code so
			// handleConnected can reopen the same UI after the reconnect; any other result clears
			// it.
			if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				m_ShowReturnCode = requestCode;
				m_ApiClient.reconnect();
			}
			else {
				m_ShowReturnCode = 0;
			}
		}
		
	}
	
	/**
	 * Connection is not reported yet: achievements are force-reloaded first and only the load
	 * callback calls handleConnected, so the cache is filled before native code hears of the
	 * connection.
	 */
	@Override
	public void onConnected (Bundle connectionHint) {
		@SuppressWarnings("unchecked")
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(m_ApiClient, true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

			@Override
			public void onResult(Achievements.LoadAchievementsResult result) {
				// Swaps in the new buffer before releasing the old one, so findAchievement never
				// reads a released buffer.
				AchievementBuffer previousAchievements = m_Achievements;
				m_Achievements = result.getAchievements();
				if (previousAchievements != null)
					previousAchievements.release();
				// The client may have been disconnected or replaced while the load ran.
				if (m_ApiClient != null && m_ApiClient.isConnected()) {
					handleConnected();
				}
				else {
					handleConnectionFailed("");
				}
			}
			
		});
	}
	
	/**
	 * Opens sign-in or resolution UI only when none is pending and either connect was explicit or
	 * the error is not SIGN_IN_REQUIRED; otherwise the failure is reported and sign-in marked
	 * cancelled without showing UI.
	 */
	@Override
	public void onConnectionFailed (ConnectionResult result) {
		if (!m_ResolvingError && (m_ExplicitConnect || result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED)) {
			if (result.hasResolution()) {
				try {
					// Marked before starting so a further failure during resolution skips the UI;
					// onActivityResult handles the outcome under REQUEST_RESOLVE_ERROR.
					m_ResolvingError = true;
					result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
				}
				catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again.
					m_ApiClient.connect();
				}
			}
			else {
				// Without a resolution the error is shown and reported; m_ResolvingError then
				// stays true until the dialog is cancelled.
				showErrorDialog(result.getErrorCode());
				handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
				m_ResolvingError = true;
			}
		}
		else {
			setSignInCancelled(true);
			m_ResolvingError = false;
			handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
		}
	}
	
	/**
	 * A suspension is reported to native code as a connection failure named by its cause.
	 */
	@Override
	public void onConnectionSuspended (int cause) {
		handleConnectionFailed(connectionSuspendedErrorString(cause));
	}
	
	/**
	 * Called by the error dialog's cancel listener to allow the next failure to show UI again.
	 */
	public void onDialogDismissed() {
		m_ResolvingError = false;
	}
	
	/**
	 * Pairs with the constructor, which reads back only STATE_RESOLVING_ERROR from the bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
		outState.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
	}
	
	public void pause () {
	}
	
	/**
	 * The log shows a truncated whole percent, e.g. 0.756 logs 75%; the request itself keeps the
	 * fraction.
	 */
	public void reportAchievementProgress(String achievementID, float percent) {
		Log.i(TAG, "Reporting achievement " + achievementID + " progress: " + Integer.toString((int)(percent * 100)) + "%");
		createAchievementRequest(achievementID, percent);
		updateRequests();
	}
	
	/**
	 * On a background thread, gets an OAuth token for the signed-in account and POSTs the
	 * achievement reset; also starts resetLeaderboards, which runs as its own task. Outcomes are
	 * only logged.
	 */
	@SuppressWarnings("unchecked")
	public void resetAchievements() {
		Log.i(TAG, "Requesting achievements state reset...");
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String token;
				try {
					Bundle appActivities = new Bundle();
					// Passed to getToken as extras naming the reset action the token is requested
					// for.
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/achievements/reset");
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
					if (token == null)
						return null;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				try {
					URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					Object response = con.getContent();
					Log.d(TAG, "Reset achievements response:\n" + response.toString());
				}
				catch (Exception ex) {
					Log.e(TAG, "Reset achievements response failed:\n");
					ex.printStackTrace();
				}
				return null;
			}
		};
		task.execute(new Void[] {});
		
		resetLeaderboards();
	}
	
	@SuppressWarnings("unchecked")
	public void resetLeaderboard (final String leaderboardID) {
		Log.i(TAG, "Requesting state reset of leaderboard " + leaderboardID + "...");
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String token;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardID + "/scores/reset");
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
					if (token == null)
						return null;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				try {
					URL url = new URL("https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardID + "/scores/reset?access_token=" + token);
					HttpURLConnection con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					Object response = con.getContent();
					Log.d(TAG, "Reset " + leaderboardID + " leaderboards response:\n" + response.toString());
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		};
		task.execute(new Void[] {});
	}
	
	@SuppressWarnings("unchecked")
	public void resetLeaderboards() {
		Log.i(TAG, "Requesting leaderboards state reset...");
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String token;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1/leaderboards");
					token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				
				String pageToken = null;
				while (true) {
					String urlStr = "https://www.googleapis.com/games/v1/leaderboards?access_token=" + token;
					if (pageToken != null)
						urlStr += "&pageToken=" + pageToken;
					try {
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("GET");
						// The \A delimiter makes Scanner return the whole stream as one token.
						String jsonStr = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
						
						Log.d(TAG, "Received leaderboards list:\n" + jsonStr);
						
						JSONObject json = new JSONObject(jsonStr);
						JSONArray jsonArray = json.optJSONArray("items");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); ++i) {
								JSONObject leaderboardJSON = jsonArray.optJSONObject(i);
								if (leaderboardJSON != null) {
									String leaderboardID = leaderboardJSON.optString("id");
									if (leaderboardID != null)
										resetLeaderboard(leaderboardID);
								}
							}
						}
						// Stops when there is no next page token, a page has no items, or any
						// exception occurs.
						pageToken = json.optString("nextPageToken", null);
						if (pageToken == null || jsonArray == null || jsonArray.length() == 0)
							break;
					}
					catch (Exception ex) {
						ex.printStackTrace();
						break;
					}
				}
				
				return null;
			}
		};
		task.execute(new Void[] {});
	}
	
	/**
	 * Reconnects an existing idle client, e.g. after stop; does nothing before the first connect.
	 */
	public void resume () {
		if (m_ApiClient != null && !m_ApiClient.isConnected() && !m_ApiClient.isConnecting())
			m_ApiClient.reconnect();
	}
	
	/**
	 * Launches the achievements UI on the UI thread with request code 1, which onActivityResult
	 * and handleConnected use to reopen it after a reconnect. Returns true once the launch is
	 * scheduled, false when not connected or no intent is given.
	 */
	public boolean showAchievements() {
		Log.i(TAG, "Showing achievements...");
		if (!isConnected()) {
			Log.e(TAG, "Failed to show achievements. Player not signed in.");
			return false;
		}
		
		final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);
		if (intent != null) {
			m_Activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					m_Activity.startActivityForResult(intent, 1);
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Same as showAchievements with request code 2 for the leaderboards UI.
	 */
	public boolean showLeaderboards() {
		Log.i(TAG, "Showing leaderboards...");
		if (!isConnected()) {
			Log.e(TAG, "Failed to show leaderboards. Player not signed in.");
			return false;
		}
		
		final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);
		if (intent != null) {
			m_Activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					m_Activity.startActivityForResult(intent, 2);
				}
			});
			return true;
		}
		return false;
	}
	
	public void start () {
	}
	
	/**
	 * Disconnects but keeps the client so resume can reconnect it.
	 */
	public void stop () {
		if (m_ApiClient != null)
			m_ApiClient.disconnect();
	}
	
	/**
	 * Always returns true: the score is queued, sent now if connected, otherwise on the next
	 * connection.
	 */
	public boolean submitScore(String leaderboardID, long score) {
		createScoreRequest(leaderboardID, score);
		updateRequests();
		return true;
	}
	
	/**
	 * In-memory flag, restored from preferences at construction and updated on cancel, failure and
	 * disconnect.
	 */
	public boolean wasSignInCancelled () {
		return m_SignInCancelled;
	}
	
}
