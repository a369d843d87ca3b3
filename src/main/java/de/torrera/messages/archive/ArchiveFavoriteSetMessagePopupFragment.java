/*
 * Archive popup whose skip button sets the app's skip-popup-in-archive flag to true. It reports
 * its own analytics screen name.
 */
package de.torrera.messages.archive;

import de.torrera.SZApp;

public class ArchiveFavoriteSetMessagePopupFragment extends ArchiveFavoriteMessagePopupFragment {
	@Override
	protected void onSkipButtonClicked() {
		SZApp.get().setSkipPopupInArchive(true);
	}

	@Override
	protected String gaScreenName() {
		return "meineausgaben_sichern";
	}

}
