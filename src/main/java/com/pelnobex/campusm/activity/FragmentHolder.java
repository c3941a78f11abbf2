/*
 * Shows either the description of the location named by the _launchLocref extra, or the stored
 * attendance rows with one row per line. Only the list mode listens for the local _checkinChange
 * broadcast. Its receiver re-runs showCheckIns, so the list follows new check-ins while the screen
 * is open.
 */
package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

/** Shows the location named by _launchLocref; without it, the beacon screen: the stored check-ins. */
public class FragmentHolder extends Activity {

	private TextView text;
	private final BroadcastReceiver checkinChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showCheckIns();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		setContentView(text);
		cmApp app = (cmApp) getApplication();
		String locRef = getIntent().getStringExtra("_launchLocref");
		if (locRef != null) {
			// An unknown locRef gives an empty map, so get returns null and the view shows no
			// text.
			text.setText((String) app.dh.getLocationFromLocRef(app.profileId, locRef).get("desc"));
		} else {
			showCheckIns();
			// The receiver is registered only in this branch, so for a location screen the
			// unregister in onDestroy finds nothing to remove.
			LocalBroadcastManager.getInstance(this).registerReceiver(checkinChange, new IntentFilter("_checkinChange"));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkinChange);
		super.onDestroy();
	}

	/** Newest first. */
	void showCheckIns() {
		StringBuilder lines = new StringBuilder();
		try (Cursor c = ((cmApp) getApplication()).dh.getReadableDatabase().rawQuery(
				"SELECT calendarTitle, startTime, endTime, uploaded FROM attendance ORDER BY _id DESC", null)) {
			// Each row becomes title, start and end as HH:mm, then " sent" when uploaded is 1 and
			// " waiting to upload" otherwise. trim drops the last newline, and an empty table
			// leaves the view blank.
			while (c.moveToNext())
				lines.append(c.getString(0)).append(' ').append(DataHelper.time(c.getLong(1))).append(" - ")
						.append(DataHelper.time(c.getLong(2))).append(c.getInt(3) == 1 ? " sent\n" : " waiting to upload\n");
		}
		text.setText(lines.toString().trim());
	}
}
