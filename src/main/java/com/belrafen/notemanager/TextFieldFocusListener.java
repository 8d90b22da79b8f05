/*
 * Handles focus on the note's main text fields the same way checklist fields are handled: on focus
 * it scrolls the field into view after 50 ms, opens the keyboard and marks the note dirty; on
 * focus loss it marks dirty only while the keyboard is still active and accepting text.
 */
package com.belrafen.notemanager;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

class TextFieldFocusListener implements View.OnFocusChangeListener {
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// The 50 ms delay is shorter than the 100 ms used for checklist items.
			new Handler().postDelayed(new TextFieldScrollRunnable(this), 50L);

			addNote.inputMethodManager3.showSoftInput(view.findFocus(), 0);

			addNote.dirty = true;
			addNote.checkKeyboardClosed();
		} else if (addNote.inputMethodManager3.isActive() && addNote.inputMethodManager3.isAcceptingText()) {
			// respond to keyboard dismissal:
			addNote.dirty = true;
			addNote.checkKeyboardClosed();
		}
	}

	final ActivityAddNote addNote;
	final EditText text;
	TextFieldFocusListener(ActivityAddNote addNote, EditText text) {
		this.addNote = addNote;
		this.text = text;
	}
}
