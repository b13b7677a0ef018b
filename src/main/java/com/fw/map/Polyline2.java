/*
 * Data for a polyline overlay: its points, width, color and a dotted flag. Its type is set to
 * TYPE_POLYLINE when it is built.
 */
package com.fw.map;

import java.util.List;

public class Polyline2 extends Overlay2 {
    private List<CoordinatePoint> points;
    private int width;
    private int color;

    private boolean dotted;

    public int getWidth() {
        return width;
    }

    public List<CoordinatePoint> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isDotted() {
        return dotted;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPoints(List<CoordinatePoint> points) {
        this.points = points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Polyline2() {
        super();
        // MapFragment2 finds polylines to draw again by their exact class, not by this type code.
        super.setType(TYPE_POLYLINE);
    }

}
