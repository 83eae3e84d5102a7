/*
 * Fixed strings: WeChat app ID, client token and key, cloud path, login callback path.
 */
package app.main;

public interface ConfigConstants {
    String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    String CLIENT_TOKEN = "111";
    String CLIENT_KEY = "111";
    String CLOUD_PATH = "1111/cloud/";
    String LOGIN_CALLBACK_PATH = "sigercareloginback";

}
