/*
 * Deferred step posted by TextFieldFocusListener that scrolls its text field into view.
 */
package com.belrafen.notemanager;

class TextFieldScrollRunnable implements Runnable {
	@Override
	public void run() {
		owner.addNote.scrollToView(owner.text);
	}

	final TextFieldFocusListener owner;
	TextFieldScrollRunnable(TextFieldFocusListener owner) {
		this.owner = owner;
	}
}
