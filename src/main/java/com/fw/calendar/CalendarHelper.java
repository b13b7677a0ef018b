package com.fw.calendar;

import java.util.Calendar;

/**
 * Month arithmetic for the week calendar. Weekdays count from Sunday = 0 to Saturday = 6, so the
 * weekday of a month's 1st is also the number of blank cells before it in a Sunday-first row.
 */
public class CalendarHelper {

	public boolean isLeapYear(int year) {
		// 1900 is not a leap year, but 2000 is.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	public int getDaysOfMonth(boolean isLeapYear, int month) {
		switch (month) {
		case 2:
			return isLeapYear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	public int getWeekdayOfMonth(int year, int month) {
		return weekday(year, month, 1);
	}

	/** days is the month's length, as getDaysOfMonth gives it. */
	public int getWeekdayOfLastDay(int year, int month, int days) {
		return weekday(year, month, days);
	}

	private int weekday(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Clears the current time fields so that only the date set below counts.
		cal.clear();
		// Calendar months are 0-based and DAY_OF_WEEK has Sunday = 1, hence the two adjustments.
		cal.set(year, month - 1, day);
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
