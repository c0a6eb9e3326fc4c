/*
 * Starts the worker service, hands it a bitmap through its static fields, and checks the
 * coordinate notice it sends: the face count and the box of the first face found. tearDown clears
 * those statics because the detection service tests read them too.
 */
package com.bravovex.face;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceTest {

    @After
    public void tearDown() {
        MyIntentService.isStartHandler = false;
        MyIntentService.bitmap = null;
    }

    @Test
    public void reportsTheFirstFacesBoxOfTheHandedBitmap() throws Exception {
        List<String> messages = TestSupport.listen();
        MyIntentService service = Robolectric.buildService(MyIntentService.class, new Intent())
                .create().startCommand(0, 1).get();
        // In scan order the block starting at row 20 precedes the one at row 30. So the reported
        // box is (10,20,60,80), with face_size 2.
        MyIntentService.bitmap = TestSupport.bitmap(200, 120, new Rect(10, 20, 60, 80), new Rect(120, 30, 180, 90));
        MyIntentService.isStartHandler = true;
        // the licence server refuses: the test itself passes the check, once the worker has asked
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            TestSupport.setField(service, "isActive", true);
            TestSupport.sleep(100);
        }
        assertEquals("faceDetectCoordinateNTF:{\"msg_id\":\"FACE_DETECT_COORDINATE_NTF\",\"error_code\":0,\"face_size\":2,"
                        + "\"coordinate\":{\"left\":10,\"top\":20,\"right\":60,\"bottom\":80}}",
                TestSupport.await(messages, "faceDetectCoordinateNTF"));
    }
}
