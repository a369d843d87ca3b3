package com.obnomex.pdf;

import java.io.File;

/**
 * Told on the render thread when a page rendered into a file has been written.
 */
public interface PdfTileFileListener {

	void onPdfTileFileReady(File file, int width, int height);
}
