package com.belrafen.notemanager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener,
        PremiumConfirmDialog.PremiumConfirmListener,
        AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener,
        SelectFolderDialog.FolderSelectListener {

    private static final String LIMIT_KEY = "limit";
    private static final String FILTER_CAT_KEY = "filter_cat";
    private static final String SELECTED_CATS_KEY = "selected_cats";
    private static final String SELECTED_IDS_KEY = "selected_ids";
    private static final String SELECTED_IDS_POS_KEY = "selected_ids_pos";
    private static final String MULTIPLE_DELETE_KEY = "multipleDelete";
    private static final String MULTIPLE_ARCHIVE_KEY = "multipleArchive";
    private static final String MULTIPLE_ACTION_PIN_KEY = "multipleActionPin";
    private static final String MULTIPLE_ACTION_MOVE_KEY = "multipleMove2Folder";
    private static final String MULTIPLE_ACTION_PRIVATE_KEY = "multiplePrivate";
    private static final String FOLDER_NAME_KEY = "folderId";

    // Position to scroll to after the next load, -1 when none
    static int lastScrollPosition = -1;
    private boolean archiveAvailable;
    private boolean hasOverlay;
    private boolean isSimpleList;
    int noFolderColor;
    int cardColor;
    int colorWhiteLight;
    int colorWhiteDark;
    int colorTextDarkGray;
    int archiveColor;
    int colorPurple;
    TextView archiveLabel;
    int colorAccent;
    int archivedColor;
    Resources resources;
    int cellColor;
    CategoryButtonBuilder categoryFilter2;
    int highlightColor;
    RecyclerView listView;
    RecyclerView altListView;
    RecyclerView emptyView;
    NoteListAdapter listAdapter;
    boolean hasStoragePermission;
    NoteListAdapter archivedAdapter;
    int miniThumbSize;
    NoteGridAdapter gridAdapter;
    View emptyButton1;
    View emptyButton2;
    View hintView;
    View emptyView2;
    View bottomBar;
    View emptyFilterHint;
    View emptyContainer;
    View loadingView;
    View altHeaderView;
    View fabView;
    SearchView searchView;
    View contentView;
    View folderBadge2;
    View emptyStateView;
    View addButtonContainer;
    View deleteActionBar;
    int defaultSortMode;
    String lastQuery;
    ImageView leftIcon;
    boolean inTrash;
    ImageView checkIcon;
    private boolean inFavoriteView;
    private boolean inReminderView;
    ImageView searchIcon;
    private boolean inPrivateView;
    ActivityMainList activity = this;
    boolean hasActiveFilter = false;
    int pageSize = 100;
    int scrollThreshold = 15;
    String categoryFilter = null;
    String searchQuery = "";
    int lastPosition = 0;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean dragging = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean dirty = false;
    boolean batchValue = false;
    boolean archivedOnly = false;
    SparseArray<Long> selectedIds = new SparseArray<>();
    boolean isFolderLoading = false;
    String searchQuery2 = "";
    boolean hasItems = true;
    private DriveBackupManager backupTask = null;
    private int currentFolderId = 0;

    /**
     * Writes note positions off the main thread. The weak reference lets a closed activity be
     * collected, and both steps do nothing once it is gone or finishing. An empty map skips the
     * database write but still refreshes the list.
     */
    private static class SaveOrderTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> counts;

        SaveOrderTask(ActivityMainList activity, Map<Long, Long> counts) {
            this.activityRef = new WeakReference<>(activity);
            this.counts = counts;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (!counts.isEmpty()) {
                    NoteDatabase.getInstance(activity).updatePositions(counts);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            ActivityMainList activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onDataChanged();
                activity.refreshList(false);
            }
        }
    }

    /**
     * Applies one loaded page. With append, rows are added to the adapter, and an empty appended
     * page changes nothing, so earlier pages stay. An empty fresh load swaps in the empty state.
     */
    protected void updateList(List<NoteModel> filteredNotes, boolean append, boolean filtered) {
        loadingView.setVisibility(View.GONE);
        // Undoes any enlargement made in refreshList to reach lastScrollPosition, so the next page
        // uses the normal 100.
        pageSize = 100;
        if (filteredNotes.size() > 0) {
            hasItems = true;
            emptyContainer.setVisibility(View.GONE);
            if (AppSettings.gridLayout && emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                if (!append) gridAdapter.setNotes(filteredNotes);
                else {
                    // An appended page clears hasActiveFilter; a fresh load leaves it unchanged.
                    gridAdapter.addNotes(filteredNotes);
                    hasActiveFilter = false;
                }
                // A positive position is passed to h now and again after 100 ms. The callback
                // resets lastScrollPosition to -1, so it is applied only once.
                if (lastScrollPosition > 0) {
                    emptyView.h(lastScrollPosition);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Another callback may already have reset it to -1, in which case
                            // nothing is repeated.
                            if (lastScrollPosition > -1) {
                                emptyView.h(lastScrollPosition);
                                emptyView.i(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            lastScrollPosition = -1;
                        }
                    }, 100);
                } else if (lastScrollPosition == 0 && !append) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                emptyView.h(lastScrollPosition);
                            }
                            lastScrollPosition = -1;
                        }
                    }, 50);
                }
            } else if (listAdapter != null) {
                listView.setVisibility(View.VISIBLE);
                if (!append) {
                    listAdapter.setNotes(filteredNotes);
                } else {
                    listAdapter.addNotes(filteredNotes);
                    hasActiveFilter = false;
                }
                if (lastScrollPosition > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                listView.h(lastScrollPosition);
                                listView.i(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            lastScrollPosition = -1;
                        }
                    }, 50);
                } else if (lastScrollPosition == 0 && !append) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                listView.h(lastScrollPosition);
                            }
                            lastScrollPosition = -1;
                        }
                    }, 50);
                }
            }
        } else if (!append) {
            hasItems = false;
            altListView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            if (filtered) {
                emptyButton1.setVisibility(View.VISIBLE);
                emptyButton2.setVisibility(View.VISIBLE);
            } else {
                emptyButton1.setVisibility(View.GONE);
                emptyButton2.setVisibility(View.GONE);
            }
            // The filter hint shows only while searchQuery2 holds text; in landscape it replaces
            // hintView.
            if (searchQuery2.isEmpty()) {
                emptyFilterHint.setVisibility(View.GONE);
            } else {
                emptyFilterHint.setVisibility(View.VISIBLE);
                emptyView2.setVisibility(View.VISIBLE);
                if (landscape) hintView.setVisibility(View.GONE);
            }

            // si en esa lista ya no hay ninguna nota y además no hay ninguna filtrada,
            // entonces es que la papelera ha sido vaciada y hay que volver a folders
            if (inTrash && !filtered && searchQuery2.isEmpty()) {
                AppSettings.reserved = true;
                contentView.setVisibility(View.GONE);
                folderBadge2.setVisibility(View.VISIBLE);
                // The 1300 ms delay keeps the folder badge on screen before switching.
                // REORDER_TO_FRONT brings an existing folders activity forward instead of stacking
                // a new one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentTab = R.id.tab_folders;
                        Intent i = new Intent(getApplicationContext(), ActivityFolders.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    }
                }, 1300);
            } else {
                contentView.setVisibility(View.VISIBLE);
                folderBadge2.setVisibility(View.GONE);
            }
        }
        AppSettings.dbWasEmpty = false;
        updateToolbarState();
        updateFilterBackgrounds();
        // Every load ends here, so in multi-select the hint, header and bottom bar are hidden
        // again after each page.
        if (multiSelectMode) {
            if(hintView != null) hintView.setVisibility(View.GONE);
            if(altHeaderView != null) {
                altHeaderView.setVisibility(View.GONE);
                if(addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
            }
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void refreshList(boolean loadMore) {
        // Sort mode 3 never needs the alphabetical data, so it loads at once even while
        // hasAlphaSort is false.
        if (!AppSettings.hasAlphaSort && AppSettings.sortMode != 3) {
            // The alphabetical sort data is built once, before the first load
            prepareAlphaSort();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            SpannableString message = new SpannableString(getString(R.string.processing_abc));
            message.setSpan(new AbsoluteSizeSpan(AppSettings.dialogTextSize), 0, message.length(), 0);
            progressDialog.setMessage(message);
            progressDialog.show();
            // The 20 ms delay lets the progress dialog appear before buildAlphaSort runs on the
            // main thread. The flag is also stored in preferences, so the build happens once
            // across launches, and the closing refreshList(false) then takes the else branch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NoteDatabase.getInstance(activity).buildAlphaSort();
                    AppSettings.hasAlphaSort = true;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("hasAlphaSort", true);
                    editor.apply();
                    reloadSortSettings();
                    progressDialog.dismiss();
                    refreshList(false);
                }
            }, 20);
        } else {
            if (isSimpleList) {
                // Pinned notes are reloaded only on a full refresh; loading more leaves them as
                // they are.
                if (!loadMore && (archivedAdapter.needsReload() || AppSettings.pinnedChanged)) {
                    reloadPinnedNotes();
                    AppSettings.pinnedChanged = false;
                } else {
                    altListView.setVisibility(View.VISIBLE);
                }
            } else {
                altListView.setVisibility(View.GONE);
            }
            // && binds tighter than ||, so the category counts only with folders off, and the
            // active filter count only outside trash and archive view. Any single term marks the
            // list as filtered, which later decides whether the empty state shows its two buttons.
            boolean filtered = !AppSettings.folderLayout && categoryFilter != null || !searchQuery.isEmpty()
                    || AppSettings.activeFilterCount > 0 && !inTrash && !archiveAvailable
                    || AppSettings.reminderFilter && !inReminderView || AppSettings.customFilter || archivedOnly;
            showFilterIndicator(filtered);
            List<String> filters = new ArrayList<>();
            if (categoryFilter != null) {
                filters.add(categoryFilter);
            }
            if (!searchQuery.isEmpty()) {
                filters.add(searchQuery);
            }
            if (!searchQuery2.isEmpty()) {
                filters.add(buildSearchClause());
            }
            updateModeFlags();
            if (inFavoriteView) {
                filters.add("priority > 0");
            }
            if (inReminderView) {
                filters.add("idReminders > 0");
            } else {
                filters.add(AppSettings.getReminderClause());
            }
            // Outside trash, trashed notes are always excluded; inside trash no trashed clause is
            // added.
            if (!inTrash) {
                filters.add("trashed = 0");
            }
            // Archive view lists only archived notes. During a batch archive, batchValue picks
            // which side is listed, and otherwise the settings clause applies, except in trash,
            // which gets no archive clause.
            if (archiveAvailable) {
                filters.add("archived = 1");
            } else if (archiveMode) {
                if (batchValue) {
                    filters.add("archived = 1");
                } else {
                    filters.add("archived = 0");
                }
            } else if (!inTrash) {
                filters.add(AppSettings.getArchivedClause());
            }
            // Same rule for private notes, except that the settings clause applies in trash too.
            if (inPrivateView) {
                filters.add("private = 1");
            } else if (privateMode) {
                if (batchValue) {
                    filters.add("private = 1");
                } else {
                    filters.add("private = 0");
                }
            } else {
                filters.add(AppSettings.getPrivateClause());
            }
            int offset = 0;
            // Loading more continues after the rows already shown, so the offset is the current
            // adapter count; a fresh load starts at 0.
            if (loadMore) {
                if (AppSettings.gridLayout && gridAdapter != null) {
                    offset = gridAdapter.getItemCount();
                } else if (listAdapter != null) {
                    offset = listAdapter.getItemCount();
                }
            }
            // The page must reach the row being returned to. With pageSize 100 and
            // lastScrollPosition 250, the load asks for 350 rows; updateList puts pageSize back to
            // 100 afterwards.
            if (lastScrollPosition > pageSize) {
                pageSize = pageSize + lastScrollPosition;
            }
            new LoadNotesTask(activity, filters, pageSize, offset, loadMore, filtered).execute();
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMoveCancel(DialogFragment dialog) {
        exitMultiSelect();
    }

    @Override
    void measureScreen() {
        super.measureScreen();
        // Landscape keeps a threshold of 15; portrait lowers it to 7.
        scrollThreshold = 15;
        int smallerDim = screenHeight;
        if (!landscape) {
            smallerDim = screenWidth;
            scrollThreshold = 7;
        }

        // A quarter of the shorter side: landscape uses the height, portrait the width. With 1080
        // px this gives 270.
        lastPosition = (smallerDim / 4);
        // In list layout dp60 is 4/9 of the shorter side minus the dp60 dimension. Multiplying
        // before dividing keeps integer precision, e.g. (1080 - 165) * 4 / 9 = 406.
        if (!AppSettings.gridLayout)
            AppSettings.dp60 = (Math.min(screenHeight, screenWidth) - (int) getResources().getDimension(R.dimen.dp60)) * 4 / 9;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hasActiveFilter = false;
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            if (AppSettings.showToolbarIcons) {
                leftIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.VISIBLE);
            }
            // Setting 0 sends the fresh load down the position 0 path in updateList.
            if (AppSettings.reorderFirst == 1) lastScrollPosition = 0;
            refreshList(false);
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            if (AppSettings.reorderFirst == 1) lastScrollPosition = 0;
            refreshList(false);
        } else if (requestCode == 6) {
            // show() throws IllegalStateException after the activity state is saved; the dialog is
            // then skipped.
            try {
                FilterDialogFragment ffdf = new FilterDialogFragment();
                ffdf.setCancelable(true);
                CategoryButtonBuilder cb = new CategoryButtonBuilder(activity);
                cb.setSelectedFromString(categoryFilter2.getSelectedIdsString());
                ffdf.setCatHelper(cb);
                ffdf.markGlobalFilters();
                ffdf.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException ignored) {
            }
        } else if (requestCode == 9002) {
            // The sign-in result is handled only while backupTask is set. The backup starts only
            // when l() on the signed-in account gives a non-null authCode, and the due flag and
            // pending code are cleared first.
            if (backupTask != null) {
                if (resultCode == RESULT_OK) {
                    backupTask.signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    GoogleSignInAccount account = backupTask.signedInAccount;
                    if (account != null) {
                        backupTask.authCode = account.l();
                        if (backupTask.authCode != null) {
                            AppSettings.autoBackupDue = false;
                            DriveBackupManager.pendingAuthCode = null;
                            new ActivityBackupAndRestore2.AutoBackupTask(this, backupTask).execute();
                        }
                    }
                } else {
                    // A failed sign-in only logs the exception message; nothing retries.
                    Exception e = GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (e != null) {
                        NoteStorage.appendLog(activity, "driveBackup", "signin= " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost state first: the open panel, then multi-select, then an active
        // search, then the visible hint panel. Only with none of them open does the activity go
        // back.
        if (deleteActionBar.getVisibility() == View.VISIBLE) {
            hideFilterPanel(200);
        } else if (multiSelectMode)
            exitMultiSelect();
        else if (isFolderLoading) {
            resetSearchView();
        } else if (emptyView2.getVisibility() == View.VISIBLE) {
            emptyView2.setVisibility(View.GONE);
            if (hintView != null) {
                if (AppSettings.folderLayout && fabView != null) {
                    altHeaderView.setVisibility(View.VISIBLE);
                } else hintView.setVisibility(View.VISIBLE);
            }
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        resources = getResources();
        categoryFilter2 = new CategoryButtonBuilder(this);
        setupTabs(R.id.tab_main);
        miniThumbSize = (int) resources.getDimension(R.dimen.minithumb);
        measureScreen();
        inTrash = false;
        cardColor = ContextCompat.getColor(activity, R.color.colorBlanco);
        colorWhiteLight = ContextCompat.getColor(activity, R.color.colorBlancoLight);
        colorWhiteDark = ContextCompat.getColor(activity, R.color.colorBlancoDark);
        colorTextDarkGray = ContextCompat.getColor(activity, R.color.textDarkGray);
        ContextCompat.getColor(activity, R.color.textGray);
        ContextCompat.getColor(activity, R.color.colorGris);
        archiveColor = ContextCompat.getColor(activity, R.color.colorRed);
        colorPurple = ContextCompat.getColor(activity, R.color.colorPurp);
        colorAccent = ContextCompat.getColor(activity, R.color.themeColorAccent);
        archivedColor = ContextCompat.getColor(activity, R.color.colorPrice);
        noFolderColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent);
        highlightColor = ContextCompat.getColor(activity, R.color.colorBgLocked);
        noFolderColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent);
        cellColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorBg);

        hasOverlay = AppSettings.showListHeaders;
        bindViews();

        if (savedInstanceState != null) {
            pageSize = savedInstanceState.getInt(LIMIT_KEY, 100);
            categoryFilter = savedInstanceState.getString(FILTER_CAT_KEY, null);
            categoryFilter2.setSelectedFromString(savedInstanceState.getString(SELECTED_CATS_KEY, null));
            multiSelectMode = savedInstanceState.getBoolean("multiselect", false);
            // getInt gives 0 when the key is missing, which skips the folder filter below.
            currentFolderId = savedInstanceState.getInt(FOLDER_NAME_KEY);
            if (multiSelectMode) {
                long[] selectedIdsArray = savedInstanceState.getLongArray(SELECTED_IDS_KEY);
                int[] selectedIdsPositionsArray = savedInstanceState.getIntArray(SELECTED_IDS_POS_KEY);
                if (selectedIdsArray != null && selectedIdsPositionsArray != null) {
                    // Taking the shorter length keeps the loop in range if the two arrays differ.
                    // Each saved position is the key for its note id.
                    int nSavedItems = Math.min(selectedIdsArray.length, selectedIdsPositionsArray.length);
                    for (int i = 0; i < nSavedItems; i++) {
                        selectedIds.put(selectedIdsPositionsArray[i], selectedIdsArray[i]);
                    }
                }
                // These three flags are set when their key is present at all; the next two use the
                // stored value.
                deleteMode = savedInstanceState.containsKey(MULTIPLE_DELETE_KEY);
                archiveMode = savedInstanceState.containsKey(MULTIPLE_ARCHIVE_KEY);
                dragging = savedInstanceState.containsKey(MULTIPLE_ACTION_PIN_KEY);
                moveMode = savedInstanceState.getBoolean(MULTIPLE_ACTION_MOVE_KEY, false);
                privateMode = savedInstanceState.getBoolean(MULTIPLE_ACTION_PRIVATE_KEY, false);
            }
            if (AppSettings.folderLayout && currentFolderId != 0) {
                applyFolderFilter();
            }
        } else handleIntent(getIntent());

        // The pinned strip needs the pinboard on, reorderFirst other than 2, and a plain view: not
        // trash, archive or favorites.
        isSimpleList = AppSettings.showPinboard &&
                AppSettings.reorderFirst != 2 && !inTrash && !archiveAvailable && !inFavoriteView;
        hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (AppSettings.folderLayout) updateFolderHeader();

        if (AppSettings.gridLayout) setupNoteGrid();
        else setupLists();
        setupSearch();
        setupButtons();
        setupActionButtons();
        finishSetup();
        defaultSortMode = NoteUtils.compactDateKey(0L);
        // The loading view stays until updateList hides it on the first load.
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
