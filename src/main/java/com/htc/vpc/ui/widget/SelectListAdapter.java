/*
 * Binds CmsContent entries to SelectListViewHolder rows inflated from the media_types layout,
 * passing each row the isShowCB flag. The row count and binding come only from mContentList.
 */
package com.htc.vpc.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.ui.viewHolder.SelectListViewHolder;

import java.util.List;

public class SelectListAdapter extends RecyclerView.Adapter<SelectListViewHolder> {

    private List<CmsContent> mContentList;
    private List<String> mContentListFaker;
    private boolean mDeug;
    private boolean isShowCB;
    /**
     * isShowCB stays false here, so every row is bound with false as its flag.
     */
    public SelectListAdapter(List<CmsContent> mContentList) {
        this.mContentList = mContentList;
    }

    /**
     * mContentList stays null with this constructor, so getItemCount returns 0 and
     * onBindViewHolder binds nothing.
     */
    public SelectListAdapter(List<String> mContentListFaker, boolean isDeug, boolean isShowCB) {
        this.mContentListFaker = mContentListFaker;
        this.isShowCB = isShowCB;
    }

    @Override
    public int getItemCount() {
        return (mContentList == null) ? 0 : mContentList.size();
    }

    @Override
    public void onBindViewHolder(SelectListViewHolder selectListViewHolder, int position) {
        if(mContentList != null) {
            CmsContent content = mContentList.get(position);
            selectListViewHolder.setContent(content,isShowCB);
        }
    }

    @Override
    public SelectListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every view type gets the same layout, since the view type argument is not read.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_types, viewGroup, false);
        return new SelectListViewHolder(v);
    }
}
