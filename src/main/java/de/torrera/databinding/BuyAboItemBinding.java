/*
 * Binds the offer item layout, a FrameLayout root with a title and a price text, and throws from
 * bind if either text view is missing.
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

public final class BuyAboItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buyAboItemPrice;

  @NonNull
  public final TextView buyAboItemTitle;

  /**
   * Called only by bind once both text views are known to be present.
   */
  private BuyAboItemBinding(@NonNull FrameLayout rootView, @NonNull TextView buyAboItemPrice,
      @NonNull TextView buyAboItemTitle) {
    this.rootView = rootView;
    this.buyAboItemPrice = buyAboItemPrice;
    this.buyAboItemTitle = buyAboItemTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyAboItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyAboItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params without attaching; with attachToParent true the parent
    // must be non-null.
    View root = inflater.inflate(R.layout.buy_abo_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyAboItemBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id naming that view, so the message reports exactly which of
    // the two was absent.
    missingId: {
      id = R.id.buyAboItemPrice;
      TextView buyAboItemPrice = rootView.findViewById(id);
      if (buyAboItemPrice == null) {
        break missingId;
      }

      id = R.id.buyAboItemTitle;
      TextView buyAboItemTitle = rootView.findViewById(id);
      if (buyAboItemTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout, even when both children were
      // found.
      return new BuyAboItemBinding((FrameLayout) rootView, buyAboItemPrice, buyAboItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
