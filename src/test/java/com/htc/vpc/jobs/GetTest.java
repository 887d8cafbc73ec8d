package com.htc.vpc.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.DetailPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J7: a free app is taken from its detail page and its button then shows it purchased. */
@RunWith(RobolectricTestRunner.class)
public class GetTest {

    @Test
    public void aFreeAppIsTakenAndShowsPurchased() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        RecyclerView results = (RecyclerView) HomeTest.findFirst(SearchTest.search(main, "ocean"), RecyclerView.class);
        StoreStub.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 1);
        ListAndFilterTest.layout(results);
        results.getChildAt(0).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);

        StoreStub.await(() -> button(main) != null && main.getString(R.string.free).contentEquals(button(main).getText())
                && button(main).getVisibility() == View.VISIBLE);
        button(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder that a desktop title needs a Vive, then OK takes it.
        AlertDialog remind = (AlertDialog) ShadowDialog.getLatestDialog();
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreStub.await(() -> main.getString(R.string.purchased).contentEquals(button(main).getText()));
        assertTrue(StoreStub.call("GET", "/__stub/requests", null).contains("/api/partialpay/v1/purchase"));
    }

    /** The detail page's button, after its debounced refresh (half a second) has run. */
    private static Button button(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        return (Button) DetailTest.detailView(main, R.id.positive_btn);
    }
}
