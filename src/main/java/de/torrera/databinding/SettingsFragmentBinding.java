/*
 * Binds settings_fragment, a ScrollView holding thirteen TextViews and five plain View separators,
 * into one object of final public fields. Either inflate overload builds the hierarchy unattached,
 * optionally adds it to the parent, and passes it to bind. bind resolves all eighteen children by
 * ID in a fixed order and stops at the first missing one with a NullPointerException that names
 * it. Only after that does it cast the root and call the private constructor. The fields are never
 * reassigned, so a binding stays tied to the one hierarchy it was built from.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

/**
 * @see R.layout#settings_fragment
 */
public final class SettingsFragmentBinding implements ViewBinding {
	/**
	 * This is the view bind received, cast to ScrollView. getRoot returns it so a caller can place
	 * or hand back the whole hierarchy.
	 */
	@NonNull
	private final ScrollView rootView;

	/**
	 * Each public field is assigned once by the constructor from a lookup in bind that has already
	 * been checked for null, so it is never null on a constructed binding.
	 */
	@NonNull
	public final TextView settingsAboButton;

	@NonNull
	public final TextView settingsArchiveButton;

	@NonNull
	public final TextView settingsDatenschutzButton;

	@NonNull
	public final TextView settingsDebugButton;

	/**
	 * Separators are typed as plain View, so bind accepts any view class under these IDs. Only the
	 * TextView fields require their view to be a TextView or a subclass of it.
	 */
	@NonNull
	public final View settingsDebugButtonSeparator;

	@NonNull
	public final TextView settingsFeedbackButton;

	@NonNull
	public final TextView settingsImpressumButton;

	@NonNull
	public final TextView settingsPushButton;

	@NonNull
	public final View settingsPushButtonSeparator;

	@NonNull
	public final TextView settingsRegionsButton;

	@NonNull
	public final TextView settingsRestoreButton;

	@NonNull
	public final View settingsRestoreButtonSeparator;

	@NonNull
	public final TextView settingsStatsButton;

	@NonNull
	public final TextView settingsStorageButton;

	@NonNull
	public final View settingsStorageButtonSeparator;

	@NonNull
	public final TextView settingsTocButton;

	@NonNull
	public final View settingsTocButtonSeparator;

	/**
	 * This field and its lookup in bind must match the layout's ID spelling exactly, including the
	 * lowercase h. Renaming the ID means renaming both.
	 */
	@NonNull
	public final TextView settingshelpButton;

	/**
	 * The constructor is private, so instances come only from bind, which has already checked
	 * every argument for null.
	 */
	private SettingsFragmentBinding(@NonNull final ScrollView rootView, @NonNull final TextView settingsAboButton,
			@NonNull final TextView settingsArchiveButton, @NonNull final TextView settingsDatenschutzButton,
			@NonNull final TextView settingsDebugButton, @NonNull final View settingsDebugButtonSeparator,
			@NonNull final TextView settingsFeedbackButton, @NonNull final TextView settingsImpressumButton,
			@NonNull final TextView settingsPushButton, @NonNull final View settingsPushButtonSeparator,
			@NonNull final TextView settingsRegionsButton, @NonNull final TextView settingsRestoreButton,
			@NonNull final View settingsRestoreButtonSeparator, @NonNull final TextView settingsStatsButton,
			@NonNull final TextView settingsStorageButton, @NonNull final View settingsStorageButtonSeparator,
			@NonNull final TextView settingsTocButton, @NonNull final View settingsTocButtonSeparator,
			@NonNull final TextView settingshelpButton) {
		this.rootView                      = rootView;
		this.settingsAboButton             = settingsAboButton;
		this.settingsArchiveButton         = settingsArchiveButton;
		this.settingsDatenschutzButton     = settingsDatenschutzButton;
		this.settingsDebugButton           = settingsDebugButton;
		this.settingsDebugButtonSeparator  = settingsDebugButtonSeparator;
		this.settingsFeedbackButton        = settingsFeedbackButton;
		this.settingsImpressumButton       = settingsImpressumButton;
		this.settingsPushButton            = settingsPushButton;
		this.settingsPushButtonSeparator   = settingsPushButtonSeparator;
		this.settingsRegionsButton         = settingsRegionsButton;
		this.settingsRestoreButton         = settingsRestoreButton;
		this.settingsRestoreButtonSeparator = settingsRestoreButtonSeparator;
		this.settingsStatsButton           = settingsStatsButton;
		this.settingsStorageButton         = settingsStorageButton;
		this.settingsStorageButtonSeparator = settingsStorageButtonSeparator;
		this.settingsTocButton             = settingsTocButton;
		this.settingsTocButtonSeparator    = settingsTocButtonSeparator;
		this.settingshelpButton            = settingshelpButton;
	}


