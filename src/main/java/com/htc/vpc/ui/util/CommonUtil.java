/*
 * Static helpers for a store UI. The price and rating helpers send an asynchronous request through
 * a facade and, in its callback, fill the given TextViews and cache the result on the first App of
 * the CmsContent; they return the RequestOptions used, so callers can keep a handle on the
 * request. Other methods keep the launch-device choice in a private SharedPreferences file, test
 * device features and installed packages through PackageManager, and cover small tasks: a sign-in
 * dialog, date text, battery level and the app settings page. The only shared state is the static
 * VAT country list, which showVATLabel loads once and then reuses.
 */
package com.htc.vpc.ui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.vr.VrListenerService;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vpc.BaseActivity;
import com.htc.vpc.R;
import com.htc.vpc.WelcomeActivity;
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.market.IMarketPriceCallback;
import com.htc.vpc.facade.market.MarketFacade;
import com.htc.vpc.facade.social.ISocialCallback;
import com.htc.vpc.facade.social.SocialFacade;
import com.htc.vpc.facade.social.SocialFilter;
import com.htc.vpc.market.models.MarketPrice;
import com.htc.vpc.market.models.MarketPriceResponse;
import com.htc.vpc.market.models.ProductPrice;
import com.htc.vpc.social.models.AppOverView;
import com.htc.vpc.social.models.SocialResponse;
import com.htc.vpc.utils.i18n.FilterListResourceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CommonUtil {
    private static final String TAG = CommonUtil.class.getSimpleName();

    /**
     * Name of the private SharedPreferences file. LAUNCH_DEVICE_DEFAUL_DEVICE and
     * LAUNCH_DEVICE_ASK_AGAIN are the keys stored inside it.
     */
    public static final String LAUNCH_DEVICE_PREFERENCE = "launch_deivce_preference";
    public static final String LAUNCH_DEVICE_CARDBOARD = "Cardboard";
    public static final String LAUNCH_DEVICE_LINK = "Link";

    public static final String LAUNCH_DEVICE_DEFAUL_DEVICE = "default_deivce";
    public static final String LAUNCH_DEVICE_ASK_AGAIN = "ask_again";

    public static final String FLAG_TAB_CONTAINER_RELOAD = "TabContainerNeedReload";

    /**
     * These suffixes are appended to an app ID to build request keys, so the price and rating
     * requests for one app get different options. For example, ID "abc" gives "abcprice" and
     * "abcrating".
     */
    private static final String PRICE = "price";
    private static final String RATING = "rating";

    public enum ItemType {
        Grid,
        List
    }

    public enum FilterType {
        CMS,
        SOCIAL,
        DGM
    }

    public enum AppType {
        VIVE,
        MOBILEVR
    }

    public enum MediaType {
        GAME,
        APP
    }

    public enum GalleryType {
        IMAGE,
        MP4,
        WEBM
    }

    private static String[] mAgeTypeList;
    private static String mMoneySymbol;
    /**
     * Filled from R.array.vat_country on the first showVATLabel call. Because it is static, every
     * later caller in the process reuses it.
     */
    private static String[] mVatCountry;
    public static boolean showControllerInfo = false;

    /**
     * Reads R.array.age_mapping again on every call. ageType is a raw index into that array, so a
     * value outside its range throws ArrayIndexOutOfBoundsException.
     */
    public static String getAgeTypeList(Context mContext, int ageType) {
        String[] mAgeMapList = mContext.getResources().getStringArray(R.array.age_mapping);
        return mAgeMapList[ageType];
    }

    public static String getLocalizedPrice(Context mContext, String price) {
        return VpcConfigs.getLocalizedPriceString((mContext), price);
    }
    /**
     * Passes no VAT label and no detail view, and passes isNeedPrice as false, so the price text
     * is never forced visible here.
     */
    public static RequestOptions setPrice(Context mContext, final CmsContent content, final TextView text,
                                    final TextView text_disCount){
        return setPriceWithVAT(mContext, content, text, text_disCount, null, null, false);
    }

    /**
     * Requires content to have at least one App, because only getApps().get(0) is read. Returns
     * null if content is null or the app has no product meta ID; otherwise it returns the options
     * handed to the market request. The views change only later, inside the callback. isNeedPrice
     * is unboxed, so it must not be null.
     */
    public static RequestOptions setPriceWithVAT(final Context mContext, final CmsContent content, final TextView text,
                                    final TextView text_disCount, final TextView vatLabel, final TextView detail_disCount, final Boolean isNeedPrice) {
        if (content == null) return null;
        // The options are built from the app ID before the meta ID is checked, so they are created
        // even on the path that returns null.
        RequestOptions ops = RequestManager.createOptions(content.getApps().get(0).getID().concat(PRICE), null);
        String prod_meta_id= content.getApps().get(0).getProdMetaId();
        // With no meta ID there is nothing to price: the price text is hidden and cleared, and no
        // request is sent.
        if (TextUtils.isEmpty(prod_meta_id)) {
            text.setVisibility(View.GONE);
            text.setText("");
            return null;
        }else{
            MarketFacade market = (MarketFacade) FacadeManager.get(mContext, 7);
            market.getPricesByProductMetdIds(new String[]{prod_meta_id}, ops, new IMarketPriceCallback(){
                @Override
                public void onSuccess(MarketPriceResponse response) {
                    // An empty or null response changes nothing, so the views keep whatever state
                    // they had before.
                    if(response != null && response.getProductPrices().size() != 0) {
                        for (ProductPrice productPrice : response.getProductPrices()) {
                            if (productPrice.getProductMetaId().equals(prod_meta_id)) {
                                MarketPrice marketPrice = productPrice.getSmartPrice();
                                // The float values are used only for the equality tests below. The
                                // String forms are what gets localized and displayed.
                                float fPrice = marketPrice.getPrice().floatValue();
                                float fOriPrice = marketPrice.getOriginPrice().floatValue();
                                String strPrice = marketPrice.getPrice().toString();
                                String strOriPrice = marketPrice.getOriginPrice().toString();
                                // The price and promotion string are cached on the App, so later
                                // screens can read them without another request.
                                content.getApps().get(0).setMarketPrice(marketPrice);
                                content.getApps().get(0).setProductString(productPrice.getPromotion().getPriceString());
                                String strDisCount = productPrice.getPromotion().getPriceString();
                                //set discount price
                                if(text_disCount != null && strDisCount.length() > 0 && fOriPrice != fPrice){
                                    text_disCount.setVisibility(View.VISIBLE);
                                    text_disCount.setText(strDisCount);
                                    text.setTextColor(mContext.getResources().getColor(R.color.discount_color));
                                }
                                //set original price
                                if(detail_disCount != null && strDisCount.length() > 0 && fOriPrice != fPrice){
                                    //strikethrough the original price
                                    SpannableStringBuilder spanBuilder  = new SpannableStringBuilder();
                                    // Builds two lines: the promotion string first, then the
                                    // localized original price.
                                    spanBuilder.append(strDisCount);
                                    spanBuilder.append("\n");
                                    spanBuilder.append(getLocalizedPrice(mContext, strOriPrice));
                                    //mark strikethrough the original price
                                    StrikethroughSpan StrikeSpan = new StrikethroughSpan();
                                    // The strikethrough runs from the end of the promotion string
                                    // to the end of the text, so it covers the newline and the
                                    // original price. With a 5-character promotion, it spans from
                                    // index 5 to the end.
                                    spanBuilder.setSpan(StrikeSpan, strDisCount.length(), spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    //mark red the discount price
                                    ForegroundColorSpan  backSpan = new ForegroundColorSpan(Color.RED);
                                    // The red colour covers only the first line. With a
                                    // 5-character promotion, that is indices 0 to 5.
                                    spanBuilder.setSpan(backSpan, 0, strDisCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                    detail_disCount.setVisibility(View.VISIBLE);
                                    detail_disCount.setText(spanBuilder);
                                    text.setBackgroundColor(mContext.getResources().getColor(R.color.discount_color));
                                }
                                // The price text is made visible only on request. It is never
                                // hidden here, so an earlier visibility is kept.
                                if (isNeedPrice) {
                                    text.setVisibility(View.VISIBLE);
                                }
                                // The localized price is set even when the view stays hidden.
                                text.setText(getLocalizedPrice(mContext, strPrice));
                                // A zero price never gets the VAT label. A label that is already
                                // visible is not hidden on this path.
                                if (vatLabel != null && fPrice != 0) {
                                    showVATLabel(true, mContext, vatLabel);
                                }
                                // Only the first ProductPrice whose meta ID matches is used.
                                break;
                            }
                        }
                    }
                }
                @Override
                public void onFailure(Throwable err, int statusCode,String strErr) {
                    // On failure the error is only logged, and the views stay as they were.
                    Log.d(TAG, "getPrice fail onFailure, status: " + statusCode);
                }
            });
        }
        return ops;
    }
    
    /**
     * Draws the same two-line discount layout as setPriceWithVAT, but from values the caller
     * already has, with no request. strDisCount must be non-null when detail_disCount is non-null.
     * fPrice and fOriPrice serve only to decide whether there is a discount.
     */
    public static void showPriceView(Context mContext,float fPrice,float fOriPrice,String strPrice,String strOriPrice, String strDisCount, final TextView text, final TextView detail_disCount, final Boolean isNeedPrice){
        //set original price
        if(detail_disCount != null && strDisCount.length() > 0 && fOriPrice != fPrice){
            //strikethrough the original price
            SpannableStringBuilder spanBuilder  = new SpannableStringBuilder();
            spanBuilder.append(strDisCount);
            spanBuilder.append("\n");
            spanBuilder.append(getLocalizedPrice(mContext, strOriPrice));
            //mark strikethrough the original price
            StrikethroughSpan StrikeSpan = new StrikethroughSpan();
            spanBuilder.setSpan(StrikeSpan, strDisCount.length(), spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            //mark red the discount price
            ForegroundColorSpan backSpan = new ForegroundColorSpan(Color.RED);
            spanBuilder.setSpan(backSpan, 0, strDisCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            detail_disCount.setVisibility(View.VISIBLE);
            detail_disCount.setText(spanBuilder);
            // Unlike setPriceWithVAT, this path marks the discount with a drawable background
            // instead of a plain colour.
            text.setBackground(mContext.getDrawable(R.drawable.button_discount_shape));
        }
        text.setText(getLocalizedPrice(mContext, strPrice));

        // Unlike setPriceWithVAT, this method also hides the text: it is visible only when
        // isNeedPrice is true and strPrice is non-empty, and GONE otherwise.
        if (isNeedPrice && !TextUtils.isEmpty(strPrice)) {
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
    }

    /**
     * The label becomes visible only when toShow is true and the current country code matches an
     * entry of vat_country, ignoring case. Otherwise it is set to GONE. If the view or context is
     * null, the method returns without touching anything.
     */
    public static void showVATLabel(boolean toShow, Context context, TextView vatLabel) {
        if (vatLabel == null || context == null) return;
        boolean NeedShow = false;
        String currentCountry = VpcConfigs.getCountryCode(context);
        // The country list is loaded once. Later calls reuse the cached array, even with a
        // different context.
        if (mVatCountry == null) {
            mVatCountry = context.getResources().getStringArray(R.array.vat_country);
        }
        if (!TextUtils.isEmpty(currentCountry) && toShow && mVatCountry != null) {
            for (String countryCode : mVatCountry) {
                if (currentCountry.equalsIgnoreCase(countryCode)) {
                    NeedShow = true;
                    break;
                }
            }
        }
        vatLabel.setVisibility((NeedShow && toShow) ? View.VISIBLE : View.GONE);
    }

    /**
     * askAgain must be null or a Boolean, because any other type throws ClassCastException in the
     * cast. Null leaves the stored ask-again value unchanged. apply() writes the change to disk
     * asynchronously.
     */
    public static void saveLaunchDeviceSP(Context mContext, String defaultDevice, Object askAgain) {
        SharedPreferences supportDevice_preference = mContext.getSharedPreferences(
                CommonUtil.LAUNCH_DEVICE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = supportDevice_preference.edit();
        editor.putString(CommonUtil.LAUNCH_DEVICE_DEFAUL_DEVICE, defaultDevice);
        if (askAgain != null)
            editor.putBoolean(CommonUtil.LAUNCH_DEVICE_ASK_AGAIN, (Boolean) askAgain);
        editor.apply();
    }

    public static String getDefaultDeviceOfLaunchDeviceSP(Context mContext) {
        SharedPreferences supportDevice_preference = mContext.getSharedPreferences(
                CommonUtil.LAUNCH_DEVICE_PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string when no default device has been saved yet.
        return supportDevice_preference.getString(CommonUtil.LAUNCH_DEVICE_DEFAUL_DEVICE,
                "");
    }

    public static boolean getAskAgainOfLaunchDeviceSP(Context mContext) {
        SharedPreferences supportDevice_preference = mContext.getSharedPreferences(
                CommonUtil.LAUNCH_DEVICE_PREFERENCE, Context.MODE_PRIVATE);
        // Defaults to true when nothing has been saved, so the user is asked until they opt out.
        return supportDevice_preference.getBoolean(CommonUtil.LAUNCH_DEVICE_ASK_AGAIN,
                true);
    }

    /**
     * Check whether the plug-in application exist. If the phone has installed
     * Link, the plug-in application com.htc.vr.core.server should exist.
     *
     * @param mContext
     *            Context
     * @return true : Plug-in exist, false : Plug-in not exist
     */
    public static boolean linkRuntimeExists(Context mContext) {
        // Looks for a service in com.htc.vr.core.server that declares the VrListenerService
        // interface. MATCH_DISABLED_COMPONENTS counts disabled components too, so a disabled
        // package still returns true here, unlike isLinkRuntimeEnabled.
        Intent intent = new Intent(VrListenerService.SERVICE_INTERFACE);
        intent.setPackage("com.htc.vr.core.server");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> devList = null;
        devList = pm.queryIntentServices(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
        if (devList == null || devList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Check whether an activity handling the Link setup action exists.
     *
     * @param context
     *            Context
     * @return true : Link OOBE exist, false : Link OOBE not exist
     */
    public static boolean linkOOBEExists(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Matches activities for this setup action in any package, and disabled ones are counted
        // too.
        Intent intent = new Intent("com.htc.intent.action.SETUP_LINK");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DISABLED_COMPONENTS);
        if (list == null || list.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false both when the package is not installed (the NameNotFoundException is
     * swallowed) and when it is installed but disabled.
     */
    public static boolean isLinkRuntimeEnabled(Context context) {
        boolean enabled = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.htc.vr.core.server", 0);
            enabled = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return enabled;
    }

    /**
     * Same check as isLinkRuntimeEnabled, applied to the setup wizard package.
     */
    public static boolean isOOBEEnabled(Context context) {
        boolean enabled = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.htc.link.setupwizard", 0);
            enabled = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return enabled;
    }

    /**
     * Check whether the phone is Link phone.
     *
     * @param context
     *            Context
     * @return true : Link phone, false : not a Link phone
     */
    public static boolean isLinkPhone(Context context) {
        boolean isSupportVr = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_VR_MODE);
        // Requires the VR mode feature plus either the setup activity or the runtime service. Both
        // of those checks also count disabled components.
        return (isSupportVr && (linkOOBEExists(context) || linkRuntimeExists(context)));
    }

    /**
     * Check whether the phone is Cardboard phone.
     *
     * @param context
     *            Context
     * @return true : Cardboard phone (has a gyroscope), false : otherwise
     */
    public static boolean isCardboardPhone(Context context) {
        // The only requirement is a gyroscope.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Same contract as setPriceWithVAT: it returns null for null content, needs at least one App,
     * and fills the views only when the social callback succeeds.
     */
    public static RequestOptions setRating(Context context, final CmsContent content,
                                final TextView ratingText, final ImageView image){
        if (content == null) return null;
        RequestOptions ops = RequestManager.createOptions(
                content.getApps().get(0).getID().concat(RATING), null);
        SocialFacade social = (SocialFacade) FacadeManager.get(context, 5);
        SocialFilter filter = SocialFilter.create();
        filter.setCountryCode(VpcConfigs.getCountryCode(context));
        filter.setAppId(content.getApps().get(0).getID());
        social.getAppOverview(filter, ops, new ISocialCallback() {
            @Override
            public void onSuccess(SocialResponse response) {
                if (response != null) {
                    // Rounds to one decimal place. For example, 4.26 × 10 = 42.6, rint gives 43.0,
                    // and that becomes "4.3". rint rounds halves to even, so 4.25 gives "4.2".
                    String value = String.valueOf((double)(Math.rint(response.getAppOverview()
                                        .get(0).getRating() * 10)) / 10.0);
                    ratingText.setText(value);
                    ratingText.setVisibility(View.VISIBLE);
                    image.setVisibility(View.VISIBLE);
                    // The unrounded rating and the review count are cached on the App; only the
                    // displayed text is rounded.
                    content.getApps().get(0).setRating(
                            response.getAppOverview().get(0).getRating());
                    content.getApps().get(0).setRatingCount(response.getAppOverview()
                                        .get(0).getReviewCount());
                }
            }

            @Override
            public void onFailure(Throwable err) {

            }
        });
        return ops;
    }

    /**
     * Show sign in dialog.
     *
     * @param context
     *
     * @param signInMsg
     *            Sign in dialog message.
     * @param signIn
     *            Sign in string.
     * @param cancle
     *            Cancel string.
     */
    public static void showSignInDialog(final Context context, String signInMsg, String signIn, String cancle) {
        // Does nothing when context is null. The signIn string serves as both the title and the
        // positive button label.
        if (context != null) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setMessage(signInMsg);
            builder1.setTitle(signIn);
            builder1.setPositiveButton(signIn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A BaseActivity handles sign-in itself. Any other context opens
                            // WelcomeActivity instead.
                            if(context instanceof BaseActivity){
                                ((BaseActivity) context).signIn();
                            }else{
                                Intent mIntent = new Intent(context, WelcomeActivity.class);
                                context.startActivity(mIntent);
                            }
                            dialog.dismiss();
                        }
                    });
            builder1.setNegativeButton(cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder1.create();
            alertDialog.show();
        }
    }

    /**
     * Whether HTC Vive Games should be hidden.
     */
    public static boolean doNotShowViveGames() {
        // Returns a fixed false, so no caller hides those games.
        return false;
    }

    /**
     * Check support for Daydream VR headset.
     * @param context
     * @return true if the device meets the Daydream requirements
     */
    public static boolean isDaydreamPhone(Context context) {
        boolean supportVr = false;
        // Before Android N the method returns false without checking anything.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            ConfigurationInfo info = am.getDeviceConfigurationInfo();

            // 0x20000 = OpenGL ES 2.0
            if (info.reqGlEsVersion >= 0x20000
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE)
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE)) {
                supportVr = true;
            }
        }
        return supportVr;
    }

    public static String transDate(Long timeStamp) {
        // Creates a new formatter on every call and uses the default locale and time zone. The
        // Long is read as milliseconds since the epoch, so 0 gives "01/01/1970" when the default
        // time zone is UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String getTime = simpleDateFormat.format(timeStamp);
        return getTime;
    }

    /**
     * Get supported headsets list for current Android platform.
     *
     * @param context
     * @param filterHeadSet
     *            The headsets list need to filter.
     * @return The supported headsets list.
     */
    public static int[] getSupportHeadSets(Context context, int filterHeadSet[]) {
        // Returns null both when the compatible-headset map is null and when every value is
        // filtered out, so callers never receive an empty array. filterHeadSet must be non-null.
        int[] headSetsValues = null;
        FilterListResourceManager manager = FilterListResourceManager
                .getInstance(context);
        HashMap<String, Integer> headSetMap = manager.getCompatibleHeadsetsList();

        if (headSetMap != null) {
            // The order follows the HashMap's value iteration, which is not sorted.
            ArrayList<Integer> headSets = new ArrayList<Integer>(
                    headSetMap.values());
            // filter
            int headSetsCount = headSets.size();

            // Walking backwards lets remove(i) shift only elements that have already been checked.
            for (int i = headSetsCount - 1; i >= 0; i--) {
                for (int j = 0; j < filterHeadSet.length; j++) {
                    // The Integer is unboxed, so this compares numbers, not references.
                    if (headSets.get(i) == filterHeadSet[j]) {
                        headSets.remove(i);
                        break;
                    }
                }
            }

            if (headSets.size() != 0) {
                headSetsValues = new int[headSets.size()];

                for (int k = 0; k < headSets.size(); k++) {
                    headSetsValues[k] = headSets.get(k);
                }
            }
        }
        return headSetsValues;
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // The system service is looked up through the application context.
        return pm.isPowerSaveMode();
    }

    public static int getCurrentBarreryPercent(Context context) {
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without installing a listener.
        Intent intent = context.registerReceiver(null, batteryFilter);
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percentage. For example, level 37 with scale 50 gives 3700 / 50 = 74. A
            // missing level counts as 0, and a missing intent reports 100.
            return level * 100 / scale;
        }
        return 100;
    }

    /**
     * Open the settings page of this application.
     */
    public static void openAppSettings(Activity activity) {
        // Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK starts it as a
        // separate task.
        Intent allowInSettingIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        allowInSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        allowInSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(allowInSettingIntent);
    }

}
