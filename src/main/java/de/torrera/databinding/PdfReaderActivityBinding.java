/*
 * Gives typed access to the views of the pdf_reader_activity layout, which are a RelativeLayout
 * root and eight views found by resource id. Both inflate overloads end in bind, and bind can also
 * be called directly on a view tree the caller already holds. bind resolves every id before it
 * builds the object. A returned instance therefore always has all nine references set, and a
 * missing id stops with a NullPointerException that names the resource.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.util.gui.FixedViewPager;

import de.torrera.R;

public final class PdfReaderActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final RelativeLayout navigationBar;

  @NonNull
  public final View pdfReaderCutModeOverlay;

  @NonNull
  public final View pdfReaderInclPPDBar;

  @NonNull
  public final View pdfReaderOverlayViewContainer;

  @NonNull
  public final ProgressBar pdfReaderProgressBar;

  @NonNull
  public final TextView pdfTitle;

  @NonNull
  public final FixedViewPager pdfViewPager;

  private PdfReaderActivityBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull RelativeLayout navigationBar, @NonNull View pdfReaderCutModeOverlay,
      @NonNull View pdfReaderInclPPDBar, @NonNull View pdfReaderOverlayViewContainer,
      @NonNull ProgressBar pdfReaderProgressBar, @NonNull TextView pdfTitle,
      @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.navigationBar = navigationBar;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfReaderProgressBar = pdfReaderProgressBar;
    this.pdfTitle = pdfTitle;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived LayoutParams and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root's layout attributes become
    // LayoutParams for that parent type, and the view is attached explicitly afterwards.
    View root = inflater.inflate(R.layout.pdf_reader_activity, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true with a null parent makes this call throw a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderActivityBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break out of the labeled block it names the view
    // that was missing.
    int id;
    missingId: {
      id = R.id.closeBtn;
      // findViewById checks rootView itself and then its descendants, and the cast throws
      // ClassCastException if the view with this id is not an ImageView.
      ImageView closeBtn = (ImageView) rootView.findViewById(id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      RelativeLayout navigationBar = (RelativeLayout) rootView.findViewById(id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.pdfReaderCutModeOverlay;
      View pdfReaderCutModeOverlay = rootView.findViewById(id);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }

      id = R.id.pdfReaderInclPPDBar;
      View pdfReaderInclPPDBar = rootView.findViewById(id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }

      id = R.id.pdfReaderOverlayViewContainer;
      View pdfReaderOverlayViewContainer = rootView.findViewById(id);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }

      id = R.id.pdfReaderProgressBar;
      ProgressBar pdfReaderProgressBar = (ProgressBar) rootView.findViewById(id);
      if (pdfReaderProgressBar == null) {
        break missingId;
      }

      id = R.id.pdfTitle;
      TextView pdfTitle = (TextView) rootView.findViewById(id);
      if (pdfTitle == null) {
        break missingId;
      }

      id = R.id.pdfViewPager;
      FixedViewPager pdfViewPager = (FixedViewPager) rootView.findViewById(id);
      if (pdfViewPager == null) {
        break missingId;
      }

      // rootView must itself be a RelativeLayout, or this cast fails even when every id was found.
      return new PdfReaderActivityBinding((RelativeLayout) rootView, closeBtn, navigationBar,
          pdfReaderCutModeOverlay, pdfReaderInclPPDBar, pdfReaderOverlayViewContainer,
          pdfReaderProgressBar, pdfTitle, pdfViewPager);
    }
    // Reached only through a break, so id is the first id in lookup order that had no view, and
    // getResourceName turns it into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
