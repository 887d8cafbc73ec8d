package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsPlan;

/**
 * The head of a bundle: its picture, title and total price, whether the user owns all its apps,
 * and the buy button (off when all are owned).
 */
public class BundleViewHolder extends RecyclerView.ViewHolder {

    private final ImageView mPhoto;
    private final TextView mTitle;
    private final TextView mTotalPrice;
    private final TextView mOwned;
    private final Button mBuy;

    public BundleViewHolder(View view) {
        super(view);
        mPhoto = (ImageView) view.findViewById(R.id.item_photo);
        mTitle = (TextView) view.findViewById(R.id.item_title);
        mTotalPrice = (TextView) view.findViewById(R.id.bundle_total);
        mOwned = (TextView) view.findViewById(R.id.bundle_owned);
        mBuy = (Button) view.findViewById(R.id.bundle_buy_button);
    }

    public void setData(CmsPlan plan) {
        mTitle.setText(plan.getTitle());
        CardViewHolder.loadImage(mPhoto, plan.getUrl());
    }

    /** allOwned: the user has every app of the bundle, so there is nothing to buy. */
    public void setUserAppNames(boolean allOwned) {
        mOwned.setText(allOwned ? mOwned.getContext().getString(R.string.bundle_already_have, mTitle.getText()) : "");
        mOwned.setVisibility(allOwned ? View.VISIBLE : View.GONE);
        mBuy.setEnabled(!allOwned);
    }

    /** totalPrice: the line as the fragment formats it ("Total: ..."). */
    public void setTotalPrice(String totalPrice) {
        mTotalPrice.setText(totalPrice);
    }

    public void setPositiveButtonClickAction(View.OnClickListener listener) {
        mBuy.setOnClickListener(listener);
    }
}
