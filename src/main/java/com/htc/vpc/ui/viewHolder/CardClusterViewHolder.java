package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.htc.vpc.R;

/**
 * A row of the home screen: a title, a "more" link and a horizontal list of cards.
 */
public class CardClusterViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView more;
    public RecyclerView list;

    public CardClusterViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.cluster_title);
        more = (TextView) view.findViewById(R.id.cluster_more);
        list = (RecyclerView) view.findViewById(R.id.cluster_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }
}
