/*
 * Drives the note editor and the note screen under Robolectric the way a person would: it launches
 * the app through AppStart, taps views found by their text or id, fills fields, and answers
 * dialogs looked up by fragment tag. Notes are built only through the editor, and save hands the
 * editor's result back to the screen that opened it. The tests then check the stored rows through
 * NoteDatabase (getNote, noteCount, categoryCount) and the text each screen shows. The helpers are
 * meant to run in order (newNote, type and addItems, save, listAfterSave, openRow), with idle
 * advancing the main looper between steps so posted work runs. Packs are bought with buy and
 * cleared by consumePurchases around every test, and the Gallery provider serves generated
 * pictures for the content URIs the picker returns.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.g;
import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.FullscreenImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs B1–B10: the note editor and the note screen, run from the start on notes typed in the editor. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

	/** Purchases live in the billing stand-in's static list: consume them before and after each test. */
	@Before
	@After
	public void consumePurchases() {
		// This runs both before and after every test. For each entry the client lists under
		// "inapp", client.a is called with that entry's d() value and a callback that ignores both
		// of its arguments.
		b_2 client = b_2.a(RuntimeEnvironment.getApplication()).a();
		for (g purchase : client.a("inapp").a())
			client.a(purchase.d(), (code, token) -> { });
	}

	// ---- a person's steps ----

	/** Lets time pass between two steps, as a person's taps are apart. */
	static void idle() {
		// idleFor moves the looper's clock on by 500 ms and runs every task due in that window,
		// delayed posts included. One call can therefore fire timers or animations that a real tap
		// gap would let finish.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Polls the condition up to 100 times. Each round advances the looper 500 ms of simulated time
	 * and sleeps 20 ms of real time, so work on background threads can post its result. On timeout
	 * it returns quietly, which is why callers assert the same condition again after waiting. In
	 * the worst case that is 100 rounds, 50 s of looper time and a little over 2 s of wall time.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the polling early instead of failing the test, and the catch
				// leaves the thread's interrupt flag cleared.
				break;
			}
		}
	}

	/**
	 * Order matters here: the purchase is recorded first, syncPurchases then applies it through
	 * the given activity, and AppSettings is reloaded last so the static settings are read after
	 * the sync.
	 */
	static void buy(Activity activity, String sku) {
		b_2.recordPurchaseForTest(sku);
		ActivityPremium.syncPurchases(activity);
		AppSettings.loadSettings(activity);
	}

	/**
	 * Depth-first search in child index order. It returns the first TextView, or subclass such as
	 * EditText, CheckBox or Button, whose text matches exactly, and null if none does.
	 * contentEquals compares characters only, so styled Spanned text still matches its plain
	 * string. Visibility is not checked, so a hidden view can be found before a visible one.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the text, or the nearest parent that takes the tap. */
	static void tap(View root, String text) {
		// assertNotNull uses the searched text as its message, so a failed lookup names what was
		// missing.
		View view = find(root, text);
		assertNotNull(text, view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		// The loop stops at the first ancestor with a click listener. At the window's root the
		// parent is no longer a View, and there performClick may find no listener to run.
		view.performClick();
		idle();
	}

	/**
	 * Searches the whole window of the activity, not the content view only, so ids in the action
	 * bar or decor are found too.
	 */
	static void tap(Activity screen, int id) {
		tap(screen.getWindow().getDecorView(), id);
	}

	static void tap(View root, int id) {
		// No walk up the parents here: the view with the id is clicked itself. An absent id yields
		// null and a NullPointerException.
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Dialogs sit in their own window, so their views are not found from the activity's decor
	 * view. The idle first lets the fragment transaction from the previous tap commit; without it
	 * findFragmentByTag may still return null.
	 */
	static View dialog(FragmentActivity screen, String tag) {
		idle();
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		// The dialog's own decor view is returned so that find and tap search only inside the
		// dialog.
		return dialog.getDialog().getWindow().getDecorView();
	}

	static String screenText(Activity screen) {
		// Tests only search this description with contains, so its exact layout is not relied on.
		return AppStart.describe(screen);
	}

	static ActivityAddNote newNote(Activity folders) {
		// The click goes straight to the button; AppStart.follow then supplies the screen the
		// folder screen started, and the cast fails with ClassCastException if that is not the
		// editor.
		folders.findViewById(R.id.button_new_note).performClick();
		return (ActivityAddNote) AppStart.follow(folders);
	}

	/**
	 * setText fires the field's text watchers. The tag field relies on this: one call with "home,"
	 * is how the tests close a tag.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Each item adds a row with the add button and then writes into child 1 of the last row.
	 * Elsewhere the tests treat child 0 as the tick box and child 2 as the row's delete button.
	 * With no items nothing is added.
	 */
	static void addItems(ActivityAddNote editor, String... items) {
		LinearLayout list = editor.findViewById(R.id.checklist_container);
		for (String item : items) {
			tap(editor, R.id.note_add_checkitem);
			((EditText) row(list, list.getChildCount() - 1).getChildAt(1)).setText(item);
		}
	}

	static LinearLayout row(ViewGroup list, int index) {
		return (LinearLayout) list.getChildAt(index);
	}

	/** Presses OK and hands the editor's result back to the screen that opened it. */
	static void save(Activity opener, ActivityAddNote editor) {
		// The OK button is clicked directly rather than through tap, and the wait that follows
		// lets a save that finishes on a later looper turn complete.
		editor.findViewById(R.id.button_ok).performClick();
		waitFor(editor::isFinishing);
		// A save that never finishes the editor fails here rather than later, with a confusing
		// missing result.
		assertTrue(editor.isFinishing());
		// The editor's launch intent is given as the request, so the shadow can match it to the
		// opener's startActivityForResult call and deliver the right request code, result code and
		// data.
		Shadows.shadowOf(opener).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(),
				Shadows.shadowOf(editor).getResultIntent());
	}

	/** Types a note in the folder screen's editor and returns the list the saved note leads to. */
	static Activity typeNote(Activity folders, String title, String text, String... items) {
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, title);
		// activeSectionEdit is the text field of the section being edited, which on a new note is
		// the first one.
		editor.activeSectionEdit.setText(text);
		addItems(editor, items);
		save(folders, editor);
		// Returns the list screen only, so callers that need the note screen go on with openRow.
		return listAfterSave(folders, title);
	}

	/** The folder list that the folder screen opens after a save, once it shows the note. */
	static Activity listAfterSave(Activity folders, String title) {
		// The list may load its notes after it is created, so this polls until the title appears.
		// It does not assert; callers check the text themselves.
		Activity list = AppStart.follow(folders);
		waitFor(() -> screenText(list).contains(title));
		return list;
	}

	/** Taps a list row, the way the row's touch listener takes it. */
	static ActivityShowNote openRow(Activity list, String title) {
		View view = find(list.getWindow().getDecorView(), title);
		assertNotNull(screenText(list), view);
		while (view.getId() != R.id.cell_note_body) view = (View) view.getParent();
		long now = SystemClock.uptimeMillis();
		// Down and up are sent at the same point (5, 5), relative to the row, 80 ms apart. That
		// gives a short tap without movement rather than a long press or a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 5, 5, 0));
		ActivityShowNote show = (ActivityShowNote) AppStart.follow(list);
		// The note screen loads its note after it starts; tests read show.note and the screen text
		// only once it is set.
		waitFor(() -> show.note != null);
		return show;
	}

	/**
	 * Builds a fresh app, types a note with the given items into the default folder's editor,
	 * saves it and opens its row.
	 */
	static ActivityShowNote openNewNote(String title, String text, String... items) {
		return openRow(typeNote(AppStart.launch(), title, text, items), title);
	}

	static NoteDatabase db() {
		// Every helper reads through this one instance, so the checks see the same data the app
		// writes.
		return NoteDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	static int noteCount() {
		// Counts every row in Note, whatever its flags: a trashed or archived note still counts
		// until it is deleted for good. The try-with-resources closes the cursor.
		try (Cursor c = db().getReadableDatabase().rawQuery("SELECT _id FROM Note", null)) {
			return c.getCount();
		}
	}

	static int categoryCount(int id, String column) {
		// The id is bound as an argument, but the column name is pasted into the SQL, so only the
		// known column names numTotal and numArchived are passed.
		try (Cursor c = db().getReadableDatabase().rawQuery("SELECT " + column + " FROM Cats WHERE _id = ?",
				new String[]{String.valueOf(id)})) {
			// If no Cats row has that id, moveToFirst returns false and getInt then throws instead
			// of returning 0.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * Renders one page's checklist in stored order as space-separated entries. For example, jam
	 * unticked then eggs ticked gives "[ ]jam [x]eggs". A page with no checklist list makes the
	 * loop throw a NullPointerException, which is why one test asserts non-null before calling
	 * this.
	 */
	static String items(NoteModel note, int page) {
		StringBuilder out = new StringBuilder();
		for (CheckItem item : note.getItemsByPage().get(page))
			out.append(item.isChecked() ? "[x]" : "[ ]").append(item.getText()).append(' ');
		return out.toString().trim();
	}

	/** An app that accepts ACTION_SEND of this type, so the share chooser has a target. */
	static void installShareTarget(String action, String type) throws Exception {
		// A made-up component in the shadow package manager. Together with its filter it lets the
		// share chooser resolve at least one target.
		ComponentName app = new ComponentName("com.example.mail", "com.example.mail.Send");
		IntentFilter filter = new IntentFilter(action);
		filter.addDataType(type);
		// Implicit intents sent through startActivity carry CATEGORY_DEFAULT, and a filter matches
		// only if it lists every category of the intent, so the filter needs it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		// Calling this twice for different types adds a second filter to the same component, so
		// one target can accept both text and images.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	static Intent sharedIntent(Activity screen) {
		// Takes the next entry from the shadow's queue of started activities. The editor or note
		// screen is expected to wrap its send intent in a chooser, and that chooser is what comes
		// out first.
		Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull("no chooser", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent as EXTRA_INTENT, and that inner intent is
		// returned.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** A gallery app's provider: pictures and clips it hands out by content URI. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// The type comes from the last path segment alone: for example, clip.mp4 gives
			// "video/mp4" and beach.png or sea.png gives "image/png".
			return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/png";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only getType and openFile do work here; queries and writes return null or zero.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		/** Each item is a 64x48 picture. */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Each open writes a new blank 64x48 PNG into the cache, named after the last path
			// segment. The mode is ignored, and even clip.mp4 holds PNG bytes; the tests that pick
			// that clip give the media metadata shadow a frame for its URI.
			File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so a write failure is reported as
				// one with the same message.
				throw new FileNotFoundException(e.getMessage());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	// ---- B1: create a note ----

	/** B1: text, checklist, tags, priority and folder typed in the editor are saved and listed in that folder. */
	@Test
	public void createNoteWithChecklistTagsPriorityAndFolder() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		// The leading and trailing spaces are there to check that the title is trimmed to
		// "Groceries" on save.
		type(editor, R.id.note_title, "  Groceries ");
		editor.activeSectionEdit.setText("for the weekend");
		addItems(editor, "eggs", "bread", "jam");
		LinearLayout list = editor.findViewById(R.id.checklist_container);
		((CheckBox) row(list, 0).getChildAt(0)).setChecked(true);
		row(list, 1).getChildAt(2).performClick(); // removes "bread"
		idle();
		// Each call ends with a comma, so the field's watcher turns it into a tag and clears the
		// field before the next call.
		type(editor, R.id.note_tags_edit, "home,");
		type(editor, R.id.note_tags_edit, "shop,");
		tap(editor, R.id.note_priority);
		// The fourth entry of the priority array is chosen by its text. The status stored for the
		// note is its index, 3.
		tap(dialog(editor, "DialogOptions"), editor.getResources().getStringArray(R.array.priority)[3]);
		// Tapping the folder row opens the folder choice dialog, where "Work" is picked and
		// confirmed.
		tap(editor, R.id.parent_container);
		View folderDialog = dialog(editor, "DialogSelectFolder");
		tap(folderDialog, "Work");
		tap(folderDialog, R.id.dialog_button_positive);
		assertEquals("Work", ((TextView) editor.findViewById(R.id.parent_name)).getText().toString());
		save(folders, editor);

		Activity work = listAfterSave(folders, "Groceries");
		// In the data this test starts from, Work has id 2. The list's folderId, the note's style
		// id and the Cats row counted below all come out as 2.
		assertEquals(2, work.getIntent().getIntExtra("folderId", 0));
		assertTrue(screenText(work), screenText(work).contains("for the weekend"));
		assertEquals(1, noteCount());
		NoteModel note = db().getNote(1);
		assertEquals("Groceries", note.getTitle());
		assertEquals("for the weekend", note.getFirstText());
		// Ticked items are listed after the others (checkedAtBottom is on by default).
		assertEquals("[ ]jam [x]eggs", items(note, 0));
		assertEquals("|home|shop|", note.getTagsRaw());
		assertEquals(3, note.getStatus());
		assertEquals(2, note.getStyleId());
		assertEquals(1, categoryCount(2, "numTotal"));
	}

	/** B1: back in the editor saves the note as OK does; the folder screen then lists it. */
	@Test
	public void backKeySavesTheNote() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Errands");
		// Back goes through the same save path as OK; the result is then handed to the folder
		// screen by hand, as save does.
		editor.onBackPressed();
		waitFor(editor::isFinishing);
		Shadows.shadowOf(folders).receiveResult(editor.getIntent(), Shadows.shadowOf(editor).getResultCode(),
				Shadows.shadowOf(editor).getResultIntent());
		assertTrue(screenText(listAfterSave(folders, "Errands")).contains("Errands"));
		assertEquals(1, noteCount());
	}

	/** B1: a private note needs a password, set twice the first time; a reminder comes from its dialog. */
	@Test
	public void createPrivateNoteWithReminder() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Bank");
		tap(editor, R.id.note_private);
		View pwd = dialog(editor, "DialogPwd");
		((EditText) pwd.findViewById(R.id.dialog_pwd_edit)).setText("short");
		// The dialog stays up, so the same view tree is filled again.
		tap(pwd, R.id.dialog_button_positive); // fewer than 8 characters: ignored
		assertFalse(editor.isPrivate);
		((EditText) pwd.findViewById(R.id.dialog_pwd_edit)).setText("secret123");
		// A valid first entry makes the editor show the password dialog again for the
		// confirmation. dialog() idles first, so the new instance is looked up after it is shown.
		pwd.findViewById(R.id.dialog_button_positive).performClick();
		pwd = dialog(editor, "DialogPwd");
		((EditText) pwd.findViewById(R.id.dialog_pwd_edit)).setText("secret123");
		pwd.findViewById(R.id.dialog_button_positive).performClick();
		// The private flag is set only after both entries agree; AppSettings.passwordSet records
		// that a password now exists.
		waitFor(() -> editor.isPrivate);
		assertTrue(AppSettings.passwordSet);
		assertEquals(editor.getString(R.string.private_note), ((TextView) editor.findViewById(R.id.note_private)).getText().toString());

		tap(editor, R.id.note_add_reminder);
		View reminder = dialog(editor, "DialogReminder");
		((EditText) reminder.findViewById(R.id.mins)).setText("30");
		tap(reminder, R.id.dialog_button_positive);
		save(folders, editor);

		NoteModel note = db().getNote(1);
		// As the assertions show, a saved reminder leaves the note pinned with an origin time.
		assertTrue(note.isPinned());
		assertTrue(note.hasOrigin());
		long inHalfAnHour = System.currentTimeMillis() + 30 * 60_000L;
		// The allowed gap is two minutes either side of now plus 30 minutes, which covers the
		// looper time the idle calls add and any rounding of the reminder.
		assertTrue(Math.abs(note.getOrigin().getTime() - inHalfAnHour) < 120_000L);
	}

	/** Save rules: an empty new note is dropped; blank checklist rows are left out; a drag in the reorder dialog sets the order, and a row's delete button still works after it. */
	@Test
	public void emptyNoteBlankItemsAndChecklistOrder() throws Exception {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		// A blank title and a single blank item count as empty, so OK cancels instead of saving.
		type(editor, R.id.note_title, "   ");
		addItems(editor, " ");
		tap(editor, R.id.button_ok);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(editor).getResultCode());
		assertEquals(0, noteCount());

		editor = newNote(folders);
		// The "" row is dropped when the reorder dialog builds its rows, which leaves three of
		// them.
		addItems(editor, "one", "", "two", "three");
		tap(editor, R.id.checklist_reorder);
		View reorder = dialog(editor, "DialogOptions");
		RecyclerView rows = reorder.findViewById(R.id.dialog_reorder_recycler);
		assertEquals(3, rows.getAdapter().getItemCount());
		// Without measure and layout the recycler has no bound view holders, and
		// findViewHolderForAdapterPosition would return null.
		rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 1200);
		// The drag as ItemTouchHelper reports it: row 0 moved onto row 1.
		Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
		callback.setAccessible(true);
		ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(rows.getItemDecorationAt(0));
		RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
		RecyclerView.ViewHolder second = rows.findViewHolderForAdapterPosition(1);
		// onMove reorders the adapter and onMoved follows, in the order ItemTouchHelper calls
		// them, so rows 0 and 1 swap: two, one, three.
		assertTrue(drag.onMove(rows, first, second));
		drag.onMoved(rows, first, 0, second, 1, 0, 0);
		idle();
		tap(reorder, R.id.dialog_button_positive);
		assertEquals(3, ((LinearLayout) editor.findViewById(R.id.checklist_container)).getChildCount());
		LinearLayout list = editor.findViewById(R.id.checklist_container);
		// The delete button must still remove the right row after the reorder. Row 2 is "three",
		// and adding it again puts it back at the end.
		row(list, 2).getChildAt(2).performClick(); // deletes "three", then it is typed again
		idle();
		assertEquals(2, list.getChildCount());
		addItems(editor, "three");
		save(folders, editor);
		NoteModel note = db().getNote(1);
		// The saved order is the dragged one: two, one, then three.
		assertEquals("[ ]two [ ]one [ ]three", items(note, 0));
		assertFalse(note.hasTitle());
	}

	/** The reorder dialog keeps its rows when the editor is recreated while it is open. */
	@Test
	public void reorderDialogSurvivesATurn() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		addItems(editor, "one", "two");
		tap(editor, R.id.checklist_reorder);
		dialog(editor, "DialogOptions");
		// AppStart.turn gives the recreated editor. The dialog is looked up again on the new
		// activity, and it must still hold both rows.
		ActivityAddNote turned = AppStart.turn(editor);
		View reorder = dialog(turned, "DialogOptions");
		RecyclerView rows = reorder.findViewById(R.id.dialog_reorder_recycler);
		assertEquals(2, rows.getAdapter().getItemCount());
		tap(reorder, R.id.dialog_button_positive);
		// The result still goes to the folder screen that opened the first editor instance.
		save(folders, turned);
		assertEquals("[ ]one [ ]two", items(db().getNote(1), 0));
	}

	/** Save rules for tags: a comma closes a tag, a tapped tag is removed, text left in the field is a tag. */
	@Test
	public void tagsAreClosedByCommaRemovedByTapAndTakenFromTheField() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Tags");
		type(editor, R.id.note_tags_edit, "work,");
		type(editor, R.id.note_tags_edit, "say \"hi\",");
		type(editor, R.id.note_tags_edit, "old,");
		// Each comma both closes the tag and empties the field.
		assertEquals("", ((EditText) editor.findViewById(R.id.note_tags_edit)).getText().toString());
		// Closed tags show in the tag container with a leading "#"; tapping one removes it.
		tap(editor.findViewById(R.id.note_tag_container), "#old");
		// No comma this time, so "late" stays in the field and only becomes a tag when the note is
		// saved.
		type(editor, R.id.note_tags_edit, "late");
		save(folders, editor);
		// In the stored tag both straight quotes of say "hi" come out as the same character,
		// U+201C.
		assertEquals("|work|say \u201Chi\u201C|late|", db().getNote(1).getTagsRaw());
	}

	/** Sections and media beyond pictures are premium; bought, sections are saved compacted with their media. */
	@Test
	public void sectionsAndOnlinePicturesArePremium() {
		Activity folders = AppStart.launch();
		// The permission is granted up front so that the media buttons do not stop at a permission
		// request.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityAddNote editor = newNote(folders);
		tap(editor, R.id.note_add_section);
		// Without the sections pack the add button shows a confirm dialog; the negative button
		// dismisses it.
		tap(dialog(editor, "DialogConfirm"), R.id.dialog_button_negative);
		tap(editor, R.id.media_video);
		// The video button first shows the image disclaimer and only then the premium confirm for
		// the missing pack.
		tap(dialog(editor, "DialogInfo"), R.id.dialog_button_positive); // the image disclaimer, once
		tap(dialog(editor, "DialogConfirm"), R.id.dialog_button_negative);
		tap(editor, R.id.media_online_pic);
		assertTrue(editor.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("DialogOnlineMedia"));
		// None of the refused actions added a section.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.sections_container)).getChildCount());
		// Cancel closes the editor without a result for the folder screen, so nothing is saved.
		tap(editor, R.id.button_cancel);
		assertTrue(editor.isFinishing());

		buy(folders, "p_nm_sections");
		buy(folders, "p_nm_online_pictures");
		editor = newNote(folders);
		type(editor, R.id.note_title, "Trip");
		editor.activeSectionEdit.setText("first");
		tap(editor, R.id.note_add_section);
		// After this there are three sections: "first", an empty one, and "third" typed next.
		tap(editor, R.id.button_add_section);
		ViewGroup sections = editor.findViewById(R.id.sections_container);
		assertEquals(3, sections.getChildCount());
		((EditText) sections.getChildAt(2).findViewById(R.id.section_text)).setText("third");
		// The online picture button of the first section is used, so both URLs belong to page 0.
		tap(sections.getChildAt(0), R.id.media_online_pic);
		View online = dialog(editor, "DialogOnlineMedia");
		((EditText) online.findViewById(R.id.dialog_url_edit)).setText("https://example.com/a.png");
		((EditText) online.findViewById(R.id.dialog_url_edit1)).setText("https://example.com/b.png");
		tap(online, R.id.dialog_button_positive);
		save(folders, editor);

		NoteModel note = db().getNote(1);
		// The empty middle section is dropped and "third" becomes the second page.
		assertEquals(2, note.getPageCount());
		assertEquals("first", note.getPageTexts().get(0));
		assertEquals("third", note.getPageTexts().get(1));
		assertEquals(Arrays.asList("https://example.com/a.png", "https://example.com/b.png"), note.getUrisByPage().get(0));
		// Each online picture is stored with selection value 3. Picked pictures get 10 and picked
		// clips 11 in the other tests.
		assertEquals(Arrays.asList(3, 3), note.getSelectionsByPage().get(0));
	}

	/** A new note "Holiday" in the editor, with a picture picked from the gallery. */
	static ActivityAddNote holidayWithPicture(Activity folders) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Registers the Gallery provider so the picked content URI can be opened.
		Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Holiday");
		tap(editor, R.id.media_camera);
		// The picture disclaimer appears before the picker is started, and pick then answers the
		// picker.
		tap(dialog(editor, "DialogInfo"), R.id.dialog_button_positive);
		pick(editor, Intent.ACTION_PICK, "content://com.example.gallery/beach.png");
		return editor;
	}

	/** B1 media: a picture comes from the picker; video and mosaic layouts need their packs; a picked clip opens as a video. */
	@Test
	public void attachPictureVideoAndMosaicLayout() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = holidayWithPicture(folders);
		// Without the media pack the video button shows the premium dialog instead of a picker.
		tap(editor, R.id.media_video);
		assertTrue(editor.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
		tap(dialog(editor, "DialogConfirm"), R.id.dialog_button_negative); // the media pack is not owned

		buy(editor, "p_nm_mmedia");
		buy(editor, "p_nm_mosaics");
		tap(editor, R.id.media_video);
		Uri clip = Uri.parse("content://com.example.gallery/clip.mp4");
		// Gives the media metadata shadow a frame for the clip's URI, so the editor can make a
		// thumbnail for it.
		ShadowMediaMetadataRetriever.addFrame(editor, clip, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		pick(editor, Intent.ACTION_PICK, clip.toString());
		// The second media cell gets its click listener only once the clip has been added. The
		// wait covers work that finishes off the main thread.
		waitFor(() -> ((ViewGroup) editor.findViewById(R.id.section_multiple_photo_container)).getChildAt(1).hasOnClickListeners());
		((ViewGroup) editor.findViewById(R.id.section_multiple_photo_container)).getChildAt(1).performClick();
		// Clicking the clip cell starts a chooser whose inner intent has the Gallery's type for
		// the clip, "video/mp4".
		assertEquals("video/mp4", sharedIntent(editor).getType());
		tap(editor, R.id.section_mosaic_layout_icon);
		// The mosaic layout list is a recycler inside the dialog tagged "DialogReorder". It is
		// measured and laid out so that its cells exist before the second one is clicked.
		View layouts = dialog(editor, "DialogReorder");
		RecyclerView cells = layouts.findViewById(R.id.dialog_layouts_recycler);
		cells.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		cells.layout(0, 0, 600, 1200);
		cells.getChildAt(1).performClick();
		tap(layouts, R.id.dialog_button_positive);
		save(folders, editor);

		NoteModel note = db().getNote(1);
		assertEquals(Arrays.asList("content://com.example.gallery/beach.png", "content://com.example.gallery/clip.mp4"),
				note.getUrisByPage().get(0));
		// The picture is stored with 10 and the clip with 11, in the order they were added.
		assertEquals(Arrays.asList(10, 11), note.getSelectionsByPage().get(0));
		// Picking the second layout cell stores "b" as page 0's label.
		assertEquals("b", note.getPageLabel(0));
	}

	/** J3: a picked picture shows its thumbnail on the note screen; a tap opens it full screen. */
	@Test
	public void pickedPictureShowsThumbnailAndOpensFullScreen() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = holidayWithPicture(folders);
		save(folders, editor);
		ActivityShowNote show = openRow(listAfterSave(folders, "Holiday"), "Holiday");
		ImageView picture = show.findViewById(R.id.note_pic);
		waitFor(() -> picture.getDrawable() != null);
		// The thumbnail's width of 64 matches the bitmap the Gallery provider writes.
		assertEquals(64, picture.getDrawable().getIntrinsicWidth());
		tap(show, R.id.single_media_container);
		assertEquals(FullscreenImageActivity.class, AppStart.follow(show).getClass());
	}

	/** B1 media: without the storage permission the picker waits for it, then fills the section that asked. */
	@Test
	public void pictureForSecondSectionAfterStoragePermission() {
		Activity folders = AppStart.launch();
		// The storage permission is not granted here, so the camera button has to request it
		// first.
		Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
		buy(folders, "p_nm_sections");
		ActivityAddNote editor = newNote(folders);
		editor.activeSectionEdit.setText("first");
		tap(editor, R.id.note_add_section);
		View second = ((ViewGroup) editor.findViewById(R.id.sections_container)).getChildAt(1);
		((EditText) second.findViewById(R.id.section_text)).setText("second");
		// Uses the second section's own media controls, so the picture is meant to land on page 1.
		tap(second, R.id.section_media_down);
		tap(second, R.id.media_camera);
		tap(dialog(editor, "DialogInfo"), R.id.dialog_button_positive);
		// The editor asked for the permission with request code 22, the same code the result is
		// delivered with below.
		assertEquals(22, Shadows.shadowOf(editor).getLastRequestedPermission().requestCode);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not call back on its own after a grant, so the result is delivered to
		// the editor directly. The picker started afterwards answers it.
		editor.onRequestPermissionsResult(22, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
		pick(editor, Intent.ACTION_PICK, "content://com.example.gallery/beach.png");
		save(folders, editor);
		NoteModel note = db().getNote(1);
		// Page 0 has no media list at all, so get returns null rather than an empty list.
		assertNull(note.getUrisByPage().get(0));
		assertEquals(Arrays.asList("content://com.example.gallery/beach.png"), note.getUrisByPage().get(1));
	}

	/** Answers the picker the editor started with one chosen item. */
	static void pick(ActivityAddNote editor, String action, String uri) {
		Intent chooser;
		// Skips any activities started before the chooser. If the queue runs out, the shadow
		// returns null and the loop throws a NullPointerException.
		do chooser = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		assertEquals(action, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The chooser intent is passed as the request so the result reaches the editor's matching
		// request code. The read-grant flag comes with the URI as a real picker result would.
		Shadows.shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		idle();
	}

	// ---- B2: share into the app ----

	/** B2: shared text and pictures open a prefilled editor; OK saves the note and opens the list. */
	@Test
	public void shareTextAndPicturesIntoTheApp() {
		// Launching first sets the app up, as a fresh start does, before the share intents arrive.
		AppStart.launch();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "buy stamps").putExtra(Intent.EXTRA_SUBJECT, "Post office");
		// Resolving against the package manager checks that the manifest routes ACTION_SEND of
		// text/plain to the editor.
		ComponentName target = send.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		assertEquals(ActivityAddNote.class.getName(), target.getClassName());
		// The editor is built straight from the share intent, with no opener to hand a result to.
		ActivityAddNote editor = Robolectric.buildActivity(ActivityAddNote.class, send.setComponent(target)).setup().get();
		assertEquals("Post office", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		assertEquals("buy stamps", editor.activeSectionEdit.getText().toString());
		tap(editor, R.id.button_ok);
		waitFor(editor::isFinishing);
		// A note shared in this way makes the editor start the main list itself, so the list is
		// built from that intent.
		Intent next = Shadows.shadowOf(editor).getNextStartedActivity();
		assertEquals(ActivityMainList.class.getName(), next.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(ActivityMainList.class, next).setup().get();
		waitFor(() -> screenText(list).contains("Post office"));
		assertTrue(screenText(list), screenText(list).contains("buy stamps"));

		Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
		ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.parse("content://com.example.gallery/beach.png"),
				Uri.parse("content://com.example.gallery/clip.mp4"), Uri.parse("content://com.example.gallery/sea.png")));
		Intent pictures = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Three streams are offered, but one is a clip. The idle lets the editor read them before
		// OK is pressed.
		editor = Robolectric.buildActivity(ActivityAddNote.class, pictures.setComponent(target)).setup().get();
		idle();
		tap(editor, R.id.button_ok);
		waitFor(editor::isFinishing);
		NoteModel note = db().getNote(2);
		// The clip needs the media pack, so only the two pictures are kept, as content URIs (type 10).
		assertEquals(Arrays.asList(streams.get(0).toString(), streams.get(2).toString()), note.getUrisByPage().get(0));
		assertEquals(Arrays.asList(10, 10), note.getSelectionsByPage().get(0));
		// The picture's URI is now recorded as in use by a note.
		assertFalse(db().isUriUnused(streams.get(0).toString()));
	}

	// ---- B3, B4: edit and clone ----

	/** B3: Edit on the note screen opens the editor filled in; the saved change shows on the note screen. */
	@Test
	public void editNoteFromNoteScreen() {
		ActivityShowNote show = openNewNote("Groceries", "for the weekend", "eggs");
		show.findViewById(R.id.button_edit).performClick();
		// Edit is started from the note screen, so the result is handed back to that screen.
		ActivityAddNote editor = (ActivityAddNote) AppStart.follow(show);
		assertEquals("Groceries", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		assertEquals("for the weekend", editor.activeSectionEdit.getText().toString());
		type(editor, R.id.note_title, "Market");
		addItems(editor, "milk");
		save(show, editor);
		// The note screen reloads after the result and shows the new title and item.
		waitFor(() -> screenText(show).contains("Market"));
		assertTrue(screenText(show), screenText(show).contains("milk"));
		assertEquals(1, noteCount());
		assertEquals("[ ]eggs [ ]milk", items(db().getNote(1), 0));
		// An edit does not add to the folder's note count.
		assertEquals(1, categoryCount(1, "numTotal"));
	}

	/** B3: moving a note to another folder while changing its tags leaves a tag another note still has in the tag list. */
	@Test
	public void editFolderAndTagsKeepsSharedTagListed() {
		Activity folders = AppStart.launch();
		Activity list = null;
		// Two notes in the default folder both get the tag "home"; list ends up as the list opened
		// after the second save.
		for (String title : new String[]{"Milk", "Bread"}) {
			ActivityAddNote editor = newNote(folders);
			type(editor, R.id.note_title, title);
			type(editor, R.id.note_tags_edit, "home,");
			save(folders, editor);
			list = listAfterSave(folders, title);
		}
		ActivityShowNote show = openRow(list, "Bread");
		show.findViewById(R.id.button_edit).performClick();
		ActivityAddNote editor = (ActivityAddNote) AppStart.follow(show);
		// Bread loses "home", gains "shop" and moves to Work in the same save.
		tap(editor.findViewById(R.id.note_tag_container), "#home");
		type(editor, R.id.note_tags_edit, "shop,");
		tap(editor, R.id.parent_container);
		View folderDialog = dialog(editor, "DialogSelectFolder");
		tap(folderDialog, "Work");
		tap(folderDialog, R.id.dialog_button_positive);
		save(show, editor);
		assertEquals("|shop|", db().getNote(2).getTagsRaw());

		tap(list, R.id.button_filter);
		tap(dialog((FragmentActivity) list, "DialogFilters"), R.id.filter_tag_button);
		Activity tags = AppStart.follow(list);
		// The tag screen from the filters dialog must still list "home", because Milk keeps it.
		assertNotNull("Milk still has home", tags.findViewById(R.id.search_tags).findViewWithTag("home"));
	}

	/** B4: Clone in the share menu opens a filled editor; OK adds a second note and keeps the first; back, the list shows both. */
	@Test
	public void cloneNoteFromShareMenu() {
		Activity list = typeNote(AppStart.launch(), "Recipe", "flour and water", "knead");
		ActivityShowNote show = openRow(list, "Recipe");
		tap(show, R.id.button_send);
		// The send button opens a menu, and "Clone" in it is tapped by its text.
		tap(show.getWindow().getDecorView(), "Clone");
		ActivityAddNote editor = (ActivityAddNote) AppStart.follow(show);
		assertEquals("Recipe", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		type(editor, R.id.note_title, "Recipe copy");
		save(show, editor);
		assertEquals(2, noteCount());
		assertEquals("Recipe", db().getNote(1).getTitle());
		assertEquals("Recipe copy", db().getNote(2).getTitle());
		assertEquals("[ ]knead", items(db().getNote(2), 0));
		// The clone is counted in the folder as well, so Personal now holds two notes.
		assertEquals(2, categoryCount(1, "numTotal"));
		show.onBackPressed();
		// The back press does not drive the separately built list through its lifecycle, so
		// onResume is called directly and the list reloads.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		waitFor(() -> screenText(list).contains("Recipe copy"));
		assertTrue(screenText(list), screenText(list).contains("Recipe copy"));
	}

	// ---- B5, B6: show and search ----

	/** B5: ticking an item and "check all" are saved; the arrows move to the neighbouring note. */
	@Test
	public void showNoteTicksItemsAndMovesBetweenNotes() {
		Activity folders = AppStart.launch();
		typeNote(folders, "Alpha", "one");
		ActivityShowNote show = openRow(typeNote(folders, "Beta", "two", "a", "b", "c", "d"), "Beta");
		// The note screen's id for Beta, used to read its stored checklist.
		long id = show.noteId;
		View b = find(show.getWindow().getDecorView(), "b");
		((LinearLayout) b.getParent()).getChildAt(0).performClick();
		waitFor(() -> items(db().getNote(id), 0).endsWith("[x]b"));
		// With ticked items listed after the others, ticking "b" moves it to the end of the stored
		// order.
		assertEquals("[ ]a [ ]c [ ]d [x]b", items(db().getNote(id), 0));
		// After "check all" every item is ticked and the order is a, b, c, d again.
		tap(show, R.id.un_select_all);
		waitFor(() -> !items(db().getNote(id), 0).contains("[ ]"));
		assertEquals("[x]a [x]b [x]c [x]d", items(db().getNote(id), 0));

		assertEquals(View.VISIBLE, show.prevIcon.getVisibility());
		// The arrows are dimmed to alpha 0.2 where there is no neighbour, rather than hidden.
		assertEquals(0.2f, show.nextIcon.getAlpha(), 0.01f); // Beta is the last note
		show.prevIcon.performClick();
		waitFor(() -> screenText(show).contains("Alpha"));
		assertTrue(screenText(show), screenText(show).contains("one"));
		assertEquals(0.2f, show.prevIcon.getAlpha(), 0.01f);
		show.nextIcon.performClick();
		waitFor(() -> screenText(show).contains("Beta"));
		assertEquals(id, show.noteId);
	}

	/** B5: a tick keeps the checklist of a section that follows one without a checklist. */
	@Test
	public void tickKeepsChecklistAfterSectionWithoutOne() {
		Activity folders = AppStart.launch();
		buy(folders, "p_nm_sections");
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Trip");
		// Page 0 gets "tickets", page 1 only the text "hotel", and page 2 the item "passport"
		// added below.
		addItems(editor, "tickets");
		tap(editor, R.id.note_add_section);
		tap(editor, R.id.button_add_section);
		ViewGroup sections = editor.findViewById(R.id.sections_container);
		((EditText) sections.getChildAt(1).findViewById(R.id.section_text)).setText("hotel");
		tap(sections.getChildAt(2), R.id.note_add_checkitem);
		((EditText) row(sections.getChildAt(2).findViewById(R.id.checklist_container), 0).getChildAt(1)).setText("passport");
		save(folders, editor);
		ActivityShowNote show = openRow(listAfterSave(folders, "Trip"), "Trip");
		View tickets = find(show.getWindow().getDecorView(), "tickets");
		((LinearLayout) tickets.getParent()).getChildAt(0).performClick();
		waitFor(() -> items(db().getNote(1), 0).equals("[x]tickets"));
		NoteModel note = db().getNote(1);
		assertEquals("[x]tickets", items(note, 0));
		assertNotNull("the third section's checklist is lost", note.getItemsByPage().get(2));
		assertEquals("[ ]passport", items(note, 2));
	}

	/** B6: search inside a note needs the search pack; with it the typed words are highlighted. */
	@Test
	public void searchInsideNoteNeedsSearchPack() {
		Activity folders = AppStart.launch();
		ActivityShowNote show = openRow(typeNote(folders, "Letter", "dear friend, thank you"), "Letter");
		// Without the search pack the button shows the premium dialog and search mode stays off.
		tap(show, R.id.highlight_button);
		assertTrue(show.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
		assertFalse(show.searchMode);
		tap(dialog(show, "DialogConfirm"), R.id.dialog_button_negative);

		buy(show, "p_nm_search");
		tap(show, R.id.highlight_button);
		assertTrue(show.searchMode);
		assertTrue(show.searchView.isShown());
		// setQuery with false changes the query without submitting it; highlighting follows the
		// typed text.
		show.searchView.setQuery("thank", false);
		idle();
		// The text must be found as a Spanned with exactly one style span, over "thank".
		Spanned text = (Spanned) ((TextView) find(show.getWindow().getDecorView(), "dear friend, thank you")).getText();
		CharacterStyle[] marks = text.getSpans(0, text.length(), CharacterStyle.class);
		assertEquals(1, marks.length);
		assertEquals("thank", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
	}

	// ---- B7: share or export ----

	/** B7: the note goes out as text; as an image (share pack) it is captured into a file, or saved as PNG. */
	@Test
	public void shareNoteAsTextOrImage() throws Exception {
		ActivityShowNote show = openNewNote("Groceries", "for the weekend", "eggs");
		// The chooser needs a target for text/plain, so one is installed before Share is tapped.
		installShareTarget(Intent.ACTION_SEND, "text/plain");
		tap(show, R.id.button_send);
		tap(show.getWindow().getDecorView(), "Share");
		Intent text = sharedIntent(show);
		assertEquals("Personal: Groceries", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT),
				text.getStringExtra(Intent.EXTRA_TEXT).startsWith("Groceries\n\nfor the weekend\n[ ] eggs\n#Personal"));

		tap(show, R.id.button_send);
		tap(show.getWindow().getDecorView(), "Share as image");
		assertTrue(show.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialog);
		// No chooser is started while the share pack is missing.
		assertNull(Shadows.shadowOf(show).getNextStartedActivity());

		buy(show, "p_nm_share");
		installShareTarget(Intent.ACTION_SEND, "image/*");
		tap(show, R.id.button_send);
		tap(show.getWindow().getDecorView(), "Share as image");
		Intent image = sharedIntent(show);
		assertEquals("image/*", image.getType());
		// The stream is the static sharedFileUri of the note screen, a file named mosaic.png under
		// a temp directory.
		assertEquals(ActivityShowNote.sharedFileUri, image.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(ActivityShowNote.sharedFileUri.toString().endsWith("/temp/mosaic.png"));

		tap(show, R.id.button_send);
		tap(show.getWindow().getDecorView(), "Save as image");
		// The PNG is expected in the saved-notes storage directory, named by the note's
		// buildFileName plus ".png".
		File saved = new File(com.belrafen.notemanager.utils.NoteStorage.getStorageDir(show, show.getString(R.string.saved_notes_dir)),
				show.note.buildFileName(show) + ".png");
		assertTrue(saved.getPath(), saved.length() > 0);
		// The toast names the saved file.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(saved.getName()));
	}

	/** B7: several attachments go out together, with the note's text written to a .txt file. */
	@Test
	public void shareNoteWithSeveralFilesAddsTextFile() throws Exception {
		Activity folders = AppStart.launch();
		buy(folders, "p_nm_media_files");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Papers");
		// Online files need the media files pack bought above. Their button first shows the
		// disclaimer and then the dialog for two links.
		tap(editor, R.id.media_online_file);
		tap(dialog(editor, "DialogInfo"), R.id.dialog_button_positive);
		View online = dialog(editor, "DialogOnlineFiles");
		((EditText) online.findViewById(R.id.dialog_url_edit)).setText("https://example.com/form.pdf");
		((EditText) online.findViewById(R.id.dialog_url_edit1)).setText("https://example.com/rules.doc");
		tap(online, R.id.dialog_button_positive);
		save(folders, editor);
		ActivityShowNote show = openRow(listAfterSave(folders, "Papers"), "Papers");

		installShareTarget(Intent.ACTION_SEND_MULTIPLE, "text/plain");
		tap(show, R.id.button_send);
		tap(show.getWindow().getDecorView(), "Share");
		Intent sent = sharedIntent(show);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The links go out in the text, one per line.
		assertTrue(text, text.contains("https://example.com/form.pdf\nhttps://example.com/rules.doc"));
		ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only one stream is attached: the .txt file written from the note's text.
		assertEquals(1, files.size());
		assertTrue(files.get(0).toString(), files.get(0).toString().endsWith(".txt"));
	}

	// ---- B8, B9, B10: priority, archive, trash ----

	/** B8: the pin on the note screen opens the priority choice; the new priority is saved. */
	@Test
	public void setPriorityOnNoteScreen() {
		Activity folders = AppStart.launch();
		ActivityAddNote editor = newNote(folders);
		type(editor, R.id.note_title, "Taxes");
		tap(editor, R.id.note_priority);
		// The note is saved with the priority "High", so the note screen shows its priority icon.
		tap(dialog(editor, "DialogOptions"), "High");
		save(folders, editor);
		ActivityShowNote show = openRow(listAfterSave(folders, "Taxes"), "Taxes");
		assertEquals(View.VISIBLE, show.priorityIcon.getVisibility());
		tap(show, R.id.note_priority);
		tap(dialog(show, "DialogOptions"), "Low");
		// "Low" is stored as status 1 and "None" as 0, which also hides the icon.
		waitFor(() -> db().getNote(1).getStatus() == 1);
		assertEquals(1, db().getNote(1).getStatus());
		tap(show, R.id.note_priority);
		tap(dialog(show, "DialogOptions"), "None");
		waitFor(() -> db().getNote(1).getStatus() == 0);
		assertEquals(0, db().getNote(1).getStatus());
		assertEquals(View.GONE, show.priorityIcon.getVisibility());
	}

	/** B9: archive flags the note and counts it as archived in its folder; unarchive undoes both. */
	@Test
	public void archiveAndUnarchive() {
		ActivityShowNote show = openNewNote("Old", "done");
		tap(show, R.id.button_archive);
		// The archived flag is read through usesSecondSortKey. The folder's numArchived count goes
		// up with it and back down on unarchive.
		waitFor(() -> db().getNote(1).usesSecondSortKey());
		assertTrue(db().getNote(1).usesSecondSortKey());
		assertEquals(1, categoryCount(1, "numArchived"));
		assertEquals(View.VISIBLE, show.archivedIcon.getVisibility());
		tap(show, R.id.button_archive);
		waitFor(() -> !db().getNote(1).usesSecondSortKey());
		assertFalse(db().getNote(1).usesSecondSortKey());
		assertEquals(0, categoryCount(1, "numArchived"));
		assertEquals(View.GONE, show.archivedIcon.getVisibility());
	}

	/** B10: delete moves the note to the trash, send restores it, delete in the trash removes it after a confirm. */
	@Test
	public void trashRestoreAndDeleteForGood() {
		ActivityShowNote show = openNewNote("Draft", "scribbles", "idea");
		// Counts the marks before the delete, so the wait below can spot the extra trash mark.
		int marks = show.tagContainer.getChildCount();
		tap(show, R.id.button_delete);
		waitFor(() -> show.tagContainer.getChildCount() == marks + 1); // the trash mark is shown
		// A trashed note stays in the database, marked by isStarred, and the note screen stays
		// open.
		assertTrue(db().getNote(1).isStarred());
		assertFalse(show.isFinishing());
		tap(show, R.id.button_send); // in the trash this button restores
		waitFor(() -> show.tagContainer.getChildCount() == marks);
		assertFalse(db().getNote(1).isStarred());

		tap(show, R.id.button_delete);
		waitFor(() -> show.tagContainer.getChildCount() == marks + 1);
		// Delete on a note already in the trash asks for a confirm, then removes the row and
		// lowers the folder's total to 0.
		tap(show, R.id.button_delete);
		tap(dialog(show, "DialogConfirm"), R.id.dialog_button_positive);
		assertTrue(show.isFinishing());
		assertNull(db().getNote(1));
		assertEquals(0, categoryCount(1, "numTotal"));
	}

	/** B10 with the trash folder off: delete asks first, and cancel keeps the note. */
	@Test
	public void deleteWithoutTrashAsksFirst() {
		ActivityShowNote show = openNewNote("Memo", "call back");
		// useTrashFolder is static and outlives this test, so the finally block sets it back to
		// true even if an assertion fails.
		AppSettings.useTrashFolder = false;
		try {
			tap(show, R.id.button_delete);
			tap(dialog(show, "DialogConfirm"), R.id.dialog_button_negative);
			// Cancel leaves the note as it was, not even moved to the trash.
			assertFalse(db().getNote(1).isStarred());
			tap(show, R.id.button_delete);
			tap(dialog(show, "DialogConfirm"), R.id.dialog_button_positive);
			assertTrue(show.isFinishing());
			assertEquals(0, noteCount());
		} finally {
			AppSettings.useTrashFolder = true;
		}
	}
}
