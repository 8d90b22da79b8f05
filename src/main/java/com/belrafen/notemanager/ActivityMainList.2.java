package com.belrafen.notemanager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Note list screen. It also receives the callbacks of the filter, reorder, confirm, feedback,
 * premium, backup, password and folder dialogs.
 */
public class ActivityMainList extends ActivityTabManager implements FilterDialogFragment.FilterListener, ReorderDialogFragment.ReorderDialogListener, ConfirmDialogFragment.ConfirmListener, FeedbackShareDialog.FeedbackShareListener, PremiumConfirmDialog.PremiumConfirmListener, AutoBackupDialogFragment.AutoBackupDialogListener, PasswordDialog.PasswordListener, SelectFolderDialog.FolderSelectListener {
    ActivityMainList activity = this;
    Resources resources;
    NoteListAdapter listAdapter;
    NoteGridAdapter gridAdapter;
    ImageView deleteButton;
    RecyclerView emptyView;
    RecyclerView altListView;

    TextView deleteLabel;
    InputMethodManager inputMethodManager;
    SearchView searchView;
    EditText searchEditText;
    /**
     * Toggled by expandButton. updateActionButtons derives the batch bar state from it.
     */
    boolean batchValue = false;
    ImageView actionIcon2;
    int scrollThreshold = 15;
    boolean archiveActive = false;
    ImageView expandButton;
    ImageView archiveButton;
    TextView archiveLabel;
    View cancelView;
    View preferenceContainer;
    View addButtonContainer;
    String categoryFilter2 = null;
    View deleteActionBar;
    View archiveActionBar;
    String searchQuery = "";
    String normalizedQuery;
    ImageView searchIcon;
    boolean hasActiveFilter = false;
    View bottomBar;
    View filterRow2;
    boolean inTrash;
    View emptyContainer;
    View customOrderButton;
    View hintView;
    View emptyView2;
    View altHeaderView;
    boolean isDirty = false;
    View archiveView2;
    boolean dirty = false;
    int currentSortMode;
    private boolean archiveAvailable;
    boolean gridChanged = false;
    boolean customOrderActive = false;
    View dividerView;
    private boolean inFavoriteView;
    int highlightColor;
    private boolean busy;
    /**
     * Starts as "" rather than null, because the search code calls isEmpty and length on it
     * without a null check.
     */
    String searchQuery2 = "";
    boolean isFolderLoading = false;

