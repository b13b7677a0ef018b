package com.fw.abl.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.Message;
import com.fw.abl.activity.WMain;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Message (account login) and DeviceMessage (device login), opened from WMain's message button. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Runs before every test because the tests below delete warnings and then assert exact counts.
	 * Without the reset, a delete from one test would carry into the next.
	 */
	@Before
	public void setUp() throws Exception {
		// startOnce is called on each test, so it is meant to leave a stub that is already running
		// in place.
		WebServiceStub.startOnce();
		WebServiceStub.reset();
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		// The activity class is loaded by the name in the intent's component. This lets any intent
		// a screen started be built as it is, extras included.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
				intent).setup().get();
	}

	/** Logs in, opens WMain and presses its message button; returns the screen it opens, with its list loaded. */
	private static Activity messages(int tab, String account, String password) throws Exception {
		// The tab selects the login type. Tab 1 is an account and password, tab 0 is a device IMEI
		// with its password.
		ActivityController<WMain> main = Robolectric.buildActivity(WMain.class,
				TestSupport.nextStarted(TestSupport.login(tab, account, password).get())).setup();
		main.get().findViewById(R.id.web_main_bar_menu_message).performClick();
		main.pause(); // WMain's status polling stops when another screen covers it
		Activity screen = open(TestSupport.nextStarted(main.get()));
		// The list fills only after the server answers, so wait for rows rather than count them at
		// once.
		TestSupport.waitFor(() -> count(screen) > 0);
		return screen;
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	static int count(Activity screen) {
		return list(screen).getAdapter().getCount();
	}

	/**
	 * Builds the row from the adapter instead of reading the ListView's children. Positions the
	 * list has not laid out can be read this way, such as row 32 below.
	 */
	static String row(Activity screen, int position, int field) {
		ListView list = list(screen);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	private static void deleteRow(Activity screen, int position) {
		ListView list = list(screen);
		// Calls the long-click listener directly and passes the position as the id too. It then
		// confirms the dialog that the long click shows.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void accountMessagesListTheWarningsAndDeleteOne() throws Exception {
		Activity screen = messages(1, "parent", "parent123");
		assertEquals(Message.class, screen.getClass());
		assertEquals(8, count(screen));
		assertEquals("Lele", row(screen, 0, R.id.nameText));
		assertEquals("SOS alarm", row(screen, 0, R.id.warnText));
		deleteRow(screen, 0);
		TestSupport.waitFor(() -> count(screen) == 7);
		screen.findViewById(R.id.refreshButton).performClick();
		TestSupport.waitFor(() -> count(screen) > 0);
		assertEquals(7, count(screen));
		assertEquals("Xiaobao", row(screen, 0, R.id.nameText));
		// a warning cleared meanwhile on another screen: the server refuses the delete, and the row stays
		Activity other = open(new Intent().setClassName("com.fw.abl", Message.class.getName()));
		TestSupport.waitFor(() -> count(other) == 7);
		deleteRow(other, 0);
		TestSupport.waitFor(() -> count(other) == 6);
		deleteRow(screen, 0);
		// A refused delete changes no count, so wait for selectedIndex to return to -1. Only then
		// is the count of 7 read.
		TestSupport.waitFor(() -> ReflectionHelpers.<Integer>getField(screen, "selectedIndex") == -1);
		assertEquals(7, count(screen));
	}

	@Test
	public void deviceMessagesListThatDevicesWarningsAndDeleteOne() throws Exception {
		Activity screen = messages(0, "358000000001001", "888888");
		assertEquals(DeviceMessage.class, screen.getClass());
		assertEquals(4, count(screen));
		assertEquals("Low battery", row(screen, 0, R.id.warnText));
		deleteRow(screen, 1);
		TestSupport.waitFor(() -> count(screen) == 3);
		screen.findViewById(R.id.refreshButton).performClick();
		TestSupport.waitFor(() -> count(screen) > 0);
		assertEquals(3, count(screen));
		assertEquals("Entered geofence: School", row(screen, 2, R.id.warnText));
	}

	/**
	 * No WMain is opened here. Message is started straight after the device login and shows device
	 * 1004's single warning.
	 */
	@Test
	public void messageAfterADeviceLoginListsThatDevice() throws Exception {
		// Message is also the message tab of the older Main screen, whatever the login type.
		TestSupport.nextStarted(TestSupport.login(0, "358000000001004", "888888").get());
		Activity screen = open(new Intent().setClassName("com.fw.abl", Message.class.getName()));
		TestSupport.waitFor(() -> count(screen) > 0);
		assertEquals(1, count(screen));
		assertEquals("Lele", row(screen, 0, R.id.nameText));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndRefreshLoadsTheFirstAgain() throws Exception {
		// 8 warnings plus 25 gives 33 for this account. That is a first page of 30 and 3 more on
		// the next.
		for (int i = 0; i < 25; i++)
			WebServiceStub.add("warnings", 1002);
		Activity screen = messages(1, "parent", "parent123");
		ListView list = list(screen);
		assertEquals(30, count(screen));
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Rows 0 to 9 of 30 are visible, so the end is not reached and going idle must not load
		// more.
		scroll.onScroll(list, 0, 10, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, count(screen));
		// First row 22 plus 8 visible rows is 30, the last row. Going idle now loads page two.
		scroll.onScroll(list, 22, 8, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> count(screen) == 33);
		assertEquals("Old watch", row(screen, 32, R.id.nameText));
		screen.findViewById(R.id.refreshButton).performClick();
		list.scrollListBy(200); // the list scrolls before the first page arrives
		TestSupport.waitFor(() -> count(screen) > 0);
		// Refresh replaces the 33 rows with the first page of 30 again.
		assertEquals(30, count(screen));
	}
}
