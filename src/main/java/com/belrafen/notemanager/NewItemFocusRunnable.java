/*
 * Deferred step that scrolls a newly added checklist field into view, run 100 ms after the add.
 */
package com.belrafen.notemanager;

import android.widget.EditText;

class NewItemFocusRunnable implements Runnable {
	@Override
	public void run() {
		owner.addNote.scrollToView(text);
	}

	final AddCheckItemListener owner;
	final EditText text;
	NewItemFocusRunnable(AddCheckItemListener owner, EditText text) {
		this.owner = owner;
		this.text = text;
	}
}
