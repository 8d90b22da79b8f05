package com.belrafen.notemanager;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notemanager.model.Category;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.ThumbnailLoader;
import java.util.ArrayList;
import java.util.List;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener, PremiumDialog.PremiumListener,
        AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {
    /**
     * This is static, so the value is shared by every instance of this activity. -1 means no
     * position has been stored.
     */
    static int lastScrollPosition = -1;
    ImageView actionIcon;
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
    NoteListAdapter noteListAdapter;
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
    int defaultSortMode;
    View moveActionButton;
    View archiveView2;
    String lastQuery;
    View customOrderButton;
    View dividerView;
    View bottomBar2;
    ImageView leftIcon;
    boolean inTrash;
    ImageView checkIcon;
    private boolean inFavoriteView;
    ImageView actionIcon2;
    private boolean inReminderView;
    ImageView searchIcon;
    private boolean busy;
    /**
     * Anonymous listeners use this to reach the activity explicitly.
     */
    ActivityMainList activity = this;
    ImageView folderBadge = null;
    boolean isSimpleList = false;
    int pageSize = 100;
    int scrollThreshold = 15;
    // Filtering on category ID
    String categoryFilter2 = null;
    String searchQuery = "";
    int dragOffset = 0;
    boolean multiSelectMode = false;
    boolean deleteMode = false;
    boolean archiveMode = false;
    boolean dragging = false;
    boolean privateMode = false;
    boolean moveMode = false;
    boolean gridChanged = false;
    boolean dirty = false;
    boolean isDirty = false;
    boolean customOrderActive = false;
    boolean archiveActive = false;
    boolean batchValue = false;
    boolean archivedOnly = false;
    // Keep track of selected positions on multiselect
    SparseArray<Long> selectedIds = new SparseArray<>();
    androidx.recyclerview.widget.f itemAnimator = null;
    boolean isFolderLoading = false;
    String searchQuery2 = "";
    boolean isDrawerOpen = false;
    boolean hasItems = true;
    private DriveBackupManager backupTask = null;
    boolean pendingFadeIn = false;
    /**
     * 0 means no real folder is selected, so the header and filter show all notes.
     */
    private int currentFolderId = 0;
    private boolean firstRun = true;

    final void hideMultiSelectBar() {
        // hideDeleteBar is only called while the bar is visible, so this is cheap to call on every
        // scroll event and click.
        if (deleteActionBar.getVisibility() == View.VISIBLE) {
            hideDeleteBar(100);
        }
    }

    private void bindViews() {
        hintView = findViewById(R.id.header_tab_selector);
        altHeaderView = findViewById(R.id.header_folders);
        addButtonContainer = findViewById(R.id.header_container_collapse);
        fabView = findViewById(R.id.folders_back_button);
        multiSelectHeader = findViewById(R.id.header_multiple_selection);
        // Layouts without the multi-select header skip its listeners entirely.
        if (multiSelectHeader != null) {
            View multiBackButton = findViewById(R.id.back_button);
            multiBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMultiSelectBar();
                    // With gridChanged set, leaving multi-select goes through
                    // toggleMultiSelect(false). Otherwise only the selection is cleared.
                    if (activity.gridChanged) {
                        toggleMultiSelect(false);
                    } else {
                        resetSelection();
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
        // The search header is shown only while a query is active. In landscape the tab selector
        // takes its place when there is no query.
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
        archivedAdapter = new NoteListAdapter(this);
        archivedAdapter.hideHeaders();
        altListView.setAdapter(archivedAdapter);
        // Hide the multiselect bar while scrolling
        altListView.a(new RecyclerView.t() {
            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                // This fires on every scroll step, so hideMultiSelectBar must remain a no-op when
                // the bar is already hidden.
                super.a(recyclerView, dx, dy);
                hideMultiSelectBar();
            }
        });

        cancelView = findViewById(R.id.goto_top);
        listView = findViewById(R.id.note_list);
        emptyView = findViewById(R.id.note_grid);
        emptyContainer = findViewById(R.id.list_no_results);
        loadingView = findViewById(R.id.loading_background);

        // Folder layout shows the folder header. When fabView exists, the tab selector is hidden
        // so the two headers do not both appear.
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
        // The menu, calendar and back buttons only exist in the layout that has fabView.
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
        // The image overlay and the icon open the folders screen too. They are wired only when the
        // layout has the folder icon.
        if (folderBadge != null) {
            folderImageOverlay.setOnClickListener(folderClick);
            folderBadge.setOnClickListener(folderClick);
        }

        // Bottom bar
        deleteActionBar = findViewById(R.id.multiselect_container);
        // A click listener makes the bar clickable, so taps on empty parts of it are consumed
        // instead of reaching the views underneath.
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
            // Built-in views are not categories, so the category buttons show no selection.
            categoryFilter.setSelectedCategory(null);
            if (currentFolderId == -2) {
                inTrash = true;
                // Only the trash and real categories filter by a where clause. The other views
                // clear it here and rely on their boolean flag instead.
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
        searchView.a(searchQuery2, false);
        emptyView2.setVisibility(View.GONE);

        // fabView is only present in the folder-layout variant of the screen, where the folder
        // header must stay visible after a switch.
        if (fabView != null) {
            altHeaderView.setVisibility(View.VISIBLE);
        }

        AppSettings.dbWasEmpty = true;

        // Update folder name and icon
        updateFolderHeader();
    }

    private void performMultiAction() {
        if (selectedIds.size() > 0) {
            // Java's && binds tighter than ||, so this is archive, or private, or (delete when the
            // trash folder is in use and we are either outside the trash or batchValue is set).
            // Deleting inside the trash with batchValue false falls through to the
            // permanent-delete branch below.
            if (archiveMode || privateMode || deleteMode && AppSettings.useTrashFolder && (!inTrash || batchValue)) {
                // Archive, make private or move to trash
                int size = selectedIds.size();
                // selectedIds maps list positions to note ids, and SparseArray keeps its keys
                // sorted, so ids come out in ascending position order. For example, {7→42, 2→13}
                // gives [13, 42].
                long[] array = new long[size];
                // Reading by keyAt(i) visits every entry once. Using get(i) would treat i as a
                // position key and miss entries.
                for (int i = 0; i < size; i++) {
                    array[i] = selectedIds.get(selectedIds.keyAt(i));
                }
                MoveNotesTask moveNotesTask = new MoveNotesTask(activity, array);
                moveNotesTask.execute();
            } else if (moveMode) {
                // Move mode asks for the target folder in a dialog, and the move itself happens in
                // the dialog's callback.
                SelectFolderDialog dialog = new SelectFolderDialog();
                dialog.isEditSingle();
                // In folder layout, the folder being shown is preselected in the dialog. Special
                // views (ids of zero or below) get no preselection.
                if (AppSettings.folderLayout && currentFolderId > 0) {
                    dialog.onFrequencySelected(currentFolderId);
                }
                dialog.h(true);
                dialog.a(g(), "DialogSelectFolder");

                g().b();
            } else if (deleteMode) {
                // Delete permanently
                try {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    int contentMessage = R.string.dialog_delete_note;
                    // A single note is passed as an object so the dialog can work with that note.
                    // Several notes are passed only as ids, with the plural message.
                    if (selectedIds.size() == 1) {
                        dialog.setReminderOwner(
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
                    dialog.onFrequencySelected(R.drawable.ic_delete);
                    dialog.h(true);
                    dialog.a(activity.g(), "DialogConfirm");
                } catch (IllegalStateException e) {
                    // The dialog cannot be shown in the current state
                }
            }
        } else {
            // Running the action with nothing selected just leaves selection mode.
            resetSelection();
        }
    }

    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // Lock private notes again
                    KeyguardManager kgm = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                    // This only locks when the keyguard is actually showing, so a screen-off that
                    // does not lock the device keeps private notes open.
                    if (kgm == null || !kgm.inKeyguardRestrictedInputMode()) {
                        return;
                    }
                    // The flags are changed only if the private filter was on. Otherwise a
                    // screen-off leaves all settings untouched.
                    if (AppSettings.privateFilterEnabled) {
                        AppSettings.privateFilterEnabled = false;
                        AppSettings.dbWasEmpty = true;
                        AppSettings.initialized = true;
                        AppSettings.reserved = true;
                    }
                }
            }
        };
        // The receiver is registered on the application context, so it outlives this activity and
        // is not tied to its lifecycle.
        getApplicationContext().registerReceiver(screenOffReceiver, filter);
    }

    private void resetFolderState() {
        hideMultiSelectBar();
        // In folder layout the selected folder is kept, and only the other filters below are
        // cleared.
        if (!AppSettings.folderLayout) {
            categoryFilter.setSelectedCategory(null);
            categoryFilter2 = null;
        }
        AppSettings.setTagFilter("");
        // No media filtering
        AppSettings.resetMediaFilters();
        // No search filter
        searchQuery = "";
        AppSettings.archiveFilter = 0;
        AppSettings.hasReminders = false;
        AppSettings.privateOnly = false;
        // The list is reloaded after all filters are reset, so it reflects the cleared state.
        refreshList(false);
    }

    /**
     * Make a database call to keep track of the number of notes with priority > 0
     */
    private void loadPriorityNotes() {
        // The where clause also applies the private-notes condition, so hidden notes are not
        // counted while the private filter is off.
        List<String> whereConditions = new ArrayList<>();
        whereConditions.add("priority > 0");
        whereConditions.add("archived = 0");
        whereConditions.add("trashed = 0");
        whereConditions.add(AppSettings.getPrivateWhere());

        LoadNotesTask findNotesTask = new LoadNotesTask(activity, whereConditions);
        findNotesTask.execute();
    }

    private void updateFolderHeader() {
        // A layout without a folder header has no folder_title, and then nothing in the header is
        // touched.
        TextView view = folderTitle;
        if (view != null) {
            int folderId = currentFolderId;
            if (folderId > 0) {
                Category category = CategoryCache.getCategory(folderId);
                folderTitle.setText(category.getName());
                if (category.hasImage()) {
                    ThumbnailLoader loader = new ThumbnailLoader();
                    // The image type decides which loader source is used: type 3 and type 10 each
                    // have their own source, and every other type goes through setSource.
                    if (category.getImageType() == 3) {
                        loader.setFileSource(activity, category.getImagePath(), AppSettings.thumbnailSize, true);
                    } else if (category.getImageType() == 10) {
                        loader.setMediaSource(activity, category.getImagePath(), AppSettings.thumbnailSize, true);
                    } else {
                        loader.setSource(activity, category.getImagePath(), AppSettings.thumbnailSize, false, true);
                    }
                    loader.prepare();
                    loader.execute(new ImageView[]{folderImage});
                    // An image replaces the icon, ring and initials, so only the image and its
                    // overlay remain visible.
                    folderBadge.setVisibility(View.GONE);
                    folderIconRing.setVisibility(View.GONE);
                    colorPreview.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.VISIBLE);
                } else if (category.hasInitials()) {
                    folderImage.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.GONE);
                    folderBadge.setVisibility(View.GONE);
                    folderIconRing.setVisibility(View.VISIBLE);
                    colorPreview.setVisibility(View.VISIBLE);
                    colorPreview.setText(category.getInitials());
                    // Backgrounds are recoloured only after the first run. mutate() gives this
                    // view its own drawable state, so the tint does not spread to other views that
                    // share the same background resource.
                    if (!firstRun) {
                        GradientDrawable drawable = (GradientDrawable) colorPreview.getBackground().getCurrent().mutate();
                        drawable.setColor(category.getColor());
                        colorPreview.setBackground(drawable);
                    }
                } else {
                    folderImage.setVisibility(View.GONE);
                    folderImageOverlay.setVisibility(View.GONE);
                    colorPreview.setVisibility(View.GONE);
                    folderBadge.setImageResource(category.getIconResource());
                    folderBadge.setVisibility(View.VISIBLE);
                    folderBadge.setColorFilter(folderIconTint);
                    folderIconRing.setVisibility(View.VISIBLE);
                    if (!firstRun) {
                        GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                        drawable.setColor(category.getColor());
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
                folderBadge.setColorFilter(trashIconTint);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    // In the dark theme the trash ring takes the icon tint colour instead of the
                    // trash colour.
                    if (AppSettings.darkTheme) {
                        drawable.setColor(folderIconTint);
                    } else {
                        drawable.setColor(trashFolderColor);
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
                folderBadge.setColorFilter(folderIconTint);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(priorityFolderColor);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -4) {
                view.setText(R.string.folder_reminder);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_alarm);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(folderIconTint);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(defaultFolderColor);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -5) {
                view.setText(R.string.folder_private);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_private_small);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(folderIconTint);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(privateFolderColor);
                    folderBadge.setBackground(drawable);
                }
            } else if (folderId == -6) {
                view.setText(R.string.folder_archived);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_archive2);
                folderBadge.setVisibility(View.VISIBLE);
                folderBadge.setColorFilter(folderIconTint);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(archivedFolderColor);
                    folderBadge.setBackground(drawable);
                }
            } else {
                view.setText(R.string.all_notes);
                folderImage.setVisibility(View.GONE);
                folderImageOverlay.setVisibility(View.GONE);
                colorPreview.setVisibility(View.GONE);
                folderBadge.setImageResource(R.drawable.ic_app_nm);
                folderBadge.setVisibility(View.VISIBLE);
                // The all-notes icon is drawn in its own colours, so any tint left over from a
                // previous folder is cleared.
                folderBadge.setColorFilter(null);
                folderIconRing.setVisibility(View.VISIBLE);
                if (!firstRun) {
                    GradientDrawable drawable = (GradientDrawable) folderBadge.getBackground().getCurrent().mutate();
                    drawable.setColor(defaultFolderColor);
                    folderBadge.setBackground(drawable);
                }
            }
        }
    }
}
