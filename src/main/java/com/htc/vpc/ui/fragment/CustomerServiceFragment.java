/*
 * Customer service page that shows an HTML message with clickable links, in which the "%1$s"
 * placeholder is replaced by the lowercased country code from VpcConfigs. Each resume sets the
 * action bar title and sends a usage event for page "customerService".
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

import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.common.VpcConfigs;

public class CustomerServiceFragment extends Fragment implements IBiPage {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.customer));
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if(container == null) {
            return null;
        }

        String msg = getString(R.string.msg_customer_service);
        String countryCode = VpcConfigs.getCountryCode(getContext());
        // A plain text replace, not format(), so only the literal "%1$s" is swapped. Country code
        // "US" becomes "us", and a message without the placeholder is unchanged.
        msg = msg.replace("%1$s", countryCode.toLowerCase());


        View view= inflater.inflate(R.layout.simple_announce_panel, container, false);
        TextView content = (TextView) view.findViewById(R.id.simple_announce_text);
        content.setText(Html.fromHtml(msg));
        // Without a link movement method, links parsed from the HTML would be drawn but not
        // respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());


        return view;
    }

    @Override
    public String getPageName() {
        return "customerService";
    }

    @Override
    public String getID() {
        return null;
    }
}
