/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

/**
 * The score of one feature comparison, from 0 (unlike) to 1 (identical).
 */
public class FaceSimilar {

    float score;

    public float getScore() {
        return score;
    }
}
