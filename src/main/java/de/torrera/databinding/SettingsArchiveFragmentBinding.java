/*
 * Wraps an inflated settings_archive_fragment hierarchy whose root is a ScrollView and keeps a
 * direct reference to its one required Button. Both inflate overloads inflate the layout without
 * attaching it, optionally add it to the parent, and pass it to bind. bind looks up the button by
 * ID and throws if it is absent.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

/**
 * @see R.layout#settings_archive_fragment
 */
public final class SettingsArchiveFragmentBinding implements ViewBinding {
	@NonNull
	private final ScrollView rootView;

	@NonNull
	public final Button settingsArchiveOpenBtn;

	private SettingsArchiveFragmentBinding(@NonNull final ScrollView rootView, @NonNull final Button settingsArchiveOpenBtn) {
		this.rootView             = rootView;
		this.settingsArchiveOpenBtn = settingsArchiveOpenBtn;
	}


	@NonNull
	@Override
	public ScrollView getRoot() {
		return rootView;
	}


	@NonNull
	public static SettingsArchiveFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}


	@NonNull
	public static SettingsArchiveFragmentBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
			final boolean attachToParent) {
		// Passing false lets the parent supply layout params while the attaching is left to the
		// step below. When attachToParent is true, parent must not be null, or addView throws
		// NullPointerException.
		View view = inflater.inflate(R.layout.settings_archive_fragment, parent, false);

		if (attachToParent) {
			parent.addView(view);
		}

		return bind(view);
	}


	@NonNull
	public static SettingsArchiveFragmentBinding bind(@NonNull final View rootView) {
		int id;

		id = R.id.settingsArchiveOpenBtn;
		Button settingsArchiveOpenBtn = rootView.findViewById(id);
		if (settingsArchiveOpenBtn == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		return new SettingsArchiveFragmentBinding((ScrollView) rootView, settingsArchiveOpenBtn);
	}
}
