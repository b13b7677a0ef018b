/*
 * Data for one map marker: position, title, snippet, icon, rotation and an optional click
 * listener, on top of the id and engine-side object from Overlay2. It holds data only and reaches
 * a map engine through MapFragment2's addOverlay. The protected shown icon lets the engines record
 * which icon they drew last.
 */
package com.fw.map;

public class Marker2 extends Overlay2 {
    private String title;
    private String snippet;
    private int shownIcon;
    /**
     * Null until setPosition is called.
     */
    private CoordinatePoint position;
    private int icon;
    /**
     * -1 means no rotation has been set.
     */
    private float rotation = -1;
    /**
     * Can be set through this public field or through setOnMarkerClickListener.
     */
    public OnMarkerClickListener clickListener;

    public float getRotation() {
        return rotation;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The icon an engine last drew for this marker; the engines compare it with getIcon to skip
     * an unchanged icon.
     */
    protected int getShownIcon() {
        return shownIcon;
    }

    public String getSnippet() {
        return snippet;
    }

    public CoordinatePoint getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    protected void setShownIcon(int shownIcon) {
        this.shownIcon = shownIcon;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setPosition(CoordinatePoint position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Callback for marker clicks; it receives the clicked marker.
     */
    public interface OnMarkerClickListener {
        public void onMarkerClick(Marker2 m);
    }

}
