/*
 * Application entry that keeps itself in a static field for global access. When overlay permission
 * is granted, or on systems older than API 23 where it is not checked, it starts the face stack:
 * FaceDetectManager.init, then DBManager init, then the two services.
 */
package com.bravovex.face;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.Log;

public class MyApplication extends Application {
    static Application app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without overlay permission only MainActivity is opened, and the engine, database and
            // services are not started during this launch.
            if (!Settings.canDrawOverlays(this)) {
                //若没有悬浮窗权限，先打开主界面
                Intent intent1 = new Intent(this, MainActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent1);
            } else {

                initFace();
            }
        } else {
            initFace();
        }

    }

    private void initFace(){
        Log.d("TAG", "initFace:");
        FaceDetectManager.getInstance().init(this);
        DBManager.getInstance(this).init();

        Intent intent2 = new Intent(this, FaceDetectService.class);
        startService(intent2);

        Intent intent4 = new Intent(this, MyIntentService.class);
        startService(intent4);
    }

    public static Application getAppContext() {
        return app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext so classes in secondary dex files can
        // load before onCreate.
        MultiDex.install(this);
    }
}
