/*
 * Acts as the phone around a Robolectric-hosted Rebooter: it launches the activity, taps buttons,
 * menu items or settings checkboxes by their text, and renders screens and dialogs as plain text.
 * The run test reads a comma-separated tap list from the taps property, prints each result, and
 * adds the radio's answer after an airplane tap. rebooter, preferences and settingsRequest are
 * shared state: while preferences is non-null, tap and screen act on the settings screen, and Back
 * hands its result to rebooter. Commands the app runs go through the stubs/ scripts, which append
 * to the log in DEVICE, and logRead holds the byte offset already reported.
 */
package com.valdedex.rebooter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric hosts the app and this class does the phone's part. The README's start
 * command runs it with -Dtaps=, a comma-separated list of what to tap by the text on screen. The
 * tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** The stand-in device's folder, where stubs/ keep their log. */
	static final File DEVICE = new File(System.getenv("DEVICE"));

	Rebooter rebooter;
	Preferences preferences;
	IntentForResult settingsRequest;
	/**
	 * Holds the last button tap clicked; it is null after a menu or settings tap, so run answers
	 * with the radio only for the airplane button.
	 */
	View tapped;
	private long logRead;

	@Test
	public void run() throws Exception {
		launch();
		System.out.print(screen());
		// Empty entries are skipped, so an unset property or a trailing comma does nothing.
		for (String text : System.getProperty("taps", "").split(",")) {
			if (text.isEmpty()) continue;
			System.out.print("\n> " + text + "\n");
			System.out.print(tap(text));
			if (tapped == rebooter.airplaneButton) radio();
			// After each tap it prints the dialogs that appeared at once, then --, then the
			// settled screen and the log lines the tap caused.
			System.out.print("--\n" + screen() + newLog());
		}
	}

	/** Opens Rebooter as the phone's launcher does, once su and reboot are sure to be the stand-ins. */
	Start launch() {
		File stubs = new File("stubs").getAbsoluteFile();
		// PATH must begin with the absolute stubs path and a colon, so that the app's su, reboot,
		// getprop and dd resolve to the stubs first.
		assertTrue("PATH must start with stubs/", System.getenv("PATH").startsWith(stubs + ":"));
		for (String name : new String[] {"su", "reboot", "getprop", "dd"})
			assertTrue("stubs/" + name + " must be executable", new File(stubs, name).canExecute());
		// Starting the offset at the log's current length (0 if the log is absent) makes newLog
		// report only what this launch causes.
		logRead = new File(DEVICE, "log").length();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		rebooter = Robolectric.buildActivity(Rebooter.class, intent).setup().get();
		return this;
	}

	/**
	 * Taps what shows the text, then waits for the work the tap started. Returns the dialogs that
	 * showed at once.
	 */
	String tap(String text) throws InterruptedException {
		tapped = null;
		if (preferences != null && text.equals("Back")) {
			// The finished Preferences' result code and intent are passed to rebooter by hand
			// through receiveResult, matched by the request's intent; clearing preferences returns
			// screen and tap to Rebooter.
			preferences.onBackPressed();
			shadowOf(rebooter).receiveResult(settingsRequest.intent,
					shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
			preferences = null;
		} else if (preferences != null) {
			PreferenceScreen screen = preferences.getPreferenceScreen();
			// Clicks the list row at the preference's index, which toggles its checkbox.
			for (int i = 0; i < screen.getPreferenceCount(); i++)
				if (screen.getPreference(i).getTitle().toString().equals(text))
					preferences.getListView().performItemClick(null, i, i);
		} else {
			// The menu is rebuilt on every tap, and each item whose title matches is selected.
			Menu menu = new RoboMenu(rebooter);
			rebooter.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().toString().equals(text))
					rebooter.onOptionsItemSelected(menu.getItem(i));
			// This is non-null only when the selection started an activity for a result, which is
			// how the Settings item is recognised; that intent then opens the settings screen.
			settingsRequest = shadowOf(rebooter).getNextStartedActivityForResult();
			if (settingsRequest != null)
				preferences = Robolectric.buildActivity(Preferences.class, settingsRequest.intent).setup().get();
			else if ((tapped = find(top(), text)) != null) tapped.performClick();
			else throw new IllegalArgumentException("Nothing on screen reads " + text);
		}
		// Captured before waiting, so the progress dialog is recorded even though the work
		// dismisses it later.
		String atOnce = dialogs();
		// Joins every live RebootThread, then idles the main looper so that work posted back to
		// the main thread has run before the caller looks.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof RebootThread) thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return atOnce;
	}

	/** What takes the taps: the newest dialog that shows, else Rebooter. */
	private View top() {
		View top = rebooter.getWindow().getDecorView();
		// A later showing dialog overrides an earlier one, so the last showing dialog in
		// ShadowDialog's list wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) top = dialog.getWindow().getDecorView();
		return top;
	}

	/**
	 * Searches depth-first for a shown Button with exactly this text; the loop stops at the first
	 * match, so the earliest one in view order wins.
	 */
	private static View find(View view, String text) {
		if (view.isShown() && view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	/** The phone's radio: the SERVICE_STATE broadcast that follows an airplane mode change. */
	void radio() {
		// Sent through the app's own context, and the looper is idled so that any registered
		// receiver runs before this returns.
		rebooter.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen that shows: Rebooter's title bar and buttons, or the settings' checkboxes. */
	String screen() {
		// A finishing activity is flagged first, but its window is still rendered.
		StringBuilder s = new StringBuilder(rebooter.isFinishing() ? "Rebooter has finished\n" : "");
		if (preferences == null) show(rebooter.getWindow().getDecorView(), s);
		else {
			s.append(preferences.getTitle()).append('\n');
			PreferenceScreen screen = preferences.getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				// Every row is cast to CheckBoxPreference, so any other preference type here would
				// throw.
				CheckBoxPreference box = (CheckBoxPreference) screen.getPreference(i);
				s.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getTitle()).append('\n');
			}
		}
		return s + dialogs();
	}

	/** The dialogs that show. */
	String dialogs() {
		StringBuilder s = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) show(dialog.getWindow().getDecorView(), s.append("dialog: "));
		return s.toString();
	}

	private static void show(View view, StringBuilder s) {
		// isShown is false when the view or any ancestor isn't visible, so whole hidden subtrees
		// are skipped.
		if (!view.isShown()) return;
		// The icon marker has no newline, so it shares a line with the next text, as in [icon]
		// Rebooter; Button is tested before TextView because a Button is also a TextView.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) s.append("[icon] ");
		else if (view instanceof Button)
			s.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] disabled\n");
		else if (view instanceof TextView && ((TextView) view).length() > 0)
			s.append(((TextView) view).getText()).append('\n');
		// Children are rendered after their parent, whatever kind of view the parent is.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			show(((ViewGroup) view).getChildAt(i), s);
	}

	/** The lines the stand-in device logged since the last call. */
	String newLog() throws Exception {
		File log = new File(DEVICE, "log");
		// Without a log file nothing is read, and logRead stays as it was.
		if (!log.exists()) return "";
		try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
			// Reads exactly the bytes added since logRead; for example, logRead 40 and a length of
			// 100 read 60 bytes from offset 40.
			byte[] lines = new byte[(int) (file.length() - logRead)];
			file.seek(logRead);
			file.readFully(lines);
			// Advances the offset so the next call starts after these lines.
			logRead = file.length();
			// Decoded with the platform's default charset.
			return new String(lines);
		}
	}
}
