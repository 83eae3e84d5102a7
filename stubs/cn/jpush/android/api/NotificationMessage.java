// Stand-in for the JPush SDK's cn.jpush.android.api.NotificationMessage (not served by any registry): a notification the user tapped.
package cn.jpush.android.api;

public class NotificationMessage {

    /** The notification's extras, JSON text. */
    public String notificationExtras;

    public NotificationMessage(String notificationExtras) {
        this.notificationExtras = notificationExtras;
    }
}
