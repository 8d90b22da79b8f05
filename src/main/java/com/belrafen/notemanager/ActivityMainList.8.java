package com.belrafen.notemanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.CategoryHeaderViewHolder;
import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.DateHeaderViewHolder;
import com.belrafen.notemanager.model.HolderMode;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.NoteViewHolder;
import com.belrafen.notemanager.model.PinHeaderViewHolder;
import com.belrafen.notemanager.model.SmallDateViewHolder;
import com.belrafen.notemanager.model.SmallNoteViewHolder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener, ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener, PremiumDialog.PremiumListener, AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {

    /**
     * Lets anonymous listeners below refer to the activity directly.
     */
    ActivityMainList activity = this;
    Resources resources;
    int dragOffset = 0;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean dragging = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean gridChanged = false;
    boolean archiveActive = false;
    String normalizedQuery;
    int defaultSortMode;
    boolean batchValue = false;
    SparseArray<Long> selectedIds = new SparseArray<>();
    ItemTouchHelper itemAnimator = null;
    ImageView leftIcon;
    ImageView actionIcon;
    ImageView folderImage;
    ImageView checkIcon;
    TextView archiveLabel;
    View emptyButton1;
    View emptyButton2;
    View emptyStateView;
    boolean isFolderLoading = false;
    View folderIconRing;
    View filterRow2;
    View cancelView;
    View fabView;
    View emptyFilterHint;
    View emptyContainer;
    View altHeaderView;
    View bottomBar;
    String searchQuery;
    String searchQuery2 = "";
    EditText searchEditText;
    boolean inTrash;
    int cellColor;
    private boolean inFavoriteView;

    CategoryButtonBuilder categoryFilter;
    boolean hasStoragePermission;
    RecyclerView listView;
    RecyclerView altListView;
    NoteListAdapter listAdapter;
    NoteListAdapter archivedAdapter;
    NoteGridAdapter gridAdapter;
    InputMethodManager inputMethodManager;
    View addButtonContainer;
    View bottomBarView;
    View bottomBar2;
    View customOrderButton;
    View contentView;
    View searchBar;
    View toolbarView;

    int lastPosition;
    View dividerView;
    View emptyView2;
    View deleteActionBar;
    View archiveView2;
    View archiveView;
    RecyclerView emptyView;

    private int currentFolderId = 0;

    /**
     * Holds the activity only weakly so a pending task does not keep a closed activity alive.
     * Positions are written off the main thread, then the list is reloaded on it.
     */
    private static class SaveOrderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> counts;

        SaveOrderTask(ActivityMainList activity, Map<Long, Long> counts) {
            activityRef = new WeakReference<>(activity);
            this.counts = counts;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityMainList activity = activityRef.get();

            // Nothing is written when the activity is gone or finishing, or when the map is empty.
            if (activity != null && !activity.isFinishing() && !counts.isEmpty()) {
                NoteDatabase.getInstance(activity).updatePositions(counts);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ActivityMainList activity = activityRef.get();

            // The reload comes before the refresh so the refresh sees the reloaded notes.
            if (activity != null && !activity.isFinishing()) {
                activity.reloadNotes();
                activity.refreshList(false);
            }
        }
    }

    class NoteListAdapter extends RecyclerView.Adapter<NoteViewHolder> {
        List<NoteModel> notes = null;
        List<Boolean> checked = new ArrayList<>();
        boolean grouping = false;
        Context context;
        ArrayList<Long> groupIds = new ArrayList<>();
        LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
        int groupCount = 1;
        List<NoteModel> allNotes;
        Map<Long, Long> idMap = null;
        Map<Long, Long> idMap2;
        long pendingId = -1;
        NoteViewHolder currentHolder;

        @Override
        public void onBindViewHolder(final NoteViewHolder holder, int position) {
            // Every lookup and selection key below uses holder.position, set from holder.f(), not
            // the position argument.
            holder.position = holder.f();
            NoteModel nota;
            // In reorder mode (gridChanged) the row comes from allNotes when that list covers the
            // position. Otherwise it falls back to notes, so notes must always be bound.
            if (gridChanged && allNotes != null && allNotes.size() > holder.position) {
                nota = allNotes.get(holder.position);
            } else {
                nota = notes.get(holder.position);
            }
            final NoteModel target = nota;
            boolean grupData = grouping;
            // pendingId is a note id waiting to be selected when its row is next bound, and -1
            // means none. The archive long-press sets it before entering selection mode, and it is
            // cleared after one match.
            if (pendingId > -1 && target.getId() == pendingId) {
                selectedIds.put(holder.position, target.getId());
                pendingId = -1;
            }
            // checked runs parallel to notes: true marks a row that also shows its group header.
            // Each case casts the holder to the type for the current sort mode, so the view
            // holders created must match AppSettings.sortMode or the cast throws.
            if (checked.get(holder.position)) {
                ItemTagClickListener listener = new ItemTagClickListener(this, holder);

                switch (AppSettings.sortMode) {

                    case 1:
                    case 4:
                        DateHeaderViewHolder dateVh = (DateHeaderViewHolder) holder;
                        holder.headerView.setVisibility(View.VISIBLE);
                        // Mode 4 labels the header from the group key and adds the reminders
                        // wording for notes with a reminder. Mode 1 labels it from the note date.
                        if (AppSettings.sortMode == 4) {
                            String relativeDate = NoteUtils.relativeDateLabel(activity, target.getGroupKey(), false, true);
                            String headerText;

                            if (target.hasReminder()) {
                                headerText = getString(R.string.headerRemindersText, relativeDate);
                            } else {
                                headerText = relativeDate;
                            }

                            dateVh.headerDateView.setText(headerText);
                        } else {
                            String dateLabel = NoteUtils.relativeDateLabel(activity, target.getDate(), true, true);
                            dateVh.headerDateView.setText(dateLabel);
                        }
                        // The header tag carries the group key for the shared click listener.
                        holder.headerView.setTag(target.getGroupKey());
                        holder.headerView.setOnClickListener(listener);

                        if (groupIds.contains(target.getGroupKey()) ) {
                            dateVh.countView.setVisibility(View.VISIBLE);
                            dateVh.countView.setText(countFor(target.getGroupKey()));
                        } else {
                            dateVh.countView.setVisibility(View.GONE);
                        }
                        break;

                    case 2:
                        PinHeaderViewHolder pinVh = (PinHeaderViewHolder) holder;
                        holder.headerView.setVisibility(View.VISIBLE);
                        pinVh.pinHeaderIcon.setImageResource(AppSettings.getPinIcon(target.getPinLevel()));
                        pinVh.colorBar.setBackgroundColor(AppSettings.getPinColor(activity, target.getPinLevel()));
                        holder.headerView.setTag(target.getGroupKey());
                        holder.headerView.setOnClickListener(listener);

                        if (groupIds.contains(target.getGroupKey())) {
                            pinVh.countView.setVisibility(View.VISIBLE);
                            pinVh.countView.setText(countFor(target.getGroupKey()));
                        } else {
                            pinVh.countView.setVisibility(View.GONE);
                        }
                        break;

                    case 0:
                        CategoryHeaderViewHolder categoryVh = (CategoryHeaderViewHolder) holder;
                        holder.headerView.setVisibility(View.VISIBLE);
                        ActivityMainList.this.categoryFilter.styleCategoryText(categoryVh.categoryHeaderView, target.getGroupCategory());
                        categoryVh.colorBar.setBackgroundColor(target.getGroupColor());
                        holder.headerView.setTag(target.getGroupKey());
                        holder.headerView.setOnClickListener(listener);
                        if (groupIds.contains(target.getGroupKey())) {
                            categoryVh.countView.setVisibility(View.VISIBLE);
                            categoryVh.countView.setText(countFor(target.getGroupKey()));
                        } else {
                            categoryVh.countView.setVisibility(View.GONE);
                        }
                        break;

                    case 3:
                        SmallDateViewHolder smallDateVh = (SmallDateViewHolder) holder;
                        holder.headerView.setVisibility(View.VISIBLE);
                        smallDateVh.groupTitleView.setText(target.getGroupTitle());
                        holder.headerView.setTag(target.getGroupKey());
                        holder.headerView.setOnClickListener(listener);
                        if (groupIds.contains(target.getGroupKey())) {
                            smallDateVh.countView.setVisibility(View.VISIBLE);
                            smallDateVh.countView.setText(countFor(target.getGroupKey()));
                        } else {
                            smallDateVh.countView.setVisibility(View.GONE);
                        }
                        break;

                    default: break;
                }
            } else if (!grupData) {
                holder.headerView.setVisibility(View.GONE);
            }
            // When not grouped, rows whose group key is in groupIds hide their note body and only
            // the header, with its count, stays visible. The header check above shows that count
            // for the same keys.
            if (!grupData && groupIds.contains(target.getGroupKey())) {
                holder.noteView.setVisibility(View.GONE);
            } else {
                holder.noteView.setVisibility(View.VISIBLE);
                // Recycled holders keep old colors, so the background is reset first, and the
                // custom color then overrides it when enabled.
                holder.noteView.setBackgroundColor(cellColor);

                if (AppSettings.cellBgColor && target.hasCustomColor()) {
                    holder.noteView.setBackgroundColor(target.getCustomColor());
                }

                // Swipe overlays from a recycled holder are cleared on every bind.
                holder.leftOverlay.setVisibility(View.GONE);
                holder.rightOverlay.setVisibility(View.GONE);
                if (grupData) {
                    holder.swipeHintView.setVisibility(View.GONE);
                } else {
                    holder.swipeHintView.setVisibility(View.VISIBLE);
                }
                // The thumbnail is INVISIBLE, not GONE, while loading so the row keeps its layout.
                // Types 10 and 11 are tested before isTenOrMore, so they never reach that branch.
                if (target.hasImages()) {
                    holder.thumbnailView.setVisibility(View.INVISIBLE);
                    ThumbnailLoader loader = new ThumbnailLoader();
                    loader.setCacheEnabled(hasStoragePermission);
                    if (target.getImageType() == 10) {
                        loader.loadUri(activity, target.getImagePath(), ActivityMainList.this.lastPosition, true);
                        holder.playIconView.setVisibility(View.GONE);
                    } else if (target.getImageType() == 11) {
                        loader.loadVideo(activity, target.getImagePath(), ActivityMainList.this.lastPosition, true);
                        holder.playIconView.setVisibility(View.VISIBLE);
                    } else if (AppSettings.isTenOrMore(target.getImageType())) {
                        // The size is a multiple of dp16Px; with dp16Px 32 this asks for 160,
                        // against 96 in the fallback branch below.
                        loader.loadImage(activity, target.getImagePath(), AppSettings.dp16Px * 5, target.getImageType());
                        holder.playIconView.setVisibility(View.GONE);
                    } else if (target.getImageType() == 1) {
                        loader.loadImage(activity, target.getImagePath(), ActivityMainList.this.lastPosition);
                        holder.playIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.playIconView.setVisibility(View.GONE);
                        if (target.getImageType() == 0) {
                            loader.loadImage(activity, target.getImagePath(), ActivityMainList.this.lastPosition, false, true);
                        } else if (target.getImageType() == 3) {
                            loader.loadImage(activity, target.getImagePath(), ActivityMainList.this.lastPosition, true);
                        } else {
                            loader.loadImage(activity, target.getImagePath(), AppSettings.dp16Px * 3, target.getImageType());
                        }
                    }
                    loader.execute(holder.thumbnailView);

                    if (target.getImageCount() > 1) {
                        // Shows the images beyond the first: 4 images gives "+3".
                        String extra = "+" + (target.getImageCount() - 1);
                        holder.imageCountView.setText(extra);
                        holder.imageCountView.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageCountView.setVisibility(View.GONE);
                    }

                } else {
                    holder.thumbnailView.setVisibility(View.GONE);
                    holder.imageCountView.setVisibility(View.GONE);
                    holder.playIconView.setVisibility(View.GONE);
                }
                if (AppSettings.showNoteTextSnippet && target.hasText()) {
                    holder.previewView.setVisibility(View.VISIBLE);
                    holder.checklistContainer.setVisibility(View.GONE);
                    // A checklist note with text shows one preview line plus its first item only.
                    // get(0) needs at least one check item.
                    if (target.isChecklist()) {
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            holder.previewView.setText(NoteUtils.parseMarkdownStyles(target.getText()));
                        } else {
                            // With searchIgnoreTildes the normalized query is highlighted.
                            // Highlighting runs on the parsed span so markdown styles are kept.
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            TextView textView = holder.previewView;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(target.getText());
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        holder.previewView.setMaxLines(1);
                        // The container is emptied first because a recycled holder still holds the
                        // previous note's items.
                        holder.checklistContainer.removeAllViews();
                        LinearLayout itemViewNote = (LinearLayout) View.inflate(activity, R.layout.cell_checkitem_show, null);
                        CheckItem tempItem = target.getCheckItems().get(0);

                        itemViewNote.setClickable(false);
                        CheckBox checkBox = (CheckBox) itemViewNote.getChildAt(0);
                        checkBox.setChecked(tempItem.isChecked());
                        checkBox.setClickable(false);
                        checkBox.setBackground(null);
                        TextView textView = (TextView) itemViewNote.getChildAt(1);
                        textView.setClickable(false);
                        textView.setTextIsSelectable(false);
                        textView.setMaxLines(1);
                        textView.setHorizontallyScrolling(true);
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            textView.setText(NoteUtils.parseMarkdownStyles(tempItem.getText()));
                        } else {
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(tempItem.getText());
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        NoteUtils.applyStyleWithOffset(activity, target.getChecklistStyle(), textView, 1);
                        holder.checklistContainer.addView(itemViewNote);
                        holder.checklistContainer.setVisibility(View.VISIBLE);
                    } else {
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            holder.previewView.setText(NoteUtils.parseMarkdownStyles(target.getPreview(activity, 2)));
                        } else {
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            TextView textView = holder.previewView;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(target.getPreview(activity, 2));
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        holder.previewView.setMaxLines(2);
                    }
                    NoteUtils.applyStyleWithOffset(activity, target.getTextStyle(), holder.previewView, 1);
                } else if (AppSettings.showNoteTextSnippet && target.isChecklist()) {
                    holder.previewView.setVisibility(View.GONE);
                    holder.checklistContainer.removeAllViews();
                    TextView textView = null;
                    int i = 0;
                    for (CheckItem tempItem : target.getCheckItems()) {
                        LinearLayout itemViewNote = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cell_checkitem_show, holder.checklistContainer, false);

                        itemViewNote.setClickable(false);
                        CheckBox checkBox = (CheckBox) itemViewNote.getChildAt(0);
                        checkBox.setChecked(tempItem.isChecked());
                        checkBox.setClickable(false);
                        checkBox.setBackground(null);
                        textView = (TextView) itemViewNote.getChildAt(1);
                        textView.setClickable(false);
                        textView.setTextIsSelectable(false);
                        textView.setMaxLines(1);
                        textView.setHorizontallyScrolling(true);
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            textView.setText(NoteUtils.parseMarkdownStyles(tempItem.getText()));
                        } else {
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(tempItem.getText());
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        NoteUtils.applyStyleWithOffset(activity, target.getChecklistStyle(), textView, 1);
                        holder.checklistContainer.addView(itemViewNote);
                        i++;
                        if (i == 2) {
                            break;
                        }
                    }
                    // With exactly one item, that item may wrap to two lines. With no items
                    // textView stays null, but this branch is not reached.
                    if (i == 1) {
                        textView.setMaxLines(2);
                        textView.setHorizontallyScrolling(false);
                    }
                    holder.checklistContainer.setVisibility(View.VISIBLE);

                } else {
                    holder.previewView.setVisibility(View.GONE);
                    holder.checklistContainer.setVisibility(View.GONE);
                }
                if (target.hasReminder()) {
                    holder.reminderIconView.setVisibility(View.VISIBLE);
                    holder.reminderTimeView.setVisibility(View.VISIBLE);
                    holder.reminderTimeView.setText(NoteUtils.formatReminderTime(context, target.getNextReminderTime()));
                    if (target.isRepeating()) {
                        holder.repeatIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.repeatIconView.setVisibility(View.GONE);
                    }
                } else {
                    holder.reminderIconView.setVisibility(View.GONE);
                    holder.reminderTimeView.setVisibility(View.GONE);
                    holder.repeatIconView.setVisibility(View.GONE);
                }
                if (target.isLocked()) {
                    holder.lockIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIconView.setVisibility(View.GONE);
                }
                // In the trash only the button icon changes and the archived marker is left as it
                // was.
                if (inTrash) {
                    holder.archiveIcon.setImageResource(R.drawable.ic_untrash);
                } else {
                    if (target.isArchived()) {
                        holder.archivedIconView.setVisibility(View.VISIBLE);
                        holder.archivedIconView.setEnabled(false);
                        holder.archiveIcon.setImageResource(R.drawable.ic_unarchive2);
                    } else {
                        holder.archivedIconView.setVisibility(View.GONE);
                        holder.archiveIcon.setImageResource(R.drawable.ic_archive2);
                    }
                }
                // Grouped rows use SmallNoteViewHolder whatever the sort mode, and ungrouped rows
                // cast by sort mode, where modes 3 and 5 share SmallDateViewHolder.
                if (grupData) {
                    SmallNoteViewHolder smallNoteVh = (SmallNoteViewHolder) holder;
                    ActivityMainList.this.categoryFilter.bindCategory(smallNoteVh.categoryView, target.getCategory());
                    smallNoteVh.dateView.setText(NoteUtils.relativeDateLabel(activity, target.getDate(), false, false));
                    smallNoteVh.pinView.setImageResource(AppSettings.getPinIcon(target.getPinLevel()));
                } else {
                    switch (AppSettings.sortMode) {

                        case 0:
                            CategoryHeaderViewHolder categoryVh = (CategoryHeaderViewHolder) holder;
                            categoryVh.dateView.setText(NoteUtils.relativeDateLabel(activity, target.getDate(), false, true));
                            if (target.getPinLevel() > 0) {
                                categoryVh.pinView.setImageResource(AppSettings.getPinIcon(target.getPinLevel()));
                                categoryVh.pinView.setVisibility(View.VISIBLE);
                            } else {
                                categoryVh.pinView.setVisibility(View.GONE);
                            }
                            break;

                        case 1:
                        case 4:
                            DateHeaderViewHolder dateVh = (DateHeaderViewHolder) holder;
                            // With folderLayout on and currentFolderId not negative the category
                            // chip is hidden, which includes the default of 0.
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                dateVh.categoryView.setVisibility(View.GONE);
                            }else {
                                dateVh.categoryView.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(dateVh.categoryView, target.getCategory());
                            }

                            if (target.getPinLevel() > 0) {
                                dateVh.pinView.setImageResource(AppSettings.getPinIcon(target.getPinLevel()));
                                dateVh.pinView.setVisibility(View.VISIBLE);
                            } else {
                                dateVh.pinView.setVisibility(View.GONE);
                            }
                            break;

                        case 2:
                            PinHeaderViewHolder pinVh = (PinHeaderViewHolder) holder;
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                pinVh.categoryView.setVisibility(View.GONE);
                            } else {
                                pinVh.categoryView.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(pinVh.categoryView, target.getCategory());
                            }

                            pinVh.dateView.setText(NoteUtils.relativeDateLabel(activity, target.getDate(), false, true));
                            break;

                        case 3:
                        case 5:
                            SmallDateViewHolder smallDateVh = (SmallDateViewHolder) holder;
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                smallDateVh.categoryView.setVisibility(View.GONE);
                            }else {
                                smallDateVh.categoryView.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(smallDateVh.categoryView, target.getCategory());
                            }
                            smallDateVh.dateView.setText(NoteUtils.relativeDateLabel(activity, target.getDate(), false, true));
                            if (target.getPinLevel() > 0) {
                                smallDateVh.pinView.setImageResource(AppSettings.getPinIcon(target.getPinLevel()));
                                smallDateVh.pinView.setVisibility(View.VISIBLE);
                            } else {
                                smallDateVh.pinView.setVisibility(View.GONE);
                            }
                            break;
                        default: break;
                    }
                }
                // A missing or empty title falls back to the first check item or the first line,
                // drawn in colorGris to set it apart from a real title.
                String title = target.getTitle();
                if (title == null || title.isEmpty()) {
                    if (target.isChecklistTitle()) {
                        title = target.getFirstCheckItemText();
                    } else {
                        title = target.getFirstLine();
                    }
                    holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.colorGris));
                } else {
                    holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.textGray));
                }
                if (searchQuery2.isEmpty()) {
                    holder.titleView.setText(NoteUtils.parseMarkdownStyles(title));
                } else {
                    final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : searchQuery2;
                    SpannableString styled = NoteUtils.parseMarkdownStyles(title);
                    NoteUtils.highlightMatches(context, styled, query);
                    holder.titleView.setText(styled);
                }
                String titleStyle = target.getTitleStyle();
                // getTitleStyle() must not be null. The default style maps to the list variant of
                // the default.
                if (titleStyle.equals(AppSettings.defaultTitleStyle)) {
                    NoteUtils.applyStyleWithOffset(activity, AppSettings.defaultTitleStyleList, holder.titleView, 2);
                } else {
                    NoteUtils.applyStyleWithOffset(activity, titleStyle, holder.titleView, 2);
                }
                // A row ends its group when it is the last row or the next row carries a header
                // (checked is true). The size test comes first so that checked.get(position + 1)
                // is never read past the end. The count comes from notes even when the note was
                // read from allNotes.
                holder.isLastInGroup = this.notes.size() == holder.position + 1 || checked.get(holder.position + 1);
                // The colored divider, in the group color, appears only ungrouped in sort mode 0.
                holder.showColorDivider = !grupData && AppSettings.sortMode == 0;
                if (holder.isLastInGroup) {
                    holder.dividerView.setVisibility(View.GONE);
                    holder.colorDividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                    if (holder.showColorDivider) {
                        holder.colorDividerView.setVisibility(View.VISIBLE);
                        holder.colorDividerView.setBackgroundColor(target.getGroupColor());
                    } else {
                        holder.colorDividerView.setVisibility(View.GONE);
                    }
                }
                holder.dragHighlight.setVisibility(View.GONE);
                // Selection controls bind only when multiSelectMode is on and dragging equals
                // grupData. The swipe touch listener is removed so taps toggle selection instead.
                if (ActivityMainList.this.multiSelectMode && dragging == grupData) {
                    holder.foregroundView.setOnTouchListener(null);
                    setWidth(holder.leftActionPanel, 0);
                    int selectMode = NoteViewHolder.selectMode;
                    holder.getModeView(selectMode).setVisibility(View.VISIBLE);
                    holder.setModeVisible(selectMode, true);
                    holder.swipeHintView.setVisibility(View.GONE);
                    // The mode action view takes half the drag offset; dragOffset 200 gives width
                    // 100.
                    setWidth(holder.getModeActionView(selectMode), dragOffset / 2);
                    if (deleteMode) {
                        // The batch icon follows the active batch mode; batchValue picks the
                        // reverse action (untrash in the trash, unarchive in archive mode).
                        if (inTrash && batchValue) {
                            holder.deleteIcon.setImageResource(R.drawable.ic_untrash);
                        } else {
                            holder.deleteIcon.setImageResource(R.drawable.ic_delete);
                        }
                    } else if (archiveMode) {
                        if (batchValue) {
                            holder.deleteIcon.setImageResource(R.drawable.ic_unarchive2);
                        } else {
                            holder.deleteIcon.setImageResource(R.drawable.ic_archive2);
                        }
                    } else if (privateMode) {
                        holder.deleteIcon.setImageResource(R.drawable.ic_private);
                    } else if (moveMode) {
                        holder.deleteIcon.setImageResource(R.drawable.ic_move_to_folder);
                    }
                    holder.checkboxContainer.setVisibility(View.VISIBLE);
                    // selectedIds is keyed by adapter position with the note id as value, and the
                    // checkbox reflects whether the key exists.
                    holder.selectCheckBox.setChecked(selectedIds.indexOfKey(holder.position) > -1);
                    
                    // One listener toggles selection, shared by the row, the delete button and the
                    // checkbox so all three act alike.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedIds.indexOfKey(holder.position) > -1) {
                                selectedIds.remove(holder.position);
                                holder.selectCheckBox.setChecked(false);
                            } else {
                                selectedIds.put(holder.position, target.getId());
                                holder.selectCheckBox.setChecked(true);
                            }
                        }
                    };
                    holder.foregroundView.setOnClickListener(listener);
                    holder.deleteButton.setOnClickListener(listener);
                    holder.checkboxContainer.setOnClickListener(listener);
                } else if (gridChanged) {
                    holder.foregroundView.setOnTouchListener(null);
                    setWidth(holder.rightActionPanel, 0);
                    holder.rightActionPanel.setVisibility(View.GONE);
                    int reorderMode = HolderMode.reorder;
                    holder.setModeVisible(reorderMode, true);
                    holder.swipeHintView.setVisibility(View.GONE);
                    setWidth(holder.getModeActionView(reorderMode), dragOffset / 2);
                    holder.archiveIcon.setImageResource(R.drawable.ic_move);
                    holder.foregroundView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    holder.dragHighlight.setVisibility(View.VISIBLE);
                                    ActivityMainList.this.itemAnimator.startDrag(holder);
                                    break;
                                default: break;
                            }
                            // Returning false leaves the touch unconsumed so other handlers still
                            // see it.
                            return false;
                        }
                    });
                } else {
                    holder.foregroundView.setOnClickListener(null);
                    holder.selectionOverlay.setVisibility(View.GONE);
                    holder.checkboxContainer.setVisibility(View.GONE);
                    holder.deleteIcon.setImageResource(R.drawable.ic_delete);
                    if (AppSettings.showListHeaders) {
                        holder.swipeHintView.setVisibility(View.VISIBLE);
                    } else {
                        holder.swipeHintView.setVisibility(View.GONE);
                    }
                    holder.rightActionPanel.setVisibility(View.VISIBLE);
                    holder.foregroundView.setOnTouchListener(createTouchListener(holder, target));
                    setWidth(holder.leftActionPanel, 0);
                    setWidth(holder.rightActionPanel, 0);
                    // Outside the trash the row is updated at once, without waiting for
                    // ArchiveNoteTask. The branch reads target.isArchived() after toggleSortKey().
                    holder.archiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideMultiSelectBar();
                            // In the trash this button restores: the note is unstarred and handed
                            // to DeleteNotesTask.
                            if (inTrash) {
                                target.setStarred(false);
                                new DeleteNotesTask(ActivityMainList.this.activity, target).execute();
                            } else {
                                target.toggleSortKey();
                                new ArchiveNoteTask(ActivityMainList.this.activity, target).execute();
                                setWidth(holder.leftActionPanel, 0);
                                holder.leftOverlay.setVisibility(View.GONE);
                                holder.rightOverlay.setVisibility(View.GONE);
                                if (!grupData) {
                                    holder.swipeHintView.setVisibility(View.VISIBLE);
                                    if (!target.isArchived()) {
                                        holder.archivedIconView.setVisibility(View.GONE);
                                        holder.archivedIconView.setActivated(false);
                                        holder.archiveIcon.setImageResource(R.drawable.ic_archive2);
                                    } else if (AppSettings.archivedInList > 0) {
                                        holder.archivedIconView.setVisibility(View.VISIBLE);
                                        holder.archivedIconView.setEnabled(false);
                                        holder.archiveIcon.setImageResource(R.drawable.ic_unarchive2);
                                    } else {
                                        // The note is removed from notes before notifyItemRemoved
                                        // so the adapter count already matches when RecyclerView
                                        // asks for it.
                                        notes.remove(target);
                                        listAdapter.notifyItemRemoved(holder.position);
                                    }
                                } else {
                                    // Grouped mode rebuilds the whole list instead of patching one
                                    // row, since headers and counts may change.
                                    ActivityMainList.this.refreshList(false);
                                }
                            }
                        }
                    });
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideMultiSelectBar();
                            // With the trash folder on and outside the trash, delete only stars
                            // the note and moves it without asking. Everything else goes through
                            // the confirm dialog.
                            if (AppSettings.useTrashFolder && !inTrash) {
                                target.setStarred(true);
                                new DeleteNotesTask(ActivityMainList.this.activity, target).execute();
                            } else {
                                try {
                                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                    dialog.setTexts(
                                            R.string.dialog_confirm_delete,
                                            target.getReminderTime() > 0 ? R.string.dialog_delete_note_reminder : R.string.dialog_delete_note,
                                            R.string.delete);
                                    dialog.onFrequencySelected(R.drawable.ic_delete);
                                    dialog.setReminderOwner(target);
                                    dialog.setCancelable(true);
                                    dialog.show(ActivityMainList.this.activity.getSupportFragmentManager(), "DialogConfirm");
                                } catch (IllegalStateException e) {
                                }
                            }
                        }
                    });
                    // A long-press starts multi-select and is ignored if already in it. It returns
                    // true to consume the press so no click follows.
                    holder.archiveButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!multiSelectMode) {
                                // In the trash the pressed row is selected at once, with
                                // batchValue true so the batch icon reads untrash.
                                if (inTrash) {
                                    selectedIds.put(holder.position, target.getId());
                                    if (!batchValue) {
                                        // updateActionButtons runs only when batchValue actually
                                        // changes.
                                        batchValue = true;
                                        updateActionButtons();
                                    }
                                    ActivityMainList.this.startSelectionMode(0, grouping);
                                } else {
                                    // Outside the trash the row is selected through pendingId on
                                    // the next bind. batchValue follows this note's archived state
                                    // so the batch action archives or unarchives to match.
                                    pendingId = target.getId();
                                    if (batchValue != target.isArchived()) {
                                        batchValue = target.isArchived();
                                        updateActionButtons();
                                    }
                                    ActivityMainList.this.startSelectionMode(1, grouping);
                                }
                            }
                            return true;
                        }
                    });
                    holder.deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!multiSelectMode) {
                                // Delete long-press always starts mode 0 with batchValue false,
                                // selecting this row.
                                if (batchValue) {
                                    batchValue = false;
                                    updateActionButtons();
                                }
                                selectedIds.put(holder.position, target.getId());
                                ActivityMainList.this.startSelectionMode(0, grouping);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

}
