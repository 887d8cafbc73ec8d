/*
 * Signs in a user who owns one product, opens the order history from the account screen, and
 * checks the single row's title and price text. Clicking the row should add a second row holding
 * the order's detail. The list is laid out with ListAndFilterTest.layout before each read, because
 * its children exist only after a layout pass.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.OrderHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The orders of the user's transactions, each expanding into its detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

    @Test
    public void theTransactionsAreListedWithPriceAndExpandIntoTheirDetail() {
        StoreStub.use("player@store.example");
        // Ownership is set before the home screen starts, so the history loaded later holds
        // exactly this one order.
        StoreStub.own("player@store.example", "VR2");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        HomeTest.openAccount(main);
        PreferenceFragmentCompat account = (PreferenceFragmentCompat) HomeTest.top(main);
        account.findPreference("order").performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof OrderHistoryFragment && HomeTest.top(main).getView() != null);

        RecyclerView orders = HomeTest.top(main).getView().findViewById(R.id.main_recycler_view);
        // Exactly 1, so the row read below is the owned product and nothing else.
        StoreStub.await(() -> orders.getAdapter().getItemCount() == 1);
        ListAndFilterTest.layout(orders);
        assertEquals("Ocean Dive", ((TextView) orders.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("0.00", ((TextView) orders.getChildAt(0).findViewById(R.id.item_app_states)).getText().toString());
        orders.getChildAt(0).performClick();
        // Expanding inserts the detail as its own row directly below, which makes the count 2 and
        // puts the detail at child 1.
        StoreStub.await(() -> orders.getAdapter().getItemCount() == 2);
        ListAndFilterTest.layout(orders);
        assertEquals("Swim with whales on a coral reef.",
                ((TextView) orders.getChildAt(1).findViewById(R.id.order_detail_text)).getText().toString());
    }
}
