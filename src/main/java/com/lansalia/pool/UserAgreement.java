package com.lansalia.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

// The terms of use, shown on the first start until accepted, and whenever asked for
class UserAgreement {
	private static final String PREF_ACCEPTED = "eula.accepted";
	private static final String TERMS = "This game is provided as is, without warranty of any kind. "
			+ "Online play sends a device id and your shots to the game server. "
			+ "Choose Accept to play, or Refuse to leave.";

	// Returns true on a first run (the terms were never accepted).
	static boolean show(final Activity activity, boolean force) {
		final SharedPreferences prefs = activity.getSharedPreferences(Pool.PREFS_NAME, Activity.MODE_PRIVATE);
		boolean firstRun = !prefs.getBoolean(PREF_ACCEPTED, false);
		if (firstRun || force) {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setMessage(TERMS)
			.setCancelable(false)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREF_ACCEPTED, true).commit();
				}
			}).setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			}).show();
		}
		return firstRun;
	}
}
