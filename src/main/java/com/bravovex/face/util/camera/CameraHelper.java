/*
 * Opens a camera through the old android.hardware.Camera API, shows its preview on a TextureView
 * and passes each NV21 preview frame to a CameraListener. Settings come from the Builder; init
 * must be called so that a surface created after start still gets attached. start and stop are
 * synchronized on this object, and the surface callbacks take the same lock, so the camera field
 * is only changed or used by one of them at a time. The listener hears of opening (with the id
 * actually opened and the display orientation), every frame, closing and errors.
 */
package com.bravovex.face.util.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * Opens a camera through android.hardware.Camera, shows its preview on a TextureView and hands
 * every NV21 preview frame to a {@link CameraListener}.
 */
@SuppressWarnings("deprecation")
public class CameraHelper implements Camera.PreviewCallback {

    /**
     * The open camera, null when none; start sets it, stop and failed starts clear it.
     */
    private Camera mCamera;
    /**
     * Used only to choose the preview size; x and y may be given in either order.
     */
    private Point previewViewSize;
    /**
     * A Surface.ROTATION_* value; anything else counts as 0 degrees.
     */
    private int rotation;
    /**
     * An id outside 0..count-1 falls back to camera 0 in start.
     */
    private int specificCameraId;
    /**
     * Not applied to the camera; only passed on to onCameraOpened.
     */
    private boolean isMirror;
    private View previewView;
    private CameraListener cameraListener;

    /**
     * No checks: previewView must be a TextureView and cameraListener non-null, since init and
     * start cast and call them.
     */
    private CameraHelper(Builder builder) {
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        specificCameraId = builder.specificCameraId;
        isMirror = builder.isMirror;
        previewView = builder.previewView;
        cameraListener = builder.cameraListener;
    }

    /**
     * Listens for the preview TextureView's surface, so that a camera opened before the surface
     * exists gets it as soon as it is there.
     */
    public void init() {
        ((TextureView) previewView).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                synchronized (CameraHelper.this) {
                    if (mCamera != null) {
                        try {
                            // Covers a start that ran before the surface existed, when start could
                            // not attach any texture.
                            mCamera.setPreviewTexture(surface);
                        } catch (IOException e) {
                            // The camera stays open, but without a texture to draw into.
                            cameraListener.onCameraError(e);
                        }
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                stop();
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Opens the camera and starts its preview; does nothing while a camera is open.
     */
    public synchronized void start() {
        if (mCamera != null) {
            // A second start keeps the current camera; call stop first to open another.
            return;
        }
        int cameraId = specificCameraId;
        // Example: with two cameras, an id of -1 or 2 opens camera 0.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            cameraId = 0;
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = getBestPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Size and format are written in one setParameters call.
            mCamera.setParameters(parameters);

            // Worked out for the id actually opened, after any fallback.
            int displayOrientation = getDisplayOrientation(cameraId);
            mCamera.setDisplayOrientation(displayOrientation);

            SurfaceTexture surfaceTexture = ((TextureView) previewView).getSurfaceTexture();
            // Null until the TextureView has its surface; onSurfaceTextureAvailable attaches it
            // later.
            if (surfaceTexture != null) {
                mCamera.setPreviewTexture(surfaceTexture);
            }
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            // Called only once the preview is running.
            cameraListener.onCameraOpened(mCamera, cameraId, displayOrientation, isMirror);
        } catch (Exception e) {
            // If open itself threw, mCamera is still null; otherwise the half-set camera is
            // released so a later start can try again.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            cameraListener.onCameraError(e);
        }
    }

    /**
     * Stops the preview and releases the camera; does nothing when no camera is open.
     */
    public synchronized void stop() {
        if (mCamera == null) {
            return;
        }
        // Cleared first so no frame reaches the listener once the camera is released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        cameraListener.onCameraClosed();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame bytes are passed on as the camera gave them, NV21 at the chosen preview size.
        cameraListener.onPreview(data, camera);
    }

    /**
     * The supported size whose aspect ratio is closest to the view's, and of those the one
     * closest in area. Camera sizes are landscape, so the view is compared long side to long side.
     */
    private Camera.Size getBestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            // Null leaves the camera's own default size in place.
            return null;
        }
        // The max with 1 keeps a zero-sized view from dividing by zero.
        int viewLong = Math.max(Math.max(previewViewSize.x, previewViewSize.y), 1);
        int viewShort = Math.max(Math.min(previewViewSize.x, previewViewSize.y), 1);
        float viewRatio = (float) viewLong / viewShort;
        long viewArea = (long) viewLong * viewShort;

        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int sizeLong = Math.max(size.width, size.height);
            int sizeShort = Math.max(Math.min(size.width, size.height), 1);
            // Example: for a 1080x1920 view (ratio 1.78, area 2073600), 640x480 has ratio diff
            // 0.44, while 1280x720 and 1920x1080 both have diff 0; 1920x1080 then wins on area
            // diff 0.
            float ratioDiff = Math.abs((float) sizeLong / sizeShort - viewRatio);
            long areaDiff = Math.abs((long) size.width * size.height - viewArea);
            // Ratio decides first; area only breaks exact ratio ties, and on a full tie the
            // earlier size stays.
            if (ratioDiff < bestRatioDiff || (ratioDiff == bestRatioDiff && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }

    /**
     * The clockwise turn, in degrees, that shows the camera's image upright at the display's rotation.
     */
    private int getDisplayOrientation(int cameraId) {
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 on a display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (info.orientation + degrees) % 360;
            // the front camera's preview is mirrored, so turn it back
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the result non-negative: sensor 90 at display 270 gives 90-270+360
            // = 180.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Collects the settings of a {@link CameraHelper}.
     */
    public static final class Builder {

        /**
         * Unset fields keep Java defaults: rotation 0, camera id 0, no mirror, null view and
         * listener.
         */
        private Point previewViewSize;
        private int rotation;
        private int specificCameraId;
        private boolean isMirror;
        private View previewView;
        private CameraListener cameraListener;

        public Builder previewViewSize(Point val) {
            previewViewSize = val;
            return this;
        }

        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public Builder specificCameraId(int val) {
            specificCameraId = val;
            return this;
        }

        public Builder isMirror(boolean val) {
            isMirror = val;
            return this;
        }

        public Builder previewOn(View val) {
            previewView = val;
            return this;
        }

        public Builder cameraListener(CameraListener val) {
            cameraListener = val;
            return this;
        }

        public CameraHelper build(Context context) {
            // The helper copies the builder's values, so later builder changes don't reach it.
            return new CameraHelper(this);
        }
    }
}
