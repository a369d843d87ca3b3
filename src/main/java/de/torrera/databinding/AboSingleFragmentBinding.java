/*
 * Inflates or wraps the abo_single_fragment layout with the same three required IDs and field
 * types as AboFragmentBinding. bind checks only IDs and the root type, not which layout a view
 * came from, so any RelativeLayout root holding aboAbosContainer, aboNavigationBar and
 * aboSingleContainer binds here. The navigation bar view is bound again through
 * AboNavigationBarBinding.bind, which adds its back button to the required views.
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

public final class AboSingleFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up first; a layout missing it fails before the other two IDs are checked.
   */
  @NonNull
  public final FrameLayout aboAbosContainer;

  @NonNull
  public final AboNavigationBarBinding aboNavigationBar;

  @NonNull
  public final FrameLayout aboSingleContainer;

  private AboSingleFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout aboAbosContainer, @NonNull AboNavigationBarBinding aboNavigationBar,
      @NonNull FrameLayout aboSingleContainer) {
    this.rootView = rootView;
    this.aboAbosContainer = aboAbosContainer;
    this.aboNavigationBar = aboNavigationBar;
    this.aboSingleContainer = aboSingleContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboSingleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false: the view comes back detached, and its root layout_* attributes are
    // ignored for lack of a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboSingleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true, so the view is added to parent exactly
    // once, by the addView call below.
    View root = inflater.inflate(R.layout.abo_single_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboSingleFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aboAbosContainer;
      // findViewById searches the root and all its descendants, so bind does not check at what
      // depth or under which parent each view sits.
      FrameLayout aboAbosContainer = rootView.findViewById(id);
      if (aboAbosContainer == null) {
        break missingId;
      }

      id = R.id.aboNavigationBar;
      View aboNavigationBar = rootView.findViewById(id);
      if (aboNavigationBar == null) {
        break missingId;
      }
      // A failure inside this nested bind throws with the bar's own missing ID, navigationBackBtn,
      // not one of this layout's IDs.
      AboNavigationBarBinding binding_aboNavigationBar = AboNavigationBarBinding.bind(aboNavigationBar);

      id = R.id.aboSingleContainer;
      FrameLayout aboSingleContainer = rootView.findViewById(id);
      if (aboSingleContainer == null) {
        break missingId;
      }

      // All three views were found by now; only the cast of rootView can still fail here.
      return new AboSingleFragmentBinding((RelativeLayout) rootView, aboAbosContainer,
          binding_aboNavigationBar, aboSingleContainer);
    }
    // Example: if aboSingleContainer is absent, the first two lookups succeed, id ends as
    // R.id.aboSingleContainer and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
