package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * A bare view that takes the soft keyboard's input and forwards each edit to the engine. The
 * engine keeps the text itself.
 */
public class TextInput {
	private final Activity m_Activity;
	private View m_View = null;
	// Set on the caller's thread, so the engine reads the new state at once.
	private volatile boolean m_Visible = false;

	public TextInput(Activity a) {
		m_Activity = a;
	}

	/**
	 * x, y, w and h are pixels within the decor view. A repeated show moves and resizes the same
	 * view.
	 */
	public void showTextInput(final int x, final int y, final int w, final int h) {
		m_Visible = true;
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// Made once and reused across shows.
				if (null == m_View) {
					m_View = createView();
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				// The decor view is used since SplashScreen replaces the content view.
				if (null == m_View.getParent()) {
					((ViewGroup) m_Activity.getWindow().getDecorView()).addView(m_View, params);
				} else {
					m_View.setLayoutParams(params);
				}
				// Focus comes first, since the keyboard is only shown for the focused view.
				m_View.requestFocus();
				((InputMethodManager) m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(m_View, 0);
			}
		});
	}

	public void hideTextInput() {
		// Cleared first, so the focus lost by removing the view is not reported to the engine.
		m_Visible = false;
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing if the view was never shown or is already removed, so a repeated
				// hide has no effect.
				if (null != m_View && null != m_View.getParent()) {
					((InputMethodManager) m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_View.getWindowToken(), 0);
					((ViewGroup) m_View.getParent()).removeView(m_View);
				}
			}
		});
	}

	public boolean isVisible() {
		return m_Visible;
	}

	private View createView() {
		View view = new View(m_Activity) {
			@Override
			public boolean onCheckIsTextEditor() {
				// Makes the input method treat this bare view as a text field.
				return true;
			}

			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
				outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
				// No extract UI, so the keyboard never covers the game with a full-screen editor.
				outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
				// The engine holds the text; the done action arrives as an enter key press.
				return new BaseInputConnection(this, false) {
					@Override
					public boolean setComposingText(CharSequence text, int cursorPosition) {
						Kernel.nativeSetComposingText(text.toString(), cursorPosition);
						return true;
					}

					@Override
					public boolean commitText(CharSequence text, int cursorPosition) {
						Kernel.nativeCommitText(text.toString(), cursorPosition);
						return true;
					}

					@Override
					public boolean sendKeyEvent(KeyEvent event) {
						if (KeyEvent.ACTION_DOWN == event.getAction()) {
							Kernel.onNativeKeyDown(event.getKeyCode());
						} else if (KeyEvent.ACTION_UP == event.getAction()) {
							Kernel.onNativeKeyUp(event.getKeyCode());
						}
						// Every key event counts as handled, including actions other than down and
						// up.
						return true;
					}

					@Override
					public boolean deleteSurroundingText(int beforeLength, int afterLength) {
						// Each character deleted before the cursor is a delete key press.
						for (int i = 0; i < beforeLength; ++i) {
							Kernel.onNativeKeyDown(KeyEvent.KEYCODE_DEL);
							Kernel.onNativeKeyUp(KeyEvent.KEYCODE_DEL);
						}
						return true;
					}
				};
			}

			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Back, which closes the keyboard, is reported through the focus it loses.
				if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
					clearFocus();
				}
				// Still passed on, so the system closes the keyboard too.
				return super.onKeyPreIme(keyCode, event);
			}

			@Override
			protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
				if (!gainFocus && m_Visible) {
					// The view and keyboard go first, then the engine hears of the loss.
					// hideTextInput clears m_Visible, so this runs once per loss.
					hideTextInput();
					Kernel.onNativeKeyboardFocusLost();
				}
			}
		};
		// Without this, requestFocus fails in touch mode and no keyboard opens.
		view.setFocusableInTouchMode(true);
		return view;
	}
}
