/*
 * Finds the raw pages of a phrase in a JSON word index kept beside the PDF, which is parsed on the
 * first search and reused. Each word selects its pages, the sets are intersected, and each
 * remaining page becomes one hit, in ascending order.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Search through a word index made by the server and shipped next to the PDF, WORD_INDEX_FILE:
 * {"<word in lower case>": [rawPageIdx, ...], ...}. A phrase is found on the pages holding all its
 * words.
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchController.Provider {

	public static final String WORD_INDEX_FILE = "wordindex.json";

	protected File mIndexFile;
	protected PdfLib mPdfLib;
	protected JSONObject mIndex;

	public PdfServerWordIndexSearchProvider(File pdfDir, PdfLib lib) {
		mIndexFile = new File(pdfDir, WORD_INDEX_FILE);
		mPdfLib = lib;
	}

	@Override
	public boolean isSearchAvailable() {
		return mIndexFile.isFile();
	}

	@Override
	public List<PdfTextSearchController.Hit> search(String phrase, AtomicBoolean cancelled) throws Exception {
		if (mIndex == null)
			mIndex = new JSONObject(TextUtils.loadTextFile(mIndexFile));
		TreeSet<Integer> pages = null;
		// Words are runs of letters and digits, lower-cased like the index keys; the empty token
		// that a leading separator produces is skipped.
		for (String word : phrase.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) {
			if (word.length() == 0)
				continue;
			TreeSet<Integer> wordPages = new TreeSet<Integer>();
			JSONArray found = mIndex.optJSONArray(word);
			for (int n = 0; found != null && n < found.length(); n++)
				if (found.getInt(n) >= 0 && found.getInt(n) < mPdfLib.getPageCount())
					wordPages.add(found.getInt(n));
			// Intersection: rot [2,5,9] and wein [5,9,12] leave {5,9}; indexes outside the page
			// range were already dropped above.
			if (pages == null)
				pages = wordPages;
			else
				pages.retainAll(wordPages);
		}
		List<PdfTextSearchController.Hit> hits = new ArrayList<PdfTextSearchController.Hit>();
		// Still null when the phrase had no words, so there are no hits.
		if (pages != null)
			for (int rawPageIdx : pages)
				hits.add(new PdfTextSearchController.Hit(rawPageIdx, phrase));
		return hits;
	}
}
