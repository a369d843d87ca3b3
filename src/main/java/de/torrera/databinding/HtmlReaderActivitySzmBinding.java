/*
 * Binds the html_reader_activity_szm layout the same way HtmlReaderActivityBinding binds its
 * layout, but without an htmlIndexPlaceholder view. inflate builds the tree and passes it to bind.
 * bind looks up each required child by id, binds the two included bars through their own binding
 * classes, and either returns an instance whose fields are all non-null or throws naming the first
 * missing view. The root must be an SZHtmlCoordinatorLayout and is exposed both by getRoot and as
 * libCoordinator.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.SZHtmlCoordinatorLayout;
import de.torrera.gui.SZHtmlViewPager;

public final class HtmlReaderActivitySzmBinding implements ViewBinding {
  /**
   * Same object as libCoordinator, taken from the view passed to bind.
   */
  @NonNull
  private final SZHtmlCoordinatorLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final FrameLayout htmlManifestLoading;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  @NonNull
  public final SZHtmlViewPager htmlViewPager;

  @NonNull
  public final HtmlReaderBottomBarBinding inclReaderBottomBar;

  @NonNull
  public final HtmlReaderDownloadBarLayoutBinding inclReaderDownloadBar;

  @NonNull
  public final SZHtmlCoordinatorLayout libCoordinator;

  @NonNull
  public final FrameLayout mainFullScreenContainer;

  @NonNull
  public final FrameLayout readerToastMenu;

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private HtmlReaderActivitySzmBinding(@NonNull SZHtmlCoordinatorLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull FrameLayout htmlManifestLoading,
      @NonNull ProgressBar htmlPageProgressBar, @NonNull SZHtmlViewPager htmlViewPager,
      @NonNull HtmlReaderBottomBarBinding inclReaderBottomBar,
      @NonNull HtmlReaderDownloadBarLayoutBinding inclReaderDownloadBar,
      @NonNull SZHtmlCoordinatorLayout libCoordinator,
      @NonNull FrameLayout mainFullScreenContainer, @NonNull FrameLayout readerToastMenu) {
    this.rootView = rootView;
    this.fullScreenLayer = fullScreenLayer;
    this.htmlManifestLoading = htmlManifestLoading;
    this.htmlPageProgressBar = htmlPageProgressBar;
    this.htmlViewPager = htmlViewPager;
    this.inclReaderBottomBar = inclReaderBottomBar;
    this.inclReaderDownloadBar = inclReaderDownloadBar;
    this.libCoordinator = libCoordinator;
    this.mainFullScreenContainer = mainFullScreenContainer;
    this.readerToastMenu = readerToastMenu;
  }

  @Override
  @NonNull
  public SZHtmlCoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderActivitySzmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivitySzmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view is attached separately so the returned
    // root is the inflated view. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_activity_szm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivitySzmBinding bind(@NonNull View rootView) {
    // id records the lookup in progress, so after a break out of the labeled block the exception
    // can name the view that was not found.
    int id;
    missingId: {
      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = rootView.findViewById(R.id.fullScreenLayer);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.htmlManifestLoading;
      FrameLayout htmlManifestLoading = rootView.findViewById(R.id.htmlManifestLoading);
      if (htmlManifestLoading == null) {
        break missingId;
      }

      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = rootView.findViewById(R.id.htmlPage_ProgressBar);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      id = R.id.htmlViewPager;
      SZHtmlViewPager htmlViewPager = rootView.findViewById(R.id.htmlViewPager);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.inclReaderBottomBar;
      View inclReaderBottomBar = rootView.findViewById(R.id.inclReaderBottomBar);
      if (inclReaderBottomBar == null) {
        break missingId;
      }
      // The included bottom bar's own bind throws if any of its buttons or separators is missing,
      // so an incomplete include surfaces there rather than here.
      HtmlReaderBottomBarBinding binding_inclReaderBottomBar = HtmlReaderBottomBarBinding.bind(inclReaderBottomBar);

      id = R.id.inclReaderDownloadBar;
      View inclReaderDownloadBar = rootView.findViewById(R.id.inclReaderDownloadBar);
      if (inclReaderDownloadBar == null) {
        break missingId;
      }
      HtmlReaderDownloadBarLayoutBinding binding_inclReaderDownloadBar = HtmlReaderDownloadBarLayoutBinding.bind(inclReaderDownloadBar);

      // Cast rather than looked up: the root must itself be an SZHtmlCoordinatorLayout, or this
      // throws ClassCastException.
      SZHtmlCoordinatorLayout libCoordinator = (SZHtmlCoordinatorLayout) rootView;

      id = R.id.main_full_screen_container;
      FrameLayout mainFullScreenContainer = rootView.findViewById(R.id.main_full_screen_container);
      if (mainFullScreenContainer == null) {
        break missingId;
      }

      id = R.id.readerToastMenu;
      FrameLayout readerToastMenu = rootView.findViewById(R.id.readerToastMenu);
      if (readerToastMenu == null) {
        break missingId;
      }

      return new HtmlReaderActivitySzmBinding((SZHtmlCoordinatorLayout) rootView,
          fullScreenLayer, htmlManifestLoading, htmlPageProgressBar, htmlViewPager,
          binding_inclReaderBottomBar, binding_inclReaderDownloadBar, libCoordinator,
          mainFullScreenContainer, readerToastMenu);
    }
    // Only reached when some lookup returned null; the message uses the full resource name of the
    // id recorded last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
