// Stand-in for Google Play services: a result delivered on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final R m_Result;

	public PendingResult(R result) {
		m_Result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(m_Result);
			}
		});
	}

	public R await() {
		// Returns at once, while Play services blocks and refuses the main thread.
		return m_Result;
	}
}
