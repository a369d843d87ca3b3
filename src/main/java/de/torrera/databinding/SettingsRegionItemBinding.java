/*
 * Binds settings_region_item, a RelativeLayout holding a CheckBox, a FrameLayout and two
 * TextViews, into final public fields. inflate creates the hierarchy unattached, optionally adds
 * it to the parent, and calls bind. bind resolves the four children inside a labeled block.
 * Success returns from inside the block, and any missing view breaks out to a single throw after
 * it.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsRegionItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox settingsRegionsItemCheckBox;

  @NonNull
  public final TextView settingsRegionsItemDetailsBtn;

  @NonNull
  public final FrameLayout settingsRegionsItemDetailsBtnLayout;

  @NonNull
  public final TextView settingsRegionsItemDetailsTxt;

  private SettingsRegionItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox settingsRegionsItemCheckBox,
      @NonNull TextView settingsRegionsItemDetailsBtn,
      @NonNull FrameLayout settingsRegionsItemDetailsBtnLayout,
      @NonNull TextView settingsRegionsItemDetailsTxt) {
    this.rootView = rootView;
    this.settingsRegionsItemCheckBox = settingsRegionsItemCheckBox;
    this.settingsRegionsItemDetailsBtn = settingsRegionsItemDetailsBtn;
    this.settingsRegionsItemDetailsBtnLayout = settingsRegionsItemDetailsBtnLayout;
    this.settingsRegionsItemDetailsTxt = settingsRegionsItemDetailsTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsRegionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsRegionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the inflated root rather than the parent because attachToRoot is false. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.settings_region_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsRegionItemBinding bind(@NonNull View rootView) {
    // id is declared outside the block so that its last assignment survives the break and tells
    // the throw which lookup failed.
    int id;
    missingId: {
      id = R.id.settingsRegionsItemCheckBox;
      CheckBox settingsRegionsItemCheckBox = rootView.findViewById(id);
      if (settingsRegionsItemCheckBox == null) {
        break missingId;
      }

      // Example: if the CheckBox is found but this lookup returns null, id still holds
      // R.id.settingsRegionsItemDetailsBtn when control leaves the block. The message then names
      // settingsRegionsItemDetailsBtn, and the last two lookups are skipped.
      id = R.id.settingsRegionsItemDetailsBtn;
      TextView settingsRegionsItemDetailsBtn = rootView.findViewById(id);
      if (settingsRegionsItemDetailsBtn == null) {
        break missingId;
      }

      id = R.id.settingsRegionsItemDetailsBtnLayout;
      FrameLayout settingsRegionsItemDetailsBtnLayout = rootView.findViewById(id);
      if (settingsRegionsItemDetailsBtnLayout == null) {
        break missingId;
      }

      id = R.id.settingsRegionsItemDetailsTxt;
      TextView settingsRegionsItemDetailsTxt = rootView.findViewById(id);
      if (settingsRegionsItemDetailsTxt == null) {
        break missingId;
      }

      // The cast happens only after all four lookups succeed. A root that is not a RelativeLayout
      // throws ClassCastException here.
      return new SettingsRegionItemBinding((RelativeLayout) rootView, settingsRegionsItemCheckBox,
          settingsRegionsItemDetailsBtn, settingsRegionsItemDetailsBtnLayout,
          settingsRegionsItemDetailsTxt);
    }
    // This line is reached only through a break, since the block ends with a return.
    // getResourceName turns the numeric ID into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
