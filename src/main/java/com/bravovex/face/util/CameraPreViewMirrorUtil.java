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
        return CameraTypeUtil.getSystemProperty("persist.camera.preview.type");
    }
}
