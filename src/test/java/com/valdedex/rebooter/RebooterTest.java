/*
 * Drives Rebooter through Start the way a user would, and compares text renderings of the screen,
 * the dialogs and the device log with expected strings. Start launches the activity, taps by
 * visible text, waits for background work, and reports only the log lines written since its last
 * read. JUnit makes a new instance for each test, so each test gets a fresh Start. The DEVICE
 * folder outlives the tests, so @Before removes the marker files that earlier tests may have left.
 * Settings and airplane tests change the default shared preferences or the system setting before
 * launching, because the screen reads them when it is built.
 */
package com.valdedex.rebooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import java.io.File;
import java.io.FileWriter;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through Rebooter as the launcher starts it, and the stand-in device's log. */
@RunWith(RobolectricTestRunner.class)
public class RebooterTest {
	private static final String PROGRESS = "dialog: [icon] Please wait…\n";
	/**
	 * Every job first makes the copied binary executable through su; run strips this prefix after
	 * replacing the binary's path with BIN.
	 */
	private static final String CHMOD = "su: chmod 755 BIN\nsu: exit\n";
	/**
	 * Shown when su is refused or the binary can't be replaced; the icon shares the title's line
	 * because Start.show adds no newline after an icon.
	 */
	private static final String WARNING = "dialog: [icon] Warning\nThis needs root access, and su refused it.\n[OK]\n";

	/**
	 * The same store the settings screen writes, so commits made here take effect at the next
	 * launch.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private Start phone = new Start();

	@Before
	public void resetDevice() {
		// Removing su-denied lets su run commands, and removing build.prop means there is no
		// lge_star product; delete just returns false when a file is absent.
		new File(Start.DEVICE, "su-denied").delete();
		new File(Start.DEVICE, "build.prop").delete();
	}

	/**
	 * Writes a marker or property file into the DEVICE folder, creating the folder if it doesn't
	 * exist yet.
	 */
	private void device(String file, String text) throws Exception {
		Start.DEVICE.mkdirs();
		try (FileWriter writer = new FileWriter(new File(Start.DEVICE, file))) {
			writer.write(text);
		}
	}

	/** Launches, taps a button and returns what the device logged after the binary's chmod. */
	private String run(String button) throws Exception {
		// The tap's immediate dialogs must be the progress dialog, whose message is the tapped
		// button's text; for example, Reboot gives the progress line followed by Reboot.
		assertEquals(PROGRESS + button + "\n", phone.launch().tap(button));
		// The binary sits in the app's private raw directory, whose absolute path varies, so it is
		// replaced with BIN to keep the expected strings fixed.
		String bin = phone.rebooter.getDir("raw", 0) + "/rebooter";
		String log = phone.newLog().replace(bin, "BIN");
		// Passing the log as the failure message makes a mismatch show what actually ran.
		assertTrue(log, log.startsWith(CHMOD));
		return log.substring(CHMOD.length());
	}

	// Start

	@Test
	public void opensWithIconAndDefaultButtons() {
		// By default airplane mode and bootloader are hidden, while recovery and close are shown.
		assertEquals("[icon] Rebooter\n[Reboot]\n[Shutdown]\n[Recovery]\n[Close]\n", phone.launch().screen());
	}

	@Test
	public void airplaneLabelOffersTheOppositeOfTheSetting() {
		prefs.edit().putBoolean("show_airplane", true).commit();
		assertTrue(phone.launch().screen().contains("[Airplane mode on]\n"));
		// A second launch reads the changed setting: with AIRPLANE_MODE_ON at 1, the button offers
		// to turn airplane mode off.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertTrue(new Start().launch().screen().contains("[Airplane mode off]\n"));
	}

	// Reboot, shut down, recovery, bootloader

	@Test
	public void rebootRunsTheBinaryAndDismissesTheDialog() throws Exception {
		// Lines starting with su: are commands fed to su, and the bare reboot line is the call the
		// command led to; once the work ends, the progress dialog is gone.
		assertEquals("su: BIN -reboot\nreboot\nsu: exit\n", run("Reboot"));
		assertEquals("", phone.dialogs());
	}

	@Test
	public void shutdownRunsTheBinaryWithNoArgument() throws Exception {
		// Shutdown passes no flag, and the call that results is reboot -p.
		assertEquals("su: BIN\nreboot -p\nsu: exit\n", run("Shutdown"));
	}

	@Test
	public void recoveryRunsTheBinaryOnAnOrdinaryProduct() throws Exception {
		assertEquals("su: BIN -reboot-recovery\nreboot recovery\nsu: exit\n", run("Recovery"));
	}

	@Test
	public void recoveryOnLgeStarWritesTheMiscPartition() throws Exception {
		// On this product recovery skips the binary: su gets a shell line that uses dd to write
		// boot-recovery into mmcblk0p3 at byte 6144 and then reboots, and dd's log line shows its
		// arguments and its input.
		device("build.prop", "ro.product.name=lge_star\n");
		assertEquals("su: echo boot-recovery|dd of=/dev/block/mmcblk0p3 bs=1 seek=6144 && reboot\n"
				+ "dd of=/dev/block/mmcblk0p3 bs=1 seek=6144 <- boot-recovery\nreboot\nsu: exit\n",
				run("Recovery"));
	}

