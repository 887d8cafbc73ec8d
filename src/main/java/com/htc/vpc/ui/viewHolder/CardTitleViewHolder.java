/*
 * Holds the title view of a list's section header row, looked up once when the holder is created.
 */
package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.htc.vpc.R;

/**
 * A section title of a list.
 */
public class CardTitleViewHolder extends RecyclerView.ViewHolder {

    public TextView mTextViewTitle;

    public CardTitleViewHolder(View view) {
        super(view);
        mTextViewTitle = (TextView) view.findViewById(R.id.select_item_title);
    }
}
