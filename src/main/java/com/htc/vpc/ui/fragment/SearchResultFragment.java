/*
 * Search result page built on TabContainerFragment that reports itself as "searchresult" with no
 * ID. Once the activity exists it clears the menu flag, hides the search view and registers a
 * listener that passes network changes to EmptyUtil.checkNetworkStatus. Each time it is shown
 * again after being hidden, it resets the menu flag, banner, search view and toolbar title.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.utils.EmptyUtil;

public class SearchResultFragment extends TabContainerFragment implements IBiPage{

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);

        final MainActivity activity = ((MainActivity)getActivity());
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean isconnected) {
                EmptyUtil.checkNetworkStatus(activity,isconnected);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Acts only when the page becomes visible; hiding it leaves the activity's toolbar as it
        // is.
        if(!hidden){
            ((MainActivity) getActivity()).setMenuFlag(0);
            ((MainActivity) getActivity()).setBannerView(null);
            ((MainActivity) getActivity()).showSearchView(false);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.searchResult), false);
        }
    }

    @Override
    public String getPageName() {
        return "searchresult";
    }

    /**
     * No single item backs this page, so no ID is reported.
     */
    @Override
    public String getID() {
        return null;
    }
}
