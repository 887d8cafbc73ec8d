/*
 * Shows CMS product cards in a RecyclerView grid or single-column list, choosing the load path
 * from the filter object or plan type it holds. Each attach rebuilds the RecyclerView and an
 * empty-state TextView and, unless auto-update is off, calls updateDataSet. That call sends
 * CmsFilter lists to paged, search or ID-based product requests, SocialFilter and DgmFilter lists
 * to an app-ID lookup followed by a product request, and bundle lists to contents already held.
 * Subscription lists are filled by the public subscription methods. Each successful first load
 * builds a new GridAdapter, which adds a full-width header row at position 0 for bundle and
 * subscription plans.
 */
package com.htc.vpc.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApp;
import com.htc.vpc.dgm.models.DgmUserApps;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.dgm.DgmFilter;
import com.htc.vpc.facade.dgm.IDgmCallback;
import com.htc.vpc.facade.social.ISocialCallback;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.facade.social.SocialFilter;
import com.htc.vpc.social.models.FavApp;
import com.htc.vpc.social.models.SocialResponse;
import com.htc.vpc.subscription.models.CandidateApp;
import com.htc.vpc.subscription.models.CandidateSection;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.OnLoadMoreListener;
import com.htc.vpc.ui.fragment.BundleFragment;
import com.htc.vpc.ui.fragment.MyLibFragment;
import com.htc.vpc.ui.fragment.SubscriptionsFragment;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.viewHolder.BundleViewHolder;
import com.htc.vpc.ui.viewHolder.CardViewHolder;
import com.htc.vpc.ui.viewHolder.ProgressViewHolder;
import com.htc.vpc.ui.viewHolder.SubscriptionNotificationViewHolder;
import com.htc.vpc.ui.viewHolder.SubscriptionViewHolder;
import com.htc.vpc.utils.IQueryStateCallback;
import com.htc.vpc.utils.PackageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
* How to use? specified fragment before the view attached.
* 
* myCardList = new MultiCardList(getActivity()); 
* myCardList.setFragment(myFragment);
*/
public class MultiCardList extends FrameLayout {
    /**
     * Also passed to RequestManager.createOptions in the constructor, so mRequestOptions is built
     * from it.
     */
    private static final String TAG = MultiCardList.class.getSimpleName();
    /**
     * VIVE selects the Vive product type for CMS requests, and any other value, including
     * MOBILEVR, selects MVR. MOBILEVR also turns on filter-out counting and library state labels.
     * isMobileVR calls equals on this field, so it must be set before any path that reaches that
     * call.
     */
    private CommonUtil.AppType mAppType;
    /**
     * Grid inflates card_view for item rows and any other type inflates card_view_long; the
     * ItemType constructor also switches List to one column.
     */
    private CommonUtil.ItemType mItemType;

    /**
     * Host fragment used to open the detail view on card clicks and to supply header button
     * listeners. The subscription callbacks and subscription header binding cast it to
     * SubscriptionsFragment without a check, so subscription lists need that host.
     */
    private Fragment mFragment;
    /**
     * Its runtime class decides the branch in updateDataSet. A CmsFilter here is changed in place:
     * getProducts resets it to from 0 and size 20, and each load-more page moves from forward.
     */
    private Object mFilter;
    private RecyclerView mRecyclerView;
    private TextView mTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created and registered on each attach for the LOCAL_UPDATE action, and set back to null on
     * detach, so a second detach does not unregister twice.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Static, so it is shared by all instances and reassigned by each attach; each instance
     * unregisters its own receiver through it.
     */
    public static LocalBroadcastManager localBroadcastManager = null;

    /**
     * Passed to the subscription header each time position 0 is bound; setDeselectEndDay does not
     * rebind, so a new value shows on the next bind.
     */
    private long mDeselectEndDay;
    /**
     * Maps app ID to expiry time in milliseconds. getMylibs builds it and plain rows read it when
     * bound; a value of 0 or a missing key shows no expiry line.
     */
    private HashMap<String, Long> mExpireDateList = null;
    
    /**
     * Space around cells in pixels, read from card_margin; GridItemDecoration splits it between
     * neighbouring columns.
     */
    private int mCardMargin = 0;
    /**
     * Two columns unless the ItemType constructor picks List. Attach reads it for both the layout
     * manager and the decoration, so a later change needs a new attach.
     */
    private int mColumnCount = 2;
    /**
     * Fixed height of each item row in pixels, from card_view_height or card_long_height; header
     * rows wrap their content instead.
     */
    private int mCardHeight = 450;
    /**
     * Set by updateDataSet and read on attach after that call, to choose between the empty-search
     * message and the general empty message.
     */
    private boolean mIsSearch = false;
    /**
     * Ready-made search results that getSearchProducts shows without a request; the adapter holds
     * this very list.
     */
    private List<CmsContent> mCmsContentList =null;

    /**
     * Looked up once per instance with key 1 and used for every product request here.
     */
    private CmsFacade mCms;
    /**
     * Latest CMS response; each successful first load replaces it, and the adapter built from it
     * holds its content list. After a load-more page it holds only that page, while the adapter
     * keeps the whole list.
     */
    private CmsResponse mProducts;
    /**
     * Each list keeps its own count. Only MOBILEVR pages change it, so other app types add 0 to
     * the load-more offset.
     */
    public int mFilterOutCount = 0;
    /**
     * When this is non-null and a CmsFilter is set, updateDataSet loads exactly these product IDs,
     * with no paging.
     */
    private String[] mProductIds;
    /**
     * With a CmsFilter and no product IDs, true shows mCmsContentList and false requests the first
     * page of products.
     */
    private boolean showSearch;
    /**
     * Base constructor that every other constructor calls first. It reads the dimension resources,
     * creates the request options, looks up the CMS facade, turns on loading at attach and starts
     * in grid mode.
     */
    public MultiCardList(Context context) {
        super(context);
        mCardMargin =  (int) getResources().getDimension(R.dimen.card_margin);
        mCardHeight = (int) getResources().getDimension(R.dimen.card_view_height);
        mRequestOptions = RequestManager.createOptions(TAG, null);
        mCms = (CmsFacade) FacadeManager.get(getContext(), 1);
        // Loading on attach is the default; only the Boolean constructor turns it off.
        bupdateOnAttachedToWindow = true;
        // MainActivity.isShowCardboard is static. This constructor and updateDataSet clear it,
        // while getBookmarks and getMylibs set it.
        MainActivity.isShowCardboard = false;
        mItemType = CommonUtil.ItemType.Grid;
    }
    /**
     * The List type uses one column with the taller long-card height, and resets the filter-out
     * count.
     */
    public MultiCardList(Context context, CommonUtil.ItemType type) {
        this(context);
        mItemType = type;
        mFilterOutCount = 0;
        // The long-card height and single column are applied after this(context), replacing the
        // defaults the base constructor read.
        if (type.equals(CommonUtil.ItemType.List)) {
            mCardHeight = (int) getResources().getDimension(R.dimen.card_long_height);
            mColumnCount =1;
        }
    }

