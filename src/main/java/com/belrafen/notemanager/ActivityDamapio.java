/*
 * Shows an icon grid of apps, each cell selecting a matching detail view, along with contact,
 * share and store-page actions under the config tab. onCreate inflates the body into the header
 * layout, sizes the grid rows so every icon fits the screen width, restores or defaults the
 * selected index and wires buttons in setupViews; onResume then applies the grid height. selectApp
 * hides the previous detail view and shows the new one, and the index survives recreation through
 * the saved state. Feedback sharing builds the same chooser send intent as the config screen.
 */
package com.belrafen.notemanager;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.List;

public class ActivityDamapio extends ActivityTabManager implements FeedbackShareDialog.FeedbackShareListener {
	/**
	 * getCount follows appIcons; getItem and getItemId return placeholders because each cell
	 * carries its position as a tag and in its click listener.
	 */
	public class AppGridAdapter extends BaseAdapter {
		AppGridAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return appIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = getLayoutInflater();
			if (convertView == null)
				convertView = layoutInflater.inflate(R.layout.cell_damapio, parent, false);
			FrameLayout cell = (FrameLayout) convertView;

			cell.setTag(position);

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectApp(position);
				}
			});

			ImageView icon = (ImageView) cell.getChildAt(0);
			icon.setImageResource(appIcons[position]);
			int bg = appBackgrounds[position];
			// Clearing the background for NO_COLOR entries stops a recycled cell from keeping
			// another app's background.
			if (bg == NO_COLOR)
				icon.setBackground(null);
			else
				icon.setBackgroundResource(bg);

			// the cell at position 4 shows its extra marker:
			if (position == 4)
				cell.getChildAt(1).setVisibility(View.VISIBLE);
			else
				cell.getChildAt(1).setVisibility(View.GONE);

			return convertView;
		}
	}

	/**
	 * Marks entries in appBackgrounds that have no background drawable.
	 */
	static final int NO_COLOR = -1;

	AppGridAdapter gridAdapter;

	GridView appGrid;
	/**
	 * selectedIndex -1 means nothing is selected yet; selectApp only hides an old view when the
	 * index is above -1.
	 */
	int rowCount, cellWidth, selectedIndex = -1;

	View rateLoveBox;

	/**
	 * appIcons, appIdViews and appBackgrounds are parallel: index i in each describes the same
	 * app, so all three must keep the same length and order.
	 */
	int[] appIcons = {
			R.drawable.ic_app_travelness,
			R.drawable.ic_app_travex,
			R.drawable.ic_app_jar,
			R.drawable.ic_app_quotepad,
			R.drawable.ic_app_notemanager,
			R.drawable.ic_app_celebrate,
			R.drawable.ic_app_names };

	int[] appIdViews = {
			R.id.app_travelness,
			R.id.app1,
			R.id.app0,
			R.id.app4,
			R.id.app_sile,
			R.id.app2,
			R.id.app5 };

	int[] appBackgrounds = {
			R.drawable.bg_app_travelness,
			R.drawable.bg_app_travex,
			R.drawable.bg_app_jar,
			NO_COLOR,
			NO_COLOR,
			R.drawable.bg_app_celebrate,
			NO_COLOR };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_header);

		// inflate the body into the header layout:
		ViewStub stub = (ViewStub) findViewById(R.id.body_stub);
		stub.setLayoutResource(R.layout.activity_damapio);
		stub.inflate();

		super.setupTabs(R.id.tab_config);

		// getDimension returns pixels, so cellWidth is the cell size in pixels for this screen
		// density.
		cellWidth = (int) this.getResources().getDimension(R.dimen.dp72);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: a 1080 px wide screen with dp12Px of 36 and cellWidth of 216 gives (1080 - 72)
		// / 216 = 4 columns.
		int columnsCount = (metrics.widthPixels - AppSettings.dp12Px * 2) / cellWidth;

		// We want to show all apps, so set row number accordingly:
		rowCount = appIcons.length / columnsCount;
		if (appIcons.length % columnsCount > 0)
			rowCount++;

		// The key matches the one written in onSaveInstanceState; a missing key falls back to
		// index 0.
		if (savedInstanceState != null)
			selectApp(savedInstanceState.getInt("activeIndex", 0));

		setupViews();

		// The rate box shows only when the stored last rating equals 3.
		if (AppSettings.lastRating == 3)
			rateLoveBox.setVisibility(View.VISIBLE);
		else
			rateLoveBox.setVisibility(View.GONE);

		// A fresh start with no saved state selects the first app.
		if (selectedIndex < 0)
			selectApp(0);

		// reset the notice flag:
		if (AppSettings.showDamapioWarning)
			AppSettings.saveBooleanSetting(this, 41, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// assign required height:
		ViewGroup.LayoutParams params = appGrid.getLayoutParams();
		// Cells are treated as square, so the height is one cell width per row, e.g. 216 * 2 = 432
		// px.
		params.height = cellWidth * rowCount;

		appGrid.setLayoutParams(params);
		selectApp(selectedIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("activeIndex", selectedIndex);
	}

	@Override
	public void onFeedbackShared(androidx.fragment.app.DialogFragment fragment) {
		// The exact-class check skips any other dialog type.
		if (FeedbackShareDialog.class.equals(fragment.getClass())) {
			// user wants to give feedback
			AppSettings.scheduleRateDate(this, 3);
			FeedbackShareDialog feedbackDialog = (FeedbackShareDialog) fragment;
			String personalMsg = feedbackDialog.getMessage();

			String suggestedMsg;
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

			// Without a matching app nothing is started, which avoids a failing startActivity
			// call.
			if (sendIntent.resolveActivity(getPackageManager()) != null) {
				Intent appIntent = Intent.createChooser(sendIntent, getString(R.string.share_with));
				startActivity(appIntent);
			}
		}
	}

	public void selectApp(int position) {
		// Repeating the current index changes nothing; position must be a valid index into
		// appIdViews.
		if (position == selectedIndex)
			return;

		if (selectedIndex > -1)
			findViewById(appIdViews[selectedIndex]).setVisibility(View.GONE);

		findViewById(appIdViews[position]).setVisibility(View.VISIBLE);

		selectedIndex = position;
	}

	private void setupViews() {
		appGrid = findViewById(R.id.app_grid);

		gridAdapter = new AppGridAdapter(this);
		appGrid.setAdapter(gridAdapter);

		rateLoveBox = findViewById(R.id.damapio_rate_love_box);

		final ActivityDamapio host = this;
		View contactButton = findViewById(R.id.damapio_contact_button);
		final TextView contactHelpBox = findViewById(R.id.damapio_contact_code);
		contactHelpBox.setVisibility(View.GONE);

		// Built once and shared by the mail address, the clipboard copy and the help text.
		final String contactCode = AppSettings.buildLicenseCode(this);
		contactHelpBox.setText(getString(R.string.contact_code, contactCode));
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The contact code rides in the mail address as a plus suffix.
				String email = "contact+" + contactCode + "@mail.example";
				Uri myEmailuri = Uri.parse("mailto:" + email);
				Intent intent = new Intent(Intent.ACTION_SENDTO, myEmailuri);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Brightnote "
						+ getString(R.string.app_name)
						+ " 4.4.1");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_email_body));

				ComponentName mailer = intent.resolveActivity(getPackageManager());
				// A resolved mailer counts only if it is not the platform's fallback activity;
				// otherwise the code goes to the clipboard, the contact link opens, and the help
				// box shows the code.
				if (mailer != null && !mailer.getClassName().equals(("com.android.fallback.Fallback"))) {
					FeedbackDialog dialog = new FeedbackDialog();
					dialog.setEmailIntent(intent);
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogEmailInstructions");

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						android.content.ClipData clip = android.content.ClipData.newPlainText(getString(R.string.app_name), contactCode);
						clipboard.setPrimaryClip(clip);
					}

					// Parse the link and start it directly with an intent:
					Intent intentLink = new Intent(Intent.ACTION_VIEW);
					intentLink.setData(Uri.parse(getString(R.string.contact_link)));
					if (intentLink.resolveActivity(getPackageManager()) != null) {
						startActivity(intentLink);
					} else {
						// Shown when no app can open the contact link, naming the link that
						// failed.
						Toast.makeText(host, host.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
					}

					contactHelpBox.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.damapio_button_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing a dialog after the state is saved throws IllegalStateException; it is
				// swallowed, so the click just does nothing.
				try {
					FeedbackShareDialog dialog = new FeedbackShareDialog();
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogOptions");
				} catch (IllegalStateException e) {
				}
			}
		});
	}

	public void seeMore(View v) {
		// Called with the tapped view; a view without a tag is ignored.
		if (v == null || v.getTag() == null)
			return;
		// The tag is the package suffix, e.g. "notemanager" gives "com.belrafen.notemanager". Only
		// "travelness_travel_diary" uses another prefix.
		String appName = (String) v.getTag();

		// Opening this app's own entry saves a last rating of 3, the value that makes onCreate
		// show the rate box.
		if (appName.equals("notemanager"))
			AppSettings.saveLastRating(this, 3);

		String appPackage = "com.belrafen." + appName;
		if (appName.equals("travelness_travel_diary"))
			appPackage = "com.damapio.travelness_travel_diary";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + appPackage));

		// open the store page only if some app handles market links:
		List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, 0);
		// The intent is started only if some app handles the market link, and then with the web
		// store address swapped in for the market one.
		if (handlers != null && !handlers.isEmpty()) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));

			startActivity(intent);
		}
	}
}
