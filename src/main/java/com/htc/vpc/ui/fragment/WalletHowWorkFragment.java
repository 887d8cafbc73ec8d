/*
 * Shows the static explanation of how the wallet works. Like the help page, it switches the host
 * toolbar to its own title on resume, and back to the redeem title with menu flag 16 on detach.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;

/**
 * How the wallet works.
 */
public class WalletHowWorkFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        // Padding from a dimension resource keeps the text off the screen edges, the same as on
        // the help page.
        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_m_2);
        view.setPadding(padding, padding, padding, padding);
        // The text is plain, so this page needs no arguments.
        view.setText(R.string.wallet_how_it_works_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getString(R.string.wallet_how_it_works), false);
        // Flag 0 is set while this page shows.
        activity.setMenuFlag(0);
        activity.showHomeAsUp(true);
    }

    /** Back on the wallet, its title and menu return. */
    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        activity.setToolbarTitle(getResources().getString(R.string.redeem), false);
        activity.setMenuFlag(16);
        activity.showHomeAsUp(true);
    }
}
