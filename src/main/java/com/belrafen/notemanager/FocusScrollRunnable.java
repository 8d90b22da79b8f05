/*
 * Deferred step posted by CheckItemFocusListener that scrolls its focused text field into view.
 */
package com.belrafen.notemanager;

class FocusScrollRunnable implements Runnable {
	@Override
	public void run() {
		owner.owner.addNote.scrollToView(owner.text);
	}

	final CheckItemFocusListener owner;
	FocusScrollRunnable(CheckItemFocusListener owner) {
		this.owner = owner;
	}
}
