/*
 * Shows a web page in one dialog that is built on first use and then reused. show creates the
 * dialog on the UI thread if needed, loads the url and shows it; close dismisses it but keeps it
 * for the next show.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebHost {
	private final Activity m_Activity;
	private Dialog m_Dialog = null;

	public WebHost(Activity a) {
		m_Activity = a;
	}

	public void show(final String url) {
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (null == m_Dialog) {
					m_Dialog = new Dialog(m_Activity, R.style.WebHost);
					m_Dialog.setContentView(R.layout.webhost);
					// Keeps links and redirects in the web view instead of handing them to another app.
					((WebView) m_Dialog.findViewById(R.id.webview)).setWebViewClient(new WebViewClient());
				}
				((WebView) m_Dialog.findViewById(R.id.webview)).loadUrl(url);
				m_Dialog.show();
			}
		});
	}

	public void close() {
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// A close before any show finds no dialog and does nothing.
				if (null != m_Dialog) {
					m_Dialog.dismiss();
				}
			}
		});
	}
}
