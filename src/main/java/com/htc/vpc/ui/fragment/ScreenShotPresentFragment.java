/*
 * Shows one image fitted to the screen. It is fetched through the shared image loader from the URL
 * given to newInstance.
 */
package com.htc.vpc.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.R;
import com.htc.vpc.ui.VolleySingleton;

/**
 * One screenshot of an app, full screen.
 */
public class ScreenShotPresentFragment extends Fragment {

    private static final String ARG_URL = "url";

    /**
     * The URL goes into the arguments bundle, so it survives the system recreating the fragment.
     */
    public static ScreenShotPresentFragment newInstance(String url) {
        ScreenShotPresentFragment fragment = new ScreenShotPresentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The placeholder stays when the URL is null or empty, and it also shows while loading and
        // on error.
        image.setImageResource(R.drawable.default_detail);
        String url = getArguments().getString(ARG_URL);
        if (url != null && !url.isEmpty()) {
            // Fitting happens in the view, so the image keeps its aspect ratio at any size.
            VolleySingleton.getInstance(getContext()).getImageLoader().get(url,
                    ImageLoader.getImageListener(image, R.drawable.default_detail, R.drawable.default_detail));
        }
        return image;
    }
}
