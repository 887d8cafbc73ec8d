/*
 * Lets the user pick games for a subscription plan and sends the picks to the plan. Loading runs
 * as a chain of callbacks: the plan record is fetched and matched by plan id, then the plan's app
 * record gives the game limit, the apps already chosen and the candidate sections, then the CMS is
 * asked for the candidate products, and last each candidate is checked against the user's apps so
 * some can drop out of the list. The two subscription fetch steps retry on a one-second delay and
 * share one retry budget. The picks live in mContentList, which the inner RecyclerView adapter's
 * checkboxes, the two review dialogs and doSubscribe all read. Confirming sends the picks and pops
 * the fragment on success.
 */
package com.htc.vpc.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.IBiPage;
import com.htc.vpc.bi.wrapper.BiPurchaseData;
import com.htc.vpc.bi.wrapper.BiSubscriptionPickerData;
import com.htc.vpc.bi.wrapper.BiUserActionData;
import com.htc.vpc.cms.AbsCmsFacade;
import com.htc.vpc.cms.models.CmsContent;
import com.htc.vpc.cms.models.CmsResponse;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.dgm.models.DgmUserApps;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.facade.cms.ICmsCallback;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.dgm.DgmFilter;
import com.htc.vpc.facade.dgm.IDgmCallback;
import com.htc.vpc.facade.subscription.IAddAppsCallback;
import com.htc.vpc.facade.subscription.IPlanRecordCallback;
import com.htc.vpc.facade.subscription.ISubscriptionAppsCallback;
import com.htc.vpc.facade.subscription.SubscriptionFacade;
import com.htc.vpc.subscription.models.AutorenewApp;
import com.htc.vpc.subscription.models.CandidateApp;
import com.htc.vpc.subscription.models.CandidateSection;
import com.htc.vpc.subscription.models.ChosenApp;
import com.htc.vpc.subscription.models.SubscriptionAppRecord;
import com.htc.vpc.subscription.models.SubscriptionRecord;
import com.htc.vpc.subscription.models.WishApp;
import com.htc.vpc.ui.VolleySingleton;
import com.htc.vpc.ui.viewHolder.CardTitleViewHolder;
import com.htc.vpc.ui.viewHolder.CardViewHolder;
import com.htc.vpc.ui.widget.LoadingProgressDialog;
import com.htc.vpc.ui.widget.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Opened with a plan id and an is-buying flag in its arguments, and reports itself to BI as the
 * subscriptionPicker page under that plan id.
 */
