/*
 * Drives the wallet screens end to end under Robolectric against the StoreStub server. After
 * signing in, it opens the wallet from the account preferences and checks the balance row. It then
 * buys the 500-point plan until the payment page is launched, submits a prepaid serial the server
 * refuses, and opens the how-it-works and help pages. Each step waits through StoreStub.await,
 * which idles the main looper every 20 ms until its condition holds or 15 seconds pass. That lets
 * network replies from other threads be delivered between checks, and each wait confirms which
 * fragment HomeTest.top returns before its views are touched.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.WalletDetailFragment;
import com.htc.vpc.ui.fragment.WalletHelpFragment;
import com.htc.vpc.ui.fragment.WalletHowWorkFragment;
import com.htc.vpc.ui.fragment.WalletPointsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The wallet's balance, buying points (ends unpaid), a refused prepaid card, and its help pages. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Test
    public void theWalletShowsItsBalanceSellsPointsUnpaidAndRefusesAnUnknownCard() throws Exception {
        // use runs first so the server and account properties are already overridden when the
        // activity is created; base() launches the server process if this JVM has none yet.
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        // signIn returns only after its own await sees the account facade report the user as
        // signed in, so the account screen opened next starts from a signed-in state.
        StoreStub.signIn(main);
        HomeTest.openAccount(main);
        ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("wallet").performClick();
        // The click only schedules the fragment change, and the list is looked up on the
        // fragment's view next, so the wait also requires getView() to be non-null.
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletDetailFragment && HomeTest.top(main).getView() != null);

        RecyclerView detail = HomeTest.top(main).getView().findViewById(R.id.wallet_detail_list);
        // The list fills asynchronously, so each poll forces a layout pass and re-reads the first
        // row; no child, no text view or empty text all mean the balance has not arrived yet.
        StoreStub.await(() -> {
            ListAndFilterTest.layout(detail);
            TextView balance = detail.getChildCount() == 0 ? null : detail.getChildAt(0).findViewById(R.id.txt_wallet_balance_detail_info);
            return balance != null && balance.getText().length() > 0;
        });
        TextView balance = detail.getChildAt(0).findViewById(R.id.txt_wallet_balance_detail_info);
        // The shown text doubles as the failure message; contains("0") accepts a zero balance but
        // also any amount with a 0 digit, such as 10.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("0"));

        // Buy points: the plans within today's limit, and buying one ends on the unpaid card page.
        // The screen passes its deposit policy on to the points screen once loaded, so wait for it.
        java.lang.reflect.Field policy = WalletDetailFragment.class.getDeclaredField("mPolicy");
        // setAccessible lets the test read the private field, and the wait below holds the redeem
        // click back until the field is non-null.
        policy.setAccessible(true);
        // Kept in a local so the lambda keeps reading the field from this wallet fragment
        // instance.
        Object wallet = HomeTest.top(main);
        StoreStub.await(() -> policy.get(wallet) != null);
        detail.getChildAt(0).findViewById(R.id.btn_wallet_detail_redeem).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletPointsFragment && HomeTest.top(main).getView() != null);
        RecyclerView points = (RecyclerView) HomeTest.findFirst(HomeTest.top(main).getView(), RecyclerView.class);
        StoreStub.await(() -> {
            ListAndFilterTest.layout(points);
            return HomeTest.findText(points, "500 points") != null;
        });
        // 500 and 1000 points must be offered while 5000 must be left out as over today's limit.
        assertTrue(HomeTest.findText(points, "1000 points") != null);
        assertEquals(null, HomeTest.findText(points, "5000 points"));
        // The plan is bought by clicking its price text, "USD 4.99" being the 500-point plan's
        // price.
        TextView buy500 = (TextView) HomeTest.findText(points, "USD 4.99");
        buy500.performClick();
        // peek leaves the intent queued, so the getNextStartedActivityForResult call below can
        // still consume and inspect it.
        StoreStub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("payment_page").contains("/pay/page/"));
        // The pop back to the wallet is asynchronous, hence the wait before the menu is used.
        main.onBackPressed();
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletDetailFragment);

        // Redeem a prepaid card: asks the serial, the stand-in refuses it.
        shadowOf(main).clickMenuItem(R.id.wallet_menu_redeem);
        // The latest dialog is the serial prompt that the menu click just opened.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) HomeTest.findFirst(ask.getWindow().getDecorView(), EditText.class)).setText("SN-123");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive click posted before the request log is polled.
        shadowOf(Looper.getMainLooper()).idle();
        // The /__stub/requests log must list the redeem endpoint, which proves the serial was sent
        // and not only the prompt closed.
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("/api/prepaid/v1/redeem"));
        // The refusal is a new dialog, so comparing by identity with the prompt waits for it to
        // become the latest one.
        StoreStub.await(() -> ShadowDialog.getLatestDialog() != ask);
        assertEquals(main.getString(R.string.msg_prepaid_refused),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the refusal dialog is not left open during the menu steps that follow.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.wallet_menu_how_it_works);
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletHowWorkFragment);
        main.onBackPressed();
        // Back on the wallet, its menu returns.
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletDetailFragment
                && ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.wallet_menu_help).isVisible());
        // Clicking help is safe only after the wait above saw the item visible again.
        shadowOf(main).clickMenuItem(R.id.wallet_menu_help);
        StoreStub.await(() -> HomeTest.top(main) instanceof WalletHelpFragment);
    }
}
