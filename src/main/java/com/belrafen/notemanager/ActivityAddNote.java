/*
 * Edits one note in a form: title, tags, category or folder, priority, private flag, reminder, and
 * a list of sections, each with text, up to six media items and a checklist. onCreate reads the
 * launch intent or the saved state, puts the note into the static editingNote, then the bind
 * methods build the views and listeners in a fixed order. Edits collect in per-section
 * SparseArrays keyed by section index. buildNote and fillNoteSections turn the views and those
 * maps into a NoteModel, which NoteSaveTask writes on a worker thread before the activity
 * finishes. Dialog callbacks converge on onReminderSaved, and picker results come back through
 * onActivityResult by request code. Static fields carry the edited note, the camera capture
 * targets and the pending attachments across a recreation.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.notemanager.model.Attachment;
import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.LabeledValue;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.MediaThumbnailTask;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.SmartEditText;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The callbacks declared below, except onCancel, pass straight to onReminderSaved, which compares
 * the dialog's exact runtime class to choose a branch; a dialog class missing from that chain of
 * equals checks is ignored there.
 */
public class ActivityAddNote extends BaseActivity implements EditCategoryDialog.CategorySaveListener,
        ConfirmDialogFragment.ConfirmListener, RadioOptionsDialog.OptionSelectedListener,
        ReminderDialog.ReminderDialogListener, PasswordDialog.PasswordListener, PremiumDialog.PremiumListener,
        ReorderDialog.ReorderListener, OnlineMediaDialog.OnlineMediaListener, ReorderMediaDialog.ReorderConfirmListener,
        LayoutPickerDialog.LayoutPickerListener, CloneConfirmDialog.CloneConfirmListener,
        SelectFolderDialog.FolderPickListener, ReorderDialogFragment2.ReorderDialogListener {

    /**
     * Static flag set by onReminderSaved after any category add, delete or update. The cancel
     * button uses it to set AppSettings.initialized before cancelNote, and saveNote and cancelNote
     * reset it to false.
     */
    static boolean categoryEdited;
    /**
     * Capture target for a photo, written by openMediaPicker just before the chooser opens. On API
     * 24 and up, when the insert works, it is a MediaStore content URI string; otherwise it is the
     * path from MediaThumbnails.newCaptureBundle. onActivityResult reads it when the camera app
     * returns no data. Because it is static, it outlives a recreation of this activity while the
     * camera app is in front.
     */
    static String cameraPhotoUri;
    /**
     * Video counterpart of cameraPhotoUri, set by the video branch of openMediaPicker. Each branch
     * nulls the other target, so onActivityResult can tell which kind of capture was started; when
     * both are set, the video one wins there.
     */
    static String cameraVideoUri;
    /**
     * Note shown in the editor, or null for a new note. Besides the database load in onCreate,
     * onSaveInstanceState overwrites it with buildNote(null), and the reorder branch of
     * onReminderSaved sets it to the reordered note. After a recreation, bindSections rebuilds the
     * sections from whatever was stashed here.
     */
    static NoteModel editingNote;
    /**
     * Set true when onCreate loads a note by note_id without the cloneNote extra. It makes
     * NoteSaveTask update the row instead of inserting, lets saveNote store even an empty note,
     * and makes buildNote copy the row id, creation time, star and access time. Cleared by
     * cancelNote, by NoteSaveTask.onPostExecute, and by onCreate when no note_id is passed.
     */
    private static boolean editingExisting;
    /**
     * Attachment records for content URIs added during this edit through addPersistableMedia;
     * static, so it survives a recreation. NoteSaveTask writes them with the note's row id.
     * cancelNote and the media delete button release grants for URIs that isUriUnused reports as
     * unused.
     */
    private static List<Attachment> pendingAttachments = new ArrayList<>();

    private Resources resources2;
    /**
     * Picker kind that openMediaPicker builds, parsed from the clicked button's tag: 1 video, 2
     * audio, 3 online pictures dialog, 4 files, 5 online files dialog, any other value pictures.
     * It is kept in a field so onRequestPermissionsResult can open the same picker after the
     * storage permission is granted.
     */
    int mediaPickType;
    InputMethodManager inputMethodManager3;
    /**
     * Background set on the text style, section and list style controls when their premium setting
     * is off, so they look locked; their clicks still open the premium dialog.
     */
    int lockedBgColor;
    ScrollView noteScroll;
    HorizontalScrollView tagScroll;
    LinearLayout noteContainer, tagContainer, checklistContainer, sectionsContainer;
    View buttonOk, reminderWifi, reminderCharging, reminderCancel, titleContainer, nontextContainer, editFooter,
            editBack, addSectionButton, advancedEditContainer, reminderRepeatContainer, parentContainer,
            addRearrangeContainer;
    /**
     * Initial reminder time passed with fromCalendar; onResume puts it on the new reminder only
     * when it is greater than zero.
     */
    long calendarMillis;
    /**
     * Result of the storage permission check. It is refreshed in onCreate, onResume, each media
     * button click and onRequestPermissionsResult, and passed to thumbnail tasks and media
     * dialogs.
     */
    boolean hasStoragePermission;
    /**
     * activeSectionEdit is the section text box that advancedEdit mirrors when
     * AppSettings.hideNontext is on. It starts as section 0 and, in that mode, changes when a
     * section gains focus or its text starts to change.
     */
    EditText titleEdit, tagsEdit, activeSectionEdit;
    /**
     * Text and title taken from a share intent; sharedIntentText fills section 0 of a new note and
     * sharedTitle fills the title field.
     */
    String sharedIntentText, sharedTitle;
    /**
     * Large editor shown in place of the title, sections and footer while a section is edited in
     * hideNontext mode. Its text is copied back into activeSectionEdit before saving, closing or
     * saving state.
     */
    SmartEditText advancedEdit;
    TextView defaultCategoryView, reminderAddText, privateView, reminderRepeatDisplay, parentName, folderInitials;
    int themeBgColor;
    FrameLayout selectedCategoryLayout;
    ImageView priorityIcon, reminderIcon, parentImage, folderIcon, parentImageFg;
    /**
     * Builds and tracks the category tabs. Its current category supplies the note style when
     * folders mode is off, and the tag colors in addTag.
     */
    CategoryButtonBuilder categoryTabs;
    VectorDrawableCompat privateIcon;
    String pendingPassword;
    /**
     * Same object as this, kept so anonymous listeners and dialogs can refer to the activity;
     * onCreate assigns it again.
     */
    ActivityAddNote activity = this;
    /**
     * Reminder being edited, or null when the note has none; buildNote stores it only when its
     * time is not 0.
     */
    private Reminder reminder = null;
    /**
     * Repeat definition behind a repeating reminder. Its title holds fields separated by ";",
     * which updateRepeatDisplay reads, and buildNote saves it as the note snapshot. It is filled
     * from the dialog, from the snapshot after a recreation, or loaded by ReminderLoadTask.
     */
    private Reminder baseReminder = null;
    /**
     * True while a text field is in edit mode. While it is set, checkKeyboardClosed keeps polling
     * and onBackPressed only hides the keyboard instead of saving; hideKeyboard2 clears it.
     */
    boolean dirty = false;
    TextView selectedCategoryView = null;
    /**
     * Confirmed tags joined by "|" with a leading and trailing bar, for example "|work|home|". The
     * starting value "|" means no tags, which is why buildNote checks for a length greater than 1.
     */
    String tagsString = "|";
    /**
     * Chosen priority, stored through setStatus. Priority 0 or less still raises the priority
     * change flags in saveNote when the old status was above 0.
     */
    int priority = 0;
    boolean isPrivate = false;
    /**
     * Permission results kept per request code; onRequestPermissionsResult opens the media picker
     * only when allPermissionsGranted ends up true.
     */
    boolean allPermissionsGranted = true, cameraPermitted = true, storagePermitted = true;
    /**
     * Working media lists for the section being changed. Before each use they are reassigned from
     * mediaPathsOf and mediaTypesOf, so they normally alias that section's stored lists, and the
     * result handlers put them back into sectionMediaPaths and sectionMediaTypes. Type codes used
     * in this file: 0, 1, 2 and 4 for file paths read through a cursor or copied; 10, 11, 12 and
     * 14 for content URIs; 3 and 5 for online links.
     */
    List<String> mediaPaths2 = new ArrayList<>();
    List<Integer> mediaTypes2 = new ArrayList<>();
    /**
     * Media button clicked while the image warning was pending; after the warning is confirmed,
     * onReminderSaved calls performClick on it.
     */
    View pendingClickView = null;
    /**
     * When true, finishing the editor, by cancel or by NoteSaveTask, also starts ActivityMainList.
     * It is set for widget launches, for shares, and when the saved state carries launchApp.
     */
    boolean fromWidget = false;
    /**
     * The maps below are keyed by section index. That index is also the section's child index in
     * sectionsContainer, because addSection appends sections in index order.
     */
    SparseArray<String> sectionTexts = new SparseArray<>();
    SparseArray<List<CheckItem>> checklists = new SparseArray<>();
    /**
     * Cancel button tags of each section's checklist rows, in row order, so a tag's index equals
     * its row's index; removeChecklistId relies on this to find the row to delete.
     */
    SparseArray<List<String>> checklistIds = new SparseArray<>();
    SparseArray<List<String>> sectionMediaPaths = new SparseArray<>();
    SparseArray<List<Integer>> sectionMediaTypes = new SparseArray<>();
    SparseBooleanArray sectionFocused = new SparseBooleanArray();
    /**
     * Mosaic layout key per section; sections without an entry use
     * AppSettings.defaultMosaicLayout.
     */
    SparseArray<String> sectionModes = new SparseArray<>();
    SparseArray<String> sectionTextStyles = new SparseArray<>();
    SparseArray<String> checklistTextStyles = new SparseArray<>();
    /**
     * Sections with a separator map to "1". A missing entry means none, and sectionSeparatorOf
     * then returns "".
     */
    SparseArray<String> sectionSeparators = new SparseArray<>();
    String titleTextStyle = AppSettings.defaultTitleStyle;
    /**
     * currentSection is the section that receives picked media and whose text advancedEdit edits.
     * lastSectionIndex is the highest section index, so fillNoteSections reads sections 0 through
     * lastSectionIndex inclusive.
     */
    int currentSection = 0, lastSectionIndex = 0;
    /**
     * firstResume makes onResume load section texts and separators once, after onCreate has
     * inflated every section.
     */
    boolean firstResume = true, fromCalendar = false;
    /**
     * Reminder edit modes from the launch extras, kept across rotation; they change what
     * ReminderDialog offers and the wording of the delete confirmation.
     */
    boolean editSingle2 = false, editAll2 = false;
    /**
     * reloadPending is set before recreate() after the sections were reordered, so
     * onSaveInstanceState leaves the reordered editingNote in place instead of rebuilding it.
     */
    boolean cloneNote = false, reloadPending = false;
    /**
     * URIs not yet stored. They wait for MediaLoadTask when AppSettings.copyMedia is on, or for
     * the user's answer in CloneConfirmDialog otherwise.
     */
    List<Uri> pendingUris = new ArrayList<>();
    /**
     * openReminderDialog and openPriorityDialog are one-shot requests from the widget, carried out
     * in onResume.
     */
    boolean sharedIntent = false, openReminderDialog = false, openPriorityDialog = false;
    boolean sectionEditing = false;
    /**
     * Folder of the note in folders mode. 0 means none chosen, which buildNote turns into folder
     * 1; -2 from SelectFolderDialog means a new folder is to be created first.
     */
    int folderId = 0;
    /**
     * Background color of the note from its category or folder; -1 means no color and makes
     * applyNoteColor reset the background.
     */
    int noteColor = -1;

    /**
     * Saves the form and ends the editor. A new note with nothing in it is discarded through
     * cancelNote, while an existing one is written even when emptied. The write runs in
     * NoteSaveTask, which finishes the activity afterwards; the static editor state is cleared
     * here at once.
     */
    private void saveNote() {
        AppSettings.ratePromptPending = AppSettings.rateDue;
        // In hideNontext mode the text lives in advancedEdit while it has focus, so it is copied
        // into the section first; otherwise buildNote would read the old section text.
        if (AppSettings.hideNontext && advancedEdit.hasFocus()) {
            activeSectionEdit.setText(advancedEdit.getText());
        }
        NoteModel note = buildNote(null);
        if (!editingExisting && note.isEmpty2()) {
            cancelNote();
        } else {
            NoteSaveTask saveTask = new NoteSaveTask(activity, editingExisting);
            // The static list itself is handed over; NoteSaveTask.onPostExecute clears it after
            // the rows are written.
            if (!pendingAttachments.isEmpty()) {
                saveTask.setAttachments(pendingAttachments);
            }
            saveTask.execute(note);
            AppSettings.initialized = true;
            AppSettings.pendingRefreshN = editingExisting;
            // The priority flags go up when the new priority is above 0, or when it is 0 or less
            // but the stored note had a status above 0, so lowering a priority is reported too. A
            // new note with priority 0 raises nothing.
            if (priority <= 0) {
                if (editingNote != null && editingNote.getStatus() > 0) {
                    AppSettings.priorityChanged = true;
                    AppSettings.pendingSync = true;
                }
            } else {
                AppSettings.priorityChanged = true;
                AppSettings.pendingSync = true;
            }
            // These static fields outlive the activity, so they are reset here to keep the next
            // launch from seeing this note or old capture targets.
            editingNote = null;
            cameraPhotoUri = null;
            cameraVideoUri = null;
            categoryEdited = false;
            // The first save into an empty database stores the new state and asks for a database
            // refresh.
            if (AppSettings.dbEmpty) {
                AppSettings.dbEmpty = false;
                AppSettings.saveDbEmpty(activity);
                AppSettings.pendingDbRefresh = true;
            }
        }
    }

    /**
     * Discards the edit: clears the static editor state, gives back URI grants taken during this
     * edit, reports RESULT_CANCELED and finishes.
     */
    private void cancelNote() {
        editingNote = null;
        cameraPhotoUri = null;
        cameraVideoUri = null;
        categoryEdited = false;
        editingExisting = false;
        // Persistable grants exist only from API 19, matching addPersistableMedia. A grant is
        // released only for URIs where isUriUnused returns true, and the pending list is then
        // emptied.
        if (!pendingAttachments.isEmpty() && Build.VERSION.SDK_INT >= 19) {
            NoteDatabase db = NoteDatabase.getInstance(activity);
            for (Attachment attachment : pendingAttachments) {
                if (db.isUriUnused(attachment.getUriString())) {
                    getContentResolver().releasePersistableUriPermission(attachment.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            pendingAttachments.clear();
        }
        setResult(RESULT_CANCELED, null);
        // When fromWidget is set, the main list is started before this activity finishes.
        if (fromWidget) {
            launchMainList();
        }
        finish();
    }

    /**
     * Looks up the fixed views of the layout. It must run before the other bind methods, which use
     * these fields.
     */
    private void bindViews() {
        noteScroll = findViewById(R.id.note_scroll);
        tagScroll = (HorizontalScrollView) findViewById(R.id.note_tag_scroll);
        noteContainer = findViewById(R.id.note_container);
        LinearLayout categoryContainer = findViewById(R.id.note_cat_container);
        tagContainer = findViewById(R.id.note_tag_container);
        titleContainer = findViewById(R.id.title_container);
        titleEdit = findViewById(R.id.note_title);
        advancedEditContainer = findViewById(R.id.advanced_edit_container);
        advancedEdit = findViewById(R.id.advanced_edit);
        editBack = findViewById(R.id.edit_back);
        nontextContainer = findViewById(R.id.note_nontext_container);
        editFooter = findViewById(R.id.edit_note_footer);
        parentContainer = findViewById(R.id.parent_container);
        parentImage = findViewById(R.id.parent_img);
        parentImageFg = findViewById(R.id.parent_img_fg);
        folderIcon = findViewById(R.id.folder_icon);
        folderInitials = findViewById(R.id.folder_initials);
        parentName = findViewById(R.id.parent_name);

        // This listener is replaced by closeAdvanced when bindTitleAndTags runs, which onCreate
        // calls right after this method.
        noteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
            }
        });

        sectionsContainer = findViewById(R.id.sections_container);
        addSectionButton = findViewById(R.id.note_add_section);
        addRearrangeContainer = findViewById(R.id.container_sections_add_rearrange);
    }

    /**
     * Switches to the large editor, hiding the title, the non-text controls and, in landscape, the
     * footer. sectionEditing records the mode for hideKeyboard2, onBackPressed and
     * onSaveInstanceState.
     */
    private void showAdvancedEdit() {
        sectionEditing = true;
        advancedEditContainer.setVisibility(View.VISIBLE);
        nontextContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.GONE);
        if (landscape) {
            editFooter.setVisibility(View.GONE);
        }
    }

    private void launchMainList() {
        Intent launchApp = new Intent(activity, ActivityMainList.class);
        // These flags bring an existing main list to the front instead of stacking another copy,
        // without an animation.
        launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        launchApp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchApp);
    }

    /**
     * Builds and launches the chooser for the media kind in mediaPickType. Video and pictures can
     * offer camera apps writing to a prepared output URI, audio offers recorder apps, files gather
     * document handlers from several intents, and the online kinds open a dialog instead. Without
     * the needed premium flag a PremiumDialog is shown and pickIntent stays null, so nothing is
     * launched. The request code tells onActivityResult how to read the result.
     */
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private void openMediaPicker() {
        List<Intent> initialIntents = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        boolean hasCamera;
        // FEATURE_CAMERA_ANY exists from API 17, so older systems are checked with FEATURE_CAMERA
        // instead.
        if (Build.VERSION.SDK_INT > 16) {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } else {
            hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        // Opciones según tipo de archivo
        int remainingSlots = 6 - mediaPaths2.size();
        // remainingSlots, computed just above from the six-item limit per section, sizes the
        // online dialogs: with 4 items in mediaPaths2 they get 2 fields.
        Intent pickIntent = null;
        int titleRes = 0;
        // 11 is used for pictures and video, 12 for audio and 13 for files; onActivityResult and
        // addPersistableMedia branch on these values.
        int requestCode = 11;
        switch (mediaPickType) {
            case 1:
                if (AppSettings.premiumMedia) {
                    titleRes = R.string.add_video;
                    pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                    if (hasCamera) {
                        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        List<ResolveInfo> listCam = packageManager.queryIntentActivities(videoCaptureIntent, 0);
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        Uri outputFileUri = null;
                        // From API 24 the camera writes into a new MediaStore row. If that insert
                        // fails or is unsupported, MediaThumbnails supplies both the URI for
                        // EXTRA_OUTPUT and the matching path kept in cameraVideoUri.
                        if (Build.VERSION.SDK_INT >= 24) {
                            try {
                                outputFileUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            } catch (UnsupportedOperationException ignored) {
                            }
                        }
                        if (outputFileUri != null) {
                            cameraVideoUri = outputFileUri.toString();
                        } else {
                            Bundle mediaBundle = MediaThumbnails.newVideoCaptureBundle(activity);
                            outputFileUri = (Uri) mediaBundle.get("uri");
                            cameraVideoUri = mediaBundle.getString("path");
                        }
                        // Only one capture target stays set, so onActivityResult knows whether a
                        // returned capture is a photo or a video.
                        cameraPhotoUri = null;
                        // Each camera app gets its own explicit intent carrying EXTRA_OUTPUT,
                        // added as an extra choice beside the gallery pick in the chooser.
                        for (ResolveInfo res : listCam) {
                            String packageName = res.activityInfo.packageName;
                            Intent captureIntent = new Intent(videoCaptureIntent);
                            captureIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                            captureIntent.setPackage(packageName);
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            captureIntent.putExtra("isVideo", "isVideo");
                            initialIntents.add(captureIntent);
                        }
                    }
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_media);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
                break;
            case 2:
                if (AppSettings.premiumMedia) {
                    requestCode = 12;
                    pickIntent = new Intent(Intent.ACTION_PICK);
                    Intent intentGetAudio;
                    // Before API 19 audio is fetched with a plain GET_CONTENT without persistable
                    // grants. From 19 on, both intents ask for read, write and persistable grants
                    // so that addPersistableMedia can keep access.
                    if (Build.VERSION.SDK_INT < 19) {
                        intentGetAudio = new Intent(Intent.ACTION_GET_CONTENT);
                    } else {
                        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetAudio = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGetAudio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetAudio.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    pickIntent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
                    Intent audioCaptureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    List<ResolveInfo> listAudioRec = packageManager.queryIntentActivities(audioCaptureIntent, 0);
                    // Packages already offered as recorders are remembered, so the GET_CONTENT
                    // loop below does not list the same app twice.
                    List<String> packageNames = new ArrayList<>();
                    for (ResolveInfo res : listAudioRec) {
                        String packageName = res.activityInfo.packageName;
                        Intent captureIntent = new Intent(audioCaptureIntent);
                        captureIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        captureIntent.setPackage(packageName);
                        initialIntents.add(captureIntent);
                        packageNames.add(packageName);
                    }
                    intentGetAudio.setType("audio/*");
                    for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intentGetAudio, 0)) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        if (!packageNames.contains(packageName)) {
                            Intent intent = new Intent(intentGetAudio);
                            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                            intent.setPackage(packageName);
                            initialIntents.add(intent);
                        }
                    }
                    titleRes = R.string.add_audio;
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_media);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
                break;
            case 3:
                // The online kinds open OnlineMediaDialog and leave pickIntent null; the URLs come
                // back through onOnlineMediaSaved, which onReminderSaved handles.
                if (!AppSettings.premiumOnlinePics) {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_online_pics);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    try {
                        OnlineMediaDialog dialog = new OnlineMediaDialog();
                        dialog.setFieldCount(remainingSlots);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogOnlineMedia");
                    } catch (IllegalStateException ignored) {
                    }
                    titleRes = R.string.online_media_title;
                }
                break;
            case 4:
                if (!AppSettings.premiumFiles) {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_media_files);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    // Before API 19, files are picked with ACTION_PICK for application types, plus
                    // GET_CONTENT handlers for text.
                    if (Build.VERSION.SDK_INT < 19) {
                        pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("application/*");
                        Intent intentGetText = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGetText.setType("text/*");
                        for (ResolveInfo res : packageManager.queryIntentActivities(intentGetText, 0)) {
                            String packageName = res.activityInfo.packageName;
                            Intent captureIntent = new Intent(intentGetText);
                            captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                            captureIntent.setPackage(packageName);
                            initialIntents.add(captureIntent);
                        }
                    } else {
                        // From API 19 four intents are combined: OPEN_DOCUMENT for application and
                        // for text types, and GET_CONTENT for application and for text types.
                        // fileProviders holds the packages already offered so each app is listed
                        // once, and the contacts app is left out of the last three.
                        Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        openDocumentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        openDocumentIntent.setType("application/*");
                        Set<String> fileProviders = new HashSet<>();
                        for (ResolveInfo res : packageManager.queryIntentActivities(openDocumentIntent, 0)) {
                            String packageName = res.activityInfo.packageName;
                            Intent captureIntent = new Intent(openDocumentIntent);
                            captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                            captureIntent.setPackage(packageName);
                            initialIntents.add(captureIntent);
                            fileProviders.add(packageName);
                        }
                        Intent intentGetText = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intentGetText.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetText.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetText.setType("text/*");
                        for (ResolveInfo res : packageManager.queryIntentActivities(intentGetText, 0)) {
                            String packageName = res.activityInfo.packageName;
                            // The documents UI package, when already listed, is added a second
                            // time for text files as a LabeledIntent labeled with its own name
                            // followed by the media_file_text string.
                            if (!fileProviders.contains(packageName) && !"com.android.contacts".equals(packageName)) {
                                Intent captureIntent = new Intent(intentGetText);
                                captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                                captureIntent.setPackage(packageName);
                                initialIntents.add(captureIntent);
                                fileProviders.add(packageName);
                            } else if ("com.android.documentsui".equals(packageName)) {
                                Intent captureIntent = new Intent(intentGetText);
                                captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                                captureIntent.setPackage(packageName);
                                CharSequence documentDescription = TextUtils.concat(res.loadLabel(packageManager),
                                        " " + getString(R.string.media_file_text));
                                initialIntents.add(new LabeledIntent(captureIntent, packageName, documentDescription, res.icon));
                            }
                        }
                        Intent intentGetText2 = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGetText2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetText2.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetText2.setType("application/*");
                        for (ResolveInfo res : packageManager.queryIntentActivities(intentGetText2, 0)) {
                            String packageName = res.activityInfo.packageName;
                            if (!fileProviders.contains(packageName) && !"com.android.contacts".equals(packageName)) {
                                Intent captureIntent = new Intent(intentGetText2);
                                captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                                captureIntent.setPackage(packageName);
                                initialIntents.add(captureIntent);
                                fileProviders.add(packageName);
                            }
                        }
                        Intent intentGetAllFiles = new Intent(Intent.ACTION_GET_CONTENT);
                        intentGetAllFiles.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intentGetAllFiles.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetAllFiles.setType("text/*");
                        for (ResolveInfo res : packageManager.queryIntentActivities(intentGetAllFiles, 0)) {
                            String packageName = res.activityInfo.packageName;
                            if (!fileProviders.contains(packageName) && !"com.android.contacts".equals(packageName)) {
                                Intent captureIntent = new Intent(intentGetAllFiles);
                                captureIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                                captureIntent.setPackage(packageName);
                                initialIntents.add(captureIntent);
                                fileProviders.add(packageName);
                            }
                        }
                        // The last collected intent becomes the chooser's main intent
                        pickIntent = initialIntents.remove(initialIntents.size() - 1);
                    }
                    // Files use request code 13, which lets the add methods store types other than
                    // image, video and audio as files.
                    titleRes = R.string.add_file;
                    requestCode = 13;
                }
                break;
            case 5:
                if (!AppSettings.premiumFiles) {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_media_files);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    try {
                        OnlineMediaDialog dialog = new OnlineMediaDialog();
                        dialog.setFileMode();
                        dialog.setFieldCount(remainingSlots);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogOnlineFiles");
                    } catch (IllegalStateException ignored) {
                    }
                    titleRes = R.string.add_online_file;
                }
                break;
            default:
                // Picture picking is the default for any other mediaPickType and needs no premium
                // flag.
                titleRes = R.string.add_picture;
                pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                if (hasCamera) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // From API 18 the capture intent also asks for multiple results.
                    if (Build.VERSION.SDK_INT >= 18) {
                        cameraIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(cameraIntent, 0);
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    Uri outputFileUri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            outputFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } catch (UnsupportedOperationException ignored) {
                        }
                    }
                    if (outputFileUri != null) {
                        cameraPhotoUri = outputFileUri.toString();
                    } else {
                        Bundle mediaBundle = MediaThumbnails.newCaptureBundle(activity);
                        outputFileUri = (Uri) mediaBundle.get("uri");
                        cameraPhotoUri = mediaBundle.getString("path");
                    }
                    cameraVideoUri = null;
                    for (ResolveInfo res : listCam) {
                        String packageName = res.activityInfo.packageName;
                        Intent captureIntent = new Intent(cameraIntent);
                        captureIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        captureIntent.setPackage(packageName);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        initialIntents.add(captureIntent);
                    }
                }
                break;
        }
        // pickIntent is null after a premium or online dialog was shown, and then no chooser is
        // started.
        if (pickIntent != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // The chooser starts from pickIntent and lists the collected camera, recorder or
            // document intents as extra choices.
            Intent chooser = Intent.createChooser(pickIntent, getString(titleRes));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[0]));
            startActivityForResult(chooser, requestCode);
        }
    }

    private void hideAdvancedEdit() {
        // Only hideNontext mode shows the large editor, so in the other mode nothing is hidden or
        // refocused.
        if (AppSettings.hideNontext) {
            sectionEditing = false;
            advancedEditContainer.setVisibility(View.GONE);
            nontextContainer.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            editFooter.setVisibility(View.VISIBLE);
            noteContainer.requestFocus();
        }
    }

    private void refreshTags() {
        // Every tag view is removed and the final child stays, since addTag inserts each tag just
        // before that child.
        while (tagContainer.getChildCount() > 1) {
            tagContainer.removeViewAt(0);
        }
        // Rebuilds the tag views from tagsString. For example, "|work|home|" splits into "",
        // "work", "home". addTag ignores the empty leading piece and appends each tag back
        // onto the reset string.
        String[] tags = tagsString.split("\\|");
        tagsString = "|";
        for (String tag : tags) {
            addTag(tag);
        }
    }

    private void copyPendingUris() {
        // A copy goes to the task because pendingUris is cleared right after, while the task runs
        // later on another thread.
        if (pendingUris.size() > 0) {
            List<Uri> uriList = new ArrayList<>(pendingUris);
            new MediaLoadTask(this, uriList, currentSection).execute();
            pendingUris.clear();
        }
    }

    /**
     * Applies the folder color to the note background
     */
    private void applyNoteColor() {
        // Nothing changes when folderColors is off. With a color, the scroll background and the
        // parent image foreground take it; with -1, the background becomes transparent and the
        // foreground takes the theme background color.
        if (AppSettings.folderColors) {
            if (noteColor != -1) {
                noteScroll.setBackgroundColor(noteColor);
                parentImageFg.setColorFilter(noteColor);
            } else {
                noteScroll.setBackgroundColor(0);
                parentImageFg.setColorFilter(themeBgColor);
            }
        }
    }

    private void updatePriorityIcon() {
        priorityIcon.setImageResource(AppSettings.getPinIcon(priority));
    }

    /**
     * Shows the reminder row: the accent tint and formatted time when a reminder exists, the add
     * text otherwise, then the repeat line.
     */
    private void updateReminderUi() {
        int tintColor = ContextCompat.getColor(this, R.color.textGray);
        if (reminder != null) {
            tintColor = AppSettings.accentColor;
            reminderAddText.setText(reminder.formatTime(activity));
            // The charging and wifi badges are shown only for reminders that are not fixed.
            if (!reminder.isFixed() && reminder.isCharging()) {
                reminderCharging.setVisibility(View.VISIBLE);
            } else {
                reminderCharging.setVisibility(View.GONE);
            }
            if (!reminder.isFixed() && reminder.isWifi()) {
                reminderWifi.setVisibility(View.VISIBLE);
            } else {
                reminderWifi.setVisibility(View.GONE);
            }
            reminderCancel.setVisibility(View.VISIBLE);
        } else {
            reminderAddText.setText(getString(R.string.add_reminder));
            reminderCharging.setVisibility(View.GONE);
            reminderWifi.setVisibility(View.GONE);
            reminderCancel.setVisibility(View.GONE);
        }
        reminderIcon.setColorFilter(tintColor);
        updateRepeatDisplay();
    }

    /**
     * Shows the repeat text of a repeating reminder. The first field of baseReminder's title picks
     * the form of the second: 2 gives a weekday name, 4 a short day of the year, and any other
     * value the number with an ordinal suffix. For example, "3;15" gives 15 plus
     * AppSettings.getOrdinalSuffix("15").
     */
    private void updateRepeatDisplay() {
        if (reminder != null && reminder.isRepeating()) {
            if (baseReminder != null) {
                reminderRepeatContainer.setVisibility(View.VISIBLE);
                String[] extras = baseReminder.getTitle().split(";");
                int frequency = Integer.parseInt(extras[0]);
                String freqValue;
                if (frequency == 2) {
                    freqValue = NoteUtils.weekdayName(Integer.parseInt(extras[1]));
                } else if (frequency == 4) {
                    freqValue = NoteUtils.formatDayOfYearShort(Integer.parseInt(extras[1]));
                } else {
                    String value = extras[1];
                    freqValue = value + AppSettings.getOrdinalSuffix(value);
                }
                reminderRepeatDisplay.setText(AppSettings.describeRepeat(this, frequency, freqValue,
                        baseReminder.getRepeatCount()));
                reminderRepeatDisplay.setVisibility(View.VISIBLE);
            } else {
                // Without baseReminder, the repeat definition is loaded in the background with
                // editingNote.getArchivedAt() as the id; setFilterState then stores it and calls
                // this method again.
                new ReminderLoadTask(activity, editingNote.getArchivedAt()).execute();
            }
        } else {
            reminderRepeatContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a proper error message
     */
    private void showEmptyDataError() {
        Toast toast = Toast.makeText(this, R.string.error_empty_data, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Builds a NoteModel from the data in the form
     *
     * @return NoteModel built with form data
     */
    private NoteModel buildNote(NoteModel note) {
        // A null argument means a fresh note whose sections are read from the views. A non-null
        // note, as passed by the section reorder, keeps its own sections and receives only the
        // fields below.
        if (note == null) {
            note = new NoteModel();
            fillNoteSections(note);
        }
        // When updating, the identity and bookkeeping fields of the stored note are copied so the
        // save does not reset them.
        if (editingExisting && editingNote != null) {
            note.setRowId(editingNote.getRowId());
            note.setCreatedTime(Long.valueOf(editingNote.getCreatedTime()));
            note.setStarred(editingNote.isStarred());
            note.setLastAccessed(editingNote.getLastAccessed());
        }
        // The title and its text style are stored only when the trimmed title is not empty.
        String title = titleEdit.getText().toString().trim();
        if (!title.isEmpty()) {
            note.setTitle(title);
            note.setLayoutConfig(titleTextStyle);
        }
        // In folders mode the note style is the chosen folder, with 0 mapped to folder 1. The
        // field itself is changed, so later calls see 1. Otherwise the selected category tab
        // decides.
        if (AppSettings.foldersMode) {
            if (folderId == 0) {
                folderId = 1;
            }
            note.setStyle(CategoryCache.getCategory(folderId));
        } else {
            note.setStyle(categoryTabs.getCurrentCategory());
        }

        // Text still in the tags field counts as one more tag. It is appended to the tagsString
        // field itself, so the field keeps it after this call.
        String tmp = tagsEdit.getText().toString().trim();
        if (!tmp.isEmpty()) {
            // Quotes are replaced with U+201C, the same as in addTag.
            tmp = tmp.replace("\"", "\u201C");
            tagsString += tmp + "|";
        }
        // A length above 1 means at least one tag follows the leading "|".
        if (tagsString.length() > 1) {
            note.setTagsRaw(tagsString);
        }

        note.setStatus(priority);

        // A reminder with time 0 is not stored, and the base reminder is stored only together with
        // a reminder.
        if (reminder != null && reminder.getTime() != 0L) {
            note.setOrigin(reminder);
            if (baseReminder != null) {
                note.setSnapshot(baseReminder);
            }
        }
        // The private flag is stored through setPinned.
        note.setPinned(isPrivate);
        return note;
    }

    /**
     * Shows a section's media: the layout and reorder bar when there are at least two items, and
     * one thumbnail view per item from index firstMedia on, up to index 5. Callers pass the old
     * size to append only new items, or 0 after clearing the container.
     */
    private void bindSectionMedia(final int position, int firstMedia, final View buttons, final ConstraintLayout parent) {
        // The working lists are pointed at this section. mediaPathsOf returns a detached empty
        // list when the section has none.
        mediaPaths2 = mediaPathsOf(position);
        mediaTypes2 = mediaTypesOf(position);
        if (mediaPaths2 != null && mediaPaths2.size() > 1) {
            parent.setVisibility(View.VISIBLE);
            ImageView layoutIcon = parent.findViewById(R.id.section_mosaic_layout_icon);
            String selectedLayout = mosaicLayoutOf(position);
            layoutIcon.setImageResource(AppSettings.layoutIconFor(mediaPaths2.size(), selectedLayout));
            // With premium mosaics, the layout picker, reorder dialog and preview are wired;
            // otherwise the whole bar opens the premium dialog.
            if (AppSettings.premiumMosaics) {
                parent.setOnClickListener(null);
                View.OnClickListener openLayoutPicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            LayoutPickerDialog dialog = new LayoutPickerDialog();
                            // The size and layout are read again when the dialog opens, since
                            // media may have been added or removed since binding.
                            dialog.configure(position, mediaPathsOf(position).size(), mosaicLayoutOf(position));
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogReorder");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                };
                View.OnClickListener openMediaReorder = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ReorderMediaDialog dialog = new ReorderMediaDialog();
                            dialog.setMediaData(position, mediaPathsOf(position), mediaTypesOf(position),
                                    hasStoragePermission);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogReorder");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                };
                layoutIcon.setOnClickListener(openLayoutPicker);
                parent.findViewById(R.id.section_mosaic_layout_text).setOnClickListener(openLayoutPicker);
                parent.findViewById(R.id.section_reorder_icon).setOnClickListener(openMediaReorder);
                parent.findViewById(R.id.section_reorder_text).setOnClickListener(openMediaReorder);
                View previewIcon = parent.findViewById(R.id.section_mosaic_preview_icon);
                // The preview is hidden when the ascendingKey layout is selected; onReminderSaved
                // applies the same rule after a layout change.
                if (AppSettings.ascendingKey.equals(selectedLayout)) {
                    previewIcon.setVisibility(View.GONE);
                } else {
                    previewIcon.setVisibility(View.VISIBLE);
                }
                previewIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MosaicPreviewDialog dialog = new MosaicPreviewDialog();
                            dialog.setPreviewData(mediaPathsOf(position), mediaTypesOf(position),
                                    mosaicLayoutOf(position), hasStoragePermission);
                            dialog.setCancelable(false);
                            dialog.setCancelable(false);
                            dialog.show(activity.getSupportFragmentManager(), "DialogPreviewMosaic");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
            } else {
                parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_mosaics);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                });
            }
        } else {
            parent.setVisibility(View.GONE);
        }
        // Nothing is inflated when firstMedia already reaches the list size, for example
        // firstMedia 3 with three items.
        if (mediaPaths2 != null && mediaPaths2.size() > firstMedia) {
            LinearLayout photoLayout = ((ConstraintLayout) sectionsContainer.getChildAt(position))
                    .findViewById(R.id.section_multiple_photo_container);
            // The loop stops at the shorter of the two lists and never passes index 5, so at most
            // six items are shown.
            for (int i = firstMedia; i < mediaPaths2.size() && i < mediaTypes2.size() && i < 6; i++) {
                final String uri = mediaPaths2.get(i);
                final ConstraintLayout newMediaEdit = (ConstraintLayout) View.inflate(this, R.layout.multiple_photo_edit, null);
                int type = mediaTypes2.get(i);
                // Thumbnails load in a background task into the inflated view.
                new MediaThumbnailTask(activity, newMediaEdit, uri, type, screenWidth, hasStoragePermission).execute();
                newMediaEdit.findViewById(R.id.note_pic_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard2();
                        newMediaEdit.setVisibility(View.GONE);
                        // The lists are read again at click time, because other actions may have
                        // replaced them since this view was bound.
                        mediaPaths2 = mediaPathsOf(position);
                        mediaTypes2 = mediaTypesOf(position);
                        // The position is searched by URI value because earlier deletions shift
                        // the indexes. When the URI is gone, index ends equal to the size and
                        // nothing is removed.
                        int index = 0;
                        for (; index < mediaPaths2.size(); index++) {
                            if (uri.equals(mediaPaths2.get(index))) {
                                break;
                            }
                        }
                        // For a URI with pending attachment records, the grant is released only
                        // when a single record refers to it and isUriUnused returns true; one
                        // record is then dropped.
                        if (Build.VERSION.SDK_INT >= 19 && !pendingAttachments.isEmpty()
                                && NoteUtils.isMediaOrDownloadUri(uri)) {
                            Attachment att = null;
                            int references = 0;
                            for (Attachment attachment : pendingAttachments) {
                                if (uri.equals(attachment.getUriString())) {
                                    references++;
                                    att = attachment;
                                }
                            }
                            if (att != null) {
                                if (references == 1 && NoteDatabase.getInstance(activity).isUriUnused(att.getUriString())) {
                                    getContentResolver().releasePersistableUriPermission(att.getUri(),
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                pendingAttachments.remove(att);
                            }
                        }
                        if (index < mediaPaths2.size()) {
                            mediaPaths2.remove(index);
                            mediaTypes2.remove(index);
                            sectionMediaPaths.put(position, mediaPaths2);
                            sectionMediaTypes.put(position, mediaTypes2);
                        }
                        // Below two items the layout bar is hidden. Otherwise the layout returns
                        // to the default, since the chosen one was for the old count.
                        if (mediaPaths2.size() < 2) {
                            parent.setVisibility(View.GONE);
                        } else {
                            ImageView layoutIcon = parent.findViewById(R.id.section_mosaic_layout_icon);
                            String defaultLayout = AppSettings.defaultMosaicLayout;
                            sectionModes.put(position, defaultLayout);
                            layoutIcon.setImageResource(AppSettings.layoutIconFor(mediaPaths2.size(), defaultLayout));
                        }
                        // A slot is free again, so the add buttons reappear even if six items had
                        // hidden them.
                        buttons.setVisibility(View.VISIBLE);
                    }
                });
                photoLayout.addView(newMediaEdit);
                // firstMedia ends as the last inflated index, so reaching index 5 means six items,
                // and the check below hides the add buttons.
                firstMedia = i;
            }
            if (firstMedia + 1 == 6) {
                buttons.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds a section's checklist rows from items. checklistIds for the section is cleared
     * first and refilled in row order, so a row's index can later be found from its cancel tag.
     */
    private void bindChecklistItems(final int position, final LinearLayout checklist, List<CheckItem> items,
                                    final View reorder, final View listStyle) {
        checklist.removeAllViews();
        checklistIds.remove(position);
        if (items != null && !items.isEmpty()) {
            View.OnClickListener deleteCheckItem = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard2();
                    // The tag has the form "<section>pos<view id>", for example "0pos1234", and
                    // differs for each row.
                    String tag = (String) v.getTag();
                    if (checklist != null) {
                        try {
                            // removeChecklistId gives the row index at the moment of the click, or
                            // -1 when the tag is unknown, and the row at that index is removed.
                            int index = removeChecklistId(position, tag);
                            if (index > -1) {
                                checklist.removeViewAt(index);
                            }
                            // The reorder control needs two rows and the style control needs one.
                            if (checklist.getChildCount() < 2) {
                                reorder.setVisibility(View.GONE);
                            }
                            if (checklist.getChildCount() < 1) {
                                listStyle.setVisibility(View.GONE);
                            }
                        } catch (NullPointerException ignored) {
                        }
                    }
                    hideKeyboard2();
                }
            };
            for (int i = 0; i < items.size(); i++) {
                CheckItem item = items.get(i);
                // Inflating with attachToRoot true returns the checklist itself, so getChildAt(i)
                // picks the row just added; this holds because the checklist was emptied first.
                LinearLayout row = (LinearLayout) ((LinearLayout) activity.getLayoutInflater()
                        .inflate(R.layout.cell_checkitem_edit, checklist, true)).getChildAt(i);
                // New ids are given so the rows, all inflated from one layout, do not share view
                // ids.
                row.setId(NoteUtils.newViewId());
                CheckBox checkbox = row.findViewById(R.id.checkboxcell_checkbox);
                checkbox.setId(NoteUtils.newViewId());
                checkbox.setChecked(item.isChecked());
                final EditText text = row.findViewById(R.id.checkboxcell_edittext);
                text.setId(NoteUtils.newViewId());
                text.setText(item.getText());
                NoteUtils.applyStyle(activity, checklistTextStyle(position), text);
                // IME_ACTION_DONE makes the keyboard show Done, which hides the keyboard in the
                // listener below.
                text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_ACTION_DONE);
                text.setRawInputType(InputType.TYPE_CLASS_TEXT);
                text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideKeyboard2();
                        }
                        return false;
                    }
                });
                // On a drag the parent is asked not to intercept, so the text box scrolls its own
                // content instead of the page.
                text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Capture touch events for the EditText
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    }
                });
                int cancelId = NoteUtils.newViewId();
                String tagPivot = position + "pos" + cancelId;
                text.setOnFocusChangeListener(new TextFieldFocusListener(this, text));
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit scrolls the page so the edited item stays in view.
                        scrollToView(text);
                    }
                });
                View cancel = row.findViewById(R.id.checkboxcell_cancel);
                cancel.setId(cancelId);
                cancel.setTag(tagPivot);
                addChecklistId(position, tagPivot);
                cancel.setOnClickListener(deleteCheckItem);
            }
        }
    }

    /**
     * Binds a section's checklist: its rows, the add item button, the reorder button and the style
     * button.
     */
    private void bindChecklist(final int position, ConstraintLayout section) {
        LinearLayout checklist = section.findViewById(R.id.checklist_container);
        TextView addItem = section.findViewById(R.id.note_add_checkitem);
        View reorder = section.findViewById(R.id.checklist_reorder);
        View listStyle = section.findViewById(R.id.section_list_style);
        List<CheckItem> items = checklists.get(position);
        bindChecklistItems(position, checklist, items, reorder, listStyle);

        addItem.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(),
                R.drawable.ic_add_small, addItem.getContext().getTheme()), null, null, null);
        addItem.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dp9));
        addItem.setOnClickListener(new AddCheckItemListener(this, checklist, position, reorder, listStyle));
        // The style button is shown once there is one item, and the reorder button once there are
        // two.
        if (items != null && items.size() > 0) {
            listStyle.setVisibility(View.VISIBLE);
        } else {
            listStyle.setVisibility(View.GONE);
        }
        if (items != null && items.size() > 1) {
            reorder.setVisibility(View.VISIBLE);
        } else {
            reorder.setVisibility(View.GONE);
        }
        reorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the rows as they are now on screen, not the stored list. In each
                // row child 0 is the checkbox and child 1 the text, and empty texts are skipped.
                try {
                    LinearLayout checklist = ((ConstraintLayout) sectionsContainer.getChildAt(position))
                            .findViewById(R.id.checklist_container);
                    List<CheckItem> items = new ArrayList<>();
                    for (int i = 0; i < checklist.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) checklist.getChildAt(i);
                        EditText text = (EditText) row.getChildAt(1);
                        if (text != null) {
                            String tmp = text.getText().toString().trim();
                            if (!tmp.isEmpty()) {
                                CheckBox checkbox = (CheckBox) row.getChildAt(0);
                                items.add(new CheckItem(tmp, checkbox.isChecked()));
                            }
                        }
                    }
                    ReorderDialog dialog = new ReorderDialog();
                    // The section index goes with the items, so the reorder result rebuilds the
                    // right checklist.
                    dialog.setItems(items, position);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });
        if (!AppSettings.premiumTextStyles) {
            listStyle.setBackgroundColor(lockedBgColor);
        }
        listStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.premiumTextStyles) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The section index travels through ActivityTextStyle and comes back with
                    // request code 24.
                    intent.putExtra("section", position);
                    intent.putExtra("textStyle", checklistTextStyle(position));
                    startActivityForResult(intent, 24);
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Appends a row tag to a section's list, creating the list on first use.
     */
    void addChecklistId(int checklist, String id) {
        List<String> ids = checklistIds.get(checklist);
        if (ids == null) ids = new ArrayList<>();
        ids.add(id);
        checklistIds.put(checklist, ids);
    }

    /**
     * Creates section position and its listeners. Each section is appended, so its child index in
     * sectionsContainer equals position, which every getChildAt(position) lookup relies on.
     */
    private void addSection(final int position, boolean scrollToView) {
        // Creamos el contenedor de la sección
        ConstraintLayout section = (ConstraintLayout) View.inflate(this,
                R.layout.note_section_edit_premium, null);
        // The tag holds the section index.
        section.setTag(position);
        sectionsContainer.addView(section);

        // Section 0 has no separator option. Later sections toggle one by tapping the separator
        // row, which stores "1" in sectionSeparators or removes the entry.
        if (position == 0) {
            section.findViewById(R.id.section_separator_container).setVisibility(View.GONE);
        } else {
            View separatorContainer = section.findViewById(R.id.section_separator_container);
            separatorContainer.setVisibility(View.VISIBLE);
            final CheckBox separatorBox = section.findViewById(R.id.section_separator_checkbox);
            final View separatorLine = section.findViewById(R.id.section_separator_line);
            separatorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (separatorBox.isChecked()) {
                        separatorLine.setVisibility(View.GONE);
                        separatorBox.setChecked(false);
                        sectionSeparators.remove(position);
                    } else {
                        separatorLine.setVisibility(View.VISIBLE);
                        separatorBox.setChecked(true);
                        sectionSeparators.put(position, "1");
                    }
                }
            });
        }

        final EditText sectionEdit = section.findViewById(R.id.section_text);
        // Section 0 carries the note text hint and is the first target of advancedEdit.
        if (position == 0) {
            sectionEdit.setHint(R.string.note_text);
            activeSectionEdit = sectionEdit;
        }

        if (AppSettings.limitEditHeight) {
            // With limitEditHeight a section box is at most 32 percent of the screen height, for
            // example 640 px on a 2000 px screen.
            sectionEdit.setMaxHeight((int) (screenHeight * 0.32f));
        }
        sectionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When a section gains focus it records the state, hands its text to advancedEdit
                // in hideNontext mode, and sets dirty so checkKeyboardClosed starts watching.
                if (sectionEdit.hasFocus()) {
                    sectionFocused.put(position, true);
                    if (AppSettings.hideNontext) {
                        activeSectionEdit = sectionEdit;
                        currentSection = position;
                        advancedEdit.setText(sectionEdit.getText());
                        showAdvancedEdit();
                    }
                    scrollToView(sectionEdit);
                    inputMethodManager3.showSoftInput(v.findFocus(), 0);
                    dirty = true;
                } else {
                    sectionFocused.put(position, false);
                }
                // Called on both gain and loss of focus; the poll does nothing while dirty is
                // false.
                checkKeyboardClosed();
            }
        });
        sectionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // In hideNontext mode any change to a section's text first moves editing into
                // advancedEdit for that section.
                if (AppSettings.hideNontext) {
                    activeSectionEdit = sectionEdit;
                    currentSection = position;
                    advancedEdit.setText(sectionEdit.getText());
                    showAdvancedEdit();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollToView(sectionEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sectionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Capturar evento táctil para el EditText
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        View styleSelector = section.findViewById(R.id.section_text_style);
        if (!AppSettings.premiumTextStyles) {
            styleSelector.setBackgroundColor(lockedBgColor);
        }
        styleSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.premiumTextStyles) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("section", position);
                    intent.putExtra("textStyle", sectionTitleStyle(position));
                    // Request code 23 returns the chosen style together with this section index;
                    // the title uses the same code with index -1.
                    startActivityForResult(intent, 23);
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });
        // scrollToView is true only for sections added by the add buttons. Such a section copies
        // the style of the one before it, so section 2 gets section 1's style. Loaded sections use
        // their stored style.
        if (scrollToView) {
            // A newly added section takes the style of the previous one
            String previousStyle = sectionTitleStyle(position - 1);
            sectionTextStyles.put(position, previousStyle);
            NoteUtils.applyStyle(activity, previousStyle, sectionEdit);
        } else {
            NoteUtils.applyStyle(activity, sectionTitleStyle(position), sectionEdit);
        }

        // Media controls are bound before the checklist.
        bindMediaButtons(position, section);
        bindChecklist(position, section);
    }

    /**
     * Keeps access to a picked content URI from API 19. The MIME type and request code select the
     * media type: images 10, videos 11 with premium, audio 12 with request 12, and anything 14
     * with request 13. Any other case only shows the empty data error.
     */
    private void addPersistableMedia(Uri uriImage, int action, Intent data) {
        if (Build.VERSION.SDK_INT >= 19) {
            String mimeType = getContentResolver().getType(uriImage);
            int mediaType = -1;
            if (action == 11 && mimeType != null) {
                if (mimeType.startsWith("image")) {
                    mediaType = 10;
                } else if (AppSettings.premiumMedia && mimeType.startsWith("video")) {
                    mediaType = 11;
                }
            } else if (action == 12 && mimeType != null && mimeType.startsWith("audio")) {
                mediaType = 12;
            } else if (action == 13) {
                mediaType = 14;
            }
            if (mediaType > -1) {
                try {
                    // Downloads provider uris are not persisted
                    if (!uriImage.toString().startsWith("content://com.android.providers.downloads")) {
                        // Only the read and write grant bits of the result intent are kept for
                        // takePersistableUriPermission.
                        int flags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String newUri = uriImage.toString();
                        // The grant is taken when isUriUnused returns true and no pending
                        // attachment already holds this URI; the attachment record is added either
                        // way.
                        if (NoteDatabase.getInstance(activity).isUriUnused(newUri)) {
                            boolean save = true;
                            for (Attachment att : pendingAttachments) {
                                if (att.getUriString().equals(newUri)) {
                                    save = false;
                                    break;
                                }
                            }
                            // We only take persistable uri permissions once
                            if (save) {
                                getContentResolver().takePersistableUriPermission(uriImage, flags);
                            }
                        }
                        // A new note has no row yet, so -1 is used; NoteSaveTask later sets the
                        // real row id on each attachment.
                        long rowId = editingNote != null ? editingNote.getRowId() : -1L;
                        Attachment attachment = new Attachment(uriImage.toString(), Attachment.TYPE_UNKNOWN, rowId, mediaType);
                        pendingAttachments.add(attachment);
                    }
                    // Download provider URIs reach this point without a grant or an attachment
                    // record.
                    mediaPaths2.add(uriImage.toString());
                    mediaTypes2.add(mediaType);
                } catch (SecurityException e) {
                    // If the grant cannot be taken, the URI is queued in pendingUris for copying
                    // or the clone question, and is not added as media.
                    pendingUris.add(uriImage);
                }
            } else {
                showEmptyDataError();
            }
        } else {
            showEmptyDataError();
        }
    }

    /**
     * Scrolls to a child view
     *
     * @param child the child to scroll to
     */
    void scrollToView(View child) {
        // The offset of child inside noteScroll is summed up the view tree, then the page scrolls
        // smoothly to that y.
        if (child != null) {
            Point childOffset = new Point();
            scrollToChild(child.getParent(), child, childOffset);
            noteScroll.smoothScrollTo(0, childOffset.y);
        }
    }

    /**
     * Calculates the scroll offset of a child inside the note scroll view
     *
     * @param parent      the viewgroup with the children
     * @param child       view to scroll to
     * @param accumulator the childOffset accumulator
     */
    private void scrollToChild(ViewParent parent, View child, Point accumulator) {
        // Adds each view's top to the sum while moving up, until the parent is noteScroll. For a
        // text at top 40 in a section at 300 in a container at 500, the sum is 840. The child must
        // lie inside noteScroll, since the cast and the recursion continue up to it.
        ViewGroup aParent = (ViewGroup) parent;
        accumulator.y += child.getTop();
        if (!aParent.equals(noteScroll)) {
            scrollToChild(aParent.getParent(), aParent, accumulator);
        }
    }

    /**
     * Selects or deselects a category
     *
     * @param cat      the text view button with the category
     * @param newStyle the category
     */
    private void selectCategoryView(TextView cat, NoteItem newStyle) {
        // Toggles the tab cat. An activated tab gets the plain look with the category border; a
        // tab that was not activated gets the light category color and stroke and becomes the
        // selected id. Calls with a null argument do nothing.
        if (cat != null && newStyle != null) {
            // mutate() gives this tab its own drawable state, so the color change does not reach
            // other views sharing the drawable.
            GradientDrawable shape = (GradientDrawable) ((GradientDrawable) cat.getBackground().getCurrent()).mutate();
            if (cat.isActivated()) {
                cat.setActivated(false);
                shape.setColor(ContextCompat.getColor(activity, R.color.colorBlanco));
                shape.setStroke(AppSettings.strokeWidth, newStyle.getBorderColor());
                cat.setBackground(shape);
                if (AppSettings.flatTheme) {
                    cat.setTextColor(ContextCompat.getColor(this, R.color.textNormal));
                } else {
                    ViewCompat.setElevation(cat, AppSettings.categoryElevation);
                    cat.setTextColor(ContextCompat.getColor(this, R.color.textDarkGray));
                }
            } else {
                cat.setActivated(true);
                shape.setColor(newStyle.getBg50Color());
                shape.setStroke(AppSettings.strokeWidth, newStyle.getStrokeColor());
                cat.setBackground(shape);
                categoryTabs.setSelectedId(newStyle.getNoteId());
                if (AppSettings.flatTheme) {
                    cat.setTextColor(ContextCompat.getColor(this, R.color.textDarkGray));
                } else {
                    ViewCompat.setElevation(cat, AppSettings.selectedCategoryElevation);
                }
            }
            // After each change the note background follows the color of the current category's
            // parent, applied only when it differs.
            int tmpColor = categoryTabs.getCurrentCategoryParent();
            if (noteColor != tmpColor) {
                noteColor = tmpColor;
                applyNoteColor();
            }
        }
    }

    /**
     * Shows a folder in the parent row: an image when it has text, initials on its color when it
     * has a summary, otherwise its icon on its color. It also sets noteColor from the sort key
     * color and selects the folder's id in the tabs.
     */
    private void setCategory(NoteItem selected) {
        parentContainer.setVisibility(View.VISIBLE);
        parentName.setText(selected.getName());
        if (selected.hasText()) {
            parentImage.setVisibility(View.VISIBLE);
            parentImageFg.setVisibility(View.VISIBLE);
            ThumbnailLoader loader = new ThumbnailLoader();
            // getColor() values 3 and 10 choose the loader call; other values use loadImage with
            // two flags.
            if (selected.getColor() == 3) {
                loader.loadImage(activity, selected.getText(), AppSettings.thumbnailSize, true);
            } else if (selected.getColor() == 10) {
                loader.loadUri(activity, selected.getText(), AppSettings.thumbnailSize, true);
            } else {
                loader.loadImage(activity, selected.getText(), AppSettings.thumbnailSize, false, true);
            }
            loader.execute(parentImage);
            folderIcon.setVisibility(View.GONE);
            folderInitials.setVisibility(View.GONE);
        } else if (selected.hasSummary()) {
            parentImage.setVisibility(View.GONE);
            parentImageFg.setVisibility(View.GONE);
            folderIcon.setVisibility(View.GONE);
            folderInitials.setVisibility(View.VISIBLE);
            folderInitials.setText(selected.getSummary());
            GradientDrawable shape = (GradientDrawable) ((GradientDrawable) folderInitials.getBackground().getCurrent()).mutate();
            shape.setColor(selected.getColor400());
            folderInitials.setBackground(shape);
        } else {
            parentImage.setVisibility(View.GONE);
            parentImageFg.setVisibility(View.GONE);
            folderInitials.setVisibility(View.GONE);
            folderIcon.setVisibility(View.VISIBLE);
            folderIcon.setImageResource(selected.getIconResource());
            GradientDrawable shape = (GradientDrawable) ((GradientDrawable) folderIcon.getBackground().getCurrent()).mutate();
            shape.setColor(selected.getColor400());
            folderIcon.setBackground(shape);
        }
        if (selected.hasSortKey()) noteColor = selected.getSortKeyColor();
        else noteColor = -1;
        applyNoteColor();
        // When the folder changes the selection, the tags are rebuilt so their colors follow the
        // new category.
        if (categoryTabs.isNotCurrent(selected.getNoteId())) {
            categoryTabs.setSelectedId(selected.getNoteId());
            refreshTags();
        }
    }

    /**
     * Receives the repeat definition loaded by ReminderLoadTask. In editAll2 mode the current
     * reminder takes over its title, count and interval.
     */
    private void setFilterState(Reminder value) {
        baseReminder = value;
        if (value != null) {
            if (editAll2) {
                reminder.setTitle(value.getTitle());
                reminder.setRepeatCount(baseReminder.getRepeatCount());
                reminder.setInterval(baseReminder.getInterval());
            }
            updateRepeatDisplay();
        }
    }

    /**
     * Compares the lower-cased value with a fixed list of manufacturer names; onReminderSaved
     * checks Build.MANUFACTURER, MODEL and PRODUCT with it.
     */
    private boolean isRestrictedVendor(String str) {
        switch (str.toLowerCase()) {
            case "oppo":
            case "xiaomi":
            case "huawei":
            case "vivo":
            case "redmi":
            case "samsung":
            case "oneplus":
            case "meizu":
                return true;
        }
        return false;
    }

    /**
     * Returns the index the tag had before removal, or -1 when the section has no such tag.
     */
    int removeChecklistId(int checklist, String id) {
        List<String> ids = checklistIds.get(checklist);
        if (ids == null) ids = new ArrayList<>();
        int position = ids.indexOf(id);
        if (position >= 0) ids.remove(id);
        return position;
    }

    /**
     * Populates and binds media buttons
     *
     * @param position the section to be bound
     * @param section  the ConstraintLayout for the section
     */
    private void bindMediaButtons(final int position, final ConstraintLayout section) {
        // Binds a section's add media buttons. They are hidden when six items exist. For sections
        // after the first that have fewer than two items or belong to a stored note, they sit
        // behind a show link that binds the pickers on first tap. Otherwise they are bound at
        // once. Existing media are then bound from index 0.
        List<String> mediaUris = mediaPathsOf(position);
        final View buttons = section.findViewById(R.id.media_buttons);
        if (!mediaUris.isEmpty() && mediaUris.size() == 6) {
            buttons.setVisibility(View.GONE);
        } else if (position > 0 && (mediaUris.size() < 2 || editingExisting)) {
            buttons.setVisibility(View.GONE);
            final View showIcon = section.findViewById(R.id.section_media_down_icon);
            final View showText = section.findViewById(R.id.section_media_down);
            View.OnClickListener showBinder = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIcon.setVisibility(View.GONE);
                    showText.setVisibility(View.GONE);
                    buttons.setVisibility(View.VISIBLE);
                    bindMediaPickers(position, section);
                }
            };
            showIcon.setVisibility(View.VISIBLE);
            showText.setVisibility(View.VISIBLE);
            showIcon.setOnClickListener(showBinder);
            showText.setOnClickListener(showBinder);
        } else {
            bindMediaPickers(position, section);
        }
        bindSectionMedia(position, 0, buttons,
                (ConstraintLayout) section.findViewById(R.id.section_reorder_and_layouts_container));
    }

    private void bindCategories(boolean refreshTags) {
        // All tab views are rebuilt, so selectedCategoryView and defaultCategoryView are taken
        // again from the new views below.
        LinearLayout categoryTabsContainer = findViewById(R.id.note_cat_container);
        categoryTabsContainer.removeAllViews();
        final float density = resources2.getDisplayMetrics().density;
        categoryTabs.layoutCategories(this, categoryTabsContainer, screenWidth, true, refreshTags, false);
        for (FrameLayout tagLayout : categoryTabs.getLayouts()) {
            final TextView categoryTab = (TextView) tagLayout.getChildAt(0);
            // Tab tags have the form "cat<id>", so substring(3) leaves the id; "cat12" gives 12.
            final NoteItem tag = CategoryCache.getCategory(Integer.parseInt(categoryTab.getTag()
                    .toString().substring(3)));
            if (categoryTab.isActivated()) {
                selectedCategoryView = categoryTab;
            }
            // Category 1 is the tab selected when the selected category is deleted.
            if (tag.getNoteId() == 1) {
                defaultCategoryView = categoryTab;
            }
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard2();
                    // The old selection is toggled off before the tapped tab is toggled on, then
                    // the tags are recolored.
                    selectCategoryView(selectedCategoryView, categoryTabs.getCurrentCategory());
                    selectCategoryView(categoryTab, tag);
                    selectedCategoryView = categoryTab;
                    refreshTags();
                }
            });
            tagLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long-pressed tab is remembered so a delete result can hide it.
                    selectedCategoryLayout = (FrameLayout) v;
                    try {
                        EditCategoryDialog dialog = new EditCategoryDialog();
                        dialog.setCancelable(true);
                        dialog.setCategory(tag);
                        dialog.onFloatNoOp(density);
                        dialog.show(getSupportFragmentManager(), "DialogEditCat");
                    } catch (IllegalStateException ignored) {
                    }
                    return true;
                }
            });
        }
        // When no tab is activated, the default tab counts as selected.
        if (selectedCategoryView == null) {
            selectedCategoryView = defaultCategoryView;
        }
        categoryTabs.getPlusButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
                try {
                    EditCategoryDialog dialog = new EditCategoryDialog();
                    dialog.setCancelable(true);
                    dialog.onFloatNoOp(density);
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    /**
     * Wires a section's six media buttons to one listener. The listener may show the image warning
     * first. Otherwise it records the kind and the section, checks the storage permission, and
     * either opens the picker or asks for the permission with code 22.
     */
    private void bindMediaPickers(final int position, ConstraintLayout section) {
        View.OnClickListener buttonAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.showImageWarning) {
                    pendingClickView = v;
                    try {
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setTexts(R.string.disclaimer_title, R.string.warning_images, R.string.continue_);
                        dialog.show(getSupportFragmentManager(), "DialogInfo");
                    } catch (IllegalStateException ignored) {
                    }
                } else {
                    // Each button's tag is its mediaPickType value as text, parsed here.
                    mediaPickType = Integer.parseInt((String) v.getTag());
                    // currentSection tells onActivityResult which section receives the picked
                    // media, also when the picker opens only after the storage permission.
                    currentSection = position;
                    // Comprobamos los permisos necesarios
                    hasStoragePermission = ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (!hasStoragePermission) {
                        allPermissionsGranted = false;
                        // When the system says a rationale should be shown, a confirm dialog
                        // explains first, and its confirm in onReminderSaved asks for the
                        // permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            try {
                                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                dialog.setTexts(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                                dialog.setCancelable(true);
                                dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                            } catch (IllegalStateException ignored) {
                            }
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                        }
                    } else {
                        openMediaPicker();
                    }
                }
            }
        };

        View camera = section.findViewById(R.id.media_camera);
        View video = section.findViewById(R.id.media_video);
        View recorder = section.findViewById(R.id.media_recorder);
        View file = section.findViewById(R.id.media_file);
        View onlinePic = section.findViewById(R.id.media_online_pic);
        View onlineFile = section.findViewById(R.id.media_online_file);

        camera.setOnClickListener(buttonAction);
        video.setOnClickListener(buttonAction);
        recorder.setOnClickListener(buttonAction);
        file.setOnClickListener(buttonAction);
        onlinePic.setOnClickListener(buttonAction);
        onlineFile.setOnClickListener(buttonAction);

        // A null background removes the locked look from buttons whose premium feature is on.
        if (AppSettings.premiumMedia) {
            video.setBackground(null);
            recorder.setBackground(null);
        }
        if (AppSettings.premiumOnlinePics) {
            onlinePic.setBackground(null);
        }
        if (AppSettings.premiumFiles) {
            file.setBackground(null);
            onlineFile.setBackground(null);
        }

        // Labels show only under section 0 and only when AppSettings.showMediaLabels is on.
        if (position > 0 || !AppSettings.showMediaLabels) {
            // Hints
            section.findViewById(R.id.media_camera_label).setVisibility(View.GONE);
            section.findViewById(R.id.media_video_label).setVisibility(View.GONE);
            section.findViewById(R.id.media_audio_label).setVisibility(View.GONE);
            section.findViewById(R.id.media_file_label).setVisibility(View.GONE);
            section.findViewById(R.id.media_online_pic_label).setVisibility(View.GONE);
            section.findViewById(R.id.media_online_file_label).setVisibility(View.GONE);
        }
    }

    /**
     * Adds a picked URI to the working lists. On API 19 and up, media content URIs with a known
     * type are stored as URIs by MIME type; other URIs, and media URIs without a type, go through
     * addMediaFromCursor.
     */
    private void addMediaUri(Uri uri, int item, Intent data) {
        String newUri = uri.toString();
        if (Build.VERSION.SDK_INT >= 19 && NoteUtils.isMediaUri(newUri)) {
            if (newUri.contains("content%3A%2F%2Fmedia")) {
                // Extract the encoded media uri
                newUri = newUri.substring(newUri.indexOf("content%3A%2F%2Fmedia"));
                try {
                    newUri = URLDecoder.decode(newUri, "UTF-8");
                    int externalIndex = newUri.indexOf("external");
                    int mediaIndex = Math.max(newUri.indexOf("media", externalIndex),
                            newUri.indexOf("file", externalIndex));
                    if (mediaIndex > 0) {
                        int lastSeparator = newUri.indexOf("/", newUri.indexOf("/", mediaIndex) + 1);
                        if (lastSeparator > 0) {
                            newUri = newUri.substring(0, lastSeparator);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The MIME type is taken from the original URI, not the trimmed one.
            String mimeType = getContentResolver().getType(uri);
            if (mimeType != null) {
                // Images are accepted for any request code, videos only with premium media, audio
                // only for request 12, and any other type for request 13.
                if (mimeType.startsWith("image")) {
                    mediaTypes2.add(10);
                    mediaPaths2.add(newUri);
                } else if (mimeType.startsWith("video")) {
                    if (AppSettings.premiumMedia) {
                        mediaTypes2.add(11);
                        mediaPaths2.add(newUri);
                    } else {
                        try {
                            PremiumDialog dialog = new PremiumDialog();
                            dialog.setMessage(R.string.dialog_premium_media);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                } else if (item == 12 && mimeType.startsWith("audio")) {
                    // Un audio
                    mediaTypes2.add(12);
                    mediaPaths2.add(newUri);
                } else if (item == 13) {
                    // Un texto
                    mediaTypes2.add(14);
                    mediaPaths2.add(newUri);
                } else {
                    // Otro tipo de archivo
                    Toast toast = Toast.makeText(this,
                            getString(R.string.error_media_audio, mimeType), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } else {
                addMediaFromCursor(uri, item, data);
            }
        } else {
            addMediaFromCursor(uri, item, data);
        }
    }

    /**
     * Reads a file path and MIME type for uri through a query, giving type 0, 1, 2 or 4. When no
     * path and type can be read, the URI goes to addPersistableMedia instead.
     */
    private void addMediaFromCursor(Uri uri, int item, Intent data) {
        String[] fileData = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        // Falls back to the persistable uri when no file path could be read
        boolean fallback = true;
        Cursor cursor = null;
        try {
            // Providers that refuse the query leave cursor null, which leads to the fallback.
            cursor = getContentResolver().query(uri, fileData, null, null, null);
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
        if (cursor != null) {
            // On an empty cursor getString throws CursorIndexOutOfBoundsException, which is caught
            // below and leaves fallback true.
            cursor.moveToFirst();
            try {
                int pathColumn = cursor.getColumnIndex(fileData[0]);
                int mimeTypeColumn = cursor.getColumnIndex(fileData[1]);
                if (pathColumn > -1 && mimeTypeColumn > -1
                        && cursor.getColumnCount() > Math.max(pathColumn, mimeTypeColumn)) {
                    String picturePath = cursor.getString(pathColumn);
                    String mimeType = cursor.getString(mimeTypeColumn);
                    // A missing MIME value is taken from the result intent's type.
                    if (mimeType == null) mimeType = data.getType();
                    if (picturePath != null && !picturePath.isEmpty() && mimeType != null
                            && !mimeType.isEmpty()) {
                        boolean mediaAdded = false;
                        if (item == 11 && mimeType.startsWith("image")) {
                            mediaTypes2.add(0);
                            mediaAdded = true;
                        } else if (item == 11 && mimeType.startsWith("video")
                                && AppSettings.premiumMedia) {
                            mediaTypes2.add(1);
                            mediaAdded = true;
                        } else if (item == 12 && mimeType.startsWith("audio")) {
                            // Un audio
                            mediaTypes2.add(2);
                            mediaAdded = true;
                        } else if (item == 13) {
                            // Un texto
                            mediaTypes2.add(4);
                            mediaAdded = true;
                        }
                        if (mediaAdded) {
                            mediaPaths2.add(picturePath);
                        } else if (item == 12) {
                            // Otro tipo de archivo
                            Toast toast = Toast.makeText(this,
                                    getString(R.string.error_media_audio, mimeType), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        } else {
                            showEmptyDataError();
                        }
                        // Once a path and type were read, the fallback is skipped even when the
                        // type was rejected and only an error was shown.
                        fallback = false;
                    }
                }
            } catch (CursorIndexOutOfBoundsException | NullPointerException ignored) {
            }
            cursor.close();
        }
        if (fallback) {
            addPersistableMedia(uri, item, data);
        }
    }

    /**
     * Collects every section into note, dropping empty sections after the first and renumbering
     * the rest without gaps. With sections 0, 1 and 2 where 1 is empty, old section 2 is stored as
     * 1. It replaces the sectionTexts field with the compacted texts, while the other maps keep
     * their old keys.
     */
    private void fillNoteSections(NoteModel note) {
        // Añadimos todos los textos en orden
        sectionTexts = new SparseArray<>();
        SparseArray<List<String>> pictures = new SparseArray<>();
        SparseArray<List<Integer>> types = new SparseArray<>();
        SparseArray<List<CheckItem>> checklists = new SparseArray<>();
        SparseArray<String> layouts = new SparseArray<>();
        SparseArray<String> sectionStyles = new SparseArray<>();
        SparseArray<String> checklistStyles = new SparseArray<>();
        SparseArray<String> separatorsList = new SparseArray<>();
        int index = 0;
        // The loop runs to lastSectionIndex inclusive, so that field must equal the number of
        // sections in the container minus one.
        for (int i = 0; i <= lastSectionIndex; i++) {
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(i);
            String sectionText = ((EditText) section.findViewById(R.id.section_text)).getText().toString().trim();
            boolean hasText = !sectionText.isEmpty();
            boolean hasMedia = !mediaPathsOf(i).isEmpty();
            boolean hasSeparator = !sectionSeparatorOf(i).isEmpty();
            // The checklistContainer field is reused as a cursor over the sections.
            checklistContainer = section.findViewById(R.id.checklist_container);
            List<CheckItem> items = new ArrayList<>();

            for (int k = 0; k < checklistContainer.getChildCount(); k++) {
                LinearLayout row = (LinearLayout) checklistContainer.getChildAt(k);
                String tmp = ((EditText) row.getChildAt(1)).getText().toString().trim();
                if (!tmp.isEmpty()) {
                    CheckBox checkbox = (CheckBox) row.getChildAt(0);
                    items.add(new CheckItem(tmp, checkbox.isChecked()));
                }
            }
            boolean hasChecklist = !items.isEmpty();

            // Section 0 is kept even when empty, so a note has at least one section; a section
            // holding only a separator is kept too.
            if (i == 0 || hasText || hasMedia || hasChecklist || hasSeparator) {
                sectionTexts.put(index, sectionText);
                pictures.put(index, mediaPathsOf(i));
                types.put(index, mediaTypesOf(i));
                layouts.put(index, mosaicLayoutOf(i));
                checklists.put(index, items);
                sectionStyles.put(index, sectionTitleStyle(i));
                checklistStyles.put(index, checklistTextStyle(i));
                separatorsList.put(index, sectionSeparatorOf(i));
                index++;
            }
        }
        // Fallback to one empty section when nothing was collected.
        if (sectionTexts.size() == 0) {
            sectionTexts.put(0, "");
            pictures.put(0, new ArrayList<String>());
            types.put(0, new ArrayList<Integer>());
            checklists.put(0, new ArrayList<CheckItem>());
            separatorsList.put(index, "");
        }
        note.setPageTexts(sectionTexts);
        note.setUrisByPage(pictures);
        note.setSelectionsByPage(types);
        note.setPageLabels(layouts);
        note.setItemsByPage(checklists);
        note.setPageColors(sectionStyles);
        note.setPageIcons(checklistStyles);
        note.setPageNotes(separatorsList);
    }

    /**
     * Adds tag to the tag container if is valid
     *
     * @param uri the possible tag name
     */
    private void addTag(String tag) {
        // Blank input is ignored but still clears the field. A valid tag has its quotes replaced
        // by U+201C, is appended to tagsString, and is shown as a colored chip just before the
        // final child of tagContainer.
        if (!tag.trim().isEmpty()) {
            tag = tag.replace("\"", "\u201C");
            tagsString += tag + "|";
            FrameLayout tagLayout = categoryTabs.createColoredTag(
                    new LabeledValue(tag, -1), categoryTabs.getCurrentCategoryColor());
            final TextView tagView = (TextView) tagLayout.getChildAt(0);
            tagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard2();
                    // The chip text is read without its first character, and that name is removed
                    // from tagsString; removing a from "|a|b|" gives "|b|".
                    String tagString = tagView.getText().toString().substring(1);
                    tagsString = tagsString.replace("|" + tagString + "|", "|");
                    tagContainer.removeView(v);
                    tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
                }
            });
            tagContainer.addView(tagLayout, tagContainer.getChildCount() - 1);
        }
        tagsEdit.setText("");
        tagScroll.smoothScrollTo(tagContainer.getRight(), 0);
    }

    /**
     * Returns the checklist text style of a section
     */
    final String checklistTextStyle(int position) {
        // Returns the section's stored checklist style, or the default one.
        String value = AppSettings.defaultChecklistStyle;
        int index = checklistTextStyles.indexOfKey(position);
        if (index > -1) value = checklistTextStyles.get(position);
        return value;
    }

    /**
     * Returns the section's stored list, or a new empty list that is not stored. Callers that add
     * to the result must put it back, as the result handlers do with sectionMediaPaths.put.
     */
    private List<String> mediaPathsOf(int section) {
        List<String> selections = sectionMediaPaths.get(section);
        if (selections == null) selections = new ArrayList<>();
        return selections;
    }

    /**
     * Same as mediaPathsOf for the type list, which is read alongside the path list by index.
     */
    private List<Integer> mediaTypesOf(int section) {
        List<Integer> selections = sectionMediaTypes.get(section);
        if (selections == null) selections = new ArrayList<>();
        return selections;
    }

    private String mosaicLayoutOf(int position) {
        String layout = AppSettings.defaultMosaicLayout;
        int index = sectionModes.indexOfKey(position);
        if (index > -1) layout = sectionModes.get(position);
        return layout;
    }

    /**
     * Returns the separator value of a section
     *
     * @param position the section position
     * @return the separator value, empty if none
     */
    private String sectionSeparatorOf(int position) {
        String separator = "";
        int index = sectionSeparators.indexOfKey(position);
        if (index > -1) separator = sectionSeparators.get(position);
        return separator;
    }

    private String sectionTitleStyle(int position) {
        String textStyle = AppSettings.defaultSectionStyle;
        int index = sectionTextStyles.indexOfKey(position);
        if (index > -1) textStyle = sectionTextStyles.get(position);
        return textStyle;
    }

    private void bindOkCancelButtons() {
        // When a text field has focus, cancel only leaves edit mode, hiding the keyboard again
        // after 50 ms. Only a tap with no field focused cancels the note.
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.hasFocus() || advancedEdit.hasFocus() || activeSectionEdit.hasFocus()
                        || tagsEdit.hasFocus()) {
                    if (AppSettings.hideNontext) {
                        // The advanced editor's text is copied back so the section keeps the
                        // typing.
                        activeSectionEdit.setText(advancedEdit.getText());
                    }
                    hideKeyboard2();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard2();
                        }
                    }, 50);
                } else {
                    if (categoryEdited) AppSettings.initialized = true;
                    cancelNote();
                }
            }
        });
        buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        // The OK button colors depend on the flat theme, and its icon is white on dark non-flat
        // themes.
        if (AppSettings.flatTheme) {
            findViewById(R.id.decor_ok).setBackgroundColor(AppSettings.resolveAttrColor(activity, R.attr.themeColorAccent));
        } else {
            int colorPrimary = AppSettings.resolveAttrColor(activity, R.attr.themeColorAccentMed);
            buttonOk.setBackgroundColor(colorPrimary);
            findViewById(R.id.decor_ok).setBackgroundColor(colorPrimary);
        }
        ImageView okImage = findViewById(R.id.icon_ok);
        if (AppSettings.isDarkTheme() && !AppSettings.flatTheme) {
            okImage.setColorFilter(Color.WHITE);
        } else {
            okImage.setColorFilter(AppSettings.accentColor);
        }
    }

    /**
     * Binds the title and tags with the proper listeners
     */
    private void bindTitleAndTags() {
        // The title and its style come from the stored note, or the shared title is used for a new
        // note; the style is applied either way.
        if (editingNote != null && editingNote.getTitle() != null) {
            titleEdit.setText(editingNote.getTitle());
            titleTextStyle = editingNote.getLayoutConfig();
        } else if (sharedTitle != null) titleEdit.setText(sharedTitle);
        NoteUtils.applyStyle(activity, titleTextStyle, titleEdit);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the title moves focus after 50 ms: to advancedEdit with the active
                // section's text in hideNontext mode, or to the active section otherwise.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.hideNontext) {
                                advancedEdit.requestFocus();
                                advancedEdit.setText(activeSectionEdit.getText());
                                showAdvancedEdit();
                            } else activeSectionEdit.requestFocus();
                        }
                    }, 50);
                }
                return false;
            }
        });
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (titleEdit.hasFocus()) {
                    inputMethodManager3.showSoftInput(v.findFocus(), 0);
                    dirty = true;
                    checkKeyboardClosed();
                } else if (inputMethodManager3.isActive() && inputMethodManager3.isAcceptingText()) {
                    dirty = true;
                    checkKeyboardClosed();
                }
            }
        });
        View titleStyle = findViewById(R.id.title_style);
        if (!AppSettings.premiumTextStyles) {
            titleStyle.setBackgroundColor(lockedBgColor);
        }
        // Request code 23 with section -1 marks the result as the title style in onActivityResult.
        titleStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.premiumTextStyles) {
                    Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("section", -1);
                    intent.putExtra("textStyle", titleTextStyle);
                    startActivityForResult(intent, 23);
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        tagsEdit = findViewById(R.id.note_tags_edit);

        // Tags are restored through addTag, which appends each one to tagsString and adds its
        // view.
        if (editingNote != null && editingNote.getTagsRaw() != null) {
            // Tags of a stored note come from getAttachmentNames and go through addTag, which
            // rebuilds tagsString and the chips.
            for (String uri : editingNote.getAttachmentNames()) {
                addTag(uri);
            }
        }
        tagsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the hint shows the comma rule, and the field is scrolled into view now
                // and again after 100 ms.
                if (tagsEdit.hasFocus()) {
                    tagsEdit.setHint(R.string.tags_comma_separated);
                    inputMethodManager3.showSoftInput(v.findFocus(), 0);
                    dirty = true;
                    checkKeyboardClosed();
                    scrollToView(tagsEdit);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToView(tagsEdit);
                        }
                    }, 100);
                } else {
                    // Guardamos el tag si se está escribiendo al perder el foco
                    if (!tagsEdit.getText().toString().trim().isEmpty()) {
                        // Text left in the field becomes a tag when focus moves away.
                        addTag(tagsEdit.getText().toString().trim());
                    }
                    tagsEdit.setHint(R.string.note_tags);
                    if (inputMethodManager3.isActive() && inputMethodManager3.isAcceptingText()) {
                        dirty = true;
                        checkKeyboardClosed();
                    }
                }
            }
        });
        tagsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scrollToView(tagsEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newString = tagsEdit.getText().toString();
                // A comma closes the current tag
                if (!newString.isEmpty() && newString.indexOf(",") > 0) {
                    // Text up to the first comma becomes a tag, and a comma at index 0 is ignored.
                    // addTag then clears the whole field, including any text after the comma.
                    newString = newString.substring(0, newString.indexOf(","));
                    // The text before the first comma becomes a tag.
                    addTag(newString.trim());
                }
            }
        });
        tagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and turns the typed text into a tag.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager3.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String tmp = tagsEdit.getText().toString().trim();
                    if (!tmp.isEmpty()) {
                        addTag(tmp);
                    }
                }
                return false;
            }
        });
        if (AppSettings.hideNontext) {
            if (AppSettings.limitEditHeight) {
                // The advanced editor may grow to 47 percent of the screen height.
                advancedEdit.setMaxHeight((int) (screenHeight * 0.47f));
            }
            advancedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (advancedEdit.hasFocus()) {
                        showAdvancedEdit();
                        // The scroll to the editor is repeated at 200 and 300 ms after focus.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                noteScroll.scrollTo(0, advancedEdit.getTop());
                            }
                        }, 200);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                noteScroll.scrollTo(0, advancedEdit.getTop());
                            }
                        }, 300);
                        inputMethodManager3.showSoftInput(v.findFocus(), 0);
                        dirty = true;
                    }
                    checkKeyboardClosed();
                }
            });
            advancedEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Each change makes sure the large editor is visible.
                    showAdvancedEdit();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    noteScroll.scrollTo(0, advancedEdit.getTop());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    noteScroll.smoothScrollTo(0, advancedEdit.getTop());
                }
            });

            advancedEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Capture all events for the EditText
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return false;
                }
            });
        }
        // Leaves edit mode. In hideNontext mode the text goes back to the section and the keyboard
        // is hidden now and again after 100 ms. After 200 ms the page scrolls to the section that
        // was being edited, captured in index before the delays.
        View.OnClickListener closeAdvanced = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int index = currentSection;
                if (AppSettings.hideNontext) {
                    sectionEditing = false;
                    activeSectionEdit.setText(advancedEdit.getText());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard2();
                        }
                    }, 100);
                }
                hideKeyboard2();
                if (AppSettings.hideNontext) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditText section = ((ConstraintLayout) sectionsContainer.getChildAt(index))
                                    .findViewById(R.id.section_text);
                            scrollToView(section);
                        }
                    }, 200);
                }
            }
        };
        // Tapping the empty note area or the back control closes the editor; this replaces the
        // listener set in bindViews.
        noteContainer.setOnClickListener(closeAdvanced);
        editBack.setOnClickListener(closeAdvanced);
    }

    /**
     * Binds all the sections
     */
    private void bindSections() {
        // Cargamos los datos en caso de ser modificación de nota
        if (editingNote != null) {
            // lastSectionIndex first holds the page count, sections 0 to count minus 1 are added,
            // and then it is lowered to the last index; 3 pages give sections 0, 1 and 2 and a
            // value of 2.
            lastSectionIndex = editingNote.getPageCount();
            if (editingNote.getFirstText() != null) {
                // Texts, styles and separators are taken only when the note has a first text;
                // checklists and media follow their own checks.
                sectionTexts = editingNote.getPageTexts();
                sectionTextStyles = editingNote.getPageColors();
                sectionSeparators = editingNote.getPageNotes();
            }
            if (editingNote.hasEntries()) {
                checklists = editingNote.getItemsByPage();
                checklistTextStyles = editingNote.getPageIcons();
            }
            if (editingNote.hasSelections()) {
                sectionMediaPaths = editingNote.getUrisByPage();
                sectionMediaTypes = editingNote.getSelectionsByPage();
                sectionModes = editingNote.getPageLabels();
            }
            for (int i = 0; i < lastSectionIndex; i++) {
                addSection(i, false);
            }
            lastSectionIndex--;
        } else {
            // A new note gets one section, filled with the shared text if there is some.
            if (sharedIntentText != null) sectionTexts.put(0, sharedIntentText);
            addSection(0, false);
        }
        // Without premium sections the add button looks locked. With several sections it is
        // replaced by the add and rearrange buttons.
        if (!AppSettings.premiumSections) {
            addSectionButton.setBackgroundColor(lockedBgColor);
        } else if (lastSectionIndex > 0) {
            // Hay una nota con varias secciones, ocultamos el botón de añadir reemplazándolo con los botones de orden
            addSectionButton.setVisibility(View.GONE);
            addRearrangeContainer.setVisibility(View.VISIBLE);
        }
        addSectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.premiumSections) {
                    // The new section index is one past the last one.
                    lastSectionIndex++;
                    addSection(lastSectionIndex, true);
                    addSectionButton.setVisibility(View.GONE);
                    addRearrangeContainer.setVisibility(View.VISIBLE);
                } else {
                    try {
                        PremiumDialog dialog = new PremiumDialog();
                        dialog.setMessage(R.string.dialog_premium_sections);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });

        findViewById(R.id.button_add_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastSectionIndex++;
                addSection(lastSectionIndex, true);
            }
        });
        // The reorder dialog gets a model built from the current views, with empty sections
        // dropped; its result goes to onReminderSaved.
        findViewById(R.id.button_rearrange_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReorderDialogFragment2 dialog = new ReorderDialogFragment2();
                    NoteModel model = new NoteModel();
                    fillNoteSections(model);
                    dialog.setData(model, hasStoragePermission);
                    dialog.show(activity.getSupportFragmentManager(), "DialogReorderSections");
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    private void bindFolder() {
        parentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // executePendingTransactions runs the dialog's show transaction at once.
                SelectFolderDialog dialog = new SelectFolderDialog();
                dialog.setSelectedId(folderId);
                dialog.showAddFolderRow();
                dialog.setCancelable(true);
                dialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                getSupportFragmentManager().executePendingTransactions();
            }
        });
        // The plain folder icon is the starting look; setCategory replaces it when a folder is
        // already known.
        parentImage.setVisibility(View.GONE);
        parentImageFg.setVisibility(View.GONE);
        folderInitials.setVisibility(View.GONE);
        folderIcon.setVisibility(View.VISIBLE);
        if (folderId > 0) {
            setCategory(CategoryCache.getCategory(folderId));
        } else {
            folderIcon.setImageResource(NoteItem.folderIconResource());
        }
    }

    private void bindPriority() {
        priorityIcon = findViewById(R.id.note_priority);
        // Cargamos los datos en caso de ser modificación de nota
        if (editingNote != null) {
            // A stored note brings its priority and icon.
            priority = editingNote.getStatus();
            updatePriorityIcon();
        }
        priorityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
                try {
                    RadioOptionsDialog dialog = new RadioOptionsDialog();
                    dialog.setTitleRes(R.string.priority_title);
                    dialog.setLabels(getResources().getStringArray(R.array.priority));
                    // Option key 0 and the current priority set the initial choice; the result
                    // arrives in onReminderSaved.
                    dialog.setOptionKey(0);
                    dialog.setOptionValue(priority);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    private void bindPrivate() {
        privateView = findViewById(R.id.note_private);
        privateIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_private_small,
                privateView.getContext().getTheme());
        if (editingNote != null && editingNote.isPinned()) {
            isPrivate = true;
        }
        updatePrivateUi();
        privateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
                // With private notes unlocked, the flag just toggles. Otherwise a password dialog
                // asks to unlock, or to create a password when none is set yet.
                if (AppSettings.privateUnlocked) {
                    isPrivate = !isPrivate;
                    updatePrivateUi();
                } else {
                    try {
                        PasswordDialog dialog = new PasswordDialog();
                        if (AppSettings.passwordSet) {
                            dialog.setTexts(R.string.private_title, 0, android.R.string.ok);
                        } else {
                            dialog.setTexts(R.string.private_first_title, R.string.private_first, android.R.string.ok);
                        }
                        dialog.setCancelable(true);
                        dialog.show(getSupportFragmentManager(), "DialogPwd");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Loads the note's reminder, if any, finds the reminder views and wires them: tapping the text
     * or the repeat row opens ReminderDialog, and the cancel icon asks to delete.
     */
    private void bindReminder() {
        reminder = null;
        if (editingNote != null && editingNote.hasOrigin()) {
            reminder = editingNote.getOrigin();
        }
        reminderAddText = findViewById(R.id.note_add_reminder);
        reminderIcon = findViewById(R.id.note_reminder_icon);
        reminderCharging = findViewById(R.id.note_reminder_charging);
        reminderWifi = findViewById(R.id.note_reminder_wifi);
        reminderCancel = findViewById(R.id.note_reminder_cancel);
        reminderRepeatContainer = findViewById(R.id.reminder_repeat_container);
        reminderRepeatDisplay = findViewById(R.id.reminder_repeat_display);
        updateReminderUi();

        View.OnClickListener addDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
                try {
                    ReminderDialog dialog = new ReminderDialog();
                    // editSingle2 takes precedence over editAll2 for the dialog mode.
                    if (editSingle2) dialog.enableEditSingle();
                    else if (editAll2) dialog.enableEditAll();
                    dialog.setFilterState(reminder);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogReminder");
                } catch (IllegalStateException ignored) {
                }
            }
        };
        reminderAddText.setOnClickListener(addDate);
        reminderRepeatContainer.setOnClickListener(addDate);
        reminderCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard2();
                try {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    // The delete text mentions the whole series in editAll2 mode.
                    if (editAll2) {
                        dialog.setTexts(R.string.dialog_confirm_delete, R.string.dialog_delete_reminder_all, R.string.delete);
                    } else {
                        dialog.setTexts(R.string.dialog_confirm_delete, R.string.dialog_delete_reminder, R.string.delete);
                    }
                    dialog.setIcon(R.drawable.ic_delete);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException ignored) {
                }
            }
        });
    }

    /**
     * Polls until the keyboard is closed and then leaves the editing mode
     */
    final synchronized void checkKeyboardClosed() {
        // Every 300 ms, while dirty is set, it asks advancedEdit.consumeBackPressed() and
        // schedules itself again until that returns true. Then edit mode ends: in hideNontext mode
        // the text returns to the section and the editor closes, the keyboard is hidden, and after
        // another 200 ms the page scrolls to the section that was active.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once dirty is false, the chain stops without another post.
                if (dirty) {
                    if (!advancedEdit.consumeBackPressed()) checkKeyboardClosed();
                    else {
                        dirty = false;
                        final int index = currentSection;
                        if (AppSettings.hideNontext) {
                            activeSectionEdit.setText(advancedEdit.getText());
                            inputMethodManager3.hideSoftInputFromWindow(advancedEdit.getWindowToken(), 0);
                            hideAdvancedEdit();
                            scrollToView(activeSectionEdit);
                        }
                        hideKeyboard2();
                        if (AppSettings.hideNontext) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EditText section = ((ConstraintLayout) sectionsContainer.getChildAt(index))
                                            .findViewById(R.id.section_text);
                                    scrollToView(section);
                                }
                            }, 200);
                        }
                    }
                }
            }
        }, 300);
    }

    /**
     * This and the callbacks below forward to onReminderSaved.
     */
    @Override
    public void onCategorySaved(DialogFragment dialog) { onReminderSaved(dialog); }

    public void onDialogDone(DialogFragment dialog) { onReminderSaved(dialog); }

    public void onOnlineMediaSaved(DialogFragment dialog) { onReminderSaved(dialog); }

    public void onConfirm(DialogFragment dialog) { onReminderSaved(dialog); }

    public void onLayoutPicked(DialogFragment dialog) { onReminderSaved(dialog); }

    /**
     * Handles the confirm callbacks by the dialog's exact class and updates the form. Categories
     * are added, deleted or updated, then saved in the background. Confirm dialogs carry a
     * category delete, the permission rationale, the image warning or a reminder delete. Other
     * dialogs bring priority, reminder, password, premium, checklist order, online media, media
     * order, mosaic layout, the clone answer, a folder or the section order.
     */
    public void onReminderSaved(DialogFragment dialog) {
        Class<?> dialogClass = dialog.getClass();
        if (EditCategoryDialog.class.equals(dialogClass)) {
            NoteItem newStyle = ((EditCategoryDialog) dialog).getCategory();
            categoryEdited = true;
            // A category id of -1 means a new category and a null name a deleted one; anything
            // else is an update.
            if (newStyle.getNoteId() == -1) {
                CategoryCache.addCategory(newStyle);
                categoryTabs.setSelectedId(newStyle.getNoteId());
                bindCategories(true);
            } else if (newStyle.getName() == null) {
                selectedCategoryLayout.setVisibility(View.GONE);
                CategoryCache.removeCategory(newStyle);
                hideKeyboard2();
                // The tags are compared to see whether the deleted tab was the selected one; if
                // so, category 1 becomes selected.
                if (selectedCategoryLayout.getTag().equals(selectedCategoryView.getTag())) {
                    selectedCategoryView.setVisibility(View.GONE);
                    selectCategoryView(defaultCategoryView, CategoryCache.getCategory(1));
                    selectedCategoryView = defaultCategoryView;
                    refreshTags();
                }
            } else {
                CategoryCache.updateCategory(newStyle);
                bindCategories(categoryTabs.isMoreVisible());
            }
            new CategorySaveTask(activity).execute(newStyle);
        } else if (ConfirmDialogFragment.class.equals(dialogClass)) {
            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) dialog;
            // A non-null getReminderOwner means the confirm was for deleting that category.
            EditCategoryDialog categoryDialog = confirmDialog.getReminderOwner();
            if (categoryDialog != null) {
                NoteItem category = categoryDialog.getCategory();
                categoryDialog.dismiss();
                CategoryCache.removeCategory(category);
                category.setName(null);
                if (editBack != null && selectedCategoryView != null) {
                    selectedCategoryLayout.setVisibility(View.GONE);
                    if (selectedCategoryLayout.getTag().equals(selectedCategoryView.getTag())) {
                        hideKeyboard2();
                        selectedCategoryView.setVisibility(View.GONE);
                        selectCategoryView(defaultCategoryView, CategoryCache.getCategory(1));
                        selectedCategoryView = defaultCategoryView;
                        refreshTags();
                    }
                }
                new CategorySaveTask(activity).execute(category);
            } else if (confirmDialog.getTitleRes() == R.string.dialog_permits_title) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            } else if (confirmDialog.getTitleRes() == R.string.disclaimer_title) {
                // Setting 52 is stored as false, then the media button clicked before the warning
                // is clicked again.
                AppSettings.saveBooleanSetting(activity, 52, false);
                if (pendingClickView != null) {
                    pendingClickView.performClick();
                }
            } else {
                // Any other confirm is the reminder delete. For an archived note with a one-time
                // reminder the whole reminder row is hidden; otherwise the row returns to the add
                // state.
                boolean orphan = false;
                if (reminder != null) {
                    if (editingNote != null && editingNote.isArchived() && !reminder.isRepeating()) {
                        orphan = true;
                    }
                    reminder = null;
                }
                if (orphan) {
                    findViewById(R.id.note_reminder_container).setVisibility(View.GONE);
                } else {
                    updateReminderUi();
                }
            }
        } else if (RadioOptionsDialog.class.equals(dialogClass)) {
            priority = ((RadioOptionsDialog) dialog).getOptionValue();
            updatePriorityIcon();
        } else if (ReminderDialog.class.equals(dialogClass)) {
            reminder = ((ReminderDialog) dialog).getReminder();
            // A stored note's row id is set on the new reminder.
            if (editingNote != null && editingNote.getRowId() > 0L) {
                reminder.setNoteId(editingNote.getRowId());
            }
            // A repeating reminder whose title holds a definition becomes baseReminder, or updates
            // the title and count of the existing one.
            if (reminder != null && reminder.isRepeating() && !reminder.getTitle().isEmpty()) {
                if (baseReminder == null) baseReminder = reminder;
                else {
                    baseReminder.setTitle(reminder.getTitle());
                    baseReminder.setRepeatCount(reminder.getRepeatCount());
                }
            }
            updateReminderUi();
            // After the vendor check, setting 40 is stored as false whether or not the warning was
            // shown.
            if (AppSettings.showDevicesWarning) {
                boolean isProblemDevice = isRestrictedVendor(Build.MANUFACTURER)
                        || isRestrictedVendor(Build.MODEL)
                        || isRestrictedVendor(Build.PRODUCT);
                if (isProblemDevice) {
                    try {
                        ConfirmDialog warningDialog = new ConfirmDialog();
                        warningDialog.setTitleAndMessage(R.string.warning_reminder_title, R.string.warning_reminder_message);
                        warningDialog.setIcon(R.drawable.ic_warning_red);
                        warningDialog.enableLinks();
                        warningDialog.show(getSupportFragmentManager(), "DialogComment");
                    } catch (IllegalStateException ignored) {
                    }
                }
                AppSettings.saveBooleanSetting(activity, 40, false);
            }
        } else if (PasswordDialog.class.equals(dialogClass)) {
            PasswordDialog pwdDialog = (PasswordDialog) dialog;
            // The password dialog is used in three steps. With a password already set, the entry
            // is checked by PasswordTask. The first entry of a new password is kept in
            // pendingPassword and a confirm dialog opens. The confirm entry must equal
            // pendingPassword before PasswordTask stores it.
            if (AppSettings.passwordSet) {
                PasswordTask pwdTask = new PasswordTask();
                pwdTask.setContextAndMessage(this, getString(R.string.processing));
                pwdTask.setNoteTarget(this, false);
                pwdTask.execute(pwdDialog.getPassword());
            } else if (pwdDialog.getPositiveButtonRes() == R.string.button_confirm) {
                if (pendingPassword != null && pendingPassword.equals(pwdDialog.getPassword())) {
                    PasswordTask pwdTask = new PasswordTask();
                    pwdTask.setContextAndMessage(this, getString(R.string.processing));
                    pwdTask.setNoteTarget(this, true);
                    pwdTask.execute(pendingPassword);
                } else {
                    Toast.makeText(this, R.string.error_pwd_different, Toast.LENGTH_SHORT).show();
                }
            } else {
                pendingPassword = pwdDialog.getPassword();
                // Se muestra la ventana de confirmación
                try {
                    PasswordDialog confirmDialog = new PasswordDialog();
                    confirmDialog.setTexts(R.string.private_first_title, R.string.private_confirm, R.string.button_confirm);
                    confirmDialog.setCancelable(true);
                    confirmDialog.show(getSupportFragmentManager(), "DialogPwd");
                } catch (IllegalStateException ignored) {
                }
            }
        } else if (PremiumDialog.class.equals(dialogClass)) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        } else if (ReorderDialog.class.equals(dialogClass)) {
            ReorderDialog reorderDialog = (ReorderDialog) dialog;
            List<CheckItem> items = reorderDialog.getItems();
            if (items != null && !items.isEmpty()) {
                // getPosition() returns the section index.
                int position = reorderDialog.getPosition();
                // The section index from the dialog selects which checklist is rebuilt with the
                // new order.
                ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(position);
                bindChecklistItems(position, (LinearLayout) section.findViewById(R.id.checklist_container),
                        items, section.findViewById(R.id.checklist_reorder),
                        section.findViewById(R.id.section_list_style));
            }
        } else if (OnlineMediaDialog.class.equals(dialogClass)) {
            OnlineMediaDialog mediaDialog = (OnlineMediaDialog) dialog;
            // Online links are added to the current section as type 3, or 5 in file mode, after
            // the existing items, which are then bound from the old size.
            mediaPaths2 = mediaPathsOf(currentSection);
            mediaTypes2 = mediaTypesOf(currentSection);
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(currentSection);
            View mediaButtons = section.findViewById(R.id.media_buttons);
            if (mediaButtons != null) {
                int baseSize = mediaPaths2.size();
                int mediaType = 3;
                if (mediaDialog.isFileMode()) {
                    mediaType = 5;
                }
                for (String uri : mediaDialog.getUrls()) {
                    mediaPaths2.add(uri);
                    mediaTypes2.add(mediaType);
                }
                // The lists are put back because mediaPathsOf may have returned a detached list.
                sectionMediaPaths.remove(currentSection);
                sectionMediaPaths.put(currentSection, mediaPaths2);
                sectionMediaTypes.remove(currentSection);
                sectionMediaTypes.put(currentSection, mediaTypes2);
                ConstraintLayout mediaParent = section.findViewById(R.id.section_reorder_and_layouts_container);
                bindSectionMedia(currentSection, baseSize, mediaButtons, mediaParent);
            }
        } else if (ReorderMediaDialog.class.equals(dialogClass)) {
            ReorderMediaDialog mediaDialog = (ReorderMediaDialog) dialog;
            // mediaCount is used here as the section index. The stored lists are cleared and
            // refilled in place, and the thumbnails are removed and bound again from 0.
            List<String> media = mediaPathsOf(mediaDialog.mediaCount);
            media.clear();
            media.addAll(mediaDialog.getReorderedPaths());
            List<Integer> types = mediaTypesOf(mediaDialog.mediaCount);
            types.clear();
            types.addAll(mediaDialog.getReorderedTypes());
            ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(mediaDialog.mediaCount);
            ((LinearLayout) section.findViewById(R.id.section_multiple_photo_container)).removeAllViews();
            View mediaButtons = section.findViewById(R.id.media_buttons);
            ConstraintLayout mediaParent = section.findViewById(R.id.section_reorder_and_layouts_container);
            bindSectionMedia(mediaDialog.mediaCount, 0, mediaButtons, mediaParent);
        } else if (LayoutPickerDialog.class.equals(dialogClass)) {
            LayoutPickerDialog mosaicDialog = (LayoutPickerDialog) dialog;
            // requestId is the section index; nothing changes when the same layout is picked
            // again.
            String styleId = mosaicLayoutOf(mosaicDialog.requestId);
            String selectedId = mosaicDialog.getSelectedLayout();
            if (!styleId.equals(selectedId)) {
                sectionModes.put(mosaicDialog.requestId, selectedId);
                ConstraintLayout container = ((ConstraintLayout) sectionsContainer.getChildAt(mosaicDialog.requestId))
                        .findViewById(R.id.section_reorder_and_layouts_container);
                ((ImageView) container.findViewById(R.id.section_mosaic_layout_icon))
                        .setImageResource(AppSettings.layoutIconFor(mediaPathsOf(mosaicDialog.requestId).size(), selectedId));
                View previewIcon = container.findViewById(R.id.section_mosaic_preview_icon);
                if (AppSettings.ascendingKey.equals(selectedId)) {
                    previewIcon.setVisibility(View.GONE);
                } else {
                    previewIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (CloneConfirmDialog.class.equals(dialogClass)) {
            // The user agreed, so the queued URIs are copied.
            copyPendingUris();
        } else if (SelectFolderDialog.class.equals(dialogClass)) {
            SelectFolderDialog selectFoldersDialog = (SelectFolderDialog) dialog;
            folderId = selectFoldersDialog.getSelectedId();
            // -2 asks for a new folder, created in ActivityEditFolder and returned with request
            // code 7.
            if (folderId == -2) {
                // A new folder was requested
                Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 7);
            } else {
                NoteItem folder = selectFoldersDialog.getSelectedFolder();
                if (folder != null) {
                    setCategory(folder);
                    noteColor = folder.getSortKeyColor();
                    applyNoteColor();
                }
            }
        } else if (ReorderDialogFragment2.class.equals(dialogClass)) {
            // The reordered note is completed with the title, tags and other fields and stored as
            // editingNote, then the activity is recreated so bindSections rebuilds the sections
            // from it; reloadPending stops onSaveInstanceState from replacing it.
            NoteModel selectedNote = ((ReorderDialogFragment2) dialog).getReorderedNote();
            buildNote(selectedNote);
            editingNote = selectedNote;
            reloadPending = true;
            dialog.dismiss();
            recreate();
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Declining the clone question drops the queued URIs.
        if (CloneConfirmDialog.class.equals(dialog.getClass())) {
            pendingUris.clear();
        }
    }

    /**
     * Routes results by request code: 11 pictures, video and camera captures; 12 audio; 13 files;
     * 23 title or section style; 24 checklist style; 7 a new folder. Media go into the section in
     * currentSection, set when the button was clicked. Only RESULT_OK is handled.
     */
    @Override
    protected void onActivityResult(int item, int resultCode, Intent data) {
        super.onActivityResult(item, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (item == 11) {
                mediaPaths2 = mediaPathsOf(currentSection);
                // Both lists are reassigned to the section's stored or detached lists and put back
                // further down.
                if ((mediaTypes2 = mediaTypesOf(currentSection)) == null) mediaTypes2 = new ArrayList<>();
                ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(currentSection);
                View mediaButtons = section.findViewById(R.id.media_buttons);
                ConstraintLayout mediaParent = section.findViewById(R.id.section_reorder_and_layouts_container);
                // oldSize marks where the new items start, for binding and thumbnails.
                int oldSize = mediaPaths2.size();
                boolean cameraMediaAdded = false;
                // Camera apps given EXTRA_OUTPUT may return no data intent, or one without data or
                // clip, and the static capture targets then say where the media is. A content URI
                // gives type 10 or 11, an existing file gives 0 or 1.
                if (data == null || (data.getData() == null && data.getClipData() == null)) {
                    // Media captured with the camera
                    String capturePath;
                    // type stays -1 when neither target names a content URI or an existing file.
                    int type = -1;
                    if (cameraPhotoUri != null && !cameraPhotoUri.isEmpty()) {
                        if (NoteUtils.isMediaUri(cameraPhotoUri)) {
                            capturePath = cameraPhotoUri;
                            type = 10;
                        } else if (new File(cameraPhotoUri).exists()) {
                            capturePath = cameraPhotoUri;
                            type = 0;
                        } else {
                            capturePath = null;
                        }
                    } else {
                        capturePath = null;
                    }
                    boolean isImage;
                    // A video target overrides the photo result, and isImage selects the name of
                    // the copied file.
                    if (cameraVideoUri != null && !cameraVideoUri.isEmpty()) {
                        if (NoteUtils.isMediaUri(cameraVideoUri)) {
                            capturePath = cameraVideoUri;
                            type = 11;
                        } else if (new File(cameraVideoUri).exists()) {
                            capturePath = cameraVideoUri;
                            type = 1;
                        }
                        isImage = false;
                    } else {
                        isImage = true;
                    }
                    if (capturePath != null && !capturePath.isEmpty()) {
                        String newUri = capturePath;
                        // With copyMedia the capture is copied into app storage and the content
                        // type becomes the file type, 10 to 0 and 11 to 1. If the source cannot be
                        // opened, the original path and type stay.
                        if (AppSettings.copyMedia) {
                            InputStream input = null;
                            try {
                                if (NoteUtils.isContentUri(capturePath)) {
                                    input = getContentResolver().openInputStream(Uri.parse(capturePath));
                                } else {
                                    input = new FileInputStream(new File(capturePath));
                                }
                                newUri = NoteStorage.copyStreamToFile(activity, input,
                                        MediaThumbnails.newMediaFileName(isImage));
                                if (type >= 10) type -= 10;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        mediaPaths2.add(newUri);
                        mediaTypes2.add(type);
                        // The media scanner is told about the captured item.
                        Intent mediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanner.setData(NoteUtils.isContentUri(capturePath) ? Uri.parse(capturePath)
                                : Uri.fromFile(new File(capturePath)));
                        sendBroadcast(mediaScanner);
                        cameraPhotoUri = null;
                        cameraVideoUri = null;
                        cameraMediaAdded = true;
                    }
                } else {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // If multiple photo
                        for (int i = 0; i < clipData.getItemCount() && mediaPaths2.size() < 6; i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) {
                                if (AppSettings.copyMedia) {
                                    pendingUris.add(uri);
                                    // With copyMedia, queuing stops once stored plus queued items
                                    // reach six.
                                    if (mediaPaths2.size() + pendingUris.size() == 6) break;
                                } else {
                                    addMediaUri(uri, item, data);
                                }
                            }
                        }
                        // At six items the add buttons are hidden and a limit message shows.
                        if (mediaPaths2.size() + pendingUris.size() == 6) {
                            mediaButtons.setVisibility(View.GONE);
                            Toast toast = Toast.makeText(this, getString(R.string.msg_max_photos), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    } else {
                        Uri imageUri = data.getData();
                        if (imageUri != null) {
                            if (AppSettings.copyMedia) {
                                pendingUris.add(imageUri);
                            } else {
                                addMediaUri(imageUri, item, data);
                            }
                            if (mediaPaths2.size() + pendingUris.size() == 6) {
                                mediaButtons.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // The lists are stored back for the section, which matters when mediaPathsOf
                // returned a new list.
                sectionMediaPaths.remove(currentSection);
                sectionMediaPaths.put(currentSection, mediaPaths2);
                sectionMediaTypes.remove(currentSection);
                sectionMediaTypes.put(currentSection, mediaTypes2);
                // Thumbnails are saved for the new items: type 0 through saveImageThumbnail, type
                // 1 through saveVideoThumbnailFile, and types 10 and 11 through
                // saveVideoThumbnail.
                if (AppSettings.createThumbnails && mediaPaths2.size() > 0 && mediaTypes2.size() > 0) {
                    for (int i = oldSize; i < mediaPaths2.size(); i++) {
                        int mediaType = mediaTypes2.get(i);
                        if (mediaType == 0) {
                            MediaThumbnails.saveImageThumbnail(activity, mediaPaths2.get(i));
                        } else if (mediaType == 1) {
                            MediaThumbnails.saveVideoThumbnailFile(activity, mediaPaths2.get(i));
                        } else if (mediaType == 10 || mediaType == 11) {
                            MediaThumbnails.saveVideoThumbnail(activity, mediaPaths2.get(i), mediaType);
                        }
                    }
                }
                // Queued URIs are copied at once with copyMedia; otherwise the user is asked
                // whether to copy them.
                if (!pendingUris.isEmpty()) {
                    if (AppSettings.copyMedia) {
                        copyPendingUris();
                    } else {
                        try {
                            CloneConfirmDialog dialog = new CloneConfirmDialog();
                            dialog.enableSeeMore();
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
                // Copied items are bound later by MediaLoadTask, so binding here is skipped in
                // copy mode unless a camera capture was added directly.
                if (!AppSettings.copyMedia || cameraMediaAdded) {
                    bindSectionMedia(currentSection, oldSize, mediaButtons, mediaParent);
                }
            } else if (data != null && (item == 12 || item == 13)) {
                mediaPaths2 = mediaPathsOf(currentSection);
                mediaTypes2 = mediaTypesOf(currentSection);
                ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(currentSection);
                View mediaButtons = section.findViewById(R.id.media_buttons);
                ConstraintLayout mediaParent = section.findViewById(R.id.section_reorder_and_layouts_container);
                int oldSize = mediaPaths2.size();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount() && mediaPaths2.size() < 6; i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (uri != null) {
                            if (AppSettings.copyMedia) {
                                pendingUris.add(uri);
                            } else {
                                addMediaUri(uri, item, data);
                            }
                        }
                    }
                    if (mediaPaths2.size() + pendingUris.size() >= 6) {
                        mediaButtons.setVisibility(View.GONE);
                        Toast toast = Toast.makeText(this, getString(R.string.msg_max_photos), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                } else {
                    Uri audioUri = data.getData();
                    if (audioUri != null) {
                        if (AppSettings.copyMedia) {
                            pendingUris.add(audioUri);
                        } else {
                            addMediaUri(audioUri, item, data);
                        }
                        if (mediaPaths2.size() + pendingUris.size() >= 6) {
                            mediaButtons.setVisibility(View.GONE);
                        }
                    }
                }
                sectionMediaPaths.remove(currentSection);
                sectionMediaPaths.put(currentSection, mediaPaths2);
                sectionMediaTypes.remove(currentSection);
                sectionMediaTypes.put(currentSection, mediaTypes2);
                if (!pendingUris.isEmpty()) {
                    if (AppSettings.copyMedia) {
                        copyPendingUris();
                    } else {
                        try {
                            CloneConfirmDialog dialog = new CloneConfirmDialog();
                            dialog.enableSeeMore();
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
                if (!AppSettings.copyMedia) {
                    bindSectionMedia(currentSection, oldSize, mediaButtons, mediaParent);
                }
            } else if (item == 23 && data != null) {
                // Section -1 stands for the title; a section style is stored and applied only when
                // it changed.
                int section = data.getIntExtra("section", 0);
                String styleId = data.getStringExtra("textStyle");
                if (styleId != null) {
                    if (section == -1) {
                        titleTextStyle = styleId;
                        NoteUtils.applyStyle(activity, styleId, titleEdit);
                    } else if (!sectionTitleStyle(section).equals(styleId)) {
                        sectionTextStyles.put(section, styleId);
                        EditText text = ((ConstraintLayout) sectionsContainer.getChildAt(section))
                                .findViewById(R.id.section_text);
                        NoteUtils.applyStyle(activity, styleId, text);
                    }
                }
            } else if (item == 24 && data != null) {
                int section = data.getIntExtra("section", 0);
                String styleLayoutName = data.getStringExtra("textStyle");
                if (styleLayoutName != null && !checklistTextStyle(section).equals(styleLayoutName)) {
                    checklistTextStyles.put(section, styleLayoutName);
                    LinearLayout checklist = ((ConstraintLayout) sectionsContainer.getChildAt(section))
                            .findViewById(R.id.checklist_container);
                    // Only rows with more than two children are restyled, through child 1 when it
                    // is a text box.
                    for (int i = 0, count = checklist.getChildCount(); i < count; i++) {
                        LinearLayout child = (LinearLayout) checklist.getChildAt(i);
                        if (child.getChildCount() > 2) {
                            View itemEdit = child.getChildAt(1);
                            if (itemEdit instanceof EditText) {
                                NoteUtils.applyStyle(activity, styleLayoutName, (EditText) itemEdit);
                            }
                        }
                    }
                }
            } else if (item == 7) {
                // A valid folderId from the new folder screen selects that folder; otherwise the
                // folder list opens again. folderId is assigned inside the condition even when the
                // lookup fails.
                boolean openFolderDialog = false;
                NoteItem selectedFolder;
                if (data != null
                        && (selectedFolder = CategoryCache.getCategory(folderId = data.getIntExtra("folderId", 0))) != null) {
                    setCategory(selectedFolder);
                    noteColor = selectedFolder.getSortKeyColor();
                    applyNoteColor();
                } else {
                    openFolderDialog = true;
                }
                if (openFolderDialog) {
                    SelectFolderDialog dialog = new SelectFolderDialog();
                    dialog.setSelectedId(folderId);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogSelectFolder");
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }
    }

    /**
     * Saves the note on back pressed
     */
    @Override
    public void onBackPressed() {
        // Back first leaves the large editor, then leaves plain edit mode, and only in the third
        // case saves the note.
        if (AppSettings.hideNontext && sectionEditing) {
            activeSectionEdit.setText(advancedEdit.getText());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard2();
                }
            }, 100);
        } else if (dirty) {
            hideKeyboard2();
        } else {
            saveNote();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads how the editor was opened and prepares state, then binds the views in a fixed
        // order: bindViews first, since the others use its fields, and bindTitleAndTags before
        // bindSections.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        resources2 = getResources();
        measureScreen();
        if (landscape) {
            int previewWidth = AppSettings.previewWidth;
        }
        hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        categoryTabs = new CategoryButtonBuilder(this);
        reloadPending = false;
        // The launchApp key is saved by onSaveInstanceState when fromWidget was set.
        fromWidget = savedInstanceState != null && savedInstanceState.containsKey("launchApp");
        // After a recreation the note comes from the static editingNote stashed by
        // onSaveInstanceState. baseReminder comes from its snapshot, or from its reminder when
        // that reminder repeats and has a definition.
        if (savedInstanceState != null && savedInstanceState.containsKey("rotation")) {
            editSingle2 = savedInstanceState.getBoolean("editSingle");
            editAll2 = savedInstanceState.getBoolean("editAll");
            if (editingNote != null) {
                baseReminder = editingNote.getSnapshot();
                Reminder origin = editingNote.getOrigin();
                if (baseReminder == null && origin != null && origin.isRepeating() && !origin.getTitle().isEmpty()) {
                    baseReminder = origin;
                }
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                fromWidget = intent.hasExtra("WidgetAddNote");
                cloneNote = intent.hasExtra("cloneNote");
                if (intent.getType() != null && (Intent.ACTION_SEND.equals(intent.getAction())
                        || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
                    // Is from ShareTo
                    fromWidget = true;
                    // A share counts as a widget launch, so finishing opens the main list.
                    sharedIntent = true;
                    if ((sharedIntentText = intent.getStringExtra(Intent.EXTRA_TEXT)) == null) {
                        sharedIntentText = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
                    }
                    if ((sharedTitle = intent.getStringExtra(Intent.EXTRA_TITLE)) == null) {
                        sharedTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    }
                    // Below API 29 without the storage permission, shared files are skipped with a
                    // message; the text and title are still used.
                    if (!hasStoragePermission && Build.VERSION.SDK_INT < 29) {
                        Toast toast = Toast.makeText(activity, R.string.permits_msg_show, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        if (Intent.ACTION_SEND.equals(intent.getAction())) {
                            // A single shared stream is handled like a picture pick, with request
                            // code 11.
                            Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            if (imageUri != null) {
                                if (AppSettings.copyMedia) {
                                    pendingUris.add(imageUri);
                                } else {
                                    addMediaUri(imageUri, 11, intent);
                                }
                            }
                        } else {
                            // Multiple images
                            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                            if (imageUris != null) {
                                for (Uri uri : imageUris) {
                                    if (AppSettings.copyMedia) {
                                        pendingUris.add(uri);
                                    } else {
                                        addMediaUri(uri, 11, intent);
                                    }
                                    // The stop at six counts only items added directly; queued
                                    // copies are limited later by MediaLoadTask.
                                    if (mediaPaths2.size() == 6) break;
                                }
                            }
                        }
                        // Shared media go to section 0.
                        if (mediaPaths2.size() > 0) {
                            sectionMediaPaths.put(0, mediaPaths2);
                            sectionMediaTypes.put(0, mediaTypes2);
                        }
                    }
                }
                // A positive value selects a folder; negative values are widget requests.
                int passedFolderId = intent.getIntExtra("folderId", 0);
                folderId = passedFolderId;
                if (passedFolderId < 0) {
                    // Negative values request an action from the widget
                    openPriorityDialog = passedFolderId == -3;
                    openReminderDialog = folderId == -4;
                    isPrivate = folderId == -5;
                    folderId = 0;
                }
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("note_id")) {
                    // A found note becomes the edited note. A clone gets row id 0, and its
                    // reminder gets id 0 and interval 0, so saving inserts a new row.
                    if ((editingNote = NoteDatabase.getInstance(this).getNote(extras.getLong("note_id"))) != null) {
                        if (cloneNote) {
                            cloneNote = false;
                            extras.remove("cloneNote");
                            editingNote.setRowId(0L);
                            if (editingNote.hasOrigin()) {
                                reminder = editingNote.getOrigin();
                                reminder.setId(0L);
                                reminder.setInterval(0L);
                                editingNote.setOrigin(reminder);
                            }
                        } else {
                            editingExisting = true;
                        }
                    }
                    editSingle2 = extras.containsKey("editSingle");
                    editAll2 = extras.containsKey("editAll");
                } else if (editingExisting) {
                    editingExisting = false;
                    editingNote = null;
                }
                if (intent.hasExtra("fromCalendar")) {
                    fromCalendar = true;
                    calendarMillis = intent.getLongExtra("calendarMillis", 0L);
                }
            }
        }
        categoryTabs.resetSelected();
        // A stored note sets the selected category, the folder and the color.
        if (editingNote != null) {
            categoryTabs.setSelectedId(editingNote.getStyleId());
            folderId = editingNote.getStyleId();
            noteColor = editingNote.getStyleSortKeyColor();
        }
        inputMethodManager3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        activity = this;
        ContextCompat.getColor(this, R.color.colorGris);
        lockedBgColor = ContextCompat.getColor(this, R.color.colorBgLocked);
        themeBgColor = AppSettings.resolveAttrColor(this, R.attr.themeColorBg);
        bindViews();
        bindTitleAndTags();
        bindSections();
        bindPriority();
        bindReminder();
        if (AppSettings.foldersMode) {
            bindFolder();
        } else {
            parentContainer.setVisibility(View.GONE);
            if (AppSettings.showCategories) {
                bindCategories(false);
            }
        }
        bindPrivate();
        bindOkCancelButtons();
        // Focus goes to the container so no text field opens the keyboard at start.
        noteContainer.requestFocus();
    }

    /**
     * Code 21 updates the camera result and 22 the storage result. When all are granted, the
     * picker opens with the kind and section recorded by the last media button click.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 21) {
            cameraPermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        } else if (requestCode == 22) {
            storagePermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        hasStoragePermission = storagePermitted;
        allPermissionsGranted = cameraPermitted && hasStoragePermission;
        if (allPermissionsGranted) {
            openMediaPicker();
        }
    }

    /**
     * Runs its work only when canRefresh is set. On the first resume, texts and separators are
     * loaded into the sections; then one pending action runs: the reminder dialog for a calendar
     * or widget launch, the priority dialog, or the shared media.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (canRefresh) {
            measureScreen();
            hasStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (firstResume) {
                firstResume = false;
                applyNoteColor();
                // Text i of sectionTexts is loaded into section child i.
                for (int i = 0; i < sectionTexts.size(); i++) {
                    String text = sectionTexts.get(i);
                    ConstraintLayout section = (ConstraintLayout) sectionsContainer.getChildAt(i);
                    if (text != null) {
                        ((EditText) section.findViewById(R.id.section_text)).setText(text);
                    }
                    // Recover separator state
                    String separator = sectionSeparatorOf(i);
                    View separatorLine = section.findViewById(R.id.section_separator_line);
                    CheckBox separatorBox = section.findViewById(R.id.section_separator_checkbox);
                    if (separator != null && !separator.isEmpty()) {
                        separatorBox.setChecked(true);
                        separatorLine.setVisibility(View.VISIBLE);
                    } else {
                        separatorBox.setChecked(false);
                        separatorLine.setVisibility(View.GONE);
                    }
                }
            }
            hideKeyboard2();
            // A calendar launch or a widget reminder request opens a new timed reminder, with
            // calendarMillis when set; otherwise a priority request or shared URIs are handled.
            if (!fromCalendar && !openReminderDialog) {
                if (openPriorityDialog) {
                    openPriorityDialog = false;
                    try {
                        RadioOptionsDialog dialog = new RadioOptionsDialog();
                        dialog.setTitleRes(R.string.priority_title);
                        dialog.setLabels(getResources().getStringArray(R.array.priority));
                        dialog.setOptionKey(0);
                        // The widget priority dialog starts with option 3 selected.
                        dialog.setOptionValue(3);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
                    } catch (IllegalStateException ignored) {
                    }
                } else if (!pendingUris.isEmpty() && sharedIntent) {
                    if (AppSettings.copyMedia) {
                        copyPendingUris();
                    } else {
                        try {
                            CloneConfirmDialog dialog = new CloneConfirmDialog();
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            } else {
                openReminderDialog = false;
                try {
                    ReminderDialog dialog = new ReminderDialog();
                    reminder = new Reminder();
                    reminder.setTimed(true);
                    if (calendarMillis > 0L) reminder.setTime(calendarMillis);
                    dialog.setFilterState(reminder);
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogReminder");
                } catch (IllegalStateException ignored) {
                }
            }
            // Shared media are handled only on the first resume.
            sharedIntent = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Text typed in the tag field is confirmed as a tag first, so it is kept only once.
        String typedTag = tagsEdit.getText().toString().trim();
        if (!typedTag.isEmpty()) addTag(typedTag);
        super.onSaveInstanceState(savedInstanceState);
        if (fromWidget) savedInstanceState.putBoolean("launchApp", true);
        // "rotation" tells onCreate to restore from editingNote instead of the launch intent.
        savedInstanceState.putBoolean("rotation", true);
        savedInstanceState.putBoolean("fromCalendar", fromCalendar);
        savedInstanceState.putBoolean("editSingle", editSingle2);
        savedInstanceState.putBoolean("editAll", editAll2);
        if (AppSettings.hideNontext && sectionEditing) {
            activeSectionEdit.setText(advancedEdit.getText());
        }
        // The current form is stashed in the static editingNote for the recreated activity, unless
        // a section reorder already put the reordered note there.
        if (!reloadPending) editingNote = buildNote(null);
    }

    /**
     * Hides the keyboard and leaves the editing mode
     */
    public void hideKeyboard2() {
        // Hides the keyboard of the focused view, ends edit mode and the poll by clearing dirty,
        // closes the large editor if it is open, and moves focus to the container.
        if (getCurrentFocus() != null) {
            inputMethodManager3.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        dirty = false;
        if (sectionEditing) hideAdvancedEdit();
        noteContainer.requestFocus();
    }

    /**
     * Shows the private state: the private text with the accent tint, or the plain text with the
     * gray tint. From API 17 the relative drawable call keeps the icon on the start side in
     * right-to-left layouts.
     */
    public void updatePrivateUi() {
        int tintColor = ContextCompat.getColor(this, R.color.textGray);
        if (isPrivate) {
            tintColor = AppSettings.accentColor;
            privateView.setText(R.string.private_note);
        } else {
            privateView.setText(R.string.mark_as_private);
        }
        privateIcon.setTint(tintColor);
        if (Build.VERSION.SDK_INT >= 17) {
            privateView.setCompoundDrawablesRelativeWithIntrinsicBounds(privateIcon, null, null, null);
        } else {
            privateView.setCompoundDrawablesWithIntrinsicBounds(privateIcon, null, null, null);
        }
        privateView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.dp8));
    }

    /**
     * Copies queued URIs into app storage on a worker thread, then appends the copies to the
     * section on the main thread and binds them. The weak reference lets the activity be collected
     * while the task still runs.
     */
    private static class MediaLoadTask extends AsyncTask<Void, Void, Void> {
        List<Integer> mediaTypes;
        int firstNew;
        List<String> mediaPaths = null;
        private final WeakReference<ActivityAddNote> activityRef;
        List<Uri> uris;
        int section;

        MediaLoadTask(ActivityAddNote context, List<Uri> mediaUris, int sectionIndex) {
            activityRef = new WeakReference<>(context);
            uris = mediaUris;
            section = sectionIndex;
            // firstNew is the section's item count when the task is made, used to stop copying at
            // six.
            firstNew = context.mediaPathsOf(sectionIndex).size();
        }

        /**
         * Copies the selected files into the app storage
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ActivityAddNote activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;
            // Copies are collected in separate lists and appended to the section in onPostExecute.
            mediaPaths = new ArrayList<>();
            mediaTypes = new ArrayList<>();
            ContentResolver resolver = activity.getContentResolver();
            for (Uri uri : uris) {
                if (uri != null) {
                    // Copying stops once existing plus copied items reach six; with 4 stored
                    // items, at most 2 are copied.
                    if (firstNew + mediaPaths.size() >= 6) return null;
                    try {
                        InputStream input = resolver.openInputStream(uri);
                        if (input != null) {
                            String mimeType = resolver.getType(uri);
                            // Without a MIME type the item is treated as a file, type 4.
                            if (mimeType == null) mimeType = "text/plain";
                            // The file name comes from the last path segment, then from the
                            // display name, then from a generated media name, each reduced to its
                            // last component.
                            String fileName = baseFileName(uri.getLastPathSegment());
                            if (fileName == null || !fileName.contains(".")) {
                                fileName = baseFileName(MediaThumbnails.getDisplayName(resolver, uri, mimeType));
                                if (fileName == null) {
                                    fileName = MediaThumbnails.newMediaFileName(mimeType.startsWith("image"));
                                }
                            }
                            String newUri = NoteStorage.copyStreamToFile(activity, input, fileName);
                            if (newUri != null) {
                                mediaPaths.add(newUri);
                                boolean scan = false;
                                // Images give type 0, videos 1, audio 2 and anything else 4;
                                // images and videos get thumbnails when enabled, plus a media
                                // scan.
                                if (mimeType.startsWith("image")) {
                                    mediaTypes.add(0);
                                    if (AppSettings.createThumbnails) {
                                        MediaThumbnails.saveImageThumbnail(activity, newUri);
                                    }
                                    scan = true;
                                } else if (mimeType.startsWith("video")) {
                                    mediaTypes.add(1);
                                    if (AppSettings.createThumbnails) {
                                        MediaThumbnails.saveVideoThumbnailFile(activity, newUri);
                                    }
                                    scan = true;
                                } else if (mimeType.startsWith("audio")) {
                                    mediaTypes.add(2);
                                } else {
                                    mediaTypes.add(4);
                                }
                                if (scan) {
                                    Intent mediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    mediaScanner.setData(Uri.fromFile(new File(newUri)));
                                    activity.sendBroadcast(mediaScanner);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Returns the final name component, or null if there is no usable name
         */
        private static String baseFileName(String name) {
            // Keeps the text after the last slash or backslash, so "a/b\c.jpg" gives "c.jpg";
            // null, empty, "." and ".." give null.
            if (name == null) return null;
            String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            if (base.isEmpty() || ".".equals(base) || "..".equals(base)) return null;
            return base;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            ActivityAddNote activity = activityRef.get();
            // Nothing is added when the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) return;
            if (mediaPaths != null && mediaPaths.size() > 0) {
                List<String> paths = activity.mediaPathsOf(section);
                List<Integer> types = activity.mediaTypesOf(section);
                // Views are bound from the first copied item on.
                firstNew = paths.size();
                // firstNew is set again because the section may have changed while copying; items
                // are appended only up to six in all.
                for (int i = 0; i < mediaPaths.size() && paths.size() < 6; i++) {
                    paths.add(mediaPaths.get(i));
                    types.add(mediaTypes.get(i));
                }
                // The lists are put back, since mediaPathsOf may have returned detached lists.
                activity.sectionMediaPaths.put(section, paths);
                activity.sectionMediaTypes.put(section, types);
                ConstraintLayout sectionLayout = (ConstraintLayout) activity.sectionsContainer.getChildAt(section);
                View mediaButtons = sectionLayout.findViewById(R.id.media_buttons);
                ConstraintLayout mediaParent = sectionLayout.findViewById(R.id.section_reorder_and_layouts_container);
                activity.bindSectionMedia(section, firstNew, mediaButtons, mediaParent);
            }
        }
    }

    /**
     * Loads the repeat definition on a worker thread and hands it to setFilterState; a finished
     * activity gets nothing.
     */
    private static class ReminderLoadTask extends AsyncTask<Void, Void, Reminder> {
        private final WeakReference<ActivityAddNote> activityRef;
        long reminderId;

        ReminderLoadTask(ActivityAddNote context, long id) {
            activityRef = new WeakReference<>(context);
            reminderId = id;
        }

        /**
         * Loads the reminder from the database
         */
        @Override
        protected Reminder doInBackground(Void... params) {
            ActivityAddNote activity = activityRef.get();
            return activity != null && !activity.isFinishing()
                    ? NoteDatabase.getInstance(activity).getRepeatReminder(reminderId) : null;
        }

        @Override
        protected void onPostExecute(Reminder reminder) {
            super.onPostExecute(reminder);
            ActivityAddNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.setFilterState(reminder);
            }
        }
    }

    /**
     * Saves a category on a worker thread, then gives the tab and the cache the id returned by the
     * database.
     */
    private static class CategorySaveTask extends AsyncTask<NoteItem, Void, Integer> {
        NoteItem category;
        NoteDatabase database;
        boolean isNew;
        private final WeakReference<ActivityAddNote> activityRef;

        CategorySaveTask(ActivityAddNote context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(NoteItem... styles) {
            ActivityAddNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                category = styles[0];
                // isNew is decided before the save, while a new category still has id -1.
                isNew = category.getNoteId() == -1;
                database = NoteDatabase.getInstance(activity);
                return (int) database.saveCategory(activity, category);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer newId) {
            super.onPostExecute(newId);
            final ActivityAddNote activity = activityRef.get();
            // A result of -1 means nothing was saved, and nothing is updated.
            if (activity != null && !activity.isFinishing() && newId > -1) {
                // The tab tagged with the old id is retagged with the new one; when the tab is not
                // found yet, the lookup is tried again after one second.
                View tab = activity.findViewById(R.id.note_cat_container).findViewWithTag("cat" + category.getNoteId());
                if (tab != null) {
                    tab.setTag("cat" + newId);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View tag = activity.findViewById(R.id.note_cat_container)
                                    .findViewWithTag("cat" + category.getNoteId());
                            if (tag != null) tag.setTag("cat" + String.valueOf(newId));
                        }
                    }, 1000);
                }
                category.setNoteId(newId);
                // The cache is reloaded from the database, and a new category becomes selected.
                CategoryCache.loadCategories(database);
                if (isNew) activity.categoryTabs.setSelectedId(newId);
            }
        }
    }

    /**
     * Writes the note and its attachment records on a worker thread, then sets the result and
     * finishes the editor.
     */
    private static class NoteSaveTask extends AsyncTask<NoteModel, Void, Void> {
        private List<Attachment> attachments = null;
        private int folderId = -1;
        private final WeakReference<ActivityAddNote> activityRef;
        boolean editing;

        NoteSaveTask(ActivityAddNote context, boolean isEditing) {
            activityRef = new WeakReference<>(context);
            editing = isEditing;
        }

        /**
         * Saves the note and attachments in the database
         */
        @Override
        protected Void doInBackground(NoteModel... notes) {
            ActivityAddNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                NoteModel newNote = notes[0];
                int styleId = newNote.getStyleId();
                // Each tag name becomes a LabeledValue carrying the note's style id.
                for (String tag : newNote.getAttachmentNames()) {
                    newNote.addAttachment(new LabeledValue(tag, styleId));
                }
                NoteDatabase db = NoteDatabase.getInstance(activity);
                long rowId;
                // An edit updates the row with the note's own id; a new note is inserted, and its
                // new row id is used for the attachments.
                if (editing) {
                    rowId = newNote.getRowId();
                    db.saveNote(newNote);
                } else {
                    rowId = db.insertNote(newNote);
                }
                db.processPendingReminderIds(activity);
                if (attachments != null) {
                    for (Attachment attachment : attachments) {
                        // setSize receives the note's row id before each attachment record is
                        // inserted.
                        attachment.setSize(rowId);
                        db.insertUriPermission(attachment);
                    }
                }
                // Folder id for widget refresh
                folderId = newNote.getStyleId();
                AppSettings.checkBackupDue(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            ActivityAddNote activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // After the save the static attachments are cleared, the folder id is returned
                // with RESULT_OK, and editingExisting is reset before finishing.
                AppSettings.premiumSyncNeeded = true;
                AppSettings.reminderEnabled = true;
                pendingAttachments.clear();
                Intent intent = new Intent();
                intent.putExtra("folderId", folderId);
                activity.setResult(Activity.RESULT_OK, intent);
                if (activity.fromWidget) {
                    activity.launchMainList();
                }
                editingExisting = false;
                activity.finish();
            }
        }

        /**
         * Stores the list reference; each record gets the row id during the save.
         */
        void setAttachments(List<Attachment> attachments) {
            this.attachments = attachments;
        }
    }
}
