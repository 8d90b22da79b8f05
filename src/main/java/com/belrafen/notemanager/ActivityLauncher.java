/*
 * Entry screen that prepares the database off the main thread and then forwards the launching
 * intent to the right screen. LaunchTask fills in default categories when there are none, loads
 * the settings, and builds the mosaic table on first launch. Its onPostExecute then asks
 * resolveIntent for the target. The settings must load before routing, because routeIntent reads
 * the folder-layout flag.
 */
package com.belrafen.notemanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityLauncher extends AppCompatActivity {
	/**
	 * Picks the folder view or the flat list from the loaded setting; callers use it when the
	 * intent carries no other routing extra.
	 */
	private static void routeIntent(Context launcher, Intent intent) {
		if (AppSettings.folderLayout) {
			intent.setClass(launcher, ActivityFolders.class);
		} else {
			intent.setClass(launcher, ActivityMainList.class);
		}
	}

	/**
	 * The screen that an intent with these extras opens, or null for "Exit".
	 */
	static Intent resolveIntent(Context launcher, Intent mainIntent) {
		Intent intent = new Intent();
		// The extras are tested in a fixed order and the first match wins, so an intent carrying
		// both note_id and Exit opens the note instead of exiting.
		if (mainIntent == null) {
			routeIntent(launcher, intent);
		} else if (mainIntent.hasExtra("WidgetAddNote")) {
			intent.setClass(launcher, ActivityAddNote.class);
			intent.putExtra("WidgetAddNote", true);
		} else if (mainIntent.hasExtra("note_id")) {
			intent.setClass(launcher, ActivityShowNote.class);
			// getLongExtra yields -1 when the extra is not stored as a long.
			intent.putExtra("note_id", mainIntent.getLongExtra("note_id", -1));
			if (mainIntent.hasExtra("from_reminder")) {
				intent.putExtra("from_reminder", true);
			}
		} else if (mainIntent.hasExtra("changeListLayout")) {
			intent.setClass(launcher, ActivityMainList.class);
			// A missing or non-int folderId is passed on as -1.
			intent.putExtra("folderId", mainIntent.getIntExtra("folderId", -1));
		} else if (mainIntent.hasExtra("ShortcutCalendar")) {
			intent.setClass(launcher, ActivityReminderCalendar.class);
		} else if (mainIntent.hasExtra("ShortcutContact")) {
			intent.setClass(launcher, ActivityConfigFrame.class);
			intent.setAction("feedback");
		} else if (mainIntent.hasExtra("Exit")) {
			return null;
		} else {
			routeIntent(launcher, intent);
		}
		return intent;
	}

	private static class LaunchTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityLauncher> launcherRef;

		LaunchTask(ActivityLauncher context) {
			launcherRef = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ActivityLauncher launcher = launcherRef.get();
			if (launcher == null || launcher.isFinishing()) return null;

			NoteDatabase database = NoteDatabase.getInstance(launcher);

			// fill with default categories if there are none
			List<NoteItem> cats = database.getCategories(null, null);
			// Seeding runs only when no category exists, so existing or user-edited categories are
			// never duplicated; each default name is inserted with its index in the array.
			if (cats.isEmpty()) {
				String[] clist = launcher.getResources().getStringArray(R.array.default_cats);
				for (int cnt = 0; cnt < clist.length; cnt++) {
					NoteItem category = new NoteItem(clist[cnt], 0, cnt);
					database.insertCategory(category);
				}
			}

			// init mosaic table in the database if necessary
			AppSettings.loadSettings(launcher);
			if (AppSettings.firstLaunch) {
				database.createMosaicTable(launcher, false);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);

			// activity may have been finished while processing
			ActivityLauncher launcher = launcherRef.get();
			if (launcher == null || launcher.isFinishing()) return;

			Intent intent = resolveIntent(launcher, launcher.getIntent());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				launcher.startActivity(intent);
				launcher.finish();
			} else {
				// An Exit request closes every activity in this task instead of opening another
				// screen.
				launcher.finishAffinity();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		LaunchTask task = new LaunchTask(this);
		task.execute();
	}
}
