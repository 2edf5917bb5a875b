/*
 * Robolectric tests of Kernel's device and window services, each run on a SparkActivity driven by
 * an ActivityController. They cover the instance lifecycle, immersive mode, cutouts, the
 * orientation lock, date format, vibration, memory, the screen-on flag, permissions, UI-thread
 * callbacks, the splash screen, call state, the network and email. Engine calls show up as lines
 * logged under the SparkEngine tag, and posted UI work runs only when the main looper is idled
 * before an assert.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KernelTest {
	private ActivityController<SparkActivity> m_Controller;
	private SparkActivity m_Activity;
	private Kernel m_Kernel;

	@Before
	public void setUp() {
		// setup runs create, start and resume, so the Kernel is started and has reported insets
		// before a test begins.
		m_Controller = Robolectric.buildActivity(SparkActivity.class).setup();
		m_Activity = m_Controller.get();
		m_Kernel = Kernel.getInstance();
		idle();
	}

	static private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The log is neither cleared nor filtered, so start-up calls are included and tests check with
	 * contains.
	 */
	static private List<String> engineLog() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SparkEngine"))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void start() {
		assertEquals(m_Activity, m_Kernel.getMainActivity());
		assertNotNull(m_Activity.getGooglePlay());
		// The start reports the window insets, here all zero.
		assertTrue(engineLog().contains("nativeSetWindowInsets(0, 0, 0, 0)"));
		m_Controller.pause().stop().destroy();
		// Destroy clears the singleton, so no Kernel outlives its activity.
		assertNull(Kernel.getInstance());
	}

	@Test
	public void immersiveModeIsReappliedOnResumeAndVisibilityChange() {
		// The six flags Kernel sets for sticky immersive full screen.
		final int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		View decorView = m_Activity.getWindow().getDecorView();
		assertTrue(m_Kernel.hasImmersiveMode());
		assertEquals(immersive, decorView.getSystemUiVisibility());
		decorView.setSystemUiVisibility(0);
		// Resume puts back flags that were cleared.
		m_Controller.pause().resume();
		assertEquals(immersive, decorView.getSystemUiVisibility());
		decorView.setSystemUiVisibility(0);
		// A visibility change reported by the system puts them back as well.
		decorView.dispatchSystemUiVisibilityChanged(0);
		assertEquals(immersive, decorView.getSystemUiVisibility());
		decorView.setSystemUiVisibility(0);
		m_Kernel.enterImmersiveMode();
		assertEquals(immersive, decorView.getSystemUiVisibility());
	}

	@Test
	public void displayCutoutsReachTheEngine() {
		// A cutout 80 pixels tall at the top; Insets.of takes left, top, right and bottom, the
		// order the engine receives.
		DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null);
		m_Activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
		assertTrue(engineLog().contains("nativeSetWindowDisplayCutouts(0, 80, 0, 0)"));
	}

	@Test
	public void orientationAndRotationLock() {
		ShadowDisplay display = Shadow.extract(m_Activity.getWindowManager().getDefaultDisplay());
		// Rotation is locked by default, so the start pinned the activity to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m_Activity.getRequestedOrientation());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, m_Kernel.getSurfaceOrienatation());
		assertFalse(m_Kernel.isOrientationReversed());
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		m_Kernel.updateOrientationLock();
		// With auto-rotate on, updating the lock frees the orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, m_Activity.getRequestedOrientation());
		display.setRotation(Surface.ROTATION_180);
		// A 180-degree rotation counts as reversed and is reported as the interface orientation.
		assertTrue(m_Kernel.isOrientationReversed());
		assertEquals(Surface.ROTATION_180, m_Kernel.getInterfaceOrienatation());
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		m_Kernel.updateOrientationLock();
		// Locking again while upside down pins reverse portrait, so the screen stays as it is
		// held.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, m_Activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("land");
		display.setRotation(Surface.ROTATION_90);
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		m_Kernel.updateOrientationLock();
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		m_Kernel.updateOrientationLock();
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, m_Kernel.getSurfaceOrienatation());
		// With landscape resources and a 90-degree rotation, the lock pins landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m_Activity.getRequestedOrientation());
	}

	/**
	 * Robolectric defaults to US English, so the short format is month/day/two-digit year.
	 */
	@Test
	public void dateInSystemLocale() {
		// 2023-11-15 12:00 UTC, in seconds.
		assertEquals("11/15/23", m_Kernel.getFormatedDateWithSystemLocale(1700049600L));
	}

	@Test
	public void vibrationPatternFromTimeAndForce() {
		m_Kernel.startVibrate(0.5f, 0.25f);
		Vibrator vibrator = (Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE);
		// After a zero start delay the pattern alternates 4 ms on and 12 ms off, a quarter of each
		// 16 ms period for force 0.25. Its 31 pairs plus the delay give 63 entries, or 496 ms of
		// the half second, and a repeat of -1 plays it once.
		long[] pattern = shadowOf(vibrator).getPattern();
		assertEquals(63, pattern.length);
		assertEquals(0, pattern[0]);
		assertEquals(4, pattern[1]);
		assertEquals(12, pattern[2]);
		assertEquals(12, pattern[62]);
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void noGalaxyNoteEdge() {
		// The test device is not that model.
		assertFalse(m_Kernel.hasGalaxyNoteEdge());
	}

	@Test
	public void memorySizeAndLowMemoryWarning() {
		// The activity manager gives no size here, so it is read from /proc/meminfo.
		assertTrue(m_Kernel.getTotalMemorySize() > 300L * 1024 * 1024);
		// The size read from the file is not low enough to count as a low-memory device.
		assertFalse(m_Kernel.isLowMemoryDevice());
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.totalMem = 200L * 1024 * 1024;
		shadowOf((ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		// Once the activity manager reports a size, that size is used instead of the file.
		assertEquals(200L * 1024 * 1024, m_Kernel.getTotalMemorySize());
		m_Kernel.showLowMemoryWarningIfApplicable();
		idle();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The warning's message contains the app's name.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Spark"));
		assertFalse(m_Activity.isFinishing());
		// Pressing the positive button finishes the activity.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m_Activity.isFinishing());
	}

	@Test
	public void keepScreenOn() {
		m_Kernel.setKeepScreenOn(true);
		assertTrue((m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		m_Kernel.setKeepScreenOn(false);
		assertEquals(0, m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void permissionsCheckRequestAndResult() {
		assertFalse(m_Kernel.hasPermission(Manifest.permission.CAMERA));
		// Nothing is granted by default, and no rationale is due before a first request.
		assertFalse(m_Kernel.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
		m_Kernel.requestPermissions(7, new String[] { Manifest.permission.CAMERA });
		// The request code is passed through, so the engine can match the result to its request.
		assertEquals(7, shadowOf(m_Activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(m_Kernel.hasPermission(Manifest.permission.CAMERA));
		// A grant result of 0 is PERMISSION_GRANTED; the engine receives the code, permissions and
		// results as given.
		m_Activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
		assertTrue(engineLog().contains("nativeOnPermissionsRequestResult(7, [android.permission.CAMERA], [0])"));
	}

	@Test
	public void callbacksRunOnTheUiThread() throws Exception {
		// The async form posts and returns at once; the callback id reaches the engine when the
		// looper runs.
		m_Kernel.runOnUiThreadAsync(42);
		idle();
		assertTrue(engineLog().contains("nativeInvokeOnUIThread(42)"));
		final boolean[] result = new boolean[1];
		Thread engine = new Thread(new Runnable() {
			public void run() {
				result[0] = m_Kernel.runOnUiThread(43);
			}
		});
		engine.start();
		// The blocking form waits for the main looper, so the test calls it from another thread
		// and keeps idling until that thread ends.
		while (engine.isAlive()) {
			idle();
			engine.join(10);
		}
		assertTrue(result[0]);
		assertTrue(engineLog().contains("nativeInvokeOnUIThread(43)"));
	}

	@Test
	public void splashScreenShownAndRemoved() {
		// The splash screen is a popup window shown at create.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(popup.getContentView().findViewById(R.id.splashscreen));
		m_Kernel.getSplashScreen().removeSplashScreen();
		idle();
		assertFalse(popup.isShowing());
		// Removed before the posted show has run: nothing is left on screen.
		m_Kernel.getSplashScreen().showSplashScreen();
		m_Kernel.getSplashScreen().removeSplashScreen();
		idle();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void userInCall() {
		TelephonyManager telephonyManager = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook counts as being in a call.
		shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(m_Kernel.isUserInCall());
		// Without the phone state permission the state can't be read, which counts as no call.
		shadowOf(telephonyManager).setReadPhoneStatePermission(false);
		assertFalse(m_Kernel.isUserInCall());
	}

	@Test
	public void networkAvailable() {
		assertTrue(m_Kernel.isNetworkAvailable());
		// No active network means no network is available.
		shadowOf((ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(m_Kernel.isNetworkAvailable());
	}

	@Test
	public void emailThroughChooser() {
		assertTrue(m_Kernel.sendEmail("player@example.com", "Subject", "Text", "Send with"));
		Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
		// The email goes out through a chooser; the real intent is the chooser's EXTRA_INTENT
		// extra.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:player@example.com", email.getDataString());
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// With activity checking on, no app in the test can handle the chooser, so starting it
		// fails and sendEmail returns false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(m_Kernel.sendEmail("player@example.com", "Subject", "Text", "Send with"));
	}
}
