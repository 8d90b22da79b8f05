package com.belrafen.notemanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.b_2;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.QueryBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs C1–C8 of the note list, each run from the start on notes made first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ListJobsTest {
	@Before
	@After
	public void resetProcessState() throws Exception {
		// Background tasks of the last screen finish before the next test's process starts.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Purchases and list filters are static: each test starts unpaid and unfiltered.
		Field recorded = b_2.class.getDeclaredField("recorded");
		recorded.setAccessible(true);
		((List<?>) recorded.get(null)).clear();
		AppSettings.archiveFilter = 0;
		AppSettings.hasReminders = AppSettings.privateOnly = AppSettings.privateFilterEnabled = false;
		AppSettings.setTagFilter(null);
		AppSettings.resetMediaFilters();
		ActivityMainList.lastScrollPosition = -1;
	}

	/** C1: notes typed in the editor show in the list, then in a grid that grows downwards. */
	@Test
	public void browseListThenGrid() {
		ActivityMainList list = allNotes(AppStart.launch());
		addNote(list, "Cherry tart", "red");
		addNote(list, "Apple pie", "sweet");
		addNote(list, "Banana bread", "soft");
		assertRows(list, "Apple pie", "Banana bread", "Cherry tart");

		// The layout setting as the settings screen saves it; back on the list it relaunches.
		AppSettings.saveBooleanSetting(list, 30, true);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		assertTrue(list.isFinishing());
		ActivityMainList grid = (ActivityMainList) AppStart.follow(AppStart.follow(list));
		assertRows(grid, "Apple pie", "Banana bread", "Cherry tart");
		// The grid fills its rows downwards; the third cell starts the second row.
		assertTrue(row(grid, "Cherry tart").getTop() > row(grid, "Apple pie").getTop());
	}

	/** C1: priority notes stand in the pinboard strip; past 30 rows, scrolling loads the next page. */
	@Test
	public void pinboardAndPaging() {
		Activity folders = AppStart.launch();
		for (int i = 0; i < 110; i++) dbNote(String.format("Note %03d", i), i == 7 ? 3 : 0, null);
		ActivityMainList list = allNotes(folders);
		RecyclerView strip = list.findViewById(R.id.pin_board);
		RecyclerView rows = list.findViewById(R.id.note_list);
		waitFor(() -> rows.getAdapter().getItemCount() == 100);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(1, strip.getAdapter().getItemCount());
		assertEquals(100, rows.getAdapter().getItemCount());
		rows.scrollToPosition(95);
		idle(100);
		drag(rows, 300, 200);
		waitFor(() -> rows.getAdapter().getItemCount() == 110);
		assertEquals(110, rows.getAdapter().getItemCount());
		// A load past the last row finds nothing; after a filter change the next page loads again.
		rows.scrollToPosition(109);
		idle(100);
		drag(rows, 300, 200);
		list.findViewById(R.id.button_filter).performClick();
		Dialog filters = dialog(list, "DialogFilters").getDialog();
		filters.findViewById(R.id.filter_archive).performClick();
		filters.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> rows.getAdapter().getItemCount() == 100);
		idle(100);
		rows.scrollToPosition(95);
		idle(100);
		drag(rows, 300, 200);
		waitFor(() -> rows.getAdapter().getItemCount() == 110);
		assertEquals(110, rows.getAdapter().getItemCount());
	}

	/** C2: search needs the search pack; with it, a query lists its matches or the no-hit state. */
	@Test
	public void searchWithPack() {
		Activity folders = AppStart.launch();
		dbNote("Apple pie", 0, null);
		dbNote("Banana bread", 0, null);
		dbNote("Pear and banana", 0, null);
		ActivityMainList list = allNotes(folders);
		list.findViewById(R.id.button_search).performClick();
		assertNotNull(dialog(list, "DialogConfirm"));
		assertEquals(View.GONE, list.findViewById(R.id.header_search).getVisibility());

		b_2.recordPurchaseForTest("p_nm_search");
		ActivityPremium.syncPurchases(list);
		AppSettings.loadSettings(list);
		list.findViewById(R.id.button_search).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.header_search).getVisibility());
		SearchView box = list.findViewById(R.id.text_searchbox);
		box.setQuery("banana", true);
		assertRows(list, "Banana bread", "Pear and banana");
		// Capitals in the query find the same notes.
		box.setQuery("BANANA", true);
		assertRows(list, "Banana bread", "Pear and banana");
		box.setQuery("kiwi", true);
		assertRows(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_res_remove_search).getVisibility());
		list.findViewById(R.id.no_res_remove_search).performClick();
		assertRows(list, "Apple pie", "Banana bread", "Pear and banana");
	}

	/** C5: dragging "alphabetical" to the top sorts by title; its sub-dialog reverses it. */
	@Test
	public void sortOrder() {
		Activity folders = AppStart.launch();
		dbNote("Apple", 0, null);
		dbNote("Banana", 2, null);
		dbNote("Cherry", 1, null);
		ActivityMainList list = allNotes(folders);
		assertRows(list, "Banana", "Cherry", "Apple");

		list.findViewById(R.id.button_reorder).performClick();
		DialogFragment reorder = dialog(list, "DialogFilters");
		RecyclerView criteria = reorder.getDialog().findViewById(R.id.dialog_reorder_recycler);
		// The row dragged from fourth to first place, as the drag callback reports it.
		criteria.getAdapter().notifyItemMoved(3, 0);
		idle(100);
		criteria.getChildAt(0).findViewById(R.id.option_subtext).performClick();
		DialogFragment alpha = dialog(list, "DialogOrderAlphabet");
		alpha.getDialog().findViewById(R.id.rb_order_desc).performClick();
		alpha.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		reorder.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertRows(list, "Cherry", "Banana", "Apple");
	}

	/** C3: tags picked in the tag search filter the list; a filter that leaves nothing offers its reset. */
	@Test
	public void filterByTagThenArchived() {
		Activity folders = AppStart.launch();
		dbNote("Work plan", 0, "|work|");
		dbNote("Home list", 0, "|home|");
		db().updateNotesField(new long[]{dbNote("Old memo", 0, "|home|")}, "archived", 1);
		ActivityMainList list = allNotes(folders);
		assertRows(list, "Home list", "Work plan");

		list.findViewById(R.id.button_filter).performClick();
		dialog(list, "DialogFilters").getDialog().findViewById(R.id.filter_tag_button).performClick();
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity tags = AppStart.follow(list);
		((ViewGroup) tags.findViewById(R.id.search_tags)).findViewWithTag("work").performClick();
		tags.findViewById(R.id.button_ok).performClick();
		shadowOf(list).receiveResult(request, shadowOf(tags).getResultCode(), null);
		dialog(list, "DialogFilters").getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertRows(list, "Work plan");
		assertEquals(R.drawable.ic_filter_on, shadowOf(((ImageView) list.findViewById(R.id.icon_filter)).getDrawable()).getCreatedFromResId());

		list.findViewById(R.id.button_filter).performClick();
		Dialog filters = dialog(list, "DialogFilters").getDialog();
		filters.findViewById(R.id.filter_archive).performClick();
		filters.findViewById(R.id.filter_archive).performClick();
		filters.findViewById(R.id.dialog_button_positive).performClick();
		assertRows(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_res_remove).getVisibility());
		list.findViewById(R.id.no_res_remove).performClick();
		assertRows(list, "Home list", "Work plan");
	}

	/** C4: a tag chip on a note brings the list back showing only that tag's notes. */
	@Test
	public void tagLinkFromNote() {
		Activity folders = AppStart.launch();
		dbNote("Work plan", 0, "|work|");
		dbNote("Work trip", 0, "|work|trip|");
		dbNote("Home list", 0, "|home|");
		ActivityMainList list = allNotes(folders);
		tap(row(list, "Work trip").findViewById(R.id.cell_note_body));
		Activity note = AppStart.follow(list);
		assertEquals(ActivityShowNote.class, note.getClass());
		click(note, "#trip");
		Intent tagLink = shadowOf(note).getNextStartedActivity();
		assertEquals(ActivityMainList.class.getName(), tagLink.getComponent().getClassName());
		// The list is brought to the front with the new intent.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(list, tagLink);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		assertRows(list, "Work trip");
	}

	/** C6: custom order needs its pack; with it a dragged note keeps its new place after OK. */
	@Test
	public void rearrangeByHand() {
		Activity folders = AppStart.launch();
		long first = dbNote("First", 0, null);
		long second = dbNote("Second", 0, null);
		long third = dbNote("Third", 0, null);
		ActivityMainList list = allNotes(folders);
		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_reorder).performClick();
		assertNotNull(dialog(list, "DialogConfirm"));
		dialog(list, "DialogConfirm").dismiss();

		b_2.recordPurchaseForTest("p_nm_custom_order");
		ActivityPremium.syncPurchases(list);
		AppSettings.loadSettings(list);
		rearrange(list, "Third", "Second", "First");
		assertRows(list, "Third", "Second", "First");
		assertEquals(View.VISIBLE, list.findViewById(R.id.footer_ok).getVisibility());
		RecyclerView rows = list.findViewById(R.id.note_list);
		View top = row(list, "Third");
		dragRow(rows, top.findViewById(R.id.cell_note_body), top.getHeight() * 1.6f);
		list.findViewById(R.id.button_ok).performClick();
		assertRows(list, "Second", "Third", "First");
		assertEquals(View.GONE, list.findViewById(R.id.footer_ok).getVisibility());
		assertEquals(asList(1L, 3L, 2L), asList(pos(first), pos(second), pos(third)));
	}

	/** C6: a reload that lands after the slide-out still shows the custom order in rearrange mode. */
	@Test
	public void rearrangeModeShowsAReloadThatLandsLate() {
		lateReload();
	}

	/** C6 in the grid: the same, for the grid's own copy of the order. */
	@Test
	public void gridRearrangeModeShowsAReloadThatLandsLate() {
		AppSettings.saveBooleanSetting(RuntimeEnvironment.getApplication(), 30, true);
		lateReload();
	}

	private static void lateReload() {
		Activity folders = AppStart.launch();
		dbNote("First", 0, null);
		dbNote("Second", 0, null);
		dbNote("Third", 0, null);
		ActivityMainList list = allNotes(folders);
		b_2.recordPurchaseForTest("p_nm_custom_order");
		ActivityPremium.syncPurchases(list);
		AppSettings.loadSettings(list);
		// A slow database: the reload waits until the rearrange mode has started.
		CountDownLatch slow = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_reorder).performClick();
		waitFor(() -> list.findViewById(R.id.footer_ok).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, list.findViewById(R.id.footer_ok).getVisibility());
		slow.countDown();
		assertRows(list, "Third", "Second", "First");
	}

	/** C7 in the grid: a long press shows a cell's own bar, whose delete icon trashes that note. */
	@Test
	public void gridLongPressTrash() {
		AppSettings.saveBooleanSetting(RuntimeEnvironment.getApplication(), 30, true);
		Activity folders = AppStart.launch();
		dbNote("Apple", 0, null);
		long banana = dbNote("Banana", 0, null);
		ActivityMainList grid = allNotes(folders);
		assertRows(grid, "Apple", "Banana");
		View cell = row(grid, "Banana");
		cell.performLongClick();
		cell.findViewById(R.id.grid_delete_icon).performClick();
		idle(200);
		grid.findViewById(R.id.button_ok).performClick();
		assertRows(grid, "Apple");
		assertTrue(db().getNote(banana).isStarred());
	}

	/** The rules under the list's queries: AND-joined clauses, paging, the tag match and the sort criteria. */
	@Test
	public void queryRules() {
		QueryBuilder query = new QueryBuilder(new String[]{"a", "b"}, "t");
		query.where("x = 1");
		query.where("");
		query.where("y = 2");
		query.offset(5);
		query.limit(10);
		query.offset(20);
		query.orderBy("a");
		query.orderBy("b");
		assertEquals("SELECT a, b FROM t WHERE (x = 1) AND (y = 2) ORDER BY a LIMIT 10 OFFSET 20", query.build());

		Activity folders = AppStart.launch();
		dbNote("Low", 1, "|ab|");
		dbNote("High", 3, "|abc|");
		dbNote("Mid", 2, "|x|ab|");
		assertEquals(asList("High", "Mid", "Low"), names(db().getNotes(null, 0, 0, false)));
		assertEquals(asList("Mid"), names(db().getNotes(null, 1, 1, false)));
		assertEquals(asList("Mid", "Low"), names(db().getNotes(asList("tags LIKE \"%|ab|%\""), 0, 0, false)));
		// Priority first, lowest first; custom order first counts only with its pack.
		AppSettings.setIntSetting(12, 1);
		AppSettings.saveFilterReorder(folders, 2, 1, 0, 3, 4, 5);
		assertEquals(asList("Low", "Mid", "High"), names(db().getNotes(null, 0, 0, false)));
		AppSettings.saveFilterReorder(folders, 5, 2, 1, 0, 3, 4);
		assertEquals(asList("Low", "Mid", "High"), names(db().getNotes(null, 0, 0, false)));
	}

	/** C7: selected notes go to the trash; there the ± toggle restores them and delete removes them. */
	@Test
	public void trashRestoreDelete() {
		Activity folders = AppStart.launch();
		long alpha = dbNote("Alpha", 0, null);
		long beta = dbNote("Beta", 0, null);
		dbNote("Gamma", 0, null);
		ActivityMainList list = allNotes(folders);
		selectAction(list, R.id.button_multi_delete, "Alpha", "Beta");
		assertRows(list, "Gamma");

		ActivityMainList trash = (ActivityMainList) AppStart.launch("changeListLayout", "folderId:int=-2");
		idle(200);
		assertRows(trash, "Alpha", "Beta");
		trash.findViewById(R.id.button_multi).performClick();
		trash.findViewById(R.id.icon_multi_shift).performClick();
		selectAction(trash, R.id.button_multi_delete, "Alpha");
		assertRows(trash, "Beta");
		assertFalse(db().getNote(alpha).isStarred());

		trash.findViewById(R.id.button_multi).performClick();
		trash.findViewById(R.id.icon_multi_shift).performClick();
		selectAction(trash, R.id.button_multi_delete, "Beta");
		dialog(trash, "DialogConfirm").getDialog().findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> db().getNote(beta) == null);
		assertNull(db().getNote(beta));
		waitFor(() -> shadowOf(trash).peekNextStartedActivity() != null);
		assertEquals(ActivityFolders.class.getName(), shadowOf(trash).getNextStartedActivity().getComponent().getClassName());
	}

	/** C7: notes picked for deletion in the trash are deleted when confirmed after the screen is recreated. */
	@Test
	public void trashDeleteAfterRecreate() {
		Activity folders = AppStart.launch();
		long alpha = dbNote("Alpha", 0, null);
		long beta = dbNote("Beta", 0, null);
		db().updateNotesField(new long[]{alpha, beta}, "trashed", 1);
		ActivityMainList trash = (ActivityMainList) AppStart.launch("changeListLayout", "folderId:int=-2");
		assertRows(trash, "Alpha", "Beta");
		selectAction(trash, R.id.button_multi_delete, "Alpha", "Beta");
		dialog(trash, "DialogConfirm");
		ActivityMainList turned = AppStart.turn(trash);
		dialog(turned, "DialogConfirm").getDialog().findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> db().getNote(alpha) == null && db().getNote(beta) == null);
		assertNull(db().getNote(alpha));
		assertNull(db().getNote(beta));
	}

	/** C7: archive (the pinned strip follows), move to another folder, make private behind a new password. */
	@Test
	public void archiveMovePrivate() {
		Activity folders = AppStart.launch();
		dbNote("Pinned", 2, null);
		long gamma = dbNote("Gamma", 0, null);
		long delta = dbNote("Delta", 0, null);
		ActivityMainList list = allNotes(folders);
		assertRows(list, "Pinned", "Delta", "Gamma");
		assertEquals(View.VISIBLE, list.findViewById(R.id.pin_board).getVisibility());
		selectAction(list, R.id.button_multi_archive, "Pinned");
		assertRows(list, "Delta", "Gamma");
		assertEquals(View.GONE, list.findViewById(R.id.pin_board).getVisibility());

		selectAction(list, R.id.button_multi_move, "Gamma");
		Dialog move = dialog(list, "DialogSelectFolder").getDialog();
		RecyclerView target = move.findViewById(R.id.dialog_select_recycler);
		target.findViewHolderForAdapterPosition(1).itemView.performClick();
		int folder = (Integer) target.findViewHolderForAdapterPosition(1).itemView.getTag();
		move.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> db().getNote(gamma).getStyleId() == folder);
		assertEquals(folder, db().getNote(gamma).getStyleId());

		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_private).performClick();
		password(list, "secret12");
		password(list, "secret12");
		waitFor(() -> AppSettings.privateFilterEnabled);
		assertTrue(AppSettings.privateFilterEnabled);
		select(list, "Delta");
		list.findViewById(R.id.button_ok).performClick();
		waitFor(() -> db().getNote(delta).isPinned());
		assertTrue(db().getNote(delta).isPinned());
	}

	/** C8: in the trash, the add button empties it and the user goes back to the folders. */
	@Test
	public void emptyTrash() {
		Activity folders = AppStart.launch();
		long kept = dbNote("Kept", 0, null);
		long gone = dbNote("Gone", 0, null);
		db().updateNotesField(new long[]{gone}, "trashed", 1);
		ActivityMainList trash = (ActivityMainList) AppStart.launch("changeListLayout", "folderId:int=-2");
		assertRows(trash, "Gone");
		trash.findViewById(R.id.button_add).performClick();
		dialog(trash, "DialogConfirm").getDialog().findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> shadowOf(trash).peekNextStartedActivity() != null);
		assertEquals(ActivityFolders.class.getName(), shadowOf(trash).getNextStartedActivity().getComponent().getClassName());
		assertNull(db().getNote(gone));
		assertNotNull(db().getNote(kept));
	}

	/** Private notes stay hidden until a password is set twice alike; then the filter can show only them. */
	@Test
	public void privateFilterBehindPassword() {
		Activity folders = AppStart.launch();
		db().updateNotesField(new long[]{dbNote("Diary", 0, null)}, "private", 1);
		dbNote("Todo", 0, null);
		ActivityMainList list = allNotes(folders);
		assertRows(list, "Todo");
		list.findViewById(R.id.button_filter).performClick();
		assertEquals(View.GONE, dialog(list, "DialogFilters").getDialog().findViewById(R.id.filter_private).getVisibility());
		dialog(list, "DialogFilters").dismiss();

		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_private).performClick();
		password(list, "secret12");
		password(list, "secret99");
		assertFalse(AppSettings.privateFilterEnabled);
		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_private).performClick();
		password(list, "secret12");
		password(list, "secret12");
		waitFor(() -> AppSettings.privateFilterEnabled);
		assertTrue(AppSettings.privateFilterEnabled);
		list.findViewById(R.id.button_cancel).performClick();
		assertRows(list, "Diary", "Todo");

		list.findViewById(R.id.button_filter).performClick();
		Dialog filters = dialog(list, "DialogFilters").getDialog();
		filters.findViewById(R.id.filter_private).performClick();
		filters.findViewById(R.id.dialog_button_positive).performClick();
		assertRows(list, "Diary");
	}

	/** C1: a row held for a second opens the editor; back on the list the row shows the edit. */
	@Test
	public void holdToEditRefreshesRow() {
		Activity folders = AppStart.launch();
		dbNote("Alpha", 0, null);
		ActivityMainList list = allNotes(folders);
		View body = row(list, "Alpha").findViewById(R.id.cell_note_body);
		long t = SystemClock.uptimeMillis();
		body.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(900);
		try { Thread.sleep(1100); } catch (InterruptedException e) { }
		body.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity edit = AppStart.follow(list);
		assertEquals(ActivityAddNote.class, edit.getClass());
		((EditText) edit.findViewById(R.id.note_title)).setText("Alpha edited");
		edit.findViewById(R.id.button_ok).performClick();
		waitFor(edit::isFinishing);
		shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		assertRows(list, "Alpha edited");
	}

	static ActivityMainList allNotes(Activity folders) {
		String allNotes = folders.getString(R.string.all_notes);
		waitFor(() -> find(folders.getWindow().getDecorView(), allNotes) != null);
		ActivityMainList list = (ActivityMainList) AppStart.follow(click(folders, allNotes));
		idle(200);
		return list;
	}

	static long pos(long id) {
		return db().getNote(id).getLastAccessed();
	}

	static List<String> names(List<NoteModel> notes) {
		List<String> names = new ArrayList<>();
		for (NoteModel note : notes) names.add(note.getTitle());
		return names;
	}

	static NoteDatabase db() {
		return NoteDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A saved note, written as the editor's save task writes it. */
	static long dbNote(String title, int priority, String tags) {
		NoteModel note = new NoteModel();
		note.setTitle(title);
		SparseArray<String> text = new SparseArray<>();
		text.put(0, "");
		note.setPageTexts(text);
		note.setStatus(priority);
		note.setTagsRaw(tags);
		note.setStyle(CategoryCache.getCategory(1));
		AppSettings.setDbEmpty(RuntimeEnvironment.getApplication(), false);
		return db().insertNote(note);
	}

	static DialogFragment dialog(Activity screen, String tag) {
		waitFor(() -> ((ActivityMainList) screen).getSupportFragmentManager().findFragmentByTag(tag) != null);
		idle(100);
		return (DialogFragment) ((ActivityMainList) screen).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Waits until the rows on screen show these titles, top to bottom (at most 5 s). */
	static void assertRows(ActivityMainList list, String... expected) {
		waitFor(() -> titles(list).equals(asList(expected)));
		assertEquals(asList(expected), titles(list));
	}

	/** Titles of the rows on screen, top to bottom. */
	static List<String> titles(ActivityMainList list) {
		idle(20);
		return rowsNow(list);
	}

	static List<String> rowsNow(ActivityMainList list) {
		RecyclerView rv = list.findViewById(AppSettings.gridLayout ? R.id.note_grid : R.id.note_list);
		int id = AppSettings.gridLayout ? R.id.grid_title : R.id.cell_note_small_title;
		TreeMap<Integer, String> rows = new TreeMap<>();
		if (rv.getVisibility() == View.VISIBLE)
			for (int i = 0; i < rv.getChildCount(); i++) {
				View row = rv.getChildAt(i);
				rows.put(rv.getChildAdapterPosition(row), ((TextView) row.findViewById(id)).getText().toString());
			}
		return new ArrayList<>(rows.values());
	}

	/** A finger drag on a view, dy pixels upwards. */
	static void drag(View view, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50, y - dy * i / 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y - dy, 0));
		idle(300);
	}

	/** Opens the action bar, picks an action and ticks the rows with these titles. */
	static void selectAction(ActivityMainList list, int action, String... titles) {
		if (list.findViewById(R.id.multiselect_container).getVisibility() != View.VISIBLE)
			list.findViewById(R.id.button_multi).performClick();
		list.findViewById(action).performClick();
		idle(300);
		select(list, titles);
		list.findViewById(R.id.button_ok).performClick();
		idle(300);
	}

	/** Ticks the rows with these titles once they show their selection boxes. */
	static void select(ActivityMainList list, String... titles) {
		for (String title : titles) {
			waitFor(() -> rowOrNull(list, title) != null && rowOrNull(list, title).findViewById(R.id.end_checkbox_button).getVisibility() == View.VISIBLE);
			row(list, title).findViewById(R.id.cell_note_body).performClick();
		}
	}

	/**
	 * Opens the action bar and its custom-order button. The list reloads in custom order (these
	 * titles), and the rearrange mode starts when the bar's slide-out ends, before or after the reload.
	 */
	static void rearrange(ActivityMainList list, String... order) {
		list.findViewById(R.id.button_multi).performClick();
		list.findViewById(R.id.button_multi_reorder).performClick();
		for (int i = 0; i < 500 && !rowsNow(list).equals(asList(order)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
		waitFor(() -> list.findViewById(R.id.footer_ok).getVisibility() == View.VISIBLE);
		idle(200);
	}

	/** Types a password in the open password dialog and confirms it. */
	static void password(ActivityMainList list, String text) {
		Dialog pwd = dialog(list, "DialogPwd").getDialog();
		((EditText) pwd.findViewById(R.id.dialog_pwd_edit)).setText(text);
		pwd.findViewById(R.id.dialog_button_positive).performClick();
		idle(300);
	}

	/** The row (list) or cell (grid) showing this title, once it is on screen. */
	static View row(ActivityMainList list, String title) {
		waitFor(() -> rowOrNull(list, title) != null);
		View row = rowOrNull(list, title);
		if (row == null) throw new AssertionError("no row " + title);
		return row;
	}

	static View rowOrNull(ActivityMainList list, String title) {
		RecyclerView rv = list.findViewById(AppSettings.gridLayout ? R.id.note_grid : R.id.note_list);
		int id = AppSettings.gridLayout ? R.id.grid_title : R.id.cell_note_small_title;
		for (int i = 0; i < rv.getChildCount(); i++)
			if (title.equals(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString()))
				return rv.getChildAt(i);
		return null;
	}

	/** A finger tap on a view. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(100);
	}

	/** Presses a row's body and drags it dy pixels down the list, step by step, then lets go. */
	static void dragRow(RecyclerView rv, View body, float dy) {
		int[] at = new int[2], origin = new int[2];
		body.getLocationInWindow(at);
		rv.getLocationInWindow(origin);
		float x = at[0] - origin[0] + body.getWidth() / 2f, y = at[1] - origin[1] + body.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(100);
		for (int i = 1; i <= 10; i++) {
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
			idle(40);
		}
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle(300);
		// A drawn frame ends the drop animation, as the screen would.
		rv.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
	}

	static Activity click(Activity screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		return screen;
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) idle(20);
	}

	/** Runs the main looper for ms of app time, giving background tasks real time to finish. */
	static void idle(int ms) {
		for (int i = 0; i < ms / 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a note in the editor opened by the list's add button and saves it. */
	static void addNote(ActivityMainList list, String title, String text) {
		list.findViewById(R.id.button_add).performClick();
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity add = AppStart.follow(list);
		((EditText) add.findViewById(R.id.note_title)).setText(title);
		((EditText) add.findViewById(R.id.section_text)).setText(text);
		add.findViewById(R.id.button_ok).performClick();
		waitFor(add::isFinishing);
		shadowOf(list).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle(300);
	}
}
