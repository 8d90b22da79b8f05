/*
 * Screen for creating or editing a folder. It loads a folder into form fields and lets the user
 * pick a name, a color, an optional notes background color, a parent folder, a private flag and an
 * icon style (plain icon, initials or a picture). It then saves the folder in the background and
 * returns its id to the caller. Form state lives in instance fields, and the static pendingFolder
 * carries the in-progress folder across recreation: onSaveInstanceState fills it through
 * buildFolder, and onCreate rebinds it. Pictures come from a camera/gallery chooser, an online URL
 * dialog or a background copy task; these paths set imagePath and imageType and then call
 * loadPhoto, while dialog results funnel into onReminderSaved, which dispatches on the dialog's
 * class.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.model.Attachment;
import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.MediaThumbnailTask;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interfaces of the dialogs it opens; their results are handled in
 * onReminderSaved and onCancel. Form state is kept in the fields below and only turned into a
 * NoteItem by buildFolder.
 */
public class ActivityEditFolder extends BaseActivity implements ColorPickerDialog.ColorPickListener,
        ConfirmDialogFragment.ConfirmListener, OnlineMediaDialog.OnlineMediaListener, PremiumDialog.PremiumListener,
        CloneConfirmDialog.CloneConfirmListener, SelectFolderDialog.FolderPickListener,
        PasswordDialog.PasswordListener {

    /**
     * Folder being edited, held statically so it outlives the activity instance:
     * onSaveInstanceState stores buildFolder() here and onCreate reuses it when a saved state
     * exists. It is set to null on cancel and after a successful save, so the next launch starts
     * fresh.
     */
    static NoteItem pendingFolder;
    /**
     * True when an existing folder id was passed in; it decides whether buildFolder carries the id
     * and label ids over, and it picks the landscape title text.
     */
    static boolean isEditing;
    ActivityEditFolder activity = this;
    /**
     * Id from the note_id extra, or -1 for a new folder. Values above 0 make onResume load the
     * folder from CategoryCache.
     */
    int noteId = -1;
    /**
     * Read from the folder's title in bindFolder and written back unchanged by buildFolder;
     * nothing on this screen edits it.
     */
    String parentPath = "";
    /**
     * Location of the chosen picture: a file path, a content URI string or an online URL, told
     * apart by imageType. Null or empty means no picture, which is what updateSaveButton and
     * updateIconMode test.
     */
    String imagePath = "";
    /**
     * Icon style: 0 plain icon, 1 initials, 2 picture. It is set from the clicked view's tag and
     * from bindFolder, and updateIconMode treats any value other than 0 and 1 as the picture
     * style.
     */
    int iconMode = 0;
    /**
     * ColorPalette index of the folder color; also the notes background fallback in updateBgColor
     * when customColor is below 0.
     */
    int colorIndex = 0;
    /**
     * Palette index for the notes background. bindFolder seeds it with colorIndex when the folder
     * has no sort key, and buildFolder writes it as the sort key only while useCustomColor is set,
     * otherwise -1.
     */
    int customColor = 0;
    /**
     * Kind of imagePath as the pick paths set it: 0 a local file, 3 an online URL, 10 a content
     * URI. A value of -1 means no picture and makes loadPhoto do nothing.
     */
    int imageType = -1;
    /**
     * Id of the parent folder, -1 for none. buildFolder forces it to -1 before writing it out when
     * the subfolder box is off.
     */
    int parentId = -1;
    boolean isSubfolder = false;
    boolean useCustomColor = false;
    /**
     * Recomputed by updateSaveButton; the OK listener does nothing while it is false.
     */
    boolean canSave = false;
    /**
     * Stays true until 100 ms after the first onResume. While it is true, bindFolder skips
     * updateColors and updateBgColor, and refreshParent leaves the parent badge background
     * untouched.
     */
    boolean firstLoad = true;
    boolean isPrivate = false;
    boolean permissionRequested = true;
    /**
     * Passed to MediaThumbnailTask; set from the answer to permission request 22.
     */
    boolean permissionGranted = true;
    /**
     * Camera button clicked while the image disclaimer was pending; it is replayed with
     * performClick once that dialog is confirmed.
     */
    View pendingClickView = null;
    int pendingImageIndex;
    /**
     * Target of the camera capture, set by launchImagePicker and read in onActivityResult. It is
     * static, so it is kept if the activity is recreated while the camera app is in front, and it
     * is cleared once the photo is handled.
     */
    static String cameraImagePath;
    /**
     * Content URI waiting to be copied by ImportUriTask. It is set either because copies of media
     * are on or because taking a persistable permission threw, and it is cleared by
     * downloadPendingUri and onCancel.
     */
    Uri pendingUri = null;
    /**
     * Record of a content URI whose persistable permission this screen took. SaveFolderTask stores
     * it with the saved folder's id, and the picture's delete button releases the permission and
     * drops the record.
     */
    Attachment pendingImage = null;
    /**
     * First entry while setting a password for the first time; it is compared with the
     * confirmation entry.
     */
    String pendingPassword;
    /**
     * Size limit handed to MediaThumbnailTask, computed in onCreate.
     */
    int maxPhotoSize;
    int accentColor;
    int accentMedColor;
    int accentBgColor;
    int borderColor;
    int whiteColor;
    int lockedBgColor;
    View folderContainer;
    EditText nameInput;
    ImageView colorView;
    View subfolderButton;
    CheckBox subfolderCheckbox;
    View parentContainer;
    TextView parentName;
    ImageView parentImage;
    View parentImageFg;
    ImageView parentIcon;
    View parentIconRing;
    TextView parentInitials;
    CheckBox bgColorCheckbox;
    ImageView bgColorView;
    View privateContainer;
    CheckBox privateCheckbox;
    TextView privateText;
    View privateWarning;
    ImageView privateIcon;
    InputMethodManager inputMethodManager;
    ImageView previewImage;
    View previewImageFg;
    ImageView previewIcon;
    TextView previewInitials;
    ImageView iconSelector;
    View iconContainer;
    ImageView iconView;
    ImageView initialsSelector;
    EditText initialsInput;
    ImageView imageSelector;
    View cameraButton;
    View onlinePicButton;
    View onlineLockedBg;
    ConstraintLayout photoContainer;
    View okButton;
    ImageView okIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer layout holds the OK and cancel buttons, and the folder form is inflated into
        // its stub. The stub must be inflated before bindViews looks up the form's views.
        setContentView(R.layout.activity_with_footer_ok);
        ViewStub bodyStub = findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_edit_folder);
        bodyStub.inflate();
        measureScreen();
        // Picture size cap is the shorter screen side minus ten times dp12Px. For a 1080 by 1920
        // screen with dp12Px of 36, that is 1080 - 360 = 720 px. measureScreen is called first
        // because it comes before screenWidth and screenHeight are read.
        maxPhotoSize = Math.min(screenWidth, screenHeight) - AppSettings.dp12Px * 10;
        // A fresh start, or a leftover static folder without saved state, begins from a blank item
        // with a random color index. Only a recreation with saved state reuses pendingFolder and
        // takes the id from it.
        if (pendingFolder == null || savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                noteId = intent.getIntExtra("note_id", -1);
            }
            pendingFolder = new NoteItem("");
            pendingFolder.setType(ColorPalette.randomIndex());
        } else {
            noteId = pendingFolder.getNoteId();
        }
        // Must be set before bindViews, which reads it for the title.
        isEditing = noteId > -1;
        // Order matters: bindViews fills the view fields and theme colors that setupListeners
        // uses. bindFolder runs after the listeners, so its setText calls reach the text watchers
        // and update the OK button and the preview.
        bindViews();
        setupListeners();
        bindFolder(pendingFolder);
        setupButtons();
    }

    /**
     * Looks up every view the screen uses and loads theme colors. The parent badge and the icon
     * style views are looked up inside their own containers because folder_icon exists in both.
     */
    private void bindViews() {
        folderContainer = findViewById(R.id.folder_container);
        nameInput = findViewById(R.id.folder_name);
        colorView = findViewById(R.id.folder_color);
        subfolderButton = findViewById(R.id.subfolder_button);
        subfolderCheckbox = findViewById(R.id.subfolder_checkbox);
        parentContainer = findViewById(R.id.parent_container);
        parentName = findViewById(R.id.parent_name);
        parentImage = findViewById(R.id.parent_img);
        parentImageFg = findViewById(R.id.parent_img_fg);
        ConstraintLayout iconsContainer = findViewById(R.id.folder_initials_icon_ring);
        parentIcon = iconsContainer.findViewById(R.id.folder_icon);
        parentIconRing = iconsContainer.findViewById(R.id.folder_icon_ring);
        parentInitials = iconsContainer.findViewById(R.id.folder_initials);
        bgColorCheckbox = findViewById(R.id.checkbox_note_bgcolor);
        bgColorView = findViewById(R.id.note_bgcolor);
        privateContainer = findViewById(R.id.private_container);
        privateCheckbox = findViewById(R.id.private_checkbox);
        privateText = findViewById(R.id.private_text);
        privateWarning = findViewById(R.id.private_warning_notes);
        privateIcon = findViewById(R.id.private_icon);
        View preview = findViewById(R.id.folder_preview);
        previewImage = preview.findViewById(R.id.preview_img);
        previewImageFg = preview.findViewById(R.id.preview_img_fg);
        previewIcon = preview.findViewById(R.id.preview_icon);
        previewInitials = preview.findViewById(R.id.preview_initials);
        iconContainer = findViewById(R.id.folder_icon_container);
        iconSelector = findViewById(R.id.folder_icon_selector);
        iconView = iconContainer.findViewById(R.id.folder_icon);
        initialsSelector = findViewById(R.id.folder_initials_selector);
        initialsInput = findViewById(R.id.edit_initials);
        imageSelector = findViewById(R.id.folder_img_selector);
        cameraButton = findViewById(R.id.folder_camera_button);
        onlinePicButton = findViewById(R.id.folder_onlinepic_button);
        onlineLockedBg = findViewById(R.id.onlinepic_locked_bg);
        photoContainer = findViewById(R.id.folder_photo_container);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);
        TextView title = findViewById(R.id.headerTitle);
        // The header title is set only in landscape, and only if the layout has one.
        if (landscape && title != null) {
            if (isEditing) {
                title.setText(R.string.edit_folder);
            } else {
                title.setText(R.string.add_folder);
            }
        }
        // Picture controls start hidden; updateIconMode later shows what the chosen style needs.
        cameraButton.setVisibility(View.GONE);
        onlinePicButton.setVisibility(View.GONE);
        photoContainer.setVisibility(View.GONE);
        // Called here so lockedBgColor and the other colors are ready before setupListeners paints
        // the locked buttons.
        loadThemeColors();
    }

    /**
     * In the dark theme, the medium accent equals the accent and the background accent comes from
     * the primary color. In the light theme, each has its own theme attribute.
     */
    private void loadThemeColors() {
        accentColor = AppSettings.getThemeColor(this, R.attr.themeColorAccent);
        if (AppSettings.darkTheme) {
            accentMedColor = accentColor;
            accentBgColor = AppSettings.getThemeColor(this, R.attr.themeColorPrimary);
        } else {
            accentMedColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentMed);
            accentBgColor = AppSettings.getThemeColor(this, R.attr.themeColorAccentBg);
        }
        borderColor = ContextCompat.getColor(this, R.color.colorGris);
        whiteColor = ContextCompat.getColor(this, R.color.colorBlancoLight);
        lockedBgColor = ContextCompat.getColor(this, R.color.colorBgLocked);
    }

    /**
     * Cancel finishes without setting a result and clears the static state. OK saves only while
     * canSave holds, and SaveFolderTask then finishes the activity itself.
     */
    private void setupButtons() {
        View cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the static state so the next opening of the screen doesn't reuse this
                // folder.
                pendingFolder = null;
                isEditing = false;
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSave) {
                    NoteItem note = buildFolder();
                    SaveFolderTask task = new SaveFolderTask(activity, note);
                    // A picture whose URI permission was taken is handed along so its record can
                    // be stored with the saved folder's id.
                    if (pendingImage != null) {
                        task.setPendingImage(pendingImage);
                    }
                    task.execute();
                }
            }
        });
    }

    /**
     * Wires every form control. It runs before bindFolder, so the fields still hold their defaults
     * here.
     */
    private void setupListeners() {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButton();
            }
        });
        // Without the subfolders purchase, the button is tinted as locked and clicks open
        // PremiumDialog instead of toggling the option.
        if (!AppSettings.subfoldersOwned) {
            subfolderButton.setBackgroundColor(lockedBgColor);
        }
        subfolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.subfoldersOwned) {
                    setSubfolder(!isSubfolder);
                } else {
                    // show() throws IllegalStateException once the activity state has been saved;
                    // in that case the dialog is simply not shown.
                    try {
                        PremiumDialog confirmDialog = new PremiumDialog();
                        confirmDialog.setMessage(R.string.premium_description_subfolders);
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        });
        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFolderDialog folderDialog = new SelectFolderDialog();
                // Preselects the current parent and passes the held folder's id to the dialog
                // through onFrequencySelected.
                folderDialog.setSelectedId(parentId);
                if (pendingFolder != null) {
                    folderDialog.onFrequencySelected(pendingFolder.getNoteId());
                }
                folderDialog.setCancelable(true);
                folderDialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                // Runs the pending fragment transaction at once, so the dialog is attached before
                // the click handler returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ColorPickerDialog dialog = new ColorPickerDialog();
                // Both color buttons open ColorPickerDialog. setFolderColors or setNotesBgColor
                // marks which one opened it, and onReminderSaved reads that mark back to decide
                // whether colorIndex or customColor changes.
                dialog.setSelectedColor(colorIndex);
                dialog.setFolderColors();
                dialog.show(activity.getSupportFragmentManager(), "DialogColorPicker");
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        });
        bgColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ColorPickerDialog dialog = new ColorPickerDialog();
                dialog.setSelectedColor(customColor);
                dialog.setNotesBgColor();
                dialog.show(activity.getSupportFragmentManager(), "DialogColorPicker");
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        });
        // The checkbox and its label toggle the same flag.
        View.OnClickListener bgToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomColor(!useCustomColor);
            }
        };
        bgColorCheckbox.setOnClickListener(bgToggleListener);
        findViewById(R.id.notes_bgcolor_text).setOnClickListener(bgToggleListener);
        privateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the private filter already enabled, the flag just flips. Otherwise a
                // password dialog opens first, with different texts depending on whether a
                // password exists, and isPrivate is not changed here.
                if (AppSettings.privateFilterEnabled) {
                    isPrivate = !isPrivate;
                    updatePrivateState();
                } else {
                    try {
                        PasswordDialog passwordDialog = new PasswordDialog();
                        if (AppSettings.hasPassword) {
                            passwordDialog.setTexts(R.string.private_title, 0, android.R.string.ok);
                        } else {
                            passwordDialog.setTexts(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                        }
                        passwordDialog.setCancelable(true);
                        passwordDialog.show(getSupportFragmentManager(), "DialogPwd");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        });
        iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must hold the mode number as a string, such as "0".
                iconMode = Integer.parseInt((String)v.getTag());
                updateIconMode();
            }
        });
        // The initials and picture styles share one listener, gated by the folderStylingOwned
        // purchase.
        View.OnClickListener styleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.folderStylingOwned) {
                    iconMode = Integer.parseInt((String)v.getTag());
                    updateIconMode();
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.premium_description_folder_styling);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogPremium");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        };
        View initialsContainer = findViewById(R.id.folder_initials_container);
        initialsContainer.setOnClickListener(styleClickListener);
        View photoContainer = findViewById(R.id.folder_img_container);
        photoContainer.setOnClickListener(styleClickListener);
        if (!AppSettings.folderStylingOwned) {
            initialsContainer.setBackgroundColor(lockedBgColor);
            photoContainer.setBackgroundColor(lockedBgColor);
        }
        initialsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed initials go straight to the preview and can enable or disable OK.
                previewInitials.setText(s.toString());
                updateSaveButton();
            }
        });
        // bindFolder hasn't run yet, so imagePath still holds its initial empty string and this
        // branch shows both capture buttons. updateIconMode sets their final visibility when the
        // folder is bound.
        if (imagePath != null && !imagePath.isEmpty()) {
            cameraButton.setVisibility(View.GONE);
            onlinePicButton.setVisibility(View.GONE);
        } else {
            cameraButton.setVisibility(View.VISIBLE);
            onlinePicButton.setVisibility(View.VISIBLE);
        }
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click while the image warning is on shows the disclaimer, remembers
                // the clicked view and saves the boolean setting as false. Confirming the dialog
                // replays the click so this handler runs again.
                if (AppSettings.showImageWarning) {
                    pendingClickView = v;
                    try {
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setTexts(R.string.disclaimer_title, R.string.warning_images, R.string.continue_);
                        confirmDialog.show(getSupportFragmentManager(), "DialogInfo");
                        AppSettings.saveBooleanSetting(activity, 52, false);
                    } catch (IllegalStateException e) {
                    }
                } else {
                    pendingImageIndex = Integer.parseInt((String)v.getTag());
                    // Without storage write permission, the code either shows a rationale dialog,
                    // whose confirmation requests permission in onReminderSaved, or requests
                    // permission directly with code 22. The picker then opens from
                    // onRequestPermissionsResult once access is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissionRequested = false;
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            try {
                                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                                confirmDialog.setTexts(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                confirmDialog.setCancelable(true);
                                confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException e) {
                            }
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                        }
                    } else {
                        launchImagePicker();
                    }
                }
            }
        });
        // Online pictures need the onlinePicturesOwned purchase; without it the premium dialog is
        // shown, here under the DialogConfirm tag.
        onlinePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppSettings.onlinePicturesOwned) {
                        OnlineMediaDialog onlineDialog = new OnlineMediaDialog();
                        onlineDialog.setFieldCount(1);
                        onlineDialog.setCancelable(true);
                        onlineDialog.show(activity.getSupportFragmentManager(), "DialogOnlineMedia");
                    } else {
                        PremiumDialog premiumDialog = new PremiumDialog();
                        premiumDialog.setMessage(R.string.premium_description_online_pics);
                        premiumDialog.setCancelable(true);
                        premiumDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }
                } catch (IllegalStateException e) {
                }
            }
        });
        // Tapping empty form space hides the keyboard.
        folderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    /**
     * Copies a NoteItem into the form. The reminder flag and id give the parent, getSwipeDirection
     * the private flag, type the folder color, sort key the notes background color and title
     * parentPath. The text and color give the picture path and kind, and the summary gives the
     * initials.
     */
    private void bindFolder(NoteItem folder) {
        nameInput.setText(folder.getName());
        // Folder id 1 gets neither the subfolder option nor the private option.
        if (folder.getNoteId() == 1) {
            subfolderButton.setVisibility(View.GONE);
            privateContainer.setVisibility(View.GONE);
        }
        // A stored parent only counts when subfolders are owned. parentId is still read, but
        // buildFolder drops it if isSubfolder stays false.
        isSubfolder = folder.hasReminder() && AppSettings.subfoldersOwned;
        parentId = folder.getReminderIdValue();
        setSubfolder(isSubfolder);
        isPrivate = folder.getSwipeDirection();
        updatePrivateState();
        colorIndex = folder.getType();
        useCustomColor = folder.hasSortKey();
        setCustomColor(useCustomColor);
        // Without a custom background, customColor mirrors the folder color; for example,
        // colorIndex 5 makes customColor 5, so the background picker opens on the folder's color.
        if (useCustomColor) {
            customColor = folder.getSortKey();
        } else {
            customColor = colorIndex;
        }
        parentPath = folder.getTitle();
        // A non-empty stored picture path selects mode 2 and starts loading; otherwise non-empty
        // initials select mode 1. With neither, iconMode keeps its current value, which is 0 on a
        // fresh screen.
        if (folder.hasText()) {
            String path = folder.getText();
            imagePath = path;
            imageType = folder.getColor();
            if (path != null && !path.isEmpty()) {
                iconMode = 2;
                loadPhoto();
            }
        } else if (folder.hasSummary()) {
            String summary = folder.getSummary();
            if (summary != null && !summary.isEmpty()) {
                iconMode = 1;
                initialsInput.setText(summary);
            }
        }
        updateIconMode();
        // On first load, colors are applied later by the delayed runnable in onResume instead.
        if (!firstLoad) {
            updateColors();
            updateBgColor();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When editing and the held item carries a different id than noteId, the folder is loaded
        // from CategoryCache and the form is rebound.
        if (noteId > 0 && pendingFolder.getNoteId() != noteId) {
            pendingFolder = CategoryCache.getCategory(noteId);
            bindFolder(pendingFolder);
        }
        hideKeyboard();
        updateSaveButton();
        if (firstLoad) {
            // Colors and the parent badge are first painted 100 ms after the first resume.
            // firstLoad is cleared before that, so refreshParent also tints the badge background.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstLoad = false;
                    updateColors();
                    updateBgColor();
                    refreshParent();
                }
            }, 100);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The form is kept in the static pendingFolder instead of the Bundle, and onCreate picks
        // it up when the activity is recreated.
        pendingFolder = buildFolder();
    }

    void updateSaveButton() {
        // OK is enabled for a non-blank name plus one of: plain icon mode, initials mode with
        // non-blank initials, or any non-empty imagePath. Example: name "Work" in mode 1 with
        // blank initials and no picture gives false.
        canSave = nameInput.getText().toString().trim().length() > 0
                && (iconMode == 0 || (iconMode == 1 && initialsInput.getText().toString().trim().length() > 0)
                    || (imagePath != null && !imagePath.isEmpty()));
        if (canSave) {
            // In the dark theme, only the icon tint changes when OK is enabled; the light theme
            // also colors the button background.
            if (AppSettings.darkTheme) {
                okIcon.setColorFilter(accentColor);
            } else {
                okIcon.setColorFilter(whiteColor);
                okButton.setBackgroundColor(accentMedColor);
            }
        } else {
            okButton.setBackgroundColor(accentBgColor);
            okIcon.setColorFilter(borderColor);
        }
    }

    /**
     * Mirrors isPrivate into the checkbox, label, warning and icon tint. It only displays the flag
     * and doesn't change it.
     */
    public void updatePrivateState() {
        if (isPrivate) {
            privateCheckbox.setChecked(true);
            privateText.setText(R.string.private_folder);
            privateWarning.setVisibility(View.VISIBLE);
            privateIcon.setColorFilter(accentColor);
        } else {
            privateCheckbox.setChecked(false);
            privateText.setText(R.string.mark_as_private);
            privateWarning.setVisibility(View.GONE);
            privateIcon.setColorFilter(borderColor);
        }
    }

    private void loadPhoto() {
        // Nothing loads without a path and a known kind, meaning imageType above -1;
        // updateSaveButton still runs either way.
        if (imagePath != null && imageType > -1) {
            // Fills photoContainer with the picture, capped at maxPhotoSize, and loads the small
            // round preview.
            MediaThumbnailTask mediaTask = new MediaThumbnailTask(activity, photoContainer,
                    imagePath, imageType, maxPhotoSize, permissionGranted);
            mediaTask.execute();
            loadPreview();
            View deleteButton = photoContainer.findViewById(R.id.note_pic_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    photoContainer.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.VISIBLE);
                    onlinePicButton.setVisibility(View.VISIBLE);
                    if (!AppSettings.onlinePicturesOwned) {
                        onlineLockedBg.setVisibility(View.VISIBLE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Only a picture whose persistable permission this screen took is
                        // released, and only when NoteDatabase.isUriUnused reports true for the
                        // URI. The read and write flags match those the picker grant could carry.
                        if (pendingImage != null && imagePath.equals(pendingImage.getUriString())) {
                            if (NoteDatabase.getInstance(activity).isUriUnused(imagePath)) {
                                getContentResolver().releasePersistableUriPermission(pendingImage.getUri(),
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            pendingImage = null;
                        }
                    }
                    // Clearing the path and kind leaves the folder without a picture, so in
                    // picture mode OK stays off until another one is chosen.
                    imagePath = null;
                    imageType = -1;
                    updateSaveButton();
                }
            });
        }
        updateSaveButton();
    }

    /**
     * Paints the notes background swatch with getBg75Color of customColor when it is 0 or more,
     * else getBg50Color of colorIndex, plus a dp3Px border. The background must be a
     * GradientDrawable, and mutate() gives this view its own drawable state so other views sharing
     * it keep theirs.
     */
    private void updateBgColor() {
        Drawable drawable = bgColorView.getBackground().getCurrent().mutate();
        if (customColor > -1) {
            ((GradientDrawable) drawable).setColor(ColorPalette.getBg75Color(customColor));
        } else {
            ((GradientDrawable) drawable).setColor(ColorPalette.getBg50Color(colorIndex));
        }
        ((GradientDrawable) drawable).setStroke(AppSettings.dp3Px, borderColor);
        bgColorView.setBackground(drawable);
    }

    /**
     * The swatch is made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void setCustomColor(boolean value) {
        useCustomColor = value;
        bgColorCheckbox.setChecked(useCustomColor);
        if (useCustomColor) {
            bgColorView.setVisibility(View.VISIBLE);
        } else {
            bgColorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the parent badge as a picture, initials or an icon, following the parent's stored
     * text, summary and icon resource. With no parent it shows a plain folder icon.
     */
    private void refreshParent() {
        if (parentId > -1) {
            NoteItem parent = CategoryCache.getCategory(parentId);
            parentName.setText(parent.getName());
            if (parent.hasText()) {
                ThumbnailLoader loader = new ThumbnailLoader();
                int size = AppSettings.dp16Px * 3;
                // Uses the same kind codes as imageType: 3 goes through the four-argument
                // loadImage, 10 through loadUri, and anything else through the five-argument
                // loadImage.
                if (parent.getColor() == 3) {
                    loader.loadImage(activity, parent.getText(), size, true);
                } else if (parent.getColor() == 10) {
                    loader.loadUri(activity, parent.getText(), size, true);
                } else {
                    loader.loadImage(activity, parent.getText(), size, false, true);
                }
                loader.enableRoundPlaceholder();
                loader.execute(parentImage);
                parentIcon.setVisibility(View.GONE);
                parentIconRing.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.VISIBLE);
                parentInitials.setVisibility(View.GONE);
            } else if (parent.hasSummary()) {
                parentImage.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.GONE);
                parentIcon.setVisibility(View.GONE);
                parentIconRing.setVisibility(View.VISIBLE);
                parentInitials.setVisibility(View.VISIBLE);
                parentInitials.setText(parent.getSummary());
                // The background tint is skipped during the first load; the delayed call from
                // onResume repaints it.
                if (!firstLoad) {
                    Drawable drawable = parentInitials.getBackground().getCurrent().mutate();
                    ((GradientDrawable) drawable).setColor(parent.getColor400());
                    parentInitials.setBackground(drawable);
                }
            } else {
                parentImage.setVisibility(View.GONE);
                parentImageFg.setVisibility(View.GONE);
                parentInitials.setVisibility(View.GONE);
                parentIcon.setImageResource(parent.getIconResource());
                parentIcon.setVisibility(View.VISIBLE);
                parentIcon.setColorFilter(whiteColor);
                parentIconRing.setVisibility(View.VISIBLE);
                if (!firstLoad) {
                    Drawable drawable = parentIcon.getBackground().getCurrent().mutate();
                    ((GradientDrawable) drawable).setColor(parent.getColor400());
                    parentIcon.setBackground(drawable);
                }
            }
        } else {
            parentImage.setVisibility(View.GONE);
            parentImageFg.setVisibility(View.GONE);
            parentInitials.setVisibility(View.GONE);
            parentIcon.setVisibility(View.VISIBLE);
            parentIcon.setImageResource(NoteItem.folderIconResource());
        }
    }

    /**
     * Loads imagePath into the round preview at 3 × dp16Px, choosing the loader call by imageType
     * exactly as refreshParent does for the parent.
     */
    private void loadPreview() {
        ThumbnailLoader loader = new ThumbnailLoader();
        int size = AppSettings.dp16Px * 3;
        if (imageType == 3) {
            loader.loadImage(activity, imagePath, size, true);
        } else if (imageType == 10) {
            loader.loadUri(activity, imagePath, size, true);
        } else {
            loader.loadImage(activity, imagePath, size, false, true);
        }
        loader.enableRoundPlaceholder();
        loader.execute(previewImage);
    }

    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private void launchImagePicker() {
        // Launches image camera and gallery picker intents
        List<Intent> cameraIntents = new ArrayList<Intent>();
        PackageManager packageManager = getPackageManager();
        // FEATURE_CAMERA_ANY is checked above Jelly Bean, and FEATURE_CAMERA before it.
        boolean hasCameraApp = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
                ? packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                : packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // The gallery pick is the chooser's main intent. Each camera app that handles capture gets
        // its own explicit intent as an initial choice, and all of them write to the same output
        // URI.
        if (hasCameraApp) {
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                captureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri outputFileUri = null;
            // From Android N, a MediaStore row is inserted and its URI is used as the output. If
            // that insert returns null or throws, or on older versions,
            // MediaThumbnails.newCaptureBundle supplies the URI under "uri" and the path under
            // "path".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    outputFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (UnsupportedOperationException uex1) {
                    outputFileUri = null;
                }
            }
            if (outputFileUri != null) {
                // cameraImagePath records where the photo will land, as a URI string or a file
                // path.
                cameraImagePath = outputFileUri.toString();
            } else {
                Bundle bundle = MediaThumbnails.newCaptureBundle(activity);
                outputFileUri = (Uri) bundle.get("uri");
                cameraImagePath = bundle.getString("path");
            }
            for (final ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.add_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        // Request code 11 is what onActivityResult and the pick handlers check.
        startActivityForResult(chooserIntent, 11);
    }

    /**
     * Shown for picks that can't be used as a folder picture.
     */
    private void showImageError() {
        Toast toast = Toast.makeText(this, R.string.error_empty_data, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Last resort for a URI the media store couldn't resolve to a file. On KitKat and later, an
     * image MIME type from request 11 makes it a content URI picture (kind 10); other types and
     * older versions show the error toast.
     */
    private void handlePickedResult(Uri imageUri, int requestCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String mimeType = getContentResolver().getType(imageUri);
            int imageType;
            if (requestCode == 11 && mimeType != null && mimeType.startsWith("image")) {
                imageType = 10;
            } else {
                imageType = -1;
            }
            if (imageType > -1) {
                try {
                    // For URIs outside the downloads provider, a persistable permission is taken
                    // and remembered in pendingImage. Downloads URIs are set as the picture
                    // without either step.
                    if (!imageUri.toString().startsWith("content://com.android.providers.downloads")) {
                        int flags = data.getFlags();
                        // Only the read and write grant bits of the result intent are kept, as
                        // takePersistableUriPermission accepts only those.
                        flags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String uriStr = imageUri.toString();
                        // The permission is taken only when isUriUnused reports true, the same
                        // check the delete button uses before releasing it.
                        if (NoteDatabase.getInstance(activity).isUriUnused(uriStr)) {
                            getContentResolver().takePersistableUriPermission(imageUri, flags);
                        }
                        // The attachment gets the held folder's id, or -1 without one.
                        // SaveFolderTask later sets the saved folder's id on it through setSize.
                        long folderId = pendingFolder != null ? pendingFolder.getNoteId() : -1;
                        pendingImage = new Attachment(imageUri.toString(), Attachment.TYPE_DEFAULT, folderId, imageType);
                    }
                    imagePath = imageUri.toString();
                    this.imageType = imageType;
                } catch (SecurityException e) {
                    pendingUri = imageUri;
                }
            } else {
                showImageError();
            }
        } else {
            showImageError();
        }
    }

    /**
     * Asks the content resolver for the DATA path and MIME type of the URI. A non-empty path and
     * type make a local file picture (kind 0) if the type is an image, and the error toast
     * otherwise. A failed query, a missing column or an empty value sends the URI to
     * handlePickedResult instead.
     */
    private void handleQueryResult(Uri imageUri, int requestCode, Intent data) {
        final String[] columns = new String[] { MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(imageUri, columns, null, null, null);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(columns[0]);
            int typeIndex = cursor.getColumnIndex(columns[1]);
            if (columnIndex > -1 && typeIndex > -1 && cursor.getColumnCount() > Math.max(columnIndex, typeIndex)) {
                String imagePath = cursor.getString(columnIndex);
                String mimeType = cursor.getString(typeIndex);
                // A null MIME column falls back to the type carried by the result intent.
                if (mimeType == null) {
                    mimeType = data.getType();
                }
                if (imagePath != null && !imagePath.isEmpty() && mimeType != null && !mimeType.isEmpty()) {
                    if (requestCode == 11 && mimeType.startsWith("image")) {
                        this.imageType = 0;
                        this.imagePath = imagePath;
                    } else {
                        showImageError();
                    }
                } else {
                    handlePickedResult(imageUri, requestCode, data);
                }
            } else {
                handlePickedResult(imageUri, requestCode, data);
            }
            cursor.close();
        } else {
            handlePickedResult(imageUri, requestCode, data);
        }
    }

    /**
     * Handles only a successful result for request 11. No data, or data without a URI or clip,
     * means the camera wrote to cameraImagePath; otherwise the first picked item is used.
     * Afterwards a thumbnail may be saved, a parked URI copied or offered for copying, and the
     * photo loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String filePath = null;
            boolean photoTaken = false;
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                // A media URI gives kind 10 and an existing file gives kind 0. Anything else
                // leaves filePath null, and nothing is set.
                if (cameraImagePath != null && !cameraImagePath.isEmpty()) {
                    if (NoteUtils.isMediaUri(cameraImagePath)) {
                        filePath = cameraImagePath;
                        imageType = 10;
                    } else if (new File(cameraImagePath).exists()) {
                        filePath = cameraImagePath;
                        imageType = 0;
                    }
                }
                if (filePath != null && !filePath.isEmpty()) {
                    // With copies of media on, the capture is copied into app storage under a new
                    // name and the kind drops by 10, so a content URI capture (10) becomes a file
                    // (0). If the source can't be opened, the original path and kind are kept.
                    if (AppSettings.useCopiesOfMedia) {
                        InputStream in = null;
                        try {
                            if (NoteUtils.isContentUri(filePath)) {
                                in = getContentResolver().openInputStream(Uri.parse(filePath));
                            } else {
                                in = new FileInputStream(new File(filePath));
                            }
                            String fileName = MediaThumbnails.newMediaFileName(true);
                            filePath = NoteStorage.copyStreamToFile(activity, in, fileName);
                            if (imageType >= 10) {
                                imageType -= 10;
                            }
                        } catch (FileNotFoundException ex) {
                            ex.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    imagePath = filePath;
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri;
                    // The media scan targets the captured source, not the copy. A content URI
                    // source is parsed as a URI, anything else as a file path.
                    if (NoteUtils.isContentUri(cameraImagePath)) {
                        contentUri = Uri.parse(cameraImagePath);
                    } else {
                        File f = new File(cameraImagePath);
                        contentUri = Uri.fromFile(f);
                    }
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);
                    // Cleared so a later result without data isn't taken for another capture of
                    // the same file.
                    cameraImagePath = null;
                    photoTaken = true;
                }
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // Only the first item of a multi-select is used.
                    Uri uri = clipData.getItemAt(0).getUri();
                    if (uri != null) {
                        // With copies on, the URI is only parked here; ImportUriTask copies it
                        // below and sets the picture when it finishes.
                        if (AppSettings.useCopiesOfMedia) {
                            pendingUri = uri;
                        } else {
                            handleContentUri(uri, requestCode, data);
                        }
                    }
                    if (imagePath != null && !imagePath.isEmpty()) {
                        cameraButton.setVisibility(View.GONE);
                        onlinePicButton.setVisibility(View.GONE);
                        onlineLockedBg.setVisibility(View.GONE);
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri != null) {
                        if (AppSettings.useCopiesOfMedia) {
                            pendingUri = uri;
                        } else {
                            handleContentUri(uri, requestCode, data);
                        }
                        if (imagePath != null && !imagePath.isEmpty()) {
                            cameraButton.setVisibility(View.GONE);
                            onlinePicButton.setVisibility(View.GONE);
                            onlineLockedBg.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Thumbnail saving uses the final path and kind; SavePictureTask only acts on kinds 0
            // and 10.
            if (AppSettings.saveThumbs && imagePath != null && !imagePath.isEmpty()) {
                new SavePictureTask(activity, imagePath, imageType).execute();
            }
            // With copies on, a parked URI is copied right away. Otherwise it came from a
            // permission failure in handlePickedResult, and CloneConfirmDialog asks first; its
            // confirmation runs downloadPendingUri.
            if (pendingUri != null) {
                if (AppSettings.useCopiesOfMedia) {
                    downloadPendingUri();
                } else {
                    try {
                        CloneConfirmDialog confirmDialog = new CloneConfirmDialog();
                        confirmDialog.enableSeeMore();
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
                    } catch (IllegalStateException e) {
                    }
                }
            }
            // With copies on and no camera photo, loading waits for ImportUriTask, which calls
            // loadPhoto on the copy.
            if (!AppSettings.useCopiesOfMedia || photoTaken) {
                loadPhoto();
            }
        }
    }

    /**
     * On KitKat and later, a media URI is reduced to its embedded media store URI and used
     * directly as a kind 10 picture if the original URI's type is an image. A non-image type
     * leaves the picture unchanged, and an unknown type or a non-media URI goes through
     * handleQueryResult.
     */
    private void handleContentUri(Uri uri, int requestCode, Intent data) {
        String sUri = uri.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NoteUtils.isMediaUri(sUri)) {
            // Extracts the embedded media content URI from the encoded URI
            if (sUri.contains("content%3A%2F%2Fmedia")) {
                try {
                    sUri = sUri.substring(sUri.indexOf("content%3A%2F%2Fmedia"));
                    sUri = URLDecoder.decode(sUri, "UTF-8");
                    int extPos = sUri.indexOf("external");
                    int mediaPos = sUri.indexOf("media", extPos);
                    int filePos = sUri.indexOf("file", extPos);
                    int pos = Math.max(mediaPos, filePos);
                    if (pos > 0) {
                        int slashPos = sUri.indexOf("/", pos);
                        slashPos = sUri.indexOf("/", slashPos + 1);
                        if (slashPos > 0) {
                            sUri = sUri.substring(0, slashPos);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String mimeType = getContentResolver().getType(uri);
            if (mimeType != null) {
                if (mimeType.startsWith("image")) {
                    imageType = 10;
                    imagePath = sUri;
                }
            } else {
                handleQueryResult(uri, requestCode, data);
            }
        } else {
            handleQueryResult(uri, requestCode, data);
        }
    }

    /**
     * The result of request 22 sets permissionGranted from the first grant entry, and an empty
     * result counts as denied. When access is granted, the picker opens right away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 22) {
            permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        permissionRequested = permissionGranted;
        if (permissionRequested) {
            launchImagePicker();
        }
    }

    /**
     * Builds a fresh NoteItem from the form. Only when editing does it carry the id and label ids,
     * so a new folder keeps the NoteItem default id. A cleared subfolder box also resets the
     * parentId field itself to -1.
     */
    private NoteItem buildFolder() {
        NoteItem folder = new NoteItem("");
        if (isEditing && pendingFolder != null) {
            folder.setNoteId(noteId);
            folder.setLabelIds(pendingFolder.getLabelIds());
        }
        folder.setName(nameInput.getText().toString());
        if (!isSubfolder) {
            parentId = -1;
        }
        folder.setReminderId(parentId);
        folder.setTitle(parentPath);
        folder.setType(colorIndex);
        if (useCustomColor) {
            folder.setSortKey(customColor);
        } else {
            folder.setSortKey(-1);
        }
        // Only the fields of the chosen style are filled, and the others are blanked to "" or -1,
        // so a style change clears the old data. Example: switching from picture to initials "AB"
        // writes summary "AB", text "" and color -1.
        if (iconMode == 2) {
            folder.setSummary("");
            folder.setText(imagePath);
            folder.setColor(imageType);
        } else if (iconMode == 1) {
            folder.setText("");
            folder.setColor(-1);
            folder.setSummary(initialsInput.getText().toString());
        } else {
            folder.setSummary("");
            folder.setText("");
            folder.setColor(-1);
        }
        // The private flag is written through setArchived.
        folder.setArchived(isPrivate);
        return folder;
    }

    /**
     * Clearing pendingUri right after starting the task keeps a second call from importing the
     * same URI again.
     */
    private void downloadPendingUri() {
        if (pendingUri != null) {
            new ImportUriTask(activity, pendingUri).execute();
            pendingUri = null;
        }
    }

    /**
     * Shows the parent picker row only while the subfolder box is on; parentId is kept either way
     * until buildFolder runs.
     */
    private void setSubfolder(boolean value) {
        isSubfolder = value;
        subfolderCheckbox.setChecked(isSubfolder);
        if (isSubfolder) {
            parentContainer.setVisibility(View.VISIBLE);
        } else {
            parentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies iconMode to the three selectors, the editor controls and the preview, then rechecks
     * OK and hides the keyboard.
     */
    private void updateIconMode() {
        switch (iconMode) {
            case 0:
                iconSelector.setActivated(true);
                initialsSelector.setActivated(false);
                imageSelector.setActivated(false);
                iconView.setVisibility(View.VISIBLE);
                initialsInput.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
                onlinePicButton.setVisibility(View.GONE);
                onlineLockedBg.setVisibility(View.GONE);
                photoContainer.setVisibility(View.GONE);
                previewIcon.setVisibility(View.VISIBLE);
                previewInitials.setVisibility(View.GONE);
                previewImage.setVisibility(View.GONE);
                previewImageFg.setVisibility(View.GONE);
                break;
            case 1:
                iconSelector.setActivated(false);
                initialsSelector.setActivated(true);
                imageSelector.setActivated(false);
                iconView.setVisibility(View.GONE);
                initialsInput.setVisibility(View.VISIBLE);
                cameraButton.setVisibility(View.GONE);
                onlinePicButton.setVisibility(View.GONE);
                onlineLockedBg.setVisibility(View.GONE);
                photoContainer.setVisibility(View.GONE);
                previewIcon.setVisibility(View.GONE);
                previewInitials.setVisibility(View.VISIBLE);
                // Without typed initials, they are taken from the name: two characters for names
                // longer than two, else one. "Work" gives "Wo" and "Ab" gives "A". Setting the
                // text fires the initials watcher, which updates the preview.
                String typedInitials = initialsInput.getText().toString();
                if (typedInitials.isEmpty()) {
                    typedInitials = nameInput.getText().toString();
                    if (!typedInitials.isEmpty()) {
                        typedInitials = typedInitials.substring(0, typedInitials.length() > 2 ? 2 : 1);
                        initialsInput.setText(typedInitials);
                    }
                } else {
                    previewInitials.setText(typedInitials);
                }
                previewImage.setVisibility(View.GONE);
                previewImageFg.setVisibility(View.GONE);
                break;
            default:
                iconSelector.setActivated(false);
                initialsSelector.setActivated(false);
                initialsInput.setVisibility(View.GONE);
                imageSelector.setActivated(true);
                iconView.setVisibility(View.GONE);
                // With a picture, it is shown and the preview loaded. Without one, the capture
                // buttons are shown, and so is the locked background if online pictures aren't
                // owned.
                if (imagePath != null && !imagePath.isEmpty()) {
                    photoContainer.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.GONE);
                    onlinePicButton.setVisibility(View.GONE);
                    onlineLockedBg.setVisibility(View.GONE);
                    loadPreview();
                } else {
                    cameraButton.setVisibility(View.VISIBLE);
                    onlinePicButton.setVisibility(View.VISIBLE);
                    if (!AppSettings.onlinePicturesOwned) {
                        onlineLockedBg.setVisibility(View.VISIBLE);
                    }
                }
                previewIcon.setVisibility(View.GONE);
                previewInitials.setVisibility(View.GONE);
                previewImageFg.setVisibility(View.VISIBLE);
                break;
        }
        updateSaveButton();
        hideKeyboard();
    }

    /**
     * Tints the color button with getColor400 of colorIndex and a border from getListColor (1 in
     * the dark theme, 0 otherwise). The preview's mutated drawable is set on both the icon and the
     * initials, so they share one background.
     */
    private void updateColors() {
        Drawable drawable = colorView.getBackground().getCurrent().mutate();
        ((GradientDrawable) drawable).setColor(ColorPalette.getColor400(colorIndex));
        ((GradientDrawable) drawable).setStroke(AppSettings.dp3Px,
                ColorPalette.getListColor(AppSettings.darkTheme ? 1 : 0));
        colorView.setBackground(drawable);
        drawable = previewIcon.getBackground().getCurrent().mutate();
        ((GradientDrawable) drawable).setColor(ColorPalette.getColor400(colorIndex));
        previewIcon.setBackground(drawable);
        previewInitials.setBackground(drawable);
    }

    /**
     * Online media results go through the common dispatcher.
     */
    @Override
    public void onOnlineMediaSaved(DialogFragment dialog) { onReminderSaved(dialog); }

    public void onDialogDone(DialogFragment dialog) { onReminderSaved(dialog); }

    /**
     * Dispatches a finished dialog by its exact class and applies its result. getClass().equals is
     * used, so subclasses of these dialogs don't match.
     */
    public void onReminderSaved(DialogFragment dialog) {
        if (ColorPickerDialog.class.equals(dialog.getClass())) {
            ColorPickerDialog cpd = (ColorPickerDialog) dialog;
            if (cpd.isFolderColors()) {
                colorIndex = cpd.getSelectedColor();
                updateColors();
            } else if (cpd.isNotesBgColor()){
                customColor = cpd.getSelectedColor();
                updateBgColor();
            }
        } else if (ConfirmDialogFragment.class.equals(dialog.getClass())) {
            // Confirm dialogs are told apart by their title resource: the permission rationale
            // requests storage permission, and the image disclaimer replays the stored camera
            // click.
            if (((ConfirmDialogFragment) dialog).getTitleRes() == R.string.dialog_permits_title) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            } else if (((ConfirmDialogFragment) dialog).getTitleRes() == R.string.disclaimer_title) {
                if (pendingClickView != null) {
                    pendingClickView.performClick();
                }
            }
        } else if (CloneConfirmDialog.class.equals(dialog.getClass())) {
            downloadPendingUri();
        } else if (PremiumDialog.class.equals(dialog.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else if (OnlineMediaDialog.class.equals(dialog.getClass())) {
            // Only the first URL is used; kind 3 marks an online picture.
            List<String> result = ((OnlineMediaDialog) dialog).getUrls();
            if (result != null && result.size() > 0) {
                imagePath = result.get(0);
                imageType = 3;
                loadPhoto();
            }
        } else if (SelectFolderDialog.class.equals(dialog.getClass())) {
            parentId = ((SelectFolderDialog) dialog).getSelectedId();
            refreshParent();
        } else if (PasswordDialog.class.equals(dialog.getClass())) {
            PasswordDialog pwdDialog = (PasswordDialog) dialog;
            // With an existing password, the entry goes straight to PasswordTask with false.
            // Without one, the first entry is stored and a confirm dialog opens, recognized later
            // by its button_confirm positive button. A matching confirmation starts PasswordTask
            // with true; a mismatch shows a toast and sets nothing.
            if (AppSettings.hasPassword) {
                PasswordTask task = new PasswordTask();
                task.setContextAndMessage(this, getString(R.string.processing));
                task.setEditFolderTarget(this, false);
                task.execute(pwdDialog.getPassword());
            } else {
                if (pwdDialog.getPositiveButtonRes() == R.string.button_confirm) {
                    if (pendingPassword != null && pendingPassword.equals(pwdDialog.getPassword())) {
                        PasswordTask task = new PasswordTask();
                        task.setContextAndMessage(this, getString(R.string.processing));
                        task.setEditFolderTarget(this, true);
                        task.execute(pendingPassword);
                    } else {
                        Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    pendingPassword = pwdDialog.getPassword();
                    try {
                        PasswordDialog confirmDialog = new PasswordDialog();
                        confirmDialog.setTexts(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(getSupportFragmentManager(), "DialogPwd");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }
    }

    /**
     * Focus moves to folderContainer, so no text field keeps it after the keyboard closes.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        folderContainer.requestFocus();
    }

    /**
     * A cancelled dialog discards any parked URI, so a dismissed copy offer doesn't leave it for a
     * later result.
     */
    @Override
    public void onCancel(DialogFragment dialog) {
        pendingUri = null;
    }

    /**
     * Saves the folder off the main thread and finishes the activity with the saved id. The
     * activity is held weakly; if it is gone or finishing, nothing is saved and no result is set.
     */
    private static class SaveFolderTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<ActivityEditFolder> activityRef;
        NoteItem note;
        Attachment pendingImage = null;
        boolean forceReload = false;

        SaveFolderTask(ActivityEditFolder activity, NoteItem note) {
            this.activityRef = new WeakReference<>(activity);
            this.note = note;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int folderId = note.getNoteId();
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NoteDatabase db = NoteDatabase.getInstance(activity);
                // forceReload is set when the parent differs from the cached one: an existing
                // folder moved from parent 4 to 7 gives true, and one kept at 4 gives false. A new
                // folder is compared against -1, so it is true whenever its parent id doesn't read
                // -1.
                int updateId = note.getNoteId() > 0
                        ? CategoryCache.getCategory(note.getNoteId()).getReminderIdValue() : -1;
                forceReload = updateId != note.getReminderIdValue();
                // saveCategory's long id is cast to int, stored on the item, and the item is
                // pushed into CategoryCache.
                folderId = (int) db.saveCategory(activity, note);
                note.setNoteId(folderId);
                CategoryCache.updateCategory(note);
                // The permission record gets the saved folder's id through setSize and
                // TYPE_DEFAULT through setPosition before it is inserted.
                if (pendingImage != null) {
                    pendingImage.setSize((long) folderId);
                    pendingImage.setPosition(Attachment.TYPE_DEFAULT);
                    db.insertUriPermission(pendingImage);
                }
            }
            return folderId;
        }

        void setPendingImage(Attachment pendingImage) {
            this.pendingImage = pendingImage;
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent();
                intent.putExtra("folderId", id);
                // forceReload is put in the intent only when it is true.
                if (forceReload) {
                    intent.putExtra("forceReload", forceReload);
                }
                activity.setResult(RESULT_OK, intent);
                // Clears the static folder so the next launch starts empty.
                pendingFolder = null;
                activity.finish();
            }
        }
    }

    /**
     * Copies a content URI into app storage off the main thread, then makes the copy the folder
     * picture.
     */
    private static class ImportUriTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditFolder> activityRef;
        Uri uri;
        String copiedPath = null;
        boolean copiedImage = false;

        ImportUriTask(ActivityEditFolder activity, Uri uri) {
            this.activityRef = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityEditFolder activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                ContentResolver resolver = activity.getContentResolver();
                if (uri != null) {
                    try {
                        InputStream in = resolver.openInputStream(uri);
                        if (in != null) {
                            String mimeType = resolver.getType(uri);
                            // An unknown type defaults to text/plain, so the image check below
                            // doesn't match.
                            if (mimeType == null) {
                                mimeType = "text/plain";
                            }
                            String fileName = uri.getLastPathSegment();
                            // A last path segment without a dot isn't used as the file name;
                            // MediaThumbnails.getDisplayName supplies one instead.
                            if (fileName == null || !fileName.contains(".")) {
                                fileName = MediaThumbnails.getDisplayName(resolver, uri, mimeType);
                            }
                            copiedPath = NoteStorage.copyStreamToFile(activity, in, fileName);
                            if (copiedPath != null) {
                                // Only image copies are marked as pictures, and they get a
                                // thumbnail when saveThumbs is on.
                                if (mimeType.startsWith("image")) {
                                    copiedImage = true;
                                    if (AppSettings.saveThumbs) {
                                        MediaThumbnails.saveImageThumbnail(activity, copiedPath);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityEditFolder activity = this.activityRef.get();
            // Nothing changes if no copy was made or the activity is gone.
            if (activity == null || activity.isFinishing() || copiedPath == null) {
                return;
            }
            activity.imagePath = copiedPath;
            // A non-image copy still becomes imagePath, but imageType keeps its previous value.
            if (copiedImage) {
                activity.imageType = 0;
            }
            activity.loadPhoto();
            // The media scan targets the copy, as a file URI.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(copiedPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Saves a thumbnail in the background: kind 0 goes through saveImageThumbnail, and kind 10
     * through saveVideoThumbnail with the kind passed along. Other kinds do nothing, as does a
     * gone or finishing activity.
     */
    private static class SavePictureTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditFolder> activityRef;
        String path;
        int type;

        SavePictureTask(ActivityEditFolder activity, String uri, int type) {
            this.activityRef = new WeakReference<>(activity);
            this.path = uri;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (type == 0) {
                    MediaThumbnails.saveImageThumbnail(activity, path);
                } else if (type == 10) {
                    MediaThumbnails.saveVideoThumbnail(activity, path, type);
                }
            }
            return null;
        }
    }
}
