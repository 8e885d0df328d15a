/*
 * Ends the wait after an airplane-mode toggle by unregistering itself, re-enabling the airplane
 * button and relabelling it from the current setting.
 */
package com.valdedex.rebooter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AirplaneModeReceiver extends BroadcastReceiver {
	private Rebooter rebooter;

	AirplaneModeReceiver(Rebooter rebooter) {
		this.rebooter = rebooter;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		rebooter.unregisterReceiver(rebooter.serviceStateReceiver);
		rebooter.airplaneButton.setEnabled(true);

		rebooter.updateAirplaneButton();
	}
}
