/*
 * The base for facades that ask the file-transfer service for download addresses. A subclass
 * passes the full request URL and the account token, and the reply is parsed into
 * FileTransferResponse. The token goes in an AuthKey header. The caller's callback receives either
 * the parsed reply or the network error. The context is kept only to reach the shared
 * RequestManager.
 */
package com.htc.vpc.filetransfer;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.htc.vpc.connect.IVpcRequest;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.VpcRequest;
import com.htc.vpc.filetransfer.models.FileTransferResponse;

import java.util.Map;

import org.json.JSONObject;

/**
 * The file-transfer service: turns an update's files address into download addresses.
 */
public abstract class AbsFileTransferFacade {

    private final Context mContext;

    protected AbsFileTransferFacade(Context context) {
        mContext = context;
    }

    /**
     * The URL is used as given, so the caller builds it completely. Obtaining the token is also
     * the caller's job.
     */
    protected void getsFileDownloadAsync(String url, final String token, final IFileTransferAsyncCallback cb) {
        VpcRequest request = new VpcRequest(url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cb.onSuccess(new FileTransferResponse(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cb.onFailure(error);
                    }
                });
        // The header is written through the request's custom writer, in the same way as the
        // profile-tag request.
        request.setCustomHeadersWriter(new IVpcRequest.ICustomHeadersWriter() {
            @Override
            public void writeHeaders(Map<String, String> headers) {
                headers.put("AuthKey", token);
            }
        });
        // Queued with the shared RequestManager without any RequestOptions.
        RequestManager.getInstance(mContext).sendRequest(request.fire());
    }
}
