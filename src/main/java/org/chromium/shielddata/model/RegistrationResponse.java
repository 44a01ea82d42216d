/*
 * Two read-only fields, error and lastsMonths. They stay at null and 0 when nothing sets them.
 */
package org.chromium.shielddata.model;

/**
 * The licence server's answer to registration.php; Gson fills the fields from its JSON.
 */
public class RegistrationResponse {

    private String error;
    private int lastsMonths;

    public String getError() {
        return error;
    }

    public int getLastsMonths() {
        return lastsMonths;
    }
}
