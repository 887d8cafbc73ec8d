package com.htc.vpc.bi.wrapper;

import android.app.Activity;

import com.htc.vpc.bi.BiDataBuilders;

/**
 * Self-update events: ev the step, a1 to a3 its details.
 */
public class BiUpdateData extends BiDataBuilders {

    private BiUpdateData(String ev, String a1, String a2, String a3) {
        setCategory("update");
        setEV(ev);
        setA1(a1);
        setA2(a2);
        setA3(a3);
    }

    private static String screen(Activity activity) {
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /** A check started from a screen. */
    public static BiUpdateData CreateCheckUpdateData(Activity activity) {
        return new BiUpdateData("check", screen(activity), null, null);
    }

    /** The check's result (NewUpdate, NoUpdate, Fail), whether it is forced, the new version. */
    public static BiUpdateData CreateCheckResultDate(String result, String force, String version, Activity activity) {
        return new BiUpdateData("checkResult", result, force, version);
    }

    /** The user's answer to the update dialog. */
    public static BiUpdateData CreateDialogActionData(String action, Activity activity) {
        return new BiUpdateData("dialog", action, screen(activity), null);
    }

    /** A finished download: its size and how long it took. */
    public static BiUpdateData CreateDownloadFinishData(String size, String time) {
        return new BiUpdateData("downloadFinish", size, time, null);
    }
}
