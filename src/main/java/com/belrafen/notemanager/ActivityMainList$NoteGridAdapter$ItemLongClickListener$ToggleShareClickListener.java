package com.belrafen.notemanager;

import android.view.View;

/**
 * Listener on the archive icon revealed by a long-click; it acts only when multi-select mode is
 * off.
 */
class ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleShareClickListener implements View.OnClickListener {

	final ActivityMainList$NoteGridAdapter$ItemLongClickListener longListener;

	ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleShareClickListener(ActivityMainList$NoteGridAdapter$ItemLongClickListener l) {
		longListener = l;
	}

	@Override
	public void onClick(View view) {
		if (!longListener.adapter.mainList.multiSelectMode) {
			longListener.adapter.pendingSelectId = longListener.note.getRowId();
			if (longListener.adapter.mainList.inTrash) {
				if (!longListener.adapter.mainList.batchValue) {
					longListener.adapter.mainList.batchValue = true;
					longListener.adapter.mainList.updateActionButtons();
				}
				// In trash, batchValue is forced true and selectMode gets 0; elsewhere batchValue
				// follows usesSecondSortKey and selectMode gets 1. Buttons refresh only when
				// batchValue changes.
				longListener.adapter.mainList.selectMode(0, false);
			} else {
				if (longListener.adapter.mainList.batchValue != longListener.note.usesSecondSortKey()) {
					longListener.adapter.mainList.batchValue = longListener.note.usesSecondSortKey();
					longListener.adapter.mainList.updateActionButtons();
				}
				longListener.adapter.mainList.selectMode(1, false);
			}
		}
	}

}
