/*
 * Exposes the views of the archive_group_layout layout, rooted at a LinearLayout, as typed fields:
 * an empty-state text, a progress bar and two RecyclerViews. inflate builds the tree and always
 * ends in bind. bind finds the four children in order and either returns a fully populated
 * instance or throws, naming the first missing id.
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

public final class ArchiveGroupLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView archiveGroupContentEmptyView;

  @NonNull
  public final ProgressBar archiveGroupContentLoadingView;

  @NonNull
  public final RecyclerView archiveGroupContentRecyclerView;

  /**
   * Distinct from archiveGroupContentRecyclerView, but both fields are bound by id alone and share
   * a type. If the two ids were swapped in the layout, these fields would swap with no error.
   */
  @NonNull
  public final RecyclerView archiveGroupDateRecyclerView;

  private ArchiveGroupLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView archiveGroupContentEmptyView,
      @NonNull ProgressBar archiveGroupContentLoadingView,
      @NonNull RecyclerView archiveGroupContentRecyclerView,
      @NonNull RecyclerView archiveGroupDateRecyclerView) {
    this.rootView = rootView;
    this.archiveGroupContentEmptyView = archiveGroupContentEmptyView;
    this.archiveGroupContentLoadingView = archiveGroupContentLoadingView;
    this.archiveGroupContentRecyclerView = archiveGroupContentRecyclerView;
    this.archiveGroupDateRecyclerView = archiveGroupDateRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attaching, so the caller must add getRoot() to a view hierarchy
   * itself.
   */
  @NonNull
  public static ArchiveGroupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveGroupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is fixed to false so the result is the LinearLayout root, not parent. parent only
    // informs layout parameters, and attaching happens by addView below when requested.
    View root = inflater.inflate(R.layout.archive_group_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveGroupLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so on a break id holds the first view not found. If
    // only archiveGroupDateRecyclerView is absent, the message names it after the other three
    // lookups succeed.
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

      id = R.id.archiveGroupDateRecyclerView;
      RecyclerView archiveGroupDateRecyclerView = rootView.findViewById(id);
      if (archiveGroupDateRecyclerView == null) {
        break missingId;
      }

      // The cast to LinearLayout runs after all four lookups and throws ClassCastException for any
      // other root type.
      return new ArchiveGroupLayoutBinding((LinearLayout) rootView, archiveGroupContentEmptyView,
          archiveGroupContentLoadingView, archiveGroupContentRecyclerView,
          archiveGroupDateRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
