/*
 * Binds the login_fragment layout: a FrameLayout root with two ImageViews, a title TextView and a
 * WebView. inflate creates the tree and passes the root to bind, which checks the four children in
 * declaration order and builds the binding only when all are found. The first missing one is
 * reported in a NullPointerException.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class LoginFragmentBinding implements ViewBinding {
  /**
   * Root of the layout, typed as FrameLayout and exposed through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView loginBackBtn;

  @NonNull
  public final ImageView loginCloseBtn;

  @NonNull
  public final TextView loginTitle;

  @NonNull
  public final WebView loginWebView;

  /**
   * Private and reached only through bind, after all four lookups have succeeded.
   */
  private LoginFragmentBinding(@NonNull FrameLayout rootView, @NonNull ImageView loginBackBtn,
      @NonNull ImageView loginCloseBtn, @NonNull TextView loginTitle,
      @NonNull WebView loginWebView) {
    this.rootView = rootView;
    this.loginBackBtn = loginBackBtn;
    this.loginCloseBtn = loginCloseBtn;
    this.loginTitle = loginTitle;
    this.loginWebView = loginWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root rather than the parent.
    // With a non-null parent, the root still gets matching layout params.
    View root = inflater.inflate(R.layout.login_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginFragmentBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, so a break leaves the name of the missing view available.
    int id;
    missingId: {
      id = R.id.loginBackBtn;
      ImageView loginBackBtn = (ImageView) rootView.findViewById(id);
      if (loginBackBtn == null) {
        break missingId;
      }

      id = R.id.loginCloseBtn;
      ImageView loginCloseBtn = (ImageView) rootView.findViewById(id);
      if (loginCloseBtn == null) {
        break missingId;
      }

      id = R.id.loginTitle;
      TextView loginTitle = (TextView) rootView.findViewById(id);
      if (loginTitle == null) {
        break missingId;
      }

      id = R.id.loginWebView;
      // The cast fixes the type at WebView. A different view class under this id throws
      // ClassCastException instead of the missing-view error.
      WebView loginWebView = (WebView) rootView.findViewById(id);
      if (loginWebView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails here with ClassCastException.
      return new LoginFragmentBinding((FrameLayout) rootView, loginBackBtn, loginCloseBtn,
          loginTitle, loginWebView);
    }
    // If loginBackBtn and loginWebView are both missing, only loginBackBtn is reported, because
    // checks stop at the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
