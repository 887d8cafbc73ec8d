package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vpc.BaseActivity;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.BundleFragment;
import com.htc.vpc.ui.fragment.DetailPageFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's banners and rows, where a banner leads, and the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    public static MainActivity startHome() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, before the activity is built and reads it, so the
        // launcher start lands on home instead of welcome.
        app.getSharedPreferences(BaseActivity.WELCOME_PREFERENCE, 0).edit().putBoolean(BaseActivity.WELCOME_DONE, true).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The account screen, from the drawer. */
    static void openAccount(MainActivity main) {
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
        StoreStub.await(() -> top(main) instanceof com.htc.vpc.ui.fragment.AccountFragment && top(main).getView() != null);
    }

    static Fragment top(MainActivity main) {
        // The fragment currently in the root container, or null before one is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /** The first view of the type in the tree. */
    static View findFirst(View root, Class<?> type) {
        // Depth-first in child order; the root itself is checked first, and null is returned when
        // nothing matches.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text view showing the text. */
    static View findText(View root, String text) {
        // contentEquals compares with any CharSequence, so styled or spanned text still matches
        // plain text.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bannersAndRowsComeFromTheServerAndBannersLeadToTheirTargets() {
        StoreStub.use("player@store.example");
        MainActivity main = startHome();
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        // Five banner pages and at least one row must be loaded before anything is clicked.
        StoreStub.await(() -> bannerSlot.getChildCount() == 1
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() == 5);
        RecyclerView rows = main.findViewById(R.id.main_recycler_view);
        StoreStub.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        String asked = StoreStub.call("GET", "/__stub/requests", null);
        // The server's request log must show both the collections call and the all-products call.
        assertTrue(asked.contains("/api/promotion/v1/collections") && asked.contains("/api/cms/v3/products/all"));

        // Page 0 is an app banner whose tag holds the app's path; clicking it opens the detail
        // page.
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        View appPage = banner.getAdapter().instantiateItem(banner, 0) instanceof View
                ? (View) banner.getAdapter().instantiateItem(banner, 0) : null;
        assertNotNull(appPage);
        assertEquals("/apps/app-space-voyage", appPage.getTag());
        appPage.performClick();
        StoreStub.await(() -> top(main) instanceof DetailPageFragment);

        // Going back returns to home, where the same banner's other pages can be clicked.
        main.onBackPressed();
        View webPage = (View) banner.getAdapter().instantiateItem(banner, 3);
        webPage.performClick();
        // A web banner starts an ACTION_VIEW intent through the application, carrying the page
        // address as data.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.store.example/news", browser.getDataString());

        View planPage = (View) banner.getAdapter().instantiateItem(banner, 1);
        planPage.performClick();
        StoreStub.await(() -> top(main) instanceof BundleFragment);
    }

    @Test
    public void offlineShowsTheEmptyScreen() {
        StoreStub.use("player@store.example");
        MainActivity main = startHome();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network reports no connection; the connectivity broadcast prompts the
        // activity to check it again.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StoreStub.await(() -> main.getSupportFragmentManager().findFragmentByTag("empty") != null);
        // bConnected is the activity's own connection flag, which must now be false.
        assertTrue(!main.bConnected);
    }
}
