/*
 * Imports a notes backup that another app shares with this screen, then restarts the app on
 * success or returns to the note list on failure. onCreate takes the shared stream URI, and
 * onResume starts one ImportTask while a progress dialog is shown and the screen rotation is held
 * fixed. ImportTask reads the stream's lines on a background thread and hands them to the
 * database's CSV import. Its onPostExecute then hides the dialog and picks restartApp or
 * showFailAndReturn from the returned error text. The dialog is held in a static field, so
 * hideProgress releases whichever dialog was shown last.
 */
package com.belrafen.notemanager;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteStorage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityImportNotes extends BaseActivity {

	/**
	 * Kept so the anonymous Runnables and the orientation helpers can reach the activity without a
	 * qualified this.
	 */
	private ActivityImportNotes activity = this;
	/**
	 * Stays null unless the launching intent is an ACTION_SEND with a MIME type; a null value
	 * makes onResume report the file as missing.
	 */
	private Uri sharedUri = null;
	/**
	 * onResume runs again each time the screen returns to the front, and this flag keeps it from
	 * starting a second import.
	 */
	private boolean importStarted = false;
	static ProgressDialog progressDialog;

	/**
	 * The toast is shown at once, and the jump back to the folder view or the flat list waits 3000
	 * ms so the message can be read before this screen finishes.
	 */
	private void showFailAndReturn(String error) {
		String errorMsg = activity.getString(R.string.backup_import_fail, 42) + '\n' + error;
		Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				if (AppSettings.folderLayout) {
					intent.setClass(activity, ActivityFolders.class);
				} else {
					intent.setClass(activity, ActivityMainList.class);
				}
				// REORDER_TO_FRONT brings an existing list screen forward instead of stacking a
				// new copy on top of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}, 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_notes);
		Intent intent = this.getIntent();
		if(intent != null && intent.getType() != null) {
			String action = intent.getAction();
			if(Intent.ACTION_SEND.equals(action)) {
				sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
	}

	private static class ImportTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityImportNotes> activityRef;
		private Uri uri;
		/**
		 * Only an empty string counts as success; it stays null when the URI is null, the resolver
		 * returns no stream, or the file is not found, and that sends the result down the failure
		 * path.
		 */
		String importError = null;

		ImportTask(ActivityImportNotes context, Uri _uri) {
			activityRef = new WeakReference<>(context);
			uri = _uri;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			ActivityImportNotes activity = activityRef.get();
			// The weak reference lets a finished screen be collected while the task is running, so
			// the work is skipped when the screen is gone.
			if (activity == null || activity.isFinishing()) return null;
			ContentResolver resolver = activity.getContentResolver();
			if (uri != null) {
				try {
					InputStream backupStream = resolver.openInputStream(uri);
					if (backupStream != null) {
						ArrayList<String> backupData = NoteStorage.readLinesFromStream(backupStream);
						NoteDatabase database = NoteDatabase.getInstance(activity);
						importError = database.importCsv(activity, backupData);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			ActivityImportNotes activity = activityRef.get();
			// Nothing is touched on a screen that has been closed, so a late result neither
			// restarts the app nor shows a toast.
			if (activity == null || activity.isFinishing()) return;
			activity.hideProgress();
			if (importError != null && importError.isEmpty()) {
				activity.restartApp();
			} else {
				activity.showFailAndReturn(importError);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sharedUri == null) {
			showFailAndReturn(getString(R.string.backup_import_missing));
		} else if (!importStarted) {
			importStarted = true;
			ActivityImportNotes.ImportTask task = new ActivityImportNotes.ImportTask(this, sharedUri);
			task.execute();
			showProgress(getString(R.string.backup_transfer_from_notes));
		}
	}

	private void showProgress(String message) {
		lockOrientation();
		try {
			progressDialog = new ProgressDialog(this);
			SpannableString messageSpan = new SpannableString(message);
			// Sets the whole message to the app's configured 16-pixel text size, because the span
			// covers index 0 through the message's length.
			messageSpan.setSpan(new AbsoluteSizeSpan(AppSettings.text16Px), 0, messageSpan.length(), 0);
			progressDialog.setMessage(messageSpan);
			progressDialog.show();
		} catch (IllegalStateException e) {}
	}

	@Override
	protected void onDestroy() {
		// A screen that finishes while the import runs releases its dialog here.
		hideProgress();
		super.onDestroy();
	}

	void hideProgress() {
		unlockOrientation();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Fixes the rotation while the import runs so the screen is not recreated and its dialog is
	 * not lost.
	 */
	void lockOrientation() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// skip if no window manager is available
		if (wm == null) return;
		// check for available rotation
		int rotation = wm.getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		int locking;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// For example, a landscape configuration at ROTATION_270 falls to the else branch and
			// locks to reverse landscape.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				// landscape
				locking = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				// reverse landscape
				locking = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// For example, a portrait configuration at ROTATION_180 locks to reverse portrait.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				// normal / portrait
				locking = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				// reverse portrait
				locking = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else {
			// undefined orientation
			locking = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		activity.setRequestedOrientation(locking);
	}

	/**
	 * Two seconds after the call, restarts the launcher task fresh with this app's launch
	 * component, then ends the process so every screen is rebuilt from the imported data; nothing
	 * happens if the package has no launch intent.
	 */
	public void restartApp() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if (intent != null) {
					// Clears any restart that was waiting, since this restart replaces it.
					AppSettings.pendingRestart = null;
					Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
					startActivity(mainIntent);
					Runtime.getRuntime().exit(0);
				}
			}
		}, 2000);
	}

	public void unlockOrientation() {
		// Below API 18 FULL_USER does not exist, so UNSPECIFIED is used to hand rotation back to
		// the system.
		if (Build.VERSION.SDK_INT >= 18) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
