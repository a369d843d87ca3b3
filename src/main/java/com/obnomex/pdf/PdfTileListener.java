package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Told on the render or disk thread when a tile (or a fragment of a compound tile) is ready.
 */
public interface PdfTileListener {

	void onTileAvailable(PdfTileManager.Tile tile, boolean isFullPage);
}
