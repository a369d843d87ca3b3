/*
 * Holds typed references to one check box and two text views under a RelativeLayout root, built
 * either by inflating the regions_message_popup_item layout or by binding an existing view. Both
 * inflate variants end in bind. bind looks up each child by id, stops at the first one that is
 * absent and throws a NullPointerException naming it, so a returned instance never has a null
 * field.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class RegionsMessagePopupItemBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy; bind casts the view it is given to RelativeLayout, so binding a
   * view of any other type fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox settingsRegionsItemCheckBox;

  @NonNull
  public final TextView settingsRegionsItemDetailsBtn;

  @NonNull
  public final TextView settingsRegionsItemDetailsTxt;

  private RegionsMessagePopupItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox settingsRegionsItemCheckBox,
      @NonNull TextView settingsRegionsItemDetailsBtn,
      @NonNull TextView settingsRegionsItemDetailsTxt) {
    this.rootView = rootView;
    this.settingsRegionsItemCheckBox = settingsRegionsItemCheckBox;
    this.settingsRegionsItemDetailsBtn = settingsRegionsItemDetailsBtn;
    this.settingsRegionsItemDetailsTxt = settingsRegionsItemDetailsTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegionsMessagePopupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is attached to
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegionsMessagePopupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards lets the parent supply
    // layout params, while the inflater still returns the item root itself rather than the parent,
    // which bind needs.
    View root = inflater.inflate(R.layout.regions_message_popup_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegionsMessagePopupItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id when the block is left.
    int id;
    missingId: {
      id = R.id.settingsRegionsItemCheckBox;
      CheckBox settingsRegionsItemCheckBox = rootView.findViewById(R.id.settingsRegionsItemCheckBox);
      if (settingsRegionsItemCheckBox == null) {
        break missingId;
      }

      id = R.id.settingsRegionsItemDetailsBtn;
      TextView settingsRegionsItemDetailsBtn = rootView.findViewById(R.id.settingsRegionsItemDetailsBtn);
      if (settingsRegionsItemDetailsBtn == null) {
        break missingId;
      }

      id = R.id.settingsRegionsItemDetailsTxt;
      TextView settingsRegionsItemDetailsTxt = rootView.findViewById(R.id.settingsRegionsItemDetailsTxt);
      if (settingsRegionsItemDetailsTxt == null) {
        break missingId;
      }

      return new RegionsMessagePopupItemBinding((RelativeLayout) rootView, settingsRegionsItemCheckBox,
          settingsRegionsItemDetailsBtn, settingsRegionsItemDetailsTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
