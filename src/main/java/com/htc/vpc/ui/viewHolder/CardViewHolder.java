/*
 * Binds a content to a card row. Each optional view is looked up once and skipped when the layout
 * lacks it. setContent tags the row, sets the title and thumbnail, and shows the rating or release
 * note only when asked for and available. setCheck, setIsRecommendation and setExpiryDate adjust
 * the rest. Images go through the shared loader, and the pending request is kept on the image
 * view's tag. This way a recycled card cancels the old request before loading another.
 */
package com.htc.vpc.ui.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.R;
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.Thumbnails;
import com.htc.vpc.ui.VolleySingleton;

import java.util.List;

/**
 * A card of a content: its picture and title, and as asked its rating, release note, state,
 * check box, recommendation mark and expiry date. The card's view is tagged with its content.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public so that callers can set the app state text themselves.
     */
    public TextView appStates;
    private final ImageView mPhoto;
    private final TextView mTitle;
    private final TextView mRating;
    private final TextView mReleaseNote;
    private final CheckBox mCheck;
    private final TextView mRecommendation;
    private final TextView mExpiry;

    public CardViewHolder(View view) {
        super(view);
        mPhoto = (ImageView) view.findViewById(R.id.item_photo);
        mTitle = (TextView) view.findViewById(R.id.item_title);
        appStates = (TextView) view.findViewById(R.id.item_app_states);
        mRating = (TextView) view.findViewById(R.id.item_ratingtext);
        mReleaseNote = (TextView) view.findViewById(R.id.release_note);
        mCheck = (CheckBox) view.findViewById(R.id.item_check);
        mRecommendation = (TextView) view.findViewById(R.id.item_recommendation);
        mExpiry = (TextView) view.findViewById(R.id.item_expiry);
    }

    public void setContent(CmsContent content) {
        setContent(content, false, false);
    }

    public void setContent(CmsContent content, boolean starNeeded, boolean latestReleaseNeeded) {
        // The row's tag carries the content, so code holding the view can get it back.
        itemView.setTag(content);
        if (mTitle != null) {
            // The first of the content's titles is shown, or nothing when the list is empty.
            mTitle.setText(content.getTitle().isEmpty() ? "" : content.getTitle().get(0));
        }
        loadThumbnail(mPhoto, content);
        App app = content.getApps().isEmpty() ? null : content.getApps().get(0);
        // The rating shows only when asked for, when an app exists and when the rating is not
        // negative. For example, 4.0 with 120 votes reads "4.0 (120)". Locale.ENGLISH keeps the
        // decimal point a dot on any device locale.
        show(mRating, starNeeded && app != null && app.getRating() >= 0
                ? String.format(java.util.Locale.ENGLISH, "%.1f (%d)", app.getRating(), app.getRatingCount()) : null);
        // Passing null hides the view through show.
        show(mReleaseNote, latestReleaseNeeded && app != null ? app.getReleaseNote() : null);
    }

    public void setCheck(boolean checked) {
        if (mCheck != null) {
            // The check box is made visible on first use, and nothing here hides it again.
            mCheck.setVisibility(View.VISIBLE);
            mCheck.setChecked(checked);
        }
    }

    public void setIsRecommendation(boolean recommended) {
        if (mRecommendation != null) {
            mRecommendation.setVisibility(recommended ? View.VISIBLE : View.GONE);
        }
    }

    public void setExpiryDate(String date) {
        show(mExpiry, date);
    }

    /**
     * Null or empty text hides the view instead of leaving a blank gap, and a missing view is
     * ignored.
     */
    private static void show(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows the content's first app's medium thumbnail. */
    static void loadThumbnail(ImageView view, CmsContent content) {
        if (view == null) {
            return;
        }
        // The placeholder goes in first, so a recycled card never shows the previous content's
        // picture while the new one loads.
        view.setImageResource(R.drawable.round_empty_retangle);
        String url = null;
        if (content != null && !content.getApps().isEmpty()) {
            Thumbnails thumbnails = content.getApps().get(0).getThumbnails();
            List<Thumbnails.Thumb> medium = thumbnails == null ? null : thumbnails.getMedium();
            // Takes the first medium thumbnail. No apps, no thumbnails or an empty medium list
            // leave the URL null, which keeps the placeholder.
            url = medium == null || medium.isEmpty() ? null : medium.get(0).getUrl();
        }
        loadImage(view, url);
    }

    static void loadImage(ImageView view, String url) {
        if (view != null) {
            // The tag under R.id.item_photo holds the ImageContainer of the last request made on
            // this view.
            Object pending = view.getTag(R.id.item_photo);
            if (pending instanceof ImageLoader.ImageContainer) {
                ((ImageLoader.ImageContainer) pending).cancelRequest();
            }
            // Clearing the tag means a finished or cancelled container isn't cancelled again by a
            // later call.
            view.setTag(R.id.item_photo, null);
            if (TextUtils.isEmpty(url)) {
                view.setImageResource(R.drawable.round_empty_retangle);
            }
        }
        if (view != null && !TextUtils.isEmpty(url)) {
            // The returned container is stored so that the next call on this view can cancel this
            // request.
            view.setTag(R.id.item_photo, VolleySingleton.getInstance(view.getContext()).getImageLoader().get(url,
                    ImageLoader.getImageListener(view, R.drawable.round_empty_retangle, R.drawable.round_empty_retangle)));
        }
    }
}
