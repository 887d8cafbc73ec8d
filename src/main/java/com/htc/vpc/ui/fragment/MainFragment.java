/*
 * Builds the home screen as a vertical RecyclerView of titled rows, each row holding a horizontal
 * list of content cards, plus a banner view that is handed to MainActivity rather than placed in
 * this layout. Each onResume fires asynchronous requests for the banner entries, for keyed app
 * collections and for two product lists, all issued with the shared mRequestOptions so onPause can
 * cancel them together. Collection ids are resolved into per-category lists, and each arriving
 * response calls MainAdapter.checkList, which rebuilds the row titles from whichever lists are
 * non-empty. Banner taps parse the view's tag string into a web page, a plan or bundle, an app
 * detail or a subscription screen.
 */
package com.htc.vpc.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.facade.promotion.IPromotionCallback;
import com.htc.vpc.facade.promotion.PromotionFacade;
import com.htc.vpc.facade.promotion.PromotionFilter;
import com.htc.vpc.promotion.models.AppCollection;
import com.htc.vpc.promotion.models.PromotionResponse;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.viewHolder.CardClusterViewHolder;
import com.htc.vpc.ui.viewHolder.CardViewHolder;
import com.htc.vpc.ui.widget.BannerView;
import com.htc.vpc.utils.EmptyUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements IBiPage so the fragment can be passed as the page argument of BiUserActionData in the
 * banner click events below.
 */
public class MainFragment extends Fragment implements IBiPage {

    /**
     * Page name reported for this screen to the BI layer, a fixed "main".
     */
    @Override
    public String getPageName() {
        return "main";
    }

    /**
     * This page reports no id; callers receive null.
     */
    @Override
    public String getID() {
        return null;
    }

    /**
     * Category numbers for the home rows. The adapters in this file pick a row by comparing title
     * strings, not by these numbers.
     */
    static final int ART_DESIGN = 13;
    static final int CONNECT_WITH_FRIENDS = 14;
    static final int CREATE_THINGS = 4;
    static final int ENTERTAINMENT_SPORT = 12;
    static final int EXPERIENCE_STORIES = 5;
    static final int EXPLORE_WORLDS = 3;
    static final int FAVORVIVE = 0;
    static final int GAMES = 19;
    static final int LOCAL_CHINA = 7;
    static final int MOBILEVR = 1;
    static final int MUST_HAVES = 17;
    static final int NEW_RELEASES = 10;
    static final int POP_IN_SUB = 9;
    static final int TOP_FREE = 8;
    static final int TOP_PAID = 6;
    static final int TRACKER = 11;
    static final int TRAVEL = 15;
    static final int VIVEPORT_RECOMMENDS = 18;
    static final int VIVEVR = 2;
    static final int VIVE_ARTS = 16;

    /**
     * Log tag, also the tag passed to RequestManager.createOptions so every request here shares
     * one cancellable options object.
     */
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; holds the recycler view and the swipe layout.
     */
    private View mView;
    private RecyclerView mRecyclerView;
    private ContentAdapter mNewUpdateAdapter;
    private ContentAdapter mMobileAdapter;
    private ContentAdapter mViveAdapter;
    /**
     * Blocking loading dialog opened by showBannerPlans and closed by whichever plan or bundle
     * callback finishes the flow.
     */
    ProgressDialog mLoadingProgressDialog;
    private CmsFacade mCms;
    private CmsResponse mFavoVive;
    private Boolean mShowMoblie = false;

    /**
     * Disabled in onCreateView, so pull-to-refresh never triggers here.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Row adapters are created lazily on first bind and reused afterwards; rebinding only swaps in
     * the current list through setContentList.
     */
    private ContentAdapter mFavorViveAdapter;
    private ContentAdapter mExploreWorldsAdapter;
    private ContentAdapter mCreateThingsAdapter;
    private ContentAdapter mExperienceStoriesAdapter;
    private ContentAdapter mViveportRecommendsAdapter;

    private ContentAdapter mViveArtsAdapter;
    private ContentAdapter mMustHavesAdapter;
    private ContentAdapter mGameAdapter;

    private ContentAdapter mTopPaidAdapter;
    private ContentAdapter mLocalChinaAdapter;
    private ContentAdapter mTopFreeAdapter;
    private ContentAdapter mPopInSubAdapter;
    private ContentAdapter mNewReleaseAdapter;
    private ContentAdapter mTrackerListAdapter;

    private ContentAdapter mEntertainAdapter;
    private ContentAdapter mArtDesignAdapter;
    private ContentAdapter mConnectFriendsAdapter;
    private ContentAdapter mTravelAdapter;

    /**
     * Localized row titles. Index 0 is the featured title; indexes 1 to 17 exist only in generic
     * builds, and checkList and onBindViewHolder address rows by these fixed indexes.
     */
    private List<String> mTitleList;

    /**
     * Created in onActivityCreated; every request in this file passes it, so one cancelRequests
     * call in onPause reaches all of them.
     */
    private RequestOptions mRequestOptions;
    /**
     * Inflated separately from the main layout and passed to MainActivity via setBannerView;
     * filled by getBannerList.
     */
    private BannerView mBannerView;


