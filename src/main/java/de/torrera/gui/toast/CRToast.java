/*
 * Inflates a message view and adds it across the top of the activity's content area. display and
 * dismiss both run their view work on the UI thread. The timed removal goes through
 * CRToastManager.dismiss, not through this object's own dismiss.
 */
package de.torrera.gui.toast;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.torrera.R;

/**
 * A message banner at the top of an activity. CRToastManager shows one at a time; each dismisses
 * itself after DURATION_MS.
 */
public class CRToast {
    public static final long DURATION_MS = 3000;

    private final Activity mActivity;
    private final View mView;

    public CRToast(Activity activity, String message) {
        mActivity = activity;
        // Inflated without a parent; display supplies the layout params that place it at the top.
        mView = LayoutInflater.from(activity).inflate(R.layout.html_reader_toast_message, null);
        ((TextView) mView.findViewById(R.id.toastNotificationMessage)).setText(message);
    }

    public void display() {
        mActivity.runOnUiThread(() -> {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            // Posted on the view, so it runs on the UI thread DURATION_MS after the view is added.
            mView.postDelayed(CRToastManager::dismiss, DURATION_MS);
        });
    }

    public void dismiss() {
        mActivity.runOnUiThread(() -> {
            // The check makes dismiss harmless when the view was never added or is already
            // removed.
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        });
    }
}
