/*
 * Holds one map point in three coordinate systems (WGS84, GCJ02 and BD09), starting from whichever
 * system the constructor's type names. The constructor converts toward WGS84 right away. GCJ02 and
 * BD09 are worked out through CoordinateTransform on the first getter call if still empty, and
 * then cached in the fields. The transform methods take longitude first and return an array of
 * [lng, lat].
 */
package com.fw.map;

import com.fw.map.utils.CoordinateTransform;

/**
 * 用于存储地图上点的坐标信息
 */
public class CoordinatePoint {
    private double wgs84Lat;
    private double wgs84Lng;

    private double bd09Lat;
    private double bd09Lng;

    private double gcj02Lat;
    private double gcj02Lng;

    /**
     * The latitude and longitude exactly as passed to the constructor, in whatever system they
     * came in.
     */
    private double inputLat;
    private double inputLng;

    /**
     * @param type 坐标系类型，1：WGS84坐标系(原始GPS点坐标) 2：火星坐标系(GCJ02) 3：百度坐标系(BD09)
     * @param lat  纬度
     * @param lng  经度
     */
    public CoordinatePoint(int type, double lat, double lng) {
        this.inputLat = lat;
        this.inputLng = lng;
        // A type other than 1, 2 or 3 matches no case, so the input is kept but every converted
        // pair stays at (0, 0).
        switch (type) {
            case 1:
                wgs84Lat = lat;
                wgs84Lng = lng;
                break;
            case 2:
                gcj02Lat = lat;
                this.gcj02Lng = lng;
                // The transform is called with (lng, lat) and returns [lng, lat], so out[1] is the
                // latitude and out[0] the longitude.
                double[] out = CoordinateTransform.gcj02ToWgs84(lng, lat);
                wgs84Lat = out[1];
                wgs84Lng = out[0];
                break;
            case 3:
                bd09Lat = lat;
                bd09Lng = lng;
                // BD09 reaches WGS84 in two steps through GCJ02, so a type 3 point has all three
                // pairs filled here.
                out = CoordinateTransform.bd09ToGcj02(lng, lat);
                gcj02Lat = out[1];
                gcj02Lng = out[0];
                out = CoordinateTransform.gcj02ToWgs84(gcj02Lng, gcj02Lat);
                wgs84Lat = out[1];
                wgs84Lng = out[0];
                break;
        }
    }

    private void computeBd09() {
        // A pair at exactly (0, 0) counts as not yet computed.
        if (bd09Lat == 0 && bd09Lng == 0) {
            // For a type 1 point GCJ02 is still empty, so it is first derived from WGS84 and
            // cached, which also serves later getGcj02 calls.
            if (gcj02Lat == 0 && gcj02Lng == 0) {
                double[] in = CoordinateTransform.wgs84ToGcj02(wgs84Lng, wgs84Lat);
                gcj02Lat = in[1];
                gcj02Lng = in[0];
            }
            double[] out = CoordinateTransform.gcj02ToBd09(gcj02Lng, gcj02Lat);
            bd09Lat = out[1];
            bd09Lng = out[0];
        }
    }

    private void computeGcj02() {
        // Only a point built from WGS84 normally gets here, because types 2 and 3 already set
        // GCJ02 in the constructor.
        if (gcj02Lat == 0 && gcj02Lng == 0) {
            double[] in = CoordinateTransform.wgs84ToGcj02(wgs84Lng, wgs84Lat);
            gcj02Lat = in[1];
            gcj02Lng = in[0];
        }
    }

    public double getBd09Lat() {
        computeBd09();
        return bd09Lat;
    }

    public double getBd09Lng() {
        computeBd09();
        return bd09Lng;
    }

    public double getGcj02Lat() {
        computeGcj02();
        return gcj02Lat;
    }

    public double getGcj02Lng() {
        computeGcj02();
        return gcj02Lng;
    }

    public double getInputLat() {
        return inputLat;
    }

    public double getInputLng() {
        return inputLng;
    }

    public double getWgs84Lat() {
        return wgs84Lat;
    }

    public double getWgs84Lng() {
        return wgs84Lng;
    }

    @Override
    public String toString() {
        // Reading through the getters runs the lazy conversions, so printing a point also fills
        // its GCJ02 and BD09 fields.
        return "WGS84Lat=" + this.getWgs84Lat() + ","
                + "WGS84Lon=" + this.getWgs84Lng() + ","
                + "GCJ02Lat=" + this.getGcj02Lat() + ","
                + "GCJ02Lon=" + this.getGcj02Lng() + ","
                + "BD09Lat=" + this.getBd09Lat() + ","
                + "BD09Lon=" + this.getBd09Lng();
    }
}
