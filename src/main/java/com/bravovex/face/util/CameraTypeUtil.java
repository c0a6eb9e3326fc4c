package com.bravovex.face.util;

/**
 * Reads the device's camera model (CAMERA_PX500 or CAMERA_PX30) from the system property
 * persist.camera.type.
 */
public class CameraTypeUtil {

    /**
     * The value of persist.camera.type; an empty string where it is unset or cannot be read.
     */
    public static String getCameraType() {
        return getSystemProperty("persist.camera.type");
    }

    /**
     * An Android system property; an empty string where it is unset or cannot be read.
     */
    static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden API
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
