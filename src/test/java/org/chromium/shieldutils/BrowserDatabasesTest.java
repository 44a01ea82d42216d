package org.chromium.shieldutils;

import static org.chromium.chrome.browser.ChromeLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.chromium.chrome.browser.BrowserProfile;
import org.chromium.shielddata.TrackingDatabaseHelper;
import org.chromium.shielddata.WhitelistDatabaseHelper;
import org.chromium.shielddata.model.Session;
import org.chromium.shielddata.model.Site;
import org.chromium.shielddata.model.Tracker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrowserDatabasesTest {
    private static final long HOUR_AGO = System.currentTimeMillis() - 3600000;

    @Before
    public void makeProfile() {
        BrowserProfile.create();
    }

    @After
    public void removeProfile() {
        TrackingUtils.stopWatchingAll();
        CookieUtils.setCookieChangedListener(null);
        HistoryUtils.setHistoryChangedListener(null);
        BrowserProfile.remove();
    }

    private static List<String> clearedOrigins() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("LocalStorageInfo").stream().map(l -> l.msg.replace("clearCookiesForOrigin: ", ""))
                .collect(Collectors.toList());
    }

    private static List<String> domains(List<CookieUtils.Cookie> cookies) {
        return cookies.stream().map(CookieUtils.Cookie::getDomain).sorted().collect(Collectors.toList());
    }

    /** Reads on this thread and another at once, as a watcher's thread and the panel's do. */
    private static void assertEachReadFromTwoThreadsSees(int rows, Supplier<List<?>> read) throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        Runnable reads = () -> {
            for (int i = 0; i < 200; i++) if (read.get().size() != rows) wrong.incrementAndGet();
        };
        Thread other = new Thread(reads);
        other.start();
        reads.run();
        other.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void cookieWatcherClearsEachNonWhitelistedDomainOnceAndCountsIt() throws Exception {
        BrowserProfile.addCookie(".kept.example", HOUR_AGO);
        BrowserProfile.addCookie(".tracker.example", HOUR_AGO + 1);
        BrowserProfile.addCookie(".tracker.example", HOUR_AGO + 2);
        BrowserProfile.addCookie(".ads.example", HOUR_AGO + 3);
        CookieUtils.startWatching();
        assertEquals(4, CookieUtils.getAllCookies().size());
        WhitelistDatabaseHelper.getInstance().insertWhitelistedSite(new Site("https://www.kept.example/page"));
        List<List<CookieUtils.Cookie>> told = new ArrayList<>();
        CookieUtils.setCookieChangedListener(told::add);

        BrowserProfile.addCookie(".kept.example", HOUR_AGO + 4);
        // Nothing runs the main looper here, so the posted clears wait and every pass sees the same file.
        for (int i = 0; i < 200 && TrackingDatabaseHelper.getInstance().getAllTrackers().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(5, told.get(told.size() - 1).size());
        List<Tracker> trackers = TrackingDatabaseHelper.getInstance().getAllTrackers();
        long events = trackers.stream().filter(t -> t.getUrl().equals(".ads.example")).count();
        assertTrue(events > 0);
        assertEquals(events, trackers.stream().filter(t -> t.getUrl().equals(".tracker.example")).count());
        assertEquals(2 * events, Session.getCurrentSessionInstance().getBlockedTrackers());
        // The clears run next, one write each; a pass that copies Cookies while one writes can read a
        // torn row (a null host) and act on it, so the blocker goes off first and those passes only report.
        ShieldPreferenceUtils.getInstance().disableTrackingBlocker();
        List<String> cleared = clearedOrigins();
        assertTrue(cleared.containsAll(List.of("http://ads.example", "http://tracker.example")));
        assertFalse(cleared.contains("http://kept.example"));
        waitFor(() -> told.get(told.size() - 1).size() == 2);
        SQLiteDatabase live = SQLiteDatabase.openOrCreateDatabase(BrowserProfile.PATH + "/Cookies", null);
        assertEquals(".kept.example .kept.example", DatabaseUtils.stringForQuery(live,
                "SELECT group_concat(host_key, ' ') FROM cookies", null));
        live.close();
        Thread.sleep(500);
        assertEquals(List.of(".kept.example", ".kept.example"), domains(CookieUtils.getAllCookies()));

        BrowserProfile.addCookie(".off.example", HOUR_AGO + 5);
        waitFor(() -> told.get(told.size() - 1).size() == 3);
        Thread.sleep(300);
        assertFalse(clearedOrigins().contains("http://off.example"));
        assertEquals(3, CookieUtils.getAllCookies().size());
    }

    @Test
    public void cookieRecordsKeepOnlyCookiesOlderThanAMinute() throws Exception {
        BrowserProfile.addCookie(".old.example", System.currentTimeMillis() - 61000);
        BrowserProfile.addCookie(".new.example", System.currentTimeMillis());
        CookieUtils.startWatching();
        assertEachReadFromTwoThreadsSees(2, CookieUtils::getAllCookies);
        assertEquals(Collections.singletonList(".old.example"), domains(CookieUtils.getAllForTrackingRecord()));
        CookieUtils.stopWatching();
        CookieUtils.cleanOriginalDatabase();
        assertEquals(2, clearedOrigins().size());
        assertTrue(clearedOrigins().containsAll(List.of("http://old.example", "http://new.example")));
    }

    @Test
    public void historyWatcherReportsAllUrlsAndCleanEmptiesLiveTable() throws Exception {
        BrowserProfile.addUrl("https://a.example/");
        HistoryUtils.startWatching();
        assertEquals(1, HistoryUtils.getAllUrls().size());
        List<List<HistoryUtils.URLRecord>> told = new ArrayList<>();
        HistoryUtils.setHistoryChangedListener(told::add);
        BrowserProfile.addUrl("https://b.example/");
        waitFor(() -> !told.isEmpty() && told.get(told.size() - 1).size() == 2);
        assertEquals("https://b.example/", told.get(told.size() - 1).get(1).getUrl());
        assertEachReadFromTwoThreadsSees(2, HistoryUtils::getAllUrls);

        HistoryUtils.cleanOriginalDatabase();
        SQLiteDatabase live = SQLiteDatabase.openOrCreateDatabase(BrowserProfile.PATH + "/History", null);
        assertEquals(0, DatabaseUtils.queryNumEntries(live, "urls"));
        live.close();
        waitFor(() -> told.get(told.size() - 1).isEmpty());
        assertTrue(HistoryUtils.getAllUrls().isEmpty());
    }

    @Test
    public void loginDataIsCountedAndCleared() {
        BrowserProfile.addLogin("https://mail.example/", "one");
        BrowserProfile.addLogin("https://shop.example/", "two");
        assertEquals(2, LoginDataUtils.getInstance().getLoginDataCount());
        LoginDataUtils.getInstance().clearAllLoginData();
        assertEquals(0, LoginDataUtils.getInstance().getLoginDataCount());
    }

    @Test
    public void copyFailsOnMissingSourceAndUnwritableTarget() throws Exception {
        File missing = new File(BrowserProfile.PATH, "Missing");
        File cookies = new File(BrowserProfile.PATH, "Cookies");
        File noDir = new File(BrowserProfile.PATH, "no/dir/Cookies");
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) CookieUtils.copy(missing, noDir); else HistoryUtils.copy(missing, noDir);
                fail();
            } catch (FileNotFoundException expected) { }
        }
        assertFalse(CookieUtils.copy(cookies, noDir));
        assertFalse(HistoryUtils.copy(cookies, noDir));
        File copy = new File(BrowserProfile.PATH, "Copy");
        assertTrue(CookieUtils.copy(cookies, copy) && copy.length() == cookies.length());
    }
}