public class SubscriptionSelectFragment extends Fragment implements IBiPage {
	public static final String ARGUMENTS_SUBSCRIPTION_ID = "SubscriptionId";
	/**
	 * When true, a one-time ready dialog follows the first successful app-record load, and the
	 * flag is then cleared so a reload does not show it again.
	 */
	public static final String ARGUMENTS_IS_BUYING = "BuyingSubscription";
	private static final String TAG = SubscriptionSelectFragment.class.getSimpleName();
	/**
	 * Plan type from the app record; the value accumulate hides the next-charge footer in the
	 * confirm dialog.
	 */
	private String mGamePlanType = "";
	/**
	 * With CHECK_DELAY_TIME of 1000 ms, 30 retries give the loading chain about 30 seconds to get
	 * a usable answer, counted across both the plan-record and the app-record steps.
	 */
	private static int MAX_RETRY_COUNT = 30;
	/**
	 * Number of recommended products in the list, counted after chosen apps and duplicates are
	 * left out; -1 until the app record is parsed. With both sections present, rows 0 and
	 * recommeditionSize + 1 are the header slots, so every removal has to keep this count in step.
	 */
	private int recommeditionSize = -1;
	/**
	 * Set once the default section has at least one app; headers are shown only when this holds
	 * and the recommendation count is positive.
	 */
	private boolean isDefault = false;
	/**
	 * Negative view-type codes for the two header rows, so they cannot clash with the non-negative
	 * positions that getItemViewType returns for product rows.
	 */
	private final int RECOMMENDATIONTITLE = -1;
	private final int MORECONTENT = -2;
	private static int CHECK_DELAY_TIME = 1000;
	private SubscriptionRecord mSubRecord;
	/**
	 * Supplies the game limit and the chosen and auto-renew apps; null until the second loading
	 * step succeeds.
	 */
	private SubscriptionAppRecord mSubAppRecord;
	/**
	 * Points at the photo view of the row last built in showCustomView; setImage and setImageUrl
	 * draw into whatever it points at, so it has to be set before each call.
	 */
	private RoundImageView mItemPhoto;
	private Button mBtnConfirm;
	private TextView mTxtPickedMessage;
	private TextView mTxtPickedTip;
	private String mTitleTopFormat;
	private String mTitleDownFormat;
	/**
	 * Last formatted titles, kept so the review dialog can be built with them.
	 */
	private String mTitleDown;
	private String mTitleTop;
	private CheckBox mCheckBox;
	/**
	 * Overwritten with MAX_RETRY_COUNT in onActivityCreated before the first fetch.
	 */
	private int mRetryCount = 10;
	private RecyclerView mRecyclerView;
	private LoadingProgressDialog mLoadingDialog;
	/**
	 * Products currently picked, in pick order; its size drives the titles, the confirm button,
	 * the checkbox limits and the request sent by doSubscribe.
	 */
	private List<CmsContent> mContentList = new ArrayList<>();
	private String mPlanId;
	/**
	 * Picks marked in the review dialog; applied only when its positive button is pressed, and
	 * cleared each time the dialog is built again.
	 */
	private ArrayList<CmsContent> mDeleteList = new ArrayList<>();
	/**
	 * Candidate apps by product id from both sections, chosen or not, used to look up whether a
	 * product is a must-have.
	 */
	private Map<String, CandidateApp> mCandidateMaps = new HashMap<>();
	private AlertDialog mSubscriptionDownDialog;
	private boolean mIsBuying = false;
	/**
	 * Live counters for the open review dialog; they start from the real counts and move as delete
	 * boxes are ticked, so the title previews the result before anything is removed.
	 */
	private int mCurrnetRemained;
	private int mCurrnetSelet;
	private String mPickerTip;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleDownFormat = getString(R.string.subscription_picker_title);
		mTitleTopFormat = getString(R.string.subscription_picker_dialog_title);
		mLoadingDialog = new LoadingProgressDialog(getActivity());
		// A missing plan id becomes the empty string, which doSubscribe rejects.
		mPlanId = getArguments().getString(ARGUMENTS_SUBSCRIPTION_ID, "");
		mIsBuying = getArguments().getBoolean(ARGUMENTS_IS_BUYING, false);
		mPickerTip = getString(R.string.subscription_picker_tip);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((MainActivity) getActivity()).showHomeAsUp(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		BiWrapper.send(getContext(), new BiUserActionData(this));
		((MainActivity) getActivity()).setBannerView(null);
		((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select), false);
		((MainActivity) getActivity()).showHomeAsUp(true);
		((MainActivity) getActivity()).showSearchView(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Showing a hidden fragment does not run onResume, so the toolbar state is applied again
		// here.
		if (!hidden) {
			((MainActivity) getActivity()).hideSearchView();
			((MainActivity) getActivity()).setBannerView(null);
			((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subscription_select, container, false);
		mTxtPickedMessage = (TextView) view.findViewById(R.id.select_text);
		mTxtPickedTip = (TextView) view.findViewById(R.id.select_tip);

		mBtnConfirm = (Button) view.findViewById(R.id.select_confirm);
		// Stays disabled until updateConfirmButtonState enables it once picks or auto-renew apps
		// are loaded.
		mBtnConfirm.setEnabled(false);
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: no picks with auto-renew apps asks to confirm deselecting
				// everything; any pick opens the confirm dialog; no picks and no auto-renew apps
				// only shows the tip with the pick limit. This reads mSubAppRecord, which is
				// loaded by the time the button can be enabled.
				if (getPickedCount() == 0 && mSubAppRecord.getAutorenewApps().size() > 0) {
					showDeSelectNotifyDialog();
				} else if (getPickedCount() > 0) {
					showSubscriptionConfirmDialog();
				} else {
					Toast.makeText(getContext(), String.format(mPickerTip, getPickedLimit()), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		ImageView imageViewDownArrow = (ImageView) view.findViewById(R.id.down);
		imageViewDownArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The down arrow opens the review dialog with a plain OK button.
				showSubscriptionDownDialog(false);
			}
		});

		mRecyclerView = (RecyclerView) view.findViewById(R.id.subscription_recycler_view);

		final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
		mRecyclerView.setLayoutManager(mLayoutManager);

		return view;
	}

	/**
	 * Shown when confirming with no picks while auto-renew apps exist; yes sends the empty pick
	 * list through doSubscribe.
	 */
	private void showDeSelectNotifyDialog() {
		new android.support.v7.app.AlertDialog.Builder(getContext())
				.setMessage(R.string.subscription_deselect_dialog_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyDataSetChanged();
						dialog.dismiss();
						doSubscribe();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resets the shared retry budget before the loading chain starts.
		mRetryCount = MAX_RETRY_COUNT;
		if (mLoadingDialog != null)
			mLoadingDialog.show(getString(R.string.msg_please_wait));
		getSubscriptionRecord();
	}

	/**
	 * Uses the product's first app and the first thumbnail of the chosen size; the image lands in
	 * whatever view mItemPhoto points at right now.
	 */
	public void setImage(CmsContent content) {
		ViewGroup.LayoutParams params = mItemPhoto.getLayoutParams();

		// square thumbnail for a square view, medium thumbnail otherwise
		if (params.height == params.width) {
			setImageUrl(content.getApps().get(0).getThumbnails().getSquare().get(0).getUrl());
		} else {
			setImageUrl(content.getApps().get(0).getThumbnails().getMedium().get(0).getUrl());
		}
	}

	private void setImageUrl(String url) {
		// Clears the previous image so an old picture is not shown while the new one loads; zero
		// resource ids give the listener no placeholder or error image.
		mItemPhoto.setImageDrawable(null);
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(mItemPhoto, 0, 0);
		VolleySingleton.getInstance(getContext()).getImageLoader().get(url, listener);
	}

	/**
	 * First loading step: fetches the plan records, keeps the one whose plan id equals mPlanId,
	 * then moves on to getSubscriptionInfo.
	 */
	private void getSubscriptionRecord() {
		SubscriptionFacade facade = (SubscriptionFacade) FacadeManager.get(getContext(), 6);

		RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);

		facade.getSubscriptionPlanRecord(mPlanId, options, new IPlanRecordCallback() {

			@Override
			public void onSuccess(List<SubscriptionRecord> records) {
				// The fragment may have been detached while the request was out; the callback then
				// does nothing and the chain stops.
				if (getActivity() == null) {
					return;
				}
				if (records != null) {
					for (SubscriptionRecord record : records) {
						if (record.getPlanId().equals(mPlanId)) {
							mSubRecord = record;
							break;
						}
					}
				}
				// A list without the plan, including an empty one, is retried like a null one.
				if (mSubRecord != null) {
					getSubscriptionInfo();
				} else {
					Log.d(TAG, "[getSubscriptionInfo] Success but null response !?");
					// Retries go through MainActivity's handler after CHECK_DELAY_TIME; once the
					// budget is spent on this path only the loading dialog closes and the list
					// stays without an adapter.
					if (mRetryCount > 0) {
						mRetryCount--;
						((MainActivity) getActivity()).mHandler.postDelayed(
								new Runnable() {

									@Override
									public void run() {
										getSubscriptionRecord();
									}
								}, CHECK_DELAY_TIME);

					} else if (mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
				}
			}

			@Override
			public void onFailure(Throwable err, int status, String detail) {
				Log.e(TAG, "status=" + status + ", detail=" + detail, err);
				if (getActivity() == null) {
					return;
				}
				// Draws on the same shared budget; once it is spent, the detail text is shown and
				// the fragment is left through onBackPressed.
				if (mRetryCount > 0) {
					mRetryCount--;
					((MainActivity) getActivity()).mHandler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									getSubscriptionRecord();
								}
							}, CHECK_DELAY_TIME);
				} else {
					Toast.makeText(getContext(), detail, Toast.LENGTH_LONG).show();
					if (mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
					getActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * Second loading step: reads the first app record for the plan, builds the ordered product id
	 * list and hands it to getCandidateList.
	 */
	private void getSubscriptionInfo() {
		SubscriptionFacade facade = (SubscriptionFacade) FacadeManager.get(getContext(), 6);

		RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
		facade.getSubscriptionAppsRecord(mPlanId, options, new ISubscriptionAppsCallback() {
			@Override
			public void onSuccess(List<SubscriptionAppRecord> appRecords) {
				if (getActivity() == null) {
					return;
				}
				SubscriptionAppRecord appRecord = null;
				if (appRecords != null && appRecords.size() > 0) {
					appRecord = appRecords.get(0);
				}
				if (appRecord != null) {
					// mSubAppRecord has to be set before updatePickerTitle and getPickedLimit,
					// which both read it.
					mGamePlanType = appRecord.getGamePlanType();
					mSubAppRecord = appRecord;
					updatePickerTitle();
					mTxtPickedTip.setText(String.format(mPickerTip, getPickedLimit()));

					// Apps already chosen for the plan are left out of the candidate list.
					ArrayList<String> chosenAppIds = new ArrayList<>();
					for (ChosenApp app : appRecord.getChosenApps()) {
						chosenAppIds.add(app.getProductId());
					}

					List<CandidateSection> sections = appRecord.getCandidateSections();
					List<CandidateApp> appsRecommendation = null;
					List<CandidateApp> appsDefault = null;
					// Section tags are compared case-insensitively; if a tag appears twice, the
					// later section wins.
					for (CandidateSection sec : sections) {
						if (sec.getTag().toLowerCase().equals("recommendation")) {
							appsRecommendation = sec.getCandidateApps();
						} else if (sec.getTag().toLowerCase().equals("default")) {
							appsDefault = sec.getCandidateApps();
						}
					}

					// Ordered ids: recommended first, then default, each id at most once and none
					// already chosen.
					List<String> candidateProductIds = new ArrayList<>();
					if (appsRecommendation != null) {
						for (CandidateApp app : appsRecommendation) {
							mCandidateMaps.put(app.getProductId(), app);
							if (!candidateProductIds.contains(app.getProductId()) && !chosenAppIds.contains(app.getProductId())) {
								candidateProductIds.add(app.getProductId());
							}
						}
						// Counts only the recommended ids kept, before any default ids are
						// appended.
						recommeditionSize = candidateProductIds.size();
					}
					if (appsDefault != null) {
						for (CandidateApp app : appsDefault) {
							mCandidateMaps.put(app.getProductId(), app);
							if (!candidateProductIds.contains(app.getProductId()) && !chosenAppIds.contains(app.getProductId())) {
								candidateProductIds.add(app.getProductId());
							}
							// Because the check sits inside the loop, isDefault becomes true only
							// when the default list has at least one entry.
							if (appsDefault.size() > 0) {
								isDefault = true;
							}
						}
					}
					// Header slots are empty ids: with recommendations A, B and default C the list
					// becomes "", A, B, "", C, recommeditionSize is 2, and getItemViewType maps
					// rows 0 and 3 to the two headers.
					if (recommeditionSize > 0 && isDefault) {
						candidateProductIds.add(0, "");
						candidateProductIds.add(recommeditionSize + 1, "");
					}
					getCandidateList(candidateProductIds);
					// Cleared before the dialog so a retried or repeated load does not show it
					// twice.
					if (mIsBuying) {
						mIsBuying = false;
						showReadyDialog();
					}
				} else {
					Log.d(TAG, "[getSubscriptionInfo] Success but null response !?");
					// Uses the same shared retry budget as the plan-record step.
					if (mRetryCount > 0) {
						mRetryCount--;
						((MainActivity) getActivity()).mHandler.postDelayed(
								new Runnable() {

									@Override
									public void run() {
										getSubscriptionInfo();
									}
								}, CHECK_DELAY_TIME);

					} else if (mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
				}
			}

			@Override
			public void onFailure(Throwable err, int status, String detail) {
				Log.e(TAG, "status=" + status + ", detail=" + detail, err);
				if (getActivity() == null) {
					return;
				}
				if (mRetryCount > 0) {
					mRetryCount--;
					((MainActivity) getActivity()).mHandler.postDelayed(
							new Runnable() {

								@Override
								public void run() {
									getSubscriptionInfo();
								}
							}, CHECK_DELAY_TIME);

				} else {
					Toast.makeText(getContext(), detail, Toast.LENGTH_LONG).show();
					if (mLoadingDialog != null) {
						mLoadingDialog.dismiss();
					}
					getActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * Third loading step: fetches the CMS products for the ordered ids, pre-picks some of them,
	 * installs the adapter and starts removePurchased.
	 */
	private void getCandidateList(List<String> productIds) {
		final List<String> ids = productIds;
		CmsFacade cms = (CmsFacade) FacadeManager.get(getContext(), 1);
		CmsFilter filter = cms.createFilter();
		// The filter size and the id array both count the empty header slots, so the request asks
		// for as many entries as the list holds.
		filter.size(productIds.size());

		final String[] idsArray = ids.toArray(new String[0]);
		RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
		cms.getProductsByProductIds(filter, idsArray, options, AbsCmsFacade.PRODUCT_TYPE.Vive, new ICmsCallback() {
			@Override
			public void onSuccess(CmsResponse content) {
				if (getActivity() == null) {
					return;
				}
				if (content != null) {
					// Sorting by the same id array puts the returned products in list order.
					content.sortByProductIds(idsArray);
					List<CmsContent> contents = content.getContents();
					List<CmsContent> candidates = new ArrayList<>();

					List<AutorenewApp> autoRenewList = mSubAppRecord.getAutorenewApps();
					List<String> autoRenewIds = new ArrayList<>();
					for (AutorenewApp app : autoRenewList) {
						autoRenewIds.add(app.getProductId());
					}
					for (CmsContent product : contents) {
						candidates.add(product);
						CandidateApp candidateApp = mCandidateMaps.get(product.getID());
						// Auto-renew apps and must-have candidates start picked, and addSelection
						// refreshes the title and confirm button for each one.
						if (autoRenewIds.contains(product.getID())) {
							addSelection(product);
						} else if (candidateApp.isMust()) {
							addSelection(product);
						}
					}
					// The adapter keeps the id list itself and drops ids the CMS did not return,
					// adjusting recommeditionSize as it goes.
					mRecyclerView.setAdapter(new SubscriptionSelectAdapter(ids, candidates));

					// Runs after the adapter is set, because removals go through the adapter; with
					// a null response no adapter is set and this step is skipped.
					removePurchased(candidates);
				} else {
					Log.d(TAG, "[getCandidateList] Success but null response !?");
				}

				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}

				// With auto-renew apps the review dialog opens at once with a continue button, so
				// the carried-over picks can be trimmed.
				if (mSubAppRecord.getAutorenewApps().size() > 0) {
					showSubscriptionDownDialog(true);
				}
			}

			@Override
			public void onFailure(Throwable errmsg) {
				Log.e(TAG, "[getCandidateList] Failed", errmsg);
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Sends one user-apps request per candidate, keyed by its first app id, and each answer is
	 * handled on its own; a first item with no expire day removes that product from the list and
	 * from the picks unless it is a must-have.
	 */
	private void removePurchased(List<CmsContent> candidateList) {
		DgmFacade dgm = (DgmFacade) FacadeManager.get(getContext(), 3);
		RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
		for (CmsContent candidate : candidateList) {
			final String checkAppId = candidate.getApps().get(0).getID();

			DgmFilter filter = DgmFacade.getInstance(getContext()).createFilter();
			filter.setAppID(checkAppId);
			dgm.getUserApps(getContext(), filter, options, new IDgmCallback() {
				@Override
				public void onSuccess(DgmUserApps userApps) {

					// A null response or an empty item list counts as zero and leaves the product
					// in place.
					int size = (userApps == null) ? 0 : userApps.getAppItems().size();
					if (size > 0 && userApps.getAppItems().get(0) != null
							&& !userApps.getAppItems().get(0).hasExpireDay()) {
						Log.d(TAG, "removing app id =" + checkAppId);
						removeProductFromAdapter(checkAppId);
					}
				}

				@Override
				public void onFailure(Throwable err) {
					Log.d(TAG, "[removePurchased] Can not get UserApps: " + checkAppId, err);
				}
			});
		}
	}

	/**
	 * Does nothing while no adapter is installed.
	 */
	private void removeProductFromAdapter(String appId) {
		SubscriptionSelectAdapter adapter = (SubscriptionSelectAdapter) mRecyclerView.getAdapter();
		if (adapter != null) {
			adapter.removeSpecifiedCandidate(appId);
		}
	}

	/**
	 * Lists the picks without delete boxes and, unless the plan type is accumulate, a footer with
	 * the next charge date; OK submits through doSubscribe, cancel only refreshes the list.
	 */
	public void showSubscriptionConfirmDialog() {
		final String contentMsg = getString(R.string.select_dialog_content_v2, getPickedLimit());
		final String negative = getString(android.R.string.cancel);
		final String positive = getString(android.R.string.ok);

		AlertDialog mSubscriptionConfirmDialog = new AlertDialog.Builder(getContext())
				.setMessage(contentMsg)
				.setView(showCustomView(false), 60, 0, 0, 0)
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyDataSetChanged();
						dialog.dismiss();
					}
				})
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyDataSetChanged();
						dialog.dismiss();
						doSubscribe();
					}
				})
				.create();
		mSubscriptionConfirmDialog.show();

	}

	/**
	 * Turns each pick into a WishApp from its first app's id, the product id and that app's author
	 * id, reports the app ids to BI and adds them to the plan; success closes the loading dialog
	 * and pops this fragment.
	 */
	private void doSubscribe() {
		List<WishApp> appsToAddList = new ArrayList<>();
		final List<CmsContent> pickedList = mContentList;
		// Only an empty plan id or a null list stops the request; an empty pick list passes, which
		// is how the deselect path sends a request carrying no apps.
		if (TextUtils.isEmpty(mPlanId) || pickedList == null || !(pickedList.size() >= 0)) {
			Log.d(TAG, "[doSubscribe] Invalid arguments: id=" + mPlanId + ", picked=" + (pickedList == null ? 0 : pickedList.size()));
		} else {
			for (CmsContent product : pickedList) {
				String appId = product.getApps().get(0).getID();
				String productId = product.getID();
				String developerId = product.getApps().get(0).getAuthor().getID();
				appsToAddList.add(new WishApp(appId, productId, developerId));
			}

			if (appsToAddList.size() >= 0) {
				SubscriptionFacade facade = (SubscriptionFacade) FacadeManager.get(getContext(), 6);
				RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.Immediate);
				if (mLoadingDialog != null) {
					mLoadingDialog.show(getString(R.string.msg_please_wait));
				}
				List<String> apps = new ArrayList<>();
				for (WishApp d : appsToAddList) {
					apps.add(d.getAppId());
				}
				BiWrapper.send(getContext(), new BiSubscriptionPickerData(mPlanId, apps));
				facade.addAppsToSubscription(mPlanId, appsToAddList, options, new IAddAppsCallback() {

					@Override
					public void onSuccess(String planId) {
						Log.d(TAG, "[doSubscribe] Success for plan:" + planId);
						if (mLoadingDialog != null) {
							mLoadingDialog.dismiss();
						}
						getFragmentManager().popBackStackImmediate();
						BiWrapper.send(getContext(), new BiPurchaseData("subscribe_select", "subscription", "success", "none", SubscriptionSelectFragment.this, null));
					}

					@Override
					public void onFailure(Throwable err, int status, String detail) {
						Log.d(TAG, "[doSubscribe] Failed, status=" + status + ", detail=" + detail);
						if (mLoadingDialog != null) {
							mLoadingDialog.dismiss();
						}
						Toast.makeText(getContext(), detail, Toast.LENGTH_LONG).show();
						BiWrapper.send(getContext(), new BiPurchaseData("subscribe_select", "subscription", "failure", "none", SubscriptionSelectFragment.this, null));
					}
				});
			}
		}
	}

	/**
	 * Review dialog for the current picks with a delete box on each row that is not a must-have;
	 * ticked rows collect in mDeleteList and are removed only when the positive button is pressed,
	 * while isAutoRenew only changes that button's text.
	 */
	public void showSubscriptionDownDialog(boolean isAutoRenew) {
		String s = (isAutoRenew) ? getResources().getString(R.string.subscription_continue).toUpperCase() : getResources().getString(android.R.string.ok);
		updatePickerTitle();
		// Snapshot for the live title: with a limit of 3 and 2 picks the counters start at 2
		// picked and 1 remaining, and ticking one box shows 1 and 2.
		mCurrnetRemained = getRemainedCount();
		mCurrnetSelet = getPickedCount();
		mDeleteList.clear();
		mSubscriptionDownDialog = new AlertDialog.Builder(getContext())
				.setTitle(mTitleDown)
				.setMessage(mTitleTop)
				.setView(showCustomView(true), 60, 0, 0, 0)
				.setPositiveButton(s, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDeleteList.size() > 0) {
							for (CmsContent item : mDeleteList) {
								removeSelection(item);
							}
						}
						notifyDataSetChanged();
						dialog.dismiss();
					}
				}).create();
		// With no picks the top message is dropped, leaving only the title with zero picked.
		if (getPickedCount() == 0) {
			mSubscriptionDownDialog.setMessage(null);
		}
		mSubscriptionDownDialog.show();
	}

	/**
	 * Builds a dialog body with one row per pick, showing its photo and first title in pick order;
	 * delete boxes appear only when showClose is set and the candidate is not a must-have.
	 */
	public View showCustomView(boolean showClose) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.
				LAYOUT_INFLATER_SERVICE);

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams layoutParamsBtn = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		View customView;
		if (null != mContentList) {
			for (int i = 0; i < mContentList.size(); i++) {
				customView = layoutInflater.inflate(R.layout.select_pop, null);
				linearLayout.addView(customView, layoutParams);

				// Reassigned for each row before setImage, which draws into this field.
				mItemPhoto = (RoundImageView) customView.findViewById(R.id.item_photo);
				TextView item_title = (TextView) customView.findViewById(R.id
						.item_title);

				setImage(mContentList.get(i));
				item_title.setText(mContentList.get(i).getApps().get(0).getTitle().get(0));

				CheckBox delete = (CheckBox) customView.findViewById(R.id.item_delete);
				CandidateApp candidateApp = mCandidateMaps.get(mContentList.get(i).getID());
				if (showClose && !candidateApp.isMust()) {
					delete.setVisibility(View.VISIBLE);
					final CmsContent element = mContentList.get(i);
					delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The contains checks keep the counters from moving twice for the same
							// row.
							if (isChecked) {
								if (!mDeleteList.contains(element)) {
									mDeleteList.add(element);
									mCurrnetRemained++;
									mCurrnetSelet--;
									String title = String.format(mTitleDownFormat, mCurrnetSelet, mCurrnetRemained);
									mSubscriptionDownDialog.setTitle(title);
								}
							} else {
								if (mDeleteList.contains(element)) {
									mDeleteList.remove(element);
									mCurrnetRemained--;
									mCurrnetSelet++;
									String title = String.format(mTitleDownFormat, mCurrnetSelet, mCurrnetRemained);
									mSubscriptionDownDialog.setTitle(title);
								}
							}
						}
					});
				} else {
					delete.setVisibility(View.GONE);
				}
			}
		}

		Log.d(TAG, "GamePlanType:" + mGamePlanType);
		// The footer is only for the confirm dialog and is left out for accumulate plans.
		if (!showClose && !"accumulate".equals(mGamePlanType)) {
			final TextView footer = new TextView(getContext());
			footer.setTextColor(getResources().getColor(android.R.color.black));
			footer.setText(String.format(getString(R.string.subscription_confirm_expire_date_prompt), getNextChargeDate(), getPickedCount()));
			footer.setAlpha(0.6f);

			final LinearLayout.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_m);
			linearLayout.addView(footer, footerLayoutParams);
		}

