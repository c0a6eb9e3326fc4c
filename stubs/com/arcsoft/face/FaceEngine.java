/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in face engine. A "face" is a connected region of bright pixels (luminance at or above
 * mid-grey) of at least 8x8 pixels; its feature is its luminance sampled to a 16x16 grid.
 * Licence activation is always refused, and age and gender are never estimated.
 */
public class FaceEngine {

    public static final int CP_PAF_NV21 = 1;
    public static final int CP_PAF_BGR24 = 2;

    private static final String VERSION = "face-engine-stand-in 1.0";
    private static final int BRIGHT = 128;
    private static final int MIN_FACE_SIZE = 8;
    private static final int GRID = 16;
    /** A mean grey difference this large, or larger, scores 0. */
    private static final float MAX_MEAN_DIFF = 50f;

    private volatile boolean initialized;
    private int maxFaceNum;
    private int nextFaceId;

    /**
     * Stands for the maker's licence server, which the stand-in cannot reach: always refused.
     */
    public int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ACTIVATION_REFUSED;
    }

    /**
     * Only maxFaceNum is used; the other arguments are accepted as they are.
     */
    public int init(Context context, long detectMode, int orient, int scale, int maxFaceNum, int mask) {
        this.maxFaceNum = maxFaceNum;
        initialized = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        initialized = false;
        return ErrorInfo.MOK;
    }

    public int getVersion(VersionInfo versionInfo) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        if (versionInfo == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        versionInfo.version = VERSION;
        return ErrorInfo.MOK;
    }

    /**
     * Replaces the list's content with the bright regions found, in scan order (top to bottom,
     * then left to right, by each region's first pixel), at most maxFaceNum of them. On an error
     * the list is left as it was.
     */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        int code = checkImage(data, width, height, format);
        if (code != ErrorInfo.MOK) {
            return code;
        }
        if (faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }

        // Each row is cut into runs of bright pixels; runs that overlap a run of the row above are
        // joined, always under the lower index, so a region's root is its first run in scan order.
        int capacity = 256;
        int[] runLeft = new int[capacity];
        int[] runRight = new int[capacity];
        int[] runRow = new int[capacity];
        int[] parent = new int[capacity];
        int runCount = 0;
        int prevStart = 0;
        int prevEnd = 0;
        for (int y = 0; y < height; y++) {
            int rowStart = runCount;
            int j = prevStart;
            int x = 0;
            while (x < width) {
                if (luminance(data, width, format, x, y) < BRIGHT) {
                    x++;
                    continue;
                }
                int x0 = x;
                while (x < width && luminance(data, width, format, x, y) >= BRIGHT) {
                    x++;
                }
                if (runCount == capacity) {
                    capacity *= 2;
                    runLeft = grow(runLeft, capacity);
                    runRight = grow(runRight, capacity);
                    runRow = grow(runRow, capacity);
                    parent = grow(parent, capacity);
                }
                runLeft[runCount] = x0;
                runRight[runCount] = x;
                runRow[runCount] = y;
                parent[runCount] = runCount;
                while (j < prevEnd && runRight[j] <= x0) {
                    j++;
                }
                int k = j;
                while (k < prevEnd && runLeft[k] < x) {
                    union(parent, runCount, k);
                    k++;
                }
                // The last overlapping run above may reach the next run of this row as well.
                if (k > j) {
                    j = k - 1;
                }
                runCount++;
            }
            prevStart = rowStart;
            prevEnd = runCount;
        }

        // Bounding boxes, kept at each region's root (right and bottom exclusive).
        int[] left = new int[runCount];
        int[] top = new int[runCount];
        int[] right = new int[runCount];
        int[] bottom = new int[runCount];
        for (int i = 0; i < runCount; i++) {
            int root = find(parent, i);
            if (root == i) {
                left[i] = runLeft[i];
                top[i] = runRow[i];
                right[i] = runRight[i];
                bottom[i] = runRow[i] + 1;
            } else {
                left[root] = Math.min(left[root], runLeft[i]);
                right[root] = Math.max(right[root], runRight[i]);
                bottom[root] = Math.max(bottom[root], runRow[i] + 1);
            }
        }

        faceInfoList.clear();
        for (int i = 0; i < runCount && faceInfoList.size() < maxFaceNum; i++) {
            if (find(parent, i) != i) {
                continue;
            }
            if (right[i] - left[i] >= MIN_FACE_SIZE && bottom[i] - top[i] >= MIN_FACE_SIZE) {
                faceInfoList.add(new FaceInfo(new Rect(left[i], top[i], right[i], bottom[i]), nextFaceId++));
            }
        }
        return ErrorInfo.MOK;
    }

    /**
     * The feature is the face box's luminance sampled at the centres of a 16x16 grid of cells.
     */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        int code = checkImage(data, width, height, format);
        if (code != ErrorInfo.MOK) {
            return code;
        }
        if (faceInfo == null || faceInfo.getRect() == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        Rect rect = faceInfo.getRect();
        if (rect.left < 0 || rect.top < 0 || rect.right > width || rect.bottom > height
                || rect.left >= rect.right || rect.top >= rect.bottom) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        int boxWidth = rect.right - rect.left;
        int boxHeight = rect.bottom - rect.top;
        byte[] grid = new byte[GRID * GRID];
        for (int gy = 0; gy < GRID; gy++) {
            int y = rect.top + (2 * gy + 1) * boxHeight / (2 * GRID);
            for (int gx = 0; gx < GRID; gx++) {
                int x = rect.left + (2 * gx + 1) * boxWidth / (2 * GRID);
                grid[gy * GRID + gx] = (byte) luminance(data, width, format, x, y);
            }
        }
        feature.setFeatureData(grid);
        return ErrorInfo.MOK;
    }

    /**
     * Similarity = max(0, 1 - meanAbsDiff / 50) over the two grids: 1.0 when identical, 0.8 at
     * a mean difference of ten grey levels.
     */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        if (feature1 == null || feature2 == null || faceSimilar == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        byte[] a = feature1.getFeatureData();
        byte[] b = feature2.getFeatureData();
        if (a == null || b == null || a.length == 0 || a.length != b.length) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        float meanDiff = (float) sum / a.length;
        faceSimilar.score = Math.max(0f, 1f - meanDiff / MAX_MEAN_DIFF);
        return ErrorInfo.MOK;
    }

    /**
     * Age, gender and liveness are not estimated by the stand-in.
     */
    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int mask) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        return ErrorInfo.MERR_UNSUPPORTED;
    }

    public int getAge(List<AgeInfo> ageInfoList) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        return ErrorInfo.MERR_UNSUPPORTED;
    }

    public int getGender(List<GenderInfo> genderInfoList) {
        if (!initialized) {
            return ErrorInfo.MERR_NOT_INITIALIZED;
        }
        return ErrorInfo.MERR_UNSUPPORTED;
    }

    private static int checkImage(byte[] data, int width, int height, int format) {
        if (data == null || width <= 0 || height <= 0) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        long expected;
        if (format == CP_PAF_NV21) {
            // A full-size luminance plane, then interleaved V/U at half width and half height.
            expected = (long) width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
        } else if (format == CP_PAF_BGR24) {
            expected = (long) width * height * 3;
        } else {
            return ErrorInfo.MERR_UNSUPPORTED;
        }
        return data.length == expected ? ErrorInfo.MOK : ErrorInfo.MERR_INVALID_PARAM;
    }

    private static int luminance(byte[] data, int width, int format, int x, int y) {
        if (format == CP_PAF_NV21) {
            return data[y * width + x] & 0xFF;
        }
        int i = (y * width + x) * 3;
        int b = data[i] & 0xFF;
        int g = data[i + 1] & 0xFF;
        int r = data[i + 2] & 0xFF;
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        if (rootA < rootB) {
            parent[rootB] = rootA;
        } else if (rootB < rootA) {
            parent[rootA] = rootB;
        }
    }

    private static int[] grow(int[] array, int capacity) {
        int[] bigger = new int[capacity];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }
}
