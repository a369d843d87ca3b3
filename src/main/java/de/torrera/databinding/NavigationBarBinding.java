/*
 * Binds the navigation_bar layout, whose RelativeLayout root serves both as the root and as
 * navigationBar. It also binds an optional back button and a required title. inflate builds the
 * tree and calls bind. Only a missing title stops binding with a NullPointerException, while an
 * absent back button leaves its field null.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class NavigationBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null whenever the inflated tree lacks a view with this id, so callers must check it before
   * use.
   */
  @Nullable
  public final ImageView navigationBackBtn;

  /**
   * The same object as rootView, because bind assigns the root to it.
   */
  @NonNull
  public final RelativeLayout navigationBar;

  @NonNull
  public final TextView navigationTitle;

  private NavigationBarBinding(@NonNull RelativeLayout rootView,
      @Nullable ImageView navigationBackBtn, @NonNull RelativeLayout navigationBar,
      @NonNull TextView navigationTitle) {
    this.rootView = rootView;
    this.navigationBackBtn = navigationBackBtn;
    this.navigationBar = navigationBar;
    this.navigationTitle = navigationTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets the bar's own root. Attaching, when requested, follows.
    View root = inflater.inflate(R.layout.navigation_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationBarBinding bind(@NonNull View rootView) {
    // Set for both lookups, but only the title lookup can break, so the error always names
    // navigationTitle.
    int id;
    missingId: {
      id = R.id.navigationBackBtn;
      // No null check: a missing back button is kept as null instead of failing the bind.
      ImageView navigationBackBtn = (ImageView) rootView.findViewById(id);

      // The root itself stands in for this view, so no lookup is needed. A root that is not a
      // RelativeLayout throws ClassCastException here.
      RelativeLayout navigationBar = (RelativeLayout) rootView;

      id = R.id.navigationTitle;
      TextView navigationTitle = (TextView) rootView.findViewById(id);
      if (navigationTitle == null) {
        break missingId;
      }

      return new NavigationBarBinding((RelativeLayout) rootView, navigationBackBtn, navigationBar,
          navigationTitle);
    }
    // Reached only when navigationTitle is absent, so this builds the message from that id's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
