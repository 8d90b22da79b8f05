/*
 * Shows a filter dialog where the user edits category, tag, archive, reminder, private and media
 * filters as working fields, then writes them into static AppSettings fields on confirm or clears
 * the pending values on cancel. onCreateDialog() seeds the working fields from a saved bundle,
 * from pending values left before a tag search, or from the applied filters. It then builds rows
 * whose click handlers flip those fields and redraw their row. The category button list needs the
 * dialog window for its width, so it is deferred until onStart() has stored the dialog and
 * onResume() builds it. Confirming calls the host's FilterListener, which onAttach() requires the
 * host to implement; folder mode hides most rows and applies category taps at once.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields hold the working copy of the filters. AppSettings gets the applied filters from
 * applyFilters(), and pending values from the tag, remove and cancel buttons.
 */
public class FilterDialogFragment extends DialogFragment {

    /**
     * Null until onStart() stores getDialog(). updateCatList() treats null as not ready yet, and
     * the click handlers that call dialog.dismiss() rely on it being set by the time the user can
     * tap.
     */
    Dialog dialog = null;
    /**
     * Set in onCreateDialog() when no helper was given; onStart() then dismisses the empty dialog.
     */
    private boolean noCatHelper = false;
    /**
     * Category filter option as matched by selectCatOption(): 0 hides the category list, while 1
     * and 2 show it. It also indexes AppSettings.categoryFilterLabels, so it must stay within that
     * array.
     */
    private int tempFilterCat;
    CategoryButtonBuilder catHelper;
    /**
     * Tag strings; the tag views remove entries by equality, so with a duplicate tag each tap
     * removes only its first occurrence.
     */
    private List<String> selectedTags = new ArrayList<>();
    private boolean useGlobalFilters = false;   // true when restoring the filters saved before the tag search
    private boolean catListPending = false;     // true when the category list waits for the dialog
    Context context;
    FilterListener listener;
    private ScrollView filterScroll;
    private View catAllOption, catOnlyOption, catExceptOption, catAllButton, selectedCatOption, catMore;
    private View catOptionsContainer;
    private TextView catSummary;
    private ImageView catMoreIcon;
    private LinearLayout catsContainer, tagContainer;
    private View tagButton;
    private TextView removeButton;
    private View tagScroll;
    private View mediaSectionRow;
    private TextView mediaHeader;
    private ImageView mediaMoreIcon;
    private View mediaTextRow, mediaPhotosRow, mediaVideosRow, mediaAudioRow, mediaFilesRow;
    private CheckBox mediaTextCheckbox, mediaPhotosCheckbox, mediaVideosCheckbox, mediaAudioCheckbox, mediaFilesCheckbox;
    private ImageView archiveFilterIcon, filterReminderIcon, privateFilterIcon;
    private CheckBox archiveFilterCheck, filterReminderCheck, privateFilterCheck;
    private TextView archiveFilterText;
    /**
     * Cycles 0, 1, 2 on each tap of the archive row; 0 means off, and 2 switches the row text to
     * the only-archived string.
     */
    private int archiveFilter;
    private boolean filterReminder;
    private boolean privateFilter;
    /**
     * Working media flags, one per media row. videoFilter belongs to the audio row and
     * mediaVideoFilter to the videos row, as the row listeners and syncMediaChecks() pair them.
     */
    private boolean textFilter, photoFilter, mediaVideoFilter, videoFilter, documentFilter;
    /**
     * Folder mode, set by markFolderMode(): hides most rows and the positive button, and makes
     * category taps apply at once.
     */
    private boolean resetForFolder = false;
    private boolean showMediaSection = true;
    private boolean hideReminderFilter = false;
    private boolean hidePrivateFilter = false;
    private boolean hideArchiveFilter = false;

    /**
     * Implemented by the host activity; onReminderSaved() is called after applyFilters() has
     * written the new filters to AppSettings.
     */
    public interface FilterListener {
        void onReminderSaved(DialogFragment dialog);
    }

    /**
     * Must be set before the dialog is built; a null helper makes onCreateDialog() return an empty
     * dialog that onStart() dismisses.
     */
    public void setCatHelper(CategoryButtonBuilder helper) {
        catHelper = helper;
    }

    /**
     * Each call sets all three flags, so at most one row is hidden: folder id -4 hides reminders,
     * -5 hides private, -6 hides archive, and any other id hides none.
     */
    void setFolderFlags(int folderId) {
        hideReminderFilter = (folderId == -4);
        hidePrivateFilter = (folderId == -5);
        hideArchiveFilter = (folderId == -6);
    }

