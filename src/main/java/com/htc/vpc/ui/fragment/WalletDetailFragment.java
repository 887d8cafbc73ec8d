/*
 * Shows a wallet screen: a list whose first row is the current balance and whose later rows are
 * past wallet transactions, plus a policy panel that is shown when there are no transactions.
 * Balance and history are requested through the payment facade when the fragment is created and
 * again whenever it is unhidden. The deposit policy is requested on attach and on unhide. Results
 * are pushed into the list adapter on the UI thread, and product ids found in the history are
 * turned into readable titles by up to two CMS lookups before the history reaches the adapter. The
 * options menu and the balance row open the help, how-it-works, prepaid redeem and deposit flows,
 * passing along the last loaded policy.
 */
package com.htc.vpc.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiWalletData;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.facade.payment.IPrePaidCardRedeemCallBack;
import com.htc.vpc.facade.payment.IUserWalletBalanceCallback;
import com.htc.vpc.facade.payment.IUserWalletHistoryCallback;
import com.htc.vpc.facade.payment.IWalletDepositPolicyCallback;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.payment.models.WalletBalance;
import com.htc.vpc.payment.models.WalletHistory;
import com.htc.vpc.payment.models.WalletPolicy;
import com.htc.vpc.ui.widget.LoadingProgressDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle order matters here: onAttach starts the policy request, onCreate starts the balance
 * and history requests, onCreateView finds the views and onActivityCreated installs the adapter.
 * Balance or history responses that arrive before the adapter exists are only logged.
 */
public class WalletDetailFragment extends Fragment implements IBiPage {
    /**
     * Bundle keys under which the policy and balance parcelables are handed to the help and
     * deposit fragments.
     */
    public static final String ARGS_KEY_POLICY = "wallet_policy";
    public static final String ARGS_KEY_BALANCE = "wallet_balance";

    /**
     * Message codes for mHandler, and each one only triggers a reload. Sending both refreshes
     * balance, history and policy.
     */
    private static final int MESSAGE_RELOAD = 55688;
    private static final int MESSAGE_RELOAD_POLICY = 99978;
    private static final String TAG = WalletDetailFragment.class.getSimpleName();

