/*
 * Models one ad inside an issue as a leaf html item with no child items. Its id comes from the
 * name of the folder holding its html file, with an "ad_" prefix removed. It is matched against a
 * loaded url only by the suffix of its own content path.
 */
package de.torrera.model.reader;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.List;

public class SZHtmlAd extends SZHtmlBaseItem {

    private long uniqueId;
    private String adId;

    public SZHtmlAd(PdfDocument pdfDoc, SZHtmlItem parent, File htmlRootDir, String contentPage, long id, boolean titlePage) {
        super(pdfDoc, parent, htmlRootDir, contentPage, titlePage);
        uniqueId = id;

        // try parse adId from path
        String tokens = mHtmlFile.getParentFile().getName();
        if (tokens != null) {
            // Unlike article and page ids, any folder name is accepted here: folder "ad_42" gives
            // "42", and folder "promo" is kept unchanged as "promo".
            adId = tokens.startsWith("ad_") ? tokens.substring("ad_".length()) : tokens;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two ads are equal when they share the content path and their documents share the issue
        // id; otherwise this falls back to identity.
        if ((obj instanceof SZHtmlAd) && (((SZHtmlAd) obj).mContentPath.equals(this.mContentPath)) && (((SZHtmlAd) obj).getDocument().getIssueId().equals(this.getDocument().getIssueId()))) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public SZHtmlItem findItemWithUrl(final String url) {
        final String contentPage = getContentPath();
        String cmp = null;
        if (contentPage!=null) {
            // A leading slash makes the suffix test start at a path segment, so content
            // "ad_7/index.html" matches ".../ad_7/index.html" but not ".../bad_7/index.html".
            cmp = contentPage.startsWith("/") ? contentPage : "/" + contentPage;
        }
        if (cmp!=null && !isCustomView() && url.endsWith(cmp)) {
            return this;
        }
        else {
            return null;
        }
    }

    public String getAdId() {
        if (adId!=null) {
            return adId;
        }
        if (mContentPath!=null) {
            // try parse ad id from path
            final String[] tokens = mContentPath.split("/");
            for (final String token : tokens) {
                if (token.startsWith("ad_")) {
                    return token.substring("ad_".length());
                }
            }
        }
        return null;
    }

    @Override
    public String getStructure() {
        if (getDocument() != null && getDocument().getStructure()!=null) {
            return getDocument().getStructure();
        }
        else {
            return "SZ";
        }
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public List<SZHtmlItem> getChildItems() {
        return null;
    }
}
