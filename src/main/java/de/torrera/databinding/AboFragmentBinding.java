/*
 * Inflates or wraps the abo_fragment layout and keeps typed references to its two FrameLayout
 * containers and its nested navigation bar. Both inflate overloads end in bind, which looks up
 * every required ID before the private constructor runs, so an instance never holds a null view.
 * The view found under aboNavigationBar goes through AboNavigationBarBinding.bind, so that bar's
 * own required child is checked as part of this bind.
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

public final class AboFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to RelativeLayout, so a root of another type
   * fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout aboAbosContainer;

  /**
   * Holds the binding built from the view under aboNavigationBar, not that view itself; its root
   * is reached through getRoot.
   */
  @NonNull
  public final AboNavigationBarBinding aboNavigationBar;

  @NonNull
  public final FrameLayout aboSingleContainer;

  private AboFragmentBinding(@NonNull RelativeLayout rootView,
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
  public static AboFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a parent, so its own layout_*
    // attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only supplies layout params, and attaching is done by hand
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.abo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aboAbosContainer;
      FrameLayout aboAbosContainer = rootView.findViewById(id);
      if (aboAbosContainer == null) {
        break missingId;
      }

      id = R.id.aboNavigationBar;
      View aboNavigationBar = rootView.findViewById(id);
      if (aboNavigationBar == null) {
        break missingId;
      }
      // If the bar lacks navigationBackBtn, this nested bind throws its own exception before
      // aboSingleContainer is looked up.
      AboNavigationBarBinding binding_aboNavigationBar = AboNavigationBarBinding.bind(aboNavigationBar);

      id = R.id.aboSingleContainer;
      FrameLayout aboSingleContainer = rootView.findViewById(id);
      if (aboSingleContainer == null) {
        break missingId;
      }

      return new AboFragmentBinding((RelativeLayout) rootView, aboAbosContainer,
          binding_aboNavigationBar, aboSingleContainer);
    }
    // By this point id holds the first ID whose lookup failed, and getResourceName turns it into
    // the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
