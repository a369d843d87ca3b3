/*
 * Binds the search screen's ConstraintLayout root, text field, progress bar, result list and
 * search button, plus a frame layout that may be absent. The inflate methods read search_fragment
 * and pass its root to bind. bind checks the required children in field order and throws a
 * NullPointerException naming the first missing id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SearchFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nullable because bind accepts a layout in which this frame is missing and stores null, so
   * callers must check it before use.
   */
  @Nullable
  public final FrameLayout searchButtonLayout;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final ProgressBar searchProgressBar;

  @NonNull
  public final RecyclerView searchRecyclerView;

  @NonNull
  public final Button searchSearchButton;

  private SearchFragmentBinding(@NonNull ConstraintLayout rootView,
      @Nullable FrameLayout searchButtonLayout, @NonNull EditText searchEditText,
      @NonNull ProgressBar searchProgressBar, @NonNull RecyclerView searchRecyclerView,
      @NonNull Button searchSearchButton) {
    this.rootView = rootView;
    this.searchButtonLayout = searchButtonLayout;
    this.searchEditText = searchEditText;
    this.searchProgressBar = searchProgressBar;
    this.searchRecyclerView = searchRecyclerView;
    this.searchSearchButton = searchSearchButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchFragmentBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id when the block is left.
    int id;
    missingId: {
      // Looked up before any id is recorded and never checked, so its absence neither aborts
      // binding nor changes which id a later failure reports.
      FrameLayout searchButtonLayout = rootView.findViewById(R.id.search_buttonLayout);
      // Field names drop the underscore of the resource ids, so search_editText is the id behind
      // searchEditText.
      id = R.id.search_editText;
      EditText searchEditText = rootView.findViewById(R.id.search_editText);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.search_progressBar;
      ProgressBar searchProgressBar = rootView.findViewById(R.id.search_progressBar);
      if (searchProgressBar == null) {
        break missingId;
      }

      id = R.id.search_recyclerView;
      RecyclerView searchRecyclerView = rootView.findViewById(R.id.search_recyclerView);
      if (searchRecyclerView == null) {
        break missingId;
      }

      id = R.id.search_searchButton;
      Button searchSearchButton = rootView.findViewById(R.id.search_searchButton);
      if (searchSearchButton == null) {
        break missingId;
      }

      // Reached only when all four required lookups succeeded; the cast also requires the root
      // itself to be a ConstraintLayout.
      return new SearchFragmentBinding((ConstraintLayout) rootView, searchButtonLayout,
          searchEditText, searchProgressBar, searchRecyclerView, searchSearchButton);
    }
    // getResourceName gives a qualified name of the form package:id/entry, so a missing progress
    // bar yields a message ending in id/search_progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
