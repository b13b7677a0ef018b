// Stand-in for the Baidu map SDK (older API): the colour and width a Graphic is drawn with.
package com.baidu.mapapi.map;

public class Symbol {
	int lineArgb;
	int lineWidth;

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}

	public void setLineSymbol(Color color, int width) {
		lineArgb = color.alpha << 24 | color.red << 16 | color.green << 8 | color.blue;
		lineWidth = width;
	}
}
