/*
 * Holds one calendar row as DataHelper.getCalendarItemFromEventRef reads it. The Date objects are
 * kept and returned without copying, so changing one through a getter changes the item.
 */
package com.pelnobex.campusm.calendar;

import java.util.Date;

/** A class in the local calendar. */
public class CalendarItem {

	private final String eventRef, desc1, locCode;
	private final Date start, end;

	public CalendarItem(String eventRef, String desc1, String locCode, Date start, Date end) {
		this.eventRef = eventRef;
		this.desc1 = desc1;
		this.locCode = locCode;
		this.start = start;
		this.end = end;
	}

	public String getEventRef() { return eventRef; }
	public String getDesc1() { return desc1; }
	public String getLocCode() { return locCode; }
	public Date getStart() { return start; }
	public Date getEnd() { return end; }
}
