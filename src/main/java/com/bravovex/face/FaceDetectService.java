/*
 * Shows a small floating overlay with a camera preview and analyses each preview frame for faces,
 * reporting presence, snapshot, registration and search results as JSON strings through
 * Constants.mListener. onCreate adds the overlay window, registers a broadcast receiver and starts
 * a watchdog thread. Once the preview view is first laid out, onGlobalLayout takes the shared
 * engine and opens the camera, whose onPreview callback stores the newest frame in nv21 and posts
 * MyRunnable onto a background HandlerThread. MyRunnable acts on public static request flags, and
 * hands registration and search to RxJava computation threads. Detection, feature extraction and
 * process calls on the engine are wrapped in synchronized(this), so the frame thread and the
 * registration thread never run them at the same time.
 */
package com.bravovex.face;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.arcsoft.face.AgeInfo;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.GenderInfo;
import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.faceserver.CompareResult;
import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.global.Constants;
import com.bravovex.face.global.ParameterConstants;
import com.bravovex.face.model.DrawInfo;
import com.bravovex.face.util.CameraPreViewMirrorUtil;
import com.bravovex.face.util.CameraTypeUtil;
import com.bravovex.face.util.DrawHelper;
import com.bravovex.face.util.camera.CameraHelper;
import com.bravovex.face.util.camera.CameraListener;
import com.bravovex.face.widget.FaceRectView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnGlobalLayoutListener so that the engine and camera are set up only after the
 * preview view has a measured size, which CameraHelper needs for previewViewSize.
 */
