/*
 * Keeps the edited checklist field in view: each text change scrolls the note to that field, both
 * during and after the edit.
 */
package com.belrafen.notemanager;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class CheckItemTextWatcher implements TextWatcher {
	@Override
	public void afterTextChanged(Editable s) {
		owner.addNote.scrollToView(text);
	}

	/**
	 * Nothing needs doing before a change; scrolling waits for the new text.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start,
								  int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start,
							  int before, int count) {
		owner.addNote.scrollToView(text);
	}

	final AddCheckItemListener owner;
	final EditText text;
	CheckItemTextWatcher(AddCheckItemListener owner, EditText text) {
		this.owner = owner;
		this.text = text;
	}
}
