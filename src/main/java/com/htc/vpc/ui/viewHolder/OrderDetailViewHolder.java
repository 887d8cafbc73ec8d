/*
 * Fills the expanded child row under an order with one line of text: the first description entry
 * of a content, or the type of a plan. Both setters do nothing when the layout has no
 * order_detail_text view.
 */
package com.htc.vpc.ui.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.ui.model.OrderDetail;

/**
 * The detail of an order: the content's description, or the plan's kind.
 */
public class OrderDetailViewHolder extends ChildViewHolder<OrderDetail> {

    private final TextView mDetail;

    public OrderDetailViewHolder(View view) {
        super(view);
        mDetail = (TextView) view.findViewById(R.id.order_detail_text);
    }

    public void setContent(CmsContent content) {
        if (mDetail != null) {
            // An empty description list shows blank text instead of failing on get(0).
            mDetail.setText(content.getDesc().isEmpty() ? "" : content.getDesc().get(0));
        }
    }

    public void setContent(CmsPlan plan) {
        if (mDetail != null) {
            mDetail.setText(plan.getType());
        }
    }
}
