/*
 * Binds the header card of a subscription plan and lets the owning screen set the card's state
 * text and subscribe button. setData fills the title, picture and a rules text built from the
 * plan's game count, grace days and the plan end held in the static sPlanEnd, so setDate must run
 * first. setChosenCount and setDeSelectEndDay only store numbers that setSubscribedMode and
 * setSubscribeAutodRenewMode read later. setUserAppNames, setSubscribedMode and
 * setSubscribeAutodRenewMode all overwrite mState, so whichever runs last decides the text.
 */
package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.fragment.SubscriptionsFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The head of a subscription plan: its picture, title, rules, the user's state and the
 * subscribe button.
 */
public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by every instance: one setDate call applies to all cards bound after it. If it is
     * never set, it stays 0 and the rules show the start of the epoch.
     */
    private static long sPlanEnd;

    private final ImageView mPhoto;
    private final TextView mTitle;
    private final TextView mRule;
    private final TextView mReadMore;
    private final TextView mState;
    private final TextView mItemTitle;
    private final Button mSubscribe;
    private SubscriptionPlan mPlan;
    private int mChosenCount;
    private long mDeselectEndDay;

    public SubscriptionViewHolder(View view) {
        super(view);
        mPhoto = (ImageView) view.findViewById(R.id.item_photo);
        mTitle = (TextView) view.findViewById(R.id.item_title);
        mRule = (TextView) view.findViewById(R.id.subscription_rule);
        mReadMore = (TextView) view.findViewById(R.id.readmore);
        mState = (TextView) view.findViewById(R.id.subscription_state);
        mItemTitle = (TextView) view.findViewById(R.id.subscription_item_title);
        mSubscribe = (Button) view.findViewById(R.id.subscription_button);
    }

    /** The plan's end, for the rules text. */
    public static void setDate(long planEnd) {
        sPlanEnd = planEnd;
    }

    private static String format(long time) {
        // The pattern is read from VpcConfigs on each call, and Locale.ENGLISH keeps month and day
        // names in English whatever the device language.
        return new SimpleDateFormat(VpcConfigs.getSubscriptionDateTimeFormat(), Locale.ENGLISH).format(new Date(time));
    }

    public void setData(SubscriptionPlan plan) {
        mPlan = plan;
        mTitle.setText(plan.getPlanTitle());
        CardViewHolder.loadImage(mPhoto, plan.getPhotoURL());
        // The rules string is passed through Html.fromHtml, so any markup in it becomes styled
        // text before it is shown.
        mRule.setText(Html.fromHtml(mRule.getContext().getString(R.string.subscription_rule_full_v2,
                plan.getNumberOfGames(), plan.getChooseGameGraceDay(), format(sPlanEnd))));
    }

    public void setChosenCount(int count) {
        mChosenCount = count;
    }

    public void setDeSelectEndDay(long day) {
        mDeselectEndDay = day;
    }

    public void setPositiveButtonClickAction(View.OnClickListener listener) {
        mSubscribe.setOnClickListener(listener);
    }

    public void setRuleReadmoreClickListener(View.OnClickListener listener) {
        mReadMore.setOnClickListener(listener);
    }

    /** The user's state of the plan, and what the button offers for it. */
    public void setUserAppNames(SubscriptionsFragment.SUBSCRIPTION_STATUS status) {
        // Four statuses count as subscribed. Any other status, NOTREADY included, gets an empty
        // state line and the subscribe-now label.
        boolean subscribed = status == SubscriptionsFragment.SUBSCRIPTION_STATUS.SUBSCRIBED
                || status == SubscriptionsFragment.SUBSCRIPTION_STATUS.SUBSCRIBED_WITHSELECTED
                || status == SubscriptionsFragment.SUBSCRIPTION_STATUS.AUTO_RENEWING
                || status == SubscriptionsFragment.SUBSCRIPTION_STATUS.NON_RENEWING;
        mState.setText(subscribed ? mState.getContext().getString(R.string.app_subscribed) : "");
        mSubscribe.setText(subscribed ? R.string.subscription_continue : R.string.subscription_subscribe_now);
        // NOTREADY hides the button entirely, and every other status shows it.
        mSubscribe.setVisibility(status == SubscriptionsFragment.SUBSCRIPTION_STATUS.NOTREADY ? View.GONE : View.VISIBLE);
    }

    /** noAppsLeft: the plan offers no title the user can still pick. */
    public void setSubscriptionItemTitle(boolean noAppsLeft) {
        mItemTitle.setText(noAppsLeft ? "" : mItemTitle.getContext().getString(R.string.subscription_staffpicks));
    }

    public void setSubscribedMode(String games, String graceDays, String endDate) {
        // mChosenCount comes from an earlier setChosenCount call and is 0 until one happens.
        mState.setText(mState.getContext().getString(R.string.subscription_picker_title, mChosenCount, games)
                + "\n" + mState.getContext().getString(R.string.subscription_app_expire, endDate));
    }

    public void setSubscribeAutodRenewMode() {
        // While mDeselectEndDay is 0, as it is before any setDeSelectEndDay call, only the
        // subscribed label shows. A positive time adds its formatted date on a second line.
        mState.setText(mState.getContext().getString(R.string.app_subscribed)
                + (mDeselectEndDay > 0 ? "\n" + format(mDeselectEndDay) : ""));
        mSubscribe.setText(R.string.subscription_continue);
    }
}
