/*
 * Library page that inherits TabContainerFragment, sets MainActivity's menu flag to 2 and reports
 * the name "library" for BI.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.htc.vpc.MainActivity;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.utils.EmptyUtil;

public class MyLibFragment extends TabContainerFragment implements IBiPage {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setMenuFlag(2);
        final MainActivity activity = (MainActivity) getActivity();
        // The activity is captured as final for the listener, and each network result MainActivity
        // reports is passed with it to EmptyUtil.checkNetworkStatus.
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean success) {
                EmptyUtil.checkNetworkStatus(activity, success);
            }
        });
    }

    @Override
    public String getPageName() {
        return "library";
    }

    @Override
    public String getID() {
        return null;
    }
}
