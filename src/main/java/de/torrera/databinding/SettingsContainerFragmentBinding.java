/*
 * Holds the root of settings_container_fragment and three optional child views found by ID. Unlike
 * the other bindings, bind neither casts the root nor checks for missing children, so a layout
 * variant that lacks them does not make it fail. Callers must test each public field for null
 * before using it.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsContainerFragmentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * This field is null when the inflated layout has no view with this ID, and the same holds for
   * the two fields below.
   */
  @Nullable
  public final FrameLayout navigationContainerLayout;

  @Nullable
  public final FrameLayout settingsContainerLayout;

  @Nullable
  public final View settingsSeparator;

  private SettingsContainerFragmentBinding(@NonNull View rootView,
      @Nullable FrameLayout navigationContainerLayout,
      @Nullable FrameLayout settingsContainerLayout, @Nullable View settingsSeparator) {
    this.rootView = rootView;
    this.navigationContainerLayout = navigationContainerLayout;
    this.settingsContainerLayout = settingsContainerLayout;
    this.settingsSeparator = settingsSeparator;
  }

  /**
   * Returns the exact view passed to bind. It is typed as plain View because no root class is
   * assumed.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsContainerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsContainerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and attaching happens below. That step throws
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.settings_container_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsContainerFragmentBinding bind(@NonNull View rootView) {
    // None of these views is required; missing ones stay null.
    FrameLayout navigationContainerLayout = rootView.findViewById(R.id.navigationContainerLayout);
    FrameLayout settingsContainerLayout = rootView.findViewById(R.id.settingsContainerLayout);
    View settingsSeparator = rootView.findViewById(R.id.settingsSeparator);
    return new SettingsContainerFragmentBinding(rootView, navigationContainerLayout,
        settingsContainerLayout, settingsSeparator);
  }
}
