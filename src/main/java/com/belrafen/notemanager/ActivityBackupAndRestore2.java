/*
 * Runs a settings screen that backs up notes to a remote drive through DriveBackupManager and
 * exports or imports them as files under NoteStorage.storagePath. Create, restore and delete
 * buttons either start an AsyncTask at once or first show a ConfirmDialogFragment, depending on
 * the createNeeded and restoreNeeded flags. Every dialog callback ends in onReminderSaved, which
 * picks the task to run. Each task shows the shared static ProgressDialog with the orientation
 * locked, works in the background, and touches the screen only if the activity is still alive,
 * then calls dismissProgress. onResume loads local note count and time into static fields, and
 * DriveListTask compares them with the newest backup's name to set the flags and warnings.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.FileCopier;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The three listener interfaces give dialogs a way back into this activity. onDialogDone forwards
 * to onReminderSaved, so all confirmations are handled by one method that chooses by the dialog's
 * class.
 */
public class ActivityBackupAndRestore2 extends ActivityTabManager implements ConfirmDialogFragment.ConfirmListener,
        RadioOptionsDialog.OptionSelectedListener, PremiumDialog.PremiumListener {
    /**
     * Holds this activity so that anonymous listeners and permission calls can pass the activity
     * where `this` would mean the listener. Tasks also receive it and keep it only through a
     * WeakReference.
     */
    ActivityBackupAndRestore2 self;
    private DriveBackupManager backupManager;
    /**
     * Holds -1 when nothing is pending, 0 for export and 2 for import. onRequestPermissionsResult
     * reads it after request code 22 to resume the action the permission prompt interrupted.
     */
    int pendingPermissionAction;
    /**
     * Holds the import button's tag, parsed as an int. startImport passes it on as the
     * ExportImportTask mode, and the value 12 also chooses the transfer progress text.
     */
    int importSource;
    /**
     * Non-null while a task's dialog is up, and onBackPressed ignores back in that state. Because
     * it is static, the tasks' dismissProgress calls and onDestroy all clear the same dialog.
     */
    static ProgressDialog progressDialog;
    View backupContainer;
    View createWarning;
    View restoreWarning;
    TextView statusText;
    TextView summaryText;
    View autoContainer;
    CheckBox autoCheckbox;
    View wifiContainer;
    CheckBox wifiCheckbox;
    View freqContainer;
    TextView freqText;
    View offlineView;
    /**
     * Decide whether the create and restore buttons ask for confirmation first, and whether their
     * warning views are shown. showBackupInfo, showDriveBackupSummary, DriveListTask and
     * DriveDeleteTask set them.
     */
    boolean createNeeded;
    boolean restoreNeeded;
    /**
     * localTime and localNoteCount are filled in onResume. These four values are static so the
     * static task classes, ExportImportTask and DriveCreateTask, can read them without an activity
     * reference.
     */
    static long localTime;
    static long backupTime;
    static int localNoteCount;
    static int backupNoteCount;
    ImageView moreButton;


    /**
     * Both selectors start at -1, meaning nothing is pending. Both flags start false, so until a
     * listing finishes, create and restore go straight to their tasks without a confirmation
     * dialog.
     */
    public ActivityBackupAndRestore2() {
        self = this;
        createNeeded = false;
        restoreNeeded = false;
        pendingPermissionAction = -1;
        importSource = -1;
    }


    /**
     * Called directly when createNeeded is false, or after the overwrite confirmation. The
     * progress dialog is shown before execute so that the dialog and the orientation lock already
     * exist when the task's onPostExecute calls dismissProgress.
     */
    private void startCreateBackup() {
        showProgress(getString(R.string.backup_creating));
        DriveCreateTask driveAsync = new DriveCreateTask(self);
        driveAsync.execute();
    }


    /**
     * Reached only through the delete confirmation. DriveDeleteTask updates the status text and
     * flags on success, or hides the backup panel on failure.
     */
    private void startDeleteBackup() {
        showProgress(getString(R.string.backup_deleting));
        DriveDeleteTask driveAsync = new DriveDeleteTask(self);
        driveAsync.execute();
    }


    /**
     * Restores the newest remote backup. On success DriveRestoreTask restarts the whole app, so
     * nothing on this screen needs refreshing afterwards.
     */
    private void startRestoreBackup() {
        showProgress(getString(R.string.backup_restoring));
        DriveRestoreTask driveAsync = new DriveRestoreTask(self);
        driveAsync.execute();
    }


    /**
     * Locks the orientation before building the dialog, and only dismissProgress unlocks it again.
     * The message is wrapped in a span so it is drawn at AppSettings.text16Px. An
     * IllegalStateException during creation or show is swallowed, and the task still runs.
     */
    private void showProgress(String msg) {
        lockScreenOrientation();
        try {
            progressDialog = new ProgressDialog(this);
            SpannableString spanText = new SpannableString(msg);
            spanText.setSpan(new AbsoluteSizeSpan(AppSettings.text16Px), 0, spanText.length(), 0);
            progressDialog.setMessage(spanText);
            progressDialog.show();
        } catch (IllegalStateException ignored) {}
    }


    /**
     * Stores the list in the manager before asking for the newest name, because
     * getLatestBackupName works from backupFiles. An empty name leaves the status, summary and
     * flags as they were. Otherwise the summary text combines the date, comparison labels against
     * local data, the note count with its plural word, and the size field.
     */
    @SuppressWarnings("ConstantConditions")
    private void showBackupInfo(List<DriveBackupManager.DriveFile> itemList) {
        backupManager.backupFiles = itemList;
        String fileName = backupManager.getLatestBackupName();
        if (!fileName.isEmpty()) {
            // The name is read as underscore-separated fields: [1] yyyyMMddHHmm time, [2] note
            // count, [3] size text. Example: "x_202403051407_42_1.2MB" gives a backup count of 42
            // and size "1.2MB". Fewer than four fields, or non-numeric [1] or [2], throws here.
            String[] namePart = fileName.split("_");
            long timestamp = Long.parseLong(namePart[1]);
            backupTime = NoteUtils.toMinuteMillis(timestamp);
            backupNoteCount = Integer.parseInt(namePart[2]);
            String notesLabel = getResources().getQuantityString(R.plurals.notes, backupNoteCount);
            backupManager.lastBackupSize = namePart[3];
            String dateString = NoteUtils.formatSlashDateTime(backupTime);
            statusText.setText(R.string.backup_found);
            // Local time is cut to whole minutes because the backup name carries only minute
            // precision. Without this, a backup made from the same data would look older than the
            // local copy by the seconds part.
            long localMinutes = NoteUtils.truncateToMinute(localTime);
            summaryText.setText(getString(R.string.backup_summary, dateString,
                    NoteUtils.compareDateLabel(self, backupTime, localMinutes),
                    backupNoteCount, notesLabel,
                    NoteUtils.compareCountLabel(self, backupNoteCount, localNoteCount),
                    backupManager.lastBackupSize));
            // Example: backup 42 notes and local 40 gives createNeeded true whatever the times.
            // With equal counts of 40 and a backup minute later than the local one, createNeeded
            // is true and restoreNeeded is false. When localNoteCount is 0 only counts matter, so
            // a 5-note backup gives createNeeded only. Both flags can be true together, for
            // example with more notes in the backup but an older time.
            createNeeded = backupNoteCount > localNoteCount || (localNoteCount > 0 && backupTime > localMinutes);
            restoreNeeded = backupNoteCount < localNoteCount || (localNoteCount > 0 && backupTime < localMinutes);
            updateWarnings();
            summaryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local export file name for a data slot. Index 0 gives "NoteManager0.bkp". The export, import
     * and restore-from-file paths all build names this way.
     */
    static String backupFileName(int index) {
        return "NoteManager" + index + ".bkp";
    }


    /**
     * When offline, the backup panel is hidden too, so no drive action can be reached. Coming back
     * online only hides the offline notice, and the panel stays hidden until a listing shows it
     * again.
     */
    private void updateOfflineState() {
        AppSettings.refreshNetworkState(this);
        if (AppSettings.networkConnected) {
            offlineView.setVisibility(View.GONE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
            backupContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Wires every control on the screen. freqContainer is assigned near the end, but the more and
     * auto listeners that use it run only on later clicks, after this method has finished.
     */
    private void bindViews() {
        backupContainer = findViewById(R.id.backup_container);
        statusText = findViewById(R.id.backup_status);
        summaryText = findViewById(R.id.backup_summary);
        createWarning = findViewById(R.id.warning_create);
        restoreWarning = findViewById(R.id.warning_restore);
        autoContainer = findViewById(R.id.backup_auto);
        autoCheckbox = findViewById(R.id.backup_auto_checkbox);
        wifiContainer = findViewById(R.id.backup_wifi);
        wifiCheckbox = findViewById(R.id.backup_wifi_checkbox);
        offlineView = findViewById(R.id.backup_offline);
        final View explanationView = findViewById(R.id.backup_explanation);
        final View showExplanationView = findViewById(R.id.backup_show_explanation);
        // Network state is checked again on each click. When offline, the click only shows the
        // offline view. When createNeeded is set, the overwrite dialog is shown, and its positive
        // label R.string.overwrite tells onReminderSaved to start the upload.
        findViewById(R.id.backup_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOfflineState();
                if (AppSettings.networkConnected) {
                    if (createNeeded) {
                        try {
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                            dialog.setTexts(R.string.dialog_confirm_overwrite, R.string.dialog_confirm_backup_upload, R.string.overwrite);
                            dialog.setCancelable(true);
                            FragmentManager fm = getSupportFragmentManager();
                            dialog.show(fm, "DialogConfirm");
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        startCreateBackup();
                    }
                }
            }
        });
        // With restoreNeeded set, confirmation is shown only if the backup holds at least one
        // note. A zero-note backup makes the click do nothing. Without the flag, the restore
        // starts at once.
        findViewById(R.id.backup_restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOfflineState();
                if (AppSettings.networkConnected) {
                    if (restoreNeeded) {
                        if(backupNoteCount > 0) {
                            try {
                                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                                dialog.setTexts(R.string.dialog_confirm_restore, R.string.dialog_confirm_backup_restore, R.string.replace);
                                dialog.setCancelable(true);
                                FragmentManager fm = getSupportFragmentManager();
                                dialog.show(fm, "DialogConfirm");
                            } catch (IllegalStateException ignored) {
                            }
                        }
                    } else {
                        startRestoreBackup();
                    }
                }
            }
        });
        // Deletion always asks first. The R.string.delete label returned by the dialog is what
        // onReminderSaved matches to start DriveDeleteTask.
        findViewById(R.id.backup_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOfflineState();
                if (AppSettings.networkConnected) {
                    try {
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setTexts(R.string.dialog_confirm_delete, R.string.dialog_delete_backup, R.string.delete);
                        dialog.setIcon(R.drawable.ic_delete);
                        dialog.setCancelable(true);
                        FragmentManager fm = getSupportFragmentManager();
                        dialog.show(fm, "DialogConfirm");
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        });
        // Auto backup is switched off, and saved off, while the blocked flag is set.
        AppSettings.saveBooleanSetting(self, 16, AppSettings.autoBackupEnabled & !AppSettings.backupBlockedFlag);
        moreButton = findViewById(R.id.backup_create_more);
        moreButton.setActivated(false);
        // Toggles the expanded options through the view's activated state. Expanding shows the
        // auto row, and shows the Wi-Fi and frequency rows only while auto backup is on.
        // Collapsing hides all three, whatever the auto setting.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setActivated(!v.isActivated());
                if (v.isActivated()) {
                    moreButton.setImageResource(R.drawable.ic_less);
                    autoContainer.setVisibility(View.VISIBLE);
                    if (AppSettings.autoBackupEnabled) {
                        wifiContainer.setVisibility(View.VISIBLE);
                        freqContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreButton.setImageResource(R.drawable.ic_more);
                    autoContainer.setVisibility(View.GONE);
                    wifiContainer.setVisibility(View.GONE);
                    freqContainer.setVisibility(View.GONE);
                }
            }
        });
        autoCheckbox.setChecked(AppSettings.autoBackupEnabled);
        // The branch depends on the current AppSettings value, not on the checkbox. Turning auto
        // backup off saves setting 16 as false and hides the two rows that depend on it.
        autoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.autoBackupEnabled) {
                    autoCheckbox.setChecked(false);
                    AppSettings.saveBooleanSetting(self, 16, false);
                    wifiContainer.setVisibility(View.GONE);
                    freqContainer.setVisibility(View.GONE);
                } else {
                    autoCheckbox.setChecked(true);
                    // Turning auto backup on first clears the blocked flag, then writes settings 16
                    // and 18 as true, so a previous failure no longer holds it off.
                    AppSettings.backupBlockedFlag = false;
                    AppSettings.saveBooleanSetting(self, 16, true);
                    AppSettings.saveBooleanSetting(self, 18, true);
                    wifiContainer.setVisibility(View.VISIBLE);
                    freqContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
        // Saves the inverse of the current Wi-Fi-only value as setting 46. The checkbox is then
        // read back from AppSettings, so it shows whatever value the save left there.
        wifiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.saveBooleanSetting(self, 46, !AppSettings.wifiOnlyBackup);
                wifiCheckbox.setChecked(AppSettings.wifiOnlyBackup);
            }
        });
        freqContainer = findViewById(R.id.backup_freq);
        freqText = findViewById(R.id.backup_freq_text);
        // The label is chosen by indexing the labels array with the stored option, so
        // backupFreqOption must be a valid index into backupFreqLabels.
        freqText.setText(AppSettings.backupFreqLabels[AppSettings.backupFreqOption]);
        freqText.setTextColor(AppSettings.accentColor);
        // The dialog gets option key 47 and the freqText view. onReminderSaved has no branch for
        // key 47, so the choice is handled through the dialog and the view it was given.
        freqContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RadioOptionsDialog dialog = new RadioOptionsDialog();
                    dialog.setTitleRes(R.string.backup_freq_text);
                    dialog.setLabels(AppSettings.backupFreqLabels);
                    dialog.setTexts(AppSettings.backupFreqLabels);
                    dialog.setOptionKey(47);
                    dialog.setValueView(freqText);
                    dialog.setCancelable(true);
                    FragmentManager fm = getSupportFragmentManager();
                    dialog.show(fm, "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        // On the first backup the explanation is shown open. Later visits show a link that opens
        // it, and the link hides itself once used.
        if (AppSettings.firstBackup) {
            explanationView.setVisibility(View.VISIBLE);
            showExplanationView.setVisibility(View.GONE);
        } else {
            explanationView.setVisibility(View.GONE);
            showExplanationView.setVisibility(View.VISIBLE);
            showExplanationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    explanationView.setVisibility(View.VISIBLE);
                    showExplanationView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Option key 20 is what onReminderSaved looks for to start an export. The chosen option's
     * value becomes the ExportImportTask mode, where 0 selects the raw file copy and the default
     * branch writes CSV.
     */
    private void showExportFormatDialog() {
        try {
            RadioOptionsDialog dialog = new RadioOptionsDialog();
            dialog.setTitleRes(R.string.config_export_format);
            String[] labels = getResources().getStringArray(R.array.export_format_options);
            dialog.setLabels(labels);
            dialog.setTexts(labels);
            dialog.setOptionKey(20);
            dialog.setCancelable(true);
            FragmentManager fm = getSupportFragmentManager();
            dialog.show(fm, "DialogOptions");
        } catch (IllegalStateException ignored) {}
    }


    /**
     * importSource must already be set, which importFiles does before its permission check. That
     * order lets this method also run from onRequestPermissionsResult after the user grants
     * access.
     */
    private void startImport() {
        if (importSource == 12) {
            showProgress(getString(R.string.backup_transfer_from_notes));
        } else {
            showProgress(getString(R.string.backup_import));
        }
        ExportImportTask driveAsync = new ExportImportTask(self, importSource);
        driveAsync.execute();
    }


    /**
     * Shows each warning exactly when its flag is set. Callers change the flags first and then
     * call this method.
     */
    private void updateWarnings() {
        if (createNeeded) {
            createWarning.setVisibility(View.VISIBLE);
        } else {
            createWarning.setVisibility(View.GONE);
        }
        if (restoreNeeded) {
            restoreWarning.setVisibility(View.VISIBLE);
        } else {
            restoreWarning.setVisibility(View.GONE);
        }
    }


    /**
     * Used after a successful upload: the new backup is taken to match the local data, so backup
     * time and count are copied from the local values. The comparison labels are built from equal
     * pairs, and both flags are cleared. The size shown is whatever backupManager.lastBackupSize
     * holds at this point.
     */
    @SuppressWarnings("ConstantConditions")
    private void showDriveBackupSummary() {
        backupTime = localTime;
        backupNoteCount = localNoteCount;
        String notesLabel = getResources().getQuantityString(R.plurals.notes, backupNoteCount);
        String dateString = NoteUtils.formatSlashDateTime(backupTime);
        statusText.setText(R.string.backup_found);
        summaryText.setText(getString(R.string.backup_summary, dateString, NoteUtils.compareDateLabel(self, backupTime, backupTime),
                localNoteCount, notesLabel, NoteUtils.compareCountLabel(self, localNoteCount, localNoteCount), backupManager.lastBackupSize));
        createNeeded = false;
        restoreNeeded = false;
        updateWarnings();
        summaryText.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDialogDone(DialogFragment dialog) { onReminderSaved(dialog); }

    /**
     * Dispatches on the exact runtime class, so a subclass of a dialog type would match no branch.
     * The confirm branch acts on the positive-button label, the options branch acts only on key
     * 20, and the premium branch opens the premium screen.
     */
    @Override
    public void onReminderSaved(DialogFragment dialog) {
        Class<ConfirmDialogFragment> confirmDialogClass = ConfirmDialogFragment.class;
        Class<?> dialogClass = dialog.getClass();
        if (confirmDialogClass.equals(dialogClass)) {
            ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) dialog;
            // The returned value is the button-label resource passed to setTexts, and it picks the
            // action. The permission-rationale dialog uses the continue_ label, which requests the
            // permission.
            int confirmedAction = confirmDialog.getPositiveButtonRes();
            if (confirmedAction == R.string.delete) {
                startDeleteBackup();
            } else if (confirmedAction == R.string.overwrite) {
                startCreateBackup();
            } else if (confirmedAction == R.string.replace) {
                // The same replace label is used for both drive and local restores.
                // refreshRequested is set through requestRefresh only by ExportImportTask's import
                // confirmation, and it selects the file-based RestoreFromDataTask instead of the
                // drive download.
                if (confirmDialog.refreshRequested) {
                    showProgress(getString(R.string.backup_restoring));
                    RestoreFromDataTask driveAsync = new RestoreFromDataTask(self);
                    driveAsync.execute();
                } else {
                    startRestoreBackup();
                }
            } else if (confirmedAction == R.string.continue_) {
                ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else if (RadioOptionsDialog.class.equals(dialogClass) && ((RadioOptionsDialog) dialog).optionKey == 20) {
            RadioOptionsDialog frequencyDialog = (RadioOptionsDialog) dialog;
            int exportFormat = frequencyDialog.getOptionValue();
            showProgress(getString(R.string.backup_export));
            ExportImportTask driveAsync = new ExportImportTask(self, exportFormat);
            driveAsync.execute();
        } else if (PremiumDialog.class.equals(dialogClass)) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }


    @Override
    public void setupTabs(int buttonId) {
        ActivityTabManager.setCurrentTab(buttonId, null);
        mainIcon = findViewById(R.id.tab_main_icon);
        alarmsIcon = findViewById(R.id.tab_alarms_icon);
        configIcon = findViewById(R.id.tab_config_icon);
        configIcon.setEnabled(true);
        mainIcon.setEnabled(false);
        if (alarmsIcon != null) {
            alarmsIcon.setEnabled(false);
        }
        if (AppSettings.gridLayout) {
            mainIcon.setImageResource(R.drawable.ic_grid);
        } else {
            mainIcon.setImageResource(R.drawable.ic_main);
        }
        // Every navigation away stashes the manager's auth code before finish, the same step
        // onBackPressed and onDestroy take.
        findViewById(R.id.tab_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mainIcon.isEnabled()) {
                    Intent intent = new Intent(getBaseContext(), ActivityMainList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    DriveBackupManager.stashAuthCode(backupManager);
                    finish();
                }
            }
        });
        View alarmsButton = findViewById(R.id.tab_reminders_calendar);
        if (alarmsButton != null) {
            alarmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alarmsIcon.isEnabled()) {
                        Intent intent = new Intent(getBaseContext(), ActivityReminderCalendar.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        DriveBackupManager.stashAuthCode(backupManager);
                        finish();
                    }
                }
            });
        }
        // The config tab has no enabled check. It always opens ActivityMenu, which takes the user
        // back from this sub-screen.
        findViewById(R.id.tab_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                DriveBackupManager.stashAuthCode(backupManager);
                finish();
            }
        });
    }


    /**
     * Takes a View so it can be bound as a click handler. Without write permission, it records
     * action 0 and either explains through a continue_ dialog or requests code 22 directly. Either
     * way, the format dialog appears only after the grant.
     */
    public void exportFiles(View view) {
        if (ContextCompat.checkSelfPermission(self, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = 0;
            if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTexts(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                    dialog.setCancelable(true);
                    FragmentManager fm = self.getSupportFragmentManager();
                    dialog.show(fm, "DialogConfirm");
                } catch (IllegalStateException ignored) {}
            } else {
                ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            showExportFormatDialog();
        }
    }


    /**
     * The tag must be a numeric string, because a null or non-numeric tag throws here. It is
     * stored before the permission check so that the import started after the grant uses the same
     * source.
     */
    public void importFiles(View view) {
        importSource = Integer.parseInt((String)view.getTag());
        if (ContextCompat.checkSelfPermission(self, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = 2;
            if (ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTexts(R.string.dialog_permits_title, R.string.dialog_permits_msg_import, R.string.continue_);
                    dialog.setCancelable(true);
                    FragmentManager fm = self.getSupportFragmentManager();
                    dialog.show(fm, "DialogConfirm");
                } catch (IllegalStateException ignored) {}
            } else {
                ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            }
        } else {
            startImport();
        }
    }


    /**
     * Clears backupBlocked on every tap. Without the backup pack, the premium dialog is shown.
     * With it, sign-in starts only when online, and its results come back through
     * onActivityResult.
     */
    public void initDriveBackup(View view) {
        AppSettings.backupBlocked = false;
        if (AppSettings.backupPackOwned) {
            updateOfflineState();
            if (AppSettings.networkConnected) {
                backupManager.checkPlayServicesAndSignIn();
            }
        } else {
            try {
                PremiumDialog dialog = new PremiumDialog();
                dialog.setMessage(R.string.dialog_premium_backup);
                dialog.setCancelable(true);
                FragmentManager fm = self.getSupportFragmentManager();
                dialog.show(fm, "DialogConfirm");
            } catch (IllegalStateException ignored) {}
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9001:
                if (resultCode == Activity.RESULT_OK) {
                    backupManager.launchSignIn();
                }
                break;
            case 9002:
                backupManager.onSignInResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        if (progressDialog == null) {
            DriveBackupManager.stashAuthCode(backupManager);
            finish();
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_backup_restore);
        setupTabs(R.id.tab_config);
        backupManager = new DriveBackupManager(this);
        bindViews();
    }


    @Override
    protected void onDestroy() {
        dismissProgress();
        DriveBackupManager.stashAuthCode(backupManager);
        backupManager = null;
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 22) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingPermissionAction == 2) {
                    startImport();
                } else if (pendingPermissionAction == 0) {
                    showExportFormatDialog();
                }
                pendingPermissionAction = -1;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        backupManager.updateBackupMetadata();
        localNoteCount = DriveBackupManager.noteCount;
        localTime = DriveBackupManager.dataTimestamp;
        backupContainer.setVisibility(View.GONE);
        updateOfflineState();
    }


    /**
     * Unlocks the orientation even when no dialog exists, which undoes a lock that a failed
     * showProgress left behind.
     */
    void dismissProgress() {
        unlockOrientation();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Fixes the current orientation while a task runs. Example: portrait at ROTATION_0 or
     * ROTATION_270 gives PORTRAIT, and at 90 or 180 gives REVERSE_PORTRAIT. Landscape at 0 or 90
     * gives LANDSCAPE, otherwise REVERSE_LANDSCAPE. An undefined orientation falls back to
     * LANDSCAPE. If there is no window service, nothing is locked.
     */
    void lockScreenOrientation() {
        WindowManager windowManager = (WindowManager)self.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = self.getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_270) {
                        self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);//180
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_90) {
                        self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);//180
                    }
                    break;
                default:
                    self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }


    /**
     * Starts the launcher activity as a fresh task and then ends the process with exit code 0, so
     * restored data is loaded from scratch. If the package has no launch intent, nothing happens.
     */
    public void restartApp() {
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mStartActivity != null) {
            AppSettings.restartIntent = null;
            startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
            Runtime.getRuntime().exit(0);
        }
    }


    /**
     * Lists the remote backups. DriveListTask's result then sets the status text, the flags, and
     * whether the backup panel is shown.
     */
    public void syncDrive() {
        showProgress(getString(R.string.backup_syncing));
        DriveListTask driveAsync = new DriveListTask(self);
        driveAsync.execute();
    }


    /**
     * FULL_USER exists only from API 18. Older devices go back to UNSPECIFIED.
     */
    public void unlockOrientation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            self.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    /**
     * Moves previously imported backup files into the app's data locations. It is used after the
     * user confirms a local import. Success restarts the app, and failure shows the import-fail
     * message with code 5.
     */
    static class RestoreFromDataTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        RestoreFromDataTask(ActivityBackupAndRestore2 context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean restored = true;
            int bkpIndex = 0;
            // Stops at the first failure. Slots whose NoteManagerN.bkp file is absent are skipped
            // and do not count as failures.
            while (bkpIndex < DriveBackupManager.dataDirs.length && restored) {
                File sourceFile = new File(NoteStorage.storagePath, backupFileName(bkpIndex));
                if (sourceFile.exists()) {
                    File destinationFile = new File(NoteStorage.storagePath, DriveBackupManager.dataFileNames[bkpIndex]);
                    // A negative comparison result is the go-ahead. The copy then goes from the
                    // file beside the backup into the data path, not from the .bkp file, and that
                    // intermediate file is deleted once copied. Any other comparison result fails
                    // the restore.
                    if (FileCopier.compareFiles(sourceFile, destinationFile) < 0) {
                        File originalFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[bkpIndex] + DriveBackupManager.dataFileNames[bkpIndex]);
                        // If the path under Environment.getDataDirectory() is absent, the same
                        // path with an extra "/data" in front is tried.
                        if (!originalFile.exists()) {
                            originalFile = new File("/data" + originalFile.getPath());
                        }
                        restored = NoteStorage.copyFile(destinationFile, originalFile);
                        if (restored) {
                            destinationFile.delete();
                        }
                    } else {
                        restored = false;
                    }
                }
                bkpIndex++;
            }
            return restored;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                context.dismissProgress();
                if (result) {
                    context.restartApp();
                } else {
                    String message = context.getString(R.string.backup_import_fail, 5);
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }


    /**
     * One task serves four modes: 0 for a raw copy of the data files, 2 for checking an import, 12
     * for importing a notes file, and any other value for CSV export. The background result is
     * always a string, parsed in onPostExecute according to the mode.
     */
    static class ExportImportTask extends AsyncTask<Void, Void, String> {
        String errorDetail;
        int mode;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        ExportImportTask(ActivityBackupAndRestore2 context, int purpose) {
            activityRef = new WeakReference<>(context);
            mode = purpose;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "0";
            switch(mode) {
                // Looks for NoteManager0, 1 and 2.bkp in order and stops at the first missing
                // file. Only when all three exist does it compare the last one, NoteManager2.bkp,
                // against a "meta" file.
                case 2:
                    ActivityBackupAndRestore2 context = activityRef.get();
                    if (context != null && !context.isFinishing()) {
                        NoteStorage.initStoragePath(context);
                        boolean exist = true;
                        int bkpIndex = 0;
                        File sourceFile = null;
                        while (bkpIndex < 3 && exist) {
                            sourceFile = new File(NoteStorage.storagePath, backupFileName(bkpIndex));
                            exist = sourceFile.exists();
                            bkpIndex ++;
                        }
                        if (exist) {
                            File destinationFile = new File(NoteStorage.storagePath, "meta");
                            int resultCode = FileCopier.compareFiles(sourceFile, destinationFile);
                            // A non-negative comparison code is returned as is. Otherwise the meta
                            // file's first line, written by mode 0 as "time-count", is returned,
                            // or "4" if the file cannot be read. The meta file is removed in both
                            // cases.
                            if (resultCode > -1) {
                                result = String.valueOf(resultCode);
                            } else {
                                List<String> lines = NoteStorage.readStorageLines(context, "meta");
                                if (lines != null && !lines.isEmpty()) {
                                    result = lines.get(0);
                                } else {
                                    result = "4";
                                }
                            }
                            destinationFile.delete();
                        }
                    }
                    break;
                // The database import returns an error text, and an empty text means success. Any
                // other text makes the result "9", and errorDetail keeps the text for the failure
                // toast.
                case 12:
                    ActivityBackupAndRestore2 context5 = activityRef.get();
                    if (context5 != null && !context5.isFinishing()) {
                        errorDetail = NoteDatabase.getInstance(context5).importNotesFile(context5);
                        if (!errorDetail.isEmpty()) {
                            result = "9";
                        }
                    }
                    break;
                // Setting 21 is saved as true before the copy and as false after it, both only
                // while the activity is alive.
                case 0:
                    ActivityBackupAndRestore2 context3 = activityRef.get();
                    if (context3 != null && !context3.isFinishing()) {
                        AppSettings.saveBooleanSetting(context3, 21, true);
                        NoteStorage.initStoragePath(context3);
                    }
                    int resultCode = -1;
                    int dataIndex = 0;
                    // Copies each existing data file into its numbered .bkp file while
                    // copyFileChecked keeps returning negative codes. The first non-negative code
                    // stops the loop and becomes the result.
                    while (dataIndex < DriveBackupManager.dataDirs.length && resultCode < 0) {
                        File sourceFile = new File(Environment.getDataDirectory(), DriveBackupManager.dataDirs[dataIndex] + DriveBackupManager.dataFileNames[dataIndex]);
                        if (!sourceFile.exists()) {
                            sourceFile = new File("/data" + sourceFile.getPath());
                        }
                        if (sourceFile.exists()) {
                            File destinationFile = new File(NoteStorage.storagePath, backupFileName(dataIndex));
                            resultCode = FileCopier.copyFileChecked(sourceFile, destinationFile);
                        }
                        dataIndex ++;
                    }
                    // After all copies succeed, the local time and count are written as
                    // "time-count", for example "500-42", to a meta file, which is then copied to
                    // NoteManager2.bkp. A missing meta file gives code 0, which onPostExecute
                    // reports as a failure for this mode.
                    if (resultCode < 0) {
                        String dataSnapshot = String.valueOf(localTime) + "-" + localNoteCount;
                        ArrayList<String> lines = new ArrayList<>(1);
                        lines.add(dataSnapshot);
                        NoteStorage.writeLines(context3, lines, "meta");
                        File sourceFile = new File(NoteStorage.storagePath, "meta");
                        if (sourceFile.exists()) {
                            File destinationFile = new File(NoteStorage.storagePath, backupFileName(2));
                            resultCode = FileCopier.copyFileChecked(sourceFile, destinationFile);
                            sourceFile.delete();
                        } else {
                            resultCode = 0;
                        }
                    }
                    if (context3 != null && !context3.isFinishing()) {
                        AppSettings.saveBooleanSetting(context3, 21, false);
                    }
                    result = String.valueOf(resultCode);
                    break;
                // Any mode not listed above writes CSV, and the database's return value becomes
                // the result string. If the activity is gone, "0" is returned, which shows the
                // success message if the activity is back by then.
                default:
                    ActivityBackupAndRestore2 context4 = activityRef.get();
                    if (context4 != null && !context4.isFinishing()) {
                        result = NoteDatabase.getInstance(context4).exportCsv(context4);
                    }
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                context.dismissProgress();
                if(mode < 2) {
                    int resultCode = Integer.parseInt(result);
                    String message = context.getString(R.string.backup_export_success, NoteStorage.storagePath);
                    // A positive code counts as failure, and so does 0 from the raw copy. Otherwise
                    // the success text with the storage path is shown.
                    if (resultCode > 0 || (mode == 0 && resultCode == 0)) {
                        message = context.getString(R.string.backup_export_fail, resultCode);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else if (mode == 12) {
                    int resultCode = Integer.parseInt(result);
                    if (resultCode == 0) {
                        context.restartApp();
                    } else {
                        String message = context.getString(R.string.backup_import_fail, resultCode);
                        Toast.makeText(context, message + "\n" + errorDetail, Toast.LENGTH_SHORT).show();
                    }
                } else if(result.length() == 1) {
                    int resultCode = Integer.parseInt(result);
                    String message;
                    if (resultCode == 0) {
                        message = context.getString(R.string.backup_import_missing);
                    } else {
                        message = context.getString(R.string.backup_import_fail, resultCode);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    // A "time-count" result describes the backup. Example: "500-42" gives time 500
                    // and count 42. With 50 local notes, the restore wording is used because the
                    // device holds more. Equal counts compare times. requestRefresh makes the
                    // confirmation lead to RestoreFromDataTask.
                    String[] split = result.split("-");
                    long timestamp = Long.parseLong(split[0]);
                    int noteCount = Integer.parseInt(split[1]);
                    int messageRes = R.string.dialog_confirm_backup_import;
                    if (localNoteCount > noteCount || (localNoteCount == noteCount && localTime > timestamp)) {
                        messageRes = R.string.dialog_confirm_backup_restore;
                    }
                    try {
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setTexts(R.string.dialog_confirm_restore, messageRes, R.string.replace);
                        dialog.requestRefresh();
                        dialog.setCancelable(true);
                        FragmentManager fm = context.getSupportFragmentManager();
                        dialog.show(fm, "DialogConfirm");
                    } catch (IllegalStateException ignored) {}
                }
            }
        }
    }


    /**
     * Started after a successful upload when deleteOldVersionBackup is set. It refreshes the
     * token, deletes every backup through the manager, and only on success saves setting 48 as
     * false.
     */
    static class ClearDriveFlagTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        ClearDriveFlagTask(ActivityBackupAndRestore2 context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (context.backupManager.refreshAccessToken() != null) {
                    result = context.backupManager.deleteAllBackups();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (success) {
                    AppSettings.saveBooleanSetting(context, 48, false);
                }
            }
        }
    }


    /**
     * statusCode starts at 200 and is replaced by the manager's last response code when the
     * activity is alive. A failed token refresh leaves the list empty but still records that code.
     */
    static class DriveListTask extends AsyncTask<Void, Void, List<DriveBackupManager.DriveFile>> {
        int statusCode;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        DriveListTask(ActivityBackupAndRestore2 context) {
            statusCode = 200;
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<DriveBackupManager.DriveFile> doInBackground(Void... params) {
            List<DriveBackupManager.DriveFile> backupFiles = new ArrayList<>();
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (context.backupManager.refreshAccessToken() != null) {
                    backupFiles = context.backupManager.fetchBackupList();
                }
                statusCode = context.backupManager.lastResponseCode;
            }
            return backupFiles;
        }

        @Override
        protected void onPostExecute(List<DriveBackupManager.DriveFile> itemList) {
            super.onPostExecute(itemList);
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                context.dismissProgress();
                // Any code above 299 counts as a read failure and hides the panel. Otherwise the
                // panel is shown: an empty list marks restore as needed and create as safe, while
                // a non-empty list is passed to showBackupInfo.
                if (statusCode > 299) {
                    Toast toast = Toast.makeText(context, R.string.backup_error_read, Toast.LENGTH_SHORT);
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                    toast.show();
                    context.summaryText.setVisibility(View.GONE);
                    context.backupContainer.setVisibility(View.GONE);
                } else {
                    if (itemList.isEmpty()) {
                        context.statusText.setText(R.string.backup_empty);
                        context.summaryText.setVisibility(View.GONE);
                        context.restoreNeeded = true;
                        context.createNeeded = false;
                        context.updateWarnings();
                    } else {
                        context.showBackupInfo(itemList);
                    }
                    context.backupContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Downloads the newest backup by id. An empty id gives false without a request. On failure,
     * the toast shows the manager's last response code and the panel is hidden.
     */
    static class DriveRestoreTask extends AsyncTask<Void, Void, Boolean> {
        int statusCode;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        DriveRestoreTask(ActivityBackupAndRestore2 context) {
            statusCode = 200;
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (context.backupManager.refreshAccessToken() != null) {
                    String fileId = context.backupManager.getLatestBackupId();
                    if (!fileId.isEmpty()) {
                        result = context.backupManager.restoreBackup(fileId);
                    }
                }
                statusCode = context.backupManager.lastResponseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                context.dismissProgress();
                if (success) {
                    context.restartApp();
                } else {
                    Toast toast = Toast.makeText(context, context.getString(R.string.backup_connect_error, String.valueOf(statusCode)), Toast.LENGTH_SHORT);
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                    toast.show();
                    context.summaryText.setVisibility(View.GONE);
                    context.backupContainer.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Deletes the listed backups. On success the screen shows the empty state with the same flag
     * values that an empty listing sets.
     */
    static class DriveDeleteTask extends AsyncTask<Void, Void, Boolean> {
        int statusCode;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        DriveDeleteTask(ActivityBackupAndRestore2 context) {
            statusCode = 200;
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (context.backupManager.refreshAccessToken() != null) {
                    result = context.backupManager.deleteListedBackups();
                }
                statusCode = context.backupManager.lastResponseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (success) {
                    context.statusText.setText(com.belrafen.notemanager.R.string.backup_empty);
                    context.summaryText.setVisibility(View.GONE);
                    context.restoreNeeded = true;
                    context.createNeeded = false;
                    context.updateWarnings();
                } else {
                    Toast toast = Toast.makeText(context, context.getString(R.string.backup_connect_error, String.valueOf(statusCode)), Toast.LENGTH_SHORT);
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                    toast.show();
                    context.summaryText.setVisibility(View.GONE);
                    context.backupContainer.setVisibility(View.GONE);
                }
                // Unlike the other drive tasks, this one dismisses the dialog after updating the
                // screen.
                context.dismissProgress();
            }
        }
    }


    /**
     * Public so other activities can run a sync with their own manager. It records the outcome in
     * setting 18 and the backup date. A failure sets both blocked fields, which makes bindViews
     * save auto backup as off.
     */
    public static class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<BaseActivity> activityRef;
        private DriveBackupManager backupManager;

        AutoBackupTask(BaseActivity context, DriveBackupManager manager) {
            activityRef = new WeakReference<>(context);
            backupManager = manager;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            BaseActivity context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                result = backupManager.syncBackup();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // autoBackupDue is cleared whether or not the activity is still alive. The stash and
            // the clearing of the manager's running flag happen only inside the live-activity
            // branch.
            AppSettings.autoBackupDue = false;
            BaseActivity context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                AppSettings.saveBooleanSetting(context, 18, success);
                NoteStorage.appendLog(context, "driveBackup", "autobackup= " + success);
                if (success) {
                    AppSettings.saveBackupDate(context, 18, DriveBackupManager.dataTimestamp);
                    AppSettings.autoBackupDue = false;
                } else {
                    AppSettings.backupBlocked = true;
                    AppSettings.backupBlockedFlag = true;
                }
                DriveBackupManager.stashAuthCode(backupManager);
                backupManager.running = false;
            }
        }
    }


    /**
     * Syncs only after ensureSignedIn succeeds. ranBackup records whether a sync ran. If no sync
     * ran, or the activity is gone, autoBackupDue is set to true and no setting is saved.
     */
    public static class AutoBackupCheckTask extends AsyncTask<Void, Void, Boolean> {
        boolean ranBackup;
        private final WeakReference<BaseActivity> activityRef;
        private DriveBackupManager backupManager;

        AutoBackupCheckTask(BaseActivity context, DriveBackupManager manager) {
            ranBackup = false;
            activityRef = new WeakReference<>(context);
            backupManager = manager;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            BaseActivity context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (backupManager.ensureSignedIn()) {
                    ranBackup = true;
                    result = backupManager.syncBackup();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            BaseActivity context = activityRef.get();
            if (context != null && !context.isFinishing() && ranBackup) {
                AppSettings.saveBooleanSetting(context, 18, success);
                NoteStorage.appendLog(context, "driveBackup", "autobackup= " + success);
                if (success) {
                    AppSettings.saveBackupDate(context, 18, DriveBackupManager.dataTimestamp);
                } else {
                    AppSettings.backupBlocked = true;
                    AppSettings.backupBlockedFlag = true;
                }
            } else {
                AppSettings.autoBackupDue = true;
            }
        }
    }


    /**
     * Uploads a backup of the local data. The result is judged first by response code and then by
     * the upload flag. A code of 299 or below with a false flag shows nothing and keeps the panel
     * as it was.
     */
    static class DriveCreateTask extends AsyncTask<Void, Void, Boolean> {
        int statusCode;
        private final WeakReference<ActivityBackupAndRestore2> activityRef;

        DriveCreateTask(ActivityBackupAndRestore2 context) {
            statusCode = 200;
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                if (context.backupManager.refreshAccessToken() != null) {
                    result = context.backupManager.uploadBackup();
                }
                statusCode = context.backupManager.lastResponseCode;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean backupCreated) {
            super.onPostExecute(backupCreated);
            ActivityBackupAndRestore2 context = activityRef.get();
            if (context != null && !context.isFinishing()) {
                context.dismissProgress();
                if (statusCode > 299) {
                    String connectErrorMsg = context.getString(R.string.backup_connect_error, String.valueOf(statusCode));
                    Toast toast = Toast.makeText(context, connectErrorMsg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    context.summaryText.setVisibility(View.GONE);
                    context.backupContainer.setVisibility(View.GONE);
                } else {
                    if (backupCreated) {
                        context.showDriveBackupSummary();
                        context.backupContainer.setVisibility(View.VISIBLE);
                        // The saved date is localTime, the same value showDriveBackupSummary just
                        // showed as the backup time. Setting 19 is saved as false once the first
                        // backup succeeds.
                        AppSettings.saveBackupDate(context, 18, localTime);
                        AppSettings.autoBackupDue = false;
                        if (AppSettings.firstBackup) {
                            AppSettings.saveBooleanSetting(context, 19, false);
                        }
                        if (AppSettings.deleteOldVersionBackup) {
                            new ClearDriveFlagTask(context).execute();
                        }
                    }
                }
            }
        }
    }
}
