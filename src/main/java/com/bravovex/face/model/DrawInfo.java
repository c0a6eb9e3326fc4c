package com.bravovex.face.model;

import android.graphics.Rect;

/**
 * One face box to draw on a {@link com.bravovex.face.widget.FaceRectView}, in view coordinates,
 * with the face's sex, age, liveness and name.
 */
public class DrawInfo {

    private Rect rect;
    private int sex;
    private int age;
    private int liveness;
    private String name;

    public DrawInfo(Rect rect, int sex, int age, int liveness, String name) {
        this.rect = rect;
        this.sex = sex;
        this.age = age;
        this.liveness = liveness;
        this.name = name;
    }

    public Rect getRect() {
        return rect;
    }

    public String getName() {
        return name;
    }
}