	@Test
	public void recoveryWithoutAProductNameDoesNotReboot() throws Exception {
		// An empty build.prop yields no product name, so after the chmod nothing more runs.
		device("build.prop", "");
		assertEquals("", run("Recovery"));
	}

	@Test
	public void bootloaderRunsTheBinary() throws Exception {
		// Bootloader is hidden by default, so the preference is set before run launches.
		prefs.edit().putBoolean("show_bootloader", true).commit();
		assertEquals("su: BIN -reboot-bootloader\nreboot bootloader\nsu: exit\n", run("Bootloader"));
	}

	// Root warning

	@Test
	public void refusedSuShowsTheWarningAndRunsNothing() throws Exception {
		// With su-denied present, not even the chmod reaches the log, and only the warning stays
		// on screen.
		device("su-denied", "");
		phone.launch().tap("Reboot");
		assertEquals("", phone.newLog());
		assertEquals(WARNING, phone.dialogs());
	}

	@Test
	public void undeletableOldBinaryShowsTheWarningAndRunsNothing() throws Exception {
		// Launching first gives an activity that can resolve the raw directory; a non-empty
		// directory at the binary's path is what makes the old binary undeletable here.
		phone.launch();
		assertTrue(new File(phone.rebooter.getDir("raw", 0), "rebooter/old").mkdirs());
		phone.tap("Reboot");
		assertEquals("", phone.newLog());
		assertEquals(WARNING, phone.dialogs());
	}

	// Airplane mode, close, settings

	@Test
	public void airplaneTogglesTheSettingUntilTheRadioAnswers() throws Exception {
		prefs.edit().putBoolean("show_airplane", true).commit();
		// Turning it on writes the setting, sends ACTION_AIRPLANE_MODE_CHANGED with state true,
		// and disables the button until the radio answers.
		phone.launch().tap("Airplane mode on");
		assertEquals(1, Settings.System.getInt(phone.rebooter.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.getAction());
		assertTrue(sent.getBooleanExtra("state", false));
		assertTrue(phone.screen().contains("[Airplane mode on] disabled\n"));
		// The SERVICE_STATE broadcast re-enables the button with the opposite label, and
		// afterwards no receiver for SERVICE_STATE remains registered.
		phone.radio();
		assertTrue(phone.screen().contains("[Airplane mode off]\n"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("android.intent.action.SERVICE_STATE")).isEmpty());
		// Turning it back off follows the same path and ends with the setting at 0.
		phone.tap("Airplane mode off");
		phone.radio();
		assertEquals(0, Settings.System.getInt(phone.rebooter.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertTrue(phone.screen().contains("[Airplane mode on]\n"));
	}

	/** A newer platform: only the system may send the airplane mode broadcast. */
	public static class ProtectedBroadcastRebooter extends Rebooter {
		@Override
		public void sendBroadcast(Intent intent) {
			throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
		}
	}

	@Test
	public void airplaneWhereTheBroadcastIsRefusedLeavesTheButtonUsable() throws Exception {
		prefs.edit().putBoolean("show_airplane", true).commit();
		// The subclass replaces the activity directly and launch is never called, so the stub
		// checks are skipped and the log offset stays at 0.
		phone.rebooter = Robolectric.buildActivity(ProtectedBroadcastRebooter.class).setup().get();
		// When the broadcast is refused, no SERVICE_STATE follows, so the button must stay enabled
		// and no receiver may be left waiting.
		phone.tap("Airplane mode on");
		assertFalse(phone.screen().contains("disabled"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("android.intent.action.SERVICE_STATE")).isEmpty());
	}

	@Test
	public void closeFinishesTheActivity() throws Exception {
		assertFalse(phone.launch().rebooter.isFinishing());
		phone.tap("Close");
		assertTrue(phone.rebooter.isFinishing());
	}

	@Test
	public void settingsChooseTheButtonsThatShow() throws Exception {
		// The Settings menu item starts Preferences for a result with request code 0, and tap then
		// opens it as the current screen.
		phone.launch().tap("Settings");
		assertEquals(0, phone.settingsRequest.requestCode);
		assertEquals(Preferences.class.getName(), phone.settingsRequest.intent.getComponent().getClassName());
		// The defaults are recovery and close checked, airplane mode and bootloader unchecked.
		assertEquals("Settings\n[ ] Show airplane mode\n[x] Show recovery\n[ ] Show bootloader\n[x] Show close\n", phone.screen());
		phone.tap("Show bootloader");
		phone.tap("Show airplane mode");
		phone.tap("Show close");
		// Sorting by key keeps the map's text independent of the order prefs.getAll returns.
		assertEquals("{show_airplane=true, show_bootloader=true, show_close=false, show_recovery=true}",
				new TreeMap<>(prefs.getAll()).toString());
		// Back returns the result to Rebooter, which rebuilds its buttons from the new choices:
		// close is gone, and bootloader and airplane mode are added.
		phone.tap("Back");
		assertEquals("[icon] Rebooter\n[Reboot]\n[Shutdown]\n[Recovery]\n[Bootloader]\n[Airplane mode on]\n", phone.screen());
	}
}
