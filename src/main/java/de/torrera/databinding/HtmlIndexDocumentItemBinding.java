/*
 * Wraps one inflated item layout and exposes its child views as typed final fields, so callers
 * reach them without repeated lookups. inflate turns the layout resource into a view tree and
 * hands the root to bind, which also works on a tree that already exists. bind resolves every
 * required child by ID and either returns a fully populated binding or throws naming the first
 * absent ID. The one nullable field may legitimately be null.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class HtmlIndexDocumentItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final LinearLayout issueItemDescription;

  @NonNull
  public final DSFitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemMarkedAsFavorite;

  @NonNull
  public final ImageButton issueItemShareBtn;

  @NonNull
  public final TextView issueItemTitleTxt;

  /**
   * May be null, because bind stores whatever findViewById returns for this ID without checking
   * it. Callers must test it before use.
   */
  @Nullable
  public final Button readerIndexCloseBtn;

  private HtmlIndexDocumentItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull LinearLayout issueItemDescription,
      @NonNull DSFitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
      @NonNull TextView issueItemMarkedAsFavorite, @NonNull ImageButton issueItemShareBtn,
      @NonNull TextView issueItemTitleTxt, @Nullable Button readerIndexCloseBtn) {
    this.rootView = rootView;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDescription = issueItemDescription;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemMarkedAsFavorite = issueItemMarkedAsFavorite;
    this.issueItemShareBtn = issueItemShareBtn;
    this.issueItemTitleTxt = issueItemTitleTxt;
    this.readerIndexCloseBtn = readerIndexCloseBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlIndexDocumentItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for an inflate with no parent and no attaching; the root then gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlIndexDocumentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the parent supply layout params while
    // still returning the root itself. Attaching is then done explicitly below. If attachToParent
    // is true, parent must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.html_index_document_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlIndexDocumentItemBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the ID that failed and
      // the message can name it.
      id = R.id.issueItemContainer;
      CardView issueItemContainer = rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      id = R.id.issueItemDescription;
      LinearLayout issueItemDescription = rootView.findViewById(id);
      if (issueItemDescription == null) {
        break missingId;
      }

      id = R.id.issueItemImg;
      DSFitFolderImageView issueItemImg = rootView.findViewById(id);
      if (issueItemImg == null) {
        break missingId;
      }

      id = R.id.issueItemImgContainer;
      FrameLayout issueItemImgContainer = rootView.findViewById(id);
      if (issueItemImgContainer == null) {
        break missingId;
      }

      id = R.id.issueItemMarkedAsFavorite;
      TextView issueItemMarkedAsFavorite = rootView.findViewById(id);
      if (issueItemMarkedAsFavorite == null) {
        break missingId;
      }

      id = R.id.issueItemShareBtn;
      ImageButton issueItemShareBtn = rootView.findViewById(id);
      if (issueItemShareBtn == null) {
        break missingId;
      }

      id = R.id.issueItemTitleTxt;
      TextView issueItemTitleTxt = rootView.findViewById(id);
      if (issueItemTitleTxt == null) {
        break missingId;
      }

      id = R.id.readerIndexCloseBtn;
      // There is no null check here, so an absent close button yields a binding with a null field
      // instead of an exception.
      Button readerIndexCloseBtn = rootView.findViewById(id);

      // The cast requires the root to be a RelativeLayout; any other type throws
      // ClassCastException, but only after all required children were found.
      return new HtmlIndexDocumentItemBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDescription, issueItemImg, issueItemImgContainer, issueItemMarkedAsFavorite,
          issueItemShareBtn, issueItemTitleTxt, readerIndexCloseBtn);
    }
    // Reached only through a break; it turns the numeric ID into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
