package com.fw.abl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.util.DirectionIcons;
import com.fw.map.CoordinatePoint;
import com.fw.map.utils.DistanceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared rules the screens rest on: distances, datums and direction icons. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	@Test
	public void distanceOfKnownPointsAndTheMapSdkAgrees() {
		// one degree along a meridian and a quarter of the equator, on the mean earth sphere
		assertEquals(111195.08, DistanceUtils.getDistance(22.5, 114, 23.5, 114), 0.5);
		// Worked number: a quarter of the equator is pi/2 × 6371008.8 ≈ 10007557.2 m.
		assertEquals(10007557.2, DistanceUtils.getDistance(0, 0, 0, 90), 1);
		// GeoPoint takes degrees × 1e6, so 22500000 is 22.5°. The map SDK's distance must agree
		// within 1 m.
		double sdk = DistanceUtil.getDistance(new GeoPoint(22500000, 114000000), new GeoPoint(23500000, 114000000));
		assertEquals(111195.08, sdk, 1);
	}

	@Test
	public void wgs84ToBd09AndBackLandsWithinAMetre() {
		CoordinatePoint wgs = new CoordinatePoint(1, 22.543, 114.058);
		double lat = wgs.getBd09Lat(), lng = wgs.getBd09Lng();
		// At this point the WGS84 to BD-09 shift is over 300 m, so a skipped conversion fails this
		// check.
		assertTrue(DistanceUtils.getDistance(22.543, 114.058, lat, lng) > 300);
		CoordinatePoint back = new CoordinatePoint(3, lat, lng);
		// The way back goes through the iterative GCJ-02 inverse and the approximate BD-09
		// inverse. Within 1 m is the bound that is held.
		assertTrue(DistanceUtils.getDistance(22.543, 114.058, back.getWgs84Lat(), back.getWgs84Lng()) < 1);
	}

	@Test
	public void eightDirectionsAsTextAndAsStatusArrow() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] text = { "N", "EN", "E", "ES", "S", "WS", "W", "WN" };
		String[] arrow = { "n", "ne", "e", "se", "s", "sw", "w", "nw" };
		for (int i = 0; i < 8; i++) {
			// Each of the eight sectors is checked at its centre, 22° after it and 22° before it.
			// For i = 0 the last value is (0 + 338) % 360 = 338, that is, -22°.
			for (int course : new int[] { i * 45, i * 45 + 22, (i * 45 + 338) % 360 }) {
				assertEquals("course_" + text[i], res.getResourceEntryName(DirectionIcons.getDirectionName(course)));
				// The arrow type runs through 0 to 4 via i % 5, so every type is used at least
				// once.
				assertEquals("arrow_" + i % 5 + "_" + arrow[i],
						res.getResourceEntryName(DirectionIcons.getDirectionArrowForType(course, i % 5)));
			}
		}
	}
}
