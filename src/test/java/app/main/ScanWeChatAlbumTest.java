/*
 * Drives the bridge actions startScanCode, thirdPartyLogin with the WeChat channel, socialShare
 * and saveToPhotoAlbum from a freshly launched MainActivity. It also calls ScanUtils.scanImageUri
 * directly, and checks the JSON code, data or status that each answer carries. Native graphics
 * mode runs real Bitmap drawing and PNG encoding, so the files qrPicture writes hold genuine
 * pixels for the decoders, and the scan, album and save tests all build on them. The login test
 * replaces the static WXEntryActivity.api with a recording proxy and puts the original back in
 * finally, because that field outlives the test.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.alrolix.sigercare.MainActivity;
import cn.alrolix.sigercare.R;
import cn.alrolix.sigercare.wxapi.WXEntryActivity;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.devilsen.czxing.view.ScanActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;

import testutil.Bridge;

/** startScanCode, thirdPartyLogin (WeChat), socialShare and saveToPhotoAlbum through the bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanWeChatAlbumTest {

    /**
     * Renders text as a QR code and stores it as cacheDir/qr.png; every call writes the same file,
     * so a second call replaces the first picture.
     */
    private static File qrPicture(MainActivity activity, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        // The bitmap takes the matrix's own size rather than 240, since the encoder may return a
        // larger matrix when the code needs more modules.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // A set bit is a dark module, so the picture is black modules on a white ground.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The name matters beyond this method: the save test expects "qr.png" as the display name
        // in the album.
        File file = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect and decoding sees exactly the
            // painted modules.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * With camera permission granted and one camera registered, startScanCode should open
     * ScanActivity. The test starts that screen itself from the recorded intent, adding a frame
     * path extra, and expects the pending bridge call to answer code 200 with the decoded text
     * while the scan screen finishes.
     */
    @Test
    public void startScanCodeAnswersTheTextOfTheQrCodeTheCameraSees() throws Exception {
        MainActivity activity = Bridge.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        Bridge.Results results = Bridge.call(activity, "startScanCode", "[]");
        // Robolectric only records started intents; nothing runs until the activity is built
        // below.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // the picture stands in for the camera's frame
        scan.putExtra(ScanActivity.EXTRA_FRAME_PATH, qrPicture(activity, "sigercare:device:42").getPath());
        // setup() drives the screen through create, start and resume, and the asserts below need
        // the answer and the finishing state to exist once it returns.
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();

        JSONObject answer = results.json(0);
        assertEquals(200, answer.getInt("code"));
        assertEquals("sigercare:device:42", answer.getString("data"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Same permission as above but no camera registered: the action must show the
     * no_camera_detected dialog, start nothing and leave the call unanswered.
     */
    @Test
    public void startScanCodeWithoutCameraShowsTheDialogAndAnswersNothing() {
        MainActivity activity = Bridge.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Bridge.Results results = Bridge.call(activity, "startScanCode", "[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_camera_detected), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Up to 300 ms are allowed for an answer; the list must stay empty.
        assertTrue(results.await(1, 300).isEmpty());
    }

    /**
     * Writes a blank white PNG and a QR picture and hands both to scanImageUri in turn. Only the
     * QR picture may reach the callback, so the list is exactly ["album:7"], and the blank picture
     * adds no entry, not even a null one.
     */
    @Test
    public void aPickedPictureAnswersItsCodeAndOneWithoutACodeNothing() throws Exception {
        MainActivity activity = Bridge.launch();
        File plain = new File(activity.getCacheDir(), "plain.png");
        Bitmap white = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(plain)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album: a picture's uri names its file.
        ShadowContentResolver.registerProviderInternal("album", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{uri.getPath()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        List<String> answers = new ArrayList<>();
        for (File picture : new File[]{plain, qrPicture(activity, "album:7")}) {
            ScanUtils.scanImageUri(activity.getContentResolver(), new Intent().setData(Uri.parse("content://album" + picture.getPath())),
                    (screen, text, type) -> answers.add(text));
        }
        assertEquals(List.of("album:7"), answers);
    }

    /** An answer as WeChat sends it to the app's WXEntryActivity. */
    private static Intent fromWeChat(SendAuth.Resp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields, errCode, state and code among them, into the
        // intent's extras.
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // The CHECK_SUM value is computed from the same content string, SDK_INT and package as the
        // neighbouring extras, so changing one of them means changing it in both places.
        return new Intent().putExtras(bundle)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM,
                        com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    /**
     * Each pass asks the page's thirdPartyLogin to send an auth request and checks that the
     * request's state is WXEntryActivity.nonce. It then delivers a scripted response and checks
     * the code the page gets. Only pass 0, a success with the right state, carries data.code.
     */
    @Test
    public void thirdPartyLoginWithWeChatAnswersWhatWeChatAnswers() throws Exception {
        MainActivity activity = Bridge.launch();
        IWXAPI api = WXEntryActivity.api;
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        // The proxy forwards every call to the saved api, so the app keeps working, and records
        // each sendReq argument; the list is polled from the test thread below, hence a
        // thread-safe list.
        WXEntryActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
                    return method.invoke(api, args);
                });
        try {
            // WeChat's errCode and state, and the code the page gets
            Object[][] answers = {{0, WXEntryActivity.nonce, 200}, {0, "forged", -9}, {-2, WXEntryActivity.nonce, -1},
                    {-4, WXEntryActivity.nonce, -2}};
            for (int i = 0; i < answers.length; i++) {
                Bridge.Results results = Bridge.call(activity, "thirdPartyLogin", "[{\"channelId\":\"WeChat\"}]");
                // Waits up to 5 s until request i is recorded; on pass 2, for example, it waits
                // until three requests are in the list.
                for (long end = System.currentTimeMillis() + 5000; sent.size() <= i && System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                }
                // Every request must carry the nonce. Pass 1 answers with the state "forged", and
                // the expected -9 shows that a state mismatch is refused even with errCode 0.
                assertEquals(WXEntryActivity.nonce, ((SendAuth.Req) sent.get(i)).state);

                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = (int) answers[i][0];
                resp.state = (String) answers[i][1];
                resp.code = "code" + i;
                // Even passes (0 and 2) start a new WXEntryActivity with the response intent. Odd
                // passes (1 and 3) deliver it through newIntent to one already set up, so both
                // entry routes are covered.
                if (i % 2 == 0) {
                    Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup();
                } else {
                    // WeChat answers an entry screen that is still open
                    Robolectric.buildActivity(WXEntryActivity.class).setup().newIntent(fromWeChat(resp));
                }
                JSONObject answer = results.json(0);
                assertEquals(answers[i][2], answer.getInt("code"));
                // For passes other than 0 the answer must have no data at all, because a data
                // object there would either yield a code or throw.
                assertEquals(i == 0 ? "code0" : null, answer.has("data") ? answer.getJSONObject("data").getString("code") : null);
            }
        } finally {
            WXEntryActivity.api = api;
        }
    }

    /**
     * A share request with a type but no image must answer with an ERROR status and the message
     * "image isEmpty".
     */
    @Test
    public void socialShareWithoutImageAnswersItsError() {
        MainActivity activity = Bridge.launch();
        Bridge.Results results = Bridge.call(activity, "socialShare", "[{\"type\":\"wechat\"}]");
        // getStatus gives the status as an int, hence the comparison with ERROR.ordinal().
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.await(1, 1000).get(0).getStatus());
        assertEquals("image isEmpty", results.text(0));
    }

    @Test
    public void saveToPhotoAlbumPutsThePictureInTheAlbum() throws Exception {
        MainActivity activity = Bridge.launch();
        File picture = qrPicture(activity, "album");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The shadow resolver numbers inserts from this counter, and the test expects the single
        // insert to get the uri EXTERNAL_CONTENT_URI/1, the one the output stream is registered
        // for.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Whatever the action writes to that uri's output stream collects in stored.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);

        Bridge.Results results = Bridge.call(activity, "saveToPhotoAlbum", "[\"" + picture.getPath() + "\"]");
        assertEquals(200, results.json(0).getInt("code"));
        List<ShadowContentResolver.InsertStatement> rows = resolver.getInsertStatements();
        // Exactly one row is inserted: into the external images table, named after the source
        // file, with a PNG MIME type.
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        ContentValues values = rows.get(0).getContentValues();
        assertEquals("qr.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The bytes written to the album must match the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), stored.toByteArray());
    }
}
