package com.bravovex.face.util;

import android.graphics.Rect;

import com.bravovex.face.model.DrawInfo;
import com.bravovex.face.widget.FaceRectView;

import java.util.List;

/**
 * Maps face boxes from camera preview coordinates onto the preview view (turned by the display
 * orientation, scaled, mirrored when asked) and hands them to a {@link FaceRectView}.
 */
public class DrawHelper {

    private int previewWidth;
    private int previewHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int cameraDisplayOrientation;
    private boolean isMirror;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;

    /**
     * @param cameraId         the camera's id; the mirroring comes from isMirror alone
     * @param isMirror         the preview is shown mirrored left to right
     * @param mirrorHorizontal mirror the boxes left to right once more
     * @param mirrorVertical   mirror the boxes top to bottom
     */
    public DrawHelper(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight,
                      int cameraDisplayOrientation, int cameraId, boolean isMirror,
                      boolean mirrorHorizontal, boolean mirrorVertical) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.cameraDisplayOrientation = cameraDisplayOrientation;
        this.isMirror = isMirror;
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
    }

    public void setCameraDisplayOrientation(int cameraDisplayOrientation) {
        this.cameraDisplayOrientation = cameraDisplayOrientation;
    }

    /**
     * A new Rect: the box in preview coordinates turned clockwise by the display orientation,
     * scaled onto the canvas and mirrored as set; null for null.
     */
    public Rect adjustRect(Rect rect) {
        if (rect == null) {
            return null;
        }
        int left;
        int top;
        int right;
        int bottom;
        int turnedWidth;
        int turnedHeight;
        switch (cameraDisplayOrientation) {
            case 90:
                left = previewHeight - rect.bottom;
                top = rect.left;
                right = previewHeight - rect.top;
                bottom = rect.right;
                turnedWidth = previewHeight;
                turnedHeight = previewWidth;
                break;
            case 180:
                left = previewWidth - rect.right;
                top = previewHeight - rect.bottom;
                right = previewWidth - rect.left;
                bottom = previewHeight - rect.top;
                turnedWidth = previewWidth;
                turnedHeight = previewHeight;
                break;
            case 270:
                left = rect.top;
                top = previewWidth - rect.right;
                right = rect.bottom;
                bottom = previewWidth - rect.left;
                turnedWidth = previewHeight;
                turnedHeight = previewWidth;
                break;
            default:
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
                turnedWidth = previewWidth;
                turnedHeight = previewHeight;
                break;
        }

        float scaleX = (float) canvasWidth / turnedWidth;
        float scaleY = (float) canvasHeight / turnedHeight;
        Rect result = new Rect(Math.round(left * scaleX), Math.round(top * scaleY),
                Math.round(right * scaleX), Math.round(bottom * scaleY));

        if (isMirror != mirrorHorizontal) {
            int mirroredLeft = canvasWidth - result.right;
            result.right = canvasWidth - result.left;
            result.left = mirroredLeft;
        }
        if (mirrorVertical) {
            int mirroredTop = canvasHeight - result.bottom;
            result.bottom = canvasHeight - result.top;
            result.top = mirroredTop;
        }
        return result;
    }

    /**
     * Replaces the boxes the view shows with these.
     */
    public void draw(FaceRectView faceRectView, List<DrawInfo> drawInfoList) {
        faceRectView.clearFaceInfo();
        faceRectView.addFaceInfo(drawInfoList);
    }
}
