/*
 * Built only through newInstance, which stores the listener on the new fragment. onCreateView
 * wires both buttons so that each tap reports to the listener first and dismisses second.
 */
package org.chromium.shield;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.chromium.chrome.R;

/**
 * Offers a yearly and a monthly subscription; a choice goes to the listener and closes the dialog.
 */
public class BuyNowDialog extends AppCompatDialogFragment {

    public static final String TAG = "BuyNowDialog";

    private BuyNowDialogListener listener;

    public static BuyNowDialog newInstance(BuyNowDialogListener listener) {
        BuyNowDialog dialog = new BuyNowDialog();
        // The listener must be non-null, because both button handlers call it without a check.
        dialog.listener = listener;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_buy_now, container, false);
        // The report runs before dismiss, so the listener is called while the dialog is still
        // attached.
        view.findViewById(R.id.yearly_subscription_button).setOnClickListener(v -> {
            listener.yearlySubscription();
            dismiss();
        });
        view.findViewById(R.id.monthly_subscription_button).setOnClickListener(v -> {
            listener.monthlySubscription();
            dismiss();
        });
        return view;
    }

    /**
     * Implemented by whoever opens the dialog. Exactly one of these methods is called per tap.
     */
    public interface BuyNowDialogListener {
        void yearlySubscription();

        void monthlySubscription();
    }
}
