/*
 * Binds the kiosk_more_fragment layout, whose root must be a FrameLayout, to an ImageView, a
 * RecyclerView and a TextView. Either inflate overload builds the tree and hands it to bind, which
 * can also wrap an already inflated view. bind looks the three IDs up in order and throws with the
 * name of the first one missing.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskMoreFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView kioskMoreCloseBtn;

  /**
   * Only the reference is held; no adapter or layout manager is set by this class.
   */
  @NonNull
  public final RecyclerView kioskMoreRecyclerView;

  @NonNull
  public final TextView kioskMoreTitle;

  private KioskMoreFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView kioskMoreCloseBtn, @NonNull RecyclerView kioskMoreRecyclerView,
      @NonNull TextView kioskMoreTitle) {
    this.rootView = rootView;
    this.kioskMoreCloseBtn = kioskMoreCloseBtn;
    this.kioskMoreRecyclerView = kioskMoreRecyclerView;
    this.kioskMoreTitle = kioskMoreTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskMoreFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskMoreFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kiosk_more_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskMoreFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.kioskMoreCloseBtn;
      ImageView kioskMoreCloseBtn = rootView.findViewById(id);
      if (kioskMoreCloseBtn == null) {
        break missingId;
      }

      id = R.id.kioskMoreRecyclerView;
      RecyclerView kioskMoreRecyclerView = rootView.findViewById(id);
      if (kioskMoreRecyclerView == null) {
        break missingId;
      }

      id = R.id.kioskMoreTitle;
      TextView kioskMoreTitle = rootView.findViewById(id);
      if (kioskMoreTitle == null) {
        break missingId;
      }

      // All three views have been found before the root is cast. A root of another class throws
      // ClassCastException here.
      return new KioskMoreFragmentBinding((FrameLayout) rootView, kioskMoreCloseBtn,
          kioskMoreRecyclerView, kioskMoreTitle);
    }
    // A missing view raises an exception rather than returning null, so callers get either a
    // complete binding or an exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
