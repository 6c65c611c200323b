/*
 * Reports when the soft keyboard appears or disappears. It watches the global layout of a view and
 * compares the root view's height with the window's visible frame. observeKeyboard registers the
 * watch and setListener sets the callback, and both return this so calls can be chained. The
 * callback fires only on a change of state, which is tracked in keyboardVisible.
 */
package com.pelderio.stamp.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityWatcher {

	boolean keyboardVisible = false;
	public interface KeyboardVisibilityListener {
		void onKeyboardVisibilityChanged(boolean keyboardVisible);
	}

	KeyboardVisibilityListener listener;

	public KeyboardVisibilityWatcher setListener(KeyboardVisibilityListener listener) {
		this.listener = listener;
		return this;
	}

	public KeyboardVisibilityWatcher observeKeyboard(View mainView) {
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect visibleFrame = new Rect();

				//visibleFrame will be populated with the coordinates of your view that area still visible.
				mainView.getWindowVisibleDisplayFrame(visibleFrame);

				// Height hidden below the visible frame; for example, a 1920 px root with a
				// visible frame from 0 to 1100 gives 820, which is above 100, so the keyboard
				// counts as shown.
				int heightDiff = mainView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);

				if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
					if (!keyboardVisible) {
						keyboardVisible = true;

						if (listener != null)
							listener.onKeyboardVisibilityChanged(true);
					}
				} else if (keyboardVisible) {
					keyboardVisible = false;

					if (listener != null)
						listener.onKeyboardVisibilityChanged(false);
				}
			}
		});

		return this;
	}
}
