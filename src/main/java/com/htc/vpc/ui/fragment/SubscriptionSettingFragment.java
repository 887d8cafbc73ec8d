/*
 * Shows the settings screen for one subscription plan and lets the user cancel it. onCreateView
 * wires the view-subscription button and then fetches the plan's app records through the
 * subscription facade. The success callback keeps the first record and calls updateStatus with the
 * plan's status, which fills the information text and the unsubscribe line. mSubscriptionRecord
 * must be set through setSubscriptionRecord before the view is created, because the fetch reads
 * its plan id without a null check. The unsubscribe link opens a confirmation dialog, and
 * confirming runs unsubscribe, which redraws the screen as non-renewing when the cancel request
 * succeeds.
 */
package com.htc.vpc.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiPurchaseData;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.subscription.ISubscriptionAppsCallback;
import com.htc.vpc.facade.subscription.IUnSubscriptionCallback;
import com.htc.vpc.facade.subscription.SubscriptionFacade;
import com.htc.vpc.subscription.models.SubscriptionAppRecord;
import com.htc.vpc.subscription.models.SubscriptionRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SubscriptionSettingFragment extends Fragment implements IBiPage {
    private final static String TAG = SubscriptionSettingFragment.class.getSimpleName();
    public final static String KEY_SUBSCRIPTION_NOTIFICATION_CANCEL_UNTIL = "Key_Subscription_Notification_Canel_Until";
    private SubscriptionRecord mSubscriptionRecord;
    private Button mViewSubscriptionButton;
    private TextView mUnsubscribeText;
    private TextView mSubscriptionInformation;
    /**
     * First app record returned by the fetch; it stays null when the list is empty or the request
     * fails, and updateStatus checks for that.
     */
    private SubscriptionAppRecord mSubscriptionAppRecord;
    private AccountFragment mAccountFragment;
    /**
     * Holds this fragment so the anonymous button listener can pass it to
     * showSubscriptionFragmentFrom; it is assigned in onCreateView.
     */
    private SubscriptionSettingFragment mFragment;

    public AccountFragment getAccountFragment() {
        return mAccountFragment;
    }

    public void setAccountFragment(AccountFragment mAccountFragment) {
        this.mAccountFragment = mAccountFragment;
    }

    public SubscriptionRecord getSubscriptionRecord() {
        return mSubscriptionRecord;
    }

    public void setSubscriptionRecord(SubscriptionRecord mSubscriptionRecord) {
        this.mSubscriptionRecord = mSubscriptionRecord;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscription_setting, container, false);
        mFragment = this;
        mViewSubscriptionButton = (Button) view.findViewById(R.id.view_subscription);
        mViewSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing until a subscription record has been set.
                if (mSubscriptionRecord != null) {
                    ((MainActivity) getActivity()).showSubscriptionFragmentFrom(mSubscriptionRecord.getPlanId(), mFragment);
                }
            }
        });
       mUnsubscribeText = (TextView) view.findViewById(R.id.unsubscribeText);
        mSubscriptionInformation = (TextView) view.findViewById(R.id.subscription_information);
        // Must run after both text views are found, since its success callback calls updateStatus,
        // which writes to them.
        getSubscriptionAppRecord();

        return view;
    }

    /**
     * Picks one of three layouts by status string: ACTIVE shows renew details and a clickable
     * unsubscribe line, NON_RENEWING shows a bold cancelled notice with the end date, and any
     * other value only sets the unsubscribe text to the success string.
     */
    private void updateStatus(String status){


        if ("ACTIVE".equals(status)) {
            // An app status message starting with "1710" replaces the renew date and amount with
            // its own string.
            if(mSubscriptionAppRecord != null && mSubscriptionAppRecord.getStatusMessage().startsWith("1710")) {
                mSubscriptionInformation.setText(getString(R.string.subscription_setting_1710));
            } else {
                // Fills the template with the next charge date and the formatted amount, e.g.
                // symbol "${}" with amount 9.99 gives "$9.99".
                mSubscriptionInformation.setText(String.format(getString(R.string.subscription_information), getRenewDay(), getRenewMoney()));
            }

            String strUnsubscribe = getString(R.string.unsubscribe);
            String strUnsubscribeCheck = getString(R.string.unsubscribe_check);
            int unsubscribeIndex = strUnsubscribeCheck.indexOf(strUnsubscribe);
            int unsubscribeEnd = unsubscribeIndex + strUnsubscribe.length();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // The confirmation text embeds the subscription end date and is parsed as HTML
                    // before it is shown.
                    final String tempunsubscribeMessage = String.format(getString(R.string.unsubscribe_confirm_message), getSubscritpionEndDay());
                    builder.setTitle(getString(R.string.unsubscribe).toUpperCase()).setPositiveButton(getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again at tap time, because unsubscribe reads the plan id
                            // from the record.
                            if (mSubscriptionRecord != null) {
                                unsubscribe();
                            }
                        }
                    }).setNegativeButton(getString(R.string.no).toUpperCase(), null);
                    Spanned unsubscribeMessage;
                    if (mSubscriptionAppRecord != null) {

                        unsubscribeMessage = Html.fromHtml(tempunsubscribeMessage);
                        builder.setMessage(unsubscribeMessage);
                        builder.show();
                    } else {

                        unsubscribeMessage = Html.fromHtml(tempunsubscribeMessage);
                        builder.setMessage(unsubscribeMessage);
                        builder.show();
                    }

                }
            };

            // The cast relies on Html.fromHtml returning a SpannableStringBuilder; the string's
            // link span is located so its range can be reused.
            SpannableStringBuilder spannableString = (SpannableStringBuilder) Html.fromHtml(strUnsubscribeCheck);
            URLSpan[] spans = spannableString.getSpans(0, spannableString.length(),
                    URLSpan.class);
            // The first URLSpan's range gets the clickable span and the URL span is removed, so a
            // tap opens the dialog instead of following a link; without a link in the string,
            // nothing becomes clickable.
            if (spans.length > 0) {
                URLSpan span = spans[0];
                spannableString.setSpan(clickableSpan, spannableString
                                .getSpanStart(span), spannableString.getSpanEnd(span),
                        0);
                spannableString.removeSpan(span);
            }
            mUnsubscribeText.setText(spannableString);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            mUnsubscribeText.setMovementMethod(LinkMovementMethod.getInstance());
            mUnsubscribeText.setClickable(true);
        } else if("NON_RENEWING".equals(status)) {
            mSubscriptionInformation.setTypeface(null, Typeface.BOLD);
            mSubscriptionInformation.setText(R.string.subscriptioin_information_canceled);
            // Fills the game count and end date, e.g. 5 games with the end date from
            // getSubscritpionEndDay; this branch needs mSubscriptionRecord to be set.
            mUnsubscribeText.setText(String.format(getString(R.string.subscription_unsubscrided_success), String.valueOf(mSubscriptionRecord.getNumberOfGames()), getSubscritpionEndDay()));
        } else {
            mUnsubscribeText.setText(R.string.unsubscribe_success);
        }
    }

    /**
     * Sends a click event, then requests cancellation of the current plan at Immediate priority;
     * the callback reports the result with a toast and an event.
     */
    private void unsubscribe() {
        SubscriptionFacade subscriptionFacade = (SubscriptionFacade)FacadeManager.get(getContext(), 6);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        BiWrapper.send(getContext(), new BiUserActionData("click", "button", "unsubscription", this, mSubscriptionRecord.getPlanId(), null, null));
        subscriptionFacade.cancelSubscriptionById(mSubscriptionRecord.getPlanId(), options, new IUnSubscriptionCallback() {
            @Override
            public void onSuccess(String planId) {
                Toast.makeText(getActivity(), R.string.unsubscribe_success, Toast.LENGTH_SHORT).show();
                // Redraws locally as non-renewing instead of fetching the plan again.
                updateStatus("NON_RENEWING");

                BiWrapper.send(getContext(), new BiPurchaseData("unsubscribe", "subscription", "success", "none", SubscriptionSettingFragment.this, null));
            }

            @Override
            public void onFailure(Throwable err, int status, String detail) {
                // On failure the screen keeps its current status and the user can try again.
                Log.d(TAG, "unsubscribe failed", err);
                Toast.makeText(getActivity(), "unsubscribe failed", Toast.LENGTH_SHORT).show();
                BiWrapper.send(getContext(), new BiPurchaseData("unsubscribe", "subscription", "failure", "none", SubscriptionSettingFragment.this, null));

            }
        });
    }

    /**
     * Formats the app record's expiry timestamp with the configured date pattern, or returns an
     * empty string when no app record is loaded.
     */
    private String getAppExpireDay() {
        String result = "";
        if (mSubscriptionAppRecord != null) {
            Date date = new Date(mSubscriptionAppRecord.getAppExpiredDate());

            SimpleDateFormat format = new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.ENGLISH);
            result = format.format(date);
        }
        return result;
    }

    /**
     * The renew day shown to the user is the same next charge date used as the subscription end
     * day.
     */
    private String getRenewDay() {

        String tempExpiredDateString = getSubscritpionEndDay();
        return tempExpiredDateString;

    }



    /**
     * Returns the day after the next charge date as MM/dd/yyyy; Calendar.add rolls across month
     * ends, so the last day of a month gives the first of the next.
     */
    private String getFakeAppExpireDay() {
        String result = "";
        if (mSubscriptionRecord != null) {
            Date date = new Date(mSubscriptionRecord.getDateNextCharge());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, 1);
            date = cal.getTime();
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            result = format.format(date);
        }
        return result;
    }

    /**
     * Treats getDateNextCharge as epoch milliseconds and formats it with the configured pattern in
     * English, returning an empty string when no record is set.
     */
    private String getSubscritpionEndDay() {
        String result = "";
        if (mSubscriptionRecord != null) {
            Date date = new Date(mSubscriptionRecord.getDateNextCharge());
            SimpleDateFormat format = new SimpleDateFormat(VpcConfigs.getSubscriptionDateTimeFormat(), Locale.ENGLISH);
            result = format.format(date);
        }
        return result;
    }

    /**
     * Replaces every "{}" in the charge symbol with the next charge amount; a record must be set.
     */
    private String getRenewMoney() {
        return mSubscriptionRecord.getChargeSymbol().replace("{}", String.valueOf(mSubscriptionRecord.getAmountNextCharge()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a page-view event for this page and sets the toolbar title each time the fragment
        // resumes.
        BiWrapper.send(getContext(), new BiUserActionData(this));
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.subscription), false);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the activity's banner, up arrow and search view are
        // reset for this screen.
        if (!hidden) {
            ((MainActivity) getActivity()).setBannerView(null);
            ((MainActivity) getActivity()).showHomeAsUp(true);
            ((MainActivity) getActivity()).showSearchView(false);
        }
    }

    /**
     * Shows the activity's loading indicator, then asks the facade for the plan's app records;
     * both callbacks dismiss the indicator, but only success calls updateStatus, so a failure
     * leaves the texts as inflated.
     */
    private void getSubscriptionAppRecord() {

        ((MainActivity) getActivity()).ShowLoadingProgress();
        SubscriptionFacade subscriptionFacade = (SubscriptionFacade) FacadeManager.get(getContext(), 6);
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        subscriptionFacade.getSubscriptionAppsRecord(mSubscriptionRecord.getPlanId(), options, new ISubscriptionAppsCallback() {
            @Override
            public void onSuccess(List<SubscriptionAppRecord> appRecords) {
                // An empty or null list leaves mSubscriptionAppRecord unchanged.
                if (appRecords != null && appRecords.size() > 0) {
                    mSubscriptionAppRecord = appRecords.get(0);
                }

                ((MainActivity) getActivity()).DismissLoadingProgress();
                // Runs after the app record is stored, so the ACTIVE branch can check its status
                // message.
                updateStatus(mSubscriptionRecord.getStatus());
            }

            @Override
            public void onFailure(Throwable err, int status, String detail) {
                Log.d(TAG, "getSubscriptionAppRecord fail ", err);
                ((MainActivity) getActivity()).DismissLoadingProgress();
            }
        });

    }

    @Override
    public String getPageName() {
        // Fixed page name reported for this page.
        return "subscriptionSettings";
    }

    @Override
    public String getID() {

        // Reports the plan id as the page id, or null when no record has been set.
        return mSubscriptionRecord != null ? mSubscriptionRecord.getPlanId() : null;
    }

}
