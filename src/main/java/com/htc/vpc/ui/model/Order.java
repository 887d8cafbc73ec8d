/*
 * Wraps one order's data as an expandable parent row whose only child is an OrderDetail built on
 * the same data.
 */
package com.htc.vpc.ui.model;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.htc.vpc.cms.models.IOrderData;

import java.util.Collections;
import java.util.List;

/**
 * An order of the history: what was bought, expanding into its detail.
 */
public class Order implements Parent<OrderDetail> {

    private final IOrderData mData;
    private final List<OrderDetail> mChildren;

    public Order(IOrderData data) {
        mData = data;
        // singletonList is immutable, so the child list can't be added to or removed from.
        mChildren = Collections.singletonList(new OrderDetail(data));
    }

    public IOrderData getData() {
        return mData;
    }

    @Override
    public List<OrderDetail> getChildList() {
        return mChildren;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Rows start collapsed until the user expands them.
        return false;
    }
}
