/*
 * Robolectric test that follows an owned mobile app through download, install, open, uninstall and
 * update on its detail page, using the platform's test doubles. The activity manager is told the
 * store is the front task, and the download manager records each request. The install helper
 * registers a package with a given version and a launcher activity, then broadcasts package-added.
 * The page's main button is tracked from Download through Install and Open to Update, while the
 * negative button asks the system to uninstall. button reads the page's buttons only after idling
 * past their debounced refresh.
 */
package com.htc.vpc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.testing.StoreStub;
import com.htc.vpc.ui.fragment.DetailPageFragment;
import com.htc.vpc.ui.widget.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** An owned mobile app is downloaded, offered for install, then opened, updated and uninstalled from its page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndInstallTest {

    @Test
    public void anOwnedAppDownloadsInstallsAndOffersOpenUpdateAndUninstall() {
        StoreStub.use("player@store.example");
        StoreStub.own("player@store.example", "MVR1");
        MainActivity main = HomeTest.startHome();
        StoreStub.signIn(main);
        // The store is the task in front, as the platform reports it.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        // Only topActivity is filled in; a single-entry task list is enough to report which app is
        // in front.
        front.topActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(front));
        // The dummy request enqueued below takes index 0, so the app's own download is request 1,
        // matching the id in the completion broadcast.
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The platform's download ids start at 1; the test double's at 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://assets.store.example/unused")));

        // Mobile apps are listed where a plan names them: the staff picks banner.
        ViewGroup bannerSlot = main.findViewById(R.id.banner_container);
        // All five banner pages must be loaded; page 4 is the staff picks banner that lists the
        // mobile app.
        StoreStub.await(() -> bannerSlot.getChildCount() == 1 && ((BannerView) bannerSlot.getChildAt(0)).getAdapter() != null
                && ((BannerView) bannerSlot.getChildAt(0)).getAdapter().getCount() == 5);
        BannerView banner = (BannerView) bannerSlot.getChildAt(0);
        ((View) banner.getAdapter().instantiateItem(banner, 4)).performClick();
        View root = main.findViewById(R.id.root_container);
        StoreStub.await(() -> {
            // The whole root is laid out on every poll, since the plan's rows only exist as views
            // after layout.
            ListAndFilterTest.layout(root);
            return HomeTest.findText(root, "Cardboard Coaster") != null;
        });
        View card = HomeTest.findText(root, "Cardboard Coaster");
        // Climbs to the view that is a direct child of the RecyclerView, because the whole row,
        // not the title text, takes the click.
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        card.performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);
        // Download is expected because the app is owned but not installed yet.
        StoreStub.await(() -> button(main, R.id.positive_btn) != null
                && main.getString(R.string.download).contentEquals(button(main, R.id.positive_btn).getText()));

        button(main, R.id.positive_btn).performClick();
        // Two requests means the dummy one plus the app's download.
        StoreStub.await(() -> shadowOf(downloads).getRequestCount() == 2);
        // Index 1 is the app's request; its address must end in the app's APK file name.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(1));
        assertTrue(request.getUri().toString().endsWith("/download/app-cardboard-coaster.apk"));

        // Done: the installer is asked through the FileProvider, and the page offers Install.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The status is set before the broadcast so the completion handler sees a successful
        // download for id 1.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        StoreStub.await(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // 34 characters is the length of the content scheme plus the FileProvider authority, so
        // only the authority is pinned and the file path is ignored.
        assertEquals("content://com.htc.vpc.fileprovider", installer.getData().toString().substring(0, 34));
        StoreStub.await(() -> main.getString(R.string.install).contentEquals(button(main, R.id.positive_btn).getText()));

        // Installed: Open starts it; Uninstall asks the system.
        install(main, 2);
        // After install with version 2, the page is expected to offer Open.
        StoreStub.await(() -> main.getString(R.string.open).contentEquals(button(main, R.id.positive_btn).getText()));
        button(main, R.id.positive_btn).performClick();
        // Open starts the launcher activity that install registered for the package.
        assertEquals("com.example.coaster", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        button(main, R.id.negative_btn).performClick();
        // Uninstall is started through the application, so its intent is read from the
        // application's shadow.
        Intent uninstall = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.coaster", uninstall.getDataString());

        // An older version installed: the update service reports the newer one, and the page offers Update.
        install(main, 1);
        // Version 1 is now installed; leaving and reopening the row lets the page load again and
        // offer Update.
        main.onBackPressed();
        StoreStub.await(() -> !(HomeTest.top(main) instanceof DetailPageFragment));
        View again = HomeTest.findText(main.findViewById(R.id.root_container), "Cardboard Coaster");
        while (!(again.getParent() instanceof RecyclerView)) {
            again = (View) again.getParent();
        }
        again.performClick();
        StoreStub.await(() -> HomeTest.top(main) instanceof DetailPageFragment && HomeTest.top(main).getView() != null);
        StoreStub.await(() -> button(main, R.id.positive_btn) != null
                && main.getString(R.string.update).contentEquals(button(main, R.id.positive_btn).getText()));
    }

    private static void install(MainActivity main, int versionCode) {
        // Builds a minimal PackageInfo carrying only the package name, version code and
        // application info, then registers it with the package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.coaster";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
        // A launcher activity named after the package plus ".Main", with a MAIN and LAUNCHER
        // filter, lets the page resolve a launch intent for the package.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // The package-added broadcast and the idle let the page react to the install before the
        // caller checks the button.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the detail page, after its debounced refresh (half a second) has run. */
    private static Button button(MainActivity main, int id) {
        // Idles 600 ms so the half-second debounced refresh has run before the button is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        return (Button) DetailTest.detailView(main, id);
    }
}
