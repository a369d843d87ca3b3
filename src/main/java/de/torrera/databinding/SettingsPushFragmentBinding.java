/*
 * Binds settings_push_fragment, a ScrollView with a title TextView and five
 * AppCompatCheckedTextView views, into final public fields. inflate builds the hierarchy
 * unattached, optionally adds it to the parent, and calls bind. bind looks up the six children in
 * field order and throws a NullPointerException naming the first ID it cannot find. The root is
 * cast only after every lookup has passed.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

/**
 * @see R.layout#settings_push_fragment
 */
public final class SettingsPushFragmentBinding implements ViewBinding {
	@NonNull
	private final ScrollView rootView;

	/**
	 * These five fields are typed as AppCompatCheckedTextView, so the view inflated under each ID
	 * must be that class or a subclass. A view of another class under the same ID makes bind throw
	 * ClassCastException at the assignment.
	 */
	@NonNull
	public final AppCompatCheckedTextView settingsPushBtnSA;

	@NonNull
	public final AppCompatCheckedTextView settingsPushBtnSPO;

	@NonNull
	public final AppCompatCheckedTextView settingsPushBtnSZFriSat;

	@NonNull
	public final AppCompatCheckedTextView settingsPushBtnSZM;

	@NonNull
	public final AppCompatCheckedTextView settingsPushBtnSZMonThu;

	@NonNull
	public final TextView settingsPushTitle;

	/**
	 * The constructor is private. bind is its only caller and passes the views in the same order
	 * as the parameters.
	 */
	private SettingsPushFragmentBinding(@NonNull final ScrollView rootView,
			@NonNull final AppCompatCheckedTextView settingsPushBtnSA, @NonNull final AppCompatCheckedTextView settingsPushBtnSPO,
			@NonNull final AppCompatCheckedTextView settingsPushBtnSZFriSat, @NonNull final AppCompatCheckedTextView settingsPushBtnSZM,
			@NonNull final AppCompatCheckedTextView settingsPushBtnSZMonThu, @NonNull final TextView settingsPushTitle) {
		this.rootView           = rootView;
		this.settingsPushBtnSA   = settingsPushBtnSA;
		this.settingsPushBtnSPO  = settingsPushBtnSPO;
		this.settingsPushBtnSZFriSat = settingsPushBtnSZFriSat;
		this.settingsPushBtnSZM  = settingsPushBtnSZM;
		this.settingsPushBtnSZMonThu = settingsPushBtnSZMonThu;
		this.settingsPushTitle  = settingsPushTitle;
	}


	@NonNull
	@Override
	public ScrollView getRoot() {
		return rootView;
	}


	@NonNull
	public static SettingsPushFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
		// Delegates with a null parent and attachToParent false, so no container is touched and no
		// layout params are derived for the root.
		return inflate(inflater, null, false);
	}


	@NonNull
	public static SettingsPushFragmentBinding inflate(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
			final boolean attachToParent) {
		// attachToRoot is false so that this call returns the inflated ScrollView itself, which
		// bind must receive. Passing true would return the parent instead.
		View view = inflater.inflate(R.layout.settings_push_fragment, parent, false);

		if (attachToParent) {
			// parent must not be null on this path, or addView throws NullPointerException.
			parent.addView(view);
		}

		return bind(view);
	}


	@NonNull
	public static SettingsPushFragmentBinding bind(@NonNull final View rootView) {
		int id;

		// The layout IDs contain underscores, as in settingsPushBtn_SA, while the field names drop
		// them. Each lookup must use the ID exactly as declared in the layout.
		id = R.id.settingsPushBtn_SA;
		AppCompatCheckedTextView settingsPushBtnSA = rootView.findViewById(id);
		if (settingsPushBtnSA == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushBtn_SPO;
		AppCompatCheckedTextView settingsPushBtnSPO = rootView.findViewById(id);
		if (settingsPushBtnSPO == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushBtn_SZFriSat;
		AppCompatCheckedTextView settingsPushBtnSZFriSat = rootView.findViewById(id);
		if (settingsPushBtnSZFriSat == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushBtn_SZM;
		AppCompatCheckedTextView settingsPushBtnSZM = rootView.findViewById(id);
		if (settingsPushBtnSZM == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		id = R.id.settingsPushBtn_SZMonThu;
		AppCompatCheckedTextView settingsPushBtnSZMonThu = rootView.findViewById(id);
		if (settingsPushBtnSZMonThu == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		// The title is a plain TextView and is checked last. If a checked view is also missing,
		// the error names that checked view, not the title.
		id = R.id.settingsPushTitle;
		TextView settingsPushTitle = rootView.findViewById(id);
		if (settingsPushTitle == null) {
			throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
		}

		return new SettingsPushFragmentBinding((ScrollView) rootView, settingsPushBtnSA, settingsPushBtnSPO, settingsPushBtnSZFriSat,
				settingsPushBtnSZM, settingsPushBtnSZMonThu, settingsPushTitle);
	}
}
