/*
 * Binds one reader page layout: a FrameLayout root with a loading container, a progress bar and an
 * SZWebView. inflate creates the tree and hands it to bind. bind checks the three children in
 * order, returns an instance whose fields are all non-null, or throws naming the first id it could
 * not find. The progress bar uses the same id name as the one looked up in the activity bindings,
 * but lookups start from this page's root only.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.SZWebView;

public final class HtmlReaderPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout htmlPageLoading;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  @NonNull
  public final SZWebView htmlPageWebView;

  /**
   * Private; instances exist only after bind has found all three views.
   */
  private HtmlReaderPageBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout htmlPageLoading, @NonNull ProgressBar htmlPageProgressBar,
      @NonNull SZWebView htmlPageWebView) {
    this.rootView = rootView;
    this.htmlPageLoading = htmlPageLoading;
    this.htmlPageProgressBar = htmlPageProgressBar;
    this.htmlPageWebView = htmlPageWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false gives layout params while returning the page's own
    // root; attachToParent true then needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderPageBinding bind(@NonNull View rootView) {
    // id follows the lookups. If htmlPageWebView is missing after the other two were found, id is
    // R.id.htmlPageWebView when the block is left.
    int id;
    missingId: {
      id = R.id.htmlPageLoading;
      FrameLayout htmlPageLoading = rootView.findViewById(R.id.htmlPageLoading);
      if (htmlPageLoading == null) {
        break missingId;
      }

      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = rootView.findViewById(R.id.htmlPage_ProgressBar);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      id = R.id.htmlPageWebView;
      SZWebView htmlPageWebView = rootView.findViewById(R.id.htmlPageWebView);
      if (htmlPageWebView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException.
      return new HtmlReaderPageBinding((FrameLayout) rootView, htmlPageLoading, htmlPageProgressBar,
          htmlPageWebView);
    }
    // Builds the message from the full resource name of the id recorded last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
