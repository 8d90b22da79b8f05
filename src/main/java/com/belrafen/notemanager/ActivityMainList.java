/*
 * Shows the notes as either a staggered grid (gridAdapter on emptyView) or a grouped list
 * (listAdapter on listView), with a second short list above for priority notes (archivedAdapter on
 * altListView). refreshList turns the current folder, tag, media and search state into a list of
 * WHERE fragments. It then starts a LoadNotesTask, whose result comes back through updateList for
 * the main list or showArchivedNotes for the priority list. Multi-select sets mode flags through
 * enterMultiSelect and collects row ids in selectedIds, keyed by adapter position. The chosen
 * action then runs either directly or through dialogs whose positive result reaches
 * onReminderSaved and starts one of the nested AsyncTasks. Reorder mode attaches a shared
 * ItemTouchHelper, the adapters record changed order values per note id, and SaveOrderTask writes
 * them. Much of the state lives in static AppSettings flags and in the static lastScrollPosition
 * that other screens read or set.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belrafen.notemanager.model.BaseHolder;
import com.belrafen.notemanager.model.CategoryHeaderViewHolder;
import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.DateHeaderViewHolder;
import com.belrafen.notemanager.model.GridNoteViewHolder;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.NoteViewHolder;
import com.belrafen.notemanager.model.PinHeaderViewHolder;
import com.belrafen.notemanager.model.SmallDateViewHolder;
import com.belrafen.notemanager.model.SmallNoteViewHolder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener, PremiumDialog.PremiumListener,
        AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {
    /**
     * Pending scroll target for the next load. A value of -1 means none, 0 means scroll to the top
     * after a fresh load, and a positive value is a row to restore. SwipeTouchListener stores the
     * tapped row here. The runnables posted by updateList set it back to -1 after using it.
     * refreshList also enlarges pageSize when it is larger, so the first page reaches that row.
     */
    static int lastScrollPosition = -1;
    ImageView actionIcon;
    /**
     * True only while the archived folder (currentFolderId -6) is open. refreshList then adds
     * "archived = 1", and the chooser bar blocks archive and move.
     */
    private boolean archiveAvailable;
    ImageView folderImage;
    private boolean restoreBackup;
    private boolean resumePending;
    ImageView expandButton;
    int defaultFolderColor;
    ImageView deleteButton;
    int colorAccent;
    ImageView archiveButton;
    int folderIconTint;
    TextView multiTitle;
    int trashIconTint;
    TextView folderTitle;
    int trashFolderColor;
    TextView colorPreview;
    int priorityFolderColor;
    TextView deleteLabel;
    int privateFolderColor;
    TextView archiveLabel;
    int highlightColor;
    int archivedFolderColor;
    Resources resources;
    int cellColor;
    CategoryButtonBuilder categoryFilter;
    int cardColor;
    RecyclerView listView;
    RecyclerView altListView;
    RecyclerView emptyView;
    NoteListAdapter listAdapter;
    boolean hasOverlay;
    NoteListAdapter archivedAdapter;
    int lastPosition;
    NoteGridAdapter gridAdapter;
    View contentView;
    View emptyStateView;
    View cancelView;
    View hintView;
    View multiSelectHeader;
    View emptyView2;
    View bottomBar;
    View hintContainer;
    View emptyContainer;
    View loadingView;
    View altHeaderView;
    View fabView;
    View archiveView;
    View folderImageOverlay;
    View folderIconRing;
    SearchView searchView;
    View bottomBarView;
    EditText searchEditText;
    View emptyButton1;
    InputMethodManager inputMethodManager;
    View emptyButton2;
    View filterRow2;
    View addButtonContainer;
    String normalizedQuery;
    View aliasEnabled;
    View deleteActionBar;
    View archiveActionBar;
    /**
     * Date key from NoteUtils.compactDateKey(0L), taken in onCreate. onResume compares a fresh key
     * against it to notice that the day changed, then reloads notes and backup settings.
     */
    int defaultSortMode;
    View moveActionButton;
    View archiveView2;
    String lastQuery;
    View customOrderButton;
    View dividerView;
    View bottomBar2;
    ImageView leftIcon;
    /**
     * True while the trash folder (currentFolderId -2) is open. In that case refreshList omits
     * "trashed = 0", and the add button empties the trash instead of creating a note.
     */
    boolean inTrash;
    ImageView checkIcon;
    /**
     * Set for folder -3. refreshList then adds "priority > 0", and the priority list above stays
     * hidden because isSimpleList excludes this view.
     */
    private boolean inFavoriteView;
    ImageView actionIcon2;
    /**
     * Set for folder -4. refreshList then filters on "idReminders > 0" instead of the global
     * reminder clause.
     */
    private boolean inReminderView;
    ImageView searchIcon;
    /**
     * Set for folder -5. refreshList then requires "private = 1", and the private button on the
     * chooser bar follows batchValue.
     */
    private boolean busy;
    ActivityMainList activity = this;
    ImageView folderBadge = null;
    boolean isSimpleList = false;
    /**
     * Row limit passed to LoadNotesTask. updateList resets it to 100 after every result, and
     * refreshList raises it for a pending scroll restore. For example, with lastScrollPosition 250
     * the next request asks for 350 rows.
     */
    int pageSize = 100;
    /**
     * First-visible adapter position beyond which scrolling up shows the go-to-top button.
     * measureScreen sets it to 15 in landscape and 7 otherwise.
     */
    int scrollThreshold = 15;
    // Filtering on category ID
    String categoryFilter2 = null;
    /**
     * Holds the media filter clause from AppSettings.buildMediaFilter, not the typed search text
     * (that is searchQuery2). An empty value adds nothing in refreshList, and any other value also
     * counts as filtered for the filter icon.
     */
    String searchQuery = "";
    /**
     * Full width of a revealed swipe panel in list layout, computed by measureScreen. Multi-select
     * and reorder rows use half of it, and a swipe snaps open only past half of it.
     */
    int dragOffset = 0;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean dragging = false;
    boolean privateMode = false;
    boolean moveMode = false;
    /**
     * True while rearrange mode is on: setRearrangeMode sets it, and the OK button or
     * showNormalLayout clears it. The adapters bind from their reorder snapshots and attach drag
     * listeners while it is set.
     */
    boolean gridChanged = false;
    /**
     * Blocks the move button (filterRow2 is highlighted) and makes its click do nothing.
     * updateFilterBackgrounds sets it in the trash and archived folders.
     */
    boolean dirty = false;
    /**
     * Blocks the private button. It is forced on in the trash and archived folders, and in the
     * private folder it follows !batchValue, so only removing the private flag is offered there.
     */
    boolean isDirty = false;
    /**
     * Blocks the custom-order button when the current adapter holds fewer than two notes, or in
     * the trash and archived folders.
     */
    boolean customOrderActive = false;
    /**
     * Blocks the archive button. In the archived folder it equals !batchValue, so archiving is
     * blocked there and only unarchiving remains.
     */
    boolean archiveActive = false;
    /**
     * Reverse-action switch toggled by the plus/minus button. When it is true, MoveNotesTask
     * writes 0 instead of 1, so the action restores from trash, unarchives or removes the private
     * flag. refreshList also uses it to pick which notes are shown in archive and private
     * selection modes.
     */
    boolean batchValue = false;
    /**
     * Set when the filter dialog applied at least one tag. refreshList then treats the list as
     * filtered even when no other filter is active.
     */
    boolean archivedOnly = false;
    // Keep track of selected positions on multiselect
    SparseArray<Long> selectedIds = new SparseArray<>();
    /**
     * Single drag helper, created on the first call to setRearrangeMode and then attached to the
     * grid, the list or nothing. Its drag directions are fixed when it is created.
     */
    ItemTouchHelper itemAnimator = null;
    /**
     * True while the search field is focused or the keyboard still accepts text.
     * waitForKeyboardClose polls it, and onBackPressed uses it to close the keyboard first.
     */
    boolean isFolderLoading = false;
    /**
     * Text typed into the search box; empty means no search. buildSearchQuery turns it into a GLOB
     * clause, and the adapters highlight it in titles, snippets and checklist items.
     */
    String searchQuery2 = "";
    /**
     * Keeps the search header open after the query was cleared, so updateSearchLayout does not
     * collapse it once the keyboard closes.
     */
    boolean isDrawerOpen = false;
    /**
     * False after a fresh load returned no rows. The search back button then clears the query and
     * reloads instead of only hiding the header.
     */
    boolean hasItems = true;
    /**
     * Drive backup helper kept between the startup check in onResume and the sign-in result
     * (request 9002) in onActivityResult. Its running flag keeps a second check from starting.
     */
    private DriveBackupManager backupTask = null;
    /**
     * Set in setupButtons when the database was empty and the toolbar icons were hidden. onResume
     * shows them again once AppSettings.iconsHidden is false.
     */
    boolean pendingFadeIn = false;
    /**
     * Positive values are category ids. The header titles in updateFolderHeader map -2 to trash,
     * -3 to priority, -4 to reminders, -5 to private and -6 to archived; every other value shows
     * the all-notes title.
     */
    private int currentFolderId = 0;
    /**
     * Until the delayed runnable in onResume tints the folder badge once, updateFolderHeader
     * leaves background colors alone and only sets icons and text.
     */
    private boolean firstRun = true;
    /**
     * Paging guard despite its name. It is set while a next-page request is in flight, so scroll
     * callbacks do not request the same page twice, and it is cleared by updateList and
     * onActivityResult.
     */
    boolean hasActiveFilter = false;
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
    /**
     * Keys for the saved instance state. onSaveInstanceState writes the same keys as literal
     * strings, so a renamed constant must be changed in both places.
     */
    private static final String FOLDER_NAME_KEY = "folderId";
    /**
     * Badge tint for the all-notes view. onCreate resolves it from the theme's accent attribute,
     * and the add icon also uses it outside the gray light theme.
     */
    int noFolderColor;
    int colorWhiteLight;
    int colorWhiteDark;
    int colorTextDarkGray;
    int archiveColor;
    int colorPurple;
    int archivedColor;
    boolean hasStoragePermission;
    /**
     * Mini thumbnail size in pixels, read from R.dimen.minithumb in onCreate.
     */
    int miniThumbSize;
    View emptyFilterHint;
    View folderBadge2;
    /**
     * First entry of a new private password. It is held until the confirmation dialog returns,
     * then compared with the second entry in onReminderSaved.
     */
    String                               pendingPassword;
    /**
     * Last AppSettings.showSections value seen by onResume. When the setting changes, the list's
     * header flags are rebuilt once.
     */
    private boolean dbWasEmptyState;
    /**
     * Cleared when onResume finishes this instance and relaunches through ActivityLauncher. The
     * rest of onResume is then skipped for this instance, which is about to be destroyed.
     */
    private boolean ready = true;
    /**
     * Registered on the application context by registerScreenOffReceiver and unregistered and
     * cleared in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver;

    /**
     * Hides only the floating action chooser bar. Multi-select flags and the current selection are
     * left as they are.
     */
    final void hideMultiSelectBar() {
        // animateActionBarHide is only called while the bar is visible, so this is cheap to call on every
        // scroll event and click.
        if (deleteActionBar.getVisibility() == View.VISIBLE) {
            animateActionBarHide(100);
        }
    }

    /**
     * Looks up every header, footer and list view and wires header clicks. It must run after
     * setContentView and before setupNoteGrid, setupLists, setupSearch and setupButtons, which use
     * these fields without looking them up again.
     */
    private void bindViews() {
        hintView = findViewById(R.id.header_tab_selector);
        altHeaderView = findViewById(R.id.header_folders);
        addButtonContainer = findViewById(R.id.header_container_collapse);
        fabView = findViewById(R.id.folders_back_button);
        multiSelectHeader = findViewById(R.id.header_multiple_selection);
        // Only layouts that contain the multi-select header get these listeners. Elsewhere
        // multiSelectHeader stays null, and later code checks it or multiTitle before use.
        if (multiSelectHeader != null) {
            View multiBackButton = findViewById(R.id.back_button);
            multiBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMultiSelectBar();
                    // With gridChanged set, leaving multi-select goes through
                    // setRearrangeMode(false). Otherwise only the selection is cleared.
                    if (activity.gridChanged) {
                        setRearrangeMode(false);
                    } else {
                        clearSelectionState();
                    }
                }
            });
            multiTitle = findViewById(R.id.multi_action_title);
            actionIcon2 = findViewById(R.id.action_icon);
            View actionButton = findViewById(R.id.action_button);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performMultiAction();
                }
            });
            multiSelectHeader.setVisibility(View.GONE);
        }
        findViewById(R.id.green_warning);
        filterRow2 = findViewById(R.id.folder_green_warning);
        findViewById(R.id.container);
        bottomBar = findViewById(R.id.footer);
        aliasEnabled = findViewById(R.id.footer_ok);
        searchIcon = findViewById(R.id.icon_search);
        bottomBar2 = findViewById(R.id.icon_multi);
        emptyView2 = findViewById(R.id.header_search);
        // Restores the search header to match the current query. In landscape, the tab selector
        // and the search header take turns in the same place.
        if (searchQuery2.isEmpty()) {
            emptyView2.setVisibility(View.GONE);
            if (landscape) {
                hintView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyView2.setVisibility(View.VISIBLE);
            if (landscape) {
                hintView.setVisibility(View.GONE);
            }
        }

        searchView = findViewById(R.id.text_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        actionIcon = findViewById(R.id.icon_add);

        altListView = findViewById(R.id.pin_board);
        // The priority list uses its own NoteListAdapter with hideHeaders, so grouping is true.
        // Its rows all get view type 0 (the pinboard cell), and addItems marks none of them as a
        // group header.
        archivedAdapter = new NoteListAdapter(this);
        archivedAdapter.hideHeaders();
        altListView.setAdapter(archivedAdapter);
        // Hide the multiselect bar while scrolling
        altListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                hideMultiSelectBar();
            }
        });

        cancelView = findViewById(R.id.goto_top);
        listView = findViewById(R.id.note_list);
        emptyView = findViewById(R.id.note_grid);
        emptyContainer = findViewById(R.id.list_no_results);
        loadingView = findViewById(R.id.loading_background);

        // Folder layout shows the folder header with title and badge instead of the tab selector.
        // The add button container is removed when folder layout is off.
        if (AppSettings.folderLayout) {
            altHeaderView.setVisibility(View.VISIBLE);
            if (fabView != null) {
                hintView.setVisibility(View.GONE);
            }
        } else {
            hintView.setVisibility(View.VISIBLE);
            altHeaderView.setVisibility(View.GONE);
            if (addButtonContainer != null) {
                addButtonContainer.setVisibility(View.GONE);
            }
        }
        folderTitle = findViewById(R.id.folder_title);
        folderImage = findViewById(R.id.folder_img);
        folderImageOverlay = findViewById(R.id.folder_img_fg);
        folderBadge = findViewById(R.id.folder_icon);
        folderIconRing = findViewById(R.id.folder_icon_ring);
        colorPreview = findViewById(R.id.folder_initials);
        archiveView = findViewById(R.id.folder_config);
        bottomBarView = findViewById(R.id.folder_calendar);

        // Set OnClickListeners on header elements (fake action buttons)
        View.OnClickListener folderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMultiSelectBar();
                // Open folder view
                ActivityTabManager.currentTab = R.id.tab_folders;

                Intent intent = new Intent(activity.getApplicationContext(), ActivityFolders.class);
                // Bring an existing instance to the front without animation
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        };
        // The settings and calendar shortcuts are wired only when the layout has the folder back
        // button. In other layouts these header views are not given listeners.
        if (fabView != null) {
            archiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
            bottomBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent calendarIntent = new Intent(getBaseContext(), ActivityReminderCalendar.class);
                    calendarIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    calendarIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(calendarIntent);
                }
            });
            fabView.setOnClickListener(folderClick);
        }
        // Both the image overlay and the icon badge open the folder screen, because only one of
        // them is visible for a given folder.
        if (folderBadge != null) {
            folderImageOverlay.setOnClickListener(folderClick);
            folderBadge.setOnClickListener(folderClick);
        }

        // Bottom bar
        deleteActionBar = findViewById(R.id.multiselect_container);
        // The empty listener consumes taps on the bar's background, so they do not fall through to
        // the note list underneath.
        deleteActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Block click on entire multi select bar
            }
        });
        archiveActionBar = deleteActionBar.findViewById(R.id.button_multi_archive);
        moveActionButton = deleteActionBar.findViewById(R.id.button_multi_move);
        archiveView2 = deleteActionBar.findViewById(R.id.button_multi_private);
        customOrderButton = deleteActionBar.findViewById(R.id.button_multi_reorder);
        expandButton = deleteActionBar.findViewById(R.id.icon_multi_shift);
        deleteButton = deleteActionBar.findViewById(R.id.icon_multi_delete);
        archiveButton = deleteActionBar.findViewById(R.id.icon_multi_archive);

        dividerView = deleteActionBar.findViewById(R.id.text_multi_remove_private);
        deleteLabel = deleteActionBar.findViewById(R.id.text_multi_delete);
        archiveLabel = deleteActionBar.findViewById(R.id.text_multi_archive);
    }

    /**
     * Turns currentFolderId into one folder flag plus a category clause, then drops tag, media and
     * search filters and redraws the header. It does not reload by itself. Setting
     * AppSettings.dbWasEmpty makes the next onResume reload, and updateList clears it again.
     */
    private void applyFolderFilter() {
        inTrash = false;
        inFavoriteView = false;
        inReminderView = false;
        busy = false;
        archiveAvailable = false;
        // Update filtered cursor
        if (currentFolderId > 0) {
            categoryFilter.setSelectedCategory(CategoryCache.getCategory(currentFolderId));
            categoryFilter2 = "_idCat = " + currentFolderId;
        } else {
            categoryFilter.setSelectedCategory(null);
            if (currentFolderId == -2) {
                inTrash = true;
                categoryFilter2 = "trashed = 1";
            } else if (currentFolderId == -3) {
                inFavoriteView = true;
                categoryFilter2 = "";
            } else if (currentFolderId == -4) {
                inReminderView = true;
                categoryFilter2 = "";
            } else if (currentFolderId == -5) {
                busy = true;
                categoryFilter2 = "";
            } else if (currentFolderId == -6) {
                archiveAvailable = true;
                categoryFilter2 = "";
            } else {
                categoryFilter2 = "";
            }
        }
        // Trash shows a delete icon instead of add
        if (inTrash) {
            actionIcon.setImageResource(R.drawable.ic_delete);
        } else {
            actionIcon.setImageResource(R.drawable.ic_add);
        }
        // No tag filtering
        AppSettings.setTagFilter((String) null);
        // No media filtering
        AppSettings.resetMediaFilters();
        // Reset search query
        searchQuery = "";
        AppSettings.privateOnly = false;
        searchQuery2 = "";
        searchView.setQuery(searchQuery2, false);
        emptyView2.setVisibility(View.GONE);

        // The folder header is shown again only in layouts that have the folder back button.
        if (fabView != null) {
            altHeaderView.setVisibility(View.VISIBLE);
        }

        AppSettings.dbWasEmpty = true;

        // Update folder name and icon
        updateFolderHeader();
    }

    /**
     * Runs the selected multi-select action. With nothing selected it only leaves multi-select.
     * Because && binds tighter than ||, the first branch takes archive or private mode, and it
     * takes delete mode only when the trash folder is used and the action is not a permanent
     * delete from the trash.
     */
    private void performMultiAction() {
        if (selectedIds.size() > 0) {
            // Example: in the trash with batchValue true, delete mode goes to MoveNotesTask, which
            // writes "trashed" = 0 and restores the notes. With batchValue false the confirm
            // dialog below deletes them permanently.
            if (archiveMode || privateMode || deleteMode && AppSettings.useTrashFolder && (!inTrash || batchValue)) {
                // Archive, make private or move to trash
                int size = selectedIds.size();
                long[] array = new long[size];
                for (int i = 0; i < size; i++) {
                    // Builds the id array in ascending position order from the sparse array's
                    // index order. Every selected position contributes exactly one id.
                    array[i] = selectedIds.get(selectedIds.keyAt(i));
                }
                MoveNotesTask moveNotesTask = new MoveNotesTask(activity, array);
                moveNotesTask.execute();
            } else if (moveMode) {
                // Moving needs a target folder, so the dialog is shown first. Its positive result
                // reaches the SelectFolderDialog branch of onReminderSaved, which starts
                // MoveNotesTask with the chosen folder id.
                SelectFolderDialog dialog = new SelectFolderDialog();
                dialog.setMoveMode();
                if (AppSettings.folderLayout && currentFolderId > 0) {
                    dialog.onFrequencySelected(currentFolderId);
                }
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogSelectFolder");

                // Commits the dialog transaction at once instead of on the next frame.
                getSupportFragmentManager().executePendingTransactions();
            } else if (deleteMode) {
                // Delete permanently
                try {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    int contentMessage = R.string.dialog_delete_note;
                    // A single selection gives the dialog the full note, read synchronously from
                    // the database. Otherwise it gets the ids. onReminderSaved checks getNote()
                    // first, so the single-note path deletes one row directly.
                    if (selectedIds.size() == 1) {
                        dialog.setNote(
                                NoteDatabase.getInstance(activity).getNote(selectedIds.get(selectedIds.keyAt(0)))
                        );
                    } else {
                        contentMessage = R.string.dialog_delete_multiple;
                        int size = selectedIds.size();
                        long[] array = new long[size];
                        for (int i = 0; i < size; i++) {
                            array[i] = selectedIds.get(selectedIds.keyAt(i));
                        }
                        dialog.setNoteIds(array);
                    }

                    dialog.setTexts(R.string.dialog_confirm_delete, contentMessage, R.string.delete);
                    dialog.setIcon(R.drawable.ic_delete);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {
                    // The dialog cannot be shown in the current state
                }
            }
        } else {
            clearSelectionState();
        }
    }

    /**
     * When the screen turns off while the keyguard is restricting input, private notes are locked
     * again and reload flags are set for the next resume. A screen-off without the keyguard active
     * changes nothing.
     */
    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Lock private notes again
                    KeyguardManager kgm = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                    if (kgm == null || !kgm.inKeyguardRestrictedInputMode()) {
                        return;
                    }
                    if (AppSettings.privateFilterEnabled) {
                        AppSettings.privateFilterEnabled = false;
                        AppSettings.dbWasEmpty = true;
                        AppSettings.initialized = true;
                        AppSettings.reserved = true;
                    }
                }
            }
        };
        // The receiver is registered on the application context and unregistered in onDestroy.
        getApplicationContext().registerReceiver(screenOffReceiver, filter);
    }

    /**
     * Clears every user filter (category, tags, media, search, archive filter, reminders,
     * private-only) and reloads right away. In folder layout the folder itself stays: a category
     * keeps "_idCat = id", the trash keeps "trashed = 1", and the other special folders keep their
     * flags, which refreshList still turns into clauses.
     */
    private void resetFolderState() {
        hideMultiSelectBar();
        if (!AppSettings.folderLayout) {
            categoryFilter.setSelectedCategory(null);
            categoryFilter2 = null;
        } else {
            categoryFilter2 = currentFolderId > 0 ? "_idCat = " + currentFolderId : inTrash ? "trashed = 1" : null;
        }
        archivedOnly = false;
        AppSettings.setTagFilter("");
        // No media filtering
        AppSettings.resetMediaFilters();
        // No search filter
        searchQuery = "";
        AppSettings.archiveFilter = 0;
        AppSettings.hasReminders = false;
        AppSettings.privateOnly = false;
        refreshList(false);
    }

    /**
     * Make a database call to keep track of the number of notes with priority > 0
     */
    private void loadPriorityNotes() {
        // Uses the two-argument LoadNotesTask, whose isFirstPage is true, so the rows go to
        // showArchivedNotes and the list above the main list. Only unarchived, untrashed notes
        // with priority > 0 that pass the private clause are loaded.
        List<String> whereConditions = new ArrayList<>();
        whereConditions.add("priority > 0");
        whereConditions.add("archived = 0");
        whereConditions.add("trashed = 0");
        whereConditions.add(AppSettings.getPrivateWhere());

        LoadNotesTask findNotesTask = new LoadNotesTask(activity, whereConditions);
        findNotesTask.execute();
    }

    /**
     * Fills the folder header. Without a folderTitle view in the layout it does nothing. A
     * category shows a thumbnail when it has text, colored initials when it has a summary, and
     * otherwise its icon. The special folders show a fixed icon and tint.
     */
    private void updateFolderHeader() {
        TextView view = folderTitle;
        if (view != null) {
            int folderId = currentFolderId;
            if (folderId > 0) {
                NoteItem category = CategoryCache.getCategory(folderId);
                folderTitle.setText(category.getName());
                if (category.hasText()) {
                    // The category's getColor() value selects which ThumbnailLoader call is used
                    // for its image. The image goes through a round placeholder into folderImage,
                    // and the badge, ring and initials are hidden.
                    ThumbnailLoader loader = new ThumbnailLoader();
                    if (category.getColor() == 3) {
                        loader.loadImage(activity, category.getText(), AppSettings.thumbnailSize, true);
                    } else if (category.getColor() == 10) {
                        loader.loadUri(activity, category.getText(), AppSettings.thumbnailSize, true);
                    } else {
                        loader.loadImage(activity, category.getText(), AppSettings.thumbnailSize, false, true);
                    }
                    loader.enableRoundPlaceholder();
                    loader.execute(new ImageView[]{folderImage});
                    folderBadge.setVisibility(View.GONE);
                    folderIconRing.setVisibility(View.GONE);
                    colorPreview.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.VISIBLE);
                } else if (category.hasSummary()) {
                    folderImage.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.GONE);
                    folderBadge.setVisibility(View.GONE);
                    folderIconRing.setVisibility(View.VISIBLE);
                    colorPreview.setVisibility(View.VISIBLE);
                    colorPreview.setText(category.getSummary());
                    if (!firstRun) {
                        // mutate() gives this view its own drawable state, so changing the color
                        // does not change other views that share the same background drawable.
                        GradientDrawable drawable = (GradientDrawable) colorPreview.getBackground().getCurrent().mutate();
                        drawable.setColor(category.getColor400());
                        colorPreview.setBackground(drawable);
                    }
                } else {
                    folderImage.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.GONE);
                    colorPreview.setVisibility(View.GONE);
                    folderBadge.setImageResource(category.getIconResource());
                    folderBadge.setVisibility(View.VISIBLE);
                    folderBadge.setColorFilter(colorWhiteLight);
                    folderIconRing.setVisibility(View.VISIBLE);
                    if (!firstRun) {
                        GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                        drawable.setColor(category.getColor400());
                        folderBadge.setBackground(drawable);
                    }
                }
            } else if (folderId == -2) {
                view.setText(R.string.trash_folder);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_delete);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(colorWhiteDark);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    if (AppSettings.darkTheme) {
                        drawable.setColor(colorWhiteLight);
                    } else {
                        drawable.setColor(colorTextDarkGray);
                    }
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -3) {
                view.setText(R.string.folder_priority);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_pin_0);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(colorWhiteLight);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(archiveColor);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -4) {
                view.setText(R.string.folder_reminder);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_alarm);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(colorWhiteLight);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(colorAccent);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -5) {
                view.setText(R.string.folder_private);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_private_small);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(colorWhiteLight);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(colorPurple);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -6) {
                view.setText(R.string.folder_archived);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_archive2);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(colorWhiteLight);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(archivedColor);
                    folderBadge.setBackground(drawable);
                }
            } else {
                view.setText(R.string.all_notes);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_app_nm);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(null);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(noFolderColor);
                    folderBadge.setBackground(drawable);
                }
            }
        }
    }

    /**
     * Sets icons, labels and blocked highlights on the chooser bar from inTrash, batchValue and
     * the folder flags. Example: in the archived folder with batchValue false, archiveActive
     * becomes true and the archive button is highlighted as blocked. With batchValue true it is
     * unblocked and shows unarchive.
     */
    final void updateActionButtons() {
        if (this.inTrash && this.batchValue) {
            this.deleteButton.setImageResource(R.drawable.ic_untrash);
            this.deleteLabel.setText(R.string.restore);
        } else {
            this.deleteButton.setImageResource(R.drawable.ic_delete);
            // The delete label reads trash only when notes would go to the trash folder: folder
            // layout is on, the trash is used, and this is not the trash itself.
            if (AppSettings.folderLayout && AppSettings.useTrashFolder && !this.inTrash) {
                this.deleteLabel.setText(R.string.trash);
            } else {
                this.deleteLabel.setText(R.string.delete);
            }
        }
        if (this.archiveAvailable) {
            this.archiveActive = !this.batchValue;
        }
        if (this.archiveActive) {
            this.archiveActionBar.setBackgroundColor(this.highlightColor);
        } else {
            this.archiveActionBar.setBackgroundColor(0);
        }
        if (this.archiveActive || (!this.archiveAvailable && !this.batchValue)) {
            this.archiveButton.setImageResource(R.drawable.ic_archive2);
            this.archiveLabel.setText(R.string.archive);
        } else {
            this.archiveButton.setImageResource(R.drawable.ic_unarchive2);
            this.archiveLabel.setText(R.string.unarchive);
        }
        if (this.busy) {
            this.isDirty = !this.batchValue;
        }
        if (this.isDirty) {
            this.archiveView2.setBackgroundColor(this.highlightColor);
        } else {
            this.archiveView2.setBackgroundColor(0);
        }
        // With batchValue on, the remove-private label (dividerView) appears only while the
        // private button is not blocked.
        if (this.batchValue) {
            this.expandButton.setImageResource(R.drawable.ic_plus_minus_off);
            if (this.isDirty) {
                this.dividerView.setVisibility(View.GONE);
            } else {
                this.dividerView.setVisibility(View.VISIBLE);
            }
        } else {
            this.expandButton.setImageResource(R.drawable.ic_plus_minus_on);
            this.dividerView.setVisibility(View.GONE);
        }
    }

    private void setupActionButtons() {
        // Outside landscape, the chooser bar's width comes from screenHeight as measured by
        // measureScreen.
        if (!this.landscape) {
            ViewGroup.LayoutParams layoutParams = this.deleteActionBar.getLayoutParams();
            layoutParams.width = this.screenHeight;
            this.deleteActionBar.setLayoutParams(layoutParams);
        }

        // The main multi-select button toggles the chooser bar. An open bar slides out in 200 ms.
        // A closed one slides in over 300 ms, from the right in portrait and from below in
        // landscape. Nothing happens while the database is empty.
        this.bottomBar.findViewById(R.id.button_multi).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!AppSettings.dbEmpty) {
                    if (ActivityMainList.this.deleteActionBar.getVisibility() == View.VISIBLE) {
                        ActivityMainList.this.animateActionBarHide(200);
                        return;
                    }

                    TranslateAnimation animation;
                    if (!ActivityMainList.this.landscape) {
                        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    } else {
                        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    }

                    animation.setDuration(300L);
                    ActivityMainList.this.deleteActionBar.setVisibility(View.VISIBLE);
                    ActivityMainList.this.deleteActionBar.startAnimation(animation);
                }
            }
        });

        // Each chooser button keeps its mode as a numeric string tag: 0 delete, 1 archive, 2 move.
        // Delete is always allowed, while archive and move are ignored when archiveActive or dirty
        // blocks them. enterMultiSelect is delayed 150 ms so the bar's slide-out finishes first.
        View.OnClickListener multiClickListener = new View.OnClickListener() {
            public final void onClick(View view) {
                String tag = (String) view.getTag();

                if (tag != null) {
                    final int mode = Integer.parseInt(tag);

                    if (mode == 0 || (mode == 1 && !ActivityMainList.this.archiveActive) || (mode == 2 && !ActivityMainList.this.dirty)) {
                        ActivityMainList.this.animateActionBarHide(150);

                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.enterMultiSelect(mode, false);
                            }
                        }, 150L);
                    }
                }
            }
        };

        this.deleteActionBar.findViewById(R.id.button_multi_delete).setOnClickListener(multiClickListener);
        this.archiveActionBar.findViewById(R.id.button_multi_archive).setOnClickListener(multiClickListener);
        // The move button is reached through filterRow2, the view that updateFilterBackgrounds
        // highlights when moving is blocked.
        this.filterRow2.findViewById(R.id.button_multi_move).setOnClickListener(multiClickListener);

        // Private mode starts directly only while private notes are unlocked. Otherwise a password
        // dialog opens, with the first-time texts when no password exists yet, and its result
        // continues in the PasswordDialog branch of onReminderSaved.
        this.archiveView2.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!ActivityMainList.this.isDirty) {
                    ActivityMainList.this.animateActionBarHide(150);

                    if (AppSettings.privateFilterEnabled) {
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.enterMultiSelect(3, false);
                            }
                        }, 150L);
                    } else {
                        try {
                            PasswordDialog passwordDialog = new PasswordDialog();

                            if (AppSettings.hasPassword) {
                                passwordDialog.setTexts(R.string.private_title, 0, android.R.string.ok);
                            } else {
                                passwordDialog.setTexts(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                            }

                            passwordDialog.setCancelable(true);
                            passwordDialog.show(ActivityMainList.this.getSupportFragmentManager(), "DialogPwd");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        });

        // Without the custom order purchase, the button starts highlighted like a blocked one; its
        // click then opens the premium dialog.
        if (!AppSettings.customOrderOwned) {
            this.customOrderButton.setBackgroundColor(this.highlightColor);
        }

        this.customOrderButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!ActivityMainList.this.customOrderActive) {
                    ActivityMainList.this.animateActionBarHide(150);

                    // When the custom sort (5) is not yet the first sort key, it is moved to the
                    // front and the rest keep their order. For example [1,2,5,0,3,4] becomes
                    // [5,1,2,0,3,4]. If 5 is not in the list, i is reset to 0 and the order is
                    // saved unchanged.
                    if (AppSettings.customOrderOwned) {
                        int i;

                        if (AppSettings.reorderFirst != 5) {
                            ArrayList list = new ArrayList(6);

                            list.add(AppSettings.reorderFirst);
                            list.add(AppSettings.reorderSecond);
                            list.add(AppSettings.reorderThird);
                            list.add(AppSettings.reorderFourth);
                            list.add(AppSettings.reorderFifth);
                            list.add(AppSettings.reorderSixth);

                            // Move the custom order entry (5) to the front
                            for (i = 1; i < list.size() && (Integer) list.get(i) != 5; i++) ;

                            if (i >= list.size()) {
                                i = 0;
                            }

                            for (int i2 = i; i2 > 0; i2--) {
                                Collections.swap(list, i2, i2 - 1);
                            }

                            AppSettings.saveFilterReorder(ActivityMainList.this.activity, (Integer) list.get(0), (Integer) list.get(1), (Integer) list.get(2), (Integer) list.get(3), (Integer) list.get(4), (Integer) list.get(5));
                            ActivityMainList.this.refreshList(false);
                        }

                        // setRearrangeMode runs after the 150 ms slide-out. The grid warning is shown
                        // only when the grid changed, grid layout is on and the warning setting is
                        // still enabled.
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.setRearrangeMode(true);

                                if (ActivityMainList.this.gridChanged && AppSettings.warningReorderGrid && AppSettings.gridLayout) {
                                    try {
                                        ConfirmDialog infoDialog = new ConfirmDialog();
                                        infoDialog.setIcon(R.drawable.ic_grid);
                                        infoDialog.setTitleAndMessage(R.string.rearrange_notes, R.string.warning_rearrange_grid);
                                        infoDialog.show(ActivityMainList.this.getSupportFragmentManager(), "DialogInfo");
                                    } catch (IllegalStateException ignored) {
                                    }

                                    AppSettings.saveBooleanSetting(ActivityMainList.this.activity, 74, false);
                                }
                            }
                        }, 150L);
                    } else {
                        try {
                            PremiumDialog premiumDialog = new PremiumDialog();
                            premiumDialog.setMessage(R.string.premium_description_custom_order);
                            premiumDialog.setCancelable(true);
                            premiumDialog.show(ActivityMainList.this.activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        });

        // Flips between doing and undoing the actions, for example archive and unarchive, and
        // relabels the bar at once.
        this.expandButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ActivityMainList.this.batchValue = !ActivityMainList.this.batchValue;
                ActivityMainList.this.updateActionButtons();
            }
        });
    }

    /**
     * Picks the grid's column count and cell width. Landscape always uses two columns. Otherwise
     * the column count is gridWidth / itemSize, with at least two. Example: screenHeight 1080,
     * dp12 36 gives itemSize 450. screenWidth 2000 minus header 150, footer 150, dp12 36 and dp10
     * 30 gives gridWidth 1634, so 3 columns. With dp5 15 the cell width is (1634 - 90) / 3 = 514.
     */
    private void setupNoteGrid() {
        int gridItemWidth;
        int gridColumns;

        if (this.landscape) {
            gridItemWidth = (this.screenWidth - (AppSettings.dp12Px * 5)) / 2;
            gridColumns = 2;
        } else {
            int itemSize = (this.screenHeight - (AppSettings.dp12Px * 5)) / 2;
            int headerHeight = (int) this.getResources().getDimension(R.dimen.header);
            int footerHeight = (int) this.getResources().getDimension(R.dimen.footer);
            int gridWidth = this.screenWidth - headerHeight - footerHeight - AppSettings.dp12Px - AppSettings.dp10Px;

            gridColumns = gridWidth / itemSize;

            if (gridColumns < 2) {
                gridColumns = 2;
            }

            gridItemWidth = (gridWidth - (gridColumns * 2 * AppSettings.dp5Px)) / gridColumns;
        }

        AppSettings.defaultLimit = gridItemWidth - (AppSettings.dp5Px * 2);

        // An existing layout manager is kept and only its span count changes, so its scroll state
        // survives.
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) this.emptyView.getLayoutManager();

        if (layoutManager == null) {
            layoutManager = new StaggeredGridLayoutManager(gridColumns, StaggeredGridLayoutManager.VERTICAL);
        } else {
            layoutManager.setSpanCount(gridColumns);
        }

        this.emptyView.setLayoutManager(layoutManager);

        this.gridAdapter = new NoteGridAdapter(this, gridItemWidth);
        this.emptyView.setAdapter(this.gridAdapter);

        this.emptyView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                if (!ActivityMainList.this.hasActiveFilter) {
                    int firstVisible = view.getChildAdapterPosition(view.getChildAt(0));
                    int itemCount = ActivityMainList.this.gridAdapter.getItemCount();

                    // Same paging rule as the list: more than 30 items and fewer than 30 left
                    // after the first visible one. hasActiveFilter stays set until updateList
                    // receives the page.
                    if (itemCount > 30 && itemCount - firstVisible < 30) {
                        ActivityMainList.this.hasActiveFilter = true;
                        ActivityMainList.this.refreshList(true);
                    }

                    if (newState == 0) {
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.cancelView.setVisibility(View.GONE);
                            }
                        }, 500L);
                    }
                }
            }

            public final void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                ActivityMainList.this.hideMultiSelectBar();

                int firstVisible = view.getChildAdapterPosition(view.getChildAt(0));

                // Every scroll event posts its own delayed hide, so the go-to-top button
                // disappears about 500 ms after the last upward scroll past scrollThreshold.
                if (dy < 0 && firstVisible > ActivityMainList.this.scrollThreshold) {
                    ActivityMainList.this.cancelView.setVisibility(View.VISIBLE);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            ActivityMainList.this.cancelView.setVisibility(View.GONE);
                        }
                    }, 500L);
                }
            }
        });

        this.cancelView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ActivityMainList.this.emptyView.scrollToPosition(0);
            }
        });
    }

    private void setupSearch() {
        // With a query and an empty result, back clears the search and reloads. Otherwise it only
        // closes the search header and keyboard and keeps the query, so the list stays filtered.
        this.findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (!ActivityMainList.this.searchQuery2.isEmpty() && !ActivityMainList.this.hasItems) {
                    ActivityMainList.this.searchQuery2 = "";
                    ActivityMainList.this.searchEditText.setText("");
                    ActivityMainList.this.searchView.setQuery("", false);
                    ActivityMainList.this.isDrawerOpen = false;
                    ActivityMainList.this.refreshList(false);
                } else {
                    ActivityMainList.this.emptyView2.setVisibility(View.GONE);

                    if (AppSettings.folderLayout && ActivityMainList.this.altHeaderView != null) {
                        ActivityMainList.this.altHeaderView.setVisibility(View.VISIBLE);
                    } else {
                        ActivityMainList.this.hintView.setVisibility(View.VISIBLE);
                    }

                    if (ActivityMainList.this.addButtonContainer != null) {
                        ActivityMainList.this.addButtonContainer.setVisibility(View.VISIBLE);
                    }

                    ActivityMainList.this.resetSearchView();
                }
            }
        });

        this.searchView.setIconified(false);
        this.searchView.setQuery(this.searchQuery2, false);
        this.searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        SearchManager sm = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo si = sm.getSearchableInfo(this.getComponentName());
        this.searchView.setSearchableInfo(si);

        // Every change reloads the list. An empty text is accepted only when the previous query
        // was one character long; this marks the last character being deleted, and isDrawerOpen
        // then keeps the header open. If "ab" is cleared in one step, searchQuery2 keeps "ab".
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public final boolean onQueryTextChange(String newText) {
                ActivityMainList.this.isDrawerOpen = false;

                if (newText.isEmpty() && ActivityMainList.this.searchQuery2.length() == 1) {
                    ActivityMainList.this.searchQuery2 = newText;

                    if (!ActivityMainList.this.searchQuery2.isEmpty()) {
                        // normalizedQuery is the accent-insensitive form of the query. The
                        // adapters use it instead of the raw text for highlighting when
                        // AppSettings.searchIgnoreTildes is set.
                        ActivityMainList.this.normalizedQuery = NoteUtils.accentInsensitivePattern(ActivityMainList.this.searchQuery2);
                    }

                    ActivityMainList.this.searchView.setQuery(ActivityMainList.this.searchQuery2, false);
                    ActivityMainList.this.isDrawerOpen = true;
                } else if (!newText.isEmpty()) {
                    ActivityMainList.this.searchQuery2 = newText;

                    if (!ActivityMainList.this.searchQuery2.isEmpty()) {
                        ActivityMainList.this.normalizedQuery = NoteUtils.accentInsensitivePattern(ActivityMainList.this.searchQuery2);
                    }
                }

                ActivityMainList.this.refreshList(false);

                if (ActivityMainList.this.landscape) {
                    ActivityMainList.this.bottomBar.setVisibility(View.GONE);
                }

                ActivityMainList.this.altListView.setVisibility(View.GONE);
                return true;
            }

            // Submitting reloads with the final text and then hides the keyboard through
            // resetSearchView.
            public final boolean onQueryTextSubmit(String query) {
                ActivityMainList.this.searchQuery2 = query;

                if (!ActivityMainList.this.searchQuery2.isEmpty()) {
                    ActivityMainList.this.normalizedQuery = NoteUtils.accentInsensitivePattern(ActivityMainList.this.searchQuery2);
                }

                ActivityMainList.this.refreshList(false);
                ActivityMainList.this.resetSearchView();
                return true;
            }
        });

        ImageView closeButton = this.searchView.findViewById(R.id.search_close_btn);
        // The close button closes the whole search UI when no query is set. With a query it only
        // clears the text and reloads, keeping the header open through isDrawerOpen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ActivityMainList.this.hideMultiSelectBar();
                ActivityMainList.this.isDrawerOpen = false;

                if (ActivityMainList.this.searchQuery2.isEmpty()) {
                    if (ActivityMainList.this.getCurrentFocus() != null) {
                        ActivityMainList.this.inputMethodManager.hideSoftInputFromWindow(ActivityMainList.this.getCurrentFocus().getWindowToken(), 0);
                    }

                    ActivityMainList.this.resetSearchView();
                    ActivityMainList.this.emptyView2.setVisibility(View.GONE);

                    if (AppSettings.folderLayout && ActivityMainList.this.altHeaderView != null) {
                        ActivityMainList.this.altHeaderView.setVisibility(View.VISIBLE);
                    } else {
                        ActivityMainList.this.hintView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ActivityMainList.this.searchQuery2 = "";
                    ActivityMainList.this.searchEditText.setText("");
                    ActivityMainList.this.searchView.setQuery("", false);
                    ActivityMainList.this.isDrawerOpen = true;
                    ActivityMainList.this.refreshList(false);
                }
            }
        });

        this.searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and restores the bottom bar and the list above
                // it.
                if (!ActivityMainList.this.searchView.hasFocus()) {
                    ActivityMainList.this.resetSearchView();
                }
            }
        });

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied in pixels as read from
        // resources.
        this.searchEditText.setTextSize(0, ActivityMainList.this.getResources().getDimension(R.dimen.text_sp18));
        this.searchEditText.setImeOptions(301989891);

        // While typing, the landscape bottom bar, the priority list and the add container are
        // hidden. The keyboard watcher restores the headers when the keyboard goes away without a
        // focus change.
        this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                if (ActivityMainList.this.searchEditText.hasFocus()) {
                    if (ActivityMainList.this.landscape) {
                        ActivityMainList.this.bottomBar.setVisibility(View.GONE);
                    }

                    ActivityMainList.this.altListView.setVisibility(View.GONE);

                    if (ActivityMainList.this.addButtonContainer != null) {
                        ActivityMainList.this.addButtonContainer.setVisibility(View.GONE);
                    }

                    ActivityMainList.this.inputMethodManager.showSoftInput(view.findFocus(), 0);
                    ActivityMainList.this.isFolderLoading = true;
                    ActivityMainList.this.waitForKeyboardClose();
                } else if (ActivityMainList.this.inputMethodManager.isActive() && ActivityMainList.this.inputMethodManager.isAcceptingText()) {
                    ActivityMainList.this.isFolderLoading = true;
                    ActivityMainList.this.waitForKeyboardClose();
                }
            }
        });

        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == 3 || actionId == 6 || actionId == 2) {
                    ActivityMainList.this.resetSearchView();
                    // resetSearchView runs again after 100 ms because the keyboard can still be
                    // closing when the first call runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            ActivityMainList.this.resetSearchView();
                        }
                    }, 100L);
                }

                return true;
            }
        });

        this.searchEditText.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ActivityMainList.this.hideMultiSelectBar();

                if (ActivityMainList.this.landscape) {
                    ActivityMainList.this.bottomBar.setVisibility(View.GONE);
                }

                ActivityMainList.this.altListView.setVisibility(View.GONE);
            }
        });

        this.searchView.clearFocus();

        // With no saved query, the search box starts unfocused with the keyboard hidden.
        if (this.searchQuery2.isEmpty()) {
            this.resetSearchView();
        }
    }

    private void updateSearchIcon() {
        // The lit icon shows that a search filter is active even when the search header is closed.
        if (this.searchQuery2.isEmpty()) {
            this.searchIcon.setImageResource(R.drawable.ic_search);
        } else {
            this.searchIcon.setImageResource(R.drawable.ic_search_on);
        }
    }

    /**
     * Turns rearrange mode on (true) or off (false). The drag helper is created only once. Its
     * callback reads gridLayout and gridAdapter on every call to pick the adapter and holder type,
     * but the allowed drag directions are captured at creation. Grid drags allow all four
     * directions and list drags only up and down.
     */
    private void setRearrangeMode(boolean isGrid) {
        gridChanged = isGrid;
        if (itemAnimator == null) {
            int dragDirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (AppSettings.gridLayout && gridAdapter != null) {
                // grid items may also be dragged sideways
                dragDirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }

            int entrys = dragDirs;
            final ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(dragDirs, 0) {

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float x, float y,
                        int actionState, boolean isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, x, y, actionState, isCurrentlyActive);
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Ends a drag by hiding the highlight that onMove or the touch listener
                    // showed. Casting to the grid or list holder depends on the same test used
                    // when binding.
                    if (AppSettings.gridLayout && gridAdapter != null) {
                        GridNoteViewHolder holder = (GridNoteViewHolder) viewHolder;
                        holder.highlightBorder.setVisibility(View.GONE);
                        holder.highlightSolid.setVisibility(View.GONE);
                    } else {
                        NoteViewHolder holder = (NoteViewHolder) viewHolder;
                        holder.highlightBorder.setVisibility(View.GONE);
                    }

                    super.clearView(recyclerView, viewHolder);
                }

                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                    super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                    if (AppSettings.gridLayout && gridAdapter != null) {
                        // Grid moves advance one slot at a time, calling swapItems and notifyItemMoved on
                        // each neighbouring pair. For example, fromPos 5 to toPos 2 runs the pairs
                        // (5,4), (4,3), (3,2). Equal positions do nothing.
                        int targetPosition = fromPos;
                        if (fromPos > toPos) {
                            while (targetPosition > toPos) {
                                gridAdapter.swapItems(targetPosition, targetPosition - 1);
                                gridAdapter.notifyItemMoved(targetPosition, targetPosition - 1);
                                targetPosition--;
                            }
                        } else if (fromPos < toPos) {
                            while (targetPosition < toPos) {
                                gridAdapter.swapItems(targetPosition, targetPosition + 1);
                                gridAdapter.notifyItemMoved(targetPosition, targetPosition + 1);
                                targetPosition++;
                            }
                        }
                    } else {
                        // In list layout a single swapItems call receives the getAdapterPosition() values of both
                        // holders, unlike the stepwise grid path. The archived adapter is used
                        // while dragging is set.
                        if (dragging) {
                            archivedAdapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                            archivedAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        } else {
                            listAdapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                            listAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        }
                    }
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    // Shows the highlight on the source holder. It is cleared again in the
                    // clearView override.
                    if (AppSettings.gridLayout && gridAdapter != null) {
                        GridNoteViewHolder holder = (GridNoteViewHolder) source;
                        holder.highlightBorder.setVisibility(View.VISIBLE);
                        holder.highlightSolid.setVisibility(View.VISIBLE);
                    } else {
                        NoteViewHolder holder = (NoteViewHolder) source;
                        holder.highlightBorder.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // Only drag is enabled, with the directions captured at creation; swiping
                    // stays off.
                    return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, entrys);
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return true;
                }
            };
            itemAnimator = new ItemTouchHelper(callback);
        }
        // Entering the mode hides every header and shows the OK/cancel footer. For the grid,
        // initOrder takes a fresh snapshot of the current rows. For the list, resetChecked runs
        // while gridChanged is true, so addItems marks no row as a header, and buildCache takes
        // the snapshot.
        if (isGrid) {
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
            if (altHeaderView != null) {
                altHeaderView.setVisibility(View.GONE);

                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.GONE);
                }
            }

            emptyView2.setVisibility(View.GONE);
            if (landscape && multiTitle != null) {
                multiSelectHeader.setVisibility(View.VISIBLE);
                multiTitle.setText(R.string.rearrange_notes);
                actionIcon2.setImageResource(R.drawable.ic_move);
            }
            altListView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            aliasEnabled.setVisibility(View.VISIBLE);

            if (AppSettings.gridLayout && gridAdapter != null) {
                itemAnimator.attachToRecyclerView(emptyView);
                gridAdapter.notifyDataSetChanged();
                gridAdapter.initOrder();
            } else {
                itemAnimator.attachToRecyclerView(listView);
                listAdapter.resetChecked();
                listAdapter.buildCache();
            }
        } else {
            // Leaving the mode detaches the helper and restores the headers. The grid's snapshot
            // is dropped, and the list's header flags are rebuilt now that gridChanged is false.
            itemAnimator.attachToRecyclerView(null);
            if (multiSelectHeader != null) {
                multiSelectHeader.setVisibility(View.GONE);
            }
            if (AppSettings.folderLayout) {
                altHeaderView.setVisibility(View.VISIBLE);
                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.VISIBLE);
                }
            } else if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
            }

            // AppSettings.initialized is set by swapItems when a pinned note moved; in that case
            // the priority list is reloaded instead of just shown again.
            if (isSimpleList && !archivedAdapter.isEmpty()) {
                if (AppSettings.initialized) loadPriorityNotes();
                else {
                    altListView.setVisibility(View.VISIBLE);
                }
            }

            aliasEnabled.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            if (AppSettings.gridLayout && gridAdapter != null) {
                gridAdapter.resetOrder();
                gridAdapter.notifyDataSetChanged();
                return;
            }
            if (dragging) {
                listAdapter.resetChecked();
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter.resetChecked();
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a filter from the launching intent: a folderId extra opens that folder, and a
     * tagFilter extra filters by one tag. It does not reload; the caller or the next resume does.
     */
    private void applyIntentFilter(Intent intent) {
        inTrash = false;

        if (intent != null) {

            if (intent.hasExtra("folderId")) {

                currentFolderId = intent.getIntExtra("folderId", 1);
                applyFolderFilter();

            } else if (intent.hasExtra("tagFilter")) {
                categoryFilter.setSelectedCategory((NoteItem) null);
                String tagFilter = intent.getStringExtra("tagFilter");
                AppSettings.setTagFilter(tagFilter);

                // Tags are stored between pipes, so the LIKE pattern matches a whole tag. Double
                // quotes are doubled to stay inside the quoted literal. For example tag a"b
                // becomes tags LIKE "%|a""b|%".
                categoryFilter2 = "tags LIKE \"%|" + String.valueOf(tagFilter).replace("\"", "\"\"") + "|%\"";
                AppSettings.resetMediaFilters();
                searchQuery = "";
                AppSettings.privateOnly = false;
                searchQuery2 = "";
                searchView.setQuery("", false);
                emptyView2.setVisibility(View.GONE);
                if (landscape) hintView.setVisibility(View.VISIBLE);
            }
        }

        // The priority list is shown only when the pinboard is enabled, the first sort key is not
        // 2, and the view is not the trash, archived or priority folder.
        isSimpleList = AppSettings.showPinboard &&
                AppSettings.reorderFirst != 2 &&
                !inTrash &&
                !archiveAvailable &&
                !inFavoriteView;
    }

    private void updateFilterIcon(boolean hasValue) {
        if (hasValue) {
            checkIcon.setImageResource(R.drawable.ic_filter_on);
        } else {
            checkIcon.setImageResource(R.drawable.ic_filter);
        }
    }

    /**
     * Slides the chooser bar out and hides it. Portrait slides it to the right and landscape
     * slides it down, matching the enter animation in setupActionButtons. Before API 21 it is
     * hidden at once.
     */
    private void animateActionBarHide(int duration) {
        if (Build.VERSION.SDK_INT < 21) {
            deleteActionBar.setVisibility(View.GONE);
        } else {
            TranslateAnimation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            if (!landscape) {
                slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
            }
            slideAnimation.setDuration(duration);
            deleteActionBar.startAnimation(slideAnimation);

            deleteActionBar.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    deleteActionBar.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Ends rearrange mode after SaveOrderTask has written the new order. Unlike
     * setRearrangeMode(false), it does not rebuild adapter state, because refreshList follows
     * right away. itemAnimator must already exist, which is true once setRearrangeMode has run.
     */
    private void showNormalLayout() {
        gridChanged = false;
        itemAnimator.attachToRecyclerView(null);
        if (multiSelectHeader != null) multiSelectHeader.setVisibility(View.GONE);
        if (hintView != null) {
            if (AppSettings.folderLayout) {
                altHeaderView.setVisibility(View.VISIBLE);
                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.VISIBLE);
                }
            } else hintView.setVisibility(View.VISIBLE);
        }

        aliasEnabled.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves multi-select and drops the selection. The adapters read selectedIds at bind time, so
     * they must be refreshed, either by a full reload or by notifying the adapter that showed the
     * selection.
     */
    final void clearSelectionState() {
        // forceUpdate must be computed before the next line clears the mode flags, because it
        // reads archiveMode and privateMode. It is never true while dragging is set, so
        // dragging is reset only in the else branch below.
        boolean forceUpdate = !dragging && (archiveMode || privateMode) && (!AppSettings.folderLayout || currentFolderId >= -1);
        multiSelectMode = deleteMode = archiveMode = moveMode = privateMode = false;
        selectedIds = new SparseArray<>();

        if (isSimpleList) altListView.setVisibility(View.VISIBLE);
        if (multiSelectHeader != null) multiSelectHeader.setVisibility(View.GONE);
        if (AppSettings.folderLayout && fabView != null) {
            altHeaderView.setVisibility(View.VISIBLE);
            if(addButtonContainer != null) addButtonContainer.setVisibility(View.VISIBLE);
        } else if (hintView != null) hintView.setVisibility(View.VISIBLE);

        aliasEnabled.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);

        // Archive and private selection loaded a list filtered by the archived or private state,
        // so leaving it needs a reload to show all notes again. In the special folders of folder
        // layout (id below -1) that filter is already the folder's own, so a redraw is enough.
        if (forceUpdate) {
            refreshList(false);
        } else {
            if (dragging) {
                dragging = false;
                archivedAdapter.notifyDataSetChanged();
            } else if (AppSettings.gridLayout && gridAdapter != null) gridAdapter.notifyDataSetChanged();
            else if (listAdapter != null) listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls every 300 ms while a folder is loading and the keyboard still accepts text. Each retry
     * is a new posted runnable, so there is no nested call stack. updateSearchLayout runs once the wait
     * ends.
     */
    private synchronized void waitForKeyboardClose() {
        // Runs on the main thread through the Handler, so isFolderLoading is never read and
        // written at the same time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFolderLoading && inputMethodManager.isAcceptingText()) {
                    waitForKeyboardClose();
                } else {
                    isFolderLoading = false;
                    updateSearchLayout();
                }
            }
        }, 300);
    }

    /**
     * Decides which header remains once the keyboard has closed. With no query and no open search
     * it restores the normal headers. Otherwise the search header stays, and in landscape it
     * replaces the tab selector, folder header and bottom bar.
     */
    private void updateSearchLayout() {
        if (searchQuery2.isEmpty() && !isDrawerOpen) {
            emptyView2.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);

            if (AppSettings.folderLayout && fabView != null) altHeaderView.setVisibility(View.VISIBLE);
            else hintView.setVisibility(View.VISIBLE);
            if (addButtonContainer != null) addButtonContainer.setVisibility(View.VISIBLE);
        } else {
            emptyView2.setVisibility(View.VISIBLE);

            if (landscape) {
                hintView.setVisibility(View.GONE);
                if (fabView != null) altHeaderView.setVisibility(View.GONE);
                if (addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts multi-select in one mode: 0 delete, 1 archive, 2 move, 3 private. isArchivedMode
     * chooses the priority list instead of the main list and is stored in dragging. Archive and
     * private reload the list so refreshList can filter by the archived or private state that
     * batchValue selects.
     */
    public void enterMultiSelect(int mode, boolean isArchivedMode) {
        boolean needsUpdate = true;
        multiSelectMode = true;
        dragging = isArchivedMode;

        // When the main list is being selected, the priority list is hidden so its rows cannot be
        // mixed into the selection.
        if (!isArchivedMode) altListView.setVisibility(View.GONE);
        if (hintView != null) hintView.setVisibility(View.GONE);
        if (altHeaderView != null) {
            altHeaderView.setVisibility(View.GONE);
            if (addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
        }
        emptyView2.setVisibility(View.GONE);

        if (multiSelectHeader != null) {
            multiSelectHeader.setVisibility(View.VISIBLE);
            actionIcon2.setVisibility(View.VISIBLE);

            // Configure UI based on mode
            if (mode == 0) { // Delete
                deleteMode = true;
                actionIcon2.setImageResource(inTrash && batchValue ? R.drawable.ic_untrash : R.drawable.ic_delete);
                needsUpdate = false;
            } else if (mode == 1) { // Archive
                archiveMode = true;
                actionIcon2.setImageResource(archiveActive ? R.drawable.ic_unarchive2 : R.drawable.ic_archive2);
                // Example: archive with batchValue false reloads with "archived = 0", so only
                // notes that can be archived appear. No reload is needed on the priority list, or
                // in the archived folder where "archived = 1" already applies.
                if (dragging || AppSettings.folderLayout && archiveAvailable) needsUpdate = false;
            } else if (mode == 2) { // Move
                moveMode = true;
                actionIcon2.setImageResource(R.drawable.ic_move_to_folder);
                needsUpdate = false;
            } else if (mode == 3) { // Private
                privateMode = true;
                actionIcon2.setImageResource(R.drawable.ic_private);
                // In the private folder with folder layout, "private = 1" already applies, so only
                // a redraw is needed.
                if (AppSettings.folderLayout && busy) needsUpdate = false;
            } else {
                needsUpdate = false;
            }

            if (multiTitle != null) {
                // While dividerView is visible, private selection removes the flag, so the title
                // says so.
                if (privateMode && dividerView.getVisibility() == View.VISIBLE) {
                    multiTitle.setText(getString(R.string.multiple_selection)
                            + " (" + getString(R.string.remove) + ")");
                } else {
                    multiTitle.setText(R.string.multiple_selection);
                }
            }
        } else {
            // Layouts without the multi-select header still set the mode flags and the footer, but
            // they never reload.
            deleteMode = mode == 0;
            archiveMode = mode == 1;
            moveMode = mode == 2;
            privateMode = mode == 3;
            needsUpdate = false;
        }

        bottomBar.setVisibility(View.GONE);
        aliasEnabled.setVisibility(View.VISIBLE);

        // Reload the list if needed, otherwise only refresh the visible adapter
        if (needsUpdate) {
            // Redraws whichever adapter shows the selection controls: the grid, the priority list
            // (dragging), or the main list.
            refreshList(false);
        } else if (AppSettings.gridLayout && gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        } else if (dragging) {
            archivedAdapter.notifyDataSetChanged();
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the positive result of every dialog this screen opens and dispatches on the
     * dialog's exact class. A subclass of one of these dialogs would match no branch.
     */
    @Override
    public void onReminderSaved(DialogFragment currentDialog) {
        if (FilterDialogFragment.class.equals(currentDialog.getClass())) {
            final FilterDialogFragment dialog = (FilterDialogFragment) currentDialog;
            String catsFilter = "";
            // Folder layout keeps the folder clause. Otherwise the clause comes from the
            // categories chosen in the dialog. Example: categories 3 and 8 with filterCatOption 2
            // give "(_idCat <> 3 AND _idCat <> 8)". Any other option gives "(_idCat = 3 OR _idCat
            // = 8)".
            if (AppSettings.folderLayout) {
                if (currentFolderId > 0) {

                    catsFilter = "_idCat = " + currentFolderId;
                } else if (currentFolderId == -2) {
                    inTrash = true;
                    catsFilter = "trashed = 1";
                }
            } else {
                // The dialog's category helper replaces the screen's own, so later filter dialogs
                // start from this selection.
                categoryFilter = dialog.catHelper;
                List<NoteItem> catList = categoryFilter.getSelectedCategories();
                StringBuilder catsFilterBuilder = new StringBuilder();

                if (catList != null && !catList.isEmpty()) {
                    String negation = "";
                    String matchType = "";

                    if (AppSettings.filterCatOption == 2) {
                        negation = " <> ";
                        matchType = " AND ";
                    } else {
                        negation = " = ";
                        matchType = " OR ";
                    }

                    for (int i = 0; i < catList.size(); i++) {
                        if (i == 0) {
                            catsFilterBuilder.append("(_idCat" + negation + catList.get(i).getNoteId());
                        } else {
                            catsFilterBuilder.append(matchType + "_idCat" + negation
                                    + catList.get(i).getNoteId());
                        }
                    }
                    catsFilterBuilder.append(")");
                }

                catsFilter = catsFilterBuilder.toString();
            }

            List<String> tags = AppSettings.getTagsList(false);
            archivedOnly = false;

            // Tags are ORed together and joined to the category clause with AND. For example
            // category 3 with tags x and y gives (_idCat = 3) AND (tags LIKE "%|x|%" OR tags LIKE
            // "%|y|%").
            if (!tags.isEmpty()) {
                archivedOnly = true;

                if (!catsFilter.isEmpty()) {
                    catsFilter += " AND ";
                }

                StringBuilder tagsQuery = new StringBuilder();

                for (String tag : tags) {
                    if (tagsQuery.length() > 0) {
                        tagsQuery.append(" OR ");
                    }
                    tagsQuery.append("tags LIKE \"%|").append(String.valueOf(tag).replace("\"", "\"\"")).append("|%\"");
                }

                if (tagsQuery.length() > 0) {
                    catsFilter += "(" + tagsQuery.toString() + ")";
                }
            }

            // An empty clause is stored as null, so refreshList adds nothing for categories.
            categoryFilter2 = catsFilter.isEmpty() ? null : catsFilter;

            searchQuery = AppSettings.buildMediaFilter();

            if (listAdapter != null) {
                // Resets the collapsed groups, which belong to the old result.
                listAdapter.resetIds();
            }

            clearSelectionState();
            // A value of 0 makes updateList scroll the fresh result to its top.
            lastScrollPosition = 0;
            refreshList(false);

        } else if (ReorderDialogFragment.class.equals(currentDialog.getClass())) {
            clearSelectionState();

            // The reminders flag follows whether the first sort key is 4. The priority list
            // visibility is computed again because the first sort key may have changed.
            AppSettings.hasReminders = AppSettings.reorderFirst == 4;
            if (listAdapter != null) listAdapter.resetIds();

            lastScrollPosition = 0;
            isSimpleList = AppSettings.showPinboard && AppSettings.reorderFirst != 2 &&
                    !inTrash && !archiveAvailable && !inFavoriteView;
            refreshList(false);

        } else if (ConfirmDialogFragment.class.equals(currentDialog.getClass())) {
            // Confirmed deletions come in four forms, tried in order: a whole note, one id carried
            // in getDuration, the flag for emptying the trash, or an id array from multi-select.
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) currentDialog;
            NoteModel note = dialog.getNote();
            if (note != null) {
                new DeleteNotesTask2(activity, note, null, false).execute();
            } else if (dialog.getDuration() > -1) {
                DeleteNotesTask2 task = new DeleteNotesTask2(activity, null, null, false);
                task.setNoteId(dialog.getDuration());
                task.execute();
            } else if (dialog.isFlagged())
                new DeleteNotesTask2(activity, null, null, true).execute();
            else
                new DeleteNotesTask2(activity, null, dialog.getNoteIds(), false).execute();

        } else if (FeedbackShareDialog.class.equals(currentDialog.getClass())) {
            // Shares a feedback text: the optional user message, then the store links for this
            // package. The chooser starts only when some app can handle a plain-text send.
            AppSettings.scheduleRateDate(activity, 3);
            FeedbackShareDialog dialog = (FeedbackShareDialog) currentDialog;
            String note = dialog.getMessage();
            String feedbackString = !note.isEmpty() ? note + "\n\n" : "";
            feedbackString += getString(R.string.feedback_share_msg_links, getPackageName());
            String subject = getString(R.string.feedback_share_subject);
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= 21)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, feedbackString);
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivity(Intent.createChooser(intent, getString(R.string.share_with)));

        } else if (PremiumDialog.class.equals(currentDialog.getClass())) {
            final Intent r = new Intent(getBaseContext(), ActivityPremium.class);
            r.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            r.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            r.putExtra("FROM_DIALOG", true);
            startActivity(r);

        } else if (AutoBackupDialogFragment.class.equals(currentDialog.getClass())) {
            final Intent r = new Intent(getBaseContext(),ActivityBackupAndRestore2.class);
            r.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            r.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(r);

        } else if (PasswordDialog.class.equals(currentDialog.getClass())) {
            final PasswordDialog dialog = (PasswordDialog) currentDialog;
            // When a password already exists, PasswordTask checks the entry. Otherwise two entries
            // are needed: the first is stored in pendingPassword, and the confirm dialog's entry
            // must equal it. A mismatch only shows a toast, and the private button starts the pair
            // again.
            if (AppSettings.hasPassword) {
                PasswordTask task = new PasswordTask();
                task.setContextAndMessage(this, getString(R.string.processing));
                task.setListTarget(this, false);
                task.execute(dialog.getPassword());
            }
            else {
                if (dialog.getPositiveButtonRes() == R.string.button_confirm) {
                    if (pendingPassword != null && pendingPassword.equals(dialog.getPassword())) {
                        PasswordTask task = new PasswordTask();
                        task.setContextAndMessage(this, getString(R.string.processing));
                        task.setListTarget(this, true);
                        task.execute(pendingPassword);
                    } else Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();

                } else {
                    // first entry: keep it and ask for confirmation
                    pendingPassword = dialog.getPassword();
                    try {
                        final PasswordDialog fragmentPwdDialog = new PasswordDialog();
                        fragmentPwdDialog.setTexts(R.string.private_first_title,
                                R.string.private_confirm, R.string.button_confirm);
                        fragmentPwdDialog.setCancelable(true);
                        fragmentPwdDialog.show(getSupportFragmentManager(), "DialogPwd");
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        } else if (SelectFolderDialog.class.equals(currentDialog.getClass())) {
            // The chosen folder goes into the task with setPosition. moveMode is still set, so
            // MoveNotesTask moves the rows instead of changing a flag.
            final int notesSize = selectedIds.size();
            final long[] ids = new long[notesSize];
            for (int i = 0; i < notesSize; i++)
                ids[i] = selectedIds.get(selectedIds.keyAt(i));

            final MoveNotesTask task = new MoveNotesTask(activity, ids);
            task.setPosition(((SelectFolderDialog) currentDialog).getSelectedId());
            task.execute();
        }
    }

    @Override
    public void onDialogDone(DialogFragment dialog) {
        onReminderSaved(dialog);
    }

    @Override
    public void onFeedbackShared(DialogFragment dialog) {
        onReminderSaved(dialog);
    }

    /**
     * Fills the list above the main list. Up to two notes in portrait (three in landscape) wrap
     * their height. More notes cap it at a third of screenHeight and scroll inside; for example 5
     * notes with screenHeight 1800 give 600 px. An empty result hides it.
     */
    protected void showArchivedNotes(List<NoteModel> notes) {
        archivedAdapter.setNotes(notes);
        if (notes.size() > 0) {
            altListView.setVisibility(View.VISIBLE);
            altListView.swapAdapter(archivedAdapter, true);
            altListView.invalidate();
            int maxVisibleNotes;

            if (!landscape) {
                maxVisibleNotes = 2;
            } else {
                maxVisibleNotes = 3;
            }

            ViewGroup.LayoutParams layoutParams = altListView.getLayoutParams();

            if (notes.size() <= maxVisibleNotes) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.height = screenHeight / 3;
            }

            altListView.setLayoutParams(layoutParams);
        } else {
            altListView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives a loaded page. LoadNotesTask passes its sortAscending and includeHidden fields
     * here, and refreshList fills those with loadMore and filtered, so they arrive as append and
     * filtered.
     */
    protected void updateList(List<NoteModel> filteredNotes, boolean append, boolean filtered) {
        loadingView.setVisibility(View.GONE);
        // A fresh load starts paging over, so further pages may be requested again.
        if (!append) hasActiveFilter = false;
        // Any page size enlarged for a scroll restore applies to one request only.
        pageSize = 100;
        if (filteredNotes.size() > 0) {
            hasItems = true;
            emptyContainer.setVisibility(View.GONE);
            if (AppSettings.gridLayout && emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                if (!append) gridAdapter.setNotes(filteredNotes);
                else {
                    // An appended page clears hasActiveFilter; a fresh load cleared it above.
                    gridAdapter.addNotes(filteredNotes);
                    hasActiveFilter = false;
                }
                // A positive position is passed to scrollToPosition now and again after 100 ms. The callback
                // resets lastScrollPosition to -1, so it is applied only once.
                if (lastScrollPosition > 0) {
                    emptyView.scrollToPosition(lastScrollPosition);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                emptyView.scrollToPosition(lastScrollPosition);
                                emptyView.smoothScrollBy(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            lastScrollPosition = -1;
                        }
                    }, 100);
                } else if (lastScrollPosition == 0 && !append) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                emptyView.scrollToPosition(lastScrollPosition);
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
                // The list waits 50 ms instead of scrolling at once, so the adapter has laid out
                // the new rows before scrollToPosition runs.
                if (lastScrollPosition > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                listView.scrollToPosition(lastScrollPosition);
                                listView.smoothScrollBy(0, (int) resources.getDimension(R.dimen.dp10));
                            }
                            lastScrollPosition = -1;
                        }
                    }, 50);
                } else if (lastScrollPosition == 0 && !append) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastScrollPosition > -1) {
                                listView.scrollToPosition(lastScrollPosition);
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
        // Clears the reload request that applyFolderFilter or the screen-off receiver raised,
        // since a load just finished.
        AppSettings.dbWasEmpty = false;
        updateSearchIcon();
        updateFilterBackgrounds();
        // The steps above can show headers again, so multi-select hides them here once more.
        if (multiSelectMode) {
            if(hintView != null) hintView.setVisibility(View.GONE);
            if(altHeaderView != null) {
                altHeaderView.setVisibility(View.GONE);
                if(addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
            }
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads notes with the current filters. loadMore asks for the next page after the rows already
     * shown. The first call without alphabetical sort data (unless sortMode is 3) builds that data
     * first. The 20 ms delay lets the progress dialog show before the work in the posted runnable,
     * which runs on the main thread, and the method then calls itself again.
     */
    public void refreshList(boolean loadMore) {
        if (!AppSettings.hasAlphaSort && AppSettings.sortMode != 3) {
            // The alphabetical sort data is built once, before the first load
            prepareAlphaSort();
            final ProgressDialog progressDialog = new ProgressDialog(this);
            SpannableString message = new SpannableString(getString(R.string.processing_abc));
            message.setSpan(new AbsoluteSizeSpan(AppSettings.dialogTextSize), 0, message.length(), 0);
            progressDialog.setMessage(message);
            progressDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NoteDatabase.getInstance(activity).fillMissingSortKeys();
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
            // The priority list is reloaded on a fresh load when it is empty or
            // AppSettings.initialized asks for it. That flag is set by swaps, moves and the
            // screen-off receiver, and is cleared here.
            if (isSimpleList) {
                if (!loadMore && (archivedAdapter.isEmpty() || AppSettings.initialized)) {
                    loadPriorityNotes();
                    AppSettings.initialized = false;
                } else {
                    altListView.setVisibility(View.VISIBLE);
                }
            } else {
                altListView.setVisibility(View.GONE);
            }
            // Example: category 7 with search "ab" in normal mode gives "_idCat = 7", the GLOB
            // search clause, the reminder clause, "trashed = 0", the archived clause and the
            // private clause.
            List<String> filters = new ArrayList<>();
            if (categoryFilter2 != null) {
                filters.add(categoryFilter2);
            }
            if (!searchQuery.isEmpty()) {
                filters.add(searchQuery);
            }
            if (!searchQuery2.isEmpty()) {
                filters.add(buildSearchQuery());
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
            if (!inTrash) {
                filters.add("trashed = 0");
            }
            // The archived folder always shows archived notes. Archive selection shows the
            // archived or unarchived side as batchValue says. The trash adds no archived clause at
            // all.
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
            // The private folder shows only private notes, private selection follows batchValue,
            // and otherwise the global private clause applies.
            if (busy) {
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
            // Counts as filtered when a category clause is set outside folder layout, a media
            // filter is set, global filters apply outside the trash and archived folders, a
            // reminder filter applies outside the reminder folder, a custom filter is on, or tags
            // were chosen. It drives the filter icon and the empty-state buttons.
            boolean filtered = !AppSettings.folderLayout && categoryFilter2 != null || !searchQuery.isEmpty()
                    || AppSettings.activeFilterCount > 0 && !inTrash && !archiveAvailable
                    || AppSettings.reminderFilter && !inReminderView || AppSettings.customFilter || archivedOnly;
            updateFilterIcon(filtered);
            int offset = 0;
            // A next page starts after the rows already in the visible adapter.
            if (loadMore) {
                if (AppSettings.gridLayout && gridAdapter != null) {
                    offset = gridAdapter.getItemCount();
                } else if (listAdapter != null) {
                    offset = listAdapter.getItemCount();
                }
            }
            if (lastScrollPosition > pageSize) {
                pageSize = pageSize + lastScrollPosition;
            }
            new LoadNotesTask(activity, filters, pageSize, offset, loadMore, filtered).execute();
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMoveCancel(DialogFragment dialog) {
        clearSelectionState();
    }

    /**
     * Besides the parent's measuring, sets the scroll threshold and two sizes derived from the
     * screen. lastPosition is a quarter of the smaller dimension and serves as the list thumbnail
     * size; for example width 1080 in portrait gives 270. In list layout, with min dimension 1080
     * and dp60 = 180, dragOffset is (1080 - 180) * 4 / 9 = 400.
     */
    @Override
    void measureScreen() {
        super.measureScreen();
        scrollThreshold = 15;
        int smallerDim = screenHeight;
        if (!landscape) {
            smallerDim = screenWidth;
            scrollThreshold = 7;
        }

        lastPosition = (smallerDim / 4);
        if (!AppSettings.gridLayout)
            dragOffset = (Math.min(screenHeight, screenWidth) - (int) getResources().getDimension(R.dimen.dp60)) * 4 / 9;
    }


    /**
     * Any returning screen frees paging again. Request 1 (add note) and request 5 (show note)
     * reload on success, and a first sort key of 1 jumps to the top. Request 6 reopens the filter
     * dialog with global filters. Request 9002 is the Drive sign-in started for the auto backup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hasActiveFilter = false;
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            // After a note was added, the toolbar icons hidden for an empty database are shown
            // again when the setting allows.
            if (AppSettings.showToolbarIcons) {
                leftIcon.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.VISIBLE);
            }
            if (AppSettings.reorderFirst == 1) lastScrollPosition = 0;
            refreshList(false);
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            if (AppSettings.reorderFirst == 1) lastScrollPosition = 0;
            refreshList(false);
        } else if (requestCode == 6) {
            try {
                FilterDialogFragment ffdf = new FilterDialogFragment();
                ffdf.setCancelable(true);
                CategoryButtonBuilder cb = new CategoryButtonBuilder(activity);
                cb.setSelectedFromString(categoryFilter.getSelectedIdsString());
                ffdf.setCatHelper(cb);
                ffdf.setUseGlobalFilters();
                ffdf.show(getSupportFragmentManager(), "DialogFilters");
            } catch (IllegalStateException ignored) {
            }
        } else if (requestCode == 9002) {
            if (backupTask != null) {
                if (resultCode == RESULT_OK) {
                    // A successful sign-in gives a server auth code, and only then does the
                    // pending auto backup run. A sign-in without a code changes nothing.
                    backupTask.signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    GoogleSignInAccount account = backupTask.signedInAccount;
                    if (account != null) {
                        backupTask.authCode = account.getServerAuthCode();
                        if (backupTask.authCode != null) {
                            AppSettings.autoBackupDue = false;
                            DriveBackupManager.pendingAuthCode = null;
                            new ActivityBackupAndRestore2.AutoBackupTask(this, backupTask).execute();
                        }
                    }
                } else {
                    // A failed sign-in only writes the exception message to the app log.
                    Exception e = GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (e != null) {
                        NoteStorage.appendLog(activity, "driveBackup", "signin= " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Back closes the most recent layer first: the chooser bar, then multi-select, then the
     * keyboard, then the search header, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (deleteActionBar.getVisibility() == View.VISIBLE) {
            animateActionBarHide(200);
        } else if (multiSelectMode)
            clearSelectionState();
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

    /**
     * Builds the screen. Colors are resolved before bindViews and the setup methods use them.
     * Saved state restores paging, filters and a running multi-select, and otherwise the launching
     * intent's filter applies. The loading view stays up until the first updateList, which the
     * adapter-empty check in onResume triggers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        resources = getResources();
        categoryFilter = new CategoryButtonBuilder(this);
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
            categoryFilter2 = savedInstanceState.getString(FILTER_CAT_KEY, null);
            categoryFilter.setSelectedFromString(savedInstanceState.getString(SELECTED_CATS_KEY, null));
            multiSelectMode = savedInstanceState.getBoolean("multiselect", false);
            currentFolderId = savedInstanceState.getInt(FOLDER_NAME_KEY);
            if (multiSelectMode) {
                long[] selectedIdsArray = savedInstanceState.getLongArray(SELECTED_IDS_KEY);
                int[] selectedIdsPositionsArray = savedInstanceState.getIntArray(SELECTED_IDS_POS_KEY);
                if (selectedIdsArray != null && selectedIdsPositionsArray != null) {
                    // Positions and ids are paired by index. If the saved arrays differ in length,
                    // only the shorter length is restored.
                    int nSavedItems = Math.min(selectedIdsArray.length, selectedIdsPositionsArray.length);
                    for (int i = 0; i < nSavedItems; i++) {
                        selectedIds.put(selectedIdsPositionsArray[i], selectedIdsArray[i]);
                    }
                }
                // All five flags use the stored value.
                deleteMode = savedInstanceState.getBoolean(MULTIPLE_DELETE_KEY, false);
                archiveMode = savedInstanceState.getBoolean(MULTIPLE_ARCHIVE_KEY, false);
                dragging = savedInstanceState.getBoolean(MULTIPLE_ACTION_PIN_KEY, false);
                moveMode = savedInstanceState.getBoolean(MULTIPLE_ACTION_MOVE_KEY, false);
                privateMode = savedInstanceState.getBoolean(MULTIPLE_ACTION_PRIVATE_KEY, false);
            }
            // A restored folder is applied again in folder layout, which also resets tag, media
            // and search filters.
            if (AppSettings.folderLayout && currentFolderId != 0) {
                applyFolderFilter();
            }
        } else applyIntentFilter(getIntent());

        isSimpleList = AppSettings.showPinboard &&
                AppSettings.reorderFirst != 2 && !inTrash && !archiveAvailable && !inFavoriteView;
        hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (AppSettings.folderLayout) updateFolderHeader();

        // Exactly one of the two adapters is created, and onResume relaunches the screen if the
        // layout setting no longer matches it.
        if (AppSettings.gridLayout) setupNoteGrid();
        else setupLists();
        setupSearch();
        setupButtons();
        setupActionButtons();
        registerScreenOffReceiver();
        defaultSortMode = NoteUtils.compactDateKey(0L);
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntentFilter(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver lives on the application context, so it must be unregistered here or it
        // would outlive the activity.
        if (screenOffReceiver != null) {
            getApplicationContext().unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.onDestroy();
    }

    // prepareAlphaSort, reloadSortSettings and updateModeFlags are called by refreshList but
    // defined in no piece; their callers do not show what they did.
    private void prepareAlphaSort() {
    }

    private void reloadSortSettings() {
    }

    private void updateModeFlags() {
    }

    @Override
    protected void onResume() {
        // No transition animation, and the tab bar marks the main tab before anything else runs.
        overridePendingTransition(0, 0);
        ActivityTabManager.setCurrentTab(R.id.tab_main, activity);
        super.onResume();
        // A layout switch, or an adapter missing for the current layout, cannot be fixed in place.
        // The screen finishes and ActivityLauncher starts a new one with the same folder, and
        // ready stays false so the rest of this method is skipped.
        if ((AppSettings.listLayoutChanged || (AppSettings.gridLayout && gridAdapter == null) || (!AppSettings.gridLayout && listAdapter == null))) {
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
                AppSettings.recreateMain = false;
                recreate();
            }

            measureScreen();
            // Here the priority list visibility comes from the quick-list and display-mode
            // settings, unlike onCreate, which uses the pinboard and first sort key.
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
            boolean dateChanged = defaultSortMode < currentDate;

            // On a new day, relative date labels and the backup schedule may be out of date, so
            // the settings are reloaded and the list reload below is forced.
            if (dateChanged) {
                defaultSortMode = currentDate;
                AppSettings.loadBackupSettings(activity);
            }
            // Example: the trash is open but the trash was disabled in settings, or any folder is
            // open while folders are disabled. The screen falls back to all notes (folder 0) and
            // reloads.
            if ((currentFolderId == -2 && !AppSettings.trashEnabled) || (currentFolderId != 0 && !AppSettings.foldersEnabled)) {
                currentFolderId = 0;
                applyFolderFilter();
                inTrash = false;
                AppSettings.reloadNotes = true;
            }
            inTrash = currentFolderId == -2;
            if (inTrash) {
                actionIcon.setImageResource(R.drawable.ic_delete);
            } else {
                actionIcon.setImageResource(R.drawable.ic_add);
            }
            if(AppSettings.foldersEnabled) {
                if (fabView != null) fabView.setVisibility(View.VISIBLE);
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
                if (fabView != null) fabView.setVisibility(View.GONE);
                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.GONE);
                }
            }
            aliasEnabled.setVisibility(View.GONE);
            // Merges every reason for a reload into one flag, which the branches below consume.
            AppSettings.reloadNotes = AppSettings.reloadNotes || AppSettings.dbWasEmpty || AppSettings.pendingRefreshN || (dateChanged);
            AppSettings.pendingRefreshN = false;

            // The relaunch check above guarantees that when this branch is not taken, gridLayout
            // is off and listAdapter is non-null. The else branches can therefore use
            // listAdapter without a null check.
            if (AppSettings.gridLayout && gridAdapter != null) {
                // A grid reload happens when the grid is empty or a reload was requested. With
                // scroll-to-top on reload and display mode 1 the result is shown from its top.
                if (gridAdapter.isEmpty() || AppSettings.reloadNotes) {
                    AppSettings.reloadNotes = false;
                    if (AppSettings.scrollToTopOnReload && AppSettings.displayMode == 1) {
                        lastScrollPosition = 0;
                    }
                    refreshList(false);
                }
            } else if (listAdapter.isEmpty() || AppSettings.reloadNotes) {
                AppSettings.reloadNotes = false;
                if (AppSettings.scrollToTopOnReload && AppSettings.displayMode == 1) {
                    lastScrollPosition = 0;
                }
                refreshList(false);
            } else {
                // Without a reload, the list is only redrawn, and its header flags are rebuilt
                // when the sections setting changed.
                listAdapter.invalidateCache();
                if (dbWasEmptyState != AppSettings.showSections) {
                    listAdapter.resetChecked();
                    dbWasEmptyState = AppSettings.showSections;
                }
            }
            updateFolderHeader();
            resetSearchView();
            // A multi-select restored from saved state has no UI yet, so the header icon for the
            // active mode is set here. The headers are hidden again after 100 ms, after other
            // layout steps have run.
            if (multiSelectMode) {
                if (hintView != null) hintView.setVisibility(View.GONE);
                if (fabView!= null) {
                    fabView.setVisibility(View.GONE);
                    if (addButtonContainer != null) addButtonContainer.setVisibility(View.GONE);
                }
                emptyView2.setVisibility(View.GONE);
                if (multiSelectHeader != null) {
                    multiSelectHeader.setVisibility(View.VISIBLE);
                    actionIcon2.setVisibility(View.VISIBLE);
                    if (multiTitle != null) multiTitle.setText(R.string.multiple_selection);
                    if (deleteMode) {
                        actionIcon2.setImageResource(R.drawable.ic_delete);
                    } else if (archiveMode) {
                        actionIcon2.setImageResource(R.drawable.ic_archive2);
                    } else if (moveMode) {
                        actionIcon2.setImageResource(R.drawable.ic_move_to_folder);
                    } else if (privateMode) {
                        actionIcon2.setImageResource(R.drawable.ic_private);
                    }
                }
                bottomBar.setVisibility(View.GONE);
                archiveActionBar.setVisibility(View.VISIBLE);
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


            // A pending auto-backup dialog takes priority. Otherwise the startup checks run: a due
            // backup check, a delayed purchase sync and the rating prompt.
            if (AppSettings.showAutoBackupDialog) {
                AppSettings.showAutoBackupDialog = false;
                try {
                    AutoBackupDialogFragment optionsDialog = new AutoBackupDialogFragment();
                    optionsDialog.setCancelable(true);
                    optionsDialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // The dialog cannot be shown at this point
                }
            } else {
                AppSettings.refreshStartupFlags(this);
                if (AppSettings.startupChecksEnabled) {
                    if (AppSettings.autoBackupPending && AppSettings.isBackupDue()) {
                        // Starts the backup check only when no earlier check is still running. The
                        // pending flag is cleared first so later resumes do not repeat it.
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
                            ratePromptDialog.setCancelable(true);
                            ratePromptDialog.show(getSupportFragmentManager(), "DialogOptions");
                            AppSettings.saveRatePromptState(this, 0);
                        } catch (IllegalStateException e) {
                            // The dialog cannot be shown at this point
                        }
                    }
                }
            }
            // Tints the badge once, 100 ms after the first resume, with the color that matches the
            // open folder. firstRun is then cleared, so updateFolderHeader takes over tinting from
            // here on.
            if (AppSettings.foldersEnabled && firstRun && folderBadge != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstRun = false;
                        // mutate() separates this badge's drawable state before the color is set;
                        // the same drawable is then used for the initials view too.
                        GradientDrawable badgeDrawable = (GradientDrawable) folderBadge.getBackground().getCurrent();
                        badgeDrawable = (GradientDrawable) badgeDrawable.mutate();
                        if (currentFolderId > 0) {
                            badgeDrawable.setColor(CategoryCache.getCategory(currentFolderId).getColor400());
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
                        } else if (busy) {
                            badgeDrawable.setColor(colorPurple);
                        } else if (archiveAvailable) {
                            badgeDrawable.setColor(archivedColor);
                        }
                        folderBadge.setBackground(badgeDrawable);
                        colorPreview.setBackground(badgeDrawable);
                    }
                }, 100);
            }
        }
    }

    /**
     * Saves the loaded row count as the page size, so a restored screen loads at least as many
     * rows. The multi-select mode flags and selection are stored only while multi-select is
     * active.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (AppSettings.gridLayout) {
            if (gridAdapter != null ) {
                outState.putInt("limit", gridAdapter.getItemCount());
            }
        } else {
            if (listAdapter != null ) {
                outState.putInt("limit", listAdapter.getItemCount());
            }
        }
        outState.putString("filter_cat", categoryFilter2);
        outState.putString("selected_cats", categoryFilter.getSelectedIdsString());
        outState.putBoolean("multiselect", multiSelectMode);
        if (multiSelectMode) {
            outState.putBoolean("multipleActionPin", dragging);
            outState.putBoolean("multipleDelete", deleteMode);
            outState.putBoolean("multipleArchive", archiveMode);
            outState.putBoolean("multipleMove2Folder", moveMode);
            outState.putBoolean("multiplePrivate", privateMode);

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


    /**
     * Creates the list adapter and its scroll behavior: next-page loading, hiding the chooser bar
     * while scrolling, and the go-to-top button. It is the list counterpart of setupNoteGrid.
     */
    public void setupLists() {
        emptyView.setVisibility(View.GONE);
        listAdapter = new NoteListAdapter(this);
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page when the end of the list comes near
                if (!hasActiveFilter) {
                    int firstVisiblePosition = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int ListItemTotal        = listAdapter.getItemCount();
                    int remainItemCount      = ListItemTotal - firstVisiblePosition;
                    // Paging starts only when the list has more than 30 items and fewer than 30
                    // remain from the first visible one. For example, 120 items with the first
                    // visible at 95 leaves 25, so the next page loads. No further page is
                    // requested while hasActiveFilter is true.
                    if (ListItemTotal > 30 && remainItemCount < 30) {
                        hasActiveFilter = true;
                        refreshList(true);
                    }
                }
                // An idle list hides the go-to-top button after 500 ms.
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
                int firstVisiblePosition   = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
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
                listView.scrollToPosition(0);

            }
        });
    }


    /**
     * Works out which chooser buttons are blocked and highlights them. In the trash all but delete
     * are blocked. In the archived folder archive is blocked unless batchValue is on, and move,
     * private and reorder are always blocked. Reorder is also blocked with fewer than two notes.
     * updateActionButtons then sets the matching icons and labels.
     */
    public void updateFilterBackgrounds() {
        archiveActive        = false;
        dirty                = false;
        isDirty              = false;
        customOrderActive    = false;
        if (AppSettings.gridLayout && gridAdapter != null ) {
            customOrderActive = gridAdapter.getItemCount() < 2;
        } else {
            // This branch reads listAdapter directly; onResume relaunches the screen before any
            // load if the list layout has no adapter.
            customOrderActive = listAdapter.getItemCount() < 2;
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
        if (busy) {
            isDirty        = !batchValue;
        }
        if (!archiveActive) {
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
            // An unblocked reorder button is cleared only when custom order is enabled; otherwise
            // it keeps its earlier background color.
            if (AppSettings.customOrderEnabled) {
                customOrderButton.setBackgroundColor(0);
            }
        }
        updateActionButtons();
    }

    /**
     * Closes the keyboard, ends the keyboard watcher and restores the bottom bar. The query and
     * the search header stay as they are. Focus moves to the priority list when it is shown with
     * notes, and otherwise to the main list.
     */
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
        // toLowerCase() uses the default locale, and the clause applies lower() to each column, so
        // the match ignores case for the letters both sides lowercase the same way.
        String q = searchQuery2.toLowerCase();
        if (AppSettings.ignoreAccents) {
            q = NoteUtils.accentInsensitivePattern(q);
        }
        // Double quotes would end the quoted pattern early
        if (q != null) {
            // Example: my"x becomes my""x inside the quoted GLOB pattern.
            q = q.replace("\"", "\"\"");
        }
        // GLOB is case-sensitive, so columns and the search text are both lowered to match.
        // In prefix mode "ab" matches "ab*" or "* ab*" in title and text.
        // Checklist items also match after "=", and tags after "|".
        String prefixQuery = "lower(title) GLOB \"" + q + "*\" OR lower(title) GLOB \"* " + q + "*\" " +
                "OR lower(text) GLOB \"" + q + "*\" OR lower(text) GLOB \"* " + q + "*\" " +
                "OR lower(checklist) GLOB \"*=" + q + "*\" OR lower(checklist) GLOB \"* " + q + "*\" " +
                "OR lower(tags) GLOB \"*|" + q + "*\" OR lower(tags) GLOB \"* " + q + "*\"";

        // With searchAnywhere on, "ab" matches a title, text, checklist or tags value containing
        // ab anywhere, for example lower(title) GLOB "*ab*". Otherwise it uses the word-start
        // clause built above.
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
        // Fixes the current orientation, including the reversed variants. For example landscape at
        // ROTATION_270 gives reverse landscape, and portrait at ROTATION_180 gives reverse
        // portrait.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            int rotation           = windowManager.getDefaultDisplay().getRotation();
            int currentOrientation = activity.getResources().getConfiguration().orientation;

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

    /**
     * Wires the toolbar, the add button, the empty-state buttons and the reorder footer. Most
     * toolbar actions do nothing while the database is empty.
     */
    public void setupButtons() {

        View reorderButton = findViewById(R.id.button_reorder);
        leftIcon = findViewById(R.id.icon_reorder);
        reorderButton.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {

                if(!AppSettings.dbEmpty) {

                    hideMultiSelectBar();

                    try {
                        ReorderDialogFragment reorderDialogFragment = new ReorderDialogFragment();
                        reorderDialogFragment.setCancelable(true);
                        reorderDialogFragment.show(getSupportFragmentManager(),"DialogFilters");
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

                        // The dialog gets a new category helper seeded from the current selection
                        // string. Changes in the dialog reach the screen only through
                        // onReminderSaved, which takes over the dialog's helper.
                        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
                        filterDialogFragment.setCancelable(true);

                        CategoryButtonBuilder categoryColor = new CategoryButtonBuilder(activity);
                        categoryColor.setSelectedFromString(categoryFilter.getSelectedIdsString());
                        filterDialogFragment.setCatHelper(categoryColor);
                        filterDialogFragment.setFolderFlags(currentFolderId);
                        filterDialogFragment.show(getSupportFragmentManager(),"DialogFilters");

                    } catch(IllegalStateException ise) {
                    }
                }
            }
        };

        filterButton.setOnClickListener(folderClickListener);

        // Long-pressing the filter button in folder layout clears every filter at once. Otherwise
        // it opens the filter dialog in folder mode.
        filterButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if(!AppSettings.dbEmpty) {
                    if (AppSettings.folderLayout) {
                        resetFolderState();
                    } else {
                        hideMultiSelectBar();

                        try {

                            FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
                            filterDialogFragment.setCancelable(true);

                            CategoryButtonBuilder categoryColor = new CategoryButtonBuilder(activity);
                            categoryColor.setSelectedFromString(categoryFilter.getSelectedIdsString());
                            filterDialogFragment.setCatHelper(categoryColor);
                            filterDialogFragment.markFolderMode();
                            filterDialogFragment.show(getSupportFragmentManager(),"DialogFilters");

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
            searchIcon.setVisibility(View.GONE);
            bottomBar2.setVisibility(View.GONE);
            pendingFadeIn = true;
        }

        View searchButton = findViewById(R.id.button_search);
        // Search is a paid feature. With it, the button toggles the search header, and in
        // landscape the tab selector or folder header takes turns with it; without it, the premium
        // dialog opens.
        searchButton.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                if(!AppSettings.dbEmpty) {

                    hideMultiSelectBar();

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
                            premiumDialog.setMessage(R.string.dialog_premium_search);
                            premiumDialog.setCancelable(true);
                            premiumDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");

                        } catch (IllegalStateException ise) {
                        }

                    }

                }

            }

        });

        // Long-press clears an active search and reloads. It returns false when no query was set,
        // so the press is not consumed.
        searchButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                boolean hadQuery = !searchQuery2.isEmpty();

                if(hadQuery) {

                    searchQuery2 = "";
                    searchEditText.setText("");
                    searchView.setQuery(searchQuery2, false);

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

                // In the trash the add button asks to empty it. setFlagged makes onReminderSaved
                // run DeleteNotesTask2 with emptyAll.
                if(inTrash) {

                    try {

                        ConfirmDialogFragment emptyTrashDialogFragment = new ConfirmDialogFragment();
                        emptyTrashDialogFragment.setTexts(R.string.dialog_confirm_delete,
                                R.string.dialog_delete_trash, R.string.delete);
                        emptyTrashDialogFragment.setIcon(R.drawable.ic_delete);
                        emptyTrashDialogFragment.setFlagged();
                        emptyTrashDialogFragment.setCancelable(true);
                        emptyTrashDialogFragment.show(activity.getSupportFragmentManager(), "DialogConfirm");

                    } catch (IllegalStateException ise) {
                    }

                } else {

                    // New notes start in the open folder. Request code 1 makes onActivityResult
                    // reload when the editor returns OK.
                    Intent addNoteActivity = new Intent(getBaseContext(), ActivityAddNote.class);
                    addNoteActivity.putExtra("folderId", currentFolderId);
                    startActivityForResult(addNoteActivity, 1);

                }

            }

        });

        ImageView addImage = findViewById(R.id.icon_add);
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
                // The remove-filter button on the empty state clears all filters and reloads, like
                // the long-press in folder layout.
                resetFolderState();
            }

        });

        emptyFilterHint = findViewById(R.id.no_res_remove_search);
        // Clears only the text search. Other filters stay, and the list reloads without it.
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

                // The OK footer either saves a rearrangement or runs the multi-select action. The
                // map holds only notes whose order value changed, keyed by id.
                if(gridChanged) {
                    Map<Long, Long> changes = AppSettings.gridLayout && gridAdapter != null
                            ? gridAdapter.getOrderChanges()
                            : listAdapter.getPendingOrder();

                    new SaveOrderTask(activity, changes)
                            .execute();

                    gridChanged = false;
                } else if(multiSelectMode) {
                    performMultiAction();
                }
            }

        });

        View cancelButton = aliasEnabled.findViewById(R.id.button_cancel);
        // Cancel leaves multi-select when it is active. Otherwise it leaves rearrange mode, which
        // throws the recorded swaps away.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(multiSelectMode) {
                    clearSelectionState();
                } else {
                    setRearrangeMode(false);
                }

            }
        });

    }

    /**
     * Writes the new order values in the background. A WeakReference keeps the task from holding a
     * destroyed activity, and the work is skipped when the activity is gone or finishing.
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

            // The layout returns to normal and reloads even when the map was empty and nothing was
            // written.
            if(activity != null && !activity.isFinishing()) {
                activity.showNormalLayout();
                activity.refreshList(false);
            }

        }

    }

    /**
     * Applies one multi-select action to many notes. In move mode it moves them to the folder id
     * set through setPosition and does nothing without one (-1). Otherwise it writes 1, or 0 when
     * batchValue is set, to the column for the active mode. The mode flags are read when
     * doInBackground runs, not when the task is created.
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

                if(activity.moveMode) {
                    if(position > -1) {
                        NoteDatabase.getInstance(activity).moveNotes(noteIds, position);
                    }
                } else {
                    boolean restore = !activity.batchValue;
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
                // Setting initialized to showPinboard makes the following refreshList reload the
                // priority list when the pinboard is on, since the action may have changed which
                // notes appear there.
                AppSettings.reserved = true;
                AppSettings.initialized = AppSettings.showPinboard;
                activity.clearSelectionState();
                activity.refreshList(false);
            }

        }

    }

    /**
     * Trash or restore for one swiped note; the caller sets the note's starred flag before execute
     * and updateNoteTrashed writes it. After it finishes, the row is removed locally without a
     * reload. When that empties the list the empty state appears, and in the trash the folders
     * screen opens after 1.2 s.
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

                // The batch path reloads the list, while the single-note path only edits the
                // adapter.
                AppSettings.reserved = true;

                if(note != null) {

                    boolean emptyOld = AppSettings.gridLayout
                            ? activity.gridAdapter.removeNote(note)
                            : activity.listAdapter.removeNote(note);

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
                    activity.clearSelectionState();
                    activity.refreshList(false);
                }

            }

        }

    }

    /**
     * Saves an archive toggle for a swiped note whose flag the caller already flipped, or archives
     * the notes of a selection. A pinned note (status > 0) reloads the priority list when it is
     * shown, and both paths set AppSettings.pendingSync.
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

                    if(note.getStatus() > 0) {
                        if(AppSettings.showPinboard
                                && AppSettings.reorderFirst != 2) {
                            activity.loadPriorityNotes();
                        }
                        AppSettings.pendingSync = true;
                    }

                } else {

                    if(selectedIds != null) {
                        activity.clearSelectionState();
                        AppSettings.initialized = true;
                        AppSettings.pendingSync = true;
                        activity.refreshList(false);
                    }

                }

            }

        }

    }

    /**
     * Deletes permanently. An id from the confirm dialog is first loaded into a note. Then
     * emptyAll clears the whole trash, a note deletes one row, and an id array deletes a batch.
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

        void setNoteId(long noteId) {
            this.noteId = noteId;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                // After emptying the trash, onBackPressed leaves the screen unless multi-select,
                // the chooser bar or search is still open.
                if(emptyAll) {

                    AppSettings.reserved = true;
                    activity.onBackPressed();

                } else {

                    if(note != null) {

                        AppSettings.pendingSync = note.getStatus() > 0;

                        // A single deletion edits the adapter in place. It reloads only when the
                        // list became empty, so updateList shows the empty state.
                        boolean emptyOld = AppSettings.gridLayout
                                ? activity.gridAdapter.removeNote(note)
                                : activity.listAdapter.removeNote(note);
                        if (emptyOld) {
                            activity.refreshList(false);
                        }

                    } else if(noteIds != null) {

                        AppSettings.pendingSync = true;
                        activity.clearSelectionState();
                        activity.refreshList(false);

                    }

                }

            }

        }

    }

    /**
     * Loads notes off the main thread. The two-argument form fills the priority list through
     * showArchivedNotes. The six-argument form fills the main list through updateList, and a limit
     * of 0 becomes 100.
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
            this.limit = limit == 0 ? 100 : limit;
            this.offset = offset;
            this.sortAscending = sortAscending;
            this.includeHidden = includeHidden;
            isFirstPage = false;
        }

        @Override
        protected List<NoteModel> doInBackground(Void... v) {

            List<NoteModel> notes = new ArrayList<>();
            ActivityMainList activity = activityRef.get();

            if(activity != null && !activity.isFinishing()) {

                NoteDatabase db = NoteDatabase.getInstance(activity);

                // One-shot maintenance requested elsewhere runs before the query, and each flag is
                // cleared so it runs only once.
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

            // If the activity is gone the task returns an empty list, and onPostExecute then does
            // nothing.
            return notes;

        }

        @Override
        protected void onPostExecute(List<NoteModel> notes) {
            super.onPostExecute(notes);
            ActivityMainList activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                if (isFirstPage) {
                    activity.showArchivedNotes(notes);
                } else {
                    activity.updateList(notes, sortAscending, includeHidden);
                }
            }
        }

    }

    /**
     * Grid adapter for notes. In reorder mode it lets users drag notes around
     * and keeps track of pending order changes.
     */
    public class NoteGridAdapter extends RecyclerView.Adapter<com.belrafen.notemanager.model.GridNoteViewHolder> {
        /**
         * Fields of the grid adapter. notes holds the loaded rows. During rearrange mode
         * visibleNotes is the reordered copy, originalOrder maps id to the getLastAccessed value
         * taken at snapshot time, and pendingOrder holds only the ids whose value changed.
         */
        Context context;
        List<com.belrafen.notemanager.model.NoteModel> notes = null;
        int cellWidth;
        int innerWidth;
        Map<Long, Long> originalOrder = null;
        Map<Long, Long> pendingOrder;
        List<com.belrafen.notemanager.model.NoteModel> visibleNotes;
        /**
         * Row id to add to the selection on its next bind, set by the long-press archive icon
         * before multi-select redraws the grid.
         */
        long pendingSelectId = -1;

        NoteGridAdapter(Context cnt, int width) {
            context = cnt;
            cellWidth = width;
            // Cells keep dp6 on each side; thumbnails load at this inner width.
            innerWidth = width - com.belrafen.notemanager.utils.AppSettings.dp6Px * 2;
        }

        @Override
        public void onBindViewHolder(final com.belrafen.notemanager.model.GridNoteViewHolder holder, int position) {
            ViewGroup.LayoutParams params = holder.root.getLayoutParams();

            // Recycled cells get the column width and wrap their height. A cell without params
            // starts square at the column width.
            if (params != null) {
                params.width = cellWidth;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params = new ViewGroup.LayoutParams(cellWidth, cellWidth);
                holder.root.setLayoutParams(params);
            }

            // Listeners created below read holder.position when they run, so they act on this
            // bind's position.
            holder.position = holder.getAdapterPosition();

            final com.belrafen.notemanager.model.NoteModel note;

            // During rearrange mode, cells bind from the reordered copy while it covers the
            // position. Otherwise they bind from the loaded rows.
            if (!gridChanged || visibleNotes == null || visibleNotes.size() <= holder.position) {
                note = notes.get(holder.position);
            } else {
                note = visibleNotes.get(holder.position);
            }

            // The pending long-pressed note is selected when its cell binds, so it shows as
            // checked right after multi-select starts.
            if (pendingSelectId > -1 && note.getRowId() == pendingSelectId) {
                selectedIds.put(holder.position, note.getRowId());
                pendingSelectId = -1;
            }

            GradientDrawable gd = (GradientDrawable) ((GradientDrawable) holder.root.getBackground().getCurrent()).mutate();

            gd.setColor(cardColor);

            // Cards start with the default card color and take the note's style color only when
            // cell colors are on and the style is enabled. The stroke always follows the style.
            if (com.belrafen.notemanager.utils.AppSettings.cellBgColor && note.isStyleEnabled()) {
                gd.setColor(note.getStyleSortKeyColor());
            }

            gd.setStroke(com.belrafen.notemanager.utils.AppSettings.dp4Px, note.getStyleStrokeColor());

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

            // In multi-select the cell overlay shows the icon of the active mode and a checkbox
            // for the selection. Tapping the overlay adds or removes this position.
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
                // In rearrange mode the overlay shows a move icon and no checkbox.
                holder.massSelection.setVisibility(View.VISIBLE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(R.drawable.ic_move);
                holder.multiCheckbox.setVisibility(View.GONE);
            } else {
                holder.massSelection.setVisibility(View.GONE);
            }

            if (note.hasSortValue()) {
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

            if (note.hasSelections()) {
                holder.imageView.setVisibility(View.INVISIBLE);

                boolean hasExtra = false;

                if (note.getItemCount() > 1) {
                    hasExtra = true;
                }

                com.belrafen.notemanager.utils.ThumbnailLoader lal = new com.belrafen.notemanager.utils.ThumbnailLoader();

                lal.setCacheEnabled(hasStoragePermission);

                if (note.getFirstSelection() == 10) {
                    lal.loadUri(activity, note.getFirstUri(), innerWidth, true);
                } else if (note.getFirstSelection() == 11) {
                    lal.loadVideo(activity, note.getFirstUri(), innerWidth, true);
                } else if (com.belrafen.notemanager.utils.AppSettings.isTenOrMore(note.getFirstSelection())) {
                    lal.loadImage(activity, note.getFirstUri(), com.belrafen.notemanager.utils.AppSettings.dp16Px * 5, note.getFirstSelection());
                } else if (note.getFirstSelection() == 0) {
                    lal.loadImage(activity, note.getFirstUri(), innerWidth, false, true);
                } else if (note.getFirstSelection() == 1) {
                    lal.loadVideo(activity, note.getFirstUri(), innerWidth);
                } else if (note.getFirstSelection() == 3) {
                    lal.loadImage(activity, note.getFirstUri(), innerWidth, true);
                } else {
                    lal.loadImage(activity, note.getFirstUri(), com.belrafen.notemanager.utils.AppSettings.dp16Px * 5, note.getFirstSelection());
                }

                lal.execute(holder.imageView);

                // Notes with several attachments show the extra count; for example 4 attachments
                // show "+3".
                if (hasExtra) {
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

            // Untitled notes fall back to the attachment names or the style name and are drawn in
            // the lighter gray.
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

                if (com.belrafen.notemanager.utils.AppSettings.searchIgnoreTildes) {
                    query = normalizedQuery;
                }

                SpannableString styled = com.belrafen.notemanager.utils.NoteUtils.parseMarkdownStyles(longText);
                com.belrafen.notemanager.utils.NoteUtils.highlightMatches(context, styled, query);
                holder.titleText.setText(styled);
            }

            String st = note.getLayoutConfig();

            // The legacy title style is shown with the current default title style instead.
            if (st.equals(com.belrafen.notemanager.utils.AppSettings.legacyTitleStyle)) {
                com.belrafen.notemanager.utils.NoteUtils.applyStyle(activity, com.belrafen.notemanager.utils.AppSettings.defaultTitleStyle, holder.titleText, 2);
            } else {
                com.belrafen.notemanager.utils.NoteUtils.applyStyle(activity, st, holder.titleText, 2);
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

                // Each bind picks a random line cap, 6 to 12 lines for text-only notes and 2 to 4
                // when there are attachments or checklist items. The same note can therefore
                // change height when it is bound again.
                if (!note.hasSelections() && !note.hasEntries()) {
                    int maxl = (int) Math.round(6.0 + (Math.random() * 6.0));

                    holder.bodyText.setMaxLines(maxl);
                } else {
                    int maxl = (int) Math.round((Math.random() * 2.0)) + 2;

                    holder.bodyText.setMaxLines(maxl);
                }

                com.belrafen.notemanager.utils.NoteUtils.applyStyle(activity, note.getFirstColor(), holder.bodyText, 1);
            } else {
                holder.bodyText.setVisibility(View.GONE);
            }

            // Shows up to a random number of checklist items: 2 or 3 next to text, 3 to 7
            // otherwise. A single item may wrap up to that many lines.
            if (com.belrafen.notemanager.utils.AppSettings.showNoteTextSnippet && note.hasEntries()) {
                int maxIcons;

                if (note.hasFirstText()) {
                    maxIcons = (int) Math.round(Math.random()) + 2;
                } else {
                    maxIcons = (int) Math.round((Math.random() * 4.0)) + 3;
                }

                holder.listContainer.removeAllViews();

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

                    com.belrafen.notemanager.utils.NoteUtils.applyStyle(activity, note.getFirstIcon(), tw, 1);

                    holder.listContainer.addView(ll);

                    icons++;

                    if (icons == maxIcons) {
                        break;
                    }
                }

                if (icons == 1) {
                    tw.setMaxLines(maxIcons);
                    tw.setHorizontallyScrolling(false);
                }

                holder.listContainer.setVisibility(View.VISIBLE);
            } else {
                holder.listContainer.setVisibility(View.GONE);
            }

            holder.highlightBorder.setVisibility(View.GONE);
            holder.highlightSolid.setVisibility(View.GONE);

            // In rearrange mode, pressing a cell starts a drag right away and shows the highlight.
            // Returning false lets the touch reach the view's other handling.
            if (gridChanged && itemAnimator != null) {
                holder.root.setOnClickListener(null);
                holder.root.setOnLongClickListener(null);
                holder.root.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            holder.highlightBorder.setVisibility(View.VISIBLE);
                            holder.highlightSolid.setVisibility(View.VISIBLE);

                            itemAnimator.startDrag(holder);
                        }
                        return false;
                    }
                });
            } else {
                holder.root.setOnTouchListener(null);

                // A normal tap opens the note (request 5). Its position is passed for note-to-note
                // navigation, and the search text is passed for highlighting there.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideMultiSelectBar();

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

                            startActivityForResult(intent, 5);

                            if (multiSelectMode) {
                                clearSelectionState();
                            }
                        }
                    }
                });

                // Long-press opens the cell's quick action overlay.
                holder.root.setOnLongClickListener(new ItemLongClickListener(this, holder, note));
            }
        }

        /**
         * Appends more notes to the adapter.
         */
        void addNotes(List<com.belrafen.notemanager.model.NoteModel> newNotes) {
            // Appended rows are added to the reorder snapshot too, so swaps across the old page
            // boundary still find their original values.
            int initSize = notes.size();

            notes.addAll(newNotes);

            notifyItemRangeInserted(initSize, newNotes.size());

            if (originalOrder != null) {
                visibleNotes.addAll(newNotes);

                for (com.belrafen.notemanager.model.NoteModel n : newNotes) {
                    originalOrder.put(n.getRowId(), n.getLastAccessed());
                }
            }
        }

        /**
         * Removes one note by row id. Any reorder snapshot is dropped because positions shift.
         * Returns true when the grid is empty afterwards.
         */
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

        /**
         * A new result replaces the rows. If a reorder snapshot was active, initOrder takes a new
         * one from the new rows.
         */
        void setNotes(List<com.belrafen.notemanager.model.NoteModel> newNotes) {
            notes = newNotes;
            notifyDataSetChanged();
            // A reload that lands during a reorder session starts the session again on the new rows.
            if (originalOrder != null) initOrder();
        }

        /**
         * Swaps two notes in the displayed order and records their changed
         * order values.
         */
        void swapItems(int fromPosition, int toPosition) {
            // Swaps two cells and records their order values. Example: A (100) and B (200) swapped
            // give pending A=200 and B=100. Swapping them back finds each value equal to the other
            // note's original value, removes both entries, and leaves no change to save.
            if (originalOrder == null) {
                initOrder();
            }

            com.belrafen.notemanager.model.NoteModel n1 = visibleNotes.get(fromPosition);
            com.belrafen.notemanager.model.NoteModel n2 = visibleNotes.get(toPosition);

            long id1 = n1.getRowId();
            long id2 = n2.getRowId();

            // Marks the priority list for reload when a pinned note moved and that list is shown.
            com.belrafen.notemanager.utils.AppSettings.initialized = isSimpleList && (n1.getStatus() > 0 || n2.getStatus() > 0);

            Long origPos1, origPos2;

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
         * Snapshot taken when rearranging starts: a copy of the rows to reorder, each note's
         * original order value, and an empty change map.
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

        Map<Long, Long> getOrderChanges() {
            // Returns the live change map, not a copy.
            return pendingOrder;
        }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

/**
 * Long-press on a cell outside multi-select toggles its quick action overlay, with the archive and
 * delete icons but no checkbox. During rearrange mode it returns false and does nothing.
 */
class ItemLongClickListener implements View.OnLongClickListener {
	final ActivityMainList.NoteGridAdapter adapter;
	final GridNoteViewHolder holder;
	final NoteModel note;

	ItemLongClickListener(ActivityMainList.NoteGridAdapter _adapter, GridNoteViewHolder _holder, NoteModel _note) {
		adapter = _adapter;
		holder = _holder;
		note = _note;
	}

	@Override
	public boolean onLongClick(View view) {
		ActivityMainList.this.hideMultiSelectBar();
		if (ActivityMainList.this.gridChanged) return false;

		if (!ActivityMainList.this.multiSelectMode) {
			if (holder.massSelection.getVisibility() == View.VISIBLE) {
				holder.massSelection.setVisibility(View.GONE);
			} else {
				holder.massSelection.setVisibility(View.VISIBLE);
				holder.archiveIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.multiSeparator.setVisibility(View.VISIBLE);
				holder.multiCheckbox.setVisibility(View.GONE);

				ToggleShareClickListener shareListener
						= new ToggleShareClickListener(this);
				holder.archiveIcon.setOnClickListener(shareListener);

				ToggleFavouriteClickListener favListener
						= new ToggleFavouriteClickListener(this);
				holder.deleteIcon.setOnClickListener(favListener);
			}
		}
		return true;
	}


/**
 * The archive icon on the overlay starts multi-select with this note already selected through
 * pendingSelectId.
 */
class ToggleShareClickListener implements View.OnClickListener {

	final ItemLongClickListener longListener;

	ToggleShareClickListener(ItemLongClickListener l) {
		longListener = l;
	}

	@Override
	public void onClick(View view) {
		if (!ActivityMainList.this.multiSelectMode) {
			longListener.adapter.pendingSelectId = longListener.note.getRowId();
			if (ActivityMainList.this.inTrash) {
				if (!ActivityMainList.this.batchValue) {
					ActivityMainList.this.batchValue = true;
					ActivityMainList.this.updateActionButtons();
				}
				// In trash, batchValue is forced true and enterMultiSelect gets 0; elsewhere batchValue
				// follows usesSecondSortKey and enterMultiSelect gets 1. Buttons refresh only when
				// batchValue changes.
				ActivityMainList.this.enterMultiSelect(0, false);
			} else {
				if (ActivityMainList.this.batchValue != longListener.note.usesSecondSortKey()) {
					ActivityMainList.this.batchValue = longListener.note.usesSecondSortKey();
					ActivityMainList.this.updateActionButtons();
				}
				ActivityMainList.this.enterMultiSelect(1, false);
			}
		}
	}

}

/**
 * The delete icon on the overlay starts delete selection with this note selected. batchValue is
 * reset first so the action trashes or deletes instead of restoring.
 */
class ToggleFavouriteClickListener implements View.OnClickListener {

	final ItemLongClickListener longListener;

	ToggleFavouriteClickListener(ItemLongClickListener l) {
		longListener = l;
	}

	@Override
	public void onClick(View view) {
		if (!ActivityMainList.this.multiSelectMode) {
			if (ActivityMainList.this.batchValue) {
				ActivityMainList.this.batchValue = false;
				ActivityMainList.this.updateActionButtons();
			}
			// The note is stored under its holder position, with batchValue forced false before
			// enterMultiSelect 0.
			ActivityMainList.this.selectedIds.put(longListener.holder.position, longListener.note.getRowId());
			ActivityMainList.this.enterMultiSelect(0, false);
		}
	}

}
}
    }

    /**
     * Adapter for the main notes list; tracks group headers and the number of
     * notes in each group.
     */
    class NoteListAdapter extends RecyclerView.Adapter<com.belrafen.notemanager.model.NoteViewHolder> {
        /**
         * Fields of the list adapter. checked marks the rows that start a group and show its
         * header. groupIds lists the collapsed groups. groupCounts maps a group key to its number
         * of rows. anchorId and groupCount track the group being built, starting from -2.
         */
        List<com.belrafen.notemanager.model.NoteModel> notes = null;
        Context context;
        List<Boolean> checked = new ArrayList<>();
        long anchorId = -2;
        boolean grouping = false;
        ArrayList<Long> groupIds = new ArrayList<>();
        LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
        int groupCount = 1;
        // original order values by note id, built lazily before reordering
        Map<Long, Long> idMap = null;
        /**
         * Row id to select on its next bind, set by the long-press on the swipe-start panel.
         */
        long pendingId = -1;
        // order values changed by swaps, by note id
        Map<Long, Long> idMap2;
        // helpers for better reordering
        List<com.belrafen.notemanager.model.NoteModel> allNotes;
        /**
         * The last row that started a swipe. A new swipe on another row closes its panels first.
         */
        com.belrafen.notemanager.model.NoteViewHolder currentHolder;

        NoteListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Appends header flags for new rows and counts rows per group key. Example: keys 5, 5, 7
         * give checked true, false, true and counts {5:2, 7:1}. An appended page continues the
         * last group. On the priority list or during rearranging every row is marked false.
         */
        private void addItems(List<com.belrafen.notemanager.model.NoteModel> notes) {
            if (notes != null) {
                for (com.belrafen.notemanager.model.NoteModel note : notes) {
                    if (grouping || gridChanged) {
                        checked.add(false);
                    } else {
                        boolean newGroup = false;
                        long currentId = note.computeSortKey();

                        // With list headers off, or with custom order (5) first, no row starts a
                        // group, so no headers show.
                        if (com.belrafen.notemanager.utils.AppSettings.showListHeaders && com.belrafen.notemanager.utils.AppSettings.reorderFirst != 5) {
                            if (currentId != anchorId) {
                                newGroup = true;
                            }
                        }

                        if (newGroup) {
                            anchorId = currentId;
                            groupCount = 1;
                            groupCounts.put(anchorId, groupCount);
                        } else {
                            groupCount++;
                            groupCounts.put(anchorId, groupCount);
                        }

                        checked.add(newGroup);
                    }
                }
            }
        }

        /**
         * Groups without a stored count show "1".
         */
        private String countFor(long id) {
            return (groupCounts.indexOfKey(id) > -1 ? String.valueOf(groupCounts.get(id)) : "1");
        }

        @Override
        public int getItemCount() {
            return notes != null ? notes.size() : 0;
        }

        private View.OnTouchListener createTouchListener(final com.belrafen.notemanager.model.NoteViewHolder holder, final com.belrafen.notemanager.model.NoteModel note) {
            return new SwipeTouchListener(this, holder, note);
        }

        private void setWidth(View rootItemView, int width) {
            ViewGroup.LayoutParams params = rootItemView.getLayoutParams();

            params.width = width;

            rootItemView.setLayoutParams(params);
        }

        /**
         * Binds a row. The header part is filled only when checked marks the row as the first of
         * its group, using the holder subclass for AppSettings.sortMode. The note part is hidden
         * when its group is collapsed.
         */
        @Override
        public void onBindViewHolder(final NoteViewHolder holder, int position) {
            // Every lookup and selection key below uses holder.position, set from holder.getAdapterPosition(), not
            // the position argument.
            holder.position = holder.getAdapterPosition();
            NoteModel nota;
            // During rearrange mode, rows bind from the reordered copy while it covers the
            // position.
            if (gridChanged && allNotes != null && allNotes.size() > holder.position) {
                nota = allNotes.get(holder.position);
            } else {
                nota = notes.get(holder.position);
            }
            final NoteModel target = nota;
            boolean grupData = grouping;
            // The pending long-pressed note is selected when its row binds, so its checkbox is on
            // once multi-select redraws.
            if (pendingId > -1 && target.getRowId() == pendingId) {
                selectedIds.put(holder.position, target.getRowId());
                pendingId = -1;
            }
            if (checked.get(holder.position)) {
                ItemTagClickListener listener = new ItemTagClickListener(this, holder);

                switch (AppSettings.sortMode) {

                    case 1:
                    case 4:
                        DateHeaderViewHolder dateVh = (DateHeaderViewHolder) holder;
                        holder.smallHeaderView.setVisibility(View.VISIBLE);
                        if (AppSettings.sortMode == 4) {
                            String relativeDate = NoteUtils.relativeDateLabel(activity, target.computeSortKey(), false, true);
                            String headerText;

                            if (target.hasSortValue()) {
                                headerText = getString(R.string.headerRemindersText, relativeDate);
                            } else {
                                headerText = relativeDate;
                            }

                            dateVh.headerDate.setText(headerText);
                        } else {
                            String dateLabel = NoteUtils.relativeDateLabel(activity, target.getEffectiveTime(), true, true);
                            dateVh.headerDate.setText(dateLabel);
                        }
                        // The header keeps its group key in the view tag, which
                        // ItemTagClickListener reads to collapse or expand that group.
                        holder.smallHeaderView.setTag(target.computeSortKey());
                        holder.smallHeaderView.setOnClickListener(listener);

                        if (groupIds.contains(target.computeSortKey()) ) {
                            dateVh.headerDateCount.setVisibility(View.VISIBLE);
                            dateVh.headerDateCount.setText(countFor(target.computeSortKey()));
                        } else {
                            dateVh.headerDateCount.setVisibility(View.GONE);
                        }
                        break;

                    case 2:
                        PinHeaderViewHolder pinVh = (PinHeaderViewHolder) holder;
                        holder.smallHeaderView.setVisibility(View.VISIBLE);
                        pinVh.pinHeaderIcon.setImageResource(AppSettings.getPinIcon(target.getStatus()));
                        pinVh.pinHeaderBar.setBackgroundColor(AppSettings.getPinColor(activity, target.getStatus()));
                        holder.smallHeaderView.setTag(target.computeSortKey());
                        holder.smallHeaderView.setOnClickListener(listener);

                        if (groupIds.contains(target.computeSortKey())) {
                            pinVh.pinHeaderCount.setVisibility(View.VISIBLE);
                            pinVh.pinHeaderCount.setText(countFor(target.computeSortKey()));
                        } else {
                            pinVh.pinHeaderCount.setVisibility(View.GONE);
                        }
                        break;

                    case 0:
                        CategoryHeaderViewHolder categoryVh = (CategoryHeaderViewHolder) holder;
                        holder.smallHeaderView.setVisibility(View.VISIBLE);
                        ActivityMainList.this.categoryFilter.styleCategoryText(categoryVh.categoryButton, target.getStyle());
                        categoryVh.categoryBar.setBackgroundColor(target.getStyleStrokeColor());
                        holder.smallHeaderView.setTag(target.computeSortKey());
                        holder.smallHeaderView.setOnClickListener(listener);
                        if (groupIds.contains(target.computeSortKey())) {
                            categoryVh.categoryCount.setVisibility(View.VISIBLE);
                            categoryVh.categoryCount.setText(countFor(target.computeSortKey()));
                        } else {
                            categoryVh.categoryCount.setVisibility(View.GONE);
                        }
                        break;

                    case 3:
                        SmallDateViewHolder smallDateVh = (SmallDateViewHolder) holder;
                        holder.smallHeaderView.setVisibility(View.VISIBLE);
                        smallDateVh.headerDateText.setText(target.getHeaderKey());
                        holder.smallHeaderView.setTag(target.computeSortKey());
                        holder.smallHeaderView.setOnClickListener(listener);
                        if (groupIds.contains(target.computeSortKey())) {
                            smallDateVh.headerDateCount.setVisibility(View.VISIBLE);
                            smallDateVh.headerDateCount.setText(countFor(target.computeSortKey()));
                        } else {
                            smallDateVh.headerDateCount.setVisibility(View.GONE);
                        }
                        break;

                    default: break;
                }
            } else if (!grupData) {
                holder.smallHeaderView.setVisibility(View.GONE);
            }
            // Rows of a collapsed group hide their note body. The first row still shows the header
            // with the group's count.
            if (!grupData && groupIds.contains(target.computeSortKey())) {
                holder.smallView.setVisibility(View.GONE);
            } else {
                holder.smallView.setVisibility(View.VISIBLE);
                holder.smallView.setBackgroundColor(cellColor);

                if (AppSettings.cellBgColor && target.isStyleEnabled()) {
                    holder.smallView.setBackgroundColor(target.getStyleSortKeyColor());
                }

                holder.swipeSeparatorTop.setVisibility(View.GONE);
                holder.swipeSeparatorBottom.setVisibility(View.GONE);
                if (grupData) {
                    holder.marginView.setVisibility(View.GONE);
                } else {
                    holder.marginView.setVisibility(View.VISIBLE);
                }
                // List thumbnails load at lastPosition pixels, a quarter of the smaller screen
                // side. The play mark is shown for the two video kinds.
                if (target.hasSelections()) {
                    holder.smallImage.setVisibility(View.INVISIBLE);
                    ThumbnailLoader loader = new ThumbnailLoader();
                    loader.setCacheEnabled(hasStoragePermission);
                    if (target.getFirstSelection() == 10) {
                        loader.loadUri(activity, target.getFirstUri(), ActivityMainList.this.lastPosition, true);
                        holder.videoPlayView.setVisibility(View.GONE);
                    } else if (target.getFirstSelection() == 11) {
                        loader.loadVideo(activity, target.getFirstUri(), ActivityMainList.this.lastPosition, true);
                        holder.videoPlayView.setVisibility(View.VISIBLE);
                    } else if (AppSettings.isTenOrMore(target.getFirstSelection())) {
                        loader.loadImage(activity, target.getFirstUri(), AppSettings.dp16Px * 5, target.getFirstSelection());
                        holder.videoPlayView.setVisibility(View.GONE);
                    } else if (target.getFirstSelection() == 1) {
                        loader.loadVideo(activity, target.getFirstUri(), ActivityMainList.this.lastPosition);
                        holder.videoPlayView.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoPlayView.setVisibility(View.GONE);
                        if (target.getFirstSelection() == 0) {
                            loader.loadImage(activity, target.getFirstUri(), ActivityMainList.this.lastPosition, false, true);
                        } else if (target.getFirstSelection() == 3) {
                            loader.loadImage(activity, target.getFirstUri(), ActivityMainList.this.lastPosition, true);
                        } else {
                            loader.loadImage(activity, target.getFirstUri(), AppSettings.dp16Px * 3, target.getFirstSelection());
                        }
                    }
                    loader.execute(holder.smallImage);

                    if (target.getItemCount() > 1) {
                        String extra = "+" + (target.getItemCount() - 1);
                        holder.imageCountText.setText(extra);
                        holder.imageCountText.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageCountText.setVisibility(View.GONE);
                    }

                } else {
                    holder.smallImage.setVisibility(View.GONE);
                    holder.imageCountText.setVisibility(View.GONE);
                    holder.videoPlayView.setVisibility(View.GONE);
                }
                // With a text snippet and checklist items, one line of text and the first item
                // show. Text alone shows a two-line preview, and checklist alone shows up to two
                // items, where a single item may wrap to two lines.
                if (AppSettings.showNoteTextSnippet && target.hasFirstText()) {
                    holder.smallText.setVisibility(View.VISIBLE);
                    holder.checklistContainer.setVisibility(View.GONE);
                    if (target.hasEntries()) {
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            holder.smallText.setText(NoteUtils.parseMarkdownStyles(target.getDisplayText()));
                        } else {
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            TextView textView = holder.smallText;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(target.getDisplayText());
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        holder.smallText.setMaxLines(1);
                        holder.checklistContainer.removeAllViews();
                        LinearLayout itemViewNote = (LinearLayout) View.inflate(activity, R.layout.cell_checkitem_show, null);
                        CheckItem tempItem = target.getItems().get(0);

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
                        NoteUtils.applyStyle(activity, target.getFirstIcon(), textView, 1);
                        holder.checklistContainer.addView(itemViewNote);
                        holder.checklistContainer.setVisibility(View.VISIBLE);
                    } else {
                        if (ActivityMainList.this.searchQuery2.isEmpty()) {
                            holder.smallText.setText(NoteUtils.parseMarkdownStyles(target.buildPreview(activity, 2)));
                        } else {
                            final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : ActivityMainList.this.searchQuery2;
                            TextView textView = holder.smallText;
                            SpannableString styled = NoteUtils.parseMarkdownStyles(target.buildPreview(activity, 2));
                            NoteUtils.highlightMatches(context, styled, query);
                            textView.setText(styled);
                        }
                        holder.smallText.setMaxLines(2);
                    }
                    NoteUtils.applyStyle(activity, target.getFirstColor(), holder.smallText, 1);
                } else if (AppSettings.showNoteTextSnippet && target.hasEntries()) {
                    holder.smallText.setVisibility(View.GONE);
                    holder.checklistContainer.removeAllViews();
                    TextView textView = null;
                    int i = 0;
                    for (CheckItem tempItem : target.getItems()) {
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
                        NoteUtils.applyStyle(activity, target.getFirstIcon(), textView, 1);
                        holder.checklistContainer.addView(itemViewNote);
                        i++;
                        if (i == 2) {
                            break;
                        }
                    }
                    if (i == 1) {
                        textView.setMaxLines(2);
                        textView.setHorizontallyScrolling(false);
                    }
                    holder.checklistContainer.setVisibility(View.VISIBLE);

                } else {
                    holder.smallText.setVisibility(View.GONE);
                    holder.checklistContainer.setVisibility(View.GONE);
                }
                if (target.hasSortValue()) {
                    holder.reminderView.setVisibility(View.VISIBLE);
                    holder.reminderDateText.setVisibility(View.VISIBLE);
                    holder.reminderDateText.setText(NoteUtils.formatReminderTime(context, target.getSortValue()));
                    // The repeat mark is shown only for reminders of notes whose isArchived()
                    // returns true.
                    if (target.isArchived()) {
                        holder.reminderRepeatView.setVisibility(View.VISIBLE);
                    } else {
                        holder.reminderRepeatView.setVisibility(View.GONE);
                    }
                } else {
                    holder.reminderView.setVisibility(View.GONE);
                    holder.reminderDateText.setVisibility(View.GONE);
                    holder.reminderRepeatView.setVisibility(View.GONE);
                }
                if (target.isPinned()) {
                    holder.privateIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.privateIconView.setVisibility(View.GONE);
                }
                // The swipe-start panel restores in the trash. Elsewhere it archives or
                // unarchives, depending on the note's current state.
                if (inTrash) {
                    holder.swipeStartIcon.setImageResource(R.drawable.ic_untrash);
                } else {
                    if (target.usesSecondSortKey()) {
                        holder.archivedIconView.setVisibility(View.VISIBLE);
                        holder.archivedIconView.setEnabled(false);
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_unarchive2);
                    } else {
                        holder.archivedIconView.setVisibility(View.GONE);
                        holder.swipeStartIcon.setImageResource(R.drawable.ic_archive2);
                    }
                }
                if (grupData) {
                    SmallNoteViewHolder smallNoteVh = (SmallNoteViewHolder) holder;
                    ActivityMainList.this.categoryFilter.bindCategory(smallNoteVh.catWrapper, target.getStyleId());
                    smallNoteVh.dateText.setText(NoteUtils.relativeDateLabel(activity, target.getEffectiveTime(), false, false));
                    smallNoteVh.pinIcon.setImageResource(AppSettings.getPinIcon(target.getStatus()));
                } else {
                    switch (AppSettings.sortMode) {

                        case 0:
                            CategoryHeaderViewHolder categoryVh = (CategoryHeaderViewHolder) holder;
                            categoryVh.dateText.setText(NoteUtils.relativeDateLabel(activity, target.getEffectiveTime(), false, true));
                            if (target.getStatus() > 0) {
                                categoryVh.pinIcon.setImageResource(AppSettings.getPinIcon(target.getStatus()));
                                categoryVh.pinIcon.setVisibility(View.VISIBLE);
                            } else {
                                categoryVh.pinIcon.setVisibility(View.GONE);
                            }
                            break;

                        case 1:
                        case 4:
                            DateHeaderViewHolder dateVh = (DateHeaderViewHolder) holder;
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                dateVh.catButtonWrapper.setVisibility(View.GONE);
                            }else {
                                dateVh.catButtonWrapper.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(dateVh.catButtonWrapper, target.getStyleId());
                            }

                            if (target.getStatus() > 0) {
                                dateVh.pinIcon.setImageResource(AppSettings.getPinIcon(target.getStatus()));
                                dateVh.pinIcon.setVisibility(View.VISIBLE);
                            } else {
                                dateVh.pinIcon.setVisibility(View.GONE);
                            }
                            break;

                        case 2:
                            PinHeaderViewHolder pinVh = (PinHeaderViewHolder) holder;
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                pinVh.catWrapper.setVisibility(View.GONE);
                            } else {
                                pinVh.catWrapper.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(pinVh.catWrapper, target.getStyleId());
                            }

                            pinVh.dateText.setText(NoteUtils.relativeDateLabel(activity, target.getEffectiveTime(), false, true));
                            break;

                        case 3:
                        case 5:
                            SmallDateViewHolder smallDateVh = (SmallDateViewHolder) holder;
                            if (AppSettings.folderLayout && currentFolderId > -1) {
                                smallDateVh.cardWrapper.setVisibility(View.GONE);
                            }else {
                                smallDateVh.cardWrapper.setVisibility(View.VISIBLE);
                                ActivityMainList.this.categoryFilter.bindCategory(smallDateVh.cardWrapper, target.getStyleId());
                            }
                            smallDateVh.dateText.setText(NoteUtils.relativeDateLabel(activity, target.getEffectiveTime(), false, true));
                            if (target.getStatus() > 0) {
                                smallDateVh.pinIcon.setImageResource(AppSettings.getPinIcon(target.getStatus()));
                                smallDateVh.pinIcon.setVisibility(View.VISIBLE);
                            } else {
                                smallDateVh.pinIcon.setVisibility(View.GONE);
                            }
                            break;
                        default: break;
                    }
                }
                String title = target.getTitle();
                if (title == null || title.isEmpty()) {
                    if (target.hasTagsRaw()) {
                        title = target.joinAttachmentNames();
                    } else {
                        title = target.getStyleName();
                    }
                    holder.smallTitle.setTextColor(ContextCompat.getColor(activity, R.color.colorGris));
                } else {
                    holder.smallTitle.setTextColor(ContextCompat.getColor(activity, R.color.textGray));
                }
                if (searchQuery2.isEmpty()) {
                    holder.smallTitle.setText(NoteUtils.parseMarkdownStyles(title));
                } else {
                    final String query = AppSettings.searchIgnoreTildes ? normalizedQuery : searchQuery2;
                    SpannableString styled = NoteUtils.parseMarkdownStyles(title);
                    NoteUtils.highlightMatches(context, styled, query);
                    holder.smallTitle.setText(styled);
                }
                String titleStyle = target.getLayoutConfig();
                if (titleStyle.equals(AppSettings.defaultTitleStyle)) {
                    NoteUtils.applyStyle(activity, AppSettings.defaultTitleStyleList, holder.smallTitle, 2);
                } else {
                    NoteUtils.applyStyle(activity, titleStyle, holder.smallTitle, 2);
                }
                // Separators are hidden on the last row of a group, meaning the last row overall
                // or a row followed by a header. Colored bottom separators appear only in category
                // sort on the main list.
                holder.primaryDragging = this.notes.size() == holder.position + 1 || checked.get(holder.position + 1);
                holder.secondaryDragging = !grupData && AppSettings.sortMode == 0;
                if (holder.primaryDragging) {
                    holder.separatorTop.setVisibility(View.GONE);
                    holder.separatorBottom.setVisibility(View.GONE);
                } else {
                    holder.separatorTop.setVisibility(View.VISIBLE);
                    if (holder.secondaryDragging) {
                        holder.separatorBottom.setVisibility(View.VISIBLE);
                        holder.separatorBottom.setBackgroundColor(target.getStyleStrokeColor());
                    } else {
                        holder.separatorBottom.setVisibility(View.GONE);
                    }
                }
                holder.highlightBorder.setVisibility(View.GONE);
                // Multi-select controls apply only to the list being selected: the main list when
                // dragging is false, the priority list when it is true.
                if (ActivityMainList.this.multiSelectMode && dragging == grupData) {
                    holder.bodyView.setOnTouchListener(null);
                    setWidth(holder.swipeStartView, 0);
                    int selectMode = NoteViewHolder.secondarySelection;
                    holder.getIconViewFor(selectMode).setVisibility(View.VISIBLE);
                    holder.setSelectionFlag(selectMode, true);
                    holder.marginView.setVisibility(View.GONE);
                    // Selection rows keep the end panel open at half of dragOffset, with the icon
                    // of the active mode.
                    setWidth(holder.getSwipeViewFor(selectMode), dragOffset / 2);
                    if (deleteMode) {
                        if (inTrash && batchValue) {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_untrash);
                        } else {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_delete);
                        }
                    } else if (archiveMode) {
                        if (batchValue) {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_unarchive2);
                        } else {
                            holder.swipeEndIcon.setImageResource(R.drawable.ic_archive2);
                        }
                    } else if (privateMode) {
                        holder.swipeEndIcon.setImageResource(R.drawable.ic_private);
                    } else if (moveMode) {
                        holder.swipeEndIcon.setImageResource(R.drawable.ic_move_to_folder);
                    }
                    holder.endCheckboxButtonFrame.setVisibility(View.VISIBLE);
                    holder.endCheckbox.setChecked(selectedIds.indexOfKey(holder.position) > -1);
                    
                    // Tapping the body, the panel or the checkbox toggles this position in
                    // selectedIds.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedIds.indexOfKey(holder.position) > -1) {
                                selectedIds.remove(holder.position);
                                holder.endCheckbox.setChecked(false);
                            } else {
                                selectedIds.put(holder.position, target.getRowId());
                                holder.endCheckbox.setChecked(true);
                            }
                        }
                    };
                    holder.bodyView.setOnClickListener(listener);
                    holder.swipeEndClick.setOnClickListener(listener);
                    holder.endCheckboxButtonFrame.setOnClickListener(listener);
                } else if (gridChanged) {
                    holder.bodyView.setOnTouchListener(null);
                    setWidth(holder.swipeEndView, 0);
                    holder.swipeEndView.setVisibility(View.GONE);
                    int reorderMode = NoteViewHolder.primarySelection;
                    holder.setSelectionFlag(reorderMode, true);
                    holder.marginView.setVisibility(View.GONE);
                    setWidth(holder.getSwipeViewFor(reorderMode), dragOffset / 2);
                    holder.swipeStartIcon.setImageResource(R.drawable.ic_move);
                    holder.bodyView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    holder.highlightBorder.setVisibility(View.VISIBLE);
                                    ActivityMainList.this.itemAnimator.startDrag(holder);
                                    break;
                                default: break;
                            }
                            return false;
                        }
                    });
                } else {
                    holder.bodyView.setOnClickListener(null);
                    holder.startCheckboxButtonFrame.setVisibility(View.GONE);
                    holder.endCheckboxButtonFrame.setVisibility(View.GONE);
                    holder.swipeEndIcon.setImageResource(R.drawable.ic_delete);
                    if (AppSettings.showListHeaders) {
                        holder.marginView.setVisibility(View.VISIBLE);
                    } else {
                        holder.marginView.setVisibility(View.GONE);
                    }
                    holder.swipeEndView.setVisibility(View.VISIBLE);
                    holder.bodyView.setOnTouchListener(createTouchListener(holder, target));
                    setWidth(holder.swipeStartView, 0);
                    setWidth(holder.swipeEndView, 0);
                    holder.swipeStartClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideMultiSelectBar();
                            // In the trash the start panel restores the note. Elsewhere it flips
                            // the archive state and saves it. The row then either updates its
                            // icons, or leaves the list when archived notes are hidden
                            // (AppSettings.archivedInList 0). On the priority list a full reload
                            // follows instead.
                            if (inTrash) {
                                target.setStarred(false);
                                new DeleteNotesTask(ActivityMainList.this.activity, target, null).execute();
                            } else {
                                target.toggleSortKey();
                                new ArchiveNoteTask(ActivityMainList.this.activity, target, null).execute();
                                setWidth(holder.swipeStartView, 0);
                                holder.swipeSeparatorTop.setVisibility(View.GONE);
                                holder.swipeSeparatorBottom.setVisibility(View.GONE);
                                if (!grupData) {
                                    holder.marginView.setVisibility(View.VISIBLE);
                                    if (!target.usesSecondSortKey()) {
                                        holder.archivedIconView.setVisibility(View.GONE);
                                        holder.archivedIconView.setActivated(false);
                                        holder.swipeStartIcon.setImageResource(R.drawable.ic_archive2);
                                    } else if (AppSettings.archivedInList > 0) {
                                        holder.archivedIconView.setVisibility(View.VISIBLE);
                                        holder.archivedIconView.setEnabled(false);
                                        holder.swipeStartIcon.setImageResource(R.drawable.ic_unarchive2);
                                    } else {
                                        // The note is removed from notes, then the header flags
                                        // and group counts are rebuilt from the shortened list.
                                        notes.remove(target);
                                        setNotes(notes);
                                    }
                                } else {
                                    ActivityMainList.this.refreshList(false);
                                }
                            }
                        }
                    });
                    holder.swipeEndClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideMultiSelectBar();
                            // The end panel moves the note to the trash when the trash folder is
                            // used and this is not the trash. Otherwise it asks to delete
                            // permanently, with a reminder warning text when the note has one.
                            if (AppSettings.useTrashFolder && !inTrash) {
                                target.setStarred(true);
                                new DeleteNotesTask(ActivityMainList.this.activity, target, null).execute();
                            } else {
                                try {
                                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                    dialog.setTexts(
                                            R.string.dialog_confirm_delete,
                                            target.hasSortValue() ? R.string.dialog_delete_note_reminder : R.string.dialog_delete_note,
                                            R.string.delete);
                                    dialog.setIcon(R.drawable.ic_delete);
                                    dialog.setNote(target);
                                    dialog.setCancelable(true);
                                    dialog.show(ActivityMainList.this.activity.getSupportFragmentManager(), "DialogConfirm");
                                } catch (IllegalStateException e) {
                                }
                            }
                        }
                    });
                    // Long-pressing the start panel starts selection with this note. In the trash
                    // it starts delete mode with batchValue on (restore). Elsewhere it starts
                    // archive mode with batchValue matching the note's archived state. grouping
                    // tells enterMultiSelect which list is meant.
                    holder.swipeStartClick.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!multiSelectMode) {
                                if (inTrash) {
                                    selectedIds.put(holder.position, target.getRowId());
                                    if (!batchValue) {
                                        batchValue = true;
                                        updateActionButtons();
                                    }
                                    ActivityMainList.this.enterMultiSelect(0, grouping);
                                } else {
                                    pendingId = target.getRowId();
                                    if (batchValue != target.usesSecondSortKey()) {
                                        batchValue = target.usesSecondSortKey();
                                        updateActionButtons();
                                    }
                                    ActivityMainList.this.enterMultiSelect(1, grouping);
                                }
                            }
                            return true;
                        }
                    });
                    // Long-pressing the end panel starts delete selection with this note, with
                    // batchValue switched off first so the action deletes instead of restoring.
                    holder.swipeEndClick.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (!multiSelectMode) {
                                if (batchValue) {
                                    batchValue = false;
                                    updateActionButtons();
                                }
                                selectedIds.put(holder.position, target.getRowId());
                                ActivityMainList.this.enterMultiSelect(0, grouping);
                            }
                            return true;
                        }
                    });
                }
            }
        }

        void addNotes(List<NoteModel> newItems) {
            // Appends a page, extends the header flags and group counts, and keeps any reorder
            // snapshot in step with the new rows.
            int qty = notes.size();
            notes.addAll(newItems);
            addItems(newItems);
            notifyItemRangeInserted(qty, newItems.size());
            if (idMap != null) {
                allNotes.addAll(newItems);
                for (NoteModel nm : newItems) {
                    idMap.put(nm.getRowId(), nm.getLastAccessed());
                }
            }
        }

        // returns true when the list is empty afterwards
        boolean removeNote(NoteModel note) {
            // Removes one note by row id and drops the reorder snapshot. Returns true when the
            // list is empty or was never loaded.
            if (notes != null) {
                long id = note.getRowId();
                NoteModel match = null;
                Iterator<NoteModel> iterator = notes.iterator();
                while (iterator.hasNext()) {
                    NoteModel candidate = iterator.next();
                    if (candidate.getRowId() == id) {
                        match = candidate;
                        break;
                    }
                }
                if (match != null) {
                    notes.remove(match);
                    notifyDataSetChanged();
                    idMap = null;
                }
            }
            return notes == null || notes.isEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            // The priority list always uses the pinboard cell (type 0). The main list picks its
            // cell from AppSettings.listMode: 0 category, 1 or 4 date, 2 pin, 3 or 5 the
            // alphabetical cell, and any other value the pinboard cell.
            if (!grouping) {
                int mode = com.belrafen.notemanager.utils.AppSettings.listMode;
                if (mode == 1 || mode == 4) {
                    return 2;
                }
                if (mode == 0) {
                    return 1;
                }
                if (mode == 2) {
                    return 3;
                }
                if (mode == 3 || mode == 5) {
                    return 4;
                }
            }
            return 0;
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                // category
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_cat, parent, false);
                return new CategoryHeaderViewHolder(v);
            } else if (viewType == 2) {
                // date
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_date, parent, false);
                return new DateHeaderViewHolder(v);
            } else if (viewType == 3) {
                // pin
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_pin, parent, false);
                return new PinHeaderViewHolder(v);
            } else if (viewType == 4) {
                // AB/C
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_abc, parent, false);
                return new SmallDateViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_note_pinboard, parent, false);
            return new SmallNoteViewHolder(v);
        }

        void setNotes(List<NoteModel> list) {
            // A new result resets the header and group bookkeeping before computing it again from
            // the new rows. The reorder snapshot is dropped.
            notes = list;
            checked = new ArrayList<>();
            anchorId = -2L;
            groupCount = 1;
            groupCounts = new LongSparseArray<>();
            addItems(list);
            notifyDataSetChanged();
            idMap = null;
            // The reorder snapshot goes with the old rows: rows bind from notes until a swap builds it again.
            allNotes = null;
        }

        void swapItems(int from, int to) {
            // Same bookkeeping as the grid's swapItems. Each note keeps its own original value
            // unless it now sits in the other note's slot, and swapping back removes both entries.
            if (idMap == null) buildCache();
            NoteModel item = allNotes.get(from);
            NoteModel item2 = allNotes.get(to);
            long id = item.getRowId();
            long id2 = item2.getRowId();
            // Marks the priority list for reload when a pinned note moved and that list is shown.
            com.belrafen.notemanager.utils.AppSettings.initialized =
                    ActivityMainList.this.isSimpleList && (item.getStatus() > 0 || item2.getStatus() > 0);
            Long copy = idMap2.containsKey(id) ? idMap2.get(id) : idMap.get(id);
            Long item2Copy = idMap2.containsKey(id2) ? idMap2.get(id2) : idMap.get(id2);
            if (copy != null && item2Copy != null) {
                if (item2Copy.equals(idMap.get(id))) idMap2.remove(id);
                else idMap2.put(id, item2Copy);
                if (copy.equals(idMap.get(id2))) idMap2.remove(id2);
                else idMap2.put(id2, copy);
                Collections.swap(allNotes, from, to);
            }
        }

        void invalidateCache() {
            // Only a loaded list without header flags is redrawn here, and its reorder values are
            // dropped.
            if (notes.size() > 0 && checked.isEmpty()) {
                listView.invalidate();
                idMap = null;
            }
        }

        void clearPositions() {
            idMap = null;
        }

        void buildCache() {
            // Snapshot taken when rearranging starts: a copy of the rows to reorder, each note's
            // original order value, and an empty map of changes.
            allNotes = new ArrayList<>(notes.size());
            allNotes.addAll(notes);
            idMap = new HashMap<>(notes.size());
            for (NoteModel note : notes) {
                idMap.put(note.getRowId(), note.getLastAccessed());
            }
            idMap2 = new HashMap<>();
        }

        Map<Long, Long> getPendingOrder() { return idMap2; }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        void resetIds() {
            // Expands every group and clears the counts; setNotes or resetChecked builds the
            // counts again.
            groupIds = new ArrayList<>();
            groupCount = 1;
            groupCounts = new LongSparseArray<>();
        }

        void resetChecked() {
            // Rebuilds the header flags from the current rows. While gridChanged is set, every row
            // becomes a non-header row.
            checked.clear();
            addItems(notes);
            notifyDataSetChanged();
        }

        void hideHeaders() { grouping = true; }

        final ActivityMainList getOuter() {
            return ActivityMainList.this;
        }

