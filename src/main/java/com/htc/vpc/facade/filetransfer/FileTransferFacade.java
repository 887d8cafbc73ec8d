/*
 * Provides a lazily created shared file-transfer facade that downloads a URL for the signed-in
 * user. getsFileDownload asks the AccountFacade for a token and receives the reply as a Handler
 * message. When that message carries a token, the download starts through the superclass's
 * getsFileDownloadAsync.
 */
package com.htc.vpc.facade.filetransfer;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.IFacade;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.filetransfer.AbsFileTransferFacade;

public class FileTransferFacade extends AbsFileTransferFacade implements IFacade {

    private final static String TAG = FileTransferFacade.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance does not hand another thread a partly
     * built instance.
     */
    private static volatile FileTransferFacade mFacade;

    public static FileTransferFacade getInstance(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        if (mFacade == null) {
            synchronized (FileTransferFacade.class) {
                if (mFacade == null) {
                    mFacade = new FileTransferFacade(context.getApplicationContext());
                }
            }
        }
        return mFacade;
    }

    private FileTransferFacade(Context context) {
        super(context);
    }

    /**
     * new Handler(Callback) binds to the calling thread's Looper, so this must run on a thread
     * that has one, such as the main thread; the token reply and the download start are then
     * handled on that thread.
     */
    public void getsFileDownload(final Context context, final String downloadURL, final IFileTransferCallback callback) {
        // 0 selects the account facade
        AccountFacade accountFacade = (AccountFacade) FacadeManager.get(context, 0);
        accountFacade.getAccountToken(context, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = false;
                // 20160714 is the message code of a token reply
                if (msg.what == 20160714) {
                    // A reply without a token is only logged and the message still counts as
                    // handled.
                    String userToken = msg.getData().getString(AccountManager.KEY_AUTHTOKEN, null);
                    if (userToken != null) {
                        getsFileDownloadAsync(downloadURL, userToken, callback);
                    } else {
                        Log.e(TAG, "Can not get user token");
                    }
                    result = true;
                }
                // Returning false for any other message code lets the Handler fall back to its own
                // handleMessage.
                return result;
            }
        }));
    }
}
