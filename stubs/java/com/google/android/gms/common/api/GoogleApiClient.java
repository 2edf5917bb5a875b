// Stand-in for Google Play services: connects when the device's player fits the account.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1, CAUSE_NETWORK_LOST = 2;
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	static public class Builder {
		private final GoogleApiClient m_Client = new GoogleApiClient();

		public Builder(Context context) {
		}

		/**
		 * Ignored, like addScope: this stub connects without any API or scope being added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			m_Client.m_Callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			m_Client.m_Listener = listener;
			return this;
		}

		public Builder setAccountName(String accountName) {
			m_Client.m_AccountName = accountName;
			return this;
		}

		/**
		 * Hands back the same client on every call, where the real builder makes a new one each
		 * time.
		 */
		public GoogleApiClient build() {
			return m_Client;
		}
	}

	private ConnectionCallbacks m_Callbacks;
	private OnConnectionFailedListener m_Listener;
	private String m_AccountName;
	private boolean m_Connecting, m_Connected;

	public void connect() {
		if (m_Connected || m_Connecting)
			return;
		m_Connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!m_Connecting)
					return;
				m_Connecting = false;
				String account = Games.getCurrentAccountName(GoogleApiClient.this);
				// Success depends only on the console's signed-in account.
				m_Connected = account != null && (m_AccountName == null || m_AccountName.equals(account));
				if (m_Connected)
					m_Callbacks.onConnected(null);
				else
					m_Listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("com.google.android.gms.SIGN_IN")));
			}
		});
	}

	public void disconnect() {
		m_Connecting = m_Connected = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return m_Connected;
	}

	public boolean isConnecting() {
		return m_Connecting;
	}
}
