/*
 * Extends the fragment base with cached screen metrics, keyboard hiding, UI-thread posting through
 * the host activity, and visibility setters that report whether the view id was found.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PFragmentBase;

public class P4PFragment extends P4PFragmentBase  {
    DisplayMetrics mDisplayMetrics;


    /**
     * Metrics are read from the default display only on the first use and then cached, so later
     * calls return the size seen at that moment. The first call needs an attached activity.
     */
    private void initDisplayMetricsIfNeeded() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        }
    }

	public P4PActivity getP4PActivity() {
		return (P4PActivity) getActivity();
	}

    /**
     * Height in pixels of the cached display metrics.
     */
    public int getScreenHeightPx() {
        initDisplayMetricsIfNeeded();
        return mDisplayMetrics.heightPixels;
    }

    /**
     * Width in pixels of the cached display metrics.
     */
    public int getScreenWidthPx() {
        initDisplayMetricsIfNeeded();
        return mDisplayMetrics.widthPixels;
    }

    /**
     * Exceptions, such as those from a detached fragment, are swallowed, so the keyboard may stay
     * visible.
     */
    public void hideKeyboard(final View anyView) {
		try {
			final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(anyView.getApplicationWindowToken(), 0);
		} catch (final Throwable t) {
		}
	}

    /**
     * While the fragment is detached, the runnable is dropped silently.
     */
    public void runOnUiThread(final Runnable runnable) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Returns false and changes nothing when the id is not under vParent.
     */
    public final boolean viewGONE(final View vParent, final int IDRes) {
        final View v = vParent.findViewById(IDRes);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.GONE);

        return true;
    }

    public final boolean viewINVISIBLE(final View vParent, final int IDRes) {
        final View v = vParent.findViewById(IDRes);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.INVISIBLE);

        return true;
    }

    public final boolean viewVISIBLE(final View vParent, final int IDRes) {
        final View v = vParent.findViewById(IDRes);

        if (v == null) {
            return false;
        }

        v.setVisibility(View.VISIBLE);

        return true;
    }

}
