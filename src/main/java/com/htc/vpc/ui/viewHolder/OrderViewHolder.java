/*
 * Binds the parent row of a purchase history list, which ParentViewHolder expands into OrderDetail
 * children. Each of the three setContent overloads maps its model's title and picture onto show,
 * which writes the title, date and price. The caller passes date and price as ready-made strings.
 */
package com.htc.vpc.ui.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.model.Order;
import com.htc.vpc.ui.model.OrderDetail;

/**
 * An order of the history: what was bought, when and for how much. A tap expands its detail.
 */
public class OrderViewHolder extends ParentViewHolder<Order, OrderDetail> {

    private final ImageView mPhoto;
    private final TextView mTitle;
    private final TextView mDate;
    private final TextView mPrice;

    public OrderViewHolder(View view) {
        super(view);
        mPhoto = (ImageView) view.findViewById(R.id.item_photo);
        mTitle = (TextView) view.findViewById(R.id.item_title);
        mDate = (TextView) view.findViewById(R.id.item_expiry);
        mPrice = (TextView) view.findViewById(R.id.item_app_states);
    }

    private void show(String title, String photo, String date, String price) {
        // A layout without item_title gets no binding at all; the other views are not checked.
        if (mTitle == null) {
            return;
        }
        mTitle.setText(title);
        mDate.setText(date);
        // Date and price are made visible on every bind, whatever visibility the reused view had
        // before.
        mDate.setVisibility(View.VISIBLE);
        mPrice.setText(price);
        mPrice.setVisibility(View.VISIBLE);
        CardViewHolder.loadImage(mPhoto, photo);
    }

    public void setContent(CmsContent content, String date, String price) {
        show(content.getTopTitle(), null, date, price);
        // Runs after show, whose loadImage call got a null url, so the content's thumbnail request
        // is the later one issued for mPhoto.
        CardViewHolder.loadThumbnail(mPhoto, content);
    }

    public void setContent(CmsPlan plan, String date, String price) {
        show(plan.getTitle(), plan.getUrl(), date, price);
    }

    public void setContent(SubscriptionPlan plan, String date, String price) {
        show(plan.getPlanTitle(), plan.getPhotoURL(), date, price);
    }
}
