/*
 * Shows a full-screen, centered message saying that the network is missing.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.R;

/**
 * Covers the screen while there is no connection.
 */
public class EmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.msg_client_no_network);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.color.colorPrimaryLight);
        // Because the view is clickable, it takes touches, so they don't reach the views beneath
        // it.
        view.setClickable(true);
        return view;
    }
}
