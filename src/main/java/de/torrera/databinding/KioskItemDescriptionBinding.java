/*
 * Binds the kiosk_item_description layout to typed references: one FrameLayout and two TextViews
 * found by ID under one root View. Callers either inflate through an inflate overload, which
 * always ends in bind, or pass an already inflated view to bind. bind looks the views up in a
 * fixed order and throws on the first one it cannot find. A returned instance therefore always
 * holds three non-null views.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskItemDescriptionBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout issueItemMoreLayout;

  @NonNull
  public final TextView issueItemMoreTxt;

  @NonNull
  public final TextView issueItemTitleTxt;

  private KioskItemDescriptionBinding(@NonNull View rootView,
      @NonNull FrameLayout issueItemMoreLayout, @NonNull TextView issueItemMoreTxt,
      @NonNull TextView issueItemTitleTxt) {
    this.rootView = rootView;
    this.issueItemMoreLayout = issueItemMoreLayout;
    this.issueItemMoreTxt = issueItemMoreTxt;
    this.issueItemTitleTxt = issueItemTitleTxt;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskItemDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskItemDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view here. parent only supplies layout parameters for the root,
    // and attaching is done by hand below. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.kiosk_item_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskItemDescriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break skips the return, and id still holds the lookup that failed. For example, if
    // issueItemMoreTxt is absent, the message names R.id.issueItemMoreTxt.
    missingId: {
      id = R.id.issueItemMoreLayout;
      FrameLayout issueItemMoreLayout = rootView.findViewById(id);
      if (issueItemMoreLayout == null) {
        break missingId;
      }

      id = R.id.issueItemMoreTxt;
      TextView issueItemMoreTxt = rootView.findViewById(id);
      if (issueItemMoreTxt == null) {
        break missingId;
      }

      id = R.id.issueItemTitleTxt;
      TextView issueItemTitleTxt = rootView.findViewById(id);
      if (issueItemTitleTxt == null) {
        break missingId;
      }

      return new KioskItemDescriptionBinding(rootView, issueItemMoreLayout, issueItemMoreTxt,
          issueItemTitleTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
