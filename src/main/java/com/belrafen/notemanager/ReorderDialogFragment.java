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

import com.belrafen.notemanager.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog that lets the user drag the sort criteria into order and pick a sub-option for each.
 */
public class ReorderDialogFragment extends androidx.fragment.app.c {
    private Dialog dialog = null;
    private RecyclerView recyclerView;
    private ReorderDialogListener listener;
    private ReorderAdapter adapter;

    @Override
    public void P() {
        if (l0() != null && z())
            l0().setDismissMessage(null);
        super.P();
    }
    @Override
    public void T() {
        super.T();
        dialog = l0();
        if (dialog != null && dialog.getWindow() != null) {
            // Tapping outside does not close it, so only the two buttons end the dialog.
            dialog.setCanceledOnTouchOutside(false);
            // Clearing both flags lets the dialog window take focus and work with the input
            // method.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
    @Override
    public void a(Context context) {
        super.a(context);
        // The host context must implement ReorderDialogListener, or attaching fails with a
        // ClassCastException.
        try {
            listener = (ReorderDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
    @Override
    public Dialog n(Bundle savedInstanceState) {
        Context context = g0();
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);
        View view = View.inflate(context, R.layout.dialog_reorder, null);
        recyclerView = view.findViewById(R.id.dialog_reorder_recycler);
        setupRecyclerView();
        TextView cancelButton = (TextView) view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(v ->
        {
            // Cancel saves no order; it calls syncReorderState before closing.
            AppSettings.syncReorderState();
            dialog.dismiss();
        });
        TextView okButton = (TextView) view.findViewById(R.id.dialog_button_positive);
        okButton.setText(R.string.filter);
        okButton.setOnClickListener(v -> {
            // These defaults are used when fewer than three rows are attached.
            int sortMode, dirCat, dirDate, reminderValue, priorityValue, layoutValue;
            dirCat = 0;
            dirDate = 2;
            priorityValue = 3;
            reminderValue = 4;
            layoutValue = 5;
            sortMode = 1;
            if(recyclerView.getChildCount()>2){
                // Each row's tag holds its option value, set on bind. Children are read by index,
                // so the first row gives sortMode, the second dirCat, and so on.
                sortMode = (int) recyclerView.getChildAt(0).getTag();
                dirCat = (int) recyclerView.getChildAt(1).getTag();
                dirDate = (int) recyclerView.getChildAt(2).getTag();
                // Rows 3 to 5 may not be attached. Each missing one falls back to its own default.
                priorityValue = recyclerView.getChildAt(3) != null ? (int) recyclerView.getChildAt(3).getTag() : 3;
                reminderValue = recyclerView.getChildAt(4) != null ? (int) recyclerView.getChildAt(4).getTag() : 4;
                layoutValue = recyclerView.getChildAt(5) != null ? (int) recyclerView.getChildAt(5).getTag() : 5;
            }
            AppSettings.saveFilterReorder(
                    context,
                    sortMode,
                    dirCat,
                    dirDate,
                    priorityValue,
                    reminderValue,
                    layoutValue);
            // Settings are saved before the listener is told and the dialog closes.
            listener.onReminderSaved(ReorderDialogFragment.this);
            dialog.dismiss();
        });
        builder.b(view);
        ConstraintLayout titleLayout = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView title = (TextView) titleLayout.findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_reorder_title);
        builder.a(titleLayout);
        return builder.a();
    }
    private void setupRecyclerView() {
        adapter = new ReorderAdapter(g0());
        recyclerView.setAdapter(adapter);
        // drag directions up and down, no swipe
        androidx.recyclerview.widget.f.i callback = new androidx.recyclerview.widget.f.i(3,
                0) {
            // Set when a drop target is checked. Cleared when a move happens.
            boolean longPressed = false;
            @Override
            public boolean b() { return false; }
            @Override public boolean c() { return true; }
            @Override
            public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
                return androidx.recyclerview.widget.f.f_2.c(2, 3);
            }
            @Override
            public boolean b(RecyclerView recyclerView, RecyclerView.d0 current, RecyclerView.d0 target) {
                ReorderAdapter.OptionViewHolder viewHolder = (ReorderAdapter.OptionViewHolder)current;
                viewHolder.rootView.setActivated(true);
                longPressed=true;
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if(!longPressed)
                            viewHolder.rootView.setActivated(false);
                        longPressed=false;
                    }
                }, 100);

                return true;
            }

            @Override
            public void b(RecyclerView.d0 viewHolder, int direction) { }

            @Override
            public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder, int fromPos, RecyclerView.d0 target, int toPos, int x, int y) {
                longPressed=false;
                super.a(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                ReorderDialogFragment.this.adapter.a(viewHolder.f(), target.f());
                // Only position 0 lacks the "then" prefix. When a swap touches the top, both rows
                // get new text. Example: dragging row 2 to 0 strips the prefix from the moved row
                // and adds it to the former top row.
                if(fromPos==0 || toPos==0){
                    ReorderDialogFragment.this.adapter.refreshMainText((ReorderAdapter.OptionViewHolder) viewHolder, toPos);
                    ReorderDialogFragment.this.adapter.refreshMainText((ReorderAdapter.OptionViewHolder) target, fromPos);
                }
            }

            @Override
            public void a(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        androidx.recyclerview.widget.f itemTouchHelper = new androidx.recyclerview.widget.f(callback);
        itemTouchHelper.a(recyclerView);
    }
    class ReorderAdapter extends RecyclerView.g<ReorderAdapter.OptionViewHolder> {
        class OptionViewHolder extends RecyclerView.d0 {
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
         * Indexed by adapter position, with six entries, so options.length (the item count) must
         * not exceed six.
         */
        List<Integer> optionIds = Arrays.asList(1, 2, 3, 31, 32, 75);
        /**
         * Indexed by option value, not position. Gives the setting key passed to the radio
         * chooser.
         */
        List<Integer> optionValues = Arrays.asList(10, 11, 12, 34, 36, 77);
        List<String[]> optionLists = new ArrayList<>(5);
        String[] options, categoryOptions, currentDateLabel, priorityOptions, currentAlphaLabel, reminderOptions, customOptions;

        ReorderAdapter(Context c) {
            Resources res = c.getResources();
            options = res.getStringArray(R.array.reorder_options);
            categoryOptions = res.getStringArray(R.array.reorder_options_category);
            // Date and alphabetical rows keep only their current label here, because they open
            // their own dialogs.
            currentDateLabel = new String[]{AppSettings.getDateSubtext(ReorderDialogFragment.this.m())};
            priorityOptions = res.getStringArray(R.array.reorder_options_priority);
            currentAlphaLabel = new String[]{AppSettings.getOrderByLabel(ReorderDialogFragment.this.m())};
            reminderOptions = res.getStringArray(R.array.reorder_options_reminder);
            customOptions = new String[]{res.getString(R.string.reorder_option_custom)};
            // The add order must match option values 0 to 5, since optionLists.get(value) looks
            // lists up by value.
            optionLists.add(categoryOptions);
            optionLists.add(currentDateLabel);
            optionLists.add(priorityOptions);
            optionLists.add(currentAlphaLabel);
            optionLists.add(reminderOptions);
            optionLists.add(customOptions);
        }

        @Override
        public OptionViewHolder b(ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_reorder_option, parent, false));
        }

        @Override
        public void b(OptionViewHolder holder, int position) {
            // The value is stored on the row so the OK handler and refreshMainText can read it
            // after rows move.
            final int value = AppSettings.getSettingInt(optionIds.get(position));
            holder.rootView.setTag(value);
            String mainText = options[value];
            // Every row but the first reads as a continuation of the one above.
            if(position>0)
                mainText = ReorderDialogFragment.this.a(R.string.then, mainText);
            holder.mainText.setText(mainText);

            // Value 5 has no sub-choices. Listeners are cleared because a recycled row may still
            // hold ones from an earlier binding.
            if (value == 5) {
                holder.moreIcon.setVisibility(View.GONE);
                holder.subText.setText(R.string.reorder_option_custom);
                holder.mainText.setOnClickListener(null);
                holder.subText.setOnClickListener(null);
                holder.moreIcon.setOnClickListener(null);
            }
            else {
                holder.moreIcon.setVisibility(View.VISIBLE);
                if (value == 1) {
                    holder.subText.setText(AppSettings.getDateSubtext(ReorderDialogFragment.this.m()));
                } else if (value == 3) {
                    holder.subText.setText(AppSettings.getOrderByLabel(ReorderDialogFragment.this.m()));
                } else {
                    holder.subText.setText(optionLists.get(value)[AppSettings.getReorderValue(value, true)]);
                }
                final View.OnClickListener subtextClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An IllegalStateException while opening a chooser is ignored, so that tap
                        // does nothing.
                        try {
                            if (value == 1) {
                                DateOrderDialog dialog1 = new DateOrderDialog();
                                dialog1.setTargetView(holder.subText);
                                dialog1.h(true);
                                dialog1.a(ReorderDialogFragment.this.f0().g(), "DialogOrderDate");
                            }
                            else if (value == 3) {
                                OrderDialog dialog1 = new OrderDialog();
                                dialog1.setTargetView(holder.subText);
                                dialog1.h(true);
                                dialog1.a(ReorderDialogFragment.this.f0().g(), "DialogOrderAlphabet");
                            }
                            else {
                                final int title;
                                if (value == 0) /** For category sort option **/
                                    title = R.string.order_cat_by;
                                else title = R.string.order_by;
                                RadioOptionsDialog dialog1 = new RadioOptionsDialog();
                                dialog1.setTitleRes(title);
                                dialog1.setEntries(optionLists.get(value));
                                dialog1.setEntryValues(optionLists.get(value));
                                dialog1.setSettingKey(optionValues.get(value));
                                dialog1.setTargetView(holder.subText);
                                dialog1.h(true);
                                dialog1.a(ReorderDialogFragment.this.f0().g(), "DialogOptions");
                            }
                        }catch (IllegalStateException e){ }
                    }
                };
                holder.mainText.setOnClickListener(subtextClick);
                holder.subText.setOnClickListener(subtextClick);
                holder.moreIcon.setOnClickListener(subtextClick);

            }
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
                    // Returning false leaves the long press unconsumed, so the drag can still
                    // start. The row is lit for only 100 ms.
                    return false;
                }
            };
            holder.dragIcon.setOnLongClickListener(longClick);
            holder.rootView.setOnLongClickListener(longClick);
        }

        @Override
        public int a() {
            return options.length;
        }
        /**
         * Rebuilds only the main text from the stored tag. The subtext and listeners stay as they
         * were.
         */
        void refreshMainText(OptionViewHolder holder, int position){
            final int value = (int) holder.rootView.getTag();
            String mainText = options[value];
            if(position>0)
                mainText = ReorderDialogFragment.this.a(R.string.then, mainText);
            holder.mainText.setText(mainText);
        }
    }

    /**
     * Implemented by the host context. Called once the new order has been saved.
     */
    interface ReorderDialogListener {
        void onReminderSaved(androidx.fragment.app.c dialog);
    }
}
