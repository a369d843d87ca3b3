/*
 * Wraps the pinboard_article_swipe_button layout, which exposes only its LinearLayout root.
 * Inflating and binding simply check the root and keep it.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class PinboardArticleSwipeButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private PinboardArticleSwipeButtonBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinboardArticleSwipeButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinboardArticleSwipeButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent can supply LayoutParams, and attaches below only
    // when asked.
    View root = inflater.inflate(R.layout.pinboard_article_swipe_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinboardArticleSwipeButtonBinding bind(@NonNull View rootView) {
    // No child lookups happen here, so this explicit check gives the null-root case its own named
    // exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException unless the root is a LinearLayout.
    return new PinboardArticleSwipeButtonBinding((LinearLayout) rootView);
  }
}
