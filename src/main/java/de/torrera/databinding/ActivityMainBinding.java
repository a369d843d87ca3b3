/*
 * Inflates or wraps the activity_main layout and keeps typed references to its two FrameLayout
 * containers. Both inflate overloads end in bind, which finds each required ID under the root in
 * turn and throws on the first one absent, so an instance never holds a null container.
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

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up under the ID main_container, whose snake_case name differs from the field name.
   */
  @NonNull
  public final FrameLayout mainContainer;

  /**
   * Looked up under main_full_screen_container; a separate container from mainContainer, and both
   * are required.
   */
  @NonNull
  public final FrameLayout mainFullScreenContainer;

  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout mainContainer, @NonNull FrameLayout mainFullScreenContainer) {
    this.rootView = rootView;
    this.mainContainer = mainContainer;
    this.mainFullScreenContainer = mainFullScreenContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false give a detached view whose root layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view below only if asked, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.main_container;
      FrameLayout mainContainer = rootView.findViewById(id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.main_full_screen_container;
      FrameLayout mainFullScreenContainer = rootView.findViewById(id);
      if (mainFullScreenContainer == null) {
        break missingId;
      }

      // Both containers were found; the cast of rootView still throws ClassCastException if the
      // root is not a RelativeLayout.
      return new ActivityMainBinding((RelativeLayout) rootView, mainContainer,
          mainFullScreenContainer);
    }
    // Example: if the layout has main_container but not main_full_screen_container, id ends as the
    // second ID and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
