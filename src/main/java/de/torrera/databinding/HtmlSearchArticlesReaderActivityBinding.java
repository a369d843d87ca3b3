/*
 * Binds the search-articles reader screen: a LinearLayoutCompat root whose descendants include a
 * view pager and a coordinator layout from the project's gui package, several FrameLayout
 * containers, a progress bar and a back text view. Inflation delegates to bind, which resolves all
 * eight ids in turn. It builds the binding only when every lookup succeeds; otherwise it throws,
 * naming the first missing id. Activity code can then reach these views through final fields.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.SZHtmlCoordinatorLayout;
import de.torrera.gui.SZHtmlViewPager;

public final class HtmlSearchArticlesReaderActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final FrameLayout htmlManifestLoading;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  @NonNull
  public final SZHtmlViewPager htmlViewPager;

  @NonNull
  public final SZHtmlCoordinatorLayout libCoordinator;

  @NonNull
  public final FrameLayout mainFullScreenContainer;

  @NonNull
  public final FrameLayout readerToastMenu;

  @NonNull
  public final TextView searchBackBtn;

  /**
   * Reached only from bind, after all eight views have been found non-null.
   */
  private HtmlSearchArticlesReaderActivityBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull FrameLayout htmlManifestLoading,
      @NonNull ProgressBar htmlPageProgressBar, @NonNull SZHtmlViewPager htmlViewPager,
      @NonNull SZHtmlCoordinatorLayout libCoordinator,
      @NonNull FrameLayout mainFullScreenContainer, @NonNull FrameLayout readerToastMenu,
      @NonNull TextView searchBackBtn) {
    this.rootView = rootView;
    this.fullScreenLayer = fullScreenLayer;
    this.htmlManifestLoading = htmlManifestLoading;
    this.htmlPageProgressBar = htmlPageProgressBar;
    this.htmlViewPager = htmlViewPager;
    this.libCoordinator = libCoordinator;
    this.mainFullScreenContainer = mainFullScreenContainer;
    this.readerToastMenu = readerToastMenu;
    this.searchBackBtn = searchBackBtn;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlSearchArticlesReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlSearchArticlesReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below rather than through inflate, so passing true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.html_search_articles_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlSearchArticlesReaderActivityBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    missingId: {
      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = rootView.findViewById(id);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.htmlManifestLoading;
      FrameLayout htmlManifestLoading = rootView.findViewById(id);
      if (htmlManifestLoading == null) {
        break missingId;
      }

      // The resource name htmlPage_ProgressBar maps to the field htmlPageProgressBar, so searching
      // for either spelling alone will not find the other.
      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = rootView.findViewById(id);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      id = R.id.htmlViewPager;
      // findViewById casts to the declared type, so a view with this id that is not an
      // SZHtmlViewPager fails with ClassCastException.
      SZHtmlViewPager htmlViewPager = rootView.findViewById(id);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.libCoordinator;
      SZHtmlCoordinatorLayout libCoordinator = rootView.findViewById(id);
      if (libCoordinator == null) {
        break missingId;
      }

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

      id = R.id.searchBackBtn;
      TextView searchBackBtn = rootView.findViewById(id);
      if (searchBackBtn == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat, or the cast throws ClassCastException.
      return new HtmlSearchArticlesReaderActivityBinding((LinearLayoutCompat) rootView,
          fullScreenLayer, htmlManifestLoading, htmlPageProgressBar, htmlViewPager, libCoordinator,
          mainFullScreenContainer, readerToastMenu, searchBackBtn);
    }
    // Converts the stored numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
