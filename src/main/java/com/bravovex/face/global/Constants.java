package com.bravovex.face.global;

import com.bravovex.face.IListener;

/**
 * Process-wide state shared by the AIDL service and the detection code: the caller's listener
 * and the switches it sets. All flags start false.
 */
public class Constants {

    /**
     * Set by FaceAIDLService.setListener. Every result message goes out through it.
     */
    public static volatile IListener mListener;

    public static volatile boolean isFaceDetectOpenVideo = false;
    public static volatile boolean isFaceDetectServiceStart = false;
    public static volatile boolean isFaceStartVideo = false;
    public static volatile boolean isPerson = false;
}
