// IListener.aidl
package com.bravovex.face;

// Handed in by the robot's main app through IFaceInterface.setListener; each call carries one JSON message.
interface IListener {
    void faceDetectOpenVideoRsp(String json);
    void faceDetectCloseVideoRsp(String json);
    void faceDetectServiceStartRsp(String json);
    void faceDetectServiceStopRsp(String json);
    void faceSnapshotRsp(String json);
    void faceSaveRsp(String json);
    void faceDetectPersonNearNTF(String json);
    void facePersonNearTrue(String json);
    void facePersonNearFalse(String json);
    void deviceDetectPersonNearNTF(String json);
    void faceDetectFaceListNTF(String json);
    void faceDetectCoordinateNTF(String json);
    void faceDataDelRsp(String json);
    void faceDataDeleteListRsp(String json);
    void faceInfoSyncRsp(String json);
    void updateFaceInfoRsp(String json);
    void updateFaceDataListRsp(String json);
    void updateReguserState(String id, String personId, String state);
}
