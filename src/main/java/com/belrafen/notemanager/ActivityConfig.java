package com.belrafen.notemanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Both dialog callbacks, onDialogDone and onReminderSaved, end in onReminderSaved, so every dialog
 * this screen opens reports back to one dispatcher; the bottom tabs come from ActivityTabManager
 * through setupTabs in onCreate.
 */
public class ActivityConfig extends ActivityTabManager implements CheckboxesDialogFragment.CheckboxesDialogListener, ConfirmDialogFragment.ConfirmListener, PasswordDialog.PasswordListener, RadioOptionsDialog.OptionSelectedListener, PremiumDialog.PremiumListener {
    /**
     * Lets the anonymous listeners below pass the activity, where a plain this would be the
     * listener object itself.
     */
    ActivityConfig activity = this;
    private CheckBox privateCheckbox;
    private View privateView;
    private TextView colorSchemeText;
    private String[] colorSchemeLabels;
    private String[] layoutOptions;
    private TextView layoutText;
    private View showHeadersView;
    private TextView titleStyleText;
    private TextView textStyleText;
    private TextView listStyleText;
    private View noteCatsView;
    /**
     * Theme accent colour, resolved in onCreate before setupListOptions reads it for the layout
     * label.
     */
    int accentColor;
    /**
     * Grid flag as this screen last applied it; the layout dialog branch of onReminderSaved
     * compares it with AppSettings.gridLayout to tell whether the layout really changed.
     */
    private boolean layoutWasGrid;

    /**
     * First password typed while no password exists; kept until the confirm dialog's entry is
     * compared against it.
     */
    private String pendingPassword = null;
    /**
     * Static, so it is shared by every ActivityConfig instance, and dismissProgressDialog called
     * on any of them closes it.
     */
    static ProgressDialog progressDialog;
    /**
     * Raised by PathsLoaderTask once both path labels are filled, so later expansions of the media
     * section skip the load.
     */
    private boolean pathsLoaded = false;

    /**
     * Read from the launchPwdDialog intent extra in onCreate or onNewIntent and consumed once in
     * onResume.
     */
    private boolean launchPwdDialog = false;

