/*
 * Activity screen for choosing which tags to filter by. It starts from the saved tag list, or from
 * the saved instance state, and shows each chosen tag as a chip the user can tap to remove. A
 * search box sends its text to NoteDatabase.getTagNames, limited by the pending category filter,
 * and tapping a suggestion moves that tag into the chosen list. OK writes the list back through
 * AppSettings.setTagLists, but only once something has changed. The selected list, the query text,
 * the changed flag and the keyboard flag are shared by all the listeners, and collapseSearch
 * returns the screen to its resting layout.
 */
package com.belrafen.notemanager;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityTagSearch extends BaseActivity implements RadioOptionsDialog.OptionSelectedListener {

    /**
     * Live list of chosen tags. It is always built as an ArrayList in onCreate, which is what lets
     * onSaveInstanceState cast it.
     */
    List<String> selectedTags;
    /**
     * Tags to show when the screen opens, from the saved bundle or from AppSettings. They are
     * copied into selectedTags by restoreSelectedTags.
     */
    List<String> tempSelectedTags;
    String query = "";
    /**
     * Set by the first add or remove. It enables the OK action and switches its colors, and it is
     * carried across recreation through the "active" bundle key.
     */
    boolean selectionChanged = false;
    /**
     * True while the keyboard is expected to be open. pollKeyboard keeps polling while it holds,
     * and collapseSearch clears it.
     */
    boolean keyboardPending = false;
    View container;
    ScrollView scrollView;
    /**
     * Null in layouts without a header. Every header/footer visibility change checks this first.
     */
    View header;
    TextView headerTitle;
    View headerButton;
    View sortButton;
    View footer;
    TextView tagTitle;
    View deleteMessage;
    View tagScroll;
    LinearLayout selectedTagsLayout;
    LinearLayout searchTagsLayout;
    SearchView searchView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;
    View okButton;
    ImageView okIcon;
    View noResultsView;
    NoteDatabase tagSearcher;
    /**
     * Null until getTagFilter first runs, then fixed for the life of the activity, so later
     * changes to AppSettings.pendingFilter are not seen here.
     */
    String cachedTagFilter = null;

    /**
     * Adding a tag that is already in the list does nothing, so restored lists with duplicates and
     * repeat taps on a suggestion produce one chip each.
     */
    private void addSelectedTag(String tag) {
        if (!selectedTags.contains(tag)) {
            selectedTags.add(tag);
            // Only a size of 1 needs the title refresh, since that is the step from the empty
            // state; at 2 or more the non-empty title is already shown.
            if (selectedTags.size() < 2) updateTagTitle();
            FrameLayout tagView = CategoryButtonBuilder.createTagView(this, tag);
            tagView.setTag(tag);
            tagView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The chip's view tag holds its tag name, so removing it needs no captured
                    // variable. A removed tag does not reappear among the suggestions until
                    // refreshSuggestions runs again.
                    selectedTags.remove((String) v.getTag());
                    selectedTagsLayout.removeView(v);
                    if (selectedTags.size() < 2) updateTagTitle();
                    if (!selectionChanged) {
                        selectionChanged = true;
                        updateButtonColors();
                    }
                }
            });
            selectedTagsLayout.addView(tagView);
        }
    }

    private void bindButtons() {
        // Cancel finishes with RESULT_OK and no data, leaving the stored tag lists as they were.
        container.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, null);
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK does nothing until the selection has changed. After that it stores the list
                // and closes.
                if (selectionChanged) {
                    AppSettings.setTagLists(true, selectedTags);
                    setResult(RESULT_OK, null);
                    finish();
                }
            }
        });
        updateButtonColors();
    }

    /**
     * Polls every 300 ms while the keyboard is expected and the input method still accepts text.
     * Once either stops, it clears the flag and collapses the search. collapseSearch clearing
     * keyboardPending ends the chain at the next tick.
     */
    private synchronized void pollKeyboard() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (keyboardPending && inputMethodManager.isAcceptingText()) {
                    pollKeyboard();
                } else {
                    keyboardPending = false;
                    collapseSearch();
                }
            }
        }, 300);
    }

    /**
     * Paints the OK button: accent colors once the selection has changed, footer or muted colors
     * before that. In dark theme with a change, only the icon tint is set, not the background.
     */
    private void updateButtonColors() {
        if (selectionChanged) {
            int accentDarkColor = AppSettings.resolveAttrColor(this, R.attr.themeColorAccentMed);
            if (AppSettings.darkTheme) {
                okIcon.setColorFilter(AppSettings.accentColor);
            } else {
                okButton.setBackgroundColor(accentDarkColor);
                if (AppSettings.isGrayBackgroundTheme()) {
                    okIcon.setColorFilter(Color.WHITE);
                } else {
                    okIcon.setColorFilter(AppSettings.accentColor);
                }
            }
        } else {
            int footerColor = AppSettings.resolveAttrColor(this, R.attr.themeColorFooter);
            if (AppSettings.darkTheme) {
                okIcon.setColorFilter(AppSettings.resolveAttrColor(this, R.attr.themeColorAccentDark));
            } else {
                okIcon.setColorFilter(AppSettings.grayColor);
            }
            okButton.setBackgroundColor(footerColor);
        }
    }

    private void bindViews() {
        container = findViewById(R.id.container);
        scrollView = container.findViewById(R.id.scroll);
        header = container.findViewById(R.id.header);
        headerTitle = container.findViewById(R.id.headerTitle);
        headerButton = findViewById(R.id.icon_header_button);
        sortButton = findViewById(R.id.icon_sort_button);
        // Layouts with a header put the sort action on the header button and hide the separate
        // sort button; layouts without one show the sort button instead. Both open the same
        // order-by dialog.
        if (header != null) {
            headerTitle.setText(R.string.filter_by_tags);
            headerButton.setVisibility(View.VISIBLE);
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseSearch();
                    String[] options = getResources().getStringArray(R.array.tag_order_by_options);
                    // show can throw IllegalStateException if the fragment manager has already
                    // saved its state; the tap is then dropped.
                    try {
                        final RadioOptionsDialog fragment = new RadioOptionsDialog();
                        fragment.setTitleRes(R.string.order_by);
                        fragment.setLabels(options);
                        fragment.setTexts(options);
                        // Key passed as is to RadioOptionsDialog.
                        fragment.setOptionKey(22);
                        fragment.show(ActivityTagSearch.this.getSupportFragmentManager(), "DialogOptions");
                    } catch (IllegalStateException e) {
                        // The dialog could not be shown; ignore
                    }
                }
            });
            sortButton.setVisibility(View.GONE);
        } else {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseSearch();
                    String[] options = getResources().getStringArray(R.array.tag_order_by_options);
                    try {
                        final RadioOptionsDialog fragment = new RadioOptionsDialog();
                        fragment.setTitleRes(R.string.order_by);
                        fragment.setLabels(options);
                        fragment.setTexts(options);
                        fragment.setOptionKey(22);
                        fragment.show(ActivityTagSearch.this.getSupportFragmentManager(), "DialogOptions");
                    } catch (IllegalStateException e) {
                        // The dialog could not be shown; ignore
                    }
                }
            });
        }
        footer = container.findViewById(R.id.footer);
        tagTitle = container.findViewById(R.id.tag_title);
        deleteMessage = container.findViewById(R.id.tag_msg_delete);
        tagScroll = container.findViewById(R.id.tag_scroll);
        selectedTagsLayout = container.findViewById(R.id.selected_tags);
        searchTagsLayout = container.findViewById(R.id.search_tags);
        searchView = (SearchView) container.findViewById(R.id.tags_searchbox);
        searchEditText = searchView.findViewById(R.id.search_src_text);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);
        // Tapping empty body space closes the search, the same as a container tap.
        findViewById(R.id.body_tag_search).setOnClickListener(new View.OnClickListener() { // Collapse on body click
            @Override
            public void onClick(View view) {
                collapseSearch();
            }
        });
        noResultsView = findViewById(R.id.search_tags_no_res);
        // The strip above OK uses the full accent in dark theme and the medium accent otherwise.
        if (AppSettings.darkTheme) {
            findViewById(R.id.decor_ok).setBackgroundColor(AppSettings.resolveAttrColor(this, R.attr.themeColorAccent));
        } else {
            findViewById(R.id.decor_ok).setBackgroundColor(AppSettings.resolveAttrColor(this, R.attr.themeColorAccentMed));
        }
    }

    /**
     * Turns the semicolon-separated ids in AppSettings.pendingFilter into a condition for
     * getTagNames. For example, "3;7" becomes "(_idCat = 3 OR _idCat = 7)". An empty pending
     * filter gives "", meaning no category limit.
     */
    private String getTagFilter() {
        if (cachedTagFilter == null) {
            String pendingFilter;
            // The assignment inside the condition reads pendingFilter once into a local and tests
            // it in the same step.
            if (!(pendingFilter = AppSettings.pendingFilter).isEmpty()) {
                String[] ids = pendingFilter.split(";");
                StringBuilder filterBuilder = new StringBuilder();
                for (String id : ids) {
                    if (filterBuilder.length() > 0) filterBuilder.append(" OR ");
                    filterBuilder.append("_idCat = ").append(id);
                }
                cachedTagFilter = "(" + filterBuilder.toString() + ")";
            } else {
                cachedTagFilter = "";
            }
        }
        return cachedTagFilter;
    }

    /**
     * Rebuilds the suggestion list from scratch on each call, and shows the no-results view only
     * when the query returns nothing.
     */
    private void refreshSuggestions() {
        searchTagsLayout.removeAllViews();
        noResultsView.setVisibility(View.GONE);

        String newQuery = query;
        // With accent-insensitive search on, the query is rewritten by NoteUtils before it reaches
        // the database.
        if (AppSettings.searchIgnoreTildes) newQuery = NoteUtils.accentInsensitivePattern(newQuery);
        List<String> tags = tagSearcher.getTagNames(newQuery, getTagFilter());
        if (tags.isEmpty()) {
            noResultsView.setVisibility(View.VISIBLE);
        } else {
            for (String tag : tags) {
                FrameLayout tagView = CategoryButtonBuilder.createTagView(this, tag);
                tagView.setTag(tag);

                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tapped suggestion leaves the suggestion list and becomes a selected
                        // chip. The first such tap also marks the selection changed and recolors
                        // OK.
                        searchTagsLayout.removeView(view);
                        collapseSearch();
                        addSelectedTag((String) view.getTag());
                        if (!selectionChanged) {
                            selectionChanged = true;
                            updateButtonColors();
                        }
                    }
                });

                searchTagsLayout.addView(tagView);
                // Layout params exist only after addView, so the bottom margin is set afterwards.
                // LinearLayout children get MarginLayoutParams, which makes the cast hold.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tagView.getLayoutParams();
                layoutParams.bottomMargin = AppSettings.dp14Px;
                tagView.setLayoutParams(layoutParams);
            }
        }
    }

    private void setupSearchBox() {
        searchView.setIconified(false);
        // The query is set before the text listener is attached, so this call triggers no refresh.
        searchView.setQuery(query, false);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

        // Search option listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String input) {
                // Deleting the last character (query of length 1, input now empty) sets query to
                // empty. A non-empty input always replaces query. An empty input when query held
                // more characters leaves query unchanged: for example, "ab" cleared at once still
                // searches "ab".
                if (input.isEmpty() && query.length() == 1) {
                    String searchText = input.replace("\"", "\u201C"); // Insert a different character
                    query = searchText;
                    searchView.setQuery(searchText, false);
                } else if (!input.isEmpty()) {
                    query = input;
                }
                refreshSuggestions();

                // Hide the rest of the content
                if (header != null) {
                    header.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }

                // The scroll is posted 200 ms later so it runs after the header and footer
                // visibility changes have been laid out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, searchView.getTop());
                    }
                }, 200);
                return true;
            }

            public boolean onQueryTextSubmit(String input) {
                query = input;
                refreshSuggestions();
                return true;
            }
        });

        ImageView searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The close button works in two steps. With text present it only clears it and
                // refreshes the suggestions; with the box already empty it hides the keyboard and
                // collapses.
                if (query.isEmpty()) { // Close if the search text is empty
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    collapseSearch();
                } else { // First clear text
                    query = "";
                    searchEditText.setText("");
                    searchView.setQuery("", false);
                    refreshSuggestions();
                }
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the search view loses focus the search is collapsed, so moving focus away
                // always restores the header and footer.
                if (searchView.hasFocus()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, searchView.getTop());
                        }
                    }, 200);
                } else {
                    collapseSearch();
                }
            }
        });

        // Set text size and IME options of the search text
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
        // These flags keep the keyboard from going full-screen in landscape and make its action
        // key a search key.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Open keyboard when searchbox receives focus
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the keyboard and starts polling so that dismissing the
                // keyboard later collapses the search. Losing focus while the keyboard still
                // accepts text also starts polling, so the collapse waits until the keyboard is
                // gone.
                if (searchEditText.hasFocus()) {
                    scrollView.scrollTo(0, searchEditText.getTop());
                    if (header != null) {
                        header.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                    }
                    inputMethodManager.showSoftInput(v.findFocus(), 0);
                    keyboardPending = true;
                    pollKeyboard();
                } else {
                    if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                        keyboardPending = true;
                        pollKeyboard();
                    }
                }
            }
        });
        // Hide keyboard and close search on search, done or go
        searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    collapseSearch();
                }
                // Returning false leaves the action to the default editor handling as well.
                return false;
            }
        });
        // Scroll to the searchbox on textbox click
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.scrollTo(0, searchView.getTop());
                if (header != null) {
                    header.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                }
            }
        });

        // The screen opens without focus in the box, and with the empty starting query it opens
        // collapsed.
        searchView.clearFocus();
        if (query.isEmpty()) collapseSearch();
    }

    /**
     * Clears any existing chips first so the layout matches tempSelectedTags. The final
     * updateTagTitle covers an empty list, where addSelectedTag never runs.
     */
    private void restoreSelectedTags() {
        selectedTagsLayout.removeAllViews();
        if (!tempSelectedTags.isEmpty()) {
            for (String tag : tempSelectedTags) {
                addSelectedTag(tag);
            }
        }
        updateTagTitle();
    }

    /**
     * With no tags, the delete hint and the chip scroller are hidden and the empty title is shown.
     */
    private void updateTagTitle() {
        if (selectedTags.isEmpty()) {
            tagTitle.setText(R.string.no_tags_selected);
            deleteMessage.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
        } else {
            tagTitle.setText(R.string.selected_tags);
            deleteMessage.setVisibility(View.VISIBLE);
            tagScroll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDialogDone(androidx.fragment.app.DialogFragment fragment) {
        // Only the order-by dialog triggers a refresh, so its choice is reflected in the
        // suggestions.
        if (RadioOptionsDialog.class.equals(fragment.getClass())) {
            refreshSuggestions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_footer_ok);
        // The shared footer layout gets this screen's body by inflating the stub before any
        // findViewById on body views.
        ViewStub bodyStub = (ViewStub) findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_tag_search);
        bodyStub.inflate();

        selectedTags = new ArrayList<>();
        // On recreation, the tags and the changed flag come from the bundle. The flag is set just
        // by the key's presence, not by its value.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempSelectedTags")) {
            tempSelectedTags = savedInstanceState.getStringArrayList("tempSelectedTags");
            selectionChanged = savedInstanceState.containsKey("active");
        } else {
            tempSelectedTags = AppSettings.getTagsList(true);
        }

        // Views must be bound before chips and the search box are built. tagSearcher is assigned
        // before refreshSuggestions, which is the first method here that queries it.
        bindViews();
        restoreSelectedTags();
        setupSearchBox();
        tagSearcher = NoteDatabase.getInstance(this);
        refreshSuggestions();
        container.setOnClickListener(new View.OnClickListener() { // Collapse on container click
            @Override
            public void onClick(View view) {
                collapseSearch();
            }
        });
        bindButtons();
        updateButtonColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen starts with the search closed and the keyboard hidden.
        collapseSearch();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The live selection is saved under the key that onCreate reads into tempSelectedTags. The
        // "active" key is written only when something changed.
        bundle.putStringArrayList("tempSelectedTags", (ArrayList) selectedTags);
        if (selectionChanged) bundle.putBoolean("active", true);
    }

    /**
     * Hides the keyboard, drops focus from the box and stops any keyboard polling. It then shows
     * the header and footer again, moves focus to the container and scrolls back to the top.
     */
    public void collapseSearch() {
        // Close search and hide the keyboard
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        searchView.clearFocus();
        keyboardPending = false;
        if (header != null) {
            header.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        }
        container.requestFocus();
        scrollView.scrollTo(0, 0);
    }
}
