/*
 * Common base for map overlays: a random UUID id, user data owned by the caller, a type code and
 * an object owned by the engine. The constructor is package-private, so only classes in this
 * package can extend it.
 */
package com.fw.map;

import java.util.UUID;

public abstract class Overlay2 {
    public static int TYPE_POINT = 1;
    public static int TYPE_LINE = 2;
    public static int TYPE_CIRCLE = 3;
    public static int TYPE_POLYGON = 4;
    public static int TYPE_POLYLINE = 11;

    private String id;
    private Object userData;
    // 内部数据，存储当前地图实现对应的内部覆盖物对象
    private Object internalData;

    /**
     * Stays 0 unless it is set. Polyline2 sets TYPE_POLYLINE, while Marker2 leaves it at 0.
     */
    private int type;

    Overlay2() {
        // Each overlay gets a new random id, which MapFragment2 uses as its map key. setId can
        // replace it, and two overlays with the same id replace each other in that map.
        this.id = UUID.randomUUID().toString();
    }

    public Object getUserData() {
        return userData;
    }

    protected Object getInternalData() {
        return internalData;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    protected void setInternalData(Object internalData) {
        this.internalData = internalData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }
}
