/*
 * A dialog that offers one action for a single issue document: buy it, update it, read it or open
 * it. getState picks one of four states from the user's access, the document's updated flag and
 * its download status. Every text, result code and analytics screen name is chosen by switching on
 * that state, which is worked out again on each call rather than stored. A button press sends a
 * result code and an Intent, built from the held document and the fragment arguments, to the
 * target fragment or else to a host activity that implements ActionMessageActivityCallback. While
 * resumed it listens for app, access, download and content events and reloads its content, so the
 * state can change while the dialog is open.
 */
package de.torrera.messages.issue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.messages.ActionMessagePopupFragment;

public class IssueMessagePopupFragment extends ActionMessagePopupFragment implements EvReceiver {
    /**
     * These result codes lie above Activity.RESULT_CANCELED and RESULT_OK, so a receiver can tell
     * them apart from the standard codes.
     */
    public static final int RESULT_OPEN_DOCUMENT = 100;
    public static final int RESULT_BUY_DOCUMENT = 101;
    public static final int RESULT_UPDATE_DOCUMENT = 102;

    /**
     * The three analytics keys are read by gaAction and gaLabel, and the URL key is copied into
     * the result Intent.
     */
    public static final String ARG_GA_ACTION = "argGAaction";
    public static final String ARG_GA_LABEL_ACTION = "argGAlabelAction";
    public static final String ARG_GA_LABEL_CANCEL = "argGAlabelCancel";
    public static final String ARG_DOCUMENT_URL = "argDocumentUrl";

    /**
     * The order of checks in getState decides which state wins: NotBought before Updated before
     * Downloaded, with Normal as the fallback.
     */
    public enum IssueState {
        NotBought,
        Updated,
        Downloaded,
        Normal
    }

    protected String getTitleText() {
        switch (getState()) {
            case NotBought:
                return getString(R.string.popupBuyIssue);
            case Updated:
                return getString(R.string.popupUpdateIssue);
            case Downloaded:
                return getString(R.string.popupReadIssue);
            case Normal:
                return getString(R.string.popupOpenIssue);
        }

        // Not reached for any of the four states, since the switch covers each constant.
        return null;
    }

    protected String getActionText() {
        switch (getState()) {
            case NotBought:
                return getString(R.string.popupBuyBtn);
            case Updated:
                return getString(R.string.popupUpdateBtn);
            case Downloaded:
                return getString(R.string.popupReadBtn);
            case Normal:
                return getString(R.string.popupOpenBtn);
        }
        return null;
    }

    protected String getCancelText() {
        switch (getState()) {
            case NotBought:
                return getString(R.string.popupBuyCancelBtn);
            case Updated:
                return getString(R.string.popupUpdateCancelBtn);
            case Downloaded:
                return getString(R.string.popupOpenCancelBtn);
            case Normal:
                return getString(R.string.popupOpenCancelBtn);
        }
        return null;
    }

    /**
     * Only the Updated state turns a cancel into a non-cancel result: declining the update still
     * reports RESULT_OPEN_DOCUMENT, so the receiver is told to open the document instead of
     * treating the press as a cancel.
     */
    protected int getCancelResultCode() {
        switch (getState()) {
            case NotBought:
                return Activity.RESULT_CANCELED;
            case Updated:
                return RESULT_OPEN_DOCUMENT;
            case Downloaded:
                return Activity.RESULT_CANCELED;
            case Normal:
                return Activity.RESULT_CANCELED;
        }
        return -1;
    }

    protected String getSubtitleText() {
        return null;
    }

    /**
     * Downloaded and Normal both map to RESULT_OPEN_DOCUMENT, so the receiver cannot tell from the
     * code which of the two applied.
     */
    protected int getResultCode() {
        switch (getState()) {
            case NotBought:
                return RESULT_BUY_DOCUMENT;
            case Updated:
                return RESULT_UPDATE_DOCUMENT;
            case Downloaded:
                return RESULT_OPEN_DOCUMENT;
            case Normal:
                return RESULT_OPEN_DOCUMENT;
        }
        return -1;
    }

    /**
     * Builds the Intent sent with both buttons. When a document is held it goes in under several
     * keys, and the arguments then add the URL and the start page. "argIssue" is written twice, so
     * when arguments exist their "argIssue" value replaces the held document, even if that value
     * is null.
     */
    protected Intent getResultIntent() {
        Intent i = new Intent();

        if(mDocumentHolder != null && mDocumentHolder.getDocument() != null) {
            PdfDocument issue = mDocumentHolder.getDocument();

            i.putExtra("HTML_ISSUE_ID", issue);
            i.putExtra("HTML_PRODUCT", issue.getProduct());
            i.putExtra("HTML_TITLE", issue.getName());
            i.putExtra("HTML_STRUCTURE", issue.getStructure());

            i.putExtra("argIssue", issue);
        }

        if (getArguments() != null) {
            String url = getArguments().getString(ARG_DOCUMENT_URL);

            // The same URL is stored under two keys, so a receiver reading either name finds it; a
            // missing argument puts null under both.
            i.putExtra("HTML_URL_TO_OPEN", url);
            i.putExtra(ARG_DOCUMENT_URL, url);

            i.putExtra("argIssue", (Parcelable) getArguments().getParcelable("argIssue"));
            i.putExtra("HTML_START_PAGE_PATH", getArguments().getString("HTML_START_PAGE_PATH"));
        }

        return i;
    }

