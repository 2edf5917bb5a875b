/*
 * Shows a platform alert dialog for the engine and lets it poll which button was pressed. show
 * resets the result to -1, then posts the dialog's construction to the UI thread; the shared click
 * listener writes the button index into the volatile field that getResult reads from any thread.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;

public class AlertDialog {
	private final Activity m_Activity;
	private final String m_Title;
	private final String m_Msg;
	private final int m_Flags;
	private final String[] m_Buttons;
	// Read by the engine from its own thread.
	private volatile int m_Result = -1;

	public AlertDialog(Activity a, String title, String msg, int flags, String[] buttons) {
		m_Activity = a;
		m_Title = title;
		m_Msg = msg;
		m_Flags = flags;
		m_Buttons = buttons;
	}

	public void show() {
		// Reset on the caller's thread before posting, so a poll right after show reads -1 instead
		// of an earlier dialog's answer.
		m_Result = -1;
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// Only bit 0 of the flags is read; flags 0 gives a dialog that back and outside
				// touches can't close.
				final boolean cancelable = (m_Flags & 1) != 0;
				android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(m_Activity).create();
				dialog.setTitle(m_Title);
				dialog.setMessage(m_Msg);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						// BUTTON_POSITIVE, _NEGATIVE and _NEUTRAL (-1, -2, -3) give 0, 1 and 2.
						m_Result = -1 - which;
					}
				};
				final int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
				// At most three labels are used, one per platform slot; with two labels the
				// neutral slot stays empty.
				for (int i = 0; i < m_Buttons.length && i < which.length; ++i) {
					dialog.setButton(which[i], m_Buttons[i], listener);
				}
				// Cancelling by back or a touch outside leaves the result at -1.
				dialog.setCancelable(cancelable);
				dialog.setCanceledOnTouchOutside(cancelable);
				dialog.show();
			}
		});
	}

	public int getResult() {
		return m_Result;
	}
}
