/*
 * Robolectric tests drive the note app's real screens with clicks, then check the intents started,
 * the dialogs found by fragment tag, the stored preferences and the static AppSettings flags. The
 * helpers at the top build that path. They launch and follow screens, advance the main looper so
 * posted work runs, and register fake outside apps so implicit intents resolve. They also gather
 * visible text from view trees. Purchases are set up with b_2.recordPurchaseForTest, and the date
 * keys rateDate and ratedOn are compared as yyyymmdd integers built by stamp.
 */
package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.g;
import com.belrafen.notemanager.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Calendar;

/** Jobs K1–K5 (feedback, rating, other apps, welcome) and L1–L2 (premium screen, purchase sync). */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {
	/**
	 * Store page prefix; tests append a package name and compare it with the data string of the
	 * started intent.
	 */
	static final String PLAY = "https://play.google.com/store/apps/details?id=";

	/** Purchases recorded by a test live in the stand-in's static list: consume them before and after. */
	@Before
	@After
	public void consumeRecordedPurchases() {
		b_2 client = b_2.a(RuntimeEnvironment.getApplication()).a();
		for (g purchase : client.a("inapp").a())
			client.a(purchase.d(), (code, token) -> { });
	}

	/**
	 * Runs main-looper tasks that are posted now or due within 300 ms of fake time, which lets
	 * dialogs and started activities settle. Most helpers call it before they read results.
	 */
	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Clicks the view with this id, then hands the source activity to AppStart.follow and returns
	 * its result as the next screen. A missing id makes findViewById return null and the click
	 * throw.
	 */
	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppStart.follow(from);
	}

	/** The folder screen's settings button leads to the menu. */
	static Activity menu() {
		return open(AppStart.launch(), R.id.button_config);
	}

	/**
	 * Opens the same file that the default shared preferences use, the package name plus
	 * "_preferences", so values written here are the ones the app reads.
	 */
	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** Installs an outside app whose activity takes the intents of this filter. */
	static void installApp(String name, IntentFilter filter) {
		// The activity must be registered before a filter can be attached to it, so the two shadow
		// calls keep this order. Once both run, the package manager resolves matching implicit
		// intents to this component.
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * CATEGORY_DEFAULT is needed because startActivity adds it to implicit intents, and a filter
	 * without it never matches. A null scheme or type leaves that part out. The throws clause
	 * covers addDataType's MalformedMimeTypeException.
	 */
	static IntentFilter filter(String action, String scheme, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) filter.addDataScheme(scheme);
		if (type != null) filter.addDataType(type);
		return filter;
	}

	/**
	 * Each call removes one entry from the shadow's queue of started activities, so a second call
	 * returns the next start, or null if there is none.
	 */
	static Intent started() {
		idle();
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Returns null when no fragment has this tag, which the welcome test checks. The casts assume
	 * the activity is a FragmentActivity and the fragment a DialogFragment.
	 */
	static DialogFragment dialog(Activity activity, String tag) {
		idle();
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Walks the tree depth first. INVISIBLE and GONE views add nothing, together with their
	 * children. Each visible TextView, including subclasses such as Button and EditText, adds its
	 * text and a newline. Other leaf views add an empty string.
	 */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** Clicks the visible view showing this text (buttons whose layout gives them no id). */
	static void clickText(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// Only the first match is clicked. When nothing matches, get(0) throws
		// IndexOutOfBoundsException and the test fails.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * Reads the decor view of the dialog's window, so the title, message and button labels are all
	 * included.
	 */
	static String dialogTexts(DialogFragment dialog) {
		return texts(dialog.getDialog().getWindow().getDecorView());
	}

	/**
	 * Builds a yyyymmdd integer from the local date shifted by days; Calendar months start at
	 * zero, hence the +1. For example, the 9th day of the 2nd month of year Y gives Y*10000 +
	 * 2*100 + 9.
	 */
	static int stamp(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
	}

	/** Starts the app on a day the rate prompt is due, saves a note, and comes back to the folder screen. */
	static Activity folderScreenWithRatePrompt() {
		// A date one day back makes the prompt due on the next launch.
		prefs().edit().putInt("rateDate", stamp(-1)).commit();
		Activity folders = AppStart.launch();
		ActivityAddNote add = (ActivityAddNote) open(folders, R.id.button_new_note);
		((EditText) add.findViewById(R.id.note_title)).setText("Groceries");
		add.findViewById(R.id.button_ok).performClick();
		// Polls until the add-note screen finishes, for at most 100 rounds of 300 ms of looper
		// time plus 30 ms of real sleep. An interrupt ends the wait early.
		for (int i = 0; i < 100 && !add.isFinishing(); i++) {
			idle();
			try { Thread.sleep(30); } catch (InterruptedException e) { break; }
		}
		// A fresh launch lands on the folder screen, where the due prompt appears.
		return AppStart.launch();
	}

	// ---- K1 ----

	@Test
	public void feedbackPageRatesContactsSharesAndOpensTheStore() throws Exception {
		Activity frame = open(menu(), R.id.config_feedback);
		assertEquals(ActivityConfigFrame.class, frame.getClass());
		View version = frame.findViewById(R.id.app_version);
		// Seven taps and a long press on the version label must not grant any pack.
		for (int n = 0; n < 7; n++) version.performClick();
		version.performLongClick(); // the hidden promo grant stays out of reach
		assertTrue(AppSettings.getOwnedPacks().isEmpty());
		frame.findViewById(R.id.rate_expect_love).performClick();
		// The "love" answer is stored as rating 3, matching the third choice in
		// rateDateFollowsTheAnswer.
		assertEquals(3, AppSettings.lastRating);
		assertEquals(View.VISIBLE, frame.findViewById(R.id.rate_love_box).getVisibility());

		// No mail app: the contact code goes to the clipboard and shows on screen.
		frame.findViewById(R.id.contact_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) frame.getSystemService(Context.CLIPBOARD_SERVICE);
		// "c0" is the license code with nothing owned: a zero bit mask written after the "c"
		// prefix, the same format as in purchasesMapToTheirFlags.
		assertEquals("c0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(View.VISIBLE, frame.findViewById(R.id.contact_code).getVisibility());

		// Once a mailto handler exists, the contact button shows an instructions dialog instead,
		// and confirming it starts a wrapper intent that carries the mail intent.
		installApp("mail", filter(Intent.ACTION_SENDTO, "mailto", null));
		frame.findViewById(R.id.contact_button).performClick();
		dialog(frame, "DialogEmailInstructions").getDialog().findViewById(R.id.dialog_button_positive).performClick();
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:examplesoft+c0@mail.example", mail.getDataString());

		installApp("chat", filter(Intent.ACTION_SEND, null, "text/plain"));
		frame.findViewById(R.id.dialog_feedback_button_share).performClick();
		DialogFragment share = dialog(frame, "DialogOptions");
		((EditText) share.getDialog().findViewById(R.id.feedback_share_msg)).setText("Try it");
		share.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		Intent text = started().getParcelableExtra(Intent.EXTRA_INTENT);
		// The typed message comes first, followed by a blank line and then the rest of the shared
		// text.
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try it\n\n"));

		installApp("store", filter(Intent.ACTION_VIEW, "market", null));
		frame.findViewById(R.id.dialog_feedback_button_rate).performClick();
		assertEquals(PLAY + "com.belrafen.notemanager", started().getDataString());
	}

	// ---- K2, K3 ----

	@Test
	public void ratePromptShowsWhenDueAndLaterPostponesIt() {
		Activity folders = folderScreenWithRatePrompt();
		DialogFragment prompt = dialog(folders, "DialogOptions");
		assertTrue(prompt instanceof RateAppDialog);
		// The date is reset so that the 30-day value checked below can only come from pressing the
		// negative button.
		prefs().edit().putInt("rateDate", stamp(-1)).commit(); // the folder screen already postponed it on show
		prompt.getDialog().findViewById(R.id.dialog_button_negative).performClick();
		assertEquals(stamp(30), prefs().getInt("rateDate", 0));
		assertFalse(AppSettings.rateDue);
		// Reloading from storage still gives rateDue false, so the postponement was saved and not
		// only held in memory.
		AppSettings.loadSettings(folders);
		assertFalse(AppSettings.rateDue);
	}

	@Test
	public void ratePromptSharesTheApp() throws Exception {
		installApp("chat", filter(Intent.ACTION_SEND, null, "text/plain"));
		Activity folders = folderScreenWithRatePrompt();
		// The share button replaces the prompt with another dialog under the same "DialogOptions"
		// tag, which is why the same tag is looked up again.
		dialog(folders, "DialogOptions").getDialog().findViewById(R.id.dialog_feedback_button_share).performClick();
		DialogFragment share = dialog(folders, "DialogOptions");
		assertTrue(share instanceof FeedbackShareDialog);
		share.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("com.belrafen.notemanager"));
		// Sharing pushes the next prompt 180 days out.
		assertEquals(stamp(180), prefs().getInt("rateDate", 0));
	}

	/** Next prompt: 30, 60, 90 or 180 days by answer; the text asks about updates once a rating is 2 months 10 days old. */
	@Test
	public void rateDateFollowsTheAnswer() throws Exception {
		installApp("store", filter(Intent.ACTION_VIEW, "market", null));
		int[] choice = {R.id.rate_expect_no, R.id.rate_expect_psha, R.id.rate_expect_love};
		int[] days = {60, 90, 180};
		// Each round relaunches through folderScreenWithRatePrompt, which makes the prompt due
		// again. Choice n is stored as lastRating n+1, and the next prompt moves days[n] ahead;
		// for example, the second choice stores 2 and a date 90 days out.
		for (int n = 0; n < 3; n++) {
			Activity folders = folderScreenWithRatePrompt();
			DialogFragment prompt = dialog(folders, "DialogOptions");
			prompt.getDialog().findViewById(choice[n]).performClick();
			prompt.getDialog().findViewById(R.id.dialog_feedback_button_rate).performClick();
			assertEquals(PLAY + "com.belrafen.notemanager", started().getDataString());
			assertEquals(n + 1, prefs().getInt("lastRating", 0));
			assertEquals(stamp(days[n]), prefs().getInt("rateDate", 0));
		}
		String update = RuntimeEnvironment.getApplication().getString(R.string.dialog_rate_update);
		// With a rating just given, the update question stays out of the prompt text.
		assertFalse(dialogTexts(dialog(folderScreenWithRatePrompt(), "DialogOptions")).contains(update));
		// A ratedOn date 80 days back is older than 2 months and 10 days, so the question appears.
		prefs().edit().putInt("ratedOn", stamp(-80)).commit();
		assertTrue(dialogTexts(dialog(folderScreenWithRatePrompt(), "DialogOptions")).contains(update));
	}

	// ---- K4 ----

	@Test
	public void otherAppsScreenOpensStorePages() throws Exception {
		installApp("store", filter(Intent.ACTION_VIEW, "market", null));
		// The badge flag reads true before the screen opens, so default true and the cleared value
		// are told apart.
		assertTrue(prefs().getBoolean("showOtherAppsBadge", true));
		Activity apps = open(menu(), R.id.menu_damapio);
		assertEquals(ActivityDamapio.class, apps.getClass());
		assertFalse(prefs().getBoolean("showOtherAppsBadge", true));
		android.widget.GridView grid = apps.findViewById(R.id.app_grid);
		assertEquals(7, grid.getAdapter().getCount());
		// Builds the view for position 3, the fourth entry, and clicks it; the test then expects
		// the panel app4 to show.
		grid.getAdapter().getView(3, null, grid).performClick();
		View quotepad = apps.findViewById(R.id.app4);
		assertEquals(View.VISIBLE, quotepad.getVisibility());
		quotepad.findViewWithTag("quotepad").performClick();
		assertEquals(PLAY + "com.belrafen.quotepad", started().getDataString());
		apps.findViewById(R.id.app_travelness).findViewWithTag("travelness_travel_diary").performClick();
		assertEquals(PLAY + "com.damapio.travelness_travel_diary", started().getDataString());
	}

	// ---- K5 ----

	@Test
	public void welcomeDialogOnlyOnTheFirstStart() {
		DialogFragment welcome = dialog(AppStart.launch(), "DialogComment");
		assertNotNull(welcome);
		assertTrue(dialogTexts(welcome).contains(RuntimeEnvironment.getApplication().getString(R.string.welcome)));
		// The second launch finds no dialog under the tag, so the welcome shows only once.
		assertNull(dialog(AppStart.launch(), "DialogComment"));
	}

	// ---- L1 ----

	static void assertNothingOwned(Activity premium) {
		// The seventeen "got" icons on the premium screen; each must be GONE when nothing is
		// owned.
		int[] got = {R.id.icon_got_pack, R.id.icon_got_media, R.id.icon_got_search, R.id.icon_got_backup,
				R.id.icon_got_share, R.id.icon_got_colors, R.id.icon_got_sections, R.id.icon_got_online_pics,
				R.id.icon_got_mosaics, R.id.icon_got_text_styles, R.id.icon_got_media_files,
				R.id.icon_got_minipack_media, R.id.icon_got_minipack_notecustom, R.id.icon_got_custom_order,
				R.id.icon_got_folder_styling, R.id.icon_got_subfolders, R.id.icon_got_love};
		for (int id : got) assertEquals(View.GONE, premium.findViewById(id).getVisibility());
		assertTrue(AppSettings.getOwnedPacks().isEmpty());
	}

	@Test
	public void premiumScreenListsEveryPackUnboughtAndBuyingStaysUnbought() {
		Activity premium = open(menu(), R.id.config_premium);
		assertEquals(ActivityPremium.class, premium.getClass());
		// The SKU is the failure message, so a missing tag names the pack it belongs to.
		for (String sku : AppSettings.packKeys) assertNotNull(sku, premium.getWindow().getDecorView().findViewWithTag(sku));
		assertNothingOwned(premium);
		premium.getWindow().getDecorView().findViewWithTag("p_nm_backup").performClick();
		premium.getWindow().getDecorView().findViewWithTag("p_nm_pack5").performClick();
		// Both purchase attempts fail here, and each adds one to errorCount.
		assertEquals(2, ((ActivityPremium) premium).errorCount);
		assertNothingOwned(premium);
		assertFalse(AppSettings.backupPackOwned || AppSettings.pack5Owned);
		clickText(premium, "Restore purchases");
		assertTrue(dialogTexts(dialog(premium, "DialogInfo")).contains(premium.getString(R.string.premium_restore_purchases_empty)));
		assertNothingOwned(premium);
	}

	@Test
	public void restoringARecordedPurchaseShowsItOwned() {
		// Recorded before the screen opens, so the restore finds exactly this one purchase.
		b_2.recordPurchaseForTest("p_nm_backup");
		Activity premium = open(menu(), R.id.config_premium);
		clickText(premium, "Restore purchases");
		assertTrue(dialogTexts(dialog(premium, "DialogInfo")).contains(premium.getString(R.string.premium_restore_purchases_ok)));
		assertEquals(View.VISIBLE, premium.findViewById(R.id.icon_got_backup).getVisibility());
		assertEquals(View.GONE, premium.findViewById(R.id.icon_got_search).getVisibility());
		// Reloading settings checks that the restored flag was saved, and that only the backup
		// flag was set.
		AppSettings.loadSettings(premium);
		assertTrue(AppSettings.backupPackOwned);
		assertFalse(AppSettings.searchPackOwned);
	}

	@Test
	public void unpaidBackupButtonShowsThePremiumDialog() {
		// Menu, then settings, then backup: two screens reached by ids, then a button found by its
		// text.
		Activity backup = open(open(menu(), R.id.config_config), R.id.config_backup);
		assertEquals(ActivityBackupAndRestore2.class, backup.getClass());
		clickText(backup, "Google Drive backup");
		DialogFragment offer = dialog(backup, "DialogConfirm");
		assertTrue(offer instanceof PremiumDialog);
		assertTrue(dialogTexts(offer).contains(backup.getString(R.string.dialog_premium_backup)));
		offer.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		// Confirming the offer starts the premium screen, which is then followed.
		Activity premium = AppStart.follow(backup);
		assertEquals(ActivityPremium.class, premium.getClass());
		assertNothingOwned(premium);
		// Back finishes the premium screen.
		premium.onBackPressed();
		assertTrue(premium.isFinishing());
	}

	// ---- L2 ----

	static final String BLACKLISTED = "ilcacohgdmhfggekpjkjjpjj.AO-J1OwaVW83FB47hP-gRSfV06clsptE8-XHqWkH83tsaJ1AhyYpTrpLnKy_Z9Wiofio0r7jd98O_t6fabQHWgbbWu43aFx6eCavCsnu9c2RhGz93ItGmwvhfTafSU8mFADkAXvWbdLE";

	@Test
	public void folderScreenSyncsPurchasesSilentlyAndRefusesTheBlacklistedToken() {
		b_2.recordPurchaseForTest("p_nm_search");
		b_2.recordPurchaseForTest("p_nm_pack5", BLACKLISTED);
		// Purchases are not synced on this first launch, so the search flag is still false.
		AppStart.launch(); // the first resume shows the welcome dialog instead
		assertFalse(AppSettings.searchPackOwned);
		Activity folders = AppStart.launch();
		idle();
		// After a sync, the stored syncPurchases flag is false.
		assertFalse(prefs().getBoolean("syncPurchases", true));
		AppSettings.loadSettings(folders);
		assertTrue(AppSettings.searchPackOwned);
		// The pack5 purchase carries the BLACKLISTED token and grants nothing, not even the backup
		// flag that pack5 sets in purchasesMapToTheirFlags.
		assertFalse(AppSettings.pack5Owned || AppSettings.backupPackOwned);
	}

	/** Which flags each purchase turns on, through the app's own sync. */
	@Test
	public void purchasesMapToTheirFlags() {
		Context app = RuntimeEnvironment.getApplication();
		AppSettings.loadSettings(app);
		// Syncing with nothing recorded must leave every listed flag false.
		ActivityPremium.syncPurchases(app);
		assertFalse(AppSettings.premiumMedia || AppSettings.premiumFiles || AppSettings.premiumOnlinePics
				|| AppSettings.premiumMosaics || AppSettings.premiumTextStyles || AppSettings.premiumSections
				|| AppSettings.searchPackOwned || AppSettings.subfoldersOwned || AppSettings.supportOwned);

		b_2.recordPurchaseForTest("p_nm_minipack_media1");
		ActivityPremium.syncPurchases(app);
		AppSettings.loadSettings(app);
		// The media mini pack sets these four premium flags but none of the matching full "Owned"
		// flags.
		assertTrue(AppSettings.premiumMedia && AppSettings.premiumFiles && AppSettings.premiumOnlinePics && AppSettings.premiumMosaics);
		assertFalse(AppSettings.mediaPackOwned || AppSettings.onlinePicturesOwned || AppSettings.premiumTextStyles
				|| AppSettings.premiumSections);

		b_2.recordPurchaseForTest("p_nm_pack5");
		ActivityPremium.syncPurchases(app);
		AppSettings.loadSettings(app);
		// pack5 sets these six flags together but leaves the flags of other packs unset.
		assertTrue(AppSettings.searchPackOwned && AppSettings.backupPackOwned && AppSettings.sharePackOwned
				&& AppSettings.colorsPackOwned && AppSettings.textStylesOwned && AppSettings.premiumSections);
		assertFalse(AppSettings.customOrderOwned || AppSettings.subfoldersOwned || AppSettings.folderStylingOwned
				|| AppSettings.supportOwned);
		// The expected code sets bits 2 and 12: 4 | 4096 = 4100, which in base 36 is 3*1296 + 5*36
		// + 32, written "35w", so the code is "c35w".
		assertEquals("c" + Long.toString((1L << 2) | (1L << 12), 36), AppSettings.buildLicenseCode(app));
	}
}
