/*
 * Keeps one process-wide BI object that sets up BiLogger, holds a session ID and sends events on
 * its own background thread. sendEvent and flushEventToHTCAsync post messages to a Handler on that
 * thread. There SEND_EVENT hands the builder to BiSender.sendEventToHTC, and FLUSH calls
 * BiLogger.flush. getInstance with a non-null context must run first, because it also stores the
 * application context in a static field that BiSender reads.
 */
package com.htc.vpc.bi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vr.bilog.BiLogger;

public class Bi {
    private static final String TAG = "VpcBi";

    /**
     * Holds the application context taken from the first getInstance call; BiSender reads it
     * directly for account checks.
     */
    static Context mContext;

    private String msSessionID;

    /*
     * Work
     */
    private enum SenderMessages {
        /**
         * The ordinal travels as msg.what, so SEND_EVENT is 0 and FLUSH is 1. handleMessage
         * indexes values() with it, so any other value throws there and is logged by the catch,
         * not by the default branch.
         */
        SEND_EVENT, FLUSH;
    }

    /**
     * Started in the constructor, and its looper backs mSenderHandler, so sends and flushes run
     * one at a time in the order they were posted.
     */
    private HandlerThread mSenderThread = new HandlerThread("SenderThread");
    private Handler mSenderHandler;

    private class SenderHandler extends Handler {

        public SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            try {

                switch (SenderMessages.values()[msg.what]) {
                    case SEND_EVENT:

                        if (!Bi.isAllowToEnableBiInChina()) {

                            Log.w(Bi.TAG, "[Handler] It's Off.");

                        } else if (msg.obj == null) {

                            Log.w(Bi.TAG, "[Handler] Event is Null.");

                        } else {

                            // The builder object is passed along as is, so changes made to it
                            // after sendEvent can alter what is sent.
                            BiDataBuilders builder = (BiDataBuilders) msg.obj;

                            BiSender.sendEventToHTC(builder, Bi.this);

                        }
                        break;

                    case FLUSH:

                        Bi.this.flushEventToHTC();
                        break;

                    default:

                        Log.w(Bi.TAG, "[Handler] No corresponding Action = " + msg.what);

                        break;
                }

            } catch (Exception e) {

                Log.w(Bi.TAG, "[Handler] Error. Msg = " + msg.what);

                BiUtils.DebugLog.w(Bi.TAG, "[Handler] Error. Exception = " + e);

            }

        }
    }

    /*
     * Main
     */
    private static Bi theInstance; // BI Instance.

    /**
     * Synchronized so concurrent first calls create a single instance. A null context returns null
     * without creating one, and once the instance exists the context of later calls is ignored.
     */
    public synchronized static Bi getInstance(Context context) {

        if (context == null) {

            Log.w(Bi.TAG, "[getInstance] context is Null");

            return null;

        }

        if (Bi.theInstance == null) {

            Bi.theInstance = new Bi(context);

        }

        return Bi.theInstance;
    }

    /**
     * The thread must be started before getLooper() is called, and BiLogger is set up with the
     * sign-in state as it is at creation time.
     */
    private Bi(Context context) {

        mSenderThread.start();

        mSenderHandler = new SenderHandler(mSenderThread.getLooper());

        mContext = context.getApplicationContext();

        boolean isAccoutLogin = AccountFacade
                .getInstance(context).hasSignedIn(context);

        initBiLogger(context, 3145, isAccoutLogin);

        initSessionID(context);
    }

    private void initBiLogger(Context context, int iVersion, boolean isLogin) {

        Log.d(Bi.TAG, "[initBiLogger] version = " + iVersion);

        BiLogger.init(context, iVersion, isLogin);

        // When the debug check is true, the logger is pointed at the "stage" environment before
        // any event is sent.
        if (isBiUpdatedToDebugServer()) {

            Log.d(Bi.TAG, "[initBiLogger] stage");
            BiLogger.setEnvironment("stage");

        }

        // init session ID.
        initSessionID(context);
    }

    private String createSessionID(Context context) {

        if (context == null) {
            Log.w(Bi.TAG, "[createSessionID] error. null context");

            return null;
        }

        return BiUtils.generateSessionID(context);
    }

    private void initSessionID(Context context) {

        msSessionID = createSessionID(context);
    }

    /**
     * Replaces the session ID with a new one. BiSender reads getSessionID() when an event is
     * processed, so events already queued without their own a0 also get the new ID.
     */
    public synchronized void reInitSessionID(Context context) {

        msSessionID = createSessionID(context);

        Log.d(Bi.TAG, "[reInitSessionID] sessionID = " + msSessionID);

        return;
    }

    public synchronized String getSessionID() {
        return msSessionID;
    }

    private static boolean isAllowToEnableBiInChina() {

        return true;

    }

    /**
     * True when the device debug flag is set or the build type equals "debug"; with buildType
     * fixed to "release", only the device flag decides.
     */
    public boolean isBiUpdatedToDebugServer() {
        // define debug version if you wanna BI send to stage  env
        String debugVersion = "debug";
        String buildType = "release";

        BiUtils.DebugLog
                .d(TAG, "[isBiUpdatedToDebugServer] Debug Rom = " + HtcWrapHtcDebugFlag.Htc_DEBUG_flag + ", AP Debug version = " + buildType);

        return HtcWrapHtcDebugFlag.Htc_DEBUG_flag || buildType.equals(debugVersion);
    }

    /**
     * Returns at once: a null builder is dropped, and any other is queued for the sender thread.
     */
    public void sendEvent(BiDataBuilders builder) {

        if (builder == null) {

            return;

        }

        if (mSenderHandler == null) {
            Log.w(Bi.TAG, "[sEvent] handler Null.");

            return;

        } else {
            Message newMsg = mSenderHandler.obtainMessage(SenderMessages.SEND_EVENT.ordinal());
            newMsg.obj = builder;
            mSenderHandler.sendMessage(newMsg);
        }

    }

    /**
     * Flushes on the caller's thread; flushEventToHTCAsync instead runs this on the sender thread
     * after the events queued before it.
     */
    public void flushEventToHTC() {

        BiLogger.flush();

        BiUtils.DebugLog.d(TAG, "BiLogger.flush() is called!");
    }

    public void flushEventToHTCAsync() {
        Message newMsg = mSenderHandler.obtainMessage(SenderMessages.FLUSH.ordinal());
        mSenderHandler.sendMessage(newMsg);

        BiUtils.DebugLog.d(TAG, "flushEventToHTCAsync() is called!");
    }

    public String getCountryCode() {
        return VpcConfigs.getCountryCode(mContext);
    }

    /**
     * Creates the singleton if needed, then flushes synchronously; a null context does nothing.
     */
    public static void flushEventToHTCStatic(Context context) {
        Bi bi = getInstance(context);
        if (bi != null) {
            bi.flushEventToHTC();
        }
    }

}
