/*
 * Static helpers that share no state except two LooperThread instances built when the class loads
 * and a lock around main-thread posting. They cover posting work to threads, showing and hiding
 * the keyboard, turning UTC timestamp strings into local date and time text, and formatting
 * durations. They also convert dp to pixels, count CPU cores and load app icons. A repeating poll
 * on the calling thread's Looper removes one notification channel.
 */
package org.chromium.shieldutils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileFilter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.chromium.base.ContextUtils;

public class Utilities {

    public static final String TAG = Utilities.class.getSimpleName();

    private static final Object lock = new Object();

    /**
     * Both are built as soon as Utilities is first loaded, even by a call that never uses them.
     */
    public static LooperThread uiLooperThread = new LooperThread("uiLooperThread");
    public static LooperThread scanLooperThread = new LooperThread("scanLooperThread");

    /**
     * Always posts, even from the main thread, so the runnable runs on a later pass of the loop
     * rather than inline. The lock covers only creating the handler and posting; the runnable
     * itself runs later, outside it.
     */
    public static void runOnUiThread(Runnable runnable) {
        synchronized (lock) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) ContextUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard state for the focused window, so calling this while the
     * keyboard is already showing can hide it.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) ContextUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Reads the input as UTC and writes it in the device time zone, so the date can shift. For
     * example, 23:30 UTC falls on the next day's date on a device two hours ahead of UTC. Input
     * that doesn't parse is printed and gives an empty string.
     */
    public static String getLocalDate(String inputDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        outputFormat.setTimeZone(TimeZone.getDefault());
        String output = "";
        try {
            output = outputFormat.format(inputFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Parses the same way as getLocalDate but outputs 12-hour time with AM or PM. For example,
     * 13:05:00 UTC shows as 03:05 PM on a device two hours ahead, and bad input gives an empty
     * string.
     */
    public static String getLocalTime(String inputDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        outputFormat.setTimeZone(TimeZone.getDefault());
        String output = "";
        try {
            output = outputFormat.format(inputFormat.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each padded to two digits: 3,725,000 ms
     * gives 01:02:05. Hours wrap at 24 and days are dropped, so 90,000,000 ms (25 hours) shows as
     * 01:00:00. The values are already whole numbers, so the rounding mode never matters.
     */
    public static String getReadableTime(long time) {
        DecimalFormat df=new DecimalFormat("00");
        df.setRoundingMode(RoundingMode.HALF_DOWN);
        String sec = df.format((time / 1000) % 60);
        String min = df.format((time / (1000 * 60)) % 60);
        String hour = df.format((time / (1000 * 60 * 60)) % 24);
        return hour + ":" + min + ":" + sec;
    }

    /**
     * Scales by densityDpi / 160 and rounds to the nearest whole pixel, so at 480 dpi, 10 dp
     * becomes 30 px. It reads the system resources, so the result follows the device display and
     * ignores any per-app configuration.
     */
    public static float convertDpToPixel(float dp){
        Resources r = Resources.getSystem();
        return Math.round(dp * ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            // Count the CPU device entries exposed by sysfs
            return getNumCoresOldPhones();
        }
    }

    /**
     * Counts entries named cpu followed by digits, so cpu0 through cpu3 give 4, while entries such
     * as cpufreq or cpuidle are skipped. If the listing fails, listFiles returns null and the
     * resulting exception is caught, falling back to 1.
     */
    private static int getNumCoresOldPhones() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest alone, so hello wORLD becomes Hello
     * wORLD. Null or empty input returns an empty string, not null.
     */
    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * First tries the package's icon at 320, then 240, then 213 dpi and returns the first one
     * found. Any failure on that path, including an unknown package, falls through to loadIcon.
     * That last step returns null only when the package isn't installed.
     */
    public static Drawable getIconFromPackageName(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                PackageInfo appInfo = packageManager.getPackageInfo(packagename, 0);
                Context appCtx = context.createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY);

                int[] dpis = {DisplayMetrics.DENSITY_XHIGH /*320*/,
                        DisplayMetrics.DENSITY_HIGH /*240*/,
                        DisplayMetrics.DENSITY_TV /*213*/};
                for (int dpi : dpis) {
                    try {
                        Drawable image = appCtx.getResources().getDrawableForDensity(appInfo.applicationInfo.icon, dpi);
                        if (image != null) {
                            return image;
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.d(TAG, "NameNotFound for" + packagename + " @ density: " + dpi);
                    }
                }
            } catch (Exception e1) {
            }
        }

         try
        {
            ApplicationInfo app = packageManager.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return app.loadIcon(packageManager);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }


    /**
     * Polls every 75 ms on the calling thread's Looper until timeout milliseconds have passed. On
     * each pass it deletes any notification channel with id ACCOUNT that belongs to one of the
     * app's own active notifications. new Handler() needs a Looper on the calling thread. Below
     * API 26 the first pass does nothing and nothing is rescheduled.
     */
    public static void removeNotificationIfPossibleWithTimeout(final int timeout) {
        final long realTimeout = System.currentTimeMillis() + timeout;
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Once the deadline has passed this pass doesn't post itself again, which ends the
                // poll.
                if (System.currentTimeMillis()  > realTimeout){
                    handler.removeCallbacks(null);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) ContextUtils.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                        if (notifications.length > 0) {
                            for (final StatusBarNotification sbn : notifications) {

                                // The match ignores case, so account or Account also counts.
                                if (sbn.getNotification().getChannelId().equalsIgnoreCase("ACCOUNT")) {

                                    // Deletion is posted to the main thread, so it runs after this
                                    // pass returns, not during the loop.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            notificationManager.deleteNotificationChannel(sbn.getNotification().getChannelId());

                                        }
                                    });
                                }

                            }
                        }
                        handler.postDelayed(this, 75);
                    }
                }
            }
        });

    }

}
