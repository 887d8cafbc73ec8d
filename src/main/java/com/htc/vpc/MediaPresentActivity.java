/*
 * Shows a full-screen pager of media pages on a black background, built from the "url_list" extra
 * and opened at the "position" extra, with a dot indicator tracking the current page. When a
 * "video_url" extra is present, page 0 becomes a video page and every other page a screenshot
 * page. The activity keeps a reference to the video fragment so the page listener can tell it
 * whether page 0 is focused, and it saves that reference across recreation. For BI tracking it
 * reports itself as the "preview" page, uses the "id" extra as its ID, and sends a user-action
 * event each time fragments resume.
 */
package com.htc.vpc;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.ui.fragment.ScreenShotPresentFragment;
import com.htc.vpc.ui.fragment.VideoPresentFragment;
import com.htc.vpc.ui.widget.DotIndicator;

import java.util.ArrayList;

public class MediaPresentActivity extends AppCompatActivity implements IBiPage {
    private final String VIDEO_FRAGMENT_KEY = "VideoFragment";
    private static final int PAGER_OFF_LIMIT = 8;
    private ViewPager mMediaPager;
    private VideoPresentFragment mVideoFragment;
    private ArrayList<String> mUrlList;
    private String mVideoUrl;
    private DotIndicator mDotIndicator;
    private String mID;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        BiWrapper.send(this, new BiUserActionData(this));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_present);

        Bundle bundle = getIntent().getExtras();
        int position = bundle.getInt("position");
        mVideoUrl = bundle.getString("video_url");
        mUrlList = bundle.getStringArrayList("url_list");

        // A negative position, or one past the end such as 5 with three URLs, falls back to the
        // first page.
        if(position < 0 || position >= mUrlList.size())
            position = 0;

        mMediaPager = (ViewPager)findViewById(R.id.media_present_pager);
        mMediaPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Only page 0 can hold the video, so the video fragment is focused exactly when
                // page 0 is selected and unfocused on any other page.
                if(mVideoFragment != null) {
                    if(position == 0) {
                        mVideoFragment.setFocused(true);
                    } else {
                        mVideoFragment.setFocused(false);
                    }
                }
            }
        });
        mMediaPager.setAdapter(new MediaPresentAdapter(getSupportFragmentManager()));
        mMediaPager.setCurrentItem(position);
        // Pages within 8 of the current one stay attached, so nearby video or screenshot fragments
        // are not torn down and rebuilt while swiping.
        mMediaPager.setOffscreenPageLimit(PAGER_OFF_LIMIT);
        mDotIndicator = (DotIndicator)findViewById(R.id.dotcontainer);
        mDotIndicator.setViewPager(mMediaPager);

        // After recreation the pager reuses the fragments the manager restored instead of calling
        // getItem, so without this lookup mVideoFragment would stay null and focus changes would
        // never reach the video.
        if(savedInstanceState != null)
            mVideoFragment = (VideoPresentFragment)getSupportFragmentManager()
                .getFragment(savedInstanceState, VIDEO_FRAGMENT_KEY);
        mID = bundle.getString("id");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mVideoFragment != null)
            getSupportFragmentManager().putFragment(outState, VIDEO_FRAGMENT_KEY, mVideoFragment);
    }

    @Override
    public String getPageName() {
        return "preview";
    }

    @Override
    public String getID() {
        return mID;
    }

    private class MediaPresentAdapter extends FragmentPagerAdapter {

        public MediaPresentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(mVideoUrl != null && position == 0) {
                // The video page is given both the video URI and the first entry of the URL list.
                mVideoFragment = VideoPresentFragment.newInstance(Uri.parse(mVideoUrl), Uri.parse(mUrlList.get(position)));
                // Focus is also set here because a page that is already current when its fragment
                // is built gets no page-selected event.
                if(mMediaPager.getCurrentItem() == 0)
                    mVideoFragment.setFocused(true);
                return mVideoFragment;
            } else
                return ScreenShotPresentFragment.newInstance(mUrlList.get(position));
        }

        @Override
        public int getCount() {
            // The video takes the first URL's slot rather than adding a page, so the page count is
            // the URL count either way.
            return mUrlList.size();
        }

        // Request a new layout of the pager whenever its pages are updated
        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
            container.requestLayout();
        }
    }
}