    protected boolean isBigPopup() {
        return true;
    }

    protected int getContentLayoutId() {
        return R.layout.issue_message_popup_content;
    }

    /**
     * Only the Updated state has a screen name, so onResume tracks nothing in the other states.
     */
    protected String gaScreenName() {
        if (getState() == IssueState.Updated) {
            return "aktualisierungs_popup";
        }

        return null;
    }

    private String gaAction() {
        if (getArguments() != null) {
            return getArguments().getString(ARG_GA_ACTION);
        }
        return null;
    }

    /**
     * Passing true selects the action-button label and false the cancel label.
     */
    private String gaLabel(boolean action) {
        if (getArguments() != null) {
            return getArguments().getString(action ? ARG_GA_LABEL_ACTION : ARG_GA_LABEL_CANCEL);
        }
        return null;
    }

    /**
     * The result goes to the target fragment if one is set, and otherwise to the activity only if
     * it implements the callback; with neither, the result is dropped. The code and Intent are
     * computed at press time, so the state in force at that moment decides the result.
     */
    protected boolean onActionClicked() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), getResultCode(), getResultIntent());
        } else {
            Activity activity = getActivity();
            if (activity instanceof ActionMessageActivityCallback) {
                ((ActionMessageActivityCallback) activity).onActionPopupResult(getResultCode(), getResultIntent());
            }
        }

        // The analytics event is sent only when both the action and the action label came in as
        // arguments.
        String action = gaAction();
        String label = gaLabel(true);
        if(action != null && label != null) {
            SZApp.get().getGA().trackEvent(action, label);
        }

        return true;
    }

    /**
     * Records the cancel-label analytics event when the dialog is cancelled, with the same check
     * that both arguments are present.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        String action = gaAction();
        String label = gaLabel(false);
        if(action != null && label != null) {
            SZApp.get().getGA().trackEvent(action, label);
        }
    }

    /**
     * Mirrors onActionClicked but uses getCancelResultCode and sends no analytics event.
     */
    protected boolean onCancelClicked() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), getCancelResultCode(), getResultIntent());
        }else {
            Activity activity = getActivity();
            if (activity instanceof ActionMessageActivityCallback) {
                ((ActionMessageActivityCallback) activity).onActionPopupResult(getCancelResultCode(), getResultIntent());
            }
        }

        return true;
    }

    /**
     * Checks run in priority order. Without access the buy offer is shown even if the document is
     * updated or downloaded, and an updated document is offered the update before its download
     * status is looked at. For example, an accessible document that is not updated and whose
     * package is READY yields Downloaded.
     */
    protected IssueState getState() {
        DownloadPackage.PackageStatus packageStatus;

        // not bought
        if(!App.get().abo().hasDocAccess(mDocumentHolder.getDocument())) {
            return IssueState.NotBought;
        }

        // updated
        if (mDocumentHolder.getDocument().isUpdated()) {
            return IssueState.Updated;
        }

        // already downloaded
        packageStatus = mDocumentHolder.getDocumentStatus();
        // Any package status other than READY falls through to Normal.
        if (packageStatus == DownloadPackage.PackageStatus.READY) {
            return IssueState.Downloaded;
        }

        // nothing
        return IssueState.Normal;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_message_popup_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking runs on every resume, so a dialog coming back from the background is counted
        // again.
        String screen = gaScreenName();
        if(screen != null && screen.length() > 0) {
            SZApp.get().getGA().trackScreen(getActivity(), screen, getClass().getName());
        }

        // Each of these events can change the access, the updated flag or the download status that
        // getState reads.
        EV.register("evAppInitDone", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evZipDirReady", this);
        EV.register("evZipDirRemoved", this);
        EV.register("evContentUpdated", this);
    }

    @Override
    public boolean uiEvent(String eventId, Object eventData) {
        // Events that arrive while the fragment is not added are ignored and reported as not
        // handled.
        if (!isAdded()) {
            return false;
        }

        if (eventId == null) {
            return false;
        }

        boolean refreshScreen = false;

        switch (eventId) {
            case "evAppInitDone":
                // A null state returns true straight away without reloading, and init statuses
                // other than the two accepted ones leave the content as it is.
                AppState state = (AppState) eventData;
                if (state == null) {
                    return true;
                }

                // status codes 1 and 2 mean the app finished initialising successfully
                if (state.getStatusCode() == AppState.INIT_OK) {
                    refreshScreen = true;
                } else if (state.getStatusCode() == AppState.INIT_OK_CACHED) {
                    refreshScreen = true;
                }
                break;

            case "evDocAccessUpdated":
                refreshScreen = true;
                break;

            case "evZipDirReady":
                refreshScreen = true;
                break;

            case "evZipDirRemoved":
                refreshScreen = true;
                break;

            case "evContentUpdated":
                refreshScreen = true;
                break;
        }

        if (refreshScreen) {
            reloadContent();
        }
        // Reports whether this popup is resumed and visible, for any event id, including ids the
        // switch does not handle.
        return isResumed() && isVisible();
    }
}
