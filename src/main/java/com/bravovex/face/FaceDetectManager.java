/*
 * Wraps the face engines in a lazily created singleton that detects faces in NV21 camera frames or
 * bitmaps and registers people into the face library. init must run first: it activates faceEngine
 * online, sets isActive and initializes both engines, and until isActive is true every detection
 * method returns null. Registration takes an image, either from a local .jpg folder or from a URL
 * loaded by Glide, converts it to BGR24 and hands it to FaceServer. The URL flows also insert a
 * FaceInfoBean through DBManager and report a status string through Constants.mListener.
 * Detection, and feature extraction in registerFace2, use faceEngine under this object's monitor.
 */
package com.bravovex.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.faceserver.CompareResult;
import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.global.Constants;
import com.bravovex.face.util.ConfigUtil;
import com.bravovex.face.util.JsonFormatUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetectManager {

    /**
     * External-storage root for bulk registration; batchRegister reads .jpg files from
     * REGISTER_DIR and moves every image it cannot register into REGISTER_FAILED_DIR, both of
     * which sit under it.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
            "arcfacedemo";
    private static final String REGISTER_DIR = ROOT_DIR + File.separator + "register";
    private static final String REGISTER_FAILED_DIR = ROOT_DIR + File.separator + "failed";

    /**
     * Single worker thread, so batchRegister jobs run one at a time in the order they were
     * submitted, off the caller's thread.
     */
    private ExecutorService executorService;

    /**
     * Engine behind both detection methods and registerFace2's feature extraction; all of those
     * calls hold this object's monitor.
     */
    private FaceEngine faceEngine;
    /**
     * Gets detection mode 0L and the orientation from ConfigUtil in initEngine, unlike faceEngine;
     * nothing else in this class touches it.
     */
    public FaceEngine faceEngine2;
    /**
     * Written only by init; it stays false until init has run, which makes every detection call
     * return null.
     */
    private boolean isActive;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile FaceDetectManager faceDetectManager;

    public static FaceDetectManager getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (faceDetectManager == null) {
            synchronized (FaceDetectManager.class) {
                if (faceDetectManager == null) {
                    faceDetectManager = new FaceDetectManager();
                }
            }
        }
        return faceDetectManager;
    }

    /**
     * Engines are created here but not activated or initialized; init(Context) must be called
     * before detection gives results.
     */
    private FaceDetectManager() {
        executorService = Executors.newSingleThreadExecutor();
        faceEngine = new FaceEngine();
        faceEngine2 = new FaceEngine();
    }

    /**
     * Both a fresh activation (MOK) and an earlier one (MERR_ASF_ALREADY_ACTIVATED) count as
     * active, so later launches stay usable; initEngine runs whatever the activation result.
     */
    public void init(Context context) {
        int activeCode = faceEngine.activeOnline(context, "YOUR_APP_ID", "YOUR_SDK_KEY");
        if (activeCode == ErrorInfo.MOK) {
            isActive = true;
        } else if (activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
            isActive = true;
        } else {
            isActive = false;
        }
        initEngine(context);
    }

    /**
     * Returns null when inactive, when data is null or when detectFaces reports an error;
     * otherwise it returns the found faces, which may be an empty list. width and height must
     * describe the NV21 buffer.
     */
    public synchronized List<FaceInfo> faceDetectForNv21(byte[] data, int width, int height) {
        if (!isActive) {
            return null;
        }
        if (data == null) {
            return null;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(data, width, height, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (code != ErrorInfo.MOK) {
            return null;
        } else {
            return faceInfoList;
        }
    }

    /**
     * Same contract as faceDetectForNv21, but for a Bitmap: a null or recycled bitmap, or a failed
     * conversion, yields null.
     */
    public synchronized List<FaceInfo> faceDetectForImage(Bitmap bmp) {
        if (!isActive) {
            return null;
        }
        if (bmp == null) {
            return null;
        }

        if (bmp.isRecycled()) {
            return null;
        }
        // Alignment and conversion run on an ARGB_8888 copy, so they work from a known pixel
        // format whatever the caller's bitmap config is.
        Bitmap bmp24 = bmp.copy(Bitmap.Config.ARGB_8888, true);

        bmp24 = ImageUtils.alignBitmapForBgr24(bmp24);
        if (bmp24 == null) {
            return null;
        }

        // Width and height are read from the aligned bitmap, not from bmp, so they match the byte
        // array produced next.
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

    /**
     * 初始化引擎
     *
     * @param context 上下文
     */
    private void initEngine(Context context) {
        // 参数依次为：检测模式、人脸方向、缩放比、最大人脸数、功能掩码
        int faceEngineCode = faceEngine.init(context, 4294967295L, 1, 16, 10, 189);
        // faceEngineCode is only logged; a failed init leaves isActive unchanged.
        VersionInfo versionInfo = new VersionInfo();
        faceEngine.getVersion(versionInfo);
        Log.d("TAG", "faceEngineCode:" + faceEngineCode);

        // Its return code is not checked; it shares the last three arguments with faceEngine's
        // init.
        faceEngine2.init(context, 0L, ConfigUtil.getFtOrient(context), 16, 10, 189);
    }


    /**
     * If the register folder is missing, it is created and the call returns without registering
     * anything, so the first call only prepares the folder. Otherwise the .jpg files are listed
     * now and registered later on the executor, and the outcome is only logged.
     */
    public void batchRegister(Context context) {
        File dir = new File(REGISTER_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (dir.isDirectory()) {
            File[] jpgFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // endsWith is case-sensitive, so a file ending in ".JPG" is not picked up.
                    return name.endsWith(".jpg");
                }
            });
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Each file can fail at decoding, alignment or registration, and each failure
                    // moves it into the failed folder; registered files stay where they are.
                    // Example: of 10 files, 2 undecodable and 1 rejected gives total 10, success
                    // 7, failed 3.
                    int total = jpgFiles.length;
                    int successCount = 0;
                    for (int i = 0; i < total; i++) {
                        File jpgFile = jpgFiles[i];
                        // 注册
                        Bitmap bitmap = BitmapFactory.decodeFile(jpgFile.getAbsolutePath());
                        if (bitmap == null) {
                            // 创建文件夹
                            File failedFile = new File(REGISTER_FAILED_DIR + File.separator + jpgFile.getName());
                            // The failed folder is created on first use because renameTo cannot
                            // move a file into a folder that does not exist.
                            if (!failedFile.getParentFile().exists()) {
                                failedFile.getParentFile().mkdirs();
                            }
                            jpgFile.renameTo(failedFile);
                            continue;
                        }
                        bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
                        if (bitmap == null) {
                            File failedFile = new File(REGISTER_FAILED_DIR + File.separator + jpgFile.getName());
                            if (!failedFile.getParentFile().exists()) {
                                failedFile.getParentFile().mkdirs();
                            }
                            jpgFile.renameTo(failedFile);
                            continue;
                        }
                        byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
                        boolean success = FaceServer.getInstance().registerBgr24(context, bgr24, bitmap.getWidth(), bitmap.getHeight(),
                                jpgFile.getName().substring(0, jpgFile.getName().lastIndexOf(".")));
                        if (!success) {
                            File failedFile = new File(REGISTER_FAILED_DIR + File.separator + jpgFile.getName());
                            if (!failedFile.getParentFile().exists()) {
                                failedFile.getParentFile().mkdirs();
                            }
                            jpgFile.renameTo(failedFile);
                        } else {
                            successCount++;
                        }
                    }
                    Log.d("FaceDetectManager", "总注册数量:" + total + " 成功注册数量:" + successCount + " 失败数量:" + (total - successCount));
                }
            });
        }
    }

    /**
     *
     *  @param context  上下文对象
     * @param id 注册人id
     * @param url  注册人Url
     * @param name 注册人name
     * @param phone 注册人phone
     * @param sex 注册人sex
     * @param birthday 注册人birthday
     */
    public void registerFace(Context context, String id, String name, int sex, String phone, String birthday, String url) {
         // Glide loads the URL asynchronously and calls onResourceReady on the main thread, so
         // detection runs there, while conversion, registration and the database insert move to a
         // computation thread.
         Glide.with(context)
                .asBitmap()
                .load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                List<FaceInfo> faceInfos = faceDetectForImage(resource);
                // Only the first detected face is used; a failed detection or an empty list
                // reports status "3" instead.
                if (faceInfos != null && faceInfos.size() > 0) {
                    FaceInfo faceInfo = faceInfos.get(0);
                    // personId joins a prefix, the current millis, sex, phone, the face id and a
                    // random 1 to 100. Example: millis 1000, sex 1, phone "555", face id 0 and
                    // random 42 give "personid10001555042".
                    String personId = "personid" + System.currentTimeMillis() + sex + phone + faceInfo.getFaceId() + ((int) (Math.random() * 100 + 1));
                    Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) {
                            // This aligns the loaded resource itself, not the copy that
                            // faceDetectForImage made.
                            Bitmap bmp24 = ImageUtils.alignBitmapForBgr24(resource);
                            byte[] bgr24 = ImageUtils.bitmapToBgr24(bmp24);

                            // A clone of the byte array is passed, so FaceServer gets its own
                            // buffer.
                            boolean success = FaceServer.getInstance().registerBgr24(context, bgr24.clone(), bmp24.getWidth(), bmp24.getHeight(),
                                personId);

                            if(success){
                                FaceInfoBean faceInfoBean = new FaceInfoBean();
                                faceInfoBean.setName(name);
                                faceInfoBean.setPhone(phone);
                                faceInfoBean.setSex(sex);
                                faceInfoBean.setPersonId(personId);
                                faceInfoBean.setBirthday(birthday);
                                // Both stored paths combine FaceServer's root and folder constants
                                // with personId; the image path adds ".jpg".
                                faceInfoBean.setFeaturePath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_FEATURE_DIR + "/" + personId);
                                faceInfoBean.setImgPath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_IMG_DIR + "/" + personId + ".jpg");
                                // The database row is written only after FaceServer accepted the
                                // face.
                                DBManager.getInstance(context).insertFaceInfo(faceInfoBean);

                                try {
                                    // On success, status "4" is reported with the new personId; a
                                    // RemoteException is only printed and does not undo the
                                    // inserted row.
                                    Constants.mListener.updateReguserState(id, faceInfoBean.getPersonId(), "4");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }else {

                                try {
                                    Constants.mListener.updateReguserState(id, personId, "3");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            emitter.onNext(success);
                        }
                    }).subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(Boolean success) {
                                    if (success) {

                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }else {
                    try {
                        // When no face is found, status "3" is sent with an empty person id.
                        Constants.mListener.updateReguserState(id, "", "3");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     *
     *  @param context  上下文对象
     * @param reguserid 注册人id
     * @param url  注册人Url
     * @param name 注册人name
     * @param phone 注册人phone
     * @param sex 注册人sex
     * @param birthday 注册人birthday
     */
    public void registerFace2(Context context, String reguserid, String name, int sex, String phone, String birthday, String url) {

        // Follows registerFace, but first extracts a feature and searches the library; a face that
        // already matches is reported as "2" and not registered, and a new registration also sends
        // a FACE_INFO_SYNC_RSP message before status "4".
        Log.d("TAG", "registerFace");

        Glide.with(context)
                .asBitmap()
                .load(url).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.d("TAG", " registerFaceGlide");

                List<FaceInfo> faceInfos = faceDetectForImage(resource);
                if (faceInfos != null && faceInfos.size() > 0) {
                    FaceInfo faceInfo = faceInfos.get(0);
                    String personId = "personid" + System.currentTimeMillis() + sex + phone + faceInfo.getFaceId() + ((int) (Math.random() * 100 + 1));
                    Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) {
                            Bitmap bmp24 = ImageUtils.alignBitmapForBgr24(resource);
                            byte[] bgr24 = ImageUtils.bitmapToBgr24(bmp24);

                            int code;
                            FaceFeature faceFeature = new FaceFeature();
                            // Extraction and detection on faceEngine are serialized on this manager.
                            synchronized (FaceDetectManager.this) {
                                // The extraction uses faceInfo from the detection step, so it
                                // describes the same first face that personId was built from.
                                code = faceEngine.extractFaceFeature(bgr24, bmp24.getWidth(), bmp24.getHeight(), FaceEngine.CP_PAF_BGR24, faceInfo, faceFeature);
                            }
                                // If extraction fails, the duplicate search is skipped and
                                // registration still goes ahead.
                                if (code == ErrorInfo.MOK) {
                                    // 人脸库中已有相似人脸，不再注册
                                    boolean result = searchFace(faceFeature);
                                    // For a duplicate, status "2" carries the freshly built
                                    // personId, and return leaves subscribe without emitting a
                                    // value.
                                    if (result) {
                                        try {
                                            Constants.mListener.updateReguserState(reguserid, personId, "2");
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }else{
                                        Log.d("TAG", "registerFace extractFaceFeature:ok");
                                    }
                                }else{
                                    Log.d("TAG", "registerFace extractFaceFeature:fail");
                                }


                            boolean success = FaceServer.getInstance().registerBgr24(context, bgr24.clone(), bmp24.getWidth(), bmp24.getHeight(),
                                personId);
                            Log.d("TAG", "registerFace success:" + success);
                            if (success) {
                                FaceInfoBean faceInfoBean = new FaceInfoBean();
                                faceInfoBean.setName(name);
                                faceInfoBean.setPhone(phone);
                                faceInfoBean.setSex(sex);
                                faceInfoBean.setPersonId(personId);
                                faceInfoBean.setBirthday(birthday);
                                faceInfoBean.setFeaturePath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_FEATURE_DIR + "/" + personId);
                                faceInfoBean.setImgPath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_IMG_DIR + "/" + personId + ".jpg");
                                DBManager.getInstance(context).insertFaceInfo(faceInfoBean);
                                // 人脸信息同步
                                try {
                                    // The sync response is sent before the state update, and each
                                    // call has its own try, so a failure in one does not skip the
                                    // other.
                                    Constants.mListener.faceInfoSyncRsp(JsonFormatUtil.SplicingSimpleJson("FACE_INFO_SYNC_RSP"));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Constants.mListener.updateReguserState(reguserid, faceInfoBean.getPersonId(), "4");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            } else {

                                try {
                                    Constants.mListener.updateReguserState(reguserid, personId, "3");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            emitter.onNext(success);
                        }
                    }).subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(Boolean success) {
                                    if (success) {

                                    }
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }else {
                    try {
                        Constants.mListener.updateReguserState(reguserid, "", "3");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The top library match counts as the same person only when its similarity is strictly above
     * 0.8: 0.81 returns true, while exactly 0.8 or a null result returns false.
     */
    private boolean searchFace(final FaceFeature frFace) {
        CompareResult compareResult = FaceServer.getInstance().getTopOfFaceLib(frFace);


        if (compareResult != null && compareResult.getSimilar() > 0.8f) {
            return true;

        }
        return false;
    }

    /**
     * 销毁引擎
     */
    private void unInitEngine() {

        // The null check lets a second call do nothing; once faceEngine is null, no detection or
        // extraction may run on this manager.
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
    }
}
