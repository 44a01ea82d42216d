/*
 * A callback-based contract for checking the app's activation option and for initializing the
 * engine. Results come back through the nested interfaces.
 */
package org.chromium.shielddata;

import org.chromium.shielddata.model.ActiveOption;

public interface ActivationRepository {

    void getActivationState(ApplicationActivationCallback callback);

    void initializeEngine(EngineInitializationCallback callback);

    interface ApplicationActivationCallback {
        void onStatusChecked(ActiveOption activeOption);
    }

    interface EngineInitializationCallback {
    }
}
