/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

/**
 * A face feature as raw bytes, so it can be written to a file and read back.
 */
public class FaceFeature {

    private byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
