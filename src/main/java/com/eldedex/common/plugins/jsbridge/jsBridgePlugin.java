/*
 * Cordova plugin that takes named actions from the web page and serves each one through a
 * CallbackContext. Most actions parse the first JSON argument and hand it to a helper: Wi-Fi and
 * device-AP provisioning tasks, UDP and CoAP helpers, local message and config storage, ringtones,
 * the clipboard, the scanner, settings screens and permission prompts. Slow work runs on Cordova's
 * thread pool, and the reply comes from that thread or from a later callback. Page loads and file
 * loads that must wait for the page record pending state in fields; onMessage completes or runs
 * that state when the web view reports onPageFinished.
 */
package com.eldedex.common.plugins.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.wificonfig.ConfigDeviceApTask;
import app.wificonfig.ConfigWifiTask;
import app.wificonfig.PluginTask;
import app.wificonfig.ScanWifiBleTask;
import wificonfig.UdpHelper;

import com.eldedex.common.receiver.MyReceiver;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import me.devilsen.czxing.code.BarcodeFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.main.AppHelper;
import app.main.ScanUtils;

import data.LocalStore;

import util.NetUtil;
import util.ResultFactory;
import util.UpdateChecker;
import util.WifiHelper;

import state.AppStateManager;

import coap.CoapHelper;

public class jsBridgePlugin extends CordovaPlugin {

  /**
   * Preference key under which userAgreedToPrivacyPolicy stores true in the default shared
   * preferences.
   */
  public static final String USER_AGREED_TO_PRIVACY_POLICY = "UserAgreedToPrivacyPolicy";
  public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1139;
  /**
   * Request code that getLocationEnabled passes to requestPermission and then checks in its
   * permission callback.
   */
  public static final int REQUEST_CODE_LOCATION_ENABLED = 1144;

  /**
   * Static, so a tone started by playSystemRingtone can be stopped by stopSystemRingtone or
   * replaced by a later play, even from another plugin instance.
   */
  public static Ringtone ringtone;

  /**
   * Polled by the background loop in changeWifi: that loop sets it to true and keeps sleeping
   * until it becomes false again.
   */
  public static boolean waitForResume = true;

  /**
   * Set only by loadUrl for file paths; onMessage resolves pendingCallback once a finished page
   * URL starts with this prefix, then clears both fields.
   */
  public String pendingFileUrl;
  public CallbackContext pendingCallback;

  /**
   * One-shot action that onMessage runs on the next onPageFinished and then clears; loadUrl sets
   * it to clear the web view history after navigation.
   */
  public Runnable pendingTask;
  public static int JPUSHID = 1;
  public static String aliasName = "";

  /**
   * Shared reply for checkUpdate: a non-empty url succeeds with code 200 and the url, while a null
   * or empty url fails with code -1 and a fixed message. The JSON puts are caught only so the
   * reply is still sent.
   */
  private void replyDownloadResult(CallbackContext callbackContext, String url) {
    JSONObject result = new JSONObject();
    if (!TextUtils.isEmpty(url)) {
      try {
        result.put("code", 200).put("url", url);
      } catch (JSONException e) {
        Log.e(getClass().getSimpleName(), "put long: ", e);
      }
      callbackContext.success(result);
    } else {
      try {
        result.put("code", -1).put("msg", "控制模型下载失败，请联系管理员");
      } catch (JSONException e) {
        Log.e(getClass().getSimpleName(), "put long: ", e);
      }
      callbackContext.error(result);
    }
  }


