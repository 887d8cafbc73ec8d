/*
 * Shows PaymentMethodItem entries as rows with a title, an optional summary and a radio button
 * checked only on the row at the selected index. getView inflates each row once, keeps its child
 * views in a PaymentMethodViewHolder stored as the view tag, and rebinds recycled rows from
 * mItems.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.vpc.R;

import java.util.List;

/**
 * The adapter customized for displaying payment method list.
 */
public class PaymentListAdapter extends ArrayAdapter<PaymentMethodItem> {
    final private Context context;
    private List<PaymentMethodItem> mItems;
    private int mLayoutResId;
    /**
     * Starts at 0, so the first row shows as checked until setSelectedIndex is called; an index
     * outside the list checks no row.
     */
    private int selectedIndex;

    /**
     * A view holder to handle the list item view
     */
    private class PaymentMethodViewHolder {
        // title text
        private TextView mTitle;
        // summary text
        private TextView mSummary;
        // action radio button
        private RadioButton mRadioButton;

        public PaymentMethodViewHolder(View view) {
            mTitle = (TextView) view.findViewById(R.id.radio_title);
            mSummary = (TextView) view.findViewById(R.id.radio_subtitle);
            mRadioButton =(RadioButton) view.findViewById(R.id.radio);
        }

        public TextView getTitle() {
            return mTitle;
        }

        public TextView getSummary() {
            return mSummary;
        }

        public RadioButton getRadioButton() {
            return mRadioButton;
        }
    }
    public PaymentListAdapter(Context context, int resource, List<PaymentMethodItem> objects) {
        // The superclass gets a fixed layout, but getView inflates mLayoutResId, so the resource
        // argument decides the row layout.
        super(context, R.layout.payment_radiobutton_list, objects);
        mLayoutResId = resource;
        this.context = context;
        mItems = objects;
    }

    /**
     * Only stores the index; rows show it the next time getView binds them.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no recycled row, so one is inflated and its holder attached as
        // the tag read below.
        if(view == null) {
            view = inflater.inflate(mLayoutResId, parent, false);
            PaymentMethodViewHolder holder = new PaymentMethodViewHolder(view);
            view.setTag(holder);
        }
        final PaymentMethodViewHolder viewHolder = (PaymentMethodViewHolder) view.getTag();
        final TextView title = viewHolder.getTitle();
        final TextView summary = viewHolder.getSummary();
        title.setText(mItems.get(position).getTitle());
        summary.setText(mItems.get(position).getSummary());
        // An empty or null summary is hidden so it takes no space.
        summary.setVisibility((TextUtils.isEmpty(summary.getText())) ? View.GONE : View.VISIBLE);

        RadioButton radioButton = viewHolder.getRadioButton();
        // Both branches are needed because a recycled row keeps the checked state of the position
        // it showed before.
        if(selectedIndex == position){
            radioButton.setChecked(true);
        }else {
            radioButton.setChecked(false);
        }

        return view;
    }
}
