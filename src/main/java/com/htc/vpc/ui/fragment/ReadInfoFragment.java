/*
 * Shows a detail page for either a content item or a subscription plan, picked by which setter ran
 * before the view is built. setContent stores the item and takes its first app and that app's
 * system requirements, while setSubscriptionPlan sets one of two mode flags. onCreateView reads
 * the mode and fills the read_more_info layout with one of three things: a plan's rule text, a
 * plan's description, or the content description plus app, developer and (for type 0 content)
 * system requirement sections. The lifecycle callbacks adjust the host MainActivity's toolbar
 * title, banner and search view, report a page view on resume, and cancel pending requests on
 * pause.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.models.App;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.ExtraDoc;
import com.htc.vpc.cms.models.SystemRequires;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.subscription.models.SubscriptionPlan;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements IBiPage so the page can be reported under the name and ID from getPageName and getID.
 */
public class ReadInfoFragment extends Fragment implements IBiPage {
    private static String DEBUG_TAG = "ReadInfoFragment";
    /**
     * Content shown in plain mode; setContent derives mApps and mSysReqs from it.
     */
    private CmsContent mContent;
    private List<App> mApps;
    /**
     * System requirements of the first app only; no other entry of mApps is read anywhere in this
     * class.
     */
    private SystemRequires mSysReqs;
    private TextView mAppDesc;
    private TextView mDeveloper, mContact, mPlayArea, mContentRating, mReleaseDate, mLatestReleaseDate,
            mVersion, mGenre, mMediaType, mNumberOfPlayers;
    private TextView mAvailableOS, mAvailableOSBit, mProcessor, mMemory, mDirectX, mDiskSpace, mGraphics;
    private TextView mAvailableOSLabel, mAvailableOSBitLabel, mProcessorLabel, mMemoryLabel, mDirectXLabel, mDiskSpaceLabel, mGraphicsLabel, mPlayAreaLabel;
    private TextView mTermsOfUse;
    private RoundImageView mDeveloperInfo;
    /**
     * Built in onCreate and used in onPause to cancel pending requests made with these options.
     */
    private RequestOptions mRequestOptions;
    /**
     * Maps raw play area codes to display strings; filled by initPlayAreaMap.
     */
    private Map<String, String> mPlayAreaMap;
    private SubscriptionPlan mSubscriptionPlan;
    /**
     * Mode flags set by setSubscriptionPlan; neither is ever reset, and onCreateView checks the
     * rule flag before the subscription flag.
     */
    private boolean mIsForSubscription;
    private boolean mIsShowSubscriptionRule = false;

    /**
     * Hides the banner and search view and sets the toolbar title: the plan title in either
     * subscription mode, otherwise the first entry of the content's title list.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideBannerView();
        if (!mIsForSubscription && !mIsShowSubscriptionRule) {
            ((MainActivity) getActivity()).setToolbarTitle(mContent.getTitle().get(0), false);
        } else {
            ((MainActivity) getActivity()).setToolbarTitle(mSubscriptionPlan.getPlanTitle(), false);
        }
        ((MainActivity) getActivity()).showSearchView(false);
        // Sends a user action event built from this page to BiWrapper on every resume.
        BiWrapper.send(getContext(), new BiUserActionData(this));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Shows the banner again and resets the toolbar title to the plan title, or to the content
     * title when content was set; in rule mode with no content the title is left unchanged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).showBannerView();
        if (mIsForSubscription) {
            ((MainActivity) getActivity()).setToolbarTitle(mSubscriptionPlan.getPlanTitle(), false);
        } else if (mContent != null) {
            ((MainActivity) getActivity()).setToolbarTitle(mContent.getTitle().get(0), false);
        }
    }

    /**
     * Builds the request options and fills the play area map before any view exists, so
     * getPlayAreaString normally finds the map ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestOptions = RequestManager.createOptions(ExperienceFragment.class.getSimpleName(), null);
        initPlayAreaMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels requests matching mRequestOptions whenever the page leaves the foreground.
        RequestManager.getInstance(getContext()).cancelRequests(mRequestOptions);
    }

    /**
     * Stores new content only when it differs by equals from the current one, then takes its first
     * app and that app's system requirements; content must be non-null with at least one app, or
     * the calls below throw.
     */
    public void setContent(CmsContent content) {
        if (mContent == null || !mContent.equals(content)) {
            mContent = content;
            mApps = mContent.getApps();
            mSysReqs = mApps.get(0).getSysReqs();
        }
    }

