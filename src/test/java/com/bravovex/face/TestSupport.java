package com.bravovex.face;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.bravovex.face.global.Constants;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Shared pieces of the tests: the robot app's listener, pictures with "faces", waiting. */
public final class TestSupport {

    /** MyApplication as Android creates it on a device where the overlay permission is granted. */
    public static class GrantedApp extends MyApplication {
        @Override
        public void onCreate() {
            ShadowSettings.setCanDrawOverlays(true);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
            super.onCreate();
        }
    }

    /** The robot app's IListener: every call lands in the list as "method:arg,arg". */
    public static List<String> listen() {
        final List<String> messages = new CopyOnWriteArrayList<>();
        Constants.mListener = (IListener) Proxy.newProxyInstance(IListener.class.getClassLoader(),
                new Class<?>[]{IListener.class}, (proxy, method, args) -> {
                    String joined = Arrays.toString(args);
                    messages.add(method.getName() + ":" + joined.substring(1, joined.length() - 1));
                    return null;
                });
        return messages;
    }

    /** Waits, running the main looper, for a message that starts with prefix. */
    public static String await(List<String> messages, String prefix) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            sleep(20);
        }
        fail("no " + prefix + " in " + messages);
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** An NV21 frame: dark, with a bright square of the given grey at each rect. */
    public static byte[] nv21(int width, int height, int grey, Rect... faces) {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (inside(faces, x, y) ? grey : 20);
            }
        }
        return data;
    }

    /** A dark bitmap with a bright block at each rect. */
    public static Bitmap bitmap(int width, int height, Rect... faces) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = inside(faces, x, y) ? 0xFFE0E0E0 : 0xFF141414;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Writes a 202x121 picture with a bright block at each rect, as a robot's server would hold it. */
    public static String picture(File dir, String name, Rect... faces) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap(202, 121, faces).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    private static boolean inside(Rect[] faces, int x, int y) {
        for (Rect face : faces) {
            if (face.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /** Sets a private field, as the tests behind the licence check do with isActive. */
    public static void setField(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Reads a private field, for what a test looks at but the code keeps to itself. */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Class<?> type, Object target, String name) throws Exception {
        return (T) field(type, name).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private TestSupport() {
    }
}
