/*
 * Shows a side overlay dialog with two tabs, tracking blocking and privacy records, swapped in as
 * child fragments, plus an activation-status banner that opens a subscription purchase dialog.
 * newInstance packs the touch point and top offset into arguments, and onCreateView reads them and
 * calls init, which binds views, selects the tracking tab, styles the window and hides the
 * content. When the dialog shows, the window is resized and an enter animation scales the content
 * out from the touch point. dismiss reverses that around the same pivot before really closing.
 */
package org.chromium.shield;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.chromium.chrome.R;
import org.chromium.chrome.browser.ChromeActivity;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldutils.ActivationUtils;

public class ShieldDialog extends AppCompatDialogFragment {

    public static final String TAG = "ShieldDialog";

    /**
     * Bundle keys under which newInstance stores the coordinates that onCreateView reads back.
     */
    private static final String ARG_TOP_CONTENT_OFFSET = "OFF";
    private static final String ARG_TOUCH_POINT_X = "TPX";
    private static final String ARG_TOUCH_POINT_Y = "TPY";

    /**
     * Tab ids stored in currentlySelected; its initial -1 matches neither, so the first
     * showTracking call always runs.
     */
    private static final int TRACKING_TAG = 0;
    private static final int PRIVACY_RECORDS_TAG = 1;

    private LinearLayout menuButtonTracking;
    private LinearLayout menuButtonPrivacyRecords;

    private TextView menuButtonTrackingText;
    private TextView menuButtonPrivacyRecordsText;

    private TextView appStatusTextView;
    private LinearLayout chooseSubscriptionButton;
    private LinearLayout chooseCodeButton;
    private ImageView insertCodeButton;

    private int currentlySelected = -1;
    /**
     * Set to the hosting activity in onCreateView; BuySubscriptionListener reads it and casts it
     * to ChromeActivity.
     */
    Context context;

    private View view;

    private static final long ENTER_ANIMATION_DURATION_MS = 250;
    private static final long EXIT_ANIMATION_DURATION_MS = 150;
    private static final long ALPHA_ENTER_ANIMATION_DURATION_MS = 200;
    private static final long ALPHA_EXIT_ANIMATION_DURATION_MS = 100;

    private float mTouchPointXPx;
    private float mTouchPointYPx;
    private float mTopContentOffsetPx;

    /**
     * Scale pivot in the content view's own coordinates, computed once in startEnterAnimation and
     * reused by dismiss; both stay 0 if dismiss runs before the dialog was shown.
     */
    private float mContextMenuSourceXPx;
    private float mContextMenuSourceYPx;
    /**
     * Screen y of the content view when the enter animation started, used by dismiss to measure
     * how far the view has moved since.
     */
    private int mContextMenuFirstLocationYPx;

    /**
     * All values are pixels; startEnterAnimation combines the touch point with the visible window
     * frame and the top offset to place the animation pivot.
     */
    public static ShieldDialog newInstance(float touchPointXPx, float touchPointYPx, float topContentOffsetPx) {
        Bundle args = new Bundle();
        args.putFloat(ARG_TOUCH_POINT_X, touchPointXPx);
        args.putFloat(ARG_TOUCH_POINT_Y, touchPointYPx);
        args.putFloat(ARG_TOP_CONTENT_OFFSET, topContentOffsetPx);

        ShieldDialog f = new ShieldDialog();
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        view = LayoutInflater.from(context).inflate(R.layout.dialog_shield, null);

        if(getArguments() != null) {
            // The casts unbox Float values, so the arguments must come from newInstance; a missing
            // key returns null and the unboxing throws.
            mTouchPointXPx = (float) getArguments().get(ARG_TOUCH_POINT_X);
            mTouchPointYPx = (float)getArguments().get(ARG_TOUCH_POINT_Y);
            mTopContentOffsetPx = (float)getArguments().get(ARG_TOP_CONTENT_OFFSET);
        }

        // Passing the fields back keeps their zero defaults when no arguments were set.
        init(mTouchPointXPx, mTouchPointYPx, mTopContentOffsetPx);

        return view;
    }

