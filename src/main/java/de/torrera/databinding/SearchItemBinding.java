/*
 * Binds a search result row: a LinearLayoutCompat root with date, subtitle, teaser and title text
 * views. The inflate overloads read the search_item layout and delegate to bind. bind fails with a
 * NullPointerException naming the first of these four ids, in that order, that is not found under
 * the root.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SearchItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView searchItemDateTextView;

  @NonNull
  public final TextView searchItemSubtitleTextView;

  @NonNull
  public final TextView searchItemTeaserTextView;

  @NonNull
  public final TextView searchItemTitleTextView;

  private SearchItemBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView searchItemDateTextView, @NonNull TextView searchItemSubtitleTextView,
      @NonNull TextView searchItemTeaserTextView, @NonNull TextView searchItemTitleTextView) {
    this.rootView = rootView;
    this.searchItemDateTextView = searchItemDateTextView;
    this.searchItemSubtitleTextView = searchItemSubtitleTextView;
    this.searchItemTeaserTextView = searchItemTeaserTextView;
    this.searchItemTitleTextView = searchItemTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation: the row gets no layout params from a container, which the
    // three-argument form below lets a caller supply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attachToRoot false lets the inflater take layout params
    // from it without adding the row; the row is added below only when attachToParent is set.
    View root = inflater.inflate(R.layout.search_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id when the block is left.
    int id;
    missingId: {
      // id follows each lookup in turn; for example, if the date view is found but the subtitle
      // view is not, id holds searchItem_subtitleTextView when the break is taken.
      id = R.id.searchItem_dateTextView;
      TextView searchItemDateTextView = rootView.findViewById(R.id.searchItem_dateTextView);
      if (searchItemDateTextView == null) {
        break missingId;
      }

      id = R.id.searchItem_subtitleTextView;
      TextView searchItemSubtitleTextView = rootView.findViewById(R.id.searchItem_subtitleTextView);
      if (searchItemSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.searchItem_teaserTextView;
      TextView searchItemTeaserTextView = rootView.findViewById(R.id.searchItem_teaserTextView);
      if (searchItemTeaserTextView == null) {
        break missingId;
      }

      id = R.id.searchItem_titleTextView;
      TextView searchItemTitleTextView = rootView.findViewById(R.id.searchItem_titleTextView);
      if (searchItemTitleTextView == null) {
        break missingId;
      }

      // All four lookups succeeded here, so none of the fields is null.
      return new SearchItemBinding((LinearLayoutCompat) rootView, searchItemDateTextView,
          searchItemSubtitleTextView, searchItemTeaserTextView, searchItemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
