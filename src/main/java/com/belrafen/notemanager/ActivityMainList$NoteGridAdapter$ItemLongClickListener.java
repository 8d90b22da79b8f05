package com.belrafen.notemanager;

import android.view.View;

import com.belrafen.notemanager.model.GridNoteViewHolder;
import com.belrafen.notemanager.model.NoteModel;

/**
 * A long-click on a grid cell toggles its inline action bar for that note.
 */
class ActivityMainList$NoteGridAdapter$ItemLongClickListener implements View.OnLongClickListener {
	final ActivityMainList.NoteGridAdapter adapter;
	final GridNoteViewHolder holder;
	final NoteModel note;

	ActivityMainList$NoteGridAdapter$ItemLongClickListener(ActivityMainList.NoteGridAdapter _adapter, GridNoteViewHolder _holder, NoteModel _note) {
		adapter = _adapter;
		holder = _holder;
		note = _note;
	}

	@Override
	public boolean onLongClick(View view) {
		adapter.mainList.hideMultiSelectBar();
		// While the grid has changed, the long-click is left unconsumed.
		if (adapter.mainList.gridChanged) return false;

		if (!adapter.mainList.multiSelectMode) {
			// A second long-click hides the bar. Opening it shows the archive and delete icons,
			// hides the checkbox and attaches new listeners bound to this note.
			if (holder.massSelection.getVisibility() == View.VISIBLE) {
				holder.massSelection.setVisibility(View.GONE);
			} else {
				holder.massSelection.setVisibility(View.VISIBLE);
				holder.archiveIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.multiSeparator.setVisibility(View.VISIBLE);
				holder.multiCheckbox.setVisibility(View.GONE);

				ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleShareClickListener shareListener
						= new ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleShareClickListener(this);
				holder.archiveIcon.setOnClickListener(shareListener);

				ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleFavouriteClickListener favListener
						= new ActivityMainList$NoteGridAdapter$ItemLongClickListener$ToggleFavouriteClickListener(this);
				holder.deleteIcon.setOnClickListener(favListener);
			}
		}
		// Consumed even when multi-select mode makes it a no-op.
		return true;
	}

}
