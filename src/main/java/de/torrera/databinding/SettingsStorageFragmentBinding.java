/*
 * Exposes the settings_storage_fragment layout's scrolling root and its single button. The
 * constructor is private, so an instance comes only from inflate or bind. bind finds the button
 * and fails with its resource name if it is absent.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsStorageFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button settingsStorageBtn;

  private SettingsStorageFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button settingsStorageBtn) {
    this.rootView = rootView;
    this.settingsStorageBtn = settingsStorageBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsStorageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsStorageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false builds layout params from the parent without adding
    // the view. addView below then attaches it once. Calling with true and a null parent throws.
    View root = inflater.inflate(R.layout.settings_storage_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsStorageFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    missingId: {
      id = R.id.settingsStorageBtn;
      Button settingsStorageBtn = rootView.findViewById(id);
      if (settingsStorageBtn == null) {
        break missingId;
      }

      // A root that is not a ScrollView makes this cast throw ClassCastException, even when the
      // button was found.
      return new SettingsStorageFragmentBinding((ScrollView) rootView, settingsStorageBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
