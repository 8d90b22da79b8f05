/*
 * Shows the attached media as a vertical list that the user reorders by long-press dragging.
 * setMediaData must be called before the dialog is shown: it keeps the caller's path and type
 * lists and makes separate working copies. Each drag step moves the adapter row and the same index
 * in both copies, so a path and its type stay paired. The positive button calls back the host,
 * which is cast to ReorderConfirmListener in onAttach and can then read getReorderedPaths and
 * getReorderedTypes. The adapter casts the host context to BaseActivity for thumbnail loading.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

public class ReorderMediaDialog extends DialogFragment {

    private ReorderAdapter adapter;
    /**
     * Set in onAttach from the host context; the positive button relies on it being non-null.
     */
    ReorderConfirmListener listener;
    Dialog dialog = null;
    View dialogView;
    private RecyclerView recyclerView;
    int mediaCount;
    /**
     * The caller's lists are only read for the item count. Drags mutate reorderedPaths and
     * reorderedTypes, so the caller's lists keep their original order.
     */
    private List<String> mediaPaths;
    private List<String> reorderedPaths;
    private List<Integer> mediaTypes;
    private List<Integer> reorderedTypes;
    /**
     * Passed to every ThumbnailLoader the adapter creates, as its cache switch.
     */
    private boolean useThumbnails = true;

    interface ReorderConfirmListener {
        /**
         * Receives this fragment so the host can pull the reordered lists from it.
         */
        void onConfirm(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        context.getResources();
        dialogView = View.inflate(context, R.layout.dialog_reorder, null);
        recyclerView = dialogView.findViewById(R.id.dialog_reorder_recycler);
        setupRecyclerView();

        TextView cancelButton = dialogView.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView filterButton = dialogView.findViewById(R.id.dialog_button_positive);
        filterButton.setText(R.string.filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onConfirm runs before dismiss, so the host reads the lists while the fragment is
                // still showing.
                listener.onConfirm(ReorderMediaDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView text = titleLayout.findViewById(R.id.dialog_title);
        text.setText(R.string.reorder_media_title);
        builder.setCustomTitle(titleLayout);
        return builder.create();
    }

    void setMediaData(int size, List<String> list, List<Integer> types, boolean useThumbnails) {
        this.mediaCount = size;
        this.mediaPaths = list;
        // The copies made here are the lists returned to the host; the ArrayList constructor
        // throws NullPointerException if list or types is null.
        this.reorderedPaths = new ArrayList<>(list);
        this.mediaTypes = types;
        this.reorderedTypes = new ArrayList<>(types);
        this.useThumbnails = useThumbnails;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here at attach time, not later on
            // a button press.
            listener = (ReorderMediaDialog.ReorderConfirmListener) context;
        } catch (
                ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public void onDestroyView() {
        // The dismiss message is cleared before the superclass call, and only when getDialog() is
        // non-null and getRetainInstance() holds.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Returns the live list the drag callback mutates, not a snapshot.
     */
    List<Integer> getReorderedTypes() {
        return reorderedTypes;
    }

    List<String> getReorderedPaths() {
        return reorderedPaths;
    }

    // attaches the adapter and the drag-to-reorder touch helper
    private void setupRecyclerView() {
        adapter = new ReorderAdapter(getContext());
        recyclerView.setAdapter(adapter);

        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback
                (3, 0) {

            // Shared between onMove and onMoved. onMove sets it and posts a 100 ms check;
            // ItemTouchHelper calls onMoved right after onMove returns true, which clears it, so
            // the posted check normally finds it false and removes the highlight.
            boolean longPressActive = false;

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Allows dragging up and down only, with no swipe directions.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                          RecyclerView.ViewHolder target, int toPos, int x, int y) {
                longPressActive = false;
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // Mirrors the move in both copies. Example: paths [A,B,C] moved from 0 to 2 give
                // remove A → [B,C], then insert at 2 → [B,C,A]. The types get the same remove and
                // insert, so index i still describes one item.
                adapter.notifyItemMoved(fromPos, toPos);
                String path = reorderedPaths.remove(fromPos);
                reorderedPaths.add(toPos, path);
                Integer type = reorderedTypes.remove(fromPos);
                reorderedTypes.add(toPos, type);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                             RecyclerView.ViewHolder target) {
                final ReorderAdapter.ReorderViewHolder holder = (ReorderAdapter
                        .ReorderViewHolder) current;
                // Highlights the dragged row. The posted runnable below decides when the highlight
                // is cleared.
                holder.rootView.setActivated(true);
                longPressActive = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!longPressActive) {
                            holder.rootView.setActivated(false);
                        }
                        longPressActive = false;
                    }
                }, 100);
                // Every target is accepted, so any row can swap with the one being dragged.
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY,
                          int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }


    class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ReorderViewHolder> {
        /**
         * Read once when the adapter is built.
         */
        int thumbSize = AppSettings.minithumbPx;
        BaseActivity activity;

        ReorderAdapter(Context context) {
            // Throws ClassCastException if the hosting context is not a BaseActivity.
            activity = (BaseActivity) context;
        }

        @Override
        public int getItemCount() {
            // Moves keep the copies the same size as the caller's lists, so every index below this
            // count exists in reorderedPaths.
            return Math.min(mediaPaths.size(), mediaTypes.size());
        }

        @Override
        public void onBindViewHolder(final ReorderAdapter.ReorderViewHolder holder, int i) {
            String path = reorderedPaths.get(i);
            int type = 0;
            // Falls back to type 0 when there is no type at this index.
            if (reorderedTypes.size() > i)
                type = reorderedTypes.get(i);
            // A fresh loader is made per bind and is configured by the branches below before
            // execute.
            ThumbnailLoader loader = new ThumbnailLoader();
            loader.setCacheEnabled(useThumbnails);
            // Hidden first because recycled holders may still show a label from an earlier row;
            // only the final else branch shows it again.
            holder.audioLabel.setVisibility(View.GONE);
            // Types 1 and 11 both load as video and show the play icon; 11 passes an extra true
            // flag to loadVideo.
            if (type == 1) {
                loader.loadVideo(activity, path, thumbSize);
                holder.videoPlayIcon.setVisibility(View.VISIBLE);
            } else if (type == 11) {
                loader.loadVideo(activity, path, thumbSize, true);
                holder.videoPlayIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoPlayIcon.setVisibility(View.GONE);
                // Types 0 and 3 load as images with different flags, type 10 goes through loadUri,
                // and any other value loads with the type itself and shows a file-name label.
                if (type == 0) {
                    loader.loadImage(activity, path, thumbSize, false, true);
                } else if (type == 3) {
                    loader.loadImage(activity, path, thumbSize, true);
                } else if (type == 10) {
                    loader.loadUri(activity, path, thumbSize, true);
                } else {
                    loader.loadImage(activity, path, thumbSize, type);
                    holder.audioLabel.setVisibility(View.VISIBLE);
                    String fileName;
                    // Media or download URIs are named through the content resolver; any other
                    // string is treated as a file path.
                    if (NoteUtils.isMediaOrDownloadUri(path))
                        fileName = NoteUtils.fileNameFromUri(activity, Uri.parse(path));
                    else
                        fileName = NoteUtils.fileNameFromPath(path);
                    holder.audioLabel.setText(fileName);
                }
            }
            loader.execute(holder.thumbnailView);

            // Flashes the row for 100 ms. Returning false leaves the long click unconsumed.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    holder.rootView.setActivated(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.rootView.setActivated(false);
                        }
                    }, 100);
                    return false;
                }
            };
            // The flash fires whether the user presses the drag icon or anywhere on the row.
            holder.dragHandle.setOnLongClickListener(longClickListener);
            holder.rootView.setOnLongClickListener(longClickListener);
        }

        @Override
        public ReorderAdapter.ReorderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.cell_reorder_media, viewGroup, false);
            ReorderAdapter.ReorderViewHolder holder = new ReorderAdapter.ReorderViewHolder(v);
            return holder;
        }

        /**
         * Caches the cell's child views once per inflated row, so binding needs no lookups.
         */
        class ReorderViewHolder extends RecyclerView.ViewHolder {

            final View rootView;
            final View dragHandle;
            final ImageView thumbnailView;
            final ImageView videoPlayIcon;
            final TextView audioLabel;

            ReorderViewHolder(View v) {
                super(v);
                rootView = v;
                dragHandle = rootView.findViewById(R.id.reorder_drag_icon);
                thumbnailView = rootView.findViewById(R.id.reorder_img);
                videoPlayIcon = rootView.findViewById(R.id.reorder_videoplay);
                audioLabel = rootView.findViewById(R.id.reorder_audiotext);
            }
        }
    }
}
