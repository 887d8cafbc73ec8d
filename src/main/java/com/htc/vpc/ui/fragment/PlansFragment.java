/*
 * Plans screen built on TabContainerFragment: once the activity exists it resets the menu flag,
 * hides search and forwards network messages to EmptyUtil.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.htc.vpc.MainActivity;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.utils.EmptyUtil;

/**
 * <p> The main Vive Plans fragment
 */
public class PlansFragment extends TabContainerFragment
        implements IBiPage{

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).setMenuFlag(0);
        ((MainActivity)getActivity()).showSearchView(false);
        // Every connectivity message from MainActivity is passed to EmptyUtil.checkNetworkStatus
        // along with the activity.
        final MainActivity activity = (MainActivity) getActivity();
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean message) {
                EmptyUtil.checkNetworkStatus(activity, message);
            }
        });
    }

    @Override
    public String getPageName() {
    	// Page name reported for analytics events.
    	return "plans";
    }

    @Override
    public String getID() {
    	return null;
    }
    
}
