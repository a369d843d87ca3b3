/*
 * Base for fragments that host a stack of child fragments in `navigationContainerLayout`. On the
 * first resume the subclass's `getBaseFragment` is placed there with the tag "navigationRoot",
 * outside the back stack. `pushFragment` and `popToRootFragment` move along the child back stack.
 * A listener, registered between `onResume` and `onPause`, re-invokes `onResume` on the fragment
 * revealed after a pop.
 */
package de.torrera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public abstract class NavigationFragment extends SZFragment {
  private String currentTag = null;

  public Fragment getCurrentFragment() {
    // Null until the view containing the container exists; otherwise returns whatever fragment
    // currently occupies the container.
    if (this.getView() != null && this.getView().findViewById(R.id.navigationContainerLayout) != null) {
      return getChildFragmentManager().findFragmentById(R.id.navigationContainerLayout);
    }
    return null;
  }

  public Fragment getRootFragment() {
    if (this.getView() != null && this.getView().findViewById(R.id.navigationContainerLayout) != null) {
      return getChildFragmentManager().findFragmentByTag("navigationRoot");
    }
    return null;
  }

  @Override
  public boolean handleBackPressed() {
    return super.handleBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Place the root fragment in the navigationContainerLayout if nothing has been added yet
    if (getCurrentFragment() == null && getRootFragment() == null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.navigationContainerLayout, getBaseFragment(), "navigationRoot");
      fragmentTransaction.commit();
    }

    getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
  }

  public abstract Fragment getBaseFragment();

  public boolean isNavigationEnabled() {
    return true;
  }

  //
  // Navigation Methods
  //

  public void popFragment() {
    getActivity().onBackPressed();
  }

  public void popToRootFragment() {
    FragmentManager fragmentManager = getChildFragmentManager();
    // Each pass explicitly removes the visible fragment and then pops synchronously, so the count
    // drops every iteration and the loop ends with only the root left.
    while (fragmentManager.getBackStackEntryCount() > 0) {
      Fragment current = getCurrentFragment();
      if (current != null) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(current);
        transaction.commitAllowingStateLoss();
      }
      fragmentManager.popBackStackImmediate();
    }
  }

  public void pushFragment(SZFragment newFragment, Fragment oldFragment, boolean animated) {
    if (newFragment != null) {
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

      if (animated) {
        fragmentTransaction.setCustomAnimations(
            R.anim.frag_push_in,
            R.anim.frag_push_out,
            R.anim.frag_pop_in,
            R.anim.frag_pop_out
        );
      }

      // With an old fragment, adding and hiding keeps the old one's view and state for the pop;
      // without one, `replace` discards the current occupant.
      if (oldFragment != null) {
        fragmentTransaction.add(R.id.navigationContainerLayout, newFragment, newFragment.getClass().getName());
        fragmentTransaction.hide(oldFragment);
      }
      else {
        fragmentTransaction.replace(R.id.navigationContainerLayout, newFragment, newFragment.getClass().getName());
      }

      // Records the last pushed class name, so the back-stack listener can tell a newly pushed
      // fragment from one revealed by a pop.
      currentTag = newFragment.getClass().getName();
      fragmentTransaction.addToBackStack(null);
      fragmentTransaction.commit();
    }
  }

  private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
    @Override
    public void onBackStackChanged() {
      if (getFragmentManager() != null) {
        Fragment current = getCurrentFragment();
        if (current != null) {
          // Example: push B over A, so `currentTag` is B's class name; after back, A is current
          // with a different tag and gets `onResume`. The root's tag "navigationRoot" never equals
          // a class name, so it is always resumed.
          if (current.getTag() == null || currentTag == null || !current.getTag().equals(currentTag)) {
            current.onResume();
          }
        }
      }
    }
  };
}
