/*
 * Shows three record counts and a clean button. All database work runs on one single-thread
 * executor, created in onAttach and shut down in onDetach. loadCounts reads the counts on that
 * thread and posts only the text updates to the main looper. History and cookie change callbacks
 * are registered while the fragment is attached, and each one queues another loadCounts, so the
 * numbers follow the watchers. Because the executor runs one task at a time, a clean and the
 * recount after it never overlap another count.
 */
package org.chromium.shield;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.chrome.R;
import org.chromium.shieldutils.CookieUtils;
import org.chromium.shieldutils.HistoryUtils;
import org.chromium.shieldutils.LoginDataUtils;

/**
 * Counts the browsing, login and tracking records in the browser's databases and cleans them.
 * The counts are read off the main thread and read again when a watcher reports a change.
 */
public class PrivacyRecordsFragment extends Fragment implements HistoryUtils.HistoryChangedListener, CookieUtils.CookieChangedListener {
    private TextView browsingRecordsCount;
    private TextView loginRecordsCount;
    private TextView trackingRecordsCount;
    /**
     * Created in onAttach, which runs before onCreateView, so onCreateView can already queue the
     * first load on it.
     */
    private ExecutorService backThread;

    public static PrivacyRecordsFragment newInstance() {
        return new PrivacyRecordsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_records, container, false);
        browsingRecordsCount = view.findViewById(R.id.browsing_records_count);
        loginRecordsCount = view.findViewById(R.id.login_records_count);
        trackingRecordsCount = view.findViewById(R.id.tracking_records_count);
        // The clean runs off the main thread and recounts within the same task, so the counts
        // shown next come from the cleaned databases.
        view.findViewById(R.id.clean_records_button).setOnClickListener(v -> backThread.execute(() -> {
            HistoryUtils.cleanOriginalDatabase();
            LoginDataUtils.getInstance().clearAllLoginData();
            CookieUtils.cleanOriginalDatabase();
            loadCounts();
        }));
        backThread.execute(this::loadCounts);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        backThread = Executors.newSingleThreadExecutor();
        HistoryUtils.setHistoryChangedListener(this);
        CookieUtils.setCookieChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listeners are cleared before shutdownNow, so a late change callback does not submit work
        // to a stopped executor, which would reject it. shutdownNow also drops any loads still
        // queued.
        HistoryUtils.setHistoryChangedListener(null);
        CookieUtils.setCookieChangedListener(null);
        backThread.shutdownNow();
    }

    @Override
    public void onHistoryUrlsChanged(List<HistoryUtils.URLRecord> urls) {
        backThread.execute(this::loadCounts);
    }

    @Override
    public void onCookiesChanged(List<CookieUtils.Cookie> cookies) {
        backThread.execute(this::loadCounts);
    }

    /**
     * Runs on backThread. All three reads happen there, and only the resulting strings, held in
     * effectively final locals, reach the main thread through one post that sets all three views
     * together.
     */
    private void loadCounts() {
        String browsing = String.valueOf(HistoryUtils.getAllUrls().size());
        String login = String.valueOf(LoginDataUtils.getInstance().getLoginDataCount());
        String tracking = String.valueOf(CookieUtils.getAllForTrackingRecord().size());
        new Handler(Looper.getMainLooper()).post(() -> {
            browsingRecordsCount.setText(browsing);
            loginRecordsCount.setText(login);
            trackingRecordsCount.setText(tracking);
        });
    }
}
