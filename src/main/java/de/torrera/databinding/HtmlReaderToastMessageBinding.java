/*
 * Binds the toast-message layout, a FrameLayout root holding one TextView, and follows the same
 * inflate-then-bind path, failing at once if that view is absent.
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

public final class HtmlReaderToastMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView toastNotificationMessage;

  private HtmlReaderToastMessageBinding(@NonNull FrameLayout rootView,
      @NonNull TextView toastNotificationMessage) {
    this.rootView = rootView;
    this.toastNotificationMessage = toastNotificationMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderToastMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderToastMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes layout params here. Attaching happens through addView and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.html_reader_toast_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderToastMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toastNotificationMessage;
      TextView toastNotificationMessage = rootView.findViewById(id);
      if (toastNotificationMessage == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException.
      return new HtmlReaderToastMessageBinding((FrameLayout) rootView, toastNotificationMessage);
    }
    // id still holds the toastNotificationMessage id, the only lookup that can break out, and is
    // reported by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
