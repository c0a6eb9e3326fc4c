// IFaceInterface.aidl
package com.bravovex.face;

import com.bravovex.face.IListener;

// Bound by the robot's main app through FaceAIDLService.
interface IFaceInterface {
    void faceDetectOpenVideo();
    void faceDetectCloseVideo();
    void faceDetectServiceStart();
    void faceDetectServiceStop();
    void faceSnapshot();
    void faceSave(String json);
    boolean getPerson();
    void faceStartVideo();
    void faceStopVideo();
    void setListener(IListener listener);
    void delFace(String personId);
    void delFaceList(String personId);
    void delFaceAll();
    void registerFace(String id, String name, int sex, String phone, String birth, String imageUrl);
    void registerFace2(String reguserid, String name, int sex, String phone, String birth, String imageUrl);
    void setPerson(boolean isPerson);
    void init();
    void syncAll(String json);
    boolean updateFaceInfoAll(String faceInfoJson);
    boolean updateFaceInfoNormal(String faceInfoJson, String reguser_id);
    int getVersion();
    void getFaceList();
}
