package com.htc.vpc.bi.wrapper;

import com.htc.vpc.bi.BiDataBuilders;

/**
 * A first-run (welcome) step: ev is the step, a1 its result.
 */
public class BiOOBEData extends BiDataBuilders {

    public BiOOBEData(String step, String result) {
        setCategory("oobe");
        setEV(step);
        setA1(result);
        setWelcome(true);
    }
}
