package com.htc.vpc.bi;

import android.content.Context;

/**
 * Sends BI events through the app's one Bi sender.
 */
public class BiWrapper {

    public static void send(Context context, BiDataBuilders builder) {
        Bi bi = Bi.getInstance(context);
        if (bi != null) {
            bi.sendEvent(builder);
        }
    }

    /** Flushes after the events already queued. */
    public static void flush(Context context) {
        Bi bi = Bi.getInstance(context);
        if (bi != null) {
            bi.flushEventToHTCAsync();
        }
    }
}
