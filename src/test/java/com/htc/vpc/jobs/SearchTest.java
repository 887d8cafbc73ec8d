/*
 * Searches from the toolbar's search view. A matching keyword must list the expected first title,
 * and after going back home a keyword with no match must show the empty-result text. search()
 * submits a query and waits for the result fragment and its view, and returns that view; other
 * tests in the package can call it.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.SearchResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A keyword from the search view shows only the apps that match it, or the empty state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static View search(MainActivity main, String keyword) {
        SearchView searchView = (SearchView) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, not just setting the text, which is what opens the
        // result screen.
        searchView.setQuery(keyword, true);
        // Both conditions are needed: the fragment can be on top before its view exists.
        StoreStub.await(() -> HomeTest.top(main) instanceof SearchResultFragment
                && HomeTest.top(main).getView() != null);
        return HomeTest.top(main).getView();
    }

    @Test
    public void aKeywordShowsItsMatchesOnlyAndNoMatchShowsTheEmptyState() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();

        View result = search(main, "red dragon");
        RecyclerView list = (RecyclerView) HomeTest.findFirst(result, RecyclerView.class);
        StoreStub.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1);
        // The list is given a fixed 1080 by 1920 size, as ListAndFilterTest.layout does, so its
        // first child is attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Each row's tag holds its CmsContent, so the first child's tag is the first result.
        CmsContent first = (CmsContent) list.getChildAt(0).getTag();
        assertEquals("Dragon Arena", first.getTitle().get(0));

        main.onBackPressed();
        // Back home, the search is offered again.
        StoreStub.await(() -> ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).isVisible());
        // The search is run again only after the search item is visible, since it is taken from
        // the toolbar menu.
        View none = search(main, "zzzz");
        TextView empty = (TextView) HomeTest.findText(none, main.getString(R.string.empty_search_result));
        // The empty text is found by its string, but it only becomes visible once the empty result
        // arrives, hence the wait.
        StoreStub.await(() -> empty.getVisibility() == View.VISIBLE);
    }
}
