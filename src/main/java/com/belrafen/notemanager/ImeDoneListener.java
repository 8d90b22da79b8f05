/*
 * Hides the keyboard when the keyboard's Done action is used on a checklist field.
 */
package com.belrafen.notemanager;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class ImeDoneListener implements TextView.OnEditorActionListener {
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE)
			owner.addNote.hideKeyboard2();

		// Returning false lets the default editor action handling run as well.
		return false;
	}

	final AddCheckItemListener owner;
	ImeDoneListener(AddCheckItemListener owner) {
		this.owner = owner;
	}
}
