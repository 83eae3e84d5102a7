// Stand-in for czxing's me.devilsen.czxing.view.ScanActivityDelegate (not served by any registry): holds the scan screen's callbacks.
package me.devilsen.czxing.view;

import android.app.Activity;
import android.content.Intent;

import me.devilsen.czxing.code.BarcodeFormat;

/**
 * A single shared instance holds one scan-result callback and one album callback; each setter
 * replaces the previous one, and getters return null until set.
 */
public class ScanActivityDelegate {
    private static final ScanActivityDelegate INSTANCE = new ScanActivityDelegate();

    private OnScanDelegate scanDelegate;
    private OnClickAlbumDelegate clickAlbumDelegate;

    public static ScanActivityDelegate getInstance() {
        return INSTANCE;
    }

    public void setScanResultDelegate(OnScanDelegate delegate) {
        scanDelegate = delegate;
    }

    public OnScanDelegate getScanResultDelegate() {
        return scanDelegate;
    }

    public void setOnClickAlbumDelegate(OnClickAlbumDelegate delegate) {
        clickAlbumDelegate = delegate;
    }

    public OnClickAlbumDelegate getOnClickAlbumDelegate() {
        return clickAlbumDelegate;
    }

    public interface OnScanDelegate {
        void onScanResult(Activity activity, String result, BarcodeFormat format);
    }

    public interface OnClickAlbumDelegate {
        void onClickAlbum(Activity activity);

        void onSelectData(int requestCode, Intent data);
    }
}
