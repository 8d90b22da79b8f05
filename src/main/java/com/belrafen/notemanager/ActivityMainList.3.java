package com.belrafen.notemanager;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.belrafen.notemanager.model.Category;
import com.belrafen.notemanager.model.GridNoteViewHolder;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.NoteViewHolder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import java.util.List;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener,
        PremiumDialog.PremiumConfirmListener, AutoBackupDialogFragment.AutoBackupDialogListener,
        PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {

    /**
     * Static, so it is shared across instances of this activity. -1 is its initial value, and
     * filter or reorder changes reset it to 0.
     */
    static int lastScrollPosition = -1;
    private boolean archiveAvailable;
    private boolean isSimpleList;
    TextView                             multiTitle;
    Resources                            resources;
    CategoryButtonBuilder                categoryFilter;
    RecyclerView               listView,
                               altListView,
                               emptyView;
    NoteListAdapter                      listAdapter,
                                         archivedAdapter;
    NoteGridAdapter                      gridAdapter;

    View               hintView,
                       multiSelectHeader,
                       emptyView2,
                       bottomBar,
                       emptyStateView,
                       loadingView,
                       altHeaderView,
                       fabView;
    SearchView searchView;
    InputMethodManager                   inputMethodManager;
    View               emptyContainer,
                       dividerView,
                       addButtonContainer,
                       folderBadge2,
                       deleteActionBar,
                       archiveActionBar,
                       separationLine,
                       privateLabel;
    String                               pendingPassword;
    boolean                              inTrash;
    ImageView                            checkIcon,
                                         actionIcon2;
    private boolean inFavoriteView,
                    inReminderView,
                    busy;
    ActivityMainList activity = this;
    boolean            hasReminders = false;
    int                pageSize = 100;
    String             categoryFilter2 = null;
    String             searchQuery = "";
    boolean                              multiSelectMode = false,
                                         deleteMode = false,
                                         archiveSelectMode = false,
                                         archiveMode = false,
                                         privateMode = false,
                                         moveMode = false,
                                         gridChanged = false,
                                         isLoading = false,
                                         hasItems = false,
                                         pendingFadeIn = false,
                                         archiveActive = false,
                                         hasActiveFilter = false;
    /**
     * Values are note ids. clearSelectionState replaces the array rather than emptying it.
     */
    SparseArray<Long>                    selectedIds = new SparseArray<>();
    androidx.recyclerview.widget.f       itemAnimator = null;
    boolean                              isFolderLoading = false;
    String                               searchQuery2 = "";
    boolean                              isDrawerOpen = false,
                                         firstResume = true,
                                         listLoaded = false;
    private int currentFolderId = 0;

    private void setRearrangeMode(boolean isGrid) {
        gridChanged = isGrid;
        // The callback and itemAnimator are built once and then reused. dragDirs and entrys are
        // therefore fixed by the gridLayout setting at the first call.
        if (itemAnimator == null) {
            int dragDirs = 3;
            if (AppSettings.gridLayout && gridAdapter != null) {
                // grid items may also be dragged sideways
                dragDirs = 15;
            }

            int entrys = dragDirs;
            final androidx.recyclerview.widget.f.i callback = new androidx.recyclerview.widget.f.i(dragDirs, 0) {

                @Override
                public void a(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float x, float y,
                        int actionState, boolean isCurrentlyActive) {
                    super.a(c, recyclerView, viewHolder, x, y, actionState, isCurrentlyActive);
                }

                @Override
                public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
                    // The holder cast relies on the same gridLayout && gridAdapter != null test
                    // used when attaching. Grid holders have two highlight views and list holders
                    // have one. Both are hidden again here, before super.
                    if (AppSettings.gridLayout && gridAdapter != null) {
                        GridNoteViewHolder holder = (GridNoteViewHolder) viewHolder;
                        holder.highlightBorder.setVisibility(View.GONE);
                        holder.highlightSolid.setVisibility(View.GONE);
                    } else {
                        NoteViewHolder holder = (NoteViewHolder) viewHolder;
                        holder.highlightBorder.setVisibility(View.GONE);
                    }

                    super.a(recyclerView, viewHolder);
                }

                @Override
                public void a(RecyclerView recyclerView, RecyclerView.d0 viewHolder, int fromPos, RecyclerView.d0 target, int toPos, int x, int y) {
                    super.a(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                    if (AppSettings.gridLayout && gridAdapter != null) {
                        // Grid moves advance one slot at a time, calling changeOrder and a() on
                        // each neighbouring pair. For example, fromPos 5 to toPos 2 runs the pairs
                        // (5,4), (4,3), (3,2). Equal positions do nothing.
                        int targetPosition = fromPos;
                        if (fromPos > toPos) {
                            while (targetPosition > toPos) {
                                gridAdapter.changeOrder(targetPosition, targetPosition - 1);
                                gridAdapter.a(targetPosition, targetPosition - 1);
                                targetPosition--;
                            }
                        } else if (fromPos < toPos) {
                            while (targetPosition < toPos) {
                                gridAdapter.changeOrder(targetPosition, targetPosition + 1);
                                gridAdapter.a(targetPosition, targetPosition + 1);
                                targetPosition++;
                            }
                        }
                    } else {
                        // In list layout a single changeOrder call receives the f() values of both
                        // holders, unlike the stepwise grid path. The archived adapter is used
                        // while archiveMode is set.
                        if (archiveMode) {
                            archivedAdapter.changeOrder(viewHolder.f(), target.f());
                            archivedAdapter.a(viewHolder.f(), target.f());
                        } else {
                            listAdapter.changeOrder(viewHolder.f(), target.f());
                            listAdapter.a(viewHolder.f(), target.f());
                        }
                    }
                }

                @Override
                public void b(RecyclerView.d0 viewHolder, int direction) { }

                @Override
                public boolean b() {
                    return false;
                }

                @Override
                public boolean b(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
                    // Shows the highlight on the source holder. It is cleared again in the
                    // two-argument a() override.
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
                public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
                    // entrys carries the dragDirs value chosen when the callback was created.
                    return androidx.recyclerview.widget.f.f_2.c(2, entrys);
                }

                @Override
                public boolean c() {
                    return true;
                }
            };
            itemAnimator = new androidx.recyclerview.widget.f(callback);
        }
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
            folderBadge2.setVisibility(View.VISIBLE);

            // In grid layout the helper attaches to emptyView with gridAdapter. Otherwise it
            // attaches to listView with listAdapter.
            if (AppSettings.gridLayout && gridAdapter != null) {
                itemAnimator.a(emptyView);
                gridAdapter.c();
                gridAdapter.startRearrange();
            } else {
                itemAnimator.a(listView);
                listAdapter.prepareRearrange();
                listAdapter.startRearrange();
            }
        } else {
            itemAnimator.a(null);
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

            if (isSimpleList && !archivedAdapter.isEmpty()) {
                if (AppSettings.initialized) showArchivedNotesDelayed();
                else {
                    altListView.setVisibility(View.VISIBLE);
                }
            }

            folderBadge2.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            if (AppSettings.gridLayout && gridAdapter != null) {
                gridAdapter.endRearrange();
                gridAdapter.c();
                return;
            }
            if (archiveMode) {
                listAdapter.endRearrange();
                listAdapter.c();
            } else {
                listAdapter.endRearrange();
                listAdapter.c();
            }
        }
    }

    private void applyIntentFilter(Intent intent) {
        inTrash = false;

        if (intent != null) {

            // folderId takes precedence over tagFilter when both extras are present.
            if (intent.hasExtra("folderId")) {

                currentFolderId = intent.getIntExtra("folderId", 1);
                loadFolder();

            } else if (intent.hasExtra("tagFilter")) {
                // A tag intent clears the category, media, private and search filters, so the tag
                // is the only active condition.
                categoryFilter.setSelectedCategory((Category) null);
                String tagFilter = intent.getStringExtra("tagFilter");
                AppSettings.setTagFilter(tagFilter);

                // Every double quote in the tag is doubled so it stays inside the quoted LIKE
                // literal. The tag must sit between two | characters, so "ab" does not match a
                // stored "abc".
                categoryFilter2 = "tags LIKE \"%|" + String.valueOf(tagFilter).replace("\"", "\"\"") + "|%\"";
                AppSettings.resetMediaFilters();
                searchQuery = "";
                AppSettings.privateOnly = false;
                searchQuery2 = "";
                searchView.a("", false);
                emptyView2.setVisibility(View.GONE);
                if (landscape) hintView.setVisibility(View.VISIBLE);
            }
        }

        // inTrash is cleared at the top, so a tag or folder intent starts from the non-trash
        // state. This formula is repeated in the reorder handler and both copies must agree.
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

    private void animateActionBarHide(int duration) {
        if (Build.VERSION.SDK_INT < 21) {
            deleteActionBar.setVisibility(View.GONE);
        } else {
            // Landscape slides the bar down by its own height. Other orientations slide it right
            // by its own width. Below API 21 it is hidden at once without animation.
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


    private void showNormalLayout() {
        gridChanged = false;
        itemAnimator.a(null);
        if (multiSelectHeader != null) multiSelectHeader.setVisibility(View.GONE);
        // Header views are restored only when hintView exists.
        if (hintView != null) {
            if (AppSettings.folderLayout) {
                altHeaderView.setVisibility(View.VISIBLE);
                if (addButtonContainer != null) {
                    addButtonContainer.setVisibility(View.VISIBLE);
                }
            } else hintView.setVisibility(View.VISIBLE);
        }

        folderBadge2.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    final void clearSelectionState() {
        // forceUpdate must be computed before the next line clears the mode flags, because it
        // reads archiveSelectMode and privateMode. It is never true while archiveMode is set, so
        // archiveMode is reset only in the else branch below.
        boolean forceUpdate = !archiveMode && (archiveSelectMode || privateMode) && (!AppSettings.folderLayout || currentFolderId >= -1);
        multiSelectMode = deleteMode = archiveSelectMode = moveMode = privateMode = false;
        selectedIds = new SparseArray<>();

        if (isSimpleList) altListView.setVisibility(View.VISIBLE);
        if (multiSelectHeader != null) multiSelectHeader.setVisibility(View.GONE);
        if (AppSettings.folderLayout && fabView != null) {
            altHeaderView.setVisibility(View.VISIBLE);
            if(addButtonContainer != null) addButtonContainer.setVisibility(View.VISIBLE);
        } else if (hintView != null) hintView.setVisibility(View.VISIBLE);

        folderBadge2.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);

        if (forceUpdate) {
            reloadNotes(false);
        } else {
            if (archiveMode) {
                archiveMode = false;
                archivedAdapter.c();
            } else if (AppSettings.gridLayout && gridAdapter != null) gridAdapter.c();
            else if (listAdapter != null) listAdapter.c();
        }
    }

    /**
     * Polls every 300 ms while a folder is loading and the keyboard still accepts text. Each retry
     * is a new posted runnable, so there is no nested call stack. refreshNotes runs once the wait
     * ends.
     */
    private synchronized void waitForKeyboardClose() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFolderLoading && inputMethodManager.isAcceptingText()) {
                    waitForKeyboardClose();
                } else {
                    isFolderLoading = false;
                    refreshNotes();
                }
            }
        }, 300);
    }

    private void updateSearchLayout() {
        // The normal header and bottom bar return only when the search is empty and the drawer is
        // closed. In other cases the extra views are hidden only in landscape.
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

    public void enterMultiSelect(int mode, boolean isArchivedMode) {
        boolean needsUpdate = true;
        multiSelectMode = true;
        archiveMode = isArchivedMode;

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
                actionIcon2.setImageResource(archiveActive && inTrash ? R.drawable.ic_untrash : R.drawable.ic_delete);
                needsUpdate = false;
            } else if (mode == 1) { // Archive
                archiveSelectMode = true;
                actionIcon2.setImageResource(archiveActive ? R.drawable.ic_unarchive2 : R.drawable.ic_archive2);
                if (archiveMode || AppSettings.folderLayout && archiveAvailable) needsUpdate = false;
            } else if (mode == 2) { // Move
                moveMode = true;
                actionIcon2.setImageResource(R.drawable.ic_move_to_folder);
                needsUpdate = false;
            } else if (mode == 3) { // Private
                privateMode = true;
                actionIcon2.setImageResource(R.drawable.ic_private);
                if (AppSettings.folderLayout && busy) needsUpdate = false;
            } else {
                needsUpdate = false;
            }

            if (multiTitle != null) {
                // While privateLabel is visible, private selection removes the flag, so the title
                // says so.
                if (privateMode && privateLabel.getVisibility() == View.VISIBLE) {
                    multiTitle.setText(getString(R.string.multiple_selection)
                            + " (" + getString(R.string.remove) + ")");
                } else {
                    multiTitle.setText(R.string.multiple_selection);
                }
            }
        } else {
            deleteMode = mode == 0;
            archiveSelectMode = mode == 1;
            moveMode = mode == 2;
            privateMode = mode == 3;
            needsUpdate = false;
        }

        bottomBar.setVisibility(View.GONE);
        folderBadge2.setVisibility(View.VISIBLE);

        // Reload the list if needed, otherwise only refresh the visible adapter
        if (needsUpdate) {
            reloadNotes(false);
        } else if (AppSettings.gridLayout && gridAdapter != null) {
            gridAdapter.c();
        } else if (archiveMode) {
            archivedAdapter.c();
        } else {
            listAdapter.c();
        }
    }

    @Override
    public void onReminderSaved(androidx.fragment.app.c currentDialog) {
        if (FilterDialogFragment.class.equals(currentDialog.getClass())) {
            final FilterDialogFragment dialog = (FilterDialogFragment) currentDialog;
            String catsFilter = "";
            if (AppSettings.folderLayout) {
                // In folder layout, a positive folder id filters by category, and -2 selects
                // trashed notes. Other ids add no condition.
                if (currentFolderId > 0) {

                    catsFilter = "_idCat = " + currentFolderId;
                } else if (currentFolderId == -2) {
                    inTrash = true;
                    catsFilter = "trashed = 1";
                }
            } else {
                categoryFilter = dialog.categoryFilter;
                List<Category> catList = categoryFilter.getSelectedCategories();
                StringBuilder catsFilterBuilder = new StringBuilder();

                if (catList != null && !catList.isEmpty()) {
                    String negation = "";
                    String matchType = "";

                    // With filterCatOption 2 and ids 3 and 7 this yields "(_idCat <> 3 AND _idCat
                    // <> 7)", which excludes both. Any other option yields "(_idCat = 3 OR _idCat
                    // = 7)".
                    if (AppSettings.filterCatOption == 2) {
                        negation = " <> ";
                        matchType = " AND ";
                    } else {
                        negation = " = ";
                        matchType = " OR ";
                    }

                    for (int i = 0; i < catList.size(); i++) {
                        if (i == 0) {
                            catsFilterBuilder.append("(_idCat" + negation + catList.get(i).getId());
                        } else {
                            catsFilterBuilder.append(matchType + "_idCat" + negation
                                    + catList.get(i).getId());
                        }
                    }
                    catsFilterBuilder.append(")");
                }

                catsFilter = catsFilterBuilder.toString();
            }

            List<String> tags = AppSettings.getTagsList(false);
            hasActiveFilter = false;

            // hasActiveFilter becomes true only when tags are selected. A category or folder
            // condition alone leaves it false.
            if (!tags.isEmpty()) {
                hasActiveFilter = true;

                if (!catsFilter.isEmpty()) {
                    catsFilter += " AND ";
                }

                StringBuilder tagsQuery = new StringBuilder();

                for (String tag : tags) {
                    if (tagsQuery.length() > 0) {
                        tagsQuery.append(" OR ");
                    }
                    // Tags are ORed together, and the whole group is ANDed onto the category part.
                    // For example: _idCat = 4 AND (tags LIKE "%|a|%" OR tags LIKE "%|b|%").
                    tagsQuery.append("tags LIKE \"%|").append(String.valueOf(tag).replace("\"", "\"\"")).append("|%\"");
                }

                if (tagsQuery.length() > 0) {
                    catsFilter += "(" + tagsQuery.toString() + ")";
                }
            }

            // An empty condition is stored as null rather than "".
            categoryFilter2 = catsFilter.isEmpty() ? null : catsFilter;

            searchQuery = AppSettings.buildMediaFilter();

            if (listAdapter != null) {
                listAdapter.resetPosition();
            }

            clearSelectionState();
            // Scrolling restarts at the top after a filter change.
            lastScrollPosition = 0;
            reloadNotes(false);

        } else if (ReorderDialogFragment.class.equals(currentDialog.getClass())) {
            clearSelectionState();

            AppSettings.hasReminders = AppSettings.reorderFirst == 4;
            if (listAdapter != null) listAdapter.resetPosition();

            lastScrollPosition = 0;
            isSimpleList = AppSettings.showPinboard && AppSettings.reorderFirst != 2 &&
                    !inTrash && !archiveAvailable && !inFavoriteView;
            reloadNotes(false);

        } else if (ConfirmDialogFragment.class.equals(currentDialog.getClass())) {
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) currentDialog;
            NoteModel note = dialog.getNote();
            // Precedence: a single note object, then a single id above -1, then delete-all, and
            // otherwise the selected id list.
            if (note != null) {
                new DeleteNotesTask2(activity, note, null, false).execute();
            } else if (dialog.getNoteId() > -1) {
                DeleteNotesTask2 task = new DeleteNotesTask2(activity, null, null, false);
                task.setNoteId(dialog.getNoteId());
                task.execute();
            } else if (dialog.isDeleteAll())
                new DeleteNotesTask2(activity, null, null, true).execute();
            else
                new DeleteNotesTask2(activity, null, dialog.getNoteIds(), false).execute();

        } else if (FeedbackShareDialog.class.equals(currentDialog.getClass())) {
            AppSettings.scheduleRateDate(activity, 3);
            FeedbackShareDialog dialog = (FeedbackShareDialog) currentDialog;
            String note = dialog.getMessage();
            // A non-empty message is separated from the links text by a blank line.
            String feedbackString = !note.isEmpty() ? note + "\n\n" : "";
            feedbackString += getString(R.string.feedback_share_msg_links, getPackageName());
            String subject = getString(R.string.feedback_share_subject);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_DOCUMENT only exists from API 21.
            if (Build.VERSION.SDK_INT >= 21)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, feedbackString);
            // If no app can handle the share, nothing is shown.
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
            // With a password already set, the entry goes to PasswordTask with creating set to
            // false.
            if (AppSettings.hasPassword) {
                PasswordTask task = new PasswordTask();
                task.setProgressText(this, getString(R.string.processing));
                task.setCreatingPassword(this, false);
                task.execute(dialog.getPassword());
            }
            else {
                // With no password set, entry takes two steps. The first stores pendingPassword
                // and reopens the dialog with button_confirm; the second must match it. On a
                // mismatch pendingPassword is kept, so a retry compares against the same first
                // entry.
                if (dialog.getButtonText() == R.string.button_confirm) {
                    if (pendingPassword != null && pendingPassword.equals(dialog.getPassword())) {
                        PasswordTask task = new PasswordTask();
                        task.setProgressText(this, getString(R.string.processing));
                        task.setCreatingPassword(this, true);
                        task.execute(pendingPassword);
                    } else Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();

                } else {
                    // first entry: keep it and ask for confirmation
                    pendingPassword = dialog.getPassword();
                    try {
                        final PasswordDialog fragmentPwdDialog = new PasswordDialog();
                        fragmentPwdDialog.setup(R.string.private_first_title,
                                R.string.private_confirm, R.string.button_confirm);
                        fragmentPwdDialog.h(true);
                        fragmentPwdDialog.a(g(), "DialogPwd");
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        } else if (SelectFolderDialog.class.equals(currentDialog.getClass())) {
            // The values of selectedIds, taken in key order, become the note ids to move.
            final int notesSize = selectedIds.size();
            final long[] ids = new long[notesSize];
            for (int i = 0; i < notesSize; i++)
                ids[i] = selectedIds.get(selectedIds.keyAt(i));

            final MoveNotesTask task = new MoveNotesTask(activity, ids);
            task.setPosition(((SelectFolderDialog) currentDialog).getSelectedPosition());
            task.execute();
        }
    }

    protected void showArchivedNotes(List<NoteModel> notes) {
        // Notes are handed to the adapter even when empty, so an empty result leaves it with no
        // notes.
        archivedAdapter.setNotes(notes);
        if (notes.size() > 0) {
            altListView.setVisibility(View.VISIBLE);
            altListView.a(archivedAdapter, true);
            altListView.invalidate();
            int maxVisibleNotes;

            if (!landscape) {
                maxVisibleNotes = 2;
            } else {
                maxVisibleNotes = 3;
            }

            ViewGroup.LayoutParams layoutParams = altListView.getLayoutParams();

            // Up to 2 notes in portrait, or 3 in landscape, take their natural height. More notes
            // cap the list at a third of screenHeight, e.g. 1920 gives 640.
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
}