public class FaceDetectService extends Service implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Root of the inflated overlay layout; createFloatWindow replaces it on every RESHOW
     * broadcast, and show and dismiss add and remove this same instance.
     */
    private View mView;

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams mLayoutParams;


    private static final String TAG = FaceDetectService.class.getSimpleName();

    //检测模式
    private int processMask = 184;

    /**
     * Camera id handed to CameraHelper; because it is initialised to 0 and never set to null here,
     * the fallback of 1 in initCamera is not reached.
     */
    private Integer rgbCameraID = 0;

    private View previewView;
    /**
     * Written on the main thread during window creation and read on the frame thread, hence
     * volatile.
     */
    private volatile FaceRectView faceRectView;
    private FaceEngine faceEngine;
    /**
     * Set in onCameraOpened; its width and height are the frame dimensions passed to every engine
     * call, so frames must not be processed before the camera has opened.
     */
    private Camera.Size previewSize;
    private volatile DrawHelper drawHelper;
    /**
     * Reused for every frame: detectFaces refills this list, and later steps of the same run read
     * its contents.
     */
    private volatile List<FaceInfo> faceInfoList = new ArrayList<>();
    private volatile boolean isLoop = false;
    /**
     * Time a face was last seen, or the time absence was last reported; compared against 600 ms
     * for clearing the face box and against 5 s for the absence notification.
     */
    private volatile long timestamp;
    /**
     * Frame captured while a snapshot was requested; registerFace uses it together with
     * currentFaceInfo.
     */
    private volatile byte[] currentPhoto;
    /**
     * Widest face found in the last successful snapshot; stays set after registration, so a later
     * isRegister request reuses it unless a new snapshot replaces it.
     */
    private volatile FaceInfo currentFaceInfo;
    /**
     * Heartbeat written at the start of every MyRunnable run; the watchdog thread restarts the
     * camera when it grows stale.
     */
    private volatile long timestamp2;
    /**
     * Personal details copied into the database record by registerFace; public static so other
     * classes can fill them in before setting isRegister.
     */
    public static volatile String name;
    public static volatile String phone;
    public static volatile String birthady;
    public static volatile int sex;
    /**
     * Snapshot request; MyRunnable clears it once detection succeeds, whether or not a usable face
     * was found.
     */
    public static volatile boolean isPhotograph;
    /**
     * Registration request; consumed on the first frame where both currentPhoto and
     * currentFaceInfo are non-null.
     */
    public static volatile boolean isRegister;
    /**
     * True for 1500 ms after a person appears; while set, each frame with a face starts a
     * face-library search.
     */
    public static volatile boolean isSearch;
    /**
     * Whether presence is currently reported; it flips true on the first frame with a face and
     * false after 5 s without one, so each notification is sent once per transition.
     */
    public static volatile boolean person;

    /**
     * Static so the watchdog thread and other classes reach the same helper; replaced each time
     * initCamera runs.
     */
    public static CameraHelper cameraHelper;
    private FaceDetectBroadcast mBroadcast;

    public static final String ACTION_NAME = "FaceDetectService";
    /**
     * Camera type string read in createFloatWindow to choose the overlay layout.
     */
    public static String type;

    @Override
    public void onCreate() {
        super.onCreate();
        FaceServer.getInstance().init(this);
        //添加显示
        createFloatWindow();
        show();

        mBroadcast = new FaceDetectBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NAME);
        registerReceiver(mBroadcast, filter);

        handlerThread = new HandlerThread("hello");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Watchdog: every 2 s it checks the frame heartbeat and restarts the camera when frames
        // have stopped; it ends when isLoop is cleared in onDestroy.
        isLoop = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isLoop) {
                    try {
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Leaving the loop ends the watchdog for the rest of this service instance; it
                    // is not started again unless onCreate runs again.
                    if (!Constants.isFaceDetectOpenVideo) {
                        break;
                    }
                    // 预览帧超过2秒未更新时重启相机
                    if (System.currentTimeMillis() - timestamp2 > 1000 * 2) {
                        // For example, a last frame at 10.0 s and a check at 12.5 s gives 2.5 s >
                        // 2 s, so the camera is stopped, given 1 s, and started again; any
                        // exception, including cameraHelper still being null before the camera is
                        // first initialised, is swallowed.
                        try {
                            cameraHelper.stop();
                        } catch (Exception e) {
                        }
                        try {
                            Thread.sleep(1000 * 1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            cameraHelper.start();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }).start();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Tear-down order: stop receiving broadcasts, end the watchdog, stop the camera so no new
        // frames are posted, let the handler thread finish messages already due, then remove the
        // window and release FaceServer; the shared engine is left to FaceDetectManager.
        super.onDestroy();
        unregisterReceiver(mBroadcast);
        isLoop = false;
        if (cameraHelper != null) {
            cameraHelper.stop();
        }
        handlerThread.quitSafely();
        dismiss();
        FaceServer.getInstance().unInit();
    }

    @SuppressLint("InflateParams")
    private void createFloatWindow() {

        Context context = getApplicationContext();

        //获取WindowManager
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();

        //设置背景为透明
        mLayoutParams.format = PixelFormat.RGBA_8888;

        // The overlay never takes key focus, lets touches outside it reach the windows beneath,
        // and may extend past the screen edges.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        //窗口显示后无动画
        mLayoutParams.windowAnimations = 0;

        // 悬浮窗默认显示的位置
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;

        //设置悬浮窗口长宽数据
        mLayoutParams.width = w;
        mLayoutParams.height = h;

        //指定窗口坐标
        mLayoutParams.x = x;
        mLayoutParams.y = y;

        //设置悬浮窗类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        //设置悬浮窗的视图
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflate != null;
        type = CameraTypeUtil.getCameraType();
        // A null or empty camera type, and any type other than CAMERA_PX30, gets the default
        // layout.
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("CAMERA_PX500")) {
                mView = inflate.inflate(R.layout.layout_face_detect_service, null);
            } else if (type.equals("CAMERA_PX30")) {
                mView = inflate.inflate(R.layout.layout_face_detect_service_px30, null);
            } else {
                mView = inflate.inflate(R.layout.layout_face_detect_service, null);
            }
        } else {
            mView = inflate.inflate(R.layout.layout_face_detect_service, null);
        }

        // previewView must be a TextureView, because the PAUSE broadcast casts it to take a bitmap
        // of the current frame.
        previewView = mView.findViewById(R.id.texture_preview);
        faceRectView = mView.findViewById(R.id.face_rect_view);
        iv = mView.findViewById(R.id.iv);

        //布局完成后初始化引擎和相机
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @SuppressLint("StringFormatMatches")
    private void show() { // 显示悬浮窗
        // Requires createFloatWindow to have run first, so that mView and mLayoutParams exist.
        mWindowManager.addView(mView, mLayoutParams);
    }

    private void dismiss() { // 隐藏悬浮窗
        // Removes the same mView instance that show added; RESHOW calls this before
        // createFloatWindow replaces mView.
        mWindowManager.removeView(mView);
    }

    /**
     * 在{@link #previewView}第一次布局完成后，去除该监听，并且进行引擎和相机的初始化
     */
    @Override
    public void onGlobalLayout() {
        // The listener is removed first so that later layout passes of the same view do not open
        // the camera again.
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        initEngine();
        initCamera();
    }

    /**
     * 初始化引擎
     */
    private void initEngine() {
        //使用FaceDetectManager中已创建的引擎
        faceEngine = FaceDetectManager.getInstance().faceEngine2;
    }

    /**
     * 初始化相机
     */
    private void initCamera() {

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);

        CameraListener cameraListener = new CameraListener() {
            @Override
            public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {
                // The preview size is known only once the camera is open; DrawHelper uses it with
                // the view size, orientation and mirror setting to map face rectangles from frame
                // coordinates to view coordinates.
                previewSize = camera.getParameters().getPreviewSize();
                drawHelper = new DrawHelper(previewSize.width, previewSize.height, previewView.getWidth(), previewView.getHeight(), displayOrientation
                        , cameraId, CameraPreViewMirrorUtil.getCameraPreviewType().equals("CAMERA_PREVIEW_MIRROR_TRUE"), false, false);
                Log.i(TAG, "onCameraOpened: " + drawHelper.toString());
            }

            @Override
            public void onPreview(final byte[] nv21, Camera camera) {
                // Only the newest frame is stored and the single MyRunnable is posted; because the
                // run reads the field when it executes, a queued run may process a frame newer
                // than the one that posted it.
                FaceDetectService.this.nv21 = nv21;
                handler.post(myRunnable);
            }

            @Override
            public void onCameraClosed() {
                Log.i(TAG, "onCameraClosed: ");
            }

            @Override
            public void onCameraError(Exception e) {
                Log.i(TAG, "onCameraError: " + e.getMessage());
            }

            @Override
            public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {
                if (drawHelper != null) {
                    drawHelper.setCameraDisplayOrientation(displayOrientation);
                }
                Log.i(TAG, "onCameraConfigurationChanged: " + cameraID + "  " + displayOrientation);
            }
        };
        // The preview view size comes from its measured dimensions, which are valid here because
        // this runs after layout; a failing start is ignored, and the watchdog retries it 2 s
        // later.
        cameraHelper = new CameraHelper.Builder()
                .previewViewSize(new Point(previewView.getMeasuredWidth(), previewView.getMeasuredHeight()))
                .rotation(mWindowManager.getDefaultDisplay().getRotation())
                .specificCameraId(rgbCameraID != null ? rgbCameraID : 1)
                .isMirror(false)
                .previewOn(previewView)
                .cameraListener(cameraListener)
                .build(this);
        cameraHelper.init();
        try {
            cameraHelper.start();
        } catch (Exception e) {
        }

    }

    /**
     * Background looper on which MyRunnable performs all per-frame analysis, keeping engine work
     * off the main thread.
     */
    HandlerThread handlerThread;
    Handler handler;

    /**
     * Shows the frozen frame over the preview while paused.
     */
    private ImageView iv;

    /**
     * 人脸搜索
     *
     * @param frFace
     */
    private void searchFace(final FaceFeature frFace) {

        Observable
                .create(new ObservableOnSubscribe<CompareResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<CompareResult> emitter) {
                        CompareResult compareResult = FaceServer.getInstance().getTopOfFaceLib(frFace);
                        if (compareResult == null) {
                            emitter.onError(null);
                        } else {
                            emitter.onNext(compareResult);
                        }
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CompareResult>() {
                               @Override
                               public void onSubscribe(Disposable d) {

                               }

                               @Override
                               public void onNext(CompareResult compareResult) {
                                   if (compareResult != null && compareResult.getUserName() != null) {
                                       Log.i(TAG, "compareResult: " + compareResult.getUserName());
                                       if (compareResult.getSimilar() > 0.8f) {

                                       }
                                       List<FaceInfoBean> faceInfoBeanList = DBManager.getInstance(FaceDetectService.this).query(compareResult.getUserName());
                                       if (faceInfoBeanList != null && faceInfoBeanList.size() > 0) {
                                           FaceInfoBean faceInfoBean = faceInfoBeanList.get(0);
                                           // Confidence is the similarity times 100, truncated;
                                           // for example 0.873 gives 87. The name is escaped with
                                           // JSONObject.quote, only the first database record for
                                           // the user name is used, and the age, gender and smile
                                           // values are fixed.
                                           String face_list = "[{\"face_detect\":{\"age\":18,\"gender\":0,\"smile\":60},\"face_recg\":{\"confidence\":" + (int) (compareResult.getSimilar() * 100) + ",\"name\":" + JSONObject.quote(faceInfoBean.getName()) + ",\"person_id\":\"" + faceInfoBean.getPersonId() + "\"}}]";
                                           String msg = "{\"msg_id\":\"FACE_DETECT_FACE_LIST_NTF\",\"face_num\":1,\"face_list\":" + face_list + "}";
                                           try {
                                               Constants.mListener.faceDetectFaceListNTF(msg);
                                           } catch (RemoteException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }

                               }

                               @Override
                               public void onError(Throwable e) {

                               }

                               @Override
                               public void onComplete() {

                               }
                           }
                );
    }

    /**
     * Extracts the face feature and, when extraction succeeds, rejects a face already in the
     * library above 0.8 similarity with error 40002. Otherwise it stores the face through
     * FaceServer, records it in the database and replies with error 0 or 40001. The replies are
     * sent from the computation thread.
     */
    private void registerFace(final byte[] nv21, final FaceInfo faceInfo) {
        // The id concatenates "personid", the current millis, sex, phone, the face id and a random
        // 1 to 100; for example millis 123, sex 1, phone "555", face id 2 and random 7 give
        // "personid123155527", and a null phone appears as "null".
        final String personId = "personid" + System.currentTimeMillis() + sex + phone + faceInfo.getFaceId() + (int) ((1 + Math.random() * 100));
        Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        boolean success = false;
                        FaceFeature faceFeature = new FaceFeature();
                        int frCode = 0;
                        synchronized (FaceDetectService.this) {
                            frCode = faceEngine.extractFaceFeature(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
                        }
                        Log.i(TAG, "registerFace frCode: " + frCode);
                        // When extraction fails, the duplicate check is skipped and registration
                        // still goes ahead with registerNv21.
                        if (frCode == ErrorInfo.MOK) {
                            CompareResult compareResult = FaceServer.getInstance().getTopOfFaceLib(faceFeature);
                            Log.i(TAG, "registerFace compareResult" + compareResult);
                            if (compareResult != null && compareResult.getSimilar() > 0.8f) {
                                String msg = "{\"msg_id\":\"FACE_SAVE_RSP\",\"error_code\":40002,\"person_id\":0}";
                                try {
                                    Constants.mListener.faceSaveRsp(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                emitter.onNext(false);
                                return;
                            }
                        }

                        Log.i(TAG, "registerFace registerNv21");
                        // A cloned frame is passed so that the stored image is not affected if the
                        // array is later reused.
                        success = FaceServer.getInstance().registerNv21(getApplicationContext(), nv21.clone(), previewSize.width, previewSize.height,
                                faceInfo, personId);
                        Log.i(TAG, "registerFace success:" + success);
                        if (success) {
                            FaceInfoBean faceInfoBean = new FaceInfoBean();

                            faceInfoBean.setName(name);
                            faceInfoBean.setPhone(phone);
                            faceInfoBean.setSex(sex);
                            faceInfoBean.setPersonId(personId);
                            faceInfoBean.setBirthday(birthady);
                            // The stored paths are built from FaceServer's root and directory
                            // constants plus the person id, with a .jpg suffix for the image.
                            faceInfoBean.setFeaturePath(FaceServer.ROOT_PATH + File.separator + FaceServer.SAVE_FEATURE_DIR + File.separator + personId);
                            faceInfoBean.setImgPath(FaceServer.ROOT_PATH + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + personId + ".jpg");

                            DBManager.getInstance(FaceDetectService.this).insertFaceInfo(faceInfoBean);
                            String msg = "{\"msg_id\":\"FACE_SAVE_RSP\",\"error_code\":0,\"person_id\":\"" + faceInfoBean.getPersonId() + "\"}";
                            try {
                                Constants.mListener.faceSaveRsp(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Constants.mListener.faceSaveRsp("{\"msg_id\":\"FACE_SAVE_RSP\",\"error_code\":40001,\"person_id\":0}");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        emitter.onNext(success);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                               @Override
                               public void onSubscribe(Disposable d) {

                               }

                               @Override
                               public void onNext(Boolean success) {
                                   Log.i(TAG, "personid success: " + success);
                                   if (success) {
                                       //注册成功
                                   }
                               }

                               @Override
                               public void onError(Throwable e) {
                               }

                               @Override
                               public void onComplete() {

                               }
                           }

                );
    }

    /**
     * Latest preview frame, written by the camera callback and read at the start of each
     * MyRunnable run.
     */
    volatile byte[] nv21;
    MyRunnable myRunnable = new MyRunnable();
    /**
     * Created while the service is constructed on the main thread, so the delayed reset of
     * isSearch runs on the main looper.
     */
    Handler myHandler2 = new Handler();

    /**
     * Per-frame pipeline: it maintains the presence state, serves snapshot and registration
     * requests, detects faces, draws boxes and starts searches.
     */
    private class MyRunnable implements Runnable {
        public MyRunnable() {

        }

        @Override
        public void run() {
            // Local copies keep one frame and one value of the snapshot flag for the whole run,
            // even if the callback or another thread changes the fields meanwhile.
            final byte[] nv21 = FaceDetectService.this.nv21;
            boolean photo = isPhotograph;
            // Written before the isFaceStartVideo check, so the watchdog sees a live camera even
            // while analysis is switched off.
            timestamp2 = System.currentTimeMillis();

            if (Constants.isFaceStartVideo) {
                if (faceRectView != null) {
                    // Clears the drawn boxes once a reported person has not been seen for more
                    // than 600 ms.
                    if (person && (System.currentTimeMillis() - timestamp) > 600) {
                        faceRectView.clearFaceInfo();
                    }

                }
                // The frame is kept before detection; if detection itself fails, isPhotograph
                // stays set and the next frame overwrites it.
                if (photo) {
                    //当有执行trigger请求时，进行拍照
                    currentPhoto = nv21;
                }
                //人脸注册逻辑
                if (isRegister && currentPhoto != null && currentFaceInfo != null) {
                    // The flag is cleared before registerFace runs so that one request produces
                    // one registration.
                    isRegister = false;
                    registerFace(currentPhoto, currentFaceInfo);
                }
                //无人信号检测
                if (person && (System.currentTimeMillis() - timestamp) > 1000 * 5) {
                    Log.i(TAG, "无人信号");
                    person = false;
                    timestamp = System.currentTimeMillis();
                    String msg = "{\"msg_id\":\"FACE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"person\":false}";
                    try {
                        Constants.mListener.faceDetectPersonNearNTF(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    String msg2 = "{\"msg_id\":\"FACE_PERSON_NEAR_FALSE\",\"error_code\":0}";
                    try {
                        Constants.mListener.facePersonNearFalse(msg2);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (!Constants.isPerson) {
                        String msg1 = "{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"state\":0}";
                        String msg3 = "{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF2\",\"error_code\":0,\"state\":0}";
                        try {
                            Constants.mListener.deviceDetectPersonNearNTF(msg1);
                            Constants.mListener.deviceDetectPersonNearNTF(msg3);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //FR-检测。
                int code;
                synchronized (FaceDetectService.this) {
                    // Fills faceInfoList with the faces in this frame; the later steps run only
                    // when this returns MOK.
                    code = faceEngine.detectFaces(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList);
                }
                if (code == ErrorInfo.MOK) {
                    int error_code = 0;
                    int face_position = 0;
                    // Snapshot reply: error 4001 when there is no face or feature extraction
                    // fails. face_position carries the number of faces detected, and isPhotograph
                    // is cleared in every branch.
                    if (photo) {

                        //当没有检测到人脸时，返回4001
                        if (faceInfoList == null || faceInfoList.size() == 0) {
                            error_code = 4001;
                            isPhotograph = false;
                        } else {
                            //取最大的人脸
                            FaceInfo faceInfo = faceInfoList.get(0);
                            int size = 0;
                            // Picks the widest rectangle; for example, widths 120, 200 and 150
                            // select the 200 face, and on equal widths the earlier face is kept.
                            for (FaceInfo face : faceInfoList) {
                                Rect rect = face.getRect();
                                int w = rect.right - rect.left;
                                if (w > size) {
                                    size = w;
                                    faceInfo = face;
                                }
                            }
                            FaceFeature faceFeature = new FaceFeature();
                            int frCode = 0;
                            synchronized (FaceDetectService.this) {
                                // The feature is used only to confirm that the face is usable;
                                // only the FaceInfo is kept for registration.
                                frCode = faceEngine.extractFaceFeature(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
                            }
                            if (frCode == ErrorInfo.MOK) {
                                currentFaceInfo = faceInfo;
                                isPhotograph = false;
                            } else {
                                error_code = 4001;
                                isPhotograph = false;
                            }
                        }
                        face_position = faceInfoList.size();
                        String msg1 = "{\"msg_id\":\"FACE_SNAPSHOT_RESULT_RSP\",\"error_code\":" + error_code + ",\"face_position\":" + face_position + "}";
                        try {
                            Constants.mListener.faceSnapshotRsp(msg1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }


                    if (faceInfoList.size() != 0) {
                        if (faceRectView != null && drawHelper != null) {
                            drawPreviewInfo(faceInfoList);
                        }

                        // Arrival: runs only on the change from no person to person. Age and
                        // gender default to 18 and 0 and are taken from the first entries of the
                        // engine lists when process and the getters return MOK.
                        if (!person) {

                            //FR-年龄、性别、活体检测。
                            synchronized (FaceDetectService.this) {
                                code = faceEngine.process(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList, processMask);
                            }
                            int age = 18;
                            int sex = 0;
                            if (code == ErrorInfo.MOK) {

                                List<AgeInfo> ageInfoList = new ArrayList<>();
                                List<GenderInfo> genderInfoList = new ArrayList<>();

                                int ageCode = faceEngine.getAge(ageInfoList);
                                if (ageCode == ErrorInfo.MOK && ageInfoList != null && ageInfoList.size() > 0) {
                                    age = ageInfoList.get(0).getAge();
                                }
                                int genderCode = faceEngine.getGender(genderInfoList);
                                if (genderCode == ErrorInfo.MOK && ageInfoList != null && ageInfoList.size() > 0) {
                                    sex = genderInfoList.get(0).getGender();
                                }
                            }

                            Log.i(TAG, "有人信号");
                            person = true;
                            isSearch = true;
                            // isSearch is cleared 1500 ms later on the main looper, which limits
                            // searches to the frames just after arrival.
                            myHandler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isSearch = false;
                                }
                            }, 1500);
                            String msg = "{\"msg_id\":\"FACE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"person\":true,\"session_id\":\"" + ParameterConstants.session_id + "\",\"age\":" + age + ",\"sex\":" + sex + "}";
                            try {
                                Constants.mListener.faceDetectPersonNearNTF(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            String msg2 = "{\"msg_id\":\"FACE_PERSON_NEAR_TRUE\",\"error_code\":0}";
                            try {
                                Constants.mListener.facePersonNearTrue(msg2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            String msg3 = "{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF2\",\"error_code\":0,\"state\":1}";
                            try {
                                Constants.mListener.deviceDetectPersonNearNTF(msg3);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            if (!Constants.isPerson) {
                                String msg1 = "{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"state\":1}";
                                try {
                                    Constants.mListener.deviceDetectPersonNearNTF(msg1);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        // Refreshed on every frame with a face, which keeps both the 600 ms and
                        // the 5 s absence checks from firing.
                        timestamp = System.currentTimeMillis();

                        //人脸搜索逻辑
                        if (isSearch) {
                            //人脸特征提取
                            FaceFeature faceFeature = new FaceFeature();
                            synchronized (FaceDetectService.this) {
                                // The search uses the first detected face, not the widest, and
                                // each qualifying frame within the 1500 ms window starts its own
                                // search, so several notifications may follow.
                                code = faceEngine.extractFaceFeature(nv21, previewSize.width, previewSize.height, FaceEngine.CP_PAF_NV21, faceInfoList.get(0), faceFeature);
                            }
                            if (code == ErrorInfo.MOK) {
                                //人脸搜索
                                searchFace(faceFeature);
                            }
                        }

                    }
                }
            }
        }


        /**
         * 将预览流中的人脸信息显示在悬浮窗的人脸框上
         */
        private void drawPreviewInfo(List<FaceInfo> faceInfoList) {
            // Maps each face rectangle into view coordinates with DrawHelper and draws them on
            // faceRectView; the other DrawInfo fields are fixed placeholders.
            List<DrawInfo> drawInfoList = new ArrayList<>();
            for (int i = 0; i < faceInfoList.size(); i++) {
                drawInfoList.add(new DrawInfo(drawHelper.adjustRect(faceInfoList.get(i).getRect()), -1, 0, 0, ""));
            }
            drawHelper.draw(faceRectView, drawInfoList);
        }


    }

    /**
     * Draws the view into an ARGB bitmap of the view's current size; Bitmap.createBitmap throws if
     * the view has not been laid out and its width or height is 0.
     */
    private static Bitmap convertViewToBitmap(View tempView) {
        Bitmap bitmap = Bitmap.createBitmap(tempView.getWidth(), tempView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        tempView.draw(canvas);
        return bitmap;
    }

    /**
     * Overlay geometry read by createFloatWindow; every broadcast overwrites it, with missing
     * extras read as 0, but it takes effect only on RESHOW.
     */
    public int x = 0, y = 0;
    public int w = 1, h = 1;
    /**
     * Values of the "action" extra; 101 and 102 are handled as raw numbers in the receiver.
     */
    public static final int RESHOW = 0, RESUME = 1, PAUSE = 2;

    public class FaceDetectBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NAME)) {
                Bundle bundle = intent.getExtras();
                // A missing "action" extra reads as 0, which is RESHOW.
                int type = bundle.getInt("action");
                x = bundle.getInt("x");
                y = bundle.getInt("y");
                w = bundle.getInt("w");
                h = bundle.getInt("h");
                if (type == RESHOW) {
                    // RESHOW rebuilds the window so the new position and size apply; exceptions,
                    // such as removing a window that is not attached, are ignored.
                    try {
                        FaceDetectService.this.dismiss();
                        FaceDetectService.this.createFloatWindow();
                        FaceDetectService.this.show();
                    } catch (Exception e) {

                    }
                } else if (type == RESUME) {
                    iv.setImageBitmap(null);
                    iv.setVisibility(View.GONE);
                } else if (type == PAUSE) {
                    MyIntentService.isStartHandler = false;
                    // PAUSE freezes the current preview frame into iv and hands the same bitmap to
                    // MyIntentService, clearing isStartHandler before the bitmap is replaced and
                    // setting it again afterwards.
                    Bitmap bitmap = ((TextureView) previewView).getBitmap();
                    iv.setImageBitmap(bitmap);
                    iv.setVisibility(View.VISIBLE);
                    MyIntentService.bitmap = bitmap;
                    MyIntentService.isStartHandler = true;
                } else if (type == 101) {
                    // 101 and 102 only switch MyIntentService.isStartHandler on and off, without
                    // touching the overlay.
                    MyIntentService.isStartHandler = true;
                } else if (type == 102) {
                    MyIntentService.isStartHandler = false;
                }
            }
        }
    }


}
