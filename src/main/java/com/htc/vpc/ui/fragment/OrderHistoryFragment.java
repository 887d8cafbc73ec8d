/*
 * Shows the user's purchase history as a card list. onCreateView builds the RecyclerView and the
 * empty-state text. onViewStateRestored creates the adapter and, on first run, starts the
 * payment-transaction fetch. That callback collects each item's in-game id with its price and time
 * into mPurchasedList, mPriceMap and mDateMap, pushes prices and dates into the adapter, then
 * calls obtainItemContent. obtainItemContent runs CMS and subscription lookups whose callbacks
 * append content to the adapter and refresh it. All these requests carry the DEBUG_TAG options,
 * and onDetach cancels requests built with that tag.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.cms.models.CmsPlan;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.cms.models.IOrderData;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.subscription.ISubscriptionCallback;
import com.htc.vpc.facade.subscription.SubscriptionFacade;
import com.htc.vpc.payment.ITransactionAsyncCallback;
import com.htc.vpc.payment.models.PaymentTransaction;
import com.htc.vpc.payment.models.PaymentTransactionItem;
import com.htc.vpc.payment.models.PaymentTransactionResp;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.model.Order;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.ui.widget.ExpandableOrderHistoryAdapter;
import com.htc.vpc.utils.EmptyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Listing all the subscriptions, paid contents status
 */
public class OrderHistoryFragment extends Fragment implements IBiPage{

    /**
     * Used both as the log tag and as the tag for mRequestOptions and the cancel in onDetach.
     */
    private static String DEBUG_TAG = OrderHistoryFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private TextView mTextView;
    private ExpandableOrderHistoryAdapter mAdapter;

    /**
     * Keyed by in-game id; the value is the item's total amount as text, filled only in the
     * transaction callback.
     */
    private HashMap<String,String> mPriceMap;
    private List<String> mPurchasedList;
    /**
     * Keyed by in-game id; for ids starting with SUBSCRIPTION_PREFIX it ends up holding the newest
     * transaction time seen.
     */
    private HashMap<String,Date> mDateMap;
    /**
     * Shared by every CMS and subscription lookup in obtainItemContent, so all of them carry this
     * fragment's tag.
     */
    private RequestOptions mRequestOptions = RequestManager.createOptions(DEBUG_TAG, null);

