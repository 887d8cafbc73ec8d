/*
 * Lists the promotion collection keys as enum constants. Instances carry no state, and create just
 * returns a new one.
 */
package com.htc.vpc.facade.promotion;

/**
 * The collections of the promotion service, by key.
 */
public class PromotionFilter {

    /**
     * Constant names are lower case with underscores, so name() gives the key text as written,
     * e.g. top_paid.
     */
    public enum KEY {
        favorite, explore_worlds, create_things, watch_stories, top_paid, local_china, top_free, pop_in_sub,
        new_releases, tracker, entertainment_sport, art_design, meet_friends, travel, vive_arts, must_haves,
        viveport_recommends, games
    }

    public static PromotionFilter create() {
        return new PromotionFilter();
    }
}
