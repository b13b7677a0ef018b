package com.fw.gps.util;

import com.fw.devicesettings.R;

/**
 * Course in degrees to one of eight 45° sectors (N, NE, E, SE, S, SW, W, NW), as a direction
 * string or as a marker arrow drawn in the colour of the device status (0 to 4).
 */
public class DirectionIcons {

	private static final int[] DIRECTIONS = { R.string.course_N, R.string.course_EN,
			R.string.course_E, R.string.course_ES, R.string.course_S, R.string.course_WS,
			R.string.course_W, R.string.course_WN };

	private static final int[][] ARROWS = {
			{ R.drawable.arrow_0_n, R.drawable.arrow_0_ne, R.drawable.arrow_0_e, R.drawable.arrow_0_se,
					R.drawable.arrow_0_s, R.drawable.arrow_0_sw, R.drawable.arrow_0_w, R.drawable.arrow_0_nw },
			{ R.drawable.arrow_1_n, R.drawable.arrow_1_ne, R.drawable.arrow_1_e, R.drawable.arrow_1_se,
					R.drawable.arrow_1_s, R.drawable.arrow_1_sw, R.drawable.arrow_1_w, R.drawable.arrow_1_nw },
			{ R.drawable.arrow_2_n, R.drawable.arrow_2_ne, R.drawable.arrow_2_e, R.drawable.arrow_2_se,
					R.drawable.arrow_2_s, R.drawable.arrow_2_sw, R.drawable.arrow_2_w, R.drawable.arrow_2_nw },
			{ R.drawable.arrow_3_n, R.drawable.arrow_3_ne, R.drawable.arrow_3_e, R.drawable.arrow_3_se,
					R.drawable.arrow_3_s, R.drawable.arrow_3_sw, R.drawable.arrow_3_w, R.drawable.arrow_3_nw },
			{ R.drawable.arrow_4_n, R.drawable.arrow_4_ne, R.drawable.arrow_4_e, R.drawable.arrow_4_se,
					R.drawable.arrow_4_s, R.drawable.arrow_4_sw, R.drawable.arrow_4_w, R.drawable.arrow_4_nw } };

	/**
	 * Sector index, 0 = north; e.g. 22 gives 0, 23 gives 1 (NE), 350 gives 0.
	 */
	private static int sector(int course) {
		return (int) Math.round(((course % 360 + 360) % 360) / 45.0) % 8;
	}

	public static int getDirectionName(int course) {
		return DIRECTIONS[sector(course)];
	}

	/**
	 * A status outside 0 to 4 is drawn in the colour of status 0.
	 */
	public static int getDirectionArrowForType(int course, int status) {
		if (status < 0 || status >= ARROWS.length)
			status = 0;
		return ARROWS[status][sector(course)];
	}
}
