// Stand-in for the JPush SDK's cn.jpush.android.service.JCommonService (not served by any registry): the push service the app subclasses and declares (action "cn.jiguang.user.service.action"); init starts it.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
