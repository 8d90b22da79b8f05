package com.belrafen.notemanager;

import android.view.View;

/**
 * Listener on the delete icon revealed by a long-click; it does nothing while multi-select mode is
 * on.
 */
class ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleFavouriteClickListener implements View.OnClickListener {

	final ActivityMainList$NoteGridAdapter$ItemLongClickListener longListener;

	ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleFavouriteClickListener(ActivityMainList$NoteGridAdapter$ItemLongClickListener l) {
		longListener = l;
	}

	@Override
	public void onClick(View view) {
		if (!longListener.adapter.mainList.multiSelectMode) {
			if (longListener.adapter.mainList.batchValue) {
				longListener.adapter.mainList.batchValue = false;
				longListener.adapter.mainList.updateActionButtons();
			}
			// The note is stored under its holder position, with batchValue forced false before
			// selectMode 0.
			longListener.adapter.mainList.selectedIds.put(longListener.holder.position, longListener.note.getRowId());
			longListener.adapter.mainList.selectMode(0, false);
		}
	}

}