    /**
     * Per-category card lists, replaced with fresh empty lists at the start of each getFavorite
     * call and appended to as collection responses arrive.
     */
    private List<CmsContent> mFavoriteList;
    private List<CmsContent> mExploreWorldsList;
    private List<CmsContent> mCreateThingsList;
    private List<CmsContent> mExperienceStoriesList;
    private List<CmsContent> mConnectFriendsList;
    private List<CmsContent> mPopInSubList;
    private List<CmsContent> mNewReleaseList;
    private List<CmsContent> mTrackerList;

    private List<CmsContent> mEntertainList;
    private List<CmsContent> mArtDesignList;
    private List<CmsContent> mTravelList;
    private List<CmsContent> mViveArtsList;

    private List<CmsContent> mTopPaidList;
    private List<CmsContent> mLocalChinaList;
    private List<CmsContent> mTopFreeList;
    private List<CmsContent> mMustHavesList;

    private List<CmsContent> mViveportRecommendsList;
    private List<CmsContent> mGameList;

    /**
     * Latest product responses from getViveList/getMobileList; checkList ignores them, and
     * mViveList only backs the title-1 row outside generic builds.
     */
    private CmsResponse mViveList;
    private CmsResponse mMobileList;

    /**
     * Built in onCreate and given to BannerView.init so each banner item routes its tag string
     * through the click parser.
     */
    private View.OnClickListener mBannerClickListener;
    /**
     * Supplied by MainActivity in onActivityCreated and attached to a row's "more" link whenever
     * that link is visible.
     */
    private View.OnClickListener mMoreClickListener;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Titles are generated once, before any view exists, so checkList and onBindViewHolder can
        // index mTitleList from the first response on.
        generateTitles();

        // The banner tag is either a full web URL or a slash-separated path. Example: "/plans/abc"
        // splits into ["", "plans", "abc"], length 3, so list[1] picks the action and list[2] the
        // id; "plans/abc" gives only 2 parts and is ignored.
        mBannerClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = (String) v.getTag();
                // Trimming first keeps surrounding whitespace from breaking the "http" prefix test
                // and the split.
                url = url.trim();
                String[] list = url.split("/");

