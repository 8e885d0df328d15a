/*
 * Main screen offering reboot, shutdown, recovery, bootloader, airplane-mode and close buttons. A
 * power button records an action code, shows an uncancellable progress dialog and starts
 * RebootThread, which installs the root binary and runs the command, posting to RootWarningHandler
 * when root setup fails. The airplane button flips the system setting and stays disabled until
 * AirplaneModeReceiver handles a service state broadcast. Saved preferences decide which optional
 * buttons show, read at creation and again when the settings screen returns.
 */
package com.valdedex.rebooter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Rebooter extends Activity implements View.OnClickListener {
	private Button rebootButton, shutdownButton, recoveryButton, bootloaderButton, closeButton;
	Button airplaneButton;
	/**
	 * Action code read by RebootThread: 0 reboot, 1 shutdown, 2 recovery, 3 bootloader; written
	 * before the thread starts.
	 */
	int selectedAction = 0;

	/**
	 * Set in onCreate; RebootThread passes it to installBinary and RootWarningHandler builds its
	 * dialog on it, so both rely on onCreate having run.
	 */
	Rebooter activity = null;

	/**
	 * Shown by onClick and dismissed and cleared by RebootThread when the action ends or root
	 * setup fails.
	 */
	ProgressDialog progressDialog = null;
	Handler handler;
	BroadcastReceiver serviceStateReceiver;

	{
		// Built with the activity on the main thread, so root warnings posted from RebootThread
		// are handled on that thread.
		handler = new RootWarningHandler(this);
		serviceStateReceiver = new AirplaneModeReceiver(this);
	}

	/**
	 * Labels the button with what the next press does: any nonzero AIRPLANE_MODE_ON offers turning
	 * it off, and a missing setting reads as 0.
	 */
	final void updateAirplaneButton() {
		int airplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		if (airplaneMode != 0) {
			airplaneButton.setText(R.string.airplane_off);
		} else {
			airplaneButton.setText(R.string.airplane_on);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the settings screen started from the menu; on its return each optional
		// button is shown or hidden from the saved flags, whatever the result code.
		switch (requestCode) {
		case 0:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			if (prefs.getBoolean("show_airplane", true)==true) {
				airplaneButton.setVisibility(View.VISIBLE);
			} else {
				airplaneButton.setVisibility(View.GONE);
			}

			if (prefs.getBoolean("show_recovery", true)==true) {
				recoveryButton.setVisibility(View.VISIBLE);
			} else {
				recoveryButton.setVisibility(View.GONE);
			}

			if (prefs.getBoolean("show_bootloader", true)==true) {
				bootloaderButton.setVisibility(View.VISIBLE);
			} else {
				bootloaderButton.setVisibility(View.GONE);
			}

			if (prefs.getBoolean("show_close", true)==true) {
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}

			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch that reaches the progress dialog replaces this placeholder.
		String message = "?";

		if (v == rebootButton) {
			selectedAction = 0;
			message = getString(R.string.reboot);
		}

		else if (v == shutdownButton) {
			selectedAction = 1;
			message = getString(R.string.shutdown);
		}

		else if (v == recoveryButton) {
			selectedAction = 2;
			message = getString(R.string.recovery);
		}

		else if (v == bootloaderButton) {
			selectedAction = 3;
			message = getString(R.string.bootloader);
		}

		else if (v == airplaneButton) {
			{ // turn on broadcast
				// AirplaneModeReceiver handles the first such broadcast by unregistering itself
				// and re-enabling the button.
				IntentFilter filter = new IntentFilter("android.intent.action.SERVICE_STATE");
				registerReceiver(serviceStateReceiver, filter);
			}

			// Stays disabled until that broadcast arrives or the toggle is refused below, so a
			// second press cannot register the receiver twice.
			airplaneButton.setEnabled(false);

			{ // flip airplane mode
				ContentResolver cr = getContentResolver();
				int airplaneMode = Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, 0);
				// Writes the opposite value: 0 becomes 1, and any nonzero value becomes 0.
				Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, airplaneMode == 0 ? 1 : 0);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				// The extra carries the new mode: true when airplane mode was off before the flip.
				intent.putExtra("state", airplaneMode == 0);
				try {
					sendBroadcast(intent);
				} catch (SecurityException e) {
					// Newer platforms keep this broadcast to the system and the setting unchanged,
					// so no service state broadcast follows: end the wait as the receiver does.
					serviceStateReceiver.onReceive(this, intent);
				}
			}

			// Airplane presses skip the progress dialog and reboot thread below.
			return;
		}

		else if (v == closeButton) {
			finish();
			return;
		}

		else {return;}

		// Only the four power buttons get here; the dialog cannot be cancelled, so it stays until
		// RebootThread dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setTitle(R.string.please_wait);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		// Writing the binary and waiting on su happen on this thread, leaving the main thread free
		// to draw the dialog.
		Thread rebootThread = new RebootThread(this);
		rebootThread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable icon in titlebar
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		// Set the main content view
		setContentView(R.layout.main);

		// Set icon in titlebar
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		activity = this;

		// Setup buttons
		rebootButton = findViewById(R.id.btnReboot);
		shutdownButton = findViewById(R.id.btnShutdown);
		recoveryButton = findViewById(R.id.btnRecovery);
		bootloaderButton = findViewById(R.id.btnBootloader);
		airplaneButton = findViewById(R.id.btnAirplane);
		closeButton = findViewById(R.id.btnClose);

		// Must come after airplaneButton is looked up, since it sets that button's text.
		updateAirplaneButton();

		// Wire buttons to onClick.
		rebootButton.setOnClickListener(this);
		shutdownButton.setOnClickListener(this);
		recoveryButton.setOnClickListener(this);
		bootloaderButton.setOnClickListener(this);
		airplaneButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("show_airplane", false)==true) {
			airplaneButton.setVisibility(View.VISIBLE);
		} else {
			airplaneButton.setVisibility(View.GONE);
		}

		if (prefs.getBoolean("show_recovery", true)==true) {
			recoveryButton.setVisibility(View.VISIBLE);
		} else {
			recoveryButton.setVisibility(View.GONE);
		}

		if (prefs.getBoolean("show_bootloader", false)==true) {
			bootloaderButton.setVisibility(View.VISIBLE);
		} else {
			bootloaderButton.setVisibility(View.GONE);
		}

		if (prefs.getBoolean("show_close", true)==true) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process, not just this activity.
		System.exit(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_setting:
			Intent i = new Intent(this, Preferences.class);
			// Request code 0 is the one onActivityResult matches to reapply button visibility.
			startActivityForResult(i, 0);
			handled = true;
			break;
		}
		return handled;
	}

}
