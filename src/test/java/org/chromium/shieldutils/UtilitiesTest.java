package org.chromium.shieldutils;

import static org.chromium.chrome.browser.ChromeLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.chromium.base.ContextUtils;
import org.chromium.shield.inappbilling.IabException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void localDateAndTimeTurnUtcIntoDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("01/02/2020", Utilities.getLocalDate("2020-01-01 20:30:00"));
            assertEquals("05:30 AM", Utilities.getLocalTime("2020-01-01 20:30:00"));
            assertEquals("", Utilities.getLocalDate("yesterday"));
            assertEquals("", Utilities.getLocalTime("2020/01/01"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readableTimeWrapsAtTwentyFourHours() {
        assertEquals("01:02:03", Utilities.getReadableTime(3723000));
        assertEquals("01:00:00", Utilities.getReadableTime(90000000));
    }

    @Test
    public void smallHelpers() {
        assertEquals("Shield", Utilities.capitalize("shield"));
        assertEquals("", Utilities.capitalize(null));
        assertEquals(Math.round(10 * android.content.res.Resources.getSystem().getDisplayMetrics().density),
                Utilities.convertDpToPixel(10), 0);
        assertEquals(Runtime.getRuntime().availableProcessors(), Utilities.getNumberOfCores());
        Context context = ContextUtils.getApplicationContext();
        assertNotNull(Utilities.getIconFromPackageName(context.getPackageName(), context));
        assertNull(Utilities.getIconFromPackageName("not.installed", context));
    }

    @Test
    public void uiWorkIsPostedAndLooperThreadsRunInOrder() throws Exception {
        boolean[] ran = {false};
        Utilities.runOnUiThread(() -> ran[0] = true);
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);

        List<String> order = new CopyOnWriteArrayList<>();
        for (LooperThread thread : new LooperThread[]{Utilities.uiLooperThread, Utilities.scanLooperThread}) {
            thread.postRunnable(() -> order.add(Thread.currentThread().getName() + " 1"));
            thread.postRunnable(() -> order.add(Thread.currentThread().getName() + " 2"));
        }
        waitFor(() -> order.size() == 4);
        assertEquals(List.of("uiLooperThread 1", "uiLooperThread 2"), order.stream()
                .filter(s -> s.startsWith("ui")).collect(Collectors.toList()));
        assertEquals(List.of("scanLooperThread 1", "scanLooperThread 2"), order.stream()
                .filter(s -> s.startsWith("scan")).collect(Collectors.toList()));
    }

    @Test
    public void keyboardIsShownAndHidden() {
        View view = new View(ContextUtils.getApplicationContext());
        InputMethodManager imm = (InputMethodManager) ContextUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Utilities.showKeyboard(view);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Utilities.hideKeyboard(view);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void accountNotificationChannelIsRemovedWithinTimeout() {
        Context context = ContextUtils.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("account", "Account", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_LOW));
        manager.notify(1, new Notification.Builder(context, "account").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        manager.notify(2, new Notification.Builder(context, "news").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        Utilities.removeNotificationIfPossibleWithTimeout(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(manager.getNotificationChannel("account"));
        assertNotNull(manager.getNotificationChannel("news"));
    }

    @Test
    public void iabExceptionCarriesResultAndMessage() {
        Exception cause = new Exception("cause");
        IabException e = new IabException(6, "Purchase failed", cause);
        assertEquals("Purchase failed", e.getMessage());
        assertEquals("Purchase failed", e.getResult().getMessage());
        assertSame(cause, e.getCause());
    }
}
