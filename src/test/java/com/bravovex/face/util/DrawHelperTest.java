/*
 * Checks how DrawHelper maps a box from preview coordinates onto the view for a straight, a turned
 * and a mirrored display.
 */
package com.bravovex.face.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawHelperTest {

    @Test
    public void boxesAreTurnedScaledAndMirroredOntoTheView() {
        DrawHelper straight = new DrawHelper(640, 480, 320, 240, 0, 0, false, false, false);
        // A 640x480 preview drawn onto a 320x240 view halves every edge.
        assertEquals(new Rect(50, 25, 100, 75), straight.adjustRect(new Rect(100, 50, 200, 150)));

        DrawHelper turned = new DrawHelper(640, 480, 240, 320, 90, 0, false, false, false);
        // At 90 degrees, top 0 and bottom 50 halve to 0 and 25, measured from the right edge 240,
        // giving 215 to 240. Left and right halve into top and bottom.
        assertEquals(new Rect(215, 0, 240, 50), turned.adjustRect(new Rect(0, 0, 100, 50)));
        turned.setCameraDisplayOrientation(270);
        // At 270 degrees, the halved right edge 50 measured up from the bottom 320 gives top 270.
        assertEquals(new Rect(0, 270, 25, 320), turned.adjustRect(new Rect(0, 0, 100, 50)));

        DrawHelper mirrored = new DrawHelper(640, 480, 240, 320, 90, 0, true, false, false);
        // Mirroring flips the 90-degree box about the 240 width, so 215..240 becomes 0..25.
        assertEquals(new Rect(0, 0, 25, 50), mirrored.adjustRect(new Rect(0, 0, 100, 50)));
    }
}
