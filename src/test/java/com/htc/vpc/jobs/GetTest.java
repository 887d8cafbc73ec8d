package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.payment.HtcPurchaseActivity;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.widget.PartialPayDialog;
import com.htc.vpc.ui.widget.PinEntryView;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A free app is taken from its detail page and shows purchased; a paid one goes through PIN and card and stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GetTest {

    @Test
    public void aFreeAppIsTakenAndShowsPurchased() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        DetailTest.openOceanDive(main);

        StoreStub.await(() -> button(main) != null && main.getString(R.string.free).contentEquals(button(main).getText())
                && button(main).getVisibility() == View.VISIBLE);
        button(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder that a desktop title needs a PC headset, then OK takes it.
        AlertDialog remind = (AlertDialog) ShadowDialog.getLatestDialog();
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreStub.await(() -> main.getString(R.string.purchased).contentEquals(button(main).getText()));
        assertTrue(StoreStub.call("GET", "/__stub/requests", null).contains("/api/partialpay/v1/purchase"));
    }

    @Test
    public void aPaidAppAsksThePinAgainWhenWrongAndStaysUnpaidWhenTheCardPageIsLeft() {
        StoreStub.use("player@store.example");
        String key = StoreStub.token("player@store.example");
        StoreStub.call("POST", "/api/payment/v1/pin/set", "{\"pinCode\": \"1234\"}", key);
        MainActivity main = HomeTest.startHome();
        DetailTest.openSpaceVoyage(main);
        // Not signed in, Buy asks to sign in first.
        StoreStub.await(() -> button(main) != null && button(main).getText().toString().contains("4.99"));
        button(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        StoreStub.signIn(main);

        button(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The split between wallet (empty) and card; the card pays it all.
        StoreStub.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.partial_pay_buy_now) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.partial_pay_buy_now).performClick();
        enterPin("0000");
        enterPin("1234");
        StoreStub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HtcPurchaseActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("payment_page").contains("/pay/page/"));
        shadowOf(main).receiveResult(card, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(main).getText().toString().contains("4.99"));
        assertFalse(StoreStub.call("GET", "/api/userapps/v1/apps", null, key).contains("VR1\""));

        // The split uses the wallet's policy that came with the balance: 500 points at 100 a
        // dollar pay $5.00 of a $9.99 item, the card the rest.
        ShadowDialog.reset();
        new PartialPayDialog(main, null, "", new BigDecimal("9.99"), new BigDecimal("500"), null, null, null).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$4.99", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.partial_pay_total_price)).getText().toString());
    }

    /** Types the PIN in the purchase PIN dialog once it shows, and goes on. */
    private static void enterPin(String pin) {
        StoreStub.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && HomeTest.findFirst(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PinEntryView.class) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((PinEntryView) HomeTest.findFirst(dialog.getWindow().getDecorView(), PinEntryView.class)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail page's button, after its debounced refresh (half a second) has run. */
    private static Button button(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        return (Button) DetailTest.detailView(main, R.id.positive_btn);
    }
}
