/*
 * Shows a note's pages as rows in a dialog that the user can reorder by long-press dragging, then
 * hands the new order back to the host activity. setData() first copies the note and its per-page
 * SparseArrays into static fields. onCreateDialog() then builds the list, whose adapter and drag
 * callback both read those fields. Each drag step swaps two positions in every map at once, and
 * the positive button writes the maps back into the same NoteModel before notifying the host.
 * Because the state is static, it is shared by every instance of this dialog in the process, and a
 * recreated fragment still sees the last setData() values.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.util.List;

public class ReorderDialogFragment2 extends DialogFragment {
    private Dialog dialog = null;

    /**
     * Set by setData(), returned unchanged by getReorderedNote() and updated in place when the
     * positive button is pressed.
     */
    private static NoteModel reorderData;
    /**
     * Row count reported by the adapter; it stays 0 until setData() runs, so the list is empty
     * without it.
     */
    private static int itemCount;
    private static boolean thumbnailsEnabled = true;

    /**
     * Per-page data keyed by row position. All eight maps must be swapped together on every move
     * so that each key still describes a single row; a page may lack an entry in any of them, and
     * the adapter then hides that part of the row.
     */
    private static SparseArray<String> titles = new SparseArray<>();
    private static SparseArray<List<CheckItem>> mediaItems = new SparseArray<>();
    private static SparseArray<List<String>> thumbnailPaths = new SparseArray<>();
    private static SparseArray<List<Integer>> itemTypes = new SparseArray<>();
    private static SparseArray<String> secondaryTexts = new SparseArray<>();
    private static SparseArray<String> tertiaryTexts = new SparseArray<>();
    private static SparseArray<String> captions = new SparseArray<>();
    private static SparseArray<String> separatorLabels = new SparseArray<>();

    private RecyclerView recyclerView;
    private ReorderAdapter adapter;

    // Listener
    private ReorderDialogListener listener;

    /**
     * Sets up the adapter and drag-to-reorder support
     */
    private void updateFrequencyTexts() {
        // A new adapter is created on each call, and it reads the static maps directly rather than
        // holding a copy.
        adapter = new ReorderAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // SimpleCallback's drag directions are overridden by getMovementFlags(), so vertical
        // dragging is the only gesture allowed.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Shared by onMove() and onMoved() so that the delayed runnable can tell whether a
            // move happened since it was posted.
            boolean isDragging = false;

            @Override
            public boolean onMove(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder source, @androidx.annotation.NonNull RecyclerView.ViewHolder target) {
                // The source is always a ReorderViewHolder, because this helper is only attached
                // to the recycler view whose adapter creates them.
                ReorderAdapter.ReorderViewHolder holder = (ReorderAdapter.ReorderViewHolder) source;
                holder.rootView.setActivated(true);
                isDragging = true;
                // Highlights the dragged row for 100 ms. The row is deactivated then only if
                // isDragging is false by that time; onMoved() clears the flag, and the runnable
                // resets it either way.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDragging) {
                            holder.rootView.setActivated(false);
                        }
                        isDragging = false;
                    }
                }, 100);
                // Returning true accepts every target, so onMoved() is called next to perform the
                // actual swap.
                return true;
            }

            @Override
            public void onSwiped(@androidx.annotation.NonNull RecyclerView.ViewHolder viewHolder, int i) {
                // Do nothing
            }

            @Override
            public int getMovementFlags(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder holder) {
                // Drag is allowed up and down, and the swap flags are zero, so swiping does
                // nothing.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Keeps the default drawing, which translates the dragged row by dX and dY.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onMoved(@androidx.annotation.NonNull RecyclerView recyclerView, @androidx.annotation.NonNull RecyclerView.ViewHolder source, int fromPosition, @androidx.annotation.NonNull RecyclerView.ViewHolder target, int toPosition, int x, int y) {
                // A completed move clears the flag, so the pending runnable from onMove() will
                // deactivate the row.
                isDragging = false;
                super.onMoved(recyclerView, source, fromPosition, target, toPosition, x, y);
                // Positions are read before notifyItemMoved(), so they are still the pre-move
                // indices that key the maps.
                int sourcePos = source.getAdapterPosition();
                int targetPos = target.getAdapterPosition();

                // Example: dragging row 2 onto row 3 gives sourcePos 2 and targetPos 3; the list
                // moves the view and every map below swaps keys 2 and 3. A drag across several
                // rows is reported as several such moves.
                adapter.notifyItemMoved(sourcePos, targetPos);

                // A key absent from a map yields null from get(), and that null is then stored
                // under the other key.
                String localString = titles.get(sourcePos);
                titles.put(sourcePos, titles.get(targetPos));
                titles.put(targetPos, localString);

                List<CheckItem> localMediaItem = mediaItems.get(sourcePos);
                mediaItems.put(sourcePos, mediaItems.get(targetPos));
                mediaItems.put(targetPos, localMediaItem);

                List<String> localThumbnail = thumbnailPaths.get(sourcePos);
                thumbnailPaths.put(sourcePos, thumbnailPaths.get(targetPos));
                thumbnailPaths.put(targetPos, localThumbnail);

                List<Integer> localMediaType = itemTypes.get(sourcePos);
                itemTypes.put(sourcePos, itemTypes.get(targetPos));
                itemTypes.put(targetPos, localMediaType);

                String localSecondText = secondaryTexts.get(sourcePos);
                secondaryTexts.put(sourcePos, secondaryTexts.get(targetPos));
                secondaryTexts.put(targetPos, localSecondText);

                String localThirdText = tertiaryTexts.get(sourcePos);
                tertiaryTexts.put(sourcePos, tertiaryTexts.get(targetPos));
                tertiaryTexts.put(targetPos, localThirdText);

                String localCaption = captions.get(sourcePos);
                captions.put(sourcePos, captions.get(targetPos));
                captions.put(targetPos, localCaption);

                String localSeparator = separatorLabels.get(sourcePos);
                separatorLabels.put(sourcePos, separatorLabels.get(targetPos));
                separatorLabels.put(targetPos, localSeparator);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Disable swipe
                return false;
            }

            @Override public boolean isLongPressDragEnabled() { return true; } // Enable long-press drag
        };
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(this.recyclerView);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's dismissal
        // during view destruction from also dismissing the fragment, so the dialog can come back
        // after a configuration change.
        if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog(); // Save reference to dialog
        // Tapping outside is disabled, so only the two buttons can close the dialog.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Clearing these window flags lets the dialog's window take focus and interact with
            // the input method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DialogListener so we can send events to the host
            listener = (ReorderDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Init data
     *
     * @param data Note model
     * @param isThumbnailsEnabled Flag passed on to the thumbnail loader
     */
    void setData(NoteModel data, boolean isThumbnailsEnabled) {
        // References are stored rather than copied here, so the reordering swaps entries inside
        // whatever maps the note's getters returned.
        reorderData = data;

        // This must run before onCreateDialog(), because the adapter reads itemCount and the maps
        // as soon as it binds rows.
        itemCount = data.getPageCount();
        titles = data.getPageTexts();
        mediaItems = data.getItemsByPage();
        thumbnailPaths = data.getUrisByPage();
        itemTypes = data.getSelectionsByPage();
        secondaryTexts = data.getPageLabels();
        tertiaryTexts = data.getPageColors();
        captions = data.getPageIcons();
        separatorLabels = data.getPageNotes();

        // Applied to each ThumbnailLoader through setCacheEnabled().
        thumbnailsEnabled = isThumbnailsEnabled;
    }

    /**
     * Return the reordered data
     *
     * @return Note model
     */
    NoteModel getReorderedNote() {
        // Returns the same object that was passed to setData(); after the positive button is
        // pressed it holds the swapped maps.
        return reorderData;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        // Build dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Inflated without a parent, because the AlertDialog supplies the container through
        // setView().
        View view = View.inflate(context, R.layout.dialog_reorder, null);

        // Init recycler view
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);
        // recyclerView must be assigned first, since this method attaches the adapter and touch
        // helper to it.
        updateFrequencyTexts();

        /* Init buttons */
        // Cancel button
        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is assigned in onStart(), so dismissing here relies on onStart() having
                // already run.
                dialog.dismiss();
            }
        });

        // Filter button
        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.filter);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set dialog result
                reorderData.setPageTexts(titles);
                // Each setter receives the static map that onMoved() reordered, so the note ends
                // up in on-screen order.
                reorderData.setUrisByPage(thumbnailPaths);
                reorderData.setSelectionsByPage(itemTypes);
                reorderData.setItemsByPage(mediaItems);
                reorderData.setPageLabels(secondaryTexts);
                reorderData.setPageColors(tertiaryTexts);
                reorderData.setPageIcons(captions);
                reorderData.setPageNotes(separatorLabels);

                // The setters run before the listener, so the host reads the reordered data from
                // getReorderedNote().
                listener.onReminderSaved(ReorderDialogFragment2.this);
                // Dismissal follows the callback, so the host can still query this fragment while
                // handling it.
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setView(view);

        // Set the title
        View titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = titleView.findViewById(R.id.dialog_title);
        titleText.setText(R.string.reorder_media_title);
        alertDialogBuilder.setCustomTitle(titleView);

        return alertDialogBuilder.create();
    }

    /**
     * The host activity implements this; onAttach() throws if the host does not.
     */
    interface ReorderDialogListener {
        void onReminderSaved(DialogFragment dialog);
    }


    static class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder> {
        BaseActivity activity;

        int defaultColor;

        ReorderAdapter(Context context) {
            activity = ((BaseActivity) context);
            // Passed as the third argument to every loader call in onBindViewHolder().
            defaultColor = AppSettings.minithumbPx;
        }

        @Override
        public int getItemCount() {
            // The count comes from setData() rather than from any map's size, so rows may exist
            // that have no entry in some maps.
            return itemCount;
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull ReorderViewHolder holder, int position) {
            // The separator appears only when the page has a non-empty separator label.
            if (separatorLabels.indexOfKey(position) > -1 && !separatorLabels.get(position).isEmpty()) {
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            // Determine if thumbnail cell
            if (thumbnailPaths.indexOfKey(position) > -1) {
                // Only the first URI and the first type are used. Example: uris ["a", "b"] with an
                // empty type list loads "a" as type 0, which goes through loadImage(activity, "a",
                // defaultColor, false, true).
                List<String> uris = thumbnailPaths.get(position);
                List<Integer> selections = itemTypes.get(position);

                // Only the first item is shown
                if (!uris.isEmpty()) {
                    String uri = uris.get(0);
                    // Defaults to 0 when the page has no type entries.
                    int mediaType = 0;
                    if (selections.size() > 0)
                        mediaType = selections.get(0);

                    // Init cache
                    ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
                    thumbnailLoader.setCacheEnabled(thumbnailsEnabled);
                    // Init video icon visibility
                    holder.videoIcon.setVisibility(View.GONE);

                    // Pick the loader call by media type
                    if (mediaType == 1) {
                        thumbnailLoader.loadVideo(activity, uri, defaultColor);
                        holder.videoIcon.setVisibility(View.VISIBLE);
                    } else if (mediaType == 11) {
                        thumbnailLoader.loadVideo(activity, uri, defaultColor, true);
                        holder.videoIcon.setVisibility(View.VISIBLE);
                    } else if (mediaType == 0) {
                        thumbnailLoader.loadImage(activity, uri, defaultColor, false, true);
                    } else if (mediaType == 3) {
                        thumbnailLoader.loadImage(activity, uri, defaultColor, true);
                    } else if (mediaType == 10) {
                        thumbnailLoader.loadUri(activity, uri, defaultColor, true);
                    } else {
                        thumbnailLoader.loadImage(activity, uri, defaultColor, mediaType);
                    }
                    thumbnailLoader.execute(holder.thumbnail);
                }
            } else {
                holder.thumbnail.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
            }

            // Title
            if (titles.indexOfKey(position) > -1 && !titles.get(position).isEmpty()) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(titles.get(position));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

            // Checklist
            if (mediaItems.indexOfKey(position) > -1 && !mediaItems.get(position).isEmpty()) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                CheckItem checkItem = mediaItems.get(position).get(0);
                holder.subtitleText.setText(checkItem.toDisplayText(this.activity));
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }

            /* Init listeners */
            // Long click on drag handle
            ReorderLongClickListener longClickListener = new ReorderLongClickListener(holder);
            holder.dragHandle.setOnLongClickListener(longClickListener);
            holder.rootView.setOnLongClickListener(longClickListener);
        }

        @androidx.annotation.NonNull
        @Override
        public ReorderViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.cell_reorder_section, parent, false);
            return new ReorderViewHolder(v);
        }

        /**
         * Caches the row's view lookups so binding does not repeat findViewById().
         */
        static class ReorderViewHolder extends RecyclerView.ViewHolder {
            final TextView titleText;
            final TextView subtitleText;
            final View dragHandle;
            final ImageView thumbnail;
            final ImageView videoIcon;

            final View rootView;
            final View separator;

            ReorderViewHolder(View v) {
                super(v);
                rootView = v;
                separator = v.findViewById(R.id.reorder_separator);
                dragHandle = v.findViewById(R.id.reorder_drag_icon);
                thumbnail = v.findViewById(R.id.reorder_img);
                videoIcon = v.findViewById(R.id.reorder_videoplay);
                titleText = v.findViewById(R.id.reorder_text);
                subtitleText = v.findViewById(R.id.reorder_list);
            }
        }

        /**
         * Static so that neither it nor its runnable holds a reference to the adapter; it keeps
         * only the holder it highlights.
         */
        private static class ReorderLongClickListener implements View.OnLongClickListener {
            final ReorderViewHolder holder;

            ReorderLongClickListener(ReorderViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public boolean onLongClick(View v) {
                // The row is lit immediately and switched off 100 ms later by DeactivateRunnable.
                holder.rootView.setActivated(true);
                new Handler().postDelayed(new DeactivateRunnable(this), 100);
                // Returning false leaves the long click unconsumed, so the event is not marked as
                // handled here.
                return false;
            }

            private static class DeactivateRunnable implements Runnable {
                final ReorderLongClickListener longClick;

                DeactivateRunnable(ReorderLongClickListener longClick) {
                    this.longClick = longClick;
                }

                @Override
                public void run() {
                    longClick.holder.rootView.setActivated(false);
                }
            }
        }
    }
}
