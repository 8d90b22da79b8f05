package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.belrafen.notemanager.model.BaseHolder;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.NoteViewHolder;
import com.belrafen.notemanager.utils.AppSettings;

import java.util.Date;

/**
 * Per-row touch handler. A horizontal drag widens one side's swipe view up to dragOffset, release
 * snaps it open or shut, and a tap opens the note; a hold over one second opens it for editing.
 */
class ActivityMainList$NoteListAdapter$SwipeTouchListener implements View.OnTouchListener {
	final ActivityMainList.NoteListAdapter adapter;
	final NoteViewHolder holder;
	final NoteModel note;
	float downX;
	float downY;
	boolean swiping;
	int swipeSide;
	/**
	 * Millisecond time of ACTION_DOWN, or 0 when no press is pending; the highlight and
	 * hold-to-edit both require it above 0.
	 */
	long downTime;

	ActivityMainList$NoteListAdapter$SwipeTouchListener(ActivityMainList.NoteListAdapter _adapter, NoteViewHolder _holder, NoteModel _note) {
		adapter = _adapter;
		holder  = _holder;
		note = _note;
		swiping = false;
		swipeSide = -1;
		downTime = 0;
	}

	/**
	 * Collapses one side and restores its separators; marginView returns only when not grouping
	 * and reorderFirst is not 3.
	 */
	private void resetItem(int iconSide) {
		holder.swipeSeparatorTop.setVisibility(View.GONE);
		holder.swipeSeparatorBottom.setVisibility(View.GONE);
		if (!holder.primaryDragging) {
			holder.separatorTop.setVisibility(View.VISIBLE);
		}
		if (holder.secondaryDragging) {
			holder.separatorBottom.setVisibility(View.VISIBLE);
		}
		holder.getIconViewFor(iconSide).setVisibility(View.INVISIBLE);
		holder.setSelectionFlag(iconSide, false);
		if (!adapter.grouping && AppSettings.reorderFirst != 3) {
			holder.marginView.setVisibility(View.VISIBLE);
		}
		adapter.setWidth(holder.getSwipeViewFor(iconSide), 0);
	}

