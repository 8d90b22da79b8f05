/*
 * Lets the user rank a fixed set of sort criteria by dragging rows, change each criterion's
 * sub-option, and save the resulting order. Each row position maps to a setting key in
 * ReorderAdapter.optionIds, and the value read at that key decides which criterion the row shows.
 * A drag through ItemTouchHelper calls notifyItemMoved, and an adapter observer then moves the
 * matching key in optionIds, so the row order and the key order stay in step. The confirm button
 * reads one value per position and passes them all to AppSettings.saveFilterReorder. It then
 * notifies the host, which must implement ReorderDialogListener.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReorderDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private RecyclerView recyclerView;
    private ReorderDialogListener listener;
    private ReorderAdapter adapter;

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // An outside tap does not close the dialog, so the user can only leave it through one
            // of the two buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ReorderDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_reorder, null);
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);
        // Must run after recyclerView is found, because it attaches the adapter and the drag
        // helper to that view.
        setupRecyclerView();
        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(v ->
        {
            // Cancel saves nothing; it only calls syncReorderState before dismissing.
            AppSettings.syncReorderState();
            dialog.dismiss();
        });
        TextView okButton = view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.filter);
        okButton.setOnClickListener(v -> {
            int sortMode, dirCat, dirDate, reminderValue, priorityValue, layoutValue;
            // These defaults are saved unchanged when the list has three rows or fewer.
            dirCat = 0;
            dirDate = 2;
            priorityValue = 3;
            reminderValue = 4;
            layoutValue = 5;
            sortMode = 1;
            if(adapter.getItemCount()>2){
                // Each position's option value is read from the setting mapped to it, so the first
                // position gives sortMode, the second dirCat, and so on.
                sortMode = AppSettings.getSettingInt(adapter.optionIds.get(0));
                dirCat = AppSettings.getSettingInt(adapter.optionIds.get(1));
                dirDate = AppSettings.getSettingInt(adapter.optionIds.get(2));
                // Positions 3 to 5 may not exist. Each missing one falls back to its own default.
                priorityValue = adapter.getItemCount() > 3 ? AppSettings.getSettingInt(adapter.optionIds.get(3)) : 3;
                reminderValue = adapter.getItemCount() > 4 ? AppSettings.getSettingInt(adapter.optionIds.get(4)) : 4;
                layoutValue = adapter.getItemCount() > 5 ? AppSettings.getSettingInt(adapter.optionIds.get(5)) : 5;
            }
            AppSettings.saveFilterReorder(
                    context,
                    sortMode,
                    dirCat,
                    dirDate,
                    priorityValue,
                    reminderValue,
                    layoutValue);
            // The listener is called only after the new order has been saved.
            listener.onReminderSaved(ReorderDialogFragment.this);
            dialog.dismiss();
        });
        builder.setView(view);
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_reorder_title);
        builder.setCustomTitle(titleLayout);
        return builder.create();
    }
    private void setupRecyclerView() {
        adapter = new ReorderAdapter(requireContext());
        recyclerView.setAdapter(adapter);
        // Keeps the position-to-setting list in step with every move the list is told of.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Example: a move from 2 to 0 removes the key at index 2 and inserts it at index
                // 0, which shifts the keys that were at 0 and 1 down by one.
                adapter.optionIds.add(toPosition, adapter.optionIds.remove(fromPosition));
            }
        });
        // drag directions up and down, no swipe
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0) {
            // Set to true in onMove and reset in onMoved; the delayed runnable reads it to decide
            // whether to clear the row highlight.
            boolean longPressed = false;
            @Override
            public boolean isItemViewSwipeEnabled() { return false; }
            @Override public boolean isLongPressDragEnabled() { return true; }
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Reports drag in the up and down directions only, with no swipe flags.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                ReorderAdapter.OptionViewHolder viewHolder = (ReorderAdapter.OptionViewHolder)current;
                // Highlights the dragged row. The runnable posted below clears the highlight 100
                // ms later if longPressed has been reset by then, and it resets the flag in either
                // case.
                viewHolder.rootView.setActivated(true);
                longPressed=true;
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if(!longPressed)
                            viewHolder.rootView.setActivated(false);
                        longPressed=false;
                    }
                }, 100);

                // Accepts every move, so the helper always goes on to call onMoved.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                longPressed=false;
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // Uses the adapter positions of both holders. Notifying the adapter fires the
                // observer registered above, which moves the matching key in optionIds.
                ReorderDialogFragment.this.adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Only the row at position 0 lacks the then prefix, so the texts need refreshing
                // only when row 0 takes part in the move. The dragged row gets the text for toPos,
                // and the target row gets the text for fromPos.
                if(fromPos==0 || toPos==0){
                    ReorderDialogFragment.this.adapter.refreshMainText((ReorderAdapter.OptionViewHolder) viewHolder, toPos);
                    ReorderDialogFragment.this.adapter.refreshMainText((ReorderAdapter.OptionViewHolder) target, fromPos);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.OptionViewHolder> {
        class OptionViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final View dragIcon;
            final TextView mainText;
            final TextView subText;
            final View moreIcon;

            OptionViewHolder(View root) {
                super(root);
                rootView = root;
                dragIcon = root.findViewById(R.id.reorder_drag_icon);
                mainText = root.findViewById(R.id.option_maintext);
                subText = root.findViewById(R.id.option_subtext);
                moreIcon = root.findViewById(R.id.reorder_more_icon);
            }
        }

        /**
         * Setting keys, one per row position, reordered on each drag. Bind reads this list by
         * position, so it must hold at least getItemCount entries.
         */
        List<Integer> optionIds = new ArrayList<>(Arrays.asList(1, 2, 3, 31, 32, 75));
        /**
         * Keys passed to RadioOptionsDialog, indexed by the row's criterion value rather than by
         * its position.
         */
        List<Integer> optionValues = Arrays.asList(10, 11, 12, 34, 36, 77);
        /**
         * Sub-option labels indexed by criterion value: 0 category, 1 date label, 2 priority, 3
         * alphabetic label, 4 reminder, 5 custom. The order of the adds in the constructor fixes
         * this mapping.
         */
        List<String[]> optionLists = new ArrayList<>(5);
        String[] options, categoryOptions, currentDateLabel, priorityOptions, currentAlphaLabel, reminderOptions, customOptions;

        ReorderAdapter(Context c) {
            Resources res = c.getResources();
            options = res.getStringArray(R.array.reorder_options);
            categoryOptions = res.getStringArray(R.array.reorder_options_category);
            // The date and alphabetic entries each hold one label, read from AppSettings when the
            // adapter is built.
            currentDateLabel = new String[]{AppSettings.getDateSubtext(ReorderDialogFragment.this.getContext())};
            priorityOptions = res.getStringArray(R.array.reorder_options_priority);
            currentAlphaLabel = new String[]{AppSettings.getOrderByLabel(ReorderDialogFragment.this.getContext())};
            reminderOptions = res.getStringArray(R.array.reorder_options_reminder);
            customOptions = new String[]{res.getString(R.string.reorder_option_custom)};
            optionLists.add(categoryOptions);
            optionLists.add(currentDateLabel);
            optionLists.add(priorityOptions);
            optionLists.add(currentAlphaLabel);
            optionLists.add(reminderOptions);
            optionLists.add(customOptions);
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_option, parent, false));
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            // The value stored at this position's key selects the criterion. It indexes both
            // options and optionLists, so it must be within their ranges. The tag keeps it so that
            // refreshMainText can work without rebinding.
            final int value = AppSettings.getSettingInt(optionIds.get(position));
            holder.rootView.setTag(value);
            String mainText = options[value];
            // Example: value 2 at position 1 gives the then string formatted with options[2]; at
            // position 0 the text is options[2] alone.
            if(position>0)
                mainText = ReorderDialogFragment.this.getString(R.string.then, mainText);
            holder.mainText.setText(mainText);

            // Value 5 has no sub-options, so its click listeners are set to null. This also
            // removes any listeners left over on a recycled holder.
            if (value == 5) {
                holder.moreIcon.setVisibility(View.GONE);
                holder.subText.setText(R.string.reorder_option_custom);
                holder.mainText.setOnClickListener(null);
                holder.subText.setOnClickListener(null);
                holder.moreIcon.setOnClickListener(null);
            }
            else {
                holder.moreIcon.setVisibility(View.VISIBLE);
                // The date and alphabetic criteria show labels from AppSettings. The other
                // criteria pick from their array using the choice returned by getReorderValue.
                if (value == 1) {
                    holder.subText.setText(AppSettings.getDateSubtext(ReorderDialogFragment.this.getContext()));
                } else if (value == 3) {
                    holder.subText.setText(AppSettings.getOrderByLabel(ReorderDialogFragment.this.getContext()));
                } else {
                    holder.subText.setText(optionLists.get(value)[AppSettings.getReorderValue(value, true)]);
                }
                final View.OnClickListener subtextClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // IllegalStateException is swallowed. requireActivity throws it when the
                        // fragment is detached, and show throws it after state is saved; in either
                        // case the tap does nothing.
                        try {
                            if (value == 1) {
                                DateOrderDialog dialog1 = new DateOrderDialog();
                                dialog1.setSummaryView(holder.subText);
                                dialog1.setCancelable(true);
                                dialog1.show(ReorderDialogFragment.this.requireActivity().getSupportFragmentManager(), "DialogOrderDate");
                            }
                            else if (value == 3) {
                                OrderDialog dialog1 = new OrderDialog();
                                dialog1.setSortLabel(holder.subText);
                                dialog1.setCancelable(true);
                                dialog1.show(ReorderDialogFragment.this.requireActivity().getSupportFragmentManager(), "DialogOrderAlphabet");
                            }
                            else {
                                final int title;
                                if (value == 0) /** For category sort option **/
                                    title = R.string.order_cat_by;
                                else title = R.string.order_by;
                                RadioOptionsDialog dialog1 = new RadioOptionsDialog();
                                dialog1.setTitleRes(title);
                                dialog1.setLabels(optionLists.get(value));
                                dialog1.setTexts(optionLists.get(value));
                                // Indexed by criterion value; for example, value 2 passes key 12.
                                dialog1.setOptionKey(optionValues.get(value));
                                dialog1.setValueView(holder.subText);
                                dialog1.setCancelable(true);
                                dialog1.show(ReorderDialogFragment.this.requireActivity().getSupportFragmentManager(), "DialogOptions");
                            }
                        }catch (IllegalStateException e){ }
                    }
                };
                holder.mainText.setOnClickListener(subtextClick);
                holder.subText.setOnClickListener(subtextClick);
                holder.moreIcon.setOnClickListener(subtextClick);

            }
            // Highlights the row for 100 ms. Returning false leaves the long click unconsumed.
            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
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
            holder.dragIcon.setOnLongClickListener(longClick);
            holder.rootView.setOnLongClickListener(longClick);
        }

        @Override
        public int getItemCount() {
            // The row count comes from the reorder_options resource array, not from the size of
            // optionIds.
            return options.length;
        }
        void refreshMainText(OptionViewHolder holder, int position){
            // Uses the value tagged in onBindViewHolder, so only the main text changes and no
            // rebind is needed.
            final int value = (int) holder.rootView.getTag();
            String mainText = options[value];
            if(position>0)
                mainText = ReorderDialogFragment.this.getString(R.string.then, mainText);
            holder.mainText.setText(mainText);
        }
    }

    interface ReorderDialogListener {
        void onReminderSaved(DialogFragment dialog);
    }
}