    /**
     * Built without an explicit Looper, so it runs messages on the looper of the thread that
     * constructs the fragment. Returning false for unknown codes lets the Handler fall through to
     * its own handleMessage.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean consumed = true;
            switch (msg.what) {
                case MESSAGE_RELOAD: {
                    Log.d(TAG, "[handleMessage] MESSAGE_RELOAD");
                    // Reloads balance and history but not the policy, which has its own message.
                    WalletDetailFragment.this.loadWalletInfo();
                }
                break;
                case MESSAGE_RELOAD_POLICY: {
                    Log.d(TAG, "[handleMessage] MESSAGE_RELOAD_POLICY");
                    WalletDetailFragment.this.loadWalletPolicy();
                }
                break;
                default:
                    consumed = false;
                    break;
            }
            return consumed;
        }
    });

    private RecyclerView mRecyclerView;
    private View mPolicyView;
    /**
     * Last deposit policy from loadWalletPolicy. It is null until the first response and is
     * replaced by an empty WalletPolicy(null) on failure, so the help and deposit fragments
     * receive null only when opened before any response.
     */
    private WalletPolicy mPolicy;
    /**
     * Holds the most recently created loading dialog. Each policy load creates a new one, and its
     * callback dismisses its own local reference rather than this field.
     */
    private LoadingProgressDialog mLoadingDialog;

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity) getActivity()).setBannerView(null);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.redeem), false);
        ((MainActivity) getActivity()).setMenuFlag(16);
        ((MainActivity) getActivity()).showHomeAsUp(true);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if(activity != null){
            ((MainActivity) activity).setToolbarTitle(getResources().getString(R.string.pref_header_wallet), false);
            activity.getWindow().setBackgroundDrawableResource(R.color.colorPrimaryLight);
            loadWalletPolicy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // cancel wallet requests
        RequestOptions options = RequestManager.createOptions(TAG, null);
        RequestManager.getInstance(getContext()).cancelRequests(options);

        ((MainActivity) getActivity()).showHomeAsUp(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        if(!hidden){
            mHandler.obtainMessage(MESSAGE_RELOAD).sendToTarget();
            mHandler.obtainMessage(MESSAGE_RELOAD_POLICY).sendToTarget();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        MainActivity mainActivity = (MainActivity)getActivity();
        // Each menu branch sets handled to true. Unknown items go to the base class, and its
        // result is returned.
        switch (item.getItemId()){
            case R.id.wallet_menu_how_it_works:{
                mainActivity.showWalletMenuFragment(new WalletHowWorkFragment(), "wallet_work");
                handled = true;
            }
            break;
            case R.id.wallet_menu_redeem:{
                // The facade is looked up by a numeric key and cast to PaymentFacade; the loaders
                // below repeat the same lookup.
                PaymentFacade paymentFacade = (PaymentFacade) FacadeManager.get(getContext(), 2);
                paymentFacade.doPrepaidRedeem(getActivity(), new IPrePaidCardRedeemCallBack() {
                    @Override
                    public void onSuccess(String country, String productId, String amount) {
                        // Loading balance
                        WalletDetailFragment.this.mHandler.obtainMessage(MESSAGE_RELOAD).sendToTarget();
                        // amount arrives as a string. If it cannot be parsed as a double, the
                        // exception is swallowed and no analytics event is sent for this redeem.
                        try {
                            BiWrapper.send(getContext(), new BiWalletData("redeem", Double.parseDouble(amount), "success", "", 0D));
                        } catch (NumberFormatException e) {}
                    }

                    @Override
                    public void onFailure(Throwable errmsg) {
                        Log.d(TAG, "[doPrepaidRedeem] failed", errmsg);
                        // Failures are reported with a zero amount and the "failure" status.
                        BiWrapper.send(getContext(), new BiWalletData("redeem", 0D, "failure","", 0D));
                    }
                });
                handled = true;
            }
            break;
            case R.id.wallet_menu_help:{
                Fragment helpFragment = new WalletHelpFragment();
                Bundle bundle = new Bundle();
                // Passes whatever policy is loaded at this moment, which is null if no policy
                // response has arrived yet.
                bundle.putParcelable(ARGS_KEY_POLICY, mPolicy);
                helpFragment.setArguments(bundle);
                mainActivity.showWalletMenuFragment(helpFragment, "wallet_help");
                handled = true;
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu(true) makes onOptionsItemSelected receive menu clicks. loadWalletInfo
        // starts here, before onCreateView has found the list.
        setHasOptionsMenu(true);
        loadWalletInfo();
    }

    /**
     * Shows a loading dialog and requests the deposit policy at Immediate priority. In either
     * outcome the callback dismisses that same dialog and stores a policy in mPolicy. It needs an
     * attached activity because the dialog is built from getActivity().
     */
    private void loadWalletPolicy(){
        final LoadingProgressDialog loadingDialog = new LoadingProgressDialog(getActivity());
        mLoadingDialog = loadingDialog;
        loadingDialog.show(getString(R.string.loading));
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
        PaymentFacade paymentFacade = (PaymentFacade)FacadeManager.get(getContext(), 2);
        paymentFacade.getWalletDepositPolicy(options, new IWalletDepositPolicyCallback() {
            @Override
            public void onSuccess(WalletPolicy policy) {
                loadingDialog.dismiss();
                mPolicy = policy;
                Log.d(TAG, "[loadWalletPolicy] policy loaded, " + policy.getRestToday() + "/" + policy.getMaxPointsPerDay() + "/" + policy.getMaxPointsBalance());
            }

            @Override
            public void onFailure(Throwable errmsg, int code, String desc) {
                loadingDialog.dismiss();
                // On failure an empty WalletPolicy(null) replaces any previous policy, so later
                // readers see a non-null object.
                mPolicy = new WalletPolicy(null);
                Log.d(TAG, "[loadWalletPolicy] status=" + code + ", detail=" + desc, errmsg);
            }
        });
    }

    /**
     * Fires two independent requests, the balance at High priority and the history with no
     * priority set. They can finish in either order, and each one updates only its own part of the
     * adapter.
     */
    private void loadWalletInfo(){
        PaymentFacade paymentFacade = (PaymentFacade) FacadeManager.get(getContext(), 2);
        RequestOptions optBalance = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        paymentFacade.getUserWalletBalance(optBalance, new IUserWalletBalanceCallback() {
            @Override
            public void onSuccess(WalletBalance walletBalance) {
                WalletDetailFragment.this.updateBalance(walletBalance);
            }

            @Override
            public void onFailure(Throwable errmsg) {
                // A failed balance load still pushes an empty WalletBalance(null), so the balance
                // row is counted by getItemCount.
                WalletDetailFragment.this.updateBalance(new WalletBalance(null));
            }
        });

        RequestOptions optActivity = RequestManager.createOptions(TAG, null);
        paymentFacade.getUserWalletHistory(optActivity, new IUserWalletHistoryCallback() {
            @Override
            public void onSuccess(final List<WalletHistory> history) {
                // The activity is checked because the fragment may be detached by the time the
                // response arrives. The UI update is posted with runOnUiThread rather than
                // assuming the callback already runs on the UI thread.
                Activity activity = getActivity();
                if(activity == null) {
                    Log.d(TAG, "[Run] Stop notifying history, no activity");
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(mRecyclerView == null || mRecyclerView.getAdapter() == null){
                                String viewStr = (mRecyclerView == null)? "null" : mRecyclerView.toString();
                                String adapterStr = (mRecyclerView == null || mRecyclerView.getAdapter() == null)? "null" : mRecyclerView.getAdapter().toString();
                                Log.d(TAG, "[Run] Cannot set history, view=" + viewStr + ", adapter=" + adapterStr);
                            } else {
                                // The policy panel is shown only when the history is empty: zero
                                // entries gives VISIBLE, and three entries gives GONE.
                                WalletDetailFragment.this.mPolicyView.setVisibility(history.size() > 0 ? View.GONE : View.VISIBLE);
                                // setWalletHistory runs here on the UI thread, but its CMS lookups
                                // reach setWalletHistoryToAdapter later from their own callbacks.
                                WalletDetailFragment.this.setWalletHistory(history);
                            }
                        }
                    });
                }
            }
            @Override
            public void onFailure(final Throwable throwable) {
                Log.w(TAG, "[onCreate] Get wallet history failed: ", throwable);
                final Activity activity = getActivity();
                if(activity == null) {
                    Log.d(TAG, "[onFailure] Stop notifying history failure, no activity");
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Shows the failure's localized message as a long toast on the UI
                            // thread.
                            Toast.makeText(activity, throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches to the UI thread and hands the balance to the adapter only when both the list and
     * its adapter exist. Otherwise it only logs, so a balance arriving before onActivityCreated is
     * not kept.
     */
    private void updateBalance(final WalletBalance balance) {
        Activity activity = getActivity();
        if(activity == null){
            Log.d(TAG, "[updateBalance] Stop notifying balance, no activity");
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
                        String viewStr = (mRecyclerView == null) ? "null" : mRecyclerView.toString();
                        String adapterStr = (mRecyclerView == null || mRecyclerView.getAdapter() == null) ? "null" : mRecyclerView.getAdapter().toString();
                        Log.d(TAG, "[updateBalance.Run] Cannot set balance, view=" + viewStr + ", adapter=" + adapterStr);
                    } else {
                        WalletAdapter adapter = ((WalletAdapter) mRecyclerView.getAdapter());
                        adapter.setBalance(balance);
                        // notifyDataSetChanged rebinds every row, since setting the first balance
                        // changes the item count from n to n + 1.
                        adapter.notifyDataSetChanged();
                        Log.d(TAG, "[updateBalance.Run] Notify for balance");
                    }
                }
            });
        }
    }

    /**
     * Builds the title map and the list of product ids to resolve. It then starts the CMS lookups,
     * or, when no entry has a product id, hands the history straight to the adapter.
     */
    private void setWalletHistory(final List<WalletHistory> history) {
        final Map<String, String> titleMap = new HashMap<>();
        final List<String> productIdsVive = new ArrayList<>();
        String redeemDescFormat = getString(R.string.pref_wallet_activity_redeem);
        for(WalletHistory wh : history){
            String key = wh.getProductId();
            // Entries without a product id are keyed by their serial number and get a formatted
            // redeem description. Entries with one are keyed by the id, which also serves as the
            // fallback title until a lookup replaces it. Example: ids "P1" and "" (serial "S9")
            // give P1 -> "P1" and S9 -> the redeem text formatted with "S9", and the ids to
            // resolve are ["P1"].
            if(TextUtils.isEmpty(key)){
                key = wh.getSn();
                titleMap.put(key, String.format(redeemDescFormat, key));
            } else {
                productIdsVive.add(key);
                titleMap.put(key, key);
            }
        }

        if(productIdsVive.size() > 0) {
            getViveProducts(history, titleMap, productIdsVive);
        } else {
            setWalletHistoryToAdapter(history, titleMap);
        }
    }

    /**
     * First lookup: asks the CMS for the ids as the first product type and copies each returned
     * content's first title into titleMap under its id.
     */
    private void getViveProducts(final List<WalletHistory> history, final Map<String, String> titleMap, final List<String> productIdsVive) {
        final String[] ids = productIdsVive.toArray(new String[productIdsVive.size()]);
        CmsFacade cmsFacade = (CmsFacade) FacadeManager.get(getContext(), 1);
        RequestOptions options = RequestManager.createOptions(TAG, null);
        cmsFacade.getProductsByProductIds(null, ids, options, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                int findCount = 0;
                for (CmsContent content : response.getContents()) {
                    titleMap.put(content.getID(), content.getTitle().get(0));
                    findCount++;
                }
                // When fewer contents come back than ids were sent, the full id list, not just the
                // missing ids, is queried again as the second product type. For example, 3 ids
                // with 2 results triggers the second query, while 3 results goes straight to the
                // adapter. ids.length also counts repeated ids, because the list is not
                // deduplicated.
                if(findCount < ids.length){
                    getMobileProducts(history, titleMap, productIdsVive);
                } else {
                    setWalletHistoryToAdapter(history, titleMap);
                }
            }

            @Override
            public void onFailure(Throwable errmsg) {
                Log.d(TAG, "[getViveProducts] Failed:", errmsg);
                // A failed first lookup still falls through to the second one.
                getMobileProducts(history, titleMap, productIdsVive);
            }
        });
    }

    /**
     * Second and last lookup: copies any returned titles into titleMap, then hands the history to
     * the adapter whether the request succeeded or failed. Ids that neither lookup resolved keep
     * the raw id as their title.
     */
    private void getMobileProducts(final List<WalletHistory> history, final Map<String, String> titleMap, final List<String> productIdsVive) {
        final String[] ids = productIdsVive.toArray(new String[productIdsVive.size()]);
        CmsFacade cmsFacade = (CmsFacade) FacadeManager.get(getContext(), 1);
        RequestOptions options = RequestManager.createOptions(TAG, null);
        cmsFacade.getProductsByProductIds(null, ids, options, AbsCmsFacade.PRODUCT_TYPE.MVR, new ICmsCallback() {
            @Override
            public void onSuccess(CmsResponse response) {
                for (CmsContent content : response.getContents()) {
                    titleMap.put(content.getID(),
                            content.getTitle().get(0));
                }
                setWalletHistoryToAdapter(history, titleMap);
            }

            @Override
            public void onFailure(Throwable errmsg) {
                Log.d(TAG, "[getMobileProducts] Failed:", errmsg);
                setWalletHistoryToAdapter(history, titleMap);
            }
        });
    }

    /**
     * Expects mRecyclerView and its WalletAdapter to exist, as set up in onActivityCreated. The
     * adapter keeps references to the given list and map.
     */
    private void setWalletHistoryToAdapter(final List<WalletHistory> history, final Map<String, String> titleMap) {
        WalletAdapter adapter = ((WalletAdapter)mRecyclerView.getAdapter());
        adapter.setHistory(history, titleMap);
        adapter.notifyDataSetChanged();
        Log.d(TAG, "[Run] Notify for history");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as fragment views require. The list and the
        // policy panel are kept in fields for the loaders' callbacks.
        View rootView = inflater.inflate(R.layout.wallet_detail, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.wallet_detail_list);
        mPolicyView = rootView.findViewById(R.id.wallet_policy_scroll_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        ((MainActivity) getActivity()).setMenuFlag(0);
        ((MainActivity) getActivity()).showSearchView(false);

        // Installing the adapter here is what lets updateBalance and the history callback deliver
        // data. The decoration adds a divider below every row.
        if(mRecyclerView != null){
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(new WalletAdapter(getContext()));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        }
    }

    /**
     * Builds a detail dialog for one transaction from the wallet_history_item layout. It fills in
     * the date, transaction id, payment method, currency with amount, and serial number, each
     * prefixed with its label text and ": ".
     */
    private void showActivityDialog(WalletHistory history){
        String btnLabelConfirm = getString(android.R.string.ok);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        SimpleDateFormat formatLocal = new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.getDefault());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.wallet_history_item, null);
        TextView txtTimestamp = (TextView) dialogView.findViewById(R.id.db_wallet_activity_date);
        TextView txtTransactionId = (TextView) dialogView.findViewById(R.id.db_wallet_activity_transaction_id);
        TextView txtAmount = (TextView) dialogView.findViewById(R.id.db_wallet_activity_transaction_amount);
        TextView txtDeposit = (TextView) dialogView.findViewById(R.id.db_wallet_activity_deposit_method);
        TextView txtVerification = (TextView) dialogView.findViewById(R.id.db_wallet_activity_verification_code);

        // history.getDate() goes through the Date constructor and is formatted with the configured
        // pattern in the default locale.
        txtTimestamp.setText(formatLocal.format(new Date(history.getDate())));

        String fmtTransactionId = getString(R.string.wallet_activity_item_transaction_id);
        txtTransactionId.setText(fmtTransactionId + ": " + history.getTransactionId());

        String fmtDeposit = getString(R.string.wallet_activity_item_deposit_method);
        txtDeposit.setText(fmtDeposit + ": " + history.getPaymentMethod());

        String fmtAmount = getString(R.string.wallet_activity_item_transaction_amount);
        txtAmount.setText(fmtAmount + ": " + history.getTransactionCurrency() + " " + history.getTransactionAmount());

        String fmtVerification = getString(R.string.wallet_activity_item_redeem_code);
        txtVerification.setText(fmtVerification + ": " + history.getSn());

        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(getContext());
        // Gives the dialog content the same margin on the left, top and right sides and none at
        // the bottom.
        dialogBuild.setView(dialogView, margin, margin, margin, 0);
        dialogBuild.setPositiveButton(btnLabelConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialogBuild.create().show();
    }

    /* *************************************************** *
     *                   IBiPage Interface                 *
     * *************************************************** */
    @Override
    public String getPageName() {
        // Fixed page name reported through the IBiPage interface. getID returns null, so this page
        // supplies no id.
        return "wallet_redeem_page";
    }

    @Override
    public String getID() {
        return null;
    }

    /* *************************************************** *
     *                   Wallet Adapter                    *
     * *************************************************** */
    private class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.WalletViewHolder> {
        /**
         * Row 0 uses VIEW_TYPE_INFO for the balance, and every later row uses VIEW_TYPE_ACTIVITY
         * for one history entry. getItemViewType picks the type by position alone.
         */
        public static final int VIEW_TYPE_INFO = 0;
        public static final int VIEW_TYPE_ACTIVITY = 1;

        /**
         * Uses the pattern from VpcConfigs in the default locale, created once and reused for
         * every history row.
         */
        private SimpleDateFormat mDateFormatter;
        private WalletBalance mBalance;
        private List<WalletHistory> mHistory;
        /**
         * Maps product id to display title, filled by setWalletHistory and its CMS lookups. It is
         * read only for history rows whose product id is set and does not end in "BUNDLE".
         */
        private Map<String, String> mTitleMap;
        /**
         * Application context, so the adapter holds no reference to the activity. It is used for
         * inflation and for localizing amounts.
         */
        private Context mContext;

        /**
         * Looks up only the views of its own row type. Fields for the other type stay null, so
         * each getter is only usable for the matching getViewType.
         */
        class WalletViewHolder extends RecyclerView.ViewHolder {
            private int mViewType;
            private ViewGroup mLayout;
            private TextView mTxtActivityHeader;
            private TextView mTxtActivityTitle;
            private TextView mTxtActivityCost;
            private TextView mTxtActivityDate;
            private TextView mTextHistoryBalance;
            private TextView mTxtBalanceRedeem;
            private TextView mTxtBalanceInfo;
            private TextView mTextDetailTitle;
            public WalletViewHolder(View itemView, int viewType) {
                super(itemView);
                mViewType = viewType;
                switch (mViewType) {
                    case VIEW_TYPE_INFO:{
                        mTxtBalanceInfo = (TextView) itemView.findViewById(R.id.txt_wallet_balance_detail_info);
                        mTxtBalanceRedeem = (TextView) itemView.findViewById(R.id.btn_wallet_detail_redeem);
                        mTxtBalanceRedeem.setVisibility(View.VISIBLE);
                        mTextDetailTitle = (TextView) itemView.findViewById(R.id.txt_vive_points);
                        // The points title is shown only when VpcConfigs.isChinaBuild() is true.
                        mTextDetailTitle.setVisibility((VpcConfigs.isChinaBuild())? View.VISIBLE : View.GONE);
                        mTxtActivityDate = null;
                        mTxtActivityCost = null;
                        mTxtActivityTitle = null;
                        mTxtActivityHeader = null;
                    }
                    break;
                    case VIEW_TYPE_ACTIVITY:
                    default: {
                        mLayout = (ViewGroup) itemView.findViewById(R.id.wallet_activity);
                        mTxtActivityHeader = (TextView) itemView.findViewById(R.id.txt_wallet_activity_header);
                        mTxtActivityTitle = (TextView) itemView.findViewById(R.id.txt_wallet_activity_title);
                        mTxtActivityCost = (TextView) itemView.findViewById(R.id.txt_wallet_activity_cost);
                        mTxtActivityDate = (TextView) itemView.findViewById(R.id.txt_wallet_activity_date);
                        mTextHistoryBalance = (TextView) itemView.findViewById(R.id.txt_wallet_activity_balance);
                        mTxtBalanceRedeem = null;
                        mTxtBalanceInfo = null;
                    }
                    break;
                }
            }

            public int getViewType(){
                return mViewType;
            }

            public TextView getBalanceInfo() {
                return mTxtBalanceInfo;
            }

            public TextView getBalanceRedeem() {
                return mTxtBalanceRedeem;
            }

            public TextView getActivityHeader() {
                return mTxtActivityHeader;
            }

            public TextView getActivityTitle() {
                return mTxtActivityTitle;
            }

            public TextView getActivityCost() {
                return mTxtActivityCost;
            }

            public TextView getActivityDate() {
                return mTxtActivityDate;
            }

            public TextView getHistoryBalance() {
                return mTextHistoryBalance;
            }

            public ViewGroup getOutterContainer(){
                return mLayout;
            }
        }

        public WalletAdapter(Context context) {
            mContext = context.getApplicationContext();
            mDateFormatter = new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.getDefault());
        }

        @Override
        public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View itemView;
            switch (viewType){
                case VIEW_TYPE_INFO:
                    itemView = inflater.inflate(R.layout.wallet_detail_balance, parent, false);
                    break;
                case VIEW_TYPE_ACTIVITY:
                default:
                    itemView = inflater.inflate(R.layout.wallet_detail_activity, parent, false);
                    break;
            }
            return new WalletViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(WalletViewHolder holder, final int position) {
            switch (position){
                case 0:{
                    // Without a balance the row is left unbound, and the redeem listener is
                    // attached only once a balance exists.
                    if (mBalance != null) {
                        BigDecimal balNumber = VpcConfigs.getPriceInst(mBalance.getBalance());
                        String balance = VpcConfigs.getLocalizedWalletBalance(mContext, balNumber.toString());
                        holder.getBalanceInfo().setText(balance);
                        // Tapping opens the deposit fragment. The listener reads mPolicy and
                        // mBalance when clicked, so it passes the values current at that moment.
                        holder.getBalanceRedeem().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(ARGS_KEY_POLICY, mPolicy);
                                bundle.putParcelable(ARGS_KEY_BALANCE, mBalance);
                                Fragment fragDeposit = new WalletPointsFragment();
                                fragDeposit.setArguments(bundle);
                                ((MainActivity) getActivity()).showWalletMenuFragment(fragDeposit, "wallet_deposit");
                            }
                        });
                    }
                }
                break;
                default: {
                    // Example: position 3 shows mHistory.get(2). With a balance and four entries,
                    // positions 1 to 4 map to indices 0 to 3.
                    final int hPos = position - 1;
                    if (mHistory != null) {
                        // Only the first history row shows the section header.
                        holder.getActivityHeader().setVisibility((hPos == 0) ? View.VISIBLE : View.GONE);

                        String title;
                        String productId = mHistory.get(hPos).getProductId();
                        // Titles are chosen in this order. A product id ending in "BUNDLE" gives
                        // the bundle label, and any other product id gives its title from
                        // mTitleMap. With no product id, a serial number gives the prepaid label;
                        // otherwise the event text is used, falling back to the description when
                        // the event is empty.
                        if(TextUtils.isEmpty(productId)){
                            String sn = mHistory.get(hPos).getSn();
                            if(TextUtils.isEmpty(sn)){
                                title = mHistory.get(hPos).getEvent();
                                if(TextUtils.isEmpty(title)){
                                    title = mHistory.get(hPos).getDescription();
                                }
                            } else {
                                title = getString(R.string.pref_wallet_redeem_prepaid_btn_desc);
                            }
                        } else {
                            if(productId.endsWith("BUNDLE")){
                                title = getString(R.string.wallet_activity_bundle);
                            } else {
                                // An id missing from mTitleMap yields null here.
                                title = mTitleMap.get(productId);
                            }
                        }
                        holder.getActivityTitle().setText(title);

                        // The amount is normalized through getPriceInst. Its string form is
                        // localized for display and also parsed to pick the style.
                        String amount = VpcConfigs.getPriceInst(mHistory.get(hPos).getAmount()).toString();
                        String localizedAmount = VpcConfigs.getLocalizedWalletBalance(mContext, amount);
                        // Zero or negative amounts are shown as they are, in black. Positive ones
                        // get a leading "+" and the accent color, so 10 gets the "+" while 0 or -5
                        // do not.
                        if (Float.parseFloat(amount) <= 0) {
                            holder.getActivityCost().setText(localizedAmount);
                            holder.getActivityCost().setTextColor(Color.BLACK);
                        } else {
                            holder.getActivityCost().setText("+" + localizedAmount);
                            holder.getActivityCost().setTextColor(getResources().getColor(R.color.colorAccent));
                        }

                        Date date = new Date(mHistory.get(hPos).getDate());
                        holder.getActivityDate().setText(mDateFormatter.format(date));

                        String balanceValue = VpcConfigs.getPriceInst(mHistory.get(hPos).getBalance()).toString();
                        // Shows the balance after this transaction as the label text, a space,
                        // then the normalized value.
                        String balance = String.format("%1$s %2$s", getString(R.string.wallet_activities_balance), balanceValue);
                        holder.getHistoryBalance().setText(balance);
                        // The listener captures hPos and reads mHistory when clicked, so it opens
                        // whichever entry is at that index at click time.
                        holder.getOutterContainer().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WalletDetailFragment.this.showActivityDialog(mHistory.get(hPos));
                            }
                        });
                    }
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            // Example: a balance plus 4 history entries gives 5 rows, and no balance with no
            // history gives 0.
            int balanceCount = (mBalance == null) ? 0 : 1;
            int historyCount = (mHistory == null) ? 0 : mHistory.size();
            return balanceCount + historyCount;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0)? VIEW_TYPE_INFO : VIEW_TYPE_ACTIVITY;
        }

        /**
         * The setters only store values; callers follow them with notifyDataSetChanged, as
         * updateBalance and setWalletHistoryToAdapter do.
         */
        public void setBalance(WalletBalance balance) {
            mBalance = balance;
        }

        /**
         * Keeps the caller's list and map by reference rather than copying them.
         */
        public void setHistory(List<WalletHistory> history, Map<String, String> titleMap) {
            mHistory = history;
            mTitleMap = titleMap;
        }
    }

    /* *************************************************** *
     *              Wallet Detail Divider                  *
     * *************************************************** */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Holds the divider drawable and the horizontal inset applied on both sides.
         * getItemOffsets reserves space below every item, and onDraw paints the divider into that
         * space.
         */
        private Drawable mDivider;
        private int mMargin;

        public DividerItemDecoration(Context context) {
            mDivider = context.getDrawable(R.drawable.divider_wallet_detail);
            mMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_m_2);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // Example: a 1080-pixel-wide list with no padding and a 32-pixel margin draws the
            // divider from x=32 to x=1048.
            int left = parent.getPaddingLeft() + mMargin;
            int right = parent.getWidth() - parent.getPaddingRight() - mMargin;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each divider starts at the child's bottom plus its bottom margin and is as tall
                // as the drawable's intrinsic height, matching the space reserved in
                // getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds the divider height below every item, including the last one.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }
}
