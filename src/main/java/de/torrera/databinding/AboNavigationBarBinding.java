/*
 * Binds the abo_navigation_bar layout, a RelativeLayout holding one back TextView. Besides its own
 * inflate path, bind is also called by the screen bindings on the view they find under
 * aboNavigationBar, so its check runs inside theirs.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class AboNavigationBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found anywhere under the root by ID, and always non-null once bind returns.
   */
  @NonNull
  public final TextView navigationBackBtn;

  private AboNavigationBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView navigationBackBtn) {
    this.rootView = rootView;
    this.navigationBackBtn = navigationBackBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboNavigationBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboNavigationBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params here; attaching happens below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.abo_navigation_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboNavigationBarBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.navigationBackBtn;
      TextView navigationBackBtn = rootView.findViewById(id);
      if (navigationBackBtn == null) {
        break missingId;
      }

      // The cast comes after the lookup, so a root that is not a RelativeLayout fails with
      // ClassCastException only once the button was found.
      return new AboNavigationBarBinding((RelativeLayout) rootView, navigationBackBtn);
    }
    // Reached only when navigationBackBtn is absent, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
