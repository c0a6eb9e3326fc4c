package com.bravovex.face.faceserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The face library: one entry (name, feature) per registered face, kept in memory with its own
 * face engine and mirrored on external storage as ROOT_PATH/features/NAME (the raw feature bytes)
 * and ROOT_PATH/images/NAME.jpg (the whole registered picture). Every method that touches the
 * engine or the library is synchronized, since registrations and searches run on different
 * threads.
 */
public class FaceServer {

    private static final String TAG = "FaceServer";

    /**
     * Fixed once, when the class loads, so callers can build file paths before init.
     */
    public static String ROOT_PATH;
    public static String SAVE_FEATURE_DIR = "features";
    public static String SAVE_IMG_DIR = "images";

    static {
        ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "arcfacedemo" + File.separator + "faceDB";
    }

    private static volatile FaceServer faceServer;

    private FaceEngine faceEngine;
    private final List<FaceEntry> faceList = new ArrayList<>();

    public static FaceServer getInstance() {
        if (faceServer == null) {
            synchronized (FaceServer.class) {
                if (faceServer == null) {
                    faceServer = new FaceServer();
                }
            }
        }
        return faceServer;
    }

    private FaceServer() {
    }

    /**
     * Creates the library's engine and loads the registered faces. Does nothing when already
     * initialized.
     */
    public synchronized void init(Context context) {
        if (faceEngine != null) {
            return;
        }
        FaceEngine engine = new FaceEngine();
        // 参数依次为：检测模式、人脸方向、缩放比、最大人脸数、功能掩码
        int code = engine.init(context, 4294967295L, 1, 16, 10, 189);
        if (code != ErrorInfo.MOK) {
            Log.e(TAG, "init engine failed, code:" + code);
            return;
        }
        faceEngine = engine;
        initFaceList(context);
    }

    /**
     * Releases the engine and empties the in-memory library. The files stay.
     */
    public synchronized void unInit() {
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
        faceList.clear();
    }

    /**
     * Rebuilds the in-memory library from the feature folder: one entry per file, named after the
     * file.
     */
    public synchronized void initFaceList(Context context) {
        faceList.clear();
        File[] featureFiles = new File(ROOT_PATH + File.separator + SAVE_FEATURE_DIR).listFiles();
        if (featureFiles == null) {
            return;
        }
        for (File featureFile : featureFiles) {
            if (!featureFile.isFile()) {
                continue;
            }
            try {
                faceList.add(new FaceEntry(featureFile.getName(), new FaceFeature(readFile(featureFile))));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "initFaceList size:" + faceList.size());
    }

    /**
     * Registers the first face found in a BGR24 picture under name. False when the library is
     * not initialized, no face is found or a step fails.
     */
    public synchronized boolean registerBgr24(Context context, byte[] bgr24, int width, int height, String name) {
        if (faceEngine == null) {
            return false;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
        if (code != ErrorInfo.MOK || faceInfoList.isEmpty()) {
            Log.d(TAG, "registerBgr24 no face, code:" + code);
            return false;
        }
        FaceFeature faceFeature = new FaceFeature();
        code = faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature);
        if (code != ErrorInfo.MOK) {
            Log.d(TAG, "registerBgr24 extractFaceFeature failed, code:" + code);
            return false;
        }

        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = rgb(bgr24[i * 3 + 2] & 0xFF, bgr24[i * 3 + 1] & 0xFF, bgr24[i * 3] & 0xFF);
        }
        return saveFace(name, faceFeature, colors, width, height);
    }

    /**
     * Registers the given face of a camera frame under name. False when the library is not
     * initialized or a step fails.
     */
    public synchronized boolean registerNv21(Context context, byte[] nv21, int width, int height, FaceInfo faceInfo, String name) {
        if (faceEngine == null) {
            return false;
        }
        FaceFeature faceFeature = new FaceFeature();
        int code = faceEngine.extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature);
        if (code != ErrorInfo.MOK) {
            Log.d(TAG, "registerNv21 extractFaceFeature failed, code:" + code);
            return false;
        }

        // NV21: the Y plane, then interleaved V and U for each 2x2 block.
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                colors[y * width + x] = rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                        clamp(luma + 1.772f * u));
            }
        }
        return saveFace(name, faceFeature, colors, width, height);
    }

    /**
     * The registered face most similar to faceFeature. Null when the library is empty, the
     * feature is null or no comparison succeeds.
     */
    public synchronized CompareResult getTopOfFaceLib(FaceFeature faceFeature) {
        if (faceEngine == null || faceFeature == null || faceList.isEmpty()) {
            return null;
        }
        FaceSimilar faceSimilar = new FaceSimilar();
        String bestName = null;
        float maxSimilar = 0f;
        for (FaceEntry entry : faceList) {
            int code = faceEngine.compareFaceFeature(faceFeature, entry.feature, faceSimilar);
            if (code == ErrorInfo.MOK && (bestName == null || faceSimilar.getScore() > maxSimilar)) {
                bestName = entry.name;
                maxSimilar = faceSimilar.getScore();
            }
        }
        if (bestName == null) {
            return null;
        }
        return new CompareResult(bestName, maxSimilar);
    }

    /**
     * Drops the entry from the library. The caller deletes its files.
     */
    public synchronized void removeFace(String personId) {
        Iterator<FaceEntry> iterator = faceList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().name.equals(personId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Deletes every feature and image file and empties the library.
     */
    public synchronized void clearAllFaces(Context context) {
        deleteFiles(new File(ROOT_PATH + File.separator + SAVE_FEATURE_DIR));
        deleteFiles(new File(ROOT_PATH + File.separator + SAVE_IMG_DIR));
        faceList.clear();
    }

    /**
     * Writes the image and feature files, then adds the entry, replacing one of the same name.
     */
    private boolean saveFace(String name, FaceFeature faceFeature, int[] colors, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        bitmap.recycle();
        if (!compressed) {
            return false;
        }
        File featureDir = new File(ROOT_PATH + File.separator + SAVE_FEATURE_DIR);
        File imgDir = new File(ROOT_PATH + File.separator + SAVE_IMG_DIR);
        featureDir.mkdirs();
        imgDir.mkdirs();
        try {
            writeFile(new File(imgDir, name + ".jpg"), jpeg.toByteArray());
            writeFile(new File(featureDir, name), faceFeature.getFeatureData());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        removeFace(name);
        faceList.add(new FaceEntry(name, faceFeature));
        return true;
    }

    private static int rgb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private static class FaceEntry {
        private final String name;
        private final FaceFeature feature;

        private FaceEntry(String name, FaceFeature feature) {
            this.name = name;
            this.feature = feature;
        }
    }
}
