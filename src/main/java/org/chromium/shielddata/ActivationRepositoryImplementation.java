/*
 * Works out which activation option applies to this install and hands it back through a callback.
 * The saved code, or failing that the key from ActivationUtils, is sent with the Android ID to
 * Communicator.verifyCode. The server's activation type is then mapped to an ActiveOption. A
 * resolved option is saved through ActivationUtils, while a failed lookup returns the last saved
 * one instead. It reads the same "shield_prefs" store that Communicator.registerCode writes the
 * active code into.
 */
package org.chromium.shielddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.VerificationResponse;
import org.chromium.shieldretrofit.Communicator;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.Utilities;

public class ActivationRepositoryImplementation implements ActivationRepository {
    private static final String TAG = "ActivationRepositoryImplementation";
    private final Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public ActivationRepositoryImplementation(Context context) {
        this.context = context;
    }

    @Override
    public void getActivationState(ApplicationActivationCallback callback) {
        // The whole lookup is posted to Utilities.uiLooperThread and finishes through nested
        // asynchronous callbacks, so the result only ever arrives through callback.
        Utilities.uiLooperThread.postRunnable(() -> {
            currentActiveCode(response -> {
                ActiveOption activeOption = new ActiveOption();
                if (response != null) {
                    // A "code" activation wins outright, even if the saved option says
                    // subscription.
                    if (response.getActivationType().equals("code")) {
                        activeOption.setOption(ActiveOption.ACTIVATION_OPTION_CODE);
                    } else {
                        // A saved subscription overrides trial or none from the server: a "trial"
                        // response with 5 days left still yields option 3, with daysLeft left at
                        // 0.
                        if (isSubscribed()) {
                            activeOption.setOption(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION);
                        } else {
                            if (response.getActivationType().equals("trial")) {
                                activeOption.setOption(ActiveOption.ACTIVATION_OPTION_TRIAL);
                                activeOption.setDaysLeft(response.getLasts());
                            } else {
                                // Any other type becomes NONE (-1), still carrying the server's
                                // day count.
                                activeOption.setOption(ActiveOption.ACTIVATION_OPTION_NONE);
                                activeOption.setDaysLeft(response.getLasts());
                            }
                        }
                    }
                }

                // No option resolved: fall back to the last saved one
                if (activeOption.getOption() != 0) {
                    // Every branch above sets a non-zero option, so zero here means the response
                    // was null. Each resolved result, NONE included, is saved so later failed
                    // lookups can reuse it.
                    ActivationUtils.saveActivationOption(activeOption);
                } else {
                    activeOption = ActivationUtils.getActivationOption();
                }
                callback.onStatusChecked(activeOption);
            });
        });

    }

    /**
     * True only when the saved option equals SUBSCRIPTION (3); with nothing saved, the default
     * NONE makes it false.
     */
    private boolean isSubscribed() {
        final SharedPreferences preferences = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        return preferences.getInt("current_active_option", ActiveOption.ACTIVATION_OPTION_NONE) == ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION;
    }

    private void currentActiveCode(CodeVerificationCallback callback) {

        final SharedPreferences preferences = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        // A one-element array lets the anonymous callback below replace the code while the
        // captured variable stays final.
        final String[] code = new String[]{preferences.getString("active_code", null)};
        ActivationUtils.getKey(new ActivationUtils.KeyCallback() {
            @Override
            public void onSuccess(String key) {
                // A saved active_code takes priority. The key from ActivationUtils is used only
                // when none was saved, and "0000" when neither gives a non-empty value.
                if (code[0] == null) {
                    code[0] = key;
                }

                if (code[0] == null || code[0].isEmpty()) {
                    code[0] = "0000";
                }

                final String finalCode = code[0];
                ActivationUtils.getAndroidID(new ActivationUtils.AndroidIDCallback() {
                    @Override
                    public void onSuccess(String androidId) {
                        final Communicator communicator = new Communicator(context);
                        communicator.verifyCode(finalCode, androidId, new Communicator.VerificationCallback() {
                            @Override
                            public void returnResponse(VerificationResponse response) {
                                callback.onCodeVerified(response);
                            }

                            @Override
                            public void returnError(Throwable throwable) {
                                // Network errors are reported as a null response, which makes
                                // getActivationState fall back to the saved option.
                                throwable.printStackTrace();
                                callback.onCodeVerified(null);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        callback.onCodeVerified(null);
                    }
                });
            }

            @Override
            public void onNoKey() {
                // Having no key is not a failure: a non-null placeholder response is returned, so
                // getActivationState still resolves and saves an option.
                callback.onCodeVerified(new VerificationResponse("", 0, ""));
            }

            @Override
            public void onFailure() {
                callback.onCodeVerified(null);
            }
        });
    }

    @Override
    public void initializeEngine(EngineInitializationCallback callback) {

    }

    /**
     * Receives null whenever the key, Android ID or verification request fails.
     */
    public interface CodeVerificationCallback {
        void onCodeVerified(VerificationResponse response);
    }

}
