package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.htc.vpc.R;

/**
 * The "loading more" row at the end of a list.
 */
public class ProgressViewHolder extends RecyclerView.ViewHolder {

    public ProgressBar mProgressBar;

    public ProgressViewHolder(View view) {
        super(view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.load_more_progress);
    }
}
