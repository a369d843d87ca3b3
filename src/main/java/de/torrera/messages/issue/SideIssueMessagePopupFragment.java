/*
 * A side variant of the issue popup with fixed texts for a new issue, its own layouts and its own
 * analytics screen name. On tablets it uses a side theme and pins the window to the left edge,
 * while on phones it uses the centred dialog style. Button handling, results and state come from
 * IssueMessagePopupFragment, so getState still picks the action text and the result codes.
 */
package de.torrera.messages.issue;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import de.torrera.R;

public class SideIssueMessagePopupFragment extends IssueMessagePopupFragment {
    protected String getTitleText() {
        return getString(R.string.popupNewIssue);
    }

    protected String getCancelText() {
        return getString(R.string.popupNewIssueCancelBtn);
    }

    protected boolean isSidePopup() {
        return true;
    }

    protected int getContentLayoutId() {
        return R.layout.side_issue_message_popup_content;
    }

    @Override
    protected int getStyle() {
        return isTablet() ? R.style.AppTheme_SideDialogPopupFragmentTheme : R.style.AppTheme_DialogPopupFragmentTheme;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.side_issue_message_popup_fragment, container, false);
    }

    @Override
    protected void customizeDialogWindow(Window window) {
        if(isTablet()) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            window.setAttributes(wlp);
        } else {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
        }
    }

    /**
     * Always returns a name, so every resume of this popup is tracked, whatever its state.
     */
    protected String gaScreenName() {
        return "neue_ausgabe_popup";
    }
}
