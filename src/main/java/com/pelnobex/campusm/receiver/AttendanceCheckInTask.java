/*
 * Records one attendance check-in on a worker thread. It hands the item to the beacon service
 * helper, stores the outcome in the local attendance table, then posts a notification and
 * broadcasts a change. A result of 1 marks the item uploaded and shows a success message. A result
 * of 2 adds a row to the generic upload queue pointing at the stored item and says it will upload
 * later. Any other result still stores the item but posts nothing, and BeaconReceiver builds the
 * item and starts this task.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

/** Attendance check in task */
final class AttendanceCheckInTask implements Runnable {

    /* final members */
    final BeaconReceiver    receiver;
    /**
     * Used for the application object, string resources, notification building and the local
     * broadcast.
     */
    final Context           context;
    /**
     * The check-in built by the receiver; its uploaded and queued flags are overwritten before it
     * is stored.
     */
    final AttendanceQueueItem item;

    /** Task constructor. */
    AttendanceCheckInTask(final BeaconReceiver sender, final Context ctx, final AttendanceQueueItem it) {
        receiver = sender;
        context = ctx;
        item = it;
    }

    @Override
    public final void run() {

        final cmApp         app             = (cmApp) context.getApplicationContext();

        /* Send beacon check in payload */
        final byte          result          = BeaconServiceHelper.sendCheckInOutServicePayload(context, item);
        // Only a result of 1 counts as sent; 2 is handled below as a deferred upload, and any
        // other value leaves the item stored as queued with no notification.
        final boolean       didSendSuccess  = (result == 1);

        /* update data in item */
        item.setWasQueued(!didSendSuccess);
        // The two flags are always opposite, so a stored item is either uploaded or waiting, never
        // both.
        item.setUploaded(didSendSuccess);

        /* Insert item into local item queue */
        final long          insertId        = app.dh.insertAttendanceQueueItem(item);

        /* Show notification -> with stored intent */
        final Intent        beaconIntent    = BeaconHelper.getBeaconIntent(context);
        // Request code 9920 matches the notification id; FLAG_ONE_SHOT lets the tap fire the
        // beacon intent once, and FLAG_IMMUTABLE keeps senders of the pending intent from filling
        // in or changing it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                                                context,
                                                9920,
                                                beaconIntent,
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        /* Get default notification params */
        String              notificationHeader =
                    item.getCalendarDescription() + " - " + item.getCalendarTitle();
        // The header reads description, a dash, then title; the message stays empty unless one of
        // the two result branches fills it.
        String                  notificationMessage = "";
        Notification notification;

        /* update notification with message */
        if(didSendSuccess) {

            /* Generate success notification */
            notificationMessage = ("Your attendance has been registered for "
                                    + "{startTime} - {endTime} {place}");
            // Fills the startTime, endTime and place placeholders from the item's own values.
            notificationMessage = DataHelper.getATMString(notificationMessage, item, app);
            notification = BeaconHelper.createBasicNotification(
                                            app,
                                            pendingIntent,
                                            notificationHeader,
                                            notificationMessage,
                                            null);
            // Posting under 9920 replaces any check-in notification already showing, the same id
            // the receiver cancels on a tap.
            BeaconReceiver.postNotification(this.receiver, context, notification);

        } else if(result == 2) {

            // Links to the attendance row just stored through its insert id, cast to int, together
            // with the current time; the leading 1 is passed as given.
            final QueueItem queue   = new QueueItem(
                                            1,
                                            (int) insertId,
                                            System.currentTimeMillis());
            final long      queueId = app.dh.insertQueueItem(queue);
            // A negative id is treated as a failed insert, in which case the later-upload text is
            // swapped for an error header and message.
            final boolean   success = queueId >= 0;

            notificationMessage =	DataHelper.getDatabaseString(
                                            context.getString(R.string.lp_youAreCheckedIn_butWillUploadLater));

            if(!success) {

                notificationMessage = "You could not be checked in to this class due to an error. Please try again later.";

                notificationHeader = "Could not check in";
            }

            /* Create and show notification */
            notification = BeaconHelper.createBasicNotification(
                                            app,
                                            pendingIntent,
                                            notificationHeader,
                                            notificationMessage,
                                            null);
            BeaconReceiver.postNotification(this.receiver, context, notification);

        }

        /* notify listeners of the check in change */
        final Intent checkinChangeBroadcast = new Intent("_checkinChange");
        // Sent on every path through run, including unhandled results, so listeners can refresh
        // after any stored check-in.
        LocalBroadcastManager.getInstance(context).sendBroadcast(checkinChangeBroadcast);
    }
}
