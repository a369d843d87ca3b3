/*
 * Wraps the demo fragment layout, which holds a navigation bar reached through a nested binding
 * and two frame containers. inflate builds an unattached root, adds it to the parent when asked,
 * and passes it to bind. bind resolves the three required views in a fixed order and throws,
 * naming the first ID it cannot find.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class DemoFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A nested binding for the included bar, so the bar's own child views are reached through this
   * object rather than by looking up IDs from this root.
   */
  @NonNull
  public final AboNavigationBarBinding aboNavigationBar;

  @NonNull
  public final FrameLayout demoAbosContainer;

  @NonNull
  public final FrameLayout demoIssuesContainer;

  private DemoFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull AboNavigationBarBinding aboNavigationBar,
      @NonNull FrameLayout demoAbosContainer, @NonNull FrameLayout demoIssuesContainer) {
    this.rootView = rootView;
    this.aboNavigationBar = aboNavigationBar;
    this.demoAbosContainer = demoAbosContainer;
    this.demoIssuesContainer = demoIssuesContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DemoFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens explicitly below, so the
    // returned root is the layout's own top view.
    View root = inflater.inflate(R.layout.demo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemoFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.aboNavigationBar;
      // The bar is found as a plain View and then handed to AboNavigationBarBinding.bind before
      // the containers are checked. Anything that call throws therefore surfaces ahead of a
      // missing-container error.
      View aboNavigationBar = rootView.findViewById(id);
      if (aboNavigationBar == null) {
        break missingId;
      }
      AboNavigationBarBinding binding_aboNavigationBar = AboNavigationBarBinding.bind(aboNavigationBar);

      id = R.id.demoAbosContainer;
      FrameLayout demoAbosContainer = rootView.findViewById(id);
      if (demoAbosContainer == null) {
        break missingId;
      }

      id = R.id.demoIssuesContainer;
      FrameLayout demoIssuesContainer = rootView.findViewById(id);
      if (demoIssuesContainer == null) {
        break missingId;
      }

      // Requires a RelativeLayout root; any other root type fails the cast.
      return new DemoFragmentBinding((RelativeLayout) rootView, binding_aboNavigationBar,
          demoAbosContainer, demoIssuesContainer);
    }
    // Reached only through a break, with id still holding the failed lookup. For example, it is
    // demoIssuesContainer when only that container is absent.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
