// Stand-in for the JPush SDK's cn.jpush.android.api.CustomMessage (not served by any registry): a custom (pass-through) message the push service delivered.
package cn.jpush.android.api;

public class CustomMessage {

    /** The message text, as sent to the push service. */
    public String message;

    public CustomMessage(String message) {
        this.message = message;
    }
}
