package de.torrera.messages.info;

import de.torrera.MainActivity;

/**
 * Shown when a download finds too little free space. The action leads to "My issues", where
 * issues can be deleted.
 */
public class InsufficientSpaceMessagePopupFragment extends InfoMessagePopupFragment {

    protected boolean onActionClicked() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).gotoArchiveFragment();
        }
        return true;
    }
}
