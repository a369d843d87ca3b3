/*
 * Binds the reader's bottom bar layout, a RelativeLayout holding four text buttons and two image
 * separators, and exposes each as a final field. inflate builds the tree and hands it to bind.
 * bind finds each child by id in a fixed order and throws naming the first one absent.
 * HtmlReaderActivityBinding and HtmlReaderActivitySzmBinding call bind on the included bar's root.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlReaderBottomBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView readerCloseBtn;

  @NonNull
  public final TextView readerHomeBtn;

  @NonNull
  public final ImageView readerHomeBtnSeparator;

  @NonNull
  public final TextView readerIndexBtn;

  @NonNull
  public final TextView readerRessortBtn;

  @NonNull
  public final ImageView readerRessortBtnSeparator;

  /**
   * Private; bind is the only caller and guarantees no argument is null.
   */
  private HtmlReaderBottomBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView readerCloseBtn, @NonNull TextView readerHomeBtn,
      @NonNull ImageView readerHomeBtnSeparator, @NonNull TextView readerIndexBtn,
      @NonNull TextView readerRessortBtn, @NonNull ImageView readerRessortBtnSeparator) {
    this.rootView = rootView;
    this.readerCloseBtn = readerCloseBtn;
    this.readerHomeBtn = readerHomeBtn;
    this.readerHomeBtnSeparator = readerHomeBtnSeparator;
    this.readerIndexBtn = readerIndexBtn;
    this.readerRessortBtn = readerRessortBtn;
    this.readerRessortBtnSeparator = readerRessortBtnSeparator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; adding it afterwards keeps the returned root as
    // the inflated RelativeLayout. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderBottomBarBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up. If, say, readerIndexBtn is missing, id is R.id.readerIndexBtn
    // when the break leaves the block.
    int id;
    missingId: {
      id = R.id.readerCloseBtn;
      TextView readerCloseBtn = rootView.findViewById(R.id.readerCloseBtn);
      if (readerCloseBtn == null) {
        break missingId;
      }

      id = R.id.readerHomeBtn;
      TextView readerHomeBtn = rootView.findViewById(R.id.readerHomeBtn);
      if (readerHomeBtn == null) {
        break missingId;
      }

      id = R.id.readerHomeBtnSeparator;
      ImageView readerHomeBtnSeparator = rootView.findViewById(R.id.readerHomeBtnSeparator);
      if (readerHomeBtnSeparator == null) {
        break missingId;
      }

      id = R.id.readerIndexBtn;
      TextView readerIndexBtn = rootView.findViewById(R.id.readerIndexBtn);
      if (readerIndexBtn == null) {
        break missingId;
      }

      id = R.id.readerRessortBtn;
      TextView readerRessortBtn = rootView.findViewById(R.id.readerRessortBtn);
      if (readerRessortBtn == null) {
        break missingId;
      }

      id = R.id.readerRessortBtnSeparator;
      ImageView readerRessortBtnSeparator = rootView.findViewById(R.id.readerRessortBtnSeparator);
      if (readerRessortBtnSeparator == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, otherwise the cast throws ClassCastException after all
      // children were found.
      return new HtmlReaderBottomBarBinding((RelativeLayout) rootView, readerCloseBtn,
          readerHomeBtn, readerHomeBtnSeparator, readerIndexBtn, readerRessortBtn,
          readerRessortBtnSeparator);
    }
    // getResourceName turns the recorded id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
