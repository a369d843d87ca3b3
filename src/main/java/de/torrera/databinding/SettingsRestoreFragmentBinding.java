/*
 * Gives typed access to the settings_restore_fragment layout: a scrolling root holding one start
 * button. inflate builds the tree and passes it to bind, which checks that the button exists
 * before it casts the root and constructs the binding.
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

public final class SettingsRestoreFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button settingsRestoreStartBtn;

  private SettingsRestoreFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button settingsRestoreStartBtn) {
    this.rootView = rootView;
    this.settingsRestoreStartBtn = settingsRestoreStartBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsRestoreFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the XML root's layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsRestoreFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_restore_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsRestoreFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    // There is only one view to look up, so the labeled block has a single exit: a missing button
    // jumps straight to the exception below.
    missingId: {
      id = R.id.settingsRestoreStartBtn;
      Button settingsRestoreStartBtn = rootView.findViewById(id);
      if (settingsRestoreStartBtn == null) {
        break missingId;
      }

      return new SettingsRestoreFragmentBinding((ScrollView) rootView, settingsRestoreStartBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name in package:type/entry form, for example
    // package:id/settingsRestoreStartBtn.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
