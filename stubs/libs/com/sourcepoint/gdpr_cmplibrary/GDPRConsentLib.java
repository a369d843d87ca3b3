// Stand-in for Sourcepoint's GDPR consent library, because no registry serves it: a local consent dialog that reports the choice made, no network. Vendor ids come from the app's string-array consent_vendor_ids.
package com.sourcepoint.gdpr_cmplibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GDPRConsentLib {
	public WebView webView;

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private OnConsentUIReadyCallback mOnUIReady;
	private OnConsentUIFinishedCallback mOnUIFinished;
	private OnConsentReadyCallback mOnConsentReady;
	private OnErrorCallback mOnError;
	private View mView;

	private GDPRConsentLib(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
	}

	public static Builder newBuilder(int accountId, String propertyName, int propertyId, String pmId, Context context) {
		return new Builder(new GDPRConsentLib(context));
	}

	/** Reports the stored choice, or shows the dialog when none was made yet. */
	public void run() {
		if (mPrefs.contains("accepted")) {
			mOnConsentReady.run(consent(mPrefs.getBoolean("accepted", false)));
		} else {
			showPm();
		}
	}

	public void showPm() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		TextView text = new TextView(mContext);
		text.setText("Wir und unsere Partner möchten Ihre Nutzung der App auswerten. Stimmen Sie dem zu?");
		layout.addView(text);
		layout.addView(button("Zustimmen", true));
		layout.addView(button("Ablehnen", false));
		mView = layout;
		mOnUIReady.run(mView);
	}

	/** Closes the dialog without a new choice: the stored one is reported, or an error when there is none. */
	public void closeAllViews(boolean b) {
		if (mView != null) {
			mOnUIFinished.run(mView);
			mView = null;
		}
		if (mPrefs.contains("accepted")) {
			mOnConsentReady.run(consent(mPrefs.getBoolean("accepted", false)));
		} else {
			mOnError.run(new ConsentLibException("closed without a choice"));
		}
	}

	private Button button(String label, final boolean accept) {
		Button button = new Button(mContext);
		button.setText(label);
		button.setOnClickListener(v -> {
			mPrefs.edit().putBoolean("accepted", accept).apply();
			mOnUIFinished.run(mView);
			mView = null;
			mOnConsentReady.run(consent(accept));
		});
		return button;
	}

	private GDPRUserConsent consent(boolean accept) {
		GDPRUserConsent consent = new GDPRUserConsent();
		int id = mContext.getResources().getIdentifier("consent_vendor_ids", "array", mContext.getPackageName());
		for (String vendorId : id != 0 ? mContext.getResources().getStringArray(id) : new String[0]) {
			GDPRUserConsent.VendorGrants.VendorGrant grant = new GDPRUserConsent.VendorGrants.VendorGrant();
			grant.vendorGrant = accept;
			consent.vendorGrants.put(vendorId, grant);
			if (accept) consent.acceptedVendors.add(vendorId);
		}
		return consent;
	}

	public static class Builder {
		private final GDPRConsentLib mLib;

		private Builder(GDPRConsentLib lib) {
			mLib = lib;
		}

		public Builder setOnConsentUIReady(OnConsentUIReadyCallback callback) {
			mLib.mOnUIReady = callback;
			return this;
		}

		public Builder setOnConsentUIFinished(OnConsentUIFinishedCallback callback) {
			mLib.mOnUIFinished = callback;
			return this;
		}

		public Builder setOnConsentReady(OnConsentReadyCallback callback) {
			mLib.mOnConsentReady = callback;
			return this;
		}

		public Builder setOnError(OnErrorCallback callback) {
			mLib.mOnError = callback;
			return this;
		}

		public GDPRConsentLib build() {
			return mLib;
		}
	}

	public interface OnConsentUIReadyCallback {
		void run(View view);
	}

	public interface OnConsentUIFinishedCallback {
		void run(View view);
	}

	public interface OnConsentReadyCallback {
		void run(GDPRUserConsent consent);
	}

	public interface OnErrorCallback {
		void run(ConsentLibException exception);
	}
}