    /**
     * Selects rule mode when showRule is true, otherwise subscription mode; flags are only ever
     * set, so a second call with the other value leaves both true and rule mode wins in
     * onCreateView.
     */
    public void setSubscriptionPlan(SubscriptionPlan subscriptionPlan, boolean showRule) {
        if (showRule)
            mIsShowSubscriptionRule = true;
        else
            mIsForSubscription = true;
        mSubscriptionPlan = subscriptionPlan;
    }

    /**
     * Fills the app info section from the first app's fields; always returns true.
     */
    private boolean setupAppInfo(View mView) {
        String[] mMediaTypeList = getResources().getStringArray(R.array.media_type);

        // The play area label and value stay hidden unless the app lists at least one area.
        if (mApps.get(0).getPlayAreas().size() > 0) {
            mPlayAreaLabel = (TextView) mView.findViewById(R.id.playarea_label);
            mPlayAreaLabel.setVisibility(View.VISIBLE);
            mPlayArea = (TextView) mView.findViewById(R.id.playarea);
            mPlayArea.setText(getPlayAreaString(mApps.get(0).getPlayAreas()));
            mPlayArea.setVisibility(View.VISIBLE);
        }

        mContentRating = (TextView) mView.findViewById(R.id.content_rate);
        mContentRating.setText(getContentRating(mApps.get(0).getContentRating()));
        mReleaseDate = (TextView) mView.findViewById(R.id.release_date);
        mReleaseDate.setText(getDateString(mApps.get(0).getReleaseTime()));
        mLatestReleaseDate = (TextView) mView.findViewById(R.id.latest_release_date);
        // Release time is passed as milliseconds unchanged, while the publish date is in seconds
        // and scaled by 1000, e.g. 1500000000 becomes 1500000000000 ms.
        mLatestReleaseDate.setText(getDateString(mApps.get(0).getPublishDate() * 1000L));
        mVersion = (TextView) mView.findViewById(R.id.version);
        mVersion.setText(mApps.get(0).getVersionName());
        mGenre = (TextView) mView.findViewById(R.id.genre);
        mGenre.setText(getGenreString(mApps.get(0).getGenres()));
        mMediaType = (TextView) mView.findViewById(R.id.media_type);
        // Categories is a numeric string used as an index into the media_type array, e.g. "2"
        // picks the third entry; it must parse as an integer and fall within the array.
        mMediaType.setText(mMediaTypeList[Integer.valueOf(mApps.get(0).getCategories())]);
        mNumberOfPlayers = (TextView) mView.findViewById(R.id.number_of_player);
        mNumberOfPlayers.setText(mApps.get(0).isSinglePlayer()
                ? mView.getResources().getString(R.string.singleplayer)
                : mView.getResources().getString(R.string.multipleplayer));

        return true;
    }

