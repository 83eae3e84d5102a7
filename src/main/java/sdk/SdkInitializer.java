package sdk;

import android.content.Context;

import cn.alrolix.sigercare.wxapi.WXEntryActivity;
import data.LocalStore;

/**
 * Sets up, from the application context, what the bridge's jobs need: the WeChat API that login
 * uses and the local store. Both keep what they set up, so calling this again changes nothing.
 */
public class SdkInitializer {
    public static void init(Context context) {
        WXEntryActivity.initApi(context);
        LocalStore.init(context);
    }
}
