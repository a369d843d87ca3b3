/*
 * Shows one issue as a non-clickable cover together with a button that opens the test-subscription
 * page in a WebViewDialogFragment. The issue comes from the ARG_DOCUMENT argument, or otherwise
 * from the first of the kiosk model's main issues, and is then swapped for the archive's stored
 * copy. loadContent fills the document field when the view is created with arguments, when
 * arguments change after the view exists, and on resume if the field is still null. onResume then
 * binds the field to the cover holder and sends the screen and event tracking.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZDialogFragment;
import de.torrera.WebViewDialogFragment;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.model.tracking.c1sdk.C1;

import java.util.List;

public class AboTestFragment extends SZDialogFragment implements View.OnClickListener {

    protected AboTestFragment.TestDocumentViewHolder mDocumentHolder;
    private PdfDocument document;
    private View testButton, backButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.abo_test_fragment, container, false);
        testButton = root.findViewById(R.id.aboTestButton);
        testButton.setOnClickListener(this);

        backButton = root.findViewById(R.id.navigationBackBtn);
        backButton.setOnClickListener(this);

        // The holder is only created here; it gets its document in onResume, after loadContent has
        // had its chance to run.
        mDocumentHolder = new TestDocumentViewHolder(root.findViewById(R.id.aboTestItem));

        if (getArguments() != null)
            loadContent();
        return root;

    }

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Before the view exists, onCreateView does the load instead, so this only refreshes a
        // visible screen.
        if (getView() != null)
            loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (document == null)
            loadContent();

        // The document can still be null when there is no argument and no main issue, and the
        // holder then receives null.
        mDocumentHolder.setDocumentItem(document);
        SZApp.get().getGA().trackScreen(getActivity(), "testen", getClass().getName());
        C1.get().trackEvent("kiosk");
    }

    private void loadContent(){
        PdfDocument doc = null;

        if (getArguments() != null){
            doc = (PdfDocument) getArguments().getParcelable(AboFragment.ARG_DOCUMENT);
        }

        // if no document has been passed: load last issue document
        if (doc == null){
            // Only the first entry of the returned list is used, and a null or empty list leaves
            // doc null.
            List<KioskModel.KioskPdfGroup> mainDocs = App.get().getState().getKioskModel().getMainIssues(1);
            if (mainDocs != null && mainDocs.size() > 0){
                doc = mainDocs.get(0).getDocument();
            }
        }

        // If neither source yields a document, the field keeps its previous value rather than
        // being cleared.
        if (doc != null)
            this.document = App.get().archive().getStoredDocument(doc, null);
    }

    @Override
    public void onClick(View view) {
        if (view == testButton){
            WebViewDialogFragment frag = new WebViewDialogFragment();
            Bundle args = new Bundle();
            args.putString("argUrl", Consts.get.ABO_TEST_URL);
            args.putString("argTitle", getString(R.string.aboOfferTest));
            frag.setArguments(args);
            frag.show(getActivity().getSupportFragmentManager(), "modal");
            // The tracking event is sent after the dialog has been shown, once for each tap.
            SZApp.get().getAdjust().trackEvent("7qm73n");
        } else if (view == backButton){
            dismiss();
        }

    }

    /**
     * Clicks are disabled and onClick is a no-op, so the cover only displays the issue;
     * getFragment hands the enclosing dialog to the base holder.
     */
    private class TestDocumentViewHolder extends DocumentViewHolder {

        public TestDocumentViewHolder(View mainView) {
            super(mainView);
            setClickable(false);
        }

        @Override
        public void onClick(View view) {
            //do nothing
        }

        @Override
        public Fragment getFragment() {
            return AboTestFragment.this;
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            // A product equal to "SZ" in any case, for example "sz", gets the medium cover. Every
            // other product, a null product or no document gets the small one.
            if (mDoc != null && mDoc.getProduct() != null && mDoc.getProduct().equalsIgnoreCase("SZ"))
                return PdfDocument.CoverType.MEDIUM;
            return PdfDocument.CoverType.SMALL;
        }
    }
}