/**
 * Tapping a header collapses or expands its group. The group's rows from holder.position to toPos
 * are redrawn, for example header at 10 with 4 rows redraws 10 to 13. Collapsing near the end of a
 * long list (more than 30 rows, fewer than 30 after the group) loads the next page instead.
 * Expanding scrolls back to the header after 100 ms.
 */
class ItemTagClickListener implements View.OnClickListener {
	final ActivityMainList.NoteListAdapter adapter;
	final NoteViewHolder holder;

	ItemTagClickListener(ActivityMainList.NoteListAdapter _adapter, NoteViewHolder _holder) {
		adapter = _adapter;
		holder = _holder;
	}

	@Override
	public void onClick(View view) {
		adapter.getOuter().hideMultiSelectBar();
		long groupId = (long) view.getTag();
		int groupCount = adapter.groupCounts.get(groupId);
		int toPos = holder.position + groupCount;
		boolean secondaryDrag = adapter.groupIds.remove(groupId);
		boolean triggerNotify = true;
		if (!secondaryDrag) {
			adapter.groupIds.add(groupId);
			if (!adapter.getOuter().hasActiveFilter) {
				int itemCount = adapter.getItemCount();
				// large lists are reloaded instead of refreshing single items
				if (itemCount > 30 && itemCount - toPos < 30) {
					adapter.getOuter().hasActiveFilter = true;
					adapter.getOuter().refreshList(true);
					triggerNotify = false;
				}
			}
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new DeselectRunnable(this), 100);
		}
		if (triggerNotify) {
			for (int cnt = holder.position; cnt < toPos; cnt++) {
				adapter.notifyItemChanged(cnt);
			}
		}
	}

