/*
 * Binds the launcher_activity layout, whose root RelativeLayout is exposed both as the root and as
 * splashContentLayout, alongside one FrameLayout child. inflate builds the tree and calls bind.
 * Only the child is looked up by id, and its absence raises a NullPointerException naming that id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class LauncherActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same object as rootView, because bind sets it to the root.
   */
  @NonNull
  public final RelativeLayout splashContentLayout;

  @NonNull
  public final FrameLayout splashSplashLayout;

  private LauncherActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout splashContentLayout, @NonNull FrameLayout splashSplashLayout) {
    this.rootView = rootView;
    this.splashContentLayout = splashContentLayout;
    this.splashSplashLayout = splashSplashLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LauncherActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LauncherActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout's own root. Attaching, when
    // asked, happens afterwards.
    View root = inflater.inflate(R.layout.launcher_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LauncherActivityBinding bind(@NonNull View rootView) {
    // Only the splash_SplashLayout lookup assigns id, so it is the only id the error path can
    // report.
    int id;
    missingId: {
      // The root itself serves as this field, so no lookup happens and this step cannot fail
      // except by ClassCastException if the root is not a RelativeLayout.
      RelativeLayout splashContentLayout = (RelativeLayout) rootView;

      id = R.id.splash_SplashLayout;
      FrameLayout splashSplashLayout = (FrameLayout) rootView.findViewById(id);
      if (splashSplashLayout == null) {
        break missingId;
      }

      // rootView is passed twice in effect, once as the root and once as splashContentLayout.
      return new LauncherActivityBinding((RelativeLayout) rootView, splashContentLayout,
          splashSplashLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
