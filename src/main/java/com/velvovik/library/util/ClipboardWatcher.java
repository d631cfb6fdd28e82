/*
 * attachTo, or its alias attach, hooks an edit box's delete key and registers one clipboard
 * listener for this watcher; release removes that listener. Both behaviours treat char 1 as the
 * marker that ends a mention.
 */
package com.velvovik.library.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Watches the clipboard and the delete key for an edit box holding mentions: copied text loses
 * the mention markers, and a backspace after a mention deletes the whole mention.
 */
public class ClipboardWatcher {
	private Context context;
	private ClipboardManager clipboardManager;
	private ClipChangeListener listener;

	public ClipboardWatcher(Context context) {
		this.context = context;
		clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public void attachTo(EditText editText) {
		// setOnKeyListener replaces any key listener already on the edit box; returning false
		// still lets the box apply its own handling of the key.
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					deleteMention((EditText) v);
				}
				return false;
			}
		});

		registerListener();
	}

	// A backspace right after a mention marker removes the text following the last '@'
	private void deleteMention(EditText editText) {
		// Runs only when nothing is selected, and looks only at the text up to the cursor. E.g.
		// with hi @bob, then the marker, and the cursor at the end, everything after @ is removed,
		// leaving hi @.
		if (editText.getSelectionStart() == editText.getSelectionEnd()) {
			String text = editText.getText().toString().substring(0, editText.getSelectionEnd());
			if (text.endsWith(String.valueOf((char) 1))) {
				int index = text.lastIndexOf("@");
				if (index > -1) {
					editText.getText().delete(index + 1, text.length());
				}
			}
		}
	}

	private void registerListener() {
		// Removing the previous listener first keeps repeated attach calls from stacking listeners
		// on the clipboard.
		if (listener != null) {
			clipboardManager.removePrimaryClipChangedListener(listener);
		}
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		listener = new ClipChangeListener();
		clipboardManager.addPrimaryClipChangedListener(listener);
	}

	public void attach(EditText editText) {
		attachTo(editText);
	}

	public void unregisterListener() {
		clipboardManager.removePrimaryClipChangedListener(listener);
	}

	public void release() {
		if (listener != null) {
			unregisterListener();
		}
	}

	class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
		@Override
		public void onPrimaryClipChanged() {
			ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData.Item item = cmb.getPrimaryClip().getItemAt(0);
			CharSequence sequence = item.getText();
			if (sequence == null) {
				return;
			}
			// The listener removes itself while it writes the filtered text back, so its own
			// clipboard write does not trigger it again, and then re-registers.
			cmb.removePrimaryClipChangedListener(this);

			CharSequence filterSequence = sequence.toString().replace(String.valueOf((char) 1), " ");
			TextFormatter.copyToClipboard(context, filterSequence.toString());

			cmb.addPrimaryClipChangedListener(this);
		}
	}

}
