package com.fenvirel.app.taxi340;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fenvirel.app.taxi340.utils.Utils;

/**
 * Application of the app. Keeps the application context and the activity in front, for code that
 * has no context of its own (NetworkUtilities reads it when its class loads).
 */
public class NMTaxiUsuarioApp extends Application {

    private static final String TAG = NMTaxiUsuarioApp.class.getSimpleName();
    private static Context mContext;
    /**
     * Set in BaseActionBarActivity.onResume and cleared in onPause, so it is null while no screen
     * of the app is in front.
     */
    private static Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log(TAG, e);
        }
        return versionCode;
    }

    /**
     * The device's ANDROID_ID, which needs no permission.
     */
    public static String getDeviceId_2() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
