package com.belrafen.notemanager;

/**
 * Posted 100 ms after a second tap on a group tag; it passes the holder's position to the list
 * view's h.
 */
class ActivityMainList$NoteListAdapter$ItemTagClickListener$DeselectRunnable implements Runnable {

	final ActivityMainList$NoteListAdapter$ItemTagClickListener itemTagListener;

	ActivityMainList$NoteListAdapter$ItemTagClickListener$DeselectRunnable(ActivityMainList$NoteListAdapter$ItemTagClickListener l) {
		itemTagListener = l;
	}

	@Override
	public void run() {
		itemTagListener.adapter.mainList.listView.h(itemTagListener.holder.position);
	}
}
