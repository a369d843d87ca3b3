/*
 * Binds the pinboard reader's bottom bar, which has a required close button and an optional index
 * button, both typed as TextView. inflate creates the tree from the layout resource and passes it
 * to bind. bind throws a NullPointerException naming readerCloseBtn's ID if that view is absent.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlPinboardReaderBottomBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView readerCloseBtn;

  /**
   * May be null, because bind stores the lookup result unchecked; callers must test it before use.
   */
  @Nullable
  public final TextView readerIndexBtn;

  private HtmlPinboardReaderBottomBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView readerCloseBtn, @Nullable TextView readerIndexBtn) {
    this.rootView = rootView;
    this.readerCloseBtn = readerCloseBtn;
    this.readerIndexBtn = readerIndexBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlPinboardReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlPinboardReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching is done explicitly below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.html_pinboard_reader_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlPinboardReaderBottomBarBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      id = R.id.readerCloseBtn;
      TextView readerCloseBtn = rootView.findViewById(id);
      if (readerCloseBtn == null) {
        break missingId;
      }

      id = R.id.readerIndexBtn;
      // This lookup is unchecked, so a layout without this ID still binds and leaves
      // readerIndexBtn null.
      TextView readerIndexBtn = rootView.findViewById(id);

      return new HtmlPinboardReaderBottomBarBinding((RelativeLayout) rootView, readerCloseBtn,
          readerIndexBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
