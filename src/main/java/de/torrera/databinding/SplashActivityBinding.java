/*
 * Gives typed access to the splash_activity layout: a RelativeLayout root with background,
 * foreground, logo, migration and welcome views, including the migration action, skip and progress
 * views and the welcome login and skip buttons. bind finds twelve children by ID in field order
 * and throws, naming the first one missing. The content layout is not looked up but taken as the
 * root itself. Layout IDs carry a splash_ prefix that the field names drop, so
 * R.id.splash_LogoLayout fills splashLogoLayout.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SplashActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as ImageView, so the view with ID splash_BackgroundLayout must be an ImageView, or the
   * implicit cast in bind throws ClassCastException.
   */
  @NonNull
  public final ImageView splashBackgroundLayout;

  /**
   * Always the same object as rootView, since bind assigns the root here instead of searching for
   * a child. Changes made through either field affect the same view.
   */
  @NonNull
  public final RelativeLayout splashContentLayout;

  @NonNull
  public final FrameLayout splashForegroundLayout;

  @NonNull
  public final FrameLayout splashLogoLayout;

  @NonNull
  public final FrameLayout splashMigrationActionBtn;

  @NonNull
  public final FrameLayout splashMigrationLayout;

  @NonNull
  public final FrameLayout splashMigrationProgressLayout;

  @NonNull
  public final TextView splashMigrationProgressTxt;

  @NonNull
  public final TextView splashMigrationSkipBtn;

  @NonNull
  public final FrameLayout splashSplashLayout;

  @NonNull
  public final FrameLayout splashWelcomeLayout;

  @NonNull
  public final FrameLayout splashWelcomeLoginBtn;

  @NonNull
  public final TextView splashWelcomeLoginSkipBtn;

  private SplashActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView splashBackgroundLayout, @NonNull RelativeLayout splashContentLayout,
      @NonNull FrameLayout splashForegroundLayout, @NonNull FrameLayout splashLogoLayout,
      @NonNull FrameLayout splashMigrationActionBtn, @NonNull FrameLayout splashMigrationLayout,
      @NonNull FrameLayout splashMigrationProgressLayout, @NonNull TextView splashMigrationProgressTxt,
      @NonNull TextView splashMigrationSkipBtn, @NonNull FrameLayout splashSplashLayout,
      @NonNull FrameLayout splashWelcomeLayout, @NonNull FrameLayout splashWelcomeLoginBtn,
      @NonNull TextView splashWelcomeLoginSkipBtn) {
    this.rootView = rootView;
    this.splashBackgroundLayout = splashBackgroundLayout;
    this.splashContentLayout = splashContentLayout;
    this.splashForegroundLayout = splashForegroundLayout;
    this.splashLogoLayout = splashLogoLayout;
    this.splashMigrationActionBtn = splashMigrationActionBtn;
    this.splashMigrationLayout = splashMigrationLayout;
    this.splashMigrationProgressLayout = splashMigrationProgressLayout;
    this.splashMigrationProgressTxt = splashMigrationProgressTxt;
    this.splashMigrationSkipBtn = splashMigrationSkipBtn;
    this.splashSplashLayout = splashSplashLayout;
    this.splashWelcomeLayout = splashWelcomeLayout;
    this.splashWelcomeLoginBtn = splashWelcomeLoginBtn;
    this.splashWelcomeLoginSkipBtn = splashWelcomeLoginSkipBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is detached and its XML layout params are not resolved
    // against a container. Attaching is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here because inflating with attach set to true returns the parent
    // rather than the layout root, which bind needs. The explicit addView covers attachment.
    View root = inflater.inflate(R.layout.splash_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashActivityBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    // The splash_ IDs are checked one after another, and the first null lookup leaves id at that
    // ID. A layout lacking both splash_LogoLayout and splash_WelcomeLayout reports the logo
    // layout, which is checked third.
    missingId: {
      id = R.id.splash_BackgroundLayout;
      ImageView splashBackgroundLayout = rootView.findViewById(id);
      if (splashBackgroundLayout == null) {
        break missingId;
      }

      // The content layout gets no lookup and no null check: the root is cast directly. If the
      // root is not a RelativeLayout, this line throws ClassCastException before the later lookups
      // run.
      RelativeLayout splashContentLayout = (RelativeLayout) rootView;

      id = R.id.splash_ForegroundLayout;
      FrameLayout splashForegroundLayout = rootView.findViewById(id);
      if (splashForegroundLayout == null) {
        break missingId;
      }

      id = R.id.splash_LogoLayout;
      FrameLayout splashLogoLayout = rootView.findViewById(id);
      if (splashLogoLayout == null) {
        break missingId;
      }

      id = R.id.splash_MigrationActionBtn;
      FrameLayout splashMigrationActionBtn = rootView.findViewById(id);
      if (splashMigrationActionBtn == null) {
        break missingId;
      }

      id = R.id.splash_MigrationLayout;
      FrameLayout splashMigrationLayout = rootView.findViewById(id);
      if (splashMigrationLayout == null) {
        break missingId;
      }

      id = R.id.splash_MigrationProgressLayout;
      FrameLayout splashMigrationProgressLayout = rootView.findViewById(id);
      if (splashMigrationProgressLayout == null) {
        break missingId;
      }

      id = R.id.splash_MigrationProgressTxt;
      TextView splashMigrationProgressTxt = rootView.findViewById(id);
      if (splashMigrationProgressTxt == null) {
        break missingId;
      }

      id = R.id.splash_MigrationSkipBtn;
      TextView splashMigrationSkipBtn = rootView.findViewById(id);
      if (splashMigrationSkipBtn == null) {
        break missingId;
      }

      id = R.id.splash_SplashLayout;
      FrameLayout splashSplashLayout = rootView.findViewById(id);
      if (splashSplashLayout == null) {
        break missingId;
      }

      id = R.id.splash_WelcomeLayout;
      FrameLayout splashWelcomeLayout = rootView.findViewById(id);
      if (splashWelcomeLayout == null) {
        break missingId;
      }

      id = R.id.splash_WelcomeLoginBtn;
      FrameLayout splashWelcomeLoginBtn = rootView.findViewById(id);
      if (splashWelcomeLoginBtn == null) {
        break missingId;
      }

      id = R.id.splash_WelcomeLoginSkipBtn;
      TextView splashWelcomeLoginSkipBtn = rootView.findViewById(id);
      if (splashWelcomeLoginSkipBtn == null) {
        break missingId;
      }

      // The root is cast a second time here. It already passed the same cast above, so this cast
      // cannot fail.
      return new SplashActivityBinding((RelativeLayout) rootView, splashBackgroundLayout,
          splashContentLayout, splashForegroundLayout, splashLogoLayout, splashMigrationActionBtn,
          splashMigrationLayout, splashMigrationProgressLayout, splashMigrationProgressTxt,
          splashMigrationSkipBtn, splashSplashLayout, splashWelcomeLayout, splashWelcomeLoginBtn,
          splashWelcomeLoginSkipBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resource name, such as package:id/splash_MigrationSkipBtn, which
    // keeps the underscore form used by the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
