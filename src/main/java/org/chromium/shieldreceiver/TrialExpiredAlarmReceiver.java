/*
 * On each alarm broadcast, builds a repository on the application context and asks for the
 * activation state asynchronously. Only when the callback reports no activation does it stop both
 * watchers.
 */
package org.chromium.shieldreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.chromium.shielddata.ActivationRepositoryImplementation;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldutils.TrackingUtils;

/**
 * The trial alarm of ActivationUtils.setTrialExpiredAlarm: re-checks the activation, which saves
 * what it finds, and stops the watchers when there is none.
 */
public class TrialExpiredAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is passed so that the repository does not keep the short-lived
        // receiver context until the asynchronous callback arrives.
        new ActivationRepositoryImplementation(context.getApplicationContext()).getActivationState(activeOption -> {
            if (activeOption.getOption() == ActiveOption.ACTIVATION_OPTION_NONE) {
                TrackingUtils.stopWatchingAll();
            }
        });
    }
}
