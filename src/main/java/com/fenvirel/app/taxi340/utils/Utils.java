package com.fenvirel.app.taxi340.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens, services and DAOs.
 */
public class Utils {

    public static void log(String tag, Exception e) {
        Log.e(tag, e.toString(), e);
    }

    public static void log(String tag, String mensaje) {
        Log.e(tag, mensaje);
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", so comparing the stored text orders the dates (fechaSistema columns).
     */
    public static String dateToString(Date fecha) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(fecha);
    }

    /**
     * true is 1 and false is 0; toBoolean reads them back.
     */
    public static int toInt(boolean valor) {
        return valor ? 1 : 0;
    }

    public static boolean toBoolean(int valor) {
        return valor != 0;
    }

    /**
     * Null when the file is missing or cannot be decoded.
     */
    public static Bitmap getBitMap(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * Base64 of the compressed image, without line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * True only for a non-empty text of digits, e.g. "3001234567".
     */
    public static boolean esNumero2(String texto) {
        return texto != null && texto.matches("[0-9]+");
    }
}
