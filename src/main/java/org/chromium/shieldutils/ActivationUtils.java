/*
 * Keeps the app's activation state: a repeating trial-expiry alarm, the current activation option,
 * a device identifier and an activation key, mostly in the private "shield_prefs" preferences.
 * getKey is the chained path. It returns a cached "active_code" if there is one. Otherwise it gets
 * an identifier through getAndroidID, which uses a cached value or reads the advertising ID on a
 * background thread, then asks Communicator.restoreKey and caches any code it receives. Callbacks
 * may therefore run at once on the caller's thread or later on a worker thread. saveAndroidID and
 * saveKey write plain UTF-8 text files into a hidden directory on external storage.
 */
package org.chromium.shieldutils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldreceiver.TrialExpiredAlarmReceiver;
import org.chromium.shieldretrofit.Communicator;

public class ActivationUtils {
    private static final String TAG = ActivationUtils.class.getSimpleName();

    /**
     * Result of getAndroidID. One of the two methods is called per request, either directly or
     * from the AsyncTask worker thread.
     */
    public interface AndroidIDCallback {
        void onSuccess(String androidID);

        void onFailure();
    }

    /**
     * Result of getKey. onNoKey and onFailure are passed straight through from
     * Communicator.RestoreKeyCallback, and getAndroidID failures also end in onFailure.
     */
    public interface KeyCallback {
        void onSuccess(String key);

        void onNoKey();

        void onFailure();
    }

    /**
     * The "trial_expired_alarm_set" flag stops duplicate scheduling: set=true with the flag
     * already true does nothing, while set=false always cancels. The flag is written only when
     * AlarmManager is available, so a null manager leaves the stored state unchanged.
     */
    public static void setTrialExpiredAlarm(boolean set) {
        SharedPreferences sharedPreferences = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        boolean isSet = sharedPreferences.getBoolean("trial_expired_alarm_set", false);
        AlarmManager alarmManager = (AlarmManager) ContextUtils.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ContextUtils.getApplicationContext(), TrialExpiredAlarmReceiver.class);
        // Request code 0 with the same intent yields a matching PendingIntent on every call, which
        // is what lets cancel find the alarm registered earlier.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ContextUtils.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (set && !isSet) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            if (alarmManager != null) {
                // Fires immediately, then every 14 days: INTERVAL_DAY * 14 = 86,400,000 * 14 =
                // 1,209,600,000 ms. RTC_WAKEUP wakes the device for it.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 14, pendingIntent);
                Log.e(TAG, "setTrialExpiredAlarm: set");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("trial_expired_alarm_set", true);
                editor.apply();
            } else {
                Log.e(TAG, "setTrialExpiredAlarm: alarm == null");
            }
        } else if (!set) {
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
                Log.e(TAG, "setTrialExpiredAlarm: unset");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("trial_expired_alarm_set", false);
                editor.apply();
            } else {
                Log.e(TAG, "setTrialExpiredAlarm: alarm == null");
            }
        }
    }

    /**
     * Once the stored option equals ACTIVATION_OPTION_SUBSCRIPTION, this method never overwrites
     * it; any other stored value, including the NONE default, is replaced. The days-left value
     * goes under "current_active_months_left", which getActivationOption reads back. commit writes
     * synchronously, so an immediate read sees it.
     */
    public static void saveActivationOption(ActiveOption activeOption){
        SharedPreferences sharedPreferences = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        if(sharedPreferences.getInt("current_active_option",ActiveOption.ACTIVATION_OPTION_NONE)!=ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("current_active_option", activeOption.getOption());
            editor.putInt("current_active_months_left",activeOption.getDaysLeft());
            editor.commit();
        }
    }

    /**
     * Builds a fresh object on each call; with nothing saved it yields ACTIVATION_OPTION_NONE and
     * 0 days left.
     */
    public static ActiveOption getActivationOption(){
        ActiveOption ao = new ActiveOption();
        SharedPreferences sharedPreferences = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        ao.setOption(sharedPreferences.getInt("current_active_option",ActiveOption.ACTIVATION_OPTION_NONE));
        ao.setDaysLeft(sharedPreferences.getInt("current_active_months_left",0));
        return ao;
    }

    /**
     * Only builds the path; saveToHiddenFile creates the directory when needed.
     */
    public static String getHiddenDir(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.idx.privacy";
    }

    public static String getAndroidIDFile(){
        return getHiddenDir() + "/id.txt";
    }

    public static void getAndroidID(AndroidIDCallback callback) {
        final SharedPreferences prefs = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs",Context.MODE_PRIVATE);

        String androidID = prefs.getString("android_id", "");
        // The empty default means "not cached yet", so only a non-empty stored ID short-circuits
        // the lookup.
        if (androidID!=null && !androidID.isEmpty()) {
            callback.onSuccess(androidID);
        } else {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
            // thread, hence the background executor.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String idFromDevice;
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ContextUtils.getApplicationContext());
                        idFromDevice = adInfo.getId();
                        // Hyphens are removed, so a 36-character UUID-style ID becomes 32
                        // characters; this stripped form is what gets cached and returned.
                        idFromDevice = idFromDevice.replace("-","");
                        prefs.edit().putString("android_id",idFromDevice).apply();
                        callback.onSuccess(idFromDevice);
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Writes only the file; the "android_id" preference that getAndroidID reads is not touched.
     */
    public static void saveAndroidID(String androidID){
        saveToHiddenFile(getAndroidIDFile(), androidID);
    }

    public static String getKeyFile(){
        return getHiddenDir()+"/key.txt";
    }

    public static void saveKey(String key){
        saveToHiddenFile(getKeyFile(), key);
    }

    /**
     * FileOutputStream truncates an existing file, so each save replaces the previous contents. A
     * failed mkdirs or write is only logged, and the caller gets no signal.
     */
    private static void saveToHiddenFile(String path, String text){
        File hiddenDir = new File(getHiddenDir());
        if (!hiddenDir.exists() && !hiddenDir.mkdirs()) {
            Log.e(TAG, "saveToHiddenFile: mkdirs failed");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void getKey(KeyCallback callback){
        final SharedPreferences prefs = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs",Context.MODE_PRIVATE);

        String activeCode = prefs.getString("active_code","");
        // A cached code skips both the ID lookup and the network request.
        if (!activeCode.isEmpty()) {
            callback.onSuccess(activeCode);
        } else {
            getAndroidID(new AndroidIDCallback() {
                @Override
                public void onSuccess(String id) {
                    Communicator communicator = new Communicator(ContextUtils.getApplicationContext());
                    // The identifier from getAndroidID is sent together with the fixed first
                    // argument.
                    communicator.restoreKey("18002",id, new Communicator.RestoreKeyCallback() {
                        @Override
                        public void onKeyReceived(String code) {
                            // Only a received code is cached; onNoKey and onFailure leave the
                            // preference empty, so later calls ask again.
                            prefs.edit().putString("active_code",code).apply();
                            callback.onSuccess(code);
                        }

                        @Override
                        public void onNoKey() {
                            callback.onNoKey();
                        }

                        @Override
                        public void onFailure() {
                            callback.onFailure();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        }
    }
}
