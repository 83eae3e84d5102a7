/*
 * Connects a Cordova plugin to the WeChat Open SDK for WeChat login and image sharing. The static
 * fields api, callbackContext and nonce are shared between the static entry points the plugin
 * calls and the activity instance that WeChat launches to deliver a response. login stores the
 * callback and sends an auth request carrying nonce as its state. WeChat then starts this
 * activity, where onCreate or onNewIntent hands the intent to handleIntent, which calls onResp.
 * onResp checks the state, maps the SDK error code to a result code, reports it through the
 * callback and finishes. initApi must have run before login, which uses api directly.
 */
package cn.alrolix.sigercare.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import app.main.ConfigConstants;
import util.ResultFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Callback of the pending request; login sets it, onResp reads it, and only the ERR_OK path
     * sets it back to null.
     */
    public static CallbackContext callbackContext;
    /**
     * Shared SDK handle; null until initApi runs.
     */
    public static IWXAPI api;
    // Random state value sent with the auth request and checked on the response
    public static final String nonce = String.valueOf(new SecureRandom().nextDouble());

    /**
     * Returns early once api exists, so the app is registered and the receiver added only once per
     * process. Both use the application context so they outlive any activity. The receiver
     * registers the app again whenever WeChat broadcasts its refresh action.
     */
    public static void initApi(Context androidContext) {
        if (null != api) return;

        api = WXAPIFactory.createWXAPI(androidContext.getApplicationContext(), ConfigConstants.WECHAT_APP_ID, true);
        api.registerApp(ConfigConstants.WECHAT_APP_ID);

        // 将该app注册到微信
        androidContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getApi().registerApp(ConfigConstants.WECHAT_APP_ID);
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    public static boolean isWeChatInstalled(Context androidContext) {
        // Builds a separate API with a null app id and signature checking off only to query
        // installation, leaving the shared api untouched.
        return WXAPIFactory.createWXAPI(androidContext.getApplicationContext(), null, false).isWXAppInstalled();
    }

    public static IWXAPI getApi() {
        return api;
    }

    public static void shareImage(Context androidContext, String base64) {
        byte[] bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        WXImageObject imgObj = new WXImageObject();                 // Init WeChat Image Object
        imgObj.imageData = bytes;                                   // Set Image byte array

        WXMediaMessage msg = new WXMediaMessage(imgObj);

        // The thumbnail's longer side becomes 150 and the other is scaled to match, e.g. 2000x1000
        // gives 150x75. Math.max keeps the short side at least 1, e.g. 3000x10 gives 10*150/3000 =
        // 0, which becomes 1.
        if (bytes.length > 32 * 1024) {                             // Large images get a scaled-down thumbnail
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Bitmap thumb;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                thumb = Bitmap.createScaledBitmap(bitmap, 150, Math.max(1, bitmap.getHeight() * 150 / bitmap.getWidth()), true);
            } else {
                thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 150 / bitmap.getHeight()), 150, true);
            }
            // createScaledBitmap may return the same object when the size already matches, so the
            // source is recycled only when it differs, keeping thumb usable for compression.
            if (thumb != bitmap) bitmap.recycle();

            // Passing true makes toPngBytes recycle thumb once it has been encoded.
            msg.thumbData = toPngBytes(thumb, true);         // set msg's thumbnail
        } else {
            // Images of at most 32 KiB reuse their own bytes as the thumbnail.
            msg.thumbData = bytes;             // set msg's thumbnail
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();        // Init WeChat msg request

        req.transaction = "ShareImage";                             // Mark a message
        req.message = msg;

        // Creates its own API instance, so sharing does not depend on initApi and never reports
        // through callbackContext.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(androidContext.getApplicationContext(), ConfigConstants.WECHAT_APP_ID, true);
        msgApi.sendReq(req);                                        // Try send message to WeChat
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreates api if WeChat starts this activity in a process where the static state is
        // gone.
        initApi(this);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Without a pending callback there is nothing to report, so the activity just closes.
        if (null == callbackContext) {
            Log.e("WXEntryActivity", "onResp: null == mCallbackContext");
            finish();
            return;
        }

        // Stays -20 for ERR_UNSUPPORT and for any code not matched below.
        int result = -20;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:                           // success
                int type = resp.getType();
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {        // auth response
                    String code = ((SendAuth.Resp) resp).code;
                    // The state must equal the nonce sent by login; on a mismatch the code is
                    // discarded and -9 is reported.
                    if (!((SendAuth.Resp) resp).state.equals(nonce)) {
                        callbackContext.success(ResultFactory.build(-9, "被劫持啦？"));
                        finish();
                        return;
                    }

                    JSONObject data = new JSONObject();
                    try {
                        data.put("code", code);
                    } catch (JSONException e) {
                        // If put fails, the success result is still sent, without a code.
                        e.printStackTrace();
                    }
                    callbackContext.success(ResultFactory.buildWithData(200, "微信登录成功", data));
                }
                // A successful response of any other type, such as a share, ends here without
                // calling the callback.
                callbackContext = null;
                finish();
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:                  // user cancelled
                result = -1;
                callbackContext.success(ResultFactory.build(result, "您已取消"));
                finish();
                return;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:                  // auth denied
                result = -2;
                callbackContext.success(ResultFactory.build(result, "您已拒绝"));
                finish();
                return;
            case BaseResp.ErrCode.ERR_UNSUPPORT:                    // unsupported
                callbackContext.success(ResultFactory.build(result, "不支持"));
                finish();
                return;
            case BaseResp.ErrCode.ERR_BAN:                          // signature mismatch
                result = -6;
                callbackContext.success(ResultFactory.build(result, "签名不一致"));
                finish();
                return;
        }
        callbackContext.success(ResultFactory.build(result, "未知错误"));
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Stores the callback before sending, so onResp can find it when WeChat answers.
     */
    public static void login(CallbackContext callbackContext) {
        WXEntryActivity.callbackContext = callbackContext;

        // send oauth request
        final SendAuth.Req wechatRequest = new SendAuth.Req();
        wechatRequest.scope = "snsapi_userinfo";
        wechatRequest.state = nonce;
        api.sendReq(wechatRequest);
    }

    public static byte[] toPngBytes(Bitmap input, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // PNG is lossless, so the quality value 100 does not affect the output.
        input.compress(format, 100, output);

        // Recycling happens only after compress has read the pixels.
        if (needRecycle) input.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
