/*
 * Groups fixed values used by the shield features: backend identifiers, default settings,
 * SharedPreferences key names and counting thresholds. STATES holds the key names and DEFAULTS the
 * matching fallback values. Each CLEAN_* key in STATES pairs with the DEFAULTS entry of the same
 * name plus _DEFAULT.
 */
package org.chromium.shieldutils;

public class ShieldConstants {
    /**
     * Fields declared in an interface are implicitly public static final, so these are
     * compile-time constants copied into the code that uses them. Changing one means recompiling
     * that code.
     */
    public interface BACKEND {
        String BASE_URL = "https://api.example/ident18002/";
        String MAIN_APP_PACKAGE_NAME = "idx.privacy";
        String BROWSER_APP_PACKAGE_NAME = "idx.privacy.idx.browser";

        String p1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiEEjohAx8JWMkzt/c3fnuSL5PcnG0rDYdJa1ijaZSvqZ7BvkS9nlCVAb31gdTdNxfRQhjgm0oYExPmm4kCjcpj3efKDe71Q+mDk0pQwxQ/ctJet1XuI0DMO/gHEQoAZ+ukf2c5bLPzdno6uVy9T24TNiL40B";
        String p2 = "+PW0yomixwnh//Bh6Qi0Jywag/tJAIFO+DDDxAiVZK8mL3kQpBrjuGs1cdqr590RksF/QwXnI+F9TlHE663tafh1bzlaCJzi7zgkRYg2ll2fjZ+onX4c15hxi+b6tsb1goF6cjAgBCB+0lyRdoHrB9ABqVAUtuqWtiw0OwQsDyel+Qu4eigKKXLhDwIDAQAB";
        boolean SUBSCRIPTIONS_ENABLED = false;
    }

    public interface DEFAULTS {
        String LABEL_ID = "18002";
        /**
         * Works out to 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms, which is fourteen days. That
         * still fits in an int, whose maximum is about 2.147 billion. A period above roughly 24
         * days would overflow this int arithmetic.
         */
        int TRIAL_EXPIRED_ALARM_PERIOD = 1000 /*ms*/ * 60 /*s*/ * 60 /*min*/ * 24 /* h*/ * 14 /*d*/;
        boolean TRACKING_BLOCKER_ENABLED_DEFAULT = true;

        // Clearing data preferences
        boolean CLEAN_PERSONAL_INFO_RECORDS_ENABLED_DEFAULT = true;
        boolean CLEAN_BROWSING_RECORDS_ENABLED_DEFAULT = true;
        boolean CLEAN_LOGIN_RECORDS_ENABLED_DEFAULT = true;
        boolean CLEAN_TRACKING_RECORDS_ENABLED_DEFAULT = true;
    }

    /**
     * Unlike the other groups these are plain mutable static fields, not constants. Any code can
     * change them at runtime, and the change is shared across the whole process.
     */
    public static class DIALOG_DEFAULTS {
        // BUY NOW DIALOG //
        public static boolean CLOSED_ACTIVATION_CODE_DIALOG = true;
        public static boolean CLOSED_BUY_NOW_DIALOG = true;
    }

    public interface STATES {
        String ACTIVE_CODE = "active_code";
        String ANDROID_ID = "android_id";
        String IS_APP_REGISTERED = "is_app_registered";
        String CURRENT_ACTIVE_MONTHS_LEFT = "current_active_months_left";
        String CURRENT_ACTIVE_OPTION = "current_active_option";

        String TRACKING_BLOCKER_ENABLED = "tracking_blocker_enabled";
        String TRIAL_EXPIRED_SET = "trial_expired_alarm_set";
        String SHARED_PREFS_NAME = "shield_prefs";


        // Clearing data preferences
        String CLEAN_PERSONAL_INFO_RECORDS_ENABLED = "clean_personal_info_records_enabled";
        String CLEAN_BROWSING_RECORDS_ENABLED = "clean_browsing_records_enabled";
        String CLEAN_LOGIN_RECORDS_ENABLED = "clean_login_records_enabled";
        String CLEAN_TRACKING_RECORDS_ENABLED = "clean_tracking_records_enabled";
    }

    public interface THRESHOLDS {
        int TRACKING_THRESHOLD = 1000;
        int BROWSING_THRESHOLD = 1000;
    }

}
