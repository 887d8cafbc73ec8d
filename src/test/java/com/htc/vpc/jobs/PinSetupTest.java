/*
 * Walks the PIN flow from the account screen. The setup dialog takes a PIN twice, and a second
 * entry that differs keeps the dialog open with an error. A matching entry is confirmed by asking
 * the backend with the user's token. The change path is then driven by returning a faked SSO
 * result and entering a new PIN twice. enter() types into the dialog's PinEntryView, presses the
 * positive button and idles the main looper so posted work runs before the next step.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.htc.vpc.HtcWebSSOActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.PINSetupFragment;
import com.htc.vpc.ui.widget.PinEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A first PIN is set from the account screen; a second entry that differs is refused; a change needs SSO. */
@RunWith(RobolectricTestRunner.class)
public class PinSetupTest {

    @Test
    public void aPinIsSetOnlyWhenBothEntriesMatchAndChangedAfterSso() {
        StoreStub.use("player@store.example");
        // The token is used both to query the backend directly and as the SSO token handed back,
        // so SSO returns the same user.
        String key = StoreStub.token("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        HomeTest.openAccount(main);
        PreferenceFragmentCompat account = (PreferenceFragmentCompat) HomeTest.top(main);
        // The PIN preference is clicked only once enabled; clicking earlier would not open the
        // setup screen.
        StoreStub.await(() -> account.findPreference("pin").isEnabled());
        account.findPreference("pin").performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof PINSetupFragment && main.findViewById(R.id.txt_pin_set_up_go) != null);

        main.findViewById(R.id.txt_pin_set_up_go).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        enter(dialog, "1234");
        enter(dialog, "4321");
        // After the differing second entry the dialog must still be showing, with the mismatch
        // message as its text.
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.msg_type_pin_not_match),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The next entry matches the first, and the backend is polled until it reports that a PIN
        // is set.
        enter(dialog, "1234");
        StoreStub.await(() -> StoreStub.call("GET", "/api/payment/v1/pin/isset", null, key).contains("true"));

        // The screen now offers a change, which starts with SSO and needs the same user back.
        StoreStub.await(() -> HomeTest.top(main) instanceof PINSetupFragment
                && ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("ChangePIN") != null);
        ((PreferenceFragmentCompat) HomeTest.top(main)).findPreference("ChangePIN").performClick();
        Intent sso = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HtcWebSSOActivity.class.getName(), sso.getComponent().getClassName());
        // The result carries the SSO_UUID and SSO_TOKEN extras; the token is the same user's key.
        shadowOf(main).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("SSO_UUID", "u-1001").putExtra("SSO_TOKEN", key));
        // Waits for a dialog other than the setup one, since the change flow opens a new dialog.
        StoreStub.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        enter(change, "5678");
        enter(change, "5678");
        // A purchase with the new PIN is repeated until the reply no longer contains that code,
        // which shows the changed PIN is accepted.
        StoreStub.await(() -> !StoreStub.call("POST", "/api/payment/v1/purchase", "{\"productId\": \"VR1\", \"pinCode\": \"5678\"}", key)
                .contains("40022"));
    }

    private static void enter(AlertDialog dialog, String pin) {
        ((PinEntryView) HomeTest.findFirst(dialog.getWindow().getDecorView(), PinEntryView.class)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, work the click posted to the main looper would not run before the next
        // entry.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
