package com.belrafen.notemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.b_2;
import com.belrafen.notemanager.model.Attachment;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.FullscreenImageActivity;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.widget.WidgetAddNote;
import com.belrafen.notemanager.widget.WidgetListService;
import com.belrafen.notemanager.widget.WidgetPinboard;
import com.belrafen.notemanager.widget.WidgetPinboardDark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Jobs I1–I3 and J1–J3: the add-note and pinboard widgets, widget settings, file permits, manage
 * space and opening attachments.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Brings up the screen that a widget tap started (it goes through ActivityLauncher). */
	private static Activity followTap() {
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityLauncher.class.getName(), started.getComponent().getClassName());
		return AppStart.follow(Robolectric.buildActivity(ActivityLauncher.class, started).setup().get());
	}

	/** Types a note with a title and priority into the editor the add-note widget opens, and saves it. */
	private static Activity addNoteFromWidget(String title, int priority) {
		int id = widgets().createWidget(WidgetAddNote.class, R.layout.widget_button);
		widgets().getViewFor(id).findViewById(R.id.widget_button).performClick();
		Activity editor = followTap();
		((EditText) editor.findViewById(R.id.note_title)).setText(title);
		if (priority > 0) {
			editor.findViewById(R.id.note_priority).performClick();
			idle();
			DialogFragment dialog = (DialogFragment) ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("DialogOptions");
			radio((ViewGroup) dialog.getDialog().getWindow().getDecorView(), priority).performClick();
			idle();
		}
		editor.findViewById(R.id.button_ok).performClick();
		return AppStart.follow(editor);
	}

	private static RadioButton radio(ViewGroup group, int index) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton && Integer.valueOf(index).equals(child.getTag())) return (RadioButton) child;
			if (child instanceof ViewGroup && radio((ViewGroup) child, index) != null) return radio((ViewGroup) child, index);
		}
		return null;
	}

	/** The widget as the home screen shows it: the provider's last RemoteViews applied in a host view. */
	private static View hosted(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = widgets().createWidget(provider, layout);
		Map<?, ?> infos = ReflectionHelpers.getField(widgets(), "widgetInfos");
		RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
		AppWidgetHostView host = new AppWidgetHostView(app());
		host.setAppWidget(id, AppWidgetManager.getInstance(app()).getAppWidgetInfo(id));
		View content = views.apply(app(), host);
		idle();
		return content;
	}

	/**
	 * Does the home screen's part for a list widget: binds WidgetListService with the list's adapter
	 * intent, loads the factory (the framework calls onCreate, then onDataSetChanged) and lays its
	 * rows out in the list as collection items.
	 */
	private static ListView load(View widget, int listId) {
		ListView list = widget.findViewById(listId);
		Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class, intent)
				.create().get().onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int pos) { return null; }
			public long getItemId(int pos) { return factory.getItemId(pos); }
			public View getView(int pos, View old, ViewGroup parent) {
				RemoteViews views = factory.getViewAt(pos);
				views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return views.apply(parent.getContext(), parent);
			}
		});
		list.setVisibility(View.VISIBLE);
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 1200);
		return list;
	}

	/** Clicks a view and brings up the screen it starts. */
	private static Activity open(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return AppStart.follow(from);
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** A note in the first category with a title and the given number of empty sections. */
	private static NoteModel note(String title, int sections) {
		NoteModel note = new NoteModel();
		note.setTitle(title);
		note.setStyle(CategoryCache.getCategory(1));
		SparseArray<String> texts = new SparseArray<>();
		for (int i = 0; i < sections; i++) texts.put(i, "");
		note.setPageTexts(texts);
		return note;
	}

	/** A note with the given attachment URIs recorded as the editor's save records them. */
	private static long noteWithAttachments(String title, String... uris) {
		NoteDatabase db = NoteDatabase.getInstance(app());
		long id = db.insertNote(note(title, 1));
		for (String uri : uris) db.insertUriPermission(new Attachment(uri, 0, id, 14));
		return id;
	}

	private static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.cell_note_widget_title)).getText().toString();
	}

	/** I1: the "add note" widget opens the editor through the launcher; the saved note is stored. */
	@Test
	public void addNoteWidgetOpensEditor() {
		AppStart.launch();
		int id = widgets().createWidget(WidgetAddNote.class, R.layout.widget_button);
		widgets().getViewFor(id).findViewById(R.id.widget_button).performClick();
		Activity editor = followTap();
		assertEquals(ActivityAddNote.class, editor.getClass());
		assertTrue(editor.getIntent().getBooleanExtra("WidgetAddNote", false));
		((EditText) editor.findViewById(R.id.note_title)).setText("Shopping");
		editor.findViewById(R.id.button_ok).performClick();
		assertEquals(ActivityMainList.class, AppStart.follow(editor).getClass());
		NoteModel saved = NoteDatabase.getInstance(app()).getNotes(null, 0, 0, false).get(0);
		assertEquals("Shopping", saved.getTitle());
	}

	/** I2: both pinboard widgets list the priority note; a tap on a row opens it. */
	@Test
	public void pinboardWidgetsListPriorityNotesAndOpenThem() {
		AppStart.launch();
		addNoteFromWidget("Call the bank", 2);
		addNoteFromWidget("No priority", 0);
		for (int dark = 0; dark < 2; dark++) {
			View widget = dark == 0 ? hosted(WidgetPinboard.class, R.layout.widget_list)
					: hosted(WidgetPinboardDark.class, R.layout.widget_list_dark);
			ListView list = load(widget, dark == 0 ? R.id.widget_list : R.id.widget_list_dark);
			assertEquals(1, list.getChildCount());
			assertEquals("Call the bank", rowText(list.getChildAt(0)));
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			Activity note = followTap();
			assertEquals(ActivityShowNote.class, note.getClass());
			assertTrue(AppStart.describe(note), AppStart.describe(note).contains("Call the bank"));
		}
	}

	/** A note typed with the default title style and the given priority. */
	private static long priorityNote(String title, int priority) {
		NoteModel note = note(title, 1);
		note.setLayoutConfig(AppSettings.defaultTitleStyle);
		note.setStatus(priority);
		return NoteDatabase.getInstance(app()).insertNote(note);
	}

	private static Set<String> rowTitles(ListView list) {
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < list.getChildCount(); i++) titles.add(rowText(list.getChildAt(i)));
		return titles;
	}

	/** I2 rules: archived, private and priority-less notes stay off the widget; a row past the end is hidden. */
	@Test
	public void pinboardRowsLeaveOutArchivedPrivateAndUnprioritisedNotes() {
		AppStart.launch();
		NoteDatabase db = NoteDatabase.getInstance(app());
		priorityNote("Low", 1);
		priorityNote("High", 3);
		priorityNote("None", 0);
		db.archiveNotes(new long[] {priorityNote("Archived", 2)});
		NoteModel secret = db.getNote(priorityNote("Private", 2));
		secret.setPinned(true);
		db.updateNoteFlags(secret);
		ListView list = load(hosted(WidgetPinboard.class, R.layout.widget_list), R.id.widget_list);
		assertEquals(new HashSet<>(Arrays.asList("Low", "High")), rowTitles(list));
		View gone = list.getAdapter().getView(2, null, list);
		assertEquals(View.GONE, gone.findViewById(R.id.widget_list_row).getVisibility());
	}

	private static int borderColor(int widgetId) {
		return ((ColorDrawable) widgets().getViewFor(widgetId).findViewById(R.id.widget_border).getBackground()).getColor();
	}

	/**
	 * I2: leaving the list after a priority change sends the widgets their one pending refresh (the
	 * stand-in AppWidgetManager drops the notification itself), and a colour theme chosen in the
	 * settings rebuilds both widgets in that theme's colours.
	 */
	@Test
	public void pinboardWidgetsRefreshOnLeavingAndOnThemeChange() {
		Activity folders = AppStart.launch();
		int light = widgets().createWidget(WidgetPinboard.class, R.layout.widget_list);
		int dark = widgets().createWidget(WidgetPinboardDark.class, R.layout.widget_list_dark);
		Activity list = addNoteFromWidget("Dentist", 1);
		assertTrue(AppSettings.pendingSync);
		InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(list);
		assertFalse(AppSettings.pendingSync);

		b_2.recordPurchaseForTest("p_nm_colors");
		try {
			ActivityPremium.syncPurchases(app());
			AppSettings.loadSettings(app());
			Activity settings = open(open(folders, R.id.button_config), R.id.config_config);
			settings.findViewById(R.id.config_color_theme).performClick();
			ActivityController<ActivityThemeColors> themes = Robolectric.buildActivity(ActivityThemeColors.class,
					shadowOf(settings).getNextStartedActivity()).setup();
			GridView grid = themes.get().findViewById(R.id.dialog_theme_picker);
			grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
			idle();
			themes.get().findViewById(R.id.button_ok).performClick();
		} finally {
			b_2.a(app()).a().a("test-token-p_nm_colors", (code, token) -> { });
		}
		assertEquals(ContextCompat.getColor(app(), R.color.themeColorAccent5), borderColor(light));
		assertEquals(ContextCompat.getColor(app(), R.color.themeColorPrimary5), borderColor(dark));
	}

	/**
	 * I3: nothing in the app starts the widget settings (no configure activity is declared), so the
	 * screen is started directly: it lists both pinboard widgets and saves the type chosen for one.
	 */
	@Test
	public void widgetSettingsSaveTheChosenListType() {
		AppStart.launch();
		int light = widgets().createWidget(WidgetPinboard.class, R.layout.widget_list);
		widgets().createWidget(WidgetPinboardDark.class, R.layout.widget_list_dark);
		final Activity config = Robolectric.buildActivity(ActivityWidgetConfig.class).setup().get();
		final ViewGroup rows = config.findViewById(R.id.widget_list);
		waitFor(() -> rows.getChildCount() == 2);
		String text = AppStart.describe(config);
		assertTrue(text, text.contains("Widget 1 (1x1)") && text.contains("Widget 2 (" + config.getString(R.string.config_color_scheme_dark) + ", 1x1)"));
		rows.getChildAt(0).findViewById(R.id.widget_list_type).performClick();
		idle();
		DialogFragment options = (DialogFragment) ((FragmentActivity) config).getSupportFragmentManager().findFragmentByTag("DialogOptions");
		radio((ViewGroup) options.getDialog().getWindow().getDecorView(), 1).performClick();
		idle();
		config.findViewById(R.id.button_ok).performClick();
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app()).getString((1000 + light) + "_conf", null));
		assertEquals(ActivityConfig.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity openPermits(Activity folders) {
		Activity settings = open(open(folders, R.id.button_config), R.id.config_config);
		final Activity permits = open(settings, R.id.config_uri_permits);
		assertEquals(ActivityUriPermits.class, permits.getClass());
		waitFor(() -> permits.findViewById(R.id.loading_background).getVisibility() == View.GONE);
		return permits;
	}

	private static int titleColor(ViewGroup list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.note_title)).getCurrentTextColor();
	}

	/**
	 * J1: settings › file permits lists each attachment of a note once, greys the one whose grant is
	 * gone and opens the note on a tap; a long press releases every grant and forgets the attachments.
	 */
	@Test
	public void uriPermitsListAndReleaseGrants() {
		Activity folders = AppStart.launch();
		String kept = "content://com.example.docs/document/11", lost = "content://com.example.docs/document/12";
		long id = noteWithAttachments("Contract", kept, lost);
		app().getContentResolver().takePersistableUriPermission(Uri.parse(kept), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Activity permits = openPermits(folders);
		permits.findViewById(R.id.see_permits).performClick();
		idle();
		ViewGroup list = permits.findViewById(R.id.uri_list);
		assertEquals(AppStart.describe(permits), 2, list.getChildCount());
		assertTrue(AppStart.describe(permits).contains("Contract |   11"));
		assertEquals(ContextCompat.getColor(app(), R.color.textDarkGray), titleColor(list, 0));
		assertEquals(ContextCompat.getColor(app(), R.color.textHint), titleColor(list, 1));
		list.getChildAt(0).performClick();
		Intent edit = shadowOf(permits).getNextStartedActivity();
		assertEquals(ActivityAddNote.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("note_id", -1));
		permits.findViewById(R.id.uri_count).performLongClick();
		assertTrue(app().getContentResolver().getPersistedUriPermissions().isEmpty());
		assertTrue(NoteDatabase.getInstance(app()).getUriPermissions("", "").isEmpty());
		assertEquals(permits.getString(R.string.uri_permits_granted, 0), ((TextView) permits.findViewById(R.id.uri_count)).getText().toString());
	}

	/** J1: a folder's picture is listed under the folder, and a tap opens that folder, not a note. */
	@Test
	public void uriPermitsFolderRowOpensTheFolder() {
		Activity folders = AppStart.launch();
		noteWithAttachments("Contract", "content://com.example.docs/document/11");
		Attachment picture = new Attachment("content://com.example.docs/document/13", Attachment.TYPE_DEFAULT, 1, 14);
		picture.setPosition(Attachment.TYPE_DEFAULT);
		NoteDatabase.getInstance(app()).insertUriPermission(picture);
		Activity permits = openPermits(folders);
		permits.findViewById(R.id.see_permits).performClick();
		idle();
		ViewGroup list = permits.findViewById(R.id.uri_list);
		list.getChildAt(1).performClick();
		Intent edit = shadowOf(permits).getNextStartedActivity();
		assertEquals(ActivityEditFolder.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("note_id", -1));
	}

	/** J1: grants that no note uses any more are offered for release once the explanation was seen. */
	@Test
	public void uriPermitsWithoutNotesOfferRelease() {
		Activity folders = AppStart.launch();
		AppSettings.saveBooleanSetting(app(), 58, false);
		app().getContentResolver().takePersistableUriPermission(Uri.parse("content://com.example.docs/document/7"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Activity permits = openPermits(folders);
		View release = permits.findViewById(R.id.release_permits);
		assertEquals(View.VISIBLE, release.getVisibility());
		release.performLongClick();
		assertTrue(app().getContentResolver().getPersistedUriPermissions().isEmpty());
	}

	/** The screen the system's "Manage space" button starts (the manifest's manageSpaceActivity). */
	private static Activity manageSpace() throws Exception {
		String name = app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).manageSpaceActivityName;
		Intent intent = new Intent().setClassName(app(), name);
		return Robolectric.buildActivity(AppStart.activityClass(intent), intent).setup().get();
	}

	/** Unticks the boxes of every label but the given ones. */
	private static void keepChecked(Activity screen, int... kept) {
		ViewGroup boxes = screen.findViewById(R.id.manage_space_container);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			View box = ((ViewGroup) boxes.getChildAt(i)).getChildAt(0);
			boolean keep = false;
			for (int k : kept) keep |= k == i;
			if (!keep) box.performClick();
		}
	}

	/** J2: "Manage space" with only the notes ticked deletes the notes, says so and closes. */
	@Test
	public void manageSpaceDeletesChosenData() throws Exception {
		AppStart.launch();
		noteWithAttachments("Old note");
		Activity screen = manageSpace();
		assertEquals(ActivityManageSpace.class, screen.getClass());
		keepChecked(screen, 0);
		screen.findViewById(R.id.dialog_button_positive).performClick();
		idle();
		DialogFragment confirm = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("DialogConfirm");
		TextView message = confirm.getDialog().findViewById(R.id.dialog_confirm_msg);
		assertEquals(screen.getString(R.string.dialog_delete_just_db), message.getText().toString());
		confirm.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertTrue(NoteDatabase.getInstance(app()).getNotes(null, 0, 0, false).isEmpty());
		assertEquals(screen.getString(R.string.config_msg_deleted_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(screen.isFinishing());
	}

	/** J2 branches: with nothing ticked delete does nothing; with only the files ticked the notes stay. */
	@Test
	public void manageSpaceDeletesOnlyWhatIsTicked() throws Exception {
		AppStart.launch();
		noteWithAttachments("Kept note");
		File photo = new File(mediaFile("photo.png"));
		Activity screen = manageSpace();
		FragmentManager dialogs = ((FragmentActivity) screen).getSupportFragmentManager();
		keepChecked(screen);
		screen.findViewById(R.id.dialog_button_positive).performClick();
		idle();
		assertNull(dialogs.findFragmentByTag("DialogConfirm"));
		((ViewGroup) ((ViewGroup) screen.findViewById(R.id.manage_space_container)).getChildAt(1)).getChildAt(0).performClick();
		screen.findViewById(R.id.dialog_button_positive).performClick();
		idle();
		DialogFragment confirm = (DialogFragment) dialogs.findFragmentByTag("DialogConfirm");
		TextView message = confirm.getDialog().findViewById(R.id.dialog_confirm_msg);
		assertEquals(screen.getString(R.string.dialog_delete_all_files), message.getText().toString());
		confirm.getDialog().findViewById(R.id.dialog_button_positive).performClick();
		assertFalse(photo.exists());
		assertEquals(1, NoteDatabase.getInstance(app()).getNotes(null, 0, 0, false).size());
	}

	/** A file in the app's media folder; a video also gets a frame the platform can read. */
	private static String mediaFile(String name) throws Exception {
		File dir = NoteStorage.getMediaDir(app());
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap pixels = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		if (name.endsWith(".mp4")) {
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
			ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
			ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000, pixels);
		}
		return file.getPath();
	}

	private static void collect(View view, int id, List<View> out) {
		if (view.getId() == id) out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
	}

	/**
	 * J3: a note opened from the launcher shows one attachment per section; a tap opens the image
	 * full screen (a tap there closes it) and hands video, audio and other files to their viewers.
	 */
	@Test
	public void attachmentsOpenFullScreenOrInTheirViewers() throws Exception {
		AppStart.launch();
		String[] files = {mediaFile("photo.png"), mediaFile("clip.mp4"), mediaFile("memo.mp3"), mediaFile("report.pdf")};
		int[] types = {0, 1, 2, 4};
		SparseArray<List<String>> uris = new SparseArray<>();
		SparseArray<List<Integer>> selections = new SparseArray<>();
		for (int i = 0; i < files.length; i++) {
			uris.put(i, new ArrayList<>(Collections.singletonList(files[i])));
			selections.put(i, new ArrayList<>(Collections.singletonList(types[i])));
		}
		NoteModel trip = note("Trip", files.length);
		trip.setUrisByPage(uris);
		trip.setSelectionsByPage(selections);
		long id = NoteDatabase.getInstance(app()).insertNote(trip);
		// ActivityShowNote opens attachments only with the storage permission (grantable up to API 28)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity note = AppStart.launch("note_id:long=" + id);
		final List<View> media = new ArrayList<>();
		collect(note.getWindow().getDecorView(), R.id.single_media_container, media);
		assertEquals(4, media.size());
		waitFor(() -> media.get(0).hasOnClickListeners() && media.get(1).hasOnClickListeners()
				&& media.get(2).hasOnClickListeners() && media.get(3).hasOnClickListeners());

		media.get(0).performClick();
		Intent full = shadowOf(note).getNextStartedActivity();
		assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(files[0], full.getStringExtra("imgPath"));
		Activity image = Robolectric.buildActivity(FullscreenImageActivity.class, full).setup().get();
		ImageView shown = image.findViewById(R.id.fullscreen_img);
		assertNotNull(shown.getDrawable());
		shown.performClick();
		assertTrue(image.isFinishing());

		String[] viewers = {"video/*", "audio/*", "application/pdf"};
		for (int i = 1; i < 4; i++) {
			media.get(i).performClick();
			Intent view = shadowOf(note).getNextStartedActivity();
			assertNotNull("attachment " + i + ": " + ShadowToast.getTextOfLatestToast(), view);
			if (Intent.ACTION_CHOOSER.equals(view.getAction())) view = view.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(viewers[i - 1], view.getType());
			assertEquals("content", view.getData().getScheme());
		}
	}
}
