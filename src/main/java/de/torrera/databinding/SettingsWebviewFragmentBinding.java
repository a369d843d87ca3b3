/*
 * Gives typed access to the settings_webview_fragment layout: a web view with its progress bar,
 * plus a back button and a title that may be absent. bind looks up all four views but rejects the
 * tree only when the web view or the progress bar is missing. Callers must therefore null-check
 * the two navigation fields. Unlike the other settings bindings here, the root is held as a plain
 * View and never cast.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsWebviewFragmentBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * This is nullable because bind stores whatever findViewById returns, so it is null when the
   * inflated layout has no view with this ID.
   */
  @Nullable
  public final ImageView navigationBackBtn;

  @Nullable
  public final TextView navigationTitle;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar webViewProgressBar;

  private SettingsWebviewFragmentBinding(@NonNull View rootView,
      @Nullable ImageView navigationBackBtn, @Nullable TextView navigationTitle,
      @NonNull WebView webView, @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.navigationBackBtn = navigationBackBtn;
    this.navigationTitle = navigationTitle;
    this.webView = webView;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsWebviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_webview_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsWebviewFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    missingId: {
      // These two lookups have no null check. id is overwritten right away, so a missing back
      // button or title never reaches the error path.
      id = R.id.navigationBackBtn;
      ImageView navigationBackBtn = rootView.findViewById(id);
      id = R.id.navigationTitle;
      TextView navigationTitle = rootView.findViewById(id);
      id = R.id.webView;
      WebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = rootView.findViewById(id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // rootView is passed in as it is, so any View type is accepted as the root.
      return new SettingsWebviewFragmentBinding(rootView, navigationBackBtn, navigationTitle,
          webView, webViewProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
