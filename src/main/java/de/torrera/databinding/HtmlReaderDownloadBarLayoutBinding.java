/*
 * Binds the download bar layout, a LinearLayout with one progress bar. inflate passes the new tree
 * to bind, which finds the progress bar by id and throws naming it if absent. The two activity
 * bindings use bind on their included download bar.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlReaderDownloadBarLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar readerDownloadProgressBar;

  /**
   * Private; only bind creates instances, after its null check.
   */
  private HtmlReaderDownloadBarLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar readerDownloadProgressBar) {
    this.rootView = rootView;
    this.readerDownloadProgressBar = readerDownloadProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderDownloadBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderDownloadBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent for layout params but attached separately, so the LinearLayout
    // itself is returned. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_download_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderDownloadBarLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With a single lookup, id can only be this one when the exception below is thrown.
      id = R.id.readerDownloadProgressBar;
      ProgressBar readerDownloadProgressBar = rootView.findViewById(R.id.readerDownloadProgressBar);
      if (readerDownloadProgressBar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new HtmlReaderDownloadBarLayoutBinding((LinearLayout) rootView, readerDownloadProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