	/**
	 * Pins the side fully open at dragOffset width and hides the margin.
	 */
	private void revealItem(int iconSide) {
		holder.getIconViewFor(iconSide).setVisibility(View.VISIBLE);
		holder.setSelectionFlag(iconSide, true);
		holder.marginView.setVisibility(View.GONE);
		adapter.setWidth(holder.getSwipeViewFor(iconSide), adapter.mainList.dragOffset);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			adapter.mainList.hideMultiSelectBar();
			downX  = event.getX();
			downY  = event.getY();
			swiping = false;
			// Starting from the current selection state lets a drag resize a side that is already
			// revealed.
			swipeSide = holder.getSelectionState();
			downTime = new Date().getTime();
			Handler handler = new Handler();
			handler.postDelayed(new ActivityMainList$NoteListAdapter$SwipeTouchListener$LockedHighlightRunnable(this, view), 800);
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			float deltaXraw = downX - event.getX();
			// deltaX is the distance without direction; deltaXraw is positive when the finger has
			// moved left.
			float deltaX = Math.abs(Math.abs(downX) - Math.abs(event.getX()));
			float deltaY = Math.abs(Math.abs(downY) - Math.abs(event.getY()));
			// A mostly vertical move over 5 px goes to the list for scrolling and cancels
			// hold-to-edit.
			if (deltaY > 5 && deltaY > deltaX) {
				downTime = 0;
				return false;
			}
			if (deltaXraw == 0 && holder.getSelectionState() == BaseHolder.typeNone) {
				swipeSide = -1;
			}
			// A horizontal move must exceed 5 px before it counts as a swipe.
			if (deltaX > 5) {
				swiping = true;
				// Only one row is swiped at a time, so the previous row's swipe views are
				// collapsed.
				if (adapter.currentHolder != null && holder.position != adapter.currentHolder.position) {
					// handle previous item
					adapter.setWidth(adapter.currentHolder.swipeStartView, 0);
					adapter.setWidth(adapter.currentHolder.swipeEndView, 0);
					adapter.currentHolder.swipeSeparatorTop.setVisibility(View.GONE);
					adapter.currentHolder.swipeSeparatorBottom.setVisibility(View.GONE);
					if (!adapter.currentHolder.primaryDragging) {
						adapter.currentHolder.separatorTop.setVisibility(View.VISIBLE);
					}
					if (adapter.currentHolder.secondaryDragging) {
						adapter.currentHolder.separatorBottom.setVisibility(View.VISIBLE);
					}
				}
				adapter.currentHolder = holder;
				// The side is chosen once per gesture: a rightward drag gives typeCount and a
				// leftward drag gives typeNote, swapped for RTL.
				if (swipeSide == BaseHolder.typeNone) {
					if (downX - event.getX() < 0) {
						swipeSide = BaseHolder.typeCount;
						if (AppSettings.useRTL) {
							swipeSide = BaseHolder.typeNote;
						}
					} else if (deltaXraw > 0) {
						swipeSide = BaseHolder.typeNote;
						if (AppSettings.useRTL) {
							swipeSide = BaseHolder.typeCount;
						}
					}
				}
				int width;
				View touchView = holder.getSwipeViewFor(swipeSide);
				width = touchView.getLayoutParams().width;
				// The width changes by the total displacement since down and is clamped to
				// 0..dragOffset; e.g. width 150 with deltaXraw -80 on the typeCount side gives
				// 230, clamped to a dragOffset of 200.
				int diff;
				if (AppSettings.useRTL) {
					if (swipeSide == BaseHolder.typeNote) {
						diff = (int) ((width) - deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.mainList.dragOffset) { diff = adapter.mainList.dragOffset; }
						adapter.setWidth(touchView, diff);
					} else {
						diff = (int) ((width) + deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.mainList.dragOffset) { diff = adapter.mainList.dragOffset; }
						adapter.setWidth(touchView, diff);
					}
				} else {
					if (swipeSide == BaseHolder.typeCount) {
						diff = (int) ((width) - deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.mainList.dragOffset) { diff = adapter.mainList.dragOffset; }
						adapter.setWidth(touchView, diff);
					} else {
						diff = (int) ((width) + deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.mainList.dragOffset) { diff = adapter.mainList.dragOffset; }
						adapter.setWidth(touchView, diff);
					}
				}
				// show or hide icon image depending on swipe length
				if (diff < adapter.mainList.resources.getDimension(R.dimen.icon_action)) {
					holder.getIconViewFor(swipeSide).setVisibility(View.INVISIBLE);
				} else {
					holder.getIconViewFor(swipeSide).setVisibility(View.VISIBLE);
				}
				holder.swipeSeparatorTop.setVisibility(View.VISIBLE);
				holder.swipeSeparatorBottom.setVisibility(View.VISIBLE);
				holder.separatorTop.setVisibility(View.GONE);
				holder.separatorBottom.setVisibility(View.GONE);
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			if (swiping) {
				swiping = false;
				View touchView = holder.getSwipeViewFor(swipeSide);
				int width = touchView.getLayoutParams().width;
				// On release the side opens only above half of dragOffset, e.g. above 100 for 200.
				if (width > adapter.mainList.dragOffset / 2) {
					revealItem(swipeSide);
				} else {
					resetItem(swipeSide);
				}
			} else {
				adapter.mainList.hideMultiSelectBar();
				// A tap while a side is revealed only closes both sides and opens nothing.
				if (holder.isFlagFor(BaseHolder.typeCount) || holder.isFlagFor(BaseHolder.typeNote)) {
					resetItem(BaseHolder.typeCount);
					resetItem(BaseHolder.typeNote);
				} else {
					Intent intent;
					// Stores the tapped position in the static lastScrollPosition before leaving
					// the list.
					ActivityMainList.lastScrollPosition = holder.position;
					// A hold over 1000 ms on a non-archived note opens ActivityAddNote with
					// request code 2; otherwise ActivityShowNote opens with request code 5.
					if (!note.isArchived() && downTime > 0 && new Date().getTime() - downTime > 1000) {
						// show as editable if the user is holding down for a while
						view.getBackground().clearColorFilter();
						view.invalidate();
                        intent = new Intent(adapter.mainList.activity, ActivityAddNote.class);
                        intent.putExtra("note_id", note.getRowId());
                        adapter.mainList.startActivityForResult(intent, 2);
					} else {
						intent = new Intent(adapter.mainList.getBaseContext(), ActivityShowNote.class);
						intent.putExtra("note_id", note.getRowId());
						if (AppSettings.noteNavigation) {
							intent.putExtra("navPos", holder.position);
							intent.putExtra("pinboardNav", adapter.grouping);
						}
						if (!adapter.mainList.searchQuery2.isEmpty()) {
							// keep the search term
							intent.putExtra("searchText", adapter.mainList.searchQuery2);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						adapter.mainList.startActivityForResult(intent, 5);
					}
				}
                if(adapter.mainList.deleteMode) {
                    adapter.mainList.clearSelectionMode();
                }
            }
			downTime = 0;
		} else if(swiping && event.getAction() == MotionEvent.ACTION_CANCEL) {
		    if(swiping) {
                downTime = 0;
                swiping = false;
                View touchView = holder.getSwipeViewFor(swipeSide);
                int width = touchView.getLayoutParams().width;
                if(width > adapter.mainList.dragOffset / 2) {
                    revealItem(swipeSide);
                } else {
                    resetItem(swipeSide);
                }
            }
		}
		// Every event is consumed except a vertical move, which returns false above.
		return true;
	}

}