		return linearLayout;
	}

	/**
	 * Appends without a duplicate check, then refreshes the button and title from the new count.
	 */
	private void addSelection(CmsContent content) {
		mContentList.add(content);
		updateConfirmButtonState();
		updatePickerTitle();
	}

	/**
	 * Removes one occurrence, and refreshes only when something was actually removed.
	 */
	private void removeSelection(CmsContent content) {
		boolean modified = mContentList.remove(content);
		if (modified) {
			updateConfirmButtonState();
			updatePickerTitle();
		}
	}

	/**
	 * With auto-renew apps the button stays enabled even at zero picks, which leads to the
	 * deselect dialog; otherwise it needs at least one pick.
	 */
	private void updateConfirmButtonState() {
		if (null == mSubAppRecord) {
			mBtnConfirm.setEnabled(false);
		} else if (mSubAppRecord.getAutorenewApps().size() > 0) {
			mBtnConfirm.setEnabled(true);
		} else {
			mBtnConfirm.setEnabled(!(getPickedCount() <= 0));
		}
	}

	/**
	 * Example: a limit of 3 with 1 pick fills the bottom title with 1 and 2 and the top one with
	 * 1; both strings are saved for the review dialog.
	 */
	private void updatePickerTitle() {
		String title = String.format(mTitleDownFormat, getPickedCount(), getRemainedCount());
		mTxtPickedMessage.setText(title);
		mTitleDown = title;
		String topTitle = String.format(mTitleTopFormat, getPickedCount());
		mTitleTop = topTitle;
	}

	private String getNextChargeDate() {
		// Without a plan record the date is formatted from 0 ms, the epoch.
		final long l = (mSubRecord == null) ? 0 : mSubRecord.getDateNextCharge();
		return new SimpleDateFormat(VpcConfigs.getSubscriptionDateTimeFormat(), Locale.ENGLISH).format(new Date(l));
	}

	private String getExpireDate() {
		final long l = (mSubAppRecord == null) ? 0 : mSubAppRecord.getAppExpiredDate();
		return new SimpleDateFormat(VpcConfigs.getDateFormat(), Locale.getDefault()).format(new Date(l));
	}

	private int getPickedCount() {
		return mContentList == null ? 0 : mContentList.size();
	}

	/**
	 * Games still open to pick: the plan's game count minus the apps already chosen, so 5 games
	 * with 2 chosen leaves 3; 0 before the app record loads.
	 */
	private int getPickedLimit() {
		return (mSubAppRecord == null) ? 0 : mSubAppRecord.getNumberOfGames() - mSubAppRecord.getChosenApps().size();
	}

	private int getRemainedCount() {
		return getPickedLimit() - getPickedCount();
	}

	/**
	 * Rows follow the ordered id list: empty ids are headers, and the rest are looked up by
	 * product id in mMap; mAppIdMap finds a product by its first app id for removePurchased.
	 */
	public class SubscriptionSelectAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<String> mList;
		private List<CmsContent> cmsList;
		private Map<String, CmsContent> mMap;
		private Map<String, CmsContent> mAppIdMap;

		public SubscriptionSelectAdapter(List<String> list, List<CmsContent> cmsList) {
			this.mList = list;
			this.cmsList = cmsList;
			mMap = new HashMap<>();
			mAppIdMap = new HashMap<>();

			for (CmsContent content : cmsList) {
				mMap.put(content.getID(), content);
				mAppIdMap.put(content.getApps().get(0).getID(), content);
			}

			// drop product ids the CMS did not return, keeping the header positions in sync
			ListIterator<String> listIterator = mList.listIterator();
			while (listIterator.hasNext()) {
				String id = listIterator.next();
				if (!TextUtils.isEmpty(id) && !mMap.containsKey(id)) {
					listIterator.remove();
					// After remove, nextIndex equals the removed element's index, and with headers
					// the recommended products sit at 1 to recommeditionSize. Example: dropping B
					// from "", A, B, "", C at index 2 makes the count 1 and the list "", A, "", C.
					if (listIterator.nextIndex() <= recommeditionSize) {
						recommeditionSize--;
					}
				}
			}
			// With no recommended product left, both header slots go too, as in
			// removeSpecifiedCandidate.
			if (recommeditionSize == 0) {
				mList.removeAll(Collections.singleton(""));
			}
		}

		/**
		 * Must-have products are never removed here.
		 */
		public void removeSpecifiedCandidate(String appId) {
			CmsContent target = mAppIdMap.get(appId);
			if (target != null) {
				CandidateApp candidateApp = mCandidateMaps.get(target.getID());
				if (!candidateApp.isMust()) {
					removeSelection(target);
					String productId = target.getID();
					int index = mList.indexOf(productId);
					if (index != -1) {
						// Indexes up to recommeditionSize hold the first header and the
						// recommended products; when the last recommended one goes, the header at
						// index 0 is removed first and the remaining empty slot right after the
						// product.
						if (index <= recommeditionSize) {
							recommeditionSize--;
							if (recommeditionSize == 0) {
								mList.remove(0);
							}
						}
						mList.remove(productId);
						if (recommeditionSize == 0) {
							mList.remove("");
						}
					}
					mContentList.remove(target);
					// Inside the adapter this is its own notifyDataSetChanged, applied at once
					// rather than through the fragment's delayed one.
					notifyDataSetChanged();
				}
			}

		}

		@Override
		public int getItemCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder vh, int pos) {

			if (getItemViewType(pos) == RECOMMENDATIONTITLE) {
				((CardTitleViewHolder) vh).mTextViewTitle.setText(getContext().getString(R.string.subscription_staffpicks));
			} else if (getItemViewType(pos) == MORECONTENT) {
				((CardTitleViewHolder) vh).mTextViewTitle.setText(getContext().getString(R.string.subscription_morecontent));
			} else {
				// mCheckBox is a fragment field reassigned on every bind; only the local vh
				// belongs to this row.
				mCheckBox = ((CheckBox) vh.itemView.findViewById(R.id.item_check));
				if (mList != null) {
					if (mList.get(pos) != null) {
						final CmsContent content = mMap.get(mList.get(pos));
						((CardViewHolder) vh).setContent(content);
						((CardViewHolder) vh).setCheck(true);

						final CandidateApp candidateApp = mCandidateMaps.get(content.getID());
						boolean hasPicked = mContentList.contains(content);
						final boolean isMust = candidateApp.isMust();
						// Must-have rows always show checked, whether or not they are in the pick
						// list.
						mCheckBox.setChecked(isMust || hasPicked);
						// Enabled when the row is not a must-have and either it is picked, nothing
						// is picked, or picks are below the limit. With a limit of 3 and 3 picks,
						// unpicked rows lock and picked rows stay enabled so they can be
						// unchecked.
						mCheckBox.setEnabled(!(isMust || !(hasPicked || mContentList.isEmpty() || mContentList
								.size() < getPickedLimit())));

						mCheckBox.setOnCheckedChangeListener(
								new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
																 boolean isChecked) {
										// The product is read from the row view's tag, not from
										// the captured content; refreshing the whole adapter
										// afterwards applies the enable rule again to every row as
										// the limit is reached or left.
										CmsContent cmsContent = (CmsContent) vh.itemView.getTag();
										if (isChecked) {
											addSelection(cmsContent);
										} else {
											removeSelection(cmsContent);
										}
										notifyDataSetChanged();
									}
								});
					}
				}
				// Tapping a product row opens its detail page, passing the photo view along.
				vh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CmsContent cmsContent = (CmsContent) vh.itemView.getTag();
						((MainActivity) getActivity()).showDetailFragment(SubscriptionSelectFragment.this, cmsContent, v.findViewById(R.id.item_photo));
					}
				});
			}
		}

		/**
		 * Product rows return their own position, so every position is its own view type and
		 * holders are only reused for the same position.
		 */
		@Override
		public int getItemViewType(final int position) {
			int pos = position;
			if (recommeditionSize > 0 && isDefault) {
				if (pos == 0) {
					pos = RECOMMENDATIONTITLE;
				} else if (pos == (recommeditionSize + 1)) {
					pos = MORECONTENT;
				}
			}
			return pos;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			RecyclerView.ViewHolder holder = null;
			View view;
			// The i received here is a view type, and getItemViewType returns it unchanged: -1 and
			// -2 never equal 0 or recommeditionSize + 1, and a product position is never a header
			// position.
			if (getItemViewType(i) == RECOMMENDATIONTITLE || getItemViewType(i) == MORECONTENT) {
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.subscription_select_item, viewGroup, false);
				holder = new CardTitleViewHolder(view);
			} else {
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.card_view_long, viewGroup, false);
				holder = new CardViewHolder(view);

			}
			return holder;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// Clears the old listener so the setChecked call in the next bind does not fire it for
			// the wrong product.
			mCheckBox = ((CheckBox) holder.itemView.findViewById(R.id.item_check));
			if (mCheckBox != null) {
				mCheckBox.setOnCheckedChangeListener(null);
			}
			super.onViewRecycled(holder);
		}
	}

	@Override
	public String getPageName() {
		return "subscriptionPicker";
	}

	@Override
	public String getID() {
		return mPlanId;
	}

	private Handler handler = new Handler();
	private Runnable notifyDataRunnable = new Runnable() {

		@Override
		public void run() {
			if (mRecyclerView.getAdapter() != null) {
				mRecyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	};

	/**
	 * Debounce: each call cancels a pending refresh and schedules one 500 ms later, so a burst of
	 * calls gives one refresh; while the fragment is not visible, the pending refresh is dropped
	 * and none is scheduled.
	 */
	private void notifyDataSetChanged() {
		handler.removeCallbacks(notifyDataRunnable);
		if (isVisible()) {
			handler.postDelayed(notifyDataRunnable, 500);
		}
	}

	/**
	 * Shown once after buying and names the plan's total game count.
	 */
	private void showReadyDialog() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.subscription_ready_to_start_title)
				.setMessage(getString(
						R.string.subscription_ready_to_start_message, mSubAppRecord.getNumberOfGames()))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
