/*
 * Hosts a Cordova web app and passes native events into its page by running JavaScript functions
 * on the web engine. On create it shows a full-screen launch image, loads the start URL, registers
 * a logout receiver and a wifi-state receiver, and handles the launching intent two seconds later;
 * onNewIntent handles later intents the same way. Push payloads arrive either as intents, whose
 * JSON holds a nested n_extras JSON string, or as JSONObjects from MyReceiver once the first
 * onPageFinished message has registered this activity, and both paths end in sendNoticeToJs. The
 * launch image fades out 300 ms after that first page load, or 5 s after creation if no page load
 * has hidden it first. setupViews builds a four-page ViewPager guide with indicator dots, and it
 * must run before page callbacks reach selectDot.
 */
package cn.alrolix.sigercare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eldedex.common.plugins.jsbridge.jsBridgePlugin;
import com.eldedex.common.receiver.MyReceiver;
import com.eldedex.iotsdk.device.NetworkReceiver;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

import app.wificonfig.PluginTask;
import app.main.AppHelper;
import sdk.SdkInitializer;
import state.AppStateManager;

public class MainActivity extends CordovaActivity
        implements ViewPager.OnPageChangeListener, MyReceiver.MessageArrivedListener {

    /**
     * Keys read from the outer notification JSON, which handleNotificationIntent parses and
     * logNotificationClick logs.
     */
    public static final String KEY_MSG_ID = "msg_id";
    public static final String KEY_ROM_TYPE = "rom_type";
    public static final String KEY_N_TITLE = "n_title";
    public static final String KEY_N_CONTENT = "n_content";
    public static final String KEY_N_EXTRAS = "n_extras";

    /**
     * Keys read from the inner n_extras object, and also from live MyReceiver messages; each
     * missing key becomes an empty string.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MSGTYPE = "msgtype";
    public static final String KEY_CHILDTYPE = "childtype";
    public static final String KEY_OBJECTID = "objectid";
    public static final String KEY_CONTENT = "content";


    /**
     * Guide pages and their indicator dots; dots is indexed like pages and currentPage is the
     * index of the highlighted dot.
     */
    public View[] pages;
    public ImageView[] dots;
    public ViewGroup guideView;
    public ViewPager viewPager;
    public LinearLayout dotLayout;

    public View launchView;
    public AnimatorListenerAdapter launchAnimListener;
    public Handler handler;
    public int currentPage;
    /**
     * Calls system_signout in the page when the logout broadcast arrives; if appView or its engine
     * is not ready yet, the broadcast is dropped.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appView != null && appView.getEngine() != null) {
                String jsResult = "javascript:system_signout()";
                appView.getEngine().evaluateJavascript(jsResult, null);
            }
        }
    };
    public BroadcastReceiver networkReceiver;

    /**
     * Stays true until the first onPageFinished message, so the status-bar setup, listener
     * registration and launch fade happen once.
     */
    public boolean firstLoad = true;


    private void handleCreateIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Called two seconds after onCreate through the handler, with the intent captured at
        // creation time.
        Log.e(TAG, "onCreateIntent: ");
        handleNotificationIntent(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Hides the dots on the last page (index 3) and once a swipe from page 2 to page 3 is more
        // than 55% done; for example, an offset of 0.6 at position 2 hides them and 0.5 shows
        // them.
        if (3 == position || (2 == position && positionOffset > 0.55)) {
            dotLayout.setVisibility(View.INVISIBLE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves pre-built views instead of creating them, so each position always returns the same
     * View instance, added to and removed from the pager container.
     */
    public static class GuidePagerAdapter extends PagerAdapter {
        public View[] pages;

        public GuidePagerAdapter(View[] pages) {
            this.pages = pages;
        }
        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

    }

    /**
     * Fields are read here, but the JavaScript call is posted to the main-looper handler, so it
     * runs on the main thread whatever thread the receiver calls from.
     */
    @Override
    public void onMessageArrived(JSONObject notiMsg) {
        String childtype = notiMsg.optString(KEY_CHILDTYPE, "");
        String msgtype = notiMsg.optString(KEY_MSGTYPE, "");
        String objectid = notiMsg.optString(KEY_OBJECTID, "");
        String title = notiMsg.optString(KEY_TITLE, "");
        String content = notiMsg.optString(KEY_CONTENT, "");
        handler.post(() -> sendNoticeToJsDeferred(childtype, msgtype, objectid, title, content));
    }

    private void sendNoticeToJsDeferred(String childtype, String msgtype, String objectid, String title, String content){
        sendNoticeToJs(childtype, msgtype, objectid, title, content);
    }
    public final void sendNoticeToJs(String childtype, String msgtype, String objectid, String title, String content) {
        Log.e(TAG, "handNotification");
        // Every argument is escaped first, because a quote or line break in a push title or
        // content would otherwise end the JavaScript string literal.
        String jsResult = String.format("javascript:system_notice_msg('%s', '%s', '%s', '%s', '%s')",
                escapeJs(childtype), escapeJs(msgtype), escapeJs(objectid), escapeJs(title), escapeJs(content));
        appView.getEngine().evaluateJavascript(jsResult, null);
    }

    // Makes a value safe to place inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // The backslash is replaced first; doing it later would double the backslashes added for
        // quotes and line breaks, e.g. it's becomes it\'s and not it\\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    public final void initPlaceholder() {
        // Inflated without a parent; it appears only when setupViews adds it to the content view.
        guideView = (ViewGroup) getLayoutInflater().inflate(R.layout.guide, null);
        viewPager = guideView.findViewById(R.id.guide_pager);
        dotLayout = guideView.findViewById(R.id.guide_dots);
        // Plain placeholder pages, one colour each.
        int[] colors = {0xFF2163BA, 0xFF2EA05A, 0xFFE08A1E, 0xFF8E44AD};
        pages = new View[colors.length];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new View(this);
            pages[i].setBackgroundColor(colors[i]);
        }
        viewPager.setAdapter(new GuidePagerAdapter(pages));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards the result to whichever PluginTask is current; results arriving with no current
        // task are ignored.
        PluginTask task = PluginTask.getCurrent();
        if (task != null) {
            task.handleActivityResult(requestCode, resultCode);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags go on after super.onCreate, and the screen is kept on while this activity
        // is visible.
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        int uiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiFlags);

        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Push is initialised only once the user has agreed to the privacy policy; the default is
        // false, so fresh installs skip it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(jsBridgePlugin.USER_AGREED_TO_PRIVACY_POLICY, false)) {
            AppHelper.initPush(this);
        }
        registerReceiver(logoutReceiver, new IntentFilter(MyReceiver.REMOTE_NOTI_LOGOUT));
        SdkInitializer.init(getApplicationContext());
        AppStateManager.getInstance().setState(1);

        Bundle extras = getIntent().getExtras();
        // When the launcher asks to start in the background, the task moves behind other apps but
        // the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // appView exists after loadUrl, so the settings below come after it; the cast assumes the
        // engine's view is a WebView.
        loadUrl(launchUrl);
        ((WebView)appView.getView()).getSettings().setAllowFileAccess(true);
        ((WebView)appView.getView()).getSettings().setAllowUniversalAccessFromFileURLs (false);

        // Must be created before showLaunchView, which posts its 5 s hide through this handler.
        handler = new Handler(Looper.getMainLooper());
        showLaunchView();

        Log.e(TAG, "onCreate: ");
        Intent launchIntent = getIntent();
        handler.postDelayed(() -> handleCreateIntent(launchIntent), 2000);

        // Listens for four wifi actions: state, connection, supplicant state and network ids; it
        // is unregistered in onDestroy.
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//wifi连接上与否
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);//wifi当前连接
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(networkReceiver);
        // Clears the MyReceiver listener so messages stop reaching this destroyed activity.
        MyReceiver.setNotifyArrived(null);
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        if(firstLoad && "onPageFinished".equals(id)) {
            firstLoad = false;
            MyReceiver.setNotifyArrived(this);
            Resources res = getResources();
            // The height is converted from pixels to dp with rounding, e.g. 75 px at density 2.75
            // gives 27.27 + 0.5, which truncates to 27.
            int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
            if(statusBarHeightId != 0) {
                int height = res.getDimensionPixelSize(statusBarHeightId);
                float density = res.getDisplayMetrics().density;
                int realHeight = (int)(height / density + 0.5f);
                appView.getEngine().evaluateJavascript("javascript:window.statusBarHeight='"+realHeight+"px'", null);
                appView.getEngine().evaluateJavascript("javascript:window.localStorage['statusBarHeight']='"+realHeight+"px'", null);
            }
            if(launchView != null && handler != null) {
                // Fade starts 300 ms after the first page load; hideLaunchView ignores a second
                // request from the 5 s timeout.
                handler.postDelayed(this::hideLaunchView, 300);
            }

        }
        return super.onMessage(id, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        Log.e(TAG, "onNewIntent: ");
        handleNotificationIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request 1 has no further effect here; with a cancelled request the result arrays are
            // empty, so the length is checked first.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                return;
            }
            case 2: {
                // Request code 2 is forwarded to the current PluginTask, if any.
                PluginTask task = PluginTask.getCurrent();
                if (task != null) {
                    task.onResult(requestCode);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The flag is cleared before super.onResume, so plugins resumed by Cordova already see it
        // false.
        jsBridgePlugin.waitForResume = false;
        super.onResume();
        MyReceiver.stopRingtone();

    }

    public final void handleNotificationIntent(Intent intent) {
        // A data URI takes priority; the JMessageExtra extra is read only when there is no data or
        // it is empty.
        String content = null;
        if (intent.getData() != null) {
            content = intent.getData().toString();
        }
        if(TextUtils.isEmpty(content) && intent.getExtras() != null) {
            content = intent.getExtras().getString("JMessageExtra");
        }
        Log.w(TAG, "msg content is " + content);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            String notiExtra = jsonObject.optString(KEY_N_EXTRAS);
            // n_extras is a JSON string inside the JSON; if it is missing, optString gives "" and
            // this parse throws, which is caught below and logged.
            JSONObject extraJson = new JSONObject(notiExtra);
            String childtype = extraJson.optString(KEY_CHILDTYPE, "");
            String msgtype = extraJson.optString(KEY_MSGTYPE, "");
            String objectid = extraJson.optString(KEY_OBJECTID, "");
            String title = extraJson.optString(KEY_TITLE, "");
            String icontent = extraJson.optString(KEY_CONTENT, "");
            sendNoticeToJs(childtype, msgtype, objectid, title, icontent);
            logNotificationClick(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "parse notification error", e);
        }

    }

    public final synchronized void hideLaunchView() {
        // A non-null listener means a fade is already running, so repeated calls start no second
        // animation; once it ends both fields are null and later calls do nothing.
        if (launchView != null && launchAnimListener == null) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(launchView, "alpha", 1f, 0f);
            alphaAnim.setDuration(300L);
            alphaAnim.addListener(launchAnimListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ((ViewGroup) launchView.getParent()).removeView(launchView);
                    launchView = null;
                    launchAnimListener = null;
                }
            });
            alphaAnim.start();
        }
    }

    public final void initDots() {
        // Assumes dotLayout has at least four ImageView children, in page order.
        dots = new ImageView[4];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (ImageView) dotLayout.getChildAt(i);
        }
        currentPage = 0;
        // Only the first dot is set to the rectangle; the others keep the images from the layout.
        dots[0].setImageResource(R.drawable.ic_rect_dot);
    }

    public final void setupViews() {
        initPlaceholder();
        initDots();
        viewPager.addOnPageChangeListener(this);
        ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).addView(guideView);

    }

    public final void showLaunchView() {
        ImageView view = new ImageView(this);
        // Added straight to the decor view, so it covers the web view until hideLaunchView removes
        // it.
        view.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageResource(R.drawable.launch);
        launchView = view;
        ((ViewGroup) getWindow().getDecorView()).addView(launchView);
        // Fallback hide in case onPageFinished never arrives.
        handler.postDelayed(() -> hideLaunchView(), 5000);
    }

    public final void logNotificationClick(JSONObject extras) {
        String msgId = extras.optString(KEY_MSG_ID);
        // A missing rom_type gives 0, which getPlatformName maps to its default name.
        byte romType = (byte)extras.optInt(KEY_ROM_TYPE);
        String title = extras.optString(KEY_N_TITLE);
        String content = extras.optString(KEY_N_CONTENT);
        String miscExtra = extras.optString(KEY_N_EXTRAS);
        String platform = getPlatformName(romType);
        String msg = "msgId:" + msgId + "\n"
                + "title:" + title + "\n"
                + "content:" + content + "\n"
                + "extras:" + miscExtra + "\n"
                + "platform:" + platform;
        Log.e(TAG, "handNotiClick: " + msg);

    }

    /**
     * Codes 1 to 6 and 8 map to fixed names; 7, 0 and every other value fall through to the
     * default.
     */
    public static String getPlatformName(byte romType) {
        switch (romType) {
            case 1:
                return "xiaomi";
            case 2:
                return "huawei";
            case 3:
                return "meizu";
            case 4:
                return "oppo";
            case 5:
                return "vivo";
            case 6:
                return "asus";
            case 8:
                return "fcm";
        }
        return "jpush";
    }

    public final void selectDot(int position) {
        // Out-of-range positions and reselecting the current page are ignored; otherwise the new
        // dot gets the rectangle, the old one the circle, and currentPage moves.
        if (position >= 0 && position <= dots.length - 1 && currentPage != position) {
            dots[position].setImageDrawable(null);
            dots[position].setImageResource(R.drawable.ic_rect_dot);
            dots[currentPage].setImageDrawable(null);
            dots[currentPage].setImageResource(R.drawable.ic_circle_dot);
            currentPage = position;
        }
    }

}
