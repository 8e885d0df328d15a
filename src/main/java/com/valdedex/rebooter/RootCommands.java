package com.valdedex.rebooter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the bundled binary through su. installBinary must set scriptPath before any command;
 * otherwise su receives only the argument.
 */
public final class RootCommands {
	/**
	 * Store the location of our binary here.
	 *
	 * @see installBinary
	 */
	private static String scriptPath = "";

	/**
	 * Simple reboot
	 */
	public static void reboot() {
		// Each argument starts with a space because it is appended directly after the binary path.
		runSuCommand(" -reboot");
	}

	/**
	 * Reboot the phone into the recovery partition
	 */
	public static void rebootToRecovery() {
		try {
			Process p = Runtime.getRuntime().exec("getprop ro.product.name");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String productName = in.readLine();
			// Two product names take a separate path: a string is written to a block device with
			// dd, then the device reboots. All others use the binary. Any exception, including no
			// output from getprop, is caught, and nothing reboots.
			if (productName.equals("lge_star") || productName.equals("SU660")) {
				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("echo boot-recovery|dd of=/dev/block/mmcblk0p3 bs=1 seek=6144 && reboot\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				process.waitFor();
				process.destroy();
			} else

				runSuCommand(" -reboot-recovery");
		}

		catch (Exception e) {
		}
	}

	/**
	 * Reboot the phone into the bootloader
	 */
	public static void rebootToBootloader() {
		runSuCommand(" -reboot-bootloader");
	}

	/**
	 * Shutdown the phone
	 */
	public static void shutdown() {
		// The binary run with no argument is what shutdown uses.
		runSuCommand("");
	}

	/**
	 * Run the rebooter binary as root with the given arguments.
	 *
	 * @param command
	 *          fragment to control special behaviour.
	 */
	private static void runSuCommand(String command) {
		// Failures are swallowed, so the caller gets no result.
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			// Path and argument go to the root shell as one line, followed by exit so that waitFor
			// returns.
			os.writeBytes(scriptPath+command+"\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
			process.destroy();
		}

		catch (Exception e) {
		}
	}

	/**
	 * Install and setup our binary to allow running commands with a framework application process.
	 *
	 * @param context
	 *          The context to use.
	 * @return Whether it worked.
	 */
	public static boolean installBinary(Context context) {
		File path = context.getDir("raw", Context.MODE_PRIVATE);

		// Fixed path under the app's private "raw" directory, shared with the command methods
		// through this static field.
		scriptPath=path.getAbsolutePath() + "/rebooter";

		try {
			/*
			 * Always write a fresh copy of the binary from our resources.
			 */

			File d = new File(scriptPath);

			// An old copy that cannot be deleted fails the install rather than being overwritten.
			if (d.exists() && !d.delete()) {
				return false;
			}

			{
				InputStream is = context.getResources().openRawResource(R.raw.rebooter);
				byte[] b = new byte[is.available()];
				is.read(b);
				FileOutputStream fos = new FileOutputStream(scriptPath);
				fos.write(b);
				fos.close();
				is.close();
			}
		}
		catch (Exception e) {
			return false;
		}
		// Making the binary executable is the first su command, so it doubles as the root check.
		return checkRootAccess();
	}

	private static boolean checkRootAccess() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("chmod 755 " + scriptPath+"\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
			DataInputStream is = new DataInputStream(process.getErrorStream());
			// Only the first line of stderr is read. Any other message, or none, counts as
			// success.
			String s = is.readLine();
			process.destroy();
			if (s!=null) if (s.contains("not allowed to su") || s.contains("denied")) return false;
		}
		catch (Exception e) {return false;}
		return true;
	}
}
