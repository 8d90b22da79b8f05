/*
 * Robolectric tests that drive the backup screens the way a user would: they launch through
 * AppStart, tap views found by text or id, answer dialogs found by fragment tag, and poll the main
 * looper until background tasks report back. Drive traffic goes to DriveServerStub, which serves a
 * cache folder, and the tests read that folder's .json metadata files to see which backups exist.
 * Before and after each test, forget resets static fields in several classes so that each test
 * starts as a fresh process would. Restores and imports end with restart, which closes the
 * database and launches again, so the data files are read anew.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.b_2;
import com.belrafen.notemanager.stubs.DriveServerStub;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Jobs F1–F6: Drive backup, automatic backup, local export and import, CSV export, imports. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	/**
	 * Field separator for the note files that the import tests write: each line is its fields
	 * joined by this string.
	 */
	static final String S = "\u058d";
	Application app;
	/**
	 * The folder behind the Drive stub. setUp places it under the app cache dir, and tests add or
	 * delete files in it directly to shape what the listing sees.
	 */
	File drive;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reset runs before the server starts, so nothing left by an earlier test can reach the
		// new sign-in or listing.
		forget();
		drive = new File(app.getCacheDir(), "drive");
		// Started anew for each test. The failure tests stop it on purpose, and one of them serves
		// it again over the same folder.
		DriveServerStub.serve(app, drive);
	}

	@After
	public void tearDown() {
		DriveServerStub.stop();
		forget();
	}

	/** A new process, and a store without purchases: nothing is kept from another test. */
	static void forget() {
		// Empties the static list named recorded on b_2 through reflection, so a purchase made by
		// buyBackupPack in one test is not seen in the next.
		ReflectionHelpers.<List<?>>getStaticField(b_2.class, "recorded").clear();
		AppStart.clear(GoogleSignIn.class, "account");
		AppStart.clear(DriveBackupManager.class, "refreshToken");
		AppStart.clear(NoteStorage.class, "storagePath");
		// These two statics are public and are reset directly, not through AppStart.clear.
		DriveBackupManager.pendingAuthCode = null;
		ActivityBackupAndRestore2.backupNoteCount = 0;
	}

	static void idle() {
		// Runs only the tasks already queued on the main looper. Work on background threads is not
		// waited for here, which is why waitUntil loops.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier done) {
		// Polls up to 800 times with 25 ms sleeps, about 20 s in all. Each round idles the main
		// looper so that results posted back from worker threads are delivered before the
		// condition is checked again.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early. The final idle and assertion below still
				// decide whether the test passes.
				break;
			}
		}
		idle();
		// Fails the test when the condition never held, so callers need no assertion of their own.
		assertTrue(done.getAsBoolean());
	}

	static void waitForTask() {
		// A task counts as finished once the static progressDialog is back to null, so a task that
		// never showed a dialog passes at once.
		waitUntil(() -> ActivityBackupAndRestore2.progressDialog == null);
	}

	static View byText(View view, String text) {
		// Depth-first search for the first TextView whose text equals the string exactly. Buttons
		// and CheckBoxes match too, because they extend TextView.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = byText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		// Returns null when nothing matches, so click below then fails with a NullPointerException
		// rather than tapping the wrong view.
		return null;
	}

	static void click(Activity screen, String text) {
		byText(screen.getWindow().getDecorView(), text).performClick();
		idle();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static DialogFragment dialog(Activity screen, String tag) {
		// Returns null when no fragment has this tag, which several tests use to assert that a
		// dialog is absent.
		return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void confirm(Activity screen, String tag) {
		// Presses the positive button of the dialog fragment shown under that tag. The fragment
		// must already be attached, hence the idle calls and waits that come first in the tests.
		dialog(screen, tag).getDialog().findViewById(R.id.dialog_button_positive).performClick();
		idle();
	}

	static void chooseOption(Activity screen, int index) {
		// The index counts the radio group's children from 0. For example, index 1 gives Weekly in
		// the frequency list, while in the export list 0 writes the .bkp files and 1 writes
		// notes.csv.
		RadioGroup options = dialog(screen, "DialogOptions").getDialog().findViewById(R.id.radio_group);
		options.getChildAt(index).performClick();
		idle();
	}

	static String toast() {
		// String.valueOf turns a missing toast into the text "null", so comparisons fail with a
		// message instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Types a note in the editor and saves it. */
	static void addNote(Activity folders, String title, String text) {
		folders.findViewById(R.id.button_new_note).performClick();
		ActivityAddNote add = (ActivityAddNote) AppStart.follow(folders);
		((EditText) add.findViewById(R.id.note_title)).setText(title);
		add.activeSectionEdit.setText(text);
		add.findViewById(R.id.button_ok).performClick();
		// The editor finishes only after its save completes, so the wait is on isFinishing rather
		// than on the looper alone.
		waitUntil(add::isFinishing);
	}

	/**
	 * Kept static so reopenBackupScreen can start the backup screen again from the same settings
	 * screen after a test has left it with back.
	 */
	static Activity config;

	/** Settings, then "Backup and restore". */
	static ActivityBackupAndRestore2 backupScreen(Activity folders) {
		folders.findViewById(R.id.button_config).performClick();
		Activity menu = AppStart.follow(folders);
		menu.findViewById(R.id.config_config).performClick();
		config = AppStart.follow(menu);
		return reopenBackupScreen();
	}

	static ActivityBackupAndRestore2 reopenBackupScreen() {
		// backupScreen must have run earlier in the test, or config is still null.
		config.findViewById(R.id.config_backup).performClick();
		return (ActivityBackupAndRestore2) AppStart.follow(config);
	}

	/** Answers the sign-in that screen started (it is taken off both lists of started activities). */
	static void completeSignIn(Activity screen) {
		// The sign-in is started for a result, and Robolectric records it in the plain started
		// list as well. Both entries are consumed so that later getNextStartedActivity calls see
		// only later starts.
		Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(signIn, shadowOf(screen).getNextStartedActivity());
		// Delivers RESULT_OK with an empty data intent to the screen, which then goes on to list
		// the backups.
		shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent());
	}

	/** Taps "Google Drive backup", completes the sign-in and waits for the listing. */
	static String signIn(ActivityBackupAndRestore2 backup) {
		click(backup, "Google Drive backup");
		completeSignIn(backup);
		waitForTask();
		return AppStart.describe(backup);
	}

	/** The app restarts after a restore or import; with no launch intent restartApp does nothing. */
	static void setLauncher(boolean enabled) {
		Application app = RuntimeEnvironment.getApplication();
		// DISABLED removes the launch intent for the test; DEFAULT restores whatever the manifest
		// declares. The flags argument is 0.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ActivityLauncher.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	/** After the restart: the data files are read afresh. */
	static Activity restart() {
		// The database is a singleton, so it must be closed before the relaunch for the next
		// getInstance to open the restored files.
		NoteDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
		setLauncher(true);
		return AppStart.launch();
	}

	/**
	 * The order matters: the purchase is recorded first, then synced, and only then are the
	 * settings reloaded.
	 */
	void buyBackupPack() {
		b_2.recordPurchaseForTest("p_nm_backup");
		ActivityPremium.syncPurchases(app);
		AppSettings.loadSettings(app);
	}

	SharedPreferences prefs() {
		// The default preferences file is named package name plus "_preferences". Mode 0 is
		// MODE_PRIVATE.
		return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
	}

	List<String> backupNames() throws Exception {
		List<String> names = new ArrayList<>();
		// Each backup on the stub has one .json metadata file with a name field. listFiles gives
		// no fixed order, so tests use get(0) only when a single backup exists.
		for (File meta : drive.listFiles((d, name) -> name.endsWith(".json")))
			names.add(new org.json.JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getString("name"));
		return names;
	}

	List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = NoteDatabase.getInstance(app).getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				// Columns are joined with "|". A SQL NULL comes back from getString as null and is
				// appended as the text "null".
				for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	String log() {
		// Tests wait on this log for the "autobackup= true" and "autobackup= false" lines, which
		// mark the end of an automatic run.
		List<String> lines = NoteStorage.readLinesFromFile(app, "driveBackup.log", app.getFilesDir() + "/logs");
		return String.join("\n", lines);
	}

	@Test
	public void driveBackupIsCreatedListedRestoredAndDeleted() throws Exception {
		Activity folders = AppStart.launch();
		buyBackupPack();
		addNote(folders, "Groceries", "milk and bread");
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		assertTrue(signIn(backup).contains(app.getString(R.string.backup_empty)));
		click(backup, R.id.backup_create_button);
		waitForTask();
		String name = backupNames().get(0);
		// The name is NoteManager_, a 12-digit timestamp, the note count 1, and a size in KB with
		// one decimal, for example NoteManager_202403051407_1_3.5KB.
		assertTrue(name, name.matches("NoteManager_\\d{12}_1_\\d+\\.\\dKB"));
		backup.onBackPressed();

		// Removes note 1 so that the later restore has to bring it back.
		NoteDatabase.getInstance(app).deleteNotes(new long[]{1});
		backup = reopenBackupScreen();
		String listed = signIn(backup);
		String[] part = name.split("_");
		// For example, 202403051407 becomes "2024/03/05 14:07", the form the listing shows.
		// part[3] is the size, for example 3.5KB.
		String date = part[1].substring(0, 4) + "/" + part[1].substring(4, 6) + "/" + part[1].substring(6, 8) + " "
				+ part[1].substring(8, 10) + ":" + part[1].substring(10);
		assertTrue(listed, listed.contains(app.getString(R.string.backup_found)) && listed.contains("Backup of " + date)
				&& listed.contains("1 note") && listed.contains(part[3]));
		// With the launcher disabled, the restart after the restore does nothing and the test
		// keeps control of the screens.
		setLauncher(false);
		click(backup, R.id.backup_restore_button);
		waitForTask();
		// No toast means the restore reported no error.
		assertNull(ShadowToast.getLatestToast());
		folders = restart();
		assertEquals(Arrays.asList("Groceries"), rows("SELECT title FROM Note"));

		backup = backupScreen(folders);
		signIn(backup);
		click(backup, R.id.backup_delete_button);
		confirm(backup, "DialogConfirm");
		waitForTask();
		assertTrue(AppStart.describe(backup).contains(app.getString(R.string.backup_empty)));
		// Deleting the only backup leaves the stub folder with no files at all.
		assertEquals(0, drive.list().length);
	}

	/** Signs in on the backup screen and turns on auto backup over any network, weekly. */
	void turnOnAutoBackup(Activity folders) {
		buyBackupPack();
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		signIn(backup);
		click(backup, R.id.backup_create_more);
		click(backup, R.id.backup_auto);
		// The tap turns off Wi-Fi-only, so the backup may run over any network. The preference
		// check below confirms it is stored as false.
		click(backup, R.id.backup_wifi);
		click(backup, R.id.backup_freq);
		// Option 1 is Weekly, stored as backupFrequency 1.
		chooseOption(backup, 1);
		assertEquals("Weekly", ((TextView) backup.findViewById(R.id.backup_freq_text)).getText().toString());
		assertTrue(prefs().getBoolean("autoBackup", false));
		assertFalse(prefs().getBoolean("wifiOnlyBackup", true));
		assertEquals(1, prefs().getInt("backupFrequency", 0));
		backup.onBackPressed();
	}

	@Test
	public void autoBackupRunsWhenTheFolderScreenResumes() throws Exception {
		Activity folders = AppStart.launch();
		addNote(folders, "Groceries", "milk");
		turnOnAutoBackup(folders);
		// The next start: a new process has no sign-in yet, so the folder screen asks for one.
		AppStart.clear(GoogleSignIn.class, "account");
		AppStart.clear(DriveBackupManager.class, "refreshToken");
		Activity again = AppStart.launch();
		// The folder screen starts the sign-in from a background step, so the test waits for the
		// request to appear before answering it.
		waitUntil(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		completeSignIn(again);
		waitUntil(() -> log().contains("autobackup= true"));
		List<String> names = backupNames();
		assertEquals(1, names.size());
		assertTrue(names.get(0), names.get(0).matches("NoteManager_\\d{12}_1_.*"));
		assertTrue(prefs().getLong("lastBackupRun", 0) > 0);
		// A successful run records lastBackupRun and clears the due flag.
		assertFalse(AppSettings.autoBackupDue);
	}

	/** After a failed upload, one tap turns auto backup back on and the next resume backs up. */
	@Test
	public void autoBackupTurnsBackOnAfterAFailedUpload() throws Exception {
		turnOnAutoBackup(AppStart.launch());
		// With the server stopped, the automatic backup on the next launch fails, and the log
		// records autobackup= false.
		DriveServerStub.stop();
		AppStart.launch();
		waitUntil(() -> log().contains("autobackup= false"));
		Activity folders = AppStart.launch();
		// The third launch shows the prompt about the failed backup; confirming it opens the
		// backup screen.
		confirm(folders, "DialogOptions");
		ActivityBackupAndRestore2 backup = (ActivityBackupAndRestore2) AppStart.follow(folders);
		// The server is served again before auto backup is turned back on, so the next run can
		// succeed.
		DriveServerStub.serve(app, drive);
		click(backup, R.id.backup_create_more);
		click(backup, R.id.backup_auto);
		assertTrue(((CheckBox) backup.findViewById(R.id.backup_auto_checkbox)).isChecked() && prefs().getBoolean("autoBackup", false));
		backup.onBackPressed();
		// Resuming the folder screen is what starts the automatic backup, as the test name says.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(folders);
		waitUntil(() -> log().contains("autobackup= true"));
		assertEquals(1, backupNames().size());
	}

	@Test
	public void failedAutoBackupBringsThePromptThatOpensTheBackupScreen() throws Exception {
		turnOnAutoBackup(AppStart.launch());
		DriveServerStub.stop();
		AppStart.launch();
		waitUntil(() -> log().contains("autobackup= false"));
		assertFalse(prefs().getBoolean("lastBackupOk", true));
		Activity folders = AppStart.launch();
		DialogFragment prompt = dialog(folders, "DialogOptions");
		// The DialogOptions tag is shared by several dialogs, so the class check tells this prompt
		// apart from the others.
		assertEquals(AutoBackupDialogFragment.class, prompt.getClass());
		confirm(folders, "DialogOptions");
		// Confirming marks the failure as seen: backupChecked becomes true and lastBackupOk is set
		// back to true.
		assertTrue(prefs().getBoolean("backupChecked", false) && prefs().getBoolean("lastBackupOk", false));
		assertEquals(ActivityBackupAndRestore2.class, AppStart.follow(folders).getClass());
	}

	@Test
	public void localExportAndImportBringBackTheData() throws Exception {
		Activity folders = AppStart.launch();
		// The permission is granted up front, so the export goes straight to its options without a
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		addNote(folders, "Groceries", "milk and bread");
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		click(backup, "Export to device");
		chooseOption(backup, 0);
		waitForTask();
		assertEquals(app.getString(R.string.backup_export_success, NoteStorage.storagePath), toast());
		// A local export writes three files, NoteManager0.bkp to NoteManager2.bkp, in the storage
		// path.
		for (int i = 0; i < 3; i++) assertTrue(new File(NoteStorage.storagePath, "NoteManager" + i + ".bkp").exists());

		NoteDatabase.getInstance(app).deleteNotes(new long[]{1});
		assertEquals(0, rows("SELECT title FROM Note").size());
		setLauncher(false);
		click(backup, "Import from device");
		// The confirm dialog appears only after a background check, so the test waits for it
		// before pressing it.
		waitUntil(() -> dialog(backup, "DialogConfirm") != null);
		confirm(backup, "DialogConfirm");
		waitForTask();
		restart();
		assertEquals(Arrays.asList("Groceries|milk and bread"), rows("SELECT title, text FROM Note"));
	}

	@Test
	public void csvExportRunsOnceTheStoragePermissionIsAllowed() throws Exception {
		Activity folders = AppStart.launch();
		addNote(folders, "Soup; hot", "water\nsalt");
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		click(backup, "Export to device");
		// Without the permission the export asks for it with request code 22, and the result must
		// come back with that code.
		assertEquals(22, shadowOf(backup).getLastRequestedPermission().requestCode);
		backup.onRequestPermissionsResult(22, permission, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		// After a denial no export options are shown.
		assertNull(dialog(backup, "DialogOptions"));
		// After the denial a second tap explains why, and continuing asks again.
		ShadowActivity.PermissionsRequest denied = shadowOf(backup).getLastRequestedPermission();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], true);
		click(backup, "Export to device");
		// With the rationale flag set, a second tap shows an explanation dialog with a Continue
		// button instead of asking right away.
		assertNotNull(byText(dialog(backup, "DialogConfirm").getDialog().getWindow().getDecorView(), app.getString(R.string.continue_)));
		confirm(backup, "DialogConfirm");
		assertNotSame("continuing asks for the permission", denied, shadowOf(backup).getLastRequestedPermission());
		assertEquals(22, shadowOf(backup).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(permission);
		backup.onRequestPermissionsResult(22, permission, new int[]{PackageManager.PERMISSION_GRANTED});
		idle();
		chooseOption(backup, 1);
		waitForTask();
		assertEquals(app.getString(R.string.backup_export_success, NoteStorage.storagePath), toast());
		List<String> lines = Files.readAllLines(new File(NoteStorage.storagePath, "notes.csv").toPath());
		String note = rows("SELECT n.datetimeModified, n.priority, c.name FROM Note n JOIN Cats c ON n._idCat = c._id").get(0);
		String[] f = note.split("\\|");
		// Fields are separated by ';'. The ';' in the title becomes '_' ("Soup; hot" becomes
		// "Soup_ hot") and the newline in the text becomes '|' ("water\nsalt" becomes
		// "water|salt"). Next come an empty field, the priority, the folder name and four empty
		// fields.
		assertEquals(Arrays.asList(f[0] + ";Soup_ hot;water|salt;;" + f[1] + ";" + f[2] + ";;;;"), lines);

		// The export folder is removed while the app runs: the export is reported as failed.
		try (Stream<Path> files = Files.walk(new File(NoteStorage.storagePath).toPath())) {
			// Reverse order deletes the deepest paths first, so each directory is already empty
			// when it is removed.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		click(backup, "Export to device");
		chooseOption(backup, 1);
		waitForTask();
		// The failed export is reported with the failure message built with 1.
		assertEquals(app.getString(R.string.backup_export_fail, 1), toast());
	}

	@Test
	public void sisterAppFileImports() throws Exception {
		Activity folders = AppStart.launch();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		NoteStorage.initStoragePath(app);
		// The other app's folder is formed from storagePath by replacing "manager" with "s".
		// initStoragePath above makes sure storagePath is set before it is used here.
		File sister = new File(NoteStorage.storagePath.replace("manager", "s"));
		sister.mkdirs();
		// The first line is a folder record, the "***" line comes next, and the note record
		// follows. The assertion below expects the folder Recipes with one note, priority 2, and a
		// line break in the text where the character between water and salt stands.
		Files.write(new File(sister, "notes.dnnm").toPath(), Arrays.asList("7" + S + "Recipes" + S + "3" + S + "1", "***",
				"20240305" + S + "202403051407" + S + "Soup" + S + "water\u205esalt" + S + S + "7" + S + "|hot|" + S + S + "0" + S + "0" + S + "soup" + S + "0" + S + "2"));
		setLauncher(false);
		click(backup, "Import notes file");
		waitForTask();
		// A successful import shows no toast.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(Arrays.asList("Soup|water\nsalt|2|Recipes|1"),
				rows("SELECT n.title, n.text, n.priority, c.name, c.numTotal FROM Note n JOIN Cats c ON n._idCat = c._id"));
	}

	@Test
	public void backupSharedIntoTheAppImports() throws Exception {
		AppStart.launch();
		File shared = new File(app.getCacheDir(), "shared.dnnm");
		Files.write(shared.toPath(), Arrays.asList("***",
				"20240305" + S + "202403051407" + S + "Soup" + S + "water" + S + S + "x" + S + S + S + "0" + S + "0" + S + "soup" + S + "0" + S + "1"));
		// This mimics another app sharing a file into the app: ACTION_SEND with the file in
		// EXTRA_STREAM.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		setLauncher(false);
		ActivityController<ActivityImportNotes> screen = Robolectric.buildActivity(ActivityImportNotes.class, send).setup();
		ActivityImportNotes importer = screen.get();
		waitUntil(() -> ActivityImportNotes.progressDialog == null);
		// Leaving the screen and coming back does not import the backup again.
		screen.pause().resume();
		waitUntil(() -> ActivityImportNotes.progressDialog == null);
		// Moves the clock 4 s ahead so any delayed start would run. With the launcher disabled,
		// none is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(importer).getNextStartedActivity());
		// Exactly one row proves that the pause and resume did not import the file a second time.
		assertEquals(Arrays.asList("Soup|water"), rows("SELECT title, text FROM Note"));
	}

	@Test
	public void driveListingReadsTheNameAndRestoreFailuresAreReported() throws Exception {
		Activity folders = AppStart.launch();
		buyBackupPack();
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		signIn(backup);
		click(backup, R.id.backup_restore_button);
		// With no backup listed, restore does nothing: no task starts and no toast is shown.
		assertNull(ActivityBackupAndRestore2.progressDialog);
		assertNull(ShadowToast.getLatestToast());

		// A backup made elsewhere whose file is not a backup of the data files.
		Files.write(new File(drive, "b1.json").toPath(), ("{\"id\":\"b1\",\"name\":\"NoteManager_202403051407_42_1.2MB\",\"createdTime\":\"2024-03-05T14:07:00.000Z\","
				+ "\"parents\":[\"appDataFolder\"],\"trashed\":false}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(drive, "b1.bin").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		String listed = signIn(backup);
		// The listing reads date, note count and size from the name alone, for example
		// 202403051407 becomes "Backup of 2024/03/05 14:07".
		assertTrue(listed, listed.contains("Backup of 2024/03/05 14:07") && listed.contains("42 notes") && listed.contains("1.2MB"));
		assertEquals(View.VISIBLE, backup.findViewById(R.id.warning_create).getVisibility());
		click(backup, R.id.backup_restore_button);
		waitForTask();
		// The download succeeds with HTTP 200, but the content cannot be restored, so the error
		// toast shows "200".
		assertEquals(app.getString(R.string.backup_connect_error, "200"), toast());
		new File(drive, "b1.bin").delete();
		new File(drive, "b1.json").delete();
		click(backup, R.id.backup_restore_button);
		waitForTask();
		// With the files gone, the stub answers 404, and the backup container is hidden.
		assertEquals(app.getString(R.string.backup_connect_error, "404"), toast());
		assertEquals(View.GONE, backup.findViewById(R.id.backup_container).getVisibility());
	}

	@Test
	public void malformedOrMissingImportsAreReported() throws Exception {
		Activity folders = AppStart.launch();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityBackupAndRestore2 backup = backupScreen(folders);
		click(backup, "Import from device");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// With no .bkp files in the storage path, the import reports them missing.
		assertEquals(app.getString(R.string.backup_import_missing), toast());

		File sister = new File(NoteStorage.storagePath.replace("manager", "s"));
		sister.mkdirs();
		// A note record with only two fields cannot be parsed. The toast starts with the import
		// failure message built with 9, then the exception name.
		Files.write(new File(sister, "notes.dnnm").toPath(), Arrays.asList("***", "20240305" + S + "Soup"));
		click(backup, "Import notes file");
		waitForTask();
		assertTrue(toast(), toast().startsWith(app.getString(R.string.backup_import_fail, 9) + "\nParseException"));

		// A share intent with no EXTRA_STREAM has nothing to import.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
		ActivityImportNotes importer = Robolectric.buildActivity(ActivityImportNotes.class, send).setup().get();
		assertTrue(toast().endsWith(app.getString(R.string.backup_import_missing)));
		// After 3 s of looper time the importer moves on to ActivityFolders, having imported
		// nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ActivityFolders.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, rows("SELECT title FROM Note").size());
	}
}
