/*
 * Models one saved article built from JSON. It matches other bookmark items by id, by issue and
 * path, and it finds the article's files. Lookups run through App: the bookmark's own download
 * package is tried first, then the package of the issue the article belongs to, then a server URL
 * built from product, issue, document version and path. Several fields can hold the literal text
 * "null" from JSON, and the getters treat that text as absent. equals also accepts
 * SZBookmarkableItem, so a saved bookmark can be recognised from the item it was made from.
 */
package de.torrera.model.bookmarks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;
import de.torrera.reader.BaseHtmlInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SZBookmarkItem implements BookmarkItem, SZHtmlItem {

	/**
	 * Sorts newest first, because it compares rhs to lhs: an item released later comes ahead of an
	 * earlier one. When one date is missing, the dated item returns 1 and so sorts after the
	 * undated one. Two missing dates count as equal.
	 */
	public static Comparator<SZBookmarkItem> DATE_COMPARATOR = new Comparator<SZBookmarkItem>() {
		@Override
		public int compare(SZBookmarkItem lhs, SZBookmarkItem rhs) {
			Date dLhs = lhs.getReleaseDate();
			Date dRhs = rhs.getReleaseDate();
			
			if(dLhs == null || dRhs == null) {
				if(dLhs != null)
					return 1;
				if(dRhs != null)
					return -1;
				return 0;
			}
			
			return dRhs.compareTo(dLhs);
		}
	};
	
	/**
	 * org.json's optString gives "" for a missing key and the text "null" for an explicit JSON
	 * null. Only pageId is turned back into a real null here; the other fields keep "null", which
	 * the getters filter out.
	 */
	public SZBookmarkItem(JSONObject data) {
		issueId = data.optString("issueId");
		productId = data.optString("productId"); 
		structure = data.optString("issueStructure"); 
		myArticleId = data.optString("myArticleId");
		contentPath = data.optString("path");
		pageId = data.optString("pageId");

		articleId = data.optString("articleId");
		title = data.optString("title");
		
		overline = data.optString("overline");
		section = data.optString("section");

		publicationDate = data.optString("publicationDate");
		
		teaserUrl = data.optString("teaserUrl");
		
		if(pageId != null && pageId.equals("null")) 
			pageId = null;
	}
	
	private String issueId;
	private String productId; 
	private String structure; 
	private String myArticleId;
	private String contentPath;
	private String pageId;
	private String articleId; // can be null
	private String title; // can be null
	private String overline; //can be null
	private String section;
	private String publicationDate;
	private String teaserUrl; // can be null
	
	@Override
	public JSONObject toJSONObject() {
		// Keys are written only for non-null fields, under the same names the constructor reads,
		// so the output can be fed back into the constructor. Any failure yields null, not a
		// partial object.
		try {
			JSONObject jobj = new JSONObject();
			
			if(issueId != null) jobj.put("issueId", issueId);
			if(productId != null) jobj.put("productId", productId);
			if(structure != null) jobj.put("issueStructure", structure);
			if(myArticleId != null) jobj.put("myArticleId", myArticleId);
			if(contentPath != null) jobj.put("path", contentPath);
			if(pageId != null) jobj.put("pageId", pageId);
			if(articleId != null) jobj.put("articleId", articleId);
			if(title != null) jobj.put("title", title);
			if(overline != null) jobj.put("overline", overline);
			if(section != null) jobj.put("section", section);
			if(publicationDate != null) jobj.put("publicationDate", publicationDate);
			if(teaserUrl != null) jobj.put("teaserUrl", teaserUrl);
			
			return jobj;
		} catch (Throwable ex) {}
		
		return null;
	}
	
	@Override
	public JSONObject toServerJSONObject() {
		return toJSONObject();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof SZBookmarkItem) {
			SZBookmarkItem item = (SZBookmarkItem)o;
			
			if(item.myArticleId != null && item.myArticleId.length() > 0) {
				if(myArticleId != null && myArticleId.length() > 0) {
					if(item.myArticleId.equals(myArticleId)) 
						return true;
				}
			}
			
			if(item.articleId != null) {
				if(articleId != null && articleId.length() > 0) {
					if(item.articleId.equals(this.articleId) && item.pageId != null && pageId != null 
							&& pageId.length() > 0 && item.pageId.equals(pageId) && item.issueId.equals(issueId)) {
						return true;
					}
				}
			}
			
			if(item.getContentPath() != null) {
				if(contentPath != null && contentPath.length() > 0) {
					if(item.getContentPath().endsWith(contentPath) && item.issueId.equals(issueId)) {
						return true;
					}
				}
			}
		} else if(o instanceof SZBookmarkableItem) {
			SZBookmarkableItem item = (SZBookmarkableItem)o;
			
			if(contentPath != null && contentPath.length() > 0
					&& item.getContentPath().endsWith(this.contentPath) && item.getIssueId().equals(issueId)) {
				/*
				 * Treffer!
				 */
				return true;
			}

			if(item.getArticleId() != null && articleId != null) {
				if(item.getArticleId().equals(this.articleId) && item.getIssueId().equals(issueId)) {
					/*
					 * Treffer!
					 */
					return true;
				}
			}
		}
		
		return super.equals(o);
	} 
	
	@Override
	public SZHtmlItem findItemWithUrl(String url) {
		// A leading "/" is added so the suffix test matches at a path boundary: "a/b.html" becomes
		// "/a/b.html" and matches ".../x/a/b.html" but not ".../xa/b.html". isCustomView is always
		// false here, so only the suffix test decides.
		String path = getContentPath();
		
		if(path != null) {
			if(!path.startsWith("/"))
				path = "/" + path;
			
			if(!isCustomView()) {
				if(url.endsWith(path)) {
					return this;
				}
			}
		}

		return null;
	}
	
	/**
	 * Falls back to the first path segment starting with "article_" and returns the rest of it,
	 * e.g. "issue/article_123/index.html" gives "123".
	 */
	public String getArticleId() {
		// Wenn ArticleId gesetzt ist: Verwenden!
		if(articleId != null && articleId.length() > 0)
			return articleId;
		
		// Notfalls: direkt aus dem Pfad extrahieren...
		if(contentPath != null) {
			String[] comp = contentPath.split("/");
			
			for(String c:comp) {
				if(c.startsWith("article_")) {
					return c.substring("article_".length());
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Looks for "artikel.txt" and then "article.txt" in the package root, and after that beside
	 * the content file. Each line read gets a trailing "\n". Read errors are swallowed, so the
	 * text read up to the error is returned. Returns null if there is no package or none of those
	 * files exists.
	 */
	public String getArticleText() {
		BookmarkPackage pkg = App.get().getBookmarkPackage(this);
		
		if(pkg != null) {
			/*
			 * Einfach überall mal nachgucken...
			 */
			File file = new File(pkg.getDir(), "artikel.txt");
			
			if(!file.exists()) {
				file = new File(pkg.getDir(), "article.txt");
			}
			
			if(!file.exists()) {
				File pathFile = new File(pkg.getDir(), contentPath);
				
				if(pathFile.exists()) {
					File parent = pathFile.getParentFile();
					
					if(parent.exists()) {
						file = new File(parent, "artikel.txt");
						
						if(!file.exists()) {
							file = new File(parent, "article.txt");
						}
					}					
				}
			}
						
			if(file.exists()) {
				StringBuilder builder = new StringBuilder();
				
				FileInputStream is = null;
				BufferedReader reader = null;
				
				try {
					is = new FileInputStream(file);
					reader = new BufferedReader(new InputStreamReader(is));
					
					String line = null;
					
					while((line = reader.readLine()) != null) {
						builder.append(line);
						builder.append("\n");
					}
				} catch (Throwable ex) {} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch (Throwable ex2) {}
					}
					if(is != null) {
						try {
							is.close();
						} catch (Throwable ex2) {}						
					}					
				}		
				
				return builder.toString();
			}
		}		
		
		return null;
	}

	@Override
	public String getContentPath() {
		return contentPath;
	}

	/**
	 * For product "SZM" with an issueId shaped like "1234-56", the issueId itself is the tracking
	 * date. Otherwise it is the raw publicationDate.
	 */
	public String getTrackingDateString() {
		if(productId != null && productId.equals("SZM")) {
			if(issueId != null && issueId.length() > 0) {
				if(Pattern.matches("\\d\\d\\d\\d-\\d\\d", issueId)) {
					return issueId;
				}
			}
		}
		
		return publicationDate;
	}
	
	/**
	 * Caches only the formatted "SZM" date. The publication-date fallback is recomputed on each
	 * call.
	 */
	private String dateString;
	
	public String getDateString() {
		if(dateString != null)
			return dateString;
		
		if(productId != null && productId.equals("SZM")) {
			if(issueId != null && issueId.length() > 0) {
				if(Pattern.matches("\\d\\d\\d\\d-\\d\\d", issueId)) {
					dateString = PdfDocument.formatSZMDateString(issueId);
					
					if(dateString != null) {
						return dateString;
					}
				}
			}
		}
		
		// If the release date can't be formatted, the raw publicationDate string is shown.
		String date = BaseHtmlInterface.formatReleaseDate(publicationDate);
		
		if(date != null)
			return date;
		else
			return publicationDate;
	}

	@Override
	public PdfDocument getDocument() {
		return App.get().findDocument(issueId);
	}

	@Override
	public String getDownloadUrl() {
		// The articleId field is checked here, not getArticleId, so an id taken only from the path
		// does not count. The pageId parameter is added only when it is non-empty.
		if(productId == null || productId.length() == 0 || issueId == null || issueId.length() == 0
				|| articleId == null || articleId.length() == 0)
			return "{invalid}";
		
		if(pageId != null && pageId.length() > 0) {
			return C.get.BASE_URL+ "/article/archive?productId=" + productId + "&issueId=" + issueId + "&articleId=" + this.articleId + "&pageId=" + this.pageId +"&withFonts=true&archiveFormat=TGZ";
		} else {
			return C.get.BASE_URL+ "/article/archive?productId=" + productId + "&issueId=" + issueId + "&articleId=" + this.articleId + "&withFonts=true&archiveFormat=TGZ";
		}
	}

	@Override
	public File getHtmlFile() {
		// Both packages are searched with the same relative contentPath: the bookmark's own
		// package first, then the issue's package.
		BookmarkPackage pkg = App.get().getBookmarkPackage(this);
		
		if(pkg != null) {
			File file = new File(pkg.getDir(), contentPath);
			
			if(file.exists()) {
				return file;
			}
		}
		
		DownloadPackage issuePkg = App.get().getIssuePackage(getDocument());

		if(issuePkg != null) {
			File file = new File(issuePkg.getDir(), contentPath);
			
			if(file.exists()) {
				return file;
			}

		}
		
		return null;
	}

	@Override
	public String getHttpUri() {
		try {
			PdfDocument doc = getDocument();
			
			// Falls back to version 1 when the issue document isn't known. For example, product P,
			// issue I, version 3 and path a/b.html give BASE_URL/file/P/I/3/a/b.html.
			int version = 1;
			if(doc != null)
				version = doc.getVersion();
			
			return C.get.BASE_URL + "/file/" + productId + "/" + issueId + "/" + version + "/" + contentPath;
		} catch (Throwable ex) {}
		
		return null;
	}

	@Override
	public String getId() {
		return myArticleId;
	}

	public String getImageUrl() {
		if(teaserUrl == null || teaserUrl.length() == 0
				|| teaserUrl.equals("null"))
			return null;

		BookmarkPackage pkg = App.get().getBookmarkPackage(this);
		
		if(pkg != null) {
			File file = new File(pkg.getDir(), this.teaserUrl);
			
			if(file.exists()) {
				return file.toString();
			}
		}
		
		DownloadPackage issuePkg = App.get().getIssuePackage(getDocument());

		if(issuePkg != null) {
			File file = new File(issuePkg.getDir(), this.teaserUrl);
			
			if(file.exists()) {
				return file.toString();
			}
		}
	
		try {
			PdfDocument doc = getDocument();
			
			int version = 1;
			if(doc != null)
				version = doc.getVersion();
			
			return C.get.BASE_URL + "/file/" + productId + "/" + issueId + "/" + version + "/" + teaserUrl;
		} catch (Throwable ex) {}
		
		return null;
	}
	
	public String getIssueId() {
		return issueId;
	}

	public String getOverline() {
		if(overline != null && !overline.equals("null"))
			return overline;
		
		return null;
	}
	
	public String getPageId() {
		return pageId;
	}
	
	public String getProduct() {
		return productId;
	}

	public Date getReleaseDate() {
		return BaseHtmlInterface.getReleaseDate(publicationDate);
	}
	
	/**
	 * "SZM" always gets a fixed label. "SA" shows the issue document's name and falls back to the
	 * stored section if the document isn't found.
	 */
	public String getSection() {
		/*
		 * Speziell: SZMagazin-Ausgaben
		 */
		if(productId != null && productId.equals("SZM"))
			return "SZ-Magazin";
		
		/*
		 * Speziell: Produkt SA
		 * Dort die Ausgabe laden und deren Namen anzeigen
		 */
		if(productId != null && productId.equals("SA")) {
			PdfDocument doc = App.get().findDocument(issueId);

			if(doc != null)
				return doc.getName();
		}
		
		if(section != null && !section.equals("null"))
			return section;
		
		return null;
	}

	@Override
	public boolean isCustomView() {
		return false;
	}

	
	@Override
	public String getStructure() {
		return structure;
	}

	@Override
	public boolean isTitlePage() {
		return false;
	}
	
	@Override
	public SZHtmlItem getParent() {
		return null;
	}
	
	@Override
	public SZHtmlPage getParentPage() {
		return null;
	}

	@Override
	public List<SZHtmlItem> getChildItems() {
		return null;
	}
	
	public String getTitle() {
		if(title != null && !title.equals("null"))
			return title;
		
		return null;
	}

	@Override
	public boolean isExternal() {
		/*
		 * BookmarkItems wirken niemals 
		 * als externer Link!
		 */
		return false;
	}

	@Override
	public long getUniqueId() {
		// Hashes myArticleId, so two items with the same myArticleId share this id.
		return myArticleId.hashCode();
	}

	@Override
	public String getUri() {
		// A local file, from the bookmark or issue package, takes precedence over the server URI.
		File html = getHtmlFile();
		
		if(html != null && html.exists()) {
			return "file://" + html.getAbsolutePath();
		}
		
		return getHttpUri();
	}

	@Override
	public boolean isReadyToLoad() {
		String uri = getUri();
		
		if(uri != null && uri.length() > 0)
			return true;
		
		return false;
	}

	@Override
	public boolean isValid() {
		// Checks only for null, not for empty strings. getDownloadUrl rejects empty values as
		// well.
		if(productId == null || issueId == null || articleId == null)
			return false;
		
		return true;
	}
	
}