    private CommonUtil.FilterType mFilterType = CommonUtil.FilterType.DGM;
    /**
     * Read from resources in onCreateView and handed to CardItemDecoration.
     */
    private int mCardMargin = 0;
    /**
     * In obtainItemContent, ids with PLAN_PREFIX get a plan lookup and ids with
     * SUBSCRIPTION_PREFIX get a subscription lookup; in the transaction callback, repeated
     * SUBSCRIPTION_PREFIX ids only update their date.
     */
    private final String PLAN_PREFIX = "PLAN";
    private final String SUBSCRIPTION_PREFIX= "SB";
    private final boolean ENABLE_BUNDLE_DETAILS=false;

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.order_history));
        // Sends a user-action event for this page through BiWrapper on every resume.
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).setMenuFlag(0);
        ((MainActivity)getActivity()).showSearchView(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "[onDetach] Cancelling request");
        // Options are built the same way as mRequestOptions, with DEBUG_TAG and no priority, so
        // the cancel targets this fragment's requests.
        RequestOptions requestOptions = RequestManager.createOptions(DEBUG_TAG, null);
        RequestManager.getInstance(getContext()).cancelRequests(requestOptions);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(null!=savedInstanceState)
            Log.d(DEBUG_TAG,savedInstanceState.toString());
        checkNetworkStatus();
        // A list kept from an earlier restore is reused; only a null list starts a new transaction
        // fetch.
        mPurchasedList = null==mPurchasedList?obtainPurchaseId():mPurchasedList;
        // obtainItemContent always returns an empty list, so the adapter starts empty and rows
        // arrive later through addContent. On the first run the two maps are still null here,
        // because only the transaction callback creates them.
        mAdapter = new ExpandableOrderHistoryAdapter(obtainItemContent(mPurchasedList),mDateMap,mPriceMap);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(DEBUG_TAG,"onHiddenChanged");
        // Runs only when the fragment becomes visible again; it clears the banner and restores the
        // title.
        if(!hidden) {
            ((MainActivity)getActivity()).setBannerView(null);
            ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.order_history), false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCardMargin = (int) getResources().getDimension(R.dimen.card_margin);
        View v = inflater.inflate(R.layout.main_fragment,container,false);
        mRecyclerView = (RecyclerView)v.findViewById(R.id.main_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Gives every card the same margin; see CardItemDecoration for how it is split.
        mRecyclerView.addItemDecoration(new CardItemDecoration(mCardMargin));

        // Hidden when the transactions load and shown when they fail.
        mTextView = (TextView) v.findViewById(R.id.empty_view);
        return v;
    }

    private void checkNetworkStatus(){
        final MainActivity activity = (MainActivity)getActivity();
        // Forwards every connectivity message from MainActivity to EmptyUtil.checkNetworkStatus.
        activity.setOnReceivedMessageListener(new MainActivity.NetWorkListener() {
            @Override
            public void OnReceived(boolean message) {
                EmptyUtil.checkNetworkStatus(activity,message);
            }
        });
    }

    /**
     * The fetch is asynchronous. Its callback writes into mPurchasedList and the maps itself and
     * then calls obtainItemContent, so the value returned here carries no transaction data.
     */
    private List<String> obtainPurchaseId(){
        Context context = getContext().getApplicationContext();
        PaymentFacade.getInstance(context).getTransactionByUser(context, new ITransactionAsyncCallback() {
            @Override
            public void onSuccess(PaymentTransactionResp paymentTransactionResp) {
                mTextView.setVisibility(View.GONE);
                if(null==mPurchasedList)
                    mPurchasedList = new ArrayList<>();
                // Created lazily, so later callbacks keep adding to the same collections instead
                // of replacing them.
                if(null == mPriceMap)
                    mPriceMap = new HashMap<>();
                if(null == mDateMap)
                    mDateMap = new HashMap<>();
                for(PaymentTransaction pt:paymentTransactionResp.getTransactionList()){
                    for(PaymentTransactionItem item :pt.getItems()){
                        /*Note: Checking the product unique GUID*/
                        if(item.getInGameId().startsWith(SUBSCRIPTION_PREFIX) && mPurchasedList.contains(item.getInGameId())){
                            Date newDate = pt.getTransactionTime();
                            Date oldDate = mDateMap.get(item.getInGameId());
                            if((newDate.getTime() >oldDate.getTime())) {
                                mDateMap.put(item.getInGameId(), pt.getTransactionTime());
                                mAdapter.addDate(item.getInGameId(), pt.getTransactionTime());
                            }
                        }else {
                            // Records the id with its price and time, and gives both to the
                            // adapter so the row can show them once its content arrives.
                            mPurchasedList.add(item.getInGameId());
                            mPriceMap.put(item.getInGameId(), item.getAmountTotal().toString());
                            mDateMap.put(item.getInGameId(), pt.getTransactionTime());
                            mAdapter.addPrice(item.getInGameId(), item.getAmountTotal().toString());
                            mAdapter.addDate(item.getInGameId(), pt.getTransactionTime());
                        }
                    }
                    Log.d(DEBUG_TAG,mPurchasedList.toString());
                }
                // Runs only after every transaction has been processed; the return value is
                // dropped because results reach the adapter through the lookup callbacks.
                obtainItemContent(mPurchasedList);
            }

            @Override
            public void onFailure(Throwable throwable, PaymentTransactionResp paymentTransactionResp) {
                Log.d(DEBUG_TAG,"getTransactionFail"+throwable.toString());
                // Failure shows the empty-state text; nothing is added to the lists.
                mTextView.setVisibility(View.VISIBLE);
            }
        });
        if(null==mPurchasedList)
            return mPurchasedList;
        else
            return new ArrayList<>();
    }

    /**
     * For a null or empty list no request is made. Otherwise it queries products by all ids twice,
     * once for the Vive type and once for the MVR type, then makes one plan or subscription lookup
     * for each prefixed id. Every success appends to the adapter and refreshes it. The returned
     * list is always empty.
     */
    private List<Order> obtainItemContent(List<String> urlList){
        if(null!= urlList && urlList.size()>0) {
            String[] urlArrays = new String[urlList.size()];
            urlList.toArray(urlArrays);
            CmsFacade facade = (CmsFacade) FacadeManager.get(getContext(), 1);
            SubscriptionFacade subscriptionFacade= (SubscriptionFacade) FacadeManager.get(getContext(), 6);
            CmsFilter filter = CmsFilter.create();
            // Failure callbacks are empty, so an id whose lookup fails simply gets no content row.
            facade.getProductsByProductIds(filter, urlArrays, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
                @Override
                public void onSuccess(CmsResponse cmsResponse) {
                    mAdapter.addContent(new ArrayList<>(cmsResponse.getContents()));
                    mAdapter.notifyParentDataSetChanged(false);
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
            facade.getProductsByProductIds(filter, urlArrays, mRequestOptions, AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
                @Override
                public void onSuccess(CmsResponse cmsResponse) {
                    mAdapter.addContent(new ArrayList<>(cmsResponse.getContents()));
                    mAdapter.notifyParentDataSetChanged(false);
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
            // Ids matching neither prefix get only the two product queries above.
            for(String item:urlArrays){
                if(item.startsWith(PLAN_PREFIX)){
                    facade.getProductsByPlanId(item, mRequestOptions, new ICmsCallback() {
                        @Override
                        public void onSuccess(CmsResponse cmsResponse) {
                            if(null!=cmsResponse){
                                CmsPlan plan = cmsResponse.getPlan();
                                // A plan is added only when it has a non-null plan id; it is
                                // wrapped in a one-element list because addContent takes a list of
                                // IOrderData.
                                if(null!=plan && null!=plan.getPlanId()) {
                                    List<IOrderData> content = new ArrayList<>();
                                    content.add(plan);
                                    mAdapter.addContent(content);
                                    mAdapter.notifyParentDataSetChanged(false);
                                }

                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                        }
                    });
                }
                //Check whether the id is one of the subscriptions
                else if (item.startsWith(SUBSCRIPTION_PREFIX)) {
                    subscriptionFacade.getPublicPlanById(item, mRequestOptions, new ISubscriptionCallback() {
                        @Override
                        public void onSuccess(List<SubscriptionPlan> list) {
                            // An empty plan list adds nothing and triggers no refresh.
                            if (list.size() > 0) {
                                mAdapter.addContent(new ArrayList<>(list));
                                mAdapter.notifyParentDataSetChanged(false);
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable, int i, String s) {

                        }
                    });
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Spacing is full on the left and right and half on the top and bottom, so two adjacent cards
     * are one full spacing apart. A margin of 16 gives 16 at the sides, 8 above and below, and 16
     * between cards.
     */
    private class CardItemDecoration extends RecyclerView.ItemDecoration{

        private int mSpacing;

        public CardItemDecoration(int width){
            mSpacing = width;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            outRect.left = mSpacing;
            outRect.right = mSpacing;
            outRect.bottom = mSpacing/2;
            outRect.top = mSpacing/2;
        }

    }

    @Override
    public String getPageName() {
        // Page name this fragment reports for the event sent in onResume.
        return "orderhistory";
    }

    @Override
    public String getID() {
        // This page has no item id to report.
        return null;
    }
}