    final void updateActionButtons() {
        if (this.inTrash && this.batchValue) {
            this.deleteButton.setImageResource(R.drawable.ic_untrash);
            this.deleteLabel.setText(R.string.restore);
        } else {
            this.deleteButton.setImageResource(R.drawable.ic_delete);
            if (AppSettings.folderLayout && AppSettings.useTrashFolder && !this.inTrash) {
                this.deleteLabel.setText(R.string.trash);
            } else {
                this.deleteLabel.setText(R.string.delete);
            }
        }
        // When archive is available, archiveActive always follows the inverse of batchValue. A
        // highlighted background marks the state in which the click handlers ignore that button.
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
        // Same pairing for the private action: while busy, isDirty follows the inverse of
        // batchValue, and archiveView2 ignores clicks while isDirty is set.
        if (this.busy) {
            this.isDirty = !this.batchValue;
        }
        if (this.isDirty) {
            this.archiveView2.setBackgroundColor(this.highlightColor);
        } else {
            this.archiveView2.setBackgroundColor(0);
        }
        // The divider is shown only in batch mode, and only when the private action is usable.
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
        if (!this.landscape) {
            // In portrait the delete bar width is set to screenHeight.
            ViewGroup.LayoutParams layoutParams = this.deleteActionBar.getLayoutParams();
            layoutParams.width = this.screenHeight;
            this.deleteActionBar.setLayoutParams(layoutParams);
        }

        this.bottomBar.findViewById(R.id.button_multi).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!AppSettings.dbEmpty) {
                    // A second tap on the multi button while the bar is showing hides it. Nothing
                    // happens while the database is empty.
                    if (ActivityMainList.this.deleteActionBar.getVisibility() == View.VISIBLE) {
                        ActivityMainList.this.animateOut(200);
                        return;
                    }

                    TranslateAnimation animation;
                    // In portrait the bar slides in from its own width to the right. In landscape
                    // it slides up from its own height below.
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

        View.OnClickListener multiClickListener = new View.OnClickListener() {
            public final void onClick(View view) {
                String tag = (String) view.getTag();

                if (tag != null) {
                    final int mode = Integer.parseInt(tag);

                    // Mode 0 always runs. Mode 1 is ignored while archiveActive is set, and mode 2
                    // is ignored while dirty is set. A tag that is not a number makes parseInt
                    // throw.
                    if (mode == 0 || (mode == 1 && !ActivityMainList.this.archiveActive) || (mode == 2 && !ActivityMainList.this.dirty)) {
                        ActivityMainList.this.animateOut(150);

                        // Runs the action 150 ms later, once the 150 ms slide-out of the bar has
                        // finished.
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.performAction(mode, false);
                            }
                        }, 150L);
                    }
                }
            }
        };

        this.deleteActionBar.findViewById(R.id.button_multi_delete).setOnClickListener(multiClickListener);
        this.archiveActionBar.findViewById(R.id.button_multi_archive).setOnClickListener(multiClickListener);
        this.filterRow2.findViewById(R.id.button_multi_move).setOnClickListener(multiClickListener);

        this.archiveView2.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!ActivityMainList.this.isDirty) {
                    ActivityMainList.this.animateOut(150);

                    // When the private filter is enabled, the action runs directly after the bar
                    // hides. Otherwise a password dialog opens first, using the first-time texts
                    // when no password is set.
                    if (AppSettings.privateFilterEnabled) {
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.performAction(3, false);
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

                            passwordDialog.h(true);
                            // If showing the dialog throws IllegalStateException, the click is
                            // dropped and nothing is shown.
                            passwordDialog.a(ActivityMainList.this.g(), "DialogPwd");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        });

        // Without the custom order purchase, the button is highlighted, and a click opens the
        // premium dialog instead of reordering.
        if (!AppSettings.customOrderOwned) {
            this.customOrderButton.setBackgroundColor(this.highlightColor);
        }

        this.customOrderButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (!ActivityMainList.this.customOrderActive) {
                    ActivityMainList.this.animateOut(150);

                    if (AppSettings.customOrderOwned) {
                        int i;

                        // Moves custom order to the front of the filter order only when it is not
                        // already first, and saves the result before the list is refreshed.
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

                            // Bubbles the entry at i down to slot 0 and keeps the other entries in
                            // their order, e.g. [2,0,5,1,3,4] becomes [5,2,0,1,3,4]. The list
                            // always has exactly six slots, matching the six values saved below.
                            for (int i2 = i; i2 > 0; i2--) {
                                Collections.swap(list, i2, i2 - 1);
                            }

                            AppSettings.saveFilterReorder(ActivityMainList.this.activity, (Integer) list.get(0), (Integer) list.get(1), (Integer) list.get(2), (Integer) list.get(3), (Integer) list.get(4), (Integer) list.get(5));
                            ActivityMainList.this.refreshList(false);
                        }

                        // applyOrder runs after the 150 ms slide-out. The grid warning is shown
                        // only when the grid changed, grid layout is on and the warning setting is
                        // still enabled.
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.applyOrder(true);

                                if (ActivityMainList.this.gridChanged && AppSettings.warningReorderGrid && AppSettings.gridLayout) {
                                    try {
                                        InfoDialog infoDialog = new InfoDialog();
                                        infoDialog.setIcon(R.drawable.ic_grid);
                                        infoDialog.setTitleAndMessage(R.string.rearrange_notes, R.string.warning_rearrange_grid);
                                        infoDialog.a(ActivityMainList.this.g(), "DialogInfo");
                                    } catch (IllegalStateException ignored) {
                                    }

                                    AppSettings.saveBooleanSetting(ActivityMainList.this.activity, 74, false);
                                }
                            }
                        }, 150L);
                    } else {
                        try {
                            PremiumConfirmDialog premiumDialog = new PremiumConfirmDialog();
                            premiumDialog.onFrequencySelected(R.string.premium_description_custom_order);
                            premiumDialog.h(true);
                            premiumDialog.a(ActivityMainList.this.activity.g(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        });

        this.expandButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ActivityMainList.this.batchValue = !ActivityMainList.this.batchValue;
                ActivityMainList.this.updateActionButtons();
            }
        });
    }

    private void setupNoteGrid() {
        int gridItemWidth;
        int gridColumns;

        // In landscape the grid always has two spans, each taking half the width left after five
        // dp12 margins.
        if (this.landscape) {
            gridItemWidth = (this.screenWidth - (AppSettings.dp12Px * 5)) / 2;
            gridColumns = 2;
        } else {
            // In portrait the item size comes from screenHeight and the available length from
            // screenWidth minus the header, footer and two margins. For example, with screenHeight
            // 1080, screenWidth 2000, dp12Px 36, dp10Px 30, dp5Px 15 and a header and footer of
            // 150 each: itemSize = 450, gridWidth = 1634, gridColumns = 3 and gridItemWidth = 514.
            int itemSize = (this.screenHeight - (AppSettings.dp12Px * 5)) / 2;
            int headerHeight = (int) this.getResources().getDimension(R.dimen.header);
            int footerHeight = (int) this.getResources().getDimension(R.dimen.footer);
            int gridWidth = this.screenWidth - headerHeight - footerHeight - AppSettings.dp12Px - AppSettings.dp10Px;

            gridColumns = gridWidth / itemSize;

            // The grid never has fewer than two spans, even when one item would not fit twice.
            if (gridColumns < 2) {
                gridColumns = 2;
            }

            gridItemWidth = (gridWidth - (gridColumns * 2 * AppSettings.dp5Px)) / gridColumns;
        }

        // Subtracts the item's own padding on both sides. In the example above, defaultLimit = 514
        // - 30 = 484.
        AppSettings.defaultLimit = gridItemWidth - (AppSettings.dp5Px * 2);

        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) this.emptyView.getLayoutManager();

        // Reuses the existing manager and only changes its span count, so an orientation change
        // does not replace it.
        if (layoutManager == null) {
            layoutManager = new StaggeredGridLayoutManager(gridColumns, StaggeredGridLayoutManager.HORIZONTAL);
        } else {
            layoutManager.j(gridColumns);
        }

        this.emptyView.setLayoutManager(layoutManager);

        this.gridAdapter = new NoteGridAdapter(this, gridItemWidth);
        this.emptyView.setAdapter(this.gridAdapter);

        this.emptyView.a(new RecyclerView.t() {
            public final void a(RecyclerView view, int newState) {
                super.a(view, newState);

                if (!ActivityMainList.this.hasActiveFilter) {
                    int firstVisible = view.e(view.getChildAt(0));
                    int itemCount = ActivityMainList.this.gridAdapter.a();

                    // Loads more once the list holds over 30 items and the first visible one is
                    // within 30 of the end. For example, with 100 items and firstVisible at 75, 25
                    // remain and the load starts. hasActiveFilter is set first so that later
                    // scroll events cannot start a second load while this one runs.
                    if (itemCount > 30 && itemCount - firstVisible < 30) {
                        ActivityMainList.this.hasActiveFilter = true;
                        ActivityMainList.this.refreshList(true);
                    }

                    // State 0 is the idle scroll state. The cancel view stays visible for 500 ms
                    // after scrolling stops.
                    if (newState == 0) {
                        new Handler().postDelayed(new Runnable() {
                            public final void run() {
                                ActivityMainList.this.cancelView.setVisibility(View.GONE);
                            }
                        }, 500L);
                    }
                }
            }

            public final void a(RecyclerView view, int dx, int dy) {
                super.a(view, dx, dy);

                ActivityMainList.this.hideMultiSelectBar();

                int firstVisible = view.e(view.getChildAt(0));

                // The cancel view appears only while scrolling back up after passing
                // scrollThreshold items. Any other scroll hides it after 500 ms.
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
                ActivityMainList.this.emptyView.h(0);
            }
        });
    }

    private void setupSearch() {
        this.findViewById(R.id.search_back_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // With a query but no matching items, back clears the query and stays in search.
                // Otherwise it leaves search and restores the header or hint, plus the add button
                // when it exists.
                if (!ActivityMainList.this.searchQuery2.isEmpty() && !ActivityMainList.this.hasItems) {
                    ActivityMainList.this.searchQuery2 = "";
                    ActivityMainList.this.searchEditText.setText("");
                    ActivityMainList.this.searchView.a("", false);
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
        this.searchView.a(this.searchQuery2, false);
        this.searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        SearchManager sm = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo si = sm.getSearchableInfo(this.getComponentName());
        this.searchView.setSearchableInfo(si);

        this.searchView.setOnQueryTextListener(new SearchView.m() {
            public final boolean a(String newText) {
                ActivityMainList.this.isDrawerOpen = false;

                // An empty text clears the query only when the previous query was one character
                // long, which is the case when the last character is deleted. Empty text arriving
                // from a longer query leaves searchQuery2 unchanged. refreshList still runs in
                // both cases.
                if (newText.isEmpty() && ActivityMainList.this.searchQuery2.length() == 1) {
                    ActivityMainList.this.searchQuery2 = newText;

                    // normalizedQuery is rebuilt only for a non-empty query. When the query
                    // becomes empty it keeps its last value.
                    if (!ActivityMainList.this.searchQuery2.isEmpty()) {
                        ActivityMainList.this.normalizedQuery = NoteUtils.accentInsensitivePattern(ActivityMainList.this.searchQuery2);
                    }

                    ActivityMainList.this.searchView.a(ActivityMainList.this.searchQuery2, false);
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

            public final boolean b(String query) {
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
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ActivityMainList.this.hideMultiSelectBar();
                ActivityMainList.this.isDrawerOpen = false;

                // With an empty query, close leaves search and hides the keyboard. With a query,
                // it only clears the text and stays in search.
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
                    ActivityMainList.this.searchView.a("", false);
                    ActivityMainList.this.isDrawerOpen = true;
                    ActivityMainList.this.refreshList(false);
                }
            }
        });

        this.searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (!ActivityMainList.this.searchView.hasFocus()) {
                    ActivityMainList.this.resetSearchView();
                }
            }
        });

        this.searchEditText.setTextSize(0, ActivityMainList.this.getResources().getDimension(R.dimen.text_sp18));
        this.searchEditText.setImeOptions(301989891);

        this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus hides the bars that would cover the results and opens the
                // keyboard. Losing focus still refreshes while the input method is active and
                // accepting text.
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
                    ActivityMainList.this.refreshSearch();
                } else if (ActivityMainList.this.inputMethodManager.isActive() && ActivityMainList.this.inputMethodManager.isAcceptingText()) {
                    ActivityMainList.this.isFolderLoading = true;
                    ActivityMainList.this.refreshSearch();
                }
            }
        });

        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Search, done and go editor actions reset the search view at once and again 100
                // ms later. Every action is reported as handled.
                if (actionId == 3 || actionId == 6 || actionId == 2) {
                    ActivityMainList.this.resetSearchView();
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

        // Search starts unfocused, and the view is reset when no query is carried over.
        this.searchView.clearFocus();

        if (this.searchQuery2.isEmpty()) {
            this.resetSearchView();
        }
    }

    /**
     * The highlighted search icon marks a non-empty query.
     */
    private void updateSearchIcon() {
        if (this.searchQuery2.isEmpty()) {
            this.searchIcon.setImageResource(R.drawable.ic_search);
        } else {
            this.searchIcon.setImageResource(R.drawable.ic_search_on);
        }
    }

    boolean isDrawerOpen = false;
    boolean hasItems = true;
}
