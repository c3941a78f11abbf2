/*
 * Receives attendance and beacon broadcast intents and acts on three of the declared actions. A
 * check-in action clears the shown notification and looks up the calendar event and its location.
 * It then either warns that the check-in window has closed or builds an attendance item and hands
 * it to AttendanceCheckInTask on a new thread. A not-now action only clears the notification, and
 * a touchpoint action opens FragmentHolder for a location ref. Notifications from here and from
 * the task share id 9920, so each new one replaces the last.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver{

	/**
	 * Prefix for every action string below; incoming intents must carry these full names to match.
	 */
	public static final String BASE_PACKAGE = "com.example.campusm.client";
	public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + "." + "ATTENDANCE_AUTO_ON";
	public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + "." + "ATTENDANCE_AUTO_OFF";
	public static final String ACTION_CHECKIN = BASE_PACKAGE + "." + "ATTENDANCE_CHECKIN";
	public static final String ACTION_WAKEUP = BASE_PACKAGE + "." + "BEACON_WAKEUP";
	public static final String ACTION_NOT_NOW = BASE_PACKAGE + "." + "ATTENDANCE_IGNORE";
	public static final String ACTION_NEVER = BASE_PACKAGE + "." + "ATTENDANCE_NEVER";
    public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + "." + "TOUCHPOINT";
    public static final String EXTRA_EVENT_REF = "eventRef";
    public static final String EXTRA_LOC_REF = "locRef";
    public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			cmApp app = (cmApp)context.getApplicationContext();
			String action = intent.getAction();
			// The three action checks are separate ifs, but the strings differ, so one intent
			// takes at most one branch.
			if(action.equals(ACTION_CHECKIN)){

				String eventRef = null;

				if(intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_EVENT_REF)){
					eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
				}
				// Cleared before the lookup, so the prompt disappears even when the event ref is
				// missing or matches no event.
				NotificationManagerCompat.from(context).cancel(9920);
				if(eventRef != null){
					CalendarItem calitem = app.dh.getCalendarItemFromEventRef(eventRef);
					
					if(calitem != null){
						// lets go get a location object
						HashMap<String,Object> loc = app.dh.getLocationFromLocRef(app.profileId,calitem.getLocCode());

						// check whether the check-in window has already closed
						long checkInWindow = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
						// The window closes attendanceEndPadding milliseconds before the event
						// end; with an end at 10:00 and a padding of 600000 (ten minutes), a tap
						// at 9:55 is refused and one at 9:45 goes ahead. The padding is read from
						// defaults on each check-in and must parse as a long.
						if((calitem.getEnd().getTime() - checkInWindow) < System.currentTimeMillis()){
							String copy = DataHelper.getATMString("Check-in window closed for  {className}",calitem,app);
							String longcopy = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed",calitem,app);
							Notification notification = BeaconHelper.createBasicNotification(app,
									PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context),PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE),
									copy,
									longcopy,
									null);

							// Posted directly under 9920 rather than through postNotification,
							// with the same effect.
							NotificationManagerCompat.from(context).notify(9920, notification);

						} else {

							Location currentLocation = cmApp.currentLocation;
							// These values go out when no current location is known; accuracy
							// stays -1 in that case.
							double lat = 0d;
							double lng = 1d;
							int accuracy = -1;
							if(currentLocation != null){
								lat = currentLocation.getLatitude();
								lng = currentLocation.getLongitude();
								accuracy = (int) currentLocation.getAccuracy();
							}

							//write to queue and start thread to process. Then show notification.
							long start =0;
							long end =0;
							// If the event times cannot be read, the item's start and end fields
							// go out as 0.
							try{
								start = calitem.getStart().getTime();
								end = calitem.getEnd().getTime();
							}catch(Exception e){e.printStackTrace();}

							// The event end is passed three times and the start twice, filling
							// separate fields of the item; the location description comes from the
							// looked-up location map.
							AttendanceQueueItem att = new AttendanceQueueItem(app.profileId, 
									app.personId,cmApp.getOrgCode(app),
									1,System.currentTimeMillis(),
									2, 
									calitem.getLocCode(),
									app.deviceToken, 
									lat, 
									lng, 
									calitem.getEventRef(), 
									start, 
									end, 
									calitem.getDesc1(),
									false,
									true,
									end, 
									accuracy, 
									(String)loc.get("desc"), 
									calitem.getDesc1(), 
									start, 
									end,
									false,
									0,
									"");
							// The send, the database inserts and the notification all run on this
							// new thread rather than inside onReceive.
							new Thread(new AttendanceCheckInTask(this, context, att)).start();
						}

					}
				}
			}
			if(action.equals(ACTION_NOT_NOW)){
				// Only dismisses the prompt; nothing is recorded or sent.
				NotificationManagerCompat.from(context).cancel(9920);
			}
			if(action.equals(ACTION_TOUCHPOINT)){
                Intent launchTP = new Intent(context, FragmentHolder.class);
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP
                // reuses an existing FragmentHolder and drops activities above it.
                launchTP.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchTP.putExtra("_launchLocref",intent.getStringExtra(EXTRA_LOC_REF));
                context.startActivity(launchTP);
            }
		}

	}
	
	/**
	 * Ignores the sender and posts under 9920, the same id the check-in action cancels.
	 */
	static void postNotification(BeaconReceiver sender, Context context, Notification notification) {
		NotificationManagerCompat.from(context).notify(9920, notification);
	}
}
