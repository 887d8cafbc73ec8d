package com.htc.vpc.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vpc.R;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.payment.models.WalletPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A customized dialog which is used to partial-use user's wallet balance.
 *
 */
public class PartialPayDialog {

    /**
     * Every step of the dialog setup runs only when it is shown, because the layout's views exist
     * only once the dialog has its content.
     */
    private static final String TAG = PartialPayDialog.class.getSimpleName();

    // app title
    private TextView mTxtAppTitle;
    // app price
    private TextView mTxtAppPrice;
    // app icon
    private ImageView mImgAppIcon;
    // app item price
    private TextView mTxtItemPrice;
    // wallet price
    private TextView mTxtWalletBalance;
    // total price
    private TextView mTxtTotalPaid;
    // use wallet checkbox
    private CheckBox mCheckBox;
    // "use wallet" text
    private TextView mTxtUseWallet;
    // wallet balance text
    private TextView mTxtBalanceOfUseWallet;
    // buy now button
    private Button mBtnBuyNow;

    private AlertDialog mDialog;
    private Context mContext;
    private OnPurchaseButtonClickListener mOnPurchaseListener;
    private OnLoadAppIconListener mOnLoadIconListener;

    /**
     * Implement this interface to catch "Purchase" button click event
     */
    public interface OnPurchaseButtonClickListener {
        /**
         * When "Purchase" button is clicked, this interface will be called with user's using vcoin choice and calculated total paid price.
         *
         * @param partialPayDialog The PartialPayDialog object. You can dimiss the dialog here if needed
         * @param useVcoin User's choice to use vcoin or not
         * @param paidPrice As calculated, which is what user is supposed to pay to buy the item.
         */
        void onPurchaseButtonClick(AlertDialog partialPayDialog, boolean useVcoin, final BigDecimal paidPrice);
    }

    /**
     * Implement this interface to load the app icon when no drawable was given.
     */
    public interface OnLoadAppIconListener {
        /**
         * Fill in the icon-view if possible.
         * @param partialPayDialog The PartialPayDialog object
         * @param appIcon The app icon image-view
         */
        void onLoadAppIcon(AlertDialog partialPayDialog, ImageView appIcon);
    }

