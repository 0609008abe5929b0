/*
 * Robolectric tests for BaiduBanner, a view whose switcher (viewSwitcher) holds a BaiduBannerView
 * as its first child. That child owns the WebView and is itself registered as the bd_ops_bt
 * bridge. Each test hosts a new banner in a plain Activity and drives it through attach, detach,
 * window visibility and rotation. Bridge methods on the child view are called directly, as page
 * script would call them. The tests check visibility, receiver counts, handler messages, switcher
 * animations, loaded URLs and started activities, while TestSupport supplies network state,
 * packages and downloads.
 */
package com.baidu.ops.appunion.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import com.baidu.ops.appunion.sdk.TestSupport;
import com.baidu.ops.appunion.sdk.download.DownloadConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaiduBannerTest {
    private TestSupport support;
    private Application app;
    private ActivityController<Activity> controller;
    /**
     * A plain Activity is enough, because the banner is an ordinary view that needs only a context
     * and a window to attach to.
     */
    private Activity activity;
    private BaiduBanner banner;
    private BaiduBannerView bannerView;

    @Before
    public void setUp() throws Exception {
        support = new TestSupport();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        banner = new BaiduBanner(activity);
        // Child 0 of the switcher is the bridge view; the cast fails if another view type sits
        // there.
        bannerView = (BaiduBannerView) banner.viewSwitcher.getChildAt(0);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void newBannerIsHiddenAndLoadsBannerPageWithBridge() {
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, new BaiduBanner(activity, null).getVisibility());
        assertEquals(DownloadConfig.BANNER_URL, shadowOf(bannerView.webView).getLastLoadedUrl());
        // Unlike the list page, the view itself is the bridge object, not a separate helper.
        assertSame(bannerView, shadowOf(bannerView.webView).getJavascriptInterface("bd_ops_bt"));

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a"));
        // The baseline already counts this banner's receiver, since it registers before being
        // attached. Detaching drops the count by one, reattaching restores it, and destroying the
        // activity detaches the banner again.
        int registered = shadowOf(app).getReceiversForIntent(added).size();
        activity.setContentView(banner);
        ((ViewGroup) banner.getParent()).removeView(banner);
        assertEquals("a detached banner lets its package receiver go", registered - 1, shadowOf(app).getReceiversForIntent(added).size());
        activity.setContentView(banner);
        assertEquals(registered, shadowOf(app).getReceiversForIntent(added).size());
        controller.destroy();
        assertEquals(registered - 1, shadowOf(app).getReceiversForIntent(added).size());
    }

    @Test
    public void pageShowsAndClosesBannerFromBridgeThread() throws Exception {
        // showBanner and goBack are called from other threads, as bridge calls are. Each thread is
        // joined and the main looper idled, so the posted visibility change has run before the
        // assert.
        Thread show = new Thread(bannerView::showBanner);
        show.start();
        show.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        Thread close = new Thread(bannerView::goBack);
        close.start();
        close.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void rotatesWhileWindowVisible() {
        Intent configChanged = new Intent(Intent.ACTION_CONFIGURATION_CHANGED);
        // Becoming visible must register one configuration-change receiver and queue message 1001.
        // Idling runs that message, which queues itself again 1234 ms ahead; the next scheduled
        // time minus now gives exactly 1234.
        banner.setBannerInterval(1234);
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(1, shadowOf(app).getReceiversForIntent(configChanged).size());
        assertTrue(banner.handler.hasMessages(1001));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("sent again after the interval", banner.handler.hasMessages(1001));
        assertEquals(1234, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - android.os.SystemClock.uptimeMillis());
        banner.stopRotation();
        assertFalse(banner.handler.hasMessages(1001));

        // Rotation is restarted so that going INVISIBLE is shown to remove both the message and
        // the receiver.
        banner.startRotation();
        banner.dispatchWindowVisibilityChanged(View.INVISIBLE);
        assertFalse(banner.handler.hasMessages(1001));
        assertTrue(shadowOf(app).getReceiversForIntent(configChanged).isEmpty());
    }

    @Test
    public void animationTypesSetSwitcherAnimations() {
        banner.setAnimationType(AnimationType.ANIMATION_FADE);
        // At time zero the fade-in starts at alpha 0 and the fade-out at alpha 1.
        assertEquals(0f, start(banner.viewSwitcher.getInAnimation()).getAlpha(), 0.001f);
        assertEquals(1f, start(banner.viewSwitcher.getOutAnimation()).getAlpha(), 0.001f);

        banner.setAnimationType(AnimationType.ANIMATION_HYPERSPACE);
        assertEquals(3, ((AnimationSet) banner.viewSwitcher.getInAnimation()).getAnimations().size());
        assertEquals(3, ((AnimationSet) banner.viewSwitcher.getOutAnimation()).getAnimations().size());

        banner.setAnimationType(AnimationType.ANIMATION_PUSHLEFT);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Push-left starts the incoming view one full display width to the right; push-up starts
        // it one banner height down, so that height must be above zero for the check to mean
        // anything.
        assertEquals(width, translation(start(banner.viewSwitcher.getInAnimation()))[Matrix.MTRANS_X], 0.001f);

        banner.setAnimationType(AnimationType.ANIMATION_PUSHUP);
        assertTrue(bannerView.getBannerHeight() > 0);
        assertEquals(bannerView.getBannerHeight(), translation(start(banner.viewSwitcher.getInAnimation()))[Matrix.MTRANS_Y], 0.001f);
    }

    /**
     * Initializes with 100-pixel view and parent sizes, starts at time 0 and samples at time 0,
     * giving the first frame. The push checks expect the display width and banner height, which do
     * not depend on these sizes.
     */
    private static Transformation start(Animation animation) {
        animation.initialize(100, 100, 100, 100);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(0, transformation);
        return transformation;
    }

    /**
     * Unpacks the 3x3 matrix into nine values so that MTRANS_X and MTRANS_Y can index the
     * translation.
     */
    private static float[] translation(Transformation transformation) {
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values;
    }

    @Test
    public void bridgeAnswersParamsInstalledKeysAndOpensApps() throws Exception {
        // The banner page checks parameters against its own salt; only k1 is kept because
        // com.absent is not installed.
        TestSupport.checkParams(bannerView.getParams(), "SECRET_SALT_PLACEHOLDER");
        assertEquals("[\"k1\"]", bannerView.getInstalledKey("[{\"app_package\":\"com.demo.app\",\"app_key\":\"k1\"},"
                + "{\"app_package\":\"com.absent\",\"app_key\":\"k2\"}]"));
        bannerView.openApp("{\"app_package\":\"com.absent\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        bannerView.openApp("{\"app_package\":\"com.demo.app\"}");
        assertEquals("com.demo.app.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startDownloadBillsFetchesRecordsAndOpensInstallerButNotOffline() throws Exception {
        support.checkDownload(activity, bannerView::startDownload, "SECRET_SALT_PLACEHOLDER");
        TestSupport.setNetwork(0, 0, null);
        bannerView.startDownload(support.appJson("/file"));
        // Even after a successful download, going offline makes the next startDownload show the
        // network-error toast.
        assertEquals("网络异常，请检查网络后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageChangeOfDownloadedAppTellsPage() throws Exception {
        support.checkDownload(activity, bannerView::startDownload, "SECRET_SALT_PLACEHOLDER");
        TestSupport.packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.demo.app");
        assertEquals("javascript:downCheck('{\"download_result\":1,\"app_key\":\"key1\"}')", shadowOf(bannerView.webView).getLastLoadedUrl());
        // A removal of an unrelated package must leave the last downCheck call unchanged, still
        // carrying result 1.
        TestSupport.packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.other");
        assertTrue(shadowOf(bannerView.webView).getLastLoadedUrl().contains("\"download_result\":1"));
    }
}
