/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the stand-in engine's BGR24 input.
 */
public class ImageUtils {

    /**
     * An ARGB_8888 copy cropped to a width that is a multiple of 4 and an even height, taken from
     * the top-left corner. Null for a null or recycled bitmap, or one too small to keep a pixel.
     */
    public static Bitmap alignBitmapForBgr24(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == 0 || height == 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * width*height*3 bytes, each pixel as B, G, R. Null for a null bitmap.
     */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr24 = new byte[width * height * 3];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            bgr24[i * 3] = (byte) color;
            bgr24[i * 3 + 1] = (byte) (color >> 8);
            bgr24[i * 3 + 2] = (byte) (color >> 16);
        }
        return bgr24;
    }
}
