package com.htc.vpc.bi.wrapper;

import com.htc.vpc.bi.BiDataBuilders;

/**
 * A wallet event (deposit, redeem): a3 the result, a4 the plan, a5 the points, a6 the price.
 */
public class BiWalletData extends BiDataBuilders {

    public BiWalletData(String ev, double points, String result, String planId, double price) {
        setCategory("wallet");
        setEV(ev);
        setA3(result);
        setA4(planId);
        setA5(String.valueOf(points));
        setA6(price);
    }
}
