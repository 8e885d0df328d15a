/*
 * Shows the root warning dialog on the activity for any message, whatever its code; RebootThread
 * sends one when installing the binary or getting root access fails.
 */
package com.valdedex.rebooter;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

final class RootWarningHandler extends Handler {
	private Rebooter rebooter;

	RootWarningHandler(Rebooter rebooter) {
		this.rebooter = rebooter;
	}

	@Override
	public final void handleMessage(Message msg) {
			new AlertDialog.Builder(rebooter.activity)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.warning)
				.setMessage(R.string.root)
				.setPositiveButton(rebooter.getString(R.string.ok), null)
				.show();
	}
}
