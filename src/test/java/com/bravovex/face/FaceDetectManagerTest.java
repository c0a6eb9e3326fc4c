/*
 * Checks the face manager's folder batch registration, which finishes in the background, and its
 * two detection entry points. Both entry points return null until the licence flag is set, and
 * then report bright blocks as faces with their exact boxes.
 */
package com.bravovex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.face.FaceInfo;
import com.bravovex.face.faceserver.FaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.GrantedApp.class)
public class FaceDetectManagerTest {

    @Test
    public void batchRegistersEveryJpgAndMovesFailuresAside() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FaceServer.getInstance().init(app);
        FaceServer.getInstance().clearAllFaces(app);
        // Reading with a null target takes the static value of the private folder constant, so the
        // test writes to the same paths the manager scans.
        File register = new File(TestSupport.<String>getField(FaceDetectManager.class, null, "REGISTER_DIR"));
        File failed = new File(TestSupport.<String>getField(FaceDetectManager.class, null, "REGISTER_FAILED_DIR"), "broken.jpg");
        register.mkdirs();
        for (String name : new String[]{"p001", "p002"}) {
            FileOutputStream out = new FileOutputStream(new File(register, name + ".jpg"));
            // Pixels inside the block are grey 224, above the brightness threshold of 128, so each
            // JPEG holds one detectable face.
            TestSupport.bitmap(160, 120, new Rect(30, 20, 110, 100)).compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
        }
        FileOutputStream broken = new FileOutputStream(new File(register, "broken.jpg"));
        broken.write("not a picture".getBytes());
        broken.close();

        FaceDetectManager.getInstance().batchRegister(app);
        // The moved file is polled for up to 100 times 50 ms. A further 200 ms then lets the two
        // good pictures finish registering.
        for (int i = 0; i < 100 && !failed.exists(); i++) {
            TestSupport.sleep(50);
        }
        TestSupport.sleep(200);
        assertTrue(failed.exists());
        assertFalse(new File(register, "broken.jpg").exists());
        File features = new File(FaceServer.ROOT_PATH, FaceServer.SAVE_FEATURE_DIR);
        // Each feature file is named after its picture without the .jpg suffix.
        assertTrue(new File(features, "p001").exists());
        assertTrue(new File(features, "p002").exists());
        FaceServer.getInstance().unInit();
    }

    @Test
    public void detectionAnswersOnlyBehindTheLicence() throws Exception {
        FaceDetectManager manager = FaceDetectManager.getInstance();
        Bitmap picture = TestSupport.bitmap(202, 121, new Rect(10, 10, 60, 70), new Rect(100, 20, 180, 110));
        byte[] frame = TestSupport.nv21(320, 240, 200, new Rect(100, 60, 180, 160));
        // Licence activation is refused, so before isActive is set both calls give null rather
        // than an empty list.
        assertNull(manager.faceDetectForImage(picture));
        assertNull(manager.faceDetectForNv21(frame, 320, 240));

        TestSupport.setField(manager, "isActive", true);
        List<FaceInfo> faces = manager.faceDetectForImage(picture);
        // Faces come in scan order of each block's first pixel, so the block starting at row 10
        // precedes the one starting at row 20.
        assertEquals(2, faces.size());
        assertEquals(new Rect(10, 10, 60, 70), faces.get(0).getRect());
        assertEquals(new Rect(100, 60, 180, 160), manager.faceDetectForNv21(frame, 320, 240).get(0).getRect());
        // A frame with no bright block is valid input and yields an empty list, not null.
        assertTrue(manager.faceDetectForNv21(TestSupport.nv21(320, 240, 200), 320, 240).isEmpty());
        assertNull(manager.faceDetectForNv21(null, 320, 240));
        // A 320x240 buffer described as 640x480 fails the length check against width and height,
        // which gives null.
        assertNull(manager.faceDetectForNv21(frame, 640, 480));
        picture.recycle();
        assertNull(manager.faceDetectForImage(picture));
    }
}
