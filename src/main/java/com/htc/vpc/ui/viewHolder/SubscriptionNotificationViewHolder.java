package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A notice row of a subscription list.
 */
public class SubscriptionNotificationViewHolder extends RecyclerView.ViewHolder {

    public SubscriptionNotificationViewHolder(View view) {
        super(view);
    }
}
