/*
 * Wraps the recommendation_abo_item layout, whose FrameLayout root is the only view it exposes.
 * Because bind performs no child lookups, it has no missing-view error path; it fails only on a
 * null root or a root of another type.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class RecommendationAboItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private RecommendationAboItemBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecommendationAboItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecommendationAboItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.recommendation_abo_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecommendationAboItemBinding bind(@NonNull View rootView) {
    // No findViewById call runs here, and casting null succeeds in Java, so without this check a
    // null root would reach the constructor.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws ClassCastException.
    return new RecommendationAboItemBinding((FrameLayout) rootView);
  }
}
