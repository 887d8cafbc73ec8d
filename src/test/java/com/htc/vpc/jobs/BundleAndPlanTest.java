/*
 * Robolectric tests that open home-screen banners and check the screen each one leads to.
 * openBanner clicks the banner page at a given index once the banner's adapter holds enough pages.
 * shown lays out the top fragment's view so that HomeTest.findText can reach its rows, and returns
 * null while that fragment has no view. The bundle test signs in and checks the listed apps, the
 * summed price and an empty owned line. It then walks the buy flow to the card activity and
 * cancels there, and afterwards the owned line must still be empty. The plan test stays signed out
 * and only checks that two product titles appear.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.payment.HtcPurchaseActivity;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.BundleFragment;
import com.htc.vpc.ui.fragment.PlansFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A bundle shows its apps and summed price and is bought unpaid; a plan lists its products. */
@RunWith(RobolectricTestRunner.class)
public class BundleAndPlanTest {

    private static void openBanner(MainActivity main, int index) {
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        // The condition needs exactly one BannerView in the slot, whose adapter has more pages
        // than index, before that page is instantiated and clicked.
        StoreStub.await(() -> bannerSlot.getChildCount() == 1 && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() > index);
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        ((View) banner.getAdapter().instantiateItem(banner, index)).performClick();
    }

    private static View shown(MainActivity main, String text) {
        View root = HomeTest.top(main).getView();
        // A null view means the fragment has not built its view yet; returning null keeps the
        // await conditions false instead of throwing.
        if (root == null) return null;
        // Laid out first, since a RecyclerView only creates its row views on layout and findText
        // walks existing child views.
        ListAndFilterTest.layout(root);
        return HomeTest.findText(root, text);
    }

    @Test
    public void aBundleShowsItsAppsAndTotalAndBuyingItEndsUnpaid() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        openBanner(main, 1);
        // Banner page 1 leads to the bundle; both the fragment type and the bundle title must hold
        // before the app rows are checked.
        StoreStub.await(() -> HomeTest.top(main) instanceof BundleFragment && shown(main, "Creator Bundle") != null);
        StoreStub.await(() -> shown(main, "Space Voyage") != null && shown(main, "Pocket Planets") != null);
        View root = HomeTest.top(main).getView();
        TextView total = root.findViewById(R.id.bundle_total);
        // The expected text goes through the same format resource the screen uses, so only the
        // inserted summed amount is really compared.
        assertEquals(main.getString(R.string.bundle_total_price, "$16.97"), total.getText().toString());
        assertEquals("", ((TextView) root.findViewById(R.id.bundle_owned)).getText().toString());

        // Signed in, the buy button gets its listener once the user's apps have been checked.
        StoreStub.await(() -> root.findViewById(R.id.bundle_buy_button).hasOnClickListeners());
        root.findViewById(R.id.bundle_buy_button).performClick();
        // Runs pending main-looper work so the confirmation dialog is showing before its positive
        // button is read from the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, the partial-pay dialog becomes the latest dialog; its buy-now
        // view appearing marks that it is ready.
        StoreStub.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.partial_pay_buy_now) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.partial_pay_buy_now).performClick();
        StoreStub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HtcPurchaseActivity.class.getName(), card.getComponent().getClassName());
        // Returning RESULT_CANCELED from the card activity leaves the purchase unpaid; idling lets
        // the result be handled before the owned line is read again.
        shadowOf(main).receiveResult(card, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) root.findViewById(R.id.bundle_owned)).getText().toString());
    }

    @Test
    public void aPlanListsItsProducts() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        // No sign-in here; banner page 4 leads to a plan, shown by PlansFragment.
        openBanner(main, 4);
        StoreStub.await(() -> HomeTest.top(main) instanceof PlansFragment && shown(main, "Ocean Dive") != null);
        assertNotNull(shown(main, "Asteroid Miner"));
    }
}
