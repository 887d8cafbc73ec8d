/*
 * Receives a CMS product query's parsed response or its failure.
 */
package com.htc.vpc.cms;

import com.htc.vpc.cms.models.CmsResponse;

public interface ICmsAsyncCallback {

    public void onSuccess(CmsResponse response);

    public void onFailure(Throwable error);

}
