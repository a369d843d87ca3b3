/*
 * Binds an article item layout made of three checkable text views for info, overline and title,
 * all of them required. inflate creates the view tree from the layout resource and passes its root
 * to bind. bind looks the three IDs up in a fixed order and throws a NullPointerException naming
 * the first one not found. Only when all three exist does it cast the root to FrameLayout and
 * construct the binding.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlPinboardArticleItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Set once in the constructor; like the other two text views, it is never null after a
   * successful bind.
   */
  @NonNull
  public final CheckedTextView pinboardArticleInfoTextView;

  @NonNull
  public final CheckedTextView pinboardArticleOverlineTextView;

  @NonNull
  public final CheckedTextView pinboardArticleTitleTextView;

  private HtmlPinboardArticleItemBinding(@NonNull FrameLayout rootView,
      @NonNull CheckedTextView pinboardArticleInfoTextView,
      @NonNull CheckedTextView pinboardArticleOverlineTextView,
      @NonNull CheckedTextView pinboardArticleTitleTextView) {
    this.rootView = rootView;
    this.pinboardArticleInfoTextView = pinboardArticleInfoTextView;
    this.pinboardArticleOverlineTextView = pinboardArticleOverlineTextView;
    this.pinboardArticleTitleTextView = pinboardArticleTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlPinboardArticleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlPinboardArticleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.html_pinboard_article_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlPinboardArticleItemBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      // The order matters only for reporting: if several IDs are absent, the message names the
      // info view first.
      id = R.id.pinboardArticleInfoTextView;
      CheckedTextView pinboardArticleInfoTextView = rootView.findViewById(id);
      if (pinboardArticleInfoTextView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleOverlineTextView;
      CheckedTextView pinboardArticleOverlineTextView = rootView.findViewById(id);
      if (pinboardArticleOverlineTextView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleTitleTextView;
      CheckedTextView pinboardArticleTitleTextView = rootView.findViewById(id);
      if (pinboardArticleTitleTextView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw ClassCastException.
      return new HtmlPinboardArticleItemBinding((FrameLayout) rootView,
          pinboardArticleInfoTextView, pinboardArticleOverlineTextView, pinboardArticleTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
