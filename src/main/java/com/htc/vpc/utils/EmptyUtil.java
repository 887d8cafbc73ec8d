/*
 * Shows or hides a placeholder fragment tagged "empty" in root_container depending on whether the
 * network is connected.
 */
package com.htc.vpc.utils;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.ui.fragment.EmptyFragment;

public class EmptyUtil {
    public static void checkNetworkStatus(MainActivity activity, boolean isConnected) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        EmptyFragment emptyFragment = new EmptyFragment();
        if (!isConnected) {
            // The tag lookup stops repeated disconnect events from stacking several placeholders.
            if (fm.findFragmentByTag("empty") == null) {
                ft.add(R.id.root_container, emptyFragment, "empty");
            }
        } else {
            if (fm.findFragmentByTag("empty") != null) {
                ft.remove(fm.findFragmentByTag("empty"));
            }
        }
        // Allowing state loss lets this run after the activity has saved its state, where commit()
        // would throw; if nothing changed, an empty transaction is committed.
        ft.commitAllowingStateLoss();
    }
}