/**
 * Posted 100 ms after a second tap on a group tag; it passes the holder's position to the list
 * view's scrollToPosition.
 */
class DeselectRunnable implements Runnable {

	final ItemTagClickListener itemTagListener;

	DeselectRunnable(ItemTagClickListener l) {
		itemTagListener = l;
	}

	@Override
	public void run() {
		itemTagListener.adapter.getOuter().listView.scrollToPosition(itemTagListener.holder.position);
	}
}
}

/**
 * Touch handling for one list row. Dragging sideways reveals one swipe panel and snaps it open or
 * closed on release. A short tap opens the note, and holding without moving for more than a second
 * opens the editor. downTime is zeroed whenever the touch stops counting as a press.
 */
class SwipeTouchListener implements View.OnTouchListener {
	final ActivityMainList.NoteListAdapter adapter;
	final NoteViewHolder holder;
	final NoteModel note;
	float downX;
	float downY;
	boolean swiping;
	int swipeSide;
	long downTime;
	View swipeView;
	int startWidth;

	SwipeTouchListener(ActivityMainList.NoteListAdapter _adapter, NoteViewHolder _holder, NoteModel _note) {
		adapter = _adapter;
		holder  = _holder;
		note = _note;
		swiping = false;
		swipeSide = -1;
		downTime = 0;
	}

