/*
 * Shows an app's rating summary and a paged list of user reviews in a RecyclerView, wrapped in a
 * FrameLayout that records the vertical direction of each swipe. mAllReviews is the one list
 * shared by the adapter and view holders: a null at index 0 stands for the rating header, a null
 * at any later index for a loading row, and every other entry is a Review. Each onResume requests
 * the rating overview and, while only the header is present or a load is pending, a first page of
 * reviews. An upward fling that settles with the last item fully visible appends a loading row and
 * asks for the next page, using the last review's timestamp as the cursor; each reply removes that
 * row and appends the new reviews.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.social.ISocialCallback;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.facade.social.SocialFilter;
import com.htc.vpc.social.models.Review;
import com.htc.vpc.social.models.SocialResponse;
import com.htc.vpc.ui.OnLoadMoreListener;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.viewHolder.ProgressViewHolder;
import com.htc.vpc.ui.widget.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * setContent must be called before the fragment is shown, and the host must be a MainActivity,
 * because onDetach, getRating, updateAppReviews and getID read mContent.getApps().get(0) or cast
 * getActivity().
 */
public class ExperienceFragment extends Fragment implements IBiPage {
    private CmsContent mContent;
    private RequestOptions mRequestOptions;
    private String mRating;
    private String mRatingCount;
    private LinearLayoutManager mLlm;
    private RecyclerView mRecyclerView;
    private SwipeGestureMonitorView mSwipeUpMonitorView;
    private SimpleDateFormat mDateFormatter;
    /**
     * Sent as the request limit, so each reply holds at most 20 reviews.
     */
    private final int PAGE_SIZE = 20;
    /**
     * View types are chosen from mAllReviews alone: a null at position 0 gives the header, a null
     * anywhere else gives a progress row, and any other entry gives a review.
     */
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_REVIEW = 1;
    private final int VIEW_TYPE_PROGRESS_BAR = 2;


    private List<Review> mAllReviews = new ArrayList<>();
    /**
     * When true, onCreate builds 100 local reviews and updateAppReviews serves them in delayed
     * slices instead of calling the social facade.
     */
    private boolean useFake = false;
    private List<Review> fakeData = new ArrayList<>();
    /**
     * Start index in fakeData of the next slice; getFakeData advances it.
     */
    private int lastIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every rating and review request carries these options, which is what lets onPause cancel
        // them together.
        mRequestOptions = RequestManager.createOptions(ExperienceFragment.class.getSimpleName(), null);
        // The date pattern is formatted with the locale of the current resource configuration.
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", getResources().getConfiguration().locale);

