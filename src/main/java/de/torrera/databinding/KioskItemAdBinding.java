/*
 * Binds one R.layout.kiosk_item_ad item to typed fields: a RelativeLayout root and its CardView,
 * AppCompatImageView, FrameLayout and TextView. inflate inflates the layout and calls bind, which
 * needs all four child views and throws a NullPointerException naming the first missing id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskItemAdBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

  /**
   * Typed as AppCompatImageView, so the view with this id must be that class or a subclass. A
   * plain ImageView would fail the implicit cast in bind with a ClassCastException.
   */
  @NonNull
  public final androidx.appcompat.widget.AppCompatImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemTitleTxt;

  private KioskItemAdBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer,
      @NonNull androidx.appcompat.widget.AppCompatImageView issueItemImg,
      @NonNull FrameLayout issueItemImgContainer, @NonNull TextView issueItemTitleTxt) {
    this.rootView = rootView;
    this.issueItemContainer = issueItemContainer;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemTitleTxt = issueItemTitleTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskItemAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskItemAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. When attachToParent is true, the root is added with addView, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.kiosk_item_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskItemAdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups run in the order container, image, image container, title, and the first
      // missing one decides which id the exception names.
      id = R.id.issueItemContainer;
      CardView issueItemContainer = rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      id = R.id.issueItemImg;
      androidx.appcompat.widget.AppCompatImageView issueItemImg = rootView.findViewById(id);
      if (issueItemImg == null) {
        break missingId;
      }

      id = R.id.issueItemImgContainer;
      FrameLayout issueItemImgContainer = rootView.findViewById(id);
      if (issueItemImgContainer == null) {
        break missingId;
      }

      id = R.id.issueItemTitleTxt;
      TextView issueItemTitleTxt = rootView.findViewById(id);
      if (issueItemTitleTxt == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so any other root type throws ClassCastException.
      return new KioskItemAdBinding((RelativeLayout) rootView, issueItemContainer, issueItemImg,
          issueItemImgContainer, issueItemTitleTxt);
    }
    // For example, a layout lacking issueItemTitleTxt passes the first three checks and fails with
    // the resource name of R.id.issueItemTitleTxt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
