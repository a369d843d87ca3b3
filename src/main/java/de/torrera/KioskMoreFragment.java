/*
 * Shows a dialog overlay listing the stored PDF documents of one kiosk group, chosen by the
 * document-id and product arguments. `reloadContent` is the single refresh path. It looks up the
 * group, hands it to the inner adapter and sets the title. It runs from `setArguments`, from
 * `onResume` and from `uiEvent`. `uiEvent` receives the app-init and archive/access events
 * registered in `onResume`. The adapter uses layout resource ids as view types, and each view
 * holder forwards taps to `onDocumentClicked`.
 */
package de.torrera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.gui.DocumentViewHolder;
import de.torrera.model.ModelHelper;
import de.torrera.model.tracking.c1sdk.C1;

import java.util.List;

public class KioskMoreFragment extends SZDialogFragment implements View.OnClickListener, EvReceiver {
  public static final String ARG_DOCUMENT_ID = "argDocumentId";
  public static final String ARG_PRODUCT = "argProduct";
  private RecyclerView mRecyclerView;
  private DocumentAdapter mAdapter;
  private View mCloseButton;
  private TextView mTitleTextView;

  /**
   * Does nothing until both a view and arguments exist, so a call from `setArguments` before
   * `onCreateView` is a no-op and `onResume` repeats it later; an unknown group leaves the list
   * and title untouched.
   */
  private void reloadContent() {
    if (getView() != null && getArguments() != null) {
      String groupId = getArguments().getString(ARG_DOCUMENT_ID, null);
      String product = getArguments().getString(ARG_PRODUCT, null);

      KioskModel.KioskPdfGroup group = App.get().getState().getKioskModel().findKioskPdfGroup(groupId, product);
      if (group == null) {
        return;
      }

      if (mAdapter != null) {
        mAdapter.loadDocuments(group);
      }

      if (mTitleTextView != null) {
        String title = ModelHelper.getGroupName(groupId, product);
        // Title rule: "SZM" formats the group name into the magazine title, "SZ" uses a fixed
        // title that ignores the name, and any other product formats the name into the generic
        // title; a missing name or product clears the title.
        if (title != null && product != null) {
          if (product.equals("SZM")) {
            mTitleTextView.setText(getString(R.string.kioskMoreTitleMagazin, title));
          }
          else if (product.equals("SZ")) {
            mTitleTextView.setText(getString(R.string.kioskMoreTitleSZ));
          }
          else {
            mTitleTextView.setText(getString(R.string.kioskMoreTitle, title));
          }
        } else {
          mTitleTextView.setText(null);
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == mCloseButton) {
      dismiss();
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The close button, title and adapter are kept in fields because `reloadContent` and `onClick`
    // reach them later; the adapter starts empty until the first reload.
    View result = inflater.inflate(R.layout.kiosk_more_fragment, container, false);
    mCloseButton = result.findViewById(R.id.kioskMoreCloseBtn);
    mCloseButton.setOnClickListener(this);

    mTitleTextView = (TextView) result.findViewById(R.id.kioskMoreTitle);

    mRecyclerView = (RecyclerView) result.findViewById(R.id.kioskMoreRecyclerView);
    mAdapter = new DocumentAdapter();
    mRecyclerView.setAdapter(mAdapter);
    
    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering on every resume lets archive deletions, access changes and app-init completion
    // refresh the list while the overlay is shown.
    EV.register("evAppInitDone", this);
    EV.register("evArchivDeleteTaskDone", this);
    EV.register("evOldIssuesAutoDeleteTaskDone", this);
    EV.register("evDocAccessUpdated", this);

    reloadContent();
    if (getArguments() != null) {
      String product = getArguments().getString(ARG_PRODUCT, null);
      // Screen tracking matches the product case-insensitively, unlike the exact match in
      // `reloadContent`: for "sz" the screen is tracked as overlay_weitere_sz, but the title falls
      // through to the generic branch.
      if (product != null && product.equalsIgnoreCase("SZ")) {
        SZApp.get().getGA().trackScreen(getActivity(), "overlay_weitere_sz", getClass().getName());
      } else if (product != null && product.equalsIgnoreCase("SZM")) {
        SZApp.get().getGA().trackScreen(getActivity(), "overlay_weitere_szm", getClass().getName());
      }
    }
    C1.get().trackEvent("kiosk");
  }

  @Override
  public void setArguments(Bundle args) {
    // Reloads on new arguments; this only has an effect once the view exists.
    super.setArguments(args);
    reloadContent();
  }

  @Override
  public boolean uiEvent(String msg, Object data) {
    // Ignored while detached or for a null message; app-init events reload only for `INIT_OK` or
    // `INIT_OK_CACHED`, and a null state returns true without reloading.
    if (!isAdded()) {
      return false;
    }
    if (msg == null) {
      return false;
    }
    switch (msg) {
      case "evAppInitDone": {
        AppState state = (AppState) data;
        if (state == null) {
          return true;
        }
        switch (state.getStatusCode()) {
          case AppState.INIT_OK:
          case AppState.INIT_OK_CACHED:
            reloadContent();
            break;
        }
        break;
      }
      case "evDocAccessUpdated":
      case "evOldIssuesAutoDeleteTaskDone":
      case "evArchivDeleteTaskDone":
        reloadContent();
        break;
    }
    // For every other handled path the result is whether the fragment is currently resumed and
    // visible.
    return isResumed() && isVisible();
  }

  @Override
  protected int getStyle() {
    return R.style.AppTheme_DialogOverlayFragmentTheme;
  }

  private class DocumentAdapter extends RecyclerView.Adapter<DocumentViewHolder> {
    /**
     * Null until `loadDocuments` runs with an archive present; `getItemCount` reports zero in that
     * case.
     */
    private List<PdfDocument> documents = null;

    DocumentAdapter() {
      // Stable ids come from `getItemId`, which uses each document's hash code.
      setHasStableIds(true);
    }

    /**
     * Positions outside the list yield null; callers map that to id -1 and view type -1.
     */
    private PdfDocument getDocumentAt(int pos) {
      if (pos >= 0 && pos < documents.size()) {
        return documents.get(pos);
      }
      return null;
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
      holder.setDocumentItem(getDocumentAt(position));
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // `viewType` is the layout resource id chosen in `getItemViewType`, so it is inflated
      // directly.
      View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
      return new KioskDocumentViewHolder(view);
    }

    void loadDocuments(KioskModel.KioskPdfGroup group) {
      ArchiveModel archive = App.get().archive();
      if (archive != null) {
        // Only documents that the archive's `getStoredDocuments` returns for the group's full list
        // are shown.
        this.documents = archive.getStoredDocuments(group.getAllDocuments(), null);
        notifyDataSetChanged();
        // With three documents the list scrolls so the second one (index 1) is in view; with zero
        // or one document it stays at the start.
        if (this.documents.size() > 1) {
          mRecyclerView.scrollToPosition(1);
        }
      }
      else {
        // Clears the list.
        this.documents = null;
        notifyDataSetChanged();
      }
    }


    @Override
    public int getItemCount() {
      return (documents != null) ? documents.size() : 0;
    }

    @Override
    public long getItemId(int position) {
      PdfDocument doc = getDocumentAt(position);
      // The int hash code widens to long; it is used as the stable id.
      return (doc != null) ? doc.hashCode() : -1;
    }

    @Override
    public int getItemViewType(int position) {
      PdfDocument doc = getDocumentAt(position);
      if (doc == null) return -1;
      // Documents of product "SZ" get the main item layout and all others the secondary one.
      if (doc.getProduct().equals("SZ")) {
        return R.layout.kiosk_more_item_main;
      }
      else {
        return R.layout.kiosk_more_item_secondary;
      }
    }
  }

  private class KioskDocumentViewHolder extends DocumentViewHolder {
    KioskDocumentViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public PdfDocument.CoverType getCoverType() {
      // Portrait tablets get LARGE covers; every other device and orientation gets MEDIUM.
      if (KioskMoreFragment.this.isPortrait() && KioskMoreFragment.this.isTablet()) {
        return PdfDocument.CoverType.LARGE;
      }
      return PdfDocument.CoverType.MEDIUM;
    }

    @Override
    public Fragment getFragment() {
      return KioskMoreFragment.this;
    }

    @Override
    public void onClick(View v) {
      // Taps before a document is bound are ignored.
      if (getDocument() != null) {
        KioskMoreFragment.this.onDocumentClicked(getDocument(), false);
      }
    }
  }
}
