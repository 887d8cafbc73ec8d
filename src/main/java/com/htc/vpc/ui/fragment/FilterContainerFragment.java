/*
 * Shows filter lists for mobile VR and desktop VR apps as pages of a pager, with a tab strip above
 * it. The host must call init or the setters before the view is built, because onCreateView reads
 * mShowMoblie and mAppType to decide which FilterList widgets initTab creates. TabPagerAdapter
 * then repeats the same decision to pick each page's view and title. With mAppType set there is
 * one page; with it null there are two when mShowMoblie is true, else one. onResume and
 * onHiddenChanged push toolbar state onto MainActivity, and onResume also locks the current page.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.CustomerViewPager;
import com.htc.vpc.ui.widget.FilterList;

public class FilterContainerFragment extends Fragment implements TabLayout.OnTabSelectedListener, IBiPage {

    /**
     * Mobile VR list, created only when initTab(0) runs, so it may stay null.
     */
    private FilterList mFilterList;

    /**
     * Desktop VR list, created by initTab(1), which is skipped when only the mobile page is built.
     */
    private FilterList mFilterDeskList;
    private CustomerViewPager mPager;
    private TabPagerAdapter mTabAdapter;
    private String mTitle;
    private CmsFilter mCmsFilter;
    /**
     * Gates the mobile page and the tab strip's visibility; when false, only the desktop list is
     * built.
     */
    private Boolean mShowMoblie = false;
    private Boolean mShowTab = false;
    /**
     * A null value builds both pages (if mobile is shown), and a non-null value builds one. Set it
     * before onCreateView, because the adapter reads it again for every page.
     */
    private CommonUtil.AppType mAppType;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setBannerView(null);
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.filter),false);
        ((MainActivity) getActivity()).setMenuFlag(4);
        // MainActivity.tab holds the page index to show. This runs after onCreateView, so mPager
        // is already assigned.
        mPager.setCurrentItem(MainActivity.tab);

        ((MainActivity) getActivity()).showHomeAsUp(true);
        ((MainActivity) getActivity()).showSearchView(false);
        BiWrapper.send(getContext(), new BiUserActionData(this));

        // tabs can be switched neither by tapping nor by swiping
        LinearLayout tabContain = (LinearLayout) mTabLayout.getChildAt(0);
        for (int i = 0; i < tabContain.getChildCount(); i++) {
            View tabView = tabContain.getChildAt(i);
            if (tabView != null)
                tabView.setClickable(false);
        }
        mPager.setScroll(false);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs only when the fragment is shown again. It restores the toolbar state that
        // MainActivity shares with other fragments and redraws whichever lists exist, since either
        // one may be null.
        if (!hidden) {

            ((MainActivity) getActivity()).setBannerView(null);

            ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.filter),false);
            ((MainActivity) getActivity()).setMenuFlag(4);

            if (mFilterList != null)
                mFilterList.notifyDataSetChanged();
            if (mFilterDeskList != null)
                mFilterDeskList.notifyDataSetChanged();
        }
    }


    @Override
    public void onDetach() {
        // Turns off the up arrow that onResume turned on.
        super.onDetach();
        Log.d("ToolBar","FilterContainerFragment.onDetach: this="+this);
        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    public FilterContainerFragment(){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Without the mobile page there is a single desktop page, so the tab strip is hidden.
        if(!mShowMoblie){
            mTabLayout.setVisibility(View.GONE);
        }
        mTabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mPager = (CustomerViewPager) view.findViewById(R.id.pager);

        // With mAppType set there is one tab: mobile only when mShowMoblie is true and the type is
        // MOBILEVR, otherwise desktop. With it null, mobile is added first if shown and desktop
        // always follows. For example, mShowMoblie true gives mobile then desktop, a count of 2.
        if(mAppType!=null) {
            if (mShowMoblie&&mAppType.equals(CommonUtil.AppType.MOBILEVR)) {
                initTab(0);
            } else {
                initTab(1);
            }
        }else {
            if(mShowMoblie){
                initTab(0);
            }
            initTab(1);
        }

        // The page count is taken from the tabs added above, so TabPagerAdapter must choose the
        // same views in the same order.
        mTabAdapter = new TabPagerAdapter(container.getContext(), mTabLayout.getTabCount());
        mPager.setAdapter(mTabAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's getPageTitle, so those titles
        // must match the ones initTab set.
        mTabLayout.setupWithViewPager(mPager);
        mTabLayout.setOnTabSelectedListener(this);
        if(mAppType!=null){
            // With mAppType set the adapter has only one page, and ViewPager clamps any larger
            // index to that page.
            mPager.setCurrentItem(mAppType.ordinal());
        }


        return view;
    }


    /**
     * Type 0 adds the mobile tab and list, and any other value adds the desktop ones. Each list
     * receives this fragment, the current mCmsFilter and its app type, so init must have run
     * first.
     */
    public void initTab(int type) {

        if (type == 0) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getContext().getString(R.string.mobile_vr)));
            mFilterList = new FilterList(getContext(), 0);
            mFilterList.setFragment(this);
            mFilterList.setFilter(mCmsFilter);
            mFilterList.setAppType(CommonUtil.AppType.MOBILEVR);
        }else{
            mTabLayout.addTab(mTabLayout.newTab().setText(getContext().getString(R.string.desktop_vr)));
            mFilterDeskList = new FilterList(getContext(), 1);
            mFilterDeskList.setFragment(this);
            mFilterDeskList.setFilter(mCmsFilter);
            mFilterDeskList.setAppType(CommonUtil.AppType.VIVE);

        }
    }

    /**
     * Stores the title and the filter handed to the lists; it only takes effect if called before
     * onCreateView.
     */
    public void init(String title, CmsFilter filter) {
        this.mTitle = title;
        this.mCmsFilter = filter;
    }
    public void setTitle(String title){
        this.mTitle = title;
    }
    public void setCmsFilter(CmsFilter filter){
        this.mCmsFilter = filter;
    }
    public void setAppType(CommonUtil.AppType mAppType){
        this.mAppType = mAppType;
    }

    /**
     * Serves the FilterList widgets built in onCreateView as pages. Each page object is the view
     * itself, which isViewFromObject and destroyItem depend on.
     */
    public class TabPagerAdapter extends PagerAdapter {

        private Context mContext;
        private int mCount;

        public TabPagerAdapter(Context context, int count) {
            mContext = context;
            mCount = count;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View layout = null;

           // Uses the same case split as onCreateView. In the mobile-only case only position 0
           // gets a view; otherwise non-mobile positions get the desktop list. For example,
           // mAppType null with mShowMoblie true maps 0 to mFilterList and 1 to mFilterDeskList.
           if(mAppType!=null){
               if(mShowMoblie&&mAppType.equals(CommonUtil.AppType.MOBILEVR)) {
                   if (position == 0) {
                       collection.addView(mFilterList);
                       layout = mFilterList;
                   }
               }else{
                   collection.addView(mFilterDeskList);
                   layout = mFilterDeskList;
               }
           }else {
               if(mShowMoblie&&position == 0){
                   collection.addView(mFilterList);
                   layout = mFilterList;
               }else {
                   collection.addView(mFilterDeskList);
                   layout = mFilterDeskList;
               }

           }

            return layout;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removing the view lets the same FilterList instance be added again when the page is
            // re-created.
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same split as instantiateItem, so each tab label matches its page.
            if(mAppType!=null) {
                if (mShowMoblie && mAppType.equals(CommonUtil.AppType.MOBILEVR)) {
                    if (position == 0) {
                        return mContext.getString(R.string.mobile_vr);
                    } else {
                        return null;
                    }
                } else {
                    return mContext.getString(R.string.desktop_vr);
                }
            }else{
                if(mShowMoblie&&position == 0){
                    return mContext.getString(R.string.mobile_vr);
                }else{
                    return mContext.getString(R.string.desktop_vr);
                }
            }

        }
    }

    private TabLayout mTabLayout;

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager on the page of the selected tab.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public String getPageName() {
        return "filter";
    }

    @Override
    public String getID() {
        return null;
    }
}
