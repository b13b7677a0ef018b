package com.fw.map;

/**
 * A map point. Its position is held in whatever coordinate system it was created with, and engines
 * read the converted values from it.
 */
public class Marker2 extends Overlay2 {
    private String title;
    private String snippet;
    private int iconId;
    private CoordinatePoint position;
    private int level;
    /**
     * -1 means no alpha has been set.
     */
    private float alpha = -1;
    /**
     * Public and set directly by the setter below; the engines read it when the marker is clicked.
     */
    public OnMarkerClickListener clickListener;

    public float getAlpha() {
        return alpha;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The icon is package-level data that the engines read.
     */
    protected int getIconId() {
        return iconId;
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

    public void setLevel(int level) {
        this.level = level;
    }

    protected void setIconId(int iconId) {
        this.iconId = iconId;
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

    public interface OnMarkerClickListener {
        public void onMarkerClick(Marker2 m);
    }

}