    /**
     * Order matters: the views must be bound before showTracking colors a tab, and the content
     * stays GONE until the enter animation starts, so it never appears at full size before
     * growing.
     */
    public void init(float touchPointXPx, float touchPointYPx, float topContentOffsetPx) {

        mTouchPointXPx = touchPointXPx;
        mTouchPointYPx = touchPointYPx;
        mTopContentOffsetPx = topContentOffsetPx;

        initViews();
        showTracking();
        initWindow();
        view.setVisibility(View.GONE);
        // The show listener overrides initWindow's top-right placement: width becomes 85% of the
        // display and height the display minus toolbar and 24dp, pinned bottom-right. For example,
        // a 1080x1920 display at 480 dpi with a 168 px toolbar gives width 918 and height 1920 -
        // 168 - 72 = 1680.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Window window = getDialog().getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(MATCH_PARENT, MATCH_PARENT);
                WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                windowLayoutParams.width = (int) (getDeviceMetrics(context).widthPixels * 0.85);
                int toolbarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_height_no_shadow);
                windowLayoutParams.height = (int) (getDeviceMetrics(context).heightPixels - toolbarSize - convertDpToPixel(24, context));
                windowLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                window.setAttributes(windowLayoutParams);
                startEnterAnimation();
            }
        });

    }

    /**
     * Scales by densityDpi / 160, the baseline density, so 24dp at 480 dpi gives 24 * 3 = 72 px;
     * the float cast keeps fractional ratios such as 420 / 160 = 2.625.
     */
    public static float convertDpToPixel(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Fills a new DisplayMetrics from the default display on each call, so callers always get
     * current values at the cost of a system-service lookup each time.
     */
    public DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Plays the exit animation first and calls the real DialogFragment dismiss only when the 150
     * ms scale part ends, not the shorter 100 ms fade.
     */
    @Override
    public void dismiss() {
        int[] outLocation = new int[2];
        view.getLocationOnScreen(outLocation);

        // If the content has moved since the enter animation, for example from y 200 to y 150, the
        // pivot is shifted by 50 px so the view shrinks toward the same screen point it grew from.
        float layoutBehindOffset = mContextMenuFirstLocationYPx - outLocation[1];

        AnimationSet exit = new AnimationSet(false);
        Animation exitScale = getScaleAnimation(false, mContextMenuSourceXPx, mContextMenuSourceYPx+layoutBehindOffset);
        Animation exitAlpha = getAlphaAnimation(false);
        exitScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                ShieldDialog.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        exit.addAnimation(exitScale);
        exit.addAnimation(exitAlpha);
        view.startAnimation(exit);
    }

    /**
     * The pivot is the touch point converted into the view's own coordinates: subtract the view's
     * screen position, then add the visible frame's left edge and its top edge plus the content
     * offset. For example, touch (900, 120), view at (162, 210), frame left 0, top 63 and offset 0
     * give pivot (738, -27).
     */
    private void startEnterAnimation() {

        Rect visibleWindowFrame = new Rect();
        Window window = ((ChromeActivity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleWindowFrame);

        float tabContentLeft = visibleWindowFrame.left;
        float tabContentTop = visibleWindowFrame.top + mTopContentOffsetPx;

        int[] outLocation = new int[2];
        view.getLocationOnScreen(outLocation);

        mContextMenuFirstLocationYPx = outLocation[1];

        mContextMenuSourceXPx = (mTouchPointXPx - outLocation[0]) + tabContentLeft;
        mContextMenuSourceYPx = (mTouchPointYPx - outLocation[1]) + tabContentTop;

        AnimationSet enter = new AnimationSet(false);
        Animation enterScale = getScaleAnimation(true, mContextMenuSourceXPx, mContextMenuSourceYPx);
        Animation enterAlpha = getAlphaAnimation(true);
        enter.addAnimation(enterScale);
        enter.addAnimation(enterAlpha);
        // Making the view visible on start undoes the GONE set in init exactly when the scale
        // begins from zero.
        enter.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(enter);
    }

    /**
     * Scales both axes together, 0 to 1 in 250 ms on enter or 1 to 0 in 150 ms on exit; ABSOLUTE
     * pivot values are measured from the animated view's own top-left corner.
     */
    public Animation getScaleAnimation(boolean enter, float cx, float cy) {
        float startScale = enter ? 0f : 1f;
        float endScale = enter ? 1f : 0f;

        ScaleAnimation scaleAnimation = new ScaleAnimation(startScale, endScale,
                startScale, endScale, Animation.ABSOLUTE, cx, Animation.ABSOLUTE, cy);
        scaleAnimation.setDuration(enter ? ENTER_ANIMATION_DURATION_MS : EXIT_ANIMATION_DURATION_MS);
        scaleAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        return scaleAnimation;
    }

    /**
     * Fades 0 to 1 in 200 ms on enter or 1 to 0 in 100 ms on exit, with a decelerating curve.
     */
    public Animation getAlphaAnimation(boolean enter) {
        float startAlpha = enter ? 0f : 1f;
        float endAlpha = enter ? 1f : 0f;
        AlphaAnimation exitAlpha = new AlphaAnimation(startAlpha, endAlpha);
        exitAlpha.setDuration(enter ? ALPHA_ENTER_ANIMATION_DURATION_MS : ALPHA_EXIT_ANIMATION_DURATION_MS);
        exitAlpha.setInterpolator(new DecelerateInterpolator());
        return exitAlpha;
    }

    private void initWindow() {
        // Clearing the dim flag leaves the page behind the panel undarkened.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        // Top-right is only the initial placement; the show listener in init later switches to
        // bottom-right with an explicit size.
        windowLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        window.setAttributes(windowLayoutParams);
    }

    private void initViews() {

        menuButtonTracking = view.findViewById(R.id.menu_button_tracking);
        menuButtonTracking.setOnClickListener(v -> showTracking());

        menuButtonPrivacyRecords = view.findViewById(R.id.menu_button_privacy_records);
        menuButtonPrivacyRecords.setOnClickListener(v -> showPrivacyRecords());

        menuButtonTrackingText = view.findViewById(R.id.menu_button_tracking_text);
        menuButtonPrivacyRecordsText = view.findViewById(R.id.menu_button_privacy_records_text);

        appStatusTextView = view.findViewById(R.id.app_status_text_view);
        // Each tap creates a new BuyNowDialog in this dialog's child fragment manager, whose
        // listener reaches back to this dialog's context for the purchase call.
        appStatusTextView.setOnClickListener(v -> BuyNowDialog.newInstance(new BuySubscriptionListener(this)).show(getChildFragmentManager(), BuyNowDialog.TAG));
        // Trial shows an upgrade prompt, none shows the expired text, code or subscription hides
        // the banner; any other option keeps the layout's own text.
        int option = ActivationUtils.getActivationOption().getOption();
        if(option == ActiveOption.ACTIVATION_OPTION_TRIAL) {
            appStatusTextView.setText(context.getString(R.string.trial_upgrade_now));
        } else if (option == ActiveOption.ACTIVATION_OPTION_NONE) {
            appStatusTextView.setText(R.string.trial_expired);
        } else if(option == ActiveOption.ACTIVATION_OPTION_CODE ||
                option == ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION) {
            appStatusTextView.setVisibility(View.GONE);
        }
    }

    private void showTracking() {
        // Skips the fragment swap when this tab is already shown, so repeated taps don't replace
        // it and replay the fade-in.
        if(currentlySelected != TRACKING_TAG) {
            showFragment(TrackingBlockerFragment.newInstance());
            setSelected(TRACKING_TAG);
        }
    }

    private void showPrivacyRecords() {
        if(currentlySelected != PRIVACY_RECORDS_TAG) {
            showFragment(PrivacyRecordsFragment.newInstance());
            setSelected(PRIVACY_RECORDS_TAG);
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only the incoming fragment fades in; 0 means no animation for the outgoing one.
        transaction.setCustomAnimations(R.anim.alpha_in, 0);
        transaction.replace(R.id.shield_content, fragment);
        // commitAllowingStateLoss avoids the exception a plain commit throws after the host's
        // state is saved, at the cost of losing this swap if that state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Highlights the chosen tab and resets the other; a tag other than the two ids changes no
     * colors but is still recorded.
     */
    private void setSelected(int tag) {
        switch (tag) {
            case TRACKING_TAG:
                menuButtonTracking.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMenuButtonSelected));
                menuButtonTrackingText.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTransparent));
                menuButtonPrivacyRecords.setBackgroundColor(Color.TRANSPARENT);
                menuButtonPrivacyRecordsText.setTextColor(ContextCompat.getColor(context, org.chromium.ui.R.color.disabled_text_color));
                break;
            case PRIVACY_RECORDS_TAG:
                menuButtonPrivacyRecords.setBackgroundColor(ContextCompat.getColor(context, R.color.colorMenuButtonSelected));
                menuButtonPrivacyRecordsText.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTransparent));
                menuButtonTracking.setBackgroundColor(Color.TRANSPARENT);
                menuButtonTrackingText.setTextColor(ContextCompat.getColor(context, org.chromium.ui.R.color.disabled_text_color));
                break;
        }

        currentlySelected = tag;
    }
}
