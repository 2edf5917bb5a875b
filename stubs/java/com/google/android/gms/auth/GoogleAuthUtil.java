// Stand-in for Google Play services: a token for the device's signed-in account.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.games.Games;

import java.io.IOException;

public class GoogleAuthUtil {

	static public String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException {
		if (accountName == null || !accountName.equals(Games.getCurrentAccountName(null)))
			throw new IOException("Account not signed in: " + accountName);
		// A made-up token; Play services fetches a real OAuth token.
		return "token-" + accountName;
	}
}
