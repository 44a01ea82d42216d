/*
 * Shows tracker-blocking controls and statistics for the page the browser currently has open. Two
 * switches drive the global blocker preference and a per-site whitelist entry, and the site switch
 * is enabled only while the global one is on. When the view is built, a single-thread executor
 * loads the stored trackers once and fills the top-four domain table, the current-session count
 * and today's count from them, each posting its text to the main looper. While attached, the
 * fragment is the session's blocked-tracker listener, so later changes refresh both counts. If
 * activation reports no option, both switches are forced off and disabled and tracker watching is
 * stopped.
 */
package org.chromium.shield;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.chrome.R;
import org.chromium.shielddata.PageRepository;
import org.chromium.shielddata.TrackingDatabaseHelper;
import org.chromium.shielddata.WhitelistDatabaseHelper;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.Session;
import org.chromium.shielddata.model.Site;
import org.chromium.shielddata.model.Tracker;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.ShieldPreferenceUtils;
import org.chromium.shieldutils.TrackingUtils;

public class TrackingBlockerFragment extends Fragment implements Session.BlockedTrackersCountListener {
    private final static String TAG = "TrackingBlockerFragment";
    private String mParam1;
    private String mParam2;
    private View view;
    private SwitchCompat trackingSwitch;
    private TextView currentSessionTrackerCount;
    private TextView todayTrackerCount;
    private TextView topTracking1Name;
    private TextView topTracking2Name;
    private TextView topTracking3Name;
    private TextView topTracking4Name;
    private TextView topTracking1Count;
    private TextView topTracking2Count;
    private TextView topTracking3Count;
    private TextView topTracking4Count;
    /**
     * Runs the tracker load; a new executor is made on each onCreateView and the current one is
     * shut down with interruption on detach.
     */
    private ExecutorService backThread;
    private ProgressBar progressBar;
    /**
     * Captured once per view creation, so the site switch whitelists this URL even if the current
     * page changes while the panel is open.
     */
    private String currentPageUrl;
    private SwitchCompat trackingSwitchSite;
    /**
     * Held true around programmatic setChecked calls on the site switch so its listener skips
     * whitelist writes; only main-thread code reads or sets it.
     */
    private boolean settingFromCode = false;
    private TextView urlTextView;

