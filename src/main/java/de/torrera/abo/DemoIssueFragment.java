/*
 * Shows two demo issues, one for product "SZ" and one for "SZM", each bound to its own
 * IssueHolder. loadContent takes the demo document of each matching group from the app's issues
 * model and falls back to a new PdfDemoDocument when no group supplies one. It runs on every
 * resume and on "evPdfGroupsUpdated". A tap goes through onDocumentClicked; if that starts a
 * download, the document is remembered, and a later "evZipDirReady" for the same issue id opens
 * it, while "evZipDirDlError" forgets it.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDemoDocument;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.download.zip.packages.DemoPackage;

import de.torrera.MainActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZFragment;
import de.torrera.gui.DocumentViewHolder;

import java.util.Locale;

public class DemoIssueFragment extends SZFragment implements EvReceiver {

    private IssueHolder mMainIssue;
    private IssueHolder mSecondaryIssue;
    /**
     * Document whose download the last click started, waiting to be opened; null when nothing is
     * pending.
     */
    private PdfDocument mDocumentToOpen = null;


    private class IssueHolder extends DocumentViewHolder {

        private View mIssueButton;

        public IssueHolder(View mainView) {
            super(mainView);
            mIssueButton = mainView.findViewById(R.id.demoIssueBtn);
            // The holder is its own click listener, so a tap on demoIssueBtn reaches the onClick
            // below with whatever document is bound at that moment.
            mIssueButton.setOnClickListener(this);
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            return PdfDocument.CoverType.MEDIUM;
        }

        @Override
        public Fragment getFragment() {
            return DemoIssueFragment.this;
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before setDocumentItem has bound a document are ignored.
            if (this.getDocument() != null) {
                DemoIssueFragment.this.onDocumentClicked(getDocument(), false);
            }

        }
    }

    private void loadContent() {
        PdfDemoDocument pdfSz = null;
        PdfDemoDocument pdfSzm = null;
        // When several groups share a product, the last one iterated wins; groups with any other
        // product are skipped.
        for (PdfGroup g : App.get().getState().getIssuesModel().getGroups()) {
            if (g.getProduct().equals("SZ")) {
                pdfSz = g.getDemoDocument();
            } else if (g.getProduct().equals("SZM")) {
                pdfSzm = g.getDemoDocument();
            }
        }
        // The fallback keeps both holders bound even when the model has no group for that product.
        if(pdfSz == null){
            pdfSz = new PdfDemoDocument("SZ");
        }
        mMainIssue.setDocumentItem(pdfSz);
        if(pdfSzm == null){
            pdfSzm = new PdfDemoDocument("SZM");
        }
        mSecondaryIssue.setDocumentItem(pdfSzm);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.demo_issue_fragment, container, false);

        // Holders exist only after view creation; loadContent in onResume relies on them, which
        // the fragment lifecycle order provides.
        mMainIssue = new IssueHolder(layout.findViewById(R.id.demoIssuesMainItem));
        mSecondaryIssue = new IssueHolder(layout.findViewById(R.id.demoIssuesSecondaryItem));

        return layout;

    }

    @Override
    protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(PdfDocument doc, boolean isExpiredErrorAllowed) {
        MainActivity.DOCUMENT_OPEN_RESULT res = super.onDocumentClicked(doc, isExpiredErrorAllowed);
        // Only DOWNLOAD_STARTED keeps the document for the download-ready event; any other result,
        // including a successful open, clears the pending one.
        if (res == MainActivity.DOCUMENT_OPEN_RESULT.DOWNLOAD_STARTED) {
            mDocumentToOpen = doc;
        } else {
            mDocumentToOpen = null;
        }

        //adjust tracking
        if (doc != null && doc.getProduct() != null && doc.getProduct().equals("SZ")) {
            SZApp.get().getAdjust().trackEvent("ADJUST_EVENT_TOKEN_SZ");
        } else if(doc != null && doc.getProduct() != null && doc.getProduct().equals("SZM")) {
            SZApp.get().getAdjust().trackEvent("ADJUST_EVENT_TOKEN_SZM");
        }

        //GA tracking
        if (doc != null && doc.getProduct() != null) {
            // The label is the lower-cased product, e.g. "SZM" becomes "szm".
            SZApp.get().getGA().trackEvent("demo_laden", doc.getProduct().toLowerCase(Locale.getDefault()));
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContent();
        EV.register("evZipDirReady", this);
        EV.register("evZipDirDlError", this);
        EV.register("evPdfGroupsUpdated", this);
    }


    /**************************
     * EV events
     **********************************/

    @Override
    public boolean uiEvent(String type, Object arg) {
        if(!isAdded()) return false;
        if(type == null) return false;

        if(type.equals("evPdfGroupsUpdated")){
            //content (cover images) changed
            loadContent();
            return true;

        }else if(type.equals("evZipDirReady") && arg instanceof DemoPackage){
            //download finished
            if (mDocumentToOpen != null && mDocumentToOpen.getIssueId().equals(((DemoPackage)arg).getIssueId())) {
                onDocumentClicked(mDocumentToOpen, false);
            }
            return true;

        }else if(type.equals("evZipDirDlError") && arg instanceof DemoPackage){
            //download failed
            if (mDocumentToOpen != null && mDocumentToOpen.getIssueId().equals(((DemoPackage)arg).getIssueId())) {
                // A failure for some other issue leaves the pending document in place.
                mDocumentToOpen = null;
            }
            return true;
        }


        // Events not handled above are reported as consumed only while the fragment is resumed and
        // visible.
        return isResumed() && isVisible();

    }



}
