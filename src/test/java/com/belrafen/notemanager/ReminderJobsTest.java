package com.belrafen.notemanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belrafen.notemanager.model.NoteListItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** E1-E6: reminders, their notifications and the calendar, run from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderJobsTest.WorkItemScheduler.class)
public class ReminderJobsTest {
	/** Robolectric's JobScheduler, keeping the work items that JobIntentService enqueues (the stock shadow drops them). */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class WorkItemScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		static final List<JobWorkItem> items = new ArrayList<>();

		@Implementation
		public int enqueue(JobInfo job, JobWorkItem work) {
			items.add(work);
			return super.enqueue(job, work);
		}
	}

	// ---- helpers ----

	/** Empties what a new process starts without: JobIntentService's enqueuers still hold the last test's JobScheduler. */
	static void start() throws Exception {
		WorkItemScheduler.items.clear();
		Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((Map<?, ?>) enqueuers.get(null)).clear();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
		idle();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static NoteDatabase db() {
		return NoteDatabase.getInstance(app());
	}

	static Dialog dialog(Activity activity, String tag) {
		idle();
		return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** From the start: folder screen, "new note", a title; returns the editor. */
	static ActivityAddNote newNote(String title) throws Exception {
		start();
		Activity folders = AppStart.launch();
		folders.findViewById(R.id.button_new_note).performClick();
		ActivityAddNote add = (ActivityAddNote) AppStart.follow(folders);
		((EditText) add.findViewById(R.id.note_title)).setText(title);
		return add;
	}

	/** Opens the editor's reminder dialog with an exact time tomorrow at hours:mins typed; returns the dialog. */
	static Dialog exactReminderTomorrow(ActivityAddNote add, String hours, String mins) {
		add.findViewById(R.id.note_add_reminder).performClick();
		Dialog d = dialog(add, "DialogReminder");
		d.findViewById(R.id.rb_reminder_exact).performClick();
		d.findViewById(R.id.reminder_date_custom).performClick();
		dialog(add, "DialogCalendar").findViewById(R.id.dialog_button_positive).performClick();
		type(d, R.id.hours, hours);
		type(d, R.id.mins, mins);
		return d;
	}

	/** Presses OK in the editor and returns the id of the saved note. */
	static long save(ActivityAddNote add) throws InterruptedException {
		add.findViewById(R.id.button_ok).performClick();
		waitFor(add::isFinishing);
		return db().getLatestNoteId();
	}

	/** A note saved through the editor with a reminder "in X min". */
	static long noteWithReminderIn(String title, int minutes) throws Exception {
		ActivityAddNote add = newNote(title);
		add.findViewById(R.id.note_add_reminder).performClick();
		Dialog d = dialog(add, "DialogReminder");
		d.findViewById(R.id.rb_reminder_interval).performClick();
		type(d, R.id.mins, String.valueOf(minutes));
		d.findViewById(R.id.dialog_button_positive).performClick();
		return save(add);
	}

	static JobScheduler jobs() {
		return app().getSystemService(JobScheduler.class);
	}

	/** The JobScheduler job WorkManager made for a work request. */
	static JobInfo jobFor(String workId) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (JobInfo job : jobs().getAllPendingJobs())
				if (workId.equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) return job;
			Thread.sleep(40);
		}
		return null;
	}

	static WorkInfo.State state(String workId) throws Exception {
		return WorkManager.getInstance().getWorkInfoById(UUID.fromString(workId)).get().getState();
	}

	/** The work ids of all JobScheduler jobs, once there are this many. */
	static List<String> works(int count) throws InterruptedException {
		waitFor(() -> jobs().getAllPendingJobs().size() == count);
		List<String> works = new ArrayList<>();
		for (JobInfo job : jobs().getAllPendingJobs())
			works.add(job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
		return works;
	}

	/** Set when a job service asks for work and none is left. */
	static volatile boolean drained;

	/** Starts a pending JobScheduler job in its service, as the system does once it is due. */
	@SuppressWarnings("unchecked")
	static void runJob(JobInfo job) throws Exception {
		IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
				new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
					if (method.getName().equals("dequeueWork")) {
						drained = WorkItemScheduler.items.isEmpty();
						return drained ? null : WorkItemScheduler.items.remove(0);
					}
					return method.getReturnType() == boolean.class ? (Object) true : null;
				});
		Binder binder = new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return callback;
			}
		};
		JobParameters params = new JobParameters(binder, null, job.getId(), job.getExtras(), null, null, 0,
				false, false, false, null, null, null);
		Service service = Robolectric.setupService((Class<? extends Service>) Class.forName(job.getService().getClassName()));
		IJobService.Stub.asInterface(service.onBind(null)).startJob(params);
		idle();
	}

	static StatusBarNotification[] shown() {
		return app().getSystemService(NotificationManager.class).getActiveNotifications();
	}

	/** Runs the reminder's work when due (WorkManager's job, then the notification service it enqueues) and returns what is shown then. */
	static StatusBarNotification[] fire(String workId) throws Exception {
		runJob(jobFor(workId));
		waitFor(() -> jobs().getPendingJob(9081) != null && !WorkItemScheduler.items.isEmpty());
		drained = false;
		runJob(jobs().getPendingJob(9081));
		waitFor(() -> drained);
		settle();
		return shown();
	}

	/** Waits for the AsyncTasks queued so far. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	/** The yyyyMMdd key of a day counted from today. */
	static int day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		return day(day.getTimeInMillis());
	}

	/** The yyyyMMdd key of a time. */
	static int day(long time) {
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(time));
	}

	/** A time of day, some days from today. */
	static long at(int fromToday, int hour, int minute) {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_YEAR, fromToday);
		due.set(Calendar.HOUR_OF_DAY, hour);
		due.set(Calendar.MINUTE, minute);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		return due.getTimeInMillis();
	}

	/** A note stored directly, with an exact reminder at this time, on Wi-Fi if constrained. */
	static long dbNote(String title, long time, boolean constrained) {
		return db().insertNote(noteModel(title, time, constrained));
	}

	/** A note stored directly whose reminder repeats from tomorrow 9:30 by this rule ("frequency;day;9;30") until this day (-1: forever). */
	static long dbSeries(String title, String rule, int until) {
		NoteModel note = noteModel(title, at(1, 9, 30), false);
		note.getOrigin().setRepeating(true);
		note.getOrigin().setTitle(rule);
		note.getOrigin().setRepeatCount(until);
		return db().insertNote(note);
	}

	static NoteModel noteModel(String title, long time, boolean constrained) {
		NoteModel note = new NoteModel();
		note.setTitle(title);
		SparseArray<String> text = new SparseArray<>();
		text.put(0, "");
		note.setPageTexts(text);
		note.setStyle(CategoryCache.getCategory(1));
		Reminder reminder = new Reminder();
		reminder.setTime(time);
		reminder.setTimed(true);
		reminder.setWifi(constrained);
		note.setOrigin(reminder);
		return note;
	}

	/** The days of a note's reminders, in order (-1: pinned). */
	static List<Integer> days(long noteId) {
		List<Integer> days = new ArrayList<>();
		for (NoteListItem item : db().getReminderItems(app()))
			if (item.getId() == noteId) days.add(item.getReminderTime() < 0 ? -1 : day(item.getReminderTime()));
		return days;
	}

	/** The calendar cell of a day (yyyyMMdd). */
	static View cell(ActivityReminderCalendar calendar, int day) {
		GridView grid = calendar.findViewById(R.id.calendar);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (Integer.valueOf(day).equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
		return null;
	}

	/** The device restarts (no notifications), the app starts anew (settings loaded once more) and "All notes" is opened. */
	static Activity listAfterRestart() throws Exception {
		app().getSystemService(NotificationManager.class).cancelAll();
		Field once = AppSettings.class.getDeclaredField("loadedOnce");
		once.setAccessible(true);
		once.set(null, false);
		Activity folders = AppStart.launch();
		waitFor(() -> click(folders.getWindow().getDecorView(), folders.getString(R.string.all_notes)));
		return AppStart.follow(folders);
	}

	/** Clicks the view showing this text, or the nearest clickable parent. */
	static boolean click(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			while (!view.hasOnClickListeners()) view = (View) view.getParent();
			return view.performClick();
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	static String title(StatusBarNotification n) {
		return String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Presses a notification button and runs the service it starts. */
	static void press(Notification.Action action) throws Exception {
		action.actionIntent.send();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
		Robolectric.buildIntentService(type, started).create().startCommand(0, 1);
	}

	// ---- jobs ----

	/** E1: an exact reminder with both conditions is set in the editor; on the note screen it becomes "in 2 h", then pinned, then is deleted. */
	@Test
	public void e1_setEditAndDeleteReminder() throws Exception {
		ActivityAddNote add = newNote("Dentist");
		Dialog d = exactReminderTomorrow(add, "9", "30");
		d.findViewById(R.id.dialog_conditions_button).performClick();
		d.findViewById(R.id.filter_wifi).performClick();
		d.findViewById(R.id.filter_charging).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		long id = save(add);

		Reminder set = db().getNote(id).getOrigin();
		assertEquals(at(1, 9, 30), set.getTime());
		JobInfo job = jobFor(set.getUuid());
		assertEquals(set.getTime() - System.currentTimeMillis(), job.getMinLatencyMillis(), 5000);
		assertTrue(job.isRequireCharging());
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

		// On the note screen: the bell line, then "in 2 h" instead.
		Activity show = AppStart.launch("note_id:long=" + id);
		TextView line = show.findViewById(R.id.note_add_reminder);
		assertEquals(set.formatTime(show), line.getText().toString());
		// Wi-Fi switched off, then Cancel: the change is dropped.
		line.performClick();
		d = dialog(show, "DialogReminder");
		d.findViewById(R.id.filter_wifi).performClick();
		d.findViewById(R.id.dialog_button_negative).performClick();
		line.performClick();
		d = dialog(show, "DialogReminder");
		d.findViewById(R.id.rb_reminder_interval).performClick();
		type(d, R.id.hours, "2");
		d.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> !set.getUuid().equals(db().getNote(id).getOrigin().getUuid()));
		Reminder changed = db().getNote(id).getOrigin();
		assertEquals(WorkInfo.State.CANCELLED, state(set.getUuid()));
		assertEquals(WorkInfo.State.ENQUEUED, state(changed.getUuid()));
		assertEquals(2 * 3600_000L, jobFor(changed.getUuid()).getMinLatencyMillis(), 60_000);
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobFor(changed.getUuid()).getNetworkType());

		// Then kept pinned in the status bar.
		line.performClick();
		d = dialog(show, "DialogReminder");
		d.findViewById(R.id.rb_keep_fixed).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> shown().length == 1);
		assertEquals("Dentist", title(shown()[0]));
		assertEquals(WorkInfo.State.CANCELLED, state(changed.getUuid()));
		assertTrue(db().getNote(id).getOrigin().isFixed());

		// Deleted.
		show.findViewById(R.id.note_reminder_cancel).performClick();
		dialog(show, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> !db().getNote(id).hasOrigin());
		assertFalse(db().getNote(id).hasOrigin());
		assertEquals(0, shown().length);
	}

	/** E1 on the 12-hour clock: an exact reminder at 12 PM is set at noon of the chosen day. */
	@Test
	public void noonOnTwelveHourClock() throws Exception {
		ActivityAddNote add = newNote("Lunch");
		AppSettings.saveBooleanSetting(add, 56, false);
		Dialog d = exactReminderTomorrow(add, "12", "15");
		d.findViewById(R.id.reminder_time_12h).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(at(1, 12, 15), db().getNote(save(add)).getOrigin().getTime());
	}

	/** E2: the reminder's work runs when due and shows the note; tapping the notification opens it. */
	@Test
	public void e2_reminderFiresAndOpensNote() throws Exception {
		long id = noteWithReminderIn("Call mum", 5);
		Reminder reminder = db().getNote(id).getOrigin();
		assertEquals(5 * 60_000L, jobFor(reminder.getUuid()).getMinLatencyMillis(), 60_000);

		StatusBarNotification n = fire(reminder.getUuid())[0];
		assertEquals("Call mum", title(n));
		assertEquals("NOTE_REMINDER_CHANNEL", n.getNotification().getChannelId());
		assertEquals(2, n.getNotification().actions.length);
		Reminder after = db().getReminder(reminder.getId());
		assertEquals(n.getId(), after.getJobId());
		assertEquals("", after.getUuid());
		assertEquals(WorkInfo.State.SUCCEEDED, state(reminder.getUuid()));

		Intent tap = Shadows.shadowOf(n.getNotification().contentIntent).getSavedIntent();
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, tap).setup().get();
		Activity show = AppStart.follow(launcher);
		assertEquals(ActivityShowNote.class, show.getClass());
		assertTrue(AppStart.describe(show).contains("Call mum"));
	}

	/** E3: the snooze length is set in the settings; "Snooze" on the notification moves the reminder that far ahead and removes the notification. */
	@Test
	public void e3_snoozeFromNotification() throws Exception {
		long id = noteWithReminderIn("Pay rent", 1);
		Activity config = Robolectric.buildActivity(ActivityConfig.class).setup().get();
		config.findViewById(R.id.config_reminder_snooze).performClick();
		Dialog d = dialog(config, "DialogSnooze");
		type(d, R.id.hours, "");
		type(d, R.id.mins, "20");
		d.findViewById(R.id.dialog_button_positive).performClick();

		Reminder reminder = db().getNote(id).getOrigin();
		StatusBarNotification n = fire(reminder.getUuid())[0];
		press(n.getNotification().actions[0]);
		waitFor(() -> shown().length == 0);
		assertEquals(0, shown().length);
		Reminder snoozed = db().getNote(id).getOrigin();
		assertEquals(reminder.getId(), snoozed.getId());
		assertEquals(System.currentTimeMillis() + 20 * 60_000L, snoozed.getTime(), 5000);
		assertEquals(20 * 60_000L, jobFor(snoozed.getUuid()).getMinLatencyMillis(), 5000);
		assertEquals(WorkInfo.State.ENQUEUED, state(snoozed.getUuid()));
	}

	/** E4: "Keep pinned" replaces the reminder notification with an ongoing one for the note, which the list brings back after it is gone. */
	@Test
	public void e4_keepPinnedFromNotification() throws Exception {
		long id = noteWithReminderIn("Shopping list", 1);
		StatusBarNotification n = fire(db().getNote(id).getOrigin().getUuid())[0];
		press(n.getNotification().actions[1]);
		waitFor(() -> shown().length == 1 && shown()[0].getId() != n.getId());
		StatusBarNotification pinned = shown()[0];
		assertEquals("Shopping list", title(pinned));
		assertEquals("PINNED_NOTES_CHANNEL", pinned.getNotification().getChannelId());
		assertTrue((pinned.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Reminder fixed = db().getNote(id).getOrigin();
		assertTrue(fixed.isFixed());
		assertEquals(pinned.getId(), fixed.getJobId());

		// Tapping it opens the note, which stays pinned.
		Activity show = AppStart.follow(Robolectric.buildActivity(ActivityLauncher.class,
				Shadows.shadowOf(pinned.getNotification().contentIntent).getSavedIntent()).setup().get());
		assertEquals(ActivityShowNote.class, show.getClass());
		waitFor(() -> AppStart.describe(show).contains("Shopping list"));
		settle();
		assertTrue(db().getNote(id).hasOrigin() && db().getNote(id).getOrigin().isFixed());
		assertEquals(1, shown().length);

		// Gone after a restart: the list's first load posts it again.
		assertEquals(ActivityMainList.class, listAfterRestart().getClass());
		waitFor(() -> shown().length == 1);
		assertEquals("Shopping list", title(shown()[0]));
	}

	/** E5: the first list load after a start reschedules future reminders, fires those missed in the last 7 days and drops older ones. */
	@Test
	public void e5_upkeepOnFirstListLoad() throws Exception {
		start();
		AppStart.launch();
		long now = System.currentTimeMillis();
		long later = dbNote("Later", now + 3600_000L, false);
		long missed = dbNote("Missed", now - 86_400_000L, false);
		long onWifi = dbNote("Missed on Wi-Fi", now - 86_400_000L, true);
		long old = dbNote("Old", now - 8 * 86_400_000L, false);
		assertTrue(jobFor(db().getNote(missed).getOrigin().getUuid()).getMinLatencyMillis() <= 300);
		String laterWork = db().getNote(later).getOrigin().getUuid();
		String wifiWork = db().getNote(onWifi).getOrigin().getUuid();

		listAfterRestart();
		waitFor(() -> shown().length > 0);
		assertEquals(1, shown().length);
		assertEquals("Missed", title(shown()[0]));
		assertEquals(shown()[0].getId(), db().getNote(missed).getOrigin().getJobId());
		assertFalse(db().getNote(old).hasOrigin());

		Reminder moved = db().getNote(later).getOrigin();
		assertEquals(WorkInfo.State.CANCELLED, state(laterWork));
		assertEquals(moved.getTime() - System.currentTimeMillis(), jobFor(moved.getUuid()).getMinLatencyMillis(), 5000);
		Reminder waiting = db().getNote(onWifi).getOrigin();
		assertEquals(WorkInfo.State.CANCELLED, state(wifiWork));
		assertTrue(jobFor(waiting.getUuid()).getMinLatencyMillis() <= 800);
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobFor(waiting.getUuid()).getNetworkType());
	}

	/** E6: the calendar marks a reminder's day (also with a reminder before its first day) and lists it; a tap on an empty day writes a note with a reminder that day; a tap on an event opens its note, and back returns to the calendar. */
	@Test
	public void e6_calendar() throws Exception {
		start();
		Activity folders = AppStart.launch();
		long id = dbNote("Dentist", at(1, 9, 30), false);
		dbNote("Last week", at(-7, 9, 30), false);
		folders.findViewById(R.id.button_calendar).performClick();
		ActivityReminderCalendar calendar = (ActivityReminderCalendar) AppStart.follow(folders);
		waitFor(() -> AppStart.describe(calendar).contains("Dentist"));
		int tomorrow = day(1);
		assertEquals(View.VISIBLE, cell(calendar, tomorrow).findViewById(R.id.reminder_icon).getVisibility());

		// An empty day: a new note, its reminder dialog open on that day.
		int later = day(2);
		GridView grid = calendar.findViewById(R.id.calendar);
		View day = cell(calendar, later);
		assertEquals(View.GONE, day.findViewById(R.id.reminder_icon).getVisibility());
		grid.performItemClick(day, grid.indexOfChild(day), 0);
		ActivityAddNote add = (ActivityAddNote) AppStart.follow(calendar);
		((EditText) add.findViewById(R.id.note_title)).setText("Haircut");
		Dialog d = dialog(add, "DialogReminder");
		type(d, R.id.hours, "10");
		d.findViewById(R.id.dialog_button_positive).performClick();
		long haircut = save(add);
		assertEquals(at(2, 10, 0), db().getNote(haircut).getOrigin().getTime());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		waitFor(() -> cell(calendar, later).findViewById(R.id.reminder_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, cell(calendar, later).findViewById(R.id.reminder_icon).getVisibility());

		// An event: its note.
		click(calendar.findViewById(R.id.event_list), "Dentist");
		Activity show = AppStart.follow(calendar);
		assertEquals(ActivityShowNote.class, show.getClass());
		assertEquals(id, show.getIntent().getLongExtra("note_id", 0));
		show.onBackPressed();
		assertEquals(ActivityReminderCalendar.class.getName(), Shadows.shadowOf(show).getNextStartedActivity().getComponent().getClassName());
	}

	/** E5 and the repeat rules: a daily series set in the editor (date typed) and a weekly one with an end; the calendar's daily upkeep extends them to 98 days ahead, each day once, and not past the end. */
	@Test
	public void repeatSeriesExtendUpToTheirEnd() throws Exception {
		ActivityAddNote add = newNote("Vitamins");
		add.findViewById(R.id.note_add_reminder).performClick();
		Dialog d = dialog(add, "DialogReminder");
		d.findViewById(R.id.rb_reminder_exact).performClick();
		d.findViewById(R.id.reminder_date_custom).performClick();
		dialog(add, "DialogCalendar").findViewById(R.id.dialog_button_neutral).performClick();
		Dialog typed = dialog(add, "DialogDateInput");
		type(typed, R.id.input_day, String.valueOf(day(1)).substring(6));
		typed.findViewById(R.id.dialog_button_positive).performClick();
		type(d, R.id.hours, "9");
		type(d, R.id.mins, "30");
		d.findViewById(R.id.dialog_repeat_button).performClick();
		d.findViewById(R.id.repeat_until_forever).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		long daily = save(add);
		int first = day(1);
		assertEquals(asList(first), days(daily));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(at(1, 9, 30));
		int end = day(15);
		long weekly = dbSeries("Yoga", "2;" + tomorrow.get(Calendar.DAY_OF_WEEK) + ";9;30", end);

		// The calendar stays open into the next day.
		Activity folders = AppStart.launch();
		folders.findViewById(R.id.button_calendar).performClick();
		ActivityReminderCalendar calendar = (ActivityReminderCalendar) AppStart.follow(folders);
		settle();
		calendar.todayCode = day(-1);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(calendar);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		settle();

		List<Integer> expected = new ArrayList<>();
		for (int i = 1; i <= 98; i++)
			expected.add(day(i));
		assertEquals(expected, days(daily));
		assertEquals(asList(first, day(8), end), days(weekly));
	}

	/** Cancel paths on the note screen: a trashed note's reminder shows nothing; deleting the note or its exact reminder cancels the work. */
	@Test
	public void cancelPathsStopTheWork() throws Exception {
		start();
		AppStart.launch();
		long trashed = dbNote("Trashed", at(1, 9, 30), false);
		long deleted = dbNote("Deleted", at(1, 9, 30), false);
		long exact = dbNote("Exact", at(1, 9, 30), false);
		String trashedWork = db().getNote(trashed).getOrigin().getUuid();
		String deletedWork = db().getNote(deleted).getOrigin().getUuid();
		String exactWork = db().getNote(exact).getOrigin().getUuid();

		// Delete moves a note to the trash; its reminder, when due, shows nothing.
		Activity show = AppStart.launch("note_id:long=" + trashed);
		show.findViewById(R.id.button_delete).performClick();
		waitFor(() -> db().getNote(trashed).isStarred());
		assertEquals(0, fire(trashedWork).length);

		// Deleted from the trash: the work is cancelled.
		show = AppStart.launch("note_id:long=" + deleted);
		show.findViewById(R.id.button_delete).performClick();
		waitFor(() -> db().getNote(deleted).isStarred());
		show.findViewById(R.id.button_delete).performClick();
		dialog(show, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		assertNull(db().getNote(deleted));
		assertEquals(WorkInfo.State.CANCELLED, state(deletedWork));

		show = AppStart.launch("note_id:long=" + exact);
		show.findViewById(R.id.note_reminder_cancel).performClick();
		dialog(show, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> !db().getNote(exact).hasOrigin());
		assertEquals(WorkInfo.State.CANCELLED, state(exactWork));
	}

	/** A daily series on the note screen: "edit all" makes it weekly, "delete all" removes it; each time the old occurrences' work is cancelled. */
	@Test
	public void repeatSeriesEditedAndDeletedOnNoteScreen() throws Exception {
		start();
		AppStart.launch();
		AppSettings.setFurthestReminder(app(), day(9));
		long series = dbSeries("Series", "1;0;9;30", -1);
		assertEquals(9, days(series).size());
		List<String> daily = works(9);
		Activity show = AppStart.launch("note_id:long=" + series);
		waitFor(() -> show.findViewById(R.id.reminder_repeat_display).getVisibility() == View.VISIBLE);

		show.findViewById(R.id.note_add_reminder).performClick();
		Dialog d = dialog(show, "DialogConfirmRepeat");
		d.findViewById(R.id.edit_cancel_all).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		d = dialog(show, "DialogReminder");
		d.findViewById(R.id.frequency_weekly).performClick();
		d.findViewById(R.id.repeat_until_forever).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> days(series).size() == 2);
		assertEquals(asList(day(1), day(8)), days(series));
		for (String work : daily)
			assertEquals(WorkInfo.State.CANCELLED, state(work));
		List<String> weekly = works(2);

		show.findViewById(R.id.note_reminder_cancel).performClick();
		d = dialog(show, "DialogConfirmRepeat");
		d.findViewById(R.id.edit_cancel_all).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		waitFor(() -> days(series).isEmpty());
		assertEquals(asList(), days(series));
		for (String work : weekly)
			assertEquals(WorkInfo.State.CANCELLED, state(work));
	}

	/** An archived note's series opened for editing keeps the edit-all mode when the editor is recreated. */
	@Test
	public void editAllSurvivesATurn() throws Exception {
		start();
		AppStart.launch();
		long series = dbSeries("Series", "1;0;9;30", -1);
		db().updateNotesField(new long[]{series}, "archived", 1);
		Activity show = AppStart.launch("note_id:long=" + series);
		waitFor(() -> show.findViewById(R.id.reminder_repeat_display).getVisibility() == View.VISIBLE);
		show.findViewById(R.id.button_edit).performClick();
		ActivityAddNote turned = AppStart.turn((ActivityAddNote) AppStart.follow(show));
		turned.findViewById(R.id.note_reminder_cancel).performClick();
		Dialog confirm = dialog(turned, "DialogConfirm");
		TextView message = confirm.findViewById(R.id.dialog_confirm_msg);
		assertEquals(turned.getString(R.string.dialog_delete_reminder_all), message.getText().toString());
		confirm.findViewById(R.id.dialog_button_negative).performClick();
		save(turned);
	}

	/** Slips the reminder dialog checks for: a time already past, an empty countdown, a repeat without an end. Nothing is set. */
	@Test
	public void reminderDialogRefusesSlips() throws Exception {
		ActivityAddNote add = newNote("Slips");
		add.findViewById(R.id.note_add_reminder).performClick();
		Dialog d = dialog(add, "DialogReminder");
		d.findViewById(R.id.rb_reminder_interval).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		assertTrue(d.isShowing());

		d.findViewById(R.id.rb_reminder_exact).performClick();
		type(d, R.id.hours, "0");
		type(d, R.id.mins, "00");
		d.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(add.getString(R.string.error_exact_day), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());

		d.findViewById(R.id.reminder_date_custom).performClick();
		dialog(add, "DialogCalendar").findViewById(R.id.dialog_button_positive).performClick();
		type(d, R.id.hours, "9");
		d.findViewById(R.id.dialog_repeat_button).performClick();
		d.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(add.getString(R.string.repeat_error), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());

		d.findViewById(R.id.dialog_button_negative).performClick();
		long id = save(add);
		assertFalse(db().getNote(id).hasOrigin());
		assertTrue(jobs().getAllPendingJobs().isEmpty());
	}

	/** Snooze when the reminder's row is gone: the note gets a new reminder that far ahead. */
	@Test
	public void snoozeWithoutItsReminderMakesANewOne() throws Exception {
		long id = noteWithReminderIn("Water plants", 1);
		Reminder reminder = db().getNote(id).getOrigin();
		StatusBarNotification n = fire(reminder.getUuid())[0];
		db().deleteReminder(reminder.getId());
		press(n.getNotification().actions[0]);
		waitFor(() -> db().getNote(id).hasOrigin() && db().getNote(id).getOrigin().getId() != reminder.getId());
		Reminder snoozed = db().getNote(id).getOrigin();
		assertEquals(System.currentTimeMillis() + AppSettings.snoozeTime, snoozed.getTime(), 5000);
		assertEquals(WorkInfo.State.ENQUEUED, state(snoozed.getUuid()));
		assertEquals(0, shown().length);
	}
}
