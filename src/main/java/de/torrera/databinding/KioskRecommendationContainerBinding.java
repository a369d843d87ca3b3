/*
 * Binds the kiosk_recommendation_container layout: a RelativeLayout root holding a RecyclerView
 * and a FrameLayout section. inflate creates the tree and calls bind, which resolves both children
 * by id before building the binding. If either is absent, a NullPointerException naming the id is
 * thrown.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskRecommendationContainerBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView kioskRecommendationRecyclerView;

  @NonNull
  public final FrameLayout kioskRecommendationSection;

  /**
   * Private and reached only through bind, so both children are known to be non-null.
   */
  private KioskRecommendationContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView kioskRecommendationRecyclerView,
      @NonNull FrameLayout kioskRecommendationSection) {
    this.rootView = rootView;
    this.kioskRecommendationRecyclerView = kioskRecommendationRecyclerView;
    this.kioskRecommendationSection = kioskRecommendationSection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskRecommendationContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskRecommendationContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is left to the addView call
    // below. This lets bind receive the inflated root, not the parent.
    View root = inflater.inflate(R.layout.kiosk_recommendation_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskRecommendationContainerBinding bind(@NonNull View rootView) {
    // After a failed lookup, id still holds the id that failed, and the throw below uses it.
    int id;
    missingId: {
      id = R.id.kioskRecommendationRecyclerView;
      // Looked up first. If this view is absent, the error names kioskRecommendationRecyclerView
      // even if the section is missing too.
      RecyclerView kioskRecommendationRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (kioskRecommendationRecyclerView == null) {
        break missingId;
      }

      id = R.id.kioskRecommendationSection;
      FrameLayout kioskRecommendationSection = (FrameLayout) rootView.findViewById(id);
      if (kioskRecommendationSection == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new KioskRecommendationContainerBinding((RelativeLayout) rootView,
          kioskRecommendationRecyclerView, kioskRecommendationSection);
    }
    // The message carries the full resource name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
