package com.fw.abl.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.TestSupport;
import com.fw.abl.activity.Application;
import com.fw.abl.activity.DeviceList;
import com.fw.devicesettings.R;
import com.fw.stub.webservice.WebServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * Counts only the children the list has laid out, read after settle has run the queued work.
	 */
	private static List<String> rows(DeviceList screen) {
		Screens.settle();
		ListView list = screen.findViewById(R.id.deviceList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.car_name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.status)).getText());
		return rows;
	}

	@Test
	public void filtersByStatusAndTapSelectsTheDevice() throws Exception {
		DeviceList screen = Screens.open(Screens.ACCOUNT, R.string.DeviceList, DeviceList.class).get();
		List<String> all = rows(screen);
		assertEquals(6, all.size());
		// Each row is the name, a space, then the status. The trailing space is part of the status
		// text.
		assertEquals("Old watch Offline ", all.get(4));
		screen.findViewById(R.id.onlines).performClick();
		List<String> online = rows(screen);
		assertEquals(5, online.size());
		screen.findViewById(R.id.offlines).performClick();
		assertEquals(List.of("Old watch Offline "), rows(screen));

		screen.findViewById(R.id.onlines).performClick();
		// The array is kept by reference. A new array from the server shows that refresh has
		// finished, whatever its content.
		JSONArray cached = Application.getArrayData();
		screen.findViewById(R.id.refresh).performClick();
		TestSupport.waitFor(() -> Application.getArrayData() != cached);
		// Refresh keeps the online filter, so the rows match those before it.
		assertEquals(online, rows(screen));

		ListView list = screen.findViewById(R.id.deviceList);
		// Row 1 of the online list is device 1002. Tapping it stores the device's id, name, model
		// and voice flag, then closes the screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1002, Screens.config().getSelectedDevice());
		assertEquals("Nannan", Screens.config().getSelectedDeviceName());
		assertEquals(160, Screens.config().getSelectedDeviceModel());
		assertTrue(Screens.config().isVoiceMonitor());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refreshRefusedShowsTheServerError() throws Exception {
		DeviceList screen = Screens.open(Screens.ACCOUNT, R.string.DeviceList, DeviceList.class).get();
		WebServiceStub.endSessions();
		screen.findViewById(R.id.refresh).performClick();
		TestSupport.waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.server_error_msg)));
		assertEquals(6, rows(screen).size());
	}
}
