/*
 * Parses media.json into a map from raw page index to that page's items, each built by
 * PdfMediaItem.fromJSON according to its "type". Callers tell items apart by subclass; video,
 * viewable and Brightcove items offer an action or their url. PMI_RECT_AREA_COMPARATOR sorts items
 * by the area of their page rectangle.
 */
package com.obnomex.p4p.pdfmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The rich media of a PDF's pages, from its media.json: an object whose keys are raw page
 * indexes, each with an array of items {"type", "rect": [left, top, right, bottom], "url",
 * "page"}. "url" may name a file in the media folder.
 */
public class PdfMedia {

	/**
	 * Smallest rectangle first, so the innermost item under a tap wins.
	 */
	public static final Comparator<PdfMediaItem> PMI_RECT_AREA_COMPARATOR = new Comparator<PdfMediaItem>() {
		@Override
		public int compare(PdfMediaItem a, PdfMediaItem b) {
			RectF ra = a.getLastOnPageRect(), rb = b.getLastOnPageRect();
			// An item without a usable "rect" keeps an empty RectF of area 0, so it sorts before
			// every item with a real area.
			return Float.compare(ra.width() * ra.height(), rb.width() * rb.height());
		}
	};

	private final HashMap<Integer, List<PdfMediaItem>> mPages = new HashMap<>();

	public static PdfMedia fromJSON(String a_Json, File a_MediaFolder) throws JSONException {
		PdfMedia media = new PdfMedia();
		JSONObject pages = new JSONObject(a_Json);
		for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
			String page = it.next();
			// A page whose value is not an array throws JSONException, which aborts the whole
			// parse rather than skipping that page.
			JSONArray items = pages.getJSONArray(page);
			List<PdfMediaItem> list = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				PdfMediaItem item = PdfMediaItem.fromJSON(items.getJSONObject(i), a_MediaFolder);
				// Items of an unknown type come back null and are dropped, so a page listing only
				// such items maps to an empty list, not to null.
				if (item != null)
					list.add(item);
			}
			// A key that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException, which is not a JSONException.
			media.mPages.put(Integer.valueOf(page), list);
		}
		return media;
	}

	/**
	 * The items of a raw page, or null when it has none.
	 */
	public List<PdfMediaItem> getMediaForPage(int a_RawPageIdx) {
		return mPages.get(a_RawPageIdx);
	}

	public static class PdfMediaItem {
		protected RectF mRect = new RectF();
		protected String mUrl;

		static PdfMediaItem fromJSON(JSONObject a_Item, File a_MediaFolder) {
			PdfMediaItem item;
			switch (a_Item.optString("type")) {
				case "video": item = new PdfVideo(); break;
				case "brightcove": item = new PdfVideoBrightcove(); break;
				case "articleHtml": item = new PdfArticleHtml(); break;
				case "articleJson": item = new PdfArticleJson(); break;
				case "html5": item = new PdfHtml5(); break;
				case "viewable": item = new PdfViewable(); break;
				// The "page" field is the logical page to jump to; when it is missing, optInt
				// gives 0.
				case "page": item = new PdfPage(a_Item.optInt("page")); break;
				case "photo": item = new PdfPhoto(); break;
				case "gallery": item = new PdfGallery(); break;
				case "galleryEmbedded": item = new PdfGalleryEmbedded(); break;
				default: return null;
			}
			JSONArray r = a_Item.optJSONArray("rect");
			// Needs exactly four entries, otherwise the rect stays (0, 0, 0, 0); a non-numeric
			// entry becomes NaN through optDouble.
			if (r != null && r.length() == 4)
				item.mRect.set((float) r.optDouble(0), (float) r.optDouble(1), (float) r.optDouble(2), (float) r.optDouble(3));
			String url = a_Item.optString("url", null);
			if (url != null && !url.contains("://"))
				url = Uri.fromFile(new File(a_MediaFolder, url)).toString();
			item.mUrl = url;
			return item;
		}

		public RectF getLastOnPageRect() {
			return mRect;
		}
	}

	public static class PdfVideo extends PdfMediaItem {
		public void launchVideo(Activity a_Activity, CharSequence a_ChooserTitle) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(mUrl), "video/*");
			a_Activity.startActivity(Intent.createChooser(i, a_ChooserTitle));
		}
	}

	public static class PdfVideoBrightcove extends PdfMediaItem {
		public String getVideoUrl() {
			return mUrl;
		}
	}

	public static class PdfViewable extends PdfMediaItem {
		public void view(Activity a_Activity) {
			a_Activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
		}
	}

	public static class PdfPage extends PdfMediaItem {
		private final int mGotoPageLogicalIdx;

		PdfPage(int a_GotoPageLogicalIdx) {
			mGotoPageLogicalIdx = a_GotoPageLogicalIdx;
		}

		public int getGotoPageLogicalIdx() {
			return mGotoPageLogicalIdx;
		}
	}

	public static class PdfArticleHtml extends PdfMediaItem {
	}

	public static class PdfArticleJson extends PdfMediaItem {
	}

	public static class PdfHtml5 extends PdfMediaItem {
	}

	public static class PdfPhoto extends PdfMediaItem {
	}

	public static class PdfGallery extends PdfMediaItem {
	}

	/**
	 * Extends PdfGallery, so an instanceof PdfGallery check matches embedded galleries too.
	 */
	public static class PdfGalleryEmbedded extends PdfGallery {
	}
}
