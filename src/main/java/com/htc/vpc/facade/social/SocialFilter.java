/*
 * The concrete filter for the social facade. It adds only a factory to AbsSocialFilter.
 */
package com.htc.vpc.facade.social;

import com.htc.vpc.social.AbsSocialFilter;

public class SocialFilter extends AbsSocialFilter {

    public static SocialFilter create() {
        return new SocialFilter();
    }
}
