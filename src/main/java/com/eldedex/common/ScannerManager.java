/*
 * Builds the launch Intent for the scan activity and holds the two callbacks the scan reports
 * through, then opens the screen. Each option setter stores one extra on the same Intent and
 * returns this, so the calls chain. The delegates are kept only until start() copies them to the
 * shared ScanActivityDelegate singleton and starts the activity.
 */
package com.eldedex.common;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.devilsen.czxing.view.ScanActivity;
import me.devilsen.czxing.view.ScanActivityDelegate;
import me.devilsen.czxing.view.ScanActivityDelegate.OnClickAlbumDelegate;
import me.devilsen.czxing.view.ScanActivityDelegate.OnScanDelegate;

/**
 * Collects the scan screen's options and callbacks; start() hands them to the scan screen and opens it.
 */
public class ScannerManager {
    private final Activity activity;
    /**
     * Created once, aimed at ScanActivity. Every setter writes into it, so calling a setter again
     * overwrites the earlier value.
     */
    private final Intent intent;
    /**
     * Null unless set. start() passes both delegates on as they are, null included.
     */
    private OnClickAlbumDelegate clickAlbumDelegate;
    private OnScanDelegate scanDelegate;

    public ScannerManager(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, ScanActivity.class);
    }

    public ScannerManager setMaskColor(int color) {
        intent.putExtra(ScanActivity.EXTRA_MASK_COLOR, color);
        return this;
    }

    public ScannerManager setBorderColor(int color) {
        intent.putExtra(ScanActivity.EXTRA_BORDER_COLOR, color);
        return this;
    }

    public ScannerManager setBorderSize(int size) {
        intent.putExtra(ScanActivity.EXTRA_BORDER_SIZE, size);
        return this;
    }

    public ScannerManager setCornerColor(int color) {
        intent.putExtra(ScanActivity.EXTRA_CORNER_COLOR, color);
        return this;
    }

    public ScannerManager setScanLineColors(List<Integer> colors) {
        // The colours are copied into a new ArrayList, the type putIntegerArrayListExtra takes.
        // The caller may therefore pass any List, and later changes to it do not reach the Intent.
        intent.putIntegerArrayListExtra(ScanActivity.EXTRA_SCAN_LINE_COLORS, new ArrayList<>(colors));
        return this;
    }

    public ScannerManager setScanMode(int mode) {
        intent.putExtra(ScanActivity.EXTRA_SCAN_MODE, mode);
        return this;
    }

    public ScannerManager setTitle(String title) {
        intent.putExtra(ScanActivity.EXTRA_TITLE, title);
        return this;
    }

    public ScannerManager setAlbumVisible(boolean visible) {
        intent.putExtra(ScanActivity.EXTRA_ALBUM_VISIBLE, visible);
        return this;
    }

    public ScannerManager setScanNotice(String notice) {
        intent.putExtra(ScanActivity.EXTRA_SCAN_NOTICE, notice);
        return this;
    }

    public ScannerManager setFlashLightOnText(String text) {
        intent.putExtra(ScanActivity.EXTRA_FLASH_ON_TEXT, text);
        return this;
    }

    public ScannerManager setFlashLightOffText(String text) {
        intent.putExtra(ScanActivity.EXTRA_FLASH_OFF_TEXT, text);
        return this;
    }

    public ScannerManager setFlashLightOnDrawable(int drawable) {
        intent.putExtra(ScanActivity.EXTRA_FLASH_ON_DRAWABLE, drawable);
        return this;
    }

    public ScannerManager setFlashLightOffDrawable(int drawable) {
        intent.putExtra(ScanActivity.EXTRA_FLASH_OFF_DRAWABLE, drawable);
        return this;
    }

    public ScannerManager setContinuousScan(boolean continuous) {
        intent.putExtra(ScanActivity.EXTRA_CONTINUOUS_SCAN, continuous);
        return this;
    }

    public ScannerManager setOnClickAlbumDelegate(OnClickAlbumDelegate delegate) {
        this.clickAlbumDelegate = delegate;
        return this;
    }

    public ScannerManager setOnScanResultDelegate(OnScanDelegate delegate) {
        this.scanDelegate = delegate;
        return this;
    }

    /**
     * The delegates go to the singleton before the activity starts, so the scan screen finds them
     * on launch. They replace any that another ScannerManager installed. Calling start() again
     * relaunches with the same extras.
     */
    public void start() {
        ScanActivityDelegate.getInstance().setOnClickAlbumDelegate(clickAlbumDelegate);
        ScanActivityDelegate.getInstance().setScanResultDelegate(scanDelegate);
        activity.startActivity(intent);
    }
}
