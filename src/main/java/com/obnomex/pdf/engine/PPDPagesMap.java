package com.obnomex.pdf.engine;

import com.obnomex.pdf.PdfPPDService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The pages of a per-page download folder, read from its PagesMap.json:
 * {"pages":[{"pageNo":1,"order":0,"file":"1.pdf","width":595,"height":842}, ...]}, in page order.
 * pageNo fills the download URL template, order sorts the downloads, file is the page's PDF in
 * the folder, width and height its size in points.
 */
public class PPDPagesMap {

	protected File mDir;
	protected PPDPage[] mPages;

	public PPDPagesMap(File dir, JSONObject json) throws JSONException {
		mDir = dir;
		JSONArray pages = json.getJSONArray("pages");
		mPages = new PPDPage[pages.length()];
		for (int n = 0; n < mPages.length; n++)
			mPages[n] = new PPDPage(pages.getJSONObject(n));
	}

	public int getPageCount() {
		return mPages.length;
	}

	public PPDPage getPageAt(int n) {
		return mPages[n];
	}

	public PPDPage getPage(int pageNo) {
		for (PPDPage page : mPages)
			if (page.mPageNo == pageNo)
				return page;
		return null;
	}

	public boolean[] getPagesAvailable() {
		boolean[] available = new boolean[mPages.length];
		for (int n = 0; n < mPages.length; n++)
			available[n] = mPages[n].mAvailable;
		return available;
	}

	public class PPDPage {
		protected int mPageNo;
		protected int mOrder;
		protected String mFileName;
		protected float mWidthPt;
		protected float mHeightPt;
		protected volatile boolean mAvailable;

		protected PPDPage(JSONObject json) throws JSONException {
			mPageNo = json.getInt("pageNo");
			mOrder = json.optInt("order", mPageNo);
			mFileName = json.getString("file");
			mWidthPt = (float) json.getDouble("width");
			mHeightPt = (float) json.getDouble("height");
			mAvailable = isPdf(getPdfFile());
		}

		public int getPageNo() {
			return mPageNo;
		}

		public int getOrder() {
			return mOrder;
		}

		public float getWidthPt() {
			return mWidthPt;
		}

		public float getHeightPt() {
			return mHeightPt;
		}

		public File getPdfFile() {
			return new File(mDir, mFileName);
		}

		/**
		 * Moves an unpacked <pageNo>.tmppdf into place, then checks that the page's file is a PDF.
		 */
		public boolean verifyAndPreparePage() {
			File pdf = getPdfFile();
			File tmp = PdfPPDService.getTmpPartPdfFile(mDir, mPageNo);
			if (tmp.exists()) {
				pdf.delete();
				tmp.renameTo(pdf);
			}
			mAvailable = isPdf(pdf);
			return mAvailable;
		}

		protected boolean isPdf(File file) {
			byte[] head = new byte[5];
			try (FileInputStream in = new FileInputStream(file)) {
				return in.read(head) == 5 && new String(head, "US-ASCII").equals("%PDF-");
			} catch (IOException e) {
				return false;
			}
		}
	}
}
