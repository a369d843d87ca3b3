/*
 * Binds settings_feedback_fragment, a ScrollView root with two TextViews and a Button, into final
 * public fields. inflate creates the hierarchy unattached, optionally adds it to the given parent,
 * and delegates to bind. bind resolves the three children in field order and will not build the
 * object if any one is missing.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

/**
 * @see R.layout#settings_feedback_fragment
 */
public final class SettingsFeedbackFragmentBinding implements ViewBinding {
	@NonNull
	private final ScrollView rootView;

	@NonNull
	public final TextView settingsFeedbackDeviceInfo;

	@NonNull
	public final TextView settingsFeedbackEmail;

	@NonNull
	public final Button settingsFeedbackSendBtn;

	private SettingsFeedbackFragmentBinding(@NonNull final ScrollView rootView, @NonNull final TextView settingsFeedbackDeviceInfo,
			@NonNull final TextView settingsFeedbackEmail, @NonNull final Button settingsFeedbackSendBtn) {
		this.rootView                = rootView;
		this.settingsFeedbackDeviceInfo = settingsFeedbackDeviceInfo;
		this.settingsFeedbackEmail      = settingsFeedbackEmail;
		this.settingsFeedbackSendBtn    = settingsFeedbackSendBtn;
	}


	@NonNull
	@Override
	public ScrollView getRoot() {
		return rootView;
	}


	/**
	 * Inflates with no parent, so the root gets no layout params from a container and is not
	 * attached anywhere.
	 */
	@NonNull
	public static SettingsFeedbackFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}


	@NonNull
	public static SettingsFeedbackFragmentBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
			final boolean attachToParent) {
		View view = inflater.inflate(R.layout.settings_feedback_fragment, parent, false);

		if (attachToParent) {
			parent.addView(view);
		}

		return bind(view);
	}


	@NonNull
	public static SettingsFeedbackFragmentBinding bind(@NonNull final View rootView) {
		// id is reassigned before each lookup so that the throw after it names the ID that just
		// failed. For example, if the device info view is present and the email view is absent,
		// the message carries the resource name of settingsFeedbackEmail and the send button is
		// never looked up.
		int id;

		id = R.id.settingsFeedbackDeviceInfo;
		TextView settingsFeedbackDeviceInfo = rootView.findViewById(id);
		if (settingsFeedbackDeviceInfo == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsFeedbackEmail;
		TextView settingsFeedbackEmail = rootView.findViewById(id);
		if (settingsFeedbackEmail == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsFeedbackSendBtn;
		Button settingsFeedbackSendBtn = rootView.findViewById(id);
		if (settingsFeedbackSendBtn == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The cast throws ClassCastException if the view given to bind is not a ScrollView, even
		// when all three children were found.
		return new SettingsFeedbackFragmentBinding((ScrollView) rootView, settingsFeedbackDeviceInfo, settingsFeedbackEmail,
				settingsFeedbackSendBtn);
	}
}
