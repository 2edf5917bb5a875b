/*
 * Robolectric tests of the kernel's helper classes reached through the Kernel singleton: text
 * input, device id, certificate bundle, web host and alert dialog. Each test starts from a set-up
 * SparkActivity with its posted work run and the log cleared. It then checks the calls logged
 * under the SparkEngine tag and the views, dialogs and services Robolectric records.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KernelClassesTest {
	private SparkActivity m_Activity;
	private Kernel m_Kernel;

	@Before
	public void setUp() {
		m_Activity = Robolectric.buildActivity(SparkActivity.class).setup().get();
		// getInstance gives the Kernel that the activity's onCreate built.
		m_Kernel = Kernel.getInstance();
		idle();
		// Cleared after start-up work has run, so each test sees only the calls it causes.
		ShadowLog.clear();
	}

	static private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The engine stand-in's calls, without the window inset reports that layout sends.
	static private List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkEngine")) {
			if (!item.msg.startsWith("nativeSetWindow")) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	private View focus() {
		// The focused view in the window, which is the text input view while it is shown.
		return m_Activity.getWindow().getDecorView().findFocus();
	}

	private InputConnection showTextInput() {
		m_Kernel.showTextInput(10, 20, 300, 40);
		idle();
		assertTrue(m_Kernel.isKeyboardVisible());
		assertTrue(shadowOf(m_Activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
		// Returns the connection an input method would use, so tests can feed text as a keyboard
		// would.
		return focus().onCreateInputConnection(new EditorInfo());
	}

	@Test
	public void k18TypedTextReachesEngineAndHideRemovesInput() {
		InputConnection connection = showTextInput();
		// Composing and committed text reach the engine with their cursor positions and are not
		// kept in the view.
		connection.setComposingText("ab", 2);
		connection.commitText("abc", 3);
		m_Kernel.hideTextInput();
		idle();
		assertFalse(m_Kernel.isKeyboardVisible());
		// Removing the view leaves nothing focused in the window.
		assertEquals(null, focus());
		// A hide asked for by the engine is not reported back as lost focus.
		assertEquals(Arrays.asList("nativeSetComposingText(ab, 2)", "nativeCommitText(abc, 3)"), engineCalls());
	}

	@Test
	public void keyPressesDeletionsAndDoneReachEngineAsKeys() {
		InputConnection connection = showTextInput();
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		// Deleting one character before the cursor becomes one delete press and release, key code
		// 67.
		connection.deleteSurroundingText(1, 0);
		// The done action arrives as enter, key code 66, down then up.
		connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("onNativeKeyDown(67)", "onNativeKeyUp(67)", "onNativeKeyDown(67)", "onNativeKeyUp(67)",
			"onNativeKeyDown(66)", "onNativeKeyUp(66)"), engineCalls());
	}

	@Test
	public void backClosesKeyboardAndReportsFocusLost() {
		showTextInput();
		View view = focus();
		// Back on key up clears focus; the focus loss then hides the input and is reported exactly
		// once.
		view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(m_Kernel.isKeyboardVisible());
		assertEquals(null, view.getParent());
		assertEquals(Arrays.asList("onNativeKeyboardFocusLost()"), engineCalls());
	}

	@Test
	public void k7DeviceIdIsStableHashOfAndroidIdAndDiffersBySalt() {
		// A fixed ANDROID_ID makes the hash repeatable within the test.
		Settings.Secure.putString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		String id = m_Kernel.getUniqueDeviceId();
		// The %064x format keeps leading zeros, so the digest is always 64 lowercase hex digits.
		assertTrue(id, id.matches("[0-9a-f]{64}"));
		assertEquals(id, m_Kernel.getUniqueDeviceId());
		assertEquals(m_Kernel.getUniqueDeviceId("a"), m_Kernel.getUniqueDeviceId("a"));
		assertNotEquals(m_Kernel.getUniqueDeviceId("a"), m_Kernel.getUniqueDeviceId("b"));
		// A salt changes the hashed text, so the salted id differs from the unsalted one.
		assertNotEquals(id, m_Kernel.getUniqueDeviceId("a"));
		Settings.Secure.putString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
		assertNotEquals(id, m_Kernel.getUniqueDeviceId());
	}

	@Test
	public void k8RootCertificatesBundleIsPemOfTrustedCas() throws Exception {
		String bundle = Kernel.getRootCertificatesBundle();
		assertTrue(bundle.startsWith("-----BEGIN CERTIFICATE-----\n"));
		assertTrue(bundle.endsWith("-----END CERTIFICATE-----\n"));
		// Every block parses back as a certificate.
		int blocks = bundle.split("-----BEGIN CERTIFICATE-----", -1).length - 1;
		// US-ASCII is enough because the PEM text holds only Base64 and header lines.
		assertEquals(blocks, CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bundle.getBytes("US-ASCII"))).size());
	}

	@Test
	public void k14WebHostLoadsUrlAndCloses() {
		WebHost host = m_Kernel.createWebHost();
		host.show("https://example.org/help");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("https://example.org/help", shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
		host.close();
		idle();
		// close dismisses the same dialog that was found above, since the host reuses one dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void k15AlertDialogGivesPressedButtonIndex() {
		// Flags 0 makes a dialog that can't be cancelled; the three labels fill the positive,
		// negative and neutral slots in that order.
		AlertDialog alert = m_Kernel.createAlertDialog("Title", "Message", 0, new String[] { "Yes", "No", "Later" });
		alert.show();
		idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// The result is -1 until a button is pressed.
		assertEquals(-1, alert.getResult());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The third label sits in the neutral slot, which gives index 2.
		assertEquals(2, alert.getResult());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void onlyFlagOneLetsBackCancelTheDialogWithNoButtonPressed() {
		// Flag values 0 and 1 are checked in turn.
		for (int flags = 0; flags <= 1; ++flags) {
			AlertDialog alert = m_Kernel.createAlertDialog("Title", "Message", flags, new String[] { "Ok" });
			alert.show();
			idle();
			android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(flags == 1, shadowOf(dialog).isCancelableOnTouchOutside());
			dialog.onBackPressed();
			idle();
			// With flag 0, back is ignored and the dialog stays; with flag 1, back closes it.
			assertEquals(flags == 0, dialog.isShowing());
			assertEquals(-1, alert.getResult());
		}
	}
}
