/*
 * Binds the custom_snackbar layout, a FrameLayout root holding an action FrameLayout, an action
 * Button and a message TextView. inflate creates the tree and hands the root to bind. bind
 * resolves the three children by id and returns a binding only when all are present; otherwise it
 * throws with the missing id's resource name.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class CustomSnackbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout snackbarAction;

  @NonNull
  public final Button snackbarActionButton;

  @NonNull
  public final TextView snackbarText;

  private CustomSnackbarBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout snackbarAction,
      @NonNull Button snackbarActionButton, @NonNull TextView snackbarText) {
    this.rootView = rootView;
    this.snackbarAction = snackbarAction;
    this.snackbarActionButton = snackbarActionButton;
    this.snackbarText = snackbarText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSnackbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout params are ignored and the view is returned
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomSnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the FrameLayout root that bind casts; attaching
    // is done below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.custom_snackbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomSnackbarBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides which view is reported when several are missing: snackbar_action is
    // checked first and snackbar_text last.
    missingId: {
      id = R.id.snackbar_action;
      FrameLayout snackbarAction = rootView.findViewById(id);
      if (snackbarAction == null) {
        break missingId;
      }

      id = R.id.snackbar_action_button;
      Button snackbarActionButton = rootView.findViewById(id);
      if (snackbarActionButton == null) {
        break missingId;
      }

      id = R.id.snackbar_text;
      TextView snackbarText = rootView.findViewById(id);
      if (snackbarText == null) {
        break missingId;
      }

      // The cast requires the view given to bind to be a FrameLayout; any other type fails here
      // with ClassCastException.
      return new CustomSnackbarBinding((FrameLayout) rootView, snackbarAction, snackbarActionButton,
          snackbarText);
    }
    // id is still the failing lookup's id; for example, a missing snackbar_text produces a message
    // ending in package:id/snackbar_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
