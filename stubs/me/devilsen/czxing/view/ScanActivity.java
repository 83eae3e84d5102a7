// Stand-in for czxing's camera scan screen (not served by any registry): a plain screen that decodes the picture
// file its intent names (EXTRA_FRAME_PATH) in place of a camera frame and hands the text to the OnScanDelegate.
package me.devilsen.czxing.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.devilsen.czxing.code.BarcodeReader;
import me.devilsen.czxing.code.CodeResult;

/**
 * Decodes the picture once each time the screen resumes, and if no code is found the screen stays
 * open without trying again, whereas the library's camera screen keeps decoding preview frames
 * until it finds a code.
 */
public class ScanActivity extends Activity {
    public static final String EXTRA_MASK_COLOR = "mask_color";
    public static final String EXTRA_BORDER_COLOR = "border_color";
    public static final String EXTRA_BORDER_SIZE = "border_size";
    /** Corner colour and scan mode are taken but unused: this plain screen draws no corners and has one mode. */
    public static final String EXTRA_CORNER_COLOR = "corner_color";
    public static final String EXTRA_SCAN_LINE_COLORS = "scan_line_colors";
    public static final String EXTRA_SCAN_MODE = "scan_mode";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ALBUM_VISIBLE = "album_visible";
    public static final String EXTRA_SCAN_NOTICE = "scan_notice";
    public static final String EXTRA_FLASH_ON_TEXT = "flash_on_text";
    public static final String EXTRA_FLASH_OFF_TEXT = "flash_off_text";
    public static final String EXTRA_FLASH_ON_DRAWABLE = "flash_on_drawable";
    public static final String EXTRA_FLASH_OFF_DRAWABLE = "flash_off_drawable";
    public static final String EXTRA_CONTINUOUS_SCAN = "continuous_scan";
    /** Path of the picture decoded in place of a camera frame. */
    public static final String EXTRA_FRAME_PATH = "frame_path";

    private boolean continuousScan;
    private boolean flashOn;
    private ImageView frameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        continuousScan = intent.getBooleanExtra(EXTRA_CONTINUOUS_SCAN, false);
        setTitle(intent.getStringExtra(EXTRA_TITLE));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(intent.getIntExtra(EXTRA_MASK_COLOR, 0));

        int borderSize = intent.getIntExtra(EXTRA_BORDER_SIZE, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameView = new ImageView(this);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(4, intent.getIntExtra(EXTRA_BORDER_COLOR, 0));
        frameView.setBackground(border);
        root.addView(frameView, new LinearLayout.LayoutParams(borderSize, borderSize));

        ArrayList<Integer> lineColors = intent.getIntegerArrayListExtra(EXTRA_SCAN_LINE_COLORS);
        if (lineColors != null && lineColors.size() > 1) {
            int[] colors = new int[lineColors.size()];
            for (int i = 0; i < colors.length; i++) colors[i] = lineColors.get(i);
            View line = new View(this);
            line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
            root.addView(line, new LinearLayout.LayoutParams(borderSize, 4));
        }

        TextView notice = new TextView(this);
        notice.setText(intent.getStringExtra(EXTRA_SCAN_NOTICE));
        root.addView(notice);

        Button flash = new Button(this);
        showFlash(flash);
        flash.setOnClickListener(v -> {
            try {
                CameraManager cameraManager = getSystemService(CameraManager.class);
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], !flashOn);
                flashOn = !flashOn;
                showFlash(flash);
            } catch (Exception e) {
                Log.e("ScanActivity", "flash: ", e);
            }
        });
        root.addView(flash);

        if (intent.getBooleanExtra(EXTRA_ALBUM_VISIBLE, false)) {
            ImageButton album = new ImageButton(this);
            album.setImageResource(android.R.drawable.ic_menu_gallery);
            album.setOnClickListener(v -> {
                ScanActivityDelegate.OnClickAlbumDelegate delegate = ScanActivityDelegate.getInstance().getOnClickAlbumDelegate();
                if (delegate != null) delegate.onClickAlbum(this);
            });
            root.addView(album);
        }
        setContentView(root);
    }

    private void showFlash(Button flash) {
        Intent intent = getIntent();
        flash.setText(intent.getStringExtra(flashOn ? EXTRA_FLASH_OFF_TEXT : EXTRA_FLASH_ON_TEXT));
        flash.setCompoundDrawablesWithIntrinsicBounds(0,
                intent.getIntExtra(flashOn ? EXTRA_FLASH_OFF_DRAWABLE : EXTRA_FLASH_ON_DRAWABLE, 0), 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picture stands in for the camera's next frame, decoded off the main thread as a frame would be.
        String path = getIntent().getStringExtra(EXTRA_FRAME_PATH);
        if (path == null) return;
        new Thread(() -> {
            Bitmap frame = readFrame(path);
            CodeResult result = frame == null ? null : BarcodeReader.getInstance().read(frame);
            runOnUiThread(() -> {
                frameView.setImageBitmap(frame);
                if (result != null) onScanResult(result);
            });
        }).start();
    }

    private static Bitmap readFrame(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("ScanActivity", "readFrame: ", e);
            return null;
        }
    }

    private void onScanResult(CodeResult result) {
        if (isFinishing()) return;
        ScanActivityDelegate.OnScanDelegate delegate = ScanActivityDelegate.getInstance().getScanResultDelegate();
        if (delegate != null) delegate.onScanResult(this, result.getText(), result.getFormat());
        if (!continuousScan) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScanActivityDelegate.OnClickAlbumDelegate delegate = ScanActivityDelegate.getInstance().getOnClickAlbumDelegate();
        if (resultCode == RESULT_OK && delegate != null) {
            delegate.onSelectData(requestCode, data);
            if (!continuousScan) finish();
        }
    }
}
