/*
 * Abstract base for the settings content pages. Its static helpers map string tags to new page
 * instances and map a page back to its tag, so a page can be named by a string and rebuilt later.
 * onViewCreated wires an optional navigation bar: a back button that pops the page through the
 * navigation fragment, and a title taken from getTitle. onResume hides the back button while
 * navigation is disabled. onCreateAnimation swaps in an empty zero-length animation while
 * SettingsContainerFragment's static flag is set.
 */
package de.torrera.settings;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.torrera.R;
import de.torrera.SZFragment;

/**
 * Einstellungen Screen - BasisFragment fuer Inhaltsseiten
 *
 */
public abstract class SettingsBaseContentFragment extends SZFragment implements SettingsBaseFragment {

	protected TextView mTitleTextView;
	protected View mNavigationBar;
	protected View mBackBtn;

	private static final String ABO_TAG = "abo";
	private static final String PUSH_TAG = "push";
	private static final String TOC_TAG = "toc";
	private static final String REGIONS_TAG = "regions";
	private static final String RESTORE_TAG = "restore";
	private static final String FEEDBACK_TAG = "feedback";
	private static final String ARCHIVE_TAG = "archive";
	private static final String STORAGE_TAG = "storage";
	private static final String IMPRESSUM_TAG = "impressum";
	private static final String FAQ_TAG = "faq";

	/**
	 * Tags match case-insensitively, and each call returns a new instance; a null or unknown tag
	 * returns null. The impressum and faq tags both return a SettingsWebViewFragment, told apart
	 * only by its "argAction" argument.
	 */
	public static SZFragment getFragmentFromTag(String tag)
	{
		if (tag == null)
			return null;
		else if (tag.equalsIgnoreCase(ABO_TAG))
			return new SettingsAboFragment();
		else if (tag.equalsIgnoreCase(PUSH_TAG))
			return new SettingsPushFragment();
		else if (tag.equalsIgnoreCase(TOC_TAG))
			return new SettingsTocFragment();
		else if (tag.equalsIgnoreCase(REGIONS_TAG))
			return new SettingsRegionsFragment();
		else if (tag.equalsIgnoreCase(RESTORE_TAG))
			return new SettingsRestoreFragment();
		else if (tag.equalsIgnoreCase(FEEDBACK_TAG))
			return new SettingsFeedbackFragment();
		else if (tag.equalsIgnoreCase(ARCHIVE_TAG))
			return new SettingsArchiveFragment();
		else if (tag.equalsIgnoreCase(STORAGE_TAG))
			return new SettingsStorageFragment();
		else if (tag.equalsIgnoreCase(IMPRESSUM_TAG))
		{
			SettingsWebViewFragment webViewFragment;
			webViewFragment = new SettingsWebViewFragment();
			Bundle args = new Bundle();
			args.putString("argAction", "impressum");
			webViewFragment.setArguments(args);
			return webViewFragment;
		}
		else if (tag.equalsIgnoreCase(FAQ_TAG))
		{
			SettingsWebViewFragment webViewFragment;
			webViewFragment = new SettingsWebViewFragment();
			Bundle args = new Bundle();
			args.putString("argAction", "faq");
			webViewFragment.setArguments(args);
			return webViewFragment;
		}
		else
			return null;
	}

	/**
	 * Inverse of getFragmentFromTag. For example, getFragmentFromTag("FAQ") yields a web view page
	 * whose argAction is "faq", and that maps back to "faq". A web view page with no arguments, or
	 * with any other action, falls through to null.
	 */
	public static String getTagForFragment(Fragment fragment)
	{
		if (fragment == null)
			return null;
		else if (fragment instanceof SettingsAboFragment)
			return ABO_TAG;
		else if (fragment instanceof SettingsPushFragment)
			return PUSH_TAG;
		else if (fragment instanceof SettingsTocFragment)
			return TOC_TAG;
		else if (fragment instanceof SettingsRegionsFragment)
			return REGIONS_TAG;
		else if (fragment instanceof SettingsRestoreFragment)
			return RESTORE_TAG;
		else if (fragment instanceof SettingsFeedbackFragment)
			return FEEDBACK_TAG;
		else if (fragment instanceof SettingsArchiveFragment)
			return ARCHIVE_TAG;
		else if (fragment instanceof SettingsStorageFragment)
			return STORAGE_TAG;
		else if (fragment instanceof SettingsWebViewFragment && fragment.getArguments() != null && fragment.getArguments().getString("argAction") != null)
		{
			String actionName = fragment.getArguments().getString("argAction");

			if (actionName.equalsIgnoreCase("impressum"))
				return IMPRESSUM_TAG;
			else if (actionName.equalsIgnoreCase("faq"))
				return FAQ_TAG;
		}

		return null;
	}

	protected abstract String getTitle();

	/**
	 * The back tap does nothing unless a navigation fragment exists and reports navigation as
	 * enabled.
	 */
	private View.OnClickListener mBackBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (getNavigationFragment() != null && getNavigationFragment().isNavigationEnabled())
			{
				getNavigationFragment().popFragment();
			}
		}
	};

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Skip transition animations while the settings container has them disabled.
		if (SettingsContainerFragment.mDisableTransitionAnimation) {
			// An anonymous Animation with duration 0 finishes at once, so the page changes without
			// any visible transition.
			Animation animation = new Animation() {};
			animation.setDuration(0);
			return animation;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onViewCreated always shows the back button; this check, run on every resume, hides it
		// again while navigation is disabled.
		if (mBackBtn != null)
		{
			if (getNavigationFragment() != null && getNavigationFragment().isNavigationEnabled())
				mBackBtn.setVisibility(View.VISIBLE);
			else
				mBackBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		// These IDs are optional in subclass layouts; findViewById returns null when an ID is
		// absent, which is why each use below is null-checked.
		mNavigationBar = v.findViewById(R.id.navigationBar);
		mBackBtn = v.findViewById(R.id.navigationBackBtn);

		if (mBackBtn != null)
		{
			mBackBtn.setOnClickListener(mBackBtnListener);
			mBackBtn.setVisibility(View.VISIBLE);
		}

		mTitleTextView = (TextView) v.findViewById(R.id.navigationTitle);
		if (mTitleTextView != null)
		{
			// getTitle is called only once the view exists, so subclasses can safely use getString
			// inside it.
			mTitleTextView.setText(getTitle());
		}
	}

}
