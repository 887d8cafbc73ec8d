package com.htc.vpc.bi.wrapper;

import com.htc.vpc.bi.BiDataBuilders;
import com.htc.vpc.ui.widget.PINCodeDialog;

/**
 * A PIN dialog step: ev the step (start, retry, cancel, finish), a3 the dialog's purpose, a4 the
 * tries left.
 */
public class BiPINCodeData extends BiDataBuilders {

    public BiPINCodeData(PINCodeDialog.PINState state, String step) {
        setCategory("pincode");
        setEV(step);
        setA3(state == null ? null : state.name());
    }

    public BiPINCodeData(PINCodeDialog.PINState state, String step, int retryLeft) {
        this(state, step);
        setA4(String.valueOf(retryLeft));
    }
}
