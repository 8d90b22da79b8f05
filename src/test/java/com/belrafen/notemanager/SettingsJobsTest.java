/*
 * Drives the note app's settings, theme, language, menu, data-deletion, password and lock screens,
 * clicking real views and asserting on AppSettings statics and on what is stored. Most tests start
 * from AppStart.launch and move from screen to screen with click, which performs a click and
 * follows the activity it starts; dialogs are found by fragment tag after the main looper is
 * idled. AppSettings statics survive between tests, so newProcess clears the private-filter and
 * lock flags before and after each test. Purchases made through buy are listed in bought, so
 * forgetPurchases can hand each one back to the billing client. Background work runs on real
 * threads, so waitFor and settled poll the looper with short sleeps.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.b_2;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.PasswordHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs G1–G5 and H1–H2: settings, themes, language, menu pages, delete data, password, lock screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * SKUs passed to buy during the current test, in call order. JUnit builds a new instance for
	 * each test, so the list starts empty every time, and forgetPurchases walks it afterwards.
	 */
	private final List<String> bought = new ArrayList<>();

	/**
	 * Runs before each test and is called again from forgetPurchases after it, so both flags start
	 * and end every test as false.
	 */
	@Before
	public void newProcess() {
		// Fields that a new process starts without (statics outlive a Robolectric test).
		AppSettings.privateFilterEnabled = AppSettings.appLocked = false;
	}

	/**
	 * Runs after each test. It clears the two flags again, then makes one billing-client call per
	 * entry in bought, passing the token "test-token-" followed by that SKU (for example
	 * test-token-p_nm_colors) and an empty callback. A SKU bought twice gets two calls.
	 */
	@After
	public void forgetPurchases() {
		newProcess();
		// The billing stand-in keeps recorded purchases in a static list: consume them again.
		b_2 client = b_2.a(app()).a();
		for (String sku : bought) client.a("test-token-" + sku, (code, token) -> { });
	}

	/**
	 * Makes a purchase visible the way the app would see it. The SKU is appended to bought first,
	 * so it is undone even if a later step throws. ActivityPremium.syncPurchases then reads the
	 * recorded purchases, and loadSettings refreshes the in-memory pack flags from storage.
	 */
	private void buy(String sku) {
		bought.add(sku);
		b_2.recordPurchaseForTest(sku);
		ActivityPremium.syncPurchases(app());
		AppSettings.loadSettings(app());
	}

	/**
	 * Runs every task already queued on the paused main looper. Work that a background thread
	 * posts afterwards needs another call.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls until the background task's result shows (AsyncTasks run on real threads). */
	private static void waitFor(java.util.function.BooleanSupplier done) {
		// At most 200 rounds of idle plus a 20 ms sleep, roughly 4 seconds, stopping as soon as
		// the condition holds. An interrupt ends the wait early and falls through to the final
		// check.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The condition is checked once more after the loop. A condition that turned true on the
		// last round still passes, and a timeout fails with this message.
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Clicks the view with the given id and returns what AppStart.follow yields for the screen,
	 * which callers treat as the next screen.
	 */
	private static Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return AppStart.follow(screen);
	}

	/** From the start: folder screen → settings button → menu → "Settings". */
	private static ActivityConfig openConfig() {
		// Each hop is checked. The settings button must land on ActivityMenu before the Settings
		// row is clicked, and the cast fails the test if any screen other than ActivityConfig
		// opens.
		Activity menu = click(AppStart.launch(), R.id.button_config);
		assertEquals(ActivityMenu.class, menu.getClass());
		return (ActivityConfig) click(menu, R.id.config_config);
	}

	/**
	 * Idles first, so a dialog fragment committed by the last click is attached before the lookup
	 * by tag. It returns null when no fragment has that tag, which tests use to assert whether a
	 * dialog appeared.
	 */
	private static DialogFragment dialog(Activity screen, String tag) {
		idle();
		return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Looks the button up in the dialog's own window, not the activity's, then idles so the work
	 * the listener posts runs.
	 */
	private static void press(DialogFragment dialog, int id) {
		dialog.getDialog().findViewById(id).performClick();
		idle();
	}

	/**
	 * Index is zero-based over the radio group's children, so 1 picks the second option in the
	 * list.
	 */
	private static void chooseOption(DialogFragment options, int index) {
		RadioGroup group = options.getDialog().findViewById(R.id.radio_group);
		((RadioButton) group.getChildAt(index)).performClick();
		idle();
	}

	/**
	 * Fills the password field of whichever DialogPwd is currently on the given screen and presses
	 * its positive button. Tests call it twice in a row when a new password has to be typed and
	 * then repeated.
	 */
	private static void typePassword(Activity screen, String password) {
		DialogFragment pwd = dialog(screen, "DialogPwd");
		((EditText) pwd.getDialog().findViewById(R.id.dialog_pwd_edit)).setText(password);
		press(pwd, R.id.dialog_button_positive);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	// ---- G1 ----

	@Test
	public void settingsRowsChangeWhatTheyNameAndHoldAfterNewStart() {
		// Each row is clicked once, flipping its setting. time24h is read right after the 24-hour
		// row, so the restart check compares against whatever value that click produced.
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_use_folders).performClick();
		config.findViewById(R.id.config_word_count).performClick();
		config.findViewById(R.id.config_pinboard).performClick();
		config.findViewById(R.id.config_reminder_24h).performClick();
		boolean time24h = AppSettings.time24h;
		config.findViewById(R.id.config_layout).performClick();
		// Option 1 of the layout dialog is expected to show its label from config_layouts[1] and
		// to leave gridLayout true after the restart.
		chooseOption(dialog(config, "DialogOptions"), 1);
		config.findViewById(R.id.config_reminder_snooze).performClick();
		// One hour and thirty minutes should be stored as 90 * 60 * 1000 = 5,400,000 milliseconds,
		// which is checked after the restart below.
		DialogFragment snooze = dialog(config, "DialogSnooze");
		((EditText) snooze.getDialog().findViewById(R.id.hours)).setText("1");
		((EditText) snooze.getDialog().findViewById(R.id.mins)).setText("30");
		press(snooze, R.id.dialog_button_positive);
		assertTrue(((CheckBox) config.findViewById(R.id.config_note_word_count_checkbox)).isChecked());
		assertEquals(config.getResources().getStringArray(R.array.config_layouts)[1],
				((TextView) config.findViewById(R.id.config_layout_text_option)).getText().toString());

		// A new start: the values in memory are gone, the stored ones come back.
		AppSettings.folderLayout = true;
		AppSettings.showWordCount = AppSettings.gridLayout = false;
		AppSettings.showPinboard = !AppSettings.showPinboard;
		AppSettings.time24h = !time24h;
		AppSettings.snoozeTime = 0;
		Activity screen = AppStart.launch();
		// The start screen is expected to be ActivityMainList, following the stored use-folders
		// row clicked above rather than the folderLayout value just set in memory.
		assertEquals(ActivityMainList.class, screen.getClass());
		assertTrue(AppSettings.showWordCount);
		assertTrue(AppSettings.gridLayout);
		assertFalse(AppSettings.showPinboard);
		assertEquals(time24h, AppSettings.time24h);
		assertEquals(90 * 60 * 1000L, AppSettings.snoozeTime);
	}

	@Test
	public void mediaOptionsShowStoragePathsAndCheckThumbnails() {
		// The storage paths fill in from background work, so the test polls for the thumbnails
		// path text. The result of thumbnail generation is likewise polled through the latest
		// toast.
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_photo_file_options).performClick();
		TextView thumbs = config.findViewById(R.id.config_thumbs_path);
		waitFor(() -> thumbs.getText().toString().contains("thumbs"));
		config.findViewById(R.id.config_thumbs_generate_button).performClick();
		String ok = config.getString(R.string.generate_thumbs_ok);
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void defaultTextStyleNeedsThePackAndComesBackFromTextStyleScreen() {
		// Without the text-styles pack, the row raises a confirm prompt and starts no activity.
		ActivityConfig config = openConfig();
		config.findViewById(R.id.default_style_title).performClick();
		assertNotNull(dialog(config, "DialogConfirm"));
		assertNull(shadowOf(config).getNextStartedActivity());

		buy("p_nm_text_styles");
		config.findViewById(R.id.default_style_title).performClick();
		// After the purchase, the row starts the style screen for a result with request code 23.
		// The test builds that screen from the same intent and passes its result code and intent
		// back with receiveResult, because Robolectric does not deliver results between activities
		// by itself.
		ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
		assertEquals(23, started.requestCode);
		Activity styleScreen = Robolectric.buildActivity(ActivityTextStyle.class, started.intent).setup().get();
		styleScreen.findViewById(R.id.text_style_italic).performClick();
		styleScreen.findViewById(R.id.text_style_save).performClick();
		assertTrue(styleScreen.isFinishing());
		shadowOf(config).receiveResult(started.intent, shadowOf(styleScreen).getResultCode(),
				shadowOf(styleScreen).getResultIntent());
		String italic = AppSettings.defaultTitleStyle;
		// The stored style is a pipe-separated string, and field index 5 is expected to read "1"
		// after italic was ticked and saved.
		assertEquals("1", italic.split("\\|")[5]);

		// Blanked in memory, so the reload proves the style was persisted and not just kept in the
		// field.
		AppSettings.defaultTitleStyle = "";
		AppSettings.loadSettings(app());
		assertEquals(italic, AppSettings.defaultTitleStyle);
	}

	@Test
	public void paidSettingsOpenThePremiumPromptUntilBought() {
		// Without p_nm_search, the search-anywhere row only shows a prompt whose positive button
		// starts ActivityPremium, and the setting stays off. After the purchase, the same click
		// turns it on.
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_search_anywhere).performClick();
		assertNotNull(dialog(config, "DialogConfirm"));
		assertFalse(AppSettings.searchAnywhere);
		press(dialog(config, "DialogConfirm"), R.id.dialog_button_positive);
		assertEquals(ActivityPremium.class.getName(),
				shadowOf(config).getNextStartedActivity().getComponent().getClassName());

		buy("p_nm_search");
		config.findViewById(R.id.config_search_anywhere).performClick();
		assertTrue(AppSettings.searchAnywhere);
	}

	// ---- G2 ----

	/**
	 * Robolectric never destroys a test's screens, and AppCompat recreates every screen it knows on a
	 * night-mode change: forget them, so only this test's screens follow the scheme.
	 */
	private static void forgetOpenScreens() throws Exception {
		// Reads a private static field of AppCompatDelegate by reflection and clears the
		// collection it holds. getDeclaredField throws if no field has that name, which fails the
		// test before any theme is touched.
		java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
		delegates.setAccessible(true);
		((java.util.Collection<?>) delegates.get(null)).clear();
	}

	@Test
	public void colourSchemeIsFreeAndColourThemesNeedTheColoursPack() throws Exception {
		// The global night mode is saved and restored in finally, and the delegate collection is
		// cleared on both sides. A failure here therefore cannot leave later tests in dark mode or
		// have their screens recreated.
		int nightMode = AppCompatDelegate.getDefaultNightMode();
		forgetOpenScreens();
		try {
			chooseSchemeAndColour();
		} finally {
			forgetOpenScreens();
			AppCompatDelegate.setDefaultNightMode(nightMode);
		}
	}

	private void chooseSchemeAndColour() {
		Activity menu = click(AppStart.launch(), R.id.button_config);
		menu.findViewById(R.id.config_config).performClick();
		// Built through a controller instead of click, so the test can pause and resume the
		// settings screen after the theme changes.
		ActivityController<ActivityConfig> settings = Robolectric.buildActivity(ActivityConfig.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		ActivityConfig config = settings.get();
		config.findViewById(R.id.config_color_theme).performClick();
		Intent themes = shadowOf(config).getNextStartedActivity();
		ActivityController<ActivityThemeColors> controller = Robolectric.buildActivity(ActivityThemeColors.class, themes).setup();
		GridView grid = controller.get().findViewById(R.id.dialog_theme_picker);
		// Grid item 2 is a colour theme. Without the colours pack, the tap raises DialogConfirm
		// instead of applying it, while the dark-scheme button below stays usable.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		assertNotNull(dialog(controller.get(), "DialogConfirm"));
		controller.get().findViewById(R.id.color_scheme_dark).performClick();
		idle();
		// Until OK, the scheme shows on the theme screen only.
		assertSame(config, settings.get());
		controller.get().findViewById(R.id.button_ok).performClick();
		// After OK, the dark-scheme choice is stored as colorScheme 2, and the theme stays at the
		// first entry of colorThemeStyles because the pack is not owned.
		assertEquals(2, AppSettings.colorScheme);
		assertEquals(ActivityThemeColors.colorThemeStyles[0], AppSettings.themeId);
		// Back on the settings screen, it turns dark.
		settings.pause().resume();
		idle();
		assertEquals(Configuration.UI_MODE_NIGHT_YES, settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

		buy("p_nm_colors");
		// A fresh theme screen is built from the same intent. With the pack bought, item 2 is
		// applied on OK without a prompt.
		controller = Robolectric.buildActivity(ActivityThemeColors.class, themes).setup();
		grid = controller.get().findViewById(R.id.dialog_theme_picker);
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		idle();
		controller.get().findViewById(R.id.button_ok).performClick();
		assertEquals(ActivityThemeColors.colorThemeStyles[2], AppSettings.themeId);

		// Zeroed in memory, so the launch must load theme 2 and scheme 2 from storage. The accent
		// colour the new screen resolves must also equal the one resolved directly from that
		// theme's style.
		AppSettings.themeId = AppSettings.colorScheme = 0;
		Activity screen = AppStart.launch();
		assertEquals(ActivityThemeColors.colorThemeStyles[2], AppSettings.themeId);
		assertEquals(2, AppSettings.colorScheme);
		assertTrue(AppSettings.darkTheme);
		assertEquals(AppSettings.resolveThemeColor(screen, ActivityThemeColors.colorThemeStyles[2], R.attr.themeColorAccent),
				AppSettings.resolveAttrColor(screen, R.attr.themeColorAccent));
	}

	// ---- G3 ----

	@Test
	public void languageChosenInSettingsAppliesAfterRestartAndHolds() {
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_lang).performClick();
		// Option 1 turns out to be Spanish, as the es checks show. Picking it leaves settings
		// through ActivityLauncher, whose next screen must carry the es locale and Spanish text.
		chooseOption(dialog(config, "DialogOptions"), 1);
		Activity launcher = AppStart.follow(config);
		assertEquals(ActivityLauncher.class, launcher.getClass());
		Activity screen = AppStart.follow(launcher);
		assertEquals("es", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertTrue(AppStart.describe(screen).contains("Todas las notas"));

		// Cleared in memory, so opening settings must load es from storage and show its name in
		// the language row.
		AppSettings.langCode = "";
		config = openConfig();
		assertEquals("es", AppSettings.langCode);
		assertEquals("Español", ((TextView) config.findViewById(R.id.config_lang_option)).getText().toString());
		// Language is reset at once, so the rest of this test and later tests do not run in
		// Spanish.
		AppSettings.setLanguage(app(), "");

		// Ticking right-to-left finishes settings, and the screen that follows is a new
		// ActivityConfig laid out right to left.
		config.findViewById(R.id.config_usertl_checkbox).performClick();
		assertTrue(config.isFinishing());
		Activity again = AppStart.follow(config);
		assertEquals(ActivityConfig.class, again.getClass());
		assertEquals(View.LAYOUT_DIRECTION_RTL, again.getResources().getConfiguration().getLayoutDirection());
		AppSettings.saveBooleanSetting(app(), 71, false);
	}

	@Test
	public void menuOffersLanguagePageOnlyForOtherLanguages() {
		Activity menu = click(AppStart.launch(), R.id.button_config);
		// Under the default locale the language-page row is hidden. With the default locale set to
		// Spanish, a fresh launch shows it.
		assertEquals(View.GONE, menu.findViewById(R.id.menu_lang).getVisibility());
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("es"));
		try {
			menu = click(AppStart.launch(), R.id.button_config);
			assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_lang).getVisibility());
			Activity frame = click(menu, R.id.menu_lang);
			assertTrue(fragment(frame) instanceof LanguageFragment);
			frame.findViewById(R.id.lang_contact_button).performClick();
			assertEquals("feedback", shadowOf(frame).getNextStartedActivity().getAction());
		} finally {
			// Locale.setDefault affects the whole process, so the previous default is put back
			// even if an assertion fails.
			Locale.setDefault(before);
		}
	}

	// ---- G4 ----

	private static Fragment fragment(Activity frame) {
		// Idles so pending fragment transactions commit, then returns the fragment in
		// frag_container, or null when there is none.
		idle();
		return ((FragmentActivity) frame).getSupportFragmentManager().findFragmentById(R.id.frag_container);
	}

	@Test
	public void menuOpensItsInfoPagesAndUpdatesClearsTheBadge() {
		Activity menu = click(AppStart.launch(), R.id.button_config);
		// The updates badge starts visible, and each info row opens a frame screen whose container
		// fragment is checked. Opening the updates page clears showUpdatesGreenWarning.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.updates_warning).getVisibility());
		assertTrue(fragment(click(menu, R.id.config_howto)) instanceof ConfigHowtoFragment);
		assertTrue(fragment(click(menu, R.id.config_legal)) instanceof PrivacyPolicyFragment);
		assertTrue(fragment(click(menu, R.id.config_feedback)) instanceof FeedbackFragment);
		assertEquals(ActivityPremium.class, click(menu, R.id.config_premium).getClass());
		Activity updates = click(menu, R.id.menu_updates);
		assertTrue(fragment(updates) instanceof UpdatesFragment);
		assertFalse(AppSettings.showUpdatesGreenWarning);

		// Going back must rebuild the menu with the badge gone. Setting the flag true and
		// reloading shows that the cleared value was saved, not only changed in memory.
		updates.onBackPressed();
		menu = AppStart.follow(updates);
		assertEquals(ActivityMenu.class, menu.getClass());
		assertEquals(View.GONE, menu.findViewById(R.id.updates_warning).getVisibility());
		AppSettings.showUpdatesGreenWarning = true;
		AppSettings.loadSettings(app());
		assertFalse(AppSettings.showUpdatesGreenWarning);
	}

	// ---- G5 ----

	@Test
	public void deleteDataFromSettingsResetsTheNotes() {
		Activity folders = AppStart.launch();
		// One note is saved through the editor. The save runs on a background thread, so the test
		// waits until the database holds exactly one note.
		ActivityAddNote editor = (ActivityAddNote) click(folders, R.id.button_new_note);
		((EditText) editor.findViewById(R.id.note_title)).setText("Groceries");
		editor.findViewById(R.id.button_ok).performClick();
		NoteDatabase db = NoteDatabase.getInstance(app());
		waitFor(() -> db.getNotes(null, 0, 0, false).size() == 1);

		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_delete_all).performClick();
		DialogFragment options = dialog(config, "DialogCheckboxes");
		android.view.ViewGroup rows = options.getDialog().findViewById(R.id.container);
		// Row 0 of the checkbox dialog is skipped, and every checkbox in rows 1 onward is clicked
		// once, flipping it. After that, the confirm text must be the database-only message.
		for (int i = 1; i < rows.getChildCount(); i++) {
			android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof CheckBox) row.getChildAt(j).performClick();
		}
		press(options, R.id.dialog_button_positive);
		DialogFragment confirm = dialog(config, "DialogConfirm");
		assertEquals(config.getString(R.string.dialog_delete_just_db),
				((TextView) confirm.getDialog().findViewById(R.id.dialog_confirm_msg)).getText().toString());
		press(confirm, R.id.dialog_button_positive);

		assertEquals(config.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
		// After deletion, no notes remain and exactly one category is left.
		assertEquals(0, db.getNotes(null, 0, 0, false).size());
		assertEquals(1, db.getCategories(null, null).size());
	}

	// ---- H1 ----

	private static boolean privateOn(ActivityConfig config) {
		return ((CheckBox) config.findViewById(R.id.config_private_checkbox)).isChecked();
	}

	@Test
	public void passwordIsSetConfirmedAndUnlocksPrivateNotesOnlyWhenRight() {
		// The first private click asks for a new password and then its repetition, and the
		// checkbox turns on only after background work, hence waitFor. A second click turns the
		// filter off with no prompt. The next one asks for the password: a wrong one shows
		// error_pwd_wrong and leaves the filter off, the right one turns it back on.
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_private).performClick();
		typePassword(config, "secret123");
		typePassword(config, "secret123");
		waitFor(() -> privateOn(config));
		assertTrue(AppSettings.privateFilterEnabled);
		assertTrue(AppSettings.hasPassword);

		config.findViewById(R.id.config_private).performClick();
		assertFalse(AppSettings.privateFilterEnabled);
		config.findViewById(R.id.config_private).performClick();
		typePassword(config, "wrongpass");
		String wrong = config.getString(R.string.error_pwd_wrong);
		waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppSettings.privateFilterEnabled);
		config.findViewById(R.id.config_private).performClick();
		typePassword(config, "secret123");
		waitFor(() -> privateOn(config));
	}

	@Test
	public void shortOrMismatchedPasswordSetsNothing() {
		ActivityConfig config = openConfig();
		config.findViewById(R.id.config_private).performClick();
		// short12 has seven characters and leaves the dialog showing. Then secret123 followed by
		// the different secret124 shows error_pwd_different, and neither a password nor the filter
		// ends up set.
		typePassword(config, "short12");
		DialogFragment pwd = dialog(config, "DialogPwd");
		assertTrue(pwd.getDialog().isShowing());
		((EditText) pwd.getDialog().findViewById(R.id.dialog_pwd_edit)).setText("secret123");
		press(pwd, R.id.dialog_button_positive);
		typePassword(config, "secret124");
		assertEquals(config.getString(R.string.error_pwd_different), ShadowToast.getTextOfLatestToast());
		assertFalse(AppSettings.hasPassword);
		assertFalse(AppSettings.privateFilterEnabled);
	}

	@Test
	public void privateShortcutAsksForThePasswordThenOpensPrivateNotes() {
		Activity folders = AppStart.launch();
		// With no password saved, the private button leads to ActivityConfig with DialogPwd open.
		Activity config = click(folders, R.id.privated_button);
		assertEquals(ActivityConfig.class, config.getClass());
		assertNotNull(dialog(config, "DialogPwd"));

		// Once a password exists and the filter is off, the same button prompts on the folder
		// screen itself. The right password opens the main list with folderId -5 and the filter
		// on.
		PasswordHelper.savePassword(app(), "secret123");
		AppSettings.privateFilterEnabled = false;
		folders.findViewById(R.id.privated_button).performClick();
		typePassword(folders, "secret123");
		Activity list = AppStart.follow(folders);
		assertEquals(ActivityMainList.class, list.getClass());
		assertEquals(-5, list.getIntent().getIntExtra("folderId", 0));
		assertTrue(AppSettings.privateFilterEnabled);
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void privateNotesAndFoldersShowOnlyWhileTheFilterIsOn() {
		// A private note and a private folder are created. The note asks for the new password
		// twice, and the folder, made after it exists, asks once.
		Activity folders = AppStart.launch();
		ActivityAddNote editor = (ActivityAddNote) click(folders, R.id.button_new_note);
		((EditText) editor.findViewById(R.id.note_title)).setText("Diary");
		editor.findViewById(R.id.note_private).performClick();
		typePassword(editor, "secret123");
		typePassword(editor, "secret123");
		waitFor(() -> editor.isPrivate);
		editor.findViewById(R.id.button_ok).performClick();
		waitFor(editor::isFinishing);

		// Entering the password turns the filter on, so it is switched off before the folder is
		// made and again before the hidden-items check.
		AppSettings.privateFilterEnabled = false;
		ActivityEditFolder folder = (ActivityEditFolder) click(folders, R.id.button_new_folder);
		((EditText) folder.findViewById(R.id.folder_name)).setText("Secrets");
		folder.findViewById(R.id.private_container).performClick();
		typePassword(folder, "secret123");
		waitFor(() -> folder.isPrivate);
		folder.findViewById(R.id.button_ok).performClick();
		waitFor(folder::isFinishing);

		AppSettings.privateFilterEnabled = false;
		// With the filter off, neither the folder screen nor the all-notes list opened with
		// folderId -1 may show them. settled is used because an absence cannot be waited for.
		assertFalse(settled(AppStart.launch()).contains("Secrets"));
		assertFalse(settled(AppStart.launch("changeListLayout", "folderId:int=-1")).contains("Diary"));
		// A correct verifyPassword turns the filter on, so fresh launches must show both items,
		// polled with waitFor.
		assertTrue(PasswordHelper.verifyPassword(app(), "secret123"));
		Activity unlocked = AppStart.launch(), list = AppStart.launch("changeListLayout", "folderId:int=-1");
		waitFor(() -> AppStart.describe(unlocked).contains("Secrets") && AppStart.describe(list).contains("Diary"));
	}

	/** The screen's text once its background loaders have had time to finish. */
	private static String settled(Activity screen) {
		// A fixed 25 rounds of idle plus a 20 ms sleep, about half a second, with no early exit,
		// because callers check for text that must stay absent.
		for (int i = 0; i < 25; i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return AppStart.describe(screen);
	}

	@Test
	public void passwordIsStoredSaltedAndHashedAndOnlyItsTextVerifies() {
		// The salt must be 16 bytes and the hash 20. A wrong password leaves the filter off, and
		// the right one turns it on.
		PasswordHelper.savePassword(app(), "secret123");
		byte[] salt = AppSettings.loadPasswordSalt(app()), hash = AppSettings.loadPasswordHash(app());
		assertEquals(16, salt.length);
		assertEquals(20, hash.length);
		AppSettings.privateFilterEnabled = false;
		assertFalse(PasswordHelper.verifyPassword(app(), "secret124"));
		assertFalse(AppSettings.privateFilterEnabled);
		assertTrue(PasswordHelper.verifyPassword(app(), "secret123"));
		assertTrue(AppSettings.privateFilterEnabled);

		// Saving the same text again must change both salt and hash. hasPassword must then come
		// back from storage, and the new pair must still verify.
		PasswordHelper.savePassword(app(), "secret123");
		assertFalse(java.util.Arrays.equals(salt, AppSettings.loadPasswordSalt(app())));
		assertFalse(java.util.Arrays.equals(hash, AppSettings.loadPasswordHash(app())));
		AppSettings.hasPassword = false;
		AppSettings.loadSettings(app());
		assertTrue(AppSettings.hasPassword);
		assertTrue(PasswordHelper.verifyPassword(app(), "secret123"));
	}

	// ---- H2 ----

	@Test
	public void lockScreenRefusesAWrongPasswordAndOpensTheTargetOnTheRightOne() {
		// appLocked is set by hand before ActivityLockApp.launch, which is given an empty Intent,
		// and the screen it starts from the folder screen must be the lock screen.
		Activity folders = AppStart.launch();
		PasswordHelper.savePassword(app(), "secret123");
		AppSettings.appLocked = true;
		ActivityLockApp.launch(folders, new Intent());
		Activity lock = AppStart.follow(folders);
		assertEquals(ActivityLockApp.class, lock.getClass());
		EditText field = lock.findViewById(R.id.edit_lock_pwd);
		field.setText("wrongpass");
		lock.findViewById(R.id.unlock_button).performClick();
		// A wrong password shows the error toast and the contact button and keeps the lock. The
		// right one finishes the lock screen, clears appLocked and starts ActivityFolders.
		waitFor(() -> lock.findViewById(R.id.contact_button).getVisibility() == View.VISIBLE);
		assertEquals(lock.getString(R.string.error_pwd_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.appLocked);

		field.setText("secret123");
		lock.findViewById(R.id.unlock_button).performClick();
		waitFor(lock::isFinishing);
		assertFalse(AppSettings.appLocked);
		assertEquals(ActivityFolders.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- Premium flags ----

	private static boolean[] flags() {
		// Copies the 23 premium-related AppSettings fields into a new array, customOrderEnabled
		// included. The snapshot does not follow later changes to the fields.
		return new boolean[]{AppSettings.searchPackOwned, AppSettings.backupPackOwned, AppSettings.sharePackOwned,
				AppSettings.colorsPackOwned, AppSettings.mediaPackOwned, AppSettings.sectionsPackOwned,
				AppSettings.onlinePicturesOwned, AppSettings.mosaicsOwned, AppSettings.textStylesOwned,
				AppSettings.mediaFilesOwned, AppSettings.customOrderOwned, AppSettings.customOrderEnabled,
				AppSettings.subfoldersOwned, AppSettings.folderStylingOwned, AppSettings.supportOwned,
				AppSettings.pack5Owned, AppSettings.pack4Owned, AppSettings.premiumMedia, AppSettings.premiumFiles,
				AppSettings.premiumOnlinePics, AppSettings.premiumMosaics, AppSettings.premiumTextStyles,
				AppSettings.premiumSections};
	}

	/**
	 * Counts the true entries in a fresh snapshot; 0 means none of the tracked flags is on.
	 */
	private static int countOn() {
		int on = 0;
		for (boolean flag : flags()) if (flag) on++;
		return on;
	}

	@Test
	public void premiumFlagsComeOnlyFromRecordedPurchasesAndHoldAfterNewStart() {
		// With nothing recorded, a sync leaves every flag off, and p_nm_colors then turns on
		// exactly one.
		AppStart.launch();
		ActivityPremium.syncPurchases(app());
		assertEquals(0, countOn());

		buy("p_nm_colors");
		assertTrue(AppSettings.colorsPackOwned);
		assertEquals(1, countOn());
		// p_nm_pack5 must turn on search, backup and premiumTextStyles, but not subfolders or
		// custom order.
		buy("p_nm_pack5");
		assertTrue(AppSettings.searchPackOwned && AppSettings.backupPackOwned && AppSettings.premiumTextStyles);
		assertFalse(AppSettings.subfoldersOwned || AppSettings.customOrderOwned);

		// With packContents emptied and two flags cleared in memory, a new launch must bring both
		// flags back from the stored purchases.
		AppSettings.packContents.clear();
		AppSettings.colorsPackOwned = AppSettings.searchPackOwned = false;
		AppStart.launch();
		assertTrue(AppSettings.colorsPackOwned && AppSettings.searchPackOwned);
	}
}
