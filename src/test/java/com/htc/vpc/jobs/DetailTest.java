package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.MediaPresentActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.DetailPageFragment;
import com.htc.vpc.ui.fragment.ReadInfoFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: an app's detail page: its facts, its media, read more, and the bookmark. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** Opens the detail page of the home screen's first banner (Space Voyage). */
    static DetailPageFragment openSpaceVoyage(MainActivity main) {
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        StoreStub.await(() -> bannerSlot.getChildCount() == 1 && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() > 0);
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        ((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);
        return (DetailPageFragment) HomeTest.top(main);
    }

    static View detailView(MainActivity main, int id) {
        View root = HomeTest.top(main).getView();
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

        StoreStub.await(() -> detailView(main, R.id.item_title) != null
                && "Space Voyage".contentEquals(((TextView) detailView(main, R.id.item_title)).getText()));
        assertEquals("Nova Studio", ((TextView) detailView(main, R.id.item_publisher)).getText().toString());

        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        BannerView media = (BannerView) bannerSlot.getChildAt(0);
        StoreStub.await(() -> media.getAdapter() != null && media.getAdapter().getCount() == 3);
        ((View) media.getAdapter().instantiateItem(media, 0)).performClick();
        Intent present = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPresentActivity.class.getName(), present.getComponent().getClassName());
        assertEquals("https://assets.store.example/vr1.mp4", present.getStringExtra("video_url"));

        View bookmark = detailView(main, R.id.item_bookmark);
        bookmark.performClick();
        StoreStub.await(() -> StoreStub.call("GET", "/__stub/requests", null).contains("/api/vrsocial/v1/profile/addmyfavapp/"));

        StoreStub.await(() -> detailView(main, R.id.read_more_app) != null && detailView(main, R.id.read_more_app).hasOnClickListeners());
        detailView(main, R.id.read_more_app).performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof ReadInfoFragment);
    }
}
