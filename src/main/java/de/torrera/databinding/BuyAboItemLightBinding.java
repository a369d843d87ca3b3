/*
 * Wraps the views of the buy_abo_item_light layout, a FrameLayout holding a price TextView and a
 * title TextView, so callers reach them as final fields instead of repeated lookups. Either
 * inflate overload builds the layout and hands its root to bind. bind looks up each child by id
 * and either returns a fully populated binding or throws with the first id it could not find.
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

public final class BuyAboItemLightBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buyAboItemPrice;

  @NonNull
  public final TextView buyAboItemTitle;

  private BuyAboItemLightBinding(@NonNull FrameLayout rootView,
      @NonNull TextView buyAboItemPrice, @NonNull TextView buyAboItemTitle) {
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
  public static BuyAboItemLightBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout params from XML are not applied, and the view
    // stays detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyAboItemLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the returned view the layout's own FrameLayout
    // rather than the parent, which bind needs for its cast; the parent still supplies layout
    // params. When attachToParent is true, parent must be non-null because addView is called on
    // it.
    View root = inflater.inflate(R.layout.buy_abo_item_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyAboItemLightBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being resolved, so a break out of this block leaves the missing
    // view's id for the error message below.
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

      // The cast requires the view given to bind to be a FrameLayout; any other root type fails
      // here with ClassCastException instead of the missing-view error.
      return new BuyAboItemLightBinding((FrameLayout) rootView, buyAboItemPrice,
          buyAboItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
