/*
 * Binds the offer fragment layout, a LinearLayout root with a title, a description and a
 * FlexboxLayout container, to typed fields. inflate loads the layout and calls bind, which
 * requires all three views and throws on the first one it cannot find.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.flexbox.FlexboxLayout;

import de.torrera.R;

public final class BuyAboFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A FlexboxLayout from the flexbox library; the lookup in bind casts to this type, so a view of
   * another class under this ID fails with ClassCastException.
   */
  @NonNull
  public final FlexboxLayout aboOfferContainer;

  @NonNull
  public final TextView aboOfferDesc;

  @NonNull
  public final TextView aboOfferTitle;

  private BuyAboFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull FlexboxLayout aboOfferContainer, @NonNull TextView aboOfferDesc,
      @NonNull TextView aboOfferTitle) {
    this.rootView = rootView;
    this.aboOfferContainer = aboOfferContainer;
    this.aboOfferDesc = aboOfferDesc;
    this.aboOfferTitle = aboOfferTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyAboFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyAboFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for layout params only; attaching is a separate step that needs
    // a non-null parent when requested.
    View root = inflater.inflate(R.layout.buy_abo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyAboFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and id keeps the last ID tried, so the exception names the first
    // absent view.
    missingId: {
      id = R.id.aboOfferContainer;
      FlexboxLayout aboOfferContainer = rootView.findViewById(id);
      if (aboOfferContainer == null) {
        break missingId;
      }

      id = R.id.aboOfferDesc;
      TextView aboOfferDesc = rootView.findViewById(id);
      if (aboOfferDesc == null) {
        break missingId;
      }

      id = R.id.aboOfferTitle;
      TextView aboOfferTitle = rootView.findViewById(id);
      if (aboOfferTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails here with ClassCastException.
      return new BuyAboFragmentBinding((LinearLayout) rootView, aboOfferContainer, aboOfferDesc,
          aboOfferTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
