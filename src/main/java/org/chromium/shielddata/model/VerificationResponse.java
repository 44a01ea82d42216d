/*
 * Holds an activation type, a duration in lasts and an error message. The constructor sets all
 * three once. error has no getter.
 */
package org.chromium.shielddata.model;

/**
 * The licence server's answer to verification.php; Gson fills the fields from its JSON.
 */
public class VerificationResponse {

    private String activationType;
    private int lasts;
    private String error;

    public VerificationResponse(String activationType, int lasts, String error) {
        this.activationType = activationType;
        this.lasts = lasts;
        this.error = error;
    }

    public String getActivationType() {
        return activationType;
    }

    public int getLasts() {
        return lasts;
    }
}
