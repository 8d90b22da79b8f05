package com.belrafen.notemanager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener,
        ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener,
        FeedbackShareDialog.FeedbackShareListener,
        PremiumDialog.PremiumListener,
        AutoBackupDialogFragment.AutoBackupDialogListener,
        PasswordDialog.PasswordListener,
        SelectFolderDialog.FolderSelectListener {

    ActivityMainList activity = this;
    View aliasEnabled;
    ImageView actionIcon2, checkIcon, leftIcon;
    RecyclerView altListView, emptyView;
    View altHeaderView, contentView,
            emptyButton1, emptyButton2, emptyFilterHint, emptyContainer, folderBadge2;
    View emptyView2, folderBadge;
    View bottomBar2, emptyStateView, addButtonContainer;
    int colorPurple, noFolderColor;

    Resources resources;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;

    /**
     * Page size for list loading, matching the fallback limit in LoadNotesTask.
     */
    int pageSize = 100;
    RecyclerView listView;
    NoteListAdapter noteListAdapter;
    ImageView searchIcon;
    boolean inTrash;
    CategoryButtonBuilder categoryFilter;
    private boolean inFavoriteView;
    private boolean busy;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean privateMode = false;
    boolean moveMode = false;

    boolean gridChanged = false;

    View hintView;
    NoteGridAdapter gridAdapter;
    boolean archiveActive = false;
    boolean dirty = false;
    boolean customOrderActive = false;
    boolean batchValue = false;
    /**
     * Values are note ids. ArchiveNoteTask reads the values, not the keys, when building its id
     * array.
     */
    SparseArray<Long> selectedIds = new SparseArray<>();
    String searchQuery2 = "";
    boolean hasItems = true;
    boolean pendingFadeIn = false;
    /**
     * 0 is the default folder used for filtering and for new notes until a folder is chosen.
     */
    private int currentFolderId = 0;
    String lastQuery;
    private boolean firstRun = true;

    public void setupButtons() {

        View reorderButton = findViewById(R.id.button_reorder);
        leftIcon = findViewById(R.id.icon_reorder);
        reorderButton.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {

                if(!AppSettings.dbEmpty) {

                    hideMultiSelectBar();

                    try {
                        ReorderDialogFragment reorderDialogFragment = new ReorderDialogFragment();
                        reorderDialogFragment.h(true);
                        // An IllegalStateException raised while opening the dialog is swallowed,
                        // so the tap just does nothing.
                        reorderDialogFragment.a(g(),"DialogFilters");
                    } catch (IllegalStateException ise) {
                    }
                }
            }

        });

        View filterButton = findViewById(R.id.button_filter);
        checkIcon = findViewById(R.id.icon_filter);

        final View.OnClickListener folderClickListener = new OnClickListener() {

            public void onClick(View arg0) {

                if(!AppSettings.dbEmpty) {

                    hideMultiSelectBar();

                    try {

                        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
                        filterDialogFragment.h(true);

                        CategoryButtonBuilder categoryColor = new CategoryButtonBuilder(activity);
                        // The dialog gets a new builder holding the current selection, so changes
                        // made in the dialog do not touch categoryFilter directly.
                        categoryColor.setSelectedCategories(categoryFilter.getSelectedCategories());
                        filterDialogFragment.setCategoryFilter(categoryColor);
                        filterDialogFragment.setFolderId(currentFolderId);
                        filterDialogFragment.a(g(),"DialogFilters");

                    } catch(IllegalStateException ise) {
                    }
                }
            }
        };

        filterButton.setOnClickListener(folderClickListener);

        filterButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if(!AppSettings.dbEmpty) {
                    // With the folder layout, a long press resets the folder state. Otherwise it
                    // opens the filter dialog in reset mode, which, unlike a normal tap, is given
                    // no folder id.
                    if (AppSettings.folderLayout) {
                        resetFolderState();
                    } else {
                        hideMultiSelectBar();

                        try {

                            FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
                            filterDialogFragment.h(true);

                            CategoryButtonBuilder categoryColor = new CategoryButtonBuilder(activity);
                            categoryColor.setSelectedCategories(categoryFilter.getSelectedCategories());
                            filterDialogFragment.setCategoryFilter(categoryColor);
                            filterDialogFragment.setResetMode();
                            filterDialogFragment.a(g(),"DialogFilters");

                        } catch(IllegalStateException ise) {
                        }
                    }
                }

                return true;
            }

        });

        if(AppSettings.dbEmpty) {
            leftIcon.setVisibility(View.GONE);
            checkIcon.setVisibility(View.GONE);
            // searchIcon, bottomBar2, aliasEnabled, emptyView2, hintView and the two adapters are
            // fields used here without being assigned in this method, so they must be set before
            // setupButtons runs.
            searchIcon.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.GONE);
            // Records that the toolbar icons were hidden because the database was empty.
            pendingFadeIn = true;
        }

        View searchButton = findViewById(R.id.button_search);
        searchButton.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                if(!AppSettings.dbEmpty) {

                    hideMultiSelectBar();

                    // Without the search pack, the premium dialog opens instead. With it, each tap
                    // toggles the search panel. In landscape the header or hint is swapped out
                    // while the panel is open.
                    if(AppSettings.searchPackOwned) {

                        if(emptyView2.getVisibility() == View.VISIBLE) {
                            emptyView2.setVisibility(View.GONE);

                            if(landscape) {

                                if(AppSettings.folderLayout && folderBadge != null) {
                                    altHeaderView.setVisibility(View.VISIBLE);
                                } else {
                                    hintView.setVisibility(View.VISIBLE);
                                    if(addButtonContainer != null) {
                                        addButtonContainer.setVisibility(View.VISIBLE);
                                    }
                                }

                            }

                            resetSearchView();

                        } else {

                            emptyView2.setVisibility(View.VISIBLE);

                            if(landscape) {
                                hintView.setVisibility(View.GONE);

                                if(folderBadge != null) {
                                    altHeaderView.setVisibility(View.GONE);
                                    if(addButtonContainer != null) {
                                        addButtonContainer.setVisibility(View.GONE);
                                    }
                                }

                            }

                        }

                    } else {

                        try {

                            PremiumDialog premiumDialog = new PremiumDialog();
                            premiumDialog.onFrequencySelected(R.string.dialog_premium_search);
                            premiumDialog.h(true);
                            premiumDialog.a(activity.g(), "DialogConfirm");

                        } catch (IllegalStateException ise) {
                        }

                    }

                }

            }

        });

        searchButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                // The long press is consumed only when there was a query to clear. Otherwise false
                // is returned and the event is left unhandled.
                boolean hadQuery = !searchQuery2.isEmpty();

                if(hadQuery) {

                    searchQuery2 = "";
                    searchEditText.setText("");
                    searchView.setQuery(searchQuery2, false);

                    // The keyboard is hidden only when some view has focus, since its window token
                    // is needed.
                    if(getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    resetSearchView();
                    emptyView2.setVisibility(View.GONE);
                    if(hintView != null) {
                        if(AppSettings.folderLayout) {
                            altHeaderView.setVisibility(View.VISIBLE);
                        } else {
                            hintView.setVisibility(View.VISIBLE);
                        }
                    }
                    refreshList(false);
                }

                return hadQuery;

            }

        });

        View addButton = findViewById(R.id.button_add);
        addButton.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                hideMultiSelectBar();

                // In the trash, the add button turns into the empty-trash confirmation instead of
                // creating a note.
                if(inTrash) {

                    try {

                        ConfirmDialogFragment emptyTrashDialogFragment = new ConfirmDialogFragment();
                        emptyTrashDialogFragment.setTexts(R.string.dialog_confirm_delete,
                                R.string.dialog_delete_trash, R.string.delete);
                        emptyTrashDialogFragment.setIcon(R.drawable.ic_delete);
                        emptyTrashDialogFragment.setEmptyTrashMode();
                        emptyTrashDialogFragment.h(true);
                        emptyTrashDialogFragment.a(activity.g(), "DialogConfirm");

                    } catch (IllegalStateException ise) {
                    }

                } else {

                    Intent addNoteActivity = new Intent(getBaseContext(), ActivityAddNote.class);
                    // New notes open in the current folder. Request code 1 is shared with the
                    // empty-state add button.
                    addNoteActivity.putExtra("folderId", currentFolderId);
                    startActivityForResult(addNoteActivity, 1);

                }

            }

        });

        ImageView addImage = findViewById(R.id.icon_add);
        // On a gray background with a light theme the add icon is white. Otherwise it uses
        // noFolderColor.
        if(AppSettings.isGrayBackgroundTheme() && !AppSettings.darkTheme) {
            addImage.setColorFilter(Color.WHITE);
        } else {
            addImage.setColorFilter(noFolderColor);
        }

        emptyButton1 = findViewById(R.id.no_res_change);
        emptyButton2 = findViewById(R.id.no_res_remove);
        contentView = findViewById(R.id.no_res_add);
        folderBadge2 = findViewById(R.id.no_res_empty_trash);

        emptyButton1.setOnClickListener(folderClickListener);
        emptyButton2.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                resetFolderState();
            }

        });

        emptyFilterHint = findViewById(R.id.no_res_remove_search);
        emptyFilterHint.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                searchQuery2 = "";
                searchView.setQuery(searchQuery2, false);
                resetSearchView();
                refreshList(false);

                emptyView2.setVisibility(View.GONE);
                if(landscape) {
                    hintView.setVisibility(View.VISIBLE);
                }

            }

        });

        contentView.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                hideMultiSelectBar();

                Intent addNoteActivity = new Intent(getBaseContext(), ActivityAddNote.class);
                addNoteActivity.putExtra("folderId", currentFolderId);
                startActivityForResult(addNoteActivity, 1);

            }

        });

        View applyChangeBtn = aliasEnabled.findViewById(R.id.button_ok);
        applyChangeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // A pending reorder takes priority over the multi-select action. The flag is
                // cleared as soon as the save starts, not when it finishes, so a second tap does
                // not queue another save.
                if(gridChanged) {
                    // The changes come from whichever adapter gridLayout says is in use. In grid
                    // mode the list adapter is used if gridAdapter is null.
                    Map<Long, Long> changes = AppSettings.gridLayout && gridAdapter != null
                            ? gridAdapter.getOrderChanges()
                            : noteListAdapter.getPendingOrder();

                    new SaveOrderTask(activity, changes)
                            .execute();

                    gridChanged = false;
                } else if(multiSelectMode) {
                    performMultiAction();
                }
            }

        });

        View cancelButton = aliasEnabled.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Cancel first clears a multi-selection. Only outside multi-select does it leave
                // selection mode.
                if(multiSelectMode) {
                    clearSelection();
                } else {
                    setSelectionMode(false);
                }

            }
        });

    }

    public void updateOrientation() {

        // SCREEN_ORIENTATION_FULL_USER exists from API 18. It allows every rotation the user has
        // not locked, and older versions fall back to unspecified.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    /**
     * Writes a pending manual reorder, then reloads and redraws the list. An empty map skips the
     * database write but still reloads.
     */
    private static class SaveOrderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> counts;

        SaveOrderTask(ActivityMainList activity, Map<Long, Long> counts) {
            activityRef = new WeakReference<>(activity);
            this.counts = counts;
        }

        @Override
        protected Void doInBackground(Void... v) {

            // Every task checks the activity again after the weak lookup, because it may have been
            // collected or be finishing by the time the task runs.
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {
                if(!counts.isEmpty()) {
                    NoteDatabase.getInstance(activity).updatePositions(counts);
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {
                activity.reloadData();
                activity.refreshList(false);
            }

        }

    }

    /**
     * Applies a batch change to the selected ids. The activity's mode flags are read on the
     * background thread, so they must still hold their values when the task runs.
     */
    private static class MoveNotesTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        long[] noteIds;
        int position = -1;

        MoveNotesTask(ActivityMainList activity, long[] noteIds) {
            activityRef = new WeakReference<>(activity);
            this.noteIds = noteIds;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... v) {

            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                // In move mode, nothing is written until setPosition gives a position of 0 or
                // more, because the default of -1 skips the move.
                if(activity.moveMode) {
                    if(position > -1) {
                        NoteDatabase.getInstance(activity).moveNotes(noteIds, position);
                    }
                } else {
                    boolean restore = !activity.batchValue;
                    // Only one column is written, picked in the order delete, archive, private.
                    // The value written is 1 when batchValue is false and 0 when it is true.
                    String field = activity.deleteMode ? "trashed"
                            : activity.archiveMode ? "archived"
                            : activity.privateMode ? "private" : null;
                    NoteDatabase.getInstance(activity).updateNotesField(noteIds, field, restore ? 1 : 0);
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {
                AppSettings.reserved = true;
                AppSettings.initialized = AppSettings.showPinboard;
                activity.clearSelection();
                activity.refreshList(false);
            }

        }

    }

    /**
     * Trashes notes off the UI thread. A single note takes precedence over the id array. mode
     * defaults to 1 and is passed unchanged to trashNotes.
     */
    private static class DeleteNotesTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        NoteModel note;
        long[] noteIds;
        int mode = 1;

        DeleteNotesTask(ActivityMainList activity, NoteModel note, long[] noteIds) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.noteIds = noteIds;
        }

        @Override
        protected Void doInBackground(Void... v) {

            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                if(note != null) {
                    NoteDatabase.getInstance(activity).updateNoteTrashed(note);
                } else if(noteIds != null) {
                    NoteDatabase.getInstance(activity).trashNotes(noteIds, mode);
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            final ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                AppSettings.reserved = true;

                if(note != null) {

                    // Removal must go to the adapter currently on screen, chosen the same way by
                    // gridLayout. A true result switches the screen to its empty state.
                    boolean emptyOld = AppSettings.gridLayout
                            ? activity.gridAdapter.removeNote(note)
                            : activity.noteListAdapter.removeNote(note);

                    if(emptyOld) {

                        activity.emptyContainer.setVisibility(View.VISIBLE);
                        activity.emptyButton1.setVisibility(View.GONE);
                        activity.emptyButton2.setVisibility(View.GONE);
                        activity.emptyFilterHint.setVisibility(View.GONE);

                        if(activity.inTrash) {
                            activity.contentView.setVisibility(View.GONE);
                            activity.folderBadge2.setVisibility(View.VISIBLE);

                            // Once the trash is empty, go back to the folders screen
                            final Handler handler = new Handler();
                            // The switch to the folders screen waits 1200 ms, so the empty-trash
                            // badge shown just above is visible first. REORDER_TO_FRONT brings an
                            // existing folders activity forward instead of stacking a new one.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    currentTab = R.id.tab_folders;
                                    Intent goToFolders = new Intent(activity, ActivityFolders.class);
                                    goToFolders.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    goToFolders.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    activity.startActivity(goToFolders);
                                }

                            }, 1200);

                        } else {
                            activity.contentView.setVisibility(View.VISIBLE);
                            activity.folderBadge2.setVisibility(View.GONE);
                        }

                    }

                } else if(noteIds != null) {
                    activity.clearSelection();
                    activity.refreshList(false);
                }

            }

        }

    }

    /**
     * Archives one note or a selection. When note is set, only its flags are written and
     * selectedIds is ignored.
     */
    private static class ArchiveNoteTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        NoteModel note;
        SparseArray<Long> selectedIds = null;

        ArchiveNoteTask(ActivityMainList activity, NoteModel note, SparseArray<Long> selectedIds) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.selectedIds = selectedIds;
        }

        @Override
        protected Void doInBackground(Void... v) {

            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                if(note != null) {

                    NoteDatabase.getInstance(activity).updateNoteFlags(note);

                } else {

                    if(selectedIds != null) {
                        int size = selectedIds.size();
                        long[] noteIds = new long[size];
                        for (int i = 0; i < size; i++) {
                            // SparseArray.keyAt walks keys in ascending order, so the ids are
                            // stored in key order and not in the order they were selected.
                            noteIds[i] = selectedIds.get(selectedIds.keyAt(i));
                        }

                        NoteDatabase.getInstance(activity).archiveNotes(noteIds);
                    }

                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                if (note != null) {

                    // The pinned notes are reloaded only for a note with status above zero, while
                    // the pinboard is shown and reorderFirst is not 2.
                    if(note.getStatus() > 0) {
                        if(AppSettings.showPinboard
                                && AppSettings.reorderFirst != 2) {
                            activity.loadPriorityNotes();
                        }
                        AppSettings.pendingSync = true;
                    }

                } else {

                    if(selectedIds != null) {
                        activity.clearSelection();
                        AppSettings.initialized = true;
                        AppSettings.pendingSync = true;
                        activity.refreshList(false);
                    }

                }

            }

        }

    }

    /**
     * Background delete task. Exactly one action runs, in this order: empty the whole trash when
     * emptyAll is set, else delete the single note, else delete the id array. Holds only a
     * WeakReference, so a pending task never keeps a closed activity alive.
     */
    private static class DeleteNotesTask2 extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        NoteModel note;
        long[] noteIds;
        boolean emptyAll;
        long noteId = -1;

        DeleteNotesTask2(ActivityMainList activity, NoteModel note, long[] noteIds, boolean emptyAll) {
            activityRef = new WeakReference<>(activity);
            this.note = note;
            this.noteIds = noteIds;
            this.emptyAll = emptyAll;
        }

        @Override
        protected Void doInBackground(Void... v) {

            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                NoteDatabase instance = NoteDatabase.getInstance(activity);

                if(noteId > -1) {
                    note = instance.getNote(noteId);
                }

                if(emptyAll) {
                    instance.deleteTrashedNotes(activity);
                } else if(note != null) {
                    instance.deleteNote(note);
                } else if(noteIds != null) {
                    instance.deleteNotes(noteIds);
                }

            }

            return null;

        }

        /**
         * A value above -1 makes the background step load the note from the database by this id
         * and use it in place of the note given to the constructor. The default of -1 means "not
         * set".
         */
        void setNoteId(long noteId) {
            this.noteId = noteId;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                if(emptyAll) {

                    AppSettings.reserved = true;
                    // After the whole trash is emptied, the list is left through the back action
                    // instead of being refreshed.
                    activity.onBackPressed();

                } else {

                    if(note != null) {

                        // The fetched note, if any, is read here on the UI thread. A single
                        // deletion asks for a sync only when the note's status is above zero.
                        AppSettings.pendingSync = note.getStatus() > 0;

                        boolean emptyOld = AppSettings.gridLayout
                                ? activity.gridAdapter.removeNote(note)
                                : activity.noteListAdapter.removeNote(note);
                        if (emptyOld) {
                            activity.refreshList(false);
                        }

                    } else if(noteIds != null) {

                        AppSettings.pendingSync = true;
                        activity.clearSelection();
                        activity.refreshList(false);

                    }

                }

            }

        }

    }

    /**
     * Loads one page of notes. The two-argument constructor marks the first page with limit and
     * offset 0. The paged constructor marks a later page and carries the sort and hidden flags
     * used only for such pages.
     */
    private static class LoadNotesTask extends AsyncTask<Void, Void, List<NoteModel>> {

        private final WeakReference<ActivityMainList> activityRef;
        List<String> tags;
        int limit, offset;
        boolean sortAscending, includeHidden;
        boolean isFirstPage;

        LoadNotesTask(ActivityMainList activity, List<String> tags) {
            activityRef = new WeakReference<>(activity);
            this.tags = tags;
            this.limit = 0;
            this.offset = 0;
            isFirstPage = true;
        }

        LoadNotesTask(ActivityMainList activity, List<String> tags, int limit, int offset, boolean sortAscending, boolean includeHidden) {
            activityRef = new WeakReference<>(activity);
            this.tags = tags;
            // A limit of 0 falls back to 100, the same as pageSize. For example, limit 0 with
            // offset 200 asks for 100 notes starting at 200.
            this.limit = limit == 0 ? 100 : limit;
            this.offset = offset;
            this.sortAscending = sortAscending;
            this.includeHidden = includeHidden;
            isFirstPage = false;
        }

        @Override
        protected List<NoteModel> doInBackground(Void... v) {

            // Starts empty, so a load for a finishing activity returns an empty list, which
            // onPostExecute then ignores.
            List<NoteModel> notes = new ArrayList<>();
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                NoteDatabase db = NoteDatabase.getInstance(activity);

                // Both flags are one-shot: each is cleared right after its database step, so later
                // loads skip that step until it is set again.
                if(AppSettings.settingsLoaded) {
                    db.refreshReminders();
                    AppSettings.settingsLoaded = false;
                }

                if(AppSettings.remindersReady) {
                    db.cleanDanglingReminders();
                    AppSettings.remindersReady = false;
                }

                notes = db.getNotes(tags, limit, offset, isFirstPage);

            }

            return notes;

        }

        @Override
        protected void onPostExecute(List<NoteModel> notes) {
            super.onPostExecute(notes);
            ActivityMainList activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                if (isFirstPage) {
                    activity.updateList(notes);
                } else {
                    activity.updateList(notes, sortAscending, includeHidden);
                }
            }
        }

    }


}
