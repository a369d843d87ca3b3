/*
 * Binds the pinboard_header layout, a RelativeLayout root holding buttons and text views for edit
 * mode, two state views, and a memory progress bar with its label. It serves both direct inflation
 * and nesting, since another binding can pass an already found header view to bind. bind resolves
 * ten child ids in a fixed order and stops at the first missing one with a NullPointerException
 * that names it. The root itself is also exposed as the public pinboardHeader field, so that field
 * and getRoot return the same object.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class PinboardHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView pinboardEditBtn;

  @NonNull
  public final TextView pinboardEditCancelBtn;

  /**
   * The done button is a FrameLayout rather than a text view, and its label is the separate
   * pinboardEditDoneTxt.
   */
  @NonNull
  public final FrameLayout pinboardEditDoneBtn;

  @NonNull
  public final TextView pinboardEditDoneTxt;

  @NonNull
  public final TextView pinboardEditEmptyTxt;

  @NonNull
  public final TextView pinboardEditSelectAllBtn;

  /**
   * Always the same object as rootView, because bind takes it from the root instead of looking it
   * up by id.
   */
  @NonNull
  public final RelativeLayout pinboardHeader;

  /**
   * Held as a plain View, so callers who need a subclass must cast it themselves.
   */
  @NonNull
  public final View pinboardHeaderEditing;

  @NonNull
  public final View pinboardHeaderNormal;

  @NonNull
  public final ProgressBar pinboardMemoryProgress;

  @NonNull
  public final TextView pinboardMemoryTxt;

  private PinboardHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView pinboardEditBtn, @NonNull TextView pinboardEditCancelBtn,
      @NonNull FrameLayout pinboardEditDoneBtn, @NonNull TextView pinboardEditDoneTxt,
      @NonNull TextView pinboardEditEmptyTxt, @NonNull TextView pinboardEditSelectAllBtn,
      @NonNull RelativeLayout pinboardHeader, @NonNull View pinboardHeaderEditing,
      @NonNull View pinboardHeaderNormal, @NonNull ProgressBar pinboardMemoryProgress,
      @NonNull TextView pinboardMemoryTxt) {
    this.rootView = rootView;
    this.pinboardEditBtn = pinboardEditBtn;
    this.pinboardEditCancelBtn = pinboardEditCancelBtn;
    this.pinboardEditDoneBtn = pinboardEditDoneBtn;
    this.pinboardEditDoneTxt = pinboardEditDoneTxt;
    this.pinboardEditEmptyTxt = pinboardEditEmptyTxt;
    this.pinboardEditSelectAllBtn = pinboardEditSelectAllBtn;
    this.pinboardHeader = pinboardHeader;
    this.pinboardHeaderEditing = pinboardHeaderEditing;
    this.pinboardHeaderNormal = pinboardHeaderNormal;
    this.pinboardMemoryProgress = pinboardMemoryProgress;
    this.pinboardMemoryTxt = pinboardMemoryTxt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinboardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets only default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinboardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below rather than by the inflater, and parent is still passed so the
    // root's layout attributes resolve for it.
    View root = inflater.inflate(R.layout.pinboard_header, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinboardHeaderBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved so the exception below can name the first one that was missing.
    int id;
    missingId: {
      // The check order decides which id is reported. If pinboardEditBtn and pinboardMemoryTxt are
      // both absent, pinboardEditBtn is named.
      id = R.id.pinboardEditBtn;
      TextView pinboardEditBtn = (TextView) rootView.findViewById(id);
      if (pinboardEditBtn == null) {
        break missingId;
      }

      id = R.id.pinboardEditCancelBtn;
      TextView pinboardEditCancelBtn = (TextView) rootView.findViewById(id);
      if (pinboardEditCancelBtn == null) {
        break missingId;
      }

      id = R.id.pinboardEditDoneBtn;
      // The cast requires the view with this id to be a FrameLayout, and a different type throws
      // ClassCastException instead.
      FrameLayout pinboardEditDoneBtn = (FrameLayout) rootView.findViewById(id);
      if (pinboardEditDoneBtn == null) {
        break missingId;
      }

      id = R.id.pinboardEditDoneTxt;
      TextView pinboardEditDoneTxt = (TextView) rootView.findViewById(id);
      if (pinboardEditDoneTxt == null) {
        break missingId;
      }

      id = R.id.pinboardEditEmptyTxt;
      TextView pinboardEditEmptyTxt = (TextView) rootView.findViewById(id);
      if (pinboardEditEmptyTxt == null) {
        break missingId;
      }

      id = R.id.pinboardEditSelectAllBtn;
      TextView pinboardEditSelectAllBtn = (TextView) rootView.findViewById(id);
      if (pinboardEditSelectAllBtn == null) {
        break missingId;
      }

      // No id lookup and no null check are needed here, because this is the root itself. A root
      // that is not a RelativeLayout throws ClassCastException at this point, after the first six
      // children were found.
      RelativeLayout pinboardHeader = (RelativeLayout) rootView;

      id = R.id.pinboardHeaderEditing;
      View pinboardHeaderEditing = rootView.findViewById(id);
      if (pinboardHeaderEditing == null) {
        break missingId;
      }

      id = R.id.pinboardHeaderNormal;
      View pinboardHeaderNormal = rootView.findViewById(id);
      if (pinboardHeaderNormal == null) {
        break missingId;
      }

      id = R.id.pinboardMemoryProgress;
      ProgressBar pinboardMemoryProgress = (ProgressBar) rootView.findViewById(id);
      if (pinboardMemoryProgress == null) {
        break missingId;
      }

      id = R.id.pinboardMemoryTxt;
      TextView pinboardMemoryTxt = (TextView) rootView.findViewById(id);
      if (pinboardMemoryTxt == null) {
        break missingId;
      }

      // pinboardHeader is passed twice, once as the private root and once as the public field, so
      // both refer to the same view.
      return new PinboardHeaderBinding(pinboardHeader, pinboardEditBtn, pinboardEditCancelBtn,
          pinboardEditDoneBtn, pinboardEditDoneTxt, pinboardEditEmptyTxt, pinboardEditSelectAllBtn,
          pinboardHeader, pinboardHeaderEditing, pinboardHeaderNormal, pinboardMemoryProgress,
          pinboardMemoryTxt);
    }
    // id is the first child id in lookup order that had no view, and getResourceName gives its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
