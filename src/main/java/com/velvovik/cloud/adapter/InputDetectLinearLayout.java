/*
 * Infers whether the soft keyboard is shown from changes in this layout's height during
 * measurement. A new height below the current one counts as shown, and a larger one counts as
 * hidden. The result is sent as a message to a main-thread handler, which notifies every listener
 * outside the measure pass. Any pending message is removed first, so quick successive changes
 * deliver only the latest.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class InputDetectLinearLayout extends LinearLayout{
	/**
	 * Message codes read by KeyboardHandler.
	 */
	private final int keyboardHiddenMsg = 1;
	private final int keyboardShownMsg = 2;
	
	private Handler handler;
	/**
	 * Listeners are only added; the same listener added twice is notified twice.
	 */
	private ArrayList<KeyboardStateListener> listeners;
	
	public InputDetectLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new KeyboardHandler(this);
		listeners = new ArrayList<KeyboardStateListener>();
	}
	
	public InputDetectLinearLayout(Context context) {
		super(context);
		handler = new KeyboardHandler(this);
		listeners = new ArrayList<KeyboardStateListener>();
	}
	
	final void notifyKeyboardHidden(){
		for(KeyboardStateListener listener : listeners){
			listener.onKeyboardHidden();
		}
	}
	
	final void notifyKeyboardShown(){
		for(KeyboardStateListener listener : listeners){
			listener.onKeyboardShown();
		}
	}
	
	public void addListener(KeyboardStateListener listener){
		listeners.add(listener);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The offered height is compared with the current height: for example 1800 to 1100 means
		// shown, and equal heights post nothing. Before the first layout getHeight is 0, so any
		// positive height posts hidden.
		int heightNew = View.MeasureSpec.getSize(heightMeasureSpec);
		int heightOld = this.getHeight();
		handler.removeMessages(keyboardHiddenMsg);
		handler.removeMessages(keyboardShownMsg);
		if(heightOld > heightNew){
			handler.sendEmptyMessage(keyboardShownMsg);
		}else if(heightOld < heightNew){
			handler.sendEmptyMessage(keyboardHiddenMsg);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Told when the layout shrinks (keyboard shown) or grows back (keyboard hidden).
	 */
	public interface KeyboardStateListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	/**
	 * Delivers the posted keyboard messages to the listeners on the main thread.
	 */
	private static class KeyboardHandler extends Handler {
		/**
		 * A weak reference, so that a pending message does not keep a discarded layout alive;
		 * messages arriving after collection are dropped.
		 */
		private final java.lang.ref.WeakReference<InputDetectLinearLayout> layoutRef;

		KeyboardHandler(InputDetectLinearLayout layout) {
			// Tied to the main looper, so listeners always run on the UI thread.
			super(android.os.Looper.getMainLooper());
			layoutRef = new java.lang.ref.WeakReference<>(layout);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			InputDetectLinearLayout layout = layoutRef.get();
			if (layout == null) {
				return;
			}
			if (msg.what == layout.keyboardShownMsg) {
				layout.notifyKeyboardShown();
			} else if (msg.what == layout.keyboardHiddenMsg) {
				layout.notifyKeyboardHidden();
			}
		}
	}
}
