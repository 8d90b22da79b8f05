package com.belrafen.notemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements FilterDialogFragment.FilterListener,
        ReorderDialogFragment.ReorderDialogListener, ConfirmDialogFragment.ConfirmListener,
        FeedbackShareDialog.FeedbackShareListener, PremiumDialog.PremiumListener,
        AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener,
        SelectFolderDialog.FolderSelectListener {

    /**
     * Lets anonymous listeners and inner classes refer to the activity directly.
     */
    ActivityMainList activity = this;
    boolean dirty = false;

    NoteListAdapter listAdapter;
    View contentView, emptyStateView, emptyFilterHint;
    boolean hasStoragePermission;

    private boolean isSimpleList;
    int cardColor;
    String searchQuery2 = "";
    String normalizedQuery;
    String savedText;

    SearchView searchView;
    private boolean busy;
    private boolean archiveAvailable;
    boolean inTrash;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean privateMode = false;
    boolean moveMode = false;
    int defaultSortMode;
    boolean gridChanged = false;
    boolean customOrderActive = false;
    boolean batchValue = false;

    View fabView, topBar, bottomBarView, deleteActionBar, bottomBar2;
    com.belrafen.notemanager.utils.CategoryButtonBuilder categoryFilter;
    ImageView helpButton, leftIcon;
    View emptyContainer, dividerView;
    View filterRow2;
    View archiveView2;
    View altHeaderView;
    View customOrderButton;
    View folderImageOverlay;
    View addButtonContainer;
    Resources resources;
    /**
     * Keyed by adapter position, with the note's row id as value.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();
    androidx.recyclerview.widget.f itemAnimator = null;

    /**
     * Grid adapter for notes. In reorder mode it lets users drag notes around
     * and keeps track of pending order changes.
     */
    public class NoteGridAdapter extends RecyclerView.Adapter<com.belrafen.notemanager.model.GridNoteViewHolder> {
        Context context;
        List<com.belrafen.notemanager.model.NoteModel> notes = null;
        int cellWidth;
        int innerWidth;
        Map<Long, Long> originalOrder = null;
        Map<Long, Long> pendingOrder;
        List<com.belrafen.notemanager.model.NoteModel> visibleNotes;
        long pendingSelectId = -1;

        NoteGridAdapter(Context cnt, int width) {
            context = cnt;
            cellWidth = width;
            innerWidth = width - com.belrafen.notemanager.utils.AppSettings.dp6Px * 2;
        }

        @Override
        public void onBindViewHolder(final com.belrafen.notemanager.model.GridNoteViewHolder holder, int position) {
            ViewGroup.LayoutParams params = holder.root.getLayoutParams();

            // Existing params keep a fixed column width and wrap their height; new params start
            // square at cellWidth.
            if (params != null) {
                params.width = cellWidth;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params = new ViewGroup.LayoutParams(cellWidth, cellWidth);
                holder.root.setLayoutParams(params);
            }

            // The listeners created below read holder.position when they fire, not the position
            // passed to this call.
            holder.position = holder.f();

            final com.belrafen.notemanager.model.NoteModel note;

            // visibleNotes holds the dragged order and is used only in reorder mode and only while
            // it covers this position; otherwise the adapter list is used.
            if (!gridChanged || visibleNotes == null || visibleNotes.size() <= holder.position) {
                note = notes.get(holder.position);
            } else {
                note = visibleNotes.get(holder.position);
            }

            // One-shot: the first bound note with this id is selected, then the request is cleared
            // so rebinding doesn't select it again.
            if (pendingSelectId > -1 && note.getRowId() == pendingSelectId) {
                selectedIds.put(holder.position, note.getRowId());
                pendingSelectId = -1;
            }

            // mutate() gives this cell its own drawable state, so the colour and stroke set below
            // don't spread to other cells built from the same background resource.
            GradientDrawable gd = (GradientDrawable) ((GradientDrawable) holder.root.getBackground().getCurrent()).mutate();

            gd.setColor(cardColor);

            if (com.belrafen.notemanager.utils.AppSettings.cellBgColor && note.isStyleEnabled()) {
                gd.setColor(note.getStyleLevel());
            }

            gd.setStroke(com.belrafen.notemanager.utils.AppSettings.dp4Px, note.getStyleIndex());

            holder.root.setBackground(gd);

            if (inTrash) {
                holder.archiveIcon.setImageResource(R.drawable.ic_untrash);
            } else {
                if (note.usesSecondSortKey()) {
                    holder.archiveIcon.setImageResource(R.drawable.ic_unarchive2);
                } else {
                    holder.archiveIcon.setImageResource(R.drawable.ic_archive2);
                }
            }

            if (multiSelectMode) {
                holder.massSelection.setVisibility(View.VISIBLE);
                holder.archiveIcon.setVisibility(View.GONE);
                holder.multiSeparator.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);

                if (deleteMode) {
                    if (inTrash && batchValue) {
                        holder.deleteIcon.setImageResource(R.drawable.ic_untrash);
                    } else {
                        holder.deleteIcon.setImageResource(R.drawable.ic_delete);
                    }
                } else if (archiveMode) {
                    if (archiveAvailable || batchValue) {
                        holder.deleteIcon.setImageResource(R.drawable.ic_unarchive2);
                    } else {
                        holder.deleteIcon.setImageResource(R.drawable.ic_archive2);
                    }
                } else if (privateMode) {
                    holder.deleteIcon.setImageResource(R.drawable.ic_private);
                } else if (moveMode) {
                    holder.deleteIcon.setImageResource(R.drawable.ic_move_to_folder);
                }

                holder.multiCheckbox.setVisibility(View.VISIBLE);
                holder.multiCheckbox.setChecked(selectedIds.indexOfKey(holder.position) > -1);

                holder.massSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();

                        if (selectedIds.indexOfKey(holder.position) > -1) {
                            selectedIds.remove(holder.position);
                            holder.multiCheckbox.setChecked(false);
                        } else {
                            selectedIds.put(holder.position, note.getRowId());
                            holder.multiCheckbox.setChecked(true);
                        }
                    }
                });
            } else if (gridChanged) {
                holder.massSelection.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(R.drawable.ic_move);
                holder.multiCheckbox.setVisibility(View.GONE);
            } else {
                holder.massSelection.setVisibility(View.GONE);
            }

            if (note.hasSelections()) {
                holder.reminderView.setVisibility(View.VISIBLE);
                holder.reminderDateText.setVisibility(View.VISIBLE);
                holder.reminderDateText.setText(com.belrafen.notemanager.utils.NoteUtils.formatReminderTime(context, note.getSortValue()));
            } else {
                holder.reminderView.setVisibility(View.GONE);
                holder.reminderDateText.setVisibility(View.GONE);
            }

            if (note.isPinned()) {
                holder.privateView.setVisibility(View.VISIBLE);
            } else {
                holder.privateView.setVisibility(View.GONE);
            }

            if (note.usesSecondSortKey()) {
                holder.archivedView.setVisibility(View.VISIBLE);
            } else {
                holder.archivedView.setVisibility(View.GONE);
            }

            if (note.getStatus() > 0) {
                holder.pinIcon.setVisibility(View.VISIBLE);
                holder.pinIcon.setImageResource(com.belrafen.notemanager.utils.AppSettings.getPinIcon(note.getStatus()));
            } else {
                holder.pinIcon.setVisibility(View.GONE);
            }

            holder.dateText.setText(com.belrafen.notemanager.utils.NoteUtils.relativeDateLabel(activity, note.getEffectiveTime(), false, true));

            if (note.hasEntries()) {
                holder.imageView.setVisibility(View.INVISIBLE);

                boolean hasExtra = false;

                if (note.getItemCount() > 1) {
                    hasExtra = true;
                }

                com.belrafen.notemanager.utils.ThumbnailLoader lal = new com.belrafen.notemanager.utils.ThumbnailLoader();

                // A new loader is created on every bind; its cache is used only when storage
                // permission is held.
                lal.setCacheEnabled(hasStoragePermission);

                // Codes 10 and 11 are tested before the isTenOrMore branch, so they get their own
                // loaders whatever that check returns for them.
                if (note.getFirstSelection() == 10) {
                    lal.loadUri(activity, note.getFirstUri(), innerWidth, true);
                } else if (note.getFirstSelection() == 11) {
                    lal.loadVideo(activity, note.getFirstUri(), innerWidth, true);
                } else if (com.belrafen.notemanager.utils.AppSettings.isTenOrMore(note.getFirstSelection())) {
                    lal.loadImage(activity, note.getFirstUri(), com.belrafen.notemanager.utils.AppSettings.dp16Px * 5, note.getFirstSelection());
                } else if (note.getFirstSelection() == 0) {
                    lal.loadImage(activity, note.getFirstUri(), innerWidth, false, true);
                } else if (note.getFirstSelection() == 1) {
                    lal.loadImage(activity, note.getFirstUri(), innerWidth);
                } else if (note.getFirstSelection() == 3) {
                    lal.loadImage(activity, note.getFirstUri(), innerWidth, true);
                } else {
                    lal.loadImage(activity, note.getFirstUri(), com.belrafen.notemanager.utils.AppSettings.dp16Px * 5, note.getFirstSelection());
                }

                lal.execute(holder.imageView);

                if (hasExtra) {
                    // Counts the items not shown, e.g. 4 items give "+3".
                    String count = "+" + (note.getItemCount() - 1);
                    holder.imageCountText.setText(count);
                    holder.imageCountText.setVisibility(View.VISIBLE);
                } else {
                    holder.imageCountText.setVisibility(View.GONE);
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
                holder.imageCountText.setVisibility(View.GONE);
            }

            String longText = note.getTitle();

            // With no title, attachment names or the style name are shown instead, in the greyed
            // colour.
            if (longText == null || longText.isEmpty()) {
                if (note.hasTagsRaw()) {
                    longText = note.joinAttachmentNames();
                } else {
                    longText = note.getStyleName();
                }

                holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.colorGris));
            } else {
                holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.textGray));
            }

            if (searchQuery2.isEmpty()) {
                holder.titleText.setText(com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(longText));
            } else {
                String query = searchQuery2;

                // With this setting on, normalizedQuery must be non-null whenever searchQuery2 is
                // non-empty.
                if (com.belrafen.notemanager.utils.AppSettings.searchIgnoreTildes) {
                    query = normalizedQuery;
                }

                SpannableString styled = com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(longText);
                com.belrafen.notemanager.utils.NoteUtils.highlightMatches(context, styled, query);
                holder.titleText.setText(styled);
            }

            String st = note.getLayoutConfig();

            // getLayoutConfig() must not return null here.
            if (st.equals(com.belrafen.notemanager.utils.AppSettings.legacyTitleStyle)) {
                com.belrafen.notemanager.utils.NoteUtils.applyStyleWithOffset(activity, com.belrafen.notemanager.utils.AppSettings.defaultTitleStyle, holder.titleText, 2);
            } else {
                com.belrafen.notemanager.utils.NoteUtils.applyStyleWithOffset(activity, st, holder.titleText, 2);
            }

            if (com.belrafen.notemanager.utils.AppSettings.showNoteTextSnippet && note.hasFirstText()) {
                holder.bodyText.setVisibility(View.VISIBLE);

                if (searchQuery2.isEmpty()) {
                    holder.bodyText.setText(com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(note.getDisplayText()));
                } else {
                    String query = searchQuery2;

                    if (com.belrafen.notemanager.utils.AppSettings.searchIgnoreTildes) {
                        query = normalizedQuery;
                    }

                    SpannableString styled = com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(note.getDisplayText());
                    com.belrafen.notemanager.utils.NoteUtils.highlightMatches(context, styled, query);
                    holder.bodyText.setText(styled);
                }

                if (!note.hasEntries() && !note.hasCheckItems()) {
                    // The line limit is random on every bind: 6 to 12 lines for plain text, 2 to 4
                    // when the note also shows images or check items. The same note can show a
                    // different height after rebinding.
                    int maxl = (int) Math.round(6.0 + (Math.random() * 6.0));

                    holder.bodyText.setMaxLines(maxl);
                } else {
                    int maxl = (int) Math.round((Math.random() * 2.0)) + 2;

                    holder.bodyText.setMaxLines(maxl);
                }

                com.belrafen.notemanager.utils.NoteUtils.applyStyleWithOffset(activity, note.getFirstColor(), holder.bodyText, 1);
            } else {
                holder.bodyText.setVisibility(View.GONE);
            }

            if (com.belrafen.notemanager.utils.AppSettings.showNoteTextSnippet && note.hasCheckItems()) {
                int maxIcons;

                // Random as well: 2 or 3 rows under a text snippet, 3 to 7 rows otherwise.
                if (note.hasFirstText()) {
                    maxIcons = (int) Math.round(Math.random()) + 2;
                } else {
                    maxIcons = (int) Math.round((Math.random() * 4.0)) + 3;
                }

                holder.listContainer.removeAllViews();

                // Ends up as the text view of the last row added; it stays null only when the loop
                // adds no rows.
                TextView tw = null;

                int icons = 0;

                for (com.belrafen.notemanager.model.CheckItem c : note.getItems()) {
                    LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cell_checkitem_show, holder.listContainer, false);

                    ll.setClickable(false);

                    CheckBox ch = (CheckBox) ll.getChildAt(0);

                    ch.setChecked(c.isChecked());
                    ch.setClickable(false);
                    ch.setBackground(null);

                    tw = (TextView) ll.getChildAt(1);

                    tw.setClickable(false);
                    tw.setTextIsSelectable(false);
                    tw.setMaxLines(1);
                    tw.setHorizontallyScrolling(true);

                    if (searchQuery2.isEmpty()) {
                        tw.setText(com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(c.getText()));
                    } else {
                        String query = searchQuery2;

                        if (com.belrafen.notemanager.utils.AppSettings.searchIgnoreTildes) {
                            query = normalizedQuery;
                        }

                        SpannableString styled = com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(c.getText());
                        com.belrafen.notemanager.utils.NoteUtils.highlightMatches(context, styled, query);
                        tw.setText(styled);
                    }

                    com.belrafen.notemanager.utils.NoteUtils.applyStyleWithOffset(activity, note.getIcon(), tw, 1);

                    holder.listContainer.addView(ll);

                    icons++;

                    if (icons == maxIcons) {
                        break;
                    }
                }

                // A single row may wrap up to the row limit instead of staying on one scrolling
                // line.
                if (icons == 1) {
                    tw.setMaxLines(maxIcons);
                    tw.setHorizontallyScrolling(false);
                }

                holder.listContainer.setVisibility(View.VISIBLE);
            } else {
                holder.listContainer.setVisibility(View.GONE);
            }

            // Holders are recycled, so the drag highlight from an earlier bind is cleared every
            // time.
            holder.highlightBorder.setVisibility(View.GONE);
            holder.highlightSolid.setVisibility(View.GONE);

            // Reorder mode: tap and long press are removed so a touch can't open the note, and
            // ACTION_DOWN shows the highlight.
            if (gridChanged && itemAnimator != null) {
                holder.root.setOnClickListener(null);
                holder.root.setOnLongClickListener(null);
                holder.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.highlightBorder.setVisibility(View.VISIBLE);
                            holder.highlightSolid.setVisibility(View.VISIBLE);

                            itemAnimator.b(holder);
                        }
                        // Returning false leaves the event unconsumed, so it still reaches the
                        // view's other handlers.
                        return false;
                    }
                });
            } else {
                // Clears any touch listener left on a recycled holder from reorder mode.
                holder.root.setOnTouchListener(null);

                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();

                        // Checked again at click time because reorder mode can be switched on
                        // after this listener was attached.
                        if (!gridChanged) {
                            Intent intent = new Intent(getBaseContext(), ActivityShowNote.class);
                            intent.putExtra("note_id", note.getRowId());

                            if (com.belrafen.notemanager.utils.AppSettings.noteNavigation) {
                                intent.putExtra("navPos", holder.position);
                            }

                            if (!searchQuery2.isEmpty()) {
                                intent.putExtra("searchText", searchQuery2);
                            }

                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            // Result code 5 identifies this launch in the activity result.
                            startActivityForResult(intent, 5);

                            // Selection mode is left only after the note screen has been started.
                            if (multiSelectMode) {
                                exitSelectionMode();
                            }
                        }
                    }
                });

                holder.root.setOnLongClickListener(new DragStartListener(holder, note));
            }
        }

        /**
         * Appends more notes to the adapter.
         */
        void addNotes(List<com.belrafen.notemanager.model.NoteModel> newNotes) {
            // notes must be non-null. The insert is announced from the old size, e.g. 20 existing
            // plus 5 new gives inserted range 20..24.
            int initSize = notes.size();

            notes.addAll(newNotes);

            notifyItemRangeInserted(initSize, newNotes.size());

            // During a reorder session the new notes also join the dragged order with their
            // original order values, so later swaps can reach them.
            if (originalOrder != null) {
                visibleNotes.addAll(newNotes);

                for (com.belrafen.notemanager.model.NoteModel n : newNotes) {
                    originalOrder.put(n.getRowId(), n.getLastAccessed());
                }
            }
        }

        boolean removeNote(com.belrafen.notemanager.model.NoteModel note) {
            long id = note.getRowId();

            com.belrafen.notemanager.model.NoteModel t = null;

            for (com.belrafen.notemanager.model.NoteModel p : notes) {
                boolean remove = (p.getRowId() == id);

                if (remove) {
                    t = p;

                    break;
                }
            }

            // Any removal ends the reorder session, discarding pending order changes. The result
            // is true whenever the list is empty, even if the note wasn't found.
            if (t != null) {
                notes.remove(t);

                notifyDataSetChanged();

                originalOrder = null;
            }

            return notes.isEmpty();
        }

        @Override
        public com.belrafen.notemanager.model.GridNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new com.belrafen.notemanager.model.GridNoteViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_note_grid, parent, false));
        }

        @Override
        public int getItemCount() {
            return notes != null ? notes.size() : 0;
        }

        void setNotes(List<com.belrafen.notemanager.model.NoteModel> newNotes) {
            notes = newNotes;
            notifyDataSetChanged();
        }

        /**
         * Swaps two notes in the displayed order and records their changed
         * order values.
         */
        void swapItems(int fromPosition, int toPosition) {
            // A reorder session starts lazily on the first swap; removeNote and resetOrder end it
            // by nulling originalOrder, so the next swap snapshots the list again.
            if (originalOrder == null) {
                initOrder();
            }

            com.belrafen.notemanager.model.NoteModel n1 = visibleNotes.get(fromPosition);
            com.belrafen.notemanager.model.NoteModel n2 = visibleNotes.get(toPosition);

            long id1 = n1.getRowId();
            long id2 = n2.getRowId();

            com.belrafen.notemanager.utils.AppSettings.initialized = isSimpleList && (n1.getStatus() > 0 || n2.getStatus() > 0);

            Long origPos1, origPos2;

            // pendingOrder holds a new order value only while it differs from the note's original
            // one, so swapping a pair back empties it. Example: notes 7 (order 100) and 9 (order
            // 200) swapped give {7=200, 9=100}; swapping them again gives back 100 and 200, both
            // equal the originals, and both entries are removed.
            if (pendingOrder.containsKey(id1)) {
                origPos1 = pendingOrder.get(id1);
            } else {
                origPos1 = originalOrder.get(id1);
            }

            if (pendingOrder.containsKey(id2)) {
                origPos2 = pendingOrder.get(id2);
            } else {
                origPos2 = originalOrder.get(id2);
            }

            // If either note has no order value, the pair is left in place and nothing is
            // recorded.
            if (origPos1 != null && origPos2 != null) {
                Long a = origPos2;

                if (a.equals(originalOrder.get(id1))) {
                    pendingOrder.remove(id1);
                } else {
                    pendingOrder.put(id1, a);
                }

                Long b = origPos1;

                if (b.equals(originalOrder.get(id2))) {
                    pendingOrder.remove(id2);
                } else {
                    pendingOrder.put(id2, b);
                }

                Collections.swap(visibleNotes, fromPosition, toPosition);
            }

            StringBuilder sb = new StringBuilder();

            for (com.belrafen.notemanager.model.NoteModel note : visibleNotes) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(note.getRowId());
            }
        }

        void resetOrder() {
            originalOrder = null;
        }

        /**
         * Snapshot for a reorder session: visibleNotes is a separate copy of notes, and each
         * note's lastAccessed value is its original order value. pendingOrder starts empty.
         */
        void initOrder() {
            visibleNotes = new ArrayList<>(notes.size());

            visibleNotes.addAll(notes);

            originalOrder = new HashMap<>(notes.size());

            for (com.belrafen.notemanager.model.NoteModel note : notes) {
                originalOrder.put(note.getRowId(), note.getLastAccessed());
            }

            pendingOrder = new HashMap<>();
        }

        /**
         * Returns the live map, which is null until a reorder session has started.
         */
        Map<Long, Long> getOrderChanges() {
            return pendingOrder;
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }
    }

    /**
     * Adapter for the main notes list; tracks group headers and the number of
     * notes in each group.
     */
    class NoteListAdapter extends RecyclerView.Adapter<com.belrafen.notemanager.model.NoteViewHolder> {
        List<com.belrafen.notemanager.model.NoteModel> notes = null;
        Context context;
        List<Boolean> checked = new ArrayList<>();
        long anchorId = -2;
        boolean grouping = false;
        ArrayList<Long> groupIds = new ArrayList<>();
        LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
        int groupSize = 1;
        Map<Long, Long> idMap = null;
        long pendingId = -1;
        Map<Long, Long> idMap2;
        List<com.belrafen.notemanager.model.NoteModel> allNotes;
        com.belrafen.notemanager.model.NoteViewHolder currentHolder;

        NoteListAdapter(Context context) {
            this.context = context;
        }

        private void addItems(List<com.belrafen.notemanager.model.NoteModel> notes) {
            if (notes != null) {
                for (com.belrafen.notemanager.model.NoteModel note : notes) {
                    // checked runs parallel to notes: true marks a row that opens a new header
                    // group. In grouping or reorder mode no row opens a group.
                    if (grouping || gridChanged) {
                        checked.add(false);
                    } else {
                        boolean newGroup = false;
                        long currentId = note.computeSortKey();

                        // Rows whose sort key differs from the previous row open a new group.
                        // Example: keys A, A, B give checked [true, false, true] and counts A=2,
                        // B=1. If a key comes back later, its count restarts at 1 and the earlier
                        // count is overwritten.
                        if (com.belrafen.notemanager.utils.AppSettings.showListHeaders && com.belrafen.notemanager.utils.AppSettings.reorderFirst != 5) {
                            if (currentId != anchorId) {
                                newGroup = true;
                            }
                        }

                        // With headers off or reorderFirst at 5, no row opens a group and every
                        // row adds to the current anchor's count.
                        if (newGroup) {
                            anchorId = currentId;
                            groupSize = 1;
                            groupCounts.put(anchorId, groupSize);
                        } else {
                            groupSize++;
                            groupCounts.put(anchorId, groupSize);
                        }

                        checked.add(newGroup);
                    }
                }
            }
        }

        /**
         * Keys with no recorded group count as one note.
         */
        private String countFor(long id) {
            return (groupCounts.indexOfKey(id) > -1 ? String.valueOf(groupCounts.get(id)) : "1");
        }

        @Override
        public int getItemCount() {
            return notes != null ? notes.size() : 0;
        }

        private View.OnTouchListener createTouchListener(final com.belrafen.notemanager.model.NoteViewHolder holder, final com.belrafen.notemanager.model.NoteModel note) {
            return new SwipeTouchListener(holder, note);
        }

        /**
         * The view must already have layout params; a view that has none fails here.
         */
        private void setWidth(View rootItemView, int width) {
            ViewGroup.LayoutParams params = rootItemView.getLayoutParams();

            params.width = width;

            rootItemView.setLayoutParams(params);
        }
    }

    private static class SaveOrderTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference so the background task does not keep a closed activity alive.
         */
        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> counts;

        SaveOrderTask(ActivityMainList activity, Map<Long, Long> counts) {
            activityRef = new WeakReference<>(activity);
            this.counts = counts;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            ActivityMainList activity = activityRef.get();

            // Nothing is written once the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) return null;

            // counts must be non-null. An empty map skips the database write, but onPostExecute
            // still ends reorder mode and reloads the list.
            if (!counts.isEmpty()) {
                NoteDatabase.getInstance(activity).updatePositions(counts);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActivityMainList activity = activityRef.get();

            if (activity == null || activity.isFinishing()) return;

            activity.finishReorder();
            activity.refreshList(false);
        }
    }

    private com.belrafen.notemanager.utils.DriveBackupManager backupTask = null;

    boolean archivedOnly = false;
    boolean pendingFadeIn = false;
    boolean isFolderLoading = false;
    private boolean firstRun = true;
}
