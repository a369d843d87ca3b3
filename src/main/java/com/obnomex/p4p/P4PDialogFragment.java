/*
 * Extends the dialog-fragment base with a shared listener that dismisses the fragment, plus
 * keyboard hiding and UI-thread posting through the host activity. It also adds visibility setters
 * that report whether the view id was found.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.P4PDialogFragmentBase;

public class P4PDialogFragment extends P4PDialogFragmentBase {
	//
	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(final View vBtn) {
			dismiss();
		}
	};

	/**
	 * Any failure, such as a missing view id that leads to a null lookup, is swallowed, so no
	 * listener is attached.
	 */
	public void addDismissBtn(final View view, final int IDResBtn) {
		try {
			view.findViewById(IDResBtn)
					.setOnClickListener(mDismissFragmentOnClickHandler);
		} catch (final Throwable t) {
		}
	}

	public P4PActivity getP4PActivity() {
		// Returns null when detached; a host of another activity type throws a ClassCastException.
		return (P4PActivity) getActivity();
	}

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
		final Activity activity = this.getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Returns false and changes nothing when the id is not under vParent. The other two visibility
	 * helpers follow the same rule.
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
