/*
 * Bookmarks Space Voyage from its detail screen and then checks the two start-menu lists. The
 * bookmark list is opened only after the stub's request log shows the favourite request. The
 * library is expected to show Asteroid Miner once the VR7 entitlement is granted.
 */
package com.htc.vpc.jobs;

import android.support.design.widget.NavigationView;
import android.view.View;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmarked app and the owned app are listed from the start menu. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndLibraryTest {

    @Test
    public void theBookmarkedAndTheOwnedAppAreListed() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        // Signs in after home has started, and before the entitlement and the bookmark.
        StoreStub.signIn(main);
        StoreStub.own("player@store.example", "VR7");
        DetailTest.openSpaceVoyage(main);
        // The bookmark button appears only after the detail screen loads.
        StoreStub.await(() -> DetailTest.detailView(main, R.id.item_bookmark) != null);
        DetailTest.detailView(main, R.id.item_bookmark).performClick();
        // Polls the stub's own request log, so the lists are opened only after the server has
        // received the bookmark.
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("/api/vrsocial/v1/profile/addmyfavapp/"));

        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_bookmark, 0);
        awaitShown(main, "Space Voyage");
        nav.getMenu().performIdentifierAction(R.id.nav_library, 0);
        awaitShown(main, "Asteroid Miner");
    }

    /**
     * Each poll lays out the container again, so rows that arrived since the last poll are laid
     * out before the text search.
     */
    private static void awaitShown(MainActivity main, String title) {
        View root = main.findViewById(R.id.root_container);
        StoreStub.await(() -> {
            ListAndFilterTest.layout(root);
            return HomeTest.findText(root, title) != null;
        });
    }
}
