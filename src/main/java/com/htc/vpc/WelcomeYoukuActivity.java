/*
 * Offers to download an app package after country setup, then leads to MainActivity. onCreate sets
 * up the shared sign layout and calls requestExternalStoragePermission, which wires the install
 * button at once when write storage access is granted or not needed before Android M, and
 * otherwise asks for it; onRequestPermissionsResult wires the button whatever the answer. A click
 * checks the permission again and may ask about downloading through
 * PackageHelper.needRemindDownload. downYouku then opens MainActivity and starts the download,
 * finishing this screen when the callback reports state 4 with a file Uri. A widened skip link
 * opens MainActivity directly in the china flavor.
 */
package com.htc.vpc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.vpc.bi.BiWrapper;
import com.htc.vpc.bi.wrapper.BiOOBEData;
import com.htc.vpc.utils.IProgressStateCallback;
import com.htc.vpc.utils.PackageHelper;

public class WelcomeYoukuActivity extends AppCompatActivity {

    private static final String TAG = WelcomeYoukuActivity.class.getSimpleName();
    /**
     * Download source handed to PackageHelper.youkuDownload.
     */
    private final String mYoukuUrl = "https://vrcdn.youku.com/LiteVR-App/app-htcMobileVR-release.apk?auth_key=YOUR_AUTH_KEY";
    /**
     * Package name passed with the download, alongside the file name below.
     */
    private final String mYoukuPkgName="com.youku.vr.lite";
    private final String mYouKuFileName = "app-htcMobileVR-release.apk";
    /**
     * Request code that onRequestPermissionsResult matches to recognize the storage permission
     * answer.
     */
    private static final int REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 101;

