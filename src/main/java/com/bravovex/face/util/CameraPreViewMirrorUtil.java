package com.bravovex.face.util;

/**
 * Reads whether the camera preview is shown mirrored (CAMERA_PREVIEW_MIRROR_TRUE) from the system
 * property persist.camera.preview.type.
 */
public class CameraPreViewMirrorUtil {

    /**
     * The value of persist.camera.preview.type; an empty string where it is unset or cannot be read.
     */
    public static String getCameraPreviewType() {
        try {
            // SystemProperties is a hidden API
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "persist.camera.preview.type", "");
        } catch (Exception e) {
            return "";
        }
    }
}
