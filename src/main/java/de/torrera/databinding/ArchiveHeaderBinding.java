/*
 * Holds typed references to the views of the archive header layout, whose root must be a
 * RelativeLayout. The inflate overloads load the layout and pass the root to bind, which checks
 * the required views in declaration order and throws on the first one it cannot find. Only
 * archiveHeaderInnerLayout may be absent, so it is the one field that can be null after a
 * successful bind.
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
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatCheckedTextView archiveDownloadedOnlyCheckBox;

  @NonNull
  public final TextView archiveEditBtn;

  @NonNull
  public final TextView archiveEditCancelBtn;

  @NonNull
  public final FrameLayout archiveEditDoneBtn;

  @NonNull
  public final TextView archiveEditDoneTxt;

  @NonNull
  public final TextView archiveEditEmptyTxt;

  @NonNull
  public final View archiveHeaderEditing;

  /**
   * Can be null because bind stores whatever the lookup returns without checking it; any code
   * reading this field must handle that case.
   */
  @Nullable
  public final FrameLayout archiveHeaderInnerLayout;

  @NonNull
  public final View archiveHeaderNormal;

  @NonNull
  public final ProgressBar archiveMemoryProgress;

  @NonNull
  public final TextView archiveMemoryTxt;

  @NonNull
  public final AppCompatEditText searchInput;

  /**
   * Only bind calls this, after the root has been cast to RelativeLayout and the required views
   * have been found.
   */
  private ArchiveHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckedTextView archiveDownloadedOnlyCheckBox,
      @NonNull TextView archiveEditBtn, @NonNull TextView archiveEditCancelBtn,
      @NonNull FrameLayout archiveEditDoneBtn, @NonNull TextView archiveEditDoneTxt,
      @NonNull TextView archiveEditEmptyTxt, @NonNull View archiveHeaderEditing,
      @Nullable FrameLayout archiveHeaderInnerLayout, @NonNull View archiveHeaderNormal,
      @NonNull ProgressBar archiveMemoryProgress, @NonNull TextView archiveMemoryTxt,
      @NonNull AppCompatEditText searchInput) {
    this.rootView = rootView;
    this.archiveDownloadedOnlyCheckBox = archiveDownloadedOnlyCheckBox;
    this.archiveEditBtn = archiveEditBtn;
    this.archiveEditCancelBtn = archiveEditCancelBtn;
    this.archiveEditDoneBtn = archiveEditDoneBtn;
    this.archiveEditDoneTxt = archiveEditDoneTxt;
    this.archiveEditEmptyTxt = archiveEditEmptyTxt;
    this.archiveHeaderEditing = archiveHeaderEditing;
    this.archiveHeaderInnerLayout = archiveHeaderInnerLayout;
    this.archiveHeaderNormal = archiveHeaderNormal;
    this.archiveMemoryProgress = archiveMemoryProgress;
    this.archiveMemoryTxt = archiveMemoryTxt;
    this.searchInput = searchInput;
  }

  /**
   * Returns the root as a RelativeLayout rather than a plain View, so callers can use it without a
   * cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // own layout attributes are not turned into layout params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params; attaching happens
    // below, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.archive_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveHeaderBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so after a break it identifies exactly the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.archiveDownloadedOnlyCheckBox;
      AppCompatCheckedTextView archiveDownloadedOnlyCheckBox = rootView.findViewById(id);
      if (archiveDownloadedOnlyCheckBox == null) {
        break missingId;
      }

      id = R.id.archiveEditBtn;
      TextView archiveEditBtn = rootView.findViewById(id);
      if (archiveEditBtn == null) {
        break missingId;
      }

      id = R.id.archiveEditCancelBtn;
      TextView archiveEditCancelBtn = rootView.findViewById(id);
      if (archiveEditCancelBtn == null) {
        break missingId;
      }

      id = R.id.archiveEditDoneBtn;
      FrameLayout archiveEditDoneBtn = rootView.findViewById(id);
      if (archiveEditDoneBtn == null) {
        break missingId;
      }

      id = R.id.archiveEditDoneTxt;
      TextView archiveEditDoneTxt = rootView.findViewById(id);
      if (archiveEditDoneTxt == null) {
        break missingId;
      }

      id = R.id.archiveEditEmptyTxt;
      TextView archiveEditEmptyTxt = rootView.findViewById(id);
      if (archiveEditEmptyTxt == null) {
        break missingId;
      }

      id = R.id.archiveHeaderEditing;
      View archiveHeaderEditing = rootView.findViewById(id);
      if (archiveHeaderEditing == null) {
        break missingId;
      }

      // No null check follows: a missing inner layout is accepted, and id is overwritten by the
      // next lookup before it could reach the error message.
      id = R.id.archiveHeaderInnerLayout;
      FrameLayout archiveHeaderInnerLayout = rootView.findViewById(id);

      id = R.id.archiveHeaderNormal;
      View archiveHeaderNormal = rootView.findViewById(id);
      if (archiveHeaderNormal == null) {
        break missingId;
      }

      id = R.id.archiveMemoryProgress;
      ProgressBar archiveMemoryProgress = rootView.findViewById(id);
      if (archiveMemoryProgress == null) {
        break missingId;
      }

      id = R.id.archiveMemoryTxt;
      TextView archiveMemoryTxt = rootView.findViewById(id);
      if (archiveMemoryTxt == null) {
        break missingId;
      }

      // This resource ID uses the search_input name rather than the camel-case style of the IDs
      // above, so renaming it in the layout means changing this line.
      id = R.id.search_input;
      AppCompatEditText searchInput = rootView.findViewById(id);
      if (searchInput == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a RelativeLayout, even when
      // every child view was found.
      return new ArchiveHeaderBinding((RelativeLayout) rootView, archiveDownloadedOnlyCheckBox,
          archiveEditBtn, archiveEditCancelBtn, archiveEditDoneBtn, archiveEditDoneTxt,
          archiveEditEmptyTxt, archiveHeaderEditing, archiveHeaderInnerLayout, archiveHeaderNormal,
          archiveMemoryProgress, archiveMemoryTxt, searchInput);
    }
    // getResourceName gives the readable name of the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