    /**
     * Creates a new dialog on every call and stores it in the shared field; the message is wrapped
     * in a span so it is drawn at the absolute size AppSettings.text16Px. An IllegalStateException
     * from showing is swallowed, which can leave the field holding a dialog that is not on screen.
     */
    private void showProgressDialog(String msg) {
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString text = new SpannableString(msg);
            text.setSpan(new AbsoluteSizeSpan(AppSettings.text16Px), 0, text.length(), 0);
            progressDialog.setMessage(text);
            progressDialog.show();
        }catch (IllegalStateException ignored){}
    }

    /**
     * Builds the collapsible list section. The header's activated state is the open flag: each
     * click toggles it, then shows or hides the container and swaps the more/less icon. The
     * section starts collapsed because both the container and the activated flag are reset here.
     */
    private void setupListOptions(){
        final ImageView moreIcon = findViewById(R.id.config_list_options_more);
        final View head = findViewById(R.id.config_list_options);
        final View opts = findViewById(R.id.config_list_options_container);
        opts.setVisibility(View.GONE);
        head.setActivated(false);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    opts.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.ic_less);
                }else {
                    opts.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });

        // use folders
        final CheckBox useFoldersCheckbox = findViewById(R.id.config_use_folders_checkbox);
        // trash folder
        final View trash = findViewById(R.id.config_trash);
        //folder shortcuts
        final View shorts = findViewById(R.id.config_folder_shortcuts);
        // show folder count
        final View folderCount = findViewById(R.id.config_folder_count);
        // compact folders
        final View compactFolders = findViewById(R.id.config_compact_folders);

        // The click listener sits on the surrounding row, and the checkbox only shows the current
        // value.
        useFoldersCheckbox.setChecked(AppSettings.folderLayout);
        findViewById(R.id.config_use_folders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the negated current value under key 59, then reads
                // AppSettings.folderLayout back for the checkbox, so the box shows whatever the
                // save left in that field.
                AppSettings.saveBooleanSetting(activity, 59, !AppSettings.folderLayout);
                useFoldersCheckbox.setChecked(AppSettings.folderLayout);
                // Both flags are raised on every toggle, in either direction.
                AppSettings.dbWasEmpty = true;
                AppSettings.needsRestart = true;
                // show || hide
                if(AppSettings.folderLayout) {
                    trash.setVisibility(View.VISIBLE);
                    shorts.setVisibility(View.VISIBLE);
                    // When reorderFirst is 0 the first two reorder slots are swapped and saved, so
                    // for example (0, 3, 1, 2, 4, 5) becomes (3, 0, 1, 2, 4, 5); the other four
                    // slots keep their places.
                    if(AppSettings.reorderFirst == 0) AppSettings.saveFilterReorder(activity, AppSettings.reorderSecond, AppSettings.reorderFirst, AppSettings.reorderThird, AppSettings.reorderFourth, AppSettings.reorderFifth, AppSettings.reorderSixth);
                    folderCount.setVisibility(View.VISIBLE);
                    compactFolders.setVisibility(View.VISIBLE);
                    // The note category row is the inverse of folder mode, hidden while folders
                    // are on and shown otherwise, the same rule setupNoteOptions applies when the
                    // screen is built.
                    noteCatsView.setVisibility(View.GONE);
                } else {
                    trash.setVisibility(View.GONE);
                    shorts.setVisibility(View.GONE);
                    folderCount.setVisibility(View.GONE);
                    compactFolders.setVisibility(View.GONE);
                    noteCatsView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Initial visibility of the four folder-only rows, following the same rule as the listener
        // above; noteCatsView is left to setupNoteOptions.
        if(AppSettings.folderLayout) {
            trash.setVisibility(View.VISIBLE);
            shorts.setVisibility(View.VISIBLE);
            folderCount.setVisibility(View.VISIBLE);
            compactFolders.setVisibility(View.VISIBLE);
        } else {
            trash.setVisibility(View.GONE);
            shorts.setVisibility(View.GONE);
            folderCount.setVisibility(View.GONE);
            compactFolders.setVisibility(View.GONE);
        }

        // use trash folder
        final CheckBox trashCheckbox = findViewById(R.id.config_trash_checkbox);
        trashCheckbox.setChecked(AppSettings.useTrashFolder);
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles key 60 and raises reserved, unlike the folder toggle, which raises
                // dbWasEmpty and needsRestart.
                AppSettings.saveBooleanSetting(activity, 60, !AppSettings.useTrashFolder);
                trashCheckbox.setChecked(AppSettings.useTrashFolder);
                AppSettings.reserved = true;
            }
        });
        // folder shortcuts
        final CheckBox showFolderShorts = findViewById(R.id.config_folder_shortcuts_checkbox);
        showFolderShorts.setChecked(AppSettings.showFolderShortcuts);
        shorts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern under key 64, also raising reserved.
                AppSettings.saveBooleanSetting(activity, 64, !AppSettings.showFolderShortcuts);
                showFolderShorts.setChecked(AppSettings.showFolderShortcuts);
                AppSettings.reserved = true;
            }
        });
        // compact folders
        final CheckBox compactFolders1 = findViewById(R.id.config_compact_folders_checkbox);
        compactFolders1.setChecked(AppSettings.compactFolders);
        compactFolders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 70, !AppSettings.compactFolders);
                compactFolders1.setChecked(AppSettings.compactFolders);
                AppSettings.reserved = true;
            }
        });

        //List layout
        final View layoutSelector = findViewById(R.id.config_layout);
        // The label uses accentColor, so onCreate must resolve it before calling this method.
        layoutText = findViewById(R.id.config_layout_text_option);
        layoutText.setTextColor(accentColor);
        layoutOptions = getResources().getStringArray(R.array.config_layouts);
        // Snapshot of the grid flag taken when the screen is built; onReminderSaved compares
        // against it after the layout dialog closes.
        layoutWasGrid = AppSettings.gridLayout;
        updateLayoutLabel();
        layoutSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Option key 30 routes the answer to the layout branch of onReminderSaved;
                    // labels and texts share one array, which updateLayoutLabel indexes with 1 for
                    // grid and 0 otherwise.
                    RadioOptionsDialog dialog = new RadioOptionsDialog();
                    dialog.setTitleRes(R.string.config_layout_title);
                    dialog.setLabels(layoutOptions);
                    dialog.setTexts(layoutOptions);
                    dialog.setOptionKey(30);
                    dialog.setCancelable(true);
                    // DialogFragment.show commits a fragment transaction, which throws
                    // IllegalStateException once the activity state is saved; catching it makes
                    // such a tap do nothing.
                    dialog.show(ActivityConfig.this.getSupportFragmentManager(), "DialogOptions");
                }catch (IllegalStateException ignored){}
            }
        });

        // show list headers
        showHeadersView = findViewById(R.id.config_show_list_headers);
        final CheckBox showListHeaders = findViewById(R.id.config_show_list_headers_checkbox);
        showListHeaders.setChecked(AppSettings.showListHeaders);
        showHeadersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 49, !AppSettings.showListHeaders);
                showListHeaders.setChecked(AppSettings.showListHeaders);
            }
        });
        // Headers are not offered in grid layout; the layout branch of onReminderSaved applies the
        // same rule after a change.
        if(AppSettings.gridLayout) {
            showHeadersView.setVisibility(View.GONE);
        } else {
            showHeadersView.setVisibility(View.VISIBLE);
        }

        // show pinboard
        View show_pinboard = findViewById(R.id.config_pinboard);
        final CheckBox pinboardCheckbox = findViewById(R.id.config_pinboard_checkbox);
        pinboardCheckbox.setChecked(AppSettings.showPinboard);
        show_pinboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 13, !AppSettings.showPinboard);
                pinboardCheckbox.setChecked(AppSettings.showPinboard);
                // The pinboard toggle, key 13, raises pendingReload instead of dbWasEmpty.
                AppSettings.pendingReload = true;
            }
        });

        // show folder count
        final CheckBox folderCountCbox = findViewById(R.id.config_folder_count_checkbox);
        folderCountCbox.setChecked(AppSettings.showFolderCount);
        folderCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folder count toggle under key 66, raising reserved like the other folder-only
                // rows.
                AppSettings.saveBooleanSetting(activity, 66, !AppSettings.showFolderCount);
                folderCountCbox.setChecked(AppSettings.showFolderCount);
                AppSettings.reserved = true;
            }
        });

        // show previous/next note buttons
        final CheckBox prevNextCbox = findViewById(R.id.config_note_navigation_checkbox);
        prevNextCbox.setChecked(AppSettings.noteNavigation);
        findViewById(R.id.config_note_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 67, !AppSettings.noteNavigation);
                prevNextCbox.setChecked(AppSettings.noteNavigation);
                // The flag is raised only when navigation is switched on. Switching navigation
                // off keeps any dbWasEmpty raised earlier by another option.
                AppSettings.dbWasEmpty |= AppSettings.noteNavigation;
            }
        });

        // show note text snippet
        final CheckBox noteTextSnippetCbox = findViewById(R.id.config_notetext_snippet_checkbox);
        noteTextSnippetCbox.setChecked(AppSettings.showNoteTextSnippet);
        findViewById(R.id.config_notetext_snippet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 68, !AppSettings.showNoteTextSnippet);
                noteTextSnippetCbox.setChecked(AppSettings.showNoteTextSnippet);
                // Raises dbWasEmpty in both directions, unlike the navigation toggle above.
                AppSettings.dbWasEmpty = true;
            }
        });

        // set list item background color
        final CheckBox useCellBgColorCbox = findViewById(R.id.config_list_note_bgcolor_checkbox);
        useCellBgColorCbox.setChecked(AppSettings.cellBgColor);
        findViewById(R.id.config_list_note_bgcolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Key 72; like the snippet row, any change raises dbWasEmpty.
                AppSettings.saveBooleanSetting(activity, 72, !AppSettings.cellBgColor);
                useCellBgColorCbox.setChecked(AppSettings.cellBgColor);
                AppSettings.dbWasEmpty = true;
            }
        });
    }

    /**
     * Builds the collapsible note section with the same header pattern as the list section, plus
     * three default style rows that open ActivityTextStyle for a result.
     */
    private void setupNoteOptions(){
        // expandable section
        final ImageView moreIcon = findViewById(R.id.config_note_options_more);
        final View head = findViewById(R.id.config_note_options);
        final View opts = findViewById(R.id.config_note_options_container);
        opts.setVisibility(View.GONE);
        head.setActivated(false);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    opts.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.ic_less);
                }else {
                    opts.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });

        // default title style
        titleStyleText = findViewById(R.id.default_style_title);
        // The sample text is drawn in the stored default title style.
        NoteUtils.applyStyle(activity, AppSettings.defaultTitleStyle, titleStyleText);
        View.OnClickListener titleStyleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only owners of the text styles pack reach the editor; others get a
                // PremiumDialog, whose answer onReminderSaved turns into an ActivityPremium
                // launch.
                if (AppSettings.textStylesOwned) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // onActivityResult reads the section extra back from the result to pick the
                    // row and key, and request code 23 is the one it handles; section 0 pairs with
                    // defaultTitleStyle and titleStyleText.
                    intent.putExtra("section", 0);
                    intent.putExtra("textStyle", AppSettings.defaultTitleStyle);
                    intent.putExtra("requireConfirm", true);
                    startActivityForResult(intent, 23);
                } else {
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        };
        titleStyleText.setOnClickListener(titleStyleClick);
        // The style icon shares the listener, so both views open the same editor.
        findViewById(R.id.style_title_icon).setOnClickListener(titleStyleClick);

        // default text style
        textStyleText = findViewById(R.id.default_style_text);
        NoteUtils.applyStyle(activity, AppSettings.defaultTextStyle, textStyleText);
        View.OnClickListener textStyleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.textStylesOwned) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Section 1 pairs with defaultTextStyle and textStyleText; a returned style is
                    // saved under key 44.
                    intent.putExtra("section", 1);
                    intent.putExtra("textStyle", AppSettings.defaultTextStyle);
                    intent.putExtra("requireConfirm", true);
                    startActivityForResult(intent, 23);
                } else {
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        };
        textStyleText.setOnClickListener(textStyleClick);
        findViewById(R.id.style_text_icon).setOnClickListener(textStyleClick);

        // default list style
        listStyleText = findViewById(R.id.default_style_list);
        NoteUtils.applyStyle(activity, AppSettings.defaultListStyle, listStyleText);
        View.OnClickListener listStyleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.textStylesOwned) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Section 2 pairs with defaultListStyle and listStyleText; a returned style is
                    // saved under key 45.
                    intent.putExtra("section", 2);
                    intent.putExtra("textStyle", AppSettings.defaultListStyle);
                    intent.putExtra("requireConfirm", true);
                    startActivityForResult(intent, 23);
                } else {
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        };
        listStyleText.setOnClickListener(listStyleClick);
        findViewById(R.id.style_list_icon).setOnClickListener(listStyleClick);

        //Show big images
        final CheckBox bigImagesCheckbox = findViewById(R.id.config_big_images_checkbox);
        bigImagesCheckbox.setChecked(AppSettings.bigImages);
        findViewById(R.id.config_big_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain toggle under key 65 with no extra flag raised.
                AppSettings.saveBooleanSetting(activity, 65, !AppSettings.bigImages);
                bigImagesCheckbox.setChecked(AppSettings.bigImages);
            }
        });

        //Checked checklist items
        final CheckBox checklistDoneCheckbox = findViewById(R.id.config_checklist_done_checkbox);
        checklistDoneCheckbox.setChecked(AppSettings.checkedListAtBottom);
        findViewById(R.id.config_checklist_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain toggle under key 57; the rows down to the category selector follow the
                // same save-then-redraw pattern.
                AppSettings.saveBooleanSetting(activity, 57, !AppSettings.checkedListAtBottom);
                checklistDoneCheckbox.setChecked(AppSettings.checkedListAtBottom);
            }
        });

        //Show word count
        final CheckBox showWordCountCbox = findViewById(R.id.config_note_word_count_checkbox);
        showWordCountCbox.setChecked(AppSettings.showWordCount);
        findViewById(R.id.config_word_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 53, !AppSettings.showWordCount);
                showWordCountCbox.setChecked(AppSettings.showWordCount);
            }
        });

        //Show date/time
        final CheckBox showNoteDateCbox = findViewById(R.id.config_note_date_checkbox);
        showNoteDateCbox.setChecked(AppSettings.showNoteDate);
        findViewById(R.id.config_note_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 69, !AppSettings.showNoteDate);
                showNoteDateCbox.setChecked(AppSettings.showNoteDate);
            }
        });

        //Show note category selector
        final CheckBox showNoteCatsCbox = findViewById(R.id.config_note_cats_checkbox);
        showNoteCatsCbox.setChecked(AppSettings.showNoteCategorySelector);
        // This listener is attached to noteCatsView, which onCreate assigns before calling this
        // method; if it were still null this line would throw a NullPointerException.
        noteCatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 50, !AppSettings.showNoteCategorySelector);
                showNoteCatsCbox.setChecked(AppSettings.showNoteCategorySelector);
            }
        });
        // Same folder rule as the toggle in setupListOptions: the category row is shown only when
        // folders are off.
        if(AppSettings.folderLayout) {
            noteCatsView.setVisibility(View.GONE);
        } else {
            noteCatsView.setVisibility(View.VISIBLE);
        }

        //Show media button labels
        final CheckBox showMediaButtonLabelsCbox = findViewById(R.id.config_note_media_labels_checkbox);
        showMediaButtonLabelsCbox.setChecked(AppSettings.showMediaButtonLabels);
        findViewById(R.id.config_note_media_labels).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 51, !AppSettings.showMediaButtonLabels);
                showMediaButtonLabelsCbox.setChecked(AppSettings.showMediaButtonLabels);
            }
        });

        //Limit EditText height
        final CheckBox limitHeightCheckbox = findViewById(R.id.advanced_limit_height_checkbox);
        limitHeightCheckbox.setChecked(AppSettings.limitEditTextHeight);
        findViewById(R.id.advanced_limit_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 24, !AppSettings.limitEditTextHeight);
                limitHeightCheckbox.setChecked(AppSettings.limitEditTextHeight);
            }
        });

        // hide non-text content
        final CheckBox hideWhileEditingCheckbox = findViewById(R.id.advanced_hide_checkbox);
        hideWhileEditingCheckbox.setChecked(AppSettings.hideNontext);
        findViewById(R.id.advanced_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(activity, 26, !AppSettings.hideNontext);
                hideWhileEditingCheckbox.setChecked(AppSettings.hideNontext);
            }
        });

        //set note background color
        final CheckBox useNoteBgColorCbox = findViewById(R.id.config_note_bgcolor_checkbox);
        useNoteBgColorCbox.setChecked(AppSettings.noteBgColor);
        findViewById(R.id.config_note_bgcolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Key 73; like the list background colour row, any change raises dbWasEmpty.
                AppSettings.saveBooleanSetting(activity, 73, !AppSettings.noteBgColor);
                useNoteBgColorCbox.setChecked(AppSettings.noteBgColor);
                AppSettings.dbWasEmpty = true;
            }
        });
    }

    /**
     * Builds the collapsible media section. The path labels are filled lazily by PathsLoaderTask,
     * whose directory lookups run in doInBackground.
     */
    private void setupMediaOptions(){
        final ImageView moreIcon = findViewById(R.id.config_photo_file_options_more);
        final View opts = findViewById(R.id.config_photo_file_options_container);
        opts.setVisibility(View.GONE);
        final TextView mediaCopiesPathText = findViewById(R.id.config_media_copies_path);
        final TextView thumbsPathText = findViewById(R.id.config_thumbs_path);
        View head = findViewById(R.id.config_photo_file_options);
        head.setActivated(false);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    opts.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.ic_less);
                    // load the paths once, on first expand
                    if(!pathsLoaded)new PathsLoaderTask(activity, mediaCopiesPathText, thumbsPathText).execute();
                }else {
                    opts.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });

        //Warning before media copy
        final CheckBox warningMediaCheckbox = findViewById(R.id.config_warning_media_checkbox);
        // The checkbox shows the inverse of warningFirstImage, so it is checked when that flag is
        // false.
        warningMediaCheckbox.setChecked(!AppSettings.warningFirstImage);
        findViewById(R.id.config_warning_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves through getBaseContext rather than the activity reference used by most
                // rows in this class.
                AppSettings.saveBooleanSetting(getBaseContext(), 52, !AppSettings.warningFirstImage);
                warningMediaCheckbox.setChecked(!AppSettings.warningFirstImage);
            }
        });

        //Media copies path
        if(AppSettings.useCopiesOfMedia) {
            mediaCopiesPathText.setVisibility(View.VISIBLE);
        } else {
            mediaCopiesPathText.setVisibility(View.GONE);
        }
        final CheckBox useCopiesOfMediaCheckbox = findViewById(R.id.config_use_copies_of_media_checkbox);
        useCopiesOfMediaCheckbox.setChecked(AppSettings.useCopiesOfMedia);
        findViewById(R.id.config_use_copies_of_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(getBaseContext(), 61, !AppSettings.useCopiesOfMedia);
                useCopiesOfMediaCheckbox.setChecked(AppSettings.useCopiesOfMedia);
                if(AppSettings.useCopiesOfMedia) {
                    mediaCopiesPathText.setVisibility(View.VISIBLE);
                } else {
                    mediaCopiesPathText.setVisibility(View.GONE);
                }
            }
        });

        //Thumbs path
        if(AppSettings.saveThumbs) {
            thumbsPathText.setVisibility(View.VISIBLE);
        } else {
            thumbsPathText.setVisibility(View.GONE);
        }
        final CheckBox saveThumbsCheckbox = findViewById(R.id.config_save_thumbs_checkbox);
        saveThumbsCheckbox.setChecked(AppSettings.saveThumbs);
        findViewById(R.id.config_thumbs_autosave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(getBaseContext(), 27, !AppSettings.saveThumbs);
                saveThumbsCheckbox.setChecked(AppSettings.saveThumbs);
                if(AppSettings.saveThumbs) {
                    thumbsPathText.setVisibility(View.VISIBLE);
                } else {
                    thumbsPathText.setVisibility(View.GONE);
                }
            }
        });

        //Thumbs generator
        findViewById(R.id.config_thumbs_generate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts before the dialog is shown. Its onPostExecute runs on the main
                // thread after this handler returns, so the dialog is already stored by the time
                // dismissProgressDialog runs.
                new ThumbnailsGeneratorTask(activity).execute();
                showProgressDialog(getString(R.string.processing));
            }
        });
    }

    /**
     * Builds the collapsible reminder section with the same header pattern.
     */
    private void setupReminderOptions(){
        // expandable section
        final ImageView moreIcon = findViewById(R.id.config_reminder_more);
        View head = findViewById(R.id.config_reminder_options);
        final View opts = findViewById(R.id.config_reminder_options_container);
        opts.setVisibility(View.GONE);
        head.setActivated(false);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    opts.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.ic_less);
                }else {
                    opts.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });

        //Snooze time
        final View layoutSelector = findViewById(R.id.config_reminder_snooze);
        final TextView selectedOption = findViewById(R.id.config_snooze_time);
        // The summary shows the stored snooze time through NoteUtils.timeUntilLabel, and the same
        // view is handed to SnoozeDialogFragment through setSummaryView.
        selectedOption.setText(NoteUtils.timeUntilLabel(this, AppSettings.snoozeTime));
        selectedOption.setTextColor(AppSettings.accentColor);
        layoutSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    SnoozeDialogFragment dialog = new SnoozeDialogFragment();
                    dialog.setSummaryView(selectedOption);
                    dialog.setCancelable(true);
                    dialog.show(ActivityConfig.this.getSupportFragmentManager(), "DialogSnooze");
                }catch (IllegalStateException ignored){}
            }
        });

        // 24-hour time
        final CheckBox reminder24Checkbox = findViewById(R.id.config_reminder_24_checkbox);
        reminder24Checkbox.setChecked(AppSettings.time24h);
        findViewById(R.id.config_reminder_24h).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 24-hour toggle raises both dbWasEmpty and timeFormatChanged.
                AppSettings.saveBooleanSetting(activity, 56, !AppSettings.time24h);
                reminder24Checkbox.setChecked(AppSettings.time24h);
                AppSettings.dbWasEmpty = true;
                AppSettings.timeFormatChanged = true;
            }
        });
    }

    /**
     * Builds the collapsible search section; both of its options require searchPackOwned and
     * otherwise show a PremiumDialog.
     */
    private void setupSearchOptions(){
        // expandable section
        final ImageView moreIcon = findViewById(R.id.config_search_more);
        View head = findViewById(R.id.config_search_options);
        final View opts = findViewById(R.id.config_search_options_container);
        opts.setVisibility(View.GONE);
        head.setActivated(false);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    opts.setVisibility(View.VISIBLE);
                    moreIcon.setImageResource(R.drawable.ic_less);
                }else {
                    opts.setVisibility(View.GONE);
                    moreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });

        // search anywhere
        final CheckBox anywhereCheckbox = findViewById(R.id.config_search_anywhere_checkbox);
        // Checked means searchAnywhere is false, so the box and the flag are opposite.
        anywhereCheckbox.setChecked(!AppSettings.searchAnywhere);
        findViewById(R.id.config_search_anywhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppSettings.searchPackOwned) {
                    // invert word-start search
                    AppSettings.saveBooleanSetting(activity, 54, !AppSettings.searchAnywhere);
                    anywhereCheckbox.setChecked(!AppSettings.searchAnywhere);
                    AppSettings.dbWasEmpty = true;
                }else{
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_search_options);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        });

        // ignore tildes
        final CheckBox tildeCheckbox = findViewById(R.id.config_search_tildes_checkbox);
        tildeCheckbox.setChecked(AppSettings.searchIgnoreTildes);
        findViewById(R.id.config_search_tildes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppSettings.searchPackOwned) {
                    // invert tilde search
                    AppSettings.saveBooleanSetting(activity, 55, !AppSettings.searchIgnoreTildes);
                    // Unlike the anywhere box, this box mirrors its flag directly.
                    tildeCheckbox.setChecked(AppSettings.searchIgnoreTildes);
                    AppSettings.dbWasEmpty = true;
                }else{
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_search_options);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        });
    }

    /**
     * Index 1 for grid and 0 otherwise, so the config_layouts array needs at least two entries.
     */
    private void updateLayoutLabel(){
        int index = AppSettings.gridLayout ? 1 : 0;
        layoutText.setText(layoutOptions[index]);
    }

    @Override
    public void onDialogDone(androidx.fragment.app.DialogFragment dialog) { onReminderSaved(dialog); }

    @Override
    public void onReminderSaved(androidx.fragment.app.DialogFragment dialogFragment){
        if(CheckboxesDialogFragment.class.equals(dialogFragment.getClass())){
            // Indices of the ticked options; the get(0) calls below need at least one entry, since
            // an empty list throws IndexOutOfBoundsException.
            List<Integer> checked = ((CheckboxesDialogFragment)dialogFragment).getCheckedOptions();
            // Worked cases: [0] gives dialog_delete_just_db, [0, 2] gives dialog_delete_all, and
            // [1] or [1, 2] gives dialog_delete_all_files.
            int dialogTextRes = (checked.get(0) == 0) ? R.string.dialog_delete_all : R.string.dialog_delete_all_files;
            if(checked.get(0) == 0 && checked.size() == 1) dialogTextRes = R.string.dialog_delete_just_db;
            try{
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setTexts(R.string.dialog_confirm_delete, dialogTextRes, R.string.delete);
                dialog.setIcon(R.drawable.ic_delete);
                // The checked indices travel in the confirm dialog's note id list and come back in
                // the ConfirmDialogFragment branch below.
                dialog.setNoteIdList(checked);
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogConfirm");
            }catch (IllegalStateException ignored){}
        }
        else if(ConfirmDialogFragment.class.equals(dialogFragment.getClass())){
            ConfirmDialogFragment dialog = (ConfirmDialogFragment) dialogFragment;
            // Only a confirm dialog whose positive button is the delete string runs the erase;
            // other confirm dialogs pass through with no effect.
            if (dialog.getPositiveButtonRes() == R.string.delete) {
                // show result
                boolean erased = NoteUtils.ensureSourcesReady(this, dialog.getNoteIdList());
                // The toast reports whether NoteUtils.ensureSourcesReady returned true.
                final int deleteMgs = (erased ? R.string.config_msg_deleted_ok : R.string.config_msg_deleted_ko);
                Toast.makeText(this, deleteMgs, Toast.LENGTH_SHORT).show();
            }
        }
        else if(PasswordDialog.class.equals(dialogFragment.getClass())){
            PasswordDialog dialog = (PasswordDialog) dialogFragment;
            // With a password already set, the single entry goes straight to PasswordTask with
            // checkbox target false.
            if(AppSettings.hasPassword) {
                PasswordTask task = new PasswordTask();
                task.setContextAndMessage(this, getString(R.string.processing));
                task.setCheckBoxTarget(privateCheckbox, false);
                task.execute(dialog.getPassword());
            } else {
                // Without a password the setup takes two dialogs. The first uses
                // android.R.string.ok as its positive button and lands in the else branch, which
                // stores the entry; the confirm dialog uses button_confirm and lands here.
                if(dialog.getPositiveButtonRes() == R.string.button_confirm) {
                    // Example: entering 1234 and then confirming 1234 runs PasswordTask with
                    // target true, while confirming 1243 shows the mismatch toast and opens no
                    // further dialog.
                    if(pendingPassword != null && pendingPassword.equals(dialog.getPassword())) {
                        PasswordTask task = new PasswordTask();
                        task.setContextAndMessage(this, getString(R.string.processing));
                        task.setCheckBoxTarget(privateCheckbox, true);
                        task.execute(pendingPassword);
                    } else {
                        // passwords do not match
                        Toast toast = Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } else {
                    // first step is to set password
                    pendingPassword = dialog.getPassword();
                    try{
                        PasswordDialog newpwd = new PasswordDialog();
                        newpwd.setTexts(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
                        newpwd.setCancelable(true);
                        newpwd.show(getSupportFragmentManager(), "DialogPwd");
                    }catch (IllegalStateException ignored){}
                }
            }
        }
        else if(RadioOptionsDialog.class.equals(dialogFragment.getClass())){
            RadioOptionsDialog dialog = (RadioOptionsDialog) dialogFragment;

            // Key 15 shows the chosen index from colorSchemeLabels, then recreates the activity.
            if(dialog.optionKey == 15){
                colorSchemeText.setText(colorSchemeLabels[dialog.getOptionValue()]);
                recreate();
            } else if(dialog.optionKey == 30){
                // Worked case: the screen was built in list mode with layoutWasGrid false, and
                // gridLayout is now true, so layoutRefreshNeeded becomes true, the label moves to
                // index 1 and the tab icon becomes ic_grid unless folders are on.
                AppSettings.layoutRefreshNeeded = (layoutWasGrid != AppSettings.gridLayout);
                if(AppSettings.layoutRefreshNeeded) {
                    updateLayoutLabel();
                    if (AppSettings.gridLayout && !AppSettings.folderLayout) {
                        mainIcon.setImageResource(R.drawable.ic_grid);
                    } else {
                        mainIcon.setImageResource(R.drawable.ic_main);
                    }
                }
                // The snapshot is refreshed on every layout answer, so the next comparison is
                // against this choice.
                layoutWasGrid = AppSettings.gridLayout;
                if(layoutWasGrid) {
                    showHeadersView.setVisibility(View.GONE);
                } else {
                    showHeadersView.setVisibility(View.VISIBLE);
                }
            } else if(dialog.optionKey == 37 && (dialog.getOptionValue() != AppSettings.langIndex)){
                // redraw after setting new locale
                AppSettings.langIndex = dialog.getOptionValue();
                // config_lang_codes is indexed with the same value as config_langs, so the two
                // arrays must list languages in the same order.
                String locale = getResources().getStringArray(R.array.config_lang_codes)[AppSettings.langIndex];
                AppSettings.saveStyleSetting(this, 37, locale);
                AppSettings.setLanguage(this, locale);
                // Before Android P the activity is recreated in place; from P on, ActivityLauncher
                // is started instead.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    recreate();
                }else{
                    Intent intent = new Intent(getApplicationContext(), ActivityLauncher.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        }else if(PremiumDialog.class.equals(dialogFragment.getClass())){
            // Any PremiumDialog answer that reaches here opens the premium screen with FROM_DIALOG
            // set.
            Intent intent = new Intent(this, ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of ActivityTextStyle
        if(requestCode == 23) {
            if(resultCode == RESULT_OK) {
                if (data != null) {
                    // A missing section extra defaults to 0, so such a result is handled as a
                    // title style.
                    int section = data.getIntExtra("section", 0);
                    String styleString = data.getStringExtra("textStyle");
                    // Each section updates its sample view, saves under its own key (43, 44 or
                    // 45), raises dbWasEmpty and clears its matching database column.
                    if (section == 0) {
                        NoteUtils.applyStyle(activity, styleString, titleStyleText);
                        AppSettings.saveStyleSetting(activity, 43, styleString);
                        AppSettings.dbWasEmpty = true;
                        NoteDatabase.getInstance(activity).clearColumn("titleStyle");
                    }else if (section == 1) {
                        NoteUtils.applyStyle(activity, styleString, textStyleText);
                        AppSettings.saveStyleSetting(activity, 44, styleString);
                        AppSettings.dbWasEmpty = true;
                        NoteDatabase.getInstance(activity).clearColumn("textStyle");
                    }else if (section == 2) {
                        NoteUtils.applyStyle(activity, styleString, listStyleText);
                        AppSettings.saveStyleSetting(activity, 45, styleString);
                        AppSettings.dbWasEmpty = true;
                        NoteDatabase.getInstance(activity).clearColumn("listStyle");
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the layout is inflated before any findViewById, and accentColor and
        // noteCatsView are set before the setup methods that read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        setupTabs(R.id.tab_config);

        // Needed by setupListOptions and the language label further down.
        accentColor = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent);

        Intent intent = getIntent();
        if(intent != null) {
            // The extra is removed once read, so later uses of getIntent(), such as the RTL
            // restart, no longer carry it.
            launchPwdDialog = intent.hasExtra("launchPwdDialog");
            if (launchPwdDialog) intent.removeExtra("launchPwdDialog");
        }

        // note category option, hidden when folders are used
        noteCatsView = findViewById(R.id.config_note_cats);

        privateView = findViewById(R.id.config_private);
        privateCheckbox = findViewById(R.id.config_private_checkbox);
        privateCheckbox.setChecked(AppSettings.privateFilterEnabled);
        privateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the filter off needs no password: the static field is cleared directly,
                // with no saveBooleanSetting call, and dbWasEmpty and privateFilterChanged are
                // raised.
                if(AppSettings.privateFilterEnabled) {
                    // disable private filter
                    AppSettings.privateFilterEnabled = false;
                    privateCheckbox.setChecked(false);
                    AppSettings.dbWasEmpty = true;
                    AppSettings.privateFilterChanged = true;
                }else {
                    try{
                        // get password
                        PasswordDialog dialog = new PasswordDialog();
                        // With a stored password the dialog has no body text; without one it shows
                        // the first-time text. Both use android.R.string.ok, which onReminderSaved
                        // treats as the first step when no password exists.
                        if (AppSettings.hasPassword) {
                            dialog.setTexts(R.string.private_title, 0, android.R.string.ok);
                        }else {
                            dialog.setTexts(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                        }
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogPwd");
                    }catch (IllegalStateException ignored){}
                }
            }
        });

        //Color scheme selector
        View colorThemeView = findViewById(R.id.config_color_theme);
        colorSchemeText = findViewById(R.id.config_color_theme_option);
        colorSchemeLabels = getResources().getStringArray(R.array.color_scheme_labels);
        // AppSettings.colorScheme indexes color_scheme_labels directly.
        colorSchemeText.setText(colorSchemeLabels[AppSettings.colorScheme]);
        colorThemeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityThemeColors.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // date input format
        final View dateInputView = findViewById(R.id.config_date_input);
        // From Android M on, the date input row and its separator are hidden; older versions get a
        // radio dialog under key 42.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            dateInputView.setVisibility(View.GONE);
            findViewById(R.id.config_date_input_separator).setVisibility(View.GONE);
        }else {
            final TextView textView = dateInputView.findViewById(R.id.config_date_input_option);
            final String[] options = getResources().getStringArray(R.array.option_texts_date_input);
            textView.setText(options[AppSettings.dateInputFormat]);
            dateInputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RadioOptionsDialog dialog = new RadioOptionsDialog();
                        dialog.setTitleRes(R.string.config_select_date_input_format);
                        dialog.setLabels(options);
                        dialog.setTexts(options);
                        dialog.setOptionKey(42);
                        // This dialog receives the text view through setValueView, while the
                        // layout label is updated in onReminderSaved.
                        dialog.setValueView(textView);
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogOptions");
                    }catch (IllegalStateException ignored){}
                }
            });
        }

        // noteCatsView must be assigned before these calls, because the folder listener in
        // setupListOptions and the category row in setupNoteOptions both use it.
        setupListOptions();

        setupNoteOptions();

        setupReminderOptions();

        setupSearchOptions();

        setupMediaOptions();

        //Sharing
        final ImageView shareMoreIcon = findViewById(R.id.config_share_more);
        View shareHead = findViewById(R.id.config_share_options);
        final View shareOpts = findViewById(R.id.config_share_options_container);
        shareOpts.setVisibility(View.GONE);
        shareHead.setActivated(false);
        // The share section uses the same activated-header pattern as the other sections.
        shareHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if(v.isActivated()) {
                    shareOpts.setVisibility(View.VISIBLE);
                    shareMoreIcon.setImageResource(R.drawable.ic_less);
                }else {
                    shareOpts.setVisibility(View.GONE);
                    shareMoreIcon.setImageResource(R.drawable.ic_more);
                }
            }
        });
        final CheckBox tagsCheckbox = findViewById(R.id.config_share_tags_checkbox);
        tagsCheckbox.setChecked(AppSettings.shareTags);
        findViewById(R.id.config_share_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both share options require sharePackOwned and otherwise show a PremiumDialog.
                if(AppSettings.sharePackOwned) {
                    AppSettings.saveBooleanSetting(activity, 28, !AppSettings.shareTags);
                    tagsCheckbox.setChecked(AppSettings.shareTags);
                }else{
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_share_watermark);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        });
        final CheckBox watermarkCheckbox = findViewById(R.id.config_share_watermark_checkbox);
        watermarkCheckbox.setChecked(AppSettings.shareWatermark);
        findViewById(R.id.config_share_watermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppSettings.sharePackOwned) {
                    AppSettings.saveBooleanSetting(activity, 29, !AppSettings.shareWatermark);
                    watermarkCheckbox.setChecked(AppSettings.shareWatermark);
                }else{
                    try{
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_share_watermark);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }catch (IllegalStateException ignored){}
                }
            }
        });

        // Backup & restore
        findViewById(R.id.config_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // backup and restore activity
                    Intent intent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
        });

        // Delete All
        findViewById(R.id.config_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //select options
                try {
                    CheckboxesDialogFragment dialog = new CheckboxesDialogFragment();
                    dialog.setTitleResId(R.string.manage_space_title);
                    // Option 0 is toggled before the labels are set; the ticked options return
                    // through the CheckboxesDialogFragment branch of onReminderSaved.
                    dialog.onOptionToggled(0);
                    dialog.setOptions(getResources().getStringArray(R.array.delete_labels));
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogCheckboxes");
                }catch (IllegalStateException ignored){}
            }
        });

        // app language selector
        TextView settingsLang = findViewById(R.id.config_lang_option);
        TextView settingsLang2 = findViewById(R.id.config_lang_option2);
        final String[] langNames = getResources().getStringArray(R.array.config_langs);
        // The current language name is shown in two places, and both rows share one listener.
        settingsLang.setText(langNames[AppSettings.langIndex]);
        settingsLang2.setText(langNames[AppSettings.langIndex]);
        settingsLang2.setTextColor(accentColor);
        View.OnClickListener langListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                RadioOptionsDialog dialog = new RadioOptionsDialog();
                dialog.setTitleRes(R.string.config_lang);
                dialog.setIcon(R.drawable.ic_lang);
                dialog.setLabels(langNames);
                dialog.setTexts(langNames);
                dialog.setOptionKey(37);
                // Preselects the current index; onReminderSaved acts only when a different one is
                // chosen.
                dialog.setOptionValue(AppSettings.langIndex);
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogOptions");
                }catch (IllegalStateException ignored){}
            }
        };
        findViewById(R.id.config_lang).setOnClickListener(langListener);
        findViewById(R.id.config_lang2).setOnClickListener(langListener);
        // RTL
        final ImageView moreIcon = findViewById(R.id.config_lang_options_more);
        // RTL options exist only from JELLY_BEAN_MR1 on, and earlier versions hide the expander.
        // Here the icon itself, not a header row, carries the activated toggle.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final View langOpts = findViewById(R.id.config_lang_options);
            langOpts.setVisibility(View.GONE);
            moreIcon.setActivated(false);
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setActivated(!v.isActivated());
                    if (v.isActivated()) {
                        langOpts.setVisibility(View.VISIBLE);
                        moreIcon.setImageResource(R.drawable.ic_less);
                    } else {
                        langOpts.setVisibility(View.GONE);
                        moreIcon.setImageResource(R.drawable.ic_more);
                    }
                }
            });

            // enable Right-To-Left if desired
            final CheckBox useRtlCheckbox = findViewById(R.id.config_usertl_checkbox);
            useRtlCheckbox.setChecked(AppSettings.useRTL);
            useRtlCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.saveBooleanSetting(activity, 71, !AppSettings.useRTL);
                    useRtlCheckbox.setChecked(AppSettings.useRTL);
                    // redraw
                    startActivity(getIntent());
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
        }else{
            moreIcon.setVisibility(View.GONE);
        }
        // The URI permits row exists only from KITKAT on; otherwise it and its separator are
        // hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // URI permits
            findViewById(R.id.config_uri_permits).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), ActivityUriPermits.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.config_uri_permits).setVisibility(View.GONE);
            findViewById(R.id.config_uri_permits_separator).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchPwdDialog = intent.hasExtra("launchPwdDialog");
        if(launchPwdDialog) intent.removeExtra("launchPwdDialog");
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0,0);
        super.onResume();
        // needsRedraw is lowered before recreate, so the recreated instance does not recreate
        // again.
        if (AppSettings.needsRedraw){
            AppSettings.needsRedraw = false;
            recreate();
        }
        ActivityTabManager.setCurrentTab(R.id.tab_config, null);
        // Re-read on every resume so the box follows AppSettings.privateFilterEnabled after any
        // change made while this screen was paused.
        privateCheckbox.setChecked(AppSettings.privateFilterEnabled);

        if(launchPwdDialog) {
            // Runs the same listener as a tap: if the filter is off it opens the password dialog,
            // and if it is on it turns the filter off.
            privateView.performClick();
        }
        // Cleared after use so later resumes do not click again.
        launchPwdDialog = false;
    }

    /**
     * Nulls the shared field after dismissing, so a second call does nothing.
     */
    void dismissProgressDialog(){
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the two path labels in the background and writes them on the main thread; the weak
     * references let the activity and views be collected if the screen goes away first.
     */
    private static class PathsLoaderTask extends AsyncTask<Void, Void, Void>{
        private final WeakReference<ActivityConfig> configRef;
        private final WeakReference<TextView> pathView;
        private final WeakReference<TextView> thumbsView;
        private String mediaCopiesPath;
        private String thumbsPath;

        PathsLoaderTask(ActivityConfig activity, TextView desc, TextView thumbs){
            configRef = new WeakReference<>(activity);
            pathView = new WeakReference<>(desc);
            thumbsView = new WeakReference<>(thumbs);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityConfig activity = configRef.get();
            // Skipped when the activity is gone or finishing, which leaves both strings null.
            if(activity != null && !activity.isFinishing()){
                // Each label is a format string filled with a directory path from NoteStorage: the
                // media dir and the thumbs pictures dir.
                mediaCopiesPath = activity.getString(R.string.config_media_copies_path, NoteStorage.getMediaDir(activity).getPath());
                thumbsPath = activity.getString(R.string.config_thumbs_path, NoteStorage.getPicturesDir(activity, "thumbs").getPath());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            ActivityConfig activity = configRef.get();
            if(activity != null && !activity.isFinishing()) {
                pathView.get().setText(mediaCopiesPath);
                thumbsView.get().setText(thumbsPath);
                activity.pathsLoaded = true;
            }
        }
    }

    /**
     * Asks NoteDatabase.countMissingImages for a result string in the background, then closes the
     * shared progress dialog and reports the result in a toast.
     */
    static class ThumbnailsGeneratorTask extends AsyncTask<Void, Void, String> {
        private WeakReference<ActivityConfig> configRef;

        ThumbnailsGeneratorTask(ActivityConfig activity){
            this.configRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ActivityConfig activity = configRef.get();
            if(activity != null && !activity.isFinishing()) {
                return NoteDatabase.getInstance(activity).countMissingImages();
            }else return "0/-1";
        }

        @Override
        protected void onPostExecute(String zeroOkCounter) {
            super.onPostExecute(zeroOkCounter);
            ActivityConfig activity = configRef.get();
            if(activity != null && !activity.isFinishing()) {
                final String okMsg = activity.getString(R.string.generate_thumbs_ok);
                // An empty result selects generate_thumbs_ok; any other text is passed as the
                // argument of generate_thumbs_error.
                String thumbsMsg = (zeroOkCounter.isEmpty())? okMsg:activity.getString(R.string.generate_thumbs_error, zeroOkCounter);
                activity.dismissProgressDialog();
                Toast.makeText(activity, thumbsMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