	/**
	 * Closes one panel, restores the normal separators and margin, and clears the holder's
	 * open-panel flag.
	 */
	private void resetItem(int iconSide) {
		holder.swipeSeparatorTop.setVisibility(View.GONE);
		holder.swipeSeparatorBottom.setVisibility(View.GONE);
		if (!holder.primaryDragging) {
			holder.separatorTop.setVisibility(View.VISIBLE);
		}
		if (holder.secondaryDragging) {
			holder.separatorBottom.setVisibility(View.VISIBLE);
		}
		holder.getIconViewFor(iconSide).setVisibility(View.INVISIBLE);
		holder.setSelectionFlag(iconSide, false);
		if (!adapter.grouping && AppSettings.reorderFirst != 3) {
			holder.marginView.setVisibility(View.VISIBLE);
		}
		adapter.setWidth(holder.getSwipeViewFor(iconSide), 0);
	}

	/**
	 * Opens one panel to the full dragOffset and hides the margin.
	 */
	private void revealItem(int iconSide) {
		holder.getIconViewFor(iconSide).setVisibility(View.VISIBLE);
		holder.setSelectionFlag(iconSide, true);
		holder.marginView.setVisibility(View.GONE);
		adapter.setWidth(holder.getSwipeViewFor(iconSide), adapter.getOuter().dragOffset);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A press records its start and schedules the held-press highlight for 800 ms later.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			adapter.getOuter().hideMultiSelectBar();
			downX  = event.getX();
			downY  = event.getY();
			swiping = false;
			swipeSide = holder.getSelectionState();
			downTime = new Date().getTime();
			swipeView = null;
			Handler handler = new Handler();
			handler.postDelayed(new LockedHighlightRunnable(this, view), 800);
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			float deltaXraw = downX - event.getX();
			float deltaX = Math.abs(Math.abs(downX) - Math.abs(event.getX()));
			float deltaY = Math.abs(Math.abs(downY) - Math.abs(event.getY()));
			// A mainly vertical move of more than 5 px gives the gesture to the list's scrolling,
			// and it no longer counts as a press.
			if (deltaY > 5 && deltaY > deltaX) {
				downTime = 0;
				return false;
			}
			if (deltaXraw == 0 && holder.getSelectionState() == BaseHolder.typeNone) {
				swipeSide = -1;
			}
			// Horizontal moves of more than 5 px start a swipe. A panel left open on another row
			// is closed first.
			if (deltaX > 5) {
				swiping = true;
				if (adapter.currentHolder != null && holder.position != adapter.currentHolder.position) {
					// handle previous item
					adapter.setWidth(adapter.currentHolder.swipeStartView, 0);
					adapter.setWidth(adapter.currentHolder.swipeEndView, 0);
					adapter.currentHolder.swipeSeparatorTop.setVisibility(View.GONE);
					adapter.currentHolder.swipeSeparatorBottom.setVisibility(View.GONE);
					if (!adapter.currentHolder.primaryDragging) {
						adapter.currentHolder.separatorTop.setVisibility(View.VISIBLE);
					}
					if (adapter.currentHolder.secondaryDragging) {
						adapter.currentHolder.separatorBottom.setVisibility(View.VISIBLE);
					}
				}
				adapter.currentHolder = holder;
				// The side is chosen once per swipe from its direction: right opens typeCount and
				// left opens typeNote, swapped under right-to-left layout.
				if (swipeSide == BaseHolder.typeNone) {
					if (downX - event.getX() < 0) {
						swipeSide = BaseHolder.typeCount;
						if (AppSettings.useRTL) {
							swipeSide = BaseHolder.typeNote;
						}
					} else if (deltaXraw > 0) {
						swipeSide = BaseHolder.typeNote;
						if (AppSettings.useRTL) {
							swipeSide = BaseHolder.typeCount;
						}
					}
				}
				int width;
				View touchView = holder.getSwipeViewFor(swipeSide);
				if (touchView != swipeView) {
					swipeView = touchView;
					startWidth = touchView.getLayoutParams().width;
				}
				width = startWidth;
				// The width at the start of the swipe changes by the total displacement since down
				// and is clamped to 0..dragOffset; e.g. width 150 with deltaXraw -80 on the
				// typeCount side gives 230, clamped to a dragOffset of 200.
				int diff;
				if (AppSettings.useRTL) {
					if (swipeSide == BaseHolder.typeNote) {
						diff = (int) ((width) - deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.getOuter().dragOffset) { diff = adapter.getOuter().dragOffset; }
						adapter.setWidth(touchView, diff);
					} else {
						diff = (int) ((width) + deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.getOuter().dragOffset) { diff = adapter.getOuter().dragOffset; }
						adapter.setWidth(touchView, diff);
					}
				} else {
					if (swipeSide == BaseHolder.typeCount) {
						diff = (int) ((width) - deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.getOuter().dragOffset) { diff = adapter.getOuter().dragOffset; }
						adapter.setWidth(touchView, diff);
					} else {
						diff = (int) ((width) + deltaXraw);
						if (diff < 0) { diff = 0; } else if (diff > adapter.getOuter().dragOffset) { diff = adapter.getOuter().dragOffset; }
						adapter.setWidth(touchView, diff);
					}
				}
				// show or hide icon image depending on swipe length
				if (diff < adapter.getOuter().resources.getDimension(R.dimen.icon_action)) {
					holder.getIconViewFor(swipeSide).setVisibility(View.INVISIBLE);
				} else {
					holder.getIconViewFor(swipeSide).setVisibility(View.VISIBLE);
				}
				holder.swipeSeparatorTop.setVisibility(View.VISIBLE);
				holder.swipeSeparatorBottom.setVisibility(View.VISIBLE);
				holder.separatorTop.setVisibility(View.GONE);
				holder.separatorBottom.setVisibility(View.GONE);
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			if (swiping) {
				swiping = false;
				View touchView = holder.getSwipeViewFor(swipeSide);
				int width = touchView.getLayoutParams().width;
				// Released past half of dragOffset, the panel snaps open; otherwise it closes.
				// With dragOffset 400, a width of 201 opens it.
				if (width > adapter.getOuter().dragOffset / 2) {
					revealItem(swipeSide);
				} else {
					resetItem(swipeSide);
				}
			} else {
				adapter.getOuter().hideMultiSelectBar();
				// A tap on a row with an open panel only closes both panels.
				if (holder.isFlagFor(BaseHolder.typeCount) || holder.isFlagFor(BaseHolder.typeNote)) {
					resetItem(BaseHolder.typeCount);
					resetItem(BaseHolder.typeNote);
				} else {
					Intent intent;
					// The tapped row becomes the scroll target, so the list can return to it after
					// the next reload.
					ActivityMainList.lastScrollPosition = holder.position;
					// A press held for more than a second on a note that is not archived opens the
					// editor (request 2) instead of the viewer. The held-press highlight is
					// cleared first.
					if (!note.usesSecondSortKey() && downTime > 0 && new Date().getTime() - downTime > 1000) {
						// show as editable if the user is holding down for a while
						view.getBackground().clearColorFilter();
						view.invalidate();
                        intent = new Intent(adapter.getOuter().activity, ActivityAddNote.class);
                        intent.putExtra("note_id", note.getRowId());
                        adapter.getOuter().startActivityForResult(intent, 2);
					} else {
						intent = new Intent(adapter.getOuter().getBaseContext(), ActivityShowNote.class);
						intent.putExtra("note_id", note.getRowId());
						if (AppSettings.noteNavigation) {
							intent.putExtra("navPos", holder.position);
							intent.putExtra("pinboardNav", adapter.grouping);
						}
						if (!adapter.getOuter().searchQuery2.isEmpty()) {
							// keep the search term
							intent.putExtra("searchText", adapter.getOuter().searchQuery2);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						adapter.getOuter().startActivityForResult(intent, 5);
					}
				}
                // A tap during delete selection also leaves multi-select.
                if(adapter.getOuter().deleteMode) {
                    adapter.getOuter().clearSelectionState();
                }
            }
			downTime = 0;
		} else if(swiping && event.getAction() == MotionEvent.ACTION_CANCEL) {
		    // A cancelled swipe snaps the panel open or closed the same way a release does.
		    if(swiping) {
                downTime = 0;
                swiping = false;
                View touchView = holder.getSwipeViewFor(swipeSide);
                int width = touchView.getLayoutParams().width;
                if(width > adapter.getOuter().dragOffset / 2) {
                    revealItem(swipeSide);
                } else {
                    resetItem(swipeSide);
                }
            }
		}
		return true;
	}


/**
 * Runs 800 ms after a press. If the row is still pressed, not swiping and no panel is open, it
 * briefly shows the locked background as a sign that releasing will edit. ColorResetRunnable
 * restores it 200 ms later.
 */
class LockedHighlightRunnable implements Runnable {
	final SwipeTouchListener touchListener;
	final View itemView;
	
	LockedHighlightRunnable(SwipeTouchListener l, View v) {
		touchListener = l;
		itemView = v;
	}

	@Override
	public void run() {
		if (!touchListener.swiping && touchListener.downTime > 0
				&& !touchListener.holder.isFlagFor(BaseHolder.typeCount) &&
				!touchListener.holder.isFlagFor(BaseHolder.typeNote)) {
			int newColor = ContextCompat.getColor(touchListener.adapter.getOuter().activity, R.color.colorBgLocked);
			itemView.setBackgroundColor(newColor);
			itemView.invalidate();
			Handler handler = new Handler();
			handler.postDelayed(new ColorResetRunnable(this), 200);
		}
	}

class ColorResetRunnable implements Runnable {
	final LockedHighlightRunnable lockedRunnable;
	ColorResetRunnable(LockedHighlightRunnable l) {
		lockedRunnable = l;
	}

	@Override
	public void run() {
		// Restores the row's own color: the note's style color when cell colors are on and the
		// style is enabled, otherwise the theme cell color.
		if (AppSettings.cellBgColor && lockedRunnable.touchListener.note.isStyleEnabled()) {
			int newColor = lockedRunnable.touchListener.note.getStyleSortKeyColor();
			lockedRunnable.itemView.setBackgroundColor(newColor);
		} else {
			lockedRunnable.itemView.setBackgroundColor(lockedRunnable.touchListener.adapter.getOuter().cellColor);
		}
		lockedRunnable.itemView.invalidate();
	}
}
}
}
    }
}