    private TextView mWelcomeDesc;
    private ImageView mLogo;
    private Button mInstall;
    private Button mSignUp;
    private TextView mSkip;
    /**
     * Activity context used for the PackageHelper calls.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);

        mContext = this;
        mLogo = (ImageView) findViewById(R.id.logo);
        mLogo.setImageResource(R.drawable.ic_youku_vr_logo);

        mWelcomeDesc = (TextView) findViewById(R.id.welcom_desc);
        mWelcomeDesc.setText(R.string.msg_welcome_youku);

        // The layout's sign-in button is reused as the install button; it does nothing until
        // enableInstallButton sets its listener.
        mInstall = (Button) findViewById(R.id.btn_signin);
        mInstall.setText(R.string.install);

        mSignUp = (Button) findViewById(R.id.btn_signup);
        mSignUp.setVisibility(View.GONE);

        mSkip = (TextView) findViewById(R.id.skip_welcome);

        // The install listener is attached either during this call or later in
        // onRequestPermissionsResult.
        requestExternalStoragePermission();

        final TextView btnSkipWelcome = (TextView) findViewById(R.id.skip_welcome);
        if(null != btnSkipWelcome){
            // Posted so it runs after layout, when getHitRect returns the view's real bounds
            // within its parent.
            btnSkipWelcome.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    btnSkipWelcome.getHitRect(bounds);
                    // Grows the touch area by 100 pixels on every side, e.g. a hit rect of
                    // (10,20,60,40) becomes (-90,-80,160,140), which the parent then uses as a
                    // TouchDelegate.
                    bounds.left -= 100;
                    bounds.top -= 100;
                    bounds.right += 100;
                    bounds.bottom += 100;
                    TouchDelegate touchDelegate = new TouchDelegate(bounds, btnSkipWelcome);
                    if (View.class.isInstance(btnSkipWelcome.getParent())) {
                        ((View) btnSkipWelcome.getParent()).setTouchDelegate(touchDelegate);
                    }
                    btnSkipWelcome.setVisibility(View.VISIBLE);
                    btnSkipWelcome.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Skip acts only when BuildConfig.FLAVOR is "china", sending a
                            // youkuSkip event and opening MainActivity with this activity
                            // finished.
                            if (BuildConfig.FLAVOR.equals("china")) {
                                BiWrapper.send(getApplicationContext(), new BiOOBEData("youkuSkip", null));
                                moveToMainPage(true);
                                Log.d(TAG, "skip_onClick()_moveToMainPage");
                            }
                        }
                    });
                }
            });
        }
        BiWrapper.send(getApplicationContext(), new BiOOBEData("youkuCreate", null));
    }

    private void enableInstallButton() {
        PackageHelper.getInstance(mContext);
        if(null != mInstall) {
            mInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permission is checked again on each click because it can change after the
                    // button was wired; without it the click only repeats the permission request.
                    if (hasExternalStoragePermission() == true) {
                        final PackageHelper ph = PackageHelper.getInstance(mContext);
                        final int result = PackageHelper.getInstance(WelcomeYoukuActivity.this).needRemindDownload();
                        // A needRemindDownload result of 1 shows a dialog first, where continue
                        // downloads and later closes it with no download; any other result
                        // downloads at once. Both paths turn the result into the Wi-Fi-only flag
                        // with isDownloadOnlyViaWIfi.
                        if (result == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeYoukuActivity.this);
                            builder.setTitle(R.string.wifi_off);
                            builder.setMessage(R.string.wifi_dialog_remind_text);
                            builder.setPositiveButton(R.string.continue_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    boolean onlyViaWifi = ph.isDownloadOnlyViaWIfi(result);
                                    downYouku(onlyViaWifi);
                                }
                            });
                            builder.setNegativeButton(R.string.download_later, null);
                            builder.show();
                        } else {
                            boolean onlyViaWifi = ph.isDownloadOnlyViaWIfi(result);
                            downYouku(onlyViaWifi);
                        }
                    } else{
                        requestExternalStoragePermission();
                    }
                }
            });
        }
    }

    /**
     * Opens MainActivity without finishing this screen, then starts the download; this activity is
     * finished only by the download callback when state 4 arrives with a Uri.
     */
    private void downYouku(boolean isOnlyViaWifi) {
        PackageHelper ph = PackageHelper.getInstance(mContext);
        moveToMainPage(false);
        if (ph != null) {
            BiWrapper.send(getApplicationContext(), new BiOOBEData("youkuDownload", "start"));
            ph.youkuDownload(mYoukuUrl, mYouKuFileName, mYoukuPkgName, true, isOnlyViaWifi, new IProgressStateCallback() {
                @Override
                public void onStateChanged(int id, int progress, int max, Uri uri) {
                    // Only state id 4 with a non-null Uri is handled: it sends the okay event,
                    // calls promptInstall when hasInstallPermission is false, and finishes this
                    // activity. Other states are ignored here.
                    if (4 == id && uri != null) {
                        BiWrapper.send(getApplicationContext(), new BiOOBEData("youkuDownload", "okay"));
                        boolean canInstall = PackageHelper.hasInstallPermission(mContext);
                        if (!canInstall) {
                            PackageHelper.promptInstall(mContext, uri);
                        }
                        Log.d(TAG,"finish Youku Activity");
                        finish();

                    }
                }

                @Override
                public void onComplete(int id) {
                    Log.d(TAG,"package installed");
                }

                @Override
                public void onAbort(Throwable t) {
                    BiWrapper.send(getApplicationContext(), new BiOOBEData("youkuDownload", "fail"));
                }
            });
        }
    }

    private boolean hasExternalStoragePermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Below Android M the button is wired directly. On M and up a missing permission triggers a
     * runtime request, and the button is then wired from onRequestPermissionsResult instead.
     */
    private void requestExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasExternalStoragePermission()) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE_PERMISSIONS);
            } else {
                enableInstallButton();
            }
        } else {
            enableInstallButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BiWrapper.flush(getApplicationContext());
    }

    /**
     * Adds skip_statement=true and forwards the data Uri this activity was started with, if any.
     * finish is false from downYouku, whose download callback finishes this screen later, and true
     * from the skip link.
     */
    private void moveToMainPage(boolean finish) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("skip_statement", true);
        if (getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
        if(finish == true) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant and denial both end in enableInstallButton, so the button gets its listener either
        // way; a later click without the permission asks again.
        switch (requestCode) {
            case REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Log.d(TAG,"User grant WRITE_EXTERNAL_STORAGE_PERMISSIONS");

                } else {
                    // permission denied
                    Log.d(TAG,"User deny WRITE_EXTERNAL_STORAGE_PERMISSIONS");
                }
                enableInstallButton();
                break;
            }
            default:
                // Other request codes go to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
