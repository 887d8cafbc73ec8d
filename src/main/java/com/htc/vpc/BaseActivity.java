package com.htc.vpc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.htc.vpc.common.VpcApplication;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.account.AccountFacade;
import com.htc.vpc.facade.account.AddAccountResult;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.dgm.DgmFacade;
import com.htc.vpc.facade.payment.PaymentFacade;
import com.htc.vpc.facade.promotion.PromotionFacade;
import com.htc.vpc.facade.social.SocialFacade;

import java.io.File;

/**
 * This class is used to provide basic functions like permission request,
 * welcome pages showing, and interactions with facade objects
 */
public class BaseActivity extends AppCompatActivity {

    private final static String TAG = BaseActivity.class.getSimpleName();

    protected static final int REQUEST_PERMISSION = 112;
    public static Activity FOREGROUND_ACTIVITY = null;

    private boolean isSigningUp = false;
    private static final int REQUEST_NETWORKRATE = 100;
    public static final String WELCOME_PREFERENCE = "welcome_preference";
    public static final String WELCOME_DONE = "welcome_done";
    public static final String STATEMENT_PREFERENCE = "statement_preference";
    public static final String STATEMENT_DONE = "statement_done";
    public static final String SKIP_STATEMENT = "skip_statement";

    /**
     * Request code of starting account recovery activity
     */
    public static final int REQUEST_HANDLE_GET_TOKEN_ERROR = 27154;
    public static final String ORIGIN_PATH = "/system/priv-app/Viveport_Inst_S/Viveport_Inst_S.apk";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure if user need to see welcomePage or statement
        // If needShowStatement is true, let BaseActivity start StatementActivity directly.
        // If needShowWelcome is true, let BaseActivity start WelcomeActivity directly.
        // Call VpcApplication.init when user do not need to see welcomePage.
        if (needShowStatement()) {
            Intent intent = new Intent(this, StatementActivity.class);
            // Forwards the launching intent's data URI so the redirected screen can still act on
            // it.
            if (getIntent() != null && getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            startActivitySafely(intent);
            // Finished after redirecting so this activity does not stay in the back stack behind
            // the new screen.
            finish();
        } else if (needShowWelcome()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            if (getIntent() != null && getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            startActivitySafely(intent);
            finish();
        } else {
            ((VpcApplication) getApplicationContext()).init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected Activity getThisActivity() {
        return this;
    }

    /**
     * Provide getter to get AccountFacade
     *
     * @return A AccountFacade instance
     */
    protected AccountFacade getAccountFacade() {
        // Each facade getter uses a fixed index from 0 to 5. The cast must match the type
        // FacadeManager.get returns for that index, or a ClassCastException is thrown.
        return (AccountFacade) FacadeManager.get(this, 0);
    }

    /**
     * Provide getter to get CmsFacade
     *
     * @return A CmsFacade instance
     */
    protected CmsFacade getCmsFacade() {
        return (CmsFacade) FacadeManager.get(this, 1);
    }

    /**
     * Provide getter to get PaymentFacade
     *
     * @return A PaymentFacade instance
     */
    protected PaymentFacade getPaymentFacade() {
        return (PaymentFacade) FacadeManager.get(this, 2);
    }

    /**
     * Provide getter to get DgmFacade
     *
     * @return A DgmFacade instance
     */
    protected DgmFacade getDgmFacade() {
        return (DgmFacade) FacadeManager.get(this, 3);
    }

    /**
     * Provide getter to get PromotionFacade
     *
     * @return A PromotionFacade instance
     */
    protected PromotionFacade getPromotionFacade() {
        return (PromotionFacade) FacadeManager.get(this, 4);
    }

    /**
     * Provide getter to get SocialFacade
     *
     * @return A SocialFacade instance
     */
    protected SocialFacade getSocialFacade() {
        return (SocialFacade) FacadeManager.get(this, 5);
    }

    /**
     * Check if WelcomePage is needed to be shown
     * This method will use SharedPreferences to check whether user completed the welcome page
     *
     * @return True if WelcomePage is needed to be shown. Otherwise, false.
     */
    protected boolean needShowWelcome() {
        SharedPreferences welcomePref = getSharedPreferences(WELCOME_PREFERENCE, Context.MODE_PRIVATE);
        Log.d(TAG, "setupWelcomeStatus_get0");
        boolean isWelcomeDone = welcomePref.getBoolean(WELCOME_DONE, false);
        // WelcomeActivity is excluded because otherwise its own onCreate would redirect it to
        // itself again and again.
        return !(isWelcomeDone || this instanceof WelcomeActivity);
    }

    /**
     * Check if StatementPage is needed to be shown
     *
     * @return Always false; the statement page is not shown.
     */
    protected boolean needShowStatement() {
        return false;
    }


    private boolean isGenericOrigin(){
        boolean result = false;

        File f = new File(ORIGIN_PATH);
        if(f != null && f.exists()){
            PackageInfo pi = getPackageManager().getPackageArchiveInfo(ORIGIN_PATH, PackageManager.GET_META_DATA);
            Bundle data = pi.applicationInfo.metaData;
            if(data != null){
                String buildtype = data.getString("build");
                if(buildtype != null && buildtype.equals("generic")){
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Manually set up welcome status to true or false
     * This method will backup welcome status with SharedPreferences
     */
    protected void setupWelcomeStatus(boolean status) {
        SharedPreferences welcomePref = getSharedPreferences(WELCOME_PREFERENCE, Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so needShowWelcome sees the new value right away.
        welcomePref.edit().putBoolean(WELCOME_DONE, status).apply();
        Log.d(TAG, "setupWelcomeStatus_put0");
    }

    /**
     * Start an activity with the given intent
     * This method will startActivity in a safe manner
     *
     * @return True if startActivity successfully. Otherwise, false.
     */
    protected boolean startActivitySafely(Intent intent) {
        // Any exception from startActivity, such as ActivityNotFoundException, is logged and
        // turned into false. Callers in this class ignore the returned value.
        boolean result = true;
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "startActivitySafely_fail", e);
            result = false;
        }
        return result;
    }

    /**
     * Manually call setupAuthTokenAndAccountID for given AddAccountResult object
     * This method will try to call AccountFacade.setupAuthTokenAndAccountID
     *
     * @param results A AddAccountResult reference to setup
     */
    protected void setupAuthTokenAndAccountID(AddAccountResult results) {
        getAccountFacade().setupAuthTokenAndAccountID(BaseActivity.this, results);
    }

    /**
     * Manually call clearAuthTokenAndAccountID
     * This method will try to call AccountFacade.clearAuthTokenAndAccountID
     */
    protected void clearAuthTokenAndAccountID() {
        getAccountFacade().clearAuthTokenAndAccountID(BaseActivity.this);
    }


    /**
     * Start a sign in flow.
     * The contacts permission is requested first if it has not been granted.
     */
    public void signIn() {
        if (!hasContactPermission()) {
            requestContactPermission();
        } else {
            getAccountFacade().signIn(BaseActivity.this);
        }
    }

    /**
     * Start a sign out flow.
     */
    protected void signOut() {
        getAccountFacade().signOut(BaseActivity.this, getFragmentManager());
    }

    /**
     * Start a sign up process.
     */
    protected void signUp() {
        if (!hasContactPermission()) {
            // Remembered so that onRequestPermissionsResult resumes sign-up instead of sign-in
            // once the permission is granted.
            isSigningUp = true;
            requestContactPermission();
        } else {
            getAccountFacade().signUp(BaseActivity.this);
        }
    }

    protected boolean hasContactPermission() {
        final int hasContactPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
        return hasContactPermission == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestContactPermission() {
        // Always uses REQUEST_PERMISSION. That code is what sends the answer to the sign-in or
        // sign-up branch in onRequestPermissionsResult.
        requestNeededPermissions(getThisActivity(), new String[]{android.Manifest.permission.GET_ACCOUNTS});
    }


    private void showContactExplanation() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.permission_contact_prompt))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestContactPermission();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isSigningUp = false;
                    }
                })
                .create()
                .show();
    }

    private void requestNeededPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FOREGROUND_ACTIVITY is non-null only while a BaseActivity is between onResume and
        // onPause. Code elsewhere can read it to find the visible screen.
        FOREGROUND_ACTIVITY = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FOREGROUND_ACTIVITY = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // An empty grantResults means the request was interrupted. Only index 0 is checked
                // because each request asks for exactly one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isSigningUp) {
                        isSigningUp = false;
                        getAccountFacade().signUp(BaseActivity.this);
                    } else {
                        // Any grant that was not started by signUp continues as sign-in.
                        getAccountFacade().signIn(BaseActivity.this);
                    }
                } else {
                    isSigningUp = false;
                    if (grantResults.length > 0) {
                        Log.d(TAG, "Permission [" + permissions[0] + "] does not granted");
                    } else {
                        Log.d(TAG, "grantResults.length=" + grantResults.length + ", may be canceled?");
                    }

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    protected void moveToTargetActivity(Class<?> cls) {
        Intent target = new Intent(this, cls);
        // The target receives a boolean extra set to true under the WELCOME_PREFERENCE key, and
        // the same data URI forwarding as in onCreate.
        target.putExtra(BaseActivity.WELCOME_PREFERENCE, true);
        if (getIntent() != null && getIntent().getData() != null) {
            target.setData(getIntent().getData());
        }
        startActivitySafely(target);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result other than RESULT_OK, including custom result codes, shows the failure
        // message.
        if (requestCode == REQUEST_HANDLE_GET_TOKEN_ERROR) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, getString(R.string.msg_account_recovery_success), Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.msg_account_recovery_fail), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.msg_account_recovery_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
