/*
 * Same delete-all popup as its parent, with the same title, result data and icon labels, but
 * inflated from another layout. Views absent from that layout are skipped by the parent's null
 * checks.
 */
package de.torrera.messages.archive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.torrera.R;

public class ArchiveDeleteAllMessagePopupFragment extends ArchiveDeleteAllFavoriteMessagePopupFragment {

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_delete_all_message_popup_fragment, container, false);
	}

}
