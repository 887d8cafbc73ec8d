/*
 * Shows one or two MultiCardList pages in a ViewPager, one for MOBILEVR and one for VIVE. The
 * TabLayout is visible only when mShowTab is true and is linked to the pager only when mShowMoblie
 * is true. A caller configures the fragment through its setters (title, filter type, media type,
 * product ids, search mode and contents, filter Uri) before the view is built. onCreateView resets
 * filter state and inflates the layout, then onViewStateRestored builds the lists, applies any
 * pending filter Uri, attaches filters from initFilter and sets the adapter. onHiddenChanged
 * repeats the filter step and refreshes list data when the fragment is shown again, using the
 * shared preference flag TabContainerNeedReload.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.common.VpcApplication;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.FilterList;
import com.htc.vpc.ui.widget.MultiCardList;
import com.htc.vpc.utils.EmptyUtil;

import java.util.ArrayList;
import java.util.List;

public class TabContainerFragment extends Fragment implements TabLayout.OnTabSelectedListener, IBiPage {

    private static final String TAG = TabContainerFragment.class.getSimpleName();

    private TabLayout mTabLayout;
    private ViewPager mPager;
    private TabPagerAdapter mTabAdapter;

    protected String mTitle;
    /**
     * Product ids from setProductIds; while non-null, onHiddenChanged returns before it reapplies
     * filters or refreshes the lists.
     */
    protected String[] mProductID;
    /**
     * Per-app lists, recreated by initMultiCardList each time the view state is restored.
     */
    protected MultiCardList mViveList, mMobileList;
    /**
     * Set only by setProductIds, from the prefixes of the ids it is given.
     */
    protected boolean mHasProductVR, mHasProductMobile;
    /**
     * Pages handed to TabPagerAdapter in insertion order; when the mobile list is present it is
     * added first, so it becomes pager page 0.
     */
    List<MultiCardList> multiCardLists = new ArrayList<>();

    private Object mMobibeFilter, mDesktopFilter;
    /**
     * App type from setShowingAppType; together with mProductID it decides which lists
     * onViewStateRestored builds.
     */
    private CommonUtil.AppType mshowingAppType;

    /**
     * Decides whether a mobile list is built when neither an app type nor products are set,
     * whether the pager is linked to the tab bar, and which page titles are used.
     */
    private Boolean mShowMoblie = false;
    /**
     * When false, onCreateView hides the tab bar.
     */
    private Boolean mShowTab = false;

    /**
     * Null means initFilter adds no category restriction; APP and GAME also select the name
     * returned by getPageName.
     */
    private CommonUtil.MediaType mMediaType;
    /**
     * Must be set before the view is restored, because initMultiCardList, initFilter and
     * onHiddenChanged call equals on it. It is kept across recreation under the "filtertype" key.
     */
    private CommonUtil.FilterType mFilterType;

    /**
     * Search-mode flags from setShowSearchType; when a flag is true, the matching list is built
     * from the search contents instead of from product ids.
     */
    private boolean showSearchMVR, showSearchVIVE;
    private List<CmsContent> mCmsMVRContentList = null;
    private List<CmsContent> mCmsVIVEContentList = null;

    /**
     * Pending Uri from setFilterUri; it is consumed once by handleFilterUri and then cleared.
     */
    private Uri mFilterUri;

    /**
     * Reports a user-action event for this page and resets the banner, title and up button each
     * time the fragment resumes; the host activity must be a MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        BiWrapper.send(getContext(), new BiUserActionData(this));
        ((MainActivity) getActivity()).setBannerView(null);
        ((MainActivity) getActivity()).setToolbarTitle(mTitle, false);
        ((MainActivity) getActivity()).showHomeAsUp(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((MainActivity) getActivity()).setMenuFlag(1);
        ((MainActivity) getActivity()).showSearchView(true);

        // Held in a local variable so the anonymous listener below can forward network updates to
        // EmptyUtil.checkNetworkStatus.
        MainActivity activity = (MainActivity) getActivity();
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean message) {
                EmptyUtil.checkNetworkStatus(activity,message);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter type is saved here; the other configuration comes from the setters.
        outState.putSerializable("filtertype", mFilterType);
    }

    /**
     * Lists are built here rather than in onCreateView, so they are recreated from the current
     * fields every time the view hierarchy is restored.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mFilterType = (CommonUtil.FilterType) savedInstanceState.get("filtertype");
        }
        // Cleared first so that a repeated restore does not append duplicate pages.
        multiCardLists.clear();
        // With an app type or product ids, each list is added only when requested. Example:
        // products ["VR1","MVR2"] set both flags and yield [mobile, VIVE], while ["VR1"] with no
        // app type yields only the VIVE list.
        if (mshowingAppType != null || mProductID != null) {
            if ((mShowMoblie && CommonUtil.AppType.MOBILEVR.equals(mshowingAppType)) || mHasProductMobile) {
                initMultiCardList(CommonUtil.AppType.MOBILEVR);
                multiCardLists.add(mMobileList);
            }
            if (CommonUtil.AppType.VIVE.equals(mshowingAppType) || mHasProductVR) {
                initMultiCardList(CommonUtil.AppType.VIVE);
                multiCardLists.add(mViveList);
            }
        } else {
            // Without an app type or products, the VIVE list is always built, and the mobile list
            // only when mShowMoblie is true.
            if (mShowMoblie) {
                initMultiCardList(CommonUtil.AppType.MOBILEVR);
                multiCardLists.add(mMobileList);
            }
            initMultiCardList(CommonUtil.AppType.VIVE);

            multiCardLists.add(mViveList);
        }

        // Applied before initFilter runs, then cleared so the same Uri is handled only once.
        if (mFilterUri != null) {
            handleFilterUri(mFilterUri);
            mFilterUri = null;
        }
        initFilter(multiCardLists);

        // A new adapter is created on every restore because the list objects themselves were
        // replaced.
        mTabAdapter = new TabPagerAdapter(getContext(), multiCardLists);
        mPager.setAdapter(mTabAdapter);
        // Linking the tabs and returning to the tab index stored in MainActivity.tab happen only
        // when a mobile page can exist.
        if (mShowMoblie) {
            mTabLayout.setupWithViewPager(mPager);
            mTabLayout.setOnTabSelectedListener(this);
            mPager.setCurrentItem(MainActivity.tab);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Read before the branch so the flag is cleared at the end whether the fragment is being
        // shown or hidden.
        boolean needReload = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TabContainerNeedReload", false);

        if (!hidden) {
            ((MainActivity) getActivity()).setBannerView(null);
            ((MainActivity) getActivity()).setToolbarTitle(mTitle, false);
            // Product-id pages skip the filter and refresh steps; because of this early return,
            // the reload flag is not cleared for them.
            if (mProductID != null) {
                return;
            }
            if (mFilterUri != null) {
                handleFilterUri(mFilterUri);
                mFilterUri = null;
            }
            initFilter(multiCardLists);
            // The menu flag depends on MainActivity.isShowCardboard: 2 when it is set, otherwise
            // 1.
            if (MainActivity.isShowCardboard) {
                ((MainActivity) getActivity()).setMenuFlag(2);
            } else {
                ((MainActivity) getActivity()).setMenuFlag(1);
            }
            if (mShowMoblie) {
                if (mMobileList != null) {
                    // SOCIAL lists refetch bookmarks every time the fragment is shown. CMS lists
                    // refetch products only when the reload flag was set, using the search path
                    // when search mode is on.
                    if (mFilterType.equals(CommonUtil.FilterType.SOCIAL)) {
                        mMobileList.getBookmarks();
                    }
                    if (needReload && mFilterType.equals(CommonUtil.FilterType.CMS)) {
                        if (showSearchMVR) {
                            mMobileList.getSearchProducts();
                        } else {
                            mMobileList.getProducts();
                        }
                    }
                    // Notified on every show, even when nothing was refetched.
                    mMobileList.notifyDataSetChanged();
                }
            }
            if (mViveList != null) {
                if (mFilterType.equals(CommonUtil.FilterType.SOCIAL)) {
                    mViveList.getBookmarks();
                }
                if (needReload && mFilterType.equals(CommonUtil.FilterType.CMS)) {
                    if (showSearchVIVE)
                        mViveList.getSearchProducts();
                    else
                        mViveList.getProducts();
                }
                mViveList.notifyDataSetChanged();
            }
        }

        // Reset once consumed so that the next show does not reload again.
        if (needReload) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("TabContainerNeedReload", false).apply();
        }

    }

    /**
     * Only target_device affects anything here: its comma-separated values go to MainActivity, for
     * example target_device=a,b gives ["a","b"], followed by applyFilterPerference.
     */
    private void handleFilterUri(Uri dataUri) {
        String type = dataUri.getQueryParameter("type");
        String source = dataUri.getQueryParameter("source");
        String targetDevice = dataUri.getQueryParameter("target_device");

        // A Uri without target_device has no effect.
        if (targetDevice != null) {
            String[] targetDeviceAry = targetDevice.split(",");
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.applyFilterForTargetDevice(targetDeviceAry);
                activity.applyFilterPerference();
            }
        }
    }

    /**
     * Clears FilterList preferences and sets MainActivity's four static check flags to false
     * before inflating; the lists and the adapter are attached later, in onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FilterList.clearPreferences(getContext());

        MainActivity.singleisCheck = false;
        MainActivity.multiisCheck = false;
        MainActivity.freeisCheck = false;
        MainActivity.paidisCheck = false;

        View view = inflater.inflate(R.layout.tab_fragment, container, false);

        //TabLayout Call
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        if (!mShowTab)
            mTabLayout.setVisibility(View.GONE);
        mTabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // GRAVITY_FILL spreads the tabs across the full width of the bar.
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mPager = (ViewPager) view.findViewById(R.id.pager);

        return view;
    }

    /**
     * Builds the list for one app type in order of precedence. A DGM filter type gives a List
     * item-type list; otherwise search mode uses the supplied search contents; otherwise product
     * ids are passed only when ids with that app's prefix were found, and null is passed if not.
     * Any app type other than MOBILEVR fills mViveList.
     */
    protected void initMultiCardList(CommonUtil.AppType app) {
        if (app.equals(CommonUtil.AppType.MOBILEVR)) {
            if (mFilterType.equals(CommonUtil.FilterType.DGM)) {
                mMobileList = new MultiCardList(getContext(), CommonUtil.ItemType.List);
            } else if (showSearchMVR) {
                mMobileList = new MultiCardList(getContext(), mCmsMVRContentList, showSearchMVR);
            } else {
                mMobileList = new MultiCardList(getContext(), mHasProductMobile ? mProductID : null);
            }
            mMobileList.setFragment(this);
            mMobileList.setAppType(app);
        } else {
            if (mFilterType.equals(CommonUtil.FilterType.DGM)) {
                mViveList = new MultiCardList(getContext(), CommonUtil.ItemType.List);
            } else if (showSearchVIVE) {
                mViveList = new MultiCardList(getContext(), mCmsVIVEContentList, showSearchVIVE);
            } else {
                mViveList = new MultiCardList(getContext(), mHasProductVR ? mProductID : null);
            }
            mViveList.setFragment(this);
            mViveList.setAppType(app);
        }
    }

    /**
     * Builds one mobile and one desktop filter for the current filter type and gives each list the
     * one that matches its isMobileVR(). For a filter type other than CMS, SOCIAL or DGM, both
     * filters stay null and every list receives null.
     */
    private void initFilter(List<MultiCardList> multiCardLists) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        Object mobileFilter = null;
        Object desktopFilter = null;
        if (mFilterType.equals(CommonUtil.FilterType.CMS)) {
            CmsFacade cmsFacade = (CmsFacade) FacadeManager.get(getContext(), 1);

            // A null media type leaves out the category restriction; otherwise category uses the
            // enum ordinal, so reordering MediaType changes the value sent.
            if (mMediaType == null) {
                mobileFilter = cmsFacade.createFilter().genres(mainActivity.getAdventureValues(CommonUtil.AppType.MOBILEVR, 0)).
                        setRuntime(mainActivity.getHeadValues(CommonUtil.AppType.MOBILEVR, 0));
                desktopFilter = cmsFacade.createFilter().genres(mainActivity.getGenreValues(CommonUtil.AppType.VIVE, 1)).
                        playArea(mainActivity.getPlayAreaValues(CommonUtil.AppType.VIVE, 1)).
                        newCategory(mainActivity.getCategoryValues(CommonUtil.AppType.VIVE, 1));

                // The mobile free filter is added only when either free option is checked, and its
                // value is taken from index 0. So free [false,true] gives isFree(false), while
                // [true,false] or [true,true] gives isFree(true).
                if (mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[0] || mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[1])
                    mobileFilter = ((CmsFilter) mobileFilter).isFree(mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[0]);

                // The desktop filter covers four cases of the play and free pairs: play only adds
                // singlePlayer, free only adds isFree, neither adds nothing, and both add both.
                // Each value comes from index 0; for example, play [false,true] with free
                // [true,false] gives singlePlayer(false).isFree(true).
                if ((mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        !(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])) {
                    desktopFilter = ((CmsFilter) desktopFilter).singlePlayer(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0]);
                }else if(!(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        (mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])){
                    desktopFilter = ((CmsFilter) desktopFilter).isFree(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0]);
                }else if(!(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        !(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])) {
                }else{
                    desktopFilter = ((CmsFilter) desktopFilter).singlePlayer(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0])
                            .isFree(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0]);
                }
            } else {
                // Same rules as the branch above, with the media type's category added to both
                // filters.
                mobileFilter = cmsFacade.createFilter().category(mMediaType.ordinal()).
                        genres(mainActivity.getAdventureValues(CommonUtil.AppType.MOBILEVR, 0)).setRuntime(mainActivity.getHeadValues(CommonUtil.AppType.MOBILEVR, 0));
                desktopFilter = cmsFacade.createFilter().category(mMediaType.ordinal()).
                        genres(mainActivity.getGenreValues(CommonUtil.AppType.VIVE, 1)).
                        playArea(mainActivity.getPlayAreaValues(CommonUtil.AppType.VIVE, 1)).
                        newCategory(mainActivity.getCategoryValues(CommonUtil.AppType.VIVE, 1));

                if (mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[0] || mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[1])
                    mobileFilter = ((CmsFilter) mobileFilter).isFree(mainActivity.getFreeValues(CommonUtil.AppType.MOBILEVR, 0)[0]);

                if ((mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        !(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])) {
                    desktopFilter = ((CmsFilter) desktopFilter).singlePlayer(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0]);
                }else if(!(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        (mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])){
                    desktopFilter = ((CmsFilter) desktopFilter).isFree(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0]);
                }else if(!(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[1]) &&
                        !(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0] || mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[1])) {
                }else{
                    desktopFilter = ((CmsFilter) desktopFilter).singlePlayer(mainActivity.getPlayValues(CommonUtil.AppType.VIVE, 1)[0])
                            .isFree(mainActivity.getFreeValues(CommonUtil.AppType.VIVE, 1)[0]);
                }
            }
        }

        if (mFilterType.equals(CommonUtil.FilterType.SOCIAL)) {
            VpcApplication application = ((VpcApplication) getActivity().getApplication());
            SocialFacade socialFacade = (SocialFacade) FacadeManager.get(getContext(), 5);
            // Mobile uses social app type 1 and desktop uses 0, both with the configured country
            // code.
            mobileFilter = socialFacade.createFilter().setAppType(1).setCountryCode(VpcConfigs.getCountryCode(getContext()));
            desktopFilter = socialFacade.createFilter().setAppType(0).setCountryCode(VpcConfigs.getCountryCode(getContext()));
        }

        if (mFilterType.equals(CommonUtil.FilterType.DGM)) {
            DgmFacade mDgmFacade = (DgmFacade) FacadeManager.get(getContext(), 3);
            // DGM filters for both lists request pages of 1000 items.
            mobileFilter = mDgmFacade.createFilter().setPageLimit(1000);
            desktopFilter = mDgmFacade.createFilter().setPageLimit(1000);
        }

        // Each list receives the filter that matches its own app type, regardless of its position
        // in the pager.
        for (MultiCardList m : multiCardLists) {
            if (m.isMobileVR()) {
                m.setFilter(mobileFilter);
            } else {
                m.setFilter(desktopFilter);
            }
        }
    }

    /**
     * Sets the title and stores the two filter objects in fields; initFilter builds its filters
     * independently.
     */
    public void init(String title, Object mobibeFilter, Object desktopFilter) {
        mTitle = title;
        mMobibeFilter = mobibeFilter;
        mDesktopFilter = desktopFilter;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShowingAppType(CommonUtil.AppType app) {
        mshowingAppType = app;
    }

    /**
     * Scans the ids for the prefixes "VR" and "MVR", skipping null or empty entries and stopping
     * once both are found. id must not be null. This method only ever sets the flags to true, so a
     * later call with fewer ids keeps the earlier flags.
     */
    public void setProductIds(String[] id){
        mProductID = id;
        for(String _value : mProductID){
            if(TextUtils.isEmpty(_value))
                continue;

            if(_value.startsWith("VR")){
                if(!mHasProductVR){
                    mHasProductVR = true;
                }
            }else if(_value.startsWith("MVR")){
                if(!mHasProductMobile){
                    mHasProductMobile = true;
                }
            }

            if(mHasProductVR && mHasProductMobile){
                break;
            }
        }
        Log.d(TAG, "mHasProductVR=" + mHasProductVR +  ", mHasProductMobile=" + mHasProductMobile);
    }

    public void setMediaType(CommonUtil.MediaType mediaType) {
        mMediaType = mediaType;
    }

    public void setFilterType(CommonUtil.FilterType type) {
        mFilterType = type;
    }

    /**
     * single controls the mobile list and multi controls the VIVE list.
     */
    public void setShowSearchType(boolean single, boolean multi) {
        showSearchMVR = single;
        showSearchVIVE = multi;
    }

    public void setSearchMVRContent(List<CmsContent> contents) {
        mCmsMVRContentList = contents;
    }

    public void setSearchVIVEContent(List<CmsContent> contents) {
        mCmsVIVEContentList = contents;
    }

    /**
     * Keeps the pager and the static MainActivity.tab in step, so a later onViewStateRestored
     * returns to the same tab.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mPager.setCurrentItem(tab.getPosition());
        MainActivity.tab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public String getPageName() {
        // APP gives "listapp", GAME gives "listgame", and any other or null media type gives
        // "listall".
        return mMediaType == CommonUtil.MediaType.APP ? "listapp" : mMediaType == CommonUtil.MediaType.GAME ? "listgame" : "listall";
    }

    @Override
    public String getID() {
        return null;
    }

    /**
     * Turns the up button off as the fragment leaves; onResume turns it back on.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    /**
     * Each page is the MultiCardList view itself, so the key object returned for a page is the
     * view and isViewFromObject is an identity check.
     */
    public class TabPagerAdapter extends PagerAdapter {
        protected List<MultiCardList> multiCardLists;
        private Context mContext;

        public TabPagerAdapter(Context context, List<MultiCardList> mltCardLists) {
            mContext = context;
            multiCardLists = mltCardLists;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view is added on instantiate and removed in destroyItem; the list objects
            // outlive the pager's page lifecycle.
            container.addView(multiCardLists.get(position));
            return multiCardLists.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return multiCardLists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A page is titled mobile only when mShowMoblie is true and the page is a mobile list;
            // every other page is titled desktop.
            return  (mShowMoblie && multiCardLists.get(position).isMobileVR()) ? mContext.getString(R.string.mobile_vr) : mContext.getString(R.string.desktop_vr);
        }
    }

    /**
     * Stored until the next view restore or the next show, whichever comes first.
     */
    public void setFilterUri(Uri data) {
        mFilterUri = data;
    }
}
