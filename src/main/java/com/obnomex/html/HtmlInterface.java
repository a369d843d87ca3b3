package com.obnomex.html;

import com.obnomex.html.search.HtmlSearchProvider;

import java.lang.ref.WeakReference;

/**
 * Base of the HTML content models: loads an issue's structure and gives the reader its main
 * pager adapter. The reader activity may be null (models built for search).
 */
public abstract class HtmlInterface {

	private final WeakReference<HtmlReaderActivity> mHtmlReaderActivity;

	public HtmlInterface(HtmlReaderActivity a_Activity) {
		mHtmlReaderActivity = new WeakReference<>(a_Activity);
	}

	public HtmlReaderActivity getHtmlReaderActivity() {
		return mHtmlReaderActivity.get();
	}

	/**
	 * Loads the issue's structure; runs off the UI thread. False when it can't be loaded.
	 */
	public abstract boolean performLoadingHtmlIssue();

	public abstract HtmlPagerAdapter getMainAdapter();

	public HtmlSearchProvider getSearchProvider() {
		return null;
	}

	/**
	 * Frees what the model holds; called when the reader finishes.
	 */
	public void release() {
	}
}
