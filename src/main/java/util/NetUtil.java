package util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class NetUtil {
    /**
     * An OK result holding the message; the callback stays open when keepCallback.
     */
    public static void send(CallbackContext callbackContext, boolean keepCallback, String message) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    /**
     * An OK or ERROR result holding the message, the callback kept open for the answers that follow.
     */
    public static void sendResult(CallbackContext callbackContext, boolean success, String message) {
        PluginResult result = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static boolean checkLocationPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when fine location is granted; otherwise asks for it with request code 2 (MainActivity hands
     * that answer to the current task) and returns false.
     */
    public static boolean requestLocationPermission(Activity activity) {
        if (checkLocationPermission(activity)) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        return false;
    }

    /**
     * This phone's IPv4 address on its network, null when it has none.
     */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NetUtil", "getLocalIp: ", e);
        }
        return null;
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Reads the image that url names (a file path, or a URL Java can open) and inserts it into the
     * photo album.
     */
    public static void saveToAlbum(Activity activity, String url) {
        try (InputStream in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] image = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, Uri.parse(url).getLastPathSegment());
            values.put(MediaStore.Images.Media.MIME_TYPE, options.outMimeType != null ? options.outMimeType : "image/jpeg");
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(image);
            }
        } catch (Exception e) {
            Log.e("NetUtil", "saveToAlbum: ", e);
        }
    }
}
