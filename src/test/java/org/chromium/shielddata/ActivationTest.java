/*
 * Robolectric tests of activation against a licence server shared by the class, whose URL is set
 * through Communicator's server URL property before each test. Cases covering the offline path
 * call unreachable to repoint that property mid-test. Callback APIs are turned into plain values
 * by writing into one-slot arrays and polling with waitFor. Stored state is inspected directly in
 * the shield_prefs preferences and in the key and ID files that ActivationUtils names.
 */
package org.chromium.shielddata;

import static org.chromium.chrome.browser.ChromeLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import licenceserver.LicenceServer;

import org.chromium.base.ContextUtils;
import org.chromium.chrome.R;
import org.chromium.chrome.browser.BrowserProfile;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldreceiver.TrialExpiredAlarmReceiver;
import org.chromium.shieldretrofit.Communicator;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.HistoryUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static LicenceServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) server = LicenceServer.start(0);
        System.setProperty(Communicator.SERVER_URL_PROPERTY, server.getUrl());
        context = ContextUtils.getApplicationContext();
        // The same file that ShieldPreferenceUtils uses, opened directly so the tests can seed
        // keys such as active_code and inspect flags.
        prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
    }

    private static void unreachable() {
        // Repoints the communicator at an address where the tests expect every call to fail.
        System.setProperty(Communicator.SERVER_URL_PROPERTY, "http://localhost:1/ident18002/");
    }

    private ActiveOption checkActivation() throws Exception {
        // A one-element array lets the lambda hand its result to the test thread, and waitFor
        // polls until the callback has fired.
        ActiveOption[] checked = new ActiveOption[1];
        new ActivationRepositoryImplementation(context).getActivationState(option -> checked[0] = option);
        waitFor(() -> checked[0] != null);
        return checked[0];
    }

    /**
     * Maps the three callbacks to distinct strings, so one assertEquals shows which one fired and,
     * on success, with which key.
     */
    private static String getKey() throws Exception {
        String[] result = new String[1];
        ActivationUtils.getKey(new ActivationUtils.KeyCallback() {
            public void onSuccess(String key) { result[0] = "key " + key; }
            public void onNoKey() { result[0] = "no key"; }
            public void onFailure() { result[0] = "failure"; }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void activationCheckSavesRefusalAndKeepsSavedOptionWhenUnreachable() throws Exception {
        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_TRIAL, 3));
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, checkActivation().getOption());
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, ActivationUtils.getActivationOption().getOption());

        prefs.edit().putString("active_code", "CODE-1").commit();
        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_TRIAL, 3));
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, checkActivation().getOption());

        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_TRIAL, 3));
        unreachable();
        ActiveOption kept = checkActivation();
        assertEquals(ActiveOption.ACTIVATION_OPTION_TRIAL, kept.getOption());
        assertEquals(3, kept.getDaysLeft());
    }

    @Test
    public void refusedCodeShowsToastAndSavesNothing() throws Exception {
        boolean[] refused = {false, false};
        new Communicator(context).registerCode("1234-5678", "id", new Communicator.RegisterCallback() {
            public void registrationSuccessful() { refused[1] = true; }
            public void registrationError() { refused[0] = true; }
        });
        waitFor(() -> refused[0] || refused[1]);
        assertTrue(refused[0]);
        assertEquals(context.getString(R.string.unable_to_register_code), ShadowToast.getTextOfLatestToast());
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, ActivationUtils.getActivationOption().getOption());
        assertFalse(prefs.contains("active_code") || new File(ActivationUtils.getKeyFile()).exists());
    }

    @Test
    public void installationIsRegisteredOnlyWhenServerAnswers() throws Exception {
        // The index taken before the call picks out this test's record, since the shared server
        // keeps earlier ones.
        int before = server.getInstallations().size();
        new Communicator(context).registerInstallation("machine", "7", "1.0", 18002, "en", "English", "id", 1);
        waitFor(() -> prefs.contains("is_app_registered"));
        assertTrue(prefs.getBoolean("is_app_registered", false));
        assertEquals("machine:7", server.getInstallations().get(before).get("machineid"));
        unreachable();
        new Communicator(context).registerInstallation("machine", "7", "1.0", 18002, "en", "English", "id", 1);
        waitFor(() -> !prefs.getBoolean("is_app_registered", true));
        assertFalse(prefs.getBoolean("is_app_registered", true));
    }

    @Test
    public void keyComesFromCacheThenServer() throws Exception {
        assertEquals("no key", getKey());
        unreachable();
        assertEquals("failure", getKey());
        prefs.edit().putString("active_code", "CODE-1").commit();
        assertEquals("key CODE-1", getKey());
    }

    @Test
    public void advertisingIdIsFetchedOnceWithoutDashes() throws Exception {
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            int call = i;
            ActivationUtils.getAndroidID(new ActivationUtils.AndroidIDCallback() {
                public void onSuccess(String id) { ids[call] = id; }
                public void onFailure() { }
            });
            waitFor(() -> ids[call] != null);
        }
        assertTrue(ids[0].matches("[0-9a-f]{32}"));
        assertEquals(ids[0], prefs.getString("android_id", null));
        assertEquals(ids[0], ids[1]);
        ActivationUtils.saveAndroidID(ids[0]);
        assertEquals(ids[0], new String(Files.readAllBytes(new File(ActivationUtils.getAndroidIDFile()).toPath())));
    }

    @Test
    public void activationOptionStoreNeverOverwritesSubscription() {
        ActiveOption none = ActivationUtils.getActivationOption();
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, none.getOption());
        assertEquals(0, none.getDaysLeft());
        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_TRIAL, 7));
        assertEquals(7, ActivationUtils.getActivationOption().getDaysLeft());
        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION, 12));
        ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_NONE, 0));
        assertEquals(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION, ActivationUtils.getActivationOption().getOption());
        assertEquals(12, ActivationUtils.getActivationOption().getDaysLeft());
    }

    @Test
    public void trialAlarmIsSetOnceAndCancelled() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ActivationUtils.setTrialExpiredAlarm(true);
        assertEquals(AlarmManager.INTERVAL_DAY * 14, shadowOf(alarmManager).getNextScheduledAlarm().interval);
        // Built with the same target, request code 0 and flags as the alarm's intent, so cancel
        // removes the scheduled alarm while the stored flag stays set.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, TrialExpiredAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ActivationUtils.setTrialExpiredAlarm(true);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        ActivationUtils.setTrialExpiredAlarm(false);
        ActivationUtils.setTrialExpiredAlarm(true);
        assertTrue(prefs.getBoolean("trial_expired_alarm_set", false));
        ActivationUtils.setTrialExpiredAlarm(false);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(prefs.getBoolean("trial_expired_alarm_set", true));
    }

    @Test
    public void alarmReceiverStopsWatchersWithoutActivation() throws Exception {
        BrowserProfile.create();
        try {
            HistoryUtils.startWatching();
            int[] told = {0};
            HistoryUtils.setHistoryChangedListener(urls -> told[0]++);
            BrowserProfile.addUrl("https://a.example/");
            waitFor(() -> told[0] > 0);
            assertTrue(told[0] > 0);

            ActivationUtils.saveActivationOption(new ActiveOption(ActiveOption.ACTIVATION_OPTION_TRIAL, 3));
            new TrialExpiredAlarmReceiver().onReceive(context, new Intent());
            waitFor(() -> ActivationUtils.getActivationOption().getOption() == ActiveOption.ACTIVATION_OPTION_NONE);
            // Lets any report still in flight arrive before the counter is reset.
            Thread.sleep(300);
            told[0] = 0;
            BrowserProfile.addUrl("https://b.example/");
            Thread.sleep(1000);
            assertEquals(0, told[0]);
        } finally {
            BrowserProfile.remove();
        }
    }
}
