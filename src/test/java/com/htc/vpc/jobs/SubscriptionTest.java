/*
 * Drives subscription screens signed in, with StoreStub as the backend. The first test opens the
 * plan from the third home banner page and subscribes: the email dialog if asked, the confirm
 * dialog, the payment method and the card page. A cancelled card result leaves the plan
 * unsubscribed. A second pass with an OK result leads through PIN setup and SSO to the app picker,
 * which must ask for the user's records. The second test adds the settings fragment by hand with a
 * built record, then checks the apps request, the cancel request and the link back to the plan.
 * records() and subscribe() read the request log and the plan's button.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.SpannedString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.payment.HtcPurchaseActivity;
import com.htc.vpc.subscription.models.SubscriptionRecord;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.AccountFragment;
import com.htc.vpc.ui.fragment.SubscriptionSelectFragment;
import com.htc.vpc.ui.fragment.SubscriptionSettingFragment;
import com.htc.vpc.ui.fragment.SubscriptionsFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The plan from the home banner, not subscribed; Subscribe goes through email, method and card page and ends unpaid; and the app picker it leads to once paid (paid only in the test). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void thePlanShowsNotSubscribedAndSubscribingEndsUnpaid() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        // Waits for exactly one banner whose adapter has more than 2 pages, so position 2 exists
        // below.
        StoreStub.await(() -> bannerSlot.getChildCount() == 1 && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() > 2);
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        ((View) banner.getAdapter().instantiateItem(banner, 2)).performClick();
        // subscribe(main) is non-null only once the plan screen has a view holding the button.
        StoreStub.await(() -> HomeTest.top(main) instanceof SubscriptionsFragment && subscribe(main) != null);
        View plan = HomeTest.top(main).getView();
        assertEquals("Monthly plan", ((TextView) plan.findViewById(R.id.item_title)).getText().toString());
        assertEquals(main.getString(R.string.subscription_subscribe_now), subscribe(main).getText().toString());

        // No address known yet: it is asked first, then Subscribe goes on.
        StoreStub.await(() -> {
            subscribe(main).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = (EditText) HomeTest.findFirst(dialog.getWindow().getDecorView(), EditText.class);
        // The email dialog shows only when no address is known; when an EditText is found it is
        // filled and confirmed, and Subscribe is pressed again to reach the next dialog.
        if (email != null) {
            email.setText("player@store.example");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            subscribe(main).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        // Confirms the dialog, which then offers the payment methods.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreStub.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_buy_now) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_buy_now).performClick();
        // peek leaves the request queued; the next line takes it off.
        StoreStub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HtcPurchaseActivity.class.getName(), card.getComponent().getClassName());
        // A cancelled card page leaves the button still offering Subscribe now.
        shadowOf(main).receiveResult(card, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.subscription_subscribe_now), subscribe(main).getText().toString());

        // Only here, in the test, does the card page report the payment done: the plan then counts
        // as subscribed.
        subscribe(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreStub.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_buy_now) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.payment_method_buy_now).performClick();
        StoreStub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Subscribed with no PIN yet: the PIN setup goes through SSO, and the app picker follows.
        StoreStub.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && HomeTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        main.getString(R.string.db_title_setup_viveport_pin)) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The records request count is taken before the SSO result, so the wait below sees a
        // request made after it.
        int asked = records();
        // The SSO result for PIN setup; the picker screen follows.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        StoreStub.await(() -> HomeTest.top(main) instanceof SubscriptionSelectFragment && HomeTest.top(main).getView() != null);
        // The picker asks the stand-in for the user's record of the plan; with billing unpaid there is none to list.
        StoreStub.await(() -> records() > asked);
    }

    @Test
    public void aSubscriptionsSettingsListItsAppsAndItsCancelReachesTheStandIn() throws Exception {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        HomeTest.openAccount(main);
        // Only here, in the test, is the user subscribed: the account screen opens the settings
        // with the record as it does for a subscriber.
        AccountFragment account = (AccountFragment) HomeTest.top(main);
        // The fragment is built here with a record of 5 games and a next charge of 8.99 USD,
        // rather than opened from the account screen.
        SubscriptionSettingFragment settings = new SubscriptionSettingFragment();
        settings.setSubscriptionRecord(new SubscriptionRecord(new JSONObject().put("planId", "SUB-MONTHLY").put("status", "ACTIVE")
                .put("numberOfGames", 5).put("dateNextCharge", 1900000000000L).put("amountNextCharge", 8.99).put("currencyNextCharge", "USD")));
        // The account fragment is passed in, and the settings are added over it, with the account
        // hidden and the change on the back stack.
        settings.setAccountFragment(account);
        main.getSupportFragmentManager().beginTransaction().add(R.id.root_container, settings, "SubscriptionSetting")
                .addToBackStack("SubscriptionSetting").hide(account).commit();
        // Waits for the view and for the apps request that the settings screen makes.
        StoreStub.await(() -> settings.getView() != null && StoreStub.call("GET", "/__stub/requests", null).contains("/api/subscription/v1/apps"));

        TextView unsubscribe = settings.getView().findViewById(R.id.unsubscribeText);
        // The unsubscribe text must carry exactly one clickable span.
        StoreStub.await(() -> new SpannedString(unsubscribe.getText()).getSpans(0, unsubscribe.length(), ClickableSpan.class).length == 1);
        // The span's onClick is called directly, since a click on the TextView itself would not
        // reach the span.
        new SpannedString(unsubscribe.getText()).getSpans(0, unsubscribe.length(), ClickableSpan.class)[0].onClick(unsubscribe);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel request must name the record's plan ID in its path.
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("/api/subscription/v1/cancel/SUB-MONTHLY"));

        settings.getView().findViewById(R.id.view_subscription).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof SubscriptionsFragment);
    }

    private static int records() {
        // Counts occurrences of the records path in the request log: splitting with limit -1 keeps
        // trailing empty parts, so "a X b X" gives 3 parts and a count of 2.
        return StoreStub.call("GET", "/__stub/requests", null).split("/api/subscription/v1/records", -1).length - 1;
    }

    /**
     * Returns null while the top fragment has no view, so waits can poll it; the view is laid out
     * first so the button can be found.
     */
    private static Button subscribe(MainActivity main) {
        View root = HomeTest.top(main).getView();
        if (root == null) return null;
        ListAndFilterTest.layout(root);
        return root.findViewById(R.id.subscription_button);
    }
}
