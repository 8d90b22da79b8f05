package com.belrafen.notemanager;

import android.os.Handler;
import android.view.View;

import com.belrafen.notemanager.model.NoteViewHolder;

/**
 * A tap on a group tag toggles the group id in groupIds and refreshes rows from the holder
 * position up to position plus the group's count.
 */
class ActivityMainList$NoteListAdapter$ItemTagClickListener implements View.OnClickListener {
	final ActivityMainList.NoteListAdapter adapter;
	final NoteViewHolder holder;

	ActivityMainList$NoteListAdapter$ItemTagClickListener(ActivityMainList.NoteListAdapter _adapter, NoteViewHolder _holder) {
		adapter = _adapter;
		holder = _holder;
	}

	@Override
	public void onClick(View view) {
		adapter.mainList.hideMultiSelectBar();
		long groupId = (long) view.getTag();
		int groupCount = adapter.groupCounts.get(groupId);
		int toPos = holder.position + groupCount;
		// remove returns true when the id was present, which marks a second tap.
		boolean secondaryDrag = adapter.groupIds.remove(groupId);
		boolean triggerNotify = true;
		if (!secondaryDrag) {
			adapter.groupIds.add(groupId);
			if (!adapter.mainList.hasActiveFilter) {
				int itemCount = adapter.getItemCount();
				// large lists are reloaded instead of refreshing single items
				if (itemCount > 30 && itemCount - toPos < 30) {
					adapter.mainList.hasActiveFilter = true;
					adapter.mainList.refreshList(true);
					triggerNotify = false;
				}
			}
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new ActivityMainList$NoteListAdapter$ItemTagClickListener$DeselectRunnable(this), 100);
		}
		if (triggerNotify) {
			for (int cnt = holder.position; cnt < toPos; cnt++) {
				adapter.refreshItem(cnt);
			}
		}
	}
}
