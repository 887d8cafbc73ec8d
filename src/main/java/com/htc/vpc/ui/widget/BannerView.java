/*
 * A ViewPager that shows a list of image URLs, one ImageView per page. Each page carries a tag
 * object and the same click listener. Both init overloads rebuild the parallel lists mImages and
 * mTags at equal length, so a page's position indexes both lists. show then installs a fresh
 * adapter over them.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.Media;
import com.htc.vpc.promotion.models.AppCollection;
import com.htc.vpc.ui.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures at the top of a screen, one page each. A hero banner's page is tagged with its link;
 * an app's pages (its video's poster first, then its screenshots) with the Bundle MediaPresentActivity
 * opens: "position", "url_list" and "video_url".
 */
public class BannerView extends ViewPager {

    private final List<String> mImages = new ArrayList<>();
    /**
     * One entry per image, at the same index: a link for a banner, a Bundle for an app's media.
     */
    private final List<Object> mTags = new ArrayList<>();
    private View.OnClickListener mListener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hero banners, or one picture with no listener. */
    public void init(List<AppCollection> banners, View.OnClickListener listener) {
        mImages.clear();
        mTags.clear();
        for (AppCollection banner : banners) {
            mImages.add(banner.getImage());
            mTags.add(banner.getLink());
        }
        show(listener);
    }

    /** The media of a content's first app. */
    public void init(CmsContent content, View.OnClickListener listener) {
        mImages.clear();
        mTags.clear();
        String videoUrl = null;
        if (content != null && !content.getApps().isEmpty()) {
            App app = content.getApps().get(0);
            for (Media media : app.getMedia()) {
                if (media.isVideo()) {
                    // Only the first video counts: its thumbnail goes to the front and its URL
                    // becomes video_url, and later videos are skipped. Example: media [shot A,
                    // video V, shot B] gives images [V thumbnail, A, B].
                    if (videoUrl == null) {
                        videoUrl = media.getUrl();
                        mImages.add(0, media.getThumbnail());
                    }
                } else {
                    mImages.add(media.getUrl());
                }
            }
        }
        // Bundles are built only once the list is final, because the insert at index 0 shifts
        // positions. Each bundle holds its own position, a copy of the whole list and the video
        // URL, which stays null when there is no video. With no content or no apps the list is
        // empty and the pager has no pages.
        for (int i = 0; i < mImages.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", i);
            bundle.putStringArrayList("url_list", new ArrayList<>(mImages));
            bundle.putString("video_url", videoUrl);
            mTags.add(bundle);
        }
        show(listener);
    }

    private void show(View.OnClickListener listener) {
        mListener = listener;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, which instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The placeholder is set first and stays when the url is empty. Otherwise Volley's
                // listener shows the same placeholder while loading and on error.
                image.setImageResource(R.drawable.default_detail);
                String url = mImages.get(position);
                if (!TextUtils.isEmpty(url)) {
                    VolleySingleton.getInstance(getContext()).getImageLoader().get(url,
                            ImageLoader.getImageListener(image, R.drawable.default_detail, R.drawable.default_detail));
                }
                image.setTag(mTags.get(position));
                image.setOnClickListener(mListener);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
