/*
 * Binds the stored-group archive layout: a LinearLayout root holding a title text, an empty-state
 * text, a loading progress bar and two RecyclerViews. Inflation goes through bind, which checks
 * all five children in order and throws a NullPointerException naming the first one missing, so
 * every field of a returned instance is non-null.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveStoredGroupLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView archiveGroupContentEmptyView;

  @NonNull
  public final ProgressBar archiveGroupContentLoadingView;

  @NonNull
  public final RecyclerView archiveGroupContentRecyclerView;

  @NonNull
  public final RecyclerView archiveGroupDateRecyclerView;

  @NonNull
  public final TextView archiveGroupTextView;

  /**
   * Private; bind is the only caller and passes views it has already checked for null.
   */
  private ArchiveStoredGroupLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView archiveGroupContentEmptyView,
      @NonNull ProgressBar archiveGroupContentLoadingView,
      @NonNull RecyclerView archiveGroupContentRecyclerView,
      @NonNull RecyclerView archiveGroupDateRecyclerView, @NonNull TextView archiveGroupTextView) {
    this.rootView = rootView;
    this.archiveGroupContentEmptyView = archiveGroupContentEmptyView;
    this.archiveGroupContentLoadingView = archiveGroupContentLoadingView;
    this.archiveGroupContentRecyclerView = archiveGroupContentRecyclerView;
    this.archiveGroupDateRecyclerView = archiveGroupDateRecyclerView;
    this.archiveGroupTextView = archiveGroupTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveStoredGroupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveStoredGroupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attachment; attaching is done afterwards only when
    // asked, and a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.archive_stored_group_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveStoredGroupLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id records the ID currently being looked up so that a break carries the missing view's ID to
    // the error below.
    missingId: {
      id = R.id.archiveGroupContentEmptyView;
      TextView archiveGroupContentEmptyView = rootView.findViewById(id);
      if (archiveGroupContentEmptyView == null) {
        break missingId;
      }

      id = R.id.archiveGroupContentLoadingView;
      ProgressBar archiveGroupContentLoadingView = rootView.findViewById(id);
      if (archiveGroupContentLoadingView == null) {
        break missingId;
      }

      id = R.id.archiveGroupContentRecyclerView;
      RecyclerView archiveGroupContentRecyclerView = rootView.findViewById(id);
      if (archiveGroupContentRecyclerView == null) {
        break missingId;
      }

      // Both lists share the RecyclerView type, so if the two IDs were swapped in the layout the
      // lookups would still succeed and each field would silently refer to the other list.
      id = R.id.archiveGroupDateRecyclerView;
      RecyclerView archiveGroupDateRecyclerView = rootView.findViewById(id);
      if (archiveGroupDateRecyclerView == null) {
        break missingId;
      }

      id = R.id.archiveGroupTextView;
      TextView archiveGroupTextView = rootView.findViewById(id);
      if (archiveGroupTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, since only the children were
      // checked before this point.
      return new ArchiveStoredGroupLayoutBinding((LinearLayout) rootView,
          archiveGroupContentEmptyView, archiveGroupContentLoadingView,
          archiveGroupContentRecyclerView, archiveGroupDateRecyclerView, archiveGroupTextView);
    }
    // getResourceName resolves the numeric ID of the first missing view into its readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
