package com.dravaren.spark.kernel;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Security {
	static public String getUniqueDeviceId(Context context) {
		return getUniqueDeviceId(context, "");
	}

	static public String getUniqueDeviceId(Context context, String salt) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// The salt follows the id, so two salts always hash different texts.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((androidId + salt).getBytes(StandardCharsets.UTF_8));
			// The digest is read as a positive number, and %064x keeps leading zeros, so the
			// result is always 64 lowercase hex digits.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (Exception e) {
			// No fallback id is given; a missing digest algorithm surfaces as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives the platform's trusted CAs as one PEM text, one BEGIN/END block per certificate.
	 * Certificates from trust managers of other types are skipped.
	 */
	static public String getRootCertificatesBundle() {
		StringBuilder bundle = new StringBuilder();
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store selects the platform's default trusted CAs.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
						// Base64.DEFAULT breaks lines and ends with a newline.
						bundle.append("-----BEGIN CERTIFICATE-----\n")
							.append(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT))
							.append("-----END CERTIFICATE-----\n");
					}
				}
			}
		} catch (Exception ignored) {
			// Gives the certificates gathered so far, possibly none.
		}
		return bundle.toString();
	}
}
