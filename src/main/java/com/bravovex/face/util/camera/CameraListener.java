package com.bravovex.face.util.camera;

import android.hardware.Camera;

/**
 * Callbacks of {@link CameraHelper}: the camera opened, each preview frame, closed, failed,
 * or its display orientation changed.
 */
public interface CameraListener {

    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    void onPreview(byte[] data, Camera camera);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onCameraConfigurationChanged(int cameraID, int displayOrientation);
}