    /**
     * With a CmsFilter set, updateDataSet passes these IDs to getProductbyProductIds.
     */
    public MultiCardList(Context context,String[] product_ids) {
        this(context);
        mProductIds = product_ids;
    }


    /**
     * With a CmsFilter set and showSearch true, attach shows productlist directly; with showSearch
     * false the list is ignored and page one is requested.
     */
    public MultiCardList(Context context,List<CmsContent> productlist,boolean showSearch) {
        this(context);
        mCmsContentList = productlist;
        this.showSearch = showSearch;
    }

    /**
     * The plan type, products and plan are kept only when planType is BUNDLE; for any other value
     * all three stay unset and the view acts as a plain filter-driven list. Products must carry
     * bundle contents, since updateDataSet reads them without a request.
     */
    public MultiCardList(Context context, PlanType planType, CmsResponse Products, CmsPlan CmsPlan) {
        this(context);
        if(planType == PlanType.BUNDLE){
            mPlanType = planType;
            mProducts = Products;
            mCmsPlan = CmsPlan;
        }
    }

    /**
     * Fields are stored only for SUBSCRIPTION. updateDataSet loads nothing in this mode; content
     * comes from prepareUserAppForSubscription, updateSubscribedApps or
     * updateSubscribeAutorenewApps, whose callbacks use mRecyclerView, so the view must have been
     * attached.
     */
    public MultiCardList(Context context, PlanType planType, SubscriptionPlan subscriptionPlan, List<DgmUserApp> userApps) {
        this(context);
        if (planType == PlanType.SUBSCRIPTION) {
            mPlanType = planType;
            mSubcriptionPlan = subscriptionPlan;
            mUserApps = userApps;
        }
    }

    /**
     * When false, attach builds the views but loads nothing, and the caller must call
     * updateDataSet after attaching.
     */
    private Boolean bupdateOnAttachedToWindow;

    public MultiCardList(Context context,Boolean autopudate) {
        this(context);
        bupdateOnAttachedToWindow = autopudate;
    }
    
    public void setFragment(Fragment f) {
        mFragment = f;
    }

    /**
     * Redraws the current adapter's rows without reloading. Does nothing before the first attach
     * or before any adapter is set. The LOCAL_UPDATE receiver calls it.
     */
    public void notifyDataSetChanged() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Builds a new RecyclerView and TextView on every attach, in place of the previous attach's
     * two, so anything touching mRecyclerView needs the view attached. The fragment, filter and
     * app type must be set before attaching, since the data load starts here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the views from an earlier attach so only the new pair stays in the frame.
        removeAllViews();
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout manager is new on each attach and takes the column count at this moment.
        GridLayoutManager mLayoutManager  = new GridLayoutManager(getContext(), mColumnCount);
        // In bundle and subscription modes position 0 spans every column, because the adapter puts
        // the plan header there; all other rows take one column. For example, two columns give the
        // header a span of 2.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if ((mPlanType == PlanType.BUNDLE || mPlanType == PlanType.SUBSCRIPTION) && position == 0)
                    return mColumnCount;
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Added only to the fresh RecyclerView, so decorations do not pile up across attaches.
        mRecyclerView.addItemDecoration(new GridItemDecoration(mColumnCount, mCardMargin));

        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTextView.setVisibility(GONE);
        mTextView.setTextColor( getResources().getColor(android.R.color.white));
        mTextView.setTextSize(18.0f);
        mTextView.setGravity(Gravity.CENTER);

        // The TextView is added first and the RecyclerView goes on top; loads switch their
        // visibility and leave their order alone.
        addView(mTextView);
        addView(mRecyclerView);

        // Runs before the empty text is chosen below, because the dispatch in updateDataSet sets
        // mIsSearch.
        if(bupdateOnAttachedToWindow){
            updateDataSet();
        }
        
        if(mIsSearch){
            mTextView.setText(R.string.empty_search_result);
        }else{
            mTextView.setText(R.string.empty_view);
        }

