/*
 * Hosts the config tab, where the action string of the launching intent picks one of five
 * fragments (how-to, feedback, language, updates, privacy policy) for the fragment container on
 * each resume. onNewIntent swaps the stored intent, so an instance brought back to the front shows
 * the new section at its next resume. Back and the config tab button both return to the menu
 * activity, and onStop finishes this screen once another tab has become current. It also listens
 * for the feedback share dialog and turns its message into a plain-text send intent offered
 * through a chooser.
 */
package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrafen.notemanager.utils.AppSettings;

public class ActivityConfigFrame extends ActivityTabManager implements FeedbackShareDialog.FeedbackShareListener {
	/**
	 * Set again on each showFragmentFor call; it stays null when the action matches no section.
	 */
	Fragment currentFragment = null;
	/**
	 * Read in onResume, so the latest intent from onCreate or onNewIntent decides which section
	 * shows.
	 */
	Intent launchIntent;

	@Override
	public void onBackPressed() {
		// Back does not just pop this activity: it brings the menu forward and finishes this
		// screen.
		openMenu();
	}

	@Override
	public void onFeedbackShared(androidx.fragment.app.DialogFragment fragment) {
		// The exact-class check skips any other dialog type, including subclasses of
		// FeedbackShareDialog.
		if (FeedbackShareDialog.class.equals(fragment.getClass())) {
			// user wants to give feedback
			AppSettings.scheduleRateDate(this, 3);
			FeedbackShareDialog feedbackDialog = (FeedbackShareDialog) fragment;
			String personalMsg = feedbackDialog.getMessage();

			String suggestedMsg;
			// An empty personal message leaves only the links text, with no blank lines in front;
			// otherwise a blank line follows the message.
			if (!personalMsg.isEmpty())
				suggestedMsg = personalMsg + "\n\n";
			else
				suggestedMsg = "";
			suggestedMsg += getString(R.string.feedback_share_msg_links, getPackageName());

			String title = getString(R.string.feedback_share_subject);

			// share the message:
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TITLE, title);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, suggestedMsg);

			// Without a matching app the share silently does nothing, which avoids a failing
			// startActivity call.
			if (sendIntent.resolveActivity(getPackageManager()) != null) {
				Intent appIntent = Intent.createChooser(sendIntent, getString(R.string.share_with));
				startActivity(appIntent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_config_frame);
		super.setupTabs(R.id.tab_config);

		launchIntent = getIntent();

		configTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();

				// back to main menu:
				Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		launchIntent = intent;
	}

	@Override
	protected void onResume() {
		// Disables the transition animation so tab switches appear instant.
		overridePendingTransition(0, 0);
		super.onResume();

		// The inherited canRefresh flag can stop the tab marking and fragment swap for this
		// resume.
		if (!canRefresh)
			return;

		ActivityTabManager.setCurrentTab(R.id.tab_config, null);

		showFragmentFor(launchIntent);
	}

	private void showFragmentFor(Intent intent) {
		currentFragment = null;

		// A null intent or an action outside the five known strings leaves fragment at -1, so no
		// case matches and the container keeps its current content.
		if (intent != null && intent.getAction() != null) {
			int fragment = -1;
			String type = intent.getAction();
			switch (type) {
				case "howto": fragment = 0; break;
				case "feedback": fragment = 1; break;
				case "lang": fragment = 2; break;
				case "updates": fragment = 3; break;
				case "privPol": fragment = 4; break;
			}

			switch (fragment) {
				case 0:
					currentFragment = new ConfigHowtoFragment();
					break;
				case 1:
					currentFragment = new FeedbackFragment();
					((FeedbackFragment) currentFragment).setActivity(this);
					break;
				case 2:
					currentFragment = new LanguageFragment();
					break;
				case 3:
					currentFragment = new UpdatesFragment();
					break;
				case 4:
					currentFragment = new PrivacyPolicyFragment();
					break;
			}
		}

		if (currentFragment != null) {
			androidx.fragment.app.FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
			fm.replace(R.id.frag_container, currentFragment);
			fm.commit();
		}
	}

	private void openMenu() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ActivityMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// Finishing after the start keeps this screen out of the back stack, since the menu was
		// reordered to the front and not recreated.
		finish();
	}

	// close unless the config tab is still the current one:
	@Override
	protected void onStop() {
		super.onStop();
		if (ActivityTabManager.currentTab == R.id.tab_config)
			return;
		finish();
	}
}
