/*
 * Carries an activation option and its remaining days between the repository, ActivationUtils and
 * callers; the static constants are the option values stored in preferences and compared
 * elsewhere.
 */
package org.chromium.shielddata.model;

public class ActiveOption {

    public static int ACTIVATION_OPTION_CODE = 2;
    public static int ACTIVATION_OPTION_SUBSCRIPTION = 3;
    public static int ACTIVATION_OPTION_TRIAL = 1;
    public static int ACTIVATION_OPTION_NONE = -1;
    public static int ACTIVATION_OPTION_FIRST_TIME_IN = 0;


    private int option;
    private int daysLeft = 0;

    public ActiveOption(int option, int daysLeft) {
        this.option = option;
        this.daysLeft = daysLeft;
    }

    /**
     * Leaves option at 0, the FIRST_TIME_IN value, which getActivationState treats as unresolved.
     */
    public ActiveOption() {
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }
}
