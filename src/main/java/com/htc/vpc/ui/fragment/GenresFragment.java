/*
 * Lists products fetched from the CMS in a vertical RecyclerView under a genre-selection heading.
 * onCreateView starts the request and shows whatever response is already stored. The success
 * callback stores the new response and swaps in a fresh adapter if the list view exists.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.ui.widget.SelectListAdapter;

public class GenresFragment extends Fragment {

    /**
     * Last CMS response, kept across view re-creation so that a rebuilt list starts filled.
     */
    private CmsResponse mContents;
    private RecyclerView recyclerView;
    private TextView select_title;

    @Override
    public void onResume() {
        // Sets the action bar title each time the page comes back to the front, and hides the
        // search view.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.genres));
        ((MainActivity) getActivity()).showSearchView(false);
    }

    /**
     * Asks the CMS (facade id 1) for the products the list shows.
     */
    private void getDataList() {
        CmsFacade cmsFacade = (CmsFacade)FacadeManager.get(getContext(), 1);
        // The list is shown when the CMS answers.
        cmsFacade.getProducts(CmsFilter.create(), null, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                // Storing the response first means a view created later still picks up these
                // contents.
                mContents = response;
                if (recyclerView != null) {
                    recyclerView.setAdapter(new SelectListAdapter(response.getContents()));
                }
            }

            // On failure nothing changes, and the list keeps what it already shows.
            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.select_list, container, false);
        // Requested before recyclerView is assigned, so a reply that arrives first still lands in
        // mContents, which the adapter below reads.
        getDataList();

        select_title = ((TextView)mView.findViewById(R.id.select_title));
        select_title.setText(R.string.selectgenres);


        recyclerView = (RecyclerView)mView.findViewById(R.id.select_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Empty until the CMS answers.
        SelectListAdapter listAdapter = new SelectListAdapter(mContents == null ? null : mContents.getContents());
        recyclerView.setAdapter(listAdapter);

        return mView;
    }
}
