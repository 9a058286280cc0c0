/*
 * Shows the fixed version notes in a dialog with one OK button, and only when force is true; with
 * force false, show does nothing.
 */
package com.lansalia.pool;

import android.app.Activity;
import android.app.AlertDialog;

// What this version holds, shown when asked for
class Updates {
	private static final String NOTES = "Version 1.0\n"
			+ "- One-player games: Make 8, Make 15, In Order, Solids 1st, 8 Last, Run Table, Flick 15s, Gold Balls\n"
			+ "- VS CPU, and First to 4, First to 8, 8 Ball and 9 Ball for two players\n"
			+ "- Online 8 Ball: host or join a game\n"
			+ "- Best scores, two-player scores and achievements";

	static void show(Activity activity, boolean force) {
		// With force false, no dialog is built, so a call passing false has no effect.
		if (force) {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.updates_title)
			.setMessage(NOTES)
			.setPositiveButton(R.string.updates_ok, null)
			.show();
		}
	}
}