    /**
     * The arguments bundle is left empty and nothing in this class reads arguments.
     */
    public static TrackingBlockerFragment newInstance() {
        TrackingBlockerFragment fragment = new TrackingBlockerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tracking_blocker, container, false);
        currentPageUrl = PageRepository.getInstance().getCurrentPageUrl();
        urlTextView = view.findViewById(R.id.block_tracking_url);
        urlTextView.setText(currentPageUrl);
        //shared
        trackingSwitch = view.findViewById(R.id.tracking_switch);
        // The null check matters because the setChecked call just below fires this listener before
        // trackingSwitchSite is assigned on a first view creation.
        trackingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ShieldPreferenceUtils.getInstance().enableTrackingBlocker();
                if(trackingSwitchSite != null) {
                    trackingSwitchSite.setEnabled(true);
                }
            } else {
                ShieldPreferenceUtils.getInstance().disableTrackingBlocker();
                if(trackingSwitchSite != null) {
                    trackingSwitchSite.setEnabled(false);
                }
            }
        });

        //shared
        trackingSwitch.setChecked(ShieldPreferenceUtils.getInstance().isTrackingBlockerEnabled());
        //per site
        trackingSwitchSite = view.findViewById(R.id.tracking_switch_site);
        // Checked means blocking applies to this site, so the site leaves the whitelist; unchecked
        // adds it.
        trackingSwitchSite.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!settingFromCode) {
                if (isChecked) {
                    WhitelistDatabaseHelper.getInstance().removeWhitelistedSite(new Site(currentPageUrl));
                } else {
                    WhitelistDatabaseHelper.getInstance().insertWhitelistedSite(new Site(currentPageUrl));
                }
            }
        });
        // Without the flag, loading a whitelisted URL would call setChecked(false), run the
        // listener and insert the same site again.
        settingFromCode = true;
        trackingSwitchSite.setChecked(!WhitelistDatabaseHelper.getInstance().isWhitelisted(currentPageUrl));
        settingFromCode = false;
        // Set here because the global listener may have run while trackingSwitchSite was still
        // null.
        trackingSwitchSite.setEnabled(trackingSwitch.isChecked());

        //page
        currentSessionTrackerCount = view.findViewById(R.id.current_session_trackers_count);
        todayTrackerCount = view.findViewById(R.id.today_trackers_count);
        topTracking1Name = view.findViewById(R.id.top_tracking_1_name);
        topTracking2Name = view.findViewById(R.id.top_tracking_2_name);
        topTracking3Name = view.findViewById(R.id.top_tracking_3_name);
        topTracking4Name = view.findViewById(R.id.top_tracking_4_name);
        topTracking1Count = view.findViewById(R.id.top_tracking_1_count);
        topTracking2Count = view.findViewById(R.id.top_tracking_2_count);
        topTracking3Count = view.findViewById(R.id.top_tracking_3_count);
        topTracking4Count = view.findViewById(R.id.top_tracking_4_count);
        progressBar = view.findViewById(R.id.progress);
        // Stays visible until the background task posts its hide runnable.
        progressBar.setVisibility(View.VISIBLE);

        // Trackers are read once off the main thread and the same list is passed to each update so
        // the database is not queried again. A recreated view lets the previous load finish and its
        // thread end.
        if (backThread != null) backThread.shutdown();
        backThread = Executors.newSingleThreadExecutor();
        backThread.execute(() -> {
            List<Tracker> allTrackers = TrackingDatabaseHelper.getInstance().getAllTrackers();

            // The three updates run in this order on the executor thread, and each queues its own
            // main-thread post.
            setTopTrackers(allTrackers);
            updateCurrentSessionTrackersCount();
            updateTodayTrackersCount(allTrackers);

            (new Handler(Looper.getMainLooper())).post(() -> {
                // Posted after the three updates queued theirs, so the main looper handles it last
                // and the bar hides only once the texts are set.
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            });

        });

        // Runs synchronously after the load is queued, so it overrides the preference-based switch
        // states set above.
        checkActivationAndMaybeDisableTrackingBlocker();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener slot is static and holds one listener, so a second registration replaces
        // this one.
        Session.setBlockedTrackersCountListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops count callbacks; runnables already posted to the main looper
        // still run and write to the views.
        Session.setBlockedTrackersCountListener(null);
        if (backThread != null) backThread.shutdownNow();
    }

    @Override
    public void onBlockedTrackersCountChanged() {
        // Passing null makes today's count query the database on whatever thread delivers this
        // callback.
        updateCurrentSessionTrackersCount();
        updateTodayTrackersCount(null);
    }

    private void updateCurrentSessionTrackersCount() {
        // Null until onCreateView assigns it, so a callback arriving earlier is ignored.
        if(currentSessionTrackerCount != null) {
            // Read on the calling thread; only the setText waits for the main looper.
            String count = String.valueOf(Session.getCurrentSessionInstance().getBlockedTrackers());
            (new Handler(Looper.getMainLooper())).post(() -> currentSessionTrackerCount.setText(count));
        }
    }

    private void updateTodayTrackersCount(List<Tracker> allTrackers) {
        if(todayTrackerCount != null) {
            // Window runs from local midnight to start + 86,400,000 ms (one day).
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Both bounds are exclusive: with start at 1,000 and end at 86,401,000, a tracker
            // created at exactly 1,000 or 86,401,000 is not counted.
            long start = calendar.getTimeInMillis();
            long end = start + DateUtils.DAY_IN_MILLIS;
            int blockedToday = 0;

            // A null list means the call came from the listener rather than the initial load.
            if (allTrackers == null) {
                allTrackers = TrackingDatabaseHelper.getInstance().getAllTrackers();
            }

            for (Tracker tracker : allTrackers) {
                long createdAt = tracker.getCreatedAt();
                if (start < createdAt && createdAt < end) {
                    blockedToday++;
                }
            }

            //bring to final variable
            final int blocked = blockedToday;
            (new Handler(Looper.getMainLooper())).post(() -> todayTrackerCount.setText(String.valueOf(blocked)));
        }
    }

    /**
     * Groups trackers by URL ignoring case, counts each group, pads to four entries and shows the
     * four largest counts.
     */
    private void setTopTrackers(List<Tracker> allTrackers) {
        List<TrackingMerger> trackerMergers;

        if (allTrackers == null) {
            allTrackers = TrackingDatabaseHelper.getInstance().getAllTrackers();
        }

        trackerMergers = new ArrayList<>();
        for (Tracker t : allTrackers) {
            // Linear search per tracker, so grouping costs time proportional to trackers times
            // distinct URLs.
            TrackingMerger exist = TrackingMerger.inMergerList(t, trackerMergers);
            if (exist == null) {
                TrackingMerger trackingMerger = new TrackingMerger();
                trackingMerger.setDomain(t.getUrl());
                trackingMerger.incCount();
                trackerMergers.add(trackingMerger);
            } else {
                exist.incCount();
            }
        }

        // Padding guarantees indexes 0 to 3 exist for the display below; with two distinct URLs,
        // two "N/A" entries of count 0 are added.
        if (trackerMergers.size() < 4) {
            int missing = 4 - trackerMergers.size();
            for (int j = 0; j < missing; j++) {
                TrackingMerger trackingMerger = new TrackingMerger();
                trackingMerger.setDomain("N/A");
                trackingMerger.setCount(0);
                trackerMergers.add(trackingMerger);
            }
        }

        // Descending by count; Collections.sort is stable, so ties keep first-seen order and
        // padding entries stay behind real ones of equal count. Example: a with 3 and b with 5
        // yield b, a, N/A, N/A.
        Collections.sort(trackerMergers, (o1, o2) -> o2.getCount() - o1.getCount());

        (new Handler(Looper.getMainLooper())).post(() -> {
            // Views are null only before onCreateView assigns them.
            if (topTracking1Name != null && topTracking2Name != null && topTracking3Name != null && topTracking4Name != null) {
                topTracking1Name.setText(trackerMergers.get(0).getDomain());
                topTracking2Name.setText(trackerMergers.get(1).getDomain());
                topTracking3Name.setText(trackerMergers.get(2).getDomain());
                topTracking4Name.setText(trackerMergers.get(3).getDomain());
            }

            if (topTracking1Count != null && topTracking2Count != null && topTracking3Count != null && topTracking4Count != null) {
                topTracking1Count.setText(String.valueOf(trackerMergers.get(0).getCount()));
                topTracking2Count.setText(String.valueOf(trackerMergers.get(1).getCount()));
                topTracking3Count.setText(String.valueOf(trackerMergers.get(2).getCount()));
                topTracking4Count.setText(String.valueOf(trackerMergers.get(3).getCount()));
            }
        });
    }

    private void checkActivationAndMaybeDisableTrackingBlocker() {
        if(ActivationUtils.getActivationOption().getOption() == ActiveOption.ACTIVATION_OPTION_NONE) {
            // This call runs the global switch listener, so the stored preference is turned off
            // too.
            trackingSwitch.setChecked(false);
            trackingSwitch.setEnabled(false);
            // The flag keeps this forced uncheck from adding the site to the whitelist.
            settingFromCode = true;
            trackingSwitchSite.setChecked(false);
            settingFromCode = false;
            trackingSwitchSite.setEnabled(false);
            TrackingUtils.stopWatchingAll();
        }
    }

    /**
     * Mutable per-URL counter used only to rank trackers for the top-four table.
     */
    static class TrackingMerger {
        String domain;
        int count = 0;

        public TrackingMerger() {
        }

        public TrackingMerger(String domain, int count) {
            this.domain = domain;
            this.count = count;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public int getCount() {
            return count;
        }

        public void incCount() {
            count++;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Returns the first entry whose domain equals the tracker URL ignoring case, or null.
         * Padding entries are added only after grouping, so they are never matched.
         */
        static TrackingMerger inMergerList(Tracker t, List<TrackingMerger> trackingMergers) {
            for (TrackingMerger m : trackingMergers) {
                if (m.getDomain().equalsIgnoreCase(t.getUrl())) {
                    return m;
                }
            }
            return null;
        }
    }
}
