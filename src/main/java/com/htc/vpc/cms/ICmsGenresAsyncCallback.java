/*
 * Receives genre statistics parsed from a CMS reply, or the failure.
 */
package com.htc.vpc.cms;

import com.htc.vpc.cms.models.GenresStat;

import java.util.List;

public interface ICmsGenresAsyncCallback {

    public void onSuccess(List<GenresStat> genres);

    public void onFailure(Throwable error);

}
