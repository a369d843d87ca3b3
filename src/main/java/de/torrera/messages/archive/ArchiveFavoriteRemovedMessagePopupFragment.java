/*
 * Archive popup whose skip button sets the app's skip-popup-in-archive flag to false. It reports
 * its own analytics screen name.
 */
package de.torrera.messages.archive;

import de.torrera.SZApp;

public class ArchiveFavoriteRemovedMessagePopupFragment extends ArchiveFavoriteMessagePopupFragment {
	@Override
	protected void onSkipButtonClicked() {
		SZApp.get().setSkipPopupInArchive(false);
	}

	@Override
	protected String gaScreenName() {
		return "meineausgaben_freigeben";
	}

}
