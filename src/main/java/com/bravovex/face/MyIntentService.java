/*
 * Background worker with its own face engine that polls static fields: once isStartHandler is
 * true, it detects faces in bitmap and reports the first face's box as JSON through
 * Constants.mListener. isHandlerComplete is false while a frame is being handled and turns true
 * after detection plus a 200 ms pause. Nothing in this class assigns bitmap or isStartHandler, so
 * the loop depends on other code setting them.
 */
package com.bravovex.face;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.util.ImageUtils;
import com.bravovex.face.global.Constants;

import java.util.ArrayList;
import java.util.List;

public class MyIntentService extends IntentService {

    /**
     * Public static inputs read by the polling loop in onHandleIntent.
     */
    public static Bitmap bitmap;
    public static boolean isStartHandler = false;
    public static boolean isHandlerComplete = true;

    private FaceEngine faceEngine;
    private boolean isActive;

    public MyIntentService() {
        super("MyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread; each handled intent creates, activates and
        // initializes its own engine, separate from FaceDetectManager's.
        faceEngine = new FaceEngine();
        int activeCode = faceEngine.activeOnline(this, "YOUR_APP_ID", "YOUR_SDK_KEY");
        if (activeCode == ErrorInfo.MOK) {
            isActive = true;
            Log.d("TAG", "activeCode=ErrorInfo.MOK:");
        } else if (activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
            isActive = true;
            Log.d("TAG", "activeCode=ErrorInfo.MERR_ASF_ALREADY_ACTIVATED:");
        } else {
            isActive = false;
            Log.d("TAG", "activeCode=:" + activeCode);
        }

        int faceEngineCode  = faceEngine.init(this, 4294967295L, 1, 16, 10, 189);
        VersionInfo versionInfo = new VersionInfo();
        faceEngine.getVersion(versionInfo);
        Log.d("TAG", "faceEngineCode:" + faceEngineCode);

        if (faceEngineCode != ErrorInfo.MOK) {
            Log.d("TAG", "faceEngineCode=ErrorInfo.MOK:");
        }
        // 轮询待处理的图像，检测到人脸后上报坐标
        while (true) {

            // The loop never exits, so this intent's handler never returns and any later intent
            // sent to the service waits in the queue behind it. While idle, it checks once per
            // second.
            if (!isStartHandler) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Set busy before bitmap is checked; it only turns true again after a non-null bitmap
            // has been handled.
            isHandlerComplete = false;

            if (bitmap != null) {

                List<FaceInfo> faceInfos = faceDetectForImage(bitmap);
                if (faceInfos != null && faceInfos.size() > 0) {
                    // Only the first face's box is sent, while face_size counts every face.
                    // Example: two faces with the first at (10,20,110,140) give
                    // {"msg_id":"FACE_DETECT_COORDINATE_NTF","error_code":0,"face_size":2,"coordinate":{"left":10,"top":20,"right":110,"bottom":140}}.
                    // When no face is found, nothing is sent.
                    Rect rect = faceInfos.get(0).getRect();
                    String result = "{\"msg_id\":\"FACE_DETECT_COORDINATE_NTF\"," +
                            "\"error_code\":0," +
                            "\"face_size\":" + faceInfos.size() +
                            ",\"coordinate\":{\"left\":" + rect.left +
                            ",\"top\":" + rect.top +
                            ",\"right\":" + rect.right +
                            ",\"bottom\":" + rect.bottom +
                            "}}";


                    try {
                        Log.d("TAG", "json:" + result);
                        Constants.mListener.faceDetectCoordinateNTF(result);
                        Log.d("TAG", "处理图像完毕:" + System.currentTimeMillis());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The 200 ms pause after each frame limits reporting to at most about five
                    // frames per second, plus detection time. An unchanged bitmap is detected and
                    // reported again on each pass.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                isHandlerComplete = true;
            }

        }

    }

    /**
     * Same steps and null results as FaceDetectManager.faceDetectForImage, but unsynchronized and
     * using this service's engine; only the polling thread calls it here.
     */
    public List<FaceInfo> faceDetectForImage(Bitmap bmp) {
        if (!isActive) {
            return null;
        }
        if (bmp == null) {
            return null;
        }

        if (bmp.isRecycled()) {
            return null;
        }
        Bitmap bmp24 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        bmp24 = ImageUtils.alignBitmapForBgr24(bmp24);
        if (bmp24 == null) {
            return null;
        }

        int width = bmp24.getWidth();
        int height = bmp24.getHeight();

        byte[] bgr24 = ImageUtils.bitmapToBgr24(bmp24);
        if (bgr24 == null) {
            return null;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
        if (code != ErrorInfo.MOK) {
            return null;
        } else {
            return faceInfoList;
        }
    }
}
