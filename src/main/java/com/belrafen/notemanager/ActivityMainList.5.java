package com.belrafen.notemanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener,
        PremiumConfirmDialog.PremiumConfirmListener, AutoBackupDialogFragment.AutoBackupDialogListener,
        PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {

    /**
     * Static, so the value outlives a recreated instance. -1 is its starting value.
     */
    static int lastScrollPosition = -1;

    ActivityMainList     activity = this;

    ImageView             fabIcon, leftIcon, checkIcon, actionIcon, searchIcon;
    ImageView             folderBadge = null;
    InputMethodManager inputMethodManager;

    View              bottomBar;
    RecyclerView      listView;
    SectionAdapter    sectionAdapter;
    RecyclerView      altListView;
    SectionAdapter    archivedAdapter;
    NoteAdapter       gridAdapter;
    RecyclerView      emptyView3;
    TextView          multiTitle;
    TextView          folderLabel;
    View bottomBar2, multiSelectHeader, hintView, fabView, multiView, emptyView2, deleteActionBar, filterRow2, archiveView2, customOrderButton, archiveActionBar, addButtonContainer, aliasEnabled, emptyContainer, cancelView, folderImageOverlay, emptyStateView;

    SearchView searchView;


    CategoryButtonBuilder categoryFilter;
    int colorWhiteLight, colorTextDarkGray, noFolderColor, archiveColor, archivedColor, highlightColor, colorPurple, colorAccent;

    boolean loadingMore                 = false;
    boolean hasStoragePermission;
    int     pageSize                    = 100;
    int     scrollThreshold             = 15;

    String categoryFilter2 = null;

    boolean multiSelectMode = false;
    boolean deleteMode      = false;
    boolean archiveMode     = false;
    boolean dragging        = false;
    boolean privateMode     = false;
    boolean moveMode        = false;
    boolean archiveActive   = false;
    boolean dirty           = false;
    boolean isDirty         = false;
    boolean customOrderActive = false;
    boolean batchValue        = false;

    boolean inTrash;
    private boolean inFavoriteView, inReminderView, hasOverlay, archiveAvailable, dbWasEmptyState, isSimpleList;

    SparseArray<Long> selectedIds = new SparseArray<>();

    int  defaultSortMode;
    boolean isFolderLoading = false;
    String searchQuery2 = "";
    private DriveBackupManager backupTask = null;
    boolean pendingFadeIn = false;

    /**
     * -2 is the trash, -1 shows the no-folder color, and a positive id is a category looked up in
     * CategoryCache.
     */
    private int     currentFolderId = 0;
    private boolean firstRun        = true;

    /**
     * Holds the activity through a weak reference, so a pending position save does not keep a
     * finished activity alive.
     */
    private static class SaveOrderTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityMainList> activityRef;
        Map<Long, Long> counts;

        SaveOrderTask(ActivityMainList context, Map<Long, Long> counts) {
            this.activityRef = new WeakReference<>(context);
            this.counts = counts;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityMainList activity = activityRef.get();
            // If the activity is gone or finishing, the positions are not written at all. An empty
            // map skips the database call.
            if (activity == null || activity.isFinishing()) return null;
            if (counts.size() > 0) {
                NoteDatabase.getInstance(activity).updatePositions(counts);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityMainList activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            // Runs on the main thread after the write, so the counts and the list reflect the new
            // positions.
            activity.reloadCounts();
            activity.refreshList(false);
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        ActivityTabManager.setCurrentTab(R.id.tab_main, activity);
        super.onResume();
        // If the layout setting changed, or the adapter for the chosen layout was never built,
        // this instance cannot show the list. It finishes and relaunches through ActivityLauncher,
        // carrying the current folder id. Setting ready to false skips the rest of onResume for
        // this instance.
        if ((AppSettings.listLayoutChanged || (AppSettings.gridLayout && gridAdapter == null) || (!AppSettings.gridLayout && sectionAdapter == null))) {
            ready                 = false;
            AppSettings.listLayoutChanged = false;
            finish();
            Intent intent = new Intent(getBaseContext(), ActivityLauncher.class);
            intent.putExtra("changeListLayout", true);
            intent.putExtra("folderId", currentFolderId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if (ready) {
            hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (pendingFadeIn && !AppSettings.iconsHidden) {
                leftIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.VISIBLE);
                pendingFadeIn = false;
            }
            // Recreate the activity when requested
            if (AppSettings.recreateMain) {
                // The flag is cleared before recreate(), so the new instance does not recreate
                // itself again.
                AppSettings.recreateMain = false;
                recreate();
            }

            measureScreen();
            // The quick list is used only with the setting on, display mode other than 2, and
            // outside trash, archive and favorites.
            isSimpleList = AppSettings.showQuickList && (AppSettings.displayMode != 2) &&
                    !inTrash && !archiveAvailable && !inFavoriteView;

            if (AppSettings.quickListChanged) {
                AppSettings.quickListChanged = false;
                if (isSimpleList) {
                    altListView.setVisibility(View.VISIBLE);
                    AppSettings.quickListReload = true;
                    AppSettings.reloadNotes = true;
                } else {
                    altListView.setVisibility(View.GONE);
                }
            }
            int  currentDate   = NoteUtils.compactDateKey(0L);
            // defaultSortMode holds the last date key seen here. A larger key from compactDateKey
            // means a new key since the last resume. In that case backup settings are reloaded,
            // and the list reload is forced further down.
            boolean dateChanged = defaultSortMode < currentDate;

            if (dateChanged) {
                defaultSortMode = currentDate;
                AppSettings.loadBackupSettings(activity);
            }
            // Folder -2 is the trash, and any non-zero id is a folder filter. If the matching
            // feature was turned off, the view falls back to folder 0 and reloads.
            if ((currentFolderId == -2 && !AppSettings.trashEnabled) || (currentFolderId != 0 && !AppSettings.foldersEnabled)) {
                currentFolderId = 0;
                applyFolderFilter();
                inTrash = false;
                AppSettings.reloadNotes = true;
            }
            // Recomputed after the fallback above, so inTrash always matches currentFolderId from
            // here on.
            inTrash = currentFolderId == -2;
            if (inTrash) {
                fabIcon.setImageResource(R.drawable.ic_delete);
            } else {
                fabIcon.setImageResource(R.drawable.ic_add);
            }
            if(AppSettings.foldersEnabled) {
                fabView.setVisibility(View.VISIBLE);
                if (folderImageOverlay != null) {
                    hintView.setVisibility(View.GONE);
                    if (emptyStateView != null) {
                        if(AppSettings.showEmptyState) {
                            emptyStateView.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateView.setVisibility(View.GONE);
                        }
                    }
                } else if (addButtonContainer != null) {
                    if (multiSelectMode) addButtonContainer.setVisibility(View.GONE);
                    else addButtonContainer.setVisibility(View.VISIBLE);
                }
            } else {
                hintView.setVisibility(View.VISIBLE);
                fabView.setVisibility(View.GONE);
                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.GONE);
                }
            }
            aliasEnabled.setVisibility(View.GONE);
            // The reload flag is consumed below: it is cleared before refreshList so it fires once
            // per change.
            AppSettings.reloadNotes = AppSettings.reloadNotes || AppSettings.notesChanged || (dateChanged);

            // The relaunch check above guarantees that when this branch is not taken, gridLayout
            // is off and sectionAdapter is non-null. The else branches can therefore use
            // sectionAdapter without a null check.
            if (AppSettings.gridLayout && gridAdapter != null) {
                if (gridAdapter.isEmpty() || AppSettings.reloadNotes) {
                    AppSettings.reloadNotes = false;
                    // Only display mode 1 resets the saved scroll position to the top on reload.
                    if (AppSettings.scrollToTopOnReload && AppSettings.displayMode == 1) {
                        lastScrollPosition = 0;
                    }
                    refreshList(false);
                }
            } else if (sectionAdapter.isEmpty() || AppSettings.reloadNotes) {
                AppSettings.reloadNotes = false;
                if (AppSettings.scrollToTopOnReload && AppSettings.displayMode == 1) {
                    lastScrollPosition = 0;
                }
                refreshList(false);
            } else {
                // Without a reload only the cache is refreshed. Sections are rebuilt only when
                // showSections differs from the value last applied, which is kept in
                // dbWasEmptyState.
                sectionAdapter.refreshCache();
                if (dbWasEmptyState != AppSettings.showSections) {
                    sectionAdapter.rebuildSections();
                    dbWasEmptyState = AppSettings.showSections;
                }
            }
            refreshTitle();
            // resetSearchView makes bottomBar and addButtonContainer visible. In multi-select mode
            // the block below must run after it to hide them again.
            resetSearchView();
            if (multiSelectMode) {
                if (hintView != null) hintView.setVisibility(View.GONE);
                if (fabView!= null) {
                    fabView.setVisibility(View.GONE);
                    if (addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
                }
                emptyView2.setVisibility(View.GONE);
                if (multiSelectHeader != null) {
                    multiSelectHeader.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);
                    if (multiTitle != null) multiTitle.setText(R.string.multiple_selection);
                    if (deleteMode) {
                        actionIcon.setImageResource(R.drawable.ic_delete);
                    } else if (archiveMode) {
                        actionIcon.setImageResource(R.drawable.ic_archive2);
                    } else if (moveMode) {
                        actionIcon.setImageResource(R.drawable.ic_move_to_folder);
                    } else if (privateMode) {
                        actionIcon.setImageResource(R.drawable.ic_private);
                    }
                }
                bottomBar.setVisibility(View.GONE);
                archiveActionBar.setVisibility(View.VISIBLE);
                // Repeats the hiding after 100 ms, so these views stay hidden in multi-select
                // mode.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (hintView != null) hintView.setVisibility(View.GONE);
                        if (fabView!= null) fabView.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    }
                }, 100);
            } else if (multiSelectHeader != null) {
                multiSelectHeader.setVisibility(View.GONE);
            }


            // The flag is cleared before the dialog is shown. If showing throws, the dialog is not
            // retried on the next resume.
            if (AppSettings.showAutoBackupDialog) {
                AppSettings.showAutoBackupDialog = false;
                try {
                    AutoBackupDialogFragment optionsDialog = new AutoBackupDialogFragment();
                    optionsDialog.h(true);
                    optionsDialog.a(g(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // The dialog cannot be shown at this point
                }
            } else {
                AppSettings.refreshStartupFlags(this);
                if (AppSettings.startupChecksEnabled) {
                    if (AppSettings.autoBackupPending && AppSettings.isBackupDue()) {
                        // Only one backup task runs at a time. running is set, and
                        // autoBackupPending cleared, before the check task starts, so a quick
                        // second resume does not start another.
                        if (backupTask == null || !backupTask.running) {
                            backupTask = new DriveBackupManager(this);
                            backupTask.running = true;
                            AppSettings.autoBackupPending = false;
                            new ActivityBackupAndRestore2.AutoBackupCheckTask(this, backupTask).execute();
                        }
                    }
                    if (AppSettings.premiumSyncPending) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityPremium.syncPurchases(activity);
                            }
                        }, 100);
                    }
                    if (AppSettings.showRateDialog) {
                        try {
                            RateAppDialog ratePromptDialog = new RateAppDialog();
                            ratePromptDialog.h(true);
                            ratePromptDialog.a(g(), "DialogOptions");
                            // Runs only if showing did not throw. Otherwise the rate prompt state
                            // is left unchanged.
                            AppSettings.saveRatePromptState(this, 0);
                        } catch (IllegalStateException e) {
                            // The dialog cannot be shown at this point
                        }
                    }
                }
            }
            // The badge is colored once per instance, because firstRun is cleared inside the
            // delayed runnable. mutate() gives this view its own drawable state, so the color
            // change does not reach other views sharing the same drawable. The branches are
            // checked in order, and the first match wins. If none match, the existing color stays.
            if (AppSettings.foldersEnabled && firstRun && folderBadge != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstRun = false;
                        GradientDrawable badgeDrawable = (GradientDrawable) folderBadge.getBackground().getCurrent();
                        badgeDrawable = (GradientDrawable) badgeDrawable.mutate();
                        if (currentFolderId > 0) {
                            badgeDrawable.setColor(CategoryCache.getCategory(currentFolderId).getColor());
                        } else if (currentFolderId == -1) {
                            badgeDrawable.setColor(noFolderColor);
                        } else if (inTrash) {
                            if (AppSettings.darkTheme) {
                                badgeDrawable.setColor(colorWhiteLight);
                            } else {
                                badgeDrawable.setColor(colorTextDarkGray);
                            }
                        } else if (inFavoriteView) {
                            badgeDrawable.setColor(archiveColor);
                        } else if (inReminderView) {
                            badgeDrawable.setColor(colorAccent);
                        } else if (hasOverlay) {
                            badgeDrawable.setColor(colorPurple);
                        } else if (archiveAvailable) {
                            badgeDrawable.setColor(archivedColor);
                        }
                        folderBadge.setBackground(badgeDrawable);
                        folderLabel.setBackground(badgeDrawable);
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the item count of the adapter for the current layout. Nothing is saved under
        // "limit" if that adapter is null.
        if (AppSettings.gridLayout) {
            if (gridAdapter != null ) {
                outState.putInt("limit", gridAdapter.getItemCount());
            }
        } else {
            if (sectionAdapter != null ) {
                outState.putInt("limit", sectionAdapter.getItemCount());
            }
        }
        outState.putString("filter_cat", categoryFilter2);
        outState.putString("selected_cats", categoryFilter.getSelectedIdsString());
        if (multiSelectMode) {
            outState.putBoolean("multipleActionPin", dragging);
            outState.putBoolean("multipleDelete", deleteMode);
            outState.putBoolean("multipleArchive", archiveMode);
            outState.putBoolean("multipleMove2Folder", moveMode);
            outState.putBoolean("multiplePrivate", privateMode);

            // The SparseArray is flattened into two parallel arrays: index c of the keys array
            // pairs with index c of the ids array. The selection is saved only in multi-select
            // mode.
            int count = selectedIds.size();
            int[]  keys = new int[count];
            long[] values = new long[count];
            for (int c = 0; c < count; c++) {
                keys[c] = selectedIds.keyAt(c);
                values[c] = selectedIds.get(keys[c]);
            }

            outState.putIntArray("selected_ids_pos", keys);
            outState.putLongArray("selected_ids", values);
        }
        outState.putInt("folderId", currentFolderId);
    }


    public void setupLists() {
        emptyView3.setVisibility(View.GONE);
        sectionAdapter = new SectionAdapter(this);
        listView.setAdapter(sectionAdapter);
        listView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page when the end of the list comes near
                if (!loadingMore) {
                    int firstVisiblePosition = recyclerView.e(recyclerView.getChildAt(0));
                    int ListItemTotal        = sectionAdapter.getItemCount();
                    int remainItemCount      = ListItemTotal - firstVisiblePosition;
                    // Paging starts only when the list has more than 30 items and fewer than 30
                    // remain from the first visible one. For example, 120 items with the first
                    // visible at 95 leaves 25, so the next page loads. No further page is
                    // requested while loadingMore is true.
                    if (ListItemTotal > 30 && remainItemCount < 30) {
                        loadingMore = true;
                        refreshList(true);
                    }
                }
                // When scrolling stops, the jump-to-top view is hidden after 500 ms.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Handler h3 = new Handler();
                    h3.postDelayed(new Runnable() {
                        public void run() {
                            cancelView.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                hideMultiSelectBar();
                int firstVisiblePosition   = recyclerView.e(recyclerView.getChildAt(0));
                // The jump-to-top view appears only while scrolling up past scrollThreshold items,
                // 15 by default. Otherwise it is hidden after 500 ms.
                if (dy < 0 && firstVisiblePosition > scrollThreshold) {
                    cancelView.setVisibility(View.VISIBLE);
                } else {
                    Handler h3 = new Handler();
                    h3.postDelayed(new Runnable() {
                        public void run() {
                            cancelView.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.h(0);

            }
        });
    }


    /**
     * Each flag is reset, then set by the checks below in order, so later checks override earlier
     * ones. Trash and archive highlight every control; the overlay affects only isDirty.
     */
    public void updateFilterBackgrounds() {
        archiveActive        = false;
        dirty                = false;
        isDirty              = false;
        customOrderActive    = false;
        if (AppSettings.gridLayout && gridAdapter != null ) {
            // With fewer than 2 items the custom order button is highlighted.
            customOrderActive = gridAdapter.getItemCount() < 2;
        } else {
            customOrderActive = sectionAdapter.getItemCount() < 2;
        }
        if (inTrash) {
            archiveActive    = true;
            dirty            = true;
            isDirty          = true;
            customOrderActive= true;
        }
        if (archiveAvailable) {
            archiveActive    = !batchValue;
            dirty            = true;
            isDirty          = true;
            customOrderActive= true;
        }
        if (hasOverlay) {
            isDirty        = !batchValue;
        }
        if (!archiveActive) {
            // Background color 0 is fully transparent.
            deleteActionBar.setBackgroundColor(0);
        } else {
            deleteActionBar.setBackgroundColor(highlightColor);
        }
        if (!dirty) {
            filterRow2.setBackgroundColor(0);
        } else {
            filterRow2.setBackgroundColor(highlightColor);
        }
        if (!isDirty) {
            archiveView2.setBackgroundColor(0);
        } else {
            archiveView2.setBackgroundColor(highlightColor);
        }
        if (customOrderActive) {
            customOrderButton.setBackgroundColor(highlightColor);
        } else {
            // When custom order is disabled, the button background is left as it was.
            if (AppSettings.customOrderEnabled) {
                customOrderButton.setBackgroundColor(0);
            }
        }
        updateActionButtons();
    }

    public void resetSearchView() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchView.clearFocus();
        isFolderLoading = false;
        bottomBar.setVisibility(View.VISIBLE);
        if (addButtonContainer != null) {
            addButtonContainer.setVisibility(View.VISIBLE);
        }
        // The quick list takes focus only when it is active and has items; otherwise the main list
        // does.
        if (isSimpleList && !archivedAdapter.isEmpty()) {
            altListView.setVisibility(View.VISIBLE);
            altListView.requestFocus();
        } else {
            listView.requestFocus();
        }
    }

    // Builds the GLOB selection for the search text: matches at the start of a word,
    // or anywhere when that setting is on.
    public String buildSearchQuery() {
        String q = searchQuery2;
        if (AppSettings.ignoreAccents) {
            q = NoteUtils.accentInsensitivePattern(q);
        }
        // Double quotes would end the quoted pattern early
        if (q != null) {
            q = q.replace("\"", "\"\"");
        }
        // GLOB is case-sensitive, so columns are lowered and the search text must already be
        // lowercase to match. In prefix mode "ab" matches "ab*" or "* ab*" in title and text.
        // Checklist items also match after "=", and tags after "|".
        String prefixQuery = "lower(title) GLOB \"" + q + "*\" OR lower(title) GLOB \"* " + q + "*\" " +
                "OR lower(text) GLOB \"" + q + "*\" OR lower(text) GLOB \"* " + q + "*\" " +
                "OR lower(checklist) GLOB \"*=" + q + "*\" OR lower(checklist) GLOB \"* " + q + "*\" " +
                "OR lower(tags) GLOB \"*|" + q + "*\" OR lower(tags) GLOB \"* " + q + "*\"";

        return (AppSettings.searchAnywhere ?
         "lower(title) GLOB \"*" + q + "*\" " +
        "OR lower(text) GLOB \"*" + q + "*\" " +
        "OR lower(checklist) GLOB \"*" + q + "*\" " +
        "OR lower(tags) GLOB \"*" + q + "*\"" : prefixQuery);
    }

    /**
     * Locks the screen orientation to the current one.
     */
    void updateOrientation() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            int rotation           = windowManager.getDefaultDisplay().getRotation();
            int currentOrientation = activity.getResources().getConfiguration().orientation;

            // In landscape, rotation 0 or 90 locks to landscape and any other rotation to reverse
            // landscape. In portrait, rotation 0 or 270 locks to portrait and any other to reverse
            // portrait.
            int orientation = 0;
            switch (currentOrientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
                default:
            }
            activity.setRequestedOrientation(orientation);
        }
    }
}
