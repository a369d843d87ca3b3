/*
 * Tests the PDF reader end to end under Robolectric with native graphics, then the PDF engine
 * classes directly. readLinkedPdf starts the app, opens a served PDF link and drives the reader
 * with synthetic touches sent through the window's root view. Rendering is judged by drawing views
 * into bitmaps and counting dark samples. The engine tests write their own PDFs with PDFBox into
 * the cache directory through pdf(), then check landscape page pairing, tile rendering and
 * rectangles, and text search. startApp, waitFor, nextStarted and server come from the base class.
 */
package de.torrera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.HorizontalListView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reading a linked PDF from the app's start, then the PDF engine's rules. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfJobsTest extends AppTest {

	/**
	 * Draws the view at its current size, so it must already be laid out: a zero width or height
	 * makes createBitmap throw. Only every second pixel in each direction is sampled, a quarter of
	 * all pixels. A sample counts when its red is below 100 and its alpha above 200, that is, dark
	 * and nearly opaque.
	 */
	static int darkPixels(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int dark = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (Color.red(b.getPixel(x, y)) < 100 && Color.alpha(b.getPixel(x, y)) > 200)
					dark++;
		return dark;
	}

	/** A finger on the view through the window: down at (x0, y), moved to x1 in steps, up; a tap when x0 == x1. */
	static void touch(View v, float x0, float x1, float y) {
		// The root view takes window coordinates, so the view's offset in the window is added to
		// every x and y.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y, 0));
		// A tap sends no moves. A swipe sends 20 moves 10 ms apart, so going from 800 to 100 moves
		// 35 px per step.
		int n = x0 == x1 ? 0 : 20;
		for (int i = 1; i <= n; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / n, at[1] + y, 0));
		// The up event is stamped 10 ms after the last move, or after the down event for a tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * n + 10, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y, 0));
	}

	static void tap(View v) {
		touch(v, v.getWidth() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/**
	 * Fragments are matched by identity of their view page with the one at the position. Returns
	 * null while no attached fragment holds that page.
	 */
	static PdfView pdfView(PdfActivity a, int position) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof PageFragment && ((PageFragment) f).getViewPage() == a.getViewPage(position))
				return f.getView().findViewById(com.obnomex.p4plib.R.id.pdfView);
		return null;
	}

	/** A link to a PDF in the started app, as the app's links open it; returns the reader it starts (not destroyed: that ends the process). */
	static PdfActivity openLink(MainActivity m, String url) {
		// handleUrl must claim the link, and the intent it starts must name PdfActivity.
		assertTrue(m.handleUrl(url, false));
		Intent i = nextStarted(m);
		assertEquals(PdfActivity.class.getName(), i.getComponent().getClassName());
		// visible() gives the reader a laid-out window, so its views can be drawn and touched.
		return Robolectric.buildActivity(PdfActivity.class, i).setup().visible().get();
	}

	@Test
	public void readLinkedPdf() throws Exception {
		MainActivity m = startApp();
		PdfActivity a = openLink(m, server.getRoot() + "/web/docs/beilage.pdf");
		ViewPager pager = a.findViewById(com.obnomex.p4plib.R.id.pdfViewPager);
		waitFor(() -> a.getViewPage(0) != null && pager.getChildCount() > 0);
		assertEquals(2, a.getViewablePageCount());
		PdfView p1 = pdfView(a, 0);
		waitFor(() -> darkPixels(p1) > 100);

		// A leftward swipe from 80% to 10% of the pager's width turns to the next page.
		touch(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
		PdfView p2 = pdfView(a, 1);
		// The pager counts as settled only when its scroll equals the left edge of page 2's
		// container.
		waitFor(() -> darkPixels(pager.getRootView()) > 0 && a.getCurrRawPageIdx()[0] == 1 && pager.getScrollX() == ((View) p2.getParent()).getLeft());

		// The fit width is taken before zooming. Two taps 100 ms apart on the looper's clock then
		// make a double tap, which must at least double the zoom width.
		int fitWidth = a.getViewPage(1).getFitRect().width(); // double tap near the top, where the text is
		touch(p2, p2.getWidth() / 2f, p2.getWidth() / 2f, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(p2, p2.getWidth() / 2f, p2.getWidth() / 2f, 50);
		waitFor(() -> darkPixels(p2) > 20 && a.getViewPage(1).getZoomRect().width() >= 2 * fitWidth);

		// A single tap in the middle shows the overlay, whose thumbnail strip holds one child per
		// page.
		tap(p2);
		waitFor(a::isOverlayShown);
		HorizontalListView thumbs = a.findViewById(com.obnomex.p4plib.R.id.pdfOverlayThumbsListView);
		waitFor(() -> thumbs.getChildCount() == 2);
		tap(thumbs.getChildAt(0));
		waitFor(() -> a.getCurrRawPageIdx()[0] == 0);

		// the page by e-mail: the mail app gets the rendered page as a content URI it may read
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHandler.STORAGE_PERMISSION);
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
		a.findViewById(com.obnomex.p4plib.R.id.pdfOverlayShareBtn).performClick();
		a.findViewById(com.obnomex.p4plib.R.id.pdfSharePageByEmailBtn).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent mail = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
		Uri page = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals("content", page.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// read() returns -1 on an empty stream, so this shows the page file has at least one byte.
		assertTrue(a.getContentResolver().openInputStream(page).read() >= 0);

		tap(a.findViewById(com.obnomex.p4plib.R.id.pdfOverlaySearchOptionBtn));
		EditText edit = a.findViewById(com.obnomex.p4plib.R.id.pdfSearchEditText);
		ListView list = a.findViewById(com.obnomex.p4plib.R.id.pdfSearchListView);
		waitFor(edit::isShown);
		// "museum" matches page index 1 regardless of case. A missing word is checked through the
		// adapter count, since an empty list has no child views to count.
		edit.setText("museum");
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(1, ((PdfTextSearchController.Hit) list.getAdapter().getItem(0)).mRawPageIdx);
		edit.setText("Fussball");
		waitFor(() -> list.getAdapter().getCount() == 0);
		edit.setText("Museum");
		waitFor(() -> list.getChildCount() == 1);
		tap(list.getChildAt(0));
		waitFor(() -> a.getCurrRawPageIdx()[0] == 1);

		// another PDF while this reader still holds its file: the new reader stays and loads it
		PdfActivity b = openLink(m, server.getRoot() + "/web/docs/beilage.pdf?ausgabe=2");
		waitFor(() -> b.getViewPage(0) != null);
		assertFalse(b.isFinishing());

		// the share page is HTML: downloaded, it fails to load and the reader closes
		PdfActivity html = openLink(m, server.getRoot() + "/web/share/SZ/2026-12-16/beilage.pdf");
		// The link serves HTML instead of a PDF, so loading fails and the reader finishes itself.
		waitFor(html::isFinishing);
	}

	static File pdf(String name, float[][] sizes, String... texts) throws IOException {
		// PDFBox on Android needs its resources loaded before fonts can be used.
		PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Names such as "ppd/1.tmppdf" need their subdirectory.
		f.getParentFile().mkdirs();
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < sizes.length; i++) {
				PDPage p = new PDPage(new PDRectangle(sizes[i][0], sizes[i][1]));
				d.addPage(p);
				if (i >= texts.length)
					continue;
				try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 36);
					cs.newLineAtOffset(40, sizes[i][1] - 100);
					for (String line : texts[i].split("\n")) {
						cs.showText(line);
						// newLineAtOffset is relative to the start of the current line, so each
						// line moves 40 pt down.
						cs.newLineAtOffset(0, -40);
					}
					cs.endText();
				}
			}
			d.save(f);
		}
		return f;
	}

	/**
	 * Page sizes in points. A spread is two A4 widths side by side.
	 */
	static final float[] A4 = { 595, 842 }, SPREAD = { 1190, 842 };

	/** Landscape shows single pages side by side; first, last and spreads stand alone, and logical numbers run on. */
	@Test
	public void doublePagesPair() throws Exception {
		PDFCore core = new PDFCore(pdf("pair.pdf", new float[][] { A4, A4, A4, SPREAD, A4 }).getPath(), 16);
		assertTrue(core.load());
		assertTrue(core.getPage(3).isDoublePage() && core.getPage(2).isSinglePage());
		// The activity is only instantiated to reach pdfProcessPagesForLandscape; it is never
		// taken through its lifecycle.
		List<PdfViewPage> pages = new PdfActivity() {
			List<PdfViewPage> landscape(PdfLib lib) {
				return pdfProcessPagesForLandscape(lib);
			}
		}.landscape(core);
		List<String> raw = new ArrayList<>();
		for (PdfViewPage p : pages)
			raw.add(java.util.Arrays.toString(p.getRawPageIdx()));
		// Page 0 stands alone as the first page, 1 and 2 pair, spread 3 and last page 4 stand
		// alone.
		assertEquals("[[0], [1, 2], [3], [4]]", raw.toString());
		// Raw pages 0 to 2 are logical pages 1 to 3, the spread counts as 4 and 5, so the last
		// page becomes 6.
		assertArrayEquals(new int[] { 4, 5 }, core.getPage(3).getLogicalPageNumber());
		assertArrayEquals(new int[] { 6 }, core.getPage(4).getLogicalPageNumber());

		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ppd");
		dir.mkdirs();
		// The map lists two pages, but only page 1's file is written, as a temporary file.
		assertTrue(pdf("ppd/1.tmppdf", new float[][] { A4 }).exists());
		try (FileOutputStream map = new FileOutputStream(new File(dir, "PagesMap.json"))) {
			map.write(("{\"pages\":[{\"pageNo\":1,\"file\":\"1.pdf\",\"width\":595,\"height\":842},"
					+ "{\"pageNo\":2,\"file\":\"2.pdf\",\"width\":1190,\"height\":842}]}").getBytes());
		}
		PPDCore ppd = new PPDCore(dir);
		assertTrue(ppd.load());
		assertTrue(ppd.getPage(0).isSinglePage() && ppd.getPage(1).isDoublePage());
		// After load the page-1 file is present under the name the map gives.
		assertTrue(new File(dir, "1.pdf").exists());
		Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		// The render arguments are the page, target bitmap, full page width and height, then the
		// tile's x, y, width and height.
		ppd.render(0, b, 100, 141, 0, 0, 50, 50);
		try {
			// Page 2's file was never written, so rendering it throws IOException.
			ppd.render(1, b, 200, 141, 0, 0, 50, 50);
			fail("page 2 is not downloaded");
		} catch (IOException expected) {
		}
		ppd.closeFile(true);
	}

	/** A tile holds exactly its rectangle of the page at the given size; fit and zoom rectangles follow the page's shape. */
	@Test
	public void tileRectangles() throws Exception {
		PDFCore core = new PDFCore(pdf("tile.pdf", new float[][] { A4 }, "Stadtorchester\nRathaussaal").getPath(), 16);
		assertTrue(core.load());
		// 600 px wide at A4's shape is 849 px high: 600 × 842 / 595 = 849.07.
		Bitmap page = Bitmap.createBitmap(600, 849, Bitmap.Config.ARGB_8888);
		core.render(0, page, 600, 849, 0, 0, 600, 849);
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		core.render(0, tile, 600, 849, 20, 60, 256, 256);
		int differ = 0, dark = 0;
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++) {
				// The tile at (20, 60) must match the same pixels of the full render. Fewer than
				// 100 of 65536 may differ. More than 100 dark pixels show the text's first line
				// falls inside the tile.
				if (tile.getPixel(x, y) != page.getPixel(x + 20, y + 60))
					differ++;
				if (Color.red(tile.getPixel(x, y)) < 100)
					dark++;
			}
		assertTrue(dark > 100 && differ < 100);
		core.render(0, tile, 600, 849, 400, 600, 256, 256);
		// Tile pixel (250, 250) maps to page point (650, 850), beyond the 600×849 page, and still
		// comes out white.
		assertEquals(Color.WHITE, tile.getPixel(250, 250));

		PdfRawPage p = core.getPage(0);
		assertEquals(849, p.fitToWidth(600));
		p.setZoom(2f, true);
		assertEquals(new Rect(0, 0, 1200, 1698), p.getZoomRect());
		p.setZoom(0.5f, true);
		// Fitting to a height of 600 gives a width of 600 × 595 / 842 = 423.99, so 424.
		assertEquals(424, p.fitToHeight(600));
		// After the 0.5 zoom and a new fit, the zoom rectangle equals the fit rectangle.
		assertEquals(p.getFitRect(), p.getZoomRect());
		core.closeFile(true);
		// Rendering after closeFile must throw.
		try {
			core.render(0, tile, 600, 849, 0, 0, 256, 256);
			fail("closed");
		} catch (IOException expected) {
		}
	}

	/** One hit per page holding the phrase (any case, across lines), none for a missing word; not a PDF fails to load. */
	@Test
	public void searchResults() throws Exception {
		// "Museum" appears twice on page 1 and once on page 2, yet only one hit comes back per
		// page.
		PDFCore core = new PDFCore(pdf("search.pdf", new float[][] { A4, A4, A4 }, "Konzerte und Theater",
				"Das Museum zeigt\nFotografien. Museum", "Theater im Museum").getPath(), 16);
		assertTrue(core.load());
		assertTrue(core.isSearchAvailable());
		List<PdfTextSearchController.Hit> hits = core.search("MUSEUM", new AtomicBoolean());
		assertEquals(2, hits.size());
		assertEquals(1, hits.get(0).mRawPageIdx);
		assertEquals(2, hits.get(1).mRawPageIdx);
		assertTrue(hits.get(0).mSnippet.contains("Museum"));
		// A double space in the query still matches words split across a line break.
		assertEquals(1, core.search("zeigt  fotografien", new AtomicBoolean()).size());
		assertEquals(0, core.search("Fussball", new AtomicBoolean()).size());
		// With the flag already set, the search returns nothing, although "Theater" is on two
		// pages.
		assertEquals(0, core.search("Theater", new AtomicBoolean(true)).size());
		core.closeFile(true);

		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.pdf");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write("<html>keine PDF</html>".getBytes());
		}
		try {
			new PDFCore(junk.getPath(), 16).load();
			fail("not a PDF");
		} catch (IOException expected) {
		}
	}
}
