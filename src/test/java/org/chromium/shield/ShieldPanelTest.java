/*
 * Robolectric tests that launch the browser activity on a fresh profile holding two cookies, two
 * history URLs and one login. Each test then opens the shield panel by tapping the first content
 * child and checks its tabs, switches, counts, cleanup and purchase flow. One licence server,
 * started lazily and shared by the class, answers activation calls through Communicator's server
 * URL property. openPanel saves an activation option before tapping, so each test chooses the
 * panel's state before it opens.
 */
package org.chromium.shield;

import static org.chromium.chrome.browser.ChromeLauncher.TOP_TRACKER_IDS;
import static org.chromium.chrome.browser.ChromeLauncher.tap;
import static org.chromium.chrome.browser.ChromeLauncher.text;
import static org.chromium.chrome.browser.ChromeLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import licenceserver.LicenceServer;

import org.chromium.chrome.R;
import org.chromium.chrome.browser.BrowserProfile;
import org.chromium.chrome.browser.ChromeActivity;
import org.chromium.shielddata.WhitelistDatabaseHelper;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.Session;
import org.chromium.shieldretrofit.Communicator;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.HistoryUtils;
import org.chromium.shieldutils.ShieldPreferenceUtils;
import org.chromium.shieldutils.TrackingUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShieldPanelTest {
    private static final String PAGE = "https://www.example.com/a";
    private static LicenceServer server;
    private ChromeActivity activity;

    @Before
    public void launch() throws Exception {
        // Started only by the first test. Later tests reuse it and just repoint the property to
        // it.
        if (server == null) server = LicenceServer.start(0);
        System.setProperty(Communicator.SERVER_URL_PROPERTY, server.getUrl());
        BrowserProfile.create();
        // The cookies are dated an hour back, one millisecond apart, under two distinct hosts. The
        // privacy records test expects a tracking count of 2 from them.
        long hourAgo = System.currentTimeMillis() - 3600000;
        BrowserProfile.addCookie(".tracker.example", hourAgo);
        BrowserProfile.addCookie(".ads.example", hourAgo + 1);
        BrowserProfile.addUrl("https://a.example/");
        BrowserProfile.addUrl("https://b.example/");
        BrowserProfile.addLogin("https://mail.example/", "user");
        // PAGE is the intent data. The switches test expects this same string as the tracking
        // tab's shown URL.
        activity = Robolectric.buildActivity(ChromeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).setup().get();
        // Waits until the activity has logged under its own tag, which is taken as the sign that
        // startup has finished.
        waitFor(() -> !ShadowLog.getLogsForTag("ChromeActivity").isEmpty());
    }

    @After
    public void removeProfile() {
        // Stops the watchers first and then deletes the profile, so no test leaves a watcher
        // running into the next.
        TrackingUtils.stopWatchingAll();
        BrowserProfile.remove();
    }

    private View openPanel(int option) {
        // The option is saved before the tap so the panel reads it on opening. The tap at (40, 20)
        // is what the first test expects back as TPX and TPY.
        ActivationUtils.saveActivationOption(new ActiveOption(option, 10));
        tap(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), 40, 20);
        return panel().getView();
    }

    /**
     * Looks the panel up by tag on every call instead of caching it, so that repeated openPanel
     * calls are seen.
     */
    private ShieldDialog panel() {
        return (ShieldDialog) activity.getSupportFragmentManager().findFragmentByTag(ShieldDialog.TAG);
    }

    private Fragment content() {
        return panel().getChildFragmentManager().findFragmentById(R.id.shield_content);
    }

    /**
     * Expects the view's background to be a ColorDrawable. An unselected tab reads as color 0.
     */
    private static int background(View view, int id) {
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void shieldButtonOpensPanelAtTouchPointWithTrackingTabAndStatus() {
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        assertTrue(panel().getDialog().isShowing());
        assertEquals(40f, panel().getArguments().getFloat("TPX"), 0);
        assertEquals(20f, panel().getArguments().getFloat("TPY"), 0);
        assertTrue(content() instanceof TrackingBlockerFragment);
        assertEquals(color(R.color.colorMenuButtonSelected), background(view, R.id.menu_button_tracking));
        assertEquals(activity.getString(R.string.trial_upgrade_now), text(view, R.id.app_status_text_view));
        assertEquals(activity.getString(R.string.trial_expired),
                text(openPanel(ActiveOption.ACTIVATION_OPTION_NONE), R.id.app_status_text_view));
        assertEquals(View.GONE, openPanel(ActiveOption.ACTIVATION_OPTION_CODE).findViewById(R.id.app_status_text_view).getVisibility());
        assertEquals(View.GONE, openPanel(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION).findViewById(R.id.app_status_text_view).getVisibility());
    }

    @Test
    public void privacyRecordsTabReplacesTrackingTabOnce() {
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        tap(view.findViewById(R.id.menu_button_privacy_records), 1, 1);
        Fragment shown = content();
        assertTrue(shown instanceof PrivacyRecordsFragment);
        assertEquals(color(R.color.colorMenuButtonSelected), background(view, R.id.menu_button_privacy_records));
        assertEquals(color(R.color.colorWhiteTransparent), ((TextView) view.findViewById(R.id.menu_button_privacy_records_text)).getCurrentTextColor());
        assertEquals(0, background(view, R.id.menu_button_tracking));
        assertEquals(color(org.chromium.ui.R.color.disabled_text_color), ((TextView) view.findViewById(R.id.menu_button_tracking_text)).getCurrentTextColor());
        tap(view.findViewById(R.id.menu_button_privacy_records), 1, 1);
        assertSame(shown, content());
    }

    @Test
    public void closePlaysExitAnimationThenDismisses() {
        openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        Dialog dialog = panel().getDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShieldDialogHandler.closeAndRemoveHandledDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.isShowing());
        ShieldDialogHandler.closeAndRemoveHandledDialog();
    }

    @Test
    public void trackingSwitchesSetBlockerAndWhitelist() {
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        SwitchCompat shared = view.findViewById(R.id.tracking_switch);
        SwitchCompat site = view.findViewById(R.id.tracking_switch_site);
        assertEquals(PAGE, text(view, R.id.block_tracking_url));
        assertTrue(shared.isChecked() && site.isChecked() && site.isEnabled());
        shared.performClick();
        assertFalse(ShieldPreferenceUtils.getInstance().isTrackingBlockerEnabled() || site.isEnabled());
        shared.performClick();
        assertTrue(ShieldPreferenceUtils.getInstance().isTrackingBlockerEnabled() && site.isEnabled());
        site.performClick();
        assertTrue(WhitelistDatabaseHelper.getInstance().isWhitelisted(".example.com"));
        site.performClick();
        assertFalse(WhitelistDatabaseHelper.getInstance().isWhitelisted(PAGE));
    }

    @Test
    public void withoutActivationSwitchesAreOffAndWatchersStop() throws Exception {
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_NONE);
        SwitchCompat shared = view.findViewById(R.id.tracking_switch);
        SwitchCompat site = view.findViewById(R.id.tracking_switch_site);
        assertFalse(shared.isChecked() || shared.isEnabled() || site.isChecked() || site.isEnabled());
        assertFalse(ShieldPreferenceUtils.getInstance().isTrackingBlockerEnabled());
        assertFalse(WhitelistDatabaseHelper.getInstance().isWhitelisted(PAGE));
        boolean[] told = {false};
        HistoryUtils.setHistoryChangedListener(urls -> told[0] = true);
        BrowserProfile.addUrl("https://c.example/");
        // A fixed wait, because the check is that nothing arrives.
        Thread.sleep(1000);
        assertFalse(told[0]);
    }

    @Test
    public void countsShowSessionTodayAndTopTrackers() throws Exception {
        Session session = Session.getCurrentSessionInstance();
        session.increaseBlockedTrackers("top.example");
        session.increaseBlockedTrackers("next.example");
        session.increaseBlockedTrackers("top.example");
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        // Counts load asynchronously, and the progress view turns GONE once they are in.
        waitFor(() -> view.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("3", text(view, R.id.current_session_trackers_count));
        assertEquals("3", text(view, R.id.today_trackers_count));
        String[] top = new String[4];
        // For each rank, TOP_TRACKER_IDS holds the name view id and the count view id, joined here
        // with a space.
        for (int i = 0; i < 4; i++) top[i] = text(view, TOP_TRACKER_IDS[i][0]) + " " + text(view, TOP_TRACKER_IDS[i][1]);
        assertEquals("[top.example 2, next.example 1, N/A 0, N/A 0]", java.util.Arrays.toString(top));
        session.increaseBlockedTrackers("next.example");
        // The today count is awaited first. The session count is then read directly, since by then
        // the update has reached the panel.
        waitFor(() -> text(view, R.id.today_trackers_count).equals("4"));
        assertEquals("4", text(view, R.id.current_session_trackers_count));
    }

    @Test
    public void privacyRecordsCountAndClean() throws Exception {
        View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
        tap(view.findViewById(R.id.menu_button_privacy_records), 1, 1);
        // Waits for any tracking text, which the tab's first background load sets.
        waitFor(() -> text(view, R.id.tracking_records_count).length() > 0);
        assertEquals("2 1 2", text(view, R.id.browsing_records_count) + " " + text(view, R.id.login_records_count)
                + " " + text(view, R.id.tracking_records_count));
        // A pass that copies Cookies while Clean's deletes write it can read a torn row (a null host) and
        // act on it; with the blocker off the passes only report, and the last one copies the finished file.
        ShieldPreferenceUtils.getInstance().disableTrackingBlocker();
        view.findViewById(R.id.clean_records_button).performClick();
        waitFor(() -> text(view, R.id.browsing_records_count).equals("0"));
        // Login is read right after browsing reaches 0, because a single main-thread post sets all
        // three texts together.
        assertEquals("0", text(view, R.id.login_records_count));
        // Tracking is awaited separately, because later watcher passes can still change its text
        // after the clean's own recount.
        waitFor(() -> text(view, R.id.tracking_records_count).equals("0"));
        assertEquals("0", text(view, R.id.tracking_records_count));
    }

    @Test
    public void upgradeOffersSubscriptionsThatBillingLeavesUnpaid() {
        for (String choice : new String[]{"yearly", "monthly"}) {
            View view = openPanel(ActiveOption.ACTIVATION_OPTION_TRIAL);
            view.findViewById(R.id.app_status_text_view).performClick();
            // Idles the main looper so the child fragment transaction commits before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            BuyNowDialog buy = (BuyNowDialog) panel().getChildFragmentManager().findFragmentByTag(BuyNowDialog.TAG);
            buy.getView().findViewById(choice.equals("yearly") ? R.id.yearly_subscription_button : R.id.monthly_subscription_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(panel().getChildFragmentManager().findFragmentByTag(BuyNowDialog.TAG));
            assertTrue(ShadowLog.getLogsForTag("ChromeActivity").stream().anyMatch(l -> l.msg.contains(choice + "_subscription_new: unpaid")));
        }
        assertEquals(ActiveOption.ACTIVATION_OPTION_TRIAL, ActivationUtils.getActivationOption().getOption());
    }
}
