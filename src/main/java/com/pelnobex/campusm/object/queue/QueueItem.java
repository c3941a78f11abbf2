/*
 * Holds a queue row's type, item id and time for DataHelper.insertQueueItem; the database assigns
 * the _id.
 */
package com.pelnobex.campusm.object.queue;

import android.content.ContentValues;

/** An upload-queue entry: a stored row of the given type, waiting since time. */
public class QueueItem {

	public final ContentValues values = new ContentValues();

	public QueueItem(int type, int itemId, long time) {
		values.put("type", type);
		values.put("itemId", itemId);
		values.put("time", time);
	}
}
