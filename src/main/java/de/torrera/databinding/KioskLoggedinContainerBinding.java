/*
 * Binds the kiosk_loggedin_container layout, whose root must be a FrameLayout, to an
 * UnderlineTextView, a TextView and a LinearLayout. inflate creates the tree and calls bind, or
 * bind is used on an existing view. Each ID is looked up in order, and the first missing one ends
 * in a NullPointerException carrying its resource name.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.UnderlineTextView;

public final class KioskLoggedinContainerBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root to it, and getRoot returns it with that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final UnderlineTextView kioskLoggedInNameTxt;

  @NonNull
  public final TextView kioskLoggedInTxt;

  @NonNull
  public final LinearLayout kioskLoggedInUsername;

  private KioskLoggedinContainerBinding(@NonNull FrameLayout rootView,
      @NonNull UnderlineTextView kioskLoggedInNameTxt, @NonNull TextView kioskLoggedInTxt,
      @NonNull LinearLayout kioskLoggedInUsername) {
    this.rootView = rootView;
    this.kioskLoggedInNameTxt = kioskLoggedInNameTxt;
    this.kioskLoggedInTxt = kioskLoggedInTxt;
    this.kioskLoggedInUsername = kioskLoggedInUsername;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskLoggedinContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskLoggedinContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation and before bind, so the views are already in parent when
    // the binding is built. parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.kiosk_loggedin_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskLoggedinContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.kioskLoggedInNameTxt;
      // The result of findViewById is assigned directly to an UnderlineTextView, so the view with
      // this ID must be that class or a subclass.
      UnderlineTextView kioskLoggedInNameTxt = rootView.findViewById(id);
      if (kioskLoggedInNameTxt == null) {
        break missingId;
      }

      id = R.id.kioskLoggedInTxt;
      TextView kioskLoggedInTxt = rootView.findViewById(id);
      if (kioskLoggedInTxt == null) {
        break missingId;
      }

      id = R.id.kioskLoggedInUsername;
      LinearLayout kioskLoggedInUsername = rootView.findViewById(id);
      if (kioskLoggedInUsername == null) {
        break missingId;
      }

      // The cast runs after the three lookups. A root that is not a FrameLayout fails here with
      // ClassCastException.
      return new KioskLoggedinContainerBinding((FrameLayout) rootView, kioskLoggedInNameTxt,
          kioskLoggedInTxt, kioskLoggedInUsername);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
