package com.belrafen.notemanager;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.belrafen.notemanager.stubs.DriveServerStub;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part of launching the app under Robolectric. It installs the
 * manifest's providers, runs the Drive stand-in on 127.0.0.1 and points the app at it, lays out
 * the phone's data folder as the app's, launches
 * ActivityLauncher with the launcher intent (plus extras given as arguments: name=value,
 * name:long=5, name:int=3), brings up the activity it starts and prints that screen. Run it
 * through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static String[] extras = new String[0];
	static Application process;

	public static void main(String[] args) {
		extras = args;
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity screen = launch(extras);
		System.out.println(describe(screen));
	}

	/** Installs the providers, launches ActivityLauncher and returns the screen it leads to. */
	static Activity launch(String... args) {
		newProcess();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (String arg : args) {
			String[] kv = arg.split("=", 2);
			String value = kv.length > 1 ? kv[1] : "true";
			if (kv[0].endsWith(":long")) intent.putExtra(kv[0].replace(":long", ""), Long.parseLong(value));
			else if (kv[0].endsWith(":int")) intent.putExtra(kv[0].replace(":int", ""), Integer.parseInt(value));
			else if (value.equals("true")) intent.putExtra(kv[0], true);
			else intent.putExtra(kv[0], value);
		}
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, intent).setup().get();
		return follow(launcher);
	}

	/** A new application is a new process: its singletons start empty, then its providers are made. */
	static void newProcess() {
		if (process == RuntimeEnvironment.getApplication()) return;
		process = RuntimeEnvironment.getApplication();
		clear(NoteDatabase.class, "instance");
		clear(WorkManagerImpl.class, "sDefaultInstance");
		clear(WorkManagerImpl.class, "sDelegatedInstance");
		clear(NoteStorage.class, "storagePath");
		clear(DriveBackupManager.class, "refreshToken");
		clear(DriveBackupManager.class, "pendingAuthCode");
		clear(GoogleSignIn.class, "account");
		clear(FileProvider.class, "sCache");
		install(WorkManagerInitializer.class, "com.belrafen.notemanager.workmanager-init");
		install(FileProvider.class, "com.belrafen.notemanager.provider");
		try {
			// Drive backups go to the Drive stand-in on this machine.
			DriveServerStub.serve(process, new File(process.getCacheDir(), "drive"));
			// As on a phone, <data directory>/data/<package> is the app's data folder.
			File dataDir = new File(process.getApplicationInfo().dataDir), data = new File(dataDir.getParentFile(), "device");
			new File(data, "data").mkdirs();
			Files.createSymbolicLink(new File(data, "data/" + process.getPackageName()).toPath(), dataDir.toPath());
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void clear(Class<?> type, String staticField) {
		try {
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, field.getType() == HashMap.class ? new HashMap<>() : null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates a provider the way the system does, from its manifest declaration. */
	static void install(Class<? extends ContentProvider> type, String authority) {
		ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		Robolectric.buildContentProvider(type).create(info);
	}

	/** Waits for the activity to start another one and brings that one up. */
	static Activity follow(Activity from) {
		for (int i = 0; i < 200; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent next = Shadows.shadowOf(from).getNextStartedActivity();
			if (next != null) {
				Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return screen;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				break;
			}
		}
		return from;
	}

	/** The screen turns: its state is saved and a new one of its class is made from it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T turn(T screen) {
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
		return (T) Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state).get();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen as text: its class, then its visible texts, buttons and list rows. */
	static String describe(Activity screen) {
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
		walk(screen.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void walk(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof RecyclerView || view instanceof AbsListView) {
			ViewGroup list = (ViewGroup) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				walk(list.getChildAt(i), row);
				out.append("  row: ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				out.append(view instanceof Button ? "  [" + text + "]\n" : "  " + text + "\n");
		}
	}
}