	@NonNull
	@Override
	public ScrollView getRoot() {
		return rootView;
	}


	@NonNull
	public static SettingsFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
		// Delegates with a null parent and no attaching. Layout attributes on the root element are
		// therefore not turned into layout params for any container.
		return inflate(inflater, null, false);
	}


	@NonNull
	public static SettingsFragmentBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
			final boolean attachToParent) {
		// With attachToRoot false, inflate returns the inflated root itself rather than the
		// parent, and bind needs that root. The parent, if given, only supplies layout params.
		View view = inflater.inflate(R.layout.settings_fragment, parent, false);

		// addView throws NullPointerException when attachToParent is true and parent is null.
		if (attachToParent) {
			parent.addView(view);
		}

		return bind(view);
	}


	@NonNull
	public static SettingsFragmentBinding bind(@NonNull final View rootView) {
		// id holds the ID of the lookup in progress, so each throw reports the exact view that was
		// missing.
		int id;

		id = R.id.settingsAboButton;
		// findViewById searches rootView and its descendants and returns the first match. The
		// assignment to TextView throws ClassCastException if that match is some other view class.
		TextView settingsAboButton = rootView.findViewById(id);
		if (settingsAboButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsArchiveButton;
		TextView settingsArchiveButton = rootView.findViewById(id);
		if (settingsArchiveButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsDatenschutzButton;
		TextView settingsDatenschutzButton = rootView.findViewById(id);
		if (settingsDatenschutzButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsDebugButton;
		TextView settingsDebugButton = rootView.findViewById(id);
		if (settingsDebugButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// A separator lookup can fail only when the ID is absent, never because of the view's
		// class.
		id = R.id.settingsDebugButtonSeparator;
		View settingsDebugButtonSeparator = rootView.findViewById(id);
		if (settingsDebugButtonSeparator == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsFeedbackButton;
		TextView settingsFeedbackButton = rootView.findViewById(id);
		if (settingsFeedbackButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The checks run in this order and stop at the first absence. For example, if both
		// settingsImpressumButton and settingsTocButton were removed from the layout, the message
		// names only settingsImpressumButton. The second failure appears only after the first is
		// resolved.
		id = R.id.settingsImpressumButton;
		TextView settingsImpressumButton = rootView.findViewById(id);
		if (settingsImpressumButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushButton;
		TextView settingsPushButton = rootView.findViewById(id);
		if (settingsPushButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushButtonSeparator;
		View settingsPushButtonSeparator = rootView.findViewById(id);
		if (settingsPushButtonSeparator == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsRegionsButton;
		TextView settingsRegionsButton = rootView.findViewById(id);
		if (settingsRegionsButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsRestoreButton;
		TextView settingsRestoreButton = rootView.findViewById(id);
		if (settingsRestoreButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsRestoreButtonSeparator;
		View settingsRestoreButtonSeparator = rootView.findViewById(id);
		if (settingsRestoreButtonSeparator == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsStatsButton;
		TextView settingsStatsButton = rootView.findViewById(id);
		if (settingsStatsButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsStorageButton;
		TextView settingsStorageButton = rootView.findViewById(id);
		if (settingsStorageButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsStorageButtonSeparator;
		View settingsStorageButtonSeparator = rootView.findViewById(id);
		if (settingsStorageButtonSeparator == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsTocButton;
		TextView settingsTocButton = rootView.findViewById(id);
		if (settingsTocButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsTocButtonSeparator;
		View settingsTocButtonSeparator = rootView.findViewById(id);
		if (settingsTocButtonSeparator == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// This is the last required lookup. Once it passes, every local is non-null and the
		// constructor can be called.
		id = R.id.settingshelpButton;
		TextView settingshelpButton = rootView.findViewById(id);
		if (settingshelpButton == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The ScrollView cast comes after all lookups, so a root of the wrong class with all
		// children present throws ClassCastException here rather than NullPointerException. The
		// arguments must follow the constructor's parameter order. Swapping two TextView arguments
		// still compiles but binds fields to the wrong views.
		return new SettingsFragmentBinding((ScrollView) rootView, settingsAboButton, settingsArchiveButton, settingsDatenschutzButton,
				settingsDebugButton, settingsDebugButtonSeparator, settingsFeedbackButton, settingsImpressumButton, settingsPushButton,
				settingsPushButtonSeparator, settingsRegionsButton, settingsRestoreButton, settingsRestoreButtonSeparator,
				settingsStatsButton, settingsStorageButton, settingsStorageButtonSeparator, settingsTocButton, settingsTocButtonSeparator,
				settingshelpButton);
	}
}
