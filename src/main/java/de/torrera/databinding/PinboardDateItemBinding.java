/*
 * Binds the pinboard_date_item layout, a FrameLayout root holding one TextView. Inflation goes
 * through bind, which fails with a NullPointerException naming the id when that view is absent.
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

public final class PinboardDateItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView pinboardDateItemTextView;

  private PinboardDateItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView pinboardDateItemTextView) {
    this.rootView = rootView;
    this.pinboardDateItemTextView = pinboardDateItemTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinboardDateItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinboardDateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's LayoutParams here, and attaching happens separately below.
    View root = inflater.inflate(R.layout.pinboard_date_item, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinboardDateItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pinboardDateItemTextView;
      // The cast requires the view with this id to be a TextView.
      TextView pinboardDateItemTextView = (TextView) rootView.findViewById(id);
      if (pinboardDateItemTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, and that is checked only by this cast.
      return new PinboardDateItemBinding((FrameLayout) rootView, pinboardDateItemTextView);
    }
    // id still names the text view's id, the only lookup that can break out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
