package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;

/**
 * A row of a pick list (categories, genres, media types): the name and, if asked, a check box.
 */
public class SelectListViewHolder extends RecyclerView.ViewHolder {

    private final TextView mName;
    private final CheckBox mCheck;

    public SelectListViewHolder(View view) {
        super(view);
        mName = (TextView) view.findViewById(R.id.select_item_name);
        mCheck = (CheckBox) view.findViewById(R.id.select_item_check);
    }

    public void setContent(CmsContent content, boolean showCheckBox) {
        itemView.setTag(content);
        mName.setText(content.getTitle().isEmpty() ? "" : content.getTitle().get(0));
        mCheck.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    }
}
