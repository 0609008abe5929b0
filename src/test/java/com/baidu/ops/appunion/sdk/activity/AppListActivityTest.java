/*
 * Robolectric tests for AppListActivity and the JavaScript bridge object it registers on its
 * WebView under the name bd_ops_bt. Each test starts from a freshly set-up activity and fetches
 * the bridge through the shadow WebView. It then calls bridge methods directly, the way page
 * script would, and checks what follows: loaded URLs, dialogs, toasts, started activities,
 * registered receivers and download rows. TestSupport drives network state, installed packages,
 * package broadcasts and download responses; its instance is created before each test and stopped
 * after it.
 */
package com.baidu.ops.appunion.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebViewClient;

import com.baidu.ops.appunion.sdk.TestSupport;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;
import com.baidu.ops.appunion.sdk.download.DownloadState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * Only appJson and checkDownload use this instance; the other TestSupport helpers are called
     * statically.
     */
    private TestSupport support;
    /**
     * Kept so a test can move the activity through its lifecycle, for example destroy() to check
     * that the package receiver is unregistered.
     */
    private ActivityController<AppListActivity> controller;
    private AppListActivity activity;
    /**
     * Bridge methods are called on the test thread, not from page script, so their results can be
     * asserted directly.
     */
    private ListJavascriptBridge page;
    private Application app;

    @Before
    public void setUp() throws Exception {
        support = new TestSupport();
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the WebView has already been given its URL and
        // the receiver is registered before any test body runs.
        controller = Robolectric.buildActivity(AppListActivity.class).setup();
        activity = controller.get();
        // The cast fails at once if the object registered as bd_ops_bt is not a
        // ListJavascriptBridge.
        page = (ListJavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("bd_ops_bt");
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so TestSupport state is stopped after every test.
        support.stop();
    }

    @Test
    public void opensListPageWithBridgeLoadingDialogAndPackageReceiver() {
        assertEquals(DownloadConfig.APP_LIST_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity, page.activity);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The shadow WebView loads no real page, so the client's page callbacks are invoked by
        // hand to drive the dialog.
        client.onPageStarted(activity.webView, DownloadConfig.APP_LIST_URL, null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在加载...", shadowOf(dialog).getMessage().toString());
        // A second page start with another URL must reuse the dialog already showing rather than
        // open a second one.
        client.onPageStarted(activity.webView, DownloadConfig.APP_LIST_URL + "?redirected", null);
        assertSame("a redirect keeps the one dialog", dialog, ShadowDialog.getLatestDialog());
        client.onPageFinished(activity.webView, DownloadConfig.APP_LIST_URL);
        assertFalse(dialog.isShowing());

        // A URL that begins with the list URL returns false and stays in the WebView; a foreign
        // URL returns true and is handed to a new activity that carries the URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, DownloadConfig.APP_LIST_URL + "?page=2"));
        assertTrue("other sites open outside the bridge", client.shouldOverrideUrlLoading(activity.webView, "http://other.example/x"));
        assertEquals("http://other.example/x", shadowOf(app).getNextStartedActivity().getDataString());

        // A package-added receiver exists while the activity lives, and destroy() removes it.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a"))).isEmpty());
        controller.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a"))).isEmpty());
    }

    @Test
    public void getParamsGivesKeySecretLauncherAppsAndListAction() throws Exception {
        // This package is installed without a launcher entry, so it must be left out of
        // package_name.
        TestSupport.installApp("com.no.launcher", false);
        // This page checks parameters against its own salt; the banner tests pass a different one.
        TestSupport.checkParams(page.getParams(), "YOUR_SECRET_SALT");
        String packages = new JSONObject(page.getParams()).getString("package_name");
        // com.demo.app is not installed in this test, so it must come from the state TestSupport
        // sets up.
        assertTrue(packages, packages.contains("com.demo.app"));
        assertFalse(packages, packages.contains("com.no.launcher"));
    }

    @Test
    public void getFbParamsTellsNetworkTypeBySubtype() throws Exception {
        // Each row holds the connectivity type, the subtype, the type name and the expected
        // network_type: WIFI gives WF, LTE gives 4G, UMTS gives 3G and EDGE gives 2G. The last row
        // has a null name, the same setting used for offline elsewhere, and expects an empty
        // string.
        Object[][] cases = {{ConnectivityManager.TYPE_WIFI, 0, "WIFI", "WF"}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "4G"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "MOBILE", "3G"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "MOBILE", "2G"}, {0, 0, null, ""}};
        for (Object[] c : cases) {
            TestSupport.setNetwork((Integer) c[0], (Integer) c[1], (String) c[2]);
            assertEquals(c[3], new JSONObject(page.getFbParams()).getString("network_type"));
        }
        // This runs after the loop, so the network is still in the offline case; os and
        // mobile_model must not depend on it.
        JSONObject fb = new JSONObject(page.getFbParams());
        assertEquals("Android", fb.getString("os"));
        assertEquals(Build.MODEL, fb.getString("mobile_model"));
    }

    @Test
    public void getInstalledKeyKeepsInstalledLauncherApps() {
        TestSupport.installApp("com.demo.app", true);
        TestSupport.installApp("com.no.launcher", false);
        // Only k1 survives: k2's package has no launcher entry, and k3's package is not installed.
        assertEquals("[\"k1\"]", page.getInstalledKey("[{\"app_package\":\"com.demo.app\",\"app_key\":\"k1\"},"
                + "{\"app_package\":\"com.no.launcher\",\"app_key\":\"k2\"},{\"app_package\":\"com.absent\",\"app_key\":\"k3\"}]"));
        // Input that is not JSON gives an empty array rather than an exception.
        assertEquals("[]", page.getInstalledKey("not json"));
    }

    @Test
    public void startDownloadBillsFetchesRecordsAndOpensInstaller() throws Exception {
        // The method reference lets the same download check serve both this page and the banner
        // view.
        support.checkDownload(activity, page::startDownload, "YOUR_SECRET_SALT");
    }

    @Test
    public void startDownloadOfflineOrOnServerErrorInstallsNothing() throws Exception {
        // Offline, startDownload shows the network-error toast and creates no download row.
        TestSupport.setNetwork(0, 0, null);
        page.startDownload(support.appJson("/file"));
        assertEquals("网络异常，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.row(activity, "com.demo.app"));

        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        page.startDownload(support.appJson("/error"));
        // The download runs off the test thread, so the test polls until the row reaches FAILED;
        // column 2 of the row then holds text containing the 500 status.
        TestSupport.await(() -> TestSupport.state(TestSupport.row(activity, "com.demo.app")) == DownloadState.FAILED);
        assertTrue(TestSupport.row(activity, "com.demo.app")[2].contains("500"));
        // Idling the main looper lets any posted installer launch run before the test asserts that
        // none started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openAppStartsLaunchActivityOfInstalledAppOnly() {
        // An absent package starts nothing; an installed one starts the launch activity that
        // installApp gave it.
        page.openApp("{\"app_package\":\"com.absent\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        TestSupport.installApp("com.demo.app", true);
        page.openApp("{\"app_package\":\"com.demo.app\"}");
        assertEquals("com.demo.app.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goBackAndBackKeyFinish() {
        // The first activity is finishing after goBack, so the back key is checked on a second
        // activity.
        page.goBack();
        assertTrue(activity.isFinishing());
        AppListActivity other = Robolectric.buildActivity(AppListActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void packageChangeOfDownloadedAppTellsPage() throws Exception {
        support.checkDownload(activity, page::startDownload, "YOUR_SECRET_SALT");
        TestSupport.packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.demo.app");
        // The package-added event for the downloaded app makes the page run downCheck with
        // download_result 1 and the app_key from the download record; removal reports 0.
        assertEquals("javascript:downCheck('{\"download_result\":1,\"app_key\":\"key1\"}')", shadowOf(activity.webView).getLastLoadedUrl());
        TestSupport.packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.demo.app");
        assertEquals("javascript:downCheck('{\"download_result\":0,\"app_key\":\"key1\"}')", shadowOf(activity.webView).getLastLoadedUrl());
        TestSupport.packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.other");
        // The result for a package that was never downloaded is checked only for a 0 in the last
        // loaded URL.
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("\"download_result\":0"));
    }
}
