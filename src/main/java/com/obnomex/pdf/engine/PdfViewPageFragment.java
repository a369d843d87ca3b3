/*
 * Hosts one PdfView for the view page at position mIdx and serves as its delegate. Most queries
 * (tile manager, media, overlay, orientation, zoom flag, media clicks) are passed on to the
 * activity returned by PdfReaderActivity.get(). On creation, selection and deselection it tells
 * the view whether to reset, based on this page's position relative to the current or the other
 * page. Methods that touch pdfView check it for null, since it is set only in onCreateView.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfViewDelegate, PdfTileListener {

	PdfView pdfView;
	PdfMedia pdfMedia;

	public PdfViewPageFragment() {
		super();
	}

	@Override
	public PdfViewPage getCurrentPage() {
		return PdfReaderActivity.get().getCurrentViewPage();
	}

	@Override
	public List<PdfMedia.PdfMediaItem> getMediaForPage(int idx) {
		// The media object is fetched lazily and cached; null is returned while the activity has
		// none.
		if (pdfMedia == null) {
			pdfMedia = PdfReaderActivity.get().getPdfMedia();
		}
		return pdfMedia == null ? null : pdfMedia.getMediaForPage(idx);
	}

	@Override
	public PdfViewPage getPage() {
		PdfViewPage page = PdfReaderActivity.get().getViewPage(mIdx);
		// Custom pages are reported as null, so callers get only pages backed by raw pages.
		if (page.isCustomPage()) return null;
		return page;
	}

	@Override
	public PdfTileManager getTileManager() {
		return PdfReaderActivity.get().getTileManager();
	}

	@Override
	public boolean getWidth50zoomFlag() {
		if (PdfReaderActivity.get().isPortrait()) {

			return PdfReaderActivity.get().getPdfPortrait50Zoom();
		} else {
			return PdfReaderActivity.get().getPdfLandscape50Zoom();
		}
	}

	@Override
	public boolean handlePdfMediaClick(List<PdfMedia.PdfMediaItem> in) {
		return PdfReaderActivity.get().onPdfMediaClick(in);
	}

	@Override
	public void hideOverlay() {
		PdfReaderActivity.get().hideOverlayFromClick();
	}

	public void initCutFreeShapeMode() {
		if (pdfView != null) {
			pdfView.startFreeCut();
		}
	}

	public void initCutRectMode() {
		if (pdfView != null) {
			pdfView.startRectCut();
		}
	}

	@Override
	public boolean isCurrentPage() {
		PdfReaderActivity activity = PdfReaderActivity.get();
		if (activity == null) {
			return false;
		}

		// This is an identity comparison with the page captured in the constructor; it is false
		// when no activity exists.
		return PdfReaderActivity.get().getCurrentViewPage() == mViewPage;
	}

	public boolean isCutModeActive() {

		if (pdfView != null) {
			return pdfView.isCutModeActive();
		}

		return false;
	}

	@Override
	public boolean isOverlayShown() {
		return PdfReaderActivity.get().isOverlayShown();
	}

	@Override
	public boolean isPortrait() {
		return PdfReaderActivity.get().isPortrait();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getPage();
	}

	@Override
	public boolean onBackPressed() {
		if (pdfView != null) {
			return pdfView.onBackPressed();
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.pdf_page_fragment, container, false);
		pdfView = (PdfView) ret.findViewById(R.id.pdfView);
		pdfView.setDelegate(this);

		PdfViewPage otherPage = getCurrentPage();

		// The view resets when the current page comes before this one or this one is current.
		final boolean shouldReset =
				otherPage.isBefore(getPage()) ||
						isCurrentPage();
		pdfView.setShouldReset(shouldReset);
		return ret;
	}

	@Override
	public void onDeselected(PageFragment other) {
		if (pdfView != null) {
			// The view resets only when this fragment's index is above the other's.
			pdfView.setShouldReset(this.mIdx > other.mIdx);
			pdfView.postInvalidate();
		}
	}

	@Override
	public void onSelected(PageFragment other) {
		if (pdfView != null) {
			pdfView.setShouldReset(this.mIdx > other.mIdx);
			pdfView.postInvalidate();
			// The view is invalidated now and again after 1000 ms.
			pdfView.postInvalidateDelayed(1000);
			pdfView.setupCutOptBtns();
		}
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean isMainThread) {
	}


	@Override
	public void postInvalidate(int duration) {
		if (pdfView != null) {
			pdfView.postInvalidateDelayed(duration);
		}
	}

	@Override
	public void showOverlay() {
		PdfReaderActivity.get().showOverlayFromClick();
	}


	public PdfViewPageFragment(int pos) {
		super();
		// mIdx must be set before getPage, which reads it; mViewPage ends up null for a custom
		// page.
		this.mIdx = pos;
		pdfMedia = PdfReaderActivity.get().getPdfMedia();
		mViewPage = getPage();
	}
}
