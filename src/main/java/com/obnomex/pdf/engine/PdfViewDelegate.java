/*
 * Callback interface through which the view side reaches its host: tile manager, media items per
 * raw page and their click handling, overlay visibility, current page, orientation and a zoom
 * flag.
 */
package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.List;

public interface PdfViewDelegate {

	public PdfTileManager getTileManager();
	public boolean getWidth50zoomFlag();
	public List<PdfMedia.PdfMediaItem> getMediaForPage(int idx);
	public boolean handlePdfMediaClick(List<PdfMedia.PdfMediaItem> in);
	public boolean isOverlayShown();
	public void hideOverlay();
	public void showOverlay();
	public PdfViewPage getPage();
	public PdfViewPage getCurrentPage();
	public boolean isCurrentPage();
	public boolean isPortrait();

}
