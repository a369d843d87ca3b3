/*
 * Binds the reader screen layout by inflating it or taking an existing view tree, then looking up
 * each required child by id once and keeping it in a final field so callers skip repeated lookups.
 * Both inflate overloads hand the new tree to bind. bind either returns a fully filled instance or
 * throws, so no constructed object holds a null view. The two included bars are bound through
 * HtmlReaderBottomBarBinding and HtmlReaderDownloadBarLayoutBinding, and the root view also serves
 * as libCoordinator.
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

public final class HtmlReaderActivityBinding implements ViewBinding {
  /**
   * Same object as libCoordinator; both come from the view passed to bind.
   */
  @NonNull
  private final SZHtmlCoordinatorLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final View htmlIndexPlaceholder;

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
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private HtmlReaderActivityBinding(@NonNull SZHtmlCoordinatorLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull View htmlIndexPlaceholder,
      @NonNull FrameLayout htmlManifestLoading, @NonNull ProgressBar htmlPageProgressBar,
      @NonNull SZHtmlViewPager htmlViewPager,
      @NonNull HtmlReaderBottomBarBinding inclReaderBottomBar,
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
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params from the parent while
    // still returning the inflated root rather than the parent. Attaching happens below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivityBinding bind(@NonNull View rootView) {
    // id always holds the resource id of the lookup last tried. When a lookup fails and control
    // breaks out of the labeled block, the exception names exactly that view; a missing
    // htmlViewPager, for example, leaves id at R.id.htmlViewPager.
    int id;
    missingId: {
      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = rootView.findViewById(R.id.fullScreenLayer);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.htmlIndexPlaceholder;
      View htmlIndexPlaceholder = rootView.findViewById(R.id.htmlIndexPlaceholder);
      if (htmlIndexPlaceholder == null) {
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
      // For an included layout, its root is found by id first. Its own bind then checks the
      // children and throws its own exception if one is absent.
      HtmlReaderBottomBarBinding binding_inclReaderBottomBar = HtmlReaderBottomBarBinding.bind(inclReaderBottomBar);

      id = R.id.inclReaderDownloadBar;
      View inclReaderDownloadBar = rootView.findViewById(R.id.inclReaderDownloadBar);
      if (inclReaderDownloadBar == null) {
        break missingId;
      }
      HtmlReaderDownloadBarLayoutBinding binding_inclReaderDownloadBar = HtmlReaderDownloadBarLayoutBinding.bind(inclReaderDownloadBar);

      // The root itself must be an SZHtmlCoordinatorLayout. Any other type fails here with
      // ClassCastException, not with the missing-view exception.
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

      return new HtmlReaderActivityBinding((SZHtmlCoordinatorLayout) rootView, fullScreenLayer,
          htmlIndexPlaceholder, htmlManifestLoading, htmlPageProgressBar, htmlViewPager,
          binding_inclReaderBottomBar, binding_inclReaderDownloadBar, libCoordinator,
          mainFullScreenContainer, readerToastMenu);
    }
    // Reached only through a break. getResourceName returns the full name in package:type/entry
    // form, so the message ends in something like id/htmlViewPager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
