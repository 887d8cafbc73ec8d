/*
 * Shows the refund policy text in a simple announce panel, with the lowercased country code in
 * place of the literal %1$s placeholder and with tappable HTML links; onResume sets the action bar
 * title and hides the search view.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;

public class RefundPolicyFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.refund));
        ((MainActivity) getActivity()).showSearchView(false);
    }

    /**
     * Returns no view when there is no container to attach to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null){
            return null;
        }
        View v ;

        String refundPolicy = getString(R.string.msg_refofund_policy);
        // A plain text replace, so only the exact %1$s token changes and any other format
        // specifiers stay as written.
        refundPolicy = refundPolicy.replace("%1$s",
            VpcConfigs.getCountryCode(getContext()).toLowerCase());

        // Modify "\n" to "<br/>"
        refundPolicy = refundPolicy.replace("\n", "<br/>");

        v = inflater.inflate(R.layout.simple_announce_panel, container, false);
        TextView tv = (TextView) v.findViewById(R.id.simple_announce_text);
        // HTML parsing treats raw newlines as spaces, which is why they are turned into <br/>
        // first.
        tv.setText(Html.fromHtml(refundPolicy));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }
}
