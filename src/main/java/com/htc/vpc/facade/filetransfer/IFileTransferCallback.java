/*
 * Declares the callback type for file-transfer results, inheriting its methods from
 * IFileTransferAsyncCallback.
 */
package com.htc.vpc.facade.filetransfer;

import com.htc.vpc.filetransfer.IFileTransferAsyncCallback;

public interface IFileTransferCallback extends IFileTransferAsyncCallback {
}
