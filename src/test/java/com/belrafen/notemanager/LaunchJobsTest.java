package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs A1–A4: start-up, routing and moving around. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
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
		for (String category : screen.getResources().getStringArray(R.array.default_cats))
			assertTrue(text, text.contains(category));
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
