/*
 * Checks PaymentListAdapter's row views without an activity: two methods, one with a subtitle and
 * one with an empty subtitle, and the second one selected. It asserts the title text, that a
 * non-empty subtitle stays visible while an empty one is GONE, and that only the row at the
 * selected index has its radio button checked.
 */
package com.htc.vpc.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.vpc.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentListAdapterTest {

    @Test
    public void rowsInflateTheirLayoutShowTheMethodAndCheckOnlyTheSelectedOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The bare Application gets the app theme so the row layout inflates with the app's theme
        // attributes.
        app.setTheme(R.style.AppTheme);
        PaymentListAdapter adapter = new PaymentListAdapter(app, R.layout.payment_radiobutton_list, Arrays.asList(
                new PaymentMethodItem("Wallet", "Balance: 0", 1),
                new PaymentMethodItem("Credit card", "", 2)));
        // Index 1 is the credit-card row, so the wallet row at index 0 must come out unchecked.
        adapter.setSelectedIndex(1);
        FrameLayout parent = new FrameLayout(app);

        // A null convertView makes each call inflate a fresh row; the FrameLayout serves only as
        // the parent for inflation.
        View wallet = adapter.getView(0, null, parent);
        View card = adapter.getView(1, null, parent);

        assertEquals("Wallet", ((TextView) wallet.findViewById(R.id.radio_title)).getText().toString());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.radio_subtitle).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.radio_subtitle).getVisibility());
        assertFalse(((RadioButton) wallet.findViewById(R.id.radio)).isChecked());
        assertTrue(((RadioButton) card.findViewById(R.id.radio)).isChecked());
    }
}
