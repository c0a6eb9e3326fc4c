package com.bravovex.face.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bravovex.face.model.DrawInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transparent view laid over the camera preview that draws a frame, and the name if there is
 * one, for each face box it was given. The boxes may be set from any thread.
 */
public class FaceRectView extends View {

    private final List<DrawInfo> faceRectList = new CopyOnWriteArrayList<>();
    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();

    public FaceRectView(Context context) {
        this(context, null);
    }

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4);
        textPaint.setColor(Color.GREEN);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawInfo drawInfo : faceRectList) {
            Rect rect = drawInfo.getRect();
            if (rect == null) {
                continue;
            }
            canvas.drawRect(rect, rectPaint);
            if (!TextUtils.isEmpty(drawInfo.getName())) {
                canvas.drawText(drawInfo.getName(), rect.left, rect.top - 8, textPaint);
            }
        }
    }

    public void clearFaceInfo() {
        faceRectList.clear();
        postInvalidate();
    }

    public void addFaceInfo(List<DrawInfo> drawInfoList) {
        faceRectList.addAll(drawInfoList);
        postInvalidate();
    }

    /**
     * A copy of the boxes shown now.
     */
    public List<DrawInfo> getFaceRectList() {
        return new ArrayList<>(faceRectList);
    }
}
