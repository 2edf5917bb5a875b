/*
 * Wraps the hosting Activity for native code. The constructor registers the single static instance
 * returned by getInstance, applies the orientation lock and creates the text input and splash
 * screen helpers. It then may warn about low memory and installs immersive-mode and inset
 * listeners. Native code calls the public methods, many of which post work to the UI thread, and
 * gets results back through the static native methods: window insets from layout listeners,
 * permission results and UI-thread callbacks. The lock state in m_WasOrientationLocked is
 * refreshed only by calling updateOrientationLock, which reacts only when the system auto-rotate
 * setting changes.
 */
package com.dravaren.spark.kernel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.text.Format;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Kernel {
	/**
	 * Set by the constructor and cleared by destroy, so getInstance returns null before
	 * construction and after destroy.
	 */
	static private Kernel m_Instance = null;
	private final Activity m_Activity;
	private final SplashScreen m_SplashScreen;
	/**
	 * Last seen lock state of the system auto-rotate setting, compared in updateOrientationLock so
	 * the requested orientation changes only on a transition.
	 */
	private boolean m_WasOrientationLocked = false;
	/**
	 * Requested orientation captured at construction, restored by enableRotation when auto-rotate
	 * is switched back on.
	 */
	private int m_ManifestOrientation = 0;
	private TextInput m_TextInput = null;

	static public native void onNativeKeyDown(int keycode);
	static public native void onNativeKeyUp(int keycode);
	static public native void onNativeKeyboardFocusLost();
	static public native void nativeSetComposingText(String text, int cursorPosition);
	static public native void nativeCommitText(String text, int cursorPosition);
	static public native void nativeOnPermissionsRequestResult(int requestCode, String[] permissions, int[] grantResults);
	static public native void nativeInvokeOnUIThread(long userData);
	static public native void nativeSetWindowInsets(int left, int top, int right, int bottom);
	static public native void nativeSetWindowDisplayCutouts(int left, int top, int right, int bottom);

	public Kernel(Activity a) {
		m_Instance = this;
		m_Activity = a;

		// The requested orientation is read before updateOrientationLock can overwrite it. The
		// opposite of the current lock state is stored so the first update always sees a
		// transition: it either pins the current orientation or restores the captured one.
		boolean orientationLocked = isOrientationLocked();
		m_ManifestOrientation = a.getRequestedOrientation();
		m_WasOrientationLocked = !orientationLocked;
		updateOrientationLock();

		m_TextInput = new TextInput(a);
		m_SplashScreen = new SplashScreen(a);

		// Runs during construction, so on a low-memory device the warning, whose dismissal
		// finishes the activity, appears right at startup.
		showLowMemoryWarningIfApplicable();
		ensureImmersiveMode();
	}
	
	static public Kernel getInstance() {
		return m_Instance;
	}
	
	public void start() {
	}
	
	public void stop() {
	}
	
	/**
	 * Reapplies the immersive flags each time the activity resumes; the other lifecycle hooks do
	 * nothing.
	 */
	public void resume() {
		setSystemUiVisibilityMode();
	}
	
	public void pause() {
	}
	
	public void destroy() {
		m_Instance = null;
	}
	
	/**
	 * Can be called from any thread; the flags are applied on the UI thread.
	 */
	public void enterImmersiveMode() {
		m_Activity.runOnUiThread( new Runnable() {
			public void run() {
				setSystemUiVisibilityMode();
			}
		} );
	}

	public boolean hasImmersiveMode() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public Activity getMainActivity() {
		return m_Activity;
	}

	/**
	 * Converts seconds to milliseconds (90 seconds becomes 90000 ms) and formats only the date
	 * part, using the date format from the user's locale settings.
	 */
	public String getFormatedDateWithSystemLocale(long timeInSeconds) {
		long timeInMillis = timeInSeconds * 1000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		Format formater = android.text.format.DateFormat.getDateFormat(m_Activity.getApplicationContext());
		return formater.format(calendar.getTime());
	}

	/**
	 * Builds a one-shot pattern of 16 ms frames, each vibrating for force times 16 ms and resting
	 * for the remainder, with enough frames to cover time seconds. Example: time 0.5 and force
	 * 0.25 give 4 ms on and 12 ms off. That makes (500 / 16 + 0.5) truncated to 31 repetitions, so
	 * a 63-entry pattern starting with a 0 ms delay, and repeat index -1 plays it once.
	 */
	public void startVibrate(float time, float force) {
		Vibrator v = (Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator()) {
			final float expectedFrameTime = 16.0f;
			float milliseconds = time*1000;
			long frameMillisecondsOn = (long)(expectedFrameTime * force);
			long millisecondsOff = (long)expectedFrameTime - frameMillisecondsOn;
			int repetitions = (int)((milliseconds / 16.0f) + 0.5f);
			long[] pattern = new long[repetitions*2+1];
			pattern[0] = 0;
			for (int i=1; i<(repetitions*2); i+=2) {
				pattern[i] = frameMillisecondsOn;
				pattern[i+1] = millisecondsOff;
			}
			v.vibrate(pattern, -1);
		}
	}
	
	public String getUniqueDeviceId() {
		return Security.getUniqueDeviceId(m_Activity);
	}
	
	public String getUniqueDeviceId(String salt) {
		return Security.getUniqueDeviceId(m_Activity, salt);
	}
	
	static public String getRootCertificatesBundle() {
		return Security.getRootCertificatesBundle();
	}
	
	/**
	 * Applies the flags, reapplies them on every system UI visibility change and starts inset
	 * tracking. Below KitKat setSystemUiVisibilityMode returns null, so no listener is installed.
	 */
	private void ensureImmersiveMode() {
		View decorView = setSystemUiVisibilityMode();
		if (decorView != null) {
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					setSystemUiVisibilityMode();
				}
			});

			listenWindowInsets(decorView);
		}
	}

	/**
	 * Returns the decor view so ensureImmersiveMode can attach listeners to it, or null when
	 * immersive mode is unavailable.
	 */
	private View setSystemUiVisibilityMode() {
		if (!hasImmersiveMode()) {
			return null;
		}

		View decorView = m_Activity.getWindow().getDecorView();
		if (decorView != null) {
			decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		return decorView;
	}

	/**
	 * From API 20 the insets listener reports cutout safe insets on API 28 and newer, and
	 * layout-derived insets below that. The insets are returned unchanged so normal dispatch
	 * continues. The global layout listener reports layout-derived insets after every layout pass
	 * on all API levels.
	 */
	private void listenWindowInsets(final View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						applyDisplayCutouts(insets);
					} else {
						applyLayout(view);
					}
					return insets;
				}
			});
		}
		
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				applyLayout(view);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.P)
	private void applyDisplayCutouts(WindowInsets insets) {
		DisplayCutout cutout = insets.getDisplayCutout();
		if (cutout != null) {
			nativeSetWindowDisplayCutouts(
				cutout.getSafeInsetLeft(),
				cutout.getSafeInsetTop(),
				cutout.getSafeInsetRight(),
				cutout.getSafeInsetBottom());
		}
	}

	/**
	 * Computes how far the view's edges sit from the physical screen edges, using real display
	 * metrics that include system bar areas. Example: a 1080x2340 screen, the view at (0, 80) and
	 * a 1080x2200 drawing rect give left 0, top 80, right 1080 - 1080 = 0 and bottom 2340 - 2280 =
	 * 60. Nothing is sent for an empty rect or when the view extends past the right or bottom
	 * screen edge.
	 */
	private void applyLayout(View view) {
		// Get location on screen
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		// Get drawing bounds
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		if (rect.isEmpty()) {
			return;
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		m_Activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

		final int screenHeight = displayMetrics.heightPixels;
		final int screenWidth = displayMetrics.widthPixels;

		rect.left += location[0];
		rect.top += location[1];
		// From here right and bottom hold distances to the screen edges rather than coordinates;
		// each is computed from the unmodified right or bottom extent.
		rect.right = screenWidth - (location[0] + rect.right);
		rect.bottom = screenHeight - (location[1] + rect.bottom);

		if (rect.right < 0 || rect.bottom < 0) {
			return;
		}
		
		nativeSetWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
	}

	public boolean isOrientationReversed() {
		boolean isReversed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			int rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
			// Only rotations 0 and 90 count as not reversed; any other value reports reversed.
			isReversed = rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90;
		}
		return isReversed;
	}

	/**
	 * Returns the raw Surface rotation constant, or -1 before API 8 where the rotation is not
	 * read.
	 */
	public int getInterfaceOrienatation() {
		int orientation = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			orientation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
		}

		return orientation;
	}

	/**
	 * Maps square or unknown configurations to ORIENTATION_UNDEFINED, so callers only ever see
	 * portrait, landscape or undefined.
	 */
	public int getSurfaceOrienatation() {
		int orientation = m_Activity.getResources().getConfiguration().orientation;

		if (Configuration.ORIENTATION_PORTRAIT != orientation &&
			Configuration.ORIENTATION_LANDSCAPE != orientation)
		{
			orientation = Configuration.ORIENTATION_UNDEFINED;
		}

		return orientation;
	}

	/**
	 * Auto-rotate off, or the setting missing (default 0), counts as locked.
	 */
	private boolean isOrientationLocked() {
		return (Settings.System.getInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
	}

	/**
	 * Acts only when the lock state flips: locking pins the current orientation and unlocking
	 * restores the captured one. Repeated calls with no change do nothing.
	 */
	public void updateOrientationLock() {
		boolean isLocked = isOrientationLocked();
		
		if (isLocked && !m_WasOrientationLocked)
		{
			disableRotation();
		}
		else if (!isLocked && m_WasOrientationLocked)
		{
			enableRotation();
		}
		
		m_WasOrientationLocked = isLocked;
	}

	private void enableRotation() {
		m_Activity.setRequestedOrientation(m_ManifestOrientation);
	}

	/**
	 * Pins whichever orientation the device currently shows, including its reverse variant. Before
	 * API 8 only the non-reverse value is requested, and any configuration other than portrait or
	 * landscape leaves the request unchanged.
	 */
	private void disableRotation() {
		switch (m_Activity.getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				int rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
				// In portrait, rotations 90 and 180 request reverse portrait and all others portrait;
				// in landscape, rotations 0 and 90 request landscape and the rest reverse landscape.
				if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180))
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				else
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			else
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				int rotation = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
				if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90))
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else
				{
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			else
			{
				m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
	}

	/**
	 * Initializes the Slook SDK and queries feature 6; a device the SDK does not support throws
	 * SsdkUnsupportedException, which yields false.
	 */
	public boolean hasGalaxyNoteEdge() {
		Slook slook = new Slook();
		try {
			slook.initialize(m_Activity);
			return slook.isFeatureEnabled(6);
		} catch (SsdkUnsupportedException e) { }
		return false;
	}
	
	/**
	 * Prefers the ActivityManager total, which is 0 on failure or before API 16, and falls back to
	 * /proc/meminfo; 0 means both sources failed.
	 */
	public long getTotalMemorySize() {
		long totalMemorySize = getTotalMemoryFromActivityManager();
		if (0 == totalMemorySize) {
			totalMemorySize = getTotalMemorySizeFromProc();
		}
		return totalMemorySize;
	}
	
	/**
	 * The threshold is 300 MiB, 314572800 bytes; an unknown size of 0 is never treated as low.
	 */
	public boolean isLowMemoryDevice() {
		final long totalMemSize = getTotalMemorySize();
		final long lowMemoryLimitInBytes = 300 * 1024 * 1024;
		return 0 < totalMemSize && totalMemSize < lowMemoryLimitInBytes;
	}
	
	/**
	 * Builds the dialog on the UI thread, so this may be called from any thread.
	 */
	public void showLowMemoryWarning() {
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				doShowLowMemoryWarning();
			}
		});
	}
	
	public void showLowMemoryWarningIfApplicable() {
		if (isLowMemoryDevice()) {
			showLowMemoryWarning();
		}
	}
	
	public void setKeepScreenOn(boolean flag) {
		doSetKeepScreenOn(flag);
	}
	
	public boolean hasPermission(String Permission) {
		if (ContextCompat.checkSelfPermission(m_Activity, Permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Receives the system's permission result from the activity and forwards it unchanged to
	 * native code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		nativeOnPermissionsRequestResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * From API 23 the system dialog answers later through onRequestPermissionsResult. Earlier,
	 * permissions are granted at install time, so each is checked now and the result reaches the
	 * same native callback before this method returns.
	 */
	public void requestPermissions(int requestCode, String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(m_Activity, permissions, requestCode);
		} else {
			int[] grantResults = new int[permissions.length];
			for (int i = 0; i < permissions.length; ++i) {
				grantResults[i] = (hasPermission(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			}
			onRequestPermissionsResult(requestCode, permissions.clone(), grantResults);
		}
	}

	public boolean shouldShowRequestPermissionRationale (String Permission)
	{
		return (ActivityCompat.shouldShowRequestPermissionRationale(m_Activity, Permission));
	}

	/**
	 * Blocks the calling thread until the native callback has run on the UI thread, then returns
	 * true. If the wait is interrupted or the callback throws, the exception is swallowed and
	 * false is returned. Called on the UI thread itself, Activity.runOnUiThread runs the task
	 * immediately, so get does not wait.
	 */
	public boolean runOnUiThread(final long userData) {
		class Task implements Callable<Boolean> {
			public Boolean call() throws Exception {
				nativeInvokeOnUIThread(userData);
				return true;
			}
		}

		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Task());
		m_Activity.runOnUiThread(futureTask);
		boolean res = false;

		try
		{
			res = futureTask.get().booleanValue();
		}
		catch (Exception ignored)
		{
		}

		return res;
	}

	/**
	 * Posts the native callback without waiting; when already on the UI thread it runs before this
	 * method returns.
	 */
	public void runOnUiThreadAsync(final long userData) {
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				nativeInvokeOnUIThread(userData);
			}
		});
	}

	public WebHost createWebHost() {
		return new WebHost(m_Activity);
	}
	
	public AlertDialog createAlertDialog(String title, String msg, int flags, String[] buttons) {
		return new AlertDialog(m_Activity, title, msg, flags, buttons);
	}
	
	public SplashScreen getSplashScreen() {
		return m_SplashScreen;
	}

	/**
	 * Ringing and off-hook both count as in a call.
	 */
	public boolean isUserInCall() {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE));
			final int callState = telephonyManager.getCallState();
			return TelephonyManager.CALL_STATE_IDLE != callState;
		} catch (Exception e) {
			// If the TelephonyManager isn't available. That would mean that "no user is in a call".
		}
	
		return false;
	}
	
	public void showTextInput(int x, int y, int w, int h) {
		m_TextInput.showTextInput(x, y, w, h);
	}
	
	public void hideTextInput() {
		m_TextInput.hideTextInput();
	}
	
	public boolean isKeyboardVisible() {
		return m_TextInput.isVisible();
	}
	
	/**
	 * A connection still being set up already counts as available; errors are printed and report
	 * false.
	 */
	public boolean isNetworkAvailable() {
		boolean ret = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			ret = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Opens a chooser over mailto handlers and returns false only when no activity can start it,
	 * true otherwise, even if the user cancels afterwards.
	 */
	public boolean sendEmail(String receiver, String subject, String text, String selectAppPromptTitle) {
		boolean emailIntentAvailable = true;
		Intent emailIntent  = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", receiver)));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		try
		{
			m_Activity.startActivity(Intent.createChooser(emailIntent, selectAppPromptTitle));
		}
		catch (ActivityNotFoundException ex)
		{
			emailIntentAvailable = false;
		}
		return emailIntentAvailable;
	}
	
	/**
	 * Sets both the content view's keep-screen-on flag and the window flag on the UI thread, so
	 * the screen stays on while either is set.
	 */
	private void doSetKeepScreenOn(final boolean flag)
	{
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				Window window = m_Activity.getWindow();
				View view = null;
				if (window != null) {
					view = window.findViewById(android.R.id.content);
				}
				if (view != null) {
					view.setKeepScreenOn(flag);
				}
				if (flag)
					m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * The app ends whichever way the dialog closes: OK, back or a touch outside all lead to
	 * finish, because the dismiss listener runs on every dismissal.
	 */
	private void doShowLowMemoryWarning() {
		final String buttonOk = m_Activity.getString(android.R.string.ok);
		final String appName = m_Activity.getString(R.string.app_name);
		final String message = m_Activity.getString(R.string.low_memory_warning, appName);
		
		android.app.AlertDialog lowMemoryAlertDialog = new android.app.AlertDialog.Builder(m_Activity).create();
		lowMemoryAlertDialog.setMessage(message);
		lowMemoryAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				m_Activity.finish();
			}
		});
		lowMemoryAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				m_Activity.finish();
			}
		});
		lowMemoryAlertDialog.setCancelable(true);
		lowMemoryAlertDialog.setCanceledOnTouchOutside(true);
		lowMemoryAlertDialog.show();
	}
	
	private long getTotalMemoryFromActivityManager() {
		long totalMemory = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) m_Activity.getSystemService( Context.ACTIVITY_SERVICE );
				activityManager.getMemoryInfo( memoryInfo );

				// totalMem is read reflectively; a missing field or any other failure leaves the
				// result at 0.
				Field totalMemoryField = ActivityManager.MemoryInfo.class.getField("totalMem");
				totalMemory = totalMemoryField.getLong(memoryInfo);
			} catch (Exception ignored) {
			}
		}
		return totalMemory;
	}
	
	/**
	 * Parses the first line of /proc/meminfo, for example "MemTotal: 2048000 kB". It takes the
	 * second whitespace-separated token in kB and multiplies by 1024, here giving 2097152000
	 * bytes. Any read or parse failure returns 0.
	 */
	private long getTotalMemorySizeFromProc() {
		long totalMemorySize = 0;
		final String procPath = "/proc/meminfo";
		try {
			FileReader fileReader = new FileReader(procPath);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			String meminfoString = bufferedReader.readLine();
			String[] splitStrings = meminfoString.split("\\s+");
			totalMemorySize = Integer.valueOf(splitStrings[1]).intValue() * 1024L;
			bufferedReader.close();
		} catch (Exception ignored) {
		}
		return totalMemorySize;
	}
}
