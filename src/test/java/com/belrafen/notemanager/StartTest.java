package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the launcher routes a new user to the folder screen, which lists the default categories. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensFolderScreenWithDefaultCategories() {
		Activity screen = AppStart.launch();
		assertEquals(ActivityFolders.class, screen.getClass());
		String text = AppStart.describe(screen);
		for (String category : screen.getResources().getStringArray(R.array.default_cats))
			assertTrue(text, text.contains(category));
	}
}
