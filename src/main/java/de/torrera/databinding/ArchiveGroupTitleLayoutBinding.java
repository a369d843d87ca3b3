/*
 * Holds typed references to the three views of the archive group title layout, either by inflating
 * that layout or by wrapping a view that is already inflated. Both inflate overloads end in bind,
 * which looks up each required view by ID and throws if any is absent, so a returned instance
 * holds only non-null views.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveGroupTitleLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView archiveGroupEditSelectAllBtn;

  @NonNull
  public final FrameLayout archiveGroupEditing;

  @NonNull
  public final TextView archiveGroupTextView;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   */
  private ArchiveGroupTitleLayoutBinding(@NonNull View rootView,
      @NonNull TextView archiveGroupEditSelectAllBtn, @NonNull FrameLayout archiveGroupEditing,
      @NonNull TextView archiveGroupTextView) {
    this.rootView = rootView;
    this.archiveGroupEditSelectAllBtn = archiveGroupEditSelectAllBtn;
    this.archiveGroupEditing = archiveGroupEditing;
    this.archiveGroupTextView = archiveGroupTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveGroupTitleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveGroupTitleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params from it without
    // attaching; the view is then added by hand so bind always sees the same root, and a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.archive_group_title_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveGroupTitleLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the exception; id always holds the
    // last ID tried, so the message names the first missing view.
    missingId: {
      id = R.id.archiveGroupEditSelectAllBtn;
      TextView archiveGroupEditSelectAllBtn = rootView.findViewById(id);
      if (archiveGroupEditSelectAllBtn == null) {
        break missingId;
      }

      id = R.id.archiveGroupEditing;
      FrameLayout archiveGroupEditing = rootView.findViewById(id);
      if (archiveGroupEditing == null) {
        break missingId;
      }

      id = R.id.archiveGroupTextView;
      TextView archiveGroupTextView = rootView.findViewById(id);
      if (archiveGroupTextView == null) {
        break missingId;
      }

      return new ArchiveGroupTitleLayoutBinding(rootView, archiveGroupEditSelectAllBtn,
          archiveGroupEditing, archiveGroupTextView);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
