// support-v4's NotificationCompat.Builder under the app's shortened name; hands on to the real one.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class ao {
    private final NotificationCompat.Builder builder;

    public ao(Context context) {
        builder = new NotificationCompat.Builder(context);
    }

    public ao a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public ao a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public ao a(int argb, int onMs, int offMs) {
        builder.setLights(argb, onMs, offMs);
        return this;
    }

    public ao a(Uri sound) {
        builder.setSound(sound);
        return this;
    }

    public ao a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public ao b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public ao a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification a() {
        return builder.getNotification();
    }
}
