/*
 * Binds the pinboard reader screen: a pager, a progress bar, loading and full-screen frames, a
 * toast container, an optional placeholder, and two included bars that get their own bindings.
 * inflate creates the tree from the layout resource and delegates to bind. bind looks up each
 * child in sequence and builds the nested bindings for the two bars as soon as their roots are
 * found. It throws a NullPointerException naming the first required ID it cannot find. The root
 * must be a SZHtmlCoordinatorLayout and is exposed both through getRoot and through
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

public final class HtmlPinboardReaderActivityBinding implements ViewBinding {
  @NonNull
  private final SZHtmlCoordinatorLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  /**
   * May be null, because its lookup is not checked; callers must test it before use.
   */
  @Nullable
  public final View htmlIndexPlaceholder;

  @NonNull
  public final FrameLayout htmlManifestLoading;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  @NonNull
  public final SZHtmlViewPager htmlViewPager;

  /**
   * A nested binding built by HtmlPinboardReaderBottomBarBinding.bind on the included view; that
   * bind itself requires readerCloseBtn and throws if it is absent.
   */
  @NonNull
  public final HtmlPinboardReaderBottomBarBinding inclReaderBottomBar;

  @NonNull
  public final HtmlReaderDownloadBarLayoutBinding inclReaderDownloadBar;

  /**
   * The same object that getRoot returns; bind assigns the cast root here instead of searching for
   * a child.
   */
  @NonNull
  public final SZHtmlCoordinatorLayout libCoordinator;

  @NonNull
  public final FrameLayout mainFullScreenContainer;

  @NonNull
  public final FrameLayout readerToastMenu;

  private HtmlPinboardReaderActivityBinding(@NonNull SZHtmlCoordinatorLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @Nullable View htmlIndexPlaceholder,
      @NonNull FrameLayout htmlManifestLoading, @NonNull ProgressBar htmlPageProgressBar,
      @NonNull SZHtmlViewPager htmlViewPager,
      @NonNull HtmlPinboardReaderBottomBarBinding inclReaderBottomBar,
      @NonNull HtmlReaderDownloadBarLayoutBinding inclReaderDownloadBar,
      @NonNull SZHtmlCoordinatorLayout libCoordinator,
      @NonNull FrameLayout mainFullScreenContainer, @NonNull FrameLayout readerToastMenu) {
    this.rootView = rootView;
    this.fullScreenLayer = fullScreenLayer;
    this.htmlIndexPlaceholder = htmlIndexPlaceholder;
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
  public static HtmlPinboardReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlPinboardReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; a true attachToParent requires a non-null parent for the
    // addView below.
    View root = inflater.inflate(R.layout.html_pinboard_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlPinboardReaderActivityBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = rootView.findViewById(id);
      if (fullScreenLayer == null) {
        break missingId;
      }

      // This optional lookup leaves id unchanged, which is harmless because no break follows it.
      View htmlIndexPlaceholder = rootView.findViewById(R.id.htmlIndexPlaceholder);

      id = R.id.htmlManifestLoading;
      FrameLayout htmlManifestLoading = rootView.findViewById(id);
      if (htmlManifestLoading == null) {
        break missingId;
      }

      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = rootView.findViewById(id);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      id = R.id.htmlViewPager;
      SZHtmlViewPager htmlViewPager = rootView.findViewById(id);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.inclReaderBottomBar;
      View inclReaderBottomBar = rootView.findViewById(id);
      if (inclReaderBottomBar == null) {
        break missingId;
      }
      // Binding the included bar here checks its own required views right away. bind can therefore
      // throw from this nested call, with that binding's message naming the bar's missing ID.
      HtmlPinboardReaderBottomBarBinding binding_inclReaderBottomBar = HtmlPinboardReaderBottomBarBinding.bind(inclReaderBottomBar);

      id = R.id.inclReaderDownloadBar;
      View inclReaderDownloadBar = rootView.findViewById(id);
      if (inclReaderDownloadBar == null) {
        break missingId;
      }
      // The download bar's binding is built the same way, and any exception it raises passes
      // through unchanged.
      HtmlReaderDownloadBarLayoutBinding binding_inclReaderDownloadBar = HtmlReaderDownloadBarLayoutBinding.bind(inclReaderDownloadBar);

      // The cast throws ClassCastException if the root is another type. It runs before the last
      // two lookups, so such a root fails here even if those views exist.
      SZHtmlCoordinatorLayout libCoordinator = (SZHtmlCoordinatorLayout) rootView;

      id = R.id.main_full_screen_container;
      FrameLayout mainFullScreenContainer = rootView.findViewById(id);
      if (mainFullScreenContainer == null) {
        break missingId;
      }

      id = R.id.readerToastMenu;
      FrameLayout readerToastMenu = rootView.findViewById(id);
      if (readerToastMenu == null) {
        break missingId;
      }

      return new HtmlPinboardReaderActivityBinding((SZHtmlCoordinatorLayout) rootView,
          fullScreenLayer, htmlIndexPlaceholder, htmlManifestLoading, htmlPageProgressBar,
          htmlViewPager, binding_inclReaderBottomBar, binding_inclReaderDownloadBar,
          libCoordinator, mainFullScreenContainer, readerToastMenu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