    /**
     * Stores the dialog's working state, with the media flags packed into one int in the same
     * digit layout that onCreateDialog() decodes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tempFilterCatOption", tempFilterCat);
        outState.putString("selectedCatsString", catHelper.getSelectedIdsString());
        // Each flag takes one decimal digit: text 10000, photo 1000, mediaVideo 100, video 10,
        // document 1. With text and video on, the value is 10000 + 10 = 10010.
        int mediaFilters = 0;
        mediaFilters += 10000 * intValue(textFilter);
        mediaFilters += 1000 * intValue(photoFilter);
        mediaFilters += 100 * intValue(mediaVideoFilter);
        mediaFilters += 10 * intValue(videoFilter);
        mediaFilters += intValue(documentFilter);
        outState.putInt("tempFilterMedia", mediaFilters);
        // The folder flags go into the bundle so that the hidden rows stay hidden after recreation
        // without depending on setFolderFlags() being called on the new instance.
        outState.putBoolean("isFolderArchived", hideArchiveFilter);
        outState.putBoolean("isFolderReminder", hideReminderFilter);
        outState.putBoolean("isFolderPrivate", hidePrivateFilter);
    }

    /**
     * Must be called before onCreateDialog() runs, since row visibility and the positive button
     * are decided there.
     */
    void markFolderMode() {
        resetForFolder = true;
    }

