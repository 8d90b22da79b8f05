package com.belrafen.notemanager;

import com.belrafen.notemanager.utils.AppSettings;

/**
 * Removes the locked highlight 200 ms after it was applied.
 */
class ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable$ColorResetRunnable implements Runnable {
	final ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable lockedRunnable;
	ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable$ColorResetRunnable(ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable l) {
		lockedRunnable = l;
	}

	@Override
	public void run() {
		// Uses the note's style level as the colour only when cell colours are on and the note's
		// style is enabled; otherwise it uses the list's cell colour.
		if (AppSettings.cellBgColor && lockedRunnable.touchListener.note.isStyleEnabled()) {
			int newColor = lockedRunnable.touchListener.note.getStyleLevel();
			lockedRunnable.itemView.setBackgroundColor(newColor);
		} else {
			lockedRunnable.itemView.setBackgroundColor(lockedRunnable.touchListener.adapter.mainList.cellColor);
		}
		lockedRunnable.itemView.invalidate();
	}
}
