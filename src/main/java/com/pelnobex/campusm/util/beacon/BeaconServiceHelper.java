/*
 * Sends an attendance item as a form POST to serverUrl/checkin and maps the outcome to the byte
 * codes in the method comment.
 */
package com.pelnobex.campusm.util.beacon;

import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BeaconServiceHelper {

	/** Posts the item to the campus server: 1 when taken, 2 when it can't be sent now, 0 when refused. */
	public static byte sendCheckInOutServicePayload(Context context, AttendanceQueueItem item) {
		try {
			StringBuilder form = new StringBuilder();
			// Keys follow ContentValues' own order and are not URL-encoded. A null value is sent
			// as the text null.
			for (String key : item.values.keySet())
				form.append(form.length() == 0 ? "" : "&").append(key).append('=')
						.append(URLEncoder.encode(String.valueOf(item.values.get(key)), "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(
					((cmApp) context.getApplicationContext()).defaults.getProperty("serverUrl") + "/checkin").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			// For example, 200 or 201 gives 1, 503 gives 2, and 400 or 302 gives 0. A refused
			// connection throws IOException and gives 2, the same as a server error.
			return (byte) (code / 100 == 2 ? 1 : code >= 500 ? 2 : 0);
		} catch (IOException e) {
			return 2;
		}
	}
}
