/*
 * Binds R.layout.kiosk_ads_container, whose root is a RelativeLayout, to its RecyclerView and a
 * FrameLayout section. inflate inflates the layout and calls bind. bind needs both children and
 * throws a NullPointerException naming the first one that is missing.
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

public final class KioskAdsContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView kioskAdsRecyclerView;

  @NonNull
  public final FrameLayout kioskRecommendationSection;

  private KioskAdsContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView kioskAdsRecyclerView,
      @NonNull FrameLayout kioskRecommendationSection) {
    this.rootView = rootView;
    this.kioskAdsRecyclerView = kioskAdsRecyclerView;
    this.kioskRecommendationSection = kioskRecommendationSection;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskAdsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskAdsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params. Adding the root to it happens in the next step,
    // and only when attachToParent is true.
    View root = inflater.inflate(R.layout.kiosk_ads_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskAdsContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so if both views are missing the message names kioskAdsRecyclerView.
      id = R.id.kioskAdsRecyclerView;
      RecyclerView kioskAdsRecyclerView = rootView.findViewById(id);
      if (kioskAdsRecyclerView == null) {
        break missingId;
      }

      id = R.id.kioskRecommendationSection;
      FrameLayout kioskRecommendationSection = rootView.findViewById(id);
      if (kioskRecommendationSection == null) {
        break missingId;
      }

      // Casting to RelativeLayout requires the layout root to be that type; any other root type
      // throws ClassCastException.
      return new KioskAdsContainerBinding((RelativeLayout) rootView, kioskAdsRecyclerView,
          kioskRecommendationSection);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
