// Stand-in for Sourcepoint's GDPR consent library, because no registry serves it: a local consent dialog (all, none, or the vendors ticked) that reports the choice made, no network. Vendor ids come from the app's string-array consent_vendor_ids.
package com.sourcepoint.gdpr_cmplibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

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

	/**
	 * The account, property and privacy manager ids are ignored and nothing is fetched, unlike
	 * Sourcepoint's library, which uses these ids to load its consent message from Sourcepoint's
	 * servers.
	 */
	public static Builder newBuilder(int accountId, String propertyName, int propertyId, String pmId, Context context) {
		return new Builder(new GDPRConsentLib(context));
	}

	/** Reports the stored choice, or shows the dialog when none was made yet. */
	public void run() {
		if (mPrefs.contains("vendors")) {
			mOnConsentReady.run(consent(mPrefs.getStringSet("vendors", null)));
		} else {
			showPm();
		}
	}

	/** The privacy manager: all, none, or the vendors ticked (the stored choice, all at first); like the real one it is ready only after loading (500 ms). */
	public void showPm() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		TextView text = new TextView(mContext);
		text.setText("Wir und unsere Partner möchten Ihre Nutzung der App auswerten. Stimmen Sie dem zu?");
		layout.addView(text);
		layout.addView(button("Zustimmen", () -> new HashSet<>(Arrays.asList(vendorIds()))));
		layout.addView(button("Ablehnen", HashSet::new));
		List<CheckBox> boxes = new ArrayList<>();
		Set<String> stored = mPrefs.getStringSet("vendors", null);
		for (String vendorId : vendorIds()) {
			CheckBox box = new CheckBox(mContext);
			box.setText(vendorId);
			box.setChecked(stored == null || stored.contains(vendorId));
			boxes.add(box);
			layout.addView(box);
		}
		layout.addView(button("Auswahl speichern", () -> {
			Set<String> chosen = new HashSet<>();
			for (CheckBox box : boxes) if (box.isChecked()) chosen.add(box.getText().toString());
			return chosen;
		}));
		mView = layout;
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (mView == layout) mOnUIReady.run(layout);
		}, 500);
	}

	/** Closes the dialog without a new choice: the stored one is reported, or an error when there is none. */
	public void closeAllViews(boolean b) {
		if (mView != null) {
			mOnUIFinished.run(mView);
			mView = null;
		}
		if (mPrefs.contains("vendors")) {
			mOnConsentReady.run(consent(mPrefs.getStringSet("vendors", null)));
		} else {
			mOnError.run(new ConsentLibException("closed without a choice"));
		}
	}

	private Button button(String label, final Supplier<Set<String>> choice) {
		Button button = new Button(mContext);
		button.setText(label);
		button.setOnClickListener(v -> {
			Set<String> accepted = choice.get();
			mPrefs.edit().putStringSet("vendors", accepted).apply();
			mOnUIFinished.run(mView);
			mView = null;
			mOnConsentReady.run(consent(accepted));
		});
		return button;
	}

	private String[] vendorIds() {
		int id = mContext.getResources().getIdentifier("consent_vendor_ids", "array", mContext.getPackageName());
		return id != 0 ? mContext.getResources().getStringArray(id) : new String[0];
	}

	private GDPRUserConsent consent(Set<String> accepted) {
		GDPRUserConsent consent = new GDPRUserConsent();
		for (String vendorId : vendorIds()) {
			GDPRUserConsent.VendorGrants.VendorGrant grant = new GDPRUserConsent.VendorGrants.VendorGrant();
			grant.vendorGrant = accepted.contains(vendorId);
			consent.vendorGrants.put(vendorId, grant);
			if (grant.vendorGrant) consent.acceptedVendors.add(vendorId);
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
