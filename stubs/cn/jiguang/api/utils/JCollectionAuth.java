// Stand-in for the JCore SDK's cn.jiguang.api.utils.JCollectionAuth (not served by any registry): the user's consent to the push SDK's data collection.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private static volatile boolean auth = true;

    /** Without consent (false) the push SDK does not start. */
    public static void setAuth(Context context, boolean enable) {
        auth = enable;
    }

    public static boolean isAuth() {
        return auth;
    }
}
