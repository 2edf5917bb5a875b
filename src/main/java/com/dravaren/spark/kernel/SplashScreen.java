/*
 * Shows a full-screen image in a popup window above the activity until removed, scaling the image
 * with a matrix based on the screen height. showSplashScreen posts the work to the content view's
 * queue and removeSplashScreen dismisses on the UI thread. Both share m_ShowPending and
 * m_PopupWindow under the object's lock, so a removal that arrives before the posted work runs
 * cancels it. Showing replaces the activity's content view with an empty layout that serves as the
 * popup's anchor.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class SplashScreen {
	private Activity m_Activity = null;
	private PopupWindow m_PopupWindow = null;
	private boolean m_ShowPending = false;

	public SplashScreen(Activity a) {
		m_Activity = a;
	}
	
	/**
	 * Only one popup is created per show; a second call before the posted runnable runs posts
	 * nothing, and a remove before it runs cancels it.
	 */
	public synchronized void showSplashScreen() {
		if (null == m_PopupWindow && !m_ShowPending) {
			m_ShowPending = true;
			m_Activity.findViewById(android.R.id.content).post(new Runnable() {
				public void run() {
					LayoutInflater inflater = LayoutInflater.from(m_Activity);
					View view = inflater.inflate(R.layout.splashscreen,	null);

					// The popup is built before taking the lock and simply dropped if
					// removeSplashScreen cleared the pending flag in the meantime.
					final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
					synchronized (SplashScreen.this) {
						if (!m_ShowPending)
							return;
						m_ShowPending = false;
						m_PopupWindow = popupWindow;
					}

					LinearLayout mainLayout = new LinearLayout(m_Activity);
					ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 0, 0, 0);
					m_Activity.setContentView(mainLayout, params);

					popupWindow.update();

					popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

					// The popup has its own window, so the immersive flags are applied to its root
					// view too, and the following update applies them.
					setSystemUiVisilityMode(popupWindow.getContentView().getRootView());
					popupWindow.update();
					
					ImageView imageView = view.findViewById(R.id.splashscreen);
					Drawable drawable = imageView.getDrawable();
					int drawableWidth = drawable.getIntrinsicWidth();
					int drawableHeight = drawable.getIntrinsicHeight();
					Display display = m_Activity.getWindowManager().getDefaultDisplay();
					Point screenSize = new Point();
					display.getRealSize(screenSize);
					int screenWidth = screenSize.x;
					int screenHeight = screenSize.y;
					// Swaps so the width is the longer side, giving the landscape size.
					if (screenWidth < screenHeight) {
						final int temp = screenWidth;
						screenWidth = screenHeight;
						screenHeight = temp;
					}
					float drawableAspect = (drawableHeight > 0) ? (float)drawableWidth / (float)drawableHeight : 1.0f;
					float screenAspect = (screenHeight > 0) ? (float)screenWidth / (float)screenHeight : 1.0f;
					Matrix matrix = new Matrix();
					// Wider screen: scale to the screen height, then stretch horizontally by the
					// aspect ratio so the image spans exactly the screen width. Example: a
					// 1000x1000 image on 2340x1080 gives sy 1.08 and sx 2.34.
					if (screenAspect > drawableAspect) {
						float sy = (float)screenHeight / (float)drawableHeight;
						float sx = sy * (screenAspect / drawableAspect); 
						matrix.setScale(sx, sy);
					} else {
						float sy = (float)screenHeight / (float)drawableHeight;
						float sx = sy;
						matrix.setTranslate(drawableWidth * -0.5f, drawableHeight * -0.5f);
						matrix.postScale(sx, sy);
						matrix.postTranslate(screenWidth * 0.5f, screenHeight * 0.5f);
					}
					imageView.setImageMatrix(matrix);
				}
			});
		}
	}

	/**
	 * The pending flag and the field are cleared under the lock before the dismiss is posted, so a
	 * later show can create a new popup at once.
	 */
	public synchronized void removeSplashScreen() {
		m_ShowPending = false;
		if (null != m_PopupWindow) {
			final PopupWindow popupWindow = m_PopupWindow;
			m_PopupWindow = null;
			Runnable dismissRunnable = new Runnable() {
				public void run() {
					popupWindow.dismiss();
				}
			};
			m_Activity.runOnUiThread(dismissRunnable);
		}
	}
	
	private void setSystemUiVisilityMode(View view) {
		if (null != view && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
