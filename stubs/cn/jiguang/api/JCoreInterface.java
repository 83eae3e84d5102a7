// Stand-in for the JCore SDK's cn.jiguang.api.JCoreInterface (not served by any registry): the push core's switches.
package cn.jiguang.api;

import android.content.Context;

public class JCoreInterface {

    private static volatile boolean wakeEnable = true;

    /** Whether the push core may wake other apps' push services; read when the SDK starts. */
    public static void setWakeEnable(Context context, boolean enable) {
        wakeEnable = enable;
    }

    public static boolean isWakeEnable() {
        return wakeEnable;
    }
}
