/*
 * Builds its whole screen from the preferences XML resource; its checkboxes set the default shared
 * preferences that the main screen reads.
 */
package com.valdedex.rebooter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen started from the menu: which buttons the main screen shows.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
