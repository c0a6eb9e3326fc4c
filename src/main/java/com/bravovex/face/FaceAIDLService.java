/*
 * Android bound service that exposes the IFaceInterface binder so that clients can control face
 * detection and manage the stored face set. Calls flip shared flags in Constants and static fields
 * of FaceDetectService, change records through DBManager and FaceServer, and hand registration to
 * FaceDetectManager. Replies go out through the callback stored by setListener, apart from a few
 * boolean or int return values. So setListener must come before any call that replies, and init
 * must come before any call that touches the database. syncAll reconciles the local faces with a
 * server list on its own thread.
 */
package com.bravovex.face;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bravovex.face.bean.ResponseBean;
import com.bravovex.face.bean.ResponseListBean;
import com.bravovex.face.bean.VipInfoBean;
import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.global.Constants;
import com.bravovex.face.util.JsonFormatUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceAIDLService extends Service {

    /**
     * Every bind gets the same stub, so all clients share one binder and the static state it
     * drives.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    public FaceAIDLService() {
    }

    /**
     * Binder implementation; the state it changes lives in static fields of other classes, so this
     * service object keeps nothing of its own besides the stub.
     */
    private final IFaceInterface.Stub stub = new IFaceInterface.Stub() {
        @Override
        public void faceDetectOpenVideo() throws RemoteException {
            // The flag is raised before replying; the reply needs Constants.mListener, which
            // setListener assigns.
            Constants.isFaceDetectOpenVideo = true;
            Constants.mListener.faceDetectOpenVideoRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DETECT_OPEN_VIDEO_RSP"));
        }

        @Override
        public void faceDetectCloseVideo() throws RemoteException {
            Constants.isFaceDetectOpenVideo = false;
            // Clears the flag, then replies the same way as faceDetectOpenVideo.
            Constants.mListener.faceDetectCloseVideoRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DETECT_CLOSE_VIDEO_RSP"));
        }

        @Override
        public void faceDetectServiceStart() throws RemoteException {
            // Same pattern as the video toggles: set the flag first, then send a
            // SplicingSimpleJson reply with the matching RSP name.
            Constants.isFaceDetectServiceStart = true;
            Constants.mListener.faceDetectServiceStartRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DETECT_SERVICE_START_RSP"));
        }

        @Override
        public void faceDetectServiceStop() throws RemoteException {
            Constants.isFaceDetectServiceStart = false;
            Constants.mListener.faceDetectServiceStopRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DETECT_SERVICE_STOP_RSP"));
        }

        @Override
        public void faceSnapshot() throws RemoteException {
            // Only raises the photograph flag; nothing is sent back from here.
            FaceDetectService.isPhotograph = true;
        }

        @Override
        public void faceSave(String json) throws RemoteException {
            Log.d("TAG", "FACE_SAVE_REQ");
            // Registration is armed before the name is parsed, so malformed JSON or a missing name
            // key still leaves isRegister true with name at its initial empty value; sex, phone
            // and birthday are reset on every call.
            FaceDetectService.isRegister = true;
            JSONObject requestBody = null;
            String name = "";
            try {
                requestBody = new JSONObject(json);
                name = requestBody.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FaceDetectService.name = name;
            FaceDetectService.sex = 0;
            FaceDetectService.phone = "";
            FaceDetectService.birthady = "";
        }

        @Override
        public boolean getPerson() throws RemoteException {
            // Returns FaceDetectService's static person field as it stands at call time.
            return FaceDetectService.person;
        }

        @Override
        public void faceStartVideo() throws RemoteException {
            Constants.isFaceStartVideo = true;
            // Any exception from start is discarded, and the flag above stays set whatever the
            // outcome.
            try {
                FaceDetectService.cameraHelper.start();
            } catch (Exception e) {
            }
        }

        @Override
        public void faceStopVideo() throws RemoteException {
            Constants.isFaceStartVideo = false;
            // Unlike faceStartVideo, an exception from stop reaches the caller.
            FaceDetectService.cameraHelper.stop();
        }

        @Override
        public void setListener(IListener listener) throws RemoteException {
            // Only one listener is held at a time; each call replaces the previous one for all
            // later replies.
            Constants.mListener = listener;
        }

        @Override
        public void delFace(String personId) throws RemoteException {

            // Only the first record with this personId is removed: from the database, from
            // FaceServer, and as its image and feature files. The reply is sent only when a record
            // was found.
            List<FaceInfoBean> tmpList = DBManager.getInstance(MyApplication.getAppContext()).query(personId);
            if (tmpList != null && tmpList.size() > 0) {
                FaceInfoBean tmp = tmpList.get(0);
                DBManager.getInstance(MyApplication.getAppContext()).deleteFaceInfo(tmp);
                FaceServer.getInstance().removeFace(tmp.getPersonId());
                // Each file is deleted only if it still exists, so a record whose files are
                // already gone is still removed.
                File fileImg = new File(tmp.getImgPath());
                File fileFeature = new File(tmp.getFeaturePath());

                if (fileImg.exists()) {
                    fileImg.delete();
                }
                if (fileFeature.exists()) {
                    fileFeature.delete();
                }
                Constants.mListener.faceDataDelRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DATA_DEL_RSP"));
            }
        }

        @Override
        public void delFaceList(String personId) throws RemoteException {
            JSONArray requestBody = null;
            try {
                // The argument is a JSON array of person ids, each handled as in delFace. One
                // reply follows the loop, and only for a non-empty array; a JSONException skips
                // the remaining ids and the reply.
                requestBody = new JSONArray(personId);
                if (requestBody != null && requestBody.length() > 0) {
                    for (int i = 0; i < requestBody.length(); i++) {
                        String id = requestBody.getString(i);
                        // getInstance returns the same DBManager on each iteration.
                        List<FaceInfoBean> tmpList = DBManager.getInstance(MyApplication.getAppContext()).query(id);
                        if (tmpList != null && tmpList.size() > 0) {
                            FaceInfoBean tmp = tmpList.get(0);
                            DBManager.getInstance(MyApplication.getAppContext()).deleteFaceInfo(tmp);
                            FaceServer.getInstance().removeFace(tmp.getPersonId());
                            File fileImg = new File(tmp.getImgPath());
                            File fileFeature = new File(tmp.getFeaturePath());

                            if (fileImg.exists()) {
                                fileImg.delete();
                            }
                            if (fileFeature.exists()) {
                                fileFeature.delete();
                            }
                        }
                    }
                    Constants.mListener.faceDataDeleteListRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DATA_DELETE_LIST_RSP"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void delFaceAll() throws RemoteException {
            // Clears the table and every face held by FaceServer; no reply is sent.
            DBManager.getInstance(MyApplication.getAppContext()).deleteFaceInfo();
            FaceServer.getInstance().clearAllFaces(MyApplication.getAppContext());
        }

        @Override
        public void registerFace(final String id, final String name, final int sex,
                                 final String phone, final String birth, final String imageUrl) throws RemoteException {
            // Registration is posted to the main looper, so this call returns before it runs and
            // carries no result back.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FaceDetectManager.getInstance().registerFace(MyApplication.getAppContext(),
                            id, name, sex, phone, birth, imageUrl);
                }
            });
        }

        @Override
        public void registerFace2(final String reguserid, final String name, final int sex,
                                  final String phone, final String birth, final String imageUrl) throws RemoteException {
            // Same main-thread hand-off as registerFace, calling registerFace2 with the reguserid
            // instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FaceDetectManager.getInstance().registerFace2(MyApplication.getAppContext(),
                            reguserid, name, sex, phone, birth, imageUrl);
                }
            });
        }

        @Override
        public void setPerson(boolean isPerson) throws RemoteException {
            // Only stores the flag in Constants.
            Constants.isPerson = isPerson;
        }

        @Override
        public void init() throws RemoteException {
            Log.d("TAG", "initFace:");
            // The DBManager.init below is what this binder's database methods depend on; every
            // call repeats all three steps and starts FaceDetectService last.
            FaceDetectManager.getInstance().init(MyApplication.getAppContext());
            DBManager.getInstance(MyApplication.getAppContext()).init();
            startService(new Intent(MyApplication.getAppContext(), FaceDetectService.class));
        }

        @Override
        public void syncAll(final String json) throws RemoteException {

            // Runs on a new thread, so the binder call returns at once and the sleeps below block
            // only this worker.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Snapshot of local faces taken before parsing; the loop below trims it down
                    // to the records that must be deleted.
                    final List<FaceInfoBean> faceInfoBeanList = DBManager.getInstance(MyApplication.getAppContext()).queryAllFaceInfo();

                    // json must parse as a ResponseBean whose rows are VipInfoBean entries.
                    ResponseBean<List<VipInfoBean>> tResponseBean = new Gson()
                            .fromJson(json, new TypeToken<ResponseBean<List<VipInfoBean>>>() {}.getType());

                    // A null bean or missing rows skips reconciliation, leaving only the face list
                    // reload at the end.
                    if (tResponseBean != null && tResponseBean.getRows() != null) {
                        Log.d("TAG", "getRebotBysn:onNext:" + tResponseBean.getCode());
                        // An empty row list wipes the table and FaceServer, reloads the list and
                        // returns early.
                        if (tResponseBean.getRows().size() == 0) {
                            DBManager.getInstance(MyApplication.getAppContext()).deleteFaceInfo();
                            FaceServer.getInstance().clearAllFaces(MyApplication.getAppContext());
                            FaceServer.getInstance().initFaceList(MyApplication.getAppContext());
                            return;
                        }
                        Log.d("TAG", "getRebotBysn:onNext:" + tResponseBean.getRows().size());
                        List<VipInfoBean> vipInfoBeanList = tResponseBean.getRows();

                        // Keep only local faces that no longer appear in the synced list
                        for (VipInfoBean tBean : vipInfoBeanList) {
                            if (faceInfoBeanList == null) break;
                            Iterator<FaceInfoBean> iterator = faceInfoBeanList.iterator();
                            while (iterator.hasNext()) {
                                FaceInfoBean tmp = iterator.next();
                                // A row without a state entity matches no local record, so it
                                // removes nothing from the snapshot.
                                if (tBean.getRobotReguserStateEntity() != null) {
                                    if (tmp.getPersonId().equals(tBean.getRobotReguserStateEntity().getFaceId())) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                        // Example: local personIds A, B and C with server faceIds B, C and D leave
                        // only A here. A's row and files are deleted, and D is registered below.
                        for (FaceInfoBean tmp : faceInfoBeanList) {
                            DBManager.getInstance(MyApplication.getAppContext()).deleteFaceInfo(tmp);

                            File fileImg = new File(tmp.getImgPath());
                            File fileFeature = new File(tmp.getFeaturePath());

                            if (fileImg.exists()) {
                                fileImg.delete();
                            }
                            if (fileFeature.exists()) {
                                fileFeature.delete();
                            }
                            try {
                                // Pauses 200 ms after each deletion, on this worker thread only.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Read again after the deletions, so the existence check below sees the
                        // trimmed table.
                        final List<FaceInfoBean> faceInfoBeanList2 = DBManager.getInstance(MyApplication.getAppContext()).queryAllFaceInfo();

                        for (final VipInfoBean vipInfoBean : vipInfoBeanList) {
                            // Set when any local record carries this row's faceId.
                            boolean isExits = false;
                            if (faceInfoBeanList2 != null) {
                                for (FaceInfoBean tmp : faceInfoBeanList2) {
                                    if (vipInfoBean.getRobotReguserStateEntity() != null) {
                                        if (tmp.getPersonId().equals(vipInfoBean.getRobotReguserStateEntity().getFaceId())) {
                                            isExits = true;
                                        }
                                    }
                                }
                            }


                            if (!isExits) {
                                // Only rows absent locally and with at least one face image are
                                // registered, using the first image URL and the row id, turned
                                // into a string, as the person id.
                                if (vipInfoBean != null && vipInfoBean.getRobotReguserFaces() != null && vipInfoBean.getRobotReguserFaces().size() > 0) {
                                    // A null birthday is passed as an empty string instead of
                                    // being converted with toString.
                                    if (vipInfoBean.getBirthday() != null) {
                                        // subscribeOn the main thread makes registerFace run
                                        // there. The observer ignores every event, and this worker
                                        // does not wait for the registration to finish.
                                        Observable.create(new ObservableOnSubscribe<Boolean>() {
                                            @Override
                                            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                                                FaceDetectManager.getInstance().registerFace(MyApplication.getAppContext(),
                                                        vipInfoBean.getId() + "", vipInfoBean.getName(),
                                                        vipInfoBean.getSex(), vipInfoBean.getTelephone(),
                                                        vipInfoBean.getBirthday().toString(), vipInfoBean.getRobotReguserFaces().get(0).getUrl());
                                                e.onNext(true);
                                            }
                                        }).subscribeOn(AndroidSchedulers.mainThread())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<Boolean>() {
                                                    @Override
                                                    public void onSubscribe(Disposable d) {

                                                    }

                                                    @Override
                                                    public void onNext(Boolean value) {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {

                                                    }

                                                    @Override
                                                    public void onComplete() {

                                                    }
                                                });
                                    } else {
                                        Observable.create(new ObservableOnSubscribe<Boolean>() {
                                            @Override
                                            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                                                FaceDetectManager.getInstance().registerFace(MyApplication.getAppContext(),
                                                        vipInfoBean.getId() + "", vipInfoBean.getName(),
                                                        vipInfoBean.getSex(), vipInfoBean.getTelephone(), "",
                                                        vipInfoBean.getRobotReguserFaces().get(0).getUrl());
                                                e.onNext(true);
                                            }
                                        }).subscribeOn(AndroidSchedulers.mainThread())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<Boolean>() {
                                                    @Override
                                                    public void onSubscribe(Disposable d) {

                                                    }

                                                    @Override
                                                    public void onNext(Boolean value) {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {

                                                    }

                                                    @Override
                                                    public void onComplete() {

                                                    }
                                                });
                                    }
                                    try {
                                        // Spaces successive registration requests two seconds
                                        // apart on this worker thread.
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached after the null check and after reconciliation; the empty-rows branch
                    // reloads on its own before returning.
                    FaceServer.getInstance().initFaceList(MyApplication.getAppContext());
                }
            }).start();
        }

        // Looks up the record by the state entity's faceId. It overwrites name, sex and phone from
        // the parsed bean even when they are null, and birthday only when present. It returns
        // false when there is no state entity or no matching record.
        @Override
        public boolean updateFaceInfoAll(String faceInfoJson) throws RemoteException {
            Gson gson = new Gson();
            VipInfoBean vipInfoBean = gson.fromJson(faceInfoJson, VipInfoBean.class);
            if (vipInfoBean == null || vipInfoBean.getRobotReguserStateEntity() == null) {
                return false;
            }
            List<FaceInfoBean> tmpList = DBManager.getInstance(MyApplication.getAppContext()).query(vipInfoBean.getRobotReguserStateEntity().getFaceId());
            // Only the first matching record is updated.
            if (tmpList != null && tmpList.size() > 0) {
                FaceInfoBean tmp = tmpList.get(0);

                tmp.setName(vipInfoBean.getName());
                tmp.setSex(vipInfoBean.getSex());
                tmp.setPhone(vipInfoBean.getTelephone());

                if (vipInfoBean.getBirthday() != null) {
                    tmp.setBirthday(vipInfoBean.getBirthday().toString());
                }
                // Saves the changed record, then sends a FACE_DATA_CHANGED_RSP reply before
                // returning true.
                DBManager.getInstance(MyApplication.getAppContext()).updateFaceInfo(tmp);
                Constants.mListener.updateFaceInfoRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DATA_CHANGED_RSP"));
                return true;

            } else
                return false;
        }

        // Differs from updateFaceInfoAll only in two ways: it keeps the stored phone when the new
        // one is empty, and it adds an updateReguserState report carrying reguser_id, the person
        // id and the literal status shown.
        @Override
        public boolean updateFaceInfoNormal(String faceInfoJson, String reguser_id) throws RemoteException {
            Gson gson = new Gson();
            VipInfoBean vipInfoBean = gson.fromJson(faceInfoJson, VipInfoBean.class);
            if (vipInfoBean == null || vipInfoBean.getRobotReguserStateEntity() == null) {
                return false;
            }
            List<FaceInfoBean> tmpList = DBManager.getInstance(MyApplication.getAppContext()).query(vipInfoBean.getRobotReguserStateEntity().getFaceId());
            if (tmpList != null && tmpList.size() > 0) {
                FaceInfoBean tmp = tmpList.get(0);

                tmp.setName(vipInfoBean.getName());
                tmp.setSex(vipInfoBean.getSex());

                if (!TextUtils.isEmpty(vipInfoBean.getTelephone())) {
                    tmp.setPhone(vipInfoBean.getTelephone());
                }

                if (vipInfoBean.getBirthday() != null) {
                    tmp.setBirthday(vipInfoBean.getBirthday().toString());
                }

                DBManager.getInstance(MyApplication.getAppContext()).updateFaceInfo(tmp);
                Constants.mListener.updateFaceInfoRsp(JsonFormatUtil.SplicingSimpleJson("FACE_DATA_CHANGED_RSP"));
                Constants.mListener.updateReguserState(reguser_id, tmp.getPersonId(), "4");
                return true;

            } else
                return false;
        }

        @Override
        public int getVersion() throws RemoteException {
            // Returns the versionCode of this app's own package, or 0 when it cannot be read.
            return getVersionCode();
        }

        @Override
        public void getFaceList() throws RemoteException {

            // Lists every stored face as id and name in one ResponseListBean. all_num and list_num
            // both hold the count and page_num is 0, so the whole table goes out as a single page
            // through updateFaceDataListRsp rather than as a return value.
            ResponseListBean tBean = new ResponseListBean();
            tBean.setMsg_id("FACE_DATABASE_RSP");
            List<ResponseListBean.DataListBean> tDataListBeans = new ArrayList<>();
            tBean.setData_list(tDataListBeans);

            int acount = 0;

            List<FaceInfoBean> tmpList = DBManager.getInstance(MyApplication.getAppContext()).queryAllFaceInfo();
            // Example: three stored faces give all_num 3, list_num 3, page_num 0 and three id/name
            // entries.
            for (FaceInfoBean tmp : tmpList) {
                ResponseListBean.DataListBean tDataListBean = new ResponseListBean.DataListBean();
                tDataListBean.setId(tmp.getPersonId());
                tDataListBean.setName(tmp.getName());
                tDataListBeans.add(tDataListBean);
                acount++;
            }

            tBean.setAll_num(acount);
            tBean.setPage_num(0);
            tBean.setList_num(acount);

            Gson mGson = new Gson();
            String faceList = mGson.toJson(tBean, ResponseListBean.class);
            Log.d("TAG", "FACE_DATABASE_RSP " + faceList);
            Constants.mListener.updateFaceDataListRsp(faceList);
        }
    };

    /**
     * Reads versionCode from PackageManager for getPackageName(); a NameNotFoundException is
     * printed and leaves the default of 0.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        return versionCode;
    }
}
