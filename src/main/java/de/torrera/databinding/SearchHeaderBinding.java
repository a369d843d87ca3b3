/*
 * Binds a search header whose LinearLayoutCompat root holds an input field with clear and cancel
 * controls, two bar layouts, a results count, an ordering label and two ordering buttons. inflate
 * reads the search_header layout and hands its root to bind. bind resolves nine children by id in
 * a fixed order and builds an instance only when all are found. Any missing child makes bind throw
 * a NullPointerException carrying that child's resource name, so each public field is non-null
 * after construction.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SearchHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatImageButton clearSearchPhraseBtn;

  @NonNull
  public final TextView orderByDateBtn;

  @NonNull
  public final TextView orderByRelevanceBtn;

  @NonNull
  public final TextView orderingText;

  @NonNull
  public final TextView resultsCount;

  @NonNull
  public final ConstraintLayout searchBar;

  @NonNull
  public final TextView searchCancelBtn;

  @NonNull
  public final AppCompatEditText searchInput;

  @NonNull
  public final ConstraintLayout searchResultsBar;

  private SearchHeaderBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatImageButton clearSearchPhraseBtn, @NonNull TextView orderByDateBtn,
      @NonNull TextView orderByRelevanceBtn, @NonNull TextView orderingText,
      @NonNull TextView resultsCount, @NonNull ConstraintLayout searchBar,
      @NonNull TextView searchCancelBtn, @NonNull AppCompatEditText searchInput,
      @NonNull ConstraintLayout searchResultsBar) {
    this.rootView = rootView;
    this.clearSearchPhraseBtn = clearSearchPhraseBtn;
    this.orderByDateBtn = orderByDateBtn;
    this.orderByRelevanceBtn = orderByRelevanceBtn;
    this.orderingText = orderingText;
    this.resultsCount = resultsCount;
    this.searchBar = searchBar;
    this.searchCancelBtn = searchCancelBtn;
    this.searchInput = searchInput;
    this.searchResultsBar = searchResultsBar;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here even when attachToParent is true; the addView below does the
    // attaching, so bind always gets the header root rather than the parent.
    View root = inflater.inflate(R.layout.search_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchHeaderBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id when the block is left.
    int id;
    missingId: {
      // id is updated before each lookup so that, if this lookup fails, the break leaves exactly
      // this id for the error message.
      id = R.id.clearSearchPhraseBtn;
      // findViewById searches the root and all its descendants, so each child is found however
      // deeply it is nested in the layout.
      AppCompatImageButton clearSearchPhraseBtn = rootView.findViewById(R.id.clearSearchPhraseBtn);
      if (clearSearchPhraseBtn == null) {
        break missingId;
      }

      // Checks run in field order and stop at the first failure: if both orderByDateBtn and
      // searchInput are absent, only orderByDateBtn is reported.
      id = R.id.orderByDateBtn;
      TextView orderByDateBtn = rootView.findViewById(R.id.orderByDateBtn);
      if (orderByDateBtn == null) {
        break missingId;
      }

      id = R.id.orderByRelevanceBtn;
      TextView orderByRelevanceBtn = rootView.findViewById(R.id.orderByRelevanceBtn);
      if (orderByRelevanceBtn == null) {
        break missingId;
      }

      id = R.id.orderingText;
      TextView orderingText = rootView.findViewById(R.id.orderingText);
      if (orderingText == null) {
        break missingId;
      }

      id = R.id.resultsCount;
      TextView resultsCount = rootView.findViewById(R.id.resultsCount);
      if (resultsCount == null) {
        break missingId;
      }

      id = R.id.searchBar;
      ConstraintLayout searchBar = rootView.findViewById(R.id.searchBar);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.searchCancelBtn;
      TextView searchCancelBtn = rootView.findViewById(R.id.searchCancelBtn);
      if (searchCancelBtn == null) {
        break missingId;
      }

      id = R.id.searchInput;
      AppCompatEditText searchInput = rootView.findViewById(R.id.searchInput);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchResultsBar;
      ConstraintLayout searchResultsBar = rootView.findViewById(R.id.searchResultsBar);
      if (searchResultsBar == null) {
        break missingId;
      }

      // The root must itself be a LinearLayoutCompat; a view of another type passed to bind fails
      // here with ClassCastException, after all lookups have succeeded.
      return new SearchHeaderBinding((LinearLayoutCompat) rootView, clearSearchPhraseBtn,
          orderByDateBtn, orderByRelevanceBtn, orderingText, resultsCount, searchBar,
          searchCancelBtn, searchInput, searchResultsBar);
    }
    // Reached only through a break, when id names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
