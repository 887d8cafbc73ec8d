/*
 * Builds CMS filters preset with the default locale cut to at most five characters, so
 * "en_US_POSIX" becomes "en_US" and "en" stays "en".
 */
package com.htc.vpc.facade.cms;

import com.htc.vpc.cms.AbsCmsFilter;

import java.util.Locale;

public final class CmsFilter extends AbsCmsFilter {

    public static CmsFilter create() {
        CmsFilter cmsFilter = new CmsFilter();
        String locale = Locale.getDefault().toString();
        // Keep only the "language_COUNTRY" part of the locale
        cmsFilter.locale(locale.length() > 5 ? locale.substring(0, 5) : locale);
        return cmsFilter;
    }
}