        // the null entry at position 0 is the rating header
        mAllReviews.add(0, null);
        if(useFake){
            generateFakeData();
        }
    }

    @Override
    public void onAttach(Context context) {


        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity)getActivity()).showBannerView();
        ((MainActivity)getActivity()).setToolbarTitle(mContent.getApps().get(0).getTitle().get(0), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideBannerView();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.review), false);
        ((MainActivity) getActivity()).showSearchView(false);
        // Runs on every resume, so the rating is always fetched again while reviews are fetched
        // only under the conditions in getData.
        getData();
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        RequestManager.getInstance(this.getContext()).cancelRequests(mRequestOptions);
    }

    public ExperienceFragment() {
    }

    public void setContent(CmsContent c){
        // A null argument is always stored, and a non-null one is stored unless it equals the
        // current content, in which case the existing instance is kept.
        if(c == null || !(mContent != null && mContent.equals(c))) {
            mContent = c;
        }
    }

    private void getRating() {
        SocialFacade social = (SocialFacade) FacadeManager.get(this.getContext(), 5);
        SocialFilter rating = SocialFilter.create();
        rating.setCountryCode(VpcConfigs.getCountryCode((getContext())))
                .setAppId(mContent.getApps().get(0).getID());
        social.getAppOverview(rating, mRequestOptions, new ISocialCallback() {

            @Override
            public void onSuccess(SocialResponse social) {
                // Replies that arrive while the fragment is not visible are dropped and the header
                // keeps its previous values.
                if(social != null && isVisible()) {
                    // Rounds the first overview entry to one decimal place: 4.26 becomes
                    // rint(42.6) = 43.0, then 4.3, stored as "4.3".
                    mRating = String.valueOf(Math.rint(social.getAppOverview().get(0).getRating() * 10.0) / 10.0);
                    mRatingCount = String.valueOf(social.getAppOverview().get(0).getReviewCount());
                    // A full refresh is used so the header row at position 0 rebinds with the new
                    // values.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable err) {

            }
        });
    }

    private void updateAppReviews(){
        if(useFake){
            getFakeData();
        } else {
            SocialFacade social = (SocialFacade) FacadeManager.get(this.getContext(), 5);
            SocialFilter rating = SocialFilter.create();
            rating.setCountryCode(VpcConfigs.getCountryCode((getContext())))
                    .setAppId(mContent.getApps().get(0).getID())
                    .setLimit(PAGE_SIZE);
            // -1 means no page has arrived yet, so the first request carries no cursor.
            if (mAdapter.lastReviewTimestamp != -1) {
                rating.setNext(mAdapter.lastReviewTimestamp);
            }

            social.getAppReviews(getContext(), rating, mRequestOptions, new ISocialCallback() {

                @Override
                public void onSuccess(SocialResponse social) {
                    // The loading row is removed before the new reviews are added, so
                    // sizeBeforeAdd counts only real rows and the reviews are inserted where that
                    // row was.
                    mAdapter.removeProgressBar();
                    if(social != null){
                        List<Review> reviews = social.getAllReviews();
                        if(reviews != null && reviews.size() > 0){
                            int sizeToAdd = reviews.size();
                            int sizeBeforeAdd = mAllReviews.size();
                            // The last review of this page supplies the timestamp used as the
                            // cursor for the next request.
                            Review rv = reviews.get(sizeToAdd-1);
                            mAdapter.lastReviewTimestamp = Long.valueOf(rv.getTimeStamp());

                            mAllReviews.addAll(reviews);
                            // With the header plus 20 reviews (size 21), a page of 20 is reported
                            // as inserted at positions 21 to 40.
                            mAdapter.notifyItemRangeInserted(sizeBeforeAdd, sizeToAdd);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable err) {
                    // A failure only removes the loading row; the cursor is unchanged, so the next
                    // upward fling asks for the same page again.
                    mAdapter.removeProgressBar();
                }
            });
        }
    }

    private void getData() {
        getRating();
        // Size 1 means only the header is present; isLoading still true means a load was pending
        // when the view was rebuilt, for example after onPause cancelled it.
        if (mAllReviews.size() == 1 || mAdapter.isLoading) {
            updateAppReviews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.setBackgroundResource(R.color.colorPrimaryLight);
        mLlm = new LinearLayoutManager(getContext());
        mLlm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLlm);
        // A new adapter is made for every new view because its constructor attaches a scroll
        // listener to the new mRecyclerView, which must therefore be assigned first; the paging
        // cursor and loading flag are copied over so paging continues where it stopped.
        UserReviewAdapter previous = mAdapter;
        mAdapter = new UserReviewAdapter();
        if (previous != null) {
            mAdapter.lastReviewTimestamp = previous.lastReviewTimestamp;
            mAdapter.isLoading = previous.isLoading;
        }
        mRecyclerView.setAdapter(mAdapter);

        // Wrapping the list lets the scroll listener learn whether the gesture that started a
        // fling went up or down.
        mSwipeUpMonitorView = new SwipeGestureMonitorView(getContext());
        mSwipeUpMonitorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeUpMonitorView.addView(mRecyclerView);
        return mSwipeUpMonitorView;
    }
    @Override
    public String getPageName() {
        return "reviews";
    }

    @Override
    public String getID() {
        return mContent.getID();
    }

    private UserReviewAdapter mAdapter;
    /**
     * isLoading allows only one page request at a time, and lastReviewTimestamp is the paging
     * cursor, with -1 meaning none yet.
     */
    public class UserReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnLoadMoreListener {
        boolean isLoading = false;
        long lastReviewTimestamp = -1;

        public UserReviewAdapter(){
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // load the next page when the list is flung upwards past its last item
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        if (mSwipeUpMonitorView.isSwipeUp()) {
                            int size = mAllReviews.size();
                            // The page loads only when the final row is fully visible; with 21
                            // rows that means position 20.
                            if (mLlm.findLastCompletelyVisibleItemPosition() == size - 1) {

                                if (!isLoading) {

                                    isLoading = true;
                                    // The appended null becomes a progress row at position size,
                                    // which getItemViewType reports as VIEW_TYPE_PROGRESS_BAR.
                                    mAllReviews.add(null);
                                    notifyItemInserted(size);
                                    onLoadMore();
                                }
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onLoadMore() {
            updateAppReviews();
        }

        @Override
        public int getItemCount() {
            return mAllReviews.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // getItemViewType picks the holder type, so each cast matches the holder that
            // onCreateViewHolder built for that type.
            if(getItemViewType(position) == VIEW_TYPE_HEADER){
                ((HeaderViewHolder)holder).updateContent();
            } else if (getItemViewType(position) == VIEW_TYPE_REVIEW){
                ((ReviewViewHolder)holder).updateContent(position);
            } else {
                ((ProgressViewHolder)holder).mProgressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Any view type other than header or progress bar gets a review holder.
            return (viewType == VIEW_TYPE_HEADER) ? new HeaderViewHolder(inflater.inflate(R.layout.detail_info_two, viewGroup, false)) :
                (viewType == VIEW_TYPE_PROGRESS_BAR) ? new ProgressViewHolder(inflater.inflate(R.layout.progressbar_item, viewGroup, false)) :
                    new ReviewViewHolder(inflater.inflate(R.layout.detail_user_comment, viewGroup, false));

        }

        @Override
        public int getItemViewType(int position) {
            // The position check keeps the header null at index 0 apart from loading nulls
            // appended later.
            return (position == 0 && mAllReviews.get(position) == null) ?
                    VIEW_TYPE_HEADER :
                    (position != 0 && mAllReviews.get(position) == null) ?
                            VIEW_TYPE_PROGRESS_BAR:
                            VIEW_TYPE_REVIEW;
        }

        public void removeProgressBar(){
            if(isLoading){
                isLoading = false;
                // lastIndexOf(null) finds the loading row; when none exists it returns the
                // header's index 0, and the check for a value above 0 leaves the header in place.
                int last = mAllReviews.lastIndexOf(null);
                if(last > 0){
                    mAllReviews.remove(last);
                    mAdapter.notifyItemRemoved(last);
                }
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView ratingText;
        RatingBar ratingBar;
        TextView reviewCount;

        public HeaderViewHolder(View view) {
            super(view);

            ratingText = (TextView) view.findViewById(R.id.item_ratingtext);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            reviewCount = (TextView) view.findViewById(R.id.rat_number);
        }

        void updateContent(){
            // Until the overview arrives, the header keeps whatever the inflated layout shows for
            // the rating.
            if (mRating != null) {
                ratingText.setText(mRating);
                // Parses the rounded string back, so "4.3" sets the bar to 4.3 stars.
                ratingBar.setRating(Float.valueOf(mRating));
            }

            if (reviewCount != null) {
                reviewCount.setText(mRatingCount);
            }
        }
    }

    public class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView userReviewDesc;
        TextView userName;
        RatingBar userReviewRating;
        TextView userReviewTime;
        CircleImageView userImage;
        ImageView divider;
        ImageView commentDivider;

        public ReviewViewHolder(View view) {
            super(view);
            userName = (TextView) view.findViewById(R.id.comment_username);
            userImage = (CircleImageView) view.findViewById(R.id.comment_userimage);
            userReviewRating = (RatingBar) view.findViewById(R.id.comment_ratingBar);
            userReviewTime = (TextView) view.findViewById(R.id.comment_time);
            userReviewDesc = (TextView) view.findViewById(R.id.comment_desc_more);
            divider = (ImageView) view.findViewById(R.id.image);
            // The inner divider is shown for every review, while commentDivider below is toggled
            // per position.
            divider.setVisibility(View.VISIBLE);
            commentDivider = (ImageView) view.findViewById(R.id.comment_divider);

        }

        void updateContent(int pos) {
            if (mAllReviews != null){
                Review rv = mAllReviews.get(pos);
                // First and last names are joined with no separator, so the fake profile "fake
                // user" and "3" shows as "fake user3".
                userName.setText(rv.getProfile().getFirstName() + rv.getProfile().getLastName());
                userName.setVisibility(View.VISIBLE);
                String userThumbUrl = rv.getProfile().getThumbnail();
                // Volley's listener shows ic_account_circle as the placeholder while the image
                // loads and again if loading fails; reviews without a thumbnail URL get it
                // directly.
                if (userThumbUrl != null && !userThumbUrl.equals("")) {
                    ImageLoader.ImageListener userListener = ImageLoader.getImageListener(userImage,
                            R.drawable.ic_account_circle,
                            R.drawable.ic_account_circle);
                    VolleySingleton.getInstance(getContext()).getImageLoader().get(userThumbUrl, userListener);
                } else {
                    userImage.setImageResource(R.drawable.ic_account_circle);
                }
                userImage.setVisibility(View.VISIBLE);

                userReviewRating.setRating(rv.getRating());
                userReviewRating.setVisibility(View.VISIBLE);
                String timeStampStr = rv.getTimeStamp();
                // The timestamp string is read as epoch milliseconds, which is what Date(long)
                // expects.
                Date date = new Date(Long.valueOf(timeStampStr));
                userReviewTime.setText(mDateFormatter.format(date));
                userReviewTime.setVisibility(View.VISIBLE);

                userReviewDesc.setText(rv.getMessage());
                userReviewDesc.setVisibility(View.VISIBLE);
                int size = mAllReviews.size();
                // no divider below the last review, even when a progress bar follows it
                if(pos == size-1 ||(mAllReviews.get(size-1) == null && pos ==size-2)){
                    commentDivider.setVisibility(View.GONE);
                } else {
                    commentDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

// ------------------- Fake Data -------------------

    private void generateFakeData(){
        // Builds 100 reviews from JSON objects in the same shape passed to the Review constructor,
        // each with rating 5 and the same timestamp string.
        for(int i=0;i<100;i++){
            JSONObject j = new JSONObject();
            try{
                JSONObject profile = new JSONObject();
                profile.put("firstName", "fake user");
                profile.put("lastName", String.valueOf(i));
                j.put("profile", profile);
                j.put("message", "message " + i);
                j.put("rating", 5);
                j.put("timestamp", "0123123121231");
            } catch(Exception e){}
            Review rv = new Review(j);
            fakeData.add(rv);
        }
    }

    void getFakeData(){
        // The Handler posts to the calling thread's looper, and the 2000 ms delay makes fake pages
        // arrive late the way real replies do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slices are 20 long and clipped to the list end: lastIndex 80 gives 80 to 100,
                // and later calls give 100 to 100, an empty slice.
                int toIndex = lastIndex +20;
                if(toIndex > fakeData.size()){
                    toIndex = fakeData.size();
                }
                // subList is a view of fakeData; addAll below copies its elements into
                // mAllReviews.
                List<Review> reviews = fakeData.subList(lastIndex, toIndex);
                lastIndex = toIndex;
                mAdapter.removeProgressBar();
                // An empty slice adds nothing, so only the loading row is removed.
                if(reviews == null || reviews.size() == 0){

                } else {

                    int sizeToAdd = reviews.size();
                    int sizeBeforeAdd = mAllReviews.size();

                    mAllReviews.addAll(reviews);
                    mAdapter.notifyItemRangeInserted(sizeBeforeAdd, sizeToAdd);

                }
            }
        }, 2000);
    }


    /**
     * Records only whether the last completed gesture moved up or down by more than swipeSlop; it
     * never consumes touch events itself.
     */
    public class SwipeGestureMonitorView extends FrameLayout{

        public static final int SWIPE_NONE = 0;
        public static final int SWIPE_UP = 1;
        public static final int SWIPE_DOWN = 2;

        private int swipeGesture = SWIPE_NONE;
        private float downY;
        private int swipeSlop;

        public boolean isSwipeUp(){
            return swipeGesture == SWIPE_UP;
        }

        public SwipeGestureMonitorView(Context context){
            super(context);
            // Only this constructor sets the paging touch slop; the attribute constructor leaves
            // swipeSlop at 0, so any vertical movement counts as a swipe.
            swipeSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        }
        public SwipeGestureMonitorView(Context context, AttributeSet attrs){
            super(context, attrs);
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Calling the intercept method for every event keeps the tracking running even when
            // the framework skips interception because a child has disallowed it; its return value
            // is ignored, so events still reach the RecyclerView.
            onInterceptTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            final int action = MotionEventCompat.getActionMasked(ev);
            switch(action){
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    swipeGesture = SWIPE_NONE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Compares the release position with the press position: pressing at y 800 and
                    // releasing at y 500 is a 300-pixel move, and if that exceeds the slop it is
                    // recorded as SWIPE_UP because downY is larger.
                    if( Math.abs(downY - ev.getY())> swipeSlop){
                        swipeGesture = (downY > ev.getY()) ? SWIPE_UP : SWIPE_DOWN;
                    }
                    break;
            }

            return super.onInterceptTouchEvent(ev);
        }
    }
}
