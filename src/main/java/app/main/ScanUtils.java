/*
 * Opens a barcode scanner for an activity, or shows a dialog instead when the device reports no
 * camera or camera permission is denied, and it also decodes codes from gallery images. startScan
 * configures a ScannerManager whose album callback launches an image picker with
 * ALBUM_REQUEST_CODE. The picked result comes back through onSelectData to scanImageFromIntent and
 * then scanImageUri, which resolves the file path; decodeSampledBitmap shrinks the image and
 * BarcodeReader reads it. Text from a picked image reaches the same OnScanDelegate that receives
 * live camera results.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import cn.alrolix.sigercare.R;

import com.eldedex.common.ScannerManager;

import java.util.Arrays;
import java.util.List;

import me.devilsen.czxing.code.BarcodeReader;
import me.devilsen.czxing.code.CodeResult;
import me.devilsen.czxing.util.BarCodeUtil;
import me.devilsen.czxing.view.ScanActivityDelegate.OnClickAlbumDelegate;
import me.devilsen.czxing.view.ScanActivityDelegate.OnScanDelegate;

import util.NetUtil;

public class ScanUtils {
    public static final String TAG = "ScanUtils";

    /**
     * onSelectData reacts only to results carrying this code; results with any other request code
     * are ignored.
     */
    public static final int ALBUM_REQUEST_CODE = 399;

    /**
     * Reads the picked image's file path, decodes a downsampled bitmap and reports the decoded
     * text. data must be non-null. With no URI, no cursor, no path or no code in the picture the
     * method returns without calling delegate.
     */
    public static void scanImageUri(ContentResolver contentResolver, Intent data, OnScanDelegate delegate) {
        Uri imageUri = data.getData();
        if (imageUri == null) {
            return;
        }

        String[] proj = {MediaStore.Images.Media.DATA};
        // Only the file-path column is requested from the provider.
        Cursor cursor = contentResolver.query(imageUri, proj, null, null, null);
        if (cursor == null) {
            return;
        }
        int index = cursor.getColumnIndex(proj[0]);
        // An empty cursor or a missing column yields a null path rather than an exception.
        String imagePath = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
        // The cursor is closed before decoding, so it is released before the bitmap work starts.
        cursor.close();

        Bitmap bitmap = decodeSampledBitmap(imagePath);

        CodeResult result = bitmap == null ? null : BarcodeReader.getInstance().read(bitmap);
        if (result == null) {
            return;
        }
        String json = result.getText();
        // Only the decoded text is passed; the other two callback arguments are null.
        delegate.onScanResult(null, json, null);
    }


    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels
     * with a sample size chosen from them. Any exception is logged and the method returns null.
     */
    public static Bitmap decodeSampledBitmap(String imagePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imagePath, options);

            // Example: a 3000 x 4000 photo gives size 3000 and sampleSize 30; BitmapFactory rounds
            // that down to a power of two, 16, so the result is about 187 x 250.
            int size = Math.min(options.outHeight, options.outWidth);

            // scale the shorter side down to about 100 px
            int sampleSize = size / 100;
            // A shorter side under 100 px, or a bounds pass that left zero or negative sizes,
            // gives 0 or less, so the guard falls back to 1, which means full size.
            options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
            // Must be reset, or the second call would again return no pixels.
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception e) {
            Log.e(TAG, "getDecodeAbleBitmap: ", e);
        }
        return null;
    }


    public static void openAppSettings(Activity activity, DialogInterface dialog, int which) {
        // open app detail settings
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package URI targets this app's own details page in system settings.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }


    /**
     * Checks run in order: camera presence, then permission, then the scanner itself. Each failed
     * check shows a dialog and returns without starting the scanner. Permission is never requested
     * here; the dialog only points the user to settings.
     */
    public static void startScan(Activity activity, OnScanDelegate delegate) {
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        boolean hasCamera = false;

        try {
            // A CameraAccessException leaves hasCamera false, so that case gets the no-camera
            // dialog.
            hasCamera = cameraManager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            Log.e(TAG, "openScan: ", e);
        }

        if (!hasCamera) {
            new AlertDialog.Builder(activity)
                    .setMessage(NetUtil.getString(activity, R.string.no_camera_detected))
                    .setNegativeButton(NetUtil.getString(activity, R.string.cancel), null)
                    .setCancelable(true)
                    .show();
            return;
        }

        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            new AlertDialog.Builder(activity)
                    .setMessage(NetUtil.getString(activity, R.string.has_not_camera_permission))
                    .setPositiveButton(NetUtil.getString(activity, R.string.go_to_settings), ((dialog, which) -> {
                        openAppSettings(activity, dialog, which);
                    }))
                    .setNegativeButton(NetUtil.getString(activity, R.string.cancel), null)
                    .setCancelable(true)
                    .show();
            return;
        }

        Resources res = activity.getResources();
        // Three scan-line colours passed in this order: side, partial, middle.
        List<Integer> colors = Arrays.asList(
                res.getColor(R.color.scan_side, null),
                res.getColor(R.color.scan_partial, null),
                res.getColor(R.color.scan_middle, null)
        );

        // Fetched here so the album callback below can use it when a picked image comes back.
        ContentResolver contentResolver = activity.getContentResolver();

        ScannerManager manager = new ScannerManager(activity);
        manager.setMaskColor(res.getColor(R.color.mask_color, null))
                .setBorderColor(res.getColor(R.color.box_line, null))
                .setBorderSize(BarCodeUtil.dp2px(activity, 260))
                .setCornerColor(res.getColor(R.color.corner, null))
                .setScanLineColors(colors)
                .setScanMode(1)
                .setTitle(NetUtil.getString(activity, R.string.scan_title))
                .setAlbumVisible(false)
                .setScanNotice(NetUtil.getString(activity, R.string.scan_notice))
                .setFlashLightOnText(NetUtil.getString(activity, R.string.scan_light_on))
                .setFlashLightOffText(NetUtil.getString(activity, R.string.scan_light_off))
                .setFlashLightOnDrawable(R.drawable.flash_open)
                .setFlashLightOffDrawable(R.drawable.flash_close)
                .setContinuousScan(false)
                .setOnClickAlbumDelegate(new OnClickAlbumDelegate() {
                    @Override
                    public void onClickAlbum(Activity activity) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // The pick's result is expected back through onSelectData with this
                        // request code.
                        activity.startActivityForResult(intent, ALBUM_REQUEST_CODE);
                    }

                    @Override
                    public void onSelectData(int requestCode, Intent data) {
                        if (requestCode == ALBUM_REQUEST_CODE) {
                            scanImageFromIntent(contentResolver, data, delegate);
                        }
                    }
                })
                .setOnScanResultDelegate(delegate)
                .start();
    }


    /**
     * Forwards unchanged to scanImageUri; imageIntent must be non-null.
     */
    public static void scanImageFromIntent(ContentResolver contentResolver, Intent imageIntent, OnScanDelegate delegate) {
        scanImageUri(contentResolver, imageIntent, delegate);
    }
}
