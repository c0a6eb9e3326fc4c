package com.bravovex.face.faceserver;

/**
 * The best match of a face search: the registered name and its similarity (0 to 1).
 */
public class CompareResult {

    private String userName;
    private float similar;

    public CompareResult(String userName, float similar) {
        this.userName = userName;
        this.similar = similar;
    }

    public String getUserName() {
        return userName;
    }

    public float getSimilar() {
        return similar;
    }
}
