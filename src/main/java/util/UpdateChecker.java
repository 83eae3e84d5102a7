/*
 * Makes sure a file named after the model in the app's files directory holds content with the
 * expected MD5. A local copy whose hash already matches is reused; otherwise the file is
 * downloaded to a side file, its hash is checked and it is renamed into place. check does that
 * work on a new thread and hands the callback the file's absolute path or null, so the callback
 * runs off the caller's thread.
 */
package util;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps a device's control model (a page file) in the app's files under the model's name, brought
 * from its download url when the local copy is missing or its MD5 differs.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    /** Hears the local path of the model, or null when the download or the MD5 check failed. */
    public interface Callback {
        void onResult(String url);
    }

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void check(String model, String md5, String token, String url, Callback callback) {
        new Thread(() -> callback.onResult(fetch(model, md5, token, url)), "UpdateChecker").start();
    }

    private String fetch(String model, String md5, String token, String url) {
        File file = new File(activity.getFilesDir(), model);
        try {
            // Hashes are compared without case because md5Of yields lowercase hex while the
            // expected value may be upper case.
            if (file.isFile() && md5.equalsIgnoreCase(md5Of(file))) {
                return file.getAbsolutePath();
            }
            // The download goes to "<model>.part" so the model file is only replaced after the new
            // content passes the MD5 check.
            File part = new File(file.getPath() + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("token", token);
            try {
                // Any status other than 200 ends with null before any file is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "download " + url + ": HTTP " + connection.getResponseCode());
                    return null;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!md5.equalsIgnoreCase(md5Of(part))) {
                Log.e(TAG, "MD5 of " + url + " is not " + md5);
                part.delete();
                return null;
            }
            // If the rename fails, the verified download is deleted and the caller gets null.
            if (!part.renameTo(file)) {
                part.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "download " + url, e);
            return null;
        }
    }

    /**
     * Streams the file through MessageDigest in 8 KiB blocks and writes each digest byte as two
     * lowercase hex digits, so 16 bytes give 32 characters; "%02x" treats a byte as unsigned, so
     * -1 becomes "ff" and 10 becomes "0a".
     */
    private static String md5Of(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
