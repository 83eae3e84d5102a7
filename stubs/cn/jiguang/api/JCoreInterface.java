// Stand-in for the JCore SDK's cn.jiguang.api.JCoreInterface (not served by any registry): the push core's switches.
package cn.jiguang.api;

import android.content.Context;

public class JCoreInterface {

    /** Whether the push core may wake other apps' push services: this stand-in wakes none. */
    public static void setWakeEnable(Context context, boolean enable) {
    }
}