    /**
     * Shows the first app's system requirements, taking only the first entry of each list; the OS
     * and OS bit labels are always shown, while each value, and each of the other labels, appears
     * only when its list is non-empty. Always returns true.
     */
    private boolean setupSystemRequirement(View mView) {
        mAvailableOSLabel = (TextView) mView.findViewById(R.id.available_os_label);
        mAvailableOSLabel.setVisibility(View.VISIBLE);
        if (mSysReqs.getOS().size() > 0) {
            mAvailableOS = (TextView) mView.findViewById(R.id.available_os);
            mAvailableOS.setVisibility(View.VISIBLE);
            mAvailableOS.setText(mSysReqs.getOS().get(0));
        }
        mAvailableOSBitLabel = (TextView) mView.findViewById(R.id.available_os_bit_label);
        mAvailableOSBitLabel.setVisibility(View.VISIBLE);
        if (mSysReqs.getOsBits().size() > 0) {
            mAvailableOSBit = (TextView) mView.findViewById(R.id.available_os_bit);
            mAvailableOSBit.setVisibility(View.VISIBLE);
            mAvailableOSBit.setText(mSysReqs.getOsBits().get(0));
        }
        // The other requirements group may be null, in which case the processor, memory, version,
        // disk and graphics rows all stay hidden.
        if (mSysReqs.getOthers() != null) {
            if (mSysReqs.getOthers().getProcessor().size() > 0) {
                mProcessor = (TextView) mView.findViewById(R.id.processor);
                mProcessor.setVisibility(View.VISIBLE);
                mProcessor.setText(mSysReqs.getOthers().getProcessor().get(0));
                mProcessorLabel = (TextView) mView.findViewById(R.id.processor_label);
                mProcessorLabel.setVisibility(View.VISIBLE);
            }
            if (mSysReqs.getOthers().getMemorySize().size() > 0) {
                mMemory = (TextView) mView.findViewById(R.id.memory);
                mMemory.setVisibility(View.VISIBLE);
                // Joins the first size and the first unit with a space, e.g. 8 and GB give "8 GB";
                // the unit list must have an entry whenever the size list does.
                String memory = mSysReqs.getOthers().getMemorySize().get(0) + " " + mSysReqs.getOthers().getMemoryUnit().get(0);
                mMemory.setText(memory);
                mMemoryLabel = (TextView) mView.findViewById(R.id.memory_label);
                mMemoryLabel.setVisibility(View.VISIBLE);
            }
            if (mSysReqs.getOthers().getDirectXVersion().size() > 0) {
                mDirectX = (TextView) mView.findViewById(R.id.directx_version);
                mDirectX.setVisibility(View.VISIBLE);
                mDirectX.setText(mSysReqs.getOthers().getDirectXVersion().get(0));
                mDirectXLabel = (TextView) mView.findViewById(R.id.directx_version_label);
                mDirectXLabel.setVisibility(View.VISIBLE);
            }
            if (mSysReqs.getOthers().getDiskSpace().size() > 0) {
                mDiskSpace = (TextView) mView.findViewById(R.id.disk_space);
                mDiskSpace.setVisibility(View.VISIBLE);
                // Built like the memory text: first size, a space, then first unit.
                String diskSpace = mSysReqs.getOthers().getDiskSpace().get(0) + " " + mSysReqs.getOthers().getDiskSpaceUnit().get(0);
                mDiskSpace.setText(diskSpace);
                mDiskSpaceLabel = (TextView) mView.findViewById(R.id.disk_space_label);
                mDiskSpaceLabel.setVisibility(View.VISIBLE);
            }
            if (mSysReqs.getOthers().getGraphics().size() > 0) {
                mGraphics = (TextView) mView.findViewById(R.id.graphics);
                mGraphics.setVisibility(View.VISIBLE);
                mGraphics.setText(mSysReqs.getOthers().getGraphics().get(0));
                mGraphicsLabel = (TextView) mView.findViewById(R.id.graphics_label);
                mGraphicsLabel.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    /**
     * Fills the developer section with the icon, name, contacts, privacy link and terms of use
     * link, all taken from the first app; always returns true.
     */
    private boolean setupDeveloperInfo(View mView) {
        mDeveloperInfo = (RoundImageView) mView.findViewById(R.id.developer_info);
        loadDeveloperIcon(mApps.get(0).getAuthor().getIconUri(), mDeveloperInfo);

        mDeveloper = (TextView) mView.findViewById(R.id.developer);
        mDeveloper.setText(mApps.get(0).getAuthor().getName());
        mContact = (TextView) mView.findViewById(R.id.contact);

        List<String> contacts = mApps.get(0).getContacts();
        StringBuilder sb = new StringBuilder();
        // Each contact is followed by a newline, so non-empty text ends with one; an empty list
        // gives empty text.
        for (String contact : contacts) {
            sb.append(contact).append("\n");
        }
        mContact.setText(sb.toString());

        ExtraDoc privacyDoc = null, touDoc = null;
        List<ExtraDoc> extras = mApps.get(0).getExtraDocs();
        // Keys match case-insensitively, and when several extra docs share a key the later one
        // wins.
        for (ExtraDoc extra : extras) {
            if ("privacy".equalsIgnoreCase(extra.getKey())) {
                privacyDoc = extra;
            }
            if ("terms".equalsIgnoreCase(extra.getKey())) {
                touDoc = extra;
            }
        }

        TextView txtPrivacy = (TextView) mView.findViewById(R.id.privacy_policy);
        // The privacy row appears only for a privacy doc with a non-empty URL; otherwise it is set
        // to GONE.
        if (privacyDoc != null && !TextUtils.isEmpty(privacyDoc.getUrl())) {
            String title = getString(R.string.privacy);
            String url = privacyDoc.getUrl();
            // A URL without an http: or https: prefix is replaced by the privacy_policy_url
            // resource formatted with the lowercased country code.
            if (TextUtils.isEmpty(url) || !(url.startsWith("http:") || url.startsWith("https:"))) {
                url = String.format(getString(R.string.privacy_policy_url),
                    VpcConfigs.getCountryCode(getContext()).toLowerCase());
            }
            // The URL and title are wrapped in an anchor and parsed as HTML, and
            // LinkMovementMethod makes the link respond to taps.
            CharSequence target = Html.fromHtml("<a href=\""+url+"\">"+title+"</a>");
            txtPrivacy.setText(target);
            txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
            txtPrivacy.setVisibility(View.VISIBLE);
        } else {
            txtPrivacy.setVisibility(View.GONE);
        }


        // The default terms link carries the country code as its hl query value and is kept unless
        // a terms doc overrides it below.
        String touTitle = getString(R.string.terms_of_use);
        CharSequence touStr = Html.fromHtml("<a href=\"https://www.viveport.com/termofuse" +
                "?hl=" + VpcConfigs.getCountryCode(getContext()) + "\">"+touTitle+"</a>");
        mTermsOfUse = (TextView) mView.findViewById(R.id.terms_of_use);
        if (touDoc != null) {
            String eulaValue = null;
            // Only the first attribute whose key matches eula_type counts.
            for (ExtraDoc.Attributes attr : touDoc.getAttributes()) {
                if ("eula_type".equalsIgnoreCase(attr.getKey())) {
                    eulaValue = attr.getValue();
                    break;
                }
            }

            if (!TextUtils.isEmpty(eulaValue)) {
                String url;
                // "url" links straight to the doc URL, "content" builds an app terms path from the
                // store URL and the first app's ID, and any other value keeps the default link;
                // the match is case-sensitive.
                switch (eulaValue) {
                    case "url":
                        url = touDoc.getUrl();
                        touStr = Html.fromHtml("<a href=\""+url+"\">"+touTitle+"</a>");
                        break;
                    case "content":
                        url = VpcConfigs.getViveportStoreUrl(getContext()) + "/apps/" + mContent.getApps().get(0).getID() + "/termofuse";
                        touStr = Html.fromHtml("<a href=\""+url+"\">"+touTitle+"</a>");
                        break;
                    default:
                        break;
                }
            }

        }
        mTermsOfUse.setText(touStr);

        mTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

        return true;
    }

    /**
     * Builds the view for one of three modes, checked in this order: rule mode, subscription mode,
     * then plain content mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView;
        if(mIsShowSubscriptionRule){
            mView = inflater.inflate(R.layout.read_more_info, container, false);
            // Both subscription modes force the root to fill its parent in both directions;
            // content mode keeps the inflated layout params.
            mView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mAppDesc = (TextView) mView.findViewById(R.id.app_desc);
            // With no plan set, the description text stays as the layout defines it.
            if (mSubscriptionPlan != null) {
                mAppDesc.setLinksClickable(true);
                mAppDesc.setMovementMethod(LinkMovementMethod.getInstance());
                Log.d("jdoe", "choose days: " + mSubscriptionPlan.getChooseGameGraceDay());
                String communityUrl;
                // Picks the community link resource based on the store region that VpcConfigs
                // reports.
                if (VpcConfigs.isChinaStore(getContext())) {
                    communityUrl = getString(R.string.community_china);
                } else {
                    communityUrl = getString(R.string.community_global);
                }
                // The rule resource is formatted with the plan's game count, grace days and
                // community link, then parsed as HTML with tappable links.
                mAppDesc.setText(Html.fromHtml(getContext().getString(R.string.subscription_rule_full_v2,
                    mSubscriptionPlan.getNumberOfGames(),
                    mSubscriptionPlan.getChooseGameGraceDay(),
                    communityUrl
                )));
            }
        } else if (mIsForSubscription) {
            mView = inflater.inflate(R.layout.read_more_info, container, false);
            mView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mAppDesc = (TextView) mView.findViewById(R.id.app_desc);
            if(mSubscriptionPlan != null) {
                mAppDesc.setLinksClickable(true);
                mAppDesc.setMovementMethod(LinkMovementMethod.getInstance());
                // The plan description is parsed as HTML, so links in it can be tapped.
                mAppDesc.setText(Html.fromHtml(mSubscriptionPlan.getDescription()));
            }
        } else {
            // In plain content mode with no content, the fragment schedules its own removal and
            // returns no view.
            if (mContent == null) {
                getFragmentManager().beginTransaction().remove(this).commit();
                mView = null;
                return mView;
            }else{
                mView = inflater.inflate(R.layout.read_more_info, container, false);
                mAppDesc = (TextView) mView.findViewById(R.id.app_desc);
                // Shows only the first entry of the content's description list, parsed as HTML.
                mAppDesc.setText(Html.fromHtml(mContent.getDesc().get(0)));
                mAppDesc.setMovementMethod(LinkMovementMethod.getInstance());

                // The detail sections appear only when setContent found an app list; system
                // requirements are shown and filled only for content type 0.
                if (mApps != null) {

                    View group = mView.findViewById(R.id.app_info_group);
                    group.setVisibility(View.VISIBLE);
                    group = mView.findViewById(R.id.developer_info_group);
                    group.setVisibility(View.VISIBLE);
                    group = mView.findViewById(R.id.system_require_group);
                    group.setVisibility(mContent.getType() == 0 ? View.VISIBLE : View.GONE);

                    setupAppInfo(mView);
                    setupDeveloperInfo(mView);
                    if (mContent.getType() == 0) {
                        setupSystemRequirement(mView);
                    }
                }
            }

        }
        return mView;
    }

    /**
     * Requests the icon through the shared Volley ImageLoader, showing default_detail while
     * loading and on error; returns false only if the request call throws, after logging it.
     */
    private boolean loadDeveloperIcon(String mUrl, RoundImageView mImgView) {
        ImageLoader.ImageListener photoListener = ImageLoader.getImageListener(mImgView,
                R.drawable.default_detail, R.drawable.default_detail);
        try {
            VolleySingleton.getInstance(getContext()).getImageLoader().get(mUrl, photoListener);
        } catch (Exception e) {
            Log.d(DEBUG_TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Formats epoch milliseconds with the fixed pattern MM/dd/yyyy in the default locale.
     */
    private String getDateString(Long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date(time);
        return formatter.format(date);
    }

    /**
     * Uses the same pattern as getDateString, but puts a newline first when the default language
     * is "de".
     */
    private StringBuilder getDateStringBuilder(Long time) {
        StringBuilder lDate = new StringBuilder();
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date(time);
        if (Locale.getDefault().getLanguage().equals("de")) {
            lDate.append("\n");
        }
        lDate.append(formatter.format(date));
        return lDate;
    }

    /**
     * Maps each numeric genre code to a genre_map entry, one per line; codes at or past the array
     * length are skipped and non-numeric ones are logged and skipped, e.g. ["1","99","x"] with 10
     * entries gives entry 1 and a newline.
     */
    private StringBuilder getGenreString(List<String> strList) {
        String[] mGenreMapList = getResources().getStringArray(R.array.genre_map);
        StringBuilder buffer = new StringBuilder();

        for (Iterator<String> iter = strList.iterator(); iter.hasNext(); ) {
            String str = iter.next();
            try {
                if (Integer.valueOf(str) < mGenreMapList.length) {
                    buffer.append(mGenreMapList[Integer.valueOf(str)]);
                    buffer.append("\n");
                }

            } catch (NumberFormatException e) {
                Log.d(DEBUG_TAG, "Get genres failed: " + ((mContent != null) ? mContent.getID() : "null"));
            }
        }

        return buffer;
    }

    /**
     * Pairs play_area_src_map and play_area_map by index; if their lengths differ it logs and
     * pairs only up to the shorter length, e.g. 5 and 4 entries give 4 mappings.
     */
    private void initPlayAreaMap() {
        mPlayAreaMap = new HashMap<String, String>();
        int size;
        String[] mPlayAreaSrcList = getResources().getStringArray(R.array.play_area_src_map);
        String[] mPlayAreaMapList = getResources().getStringArray(R.array.play_area_map);
        if (mPlayAreaSrcList.length == mPlayAreaMapList.length) {
            size = mPlayAreaSrcList.length;
        } else {
            Log.d(DEBUG_TAG, "[initPlayAreaMap] Not synced between play area src and map array !");
            size = Math.min(mPlayAreaSrcList.length, mPlayAreaMapList.length);
        }
        for (int i = 0; i < size; i++) {
            mPlayAreaMap.put(mPlayAreaSrcList[i], mPlayAreaMapList[i]);
        }

    }

    /**
     * Builds the mapping if it is missing, then writes one mapped area per line; an area absent
     * from the map appends the text "null", because Map.get returns null.
     */
    private String getPlayAreaString(List<String> strList) {
        StringBuilder buffer = new StringBuilder();
        if (mPlayAreaMap == null) {
            initPlayAreaMap();
        }
        for (String area : strList) {
            buffer.append(mPlayAreaMap.get(area));
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Uses the rating as a direct index into age_mapping, so it must be between 0 and the array
     * length minus one.
     */
    private String getContentRating(int ratingMap) {
        String[] mGenreMapList = getResources().getStringArray(R.array.age_mapping);
        return mGenreMapList[ratingMap];
    }

    @Override
    public String getPageName() {
        return "readInfo";
    }

    /**
     * Returns the plan ID only in subscription mode with a plan set; otherwise it returns the
     * content ID, or null when no content is set, so rule mode reports the content ID if there is
     * one.
     */
    @Override
    public String getID() {
        return mIsForSubscription && mSubscriptionPlan != null ? mSubscriptionPlan.getPlanId() : mContent != null ? mContent.getID() : null;
    }
}
