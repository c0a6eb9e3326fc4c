/*
 * Starts the app under Robolectric and checks both startup paths. With TestSupport.GrantedApp as
 * the application, startup has already started the detection service and then the worker service
 * and created face.db; once both services run and the main looper idles, the camera is previewing.
 * With the default application, MainActivity opens instead, starts no service, sends the user to
 * the overlay-permission screen for this package and finishes.
 */
package com.bravovex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.util.camera.CameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @Config(application = TestSupport.GrantedApp.class)
    public void withOverlayPermissionSetsUpAndStartsBothServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService returns services in start order, so the detection service must
        // have been started first.
        Intent detect = app.getNextStartedService();
        Intent worker = app.getNextStartedService();
        assertEquals(FaceDetectService.class.getName(), detect.getComponent().getClassName());
        assertEquals(MyIntentService.class.getName(), worker.getComponent().getClassName());
        // The file exists before either service is created, so startup itself made it.
        assertTrue(new File(FaceServer.ROOT_PATH, "face.db").exists());

        // started as Android starts them: the window is laid out and the camera previews
        Robolectric.buildService(FaceDetectService.class, detect).create().startCommand(0, 1);
        Robolectric.buildService(MyIntentService.class, worker).create().startCommand(0, 1);
        // Runs the work posted to the main thread, so the camera is open before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // mCamera is private and is read through reflection.
        Camera camera = TestSupport.getField(CameraHelper.class, FaceDetectService.cameraHelper, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Releases the camera held by the static cameraHelper so it isn't left open.
        FaceDetectService.cameraHelper.stop();
    }

    @Test
    public void withoutOverlayPermissionMainActivityAsksForIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // No service starts on this path.
        assertEquals(null, shadowOf(app).getNextStartedService());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).create().get();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:com.bravovex.face"), asked.getData());
        assertTrue(activity.isFinishing());
    }
}
