// Stand-in for Chromium's ChromeActivity (the browser host, not rebuilt here). It does the host's
// part and no more: it tells PageRepository the page of its launching intent, starts the cookie and
// history watchers, checks the activation once, and opens the shield panel from its Shield button.
// buySubscription is billing, which is not here: it answers unpaid and buys nothing.
package org.chromium.chrome.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import org.chromium.chrome.R;
import org.chromium.shield.ShieldDialog;
import org.chromium.shield.ShieldDialogHandler;
import org.chromium.shielddata.ActivationRepositoryImplementation;
import org.chromium.shielddata.PageRepository;
import org.chromium.shieldutils.CookieUtils;
import org.chromium.shieldutils.HistoryUtils;

public class ChromeActivity extends AppCompatActivity {

    private static final String TAG = "ChromeActivity";

    private float mTouchX;
    private float mTouchY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button shieldButton = new Button(this);
        shieldButton.setText("Shield");
        shieldButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchX = event.getRawX();
                mTouchY = event.getRawY();
            }
            return false;
        });
        shieldButton.setOnClickListener(v -> showShield());
        setContentView(shieldButton);

        PageRepository.getInstance().setCurrentPageUrl(getIntent().getDataString());
        CookieUtils.startWatching();
        HistoryUtils.startWatching();
        new ActivationRepositoryImplementation(getApplicationContext()).getActivationState(
                activeOption -> Log.i(TAG, "activation option: " + activeOption.getOption()));
    }

    private void showShield() {
        ShieldDialog dialog = ShieldDialog.newInstance(mTouchX, mTouchY,
                getResources().getDimensionPixelSize(R.dimen.toolbar_height_no_shadow));
        dialog.show(getSupportFragmentManager(), ShieldDialog.TAG);
        ShieldDialogHandler.handleThisDialog(dialog);
    }

    public void buySubscription(String productId) {
        Log.i(TAG, "buySubscription: " + productId + ": unpaid, billing is not available here");
    }
}
