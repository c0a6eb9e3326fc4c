/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

import android.graphics.Rect;

/**
 * One detected face: its box in image pixels (right and bottom exclusive) and its id.
 */
public class FaceInfo {

    private Rect rect;
    private int faceId;

    public FaceInfo(Rect rect, int faceId) {
        this.rect = rect;
        this.faceId = faceId;
    }

    public Rect getRect() {
        return rect;
    }

    public int getFaceId() {
        return faceId;
    }
}
