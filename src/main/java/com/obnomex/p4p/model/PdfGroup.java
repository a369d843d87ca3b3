/*
 * Models a titled group of document pages built from JSON or from the binary cache. Each page
 * holds a list of PdfDocument entries and keeps only a weak link back to its group. Pages are
 * refined when they are read: getDocuments adds archived documents whose product and publication
 * date fit a page, and getAllPages(true) merges stored documents into copies of matching pages or
 * into synthetic pages, then sorts them newest first. A page's month and year are parsed lazily
 * from its title and drive both the date matching and that sort. The group's product comes from
 * its first document that has one, else from fixed name mappings, and it also seeds the demo
 * document.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfGroup implements P4PCache.P4PCacheable {

	// ================================================================================================================
	// STATIC
	// ================================================================================================================

	public static class PdfGroupPage implements P4PCache.P4PCacheable {

		/**
		 * Documents supplied by the JSON or the cache; getAllDocs hands out this live list, while
		 * getDocuments returns a merged copy.
		 */
		protected List<PdfDocument> mDocuments = new ArrayList<PdfDocument>();

		private String title;
		private String pageId;
		private String url;
		/**
		 * Weak, so a page does not keep its group alive; getParent returns null once the group is
		 * collected, and equals then treats the page as unequal to every PdfGroupPage, itself
		 * included.
		 */
		private WeakReference<PdfGroup> parentRef;

		/**
		 * Zero-based Calendar month and full year parsed from the title; -1 means not parsed or
		 * not present, and month stays -1 for a year-only title.
		 */
		private int month = -1;
		private int year = -1;
		/**
		 * Memo for getName; it holds the title itself when the title is not a month-year title.
		 */
		private String cachedName = null;

		/**
		 * Shared by all pages and by PdfGroup.getAllPages; titles are parsed as German, so "März
		 * 2020" gives month 2 and year 2020.
		 */
		private static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.GERMAN);
		private static SimpleDateFormat shortMonthFormat = new SimpleDateFormat("MMM yy", Locale.GERMAN);
		private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.GERMAN);

		// ================================================================================================
		// PUBLIC
		// ================================================================================================

		public static PdfGroupPage fromJSON(JSONObject dict, PdfGroup parent) throws JSONException {
			// Any failure, including a missing "title" or a null dict, is swallowed and yields
			// null, which both callers treat as a page to skip.
			try {

				PdfGroupPage result = new PdfGroupPage(parent);

				result.title = dict.getString("title");
				result.url = dict.optString("href");
				result.pageId = dict.optString("id");

				// Documents listed inline win; only when "issues" is absent and the cache is
				// loaded are they looked up in the cached issues model, using a page that already
				// carries its parent, title, url and id.
				JSONArray issues = dict.optJSONArray("issues");
				if (issues != null) {
					for (int i = 0; i < issues.length(); i++) {
						PdfDocument rq = PdfDocument.fromJSON(issues.optJSONObject(i));
						if (rq != null) {
							result.mDocuments.add(rq);
						}
					}
				}
				else if (P4PCache.get().isLoaded()) {
					List<PdfDocument> ps = P4PCache.get().getIssuesModel().findDocuments(result);
					if (ps != null) {
						for (PdfDocument doc : ps) {
							result.mDocuments.add(doc);
						}
					}
				}

				return result;

			} catch (Throwable e) {
			}

			return null;
		}

		/**
		 * True only when the document's downloaded package has the named stylesheet in its css
		 * folder; a missing package or any error counts as false.
		 */
		private boolean hasSportCss(final PdfDocument doc) {
			if (doc == null) return false;

			try {
				final DownloadPackage issuePackage = App.get().getIssuePackage(doc);
				if (issuePackage == null) return false;

				final File cssDir = new File(issuePackage.getDir(), "css");
				final File css = new File(cssDir, "ipad-sport-am-wochenende.css");
				if (css.exists()) return true;
			} catch (Throwable th) {
			}

			return false;
		}

		/**
		 * First the document's product must fit the parent group, then its publication year must
		 * equal the title year and, for a month-year title, its month too. An "SA" document fits a
		 * group whose name contains "sport" when hasSportCss finds the stylesheet, otherwise one
		 * whose name contains "sonderausgaben"; products not checked here pass this stage.
		 */
		private boolean matchesProductAndDate(final PdfDocument doc) {
			if (doc == null) return false;

			try {
				final String docProduct = doc.getProduct();
				final String parentProduct = this.getParent().getProduct();
				final String parentName = this.getParent().getName();

				if (docProduct == null) return false;
				if (docProduct.equalsIgnoreCase("SZ") && !parentProduct.equalsIgnoreCase("SZ")) return false;
				if (docProduct.equalsIgnoreCase("SZM") && !parentProduct.equalsIgnoreCase("SZM")) return false;
				if (docProduct.equalsIgnoreCase("SPO") && !parentName.toLowerCase().contains("sport")) return false;
				if (docProduct.equalsIgnoreCase("SA") && hasSportCss(doc) && !parentName.toLowerCase().contains("sport")) return false;
				if (docProduct.equalsIgnoreCase("SA") && !hasSportCss(doc) && !parentName.toLowerCase().contains("sonderausgaben")) return false;
			} catch (Throwable th) {
				// A page whose parent was collected throws above and lands here, so it matches no
				// document.
				return false;
			}

			parseTitleDate();

			// A title that parses as neither month-year nor year, such as free text, never
			// matches.
			if (month == -1 && year == -1) return false;

			try {
				final Calendar c = Calendar.getInstance();
				c.setTime(doc.getPublicationDate());
				if (c.get(Calendar.YEAR) != year) return false;
				// Year-only page: any month of that year fits, e.g. title "2019" accepts a
				// document published in July 2019.
				if (month == -1) return true;
				if (c.get(Calendar.MONTH) == month) return true;

			} catch (Throwable th) {
				return false;
			}

			return false;
		}

		private void parseTitleDate() {
			// After a successful parse month or year is no longer -1, so later calls return at
			// once; a failed parse is retried on every call.
			if (month == -1 && year == -1 && title != null) {
				// try to parse title date

				try {
					final Date d = monthYearFormat.parse(title);
					if (d != null) {

						final Calendar c = Calendar.getInstance();
						c.setTime(d);

						month = c.get(Calendar.MONTH);
						year = c.get(Calendar.YEAR);
					}
				} catch (Throwable ignored) {}

				// The month-year parse succeeded, so the year-only attempt must not overwrite it.
				if (month != -1 || year != -1) return;

				// Fallback for a title that is just a year: "2019" gives year 2019 with month left
				// at -1.
				try {
					final Date d = yearFormat.parse(title);
					if (d != null) {

						final Calendar c = Calendar.getInstance();
						c.setTime(d);

						month = -1;
						year = c.get(Calendar.YEAR);
					}
				} catch (Throwable ignored) {}
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof PdfGroupPage) {
				PdfGroupPage pdf = (PdfGroupPage) o;
				// Two pages are equal when their parents are equal (same group name) and their
				// page ids are equal or both null.
				if (this.getParent() != null && pdf.getParent() != null && this.getParent().equals(pdf.getParent())) {

					if (pdf.pageId == null && pageId == null) {
						return true;
					}
					else if (pdf.pageId == null && pageId != null) {
						return false;
					}
					else if (pdf.pageId != null && pageId == null) {
						return false;
					}
					else if (pdf.pageId.equals(pageId)) {
						return true;
					}

				}
				return false;
			}
			else
				return super.equals(o);
		}

		public List<PdfDocument> getAllDocs() {
			return mDocuments;
		}

		/**
		 * Returns a new list: the page's own documents plus archived documents for which
		 * App.get().abo().hasDocAccess is true, that are not yet listed and that
		 * matchesProductAndDate accepts, sorted with PdfDocument.COMPARATOR; the page itself is
		 * left unchanged.
		 */
		public List<PdfDocument> getDocuments() {
			List<PdfDocument> result = new ArrayList<>();
			result.addAll(this.mDocuments);

			List<PdfDocument> archived = App.get().archive().getArchivedDocuments();
			for (PdfDocument doc : archived) {
				if (!App.get().abo().hasDocAccess(doc)) continue;
				if (result.contains(doc)) continue;
				if (!matchesProductAndDate(doc)) continue;
				result.add(doc);
			}

			Collections.sort(result, PdfDocument.COMPARATOR);

			return result;
		}

		/**
		 * A month-year title becomes the short German month plus a two-digit year with any dot
		 * removed; any other title, or null, is returned as it is.
		 */
		public String getName() {
			if (cachedName != null) return cachedName;
			if (title != null) {
				try {

					Date date = monthYearFormat.parse(title);
					if (date != null) {
						return cachedName = shortMonthFormat.format(date).replace(".", "");
					}

				} catch (Throwable ignored) {}
			}

			return cachedName = title;
		}

		public PdfGroup getParent() {
			return parentRef != null ? parentRef.get() : null;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public int hashCode() {
			// Equal pages share page id and parent name, so this sum stays consistent with equals;
			// the constant only offsets the result.
			int value = 0;
			if (pageId != null) value += pageId.hashCode();
			PdfGroup parent = getParent();
			if (parent != null && parent.getName() != null) value += parent.getName().hashCode();

			return 74000 + value;
		}

		@Override
		public void p4pCacheDeserialize(DataInput in) throws Throwable {

			// Only version 1 is readable; any other value throws P4PCache.CACHED_OLD_STRUCTURE_EX.
			int version = in.readInt();
			if (version != 1) throw P4PCache.CACHED_OLD_STRUCTURE_EX;

			// Field order must mirror p4pCacheSerialize: title, page id, url, then the document
			// count and each document. Parsed month, year and the cached name are not stored and
			// are rebuilt lazily.
			this.title = in.readUTF();
			this.pageId = in.readUTF();
			this.url = in.readUTF();

			mDocuments.clear();
			int docsCount = in.readInt();
			for (int i = 0; i < docsCount; i++) {
				PdfDocument pdf = new PdfDocument();
				pdf.p4pCacheDeserialize(in);
				mDocuments.add(pdf);
			}
		}

		@Override
		public void p4pCacheSerialize(DataOutput out) throws Throwable {

			// This version and the check in p4pCacheDeserialize must change together whenever the
			// written layout changes.
			out.writeInt(1);
			out.writeUTF(title);
			out.writeUTF(pageId);
			out.writeUTF(url);

			out.writeInt(mDocuments.size());
			for (PdfDocument doc : mDocuments) {
				doc.p4pCacheSerialize(out);
			}
		}

		@Override
		public String toString() {
			if (IssuesModel.DBG)
				return "<PdfGroupPage mPageId=" + pageId + "; parent=" + getParent() + "; url=" + url + "; object=" + super.toString() + ">";
			else
				return super.toString();
		}

		// ================================================================================================
		// INTERNAL
		// ================================================================================================

		private PdfGroupPage(PdfGroup parent) {
			if (parent != null) {
				this.parentRef = new WeakReference<>(parent);
			}
		}

		/**
		 * Used when a stored document is merged into an existing page: the documents are copied
		 * into this page's own list, so adding to the copy leaves the original page untouched, and
		 * parsed month and year carry over.
		 */
		private PdfGroupPage(PdfGroupPage page) {
			if (page != null) {
				if (page.getParent() != null) {
					this.parentRef = new WeakReference<>(page.getParent());
				}
			}

			this.title = page.title;
			this.pageId = page.pageId;
			this.url = page.url;
			if (page.mDocuments != null && page.mDocuments.size() > 0) {
				this.mDocuments.addAll(page.mDocuments);
			}
			this.month = page.month;
			this.year = page.year;
		}
	}

	// ================================================================================================================
	// PUBLIC
	// ================================================================================================================

	public static PdfGroup fromJSON(JSONObject dict) throws JSONException {
		// The current page is added first, so getCurrentPage finds it at index 0, followed by
		// "previousPages"; pages that fail to parse are dropped, while a missing group "title" or
		// any other error makes the whole group null.
		try {
			PdfGroup group = new PdfGroup();
			group.name = dict.getString("title");

			PdfGroupPage current = PdfGroupPage.fromJSON(dict.optJSONObject("currentPage"), group);
			if (current != null) {
				group.pages.add(current);
			}

			JSONArray olds = dict.optJSONArray("previousPages");
			if (olds != null) {
				for (int i = 0; i < olds.length(); i++) {
					PdfGroupPage pg = PdfGroupPage.fromJSON(olds.optJSONObject(i), group);
					if (pg != null) {
						group.pages.add(pg);
					}
				}
			}

			// Runs after the pages are added because getProduct looks at their documents first.
			final String product = group.getProduct();
			if (product != null) {
				group.demoDocument = new PdfDemoDocument(product);
			}

			return group;
		} catch (Throwable e) {
			return null;
		}
	}

	// ================================================================================================================
	// INSTANCE
	// ================================================================================================================
	private List<PdfGroupPage> pages = new ArrayList<>();
	/**
	 * Not serialized; rebuilt from getProduct after JSON parsing and after cache deserialization.
	 */
	private PdfDemoDocument demoDocument = null;
	private String name;

	// ================================================================================================================
	// PUBLIC
	// ================================================================================================================

	public boolean containsDocument(PdfDocument doc) {
		// Looks only at the documents held by the group's own pages and at the demo document, not
		// at archived or stored documents.
		if (doc == null) return false;

		List<PdfGroupPage> list = getAllPages();
		for (PdfGroupPage page : list) {
			List<PdfDocument> docs = page.getAllDocs();
			for (PdfDocument pdf : docs) {
				if (pdf.equals(doc)) {
					return true;
				}
			}
		}

		return demoDocument != null && doc.equals(demoDocument);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PdfGroup) {
			PdfGroup pdf = (PdfGroup) o;
			// Groups are identified by name alone; two groups with null names are not equal.
			if (pdf.name != null && name != null && pdf.name.equals(name)) {
				return true;
			}
			return false;
		}
		else
			return super.equals(o);
	}

	public List<PdfDocument> getAllDocs() {
		return getAllDocs(true, false);
	}

	/**
	 * Builds a new list from the pages and, when includeStored is set, files each stored document
	 * of this group's product into a page by date: month-year titles for product "SZ", year titles
	 * otherwise. For example, an "SZ" document published in March 2020 looks for a page titled
	 * "März 2020".
	 */
	public List<PdfGroupPage> getAllPages(boolean includeStored) {
		List<PdfGroupPage> result = new ArrayList<>();
		if (pages != null) {
			result.addAll(pages);
		}

		if (includeStored && App.get().archive() != null) {
			List<PdfDocument> storedDocuments = App.get().archive().getStoredDocuments();
			if (storedDocuments != null) {
				Map<String, List<PdfDocument>> sortedBytDate = new HashMap<>();

				boolean wasSomethingAdded = false;

				for (PdfDocument doc : storedDocuments) {
					// The comparison ignores case; a stored document without a product is skipped.
					if (doc.getProduct() != null && doc.getProduct().equalsIgnoreCase(this.getProduct())) {
						try {
							String dateString = null;
							if (doc.getProduct().equalsIgnoreCase("SZ")) {
								dateString = PdfGroupPage.monthYearFormat.format(doc.getPublicationDate());
							}
							else {
								dateString = PdfGroupPage.yearFormat.format(doc.getPublicationDate());
							}

							boolean docAdded = false;
							for (int i = 0; i < result.size(); i++) {
								PdfGroupPage page = result.get(i);
								// Only the first page whose title equals the date string is used;
								// the document counts as placed even when it is already on that
								// page or fails matchesProductAndDate, so no synthetic page is
								// made for it.
								if (!dateString.equalsIgnoreCase(page.title)) continue;

								docAdded = true;
								if (!page.getAllDocs().contains(doc) && page.matchesProductAndDate(doc)) {
									// The page is replaced by a copy with the document added, so
									// the group's own page keeps its original documents; the copy
									// goes to the end of the list and the later sort reorders it
									// by date.
									PdfGroupPage newPage = new PdfGroupPage(page);
									newPage.getAllDocs().add(doc);

									result.remove(i);
									result.add(newPage);

									wasSomethingAdded = true;
								}
								break;
							}

							if (!docAdded) {
								// No page has this title yet, so a synthetic page with id
								// "fake_page_" plus the date string holds the document; later
								// stored documents with the same date string join it through the
								// loop above.
								PdfGroupPage newPage = new PdfGroupPage(this);
								newPage.title = dateString;
								newPage.pageId = "fake_page_" + dateString;
								newPage.mDocuments.add(doc);
								result.add(newPage);

								wasSomethingAdded = true;
							}

						} catch (Throwable th) {
						}
					}
				}

				if (wasSomethingAdded) {
					// Sorts only when something changed, newest first: higher year first and,
					// within a year, higher month first, with a year-only page (month -1) after
					// that year's month pages; pages for 2021, "März 2020" and 2020 end up in that
					// order. parseTitleDate is called here because synthetic pages have never
					// parsed their titles.
					Collections.sort(result, new Comparator<PdfGroupPage>() {
						@Override
						public int compare(PdfGroupPage greater, PdfGroupPage smaller) {
							smaller.parseTitleDate();
							greater.parseTitleDate();

							return (greater.year == smaller.year) ? smaller.month - greater.month : smaller.year - greater.year;
						}
					});
				}
			}
		}

		return result;
	}

	public PdfGroupPage getCurrentPage() {
		// The first page is the JSON "currentPage" when it parsed, otherwise the first previous
		// page; cache loading keeps the same order.
		if (pages.size() > 0) {
			return pages.get(0);
		}
		return null;
	}

	public PdfDemoDocument getDemoDocument() {
		return demoDocument;
	}

	public String getName() {
		return name;
	}

	/**
	 * returns the product of the first page document that has one, else a product derived from the group name
	 * (SZ, SZM, SA, SPO), else the group name
	 */
	public String getProduct() {

		if (pages != null) {
			for (PdfGroupPage p : pages) {
				for (PdfDocument doc : p.mDocuments) {
					if (doc.getProduct() != null) return doc.getProduct();
				}
			}
		}

		if (name != null && name.equalsIgnoreCase("S\u00fcddeutsche Zeitung")) {
			return "SZ";
		}
		else if (name != null && name.equalsIgnoreCase("SZ Magazin")) {
			return "SZM";
		}
		else if (name != null && name.equalsIgnoreCase("Sonderausgaben")) {
			return "SA";
		}
		else if (name != null && name.equalsIgnoreCase("Sport am Wochenende")) {
			return "SPO";
		}
		else {
			return name;
		}
	}

	// ================================================================================================================
	// Caching

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		// Pages get this group as parent before they are read, and the demo document is rebuilt
		// afterwards from the loaded documents.
		int version = in.readInt();
		if (version != 1) throw P4PCache.CACHED_OLD_STRUCTURE_EX;

		this.name = in.readUTF();
		pages.clear();
		int pagesCount = in.readInt();
		for (int i = 0; i < pagesCount; i++) {
			PdfGroupPage page = new PdfGroupPage(this);
			page.p4pCacheDeserialize(in);
			pages.add(page);
		}

		final String product = getProduct();
		if (product != null) {
			this.demoDocument = new PdfDemoDocument(product);
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws Throwable {
		out.writeInt(1);

		// Only the name and the pages are written; the demo document is derived again on load.
		out.writeUTF(name);

		out.writeInt(pages.size());
		for (PdfGroupPage page : pages) {
			page.p4pCacheSerialize(out);
		}
	}

	@Override
	public String toString() {
		if (IssuesModel.DBG)
			return "<PdfGroup mName=" + name + "; product=" + getProduct() + "; object=" + super.toString() + ">";
		else
			return super.toString();
	}

	/**
	 * Page documents come first, then the demo document, then stored documents of the same product
	 * that are not listed yet; getAllDocs() includes the demo document but not stored ones.
	 */
	public List<PdfDocument> getAllDocs(final boolean includeDemo, final boolean includeStored) {
		List<PdfDocument> result = new ArrayList<PdfDocument>();

		for (PdfGroupPage page : pages) {
			result.addAll(page.getAllDocs());
		}

		if (includeDemo && demoDocument != null) {
			result.add(demoDocument);
		}

		if (includeStored && App.get().archive() != null) {
			List<PdfDocument> storedDocuments = App.get().archive().getStoredDocuments();
			if (storedDocuments != null) {
				for (PdfDocument doc : storedDocuments) {
					if (doc.getProduct().equalsIgnoreCase(this.getProduct())) {
						if (!result.contains(doc)) {
							result.add(doc);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the live page list, so changes made by callers alter the group itself.
	 */
	public List<PdfGroupPage> getAllPages() {
		return pages;
	}

}
