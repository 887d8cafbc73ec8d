/*
 * Stand-in for the v7 NotificationCompat that support library 28.0.0 no longer has: its Builder is
 * the v4 NotificationCompat.Builder, so the first commit's import stays.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }
}
