package com.fw.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The seven day cells of one Sunday-first week row of a month. Week 1 starts with the last days
 * of the month before and the last week ends with the first days of the month after; each cell
 * keeps its own year and month.
 */
public class CalendarAdapter extends BaseAdapter {

	private Context context;
	private Resources res;
	private String[] dayNumbers = new String[7];
	private int[] years = new int[7];
	private int[] months = new int[7];
	private int currentMonth;
	private int selectedPosition;
	private int todayPosition = -1;

	/**
	 * month is 1 to 12 and week counts from 1.
	 */
	public CalendarAdapter(Context context, Resources rs, int year, int month,
			int week, int totalWeeks, int selectedPosition, boolean isFirstWeek) {
		this.context = context;
		this.res = rs;
		this.currentMonth = month;
		this.selectedPosition = selectedPosition;
		CalendarHelper helper = new CalendarHelper();
		int days = helper.getDaysOfMonth(helper.isLeapYear(year), month);
		// January's previous month is December of the year before.
		int prevYear = month == 1 ? year - 1 : year;
		int prevMonth = month == 1 ? 12 : month - 1;
		int prevDays = helper.getDaysOfMonth(helper.isLeapYear(prevYear), prevMonth);
		Calendar today = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			// The offset is the weekday of the 1st. For example, a month starting on Wednesday (3)
			// gives -2 for week 1 cell 0, which becomes 29 when the month before has 31 days.
			int day = (week - 1) * 7 + i + 1 - helper.getWeekdayOfMonth(year, month);
			if (day < 1) {
				years[i] = prevYear;
				months[i] = prevMonth;
				day += prevDays;
			} else if (day > days) {
				// December's next month is January of the following year.
				years[i] = month == 12 ? year + 1 : year;
				months[i] = month == 12 ? 1 : month + 1;
				day -= days;
			} else {
				years[i] = year;
				months[i] = month;
			}
			dayNumbers[i] = String.valueOf(day);
			// Calendar.MONTH counts from 0, so 1 is added to compare with the 1-based months.
			if (years[i] == today.get(Calendar.YEAR)
					&& months[i] == today.get(Calendar.MONTH) + 1
					&& day == today.get(Calendar.DAY_OF_MONTH)) {
				todayPosition = i;
			}
		}
		// a week holding today opens with today chosen
		if (todayPosition >= 0) {
			this.selectedPosition = todayPosition;
		}
	}

	public String[] getDayNumbers() {
		return dayNumbers;
	}

	public int getYearAt(int position) {
		return years[position];
	}

	public int getMonthAt(int position) {
		return months[position];
	}

	/** The cell of today, or -1 when today is not in this week. */
	public int getTodayPosition() {
		return todayPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return dayNumbers.length;
	}

	@Override
	public Object getItem(int position) {
		return dayNumbers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					(int) (40 * res.getDisplayMetrics().density)));
		}
		cell.setText(dayNumbers[position]);
		// Days from the neighbouring months are grey.
		int color = months[position] == currentMonth ? Color.BLACK : Color.GRAY;
		if (position == todayPosition) {
			color = Color.rgb(0x21, 0x96, 0xF3);
		}
		// Selection beats today's colour and shows white text on a filled blue circle.
		if (position == selectedPosition) {
			GradientDrawable mark = new GradientDrawable();
			mark.setShape(GradientDrawable.OVAL);
			mark.setColor(Color.rgb(0x21, 0x96, 0xF3));
			cell.setBackground(mark);
			color = Color.WHITE;
		} else {
			// Clears a circle that a recycled cell may still carry.
			cell.setBackground(null);
		}
		cell.setTextColor(color);
		return cell;
	}
}
