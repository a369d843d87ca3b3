/*
 * Opens the popup's "argLink" on action and always returns true.
 */
package de.torrera.messages.info;

import de.torrera.BaseActivity;
import de.torrera.SZApp;

/**
 * The server's hello message. The action opens "argLink" when there is one.
 */
public class InappMessagePopupFragment extends InfoMessagePopupFragment {

    protected boolean onActionClicked() {
        String link = getArguments() != null ? getArguments().getString("argLink") : null;
        if (link != null && link.length() > 0) {
            // The activity's own URL handling gets the first chance; only a non-BaseActivity host,
            // or handleUrl returning false, falls back to a Custom Tab.
            if (!(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).handleUrl(link, true)) {
                SZApp.openChromeCustomTabs(getActivity(), link);
            }
        }
        return true;
    }
}
