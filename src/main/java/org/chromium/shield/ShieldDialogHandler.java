/*
 * Keeps one static ShieldDialog reference so it can be closed from elsewhere; handleThisDialog
 * replaces it without dismissing the previous one, and closing plays its exit animation, then
 * clears it.
 */
package org.chromium.shield;

public class ShieldDialogHandler {

    private static ShieldDialogHandler handlerInstance;
    private static ShieldDialog dialog;

    public static ShieldDialogHandler getHandlerInstance() {
        if(handlerInstance == null) handlerInstance = new ShieldDialogHandler();
        return handlerInstance;
    }

    private ShieldDialogHandler() { }

    public static void handleThisDialog(ShieldDialog d) {
        dialog = d;
    }

    public static void closeAndRemoveHandledDialog() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
