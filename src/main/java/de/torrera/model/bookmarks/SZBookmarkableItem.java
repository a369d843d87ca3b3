/*
 * A lightweight reference to an article that can be bookmarked, built either from stored JSON or
 * from a loaded article. It carries the identifiers (product, issue, path, article id) and display
 * fields that a bookmark needs. Two serialisations exist: a full one for local storage and a
 * reduced one with only the identifying keys for the server. equals matches items of this class
 * and SZBookmarkItem by path suffix or article id within the same issue, so the app can tell
 * whether an article is already bookmarked.
 */
package de.torrera.model.bookmarks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.BookmarkableItem;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlPage;

import org.json.JSONException;
import org.json.JSONObject;

public class SZBookmarkableItem implements BookmarkableItem {
	
	/**
	 * Missing keys become "" through optString. Unlike SZBookmarkItem, no "null" text is mapped
	 * back to null.
	 */
	public SZBookmarkableItem(JSONObject data) {
		issueId = data.optString("issueId");
		productId = data.optString("productId"); 
		contentPath = data.optString("path");
		publicationDate = data.optString("publicationDate");
		structure = data.optString("issueStructure"); 
		articleId = data.optString("articleId");
		title = data.optString("title");
		overline = data.optString("overline");
		section = data.optString("section");
		teaserUrl = data.optString("teaserUrl");
	}

	/**
	 * Issue, product and structure come from the article's document.
	 */
	public SZBookmarkableItem(SZHtmlArticle article, String publicationDate) {
		this.issueId = article.getDocument().getIssueId();
		this.productId = article.getDocument().getProduct();
		this.contentPath = article.getContentPath();
		this.publicationDate = publicationDate;
		
		this.structure = article.getDocument().getStructure();
		this.articleId = article.getArticleId();

		this.title = article.getTitle();
		// The subtitle is preferred as overline. The article's own overline is used only when the
		// subtitle is null or empty.
		this.overline = article.getSubtitle();
		if(this.overline == null || this.overline.length() == 0) {
			this.overline = article.getOverline();
		}
		
		SZHtmlPage page = article.getParentPage();
		if(page != null) {
			// Section is the parent page's title, and stays null when the article has no parent
			// page.
			this.section = page.getTitle();
		}
		
		this.teaserUrl = article.getTeaserUrl();
	}
	
	private String publicationDate;	
	private String issueId;
	private String productId; 
	private String contentPath;
	
	private String structure; 
	private String articleId;
	private String title;
	private String overline;
	private String section;
	private String teaserUrl; 
	
	@Override
	public JSONObject toJSONObject() {
		try {
			JSONObject jobj = new JSONObject();
			
			// The four base keys are always written. org.json's put with a null value drops the
			// key, so a null field still leaves it out.
			jobj.put("productId", productId);
			jobj.put("issueId", issueId);
			jobj.put("path", contentPath);
			jobj.put("publicationDate", publicationDate);
			if(structure != null) jobj.put("issueStructure", structure);
			if(articleId != null) jobj.put("articleId", articleId);
			if(title != null) jobj.put("title", title);
			if(overline != null) jobj.put("overline", overline);
			if(section != null) jobj.put("section", section);
			if(teaserUrl != null) jobj.put("teaserUrl", teaserUrl);

			return jobj;
		} catch (JSONException ex) {}
		
		return null;
	}
	
	@Override
	public JSONObject toServerJSONObject() {
		// Only the four keys that locate the article are sent. Title, section and the other
		// display fields stay local.
		try {
			JSONObject jobj = new JSONObject();
			
			jobj.put("productId", productId);
			jobj.put("issueId", issueId);
			jobj.put("path", contentPath);
			jobj.put("publicationDate", publicationDate);
			
			return jobj;
		} catch (JSONException ex) {}
		
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof SZBookmarkableItem) {
			SZBookmarkableItem item = (SZBookmarkableItem)o;
			
			if(item.getContentPath() != null) {
				if(item.getContentPath().endsWith(this.contentPath) && item.getIssueId() != null && item.getIssueId().equals(issueId)) {
					/*
					 * Treffer!
					 */
					return true;
				}
			}
			
			if(item.articleId != null) {
				if(item.articleId.equalsIgnoreCase(this.articleId) && item.getIssueId() != null
						&& item.getIssueId().equals(this.issueId)) {
					return true;
				}
			}
		} else if(o instanceof SZBookmarkItem) {
			SZBookmarkItem item = (SZBookmarkItem)o;
			
			if(item.getContentPath().endsWith(this.contentPath) && item.getIssueId().equals(issueId)) {
				/*
				 * Treffer!
				 */
				return true;
			}

			if(item.getArticleId() != null && this.articleId != null) {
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
	
	public String getArticleId() {
		return articleId;
	}

	public String getContentPath() {
		return contentPath;
	}

	@Override
	public PdfDocument getDocument() {
		return App.get().findDocument(issueId);
	}

	public String getIssueId() {
		return issueId;
	}

	public String getProduct() {
		return productId;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

}
