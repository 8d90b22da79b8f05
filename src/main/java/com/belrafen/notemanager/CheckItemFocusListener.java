/*
 * Reacts to focus changes on a checklist text field: on focus it scrolls the field into view after
 * 100 ms, opens the soft keyboard and marks the note dirty; on focus loss it marks dirty only
 * while the keyboard is still active and accepting text.
 */
package com.belrafen.notemanager;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

class CheckItemFocusListener implements View.OnFocusChangeListener {
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// The delay lets the keyboard open before scrolling, so the field is not left hidden
			// behind it.
			new Handler().postDelayed(new FocusScrollRunnable(this), 100L);

			owner.addNote.inputMethodManager3.showSoftInput(view.findFocus(), 0);

			owner.addNote.dirty = true;
			owner.addNote.checkKeyboardClosed();
		} else if (owner.addNote.inputMethodManager3.isActive() && owner.addNote.inputMethodManager3.isAcceptingText()) {
			owner.addNote.dirty = true;
			owner.addNote.checkKeyboardClosed();
		}
	}

	final AddCheckItemListener owner;
	final EditText text;
	CheckItemFocusListener(AddCheckItemListener owner, EditText text) {
		this.owner = owner;
		this.text = text;
	}
}