        // A new receiver is made on each attach and onDetachedFromWindow removes it, so attach and
        // detach must stay paired.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyDataSetChanged();
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("LOCAL_UPDATE"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every CMS, social and DGM request in this class passes mRequestOptions, so this call
        // covers all of them; PackageHelper state queries do not use these options.
        RequestManager.getInstance(getContext()).cancelRequests(mRequestOptions);
        if (broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    public void setFilter(Object filter) {
        mFilter = filter;
    }

    public void setAppType(CommonUtil.AppType type) {
        mAppType = type;
    }

    /**
     * Calls equals on mAppType, so it throws if setAppType was never called.
     */
    public Boolean isMobileVR(){
        return (mAppType.equals(CommonUtil.AppType.MOBILEVR)) ? true : false;
    }

    /**
     * Branches are tested in order, so a CmsFilter wins over a plan type, and a plan type is used
     * only when the filter is none of the three filter classes. For example, a bundle list with a
     * SocialFilter set loads bookmarks, not bundle contents.
     */
    public void updateDataSet() {
        MainActivity.isShowCardboard = false;
        if (mFilter instanceof CmsFilter && mProductIds==null) {
            mIsSearch = true;
            if(showSearch){
                getSearchProducts();
            }else {
                getProducts();
            }
        }else if(mFilter instanceof CmsFilter && mProductIds!=null){
            mIsSearch = true;
            getProductbyProductIds(mProductIds);
        } else if (mFilter instanceof SocialFilter) {
            mIsSearch = false;
            getBookmarks();
        } else if (mFilter instanceof DgmFilter) {
            mIsSearch = false;
            getMylibs();
        } else if(mPlanType == PlanType.BUNDLE){
            mIsSearch = false;
            getBundleAppIds();
        } else if (mPlanType == PlanType.SUBSCRIPTION) {
            mIsSearch = false;
        }
    }
    
    public void getProducts() {
        ((MainActivity) getContext()).ShowLoadingProgress();
        CmsFilter cmsFilter = (CmsFilter) mFilter;
        // The first page starts at 0 even after load-more has moved the shared filter on.
        cmsFilter.from(0);
        // The page size must match the 20 used in the filter-out arithmetic in both success
        // callbacks and in setAdapter's load-more request.
        cmsFilter.size(20);
        // On success a paging adapter is built through setAdapter(true); on failure the current
        // adapter and visibility stay as they were. The context must be a MainActivity for the
        // progress calls.
        mCms.getProducts(cmsFilter, mRequestOptions,
                (mAppType == CommonUtil.AppType.VIVE) ? AbsCmsFacade.PRODUCT_TYPE.Vive : AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
                    @Override
                    public void onSuccess(CmsResponse response) {
                        if (response != null) {
                            mProducts = response;
                            if (mAppType == CommonUtil.AppType.MOBILEVR) {
                                // For MOBILEVR, the shortfall below 20 becomes the filter-out
                                // count, so the next offset skips past it. For example, 20 asked
                                // and 17 returned gives a count of 3, and load-more then asks from
                                // 17 + 3 = 20.
                                addFilterOutCount(20 - response.getContents().size(), false);
                            }
                            setAdapter(true);
                        }
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }

    /**
     * Loads a fixed set of products by ID with the shared filter and shows them without load-more.
     * It does not show the loading progress itself, but both callbacks still dismiss it.
     */
    public void getProductbyProductIds(String[] product_ids){
        CmsFilter cmsFilter = (CmsFilter) mFilter;
        mCms.getProductsByProductIds(cmsFilter, product_ids, mRequestOptions,
               (mAppType == CommonUtil.AppType.VIVE) ? AbsCmsFacade.PRODUCT_TYPE.Vive : AbsCmsFacade.PRODUCT_TYPE.MVR,
                new ICmsCallback() {
                    @Override
                    public void onSuccess(CmsResponse content) {
                        if (content != null) {
                            mProducts = content;
                            setAdapter(false);
                        }
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }

    /**
     * Loads products for app IDs with no filter and shows them without paging. getBookmarks and
     * getMylibs call it after turning their responses into ID arrays, which may be empty.
     */
    public void getProductbyAppIds(String[] app_ids){
        mCms.getProductsByAppIds(null,app_ids, mRequestOptions,  (mAppType == CommonUtil.AppType.VIVE) ? AbsCmsFacade.PRODUCT_TYPE.Vive : AbsCmsFacade.PRODUCT_TYPE.MVR,
                new ICmsCallback() {
                    @Override
                    public void onSuccess(CmsResponse content) {
                        if (content != null) {
                            mProducts = content;
                            setAdapter(false);
                        }
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }
    /**
     * Fetches one more page at offset index into the adapter that asked for it. Success appends
     * the page, re-arms the scroll trigger and ends loading on an empty page; mProducts then holds
     * only this page.
     */
    private void getMoreProducts(int index, int size,final GridAdapter adapter) {
        CmsFilter cmsFilter = (CmsFilter) mFilter;
        cmsFilter.from(index);
        cmsFilter.size(size);

        mCms.getProducts(cmsFilter, mRequestOptions,
                (mAppType == CommonUtil.AppType.VIVE) ? AbsCmsFacade.PRODUCT_TYPE.Vive : AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                if (response != null) {
                    mProducts = response;
                    if (mAppType == CommonUtil.AppType.MOBILEVR) {
                        // Adds this page's shortfall to the running total instead of replacing it.
                        // For example, 3 after page one, then 18 of 20 here, gives 5.
                        addFilterOutCount(20 - response.getContents().size(), true);
                    }
                    // appendItems first removes the last entry, so this relies on the null loading
                    // row that onLoadMore appended still being last.
                    adapter.appendItems(response.getContents());
                    adapter.setLoaded();
                    // Only an empty page ends the list; a short page that is not empty does not.
                    if (response.getContents().isEmpty()) {
                        adapter.end();
                    }
                }
                ((MainActivity) getContext()).DismissLoadingProgress();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Appending nothing drops the loading row, and the next scroll to the end asks
                // for the page again.
                adapter.appendItems(new ArrayList<CmsContent>());
                adapter.setLoaded();
                ((MainActivity) getContext()).DismissLoadingProgress();
            }
        });
    }

    /**
     * First pages replace the count and load-more pages add to it, so it holds the total shortfall
     * of every page loaded since the last first page.
     */
    public void addFilterOutCount(int number, boolean isLoadMore) {
        if (!isLoadMore) {
            mFilterOutCount = number;
        } else {
            mFilterOutCount += number;
        }
    }

    /**
     * onLoadMore reads it to turn the adapter's row count into the next server offset.
     */
    public int getFilterOutCount() {
        return mFilterOutCount;
    }
    
    
    /**
     * Shows mCmsContentList with no request and no load-more listener; a null list leaves the view
     * untouched. An empty list marks the adapter ended and brings up the empty-search message.
     */
    public  void getSearchProducts(){
        if(mCmsContentList != null){
            GridAdapter adapter = new GridAdapter(mCmsContentList);
            adapter.setLoaded();
            if (mCmsContentList.isEmpty()) {
                adapter.end();
            }
            mRecyclerView.setAdapter(adapter);
            if(mCmsContentList.size() < 1){
                mRecyclerView.setVisibility(GONE);
                mTextView.setVisibility(VISIBLE);
                mTextView.setText(R.string.empty_search_result);
                
            }else{
                mRecyclerView.setVisibility(VISIBLE);
                mTextView.setVisibility(GONE);
            }
            
        }
        
    }

    /**
     * Fetches the user's favourite apps through the social facade (key 5), turns them into app IDs
     * and hands them to getProductbyAppIds, which builds the adapter. Progress is dismissed here
     * once that request has been issued.
     */
    public void getBookmarks() {
        MainActivity.isShowCardboard = true;
        ((MainActivity) getContext()).ShowLoadingProgress();
        SocialFacade social = (SocialFacade) FacadeManager.get(getContext(), 5);
        social.getUserFavApps(getContext(), (SocialFilter) mFilter,
                mRequestOptions, new ISocialCallback() {

                    @Override
                    public void onSuccess(SocialResponse response) {
                        if (response != null) {
                            List<String> Idlist = new ArrayList<String>();
                            for(FavApp App : response.getUserFavApps()){
                                Idlist.add(App.getAppId());
                            }
                            // toArray fills the pre-sized array in order, so the IDs keep the
                            // order of getUserFavApps.
                            String[] ids = new String[Idlist.size()];
                            ids = Idlist.toArray(ids);
                            getProductbyAppIds(ids);
                            // An empty favourites list shows the empty text at once; the product
                            // request is still sent with an empty array.
                            if(ids.length < 1){
                                mRecyclerView.setVisibility(GONE);
                                mTextView.setVisibility(VISIBLE);
                            }

                        }
                        ((MainActivity) getContext()).DismissLoadingProgress();

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the empty message is shown, but the RecyclerView's visibility
                        // is not changed.
                        mTextView.setVisibility(VISIBLE);
                        mTextView.setText(R.string.empty_view);
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }

    private void getSearch() {
        MainActivity.isShowCardboard = true;

    };

    /**
     * Fetches the user's library through the DGM facade (key 3), records one expiry per app ID,
     * then loads those apps' products. In MOBILEVR mode, library rows also get an install-state
     * label when bound.
     */
    private void getMylibs() {
        MainActivity.isShowCardboard = true;
        DgmFacade dgm = (DgmFacade) FacadeManager.get(getContext(), 3);
        dgm.getUserApps(getContext(), (DgmFilter) mFilter, mRequestOptions,
                new IDgmCallback() {
                    @Override
                    public void onSuccess(DgmUserApps response) {
                        if (response != null) {
                            // One ID per library entry, so an app listed twice appears twice in
                            // the request array.
                            String[] ids = new String[response.getAppItems().size()];
                            int i=0;
                            HashMap<String, Long> expireMap = new HashMap<>();
                            for (DgmUserApp userApp : response.getAppItems()) {
                                ids[i] = userApp.getAppID();
                                i++;
                                long date = userApp.getExpireDate();
                                // The merge rule per app ID is that 0 wins over any date, and
                                // otherwise the latest date is kept. For example, 100 then 200
                                // gives 200; 100 then 0 gives 0; 0 then 300 stays 0, because a
                                // stored 0 blocks changes.
                                if (!expireMap.containsKey(userApp.getAppID())) {
                                    expireMap.put(userApp.getAppID(), date);
                                }else {
                                    if (date == 0) {
                                        expireMap.remove(userApp.getAppID());
                                        expireMap.put(userApp.getAppID(), date);
                                    } else {
                                        long prevDate = expireMap.get(userApp.getAppID());
                                        boolean isChanged = prevDate == 0
                                                ? false : date > prevDate ? true : false;
                                        if (isChanged) {
                                            expireMap.remove(userApp.getAppID());
                                            expireMap.put(userApp.getAppID(), date);
                                        }
                                    }
                                }
                            }
                            // Stored before the product request, so the map is ready when the rows
                            // bind.
                            mExpireDateList = expireMap;
                            getProductbyAppIds(ids);
                            if(ids.length < 1){
                                mRecyclerView.setVisibility(GONE);
                                mTextView.setVisibility(VISIBLE);
                            }

                        }
                        ((MainActivity) getContext()).DismissLoadingProgress();

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        mTextView.setVisibility(VISIBLE);
                        mTextView.setText(R.string.empty_view);
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }
    
    /**
     * Shows the bundle contents of the products given to the bundle constructor without making a
     * request, so mProducts must be set. The adapter adds the bundle header at position 0.
     */
    public void getBundleAppIds(){
        mALLContents = mProducts.getBundleContents();
        GridAdapter adapter = new GridAdapter(mALLContents);
        mRecyclerView.setAdapter(adapter);
        if(mProducts.getContents().size() < 1){
            mRecyclerView.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
        }else{
            mRecyclerView.setVisibility(VISIBLE);
            mTextView.setVisibility(GONE);
        }
    }

    /**
     * Turns the owned apps into mUserAppIDs, replacing a null or empty list with an empty one,
     * then builds the candidate list from them. Needs the plan from the subscription constructor,
     * since updateSubscriptionAbleApps reads it.
     */
    public void prepareUserAppForSubscription() {
        Log.d("subsdebug", "prepareUserAppForSubscription");

        if (mUserApps != null && mUserApps.size() > 0) {
            Log.d(TAG, " User own content: " + mUserApps.size());
        }else {
            mUserApps = new ArrayList<>();
        }
        if (mUserApps != null) {
            // Cleared first so repeated calls do not add IDs twice.
            mUserAppIDs.clear();
            for (DgmUserApp userApp : mUserApps) {
                mUserAppIDs.add(userApp.getAppID());
            }
        }
        updateSubscriptionAbleApps(mUserAppIDs);
    }

    /**
     * Builds the list of plan candidates the user does not own, with the recommendation section
     * first and the default section second, then loads their products into a new adapter. Sections
     * with other tags are ignored.
     */
    private void updateSubscriptionAbleApps(List<String> userAppIDs) {
        Log.d("subsdebug", "[MultiCardList] updateSubscriptionAbleApps, userAppids: " + userAppIDs.size());

        List<String> appList = new ArrayList<>();
        CandidateSection defaulteSection = null, recommSection = null;
        List<CandidateSection> candidateSections = mSubcriptionPlan.getCandidateSections();
        if (candidateSections != null && candidateSections.size() > 0) {
            for (CandidateSection candidateSection : candidateSections) {
                // Tags are matched case-insensitively by lowercasing them; if two sections share a
                // tag, the last one is used.
                if (candidateSection.getTag().toLowerCase().equals("recommendation")) {
                    recommSection = candidateSection;
                } else if (candidateSection.getTag().toLowerCase().equals("default")) {
                    defaulteSection = candidateSection;
                }
            }
        }

        // For example, recommendation a, b, c with b owned, and default c, d, give the list a, c,
        // d and a recommendationSize of 2, because c is already listed when the default section is
        // read.
        if (recommSection != null) {
            List<CandidateApp> candidateApps = recommSection.getCandidateApps();
            for (CandidateApp candidateApp : candidateApps) {
                String appID = candidateApp.getAppId();
                if (!userAppIDs.contains(appID) && !appList.contains(appID)) {
                    appList.add(appID);
                }
            }
            // Set only when a recommendation section exists. Binding flags rows 1 to
            // recommendationSize, so the recommendation apps must come first in the list.
            recommendationSize = appList.size();
        }

        if (defaulteSection != null) {
            List<CandidateApp> candidateApps = defaulteSection.getCandidateApps();
            for (CandidateApp candidateApp : candidateApps) {
                String appID = candidateApp.getAppId();
                if (!userAppIDs.contains(appID) && !appList.contains(appID)) {
                    appList.add(appID);
                }
            }
        }

        final String[] appListArray = appList.toArray(new String[appList.size()]);

        // This request uses the Vive product type whatever mAppType is.
        mCms.getProductsByAppIds(null, appListArray, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive,
                new ICmsCallback() {
                    @Override
                    public void onSuccess(CmsResponse content) {
                        // Responses that arrive while the status is still NOTREADY, its initial
                        // value, are dropped. A status must first be set through
                        // updateSubscriptionHolderBuyButton or updateSubsriptionStatus. The
                        // content list goes to the adapter after sortByAppIds is called with
                        // appListArray.
                        if (content != null && mSubsriptionStatus != SubscriptionsFragment.SUBSCRIPTION_STATUS.NOTREADY) {
                            content.sortByAppIds(appListArray);
                            mProducts = content;
                            GridAdapter adapter = new GridAdapter(mProducts.getContents());
                            mRecyclerView.setAdapter(adapter);
                            mRecyclerView.setVisibility(VISIBLE);
                            mTextView.setVisibility(GONE);
                            // If the header is already bound, its title is updated now; otherwise
                            // the next header bind applies the same rule.
                            if (mSubsriptionStatus == SubscriptionsFragment.SUBSCRIPTION_STATUS.NONE && mSubscriptionViewHolder != null && mSubscriptionViewHolder != null && mProducts != null && mProducts.getContents() != null) {
                                mSubscriptionViewHolder.setSubscriptionItemTitle(mProducts.getContents().isEmpty());
                            }
                        }
                        ((SubscriptionsFragment) mFragment).hideProgress();
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the list is replaced with an empty adapter, which in
                        // subscription mode still shows the header row.
                        GridAdapter adapter = new GridAdapter(new ArrayList<CmsContent>());
                        mRecyclerView.setAdapter(adapter);
                        mRecyclerView.setVisibility(VISIBLE);
                        mTextView.setVisibility(GONE);
                        ((SubscriptionsFragment) mFragment).hideProgress();
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }

    /**
     * Shows the apps the user picked under a subscription and puts the header into subscribed mode
     * with the plan's game count, grace days and endDate. A NON_RENEWING status is kept, and any
     * other status becomes SUBSCRIBED_WITHSELECTED.
     */
    public void updateSubscribedApps(List<String> appList, String endDate) {
        if (mSubsriptionStatus != SubscriptionsFragment.SUBSCRIPTION_STATUS.NON_RENEWING) {
            mSubsriptionStatus = SubscriptionsFragment.SUBSCRIPTION_STATUS.SUBSCRIBED_WITHSELECTED;
        }
        final String[] appListArray = appList.toArray(new String[appList.size()]);
        mCms.getProductsByAppIds(null, appListArray, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive,
                new ICmsCallback() {
                    @Override
                    public void onSuccess(CmsResponse content) {
                        if (content != null && mSubsriptionStatus != SubscriptionsFragment.SUBSCRIPTION_STATUS.NOTREADY) {
                            // -1 turns off the recommendation flag for every row of this list.
                            recommendationSize = -1;
                            content.sortByAppIds(appListArray);
                            mProducts = content;
                            GridAdapter adapter = new GridAdapter(mProducts.getContents());
                            mRecyclerView.setAdapter(adapter);
                            mRecyclerView.setVisibility(VISIBLE);
                            mTextView.setVisibility(GONE);
                            // Posted so the header call runs on a later pass of the main thread,
                            // after setAdapter, and reaches whichever SubscriptionViewHolder was
                            // bound last. It runs only while the status is
                            // SUBSCRIBED_WITHSELECTED, so a NON_RENEWING subscription does not get
                            // subscribed mode here.
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSubscriptionViewHolder != null&& mSubsriptionStatus == SubscriptionsFragment.SUBSCRIPTION_STATUS.SUBSCRIBED_WITHSELECTED) {
                                        mSubscriptionViewHolder.setSubscribedMode(String.valueOf(mSubcriptionPlan.getNumberOfGames()),
                                                String.valueOf(mSubcriptionPlan.getChooseGameGraceDay()), endDate);
                                    }
                                }
                            });
                        }
                        ((SubscriptionsFragment) mFragment).hideProgress();
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        GridAdapter adapter = new GridAdapter(new ArrayList<CmsContent>());
                        mRecyclerView.setAdapter(adapter);
                        mRecyclerView.setVisibility(VISIBLE);
                        mTextView.setVisibility(GONE);
                        ((SubscriptionsFragment) mFragment).hideProgress();
                        ((MainActivity) getContext()).DismissLoadingProgress();
                    }
                });
    }
    
    /**
     * Shows every candidate from all sections except owned apps that have no expiry day, followed
     * by any auto-renew apps not already listed, and flags the auto-renew ones. Owned apps that do
     * have an expiry day stay in the list.
     */
    public void updateSubscribeAutorenewApps(List<String> autorenewAppList) {
        isAutoRenew = true;
        List<String> nonExpireUserAppIDList = new ArrayList<>();
        if (mUserApps != null) {
            for (DgmUserApp userApp : mUserApps) {
                if (!userApp.hasExpireDay())
                    nonExpireUserAppIDList.add(userApp.getAppID());
            }
        }

        List<String> appList = new ArrayList<>();
        List<CandidateSection> candidateSections = mSubcriptionPlan.getCandidateSections();
        if (candidateSections != null && candidateSections.size() > 0) {
            for (CandidateSection candidateSection : candidateSections) {
                List<CandidateApp> candidateApps = candidateSection.getCandidateApps();
                for (CandidateApp candidateApp : candidateApps) {
                    String appID = candidateApp.getAppId();
                    // For example, sections x, y and y, z, with x owned and not expiring, plus an
                    // auto-renew list of z, w, give y, z, w.
                    if (!nonExpireUserAppIDList.contains(appID) && !appList.contains(appID)) {
                        appList.add(appID);
                    }
                }
            }
        }

        for (String autoRenewAppID : autorenewAppList) {
            if (!appList.contains(autoRenewAppID))
                appList.add(autoRenewAppID);
        }
        // Set before the request so the response passes the NOTREADY check below.
        mSubsriptionStatus = SubscriptionsFragment.SUBSCRIPTION_STATUS.SUBSCRIBED;
        mCms.getProductsByAppIds(null, appList.toArray(new String[appList.size()]), mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse content) {
                if (content != null && mSubsriptionStatus != SubscriptionsFragment.SUBSCRIPTION_STATUS.NOTREADY) {
                    // Unlike the other two subscription loads, this response is not reordered with
                    // sortByAppIds.
                    mProducts = content;
                    // Each content is matched to the auto-renew list by its first app ID only.
                    for (CmsContent cmsContent : mProducts.getContents()) {
                        String appID = "";
                        if (cmsContent.getAppIDs() != null && cmsContent.getAppIDs().size() > 0)
                            appID = cmsContent.getAppIDs().get(0);
                        if (autorenewAppList.contains(appID)) {
                            cmsContent.setIsAutoRenew();
                        }
                    }
                    GridAdapter adapter = new GridAdapter(mProducts.getContents());
                    mRecyclerView.setAdapter(adapter);
                    mRecyclerView.setVisibility(VISIBLE);
                    mTextView.setVisibility(GONE);
                    // Posted like the one in updateSubscribedApps, so the header switches to
                    // auto-renew mode after the new adapter is set.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSubscriptionViewHolder != null) {
                                mSubscriptionViewHolder.setSubscribeAutodRenewMode();
                            }
                        }
                    });
                }
                ((SubscriptionsFragment) mFragment).hideProgress();
                ((MainActivity) getContext()).DismissLoadingProgress();
            }

            @Override
            public void onFailure(Throwable throwable) {
                GridAdapter adapter = new GridAdapter(new ArrayList<CmsContent>());
                mRecyclerView.setAdapter(adapter);
                mRecyclerView.setVisibility(VISIBLE);
                mTextView.setVisibility(GONE);
                ((SubscriptionsFragment) mFragment).hideProgress();
                ((MainActivity) getContext()).DismissLoadingProgress();
            }
        });
    }

    private SubscriptionPlan mSubcriptionPlan;
    private CmsPlan mCmsPlan;
    
    private PlanType mPlanType;

    /**
     * Created once per instance and passed to every request, so the detach cancellation goes
     * through it.
     */
    private RequestOptions mRequestOptions;
    /**
     * Owned apps from the subscription constructor; updateSubscribeAutorenewApps reads each one's
     * expiry flag.
     */
    List<DgmUserApp> mUserApps;
    /**
     * Holder last bound at position 0 in bundle mode; while it is null, the updateBundleHolder
     * methods do nothing.
     */
    private BundleViewHolder mBundleViewHolder;
    /**
     * Holder last bound at position 0 in subscription mode; it stays null until that first bind,
     * so the subscription header updates do nothing before then.
     */
    private SubscriptionViewHolder mSubscriptionViewHolder;
    private SubscriptionNotificationViewHolder mSubscriptionNotificationViewHolder;
    private SharedPreferences mSubscriptionSettingsPref;
    /**
     * Passed to the header on each bind; setmSubscriptoinChosenCount does not rebind.
     */
    private int mSubscriptoinChosenCount;
    /**
     * While this is NOTREADY, every subscription callback drops its response. updateSubscribedApps
     * and updateSubscribeAutorenewApps move it away from NOTREADY themselves;
     * updateSubscriptionAbleApps does not.
     */
    private SubscriptionsFragment.SUBSCRIPTION_STATUS mSubsriptionStatus = SubscriptionsFragment.SUBSCRIPTION_STATUS.NOTREADY;
    private boolean isAutoRenew = false;
    /**
     * IDs of owned apps, rebuilt by prepareUserAppForSubscription and used to leave them out of
     * the candidates.
     */
    List<String> mUserAppIDs = new ArrayList<String>();
    /**
     * Number of leading content rows flagged as recommendations; -1 means none.
     */
    private int recommendationSize = -1;
    private List<CmsContent> mALLContents = new ArrayList<>();

    /**
     * Reloads with the filter exactly as the last request left it, using the getProducts overload
     * that takes no product type, and refills the adapter's list in place; updateItems itself
     * issues no notify call.
     */
    private void updateProducts(final GridAdapter adapter) {
        CmsFilter cmsFilter = (CmsFilter) mFilter;
        mCms.getProducts(cmsFilter, mRequestOptions, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                if (response != null) {
                    mProducts = response;
                    adapter.updateItems(response.getContents());
                }
                ((MainActivity) getContext()).DismissLoadingProgress();
            }

            @Override
            public void onFailure(Throwable throwable) {
                ((MainActivity) getContext()).DismissLoadingProgress();

            }
        });
    }

    /**
     * Builds a fresh adapter over mProducts.getContents(). Visibility follows this first result:
     * an empty list shows the empty text. Only paged first loads pass true and get the load-more
     * listener.
     */
    private void setAdapter(boolean bloadmore){
        GridAdapter adapter = new GridAdapter(mProducts.getContents());
        mRecyclerView.setAdapter(adapter);
        if(mProducts.getContents().size() < 1){
            mRecyclerView.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
        }else{
            mRecyclerView.setVisibility(VISIBLE);
            mTextView.setVisibility(GONE);
        }
        if (bloadmore) {
            adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Offset example for MOBILEVR: 17 rows shown and a filter-out count of 3 ask
                    // from 20; for VIVE the count is 0, so the offset equals the row count. The
                    // loading row is appended after the request is sent, and appendItems removes
                    // it later.
                    if (!adapter.isEnd){
                        int itemCount = adapter.getItemCount() + getFilterOutCount();
                        getMoreProducts(itemCount, 20, adapter);
                        adapter.appendLoadingItem();
                    }
                }
            });
        }


    }

    /**
     * This method and the two bundle header updates below do nothing until the header row has been
     * bound once.
     */
    public void updateBundleHolderBuyButton(boolean isGotALL) {
        if (mBundleViewHolder!= null) {
            mBundleViewHolder.setUserAppNames(isGotALL);
        }
    }

    public void updateBundleHolderTotalPriceUI(String totalPrice) {
        if (mBundleViewHolder != null) {
            mBundleViewHolder.setTotalPrice(totalPrice);
        }
    }

    public void updateBundleHolderClickListener(View.OnClickListener onClickListener) {
        if (mBundleViewHolder!= null) {
            mBundleViewHolder.setPositiveButtonClickAction(onClickListener);
        }
    }

    /**
     * Stores the status even when no header is bound, so later responses and the next header bind
     * use it.
     */
    public void updateSubscriptionHolderBuyButton(SubscriptionsFragment.SUBSCRIPTION_STATUS subsriptionStatus){
        mSubsriptionStatus = subsriptionStatus;
        if (mSubscriptionViewHolder!= null) {
            mSubscriptionViewHolder.setUserAppNames(mSubsriptionStatus);
        }
    }

    public void updateSubscriptionClickListener(View.OnClickListener onClickListener) {
        if (mSubscriptionViewHolder!= null) {
            mSubscriptionViewHolder.setPositiveButtonClickAction(onClickListener);
        }
    }

    /**
     * Formats as month/day/year in the default locale, with a new formatter on each call.
     */
    private String getFormatDate(Date date) {
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy");
        return displayFormat.format(date);
    }

    public void updateSubsriptionStatus(SubscriptionsFragment.SUBSCRIPTION_STATUS status) {
        mSubsriptionStatus = status;
    }

    public void setmSubscriptoinChosenCount(int chosenCount) {
        mSubscriptoinChosenCount = chosenCount;
    }

    public void setDeselectEndDay(long mDeselectEndDay) {
        this.mDeselectEndDay = mDeselectEndDay;
    }

    /**
     * One adapter serves every mode, holding the caller's list as mContentList. In bundle and
     * subscription modes, row N shows list entry N-1 behind the header at row 0; in plain mode a
     * null entry is the loading row.
     */
    public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Types 0 and 1 serve plain rows; 999 and 1000 mark the bundle and subscription headers.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_BUNDLE = 999;
        private final int VIEW_TYPE_SUBSCRIPTION = 1000;
        private List<CmsContent> mContentList;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Blocks further onLoadMore calls from scrolling until setLoaded runs; it is set even when
         * no listener is registered.
         */
        private boolean isLoading;
        /**
         * Set by end() after an empty page or an empty search list; onLoadMore then sends nothing.
         */
        private boolean isEnd;

        /**
         * Registers a scroll listener on the current mRecyclerView during construction, so
         * mRecyclerView must already exist; the layout manager is captured at the same time.
         */
        public GridAdapter() {
            GridLayoutManager gM = (GridLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView,
                                        int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    int lastItemvisibleposition = gM.findLastCompletelyVisibleItemPosition();
                    int firstItemvisibleposition = gM.findFirstCompletelyVisibleItemPosition();

                    // Fires when the last list entry is fully visible; for example, 20 entries
                    // fire at position 19. The index is the list index, with no header offset.
                    if (lastItemvisibleposition == (mContentList.size() - 1) && !isLoading) {

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                    if (firstItemvisibleposition == 0) {

                    }
                }
            });

        }

        /**
         * Expects the last entry to be the null placeholder from appendLoadingItem. That entry is
         * removed and its old index, now equal to the size, is notified before the new page is
         * added and notified as inserted. mContentList is the list given to the constructor, so
         * this also grows that caller's list.
         */
        public void appendItems(List<CmsContent> list) {
            if(mContentList != null){
                mContentList.remove(mContentList.size() - 1);
                notifyItemRemoved(mContentList.size());
                mContentList.addAll(list);
                notifyItemRangeInserted(mContentList.size() - list.size(), list.size());
            }
        }

        /**
         * In plain mode the null entry renders as a spinner row through getItemViewType.
         */
        public void appendLoadingItem() {
            mContentList.add(null);
            notifyItemInserted(mContentList.size() - 1);
        }
        /**
         * Clears and refills the held list in place, so the caller's list changes too.
         */
        public void updateItems(List<CmsContent> list) {
            if(mContentList != null){
                mContentList.clear();
                mContentList.addAll(list);
            }
        }
        /**
         * this() runs first and registers the scroll listener; the list is stored afterwards.
         */
        public GridAdapter(List<CmsContent> contentList) {
            this();
            mContentList = contentList;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            mOnLoadMoreListener = onLoadMoreListener;
        }

        /**
         * For example, a bundle with 5 contents gives 6 rows, the header plus 5 cards; a null list
         * gives 0 rows.
         */
        @Override
        public int getItemCount() {
            if(mContentList != null){
                return ( mPlanType == PlanType.BUNDLE || mPlanType == PlanType.SUBSCRIPTION) ? mContentList.size()+1:mContentList.size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // In bundle and subscription modes only position 0 is a header and every other row is
            // an item; the null check for loading rows runs only in plain mode.
            if(mPlanType == PlanType.BUNDLE){
                if (position == 0) {
                    return VIEW_TYPE_BUNDLE;
                }
            } else if (mPlanType == PlanType.SUBSCRIPTION) {
                if (position == 0) {
                    return VIEW_TYPE_SUBSCRIPTION;
                }
            }else if(mContentList.get(position) == null){
                return VIEW_TYPE_LOADING;
            }else {
                return VIEW_TYPE_ITEM;
            }
            return VIEW_TYPE_ITEM;
        }

        /**
         * Binds each row by mode. Item rows open the detail fragment on click when mFragment is
         * set, which needs that fragment's activity to be a MainActivity.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(mPlanType == PlanType.BUNDLE){
                if(getItemViewType(position) == VIEW_TYPE_ITEM){
                    CmsContent content =null;
                    if(mContentList!=null){
                        // The header at row 0 shifts content by one, so row 1 shows entry 0.
                        content = mContentList.get(position-1);
                        ((CardViewHolder)holder).setContent(content);
                    }
                    final CmsContent finalContent = content;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFragment != null)
                                ((MainActivity) mFragment.getActivity())
                                .showDetailFragment(mFragment,finalContent,v.findViewById(R.id.item_photo));
                        }
                    });
                } else if(getItemViewType(position) == VIEW_TYPE_BUNDLE){
                    // Kept so the updateBundleHolder methods can reach the header later.
                    mBundleViewHolder = (BundleViewHolder)holder;
                    
                    mBundleViewHolder.setData(mCmsPlan);
                        // Account facade key 0. When the user is signed out, the buy button is
                        // reset and, for a BundleFragment host, given the fragment's listener.
                        AccountFacade accountfacade = (AccountFacade)FacadeManager.get(getContext(), 0);
                        boolean isSignin = accountfacade.hasSignedIn(getContext());
                        if(!isSignin){
                            mBundleViewHolder.setUserAppNames(false);
                            if(mFragment instanceof  BundleFragment){
                                mBundleViewHolder.setPositiveButtonClickAction(((BundleFragment)mFragment).getPositiveButtonClickLisnter());
                            }
                        }
                    }
            } else if (mPlanType == PlanType.SUBSCRIPTION) {
                if(getItemViewType(position) == VIEW_TYPE_ITEM){
                    CmsContent content =null;
                    if(mContentList!=null){
                        content = mContentList.get(position-1);
                        // For example, a recommendationSize of 2 flags rows 1 and 2, which are
                        // entries 0 and 1; -1 or 0 flags none.
                        if (recommendationSize > 0 && position < recommendationSize + 1) {
                            ((CardViewHolder)holder).setIsRecommendation(true);
                        } else {
                            ((CardViewHolder)holder).setIsRecommendation(false);
                        }
                        ((CardViewHolder)holder).setContent(content);
                    }
                    final CmsContent finalContent = content;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFragment != null)
                                ((MainActivity) mFragment.getActivity())
                                .showDetailFragment(mFragment,finalContent,v.findViewById(R.id.item_photo));
                        }
                    });
                } else if(getItemViewType(position) == VIEW_TYPE_SUBSCRIPTION){
                    mSubscriptionViewHolder = (SubscriptionViewHolder)holder;
                    mSubscriptionViewHolder.setData(mSubcriptionPlan);
                    mSubscriptionViewHolder.setChosenCount(mSubscriptoinChosenCount);
                    mSubscriptionViewHolder.setDeSelectEndDay(mDeselectEndDay);
                    // These two casts need a SubscriptionsFragment host, while the signed-out
                    // branch below checks the type first.
                    mSubscriptionViewHolder.setPositiveButtonClickAction(((SubscriptionsFragment) mFragment).getPositiveButtonClickLisnter());
                    mSubscriptionViewHolder.setRuleReadmoreClickListener(((SubscriptionsFragment) mFragment).getReadmore2ClickLisnter());
                    mSubscriptionViewHolder.setUserAppNames(mSubsriptionStatus);
                    if(mSubsriptionStatus == SubscriptionsFragment.SUBSCRIPTION_STATUS.NONE && mSubscriptionViewHolder != null && mProducts != null && mProducts.getContents() != null){
                        mSubscriptionViewHolder.setSubscriptionItemTitle(mProducts.getContents().isEmpty());
                    }
                    AccountFacade accountfacade = (AccountFacade)FacadeManager.get(getContext(), 0);
                    boolean isSignin = accountfacade.hasSignedIn(getContext());
                    // Signed-out users see the header as status NONE, whatever the stored status
                    // is.
                    if(!isSignin){
                        mSubscriptionViewHolder.setUserAppNames(SubscriptionsFragment.SUBSCRIPTION_STATUS.NONE);
                        if(mFragment instanceof SubscriptionsFragment){
                            mSubscriptionViewHolder.setPositiveButtonClickAction(((SubscriptionsFragment) mFragment).getPositiveButtonClickLisnter());
                        }
                    }
                }
            }else{
                if(getItemViewType(position) == VIEW_TYPE_ITEM){
                    CmsContent content =null;
                    if(mContentList!=null){
                        content = mContentList.get(position);

                        boolean starNeeded = true;
                        boolean latestReleaseNeeded = false;
                        // Library hosts pass starNeeded false and latestReleaseNeeded true to
                        // setContent; other hosts pass the reverse.
                        if(mFragment instanceof MyLibFragment) {
                            starNeeded = false;
                            latestReleaseNeeded = true;
                            if(isMobileVR()){
                                // The label is cleared and tagged with this content before the
                                // callback-based state query, so a recycled holder shows only the
                                // state of the content it now displays.
                                if (((CardViewHolder) holder).appStates != null)
                                    ((CardViewHolder)holder).appStates.setText("");
                                ((CardViewHolder) holder).appStates.setTag(content);
                                setAppStates(content,(CardViewHolder)holder);
                            }
                        }
                        ((CardViewHolder)holder).setContent(content,starNeeded,latestReleaseNeeded);

                        // The first app ID is the key into the expiry map. A missing key or a
                        // stored 0 gives an empty expiry line, and MOBILEVR lists never show one.
                        String appID = content.getAppIDs().get(0);

                        if (mExpireDateList != null && mExpireDateList.containsKey(appID)
                                && mExpireDateList.get(appID) != 0 && !isMobileVR()) {
                            ((CardViewHolder)holder).setExpiryDate(getContext().
                                    getString(R.string.subscription_app_expire,
                                            getFormatDate(new Date(mExpireDateList.get(appID)))));
                        } else ((CardViewHolder)holder).setExpiryDate("");

                    }
                    final CmsContent finalContent = content;
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFragment != null)
                                ((MainActivity) mFragment.getActivity())
                                .showDetailFragment(mFragment,finalContent,v.findViewById(R.id.item_photo));
                        }
                    });
                }else{
                    // In plain mode, any type other than an item is the loading row.
                    ProgressViewHolder mprogressViewHolder =(ProgressViewHolder)holder;
                    mprogressViewHolder.mProgressBar.setIndeterminate(true);
                }
            }

        }

        /**
         * Asks PackageHelper for the content's state and writes the matching label. The text is
         * written only if the view's tag still equals this content; onBindViewHolder sets that tag
         * before calling here.
         */
        public void setAppStates(final CmsContent content,final CardViewHolder vh){
            PackageHelper ph = PackageHelper.getInstance(getContext());
            ph.getAppState(content, new IQueryStateCallback() {
                @Override
                public void onSuccess(int result) {
                    final String strStates = getAppStates(result,getContext(),content);
                    if(vh.appStates != null){
                        vh.appStates.setVisibility(VISIBLE);
                        // The text colour changes only when the resolved label equals update,
                        // ignoring case.
                        if(strStates.equalsIgnoreCase("update"))
                            vh.appStates.setTextColor(getResources().getColor(R.color.gridview_appstates));
                        if(content.equals(vh.appStates.getTag())){
                            vh.appStates.setText(strStates.toUpperCase());
                        }
                    }
                    ((MainActivity) getContext()).DismissLoadingProgress();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ((MainActivity) getContext()).DismissLoadingProgress();
                }
            });
        }
        // maps a PackageHelper query state to its label
        private String getAppStates(int states, Context mContext, CmsContent content) {
            // States 2 and 3 choose free or purchased from the first app's isFree, and 4 gives
            // install in both cases. States 5 and 8 give installed, 6 and 7 give update, and any
            // other state returns an empty label.
            String tempStatesValue = "";
            switch (states) {
                case 2:
                    if (content.getApps().get(0).isFree()) {
                        tempStatesValue = mContext.getResources().getString(R.string.free);
                    } else
                        tempStatesValue = mContext.getResources().getString(R.string.purchased);
                    break;
                case 3:
                    if (content.getApps().get(0).isFree()) {
                        tempStatesValue = mContext.getResources().getString(R.string.free);
                    } else
                        tempStatesValue = mContext.getResources().getString(R.string.purchased);
                    break;
                case 4:
                    if (content.getApps().get(0).isFree()) {
                        tempStatesValue = mContext.getResources().getString(R.string.install);
                    } else
                        tempStatesValue = mContext.getResources().getString(R.string.install);

                    break;
                case 5:
                    tempStatesValue = mContext.getResources().getString(R.string.installed);
                    break;
                case 6:
                    tempStatesValue = mContext.getResources().getString(R.string.update);
                    break;
                case 7:
                    tempStatesValue = mContext.getResources().getString(R.string.update);
                    break;
                case 8:
                    tempStatesValue = mContext.getResources().getString(R.string.installed);
                    break;
                default:
                    break;
            }
            return tempStatesValue;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder vh;
            // Item rows get a fixed height of mCardHeight and the full width of their span;
            // mItemType picks the layout.
            if (viewType == VIEW_TYPE_ITEM) {
                if(mItemType.equals(CommonUtil.ItemType.Grid)){
                    view =LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.card_view,parent, false);
                }else{
                    view =LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.card_view_long,parent, false);
                }

                RecyclerView.LayoutParams layoutParams =
                        new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,mCardHeight);
                layoutParams.setMargins(0, 0, 0, 0);
                view.setLayoutParams(layoutParams);
                vh = new CardViewHolder(view);
            } else if (viewType == VIEW_TYPE_BUNDLE) {
                // Header rows wrap their content height.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bundle_title,parent, false);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                view.setLayoutParams(layoutParams);
                vh = new BundleViewHolder(view);
            } else if (viewType == VIEW_TYPE_SUBSCRIPTION) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptions_title, parent, false);
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                view.setLayoutParams(layoutParams);
                vh = new SubscriptionViewHolder(view);
            } else {
                // The remaining type, VIEW_TYPE_LOADING, inflates the progress row.
                view =LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
                vh =new ProgressViewHolder(view);

            }


            return vh;
        }

        /**
         * Re-arms the scroll trigger. It runs after each page, empty or not, and right after a
         * search adapter is built.
         */
        public void setLoaded() {
            isLoading = false;
        }
        
        public void end(){
            isEnd = true;
        }
    }

    /**
     * Spaces cells so the outer edges and inner gaps match. With two columns, column = pos % 2,
     * left = spacing - column*spacing/2 and right = (column+1)*spacing/2. With a spacing of 16,
     * column 0 gets left 16 and right 8, column 1 gets 8 and 16, so the inner gap is 16.
     */
    public class GridItemDecoration extends RecyclerView.ItemDecoration {
        private int mCount;
        private int mSpacing;

        public GridItemDecoration(int spanCount, int spacing) {
            mCount = spanCount;
            mSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if(mCount == 2){
                int column = pos % mCount;
               
                outRect.left = mSpacing - column * mSpacing / mCount;
                outRect.right = (column + 1) * mSpacing / mCount;
                outRect.bottom = mSpacing;
                
                // In plain mode only the first row, positions 0 and 1, gets a top offset.
                if(( pos == 1 | pos == 0) && mPlanType != PlanType.BUNDLE && mPlanType != PlanType.SUBSCRIPTION)
                    outRect.top = mSpacing;
                // With a header at position 0, odd positions are left-column cards. With a spacing
                // of 16, position 1 starts at left 8, right 16 and becomes left 24, right 8;
                // position 2 starts at 16 and 8 and becomes 8 and 24. The header keeps the base 16
                // and 8.
                if(pos!= 0 && (mPlanType == PlanType.BUNDLE || mPlanType == PlanType.SUBSCRIPTION)){
                    if(pos % 2 == 1){
                        outRect.left = outRect.left + mSpacing;
                        outRect.right = mSpacing/mCount;
                    }else{
                        outRect.left = mSpacing/mCount;
                        outRect.right = outRect.right+mSpacing;
                    }
                }
            }else{
                // With one column, each card gets the full spacing on both sides and half of it
                // above and below, so rows sit one spacing apart. For example, 16 gives 16 at the
                // sides and 8 at top and bottom.
                int column = pos % mCount;
                outRect.left = mSpacing ;
                outRect.right = mSpacing;
                outRect.bottom = mSpacing / 2;
                outRect.top = mSpacing / 2;
            }
        }
    }

    /**
     * BUNDLE and SUBSCRIPTION add a header at row 0. Every check compares with ==, so NONE and an
     * unset null both give a plain list.
     */
    public enum PlanType{
        NONE,
        BUNDLE,
        SUBSCRIPTION
    }

}
