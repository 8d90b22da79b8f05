/*
 * Robolectric tests of folders and categories that start from the launch screen and create data
 * only through the app, except for one tree test that calls NoteDatabase and CategoryCache
 * directly. Background work runs on real AsyncTask threads, so settle and until poll the main
 * looper until that pool is idle or a condition holds. row searches the folder list, including
 * nested subfolder lists, for a visible name. touch fakes a tap or a horizontal swipe, and finish
 * hands a child screen's result back to the screen that started it. The tall screen qualifier lays
 * out enough rows for every folder to be attached, and newProcessState resets static state before
 * and after each test.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.g;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Jobs D1–D7 (folders and categories), run from the start on folders and notes made through the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FolderJobsTest {
	/**
	 * Purchases recorded by a test live in the stand-in's static list: consume them before and after.
	 * The category cache is static too: a new process starts with it empty.
	 */
	@Before
	@After
	public void newProcessState() throws ReflectiveOperationException {
		// Both fields are private statics, so they are reset through reflection. categories
		// becomes null, while categoriesById gets a new empty SparseArray.
		Field cached = CategoryCache.class.getDeclaredField("categories");
		cached.setAccessible(true);
		cached.set(null, null);
		cached = CategoryCache.class.getDeclaredField("categoriesById");
		cached.setAccessible(true);
		cached.set(null, new SparseArray<NoteItem>());
		b_2 client = b_2.a(RuntimeEnvironment.getApplication()).a();
		for (g purchase : client.a("inapp").a())
			client.a(purchase.d(), (code, token) -> { });
	}

	/** Runs the main looper until the background tasks (AsyncTask threads) are done. */
	static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after three quiet rounds in a row, meaning no active thread and an empty queue, or
		// after 500 rounds. Any busy round sets quiet back to 0, so work queued after a quiet
		// round restarts the count.
		for (int i = 0, quiet = 0; i < 500 && quiet < 3; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked so the helper needs no throws clause.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Background tasks run on real threads: waits (at most about 10 s) until the condition holds. */
	static void until(java.util.function.BooleanSupplier condition) {
		// No assertion happens here, and one last settle runs even when the condition already
		// holds. Callers assert afterwards.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) settle();
		settle();
	}

	static NoteDatabase db() {
		return NoteDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	static NoteItem cat(String name) {
		// Reads the categories from the database, not from the cache, so checks see what was
		// actually saved. Returns null when the name is absent.
		for (NoteItem c : db().getCategories(null, null))
			if (name.equals(c.getName())) return c;
		return null;
	}

	/** The row of a list (or of its nested subfolder lists) that shows this folder name. */
	static View row(View list, String name) {
		// Only rows attached to a RecyclerView and shown on screen count, so collapsed subfolders
		// and deleted rows give null. Other view groups are searched recursively to reach lists
		// nested inside rows.
		if (list instanceof RecyclerView)
			for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
				View r = ((ViewGroup) list).getChildAt(i);
				TextView t = r.findViewById(R.id.folder_name);
				if (t != null && t.isShown() && name.contentEquals(t.getText())) return r;
			}
		for (int i = 0; list instanceof ViewGroup && i < ((ViewGroup) list).getChildCount(); i++) {
			View r = row(((ViewGroup) list).getChildAt(i), name);
			if (r != null) return r;
		}
		return null;
	}

	static View row(Activity folders, String name) {
		return row(folders.findViewById(R.id.folder_list), name);
	}

	static void touch(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp at x=150, y=10. With dx 0 this is a tap. The tests use
		// -100 to open a row's end (delete) side and +100 to open its start (edit) side.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 10, 0));
		if (dx != 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150 + dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150 + dx, 10, 0));
	}

	static Dialog dialog(Activity a, String tag) {
		// Idles first so a dialog fragment committed by the last click is attached. A missing tag
		// throws a NullPointerException.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
		// The dialog may stay open after the press, for example on a blank name, so callers check
		// isShowing.
		d.findViewById(R.id.dialog_button_positive).performClick();
		settle();
	}

	/** Ticks a folder by name in the folder picker, then presses its button. */
	static void pick(Activity a, String name) {
		Dialog d = dialog(a, "DialogSelectFolder");
		row(d.findViewById(R.id.dialog_select_recycler), name).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		settle();
	}

	/** Presses OK in a screen started for a result, waits for it to close and hands its result back. */
	static Intent finish(Activity from, Activity screen, int okId) {
		screen.findViewById(okId).performClick();
		until(screen::isFinishing);
		assertTrue(screen.isFinishing());
		Intent result = Shadows.shadowOf(screen).getResultIntent();
		// The screen's own intent matches the started-for-result request. The manual resume
		// afterwards mirrors returning to the screen.
		Shadows.shadowOf(from).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), result);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
		settle();
		return result;
	}

	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppStart.follow(from);
	}

	/** Writes a note in the editor, files it in the named folder and saves it. */
	static void addNote(Activity folders, String title, String folder) {
		Activity add = open(folders, R.id.button_new_note);
		((EditText) add.findViewById(R.id.note_title)).setText(title);
		add.findViewById(R.id.parent_container).performClick();
		pick(add, folder);
		finish(folders, add, R.id.button_ok);
		// Takes the next recorded start off the folder screen's list, so later checks of
		// getNextStartedActivity see only later starts.
		Shadows.shadowOf(folders).getNextStartedActivity();
	}

	static Activity premiumFolders(String sku) {
		Context app = RuntimeEnvironment.getApplication();
		// The purchase is synced and the settings are loaded before the launch, so the folder
		// screen opens with the pack already bought.
		b_2.recordPurchaseForTest(sku);
		ActivityPremium.syncPurchases(app);
		AppSettings.loadSettings(app);
		Activity folders = AppStart.launch();
		settle();
		return folders;
	}

	@Test
	public void d1BrowseFoldersWithCountsOrderAndOpen() {
		Activity folders = AppStart.launch();
		addNote(folders, "Plan", "Ideas");
		addNote(folders, "Draft", "Ideas");
		addNote(folders, "Milk", "Shopping");
		String screen = AppStart.describe(folders);
		// Counts are padded: "Ideas |   2". Work has no notes, and a row ending at its name shows
		// no count.
		assertTrue(screen, screen.contains("All notes |   3") && screen.contains("Ideas |   2")
				&& screen.contains("Shopping |   1") && screen.contains("row: Work\n"));

		folders.findViewById(R.id.button_order).performClick();
		((ViewGroup) dialog(folders, "DialogOptions").findViewById(R.id.radio_group)).getChildAt(1).performClick();
		until(() -> AppStart.describe(folders).indexOf("To do") < AppStart.describe(folders).indexOf("Work"));
		screen = AppStart.describe(folders);
		assertTrue(screen, screen.indexOf("Ideas") < screen.indexOf("Personal")
				&& screen.indexOf("Shopping") < screen.indexOf("To do") && screen.indexOf("To do") < screen.indexOf("Work"));

		touch(row(folders, "Ideas"), 0);
		Intent opened = Shadows.shadowOf(folders).getNextStartedActivity();
		assertEquals(ActivityMainList.class.getName(), opened.getComponent().getClassName());
		// A plain tap opens the note list for that folder, passing its id as folderId.
		assertEquals(cat("Ideas").getNoteId(), opened.getIntExtra("folderId", 0));
	}

	@Test
	public void d2CreateFolderNeedsANameAndKeepsItsColour() {
		Activity folders = AppStart.launch();
		ActivityEditFolder edit = (ActivityEditFolder) open(folders, R.id.button_new_folder);
		edit.findViewById(R.id.button_ok).performClick();
		settle();
		// OK with an empty name leaves the editor open.
		assertFalse("an empty name is not saved", edit.isFinishing());

		((EditText) edit.findViewById(R.id.folder_name)).setText("Travel");
		edit.findViewById(R.id.folder_color).performClick();
		Dialog colours = dialog(edit, "DialogColorPicker");
		GridView grid = colours.findViewById(R.id.dialog_edit_cat_color_picker);
		// Tile 7 is saved as the folder's type, 7.
		grid.performItemClick(grid.getChildAt(7), 7, 0);
		colours.findViewById(R.id.dialog_button_positive).performClick();
		Intent result = finish(folders, edit, R.id.button_ok);

		NoteItem travel = cat("Travel");
		assertEquals(7, travel.getType());
		// -1 as the parent id means a top-level folder, the same value folder() passes for A
		// below.
		assertEquals(-1, travel.getReminderIdValue());
		assertEquals(travel.getNoteId(), result.getIntExtra("folderId", 0));
		assertTrue(AppStart.describe(folders).contains("row: Travel"));

		// a folder deleted right after the add leaves the list, and only it
		touch(row(folders, "Ideas"), -100);
		row(folders, "Ideas").findViewById(R.id.swipe_end_click).performClick();
		dialog(folders, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		until(() -> cat("Ideas") == null && row(folders, "Ideas") == null);
		assertNull("the deleted folder leaves the list", row(folders, "Ideas"));
		for (String name : new String[] {"Travel", "Personal", "Work", "Shopping", "To do"})
			assertNotNull(name, row(folders, name));
	}

	@Test
	public void d3EditFolderFromItsSwipedRow() {
		Activity folders = AppStart.launch();
		open(folders, R.id.button_new_folder).onBackPressed();
		// A +100 swipe opens the edit side of the row.
		touch(row(folders, "Work"), 100);
		row(folders, "Work").findViewById(R.id.swipe_start_click).performClick();
		Activity edit = AppStart.follow(folders);
		EditText name = edit.findViewById(R.id.folder_name);
		assertEquals("Work", name.getText().toString());
		name.setText("Job");
		finish(folders, edit, R.id.button_ok);

		// Work has id 2. The rename keeps the id and changes the name in the cache.
		assertEquals("Job", CategoryCache.getCategory(2).getName());
		assertNull(cat("Work"));
		assertNotNull(row(folders, "Job"));
		assertNull(row(folders, "Work"));
	}

	@Test
	public void d4DeleteFolderMovesItsNotesToTheFirstFolderWhichStays() {
		Activity folders = AppStart.launch();
		addNote(folders, "Plan", "Ideas");
		addNote(folders, "Draft", "Ideas");
		touch(row(folders, "Ideas"), -100);
		assertTrue(row(folders, "Ideas").findViewById(R.id.note_swipe_end).getLayoutParams().width > 0);
		row(folders, "Ideas").findViewById(R.id.swipe_end_click).performClick();
		dialog(folders, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		until(() -> cat("Ideas") == null && row(folders, "Ideas") == null);

		assertNull(cat("Ideas"));
		assertNull(row(folders, "Ideas"));
		// getStyleId holds the note's folder id. Both notes move to folder 1, which is Personal,
		// as the cache test shows.
		assertEquals(1, db().getNote(1).getStyleId());
		assertEquals(1, db().getNote(2).getStyleId());
		// getParentId holds the folder's note count here, as the d7 test shows too: Personal now
		// has the two notes.
		assertEquals(2, cat("Personal").getParentId());

		// the first folder takes the notes of deleted ones: its delete side does not open
		View personal = row(folders, "Personal");
		touch(personal, -100);
		// Folder 1 takes the notes of deleted folders, so its delete side opens with width 0.
		assertEquals(0, personal.findViewById(R.id.note_swipe_end).getLayoutParams().width);
	}

	@Test
	public void d5ExpandSubfoldersWithTheSubfoldersPack() {
		Activity folders = premiumFolders("p_nm_subfolders");
		Activity edit = open(folders, R.id.button_new_folder);
		((EditText) edit.findViewById(R.id.folder_name)).setText("Trips");
		edit.findViewById(R.id.subfolder_button).performClick();
		edit.findViewById(R.id.parent_container).performClick();
		pick(edit, "Work");
		// Moving a folder under a parent returns forceReload so the folder screen rebuilds its
		// tree.
		assertTrue(finish(folders, edit, R.id.button_ok).hasExtra("forceReload"));
		// The parent id is Work's id, 2. A subfolder gets no top-level row until its parent is
		// expanded.
		assertEquals(2, cat("Trips").getReminderIdValue());
		assertNull("a subfolder is not a top row", row(folders, "Trips"));

		TextView tree = row(folders, "Work").findViewById(R.id.tree_button_icon);
		// "+" marks a collapsed parent. Tapping it shows Trips, and tapping it again hides Trips.
		assertEquals("+", tree.getText().toString());
		tree.performClick();
		until(() -> row(folders, "Trips") != null);
		assertNotNull(row(folders, "Trips"));
		tree.performClick();
		assertNull(row(folders, "Trips"));
	}

	@Test
	public void d6ManageCategoriesFromTheEditorWithoutFolders() {
		AppSettings.saveBooleanSetting(RuntimeEnvironment.getApplication(), 59, false);
		Activity list = AppStart.launch();
		ActivityAddNote add = (ActivityAddNote) open(list, R.id.no_res_add);
		// Category tabs carry tags of the form "cat" plus the category id, for example "cat2" for
		// id 2.
		View tabs = add.findViewById(R.id.note_cat_container);

		tabs.findViewWithTag("cat2").performLongClick();
		type(dialog(add, "DialogEditCat"), R.id.dialog_edit_cat_name, "Office");
		until(() -> cat("Office") != null);
		assertNotNull(cat("Office"));
		assertTrue(AppStart.describe(add).contains("Office"));

		add.categoryTabs.getPlusButton().performClick();
		Dialog create = dialog(add, "DialogNewCat");
		type(create, R.id.dialog_edit_cat_name, "  ");
		// A name of spaces counts as blank, so the dialog stays open.
		assertTrue("a blank name is not saved", create.isShowing());
		type(create, R.id.dialog_edit_cat_name, "Garden");
		until(() -> cat("Garden") != null && tabs.findViewWithTag("cat" + cat("Garden").getNoteId()) != null);
		assertNotNull(cat("Garden"));
		assertNotNull(tabs.findViewWithTag("cat" + cat("Garden").getNoteId()));
		// A rename after an add shows on its tab too.
		tabs.findViewWithTag("cat2").performLongClick();
		type(dialog(add, "DialogEditCat"), R.id.dialog_edit_cat_name, "Studio");
		assertTrue(AppStart.describe(add).contains("Studio"));

		tabs.findViewWithTag("cat4").performLongClick();
		// The neutral button starts the delete, which then asks for confirmation.
		dialog(add, "DialogEditCat").findViewById(R.id.dialog_button_neutral).performClick();
		dialog(add, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		until(() -> cat("Shopping") == null);
		assertNull(cat("Shopping"));
		assertFalse(AppStart.describe(add).contains("Shopping"));
	}

	@Test
	public void d7MoveSelectedNotesToAnotherFolder() {
		Activity folders = AppStart.launch();
		addNote(folders, "Plan", "Ideas");
		addNote(folders, "Draft", "Ideas");
		touch(row(folders, "Ideas"), 0);
		Activity list = AppStart.follow(folders);
		RecyclerView notes = list.findViewById(R.id.note_list);
		until(() -> notes.getChildCount() == 2);
		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_move).performClick();
		// Moves the clock 300 ms so delayed posts run before the checkboxes are looked for.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		until(() -> notes.getChildCount() == 2 && notes.getChildAt(0).findViewById(R.id.end_checkbox_button).isShown());
		for (int i = 0; i < notes.getChildCount(); i++)
			notes.getChildAt(i).findViewById(R.id.end_checkbox_button).performClick();
		list.findViewById(R.id.action_button).performClick();
		settle();
		Dialog picker = dialog(list, "DialogSelectFolder");
		// The picker leaves out the folder the notes are already in.
		assertNull("the current folder is not offered", row(picker.findViewById(R.id.dialog_select_recycler), "Ideas"));
		pick(list, "Work");
		until(() -> db().getNote(2).getStyleId() == 2);

		assertEquals(2, db().getNote(1).getStyleId());
		assertEquals(2, db().getNote(2).getStyleId());
		// The counts follow the move: Ideas drops to 0 and Work rises to 2.
		assertEquals(0, cat("Ideas").getParentId());
		assertEquals(2, cat("Work").getParentId());
	}

	@Test
	public void premiumFolderOptionsStayLockedUnpaid() {
		Activity folders = AppStart.launch();
		Activity edit = open(folders, R.id.button_new_folder);
		edit.findViewById(R.id.subfolder_button).performClick();
		// Without the pack, both premium options open the premium dialog and their fields stay
		// hidden.
		assertNotNull(dialog(edit, "DialogPremium"));
		assertEquals(View.GONE, edit.findViewById(R.id.parent_container).getVisibility());
		dialog(edit, "DialogPremium").dismiss();
		edit.findViewById(R.id.folder_initials_container).performClick();
		assertNotNull(dialog(edit, "DialogPremium"));
		assertEquals(View.GONE, edit.findViewById(R.id.edit_initials).getVisibility());
		edit.findViewById(R.id.button_cancel).performClick();
	}

	/** A > B > C: subfolder lists follow moves and deletes, notes and children go to the parent. */
	@Test
	public void folderTreeRulesForParentsMovesAndDeletes() {
		Activity folders = premiumFolders("p_nm_subfolders");
		NoteDatabase db = db();
		Context app = RuntimeEnvironment.getApplication();
		// Builds the chain A > B > C with A at the top level.
		int a = folder(db, "A", -1), b = folder(db, "B", a), c = folder(db, "C", b);
		// encodeLabelIds lists all descendants, not just direct children: for example A gives
		// "|B|C|" and B gives "|C|".
		assertEquals("|" + b + "|" + c + "|", cat("A").encodeLabelIds());
		assertEquals("|" + c + "|", cat("B").encodeLabelIds());

		// the parent picker of B offers neither B nor what lies under it
		Intent intent = new Intent(app, ActivityEditFolder.class).putExtra("note_id", b);
		Activity edit = Robolectric.buildActivity(ActivityEditFolder.class, intent).setup().get();
		edit.findViewById(R.id.parent_container).performClick();
		View choices = dialog(edit, "DialogSelectFolder").findViewById(R.id.dialog_select_recycler);
		assertNotNull(row(choices, "A"));
		// The folder being edited and its descendants are left out of the picker, so a folder
		// cannot become its own ancestor.
		assertNull(row(choices, "B"));
		assertNull(row(choices, "C"));
		edit.findViewById(R.id.button_cancel).performClick();

		addNote(folders, "in B", "B");

		// C moves to the top: A and B drop it
		NoteItem moved = copy(CategoryCache.getCategory(c), -1);
		db.saveCategory(app, moved);
		CategoryCache.updateCategory(moved);
		assertEquals("|" + b + "|", cat("A").encodeLabelIds());
		// C's move is reflected in both ancestors, and B's list becomes the empty string.
		assertEquals("", cat("B").encodeLabelIds());

		// C goes back under B, then B is deleted: its note and C go to A
		moved = copy(CategoryCache.getCategory(c), b);
		db.saveCategory(app, moved);
		CategoryCache.updateCategory(moved);
		NoteItem gone = CategoryCache.getCategory(b);
		// Saving a category with a null name deletes it. Its note then moves to A and C is
		// reattached to A.
		gone.setName(null);
		db.saveCategory(app, gone);
		// The cache is reloaded from the database so the checks see the state after the delete.
		CategoryCache.loadCategories(db);
		assertNull(cat("B"));
		assertEquals(a, db.getNote(1).getStyleId());
		assertEquals(a, cat("C").getReminderIdValue());
		assertEquals("|" + c + "|", cat("A").encodeLabelIds());
	}

	static int folder(NoteDatabase db, String name, int parent) {
		NoteItem f = new NoteItem(name);
		// The reminder id carries the parent folder id, with -1 for the top level.
		f.setReminderId(parent);
		// saveCategory returns the new id, and it is narrowed to int.
		f.setNoteId((int) db.saveCategory(RuntimeEnvironment.getApplication(), f));
		// Cached right away, so later folder() calls and the picker see the new parent.
		CategoryCache.updateCategory(f);
		return f.getNoteId();
	}

	/**
	 * Copies only the name, id and label ids, then sets a new parent.
	 */
	static NoteItem copy(NoteItem f, int parent) {
		NoteItem m = new NoteItem(f.getName());
		m.setNoteId(f.getNoteId());
		m.setLabelIds(f.getLabelIds());
		m.setReminderId(parent);
		return m;
	}

	@Test
	public void categoryCacheSharesOneInstanceAndFallsBackToTheFirst() {
		AppStart.launch();
		settle();
		NoteItem work = CategoryCache.getCategory(2);
		assertEquals(2, CategoryCache.findIdByName("Work"));
		// An unknown id falls back to category 1, named Personal.
		assertEquals("unknown ids give category 1", "Personal", CategoryCache.getNameById(99));

		NoteItem renamed = new NoteItem("Job");
		renamed.setNoteId(2);
		renamed.setType(5);
		CategoryCache.updateCategory(renamed);
		// updateCategory changes the cached instance in place rather than replacing it, so
		// references held earlier see the new name.
		assertSame(work, CategoryCache.getCategory(2));
		assertEquals("Job", work.getName());
		assertEquals(2, CategoryCache.findIdByName("Job"));

		CategoryCache.removeCategory(renamed);
		assertEquals(-1, CategoryCache.findIdByName("Job"));
		// Once removed, id 2 falls back to category 1 as well.
		assertEquals("Personal", CategoryCache.getNameById(2));
	}
}
