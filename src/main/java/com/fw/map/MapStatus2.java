/*
 * Holds a map camera state: its center, its zoom and the visible bounds. A null center means
 * unset, which MapFragment2.setMapStatus fills from its own stored status. The bounds setters are
 * protected, so only classes in this package and subclasses can set them.
 */
package com.fw.map;

/**
 * 地图状态实体类
 * 注意：地图范围(NorthEast,SouthWest)不是由用户设置。
 */
public class MapStatus2 {
    private CoordinatePoint northEast;
    private CoordinatePoint southWest;
    private CoordinatePoint center = null;
    /**
     * -1 marks the zoom as unset. MapFragment2.setMapStatus treats any zoom of 0 or below the same
     * way.
     */
    private float zoom = -1;

    public CoordinatePoint getCenter() {
        return center;
    }

    public CoordinatePoint getNorthEast() {
        return northEast;
    }

    public CoordinatePoint getSouthWest() {
        return southWest;
    }

    public float getZoom() {
        return zoom;
    }

    public void setCenter(CoordinatePoint center) {
        this.center = center;
    }

    protected void setNorthEast(CoordinatePoint northEast) {
        this.northEast = northEast;
    }

    protected void setSouthWest(CoordinatePoint southWest) {
        this.southWest = southWest;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "Zoom=" + zoom + "," + "Center=(" + (center != null ? center.toString() : "null") + ")," + "NorthEast=(" + (northEast != null ? northEast.toString() : "null") + "),"
                + "SouthWest=(" + (southWest != null ? southWest.toString() : "null") + ")";
    }
}
