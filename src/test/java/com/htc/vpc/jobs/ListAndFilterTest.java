/*
 * Drives the all-apps list and its filter screen under Robolectric, with StoreStub serving the
 * backend and HomeTest's helpers starting the home activity and finding the top fragment. The main
 * test pages the list past its first 20 entries and rebuilds the pager's page to check it starts
 * over. It then opens the filter twice: once leaving a checked box with Back, once applying it.
 * Views get no size on their own here, so layout() forces one before any child is read; other
 * tests in the package reuse it. A second test opens three navigation entries in turn and waits
 * for each to list values.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.FilterContainerFragment;
import com.htc.vpc.ui.fragment.TabContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The product list pages by 20 and loads more; a filter changes what it shows. */
@RunWith(RobolectricTestRunner.class)
public class ListAndFilterTest {

    /**
     * Measures and lays out the view at a fixed 1080 by 1920 pixels with EXACTLY specs, so a
     * RecyclerView has room to attach and bind children; callers run it again after each scroll or
     * data change before reading children or view holders.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Counts only attached children, not the adapter's total, and only those whose tag is a
     * CmsContent; children tagged with anything else are skipped.
     */
    private static int contents(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof CmsContent) count++;
        }
        return count;
    }

    @Test
    public void theListPagesAndAFilterChangesWhatItShows() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_all, 0);
        // Both conditions are needed: the fragment can be on top before its view exists, and the
        // list is searched inside that view.
        StoreStub.await(() -> HomeTest.top(main) instanceof TabContainerFragment && HomeTest.top(main).getView() != null);
        RecyclerView list = (RecyclerView) HomeTest.findFirst(HomeTest.top(main).getView(), RecyclerView.class);
        // The wait accepts 20 or more, and the next line pins it to exactly 20, the size of the
        // first page.
        StoreStub.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 20);
        assertEquals(20, list.getAdapter().getItemCount());

        layout(list);
        // The first item's ID is kept to check later that a rebuilt page starts from the top
        // again.
        String first = ((CmsContent) list.findViewHolderForAdapterPosition(0).itemView.getTag()).getID();
        // Jumping to the last position and then scrolling far past it pushes the list to its end,
        // which is what asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        list.scrollBy(0, 100000);
        // Each poll lays the list out again so scrolling and new items take effect; 22 or more
        // means items beyond the first 20 arrived.
        StoreStub.await(() -> {
            layout(list);
            return list.getAdapter().getItemCount() >= 22;
        });

        // The pager takes a page out and puts it back: the page shows one list, from its start.
        ViewPager pager = (ViewPager) list.getParent().getParent();
        ViewGroup page = (ViewGroup) list.getParent();
        // Removing page 0 and instantiating it again rebuilds that page the way the pager does
        // when it moves away and back.
        pager.getAdapter().destroyItem(pager, 0, page);
        pager.getAdapter().instantiateItem(pager, 0);
        // A count of 2 after the rebuild shows no second list was stacked beside the old children.
        assertEquals(2, page.getChildCount());
        RecyclerView again = (RecyclerView) HomeTest.findFirst(page, RecyclerView.class);
        StoreStub.await(() -> {
            layout(again);
            return again.getAdapter() != null && again.findViewHolderForAdapterPosition(0) != null;
        });
        // Matching the first ID recorded before scrolling shows the rebuilt list starts at
        // position 0.
        assertEquals(first, ((CmsContent) again.findViewHolderForAdapterPosition(0).itemView.getTag()).getID());

        // Free checked and left with Back is not kept: applied later, the filter shows all again.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Applying the filter sets a new adapter, so the old one is kept and the wait below
        // compares by identity.
        RecyclerView.Adapter<?> before = again.getAdapter();
        openFilter(main).setChecked(true);
        main.onBackPressed();
        CheckBox free = openFilter(main);
        assertFalse(free.isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.action_apply, 0);
        StoreStub.await(() -> {
            layout(again);
            // Reference inequality is enough: any new adapter means the apply step has reloaded
            // the list.
            return again.getAdapter() != before;
        });
        // With nothing kept from the discarded check, the reload returns a full first page of 20.
        assertEquals(20, again.getAdapter().getItemCount());

        openFilter(main).setChecked(true);
        toolbar.getMenu().performIdentifierAction(R.id.action_apply, 0);

        // The filter screen leaves the top, so the list is looked up again rather than reusing the
        // earlier reference.
        StoreStub.await(() -> HomeTest.top(main) instanceof TabContainerFragment);
        RecyclerView filtered = (RecyclerView) HomeTest.findFirst(HomeTest.top(main).getView(), RecyclerView.class);
        StoreStub.await(() -> {
            layout(filtered);
            // Between 1 and 19 tagged rows shows the filter narrowed the list; 20 would match an
            // unfiltered first page.
            return filtered.getAdapter() != null && contents(filtered) > 0 && contents(filtered) < 20;
        });
        for (int i = 0; i < filtered.getChildCount(); i++) {
            Object tag = filtered.getChildAt(i).getTag();
            if (tag instanceof CmsContent) {
                // Only laid-out children are checked, and for each only the first entry of
                // getApps().
                assertTrue(((CmsContent) tag).getApps().get(0).isFree());
            }
        }
    }

    /**
     * Opens the filter from the toolbar, waits for the filter fragment and its view, and lays that
     * view out on each poll until the free checkbox is found; the box is returned so the caller
     * can check it.
     */
    private static CheckBox openFilter(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        StoreStub.await(() -> HomeTest.top(main) instanceof FilterContainerFragment && HomeTest.top(main).getView() != null);
        View filter = HomeTest.top(main).getView();
        StoreStub.await(() -> {
            layout(filter);
            return filter.findViewById(R.id.cb_free) != null;
        });
        return filter.findViewById(R.id.cb_free);
    }

    @Test
    public void categoriesGenresAndMediaTypesOpenAndListTheirValues() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each entry is opened from the same navigation menu; the test passes when every entry's
        // select_list gets an adapter with at least one item within the waits.
        for (int entry : new int[] {R.id.nav_categories, R.id.nav_genres, R.id.nav_media_types}) {
            nav.getMenu().performIdentifierAction(entry, 0);
            StoreStub.await(() -> HomeTest.top(main) != null && HomeTest.top(main).getView() != null
                    && HomeTest.top(main).getView().findViewById(R.id.select_list) != null);
            RecyclerView values = HomeTest.top(main).getView().findViewById(R.id.select_list);
            StoreStub.await(() -> values.getAdapter() != null && values.getAdapter().getItemCount() > 0);
        }
    }
}