  /**
   * Dispatches on the action name. A missing or non-object first argument makes
   * args.getJSONObject(0) throw JSONException, which Cordova turns into an error. Returning false
   * for an unknown action lets Cordova report it as invalid. A few actions get the raw array or
   * null because they read args their own way or take no input.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    throws JSONException {
    if (action.equals("listDeviceAp")) {
      listDeviceAp(args.getJSONObject(0), callbackContext);
    }else if (action.equals("connectDeviceAp")) {
      connectDeviceAp(args.getJSONObject(0), callbackContext);
    } else if (action.equals("connectWifi")) {
      this.connectWifi(args.getJSONObject(0), callbackContext);
    } else if (action.equals("manualConnectDeviceAp")) {
      this.manualConnectDeviceAp(args.getJSONObject(0), callbackContext);
    } else if (action.equals("toDevice")) {
      this.toDevice(args.getJSONObject(0), callbackContext);
    } else if (action.equals("toCloud")) {
      this.toCloud(args.getJSONObject(0), callbackContext);
    } else if (action.equals("registerCallback")) {
      this.registerCallback(args.getJSONObject(0), callbackContext);
    } else if (action.equals("unregisterCallback")) {
      this.unregisterCallback(args.getJSONObject(0), callbackContext);
    } else if (action.equals("loadUserDevice")) {
      this.loadUserDevice(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getDeviceIp")) {
      this.getDeviceIp(args.getJSONObject(0), callbackContext);
    } else if (action.equals("checkUpdate")) {
      this.checkUpdate(args.getJSONObject(0), callbackContext);
    } else if (action.equals("sendUdpMessage")) {
      this.sendUdpMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("receiveUdpMessage")) {
      this.receiveUdpMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("closeUdp")) {
      this.closeUdp(args.getJSONObject(0), callbackContext);
    } else if (action.equals("onUdpError")) {
      this.onUdpError(args.getJSONObject(0), callbackContext);
    } else if (action.equals("createUdpSocket")) {
      this.createUdpSocket(args.getJSONObject(0), callbackContext);
    } else if (action.equals("requestCoap")) {
      this.requestCoap(args.getJSONObject(0), callbackContext);
    } else if (action.equals("onCoap")) {
      this.onCoap(args.getJSONObject(0), callbackContext);
    } else if (action.equals("endCoap")) {
      this.endCoap(args.getJSONObject(0), callbackContext);
    } else if (action.equals("closeCoap")) {
      this.closeCoap(args.getJSONObject(0), callbackContext);
    } else if (action.equals("changeWifi")) {
      this.changeWifi(args.getJSONObject(0), callbackContext);
    } else if (action.equals("hasNewMessage")) {
      this.hasNewMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getMessage")) {
      this.getMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("readMessage")) {
      this.readMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("delMessage")) {
      this.delMessage(args.getJSONObject(0), callbackContext);
    } else if (action.equals("setAlias")) {
      this.setAlias(args.getJSONObject(0), callbackContext);
    } else if (action.equals("copyToClip")) {
      this.copyToClip(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getConfig")) {
      this.getConfig(args.getJSONObject(0), callbackContext);
    } else if (action.equals("updateConfig")) {
      this.updateConfig(args.getJSONObject(0), callbackContext);
    } else if (action.equals("thirdPartyLogin")) {
      this.thirdPartyLogin(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getSystemRingtones")) {
      this.getSystemRingtones(args.getJSONObject(0), callbackContext);
    } else if (action.equals("playSystemRingtone")) {
      this.playSystemRingtone(args.getJSONObject(0), callbackContext);
    } else if (action.equals("stopSystemRingtone")) {
      this.stopSystemRingtone(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getCurrentWiFiSSID")) {
      this.getCurrentWiFiSSID(null, callbackContext);
    } else if (action.equals("getBleState")) {
      this.getBleState(null, callbackContext);
    } else if (action.equals("openSettings")) {
      this.openSettings(args, callbackContext);
    } else if (action.equals("socialShare")) {
      this.socialShare(args.getJSONObject(0), callbackContext);
    } else if (action.equals("logout")) {
      this.logout(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getAppVersion")) {
      this.getAppVersion(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getLocationEnabled")) {
      this.getLocationEnabled(args.getJSONObject(0), callbackContext);
    } else if (action.equals("openLocationSettings")) {
      this.openLocationSettings(args.getJSONObject(0), callbackContext);
    } else if (action.equals("userAgreedToPrivacyPolicy")) {
      this.userAgreedToPrivacyPolicy(null, callbackContext);
    } else if (action.equals("exitApp")) {
      this.exitApp(args.getJSONObject(0), callbackContext);
    } else if (action.equals("getInstalledApplications")) {
      this.getInstalledApplications(args, callbackContext);
    } else if (action.equals("startScanCode")) {
      this.startScanCode(args, callbackContext);
    } else if (action.equals("getStatusBarHeight")) {
      this.getStatusBarHeight(args, callbackContext);
    } else if (action.equals("setLanguage")) {
      this.setLanguage(args, callbackContext);
    } else if (action.equals("loadUrl")) {
      this.loadUrl(args, callbackContext);
    } else if (action.equals("getWiFiEnabled")) {
      this.getWifiEnabled(args, callbackContext);
    } else if (action.equals("stopConfig")) {
      this.stopConfig(args, callbackContext);
    }else if (action.equals("saveToPhotoAlbum")) {
      this.saveToPhotoAlbum(args, callbackContext);
    } else {
      // other action
      return false;
    }
    return true;
  }

  /**
   * Saves the image at args[0] to the album and replies with code 200. Before Android Q it needs
   * WRITE_EXTERNAL_STORAGE. If that permission is missing, the save is deferred to the permission
   * result.
   */
  public final void saveToPhotoAlbum(final JSONArray args, final CallbackContext callbackContext) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String url = args.optString(0);
        NetUtil.saveToAlbum(cordova.getActivity(), url);
        callbackContext.success(ResultFactory.message(200, ""));
      } else {
        // The activity is held weakly so the pending permission callback does not keep it alive;
        // it may be null by the time the result arrives.
        WeakReference<Activity> activityRef = new WeakReference<>(cordova.getActivity());
        // A throwaway plugin receives the permission result, so this class needs no
        // onRequestPermissionResult override and each request keeps its own args and callback.
        CordovaPlugin plugin = new CordovaPlugin() {

          @Override
          public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Ignores results for any request other than the one issued below with the same code.
            if (1123 != requestCode) {
              return;
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              String url = args.optString(0);
              NetUtil.saveToAlbum(activityRef.get(), url);
              callbackContext.success(ResultFactory.message(200, ""));
            } else {
              callbackContext.error(ResultFactory.message(-1, "没有权限"));
            }
          }
        };
        cordova.requestPermission(plugin, 1123,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
    } else {
      // On Q and later no storage permission is requested before saving.
      String url = args.optString(0);
      NetUtil.saveToAlbum(cordova.getActivity(),url);
      callbackContext.success(ResultFactory.message(200,""));
    }
  }



  /**
   * Stops the provisioning or scan task that PluginTask holds as current and cancels its future.
   * Sends no reply, and does nothing when no task is current.
   */
  public final void stopConfig(final JSONArray args, final CallbackContext callbackContext) {
    final PluginTask task = PluginTask.getCurrent();
    if (task != null) {
      task.stop();
      task.cancelFuture();
    }
  }

  public final void getWifiEnabled(final JSONArray args, final CallbackContext callbackContext) {
    Activity activity = cordova.getActivity();
    WifiManager wifiManager = activity.getSystemService(WifiManager.class);
    boolean enabled = wifiManager.isWifiEnabled();
    // Replies with code 200 plus the adapter's on/off state; this does not check whether a network
    // is connected.
    callbackContext.success(ResultFactory.withBoolean(200,"",enabled));
  }

  /**
   * Replies with the status bar height in dp, rounded to nearest. Example: 75 px at density 2.75
   * gives 27.27 + 0.5 = 27.77, truncated to 27. If the platform dimen is not found, the reply is
   * an error.
   */
  public final void getStatusBarHeight(final JSONArray args, final CallbackContext callbackContext) {
    Activity activity = cordova.getActivity();
    Resources resources = activity.getResources();
    // getIdentifier returns 0 when the android:dimen/status_bar_height resource does not exist,
    // which the next line checks.
    int resourceId = resources.getIdentifier("status_bar_height", "dimen","android");
    if (resourceId != 0) {
      int height = resources.getDimensionPixelSize(resourceId);
      float density = resources.getDisplayMetrics().density;
      callbackContext.success(ResultFactory.withInt(200,"",(int) (height / density + 0.5f)));
    } else {
      callbackContext.error("没获取到状态栏的高度");
    }
  }


  /**
   * Navigates the web view in one of four ways. With no object argument it loads the start URL.
   * With an empty url it loads the start URL with params appended. A url starting with http is
   * loaded as is. Anything else is loaded as a file. Only the file case replies, and it does so
   * from onMessage once that page has finished.
   */
  public final void loadUrl(JSONArray args, CallbackContext callbackContext) {
    JSONObject arg = args.optJSONObject(0);
    if (arg == null) {
      webView.loadUrlIntoView(Config.getStartUrl(), false);
      // The history is cleared after the load finishes rather than now, otherwise the new page
      // would still sit on top of the old entries.
      this.pendingTask = this::clearHistoryOnStart;
      return;
    }
    String path = arg.optString("url");
    String params = arg.optString("params");
    if (TextUtils.isEmpty(path)) {
      // params is appended as raw text to the start URL, so it must already carry its own
      // separator, for example "?id=3".
      Log.e("TAG", "loadUrl: "+Config.getStartUrl() + params );
      webView.loadUrlIntoView(Config.getStartUrl() + params, false);
      this.pendingTask = this::clearHistoryOnLoad;
    } else {
      if (path.startsWith("http")) {
        // 网址
        webView.loadUrlIntoView(path, false);
      } else {
        // 文件路径
        this.pendingFileUrl = "file://" + path;
        // The callback is kept open until onMessage sees a finished page whose URL starts with
        // pendingFileUrl. A second file load before then overwrites both fields, and the first
        // callback never gets a reply.
        this.pendingCallback = callbackContext;
        webView.loadUrlIntoView("file://" + path, false);
      }

    }
  }

  private void clearHistoryOnStart() {
    webView.clearHistory();
  }


  private void clearHistoryOnLoad() {
    webView.clearHistory();
  }

  /**
   * Passes the language string in args[0] to MyReceiver and replies with code 200; optString
   * yields an empty string when the argument is missing.
   */
  public final void setLanguage(JSONArray args, CallbackContext callbackContext) {
    String lang = args.optString(0);
    MyReceiver.setLanguage(cordova.getActivity(), lang);
    callbackContext.success(ResultFactory.message(200, ""));

  }

  /**
   * Starts the code scanner and replies with the scanned text. Without camera permission the scan
   * starts only after the permission result with request code 1111 arrives.
   */
  public final void startScanCode(JSONArray args, CallbackContext callbackContext) {
    if (cordova.hasPermission(Manifest.permission.CAMERA)) {
      ScanUtils.startScan(cordova.getActivity(), (activity, result, type) -> {
        onScanCodeResult(callbackContext, activity, result, type);
      });
    } else {
      // Weak reference so the waiting permission callback does not retain the activity; the
      // scanner then receives whatever activity is still referenced.
      WeakReference<Activity> activityRef = new WeakReference<>(cordova.getActivity());

      CordovaPlugin plugin = new CordovaPlugin() {
        private void handleScanResult(CallbackContext callbackContext, Activity activity,
                                      String result, BarcodeFormat type) {
          Log.e("scanCode", result);
          callbackContext.success(ResultFactory.withString(200, "", result));
        }

        @Override
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
          if (1111 != requestCode) {
            return;
          }
          ScanUtils.startScan(activityRef.get(), (activity, result, type) -> {
            handleScanResult(callbackContext, activity, result, type);
          });
        }
      };
      cordova.requestPermission(plugin, 1111, Manifest.permission.CAMERA);
    }
  }

  /**
   * Static so the scanner lambda in startScanCode can call it without capturing extra plugin
   * state. It logs the result and replies with the scanned string under code 200.
   */
  public static void onScanCodeResult(CallbackContext callbackContext, Activity activity,
                                      String result, BarcodeFormat type) {
    Log.e("scanCode", result);
    callbackContext.success(ResultFactory.withString(200, "", result));
  }

  /**
   * Wraps the map of share channel to availability from AppHelper in a JSON object, keyed by the
   * same names, and returns it with code 200.
   */
  public final void getInstalledApplications(JSONArray args, CallbackContext callbackContext) {
    Activity activity = cordova.getActivity();
    Map<String, Boolean> availableShareChannels = AppHelper.getAvailableShareChannels(activity);
    JSONObject result = new JSONObject(availableShareChannels);
    callbackContext.success(ResultFactory.withObject(200, "", result));
  }

  /**
   * Needs a "type" key and a non-empty "image"; either missing gives a plain-string error before
   * any sharing is attempted. Success is reported as soon as AppHelper.share returns.
   */
  public final void socialShare(JSONObject args, CallbackContext callbackContext) {
    if (!args.has("type")) {
      callbackContext.error("type == null");
      return;
    }
    String image = args.optString("image");
    if (TextUtils.isEmpty(image)) {
      callbackContext.error( "image isEmpty");
      return;
    }
    String type = args.optString("type");
    Activity activity = cordova.getActivity();
    AppHelper.share(activity, type, image);
    callbackContext.success(ResultFactory.message(200, ""));
  }

  /**
   * Sends no reply to JavaScript; only AppHelper.logout runs.
   */
  public final void logout(JSONObject args, CallbackContext callbackContext) {
    AppHelper.logout();
  }

  /**
   * Persists consent first so that the flag is already stored when push initialisation runs; it
   * sends no reply.
   */
  public final void userAgreedToPrivacyPolicy(JSONObject args, CallbackContext callbackContext) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
    sharedPref.edit().putBoolean(USER_AGREED_TO_PRIVACY_POLICY, true).apply();
    AppHelper.initPush(cordova.getActivity());
  }

  /**
   * 配置设备网络
   */
  public final void connectDeviceAp(JSONObject args, CallbackContext callbackContext) {
    // replaceTask builds the AP configuration task, which receives the callback and replies on its
    // own. The future is kept on the task so it can be cancelled later through cancelFuture.
    if (args != null) {

      PluginTask cfg = ConfigDeviceApTask.replaceTask(cordova.getActivity(), args, callbackContext);
      Future<?> submit = cordova.getThreadPool().submit(cfg);
      cfg.setFuture(submit);

    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * 获取周围家庭AP
   */
  public final void listDeviceAp(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      // The scan task takes the whole Cordova interface rather than the activity; it replies
      // through the callback, and its future is stored the same way as in connectDeviceAp.
      PluginTask cfg =  ScanWifiBleTask.create(cordova, args, callbackContext);
      Future<?> submit = cordova.getThreadPool().submit(cfg );
      cfg.setFuture(submit);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * Lists scanned Wi-Fi networks whose SSID starts with the given "ssidKey".
   */
  public final void listWifiDevices(JSONObject args, CallbackContext callbackContext) {
    // Runs on the thread pool. Each failure, including a missing "ssidKey", is reported through
    // success with the exception message rather than error. Example: ssidKey "dev" with scan SSIDs
    // "devA" and "home" yields one entry, devName "dev_devA", ssid "devA".
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        List<ScanResult> list;
        try {
          list = WifiHelper.getInstance(cordova.getContext()).getScanResults();
        } catch (Throwable e) {
          callbackContext.success(e.getMessage());
          return;
        }
        WifiInfo connectionInfo = WifiHelper.getInstance(cordova.getContext()).wifiManager.getConnectionInfo();
        // A null scan list is reported as the plain success string "list null".
        if (list == null) {
          callbackContext.success("list null");
        } else {
          JSONArray devices = new JSONArray();
          try {
            String ssidKey = args.getString("ssidKey");
            for (ScanResult scanResult : list) {
              if (scanResult.SSID.startsWith(ssidKey)) {
                JSONObject device = new JSONObject();
                device.put("devName", "dev_" + scanResult.SSID);
                device.put("ssid", scanResult.SSID);
                // A positive link speed is taken as a live connection, and its quoted SSID is
                // unquoted. Otherwise the first scan result's SSID is used as the current network
                // name.
                if (connectionInfo.getLinkSpeed() > 0) {
                  device.put("cssid", connectionInfo.getSSID().replace("\"", ""));
                } else {
                  device.put("cssid", list.get(0).SSID);
                }
                devices.put(device);
              }
            }
          } catch (Exception e) {
            callbackContext.success(e.getMessage());
            return;
          }
          // The array is sent as a JSON string, not as a JSON array, so the page must parse it.
          callbackContext.success(devices.toString());
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  public final void connectWifi(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {

      // Like connectDeviceAp, but the Wi-Fi configuration task is created with create instead of
      // replaceTask; the task owns the reply.
      PluginTask cfg = ConfigWifiTask.create(cordova.getActivity(), args, callbackContext);
      Future<?> submit = cordova.getThreadPool().submit(cfg);
      cfg.setFuture(submit);

    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }


  /**
   * Only checks that an argument object was given and replies with an empty success string.
   */
  public final void manualConnectDeviceAp(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      callbackContext.success("");
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * toDevice and toCloud forward the whole argument and the callback to the shared AppStateManager
   * instance, which sends the reply.
   */
  public final void toDevice(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      AppStateManager.getInstance().toDevice(args, callbackContext);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  public final void toCloud(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      AppStateManager.getInstance().toCloud(args, callbackContext);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  /**
   * Keys the callback by the "pageId" string in AppStateManager so later results can be sent to
   * that page. A missing pageId makes getString throw, and the message is returned as an error.
   */
  public final void registerCallback(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      try {
        String pageId = args.getString("pageId");
        AppStateManager.getInstance().register(pageId, callbackContext);
      } catch (Exception e) {
        callbackContext.error(e.getMessage());
      }
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * A missing pageId is swallowed, and a successful unregister sends no reply; only a null
   * argument gets an error.
   */
  public final void unregisterCallback(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      try {
        String pageId = args.getString("pageId");
        AppStateManager.getInstance().unregister(pageId);
      } catch (Exception ignored) {
      }

    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  /**
   * The argument object is required but not read; devices are loaded with a null argument and
   * returned as a JSON string.
   */
  public final void loadUserDevice(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      try {
        JSONArray devices = LocalStore.loadUserDevices(null);
        callbackContext.success(devices.toString());
      } catch (Exception e) {
        callbackContext.error(e.getMessage());
      }
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void getDeviceIp(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        JSONObject result = new JSONObject();
        JSONObject body = new JSONObject();
        try {
          body.put("devId", "dev01");
          body.put("devIp", "192.168.1.10");
          result.put("code", 200);
          result.put("data", body);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        callbackContext.success(result.toString());
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * The four optional fields default to empty strings when absent. The checker reports a download
   * URL, or none, to replyDownloadResult, which decides between success and error.
   */
  public final void checkUpdate(JSONObject args, CallbackContext callbackContext) {
    String model = args.optString("model");
    String token = args.optString("token");
    String md5 = args.optString("checkMd5");
    String downloadUrl = args.optString("downloadUrl");
    UpdateChecker checker = new UpdateChecker(cordova.getActivity());
    checker.check(model, md5, token, downloadUrl, (url) -> {
      replyDownloadResult(callbackContext, url);
    });
  }

  /**
   * Each UDP action runs on the thread pool so socket I/O stays off the bridge thread. A missing
   * key, or a non-integer "port", throws JSONException, which is replied as a code -1 error built
   * by UdpHelper.
   */
  public final void sendUdpMessage(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        try {
          UdpHelper.send(args.getString("socket"),args.getString("msg"),args.getString("ip"),args.getInt("port"),callbackContext);
        } catch (JSONException e) {
          callbackContext.error(UdpHelper.errorResult(-1, e.getMessage()));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void receiveUdpMessage(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        try {
          // The socket id string from the page selects which socket UdpHelper uses; the same id is
          // passed to close and onError below.
          UdpHelper.receive(args.getString("socket"),callbackContext);
        } catch (JSONException e) {
          callbackContext.error(UdpHelper.errorResult(-1, e.getMessage()));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void closeUdp(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        try {
          UdpHelper.close(args.getString("socket"),callbackContext);
        } catch (JSONException e) {
          callbackContext.error(UdpHelper.errorResult(-1, e.getMessage()));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void onUdpError(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        try {
          UdpHelper.onError(args.getString("socket"),callbackContext);
        } catch (JSONException e) {
          callbackContext.error(UdpHelper.errorResult(-1, e.getMessage()));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void createUdpSocket(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        // The argument is checked for null but not passed on; UdpHelper creates the socket and
        // replies, presumably with its id.
        UdpHelper.createSocket(callbackContext);
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  /**
   * The four CoAP actions only move the call onto the thread pool; CoapHelper reads the argument
   * object itself and owns the reply.
   */
  public final void requestCoap(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        CoapHelper.request(args, callbackContext);
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void onCoap(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        CoapHelper.listen(args, callbackContext);
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }


  }

  public final void endCoap(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        CoapHelper.end(args, callbackContext);
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  public final void closeCoap(JSONObject args, CallbackContext callbackContext) {
    if (args != null) {
      cordova.getThreadPool().submit(() -> {
        CoapHelper.close(args, callbackContext);
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * Opens the system Wi-Fi settings, then blocks a pool thread, polling every 500 ms, until
   * waitForResume is set back to false. After that it replies with the SSID the device is
   * connected to, which may be null.
   */
  public final void changeWifi(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      cordova.getThreadPool().submit(() -> {
        cordova.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        // Reset after opening settings so that a flag left false by an earlier cycle cannot end
        // the wait before the user has come back.
        waitForResume = true;
        while (waitForResume) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        final String ssid = ScanWifiBleTask.getCurrentSsid(cordova.getActivity());
        callbackContext.success(ResultFactory.withString(200, "OK", ssid));
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }

  }

  /**
   * Unlike most handlers here, it accepts a null argument because no field of it is read.
   */
  public final void hasNewMessage(JSONObject arg, CallbackContext callbackContext) {
    cordova.getThreadPool().submit(() -> {
      JSONObject result = LocalStore.getNewMessageInfo(cordova.getContext());
      callbackContext.success(ResultFactory.withObject(200, "OK", result));
    });
  }

  /**
   * The "msgType" and "ids" lookups are independent. When both keys are present, both run and each
   * sends its own success, and when neither is present no reply is sent. A value that getString
   * cannot read is passed on to LocalStore as null.
   */
  public final void getMessage(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      cordova.getThreadPool().submit(() -> {
        if (arg.has("msgType")) {
          String msgType = null;
          try {
            msgType = arg.getString("msgType");
          } catch (Exception ignored) {
          }
          JSONArray result = LocalStore.getMessagesByType(cordova.getContext(), msgType);
          callbackContext.success(ResultFactory.withArray(200, "OK", result));
        }
        if (arg.has("ids")) {
          String ids = null;
          try {
            ids = arg.getString("ids");
          } catch (Exception ignored) {
          }
          JSONArray result = LocalStore.getMessagesByIds(cordova.getContext(), ids);
          callbackContext.success(ResultFactory.withArray(200, "OK", result));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * Marks messages read by id list and/or by type, using the same independent checks and silent
   * fallback to null as getMessage.
   */
  public final void readMessage(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      cordova.getThreadPool().submit(() -> {
        if (arg.has("ids")) {
          String ids = null;
          try {
            ids = arg.getString("ids");
          } catch (Exception ignored) {
          }
          LocalStore.markRead(ids);
          callbackContext.success(ResultFactory.message(200, "OK"));
        }
        if (arg.has("msgType")) {
          String msgType = null;
          try {
            msgType = arg.getString("msgType");
          } catch (Exception ignored) {
          }
          LocalStore.markReadByType(cordova.getContext(), msgType);
          callbackContext.success(ResultFactory.message(200, "OK"));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * ids stays null when the key is missing or unreadable. That case is replied as code -1 through
   * success, not error, so the page must check the code.
   */
  public final void delMessage(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      cordova.getThreadPool().submit(() -> {
        String ids = null;

        if (arg.has("ids")) {
          try {
            ids = arg.getString("ids");
          } catch (Exception ignored) {
          }

        }
        if (ids != null) {
          LocalStore.deleteMessages(ids);
          callbackContext.success(ResultFactory.message(200, "OK"));
        } else {
          callbackContext.success(ResultFactory.message(-1, "未选中消息"));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }


  /**
   * The context is captured on the calling thread before the work moves to the pool. The alias is
   * saved locally first and then passed to MyReceiver. Any failure, like a missing key, replies
   * with code -1 through success.
   */
  public final void setAlias(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      final Context context = cordova.getActivity();
      cordova.getThreadPool().submit(() -> {
        if (arg.has("alias")) {
          try {
            String alias = arg.getString("alias");
            LocalStore.saveAlias(context, alias);
            MyReceiver.setAlias(context,alias);
            callbackContext.success(ResultFactory.message(200, "OK"));

          } catch (Exception ignored) {
            callbackContext.success(ResultFactory.message(-1, "请设置别名"));
          }
        } else {
          callbackContext.success(ResultFactory.message(-1, "请设置别名"));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  public final void copyToClip(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      Activity activity = cordova.getActivity();
      // The clipboard is set from the UI thread via runOnUiThread. Both failure paths reply as
      // errors, one as a plain string and one as a code -1 object.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (arg.has("text")) {
            try {
              String text = arg.getString("text");
              ClipboardManager cbm = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
              cbm.setPrimaryClip(ClipData.newPlainText("data", text));
              callbackContext.success(ResultFactory.message(200, "OK"));
            } catch (Exception ignored) {
              callbackContext.error("复制出错");
            }
          } else {
            callbackContext.error(ResultFactory.message(-1, "请传入内容"));
          }
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * Three outcomes, all sent through success: code 200 with the stored object, code 100 when
   * loadConfig returns null, and code -100 when loading throws.
   */
  public final void getConfig(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      Context context = cordova.getActivity();
      cordova.getThreadPool().submit(() -> {
        try {
          JSONObject config = LocalStore.loadConfig(context);
          if (config == null) {
            callbackContext.success(ResultFactory.message(100, "未取到配置"));
          } else {
            callbackContext.success(ResultFactory.withObject(200, "OK", config));
          }
        } catch (Exception ignored) {
          callbackContext.success(ResultFactory.message(-100, "未取到配置"));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  /**
   * "config" must be a string holding JSON text, not a nested object. Text that does not parse
   * lands in the catch and gets the same code -1 reply as a missing key.
   */
  public final void updateConfig(JSONObject arg, CallbackContext callbackContext) {
    if (arg != null) {
      cordova.getThreadPool().submit(() -> {
        if (arg.has("config")) {
          try {
            String config = arg.getString("config");
            JSONObject jsonObject = new JSONObject(config);
            LocalStore.saveConfig(cordova.getContext(), jsonObject);
            callbackContext.success(ResultFactory.message(200, "OK"));
          } catch (Exception ignored) {
            callbackContext.success(ResultFactory.message(-1, "请传入内容"));
          }
        } else {
          callbackContext.success(ResultFactory.message(-1, "请传入内容"));
        }
      });
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  public final void thirdPartyLogin(JSONObject arg, CallbackContext callbackContext) {
    // Registering this plugin first routes the login activity's result to onActivityResult below,
    // which hands it to AppHelper.
    cordova.setActivityResultCallback(this);
    cordova.getThreadPool().submit(() -> AppHelper.login(arg, callbackContext, cordova.getActivity()));
  }

  /**
   * Lists at most the first 20 system ringtones as name plus cursor index. The index is what
   * playSystemRingtone expects, so both rely on the manager returning the same order.
   */
  public final void getSystemRingtones(JSONObject arg, CallbackContext callbackContext) {
    final Context context = cordova.getContext();
    cordova.getThreadPool().submit(() -> {
      RingtoneManager manager = new RingtoneManager(context);
      Cursor cursor = manager.getCursor();

      // Example: 35 available tones give 20 entries, indices 0 to 19; an empty cursor gives an
      // empty array.
      int count = Math.min(cursor.getCount(), 20);
      JSONArray ret = new JSONArray();
      for (int i = 0; i < count; i++) {
        Ringtone ringtone = manager.getRingtone(i);
        try {
          JSONObject object = new JSONObject();
          object.put("name", ringtone.getTitle(context));
          object.put("index", i);
          ret.put(object);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      cursor.close();
      callbackContext.success(ResultFactory.withArray(200, "", ret));
    });

  }

  /**
   * Any tone already playing is stopped and dropped first, so at most one ringtone is kept at a
   * time. The index is checked only against the cursor's upper bound, and the cursor is closed on
   * every path before replying.
   */
  public final void playSystemRingtone(JSONObject arg, CallbackContext callbackContext) {
    if (ringtone != null && ringtone.isPlaying()) {
      ringtone.stop();
    }
    ringtone = null;
    RingtoneManager manager = new RingtoneManager(cordova.getContext());
    Cursor cursor = manager.getCursor();
    try {
      int index = arg.getInt("index");
      if (index >= cursor.getCount()) {
        cursor.close();
        callbackContext.error("此铃声不存在，数组越界");
        return;
      }
      ringtone = manager.getRingtone(index);
      // setLooping and setVolume exist only from Android P, so older versions play with the system
      // defaults.
      if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P)
      {
        ringtone.setLooping(false);
        ringtone.setVolume(1);
      }
      ringtone.play();
    } catch (JSONException e) {
      e.printStackTrace();
      cursor.close();
      callbackContext.error(e.getMessage());
      return;
    }
    cursor.close();
    callbackContext.success(ResultFactory.message(200, ""));
  }

  /**
   * Clears the tone held here and also asks MyReceiver to stop its own ringtone, then always
   * replies with code 200.
   */
  public final void stopSystemRingtone(JSONObject arg, CallbackContext callbackContext) {
    if (ringtone != null && ringtone.isPlaying()) {
      ringtone.stop();
    }
    ringtone = null;
    MyReceiver.stopRingtone();
    callbackContext.success(ResultFactory.message(200, ""));
  }

  /**
   * Finishes the activity without replying to the callback.
   */
  public final void exitApp(JSONObject arg, CallbackContext callbackContext) {
    Activity activity = cordova.getActivity();
    activity.finish();
  }

  /**
   * A null SSID gives an error with an empty message; otherwise the SSID comes back under code
   * 200.
   */
  public final void getCurrentWiFiSSID(JSONObject arg, CallbackContext callbackContext) {
    String ssid = ScanWifiBleTask.getCurrentSsid(cordova.getActivity());
    if (ssid != null) {
      callbackContext.success(ResultFactory.withString(200, "", ssid));
    } else {
      callbackContext.error("");
    }
  }

  /**
   * Opens a settings screen chosen by the "page" field: "permission" and "location" open this
   * app's details page. "wifi" swaps the action to Wi-Fi settings. Any other or missing page opens
   * the details action with no package data set.
   */
  public final void openSettings(JSONArray args, CallbackContext callbackContext) {

    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    if (args != null) {
      JSONObject arg0 = args.optJSONObject(0);
      if(arg0 != null){
        String page = arg0.optString("page","");
        switch (page)
        {
          case "permission":
          case "location":
            intent.setData(Uri.fromParts("package", cordova.getActivity().getPackageName(), null));
            break;
          case "wifi":
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            break;
        }
      }
    }
    // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task; success is reported as
    // soon as the activity is started.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    cordova.getActivity().startActivity(intent);
    callbackContext.success(ResultFactory.message(200, ""));
  }

  /**
   * Replies with a state code under 200: -3 when the device has no Bluetooth adapter, 0 when
   * Bluetooth is on, -1 when it is off.
   */
  public final void getBleState(JSONObject arg, CallbackContext callbackContext) {
    if (BluetoothAdapter.getDefaultAdapter() == null) {
      callbackContext.success(ResultFactory.withInt(200, "", -3));
      return;
    }
    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      callbackContext.success(ResultFactory.withInt(200, "", 0));
    } else {
      callbackContext.success(ResultFactory.withInt(200, "", -1));
    }
  }

  /**
   * Replies with the versionName of this app's own package; the lookup error case replies with a
   * fixed error string.
   */
  public final void getAppVersion(JSONObject arg, CallbackContext callbackContext) {
    try {
      PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
      callbackContext.success(ResultFactory.withString(200, "", packageInfo.versionName));
    } catch (PackageManager.NameNotFoundException e) {
      callbackContext.error("getAppVersion error");
      e.printStackTrace();
    }
  }

  /**
   * Opens the system location source screen; no reply is sent.
   */
  public final void openLocationSettings(JSONObject arg, CallbackContext callbackContext) {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    cordova.getActivity().startActivity(intent);
  }

  /**
   * Replies with 0 when location counts as on, -1 when the GPS provider is off, and -2 when
   * fine-location permission is refused. Below Android P only the permission is checked and the
   * reply is always 0.
   */
  public final void getLocationEnabled(JSONObject arg, CallbackContext callbackContext) {
    LocationManager locationManager = (LocationManager) cordova.getContext().getSystemService(
      Context.LOCATION_SERVICE);
    if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      // The permission prompt is answered through this throwaway plugin. It captures
      // locationManager and the callback so it can run the same GPS check as the branch below.
      CordovaPlugin plugin = new CordovaPlugin() {

        @Override
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
          if (REQUEST_CODE_LOCATION_ENABLED != requestCode) {
            return;
          }
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            boolean locationEnabled = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
              callbackContext.success(
                ResultFactory.withInt(200, "", locationEnabled ? 0 : -1));
            } else {
              callbackContext.success(ResultFactory.withInt(200, "", 0));
            }
          } else {
            callbackContext.success(ResultFactory.withInt(200, "", -2));
          }
        }
      };
      cordova.requestPermission(plugin, REQUEST_CODE_LOCATION_ENABLED,
        Manifest.permission.ACCESS_FINE_LOCATION);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        callbackContext.success(
          ResultFactory.withInt(200, "", locationEnabled ? 0 : -1));
      } else {
        callbackContext.success(ResultFactory.withInt(200, "", 0));
      }
    }
  }


  /**
   * Receives results for activities started after thirdPartyLogin registered this plugin, and
   * passes every one to AppHelper unfiltered.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    AppHelper.handleActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Resolves page-load waits set by loadUrl. A finished page URL that starts with pendingFileUrl
   * completes the stored callback with code 200. Any onPageFinished then runs and clears
   * pendingTask, whichever page it was for.
   */
  @Override
  public Object onMessage(String id, Object data) {
    if (pendingFileUrl != null && "onPageFinished".equals(id) && data instanceof String) {

      String url = (String) data;
      // Prefix match, so a file URL followed by a query or fragment still counts. Non-matching
      // pages leave the wait in place.
      if (url.startsWith(pendingFileUrl)) {
        pendingCallback.success(ResultFactory.message(200, ""));
        pendingFileUrl = null;
        pendingCallback = null;
      }
    }

    if (pendingTask != null && "onPageFinished".equals(id)) {
      pendingTask.run();
      pendingTask = null;
    }

    return super.onMessage(id, data);
  }

  /**
   * Delegates to the default Cordova check for whether a URL may use the bridge.
   */
  @Override
  public Boolean shouldAllowBridgeAccess(String url) {
    return super.shouldAllowBridgeAccess(url);
  }
}
