/*
 * Robolectric tests of how the app starts, picks its first screen and moves between screens. The
 * routed helper starts a new process, builds the launcher with given extras, and runs the main
 * looper until the launcher finishes, returning the intent it started. Tests that open a note
 * first insert it straight into the database with addNote, then pass the returned id as a typed
 * launch extra such as "note_id:long=<id>". Each test begins with its own AppStart call, so no
 * state is carried between tests through the screens.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.SparseArray;

import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs A1–A4: start-up, routing and moving around. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
	/**
	 * Builds a one-page note, with the body stored under page key 0, and returns the row id that
	 * insertNote gives back from the shared database instance.
	 */
	static long addNote(String title, String text) {
		NoteModel note = new NoteModel();
		note.setTitle(title);
		SparseArray<String> texts = new SparseArray<>();
		texts.put(0, text);
		note.setPageTexts(texts);
		return NoteDatabase.getInstance(RuntimeEnvironment.getApplication()).insertNote(note);
	}

	@Test
	public void firstLaunchOpensFolderScreenWithDefaultCategories() {
		Activity screen = AppStart.launch();
		assertEquals(ActivityFolders.class, screen.getClass());
		String text = AppStart.describe(screen);
		// Each default category name from resources must appear in the screen's described text;
		// the whole text is the failure message, so a miss shows what was on screen.
		for (String category : screen.getResources().getStringArray(R.array.default_cats))
			assertTrue(text, text.contains(category));
	}

	/** The intent the launcher starts for these launch extras, after its start-up task. */
	static Intent routed(Intent launch) throws InterruptedException {
		AppStart.newProcess();
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
		// Polls at most 400 times with a 25 ms real sleep (about 10 s): idling the looper runs
		// results posted by the start-up task, and the sleep gives its background thread time.
		for (int i = 0; i < 400 && !launcher.isFinishing(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(launcher.isFinishing());
		// Null when the launcher finished without starting anything, as the Exit case below
		// expects.
		return Shadows.shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void launchExtrasRouteToTheirScreenFirstMatchWins() throws InterruptedException {
		// All three extras are present, yet the note screen is expected, so note_id is checked
		// before Exit; the id and the reminder flag must be passed on.
		Intent note = routed(new Intent().putExtra("note_id", 7L).putExtra("from_reminder", true).putExtra("Exit", true));
		assertEquals(ActivityShowNote.class.getName(), note.getComponent().getClassName());
		assertEquals(7L, note.getLongExtra("note_id", -1));
		assertTrue(note.hasExtra("from_reminder"));
		// WidgetAddNote wins over note_id here, so it is checked earlier in the routing order.
		assertEquals(ActivityAddNote.class.getName(), routed(new Intent().putExtra("WidgetAddNote", true).putExtra("note_id", 7L)).getComponent().getClassName());
		Intent list = routed(new Intent().putExtra("changeListLayout", true).putExtra("folderId", 3));
		assertEquals(ActivityMainList.class.getName(), list.getComponent().getClassName());
		assertEquals(3, list.getIntExtra("folderId", 0));
		assertEquals(ActivityReminderCalendar.class.getName(), routed(new Intent().putExtra("ShortcutCalendar", true)).getComponent().getClassName());
		Intent contact = routed(new Intent().putExtra("ShortcutContact", true));
		assertEquals(ActivityConfigFrame.class.getName(), contact.getComponent().getClassName());
		assertEquals("feedback", contact.getAction());
		// Exit alone ends the launcher without starting any screen.
		assertNull(routed(new Intent().putExtra("Exit", true)));
	}

	@Test
	public void folderLayoutSwitchChoosesTheListScreen() throws InterruptedException {
		// With setting 59 saved as false, a plain MAIN launch must route to the list screen rather
		// than the folders.
		AppSettings.saveBooleanSetting(RuntimeEnvironment.getApplication(), 59, false);
		assertEquals(ActivityMainList.class.getName(), routed(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
	}

	@Test
	public void unknownNoteIdClosesTheNoteScreen() throws InterruptedException {
		// No note with id 999 is inserted here, so the note screen is expected to finish by
		// itself; the loop waits at most 200 × 25 ms.
		Activity screen = AppStart.launch("note_id:long=999");
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backFromRootScreenGoesHome() {
		Activity folders = AppStart.launch();
		// A fake home activity with a MAIN, HOME and DEFAULT filter gives the home intent a target
		// in the shadow package manager.
		ComponentName home = new ComponentName("launcher.home", "launcher.home.Home");
		ShadowPackageManager pm = Shadows.shadowOf(folders.getPackageManager());
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);
		folders.onBackPressed();
		Intent started = Shadows.shadowOf(folders).getNextStartedActivity();
		assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
		// The back press sends the user home but leaves the root screen running.
		assertTrue(!folders.isFinishing());
	}

	@Test
	public void tabsSwitchScreensAndCloseAnOpenNote() {
		AppStart.launch();
		long id = addNote("Trip", "passport");
		Activity note = AppStart.launch("note_id:long=" + id);
		note.findViewById(R.id.tab_config).performClick();
		Activity menu = AppStart.follow(note);
		assertEquals(ActivityMenu.class, menu.getClass());
		// Switching tabs from a note closes the note screen instead of stacking the menu on top of
		// it.
		assertTrue(note.isFinishing());
		menu.findViewById(R.id.tab_reminders_calendar).performClick();
		assertEquals(ActivityReminderCalendar.class, AppStart.follow(menu).getClass());
	}

	@Test
	public void noteIdOpensTheNote() {
		AppStart.launch();
		long id = addNote("Groceries", "milk and bread");
		Activity screen = AppStart.launch("note_id:long=" + id);
		assertEquals(ActivityShowNote.class, screen.getClass());
		String text = AppStart.describe(screen);
		assertTrue(text, text.contains("Groceries") && text.contains("milk and bread"));
	}
}
