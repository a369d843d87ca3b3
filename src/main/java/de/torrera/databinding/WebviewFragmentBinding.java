/*
 * Binds the views of the webview_fragment layout. It either inflates the layout or takes an
 * existing root view, looks up seven child views by ID, and keeps them in public final fields
 * beside the RelativeLayout root. Both inflate overloads end in bind, so every instance comes from
 * a lookup that found all seven views. A failed lookup throws instead of returning a partial
 * binding.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class WebviewFragmentBinding implements ViewBinding {

  /**
   * Root of the layout, returned by getRoot; bind casts the given root view to RelativeLayout, so
   * any other root type fails with a ClassCastException.
   */
  @NonNull private final RelativeLayout rootView;

  @NonNull public final ImageView navigationBackBtn;

  @NonNull public final RelativeLayout navigationBar;

  @NonNull public final ImageView navigationForwardBtn;

  @NonNull public final WebView webView;

  @NonNull public final ImageView webViewCloseBtn;

  @NonNull public final ProgressBar webViewProgressBar;

  @NonNull public final TextView webViewTitle;

  private WebviewFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView navigationBackBtn, @NonNull RelativeLayout navigationBar,
      @NonNull ImageView navigationForwardBtn, @NonNull WebView webView,
      @NonNull ImageView webViewCloseBtn, @NonNull ProgressBar webViewProgressBar,
      @NonNull TextView webViewTitle) {
    this.rootView = rootView;
    this.navigationBackBtn = navigationBackBtn;
    this.navigationBar = navigationBar;
    this.navigationForwardBtn = navigationForwardBtn;
    this.webView = webView;
    this.webViewCloseBtn = webViewCloseBtn;
    this.webViewProgressBar = webViewProgressBar;
    this.webViewTitle = webViewTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below so that this inflate call always returns the layout root and not the
    // parent.
    View root = inflater.inflate(R.layout.webview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block on the first
    // null leaves id naming that missing view. Lookups run in a fixed order and stop at the first
    // gap.
    missingId: {
      id = R.id.navigationBackBtn;
      ImageView navigationBackBtn = rootView.findViewById(id);
      if (navigationBackBtn == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      RelativeLayout navigationBar = rootView.findViewById(id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.navigationForwardBtn;
      ImageView navigationForwardBtn = rootView.findViewById(id);
      if (navigationForwardBtn == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewCloseBtn;
      ImageView webViewCloseBtn = rootView.findViewById(id);
      if (webViewCloseBtn == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = rootView.findViewById(id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      id = R.id.webViewTitle;
      TextView webViewTitle = rootView.findViewById(id);
      if (webViewTitle == null) {
        break missingId;
      }

      return new WebviewFragmentBinding((RelativeLayout) rootView, navigationBackBtn, navigationBar,
          navigationForwardBtn, webView, webViewCloseBtn, webViewProgressBar, webViewTitle);
    }
    // Converts the numeric ID left by the block into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
