/*
 * Shows a vertical list of CMS products, requested with an empty filter, under a fixed category
 * title. The request starts in onCreateView. The response is stored in mContents and, once the
 * RecyclerView exists, wrapped in a new SelectListAdapter, so the list appears either when the
 * view is built or when the answer arrives, whichever is later.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.ui.widget.SelectListAdapter;

public class CategoriesFragment extends Fragment {
    private TextView select_title;
    private RecyclerView recyclerView;
    /**
     * Last CMS response, kept so a view built after the answer arrived can show it right away.
     */
    private CmsResponse mContents;

    public CategoriesFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.categories));
    }

    private void getDataList(){
        CmsFacade cmsFacade = (CmsFacade) FacadeManager.get(getContext(), 1);
        // The list is shown when the CMS answers.
        cmsFacade.getProducts(CmsFilter.create(), null, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                mContents = response;
                // The check covers an answer that arrives before onCreateView has looked up the
                // list; mContents then carries the data to that later step.
                if (recyclerView != null) {
                    recyclerView.setAdapter(new SelectListAdapter(response.getContents()));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("CategoriesFragment", "Failed to load categories", error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.select_list, container, false);
        // The request is started before the list is looked up, so both the null check above and
        // the fallback adapter below are needed.
        getDataList();
        select_title = (TextView) mView.findViewById(R.id.select_title);
        select_title.setText(R.string.selectcate);
        recyclerView = (RecyclerView) mView.findViewById(R.id.select_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no answer yet the adapter gets null contents; the callback later installs a filled
        // adapter.
        SelectListAdapter selectListAdapter = new SelectListAdapter(mContents == null ? null : mContents.getContents());
        recyclerView.setAdapter(selectListAdapter);
        return mView;
    }

}
