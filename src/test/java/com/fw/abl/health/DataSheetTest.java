package com.fw.abl.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.DataSheet;
import com.fw.calendar.CalendarAdapter;
import com.fw.calendar.CalendarHelper;
import com.fw.charts.MoreLineView;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** DataSheet (health records of device 1003, opened from More after a device login) and its calendar. */
@RunWith(RobolectricTestRunner.class)
public class DataSheetTest {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	@Before
	public void setUp() throws Exception {
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	private DataSheet open() throws Exception {
		// Waits until Login has started its next screen, meaning the login answer has been stored,
		// before DataSheet is built.
		TestSupport.nextStarted(TestSupport.login(0, "358000000001003", "123456").get());
		return Robolectric.buildActivity(DataSheet.class).setup().get();
	}

	private static CalendarAdapter week(DataSheet sheet) {
		// The flipper's current view is the GridView of the week on show.
		return (CalendarAdapter) ((GridView) ((ViewFlipper) sheet.findViewById(R.id.calendar_flipper))
				.getCurrentView()).getAdapter();
	}

	private static String text(DataSheet sheet, int id) {
		return ((TextView) sheet.findViewById(id)).getText().toString();
	}

	private static int cellOf(CalendarAdapter week, LocalDate day) {
		// Returns the cell (0 to 6) of day in the shown week, or -1 if the day is not there. Year
		// and month are compared as well, because a week can span two months.
		for (int i = 0; i < 7; i++)
			if (week.getYearAt(i) == day.getYear() && week.getMonthAt(i) == day.getMonthValue()
					&& week.getDayNumbers()[i].equals(String.valueOf(day.getDayOfMonth())))
				return i;
		return -1;
	}

	/** The cell drawn as the chosen day. */
	private static int marked(CalendarAdapter week) {
		// Returns the only cell with a background. It is -1 when no cell has one and 99 when
		// several do, so a comparison with a real cell fails in both cases.
		int marked = -1;
		for (int i = 0; i < 7; i++)
			if (week.getView(i, null, null).getBackground() != null)
				marked = marked < 0 ? i : 99;
		return marked;
	}

	/** The texts the chart draws: grid values, bottom labels, then each series' point values. */
	private static List<String> drawnTexts(View chart) {
		final List<String> texts = new ArrayList<String>();
		// Measuring and laying out at 800×500 gives the chart a size. The canvas subclass records
		// every drawText call in drawing order instead of painting.
		chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 800, 500);
		chart.draw(new Canvas(Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void tappedDayShowsItsPressureAndPulseChart() throws Exception {
		DataSheet sheet = open();
		assertEquals(LocalDate.now().format(DAY), text(sheet, R.id.txvWeek));
		assertEquals(cellOf(week(sheet), LocalDate.now()), marked(week(sheet)));
		// Either the chart or the "no data" toast shows that the first query has finished. before
		// may be null.
		TestSupport.waitFor(() -> sheet.findViewById(R.id.moreline) != null
				|| "No heart rate data".equals(ShadowToast.getTextOfLatestToast()));
		View before = sheet.findViewById(R.id.moreline);
		// the day of the newest record (30 minutes old): 113/73, pulse 76
		LocalDateTime newest = LocalDateTime.now().minusMinutes(30);
		LocalDate day = newest.toLocalDate();
		// A record 30 minutes old may fall yesterday, in the previous week. prevMonth pages back
		// seven days.
		if (cellOf(week(sheet), day) < 0)
			sheet.findViewById(R.id.prevMonth).performClick();
		int cell = cellOf(week(sheet), day);
		((GridView) ((ViewFlipper) sheet.findViewById(R.id.calendar_flipper)).getCurrentView())
				.performItemClick(null, cell, cell);
		assertEquals(day.format(DAY), text(sheet, R.id.txvWeek));
		assertEquals(cell, marked(week(sheet)));
		// Waits for a different chart object, so the checks read the tapped day's chart and not
		// the first one.
		TestSupport.waitFor(() -> sheet.findViewById(R.id.moreline) != null && sheet.findViewById(R.id.moreline) != before);
		List<String> texts = drawnTexts(sheet.findViewById(R.id.moreline));
		List<String> labels = new ArrayList<String>();
		for (String t : texts)
			if (t.matches("\\d\\d:\\d\\d"))
				labels.add(t);
		int n = labels.size();
		assertTrue(n > 0);
		// after the labels: pulse, systolic and diastolic, one value per label each
		int first = texts.indexOf(labels.get(n - 1)) + 1;
		// After the last label come n pulse values, then n systolic values, then n diastolic
		// values. For example, with n = 4 the values run from first to first + 11, and the newest
		// of each sits at first + 3, first + 7 and first + 11.
		assertEquals(first + 3 * n, texts.size());
		assertEquals("76", texts.get(first + n - 1));
		assertEquals("113", texts.get(first + 2 * n - 1));
		assertEquals("73", texts.get(first + 3 * n - 1));
		LocalTime last = LocalTime.parse(labels.get(n - 1));
		// The labels are HH:mm with no seconds, so up to 1 minute of difference is allowed.
		assertTrue(Math.abs(ChronoUnit.MINUTES.between(newest.toLocalTime(), last)) <= 1);
	}

	@Test
	public void weekPagingMovesSevenDaysAcrossMonthsAndYears() throws Exception {
		DataSheet sheet = open();
		LocalDate shown = LocalDate.parse(text(sheet, R.id.txvWeek), DAY);
		// 60 weeks back is 420 days, so at least one year boundary is crossed. 60 weeks forward
		// must then end on today.
		for (int i = 0; i < 120; i++) {
			boolean back = i < 60;
			sheet.findViewById(back ? R.id.prevMonth : R.id.nextMonth).performClick();
			LocalDate next = LocalDate.parse(text(sheet, R.id.txvWeek), DAY);
			assertEquals(shown + " -> " + next, back ? -7 : 7, ChronoUnit.DAYS.between(shown, next));
			shown = next;
			// Weeks start on Sunday (getValue() % 7 makes Sunday 0), so this is the week's
			// Wednesday. The month label follows the month that holds four of the seven days. For
			// example, shown 2026/03/31, a Tuesday, gives a middle of 2026/04/01 and the label
			// "2026/04".
			LocalDate middle = shown.plusDays(3 - shown.getDayOfWeek().getValue() % 7);
			assertEquals(middle.format(DateTimeFormatter.ofPattern("yyyy/MM")), text(sheet, R.id.txvMonth));
		}
		assertEquals(LocalDate.now(), shown);
	}

	@Test
	public void calendarRules() {
		CalendarHelper helper = new CalendarHelper();
		// Century rule: 2000 is a leap year, 1900 is not.
		assertTrue(helper.isLeapYear(2000) && helper.isLeapYear(2024));
		assertFalse(helper.isLeapYear(1900) || helper.isLeapYear(2026));
		// The month is 1-based: 2 is February (29 days in a leap year) and 11 is November.
		assertEquals(29, helper.getDaysOfMonth(true, 2));
		assertEquals(30, helper.getDaysOfMonth(false, 11));
		// March 2026 begins on a Sunday and ends on a Tuesday
		assertEquals(0, helper.getWeekdayOfMonth(2026, 3));
		assertEquals(2, helper.getWeekdayOfLastDay(2026, 3, 31));
	}

	@Test
	public void heartRateIntervalIsSentInSeconds() throws Exception {
		DataSheet sheet = open();
		TestSupport.waitFor(() -> sheet.findViewById(R.id.moreline) != null
				|| "No heart rate data".equals(ShadowToast.getTextOfLatestToast()));
		sheet.findViewById(R.id.btnHeartSharing).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup form = (ViewGroup) org.robolectric.Shadows.shadowOf(dialog).getView();
		// hrtstart 600 s: on, every 10 minutes
		assertEquals(1, ((Spinner) form.getChildAt(0)).getSelectedItemPosition());
		EditText minutes = (EditText) form.getChildAt(1);
		// 600 s is shown as 10 minutes.
		assertEquals("10", minutes.getText().toString());
		// below 5 minutes: the dialog opens again and nothing is sent
		minutes.setText("2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Nothing was sent to the device for the refused value.
		assertEquals("", WebServiceStub.lastCommand());
		// The reopened dialog is a new object, so its field is the one to fill in.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) org.robolectric.Shadows.shadowOf(dialog).getView()).getChildAt(1)).setText("15");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		TestSupport.waitFor(() -> "Heart rate updated".equals(ShadowToast.getTextOfLatestToast()));
		// 15 minutes is sent as 900 seconds.
		assertTrue(WebServiceStub.lastCommand().contains("\"type\":\"HRTSTART\",\"param\":\"900\""));
	}
}
