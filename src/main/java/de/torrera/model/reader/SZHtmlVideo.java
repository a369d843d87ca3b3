/*
 * Models a video as a leaf html item that is always marked as not a title page and whose unique id
 * is the video id. It is matched by the suffix of its content path. It is saved to and restored
 * from JSON with a "videoId" field on top of the base fields.
 */
package de.torrera.model.reader;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SZHtmlVideo extends SZHtmlBaseItem {

    public long mVideoId;

    public SZHtmlVideo(final PdfDocument pdfDoc, final SZHtmlItem parent, final File htmlRootDir, final String contentPage, final long videoId) {
        super(pdfDoc, parent, htmlRootDir, contentPage, false);
        mVideoId = videoId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when content path and issue id match; otherwise identity.
        if ((obj instanceof SZHtmlVideo) && (((SZHtmlVideo) obj).mContentPath.equals(this.mContentPath)) && (((SZHtmlVideo) obj).getDocument().getIssueId().equals(this.getDocument().getIssueId()))) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public SZHtmlItem findItemWithUrl(final String url) {

        final String contentPage = getContentPath();
        String cmp = null;
        if (contentPage!=null) {
            // A leading slash keeps the suffix match on a path segment boundary.
            cmp = contentPage.startsWith("/") ? contentPage : "/" + contentPage;
        }
        if (cmp!=null && !isCustomView() && url.endsWith(cmp)) {
            return this;
        }
        else {
            return null;
        }
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        final JSONObject obj = super.getJSONObject();

        obj.put("videoId",mVideoId);    // long
        return obj;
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
    public List<SZHtmlItem> getChildItems() {
        // A video has no child items; null is returned rather than an empty list.
        return null;
    }

    @Override
    public long getUniqueId() {
        return mVideoId;
    }

    public SZHtmlVideo(final PdfDocument pdfDoc, final JSONObject obj) {
        super(pdfDoc, obj);
        // optLong gives 0 when "videoId" is missing.
        this.mVideoId = obj.optLong("videoId");
    }


}
