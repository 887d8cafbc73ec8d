package com.htc.vpc.filetransfer;

import com.htc.vpc.filetransfer.models.FileTransferResponse;

/**
 * Receives where an app's files can be downloaded.
 */
public interface IFileTransferAsyncCallback {
    void onSuccess(FileTransferResponse response);

    void onFailure(Throwable error);
}
