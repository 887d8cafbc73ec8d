package com.htc.vpc.bi;

/**
 * A screen that BI events name: its page name and the id of what it shows.
 */
public interface IBiPage {
    String getPageName();

    String getID();
}
