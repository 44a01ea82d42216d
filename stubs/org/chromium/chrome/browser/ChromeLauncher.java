// Stand-in for the device that starts the browser (Android is not here: Robolectric is the host).
// The program's start: it starts the licence-server stand-in, points Communicator at it, makes a
// small browser profile, launches ChromeActivity on a page, taps its Shield button and prints what
// the shield panel shows, then opens the privacy-records tab and prints its counts.
package org.chromium.chrome.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import licenceserver.LicenceServer;

import org.chromium.chrome.R;
import org.chromium.shield.ShieldDialog;
import org.chromium.shieldretrofit.Communicator;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChromeLauncher {

    private static final String PAGE_PROPERTY = "shield.start.page";
    /** The name and count views of the four top trackers, in order. */
    public static final int[][] TOP_TRACKER_IDS = {{R.id.top_tracking_1_name, R.id.top_tracking_1_count},
            {R.id.top_tracking_2_name, R.id.top_tracking_2_count}, {R.id.top_tracking_3_name, R.id.top_tracking_3_count},
            {R.id.top_tracking_4_name, R.id.top_tracking_4_count}};

    public static void main(String[] args) throws Exception {
        LicenceServer server = LicenceServer.start(0);
        System.setProperty(Communicator.SERVER_URL_PROPERTY, server.getUrl());
        System.setProperty(PAGE_PROPERTY, args.length > 0 ? args[0] : "https://www.example.com/");
        Result result = new JUnitCore().run(Request.method(ChromeLauncher.class, "launch"));
        server.stop();
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        BrowserProfile.create();
        try {
            long hourAgo = System.currentTimeMillis() - 3600000;
            BrowserProfile.addCookie(".tracker.example", hourAgo);
            BrowserProfile.addCookie(".ads.example", hourAgo + 1);
            BrowserProfile.addUrl(System.getProperty(PAGE_PROPERTY));
            BrowserProfile.addLogin("https://mail.example/", "user");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty(PAGE_PROPERTY)));
            ChromeActivity activity = Robolectric.buildActivity(ChromeActivity.class, intent).setup().get();
            waitFor(() -> !ShadowLog.getLogsForTag("ChromeActivity").isEmpty());
            System.out.println("Activation check: " + ShadowLog.getLogsForTag("ChromeActivity").get(0).msg);

            View shield = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            tap(shield, 40, 20);
            View panel = activity.getSupportFragmentManager().findFragmentByTag(ShieldDialog.TAG).getView();
            waitFor(() -> panel.findViewById(R.id.progress).getVisibility() == View.GONE);
            TextView status = panel.findViewById(R.id.app_status_text_view);
            System.out.println("Status: " + (status.getVisibility() == View.VISIBLE ? status.getText() : "(hidden)"));
            System.out.println("Page: " + text(panel, R.id.block_tracking_url));
            System.out.println("Tracking blocker: " + state(panel, R.id.tracking_switch));
            System.out.println("This site: " + state(panel, R.id.tracking_switch_site));
            System.out.println("Blocked this session: " + text(panel, R.id.current_session_trackers_count)
                    + ", today: " + text(panel, R.id.today_trackers_count));
            for (int i = 0; i < TOP_TRACKER_IDS.length; i++) {
                System.out.println("Top tracker " + (i + 1) + ": " + text(panel, TOP_TRACKER_IDS[i][0]) + " " + text(panel, TOP_TRACKER_IDS[i][1]));
            }

            tap(panel.findViewById(R.id.menu_button_privacy_records), 10, 10);
            waitFor(() -> panel.findViewById(R.id.tracking_records_count) != null
                    && text(panel, R.id.tracking_records_count).length() > 0);
            System.out.println("Browsing records: " + text(panel, R.id.browsing_records_count)
                    + ", login records: " + text(panel, R.id.login_records_count)
                    + ", tracking records: " + text(panel, R.id.tracking_records_count));
        } finally {
            BrowserProfile.remove();
        }
    }

    public static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private static String state(View panel, int id) {
        SwitchCompat view = panel.findViewById(id);
        return (view.isChecked() ? "on" : "off") + (view.isEnabled() ? ", enabled" : ", disabled");
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
