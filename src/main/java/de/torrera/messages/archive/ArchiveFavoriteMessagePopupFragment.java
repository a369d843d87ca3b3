/*
 * Base for popups about one issue that show it in the document holder, offer a skip button and
 * report an analytics screen. Subclasses decide what skipping does and which screen name is
 * tracked.
 */
package de.torrera.messages.archive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfDocument;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.messages.MessagePopupFragment;

public abstract class ArchiveFavoriteMessagePopupFragment extends MessagePopupFragment {

	private View skipButton;

	@Override
	public void setArguments(final Bundle arguments) {
		super.setArguments(arguments);
		// The issue from "argIssue" is only shown if mDocumentHolder already exists when the
		// arguments are set.
		if (mDocumentHolder != null && getArguments() != null) {
			final PdfDocument issue = getArguments().getParcelable("argIssue");
			mDocumentHolder.setDocumentItem(issue);
		}
	}

	@Override
	protected boolean isBigPopup() {
		return true;
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_favorite_message_popup_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		skipButton = view.findViewById(R.id.archiveFavoriteSkipBtn);
		// The layout must contain the skip button. Its lookup result is used without a null check.
		skipButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// Skipping runs the subclass hook first and then closes the popup. Other clicks go to the
		// superclass handler.
		if (v == skipButton) {
			onSkipButtonClicked();
			dismiss();
		} else
			super.onClick(v);
	}

	protected abstract void onSkipButtonClicked();

	@Override
	public void onResume() {
		super.onResume();
		final String screenName = gaScreenName();
		// A null or empty name sends no tracking call.
		if (screenName != null && screenName.length() > 0) {
			SZApp.get().getGA().trackScreen(getActivity(), screenName, this.getClass().getName());
		}
	}

	protected abstract String gaScreenName();

}
