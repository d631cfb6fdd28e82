/*
 * Stand-in for scanlibrary (com.scanlibrary): one captured page, its original image, its cropped
 * image and the corners the crop was made with. Written for this project from its callers; only
 * the members the app uses.
 */
package com.scanlibrary.model;

import android.graphics.PointF;

import java.util.Map;

public class ScannedDocument {

    public String originPath;
    public String cropPath;

    private Map<Integer, PointF> points;

    /** The crop corners by index (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right), or null. */
    public Map<Integer, PointF> getPoints() {
        return points;
    }

    public void setPoints(Map<Integer, PointF> points) {
        this.points = points;
    }
}
