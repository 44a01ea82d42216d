package org.chromium.shielddata.model;

/**
 * The licence server's answer to appinstallation.php; nothing of it is read.
 */
public class InstallationResponse {
}
