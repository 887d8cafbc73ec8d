package com.htc.vpc.bi.wrapper;

import com.htc.vpc.bi.BiDataBuilders;
import com.htc.vpc.bi.IBiPage;

/**
 * A purchase step: ev the step (purchase, download, install, unsubscribe), a1 what is bought, a2
 * the result, a3 the payment method, a4 the page, a6 the price.
 */
public class BiPurchaseData extends BiDataBuilders {

    public BiPurchaseData(String action, String kind, String result, String method, IBiPage page, Double price) {
        setCategory("purchase");
        setEV(action);
        setA1(kind);
        setA2(result);
        setA3(method);
        setA4(page == null ? null : page.getPageName());
        setA6(price);
    }
}
