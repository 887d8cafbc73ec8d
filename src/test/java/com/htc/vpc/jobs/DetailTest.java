/*
 * Robolectric tests of an app's detail page, reached from a home banner or from a search. The
 * static helpers are shared with other tests in this package: openSpaceVoyage and openOceanDive
 * each leave a DetailPageFragment with a built view on top. detailView lays out the page's first
 * RecyclerView and looks a view up by id inside it, returning null while that row is not bound.
 * The first test checks title, publisher, the single-symbol price, the media launch, the bookmark
 * request and read-more navigation. The second rates, edits and deletes the user's own review,
 * confirming the deletion against the server, then follows another user's review into its list.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.MediaPresentActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.DetailPageFragment;
import com.htc.vpc.ui.fragment.ExperienceFragment;
import com.htc.vpc.ui.fragment.ReadInfoFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An app's detail page: its facts, its media, read more, the bookmark, and reviews. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** Opens the detail page of the home screen's first banner (Space Voyage). */
    static DetailPageFragment openSpaceVoyage(MainActivity main) {
        // One BannerView with at least one page is needed before page 0 can be instantiated and
        // clicked.
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        StoreStub.await(() -> bannerSlot.getChildCount() == 1 && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() > 0);
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        ((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
        // Waiting for the view as well as the type matters because callers read the fragment's
        // views right after this returns.
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);
        return (DetailPageFragment) HomeTest.top(main);
    }

    /** Ocean Dive's page, found by a search. */
    static void openOceanDive(MainActivity main) {
        // The first RecyclerView under the view SearchTest.search returns holds the results; row 0
        // is taken as Ocean Dive, so the query must rank it first.
        RecyclerView results = (RecyclerView) HomeTest.findFirst(SearchTest.search(main, "ocean"), RecyclerView.class);
        StoreStub.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 1);
        // Laid out so that getChildAt(0) returns a bound row rather than null.
        ListAndFilterTest.layout(results);
        results.getChildAt(0).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);
    }

    static View detailView(MainActivity main, int id) {
        View root = HomeTest.top(main).getView();
        // findViewById on the list reaches only ids inside rows that are currently bound, which is
        // why the list is laid out first.
        RecyclerView list = (RecyclerView) HomeTest.findFirst(root, RecyclerView.class);
        ListAndFilterTest.layout(list);
        return list.findViewById(id);
    }

    @Test
    public void theDetailPageShowsTheAppAndItsMediaReadMoreAndBookmark() {
        StoreStub.use("player@store.example");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        openSpaceVoyage(main);

        // The null check comes first because the title's row may not be bound on early polls.
        StoreStub.await(() -> detailView(main, R.id.item_title) != null
                && "Space Voyage".contentEquals(((TextView) detailView(main, R.id.item_title)).getText()));
        assertEquals("Nova Studio", ((TextView) detailView(main, R.id.item_publisher)).getText().toString());
        // Once priced, a refresh shows the price the page kept, with one symbol.
        StoreStub.await(() -> {
            // Each poll advances the main-looper clock by 600 ms, past the page's half-second
            // debounced refresh, before the button is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            return ((TextView) detailView(main, R.id.positive_btn)).getText().toString().contains("4.99");
        });
        ((RecyclerView) HomeTest.findFirst(HomeTest.top(main).getView(), RecyclerView.class)).getAdapter().notifyDataSetChanged();
        // Exact equality here, where the wait above only used contains, is what catches a second
        // currency symbol added when the row is rebound.
        assertEquals("$4.99", ((TextView) detailView(main, R.id.positive_btn)).getText().toString());

        // On the detail page the banner slot holds the app's media carousel, expected to have
        // three pages.
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        BannerView media = (BannerView) bannerSlot.getChildAt(0);
        StoreStub.await(() -> media.getAdapter() != null && media.getAdapter().getCount() == 3);
        ((View) media.getAdapter().instantiateItem(media, 0)).performClick();
        // Page 0 is a video; its click starts the media activity, with the video address passed in
        // the video_url extra.
        Intent present = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPresentActivity.class.getName(), present.getComponent().getClassName());
        assertEquals("https://assets.store.example/vr1.mp4", present.getStringExtra("video_url"));

        View bookmark = detailView(main, R.id.item_bookmark);
        bookmark.performClick();
        // The bookmark is checked through the server's request log rather than the UI; the
        // condition holds once the add-favourite call appears there.
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("/api/vrsocial/v1/profile/addmyfavapp/"));

        // Read more gets its click listener only after the page has loaded, so the test waits for
        // hasOnClickListeners before clicking.
        StoreStub.await(() -> detailView(main, R.id.read_more_app) != null && detailView(main, R.id.read_more_app).hasOnClickListeners());
        detailView(main, R.id.read_more_app).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof ReadInfoFragment);
    }

    @Test
    public void anOwnerRatesEditsAndDeletesAReviewAndOthersReviewsOpenTheirList() {
        StoreStub.use("player@store.example");
        // Ownership is set up before the home screen starts, so the page loads with it already in
        // place.
        StoreStub.own("player@store.example", "VR2");
        // A second user's token posts a five-star review first, so the page has someone else's
        // review to follow at the end.
        String other = StoreStub.token("newcomer@store.example");
        StoreStub.call("POST", "/api/vrsocial/v1/review/review/", "{\"pid\": \"app-ocean-dive\", \"rating\": 5, \"message\": \"Loved the whales\"}", other);
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        openOceanDive(main);

        StoreStub.await(() -> detailView(main, R.id.do_rate) != null);
        detailView(main, R.id.do_rate).performClick();
        StoreStub.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // review fills the rating bar and text of the latest dialog and presses the given button;
        // a new review uses submit.
        review(4, "Calm and deep", R.id.submit);
        StoreStub.await(() -> ownReview(main, "Calm and deep"));

        // Edit reopens the review dialog, whose save button replaces submit.
        detailView(main, R.id.do_edit).performClick();
        review(3, "Calm, deep and long", R.id.save);
        StoreStub.await(() -> ownReview(main, "Calm, deep and long"));

        detailView(main, R.id.do_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Both of this user's texts start with "Calm", so the server's review list no longer
        // containing it proves the review is gone, whichever version was last saved.
        StoreStub.await(() -> !StoreStub.call("GET", "/api/vrsocial/v1/review/reviews/app-ocean-dive", null).contains("Calm"));

        // ownReview only looks for the text anywhere on the page, so it also finds the other
        // user's review.
        StoreStub.await(() -> ownReview(main, "Loved the whales"));
        View others = HomeTest.findText(HomeTest.top(main).getView(), "Loved the whales");
        // Climbs from the matched text view through its parents until one contains the readmore
        // view of that review block.
        while (others.findViewById(R.id.readmore) == null) {
            others = (View) others.getParent();
        }
        others.findViewById(R.id.readmore).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof ExperienceFragment && HomeTest.top(main).getView() != null);
    }

    private static void review(int stars, String text, int button) {
        // Works on the latest dialog, so it must be called only after the rate or edit dialog is
        // showing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.likeratingBar)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.text)).setText(text);
        dialog.findViewById(button).performClick();
    }

    /** Whether the page, laid out whole, shows this text. */
    private static boolean ownReview(MainActivity main, String text) {
        // Idles past the half-second debounce so pending page updates are applied before the
        // search.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        RecyclerView list = (RecyclerView) HomeTest.findFirst(HomeTest.top(main).getView(), RecyclerView.class);
        // A 1080 by 20000 exact size lays the whole list out at once, so rows far below one screen
        // are bound and findText can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return HomeTest.findText(list, text) != null;
    }
}
