/*
 * Models one page of an issue that groups the items added through addArticle. The category id
 * comes from the folder name of the page's html file. Url lookup checks the page before its items,
 * and structure resolution checks the document before its items, each in the order the items were
 * added.
 */
package de.torrera.model.reader;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SZHtmlPage extends SZHtmlBaseItem {

    private List<SZHtmlItem> articles;
    private long uniqueId;
    private String title;
    private String categoryId;

    public SZHtmlPage(final PdfDocument pdfDoc, final SZHtmlItem parent, final File htmlRootDir, String contentPage, long titlePageId, String titlePageTitle, boolean titlePage) {
        super(pdfDoc, parent, htmlRootDir, contentPage, titlePage);
        articles = new ArrayList<>();
        uniqueId = titlePageId;
        title = titlePageTitle;

        // try parse categoryId from the parent folder name
        String tokens = mHtmlFile.getParentFile().getName();
        if (tokens != null) {
            if (tokens.startsWith("page_")) {
                tokens = tokens.substring("page_".length());
            }
            // Only ids starting with "2." are kept: folder "page_2.17" gives "2.17", while
            // "page_sport" leaves the id null for getCategoryId to parse from the path.
            if (tokens.startsWith("2.")) {
                categoryId = tokens;
            }
        }
    }

    public void addArticle(SZHtmlItem article) {
        articles.add(article);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal content path and issue id, otherwise identity.
        if ((obj instanceof SZHtmlPage) && (((SZHtmlPage) obj).mContentPath.equals(this.mContentPath)) && (((SZHtmlPage) obj).getDocument().getIssueId().equals(this.getDocument().getIssueId()))) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public SZHtmlItem findItemWithUrl(String contentPage) {

        final String contentPath = getContentPath();
        String cmp = null;
        if (contentPath!=null) {
            cmp = contentPath.startsWith("/") ? contentPath : "/" + contentPath;
        }
        // Slash-prefixed suffix match first, then a depth-first search of each item in insertion
        // order; the first match wins.
        if (cmp!=null && !isCustomView() && contentPage.endsWith(cmp)) {
            return this;
        }

        for (SZHtmlItem article : this.articles) {
            final SZHtmlItem path = article.findItemWithUrl(contentPage);
            if (path!=null) {
                return path;
            }
        }

        return null;
    }

    public List<SZHtmlItem> getArticles() {
        // The field itself is returned, so changes made by the caller alter this page's items.
        return articles;
    }

    public String getCategoryId() {
        if (categoryId!=null) {
            return categoryId;
        }
        if (mContentPath!=null) {
            // try parse category id from path
            final String[] tokens = mContentPath.split("/");
            // Here any "page_" segment is accepted: "x/page_sport/index.html" gives "sport".
            for (final String token : tokens) {
                if (token.startsWith("page_")) {
                    return token.substring("page_".length());
                }
            }
        }
        return null;
    }

    @Override
    public List<SZHtmlItem> getChildItems() {
        return articles;
    }

    @Override
    public String getStructure() {
        if (getDocument() != null && getDocument().getStructure()!=null) {
            return getDocument().getStructure();
        }
        else {
            // Without a document structure, the first item reporting a non-null structure decides;
            // with no items, the result is "SZ".
            for (SZHtmlItem article : articles) {
                if (article.getStructure() != null) {
                    return article.getStructure();
                }
            }
            return "SZ";
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }
}
