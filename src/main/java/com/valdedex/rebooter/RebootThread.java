/*
 * Runs the selected power action off the main thread: it installs the root binary, runs the
 * matching command, and clears the shared progress dialog whether setup failed or the command ran.
 */
package com.valdedex.rebooter;

final class RebootThread extends Thread {
	private Rebooter rebooter;

	RebootThread(Rebooter rebooter) {
		this.rebooter = rebooter;
	}

	@Override
	public final void run() {
		if (!RootCommands.installBinary(rebooter.activity)) {
			if (rebooter.progressDialog!=null) rebooter.progressDialog.dismiss();
			rebooter.progressDialog = null;

			// The handler was created on the main thread, so the warning dialog is built there
			// rather than on this thread.
			rebooter.handler.sendEmptyMessage(0); // Notify root warning
		}
		else {
			// Codes 0 to 3 come from the activity's button handler; any other value runs no
			// command.
			switch(rebooter.selectedAction) {
			case 0:
				RootCommands.reboot();
				break;
			case 1:
				RootCommands.shutdown();
				break;
			case 2:
				RootCommands.rebootToRecovery();
				break;
			case 3:
				RootCommands.rebootToBootloader();
				break;
			}

			if (rebooter.progressDialog!=null) rebooter.progressDialog.dismiss();
			rebooter.progressDialog = null;
		}
	}
}
