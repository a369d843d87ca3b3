/*
 * Lets callers show and hide a blocking progress dialog.
 */
package com.obnomex.util.gui;

public interface ProgressDialogProvider {
	void showBlockingProgressDialog();

	void hideBlockingProgressDialog();
}
