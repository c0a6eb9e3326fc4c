/*
 * Drives the overlay detection service end to end. Calls arrive through the AIDL binder of the
 * companion service, frames are pushed into the shadow camera's preview callback, and each outcome
 * is read from the messages the recording listener collects. The service keeps its state in static
 * fields: the camera helper, the person and mode flags, and Constants. So setUp resets them, and
 * tearDown stops the camera and clears the flags, keeping one test's state from reaching the next.
 * Saving depends on an earlier snapshot, and each answer follows a delivered frame.
 */
package com.bravovex.face;

import static com.bravovex.face.TestSupport.await;
import static com.bravovex.face.TestSupport.getField;
import static com.bravovex.face.TestSupport.nv21;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.global.Constants;
import com.bravovex.face.util.camera.CameraHelper;
import com.bravovex.face.widget.FaceRectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.GrantedApp.class)
public class FaceDetectServiceTest {

    /**
     * Frames built with this box carry one face, since any grey of 128 or more counts as bright.
     */
    private static final Rect FACE = new Rect(100, 60, 180, 160);

    private List<String> messages;
    private ServiceController<FaceDetectService> controller;
    private IFaceInterface face;

    @Before
    public void setUp() {
        // Installed before the service is created, so notices sent during creation are recorded as
        // well.
        messages = TestSupport.listen();
        FaceDetectService.person = false;
        FaceDetectService.isPhotograph = false;
        FaceDetectService.isRegister = false;
        Constants.isPerson = false;
        controller = Robolectric.buildService(FaceDetectService.class).create();
        // Runs the work the service posted to the main thread while being created.
        shadowOf(Looper.getMainLooper()).idle();
        // The binder comes from a separate AIDL service; asInterface wraps it so the test calls
        // the same interface a client would.
        face = IFaceInterface.Stub.asInterface(Robolectric.buildService(FaceAIDLService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        FaceDetectService.cameraHelper.stop();
        Constants.isFaceStartVideo = false;
        Constants.isFaceDetectOpenVideo = false;
        MyIntentService.isStartHandler = false;
        controller.destroy();
    }

    private Camera camera() throws Exception {
        // cameraHelper is static, so the camera is read from the class rather than from the
        // service instance.
        return getField(CameraHelper.class, FaceDetectService.cameraHelper, "mCamera");
    }

    /** Hands a frame to the open camera's preview callback, as the camera does. */
    private void frame(int grey, Rect... faces) throws Exception {
        // The frame is sized from the preview size, so its length matches what the detector checks
        // against width and height.
        Camera.Size size = camera().getParameters().getPreviewSize();
        shadowOf(camera()).invokePreviewCallback(nv21(size.width, size.height, grey, faces));
    }

    @Test
    public void cameraOpensAndCloses() throws Exception {
        // Stopping first makes the start below begin from a closed camera.
        face.faceStopVideo();
        assertNull(camera());
        assertFalse(Constants.isFaceStartVideo);

        face.faceStartVideo();
        assertTrue(Constants.isFaceStartVideo);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void stalledPreviewRestartsTheCamera() throws Exception {
        // With this flag set and no frames delivered, the camera is expected to be closed and
        // reopened. The loop waits up to 5 s for a different Camera object, passing over the null
        // seen while it is closed.
        Constants.isFaceDetectOpenVideo = true;
        Camera first = camera();
        for (int i = 0; i < 100 && (camera() == first || camera() == null); i++) {
            TestSupport.sleep(50);
        }
        assertNotSame(first, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void destroyReleasesTheCameraTheFrameThreadAndTheWindow() throws Exception {
        FaceDetectService service = controller.get();
        View window = getField(FaceDetectService.class, service, "mView");
        controller.destroy();
        // join waits up to a second for the frame thread to end before the check.
        service.handlerThread.join(1000);
        assertNull(camera());
        assertFalse(service.handlerThread.isAlive());
        assertFalse(window.isAttachedToWindow());
        // A fresh service is created so that tearDown destroys a live service rather than this
        // destroyed one.
        controller = Robolectric.buildService(FaceDetectService.class).create();
    }

    @Test
    public void personNearThenAwayWithBoxesDrawn() throws Exception {
        face.faceStartVideo();
        frame(200, FACE);
        String near = await(messages, "faceDetectPersonNearNTF");
        // Age 18 and sex 0 are expected, although the engine estimates neither age nor gender.
        assertTrue(near, near.contains("\"person\":true,\"session_id\":\"\",\"age\":18,\"sex\":0"));
        await(messages, "facePersonNearTrue");
        await(messages, "deviceDetectPersonNearNTF:{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"state\":1}");
        assertTrue(face.getPerson());
        FaceRectView view = getField(FaceDetectService.class, controller.get(), "faceRectView");
        assertEquals(1, view.getFaceRectList().size());

        messages.clear();
        // The away notices are expected only after this wait of just over five seconds since the
        // last frame with a face.
        TestSupport.sleep(5100);
        frame(200);
        await(messages, "faceDetectPersonNearNTF:{\"msg_id\":\"FACE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"person\":false}");
        await(messages, "facePersonNearFalse");
        await(messages, "deviceDetectPersonNearNTF:{\"msg_id\":\"DEVICE_DETECT_PERSON_NEAR_NTF\",\"error_code\":0,\"state\":0}");
        assertFalse(face.getPerson());
        // The drawn box list empties once a frame without faces is handled.
        assertTrue(view.getFaceRectList().isEmpty());
    }

    /** A snapshot of the face, then faceSave: the FACE_SAVE_RSP that comes back. */
    private String snapshotAndSave(int grey, String name) throws Exception {
        // Cleared so the awaits below cannot match an answer left from an earlier call.
        messages.clear();
        face.faceSnapshot();
        frame(grey, FACE);
        await(messages, "faceSnapshotRsp");
        face.faceSave("{\"name\":\"" + name + "\"}");
        // The save is answered from the frame after faceSave, so a second frame is needed.
        frame(grey, FACE);
        return await(messages, "faceSaveRsp");
    }

    @Test
    public void faceSearchFindsARegisteredFace() throws Exception {
        face.faceStartVideo();
        String saved = snapshotAndSave(200, "Ann");
        // For an answer ending in "person_id":"personid7"} this cuts from "personid" up to the
        // last quote, giving personid7.
        String personId = saved.substring(saved.indexOf("personid"), saved.lastIndexOf('"'));

        // Clearing the flag makes the next frame count as a new arrival, so the face is searched
        // again and the face list is sent.
        FaceDetectService.person = false;
        frame(200, FACE);
        String found = await(messages, "faceDetectFaceListNTF");
        // The same grey 200 block gives an identical feature grid and a score of 1.0, reported as
        // confidence 100.
        assertTrue(found, found.contains("\"confidence\":100,\"name\":\"Ann\",\"person_id\":\"" + personId + "\""));
    }

    @Test
    public void snapshotCountsTheFacesOrAnswers4001() throws Exception {
        face.faceStartVideo();
        face.faceSnapshot();
        // The second box starts at x 220, right of FACE, and fits only because the preview is
        // wider than 300 pixels.
        frame(200, FACE, new Rect(220, 20, 300, 100));
        assertEquals("faceSnapshotRsp:{\"msg_id\":\"FACE_SNAPSHOT_RESULT_RSP\",\"error_code\":0,\"face_position\":2}",
                await(messages, "faceSnapshotRsp"));

        messages.clear();
        face.faceSnapshot();
        // With no face in the frame, the snapshot answers error 4001 with a count of 0.
        frame(200);
        assertEquals("faceSnapshotRsp:{\"msg_id\":\"FACE_SNAPSHOT_RESULT_RSP\",\"error_code\":4001,\"face_position\":0}",
                await(messages, "faceSnapshotRsp"));
    }

    @Test
    public void savedSnapshotIsStoredTheSameFaceAgainIs40002AndAFailureIs40001() throws Exception {
        face.faceStartVideo();
        // Grey 150 differs from a face saved at grey 200 by 50 in every grid cell, giving a
        // similarity of 0, so Bob cannot match such a face.
        String saved = snapshotAndSave(150, "Bob");
        assertTrue(saved, saved.contains("\"error_code\":0,\"person_id\":\"personid"));
        String personId = saved.substring(saved.indexOf("personid"), saved.lastIndexOf('"'));
        // The returned id is the key of the row the save wrote.
        FaceInfoBean row = DBManager.getInstance(RuntimeEnvironment.getApplication()).query(personId).get(0);
        assertEquals("Bob", row.getName());
        assertTrue(new File(row.getFeaturePath()).exists());
        assertTrue(new File(row.getImgPath()).exists());

        // The same face at the same grey matches the stored feature and is refused with 40002.
        assertEquals("faceSaveRsp:{\"msg_id\":\"FACE_SAVE_RSP\",\"error_code\":40002,\"person_id\":0}",
                snapshotAndSave(150, "Bob"));

        // Saving fails after the face server is shut down. Grey 100 is also below the threshold of
        // 128, so these frames hold no detectable face.
        FaceServer.getInstance().unInit();
        assertEquals("faceSaveRsp:{\"msg_id\":\"FACE_SAVE_RSP\",\"error_code\":40001,\"person_id\":0}",
                snapshotAndSave(100, "Cid"));
    }

    private void broadcast(int action, int x, int y, int w, int h) {
        Intent intent = new Intent(FaceDetectService.ACTION_NAME)
                .putExtra("action", action).putExtra("x", x).putExtra("y", y).putExtra("w", w).putExtra("h", h);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The receiver runs on the main looper, so it is idled before the test looks at the
        // window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowBroadcasts() throws Exception {
        // RESHOW takes x, y, width and height from the extras into the window's layout parameters.
        broadcast(FaceDetectService.RESHOW, 10, 20, 300, 200);
        View window = getField(FaceDetectService.class, controller.get(), "mView");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(300, params.width);
        assertEquals(200, params.height);

        View frozen = window.findViewById(R.id.iv);
        // the surface that Android gives a TextureView on screen
        ((TextureView) window.findViewById(R.id.texture_preview)).setSurfaceTexture(new SurfaceTexture(0));
        broadcast(FaceDetectService.PAUSE, 10, 20, 300, 200);
        assertEquals(View.VISIBLE, frozen.getVisibility());
        assertNotNull(MyIntentService.bitmap);
        assertTrue(MyIntentService.isStartHandler);

        broadcast(FaceDetectService.RESUME, 10, 20, 300, 200);
        assertEquals(View.GONE, frozen.getVisibility());
        // The raw action codes 102 and 101 clear and then set the handler flag.
        broadcast(102, 10, 20, 300, 200);
        assertFalse(MyIntentService.isStartHandler);
        broadcast(101, 10, 20, 300, 200);
        assertTrue(MyIntentService.isStartHandler);
    }
}
