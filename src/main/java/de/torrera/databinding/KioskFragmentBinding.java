/*
 * Binds the ScrollView root of R.layout.kiosk_fragment, building five required nested bindings for
 * the included sections plus the kioskMainLayout LinearLayout. inflate inflates the layout and
 * calls bind. bind walks the ids in a fixed order and creates each nested binding as soon as its
 * view is found, so a failure in an earlier section is reported before later sections are looked
 * up. kioskSmallCoverLayoutSecondary is optional and may be null; every other field is required.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class KioskFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final KioskAdsContainerBinding kioskAdsContainer;

  @NonNull
  public final KioskLoggedinContainerBinding kioskLoggedInContainer;

  @NonNull
  public final KioskLoginContainerBinding kioskLoginContainer;

  @NonNull
  public final KioskItemMainBinding kioskMainCoverLayout;

  @NonNull
  public final LinearLayout kioskMainLayout;

  @NonNull
  public final KioskItemSecondaryBinding kioskSmallCoverLayout;

  /**
   * Uses the same binding class as kioskSmallCoverLayout. It is null when the layout has no view
   * with id kioskSmallCoverLayoutSecondary.
   */
  @Nullable
  public final KioskItemSecondaryBinding kioskSmallCoverLayoutSecondary;

  private KioskFragmentBinding(@NonNull ScrollView rootView,
      @NonNull KioskAdsContainerBinding kioskAdsContainer,
      @NonNull KioskLoggedinContainerBinding kioskLoggedInContainer,
      @NonNull KioskLoginContainerBinding kioskLoginContainer,
      @NonNull KioskItemMainBinding kioskMainCoverLayout, @NonNull LinearLayout kioskMainLayout,
      @NonNull KioskItemSecondaryBinding kioskSmallCoverLayout,
      @Nullable KioskItemSecondaryBinding kioskSmallCoverLayoutSecondary) {
    this.rootView = rootView;
    this.kioskAdsContainer = kioskAdsContainer;
    this.kioskLoggedInContainer = kioskLoggedInContainer;
    this.kioskLoginContainer = kioskLoginContainer;
    this.kioskMainCoverLayout = kioskMainCoverLayout;
    this.kioskMainLayout = kioskMainLayout;
    this.kioskSmallCoverLayout = kioskSmallCoverLayout;
    this.kioskSmallCoverLayoutSecondary = kioskSmallCoverLayoutSecondary;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, and addView is called only when attachToParent is true;
    // that case needs a non-null parent.
    View root = inflater.inflate(R.layout.kiosk_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.kioskAdsContainer;
      // Each included section is looked up as a plain View and then bound by its own class. A
      // missing section makes bind throw before any later id is tried.
      View kioskAdsContainer = rootView.findViewById(id);
      if (kioskAdsContainer == null) {
        break missingId;
      }
      // If a view inside the ads container is missing, this nested bind throws a
      // NullPointerException naming that inner id, and none of the later sections are checked.
      KioskAdsContainerBinding binding_kioskAdsContainer = KioskAdsContainerBinding.bind(kioskAdsContainer);

      id = R.id.kioskLoggedInContainer;
      View kioskLoggedInContainer = rootView.findViewById(id);
      if (kioskLoggedInContainer == null) {
        break missingId;
      }
      KioskLoggedinContainerBinding binding_kioskLoggedInContainer = KioskLoggedinContainerBinding.bind(kioskLoggedInContainer);

      id = R.id.kioskLoginContainer;
      View kioskLoginContainer = rootView.findViewById(id);
      if (kioskLoginContainer == null) {
        break missingId;
      }
      KioskLoginContainerBinding binding_kioskLoginContainer = KioskLoginContainerBinding.bind(kioskLoginContainer);

      id = R.id.kioskMainCoverLayout;
      View kioskMainCoverLayout = rootView.findViewById(id);
      if (kioskMainCoverLayout == null) {
        break missingId;
      }
      KioskItemMainBinding binding_kioskMainCoverLayout = KioskItemMainBinding.bind(kioskMainCoverLayout);

      // Unlike the sections around it, kioskMainLayout is stored directly as a LinearLayout, with
      // no nested binding.
      id = R.id.kioskMainLayout;
      LinearLayout kioskMainLayout = rootView.findViewById(id);
      if (kioskMainLayout == null) {
        break missingId;
      }

      id = R.id.kioskSmallCoverLayout;
      View kioskSmallCoverLayout = rootView.findViewById(id);
      if (kioskSmallCoverLayout == null) {
        break missingId;
      }
      KioskItemSecondaryBinding binding_kioskSmallCoverLayout = KioskItemSecondaryBinding.bind(kioskSmallCoverLayout);

      // This lookup does not set id, so a missing view never reaches the exception path. The
      // nested bind runs only when the view exists.
      View kioskSmallCoverLayoutSecondary = rootView.findViewById(R.id.kioskSmallCoverLayoutSecondary);
      KioskItemSecondaryBinding binding_kioskSmallCoverLayoutSecondary;
      if (kioskSmallCoverLayoutSecondary == null) {
        binding_kioskSmallCoverLayoutSecondary = null;
      } else {
        binding_kioskSmallCoverLayoutSecondary = KioskItemSecondaryBinding.bind(kioskSmallCoverLayoutSecondary);
      }

      // Example: a layout with all six required views but no secondary cover gives a binding whose
      // kioskSmallCoverLayoutSecondary is null. The root must be a ScrollView for the cast to
      // succeed.
      return new KioskFragmentBinding((ScrollView) rootView, binding_kioskAdsContainer,
          binding_kioskLoggedInContainer, binding_kioskLoginContainer, binding_kioskMainCoverLayout,
          kioskMainLayout, binding_kioskSmallCoverLayout, binding_kioskSmallCoverLayoutSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
