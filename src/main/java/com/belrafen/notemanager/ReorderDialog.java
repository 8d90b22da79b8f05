/*
 * Dialog fragment that lets the user drag check items into a new order and hands the result back
 * to the hosting activity. The host passes the items through setItems, and the adapter binds rows
 * from workingItems. An ItemTouchHelper started by a long press moves rows both on screen and in
 * workingItems. The filter button calls the host's onReminderSaved, which reads getItems and
 * getPosition, and then dismisses; cancel just dismisses. workingItems and position are written to
 * the saved state and rebuilt in onCreateDialog when the system recreates the dialog.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.CheckItem;

import java.util.ArrayList;
import java.util.List;

public class ReorderDialog extends DialogFragment {
    /**
     * Set in onStart and used by both buttons to dismiss, so clicks depend on onStart having run.
     */
    private Dialog dialog = null;
    /**
     * The host activity, cast in onAttach.
     */
    private ReorderListener listener6;
    /**
     * items is the list passed in. workingItems is a separate ArrayList reordered by drags, so the
     * passed list keeps its order.
     */
    private List<CheckItem> items, workingItems;
    /**
     * Value passed in setItems, saved with the state and returned by getPosition.
     */
    private int position;

    private RecyclerView listView;
    private ReorderAdapter adapter;

    private void setupList() {
        adapter = new ReorderAdapter(getContext());
        listView.setAdapter(adapter);

        // Drag directions are up and down. Swipe directions are 0, so rows cannot be swiped.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Set on every move and reset both by onMoved and by the delayed runnable.
            boolean dragged = false;

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  final RecyclerView.ViewHolder target) {
                final ReorderAdapter.ReorderHolder holder = (ReorderAdapter.ReorderHolder) viewHolder;
                // The dragged row is highlighted while it moves.
                holder.itemView.setActivated(true);
                dragged = true;
                // the highlight is cleared unless another move follows shortly
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!dragged) {
                            holder.itemView.setActivated(false);
                        }
                        dragged = false;
                    }
                }, 100L);

                // Returning true accepts the move, so ItemTouchHelper then calls onMoved.
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                                RecyclerView.ViewHolder target, int toPos, int x, int y) {
                dragged = false;
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // The adapter is told first, then workingItems follows. For example, moving from 0
                // to 2 in A, B, C removes A to leave B, C, then inserts it at 2 to give B, C, A.
                adapter.notifyItemMoved(fromPos, toPos);
                CheckItem current = workingItems.remove(fromPos);
                workingItems.add(toPos, current);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only drag flags are returned, up and down, with no swipe flags.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // ItemTouchHelper starts a drag on a long press anywhere on a row.
                return true;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // Attaching connects the callback to the list's touch events.
        itemTouchHelper.attachToRecyclerView(listView);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dismiss message is cleared, so tearing down the view does
        // not dismiss the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            // Clearing these flags lets the dialog window take focus and interact with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ReorderListener; otherwise attaching fails with a
            // ClassCastException.
            listener6 = (ReorderListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Must be called before the dialog is shown: the adapter reads items, and the buttons rely on
     * workingItems. The copy is what getItems returns.
     */
    void setItems(List<CheckItem> newItems, int transItemPos) {
        position = transItemPos;
        items = newItems;
        workingItems = new ArrayList<>(items);
    }

    /**
     * Returns the live reordered list, not a copy.
     */
    List<CheckItem> getItems() {
        return workingItems;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> stored = new ArrayList<>();
        // Each row is saved as its storage string and rebuilt through the CheckItem string
        // constructor on restore.
        for (CheckItem item : workingItems) stored.add(item.toStorageString());
        outState.putStringArrayList("items", stored);
        outState.putInt("position", position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // A dialog recreated by the system gets its rows back from the saved state.
        if (savedInstanceState != null) {
            List<CheckItem> restored = new ArrayList<>();
            for (String stored : savedInstanceState.getStringArrayList("items")) restored.add(new CheckItem(stored));
            setItems(restored, savedInstanceState.getInt("position"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_reorder, null);
        // The list view must be found before setupList, which attaches the adapter and the touch
        // helper to it.
        listView = view.findViewById(R.id.dialog_reorder_recycler);
        setupList();

        TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
        // The positive button is labelled with the filter string.
        positiveButton.setText(R.string.filter);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener reads the result through getItems and getPosition before the
                // dialog closes.
                listener6.onReminderSaved(ReorderDialog.this);
                dialog.dismiss();
            }
        });
        builder.setView(view);

        // A custom title layout replaces the default title.
        ConstraintLayout customTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView t_view = customTitle.findViewById(R.id.dialog_title);
        t_view.setText(R.string.dialog_reorder_list);
        builder.setCustomTitle(customTitle);

        return builder.create();
    }

    public int getPosition() {
        return position;
    }

    interface ReorderListener {
        void onReminderSaved(DialogFragment dialog);
    }

    /**
     * Binds rows from workingItems, so they show the current order. The constructor keeps nothing
     * from the context.
     */
    class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ReorderHolder> {

        ReorderAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            // Fails if setItems was never called and no state was saved, since items is still null.
            return items.size();
        }

        @Override
        public void onBindViewHolder(ReorderHolder holder, int position) {
            holder.titleView.setText(workingItems.get(position).getText());
            // A new listener is created on each bind and attached to both the handle and the whole
            // row.
            ActivateOnLongPress reorderListener = new
                    ActivateOnLongPress(this, holder);
            holder.dragHandle.setOnLongClickListener(reorderListener);
            holder.itemView.setOnLongClickListener(reorderListener);
        }

        @Override
        public ReorderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_reorder_list, parent, false);
            return new ReorderHolder(itemView);
        }

        class ReorderHolder extends RecyclerView.ViewHolder {
            final View itemView;
            final View dragHandle;
            final TextView titleView;

            ReorderHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                dragHandle = itemView.findViewById(R.id.reorder_drag_icon);
                titleView = itemView.findViewById(R.id.option_maintext);
            }
        }

        // highlights the row briefly on a long press
        class ActivateOnLongPress implements View.OnLongClickListener {
            final ReorderHolder holder;

            ActivateOnLongPress(ReorderAdapter listAdapter, ReorderHolder holder) {
                this.holder = holder;
            }

            @Override
            public boolean onLongClick(View v) {
                // The row is activated, then DeactivateRunnable deactivates it 100 ms later.
                holder.itemView.setActivated(true);
                new Handler().postDelayed(new DeactivateRunnable(this), 100);
                // Returning false leaves the long click unconsumed.
                return false;
            }

            class DeactivateRunnable implements Runnable {
                final ActivateOnLongPress outer;

                DeactivateRunnable(ActivateOnLongPress outerInstance) {
                    this.outer = outerInstance;
                }

                @Override
                public void run() {
                    outer.holder.itemView.setActivated(false);
                }
            }
        }
    }
}
