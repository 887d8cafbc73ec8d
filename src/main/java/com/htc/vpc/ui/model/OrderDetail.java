package com.htc.vpc.ui.model;

import com.htc.vpc.cms.models.IOrderData;

/**
 * The expanded detail of an order.
 */
public class OrderDetail {

    private final IOrderData mData;

    public OrderDetail(IOrderData data) {
        mData = data;
    }

    public IOrderData getData() {
        return mData;
    }
}
