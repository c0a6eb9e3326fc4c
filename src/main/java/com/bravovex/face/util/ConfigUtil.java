package com.bravovex.face.util;

import android.content.Context;

/**
 * Settings kept in the app's SharedPreferences, a file named after the app's package.
 */
public class ConfigUtil {

    private static final String FT_ORIENT = "ftOrient";

    /**
     * The second engine's face orientation. Defaults to 1, the orientation the first engine is
     * given.
     */
    public static int getFtOrient(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(FT_ORIENT, 1);
    }
}