    /**
     * With a null context nothing is built, and show() and dismiss() then do nothing because
     * mDialog stays null. The icon, title, price and balance are kept by the show listener and
     * applied each time the dialog is shown.
     */
    public PartialPayDialog(Context appContext, Drawable appIcon, String appTitle,
                            @NonNull BigDecimal itemPrice, @NonNull BigDecimal walletBalance,
                            OnPurchaseButtonClickListener onPurchaseListener, DialogInterface.OnCancelListener onCancelListener,
                            OnLoadAppIconListener onLoadRemoteImageListener) {
        if (appContext == null) {
            Log.d(TAG, "<init> no available context, stop creating");
        } else {
            // Only strings and price formatting use the application context, so the dialog does
            // not hold the caller's context longer than the dialog does.
            mContext = appContext.getApplicationContext();
            mOnPurchaseListener = onPurchaseListener;
            mOnLoadIconListener = onLoadRemoteImageListener;
            // The builder takes the caller's context, because an AlertDialog needs a themed
            // context that can host a window.
            mDialog = new AlertDialog.Builder(appContext).setView(R.layout.partial_pay_dialog).create();
            mDialog.setOnCancelListener(onCancelListener);
            mDialog.setOnShowListener(new AlertDialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // This runs on every show, so showing the dialog again finds the views again
                    // and resets the checkbox to its default.
                    onShowDialog(appIcon, appTitle, itemPrice, walletBalance);
                }
            });
        }
    }

    /**
     * Fill in the dialog content once the dialog is shown.
     * @param appIcon A drawable object of the app icon, which can be null
     * @param appTitle The item title
     * @param itemPrice The item price
     * @param walletBalance The user's current wallet balance.
     */
    private void onShowDialog(Drawable appIcon, String appTitle, BigDecimal itemPrice, BigDecimal walletBalance) {
        // findViewById returns null until the content is installed, so this must come before any
        // view is touched.
        findAllChildViews();

        final BigDecimal decZero = VpcConfigs.getPriceInst(0.0);
        // The checkbox must be set before the first total is calculated, because the total reads
        // its state.
        mCheckBox.setChecked(walletBalance.compareTo(decZero) > 0); // Default is check if any wallet balance exists.
        final BigDecimal decTotalPaid = calculateTotalPaid(itemPrice, walletBalance, mCheckBox.isChecked(), VpcConfigs.getWalletPolicy());
        final String strPrice = VpcConfigs.getLocalizedPriceString(mContext, itemPrice.toString());
        final String strTotalPaid = VpcConfigs.getLocalizedPriceString(mContext, decTotalPaid.toString());
        mImgAppIcon.setImageDrawable(appIcon);
        // The listener is asked only when no drawable was given, so a given icon is never
        // replaced.
        if(mImgAppIcon.getDrawable() == null && mOnLoadIconListener != null) {
            mOnLoadIconListener.onLoadAppIcon(mDialog, mImgAppIcon);
        }
        mTxtAppTitle.setText(appTitle);
        mTxtAppPrice.setText(strPrice);
        mTxtItemPrice.setText(strPrice);
        mTxtTotalPaid.setText(strTotalPaid);
        updateWalletDisplay(itemPrice, walletBalance, mCheckBox.isChecked(), VpcConfigs.getWalletPolicy());
        // With a zero or negative balance the box is unchecked and disabled, so the wallet can
        // never be opted into.
        mCheckBox.setEnabled(walletBalance.compareTo(decZero) > 0); // User must have wallet balance first.
        mTxtUseWallet.setEnabled(mCheckBox.isEnabled());
        mTxtBalanceOfUseWallet.setEnabled(mCheckBox.isEnabled());

        // internal events
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The policy is read again on each toggle rather than captured once.
                WalletPolicy policy = VpcConfigs.getWalletPolicy();
                updateWalletDisplay(itemPrice, walletBalance, isChecked, policy);
                BigDecimal decNewTotalPaid = calculateTotalPaid(itemPrice, walletBalance, isChecked, policy);
                String paid = VpcConfigs.getLocalizedPriceString(mContext, decNewTotalPaid.toString());
                mTxtTotalPaid.setText(paid);
            }
        });
        mBtnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnPurchaseListener != null) {
                    // Paid price follows the current checkbox state
                    final BigDecimal decPaid = calculateTotalPaid(itemPrice, walletBalance, mCheckBox.isChecked(),
                            VpcConfigs.getWalletPolicy());
                    mOnPurchaseListener.onPurchaseButtonClick(mDialog, mCheckBox.isChecked(), decPaid);
                } else {
                    Log.d(TAG, "[BuyNow.onClick] No purchase button callback!");
                }
            }
        });
    }

    /**
     * According to user checked action and total price, update wallet display
     * @param totalPrice Total item price
     * @param walletBalance User's available wallet balance
     * @param isChecked Is it checked?
     * @param policy {@link WalletPolicy}
     */
    private void updateWalletDisplay(BigDecimal totalPrice, BigDecimal walletBalance, boolean isChecked,
                                     WalletPolicy policy) {
        final BigDecimal decZero = VpcConfigs.getPriceInst(0.0);
        final BigDecimal factor = policy.getVcoinFactor();
        // Consumed wallet balance
        BigDecimal decConsumed = decZero;
        // Used price, in currency
        BigDecimal pUsed = decZero;
        if(isChecked) {
            // A factor above 1 converts the balance to currency at the price's scale, rounding down
            // so it never claims more than the balance covers. For example, 1000.00 with factor 3
            // gives 333.33. A factor of 1 or less uses the balance as is.
            final boolean scaled = factor.compareTo(VpcConfigs.getPriceInst(1.0)) > 0;
            final BigDecimal unitFactor = scaled ? factor : BigDecimal.ONE;
            pUsed = scaled ? walletBalance.divide(factor, totalPrice.scale(), RoundingMode.DOWN) : walletBalance;
            if(pUsed.compareTo(totalPrice) >= 0) {
                // The wallet never covers more than the item price.
                pUsed = totalPrice;
            }
            // The consumed amount is derived back from the capped currency amount. For example,
            // with a price of 5.00 and factor 3, pUsed is 5.00 and 15.00 wallet units are
            // consumed.
            decConsumed = VpcConfigs.getPriceInst(pUsed.multiply(unitFactor).toString()); // back to wallet units
        }
        String strZero = VpcConfigs.getLocalizedWalletBalance(mContext, decZero.toString());
        String strConsumed = VpcConfigs.getLocalizedWalletBalance(mContext, decConsumed.toString());
        // China-store text shows points and their currency equivalent together.
        String strChina = mContext.getString(R.string.vive_points) + " " + (isChecked ? strConsumed : strZero)
                + " (" + VpcConfigs.getLocalizedPriceString(mContext, pUsed.toString()) + ")";

        // The minus sign marks the wallet amount as a deduction from the item price.
        String strPrice = "-" + (VpcConfigs.isChinaStore(mContext) ? strChina : (isChecked ? strConsumed : strZero));
        mTxtWalletBalance.setText(strPrice);
        String strMyWalletBalance = VpcConfigs.getLocalizedWalletBalance(mContext, walletBalance.toString());
        // The format string takes one argument, the balance, with the points label added first on
        // the China store.
        strMyWalletBalance = String.format(mContext.getString(R.string.partial_pay_checkbox_wallet_balance),
                VpcConfigs.isChinaStore(mContext) ? mContext.getString(R.string.vive_points) + " " + strMyWalletBalance: strMyWalletBalance);
        mTxtBalanceOfUseWallet.setText(strMyWalletBalance);
    }

    /**
     * Find all children views of the dialog. This step is executed after dialog is showed on the screen.
     */
    private void findAllChildViews() {
        // The cast requires the layout's photo view to be a RoundImageView, or a
        // ClassCastException is thrown.
        mImgAppIcon = (RoundImageView) mDialog.findViewById(R.id.partial_pay_content_photo);
        mTxtAppTitle = (TextView) mDialog.findViewById(R.id.partial_pay_content_title);
        mTxtAppPrice = (TextView) mDialog.findViewById(R.id.partial_pay_content_price);
        mTxtItemPrice = (TextView) mDialog.findViewById(R.id.partial_pay_item_price);
        mTxtWalletBalance = (TextView) mDialog.findViewById(R.id.partial_pay_wallet_price);
        mTxtTotalPaid = (TextView) mDialog.findViewById(R.id.partial_pay_total_price);
        mCheckBox = (CheckBox) mDialog.findViewById(R.id.partial_pay_checkbox);
        mTxtUseWallet = (TextView) mDialog.findViewById(R.id.partial_pay_checkbox_wallet_use);
        mTxtBalanceOfUseWallet = (TextView) mDialog.findViewById(R.id.partial_pay_checkbox_wallet_balance);
        mBtnBuyNow = (Button) mDialog.findViewById(R.id.partial_pay_buy_now);
    }

    /**
     * Calculate total paid price
     * @param totalPrice original item price
     * @param walletBalance user's available wallet balance
     * @param isChecked is wallet checked?
     * @return the paid price
     */
    private BigDecimal calculateTotalPaid(BigDecimal totalPrice, BigDecimal walletBalance,
                                     boolean isChecked, WalletPolicy policy) {
        // Unchecked means the full item price is paid.
        BigDecimal paidPrice = totalPrice;
        if(isChecked) {
            BigDecimal decZero = VpcConfigs.getPriceInst(0.0);
            final BigDecimal decVal1 = VpcConfigs.getPriceInst(1.0);
            BigDecimal decVal = decZero;
            BigDecimal extra = policy.getVcoinFactor();
            // A factor above 1 converts the balance to currency at the price's scale. For example,
            // price 5.00, balance 250 and factor 100 give 5.00 − 2.50 = 2.50. A factor of 1 or
            // less subtracts the balance as is.
            if(extra.compareTo(decVal1) > 0) {
                // factor times
                decVal = totalPrice.subtract(walletBalance.divide(extra, totalPrice.scale(), RoundingMode.DOWN));
            } else {
                decVal = totalPrice.subtract(walletBalance);
            }
            // When the balance covers more than the price, the total is 0 rather than negative.
            paidPrice = (decVal.compareTo(decZero) > 0) ? decVal : decZero; // Don't let the price is under 0;
        }
        return paidPrice;
    }

    /**
     * Show the dialog if it isn't showing yet.
     */
    public void show() {
        // Calling show twice does not stack dialogs, and nothing happens if the constructor got no
        // context.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Nothing happens if the dialog was never built or is not showing.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
