/*
 * Wraps the search fragment layout: a header reached through a nested binding, an info container
 * with its headline, and a results list. inflate produces an unattached root, adds it to the
 * parent when requested, and delegates to bind. bind looks up the header, the info container, the
 * headline and the list in that order, and throws naming the first ID it cannot resolve.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A nested binding for the included header; the header's own child views are reached through it.
   */
  @NonNull
  public final SearchHeaderBinding searchHeader;

  /**
   * A ConstraintLayout nested inside the root, which is also a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout searchInfoContainer;

  @NonNull
  public final TextView searchInfoHeadline;

  @NonNull
  public final RecyclerView searchResultsList;

  private FragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull SearchHeaderBinding searchHeader, @NonNull ConstraintLayout searchInfoContainer,
      @NonNull TextView searchInfoHeadline, @NonNull RecyclerView searchResultsList) {
    this.rootView = rootView;
    this.searchHeader = searchHeader;
    this.searchInfoContainer = searchInfoContainer;
    this.searchInfoHeadline = searchInfoHeadline;
    this.searchResultsList = searchResultsList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; attaching happens below.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.searchHeader;
      // The header is fetched as a plain View and bound immediately. A failure inside
      // SearchHeaderBinding.bind therefore occurs before the info container and the list are
      // checked.
      View searchHeader = rootView.findViewById(id);
      if (searchHeader == null) {
        break missingId;
      }
      SearchHeaderBinding binding_searchHeader = SearchHeaderBinding.bind(searchHeader);

      id = R.id.searchInfoContainer;
      ConstraintLayout searchInfoContainer = rootView.findViewById(id);
      if (searchInfoContainer == null) {
        break missingId;
      }

      id = R.id.searchInfoHeadline;
      TextView searchInfoHeadline = rootView.findViewById(id);
      if (searchInfoHeadline == null) {
        break missingId;
      }

      id = R.id.searchResultsList;
      RecyclerView searchResultsList = rootView.findViewById(id);
      if (searchResultsList == null) {
        break missingId;
      }

      // The cast requires the layout root itself to be a ConstraintLayout.
      return new FragmentSearchBinding((ConstraintLayout) rootView, binding_searchHeader,
          searchInfoContainer, searchInfoHeadline, searchResultsList);
    }
    // For example, if only searchResultsList is absent, id holds R.id.searchResultsList and the
    // exception names it.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
