// Stand-in for the JPush SDK's cn.jpush.android.api.JPushMessage (not served by any registry): the push service's answer to an alias request.
package cn.jpush.android.api;

public class JPushMessage {

    private final int errorCode;
    private final String alias;

    public JPushMessage(int errorCode, String alias) {
        this.errorCode = errorCode;
        this.alias = alias;
    }

    /** 0 when the alias was set. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }
}
