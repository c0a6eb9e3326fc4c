/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

/**
 * An estimated gender. The stand-in estimates none, so it never fills one in.
 */
public class GenderInfo {

    private int gender;

    public int getGender() {
        return gender;
    }
}
