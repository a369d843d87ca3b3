package com.obnomex.pdf.engine;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * A page of the reader's pager: mIdx is its pager position when made, mViewPage the page it shows
 * (null for a custom page without one).
 */
public abstract class PageFragment extends Fragment {

	protected int mIdx;
	protected PdfViewPage mViewPage;

	public PageFragment() {
		super();
	}

	/**
	 * The current position of this fragment's page in pages, or POSITION_NONE when it is gone.
	 */
	public int getPostion(List<PdfViewPage> pages) {
		int position = mViewPage == null ? -1 : pages.indexOf(mViewPage);
		return position < 0 ? PagerAdapter.POSITION_NONE : position;
	}

	public PdfViewPage getViewPage() {
		return mViewPage;
	}

	public boolean onBackPressed() {
		return false;
	}

	public void onSelected(PageFragment previous) {
	}

	public void onDeselected(PageFragment next) {
	}

	public void postInvalidate(int delayMs) {
	}
}