    /**
     * Makes onCreateDialog() read the pending values the tag button stored in AppSettings instead
     * of the applied filters.
     */
    void setUseGlobalFilters() {
        useGlobalFilters = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because the category click handlers and updateCatList() read it after
        // this method returns.
        context = requireContext();

        // Without a category helper nothing can be built. An empty dialog is returned, and onStart()
        // handles the noCatHelper case once started.
        noCatHelper = (catHelper == null);
        if (noCatHelper) return new AlertDialog.Builder(context).create();

        // Loaded before updateCatList() looks categories up by id with
        // CategoryCache.getCategory().
        CategoryCache.loadCategories(NoteDatabase.getInstance(context));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogFilter = View.inflate(context, R.layout.dialog_filters, null);
        bindViews(dialogFilter);

        removeButton.setText(getString(R.string.no_res_remove).toLowerCase());

        // Three sources, in this order: a saved bundle after recreation, the pending values left
        // by the tag button, or the filters last applied.
        if (savedInstanceState != null) {
            tempFilterCat = savedInstanceState.getInt("tempFilterCatOption");
            catHelper.setSelectedFromString(savedInstanceState.getString("selectedCatsString"));
            // Decodes the digits from the highest, taking each digit off when it is set. For
            // 10010: 10010 > 9999 sets text and leaves 10; 10 is neither > 999 nor > 99; 10 > 9
            // sets video and leaves 0; 0 is not > 0, so document stays off.
            int mediaFilters = savedInstanceState.getInt("tempFilterMedia", 0);
            textFilter = (mediaFilters > 9999);
            if (textFilter) mediaFilters -= 10000;
            photoFilter = (mediaFilters > 999);
            if (photoFilter) mediaFilters -= 1000;
            mediaVideoFilter = (mediaFilters > 99);
            if (mediaVideoFilter) mediaFilters -= 100;
            videoFilter = (mediaFilters > 9);
            if (videoFilter) mediaFilters -= 10;
            documentFilter = (mediaFilters > 0);

            hideArchiveFilter = savedInstanceState.getBoolean("isFolderArchived", false);
            hideReminderFilter = savedInstanceState.getBoolean("isFolderReminder", false);
            hidePrivateFilter = savedInstanceState.getBoolean("isFolderPrivate", false);
        } else {
            if (useGlobalFilters) {
                // Restore the filters saved before opening the tag search
                tempFilterCat = AppSettings.selectedTab;
                catHelper.setSelectedFromString(AppSettings.pendingFilter);
                // getTagsList(true) reads the pending tag list and false reads the applied one,
                // matching the flag the tag button and applyFilters() pass to setTagLists().
                selectedTags = AppSettings.getTagsList(true);
                // The private value is taken only when the private filter is enabled; otherwise
                // privateFilter keeps its field default of false.
                if (AppSettings.privateFilterEnabled)
                    privateFilter = AppSettings.privateOnFilter;
                archiveFilter = AppSettings.archiveState;
                filterReminder = AppSettings.reminderFilterOn;

                // Same digit decoding as the bundle path, but it subtracts from
                // AppSettings.pendingMigrations itself. For 10010 the field is left holding 0
                // after decoding.
                textFilter = (AppSettings.pendingMigrations > 9999);
                if (textFilter) AppSettings.pendingMigrations -= 10000;
                photoFilter = (AppSettings.pendingMigrations > 999);
                if (photoFilter) AppSettings.pendingMigrations -= 1000;
                mediaVideoFilter = (AppSettings.pendingMigrations > 99);
                if (mediaVideoFilter) AppSettings.pendingMigrations -= 100;
                videoFilter = (AppSettings.pendingMigrations > 9);
                if (videoFilter) AppSettings.pendingMigrations -= 10;
                documentFilter = (AppSettings.pendingMigrations > 0);
            } else {
                // Reads the applied filters as last written by applyFilters().
                tempFilterCat = AppSettings.filterCatOption;
                catHelper.setSelectedFromString(AppSettings.defaultFilter);
                privateFilter = AppSettings.privateOnly;
                archiveFilter = AppSettings.archiveFilter;
                filterReminder = AppSettings.hasReminders;
                selectedTags = AppSettings.getTagsList(false);
                textFilter = AppSettings.textFilter;
                photoFilter = AppSettings.photoFilter;
                mediaVideoFilter = AppSettings.mediaVideoFilter;
                videoFilter = AppSettings.videoFilter;
                documentFilter = AppSettings.documentFilter;
            }
        }

        if (catHelper == null)
            catHelper = new CategoryButtonBuilder(context);

        // Set up 'remove filters' button if selected filters are not default filters
        if (((!AppSettings.folderLayout && catHelper.hasSelected()) || !selectedTags.isEmpty() ||
                (archiveFilter > 0 && !hideArchiveFilter) ||
                (filterReminder && !hideReminderFilter) ||
                (privateFilter && AppSettings.privateFilterEnabled && !hidePrivateFilter) ||
                hasSelectedFilters()) && !resetForFolder) {
            removeButton.setVisibility(View.VISIBLE);
            VectorDrawableCompat removeIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_remove_filter, removeButton.getContext().getTheme());
            removeButton.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);
            removeButton.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dp8));
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AppSettings' applied filters stay until the user confirms. Only the pending
                    // tag list, archive state and reminder values are reset here.
                    catHelper.setSelectedCategory((NoteItem) null);

                    catMoreIcon.setImageResource(R.drawable.ic_more);
                    catOptionsContainer.setVisibility(View.GONE);
                    // Collapses the category options. If option 1 or 2 still has a selection, the
                    // list is redrawn with titles; otherwise option 0 is selected, which hides the
                    // list.
                    if (tempFilterCat > 0 && catHelper.hasSelected())
                        updateCatList(true);
                    else
                        selectCatOption(0);

                    catSummary.setText(getString(R.string.filter_cat, AppSettings.categoryFilterLabels[tempFilterCat]));

                    selectedTags = new ArrayList<>();
                    AppSettings.selectedTagList = new ArrayList<>();
                    tagContainer.setVisibility(View.GONE);

                    archiveFilter = 0;
                    updateArchiveRow();

                    filterReminder = false;
                    updateReminderRow();
                    privateFilter = false;
                    // The private row views are bound only when that row is shown, so the null
                    // check skips the redraw otherwise.
                    if (privateFilterCheck != null) updatePrivateRow();
                    AppSettings.archiveState = 0;
                    AppSettings.reminderFilterOn = false;

                    removeButton.setVisibility(View.GONE);

                    // Reset media filters
                    textFilter = false;
                    photoFilter = false;
                    mediaVideoFilter = false;
                    videoFilter = false;
                    documentFilter = false;
                    resetMediaRows();
                    // Collapses the media rows and brings the checkboxes and header summary back
                    // in line with the cleared flags.
                    syncMediaChecks();
                }
            });
        }

        // With the folder layout, the category controls are hidden and setupCatOptions() is
        // skipped, so the category option listeners are not attached.
        if (AppSettings.folderLayout) {
            dialogFilter.findViewById(R.id.filter_cat_more).setVisibility(View.GONE);
            dialogFilter.findViewById(R.id.filter_cats_container).setVisibility(View.GONE);
        } else {
            setupCatOptions();
        }

        // Show the selected tags
        if (selectedTags.isEmpty()) {
            tagScroll.setVisibility(View.GONE);
        } else {
            // Each tag view removes itself and its string when tapped, and the tag strip is hidden
            // when the last one goes.
            for (String tag : selectedTags) {
                FrameLayout tagLayout = CategoryButtonBuilder.createTagView(context, tag);
                tagLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagContainer.removeView(v);
                        // The view's tag is used as the tag string, so it must equal the entry
                        // held in selectedTags.
                        selectedTags.remove((String) v.getTag());
                        if (selectedTags.isEmpty()) tagScroll.setVisibility(View.GONE);
                    }
                });
                tagContainer.addView(tagLayout);
            }
        }

        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the working state in AppSettings' pending fields, which the next dialog
                // reads when setUseGlobalFilters() was called. The media flags are packed with the
                // same digit weights as onSaveInstanceState().
                AppSettings.selectedTab = tempFilterCat;
                AppSettings.pendingFilter = catHelper.getSelectedIdsString();
                AppSettings.setTagLists(true, selectedTags);
                AppSettings.privateOnFilter = privateFilter;
                AppSettings.archiveState = archiveFilter;
                AppSettings.reminderFilterOn = filterReminder;
                AppSettings.pendingMigrations = 0;
                AppSettings.pendingMigrations += 10000 * intValue(textFilter);
                AppSettings.pendingMigrations += 1000 * intValue(photoFilter);
                AppSettings.pendingMigrations += 100 * intValue(mediaVideoFilter);
                AppSettings.pendingMigrations += 10 * intValue(videoFilter);
                AppSettings.pendingMigrations += intValue(documentFilter);

                androidx.fragment.app.FragmentActivity activity = requireActivity();
                Intent tagIntent = new Intent(activity, ActivityTagSearch.class);
                // Started on the activity with request code 6, so the result goes to the activity,
                // not to this fragment. The dialog is dismissed right after.
                activity.startActivityForResult(tagIntent, 6);
                dialog.dismiss();
            }
        });

        /*
         * Find archive and private rows and views.
         */

        View archiveRow = dialogFilter.findViewById(R.id.filter_archive);
        // The archive views are bound only when the row is shown.
        if (!hideArchiveFilter) {
            archiveFilterIcon = dialogFilter.findViewById(R.id.filter_archive_icon);
            archiveFilterCheck = dialogFilter.findViewById(R.id.filter_archive_checkbox);
            archiveFilterText = dialogFilter.findViewById(R.id.filter_archive_text);

            updateArchiveRow();
            archiveRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles 0 → 1 → 2 → 0: from 2, the increment gives 3 and 3 % 3 gives 0.
                    archiveFilter++;
                    archiveFilter %= 3;
                    updateArchiveRow();
                }
            });
        } else archiveRow.setVisibility(View.GONE);

        View reminderRow = dialogFilter.findViewById(R.id.filter_reminder);
        if (!hideReminderFilter) {
            filterReminderIcon = dialogFilter.findViewById(R.id.filter_reminder_icon);
            filterReminderCheck = dialogFilter.findViewById(R.id.filter_reminder_checkbox);
            updateReminderRow();

            reminderRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterReminder = !filterReminder;
                    updateReminderRow();
                }
            });
        } else reminderRow.setVisibility(View.GONE);

        // Private row
        View privateRow = dialogFilter.findViewById(R.id.filter_private);
        // The private row needs the feature enabled as well as not being hidden for the folder.
        if (AppSettings.privateFilterEnabled && !hidePrivateFilter) {
            privateFilterIcon = dialogFilter.findViewById(R.id.filter_private_icon);
            privateFilterCheck = dialogFilter.findViewById(R.id.filter_private_checkbox);
            updatePrivateRow();
            privateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privateFilter = !privateFilter;
                    updatePrivateRow();
                }
            });
        } else privateRow.setVisibility(View.GONE);

        // Folder mode hides every filter row except the category buttons and clears
        // showMediaSection, so the media listeners below are not attached.
        if (resetForFolder) {
            catMore.setVisibility(View.GONE);
            catOptionsContainer.setVisibility(View.GONE);
            tagButton.setVisibility(View.GONE);
            tagScroll.setVisibility(View.GONE);
            archiveRow.setVisibility(View.GONE);
            reminderRow.setVisibility(View.GONE);
            privateRow.setVisibility(View.GONE);

            showMediaSection = false;
        }

        if (showMediaSection) {
            mediaSectionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text row's visibility stands for all five media rows, which this handler
                    // and resetMediaRows() show and hide together.
                    if (mediaTextRow.getVisibility() == View.VISIBLE) {
                        // On closing, the header lists the chosen media; on opening, it shows an
                        // empty list while the checkboxes are visible.
                        updateMediaSummary(false);
                        resetMediaRows();
                    } else {
                        updateMediaSummary(true);
                        mediaMoreIcon.setImageResource(R.drawable.ic_less);
                        mediaTextRow.setVisibility(View.VISIBLE);
                        mediaPhotosRow.setVisibility(View.VISIBLE);
                        mediaVideosRow.setVisibility(View.VISIBLE);
                        mediaAudioRow.setVisibility(View.VISIBLE);
                        mediaFilesRow.setVisibility(View.VISIBLE);
                    }
                }
            });

            syncMediaChecks();

            mediaTextRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textFilter = !textFilter;
                    mediaTextCheckbox.setChecked(textFilter);
                }
            });

            mediaPhotosRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photoFilter = !photoFilter;
                    mediaPhotosCheckbox.setChecked(photoFilter);
                }
            });

            mediaVideosRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaVideoFilter = !mediaVideoFilter;
                    mediaVideosCheckbox.setChecked(mediaVideoFilter);
                }
            });

            // The audio row toggles videoFilter, the flag the audio checkbox mirrors in
            // syncMediaChecks().
            mediaAudioRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoFilter = !videoFilter;
                    mediaAudioCheckbox.setChecked(videoFilter);
                }
            });

            mediaFilesRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    documentFilter = !documentFilter;
                    mediaFilesCheckbox.setChecked(documentFilter);
                }
            });
        } else mediaSectionRow.setVisibility(View.GONE);

        TextView buttonNegative = dialogFilter.findViewById(R.id.dialog_button_negative);
        buttonNegative.setText(R.string.cancel);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the applied filters untouched and only clears the pending values
                // that the tag button may have stored.
                AppSettings.selectedTagList = new ArrayList<>();
                AppSettings.pendingFilter = "";
                AppSettings.privateOnFilter = false;
                AppSettings.archiveState = 0;
                AppSettings.reminderFilterOn = false;
                dialog.dismiss();
            }
        });

        TextView buttonPositive = dialogFilter.findViewById(R.id.dialog_button_positive);

        // In folder mode there is no confirm button; category taps call applyFilters() directly.
        if (resetForFolder)
            buttonPositive.setVisibility(View.GONE);
        else {
            buttonPositive.setText(R.string.filter);
            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilters();
                }
            });
        }

        dialogBuilder.setView(dialogFilter);
        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) dialogTitle.findViewById(R.id.dialog_title)).setText(getString(R.string.filters_title));
        dialogBuilder.setCustomTitle(dialogTitle);
        return dialogBuilder.create();
    }

    /**
     * Binds the category, tag, remove and media views that several methods share. The archive,
     * reminder and private row views are bound later, only when their rows are shown.
     */
    private void bindViews(View dialogFilter) {
        filterScroll = dialogFilter.findViewById(R.id.filter_scroll);
        catMore = dialogFilter.findViewById(R.id.filter_cat_more);
        catSummary = dialogFilter.findViewById(R.id.filter_cat_summary);
        catMoreIcon = dialogFilter.findViewById(R.id.filter_cat_more_icon);

        catOptionsContainer = dialogFilter.findViewById(R.id.filter_cat_options_container);
        catAllButton = dialogFilter.findViewById(R.id.button_filter_cat_all);

        catAllOption = dialogFilter.findViewById(R.id.filter_cat_all);
        catOnlyOption = dialogFilter.findViewById(R.id.filter_cat_only);
        catExceptOption = dialogFilter.findViewById(R.id.filter_cat_except);

        catsContainer = dialogFilter.findViewById(R.id.filter_cats_container);
        tagContainer = dialogFilter.findViewById(R.id.filter_tag_container);

        tagButton = dialogFilter.findViewById(R.id.filter_tag_button);
        tagScroll = dialogFilter.findViewById(R.id.filter_tag_scroll);

        removeButton = dialogFilter.findViewById(R.id.filter_remove);

        /*
         * Find media section views
         */

        mediaSectionRow = dialogFilter.findViewById(R.id.filter_media);
        mediaHeader = dialogFilter.findViewById(R.id.filter_media_header);
        mediaMoreIcon = dialogFilter.findViewById(R.id.filter_media_more);

        mediaTextRow = dialogFilter.findViewById(R.id.filter_media_text);
        mediaPhotosRow = dialogFilter.findViewById(R.id.filter_media_photos);
        mediaVideosRow = dialogFilter.findViewById(R.id.filter_media_videos);
        mediaAudioRow = dialogFilter.findViewById(R.id.filter_media_audio);
        mediaFilesRow = dialogFilter.findViewById(R.id.filter_media_files);

        mediaTextCheckbox = dialogFilter.findViewById(R.id.filter_media_text_checkbox);
        mediaPhotosCheckbox = dialogFilter.findViewById(R.id.filter_media_photos_checkbox);
        mediaVideosCheckbox = dialogFilter.findViewById(R.id.filter_media_videos_checkbox);
        mediaAudioCheckbox = dialogFilter.findViewById(R.id.filter_media_audio_checkbox);
        mediaFilesCheckbox = dialogFilter.findViewById(R.id.filter_media_files_checkbox);
    }

    /**
     * Starts with the options collapsed and the summary showing the current option's label.
     */
    private void setupCatOptions() {
        catSummary.setText(getString(R.string.filter_cat, AppSettings.categoryFilterLabels[tempFilterCat]));

        // Seeded with catAllButton so that the first selectCatOption() call has a view to
        // deactivate.
        selectedCatOption = catAllButton;
        catOptionsContainer.setVisibility(View.GONE);
        catMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When expanding, the summary drops the label while the options are visible, and
                // the list is drawn without titles for option 1 or 2.
                if (catOptionsContainer.getVisibility() == View.GONE) {
                    catMoreIcon.setImageResource(R.drawable.ic_less);
                    catOptionsContainer.setVisibility(View.VISIBLE);

                    // Scroll down to make visible the options container
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            filterScroll.scrollTo(0, catMore.getTop());
                        }
                    }, 100);

                    catSummary.setText(getString(R.string.filter_cat, ""));

                    if (tempFilterCat > 0) updateCatList(false);
                } else {
                    catMoreIcon.setImageResource(R.drawable.ic_more);
                    catOptionsContainer.setVisibility(View.GONE);
                    // When collapsing, a selection under option 1 or 2 is shown with titles, and
                    // an empty one falls back to option 0.
                    if (tempFilterCat > 0 && catHelper.hasSelected())
                        updateCatList(true);
                    else
                        selectCatOption(0);

                    catSummary.setText(getString(R.string.filter_cat, AppSettings.categoryFilterLabels[tempFilterCat]));
                }
            }
        });

        // Runs while dialog is still null, so for option 1 or 2 updateCatList() only marks the
        // list pending, and onResume() builds it later.
        selectCatOption(tempFilterCat);

        View.OnClickListener catFilterOption_Clicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logic for changing category filter options
                LinearLayout mainContainer = (LinearLayout) v;
                View optionLabel = mainContainer.getChildAt(0);
                int option = Integer.parseInt((String) optionLabel.getTag());
                selectCatOption(option);
            }
        };

        catAllOption.setOnClickListener(catFilterOption_Clicked);
        catOnlyOption.setOnClickListener(catFilterOption_Clicked);
        catExceptOption.setOnClickListener(catFilterOption_Clicked);
    }

    /**
     * Activates the chosen option row and deactivates the previous one. Switching to a different
     * option clears the category selection and draws the list without titles; choosing the same
     * option keeps the selection and draws titles. Going from 1 to 2 gives same == false, so the
     * selection is cleared. Index 0 hides the list and leaves the selection alone.
     */
    private void selectCatOption(int index) {
        boolean same = (tempFilterCat == index);
        tempFilterCat = index;

        if (null != selectedCatOption)
            selectedCatOption.setActivated(false);

        switch (tempFilterCat) {
            case 0:
                catAllOption.setActivated(true);
                selectedCatOption = catAllOption;
                // All categories: hide the categories container
                catsContainer.setVisibility(View.GONE);
                break;
            case 1:
                catOnlyOption.setActivated(true);
                selectedCatOption = catOnlyOption;
                if (!same)
                    catHelper.setSelectedCategory((NoteItem) null);
                updateCatList(same);
                break;
            case 2:
                catExceptOption.setActivated(true);
                selectedCatOption = catExceptOption;
                if (!same)
                    catHelper.setSelectedCategory((NoteItem) null);
                updateCatList(same);
                break;
        }
    }

    /**
     * Builds the category buttons into catsContainer, sized to the dialog's width, and gives each
     * one a click handler that toggles its selection in catHelper.
     */
    private void updateCatList(boolean titlesVisible) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        Resources resources = context.getResources();

        // Until dialog is assigned in onStart(), this only records that a layout is owed and returns.
        // S() retries it with titles visible. The window is needed for the display width.
        catListPending = (dialog == null);
        if (catListPending) return;

        Display display = null;
        Window window = dialog.getWindow();
        if (window != null) {
            display = window.getWindowManager().getDefaultDisplay();
            display.getMetrics(outMetrics);
        } else return;

        // The width is the larger of the fixed dialog width and a share of the screen width, with
        // dialog_ptj read as a percent. On a 1000 px screen, a value of 90 gives 900 px. dp30 is
        // then subtracted for the category area.
        float maxWidth = Math.max(resources.getDimension(R.dimen.dialog_width), resources.getDimension(R.dimen.dialog_ptj) * outMetrics.widthPixels / 100);
        int catAreaWidth = (int) maxWidth - (int) resources.getDimension(R.dimen.dp30);

        // Folder buttons are shown when the helper reports more visible, or in folder mode.
        boolean catFoldersVisible = catHelper.isMoreVisible() || resetForFolder;
        catHelper.layoutCategories(null, catsContainer,
                catAreaWidth, false, catFoldersVisible, titlesVisible);
        int catId;

        for (final FrameLayout catAux : catHelper.getLayouts()) {
            final TextView label = (TextView) catAux.getChildAt(0);
            // The id is whatever follows the first three characters of the label's tag; a tag that
            // is shorter, or not numeric there, throws.
            catId = Integer.parseInt(label.getTag().toString().substring(3));
            final NoteItem category = CategoryCache.getCategory(catId);

            catAux.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mutate() gives this label its own drawable state, so changing its colour and
                    // stroke does not alter other views sharing the same background.
                    GradientDrawable bcklDraw = (GradientDrawable) (((GradientDrawable) label.getBackground().getCurrent()).mutate());
                    // The activated state mirrors membership in catHelper's selection. Deselecting
                    // draws a white fill with the category's border colour; selecting draws its
                    // light fill with its stroke colour. In the light theme the elevation is dp4Px
                    // when off and dp3Px when on; in the dark theme the text colour is switched
                    // instead.
                    if (v.isActivated()) {
                        v.setActivated(false);
                        bcklDraw.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
                        bcklDraw.setStroke(AppSettings.dp5Px, category.getBorderColor());
                        label.setBackground(bcklDraw);
                        catHelper.removeSelected(Integer.valueOf(category.getNoteId()));
                        if (AppSettings.darkTheme) {
                            label.setTextColor(ContextCompat.getColor(context, R.color.textNormal));
                        } else {
                            ViewCompat.setElevation(v, AppSettings.dp4Px);
                            label.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
                        }
                    } else {
                        v.setActivated(true);
                        bcklDraw.setColor(category.getBg50Color());
                        bcklDraw.setStroke(AppSettings.dp5Px, category.getStrokeColor());
                        label.setBackground(bcklDraw);
                        catHelper.addSelected(category.getNoteId());
                        if (AppSettings.darkTheme) {
                            label.setTextColor(ContextCompat.getColor(context, R.color.textDarkGray));
                        } else ViewCompat.setElevation(v, AppSettings.dp3Px);
                    }

                    // Apply selected category filters when folder filter is on
                    if (resetForFolder) applyFilters();
                }
            });
        }
        catsContainer.setVisibility(View.VISIBLE);

        // Without the more control, the surrounding scroll view wraps its content; the parent must
        // be a ScrollView or the cast fails.
        if (!catHelper.isMoreVisible()) {
            ScrollView catParent = (ScrollView) catsContainer.getParent();
            ViewGroup.LayoutParams params = catParent.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            catParent.setLayoutParams(params);
        }

        // In folder mode the helper's selection is emptied each time the list is rebuilt, so taps
        // start from no selection.
        if (resetForFolder) {
            // Reset selected category
            catHelper.setSelectedCategory((NoteItem) null);
        }
    }

    /**
     * Builds the header text. When closing, it lists the chosen media in the fixed order text,
     * photos, videos, audio, files, separated by commas; with photos and files on, it joins those
     * two strings with ", ". With none set it uses the any string, and opening passes an empty
     * list.
     */
    private void updateMediaSummary(boolean opening) {
        String mediaFilters = "";
        if (!opening) {
            if (textFilter) mediaFilters = getString(R.string.filter_media_text);
            if (photoFilter) {
                if (!mediaFilters.isEmpty()) mediaFilters += ", ";
                mediaFilters += getString(R.string.filter_media_photos);
            }
            if (mediaVideoFilter) {
                if (!mediaFilters.isEmpty()) mediaFilters += ", ";
                mediaFilters += getString(R.string.filter_media_videos);
            }
            if (videoFilter) {
                if (!mediaFilters.isEmpty()) mediaFilters += ", ";
                mediaFilters += getString(R.string.filter_media_audio);
            }
            if (documentFilter) {
                if (!mediaFilters.isEmpty()) mediaFilters += ", ";
                mediaFilters += getString(R.string.filter_media_files);
            }
            if (mediaFilters.isEmpty())
                mediaFilters = getString(R.string.filter_media_any);
        }
        mediaHeader.setText(getString(R.string.filter_media_title, mediaFilters));
    }

    /**
     * Writes the working fields to AppSettings as the applied filters, then notifies the host and
     * dismisses. The category choice is kept only with option 1 or 2 and a selection; folder mode
     * forces option 1 with whatever is selected; otherwise categories reset to option 0 with an
     * empty id string.
     */
    private void applyFilters() {
        if (tempFilterCat > 0 && catHelper.hasSelected()) {
            AppSettings.filterCatOption = tempFilterCat;
            AppSettings.defaultFilter = catHelper.getSelectedIdsString();
        } else if (resetForFolder) {
            AppSettings.filterCatOption = 1;
            AppSettings.defaultFilter = catHelper.getSelectedIdsString();
        } else {
            AppSettings.filterCatOption = 0;
            AppSettings.defaultFilter = "";
        }

        AppSettings.archiveFilter = archiveFilter;
        AppSettings.hasReminders = filterReminder;
        AppSettings.privateOnly = privateFilter;
        AppSettings.setTagLists(false, selectedTags);
        AppSettings.textFilter = textFilter;
        AppSettings.photoFilter = photoFilter;
        AppSettings.mediaVideoFilter = mediaVideoFilter;
        AppSettings.videoFilter = videoFilter;
        AppSettings.documentFilter = documentFilter;

        // listener is set in onAttach(), so the host activity gets the callback after AppSettings
        // has been updated.
        listener.onReminderSaved(this);
        dialog.dismiss();
    }

    /**
     * Collapses the media section only; the flags and checkboxes are left as they are.
     */
    private void resetMediaRows() {
        mediaMoreIcon.setImageResource(R.drawable.ic_more);
        mediaTextRow.setVisibility(View.GONE);
        mediaPhotosRow.setVisibility(View.GONE);
        mediaVideosRow.setVisibility(View.GONE);
        mediaAudioRow.setVisibility(View.GONE);
        mediaFilesRow.setVisibility(View.GONE);
    }

    /**
     * True when any media flag is set; feeds the remove button's visibility test.
     */
    private boolean hasSelectedFilters() {
        return textFilter || photoFilter || mediaVideoFilter || videoFilter || documentFilter;
    }

    /**
     * The icon's activated state is always the inverse of the checkbox.
     */
    private void updateArchiveRow() {
        if (archiveFilter > 0) {
            archiveFilterIcon.setActivated(false);
            archiveFilterCheck.setChecked(true);
            if (archiveFilter == 2)
                archiveFilterText.setText(getString(R.string.filter_show_only_archived));
        } else {
            archiveFilterIcon.setActivated(true);
            archiveFilterCheck.setChecked(false);
            archiveFilterText.setText(getString(R.string.filter_show_archived));
        }
    }

    private void updatePrivateRow() {
        if (privateFilter) {
            privateFilterIcon.setActivated(false);
            privateFilterCheck.setChecked(true);
        } else {
            privateFilterIcon.setActivated(true);
            privateFilterCheck.setChecked(false);
        }
    }

    private void updateReminderRow() {
        if (filterReminder) {
            filterReminderIcon.setActivated(false);
            filterReminderCheck.setChecked(true);
        } else {
            filterReminderIcon.setActivated(true);
            filterReminderCheck.setChecked(false);
        }
    }

    /**
     * Returns 1 or 0 so that a flag can be multiplied by its digit weight.
     */
    private int intValue(boolean aux) {
        if (aux) return 1;
        return 0;
    }

    /**
     * Redraws the collapsed header summary and sets each checkbox from its flag.
     */
    private void syncMediaChecks() {
        updateMediaSummary(false);
        mediaTextCheckbox.setChecked(textFilter);
        mediaPhotosCheckbox.setChecked(photoFilter);
        mediaVideosCheckbox.setChecked(mediaVideoFilter);
        mediaAudioCheckbox.setChecked(videoFilter);
        mediaFilesCheckbox.setChecked(documentFilter);
    }

    /**
     * With a retained instance, clearing the dismiss message keeps the dialog from being dismissed
     * when its view is destroyed on a configuration change.
     */
    @Override
    public void onDestroyView() {
        // Drop the dismiss message before the view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Builds the category list once the dialog exists. In folder mode it is rebuilt without titles
     * on every resume; otherwise a list marked pending by updateCatList() is built once with
     * titles. The folder layout skips both.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppSettings.folderLayout) {
            if (resetForFolder) {
                updateCatList(false);
            } else if (catListPending) {
                catListPending = false;
                updateCatList(true);
            }
        }
    }

    /**
     * Stores the dialog before any method needs its window. The empty dialog made without a
     * category helper is dismissed here.
     */
    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Keep the dialog open when touched outside
            dialog.setCanceledOnTouchOutside(false);
            // Let the dialog take focus and show the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        if (noCatHelper) dismiss();
    }

    /**
     * Fails fast with a ClassCastException when the host context does not implement
     * FilterListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (FilterListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
}
