/*
 * Hosts the settings screens in one of two layouts, chosen by which container views the inflated
 * layout holds: a split view with a menu pane and a content pane, or a single navigation stack.
 * The static currentTag records the content screen last shown so that onResume can rebuild it.
 * onResume can also open a screen requested through the ARG_SHOW_SCREEN argument. SettingsFragment
 * is the menu: it calls showFragment to open screens, and this class calls its updateButtonStates
 * so the menu marks the screen on display.
 */
package de.torrera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pushlib.PushService;

import de.torrera.NavigationFragment;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZFragment;

public class SettingsContainerFragment extends NavigationFragment implements SettingsBaseFragment {
	/**
	 * SettingsFragment.onCreateAnimation reads this to swap in a zero-length animation. It is set
	 * to true only around the pop in resetFragments.
	 */
	public static boolean mDisableTransitionAnimation;
	/**
	 * Static, so it outlives this fragment instance. Null means no content screen is remembered.
	 */
	private static String currentTag;
	public static final String ARG_SHOW_SCREEN = "argShowScreen";

	/**
	 * Called after every pop and every show so that currentTag follows the visible content screen.
	 * A null fragment clears it.
	 */
	private void setCurrentTag(Fragment currentFragment) {
		if(currentFragment != null)
			currentTag = SettingsBaseContentFragment.getTagForFragment(currentFragment);
		else
			currentTag = null;
	}

	@Override
	public Fragment getBaseFragment() {
		return new SettingsFragment();
	}

	/**
	 * In split view the fragment in the content pane is the current one; otherwise the navigation
	 * stack decides.
	 */
	@Override
	public Fragment getCurrentFragment() {
		//Split View
		if(getView() != null && getView().findViewById(R.id.settingsContainerLayout) != null)
			return getChildFragmentManager().findFragmentById(R.id.settingsContainerLayout);
		else
			return super.getCurrentFragment();
	}

	@Override
	public Fragment getRootFragment() {
		//Split View
		if(getView() != null && getView().findViewById(R.id.settingsParentFragment) != null)
			return getChildFragmentManager().findFragmentById(R.id.settingsParentFragment);
		else
			return super.getRootFragment();
	}

	/**
	 * Stack navigation is off in split view, where screens replace each other in the content pane
	 * instead. resetFragments checks this.
	 */
	@Override
	public boolean isNavigationEnabled() {
		if(getView() != null && getView().findViewById(R.id.settingsContainerLayout) != null)
			//Split View
			return false;
		else
			return true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View retval = inflater.inflate(R.layout.settings_container_fragment, container, false);
		return retval;
	}

	@Override
	public void onResume() {
		super.onResume();

		Fragment currentFragment = getCurrentFragment();
		Fragment rootFragment = getRootFragment();

		//check if we should simply show the current fragment or overwrite via args, when the new fragment equals the old one
		if(currentFragment != null && (currentTag == null || currentTag.equalsIgnoreCase(SettingsBaseContentFragment.getTagForFragment(currentFragment))) && (getArguments() == null || getArguments().get(ARG_SHOW_SCREEN) == null)) {
			if(rootFragment instanceof SettingsFragment && currentFragment instanceof SZFragment)
				((SettingsFragment) rootFragment).updateButtonStates((SZFragment)currentFragment);
			return;
		}

		SZFragment fragment = null;
		if (getArguments() != null) {
			Object object = getArguments().get(ARG_SHOW_SCREEN);
			SettingsFragment.SettingsScreenType screenType = null;
			if (object != null) {
				// Some types yield no screen: MAIN always, and PUSH, TOC, RESTORE and STORAGE when
				// their feature check fails. A null fragment then falls through to the fallbacks
				// below.
				screenType = (SettingsFragment.SettingsScreenType)object;
				switch(screenType) {
					case MAIN:
						break;
					case ABOS:
						fragment = new SettingsAboFragment();
						break;
					case REGION:
						fragment = new SettingsRegionsFragment();
						break;
					case PUSH:
						if (PushService.isServiceActive())
							fragment = new SettingsPushFragment();
						break;
					case TOC:
						if (SZApp.get().isStickyIndexSupported())
							fragment = new SettingsTocFragment();
						break;
					case RESTORE:
						if (BasePayLib.get().isServiceActive())
							fragment = new SettingsRestoreFragment();
						break;
					case FEEDBACK:
						fragment = new SettingsFeedbackFragment();
						break;
					case HELP:
						fragment = new SettingsWebViewFragment();

						Bundle args = new Bundle();
						args.putString("argAction", "faq");
						fragment.setArguments(args);
						break;
					case IMPRESSUM:
						fragment = new SettingsWebViewFragment();

						Bundle args2 = new Bundle();
						args2.putString("argAction", "impressum");
						fragment.setArguments(args2);
						break;
					case ARCHIVE:
						fragment = new SettingsArchiveFragment();
						break;
					case STORAGE:
						if (App.get().isGooglePlay() && P4PStorageManager.get().multipleFileStorageOptionsAvailable()) {
							fragment = new SettingsStorageFragment();
						}
						break;
				}
			}
			// Removing the request makes it take effect once; a later resume falls back to the
			// remembered tag.
			getArguments().remove(ARG_SHOW_SCREEN);
		}

		// Example: ARG_SHOW_SCREEN was PUSH but PushService is inactive, so the screen named by
		// currentTag is rebuilt instead.
		if(fragment == null && currentTag != null) {
			fragment = SettingsBaseContentFragment.getFragmentFromTag(currentTag);
		}

		//Always display SettingsAboFragment in Split View
		if(fragment == null && getView().findViewById(R.id.settingsContainerLayout) != null)
			fragment = new SettingsAboFragment();

		if (fragment != null) {
			// Shown without animation because this restores state rather than answering a tap.
			showFragment(fragment, rootFragment, false);
			if(rootFragment instanceof SettingsFragment) {
				((SettingsFragment)rootFragment).updateButtonStates(fragment);
			}
		}
	}

	@Override
	public void popFragment() {
		super.popFragment();
		setCurrentTag(getCurrentFragment());
	}

	@Override
	public void popToRootFragment() {
		super.popToRootFragment();
		setCurrentTag(getCurrentFragment());
	}

	/**
	 * Acts only in stack mode. It returns to the root with transitions suppressed and forgets the
	 * remembered screen before popping.
	 */
	public void resetFragments() {
		if(isNavigationEnabled()) {
			mDisableTransitionAnimation = true;
			currentTag = null;
			popToRootFragment();
			mDisableTransitionAnimation = false;
		}
	}

	/**
	 * Split view replaces the content pane, with the class name as tag; stack mode pushes onto the
	 * navigation stack under parentFragment. If neither container exists, nothing is shown, but
	 * currentTag is still updated.
	 */
	public void showFragment(SZFragment fragment, Fragment parentFragment, boolean animateTransition) {
		if(fragment != null) {
			FragmentManager fm = getChildFragmentManager();
			//Split View
			if(getView().findViewById(R.id.settingsContainerLayout) != null) {
				FragmentTransaction trans = fm.beginTransaction();
				trans.replace(R.id.settingsContainerLayout, fragment, fragment.getClass().getName());
				trans.commit();
			} else if(getView().findViewById(R.id.navigationContainerLayout) != null) {
				pushFragment(fragment, parentFragment, animateTransition);
			}
			setCurrentTag(fragment);
		}
	}
}
