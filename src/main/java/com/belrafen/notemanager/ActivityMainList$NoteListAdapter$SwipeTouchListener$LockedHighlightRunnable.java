package com.belrafen.notemanager;

import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.model.BaseHolder;

/**
 * Runs 800 ms after ACTION_DOWN and briefly tints a row that is still being held.
 */
class ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable implements Runnable {
	final ActivityMainList$NoteListAdapter$SwipeTouchListener touchListener;
	final View itemView;
	
	ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable(ActivityMainList$NoteListAdapter$SwipeTouchListener l, View v) {
		touchListener = l;
		itemView = v;
	}

	@Override
	public void run() {
		// downTime is cleared on release, on a vertical move and on a cancelled swipe, so only a
		// still, unswiped press with no revealed side is tinted.
		if (!touchListener.swiping && touchListener.downTime > 0
				&& !touchListener.holder.isFlagFor(BaseHolder.typeCount) &&
				!touchListener.holder.isFlagFor(BaseHolder.typeNote)) {
			int newColor = ContextCompat.getColor(touchListener.adapter.mainList.activity, R.color.colorBgLocked);
			itemView.setBackgroundColor(newColor);
			itemView.invalidate();
			Handler handler = new Handler();
			handler.postDelayed(new ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable$ColorResetRunnable(this), 200);
		}
	}
}
