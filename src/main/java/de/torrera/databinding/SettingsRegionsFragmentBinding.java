/*
 * Gives typed access to the settings_regions_fragment layout: a scrolling root, a LinearLayout
 * container and an intro text. Either inflate overload builds the view tree and hands it to bind,
 * which finds each child by ID and fails on the first one absent. bind can also wrap a tree that
 * was inflated elsewhere.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsRegionsFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout settingsRegionsContainer;

  @NonNull
  public final TextView settingsRegionsIntroTxt;

  private SettingsRegionsFragmentBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout settingsRegionsContainer, @NonNull TextView settingsRegionsIntroTxt) {
    this.rootView = rootView;
    this.settingsRegionsContainer = settingsRegionsContainer;
    this.settingsRegionsIntroTxt = settingsRegionsIntroTxt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsRegionsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsRegionsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. parent is passed only so its layout params are built, and
    // attaching is done by addView below. With attachToParent true and a null parent, addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.settings_regions_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsRegionsFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    // A failed lookup breaks out of this block to the error path with id still naming that view.
    // Checks run in field order, so if both views are absent the message names
    // settingsRegionsContainer.
    missingId: {
      id = R.id.settingsRegionsContainer;
      LinearLayout settingsRegionsContainer = rootView.findViewById(id);
      if (settingsRegionsContainer == null) {
        break missingId;
      }

      id = R.id.settingsRegionsIntroTxt;
      TextView settingsRegionsIntroTxt = rootView.findViewById(id);
      if (settingsRegionsIntroTxt == null) {
        break missingId;
      }

      // This cast throws ClassCastException when bind gets a root that is not a ScrollView.
      return new SettingsRegionsFragmentBinding((ScrollView) rootView, settingsRegionsContainer,
          settingsRegionsIntroTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
