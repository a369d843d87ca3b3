/*
 * Binds the layout for a download toast message, a FrameLayout holding one TextView. inflate
 * builds the tree and passes it to bind. bind finds the text view by id and either returns an
 * instance with both fields non-null or throws naming the missing id.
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

public final class HtmlReaderDownloadToastMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView toastNotificationMessage;

  /**
   * Private, so the non-null guarantee from bind always holds.
   */
  private HtmlReaderDownloadToastMessageBinding(@NonNull FrameLayout rootView,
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
  public static HtmlReaderDownloadToastMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the view with no parent, so it is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderDownloadToastMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachment happens below so the FrameLayout itself
    // is returned, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_download_toast_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderDownloadToastMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toastNotificationMessage;
      TextView toastNotificationMessage = rootView.findViewById(R.id.toastNotificationMessage);
      if (toastNotificationMessage == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another type throws ClassCastException here.
      return new HtmlReaderDownloadToastMessageBinding((FrameLayout) rootView, toastNotificationMessage);
    }
    // Only reachable by the break above, so id is always R.id.toastNotificationMessage at this
    // point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
