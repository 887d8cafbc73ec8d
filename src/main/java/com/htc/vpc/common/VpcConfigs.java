package com.htc.vpc.common;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.htc.vpc.BuildConfig;
import com.htc.vpc.R;
import com.htc.vpc.account.models.CountryCurrency;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.payment.models.WalletPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the store's services are and how the store presents itself: server bases (per service from
 * the user's country settings, else the default base), country, build flavour, SSO values, prices
 * and dates.
 */
public class VpcConfigs {

    /** The services whose bases the country settings give. */
    public enum ViveService {
        PAYMENT, SOCIAL, CMS, WALLET, UPDATE, DRM, SUBSCRIPTION, PREPAID, PARTIALPAY, USERAPPS, MARKET
    }

    /**
     * A setting that replaces the default server base (R.string.production_server_v1), e.g. to
     * point the app at a test server.
     */
    static final String KEY_SERVER_BASE = "debug.vpc.server";

    /** Where the country of the last settings is kept, so that a later start asks for its settings. */
    private static final String PREFS_COUNTRY = "vpc_country";
    private static final String KEY_COUNTRY = "country";

    private static final String SSO_CLIENT_ID = "com.htc.vpc";
    private static final String SSO_SCOPE = "email profile.read";
    private static final String PAYMENT_WRITE_SCOPE = "payment.write";

    private static volatile UserCountrySettings sCountrySettings;
    private static final List<VpcSettingsMonitor> sMonitors = new CopyOnWriteArrayList<>();

    private static String getDefaultServerUrl(Context context) {
        String base = SystemProperties.get(KEY_SERVER_BASE);
        return TextUtils.isEmpty(base) ? context.getString(R.string.production_server_v1) : base;
    }

    /**
     * The base of a service from the country settings; the default base when service is null, no
     * settings are known yet or they give none for it.
     */
    public static String getViveportServerUrl(Context context, ViveService service) {
        UserCountrySettings settings = sCountrySettings;
        String base = null;
        if (settings != null && service != null) {
            switch (service) {
                case PAYMENT: base = settings.getPayment(); break;
                case SOCIAL: base = settings.getSocial(); break;
                case CMS: base = settings.getCms(); break;
                case WALLET: base = settings.getWallet(); break;
                case UPDATE: base = settings.getUpdate(); break;
                case DRM: base = settings.getDrm(); break;
                case SUBSCRIPTION: base = settings.getSubscription(); break;
                case PREPAID: base = settings.getPrepaid(); break;
                case PARTIALPAY: base = settings.getPartialPay(); break;
                case USERAPPS: base = settings.getUserapps(); break;
                case MARKET: base = settings.getMarket(); break;
            }
        }
        return TextUtils.isEmpty(base) ? getDefaultServerUrl(context) : base;
    }

    /** The store's web site, where its pages (SSO, terms) are. */
    public static String getViveportStoreUrl(Context context) {
        return getDefaultServerUrl(context);
    }

    /** The server that verifies account tokens. */
    public static String getViveportVerifyUrl(Context context) {
        return getDefaultServerUrl(context);
    }

    /**
     * Takes new country settings and tells every registered monitor.
     */
    public static void updateCountrySettings(Context context, UserCountrySettings settings) {
        sCountrySettings = settings;
        if (settings != null && settings.getCountry() != null) {
            context.getSharedPreferences(PREFS_COUNTRY, Context.MODE_PRIVATE).edit()
                    .putString(KEY_COUNTRY, settings.getCountry().getCountry()).apply();
        }
        for (VpcSettingsMonitor monitor : sMonitors) {
            monitor.onCountrySettingsChanged(settings);
        }
    }

    public static void registerSettingsMonitor(Context context, VpcSettingsMonitor monitor) {
        if (monitor != null && !sMonitors.contains(monitor)) {
            sMonitors.add(monitor);
        }
    }

    /**
     * The two-letter upper-case country of the user's settings, else of the last settings kept,
     * else of the device's locale.
     */
    public static String getCountryCode(Context context) {
        UserCountrySettings settings = sCountrySettings;
        String country = (settings != null && settings.getCountry() != null) ? settings.getCountry().getCountry() : null;
        if (TextUtils.isEmpty(country)) {
            country = context.getSharedPreferences(PREFS_COUNTRY, Context.MODE_PRIVATE).getString(KEY_COUNTRY, null);
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(country) ? "US" : country.toUpperCase(Locale.ENGLISH);
    }

    public static boolean isChinaStore(Context context) {
        return "CN".equals(getCountryCode(context));
    }

    public static boolean isChinaBuild() {
        return "china".equals(BuildConfig.FLAVOR);
    }

    public static boolean isGenericBuild() {
        return "generic".equals(BuildConfig.FLAVOR);
    }

    public static boolean isLinkBuild() {
        return BuildConfig.USE_LINK_VR_LAUNCHER;
    }

    public static String getSSOClientID(Context context) {
        return SSO_CLIENT_ID;
    }

    public static String getSSOScope(Context context) {
        return SSO_SCOPE;
    }

    public static String getPaymentWriteScope(Context context) {
        return PAYMENT_WRITE_SCOPE;
    }

    public static String getSSOHost(Context context) {
        return getDefaultServerUrl(context);
    }

    public static String getUserAgent() {
        return "MVR/" + BuildConfig.VERSION_NAME + "-" + BuildConfig.FLAVOR;
    }

    /** A price as a decimal of two places, rounded half up. */
    public static BigDecimal getPriceInst(double price) {
        return getPriceInst(BigDecimal.valueOf(price));
    }

    public static BigDecimal getPriceInst(BigDecimal price) {
        return price.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal getPriceInst(String price) {
        return getPriceInst(new BigDecimal(TextUtils.isEmpty(price) ? "0" : price.trim()));
    }

    /** A wallet balance in points, e.g. "250.00 points". */
    public static String getLocalizedWalletBalance(Context context, String balance) {
        return balance + " " + context.getString(R.string.vive_points);
    }

    /** A price with the currency symbol of the user's country, e.g. "$4.99". */
    public static String getLocalizedPriceString(Context context, String price) {
        UserCountrySettings settings = sCountrySettings;
        CountryCurrency currency = settings == null ? null : settings.getCurrency();
        String symbol = currency == null ? null : currency.getSymbol();
        return (TextUtils.isEmpty(symbol) ? context.getString(R.string.money_symbol) : symbol) + price;
    }

    private static WalletPolicy sWalletPolicy;

    /** The deposit policy the payment facade read last, for partial payments; factor 1 before that. */
    public static WalletPolicy getWalletPolicy() {
        return sWalletPolicy == null ? new WalletPolicy(null) : sWalletPolicy;
    }

    public static void setWalletPolicy(WalletPolicy policy) {
        sWalletPolicy = policy;
    }

    public static String getDateFormat() {
        return "yyyy/MM/dd";
    }

    public static String getSubscriptionDateTimeFormat() {
        return "MMM dd, yyyy";
    }
}