                // Any tag starting with "http" (including "https") is opened as a web page before
                // the path form is tried.
                if (url.startsWith("http")) {
                    showWebpage(url);
                } else if (list.length == 3) {
                    // Segment names are matched ignoring case, so "Plans" and "PLANS" behave the
                    // same.
                    if (PLANS.equalsIgnoreCase(list[1])) { // plan list or bundle
                        showBannerPlans(list[2]);
                    } else if (APPS.equalsIgnoreCase(list[1])) { // app list
                        showBannerApp(list[2], APPS);
                    } else if (MAPPS.equalsIgnoreCase(list[1])) { // mobile app list
                        showBannerApp(list[2], MAPPS);
                    } else if (SUBSCRIPTIONS.equalsIgnoreCase(list[1])) { // subscriptions
                        // Subscription links only act when MainActivity's static showSubscrition
                        // flag is set; otherwise the tap does nothing.
                        if (MainActivity.showSubscrition)
                            ((MainActivity) getActivity()).showSubscriptionFragmentFrom(list[2], null);
                    }
                }
            }
        };

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the fragment to be attached to a MainActivity; each cast to MainActivity in this
        // class relies on that.
        mMoreClickListener = ((MainActivity) getActivity()).getMoreClickListener();
        ((MainActivity) getActivity()).setMenuFlag(2);
        ((MainActivity) getActivity()).showSearchView(true);

        // Options are created here, after onCreateView and before onResume, which is the first
        // place requests are made.
        mRequestOptions = RequestManager.createOptions(TAG, null);

        final MainActivity activity = (MainActivity) getActivity();
        // Connectivity changes update the shared network status and hide the banner while offline,
        // mirroring the initial visibility set in onCreateView.
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {

            @Override
            public void OnReceived(boolean isConnected) {
                EmptyUtil.checkNetworkStatus(activity, isConnected);
                if(mBannerView!=null) {
                    mBannerView.setVisibility(isConnected ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the transition to visible matters; hiding does nothing here.
        if (!hidden) {
            // Returning to this fragment always starts at the top row.
            mRecyclerView.scrollToPosition(0);
            PromotionFacade promote = (PromotionFacade) FacadeManager.get(getContext(), 4);
            CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);
            // Only the banner is reloaded on unhide; the row lists keep their current contents
            // until the next onResume.
            getBannerList(promote, cms);
            ((MainActivity) getActivity()).expandBanner(true);
            ((MainActivity) getActivity()).setBannerView(mBannerView);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.viveport), false);
            ((MainActivity) getActivity()).setMenuFlag(2);
        }
    }

    @Override
    public void onResume() {
        // The banner and toolbar are re-registered with the activity each resume because other
        // screens can replace them while this one is away.
        super.onResume();
        ((MainActivity) getActivity()).setBannerView(mBannerView);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.viveport), false);
        ((MainActivity) getActivity()).setMenuFlag(2);

        // Every resume refetches all lists; getFavorite resets the category lists first, so rows
        // refill as responses arrive.
        getDataList();
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels every pending request that was issued with mRequestOptions, which covers all
        // requests in this class.
        RequestManager.getInstance(getContext()).cancelRequests(mRequestOptions);
    }

    /**
     * Path segment names recognized at position 1 of a banner tag.
     */
    private final String PLANS = "plans";
    private final String APPS = "apps";
    private final String MAPPS = "mobileapps";
    /**
     * Compared against CmsPlan.getType() with equals, so unlike the segment names this match is
     * case-sensitive.
     */
    private final String BUNDLE = "bundle";
    private final String SUBSCRIPTIONS = "subscriptions";

    /**
     * Guarded by the null check so repeated calls keep the first list. Order matters: the index of
     * each title here is the index checkList and onBindViewHolder use, e.g. index 3 is top free
     * and index 17 the games row.
     */
    private void generateTitles() {
        if (mTitleList == null) {
            mTitleList = new ArrayList<>();
            mTitleList.add(getString(R.string.featured));
            // Non-generic builds get only the featured title, so only index 0 exists there.
            if (VpcConfigs.isGenericBuild()) {
                mTitleList.add(getResources().getString(R.string.top_paid));
                mTitleList.add(getResources().getString(R.string.local_china));
                mTitleList.add(getResources().getString(R.string.top_free));
                mTitleList.add(getResources().getString(R.string.explore_worlds));
                mTitleList.add(getResources().getString(R.string.create_things));
                mTitleList.add(getResources().getString(R.string.experience_stories));
                mTitleList.add(getResources().getString(R.string.pop_in_sub));
                mTitleList.add(getResources().getString(R.string.new_releases));
                mTitleList.add(getResources().getString(R.string.tracker));
                mTitleList.add(getResources().getString(R.string.entertainment_sport));
                mTitleList.add(getResources().getString(R.string.art_design));
                mTitleList.add(getResources().getString(R.string.connect_with_friends));
                mTitleList.add(getResources().getString(R.string.travel));
                mTitleList.add(getResources().getString(R.string.vive_arts));
                mTitleList.add(getResources().getString(R.string.must_haves));
                mTitleList.add(getResources().getString(R.string.viveport_recommends));
                mTitleList.add(getResources().getString(R.string.games_we_love));
            }
        }
    }

    /**
     * Opens a plan's store page in an external viewer; null or empty ids are ignored.
     */
    private void showBundleWebStore(String planId) {
        if (planId != null && !planId.isEmpty()) {
            try {

                String server = VpcConfigs.getViveportStoreUrl(getContext());
                // Example: planId "p1" yields the store URL followed by "/plans/p1/", with the
                // trailing slash kept.
                String url = server + "/plans" + "/" + planId + "/";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // startActivity can throw, for instance when no app handles the intent; the catch
                // below only logs it.
                startActivity(browserIntent);

            } catch (Exception e) {
                Log.e(TAG, "Failed to show web page for bundle!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a banner click event with the URL before handing the URL to any app that can view
     * it.
     */
    private void showWebpage(String url) {
        try {
            BiWrapper.send(getContext(), new BiUserActionData("click", "button", "banner", this, url, "url", null));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to show web page ");
            e.printStackTrace();
        }
    }

    /**
     * Plan banner flow: shows a loading dialog, fetches the plan's products, then either opens a
     * plan list or passes on to showBundle, which refetches the same plan.
     */
    private void showBannerPlans(String plan) {
        if (plan != null) {
            // The dialog stays up across the request and is dismissed on every exit path below;
            // for bundles, showBundle dismisses it.
            mLoadingProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);
            cms.getProductsByPlanId(plan, mRequestOptions, new ICmsCallback() {
                @Override
                public void onSuccess(CmsResponse content) {
                    // Holds the callback thread for 300 ms before the response is handled.
                    SystemClock.sleep(300);
                    if (content != null) {
                        CmsPlan plan = content.getPlan();
                        if (plan != null) {
                            // Bundles go to showBundle without dismissing the dialog here, so it
                            // stays visible until the second request completes or fails.
                            if (plan.getType().equals(BUNDLE)) {
                                BiWrapper.send(getContext(), new BiUserActionData("click", "button", "banner",
                                        MainFragment.this, plan.getPlanId(), "bundle", null));
                                showBundle(plan.getPlanId());
                            } else {
                                if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                                    mLoadingProgressDialog.dismiss();
                                }
                                BiWrapper.send(getContext(), new BiUserActionData("click", "button", "banner",
                                        MainFragment.this, plan.getPlanId(), "plan", null));

                                // The array is sized from getContents(), but toArray only reuses
                                // it when it is large enough for getProductIds(); otherwise a new
                                // array is returned, and a larger one gets a null after the last
                                // id.
                                String[] arr = new String[content.getContents().size()];
                                PlansFragment mFragmentOfPlans = new PlansFragment();
                                mFragmentOfPlans.setTitle(plan.getTitle());
                                mFragmentOfPlans.setFilterType(CommonUtil.FilterType.CMS);
                                // The plan list screen receives only product ids and a CMS filter
                                // type, and loads the items itself.
                                mFragmentOfPlans.setProductIds(content.getProductIds().toArray(arr));
                                ((MainActivity) getActivity()).showFirstLayerFrag(mFragmentOfPlans, plan.getTitle(), true);
                            }
                        } else if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                            mLoadingProgressDialog.dismiss();
                        }
                    } else {
                        if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                            mLoadingProgressDialog.dismiss();
                        }
                    }


                }

                @Override
                public void onFailure(Throwable errmsg) {
                    if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                        mLoadingProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Fetches the plan again and opens a bundle screen with the plan and its full response.
     */
    private void showBundle(String planId) {
        if (planId != null) {
            CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);
            cms.getProductsByPlanId(planId, mRequestOptions, new ICmsCallback() {
                @Override
                public void onSuccess(CmsResponse content) {
                    // Dismissed before the null check so the dialog from showBannerPlans closes
                    // whether or not content arrived.
                    if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                        mLoadingProgressDialog.dismiss();
                    }
                    if (content != null) {
                        BundleFragment b = new BundleFragment();
                        // The plan is read from the response on each of these calls, so the
                        // response must carry a plan here.
                        b.setTitle(content.getPlan().getTitle());
                        b.setPlan(content.getPlan());
                        b.setContent(content);
                        ((MainActivity) getActivity()).showFirstLayerFrag(b, content.getPlan().getTitle(), true);
                    }
                }

                @Override
                public void onFailure(Throwable errmsg) {
                    if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                        mLoadingProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Opens the detail screen for one app from a banner; productType selects which catalogue is
     * searched.
     */
    private void showBannerApp(String appId,String productType) {
        if (appId != null) {
            // The click event is sent before the lookup, so it is recorded even when the app is
            // not found.
            BiWrapper.send(getContext(), new BiUserActionData("click", "button", "banner",
                    MainFragment.this, appId, "app", null));

            CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);
            String[] str = {appId};

            AbsCmsFacade.PRODUCT_TYPE pType;
            // "mobileapps" maps to PRODUCT_TYPE.MVR; any other value, including "apps", uses the
            // other product type.
            if (productType.equals(MAPPS)){
                pType = AbsCmsFacade.PRODUCT_TYPE.MVR;
            } else {
                pType = AbsCmsFacade.PRODUCT_TYPE.Vive;
            }

            // The lookup passes a single-element id array, so at most the first result is used
            // below.
            cms.getProductsByAppIds(null, str, mRequestOptions, pType, new ICmsCallback() {
                @Override
                public void onSuccess(CmsResponse content) {
                    if (content != null) {
                        if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                            mLoadingProgressDialog.dismiss();
                        }
                        // An empty result closes the dialog but opens nothing.
                        if (content.getContents().size() > 0)
                            ((MainActivity) getActivity()).showDetailFragment(MainFragment.this, content.getContents().get(0), null);
                    } else {
                        if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                            mLoadingProgressDialog.dismiss();
                        }
                    }
                }

                // Failures are dropped without dismissing mLoadingProgressDialog.
                @Override
                public void onFailure(Throwable errmsg) {
                    //nothing to do
                }
            });
        }
    }


    /**
     * Starts all home requests; their callbacks run independently and each one that lands triggers
     * checkList.
     */
    private void getDataList() {
        PromotionFacade promote = (PromotionFacade) FacadeManager.get(getContext(), 4);
        CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);

        getBannerList(promote, cms);

        // Also resets every category list before its request is sent.
        getFavorite(cms, promote);

        // One filter with size(8) is shared by both product requests.
        CmsFilter cFilter = CmsFilter.create();
        cFilter.size(8);
        getMobileList(cms, cFilter);
        getViveList(cms, cFilter);

    }

    /**
     * Loads banner entries and binds them with the shared banner click listener. The cms argument
     * is not read here.
     */
    private void getBannerList(PromotionFacade promote, CmsFacade cms) {
        promote.getHeroBannerAsync(null, mRequestOptions, new IPromotionCallback() {
            @Override
            public void onSuccess(final PromotionResponse response) {
                if (response != null) {
                    // The banner is refilled on each successful response, whether from onResume or
                    // onHiddenChanged.
                    mBannerView.init(response.getResults(), mBannerClickListener);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Resolves keyed app collections into the per-category lists. One promotion request returns
     * the keys, then one CMS request per key resolves its ids; responses may land in any order and
     * each one rebuilds the rows.
     */
    private void getFavorite(CmsFacade cms, PromotionFacade promote) {
        // New list objects are assigned, so row adapters still holding the old lists only switch
        // over when onBindViewHolder calls setContentList.
        mFavoriteList = new ArrayList<CmsContent>();
        mExploreWorldsList = new ArrayList<CmsContent>();
        mCreateThingsList = new ArrayList<CmsContent>();
        mExperienceStoriesList = new ArrayList<CmsContent>();
        mConnectFriendsList = new ArrayList<CmsContent>();
        mPopInSubList = new ArrayList<CmsContent>();
        mNewReleaseList = new ArrayList<CmsContent>();
        mTrackerList = new ArrayList<CmsContent>();
        mEntertainList = new ArrayList<CmsContent>();
        mArtDesignList = new ArrayList<CmsContent>();
        mTravelList = new ArrayList<CmsContent>();
        mViveArtsList = new ArrayList<CmsContent>();
        mTopPaidList = new ArrayList<CmsContent>();
        mLocalChinaList = new ArrayList<CmsContent>();
        mTopFreeList = new ArrayList<CmsContent>();
        mMustHavesList = new ArrayList<CmsContent>();
        mViveportRecommendsList = new ArrayList<CmsContent>();
        mGameList = new ArrayList<>();

        promote.getAppCollectionAsync(null, mRequestOptions, new IPromotionCallback() {
            @Override
            public void onSuccess(final PromotionResponse response) {
                // Maps collection key to its app ids. If two collections share a key, put keeps
                // the last one's list.
                HashMap<String, List<String>> map = new HashMap<>();
                if (response != null) {
                    List<AppCollection> collections = response.getResults();
                    for (AppCollection appCollection : collections) {
                        List<String> appList = appCollection.getAppList();
                        map.put(appCollection.getKey(), appList);
                    }
                    // Only generic builds turn collection ids into cards; other builds build the
                    // map and stop.
                    if (VpcConfigs.isGenericBuild()) {
                        Set<String> keySet = map.keySet();
                        for (final String key : keySet) {
                            List<String> list = map.get(key);
                            // Example: a key "top_free" with 3 ids produces one request for those
                            // 3 ids, and up to 3 results are appended to mTopFreeList.
                            String[] ids = new String[list.size()];
                            String[] ids1 = list.toArray(ids);
                            // The key is captured as final so each callback files its results
                            // under the key it was requested for.
                            cms.getProductsByProductIds(null, ids1, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
                                @Override
                                public void onSuccess(final CmsResponse content) {
                                    // Each result is appended to the list whose
                                    // PromotionFilter.KEY name equals the captured key; unknown
                                    // keys add nothing. After the loop checkList rebuilds the
                                    // visible rows. A repeated onResume starts from emptied lists,
                                    // so items are not duplicated across loads.
                                    if (content != null) {
                                        List<CmsContent> contents = content.getContents();
                                        for (CmsContent cmsContent : contents) {
                                            if (PromotionFilter.KEY.favorite.toString().equals(key)) {
                                                mFavoriteList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.explore_worlds.toString().equals(key)) {
                                                mExploreWorldsList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.create_things.toString().equals(key)) {
                                                mCreateThingsList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.watch_stories.toString().equals(key)) {
                                                mExperienceStoriesList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.top_paid.toString().equals(key)) {
                                                mTopPaidList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.local_china.toString().equals(key)) {
                                                mLocalChinaList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.top_free.toString().equals(key)) {
                                                mTopFreeList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.pop_in_sub.toString().equals(key)) {
                                                mPopInSubList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.new_releases.toString().equals(key)) {
                                                mNewReleaseList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.tracker.toString().equals(key)) {
                                                mTrackerList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.entertainment_sport.toString().equals(key)) {
                                                mEntertainList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.art_design.toString().equals(key)) {
                                                mArtDesignList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.meet_friends.toString().equals(key)) {
                                                mConnectFriendsList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.travel.toString().equals(key)) {
                                                mTravelList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.vive_arts.toString().equals(key)) {
                                                mViveArtsList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.must_haves.toString().equals(key)) {
                                                mMustHavesList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.viveport_recommends.toString().equals(key)) {
                                                mViveportRecommendsList.add(cmsContent);
                                            } else if (PromotionFilter.KEY.games.toString().equals(key)) {
                                                mGameList.add(cmsContent);
                                            }
                                        }
                                        ((MainAdapter) mRecyclerView.getAdapter()).checkList();
                                    }
                                }

                                // A failed key leaves its list empty, so its row simply does not
                                // appear.
                                @Override
                                public void onFailure(Throwable errmsg) {
                                    //nothing to do
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Stores the latest mobile product response and refreshes the rows; failures leave the
     * previous value.
     */
    private void getMobileList(CmsFacade cms, CmsFilter filter) {
        cms.getProducts(filter, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse content) {
                if (content != null) {
                    mMobileList = content;
                    ((MainAdapter) mRecyclerView.getAdapter()).checkList();
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                //nothing to do
            }
        });
    }

    /**
     * Stores the latest product response of the other type and refreshes the rows; failures leave
     * the previous value.
     */
    private void getViveList(CmsFacade cms, CmsFilter filter) {
        cms.getProducts(filter, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse content) {
                if (content != null) {
                    mViveList = content;
                    ((MainAdapter) mRecyclerView.getAdapter()).checkList();
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                //nothing to do
            }
        });
    }

    /**
     * Fetches products and pushes them straight into an existing row adapter, skipping the row
     * rebuild in checkList.
     */
    private void updateViveList(CmsFacade cms, CmsFilter filter, final ContentAdapter contentAdapter) {
        cms.getProducts(filter, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse content) {
                if (content != null) {
                    mViveList = content;
                    // setContentList already notifies; the second notify below repeats it.
                    contentAdapter.setContentList(content.getContents());
                    contentAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                //nothing to do
            }
        });
    }

    /**
     * Mobile counterpart of updateViveList: updates mMobileList and the given adapter directly.
     */
    private void updateMobileList(CmsFacade cms, CmsFilter filter, final ContentAdapter contentAdapter) {
        cms.getProducts(filter, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse content) {
                if (content != null) {
                    mMobileList = content;
                    contentAdapter.setContentList(content.getContents());
                    contentAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                //nothing to do
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.activity_main_all_info, container, false);
        // Both views come from the activity_main_all_info layout; later lookups assume these ids
        // exist there.
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.main_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_layout);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Paging touch slop makes a vertical drag start only after the larger paging threshold,
        // which helps the nested horizontal card lists receive sideways swipes.
        mRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // create an empty adapter and add it to the recycler view

        MainAdapter mainAdapter = new MainAdapter();
        // MainAdapter's constructor reads mRecyclerView's layout manager, so it must be created
        // after setLayoutManager above.
        mRecyclerView.setAdapter(mainAdapter);

        PromotionFacade facade = (PromotionFacade) FacadeManager.get(getContext(), 4);
        PromotionFilter filter = PromotionFilter.create();

        // Kept in a field; the request methods look the facade up again rather than reading this.
        mCms = (CmsFacade) FacadeManager.get(getContext(), 1);

        mSwipeRefreshLayout.setEnabled(false);

        // Inflated with attachToRoot false and never added to mView; MainActivity places it after
        // setBannerView.
        mBannerView = (BannerView) inflater.inflate(R.layout.layout_banner, container, false);

        // Initial visibility follows the activity's connection flag; the network listener updates
        // it later.
        if (((MainActivity) getActivity()).bConnected)
            mBannerView.setVisibility(View.VISIBLE);
        else
            mBannerView.setVisibility(View.GONE);

        return mView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * After detaching, reflection sets the support Fragment's private mChildFragmentManager field
     * to null. If the field does not exist under that name, NoSuchFieldException is printed and
     * nothing changes.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        Field childFragmentManager;
        try {
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outer list adapter: one card-cluster row per non-empty category, in the order set by
     * checkList.
     */
    public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Titles of the rows currently shown; rebuilt by checkList and matched against mTitleList
         * in onBindViewHolder.
         */
        private List<String> mList = new ArrayList<>();

        /**
         * Registers a scroll listener on the recycler view it will serve; the layout manager is
         * read once here and cast to LinearLayoutManager.
         */
        public MainAdapter() {
            final LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (lm.findFirstCompletelyVisibleItemPosition() == 0) {
                    }
                }
            });
        }

        /**
         * Called from network callbacks after each list changes. Display order differs from title
         * index order: featured, explore, create, top paid, local china, top free, then indexes 6
         * to 17. Example: only favorite and top free filled gives mList [featured, top free], so
         * two rows.
         */
        public void checkList() {
            // Clearing first makes the rebuild idempotent, so repeated calls never duplicate
            // titles.
            mList.clear();
            if (mFavoriteList.size() != 0) {
                mList.add(mTitleList.get(0));
            }

            if (mExploreWorldsList.size() != 0) {
                mList.add(mTitleList.get(4));
            }
            if (mCreateThingsList.size() != 0) {
                mList.add(mTitleList.get(5));
            }
            if (mTopPaidList.size() != 0) {
                mList.add(mTitleList.get(1));
            }

            if (mLocalChinaList.size() != 0) {
                mList.add(mTitleList.get(2));
            }
            if (mTopFreeList.size() != 0) {
                mList.add(mTitleList.get(3));
            }
            if (mExperienceStoriesList.size() != 0) {
                mList.add(mTitleList.get(6));
            }
            if (mPopInSubList.size() != 0) {
                mList.add(mTitleList.get(7));
            }
            if (mNewReleaseList.size() != 0) {
                mList.add(mTitleList.get(8));
            }
            if (mTrackerList.size() != 0) {
                mList.add(mTitleList.get(9));
            }
            if (mEntertainList.size() != 0) {
                mList.add(mTitleList.get(10));
            }
            if (mArtDesignList.size() != 0) {
                mList.add(mTitleList.get(11));
            }
            if (mConnectFriendsList.size() != 0) {
                mList.add(mTitleList.get(12));
            }
            if (mTravelList.size() != 0) {
                mList.add(mTitleList.get(13));
            }
            if (mViveArtsList.size() != 0) {
                mList.add(mTitleList.get(14));
            }
            if (mMustHavesList.size() != 0) {
                mList.add(mTitleList.get(15));
            }
            if (mViveportRecommendsList.size() != 0) {
                mList.add(mTitleList.get(16));
            }
            if (mGameList.size() != 0) {
                mList.add(mTitleList.get(17));
            }

            // A full notify rebinds every row, which is also when each row adapter picks up its
            // current list.
            notifyDataSetChanged();
        }

        /**
         * Row count equals the number of non-empty categories found by the last checkList.
         */
        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Each position is its own view type, so RecyclerView pools holders per position and never
         * reuses one row's holder at another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Picks the row's backing list by comparing its title to mTitleList entries in index
         * order; if two titles were the same string, the first matching branch wins. Then it
         * attaches the row adapter, title and "more" link.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ContentAdapter adapter = null;
            getResources().getDrawable(R.drawable.ic_cardboard);
            getResources().getDrawable(R.drawable.ic_vive_white);

            if (viewHolder != null) {
                // Every holder is built in onCreateViewHolder as a CardClusterViewHolder, so these
                // casts hold.
                final TextView more = ((CardClusterViewHolder) viewHolder).more;
                getString(R.string.mobile_vr);
                getString(R.string.desktop_vr);

                ((CardClusterViewHolder) viewHolder).title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                // Rebinding calls setContentList, which swaps in the list object getFavorite last
                // created for this category.
                if (mList.get(position).equals(mTitleList.get(0))) {
                    if (mFavorViveAdapter == null)
                        mFavorViveAdapter = new ContentAdapter(mFavoriteList);
                    else
                        mFavorViveAdapter.setContentList(mFavoriteList);

                    adapter = mFavorViveAdapter;
                    more.setVisibility(View.GONE);

                } else if (mList.get(position).equals(mTitleList.get(1))) {
                    // The generic-build test picks which list backs this title.
                    if (VpcConfigs.isGenericBuild()) {
                        if (mTopPaidAdapter == null)
                            mTopPaidAdapter = new ContentAdapter(mTopPaidList);
                        else
                            mTopPaidAdapter.setContentList(mTopPaidList);

                        adapter = mTopPaidAdapter;
                        more.setVisibility(View.GONE);
                        more.setTag(CommonUtil.AppType.VIVE);
                    } else {
                        // Outside generic builds this row shows mViveList's contents, so mViveList
                        // must have loaded first.
                        if (mViveAdapter == null)
                            mViveAdapter = new ContentAdapter(mViveList.getContents());
                        else
                            mViveAdapter.setContentList(mViveList.getContents());

                        adapter = mViveAdapter;
                        // This branch runs only when isGenericBuild() is false, so the link is
                        // always made visible here.
                        more.setVisibility(VpcConfigs.isGenericBuild() ? View.GONE : View.VISIBLE);
                        more.setTag(CommonUtil.AppType.VIVE);
                    }
                } else if (mList.get(position).equals(mTitleList.get(2))) {
                    if (VpcConfigs.isGenericBuild()) {
                        if (mLocalChinaAdapter == null)
                            mLocalChinaAdapter = new ContentAdapter(mLocalChinaList);
                        else
                            mLocalChinaAdapter.setContentList(mLocalChinaList);

                        adapter = mLocalChinaAdapter;
                        more.setVisibility(View.GONE);
                        more.setTag(CommonUtil.AppType.VIVE);
                    }
                } else if (mList.get(position).equals(mTitleList.get(3))) {
                    if (mTopFreeAdapter == null)
                        mTopFreeAdapter = new ContentAdapter(mTopFreeList);
                    else
                        mTopFreeAdapter.setContentList(mTopFreeList);

                    adapter = mTopFreeAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(4))) {
                    if (mExploreWorldsAdapter == null)
                        mExploreWorldsAdapter = new ContentAdapter(mExploreWorldsList);
                    else
                        mExploreWorldsAdapter.setContentList(mExploreWorldsList);

                    adapter = mExploreWorldsAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(5))) {
                    if (mCreateThingsAdapter == null)
                        mCreateThingsAdapter = new ContentAdapter(mCreateThingsList);
                    else
                        mCreateThingsAdapter.setContentList(mCreateThingsList);

                    adapter = mCreateThingsAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(6))) {
                    if (mExperienceStoriesAdapter == null)
                        mExperienceStoriesAdapter = new ContentAdapter(mExperienceStoriesList);
                    else
                        mExperienceStoriesAdapter.setContentList(mExperienceStoriesList);

                    adapter = mExperienceStoriesAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(7))) {
                    if (mPopInSubAdapter == null)
                        mPopInSubAdapter = new ContentAdapter(mPopInSubList);
                    else
                        mPopInSubAdapter.setContentList(mPopInSubList);

                    adapter = mPopInSubAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(8))) {
                    if (mNewReleaseAdapter == null)
                        mNewReleaseAdapter = new ContentAdapter(mNewReleaseList);
                    else
                        mNewReleaseAdapter.setContentList(mNewReleaseList);

                    adapter = mNewReleaseAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(9))) {
                    if (mTrackerListAdapter == null)
                        mTrackerListAdapter = new ContentAdapter(mTrackerList);
                    else
                        mTrackerListAdapter.setContentList(mTrackerList);

                    adapter = mTrackerListAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(10))) {
                    if (mEntertainAdapter == null)
                        mEntertainAdapter = new ContentAdapter(mEntertainList);
                    else
                        mEntertainAdapter.setContentList(mEntertainList);

                    adapter = mEntertainAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(11))) {
                    if (mArtDesignAdapter == null)
                        mArtDesignAdapter = new ContentAdapter(mArtDesignList);
                    else
                        mArtDesignAdapter.setContentList(mArtDesignList);

                    adapter = mArtDesignAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(12))) {
                    if (mConnectFriendsAdapter == null)
                        mConnectFriendsAdapter = new ContentAdapter(mConnectFriendsList);
                    else
                        mConnectFriendsAdapter.setContentList(mConnectFriendsList);

                    adapter = mConnectFriendsAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(13))) {
                    if (mTravelAdapter == null)
                        mTravelAdapter = new ContentAdapter(mTravelList);
                    else
                        mTravelAdapter.setContentList(mTravelList);

                    adapter = mTravelAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(14))) {
                    if (mViveArtsAdapter == null)
                        mViveArtsAdapter = new ContentAdapter(mViveArtsList);
                    else
                        mViveArtsAdapter.setContentList(mViveArtsList);

                    adapter = mViveArtsAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(15))) {
                    if (mMustHavesAdapter == null)
                        mMustHavesAdapter = new ContentAdapter(mMustHavesList);
                    else
                        mMustHavesAdapter.setContentList(mMustHavesList);

                    adapter = mMustHavesAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(16))) {
                    if (mViveportRecommendsAdapter == null)
                        mViveportRecommendsAdapter = new ContentAdapter(mViveportRecommendsList);
                    else
                        mViveportRecommendsAdapter.setContentList(mViveportRecommendsList);

                    adapter = mViveportRecommendsAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                } else if (mList.get(position).equals(mTitleList.get(17))) {
                    if (mGameAdapter == null)
                        mGameAdapter = new ContentAdapter(mGameList);
                    else
                        mGameAdapter.setContentList(mGameList);

                    adapter = mGameAdapter;
                    more.setVisibility(View.GONE);
                    more.setTag(CommonUtil.AppType.VIVE);
                }

                // Only a visible link gets a widened hit area and a click listener; hidden links
                // lose their listener so recycled rows do not keep an old one.
                if (View.GONE != more.getVisibility()) {
                    // Posted so the measurement runs after layout, when getHitRect reports the
                    // link's real bounds in its parent.
                    more.post(new Runnable() {
                        @Override
                        public void run() {
                            Rect delegateArea = new Rect();
                            more.getHitRect(delegateArea);
                            // Grows the touch area by 100 px on each side. Example: a 40 by 40
                            // link at (200, 10) becomes the rect (100, -90) to (340, 150).
                            delegateArea.left -= 100;
                            delegateArea.top -= 100;
                            delegateArea.right += 100;
                            delegateArea.bottom += 100;
                            TouchDelegate touchDelegate = new TouchDelegate(delegateArea, more);
                            // A view holds one TouchDelegate, so this replaces any delegate the
                            // parent already had.
                            if (View.class.isInstance(more.getParent())) {
                                ((View) more.getParent()).setTouchDelegate(touchDelegate);
                            }
                            more.setOnClickListener(mMoreClickListener);
                        }
                    });
                } else {
                    more.setOnClickListener(null);
                }

                // The title comes from mList rather than mTitleList, so the shown text is exactly
                // the matched entry.
                String title = mList.get(position);
                ((CardClusterViewHolder) viewHolder).list.setAdapter(adapter);
                ((CardClusterViewHolder) viewHolder).title.setText(title);

                ((CardClusterViewHolder) viewHolder).list.setNestedScrollingEnabled(false);
            }
        }

        /**
         * Every view type gets the same content_list layout; the types only keep rows apart in the
         * recycler pool.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;

            view = LayoutInflater.from(getContext()).inflate(R.layout.content_list, viewGroup, false);
            CardClusterViewHolder vh = new CardClusterViewHolder(view);

            return vh;
        }
    }

    /**
     * Inner row adapter showing one category's cards, backed directly by the list it is given.
     */
    public class ContentAdapter extends RecyclerView.Adapter<CardViewHolder> {
        /**
         * Stores the list reference itself, so items appended to that same list appear on the next
         * notify or bind.
         */
        private List<CmsContent> mContentList;

        public ContentAdapter(List<CmsContent> contentList) {
            mContentList = contentList;
        }

        /**
         * Replaces the backing list and notifies, so onBindViewHolder can call it on every bind.
         */
        public void setContentList(List<CmsContent> contentList) {
            this.mContentList = contentList;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return mContentList == null ? 0 : mContentList.size();
        }

        @Override
        public void onBindViewHolder(CardViewHolder vh, int position) {
            CmsContent content = null;
            // With a null list the item count is 0, so this bind does not happen in practice.
            if (mContentList != null) {
                content = mContentList.get(position);
                vh.setContent(content);
            }

            final CmsContent finalContent = content;
            // A tap opens the detail screen for this card, passing its item_photo view along to
            // showDetailFragment.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showDetailFragment(MainFragment.this, finalContent, v.findViewById(R.id.item_photo));
                }
            });
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;

            // Inflated from the parent's context with attachToRoot false, as RecyclerView
            // requires.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view, viewGroup, false);
            CardViewHolder vh = new CardViewHolder(view);

            return vh;
        }
    }

}
