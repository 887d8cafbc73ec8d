/*
 * Tab container for the bookmark page that sets menu flag 2 on the main activity and registers a
 * network listener. That listener passes each received connection state to EmptyUtil together with
 * the activity.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.htc.vpc.MainActivity;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.utils.EmptyUtil;

public class BookmarkFragment extends TabContainerFragment implements IBiPage {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setMenuFlag(2);
        final MainActivity activity=(MainActivity)getActivity();
        // Registered in onActivityCreated so the activity is available, replacing whatever
        // listener the activity held before.
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean bReceived) {
                EmptyUtil.checkNetworkStatus(activity, bReceived);
            }
        });
    }

    @Override
    public String getPageName() {
        return "bookmark";
    }

    @Override
    public String getID() {
        return null;
    }
}
