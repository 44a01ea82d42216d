/*
 * Forwards the purchase dialog's yearly or monthly choice to the host activity as a product id
 * string.
 */
package org.chromium.shield;

import org.chromium.chrome.browser.ChromeActivity;

class BuySubscriptionListener implements BuyNowDialog.BuyNowDialogListener {

    final ShieldDialog shieldDialog;

    BuySubscriptionListener(ShieldDialog shieldDialog) {
        this.shieldDialog = shieldDialog;
    }

    @Override
    public void yearlySubscription() {
        // The cast requires the dialog's context, set in onCreateView, to be a ChromeActivity; any
        // other context throws ClassCastException.
        ChromeActivity chromeActivity = (ChromeActivity) shieldDialog.context;
        chromeActivity.buySubscription("yearly_subscription_new");
    }

    @Override
    public void monthlySubscription() {
        ChromeActivity chromeActivity = (ChromeActivity) shieldDialog.context;
        chromeActivity.buySubscription("monthly_subscription_new");
    }
}
