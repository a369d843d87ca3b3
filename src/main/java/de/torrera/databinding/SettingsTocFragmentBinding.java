/*
 * Holds the scrolling root of the settings_toc_fragment layout, along with its checked-text button
 * and its title text. inflate builds the tree and hands it to bind, which finds both children by
 * ID in a fixed order. The binding is constructed only once both are present.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsTocFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * settingsTocBtn is an AppCompatCheckedTextView, so it carries a checked state as well as its
   * text.
   */
  @NonNull
  public final AppCompatCheckedTextView settingsTocBtn;

  @NonNull
  public final TextView settingsTocTitle;

  private SettingsTocFragmentBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatCheckedTextView settingsTocBtn, @NonNull TextView settingsTocTitle) {
    this.rootView = rootView;
    this.settingsTocBtn = settingsTocBtn;
    this.settingsTocTitle = settingsTocTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsTocFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsTocFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params. The view joins the parent only through addView, when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.settings_toc_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsTocFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    // The button is checked before the title, so a layout lacking both reports settingsTocBtn.
    missingId: {
      id = R.id.settingsTocBtn;
      AppCompatCheckedTextView settingsTocBtn = rootView.findViewById(id);
      if (settingsTocBtn == null) {
        break missingId;
      }

      id = R.id.settingsTocTitle;
      TextView settingsTocTitle = rootView.findViewById(id);
      if (settingsTocTitle == null) {
        break missingId;
      }

      return new SettingsTocFragmentBinding((ScrollView) rootView, settingsTocBtn,
          settingsTocTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
