/*
 * Runs the welcome step: sign-in, sign-up and skip controls, a policy line with the country code
 * filled in, a contact permission request and an update check. Once the user is known to be signed
 * in, it shows a loading dialog and asks the account facade for the user's country settings. That
 * can happen because the user was already signed in, because the account listener reports success,
 * or after the permission result. Success stores those settings and moves to WelcomeYoukuActivity
 * on China builds or MainActivity otherwise, while a not-created failure leads to
 * WelcomeCountryActivity. Each forward move first marks the welcome step done, and the account
 * listener lives from onCreate to onDestroy.
 */
package com.htc.vpc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.htc.vpc.account.ICountrySettingsCallback;
import com.htc.vpc.account.models.UserCountrySettings;
import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.wrapper.BiOOBEData;
import com.htc.vpc.common.VpcConfigs;
import com.htc.vpc.connect.RequestManager;
import com.htc.vpc.connect.RequestOptions;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AbsAccountStatusListener;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.AddAccountResult;
import com.htc.vpc.ui.widget.LoadingProgressDialog;
import com.htc.vpc.utils.UpdateUtil;
import com.htc.vr.bilog.BiLogger;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    private Context mAppContext;
    private LoadingProgressDialog mLoadingProgressDialog;
    TextView btnSkipWelcome;
    private HtcAccountListener mListener = new HtcAccountListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAppContext = getApplicationContext();
        // The creation event is sent before super.onCreate, using the application context fetched
        // just above.
        BiWrapper.send(mAppContext, new BiOOBEData("create", null));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);

        // The listener receives the outcome of sign-in flows started by signIn() and stays
        // registered until onDestroy removes it.
        getAccountFacade().setAccountStatusListener(mListener);
        mLoadingProgressDialog = new LoadingProgressDialog(getThisActivity());

        // sign in button
        Button btnSignIn = (Button) findViewById(R.id.btn_signin);
        if (btnSignIn != null) {
            btnSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BiWrapper.send(mAppContext, new BiOOBEData("signIn", "start"));
                    // A user who is not signed in goes to the sign-in flow, whose result arrives
                    // at HtcAccountListener; one already signed in goes straight to the country
                    // check.
                    if (!getAccountFacade().hasSignedIn(getThisActivity())) {
                        signIn();
                    } else {
                        BiWrapper.send(mAppContext, new BiOOBEData("signIn", "okay"));
                        mLoadingProgressDialog.show(getResources().getString(R.string.loading));
                        isCountryRegistered();
                    }
                }
            });
        }

        // sign up button
        Button btnSignUp = (Button) findViewById(R.id.btn_signup);
        if (btnSignUp != null) {
            btnSignUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BiWrapper.send(mAppContext, new BiOOBEData("signUp", null));
                    signUp();
                }
            });
        }

        // policy info
        TextView tvPolicy = (TextView) findViewById(R.id.welcome_policy);
        if (tvPolicy != null) {
            // The country code is put in by plain text replacement of the %1$s marker, then the
            // string is parsed as HTML and given LinkMovementMethod so its links respond to taps.
            String welPolicy = getString(R.string.msg_welcome_policy)
                    .replace("%1$s", VpcConfigs.getCountryCode(this));
            tvPolicy.setText(Html.fromHtml(welPolicy));
            tvPolicy.setVisibility(View.VISIBLE);
            tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final Context application = getApplicationContext();
        btnSkipWelcome = (TextView) findViewById(R.id.skip_welcome);

        if (btnSkipWelcome != null) {
            // Without contact permission it is requested first and the signed-in check waits for
            // onRequestPermissionsResult; with permission, a signed-in user goes straight to the
            // country check.
            if(!hasContactPermission())
                requestContactPermission();
            else
            {
                boolean bSignedIn = getAccountFacade().hasSignedIn(getThisActivity());
                if(bSignedIn){
                    mLoadingProgressDialog.show(getResources().getString(R.string.loading));
                    isCountryRegistered();
                }
            }

            btnSkipWelcome.setAllCaps(true);
            // Posting defers this work until after layout, when getHitRect returns the button's
            // real bounds.
            btnSkipWelcome.post(new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    btnSkipWelcome.getHitRect(delegateArea);
                    // The tap area grows by 100 pixels on each side, so a 120 by 40 hit rect
                    // becomes 320 by 240; the rect is in parent coordinates, which is why the
                    // delegate is set on the parent.
                    delegateArea.left -= 100;
                    delegateArea.top -= 100;
                    delegateArea.right += 100;
                    delegateArea.bottom += 100;
                    TouchDelegate touchDelegate = new TouchDelegate(delegateArea, btnSkipWelcome);
                    if (View.class.isInstance(btnSkipWelcome.getParent()))
                        ((View) btnSkipWelcome.getParent()).setTouchDelegate(touchDelegate);

                    btnSkipWelcome.setVisibility(getAccountFacade().hasSignedIn(getThisActivity())?View.GONE:View.VISIBLE);
                    // skip button
                    btnSkipWelcome.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored once the user is signed in.
                            if (!getAccountFacade().hasSignedIn(getThisActivity())) {
                                BiWrapper.send(mAppContext, new BiOOBEData("skip", null));

                                AccountFacade account = (AccountFacade) FacadeManager.get(application, 0);
                                boolean bSignedIn = account.hasSignedIn(application);
                                if (bSignedIn) {
                                    mLoadingProgressDialog.show(getResources().getString(R.string.loading));
                                    isCountryRegistered();
                                } else
                                    moveToNextPage(VpcConfigs.isChinaBuild() ? WelcomeYoukuActivity.class : MainActivity.class);
                            }
                        }
                    });
                }
            });
        }

        UpdateUtil.getInstance(this).setCheckInWelcome(true);
        UpdateUtil.getInstance(this).checkUpdate(this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The skip button's visibility is refreshed whether or not permission was granted;
            // only a grant for a signed-in user continues to the country check, otherwise the user
            // stays on this screen.
            case 112: {
                if(btnSkipWelcome != null)
                    btnSkipWelcome.setVisibility(getAccountFacade().hasSignedIn(getThisActivity())?View.GONE:View.VISIBLE);

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    boolean bSignedIn = getAccountFacade().hasSignedIn(getThisActivity());
                    if (bSignedIn) {
                        mLoadingProgressDialog.show(getResources().getString(R.string.loading));
                        isCountryRegistered();
                    }
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAccountFacade().removeAccountStatusListener(mListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BI events from this screen are flushed each time it leaves the foreground.
        BiWrapper.flush(mAppContext);
    }

    /**
     * Despite the name it returns nothing: it starts a high-priority asynchronous country lookup
     * and routes from the callback, dismissing the loading dialog that every caller shows first in
     * both outcomes.
     */
    private void isCountryRegistered() {
        final Context context = getApplicationContext();
        RequestOptions options = RequestManager.createOptions(TAG, RequestOptions.Priority.High);
        getAccountFacade().checkUserCountry(options, new ICountrySettingsCallback() {
            @Override
            public void onSuccess(UserCountrySettings countrySettings) {
                Log.d(TAG, "isCountryRegistered Registered Country Code");
                mLoadingProgressDialog.dismiss();
                VpcConfigs.updateCountrySettings(context, countrySettings);
                if(VpcConfigs.isChinaBuild())
                    moveToNextPage(WelcomeYoukuActivity.class);
                else
                    moveToNextPage(MainActivity.class);
            }

            @Override
            public void onFailure(UserCountrySettings userCountrySettings, boolean isNotCreatedError) {
                Log.d(TAG, "isCountryRegistered not Registered Country Code");
                mLoadingProgressDialog.dismiss();
                // Any other failure leaves the user on this screen with the dialog closed, able to
                // try again.
                if (isNotCreatedError)
                    moveToNextPage(WelcomeCountryActivity.class);
            }
        });
    }

    private void moveToNextPage(Class target) {
        // Every forward exit from this screen records the welcome step as done before starting the
        // target.
        setupWelcomeStatus(true);
        moveToTargetActivity(target);
    }

    private class HtcAccountListener extends AbsAccountStatusListener {
        @Override
        public void signInSuccessfully(AddAccountResult result) {
            // A successful sign-in marks the BI logger as logged in, logs the okay event, and
            // continues to the country check just as an already signed-in user does.
            BiLogger.setAccountLogin(true);
            BiWrapper.send(mAppContext, new BiOOBEData("signIn", "okay"));
            mLoadingProgressDialog.show(getResources().getString(R.string.loading));
            isCountryRegistered();
        }

        @Override
        public void cancelSignIn() {
            // Cancelling only logs, so the user stays on this screen with its buttons still
            // available.
            Log.d(TAG, "[cancelSignIn] Sign In request has been canceled");
            BiWrapper.send(mAppContext, new BiOOBEData("signIn", "cancel"));
        }
    }
}
